/*
 * Opens a document for the shop and project from the intent: a stored one when the intent has
 * "doc_no", otherwise a new one that gets the next number of the chosen type. mDoc holds the
 * header for the whole screen; the spinners and fields fill it, and save() copies the field values
 * back into it before checking them. save() refuses a document with no lines, an invoice without a
 * valid tax number, or a new document drawn before the last one of its type. If those checks pass,
 * it writes the header (with its lines for a new document) and starts printing. A successful print
 * marks the document printed, which makes it read-only from then on.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.env.EnvParams;
import com.lorlavio.sfa.validator.Nip;
import com.lorlavio.ui.EditTextDate;

import org.joda.time.LocalDate;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Invoice, receipt or WZ header. A new document keeps its lines in the temporary lines table until
 * it is saved; an edited one has its lines written by DocumentLinesActivity directly. After saving
 * the document is printed. RESULT_OK means it was saved.
 */
public class DocumentActivity extends CompanionActivity
        implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Request code of the lines editor; its OK result refreshes the totals and may change the
     * discount.
     */
    public static final int REQUEST_CODE_DOCUMENT_LINES = 1;
    /**
     * Request code of printing; its result decides whether the status becomes printed, and the
     * screen closes either way.
     */
    public static final int REQUEST_CODE_PRINT = 2;

    /**
     * Days added to the draw date for each entry of Document.PAYMENT_TERM.
     */
    private static final int[] PAYMENT_TERM_DAYS = { 0, 7, 14, 30 };
    /**
     * Number prefix for each document type code (invoice, receipt, WZ).
     */
    private static final String[] NUMBER_PREFIXES = { "FV", "PA", "WZ" };
    /**
     * Indexed by the document type code itself, as NUMBER_PREFIXES is, so type codes serve as
     * indices into both arrays.
     */
    private static final int[] TYPE_NAMES = { R.string.spinner_doc_type_invoice, R.string.spinner_doc_type_receipt, R.string.spinner_doc_type_wz };

    /**
     * Database handle used for every read and write on this screen.
     */
    private DBAdapter mDb;
    /**
     * The shop the document is for; it supplies default buyer data and may receive the tax number
     * on save.
     */
    private Localization mLoc;
    private Document mDoc;
    /**
     * True when the intent carries "doc_no". An edited document keeps its number and type, and its
     * lines are read from the stored tables instead of the temporary ones.
     */
    private boolean mItIsEdit;
    /**
     * Set from a sent visit or a printed status; it disables every input and the save button.
     */
    private boolean mReadOnly;
    /**
     * Set only when the lines editor returns OK; header edits alone do not make onBackPressed ask.
     */
    private boolean mChanges;
    /**
     * Set by fillTaxRatesSummary from the number of tax rates; save refuses when it is false.
     */
    private boolean mHasLines;
    /**
     * Maps each position of the type spinner to a document type code.
     */
    private final ArrayList<Integer> mTypes = new ArrayList<Integer>();

    private Spinner mSPDocumentType, mSPPaymentWay, mSPPaymentTerm;
    private CheckBox mCBEditShop;
    private EditText mETNumber, mETName, mETStreet, mETHouseNo, mETFlatNo, mETPostcode, mETTown, mETTaxNo, mETPaymentDate;
    private EditTextDate mETSellDate;
    private LinearLayout mNetGrossVatLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        ((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.document);
        mDb = App.getInstance().getDb();

        Intent intent = getIntent();
        // The shop is looked up in the selected project; the id comes from the visit's extra.
        mLoc = mDb.getLocalization(App.getSelectedProjectId(), intent.getIntExtra(VisitActivity.LOC_ID, 0));
        mItIsEdit = intent.hasExtra("doc_no");
        if (mItIsEdit) {
            // The stored document is found by its type and number, both taken from the intent.
            mDoc = mDb.getDocument(intent.getIntExtra("document_type", 0), intent.getIntExtra("doc_no", 0));
            if (mDoc == null) {
                // dataError shows a dialog that finishes the screen; the return stops onCreate
                // from using a null mDoc.
                dataError("brak dokumentu " + intent.getIntExtra("doc_no", 0));
                return;
            }
            // An edited document offers only its own type, and the spinner is disabled below.
            mTypes.add(mDoc.receipt);
        } else {
            // A new document starts from an empty draft, so leftover temporary lines from an
            // earlier unsaved document are dropped first.
            mDb.clearDocLinesTemp();
            // The "date" extra, or the current time, becomes the draw, sell and payment date.
            mDoc = newDocument(intent.getLongExtra("date", System.currentTimeMillis()));
            ProjectOptions options = App.getSelectedProjectOptions();
            // Only the types enabled for the project are offered, in the order invoice, receipt,
            // WZ.
            if (options.hasInvoices)
                mTypes.add(Document.TYPE_INVOICE);
            if (options.hasReceipts)
                mTypes.add(Document.TYPE_RECEIPT);
            if (options.hasWZ)
                mTypes.add(Document.TYPE_WZ);
        }
        // A sent visit or a printed document can only be viewed.
        mReadOnly = intent.getBooleanExtra(VisitActivity.SENT_VISIT, false) || mDoc.status == Document.STATUS_PRINTED;

        mSPDocumentType = (Spinner) findViewById(R.id.documentSPDocumentType);
        mSPPaymentWay = (Spinner) findViewById(R.id.documentSPPaymentWay);
        mSPPaymentTerm = (Spinner) findViewById(R.id.documentSPPaymentTerm);
        mCBEditShop = (CheckBox) findViewById(R.id.documentCBEditShop);
        mETNumber = (EditText) findViewById(R.id.documentETNumber);
        mETName = (EditText) findViewById(R.id.documentETName);
        mETStreet = (EditText) findViewById(R.id.documentETStreet);
        mETHouseNo = (EditText) findViewById(R.id.documentETHouseNo);
        mETFlatNo = (EditText) findViewById(R.id.documentETFlatNo);
        mETPostcode = (EditText) findViewById(R.id.documentETPostcode);
        mETTown = (EditText) findViewById(R.id.documentETTown);
        mETTaxNo = (EditText) findViewById(R.id.documentETTaxNo);
        mETSellDate = (EditTextDate) findViewById(R.id.documentETSellDate);
        mETPaymentDate = (EditText) findViewById(R.id.documentETPaymentDate);
        mNetGrossVatLayout = (LinearLayout) findViewById(R.id.documentNetGrossVatLayout);

        String[] typeNames = new String[mTypes.size()];
        for (int i = 0; i < typeNames.length; i++) {
            // mTypes.get(i) is a type code, so TYPE_NAMES is indexed by that code, not by the
            // spinner position.
            typeNames[i] = getString(TYPE_NAMES[mTypes.get(i)]);
        }
        mSPDocumentType.setAdapter(spinnerAdapter(typeNames));
        mSPDocumentType.setEnabled(!mItIsEdit);
        // Position 0 selects the first offered type and, for a new document, computes its number.
        setType(0);
        mSPDocumentType.setOnItemSelectedListener(this);

        // Shops without delayed payments get the shorter payment way and term lists.
        boolean delayed = mLoc.delayed_payments != 0;
        mSPPaymentWay.setAdapter(spinnerAdapter(delayed ? Document.WAY_OF_PAYMENT : Document.WAY_OF_PAYMENT_NO_DELAYED));
        // paymentWay and paymentTerm are stored as positions in whichever list is shown here.
        mSPPaymentWay.setSelection(mDoc.paymentWay);
        mSPPaymentTerm.setAdapter(spinnerAdapter(delayed ? Document.PAYMENT_TERM : Document.PAYMENT_TERM_NO_DELAYED));
        mSPPaymentTerm.setSelection(mDoc.paymentTerm);
        mSPPaymentTerm.setOnItemSelectedListener(this);

        ((EditText) findViewById(R.id.documentETDrawDate)).setText(date(mDoc.drawDate).toString());
        mETSellDate.setLocalDate(date(mDoc.sellDate));
        mETPaymentDate.setText(date(mDoc.paymentDate).toString());
        mETName.setText(mDoc.inv_name);
        mETStreet.setText(mDoc.inv_street);
        mETHouseNo.setText(mDoc.inv_street_no);
        mETFlatNo.setText(mDoc.inv_flat_no);
        mETPostcode.setText(mDoc.inv_zipcode);
        mETTown.setText(mDoc.inv_city_name);
        mETTaxNo.setText(mDoc.tax_no);
        // The box is set before its listener is attached; setFieldsEnabled is then called once
        // explicitly.
        mCBEditShop.setChecked(mDoc.shopWasEdited);
        mCBEditShop.setOnCheckedChangeListener(this);
        setFieldsEnabled();
        // This also sets mHasLines from the current lines.
        fillTaxRatesSummary();
        findViewById(R.id.documentBTSave).setOnClickListener(this);
        findViewById(R.id.documentBTCancel).setOnClickListener(this);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_document;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mSPDocumentType) {
            setType(position);
        } else {
            // The payment date is the draw date plus the chosen term. The long literal keeps the
            // product out of int range: term position 3 adds 30 × 86,400,000 = 2,592,000,000 ms,
            // which is more than an int can hold.
            mDoc.paymentDate = mDoc.drawDate + PAYMENT_TERM_DAYS[position] * 86400000L;
            mETPaymentDate.setText(date(mDoc.paymentDate).toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setFieldsEnabled();
    }

    @Override
    public void onClick(View v) {
        // Cancel goes through onBackPressed so that it also asks about unsaved lines.
        if (v.getId() == R.id.documentBTSave) {
            save();
        } else {
            onBackPressed();
        }
    }

    /**
     * The buyer defaults to the shop's invoice data, or to the shop itself when it has none.
     */
    private Document newDocument(long drawDate) {
        // Only inv_name decides the source, and then every address field comes from that source. A
        // shop with an invoice name but a blank invoice street therefore gets a blank street. The
        // tax number always comes from the shop.
        boolean inv = mLoc.inv_name != null && mLoc.inv_name.length() > 0;
        return new Document(0, 0, null, App.getSelectedProjectId(), mLoc.id, drawDate, drawDate, drawDate, 0, 0, false,
                Document.STATUS_CREATED, 0, null, null,
                inv ? mLoc.inv_name : mLoc.name, inv ? mLoc.inv_street : mLoc.street, inv ? mLoc.inv_street_no : mLoc.street_no,
                inv ? mLoc.inv_flat_no : mLoc.flat_no, inv ? mLoc.inv_zipcode : mLoc.zipcode, inv ? mLoc.inv_city : mLoc.id_city,
                inv ? mLoc.inv_city_name : mLoc.city, mLoc.taxno, System.currentTimeMillis());
    }

    /**
     * A new document takes the next number of the chosen type: after the last stored one, or after
     * the user's counter when there is none yet, as the gratis and POS WZs are numbered in
     * VisitActivity.
     */
    private void setType(int position) {
        // mDoc.receipt holds the type code, not a receipt flag.
        mDoc.receipt = mTypes.get(position);
        // receipts have no client address
        findViewById(R.id.documentClientAddressGroup).setVisibility(mDoc.receipt == Document.TYPE_RECEIPT ? View.GONE : View.VISIBLE);
        // An edited document keeps its stored number and full number.
        if (!mItIsEdit) {
            LoginUser user = App.getLoginUser();
            // 0 from the database means no stored document of this type, so the user's counter for
            // that type is used instead.
            int no = mDb.getLastDocNo(mDoc.receipt);
            if (no == 0)
                no = mDoc.receipt == Document.TYPE_INVOICE ? user.no_invoice : mDoc.receipt == Document.TYPE_RECEIPT ? user.no_bill : user.no_wz;
            mDoc.number = no + 1;
            LocalDate d = date(mDoc.drawDate);
            // The format is prefix/no_ph/year%100/month padded to two digits/number padded to
            // three. Number 7 in month 3 ends with 03/007, and number 1000 keeps all four digits.
            // The year is not padded, so a year ending in 05 gives 5.
            mDoc.numberFull = NUMBER_PREFIXES[mDoc.receipt] + "/" + user.no_ph + "/" + (d.getYear() % 100) + "/"
                    + String.format("%02d", d.getMonthOfYear()) + "/" + String.format("%03d", mDoc.number);
        }
        mETNumber.setText(mDoc.numberFull);
    }

    /**
     * Joda's LocalDate(long) takes the calendar day in the default time zone, so the comparisons
     * and text use local days.
     */
    private static LocalDate date(long millis) {
        return new LocalDate(millis);
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
        return adapter;
    }

    /**
     * Buyer data is edited only with "edit" checked; a tax number can also be entered when the
     * shop has none, and it is then saved to the shop.
     */
    private void setFieldsEnabled() {
        // Buyer fields stay disabled when read-only, even with the box checked.
        boolean edit = !mReadOnly && mCBEditShop.isChecked();
        for (EditText et : new EditText[] { mETName, mETStreet, mETHouseNo, mETFlatNo, mETPostcode, mETTown }) {
            et.setEnabled(edit);
        }
        // The tax number is also open when the shop has none; save then copies it to the shop.
        mETTaxNo.setEnabled(edit || (!mReadOnly && isEmpty(mLoc.taxno)));
        mCBEditShop.setEnabled(!mReadOnly);
        mSPPaymentWay.setEnabled(!mReadOnly);
        mSPPaymentTerm.setEnabled(!mReadOnly);
        mETSellDate.setEnabled(!mReadOnly);
        findViewById(R.id.documentBTSave).setEnabled(!mReadOnly);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private void fillTaxRatesSummary() {
        mNetGrossVatLayout.removeAllViews();
        // The first row holds the totals, then one row per tax rate. Stored lines are read when
        // editing and the temporary lines otherwise, matching where DocumentLinesActivity writes
        // them.
        addSummaryRow(getString(R.string.sum_upcase), mItIsEdit ? mDb.getDocSummaries(mDoc.receipt, mDoc.number) : mDb.getDocSummariesTemp());
        int[] rates = mItIsEdit ? mDb.getDocumentTaxRates(mDoc.receipt, mDoc.number) : mDb.getDocumentTaxRatesTemp();
        for (int rate : rates) {
            addSummaryRow(rate + "%", mItIsEdit ? mDb.getDocTaxRateSumaries(mDoc.receipt, mDoc.number, rate) : mDb.getDocTaxRateSumariesTemp(rate));
        }
        // A document without any tax rate counts as having no lines.
        mHasLines = rates.length > 0;
    }

    /**
     * One row: the label, then net, tax and gross.
     */
    private void addSummaryRow(String label, BigDecimal[] sums) {
        // Each BigDecimal becomes one equal-width cell, in the array's order; save reads index 0
        // as net and index 2 as gross from the same kind of array.
        LinearLayout row = new LinearLayout(this);
        row.addView(summaryCell(label));
        for (BigDecimal sum : sums) {
            row.addView(summaryCell(sum.toString()));
        }
        mNetGrossVatLayout.addView(row);
    }

    private TextView summaryCell(String text) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv.setText(text);
        return tv;
    }

    /**
     * For a new document this passes the proposed number. The read-only flag disables saving in
     * the lines editor.
     */
    public void onAddProductsClicked(View v) {
        Intent intent = new Intent(this, DocumentLinesActivity.class);
        intent.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_NUMBER, mDoc.number);
        intent.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_TYPE, mDoc.receipt);
        intent.putExtra(DocumentLinesActivity.EXTRA_DISABLE_SAVE, mReadOnly);
        intent.putExtra(DocumentLinesActivity.EXTRA_IT_IS_EDIT, mItIsEdit);
        intent.putExtra(DocumentLinesActivity.EXTRA_DISCOUNT_PERCENT, mDoc.discountRate);
        startActivityForResult(intent, REQUEST_CODE_DOCUMENT_LINES);
    }

    private void save() {
        // The chosen sell day is stored as its midnight in the default time zone.
        mDoc.sellDate = mETSellDate.getLocalDate().toDateTimeAtStartOfDay().getMillis();
        mDoc.paymentWay = mSPPaymentWay.getSelectedItemPosition();
        mDoc.paymentTerm = mSPPaymentTerm.getSelectedItemPosition();
        mDoc.shopWasEdited = mCBEditShop.isChecked();
        mDoc.inv_name = mETName.getText().toString();
        mDoc.inv_street = mETStreet.getText().toString();
        mDoc.inv_street_no = mETHouseNo.getText().toString();
        mDoc.inv_flat_no = mETFlatNo.getText().toString();
        mDoc.inv_zipcode = mETPostcode.getText().toString();
        mDoc.inv_city_name = mETTown.getText().toString();
        // Only the tax number is trimmed, so spaces around it do not fail the NIP check.
        mDoc.tax_no = mETTaxNo.getText().toString().trim();

        // The checks run in this order, and the first failure shows a message and returns before
        // anything is stored.
        if (!mHasLines) {
            displayDialog(R.string.enter_document_line_product);
            return;
        }
        // Only invoices need a tax number; EnvParams.SKIP_NIP_VALIDATION drops the format check
        // but not the non-empty check.
        if (mDoc.receipt == Document.TYPE_INVOICE && (isEmpty(mDoc.tax_no) || (!EnvParams.SKIP_NIP_VALIDATION && !Nip.isValid(mDoc.tax_no)))) {
            displayDialog(R.string.nip_format);
            return;
        }
        if (!mItIsEdit) {
            // Documents of a type are numbered in the order of their draw days.
            Long lastDrawDate = mDb.getLastDocDrawDate(mDoc.receipt);
            // Whole days are compared, so a document drawn on the same day as the last one passes.
            if (lastDrawDate != null && date(mDoc.drawDate).isBefore(date(lastDrawDate))) {
                displayDialog(R.string.document_draw_date_before_last);
                return;
            }
        }
        BigDecimal[] sums = mItIsEdit ? mDb.getDocSummaries(mDoc.receipt, mDoc.number) : mDb.getDocSummariesTemp();
        mDoc.netAmount = sums[0].toString();
        mDoc.grossAmount = sums[2].toString();
        try {
            // The shop's tax number is filled only when it was empty; an existing one is never
            // replaced.
            if (isEmpty(mLoc.taxno) && !isEmpty(mDoc.tax_no)) {
                mLoc.taxno = mDoc.tax_no;
                mDb.updateLocalization(mDoc.projectId, mLoc);
            }
            if (mItIsEdit) {
                // An edited document's lines are already stored, so only the header is written.
                mDb.insertUpdateDocumentHeader(mDoc);
            } else {
                mDb.insertUpdateDocumentWithLines(mDoc);
            }
        } catch (Exception e) {
            // Any exception from the writes ends the screen through the error dialog, without
            // printing.
            dataError(e.getMessage());
            return;
        }
        // RESULT_OK is set before printing, so the caller learns of the save even if printing
        // fails or is cancelled.
        setResult(RESULT_OK);

        Intent intent = new Intent(this, PrintDocViaBluetoothActivity.class);
        intent.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_TYPE, mDoc.receipt);
        intent.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_NUMBER, mDoc.number);
        startActivityForResult(intent, REQUEST_CODE_PRINT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful print marks the document printed; in both cases the screen closes.
        if (requestCode == REQUEST_CODE_PRINT) {
            if (resultCode == RESULT_OK) {
                mDb.setDocumentStatus(mDoc.receipt, mDoc.number, Document.STATUS_PRINTED);
            }
            finish();
        } else if (requestCode == REQUEST_CODE_DOCUMENT_LINES && resultCode == RESULT_OK) {
            mChanges = true;
            // The lines editor returns the discount rate, which is passed to it again next time.
            mDoc.discountRate = data.getIntExtra("discount_rate", 0);
            if (mItIsEdit) {
                // the lines are already stored, so the header totals follow them now
                BigDecimal[] sums = mDb.getDocSummaries(mDoc.receipt, mDoc.number);
                mDb.updateDocumentHeaderSummaries(mDoc.receipt, mDoc.number, sums[0].toString(), sums[2].toString());
            } else {
                // the draft lines were priced for this type
                mSPDocumentType.setEnabled(false);
            }
            // Rebuilds the rows and mHasLines from the lines just saved.
            fillTaxRatesSummary();
        }
    }

    @Override
    public void onBackPressed() {
        // Without changed lines, or when nothing could be edited, the screen closes without
        // asking.
        if (!mChanges || mReadOnly) {
            finish();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.unsaved_changes).setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A new document's draft lines are dropped; an edited document's lines are
                        // already stored and stay.
                        if (!mItIsEdit) {
                            mDb.clearDocLinesTemp();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    /**
     * Not cancelable; OK only closes the message and the screen stays open.
     */
    private void displayDialog(int message) {
        new AlertDialog.Builder(this).setCancelable(false).setMessage(message).setPositiveButton(R.string.ok, null).create().show();
    }

    /**
     * Empty or null descriptions are not logged, but the dialog still appears and closes the
     * screen.
     */
    private void dataError(String description) {
        if (description != null && description.length() > 0) {
            mDb.logErr("Okno dokumentu: " + description);
        }
        new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.data_error_contact_admin)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create().show();
    }
}
