/*
 * Shows a stored past document read-only. onCreate looks the document up in the database using the
 * type code and full number passed as intent extras, then fills the number, payment way, dates,
 * client fields and a net/VAT/gross summary table. The document-type spinner is built from the
 * selected project's options, with the current document's type appended if the project does not
 * offer it; it is then selected and disabled. Afterwards the editable controls are locked or
 * hidden. The products button opens the past-lines screen for the same document.
 * prepareDocumentTypeSpinner must run before setSelectedDocumentTypeAccordingToCurrentDocument,
 * because the latter reads both the id list and the spinner it creates.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.PastDocument;
import com.lorlavio.sfa.datadefs.Project;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class PastDocumentActivity extends CompanionActivity
{

	public static final int REQUEST_CODE_DOCUMENT_LINES = 1;
	/**
	 * Intent extra keys read in onCreate: an int document type code (defaults to 0) and the
	 * document's full number string.
	 */
	public static final String EXTRA_RECEIPT = "receipt";
	public static final String EXTRA_FULL_NUMBER = "full_number";

	private Resources mRes;
	private DBAdapter mDb;
	private PastDocument mDocument;

	private LinearLayout mDocumentClientAddressGroup, mDocumentNameGroup, mDocumentStreetGroup, mDocumentHouseNoGroup, mDocumentTownGroup, mDocumentTaxNoGroup,
			mDocumentBottomButtonGroup, mDocumentNetGrossVatLayout;

	private CheckBox mDocumentCBEditShop;
	private EditText mDocumentETNumber, mDocumentETName, mDocumentETStreet, mDocumentETHouseNo, mDocumentETFlatNo, mDocumentETPostcode, mDocumentETTown,
			mDocumentETTaxNo, mETDrawDate, mETSellDate, mETPaymentDate;
	private Spinner mDocumentSPPaymentWay, mDocumentSPPaymentTerm, mDocumentSPDocumentType;
	private Button mBTSave;

	private GregorianCalendar mDrawDateCalendar, mSellDateCalendar, mPaymentDateCalendar;
	/**
	 * Filled by fillTaxRatesSummary from the document amounts and kept at scale 2 after rounding
	 * half up.
	 */
	private BigDecimal mTotalNet, mTotalGross;

	// spinner document type, options and info
	public static final int SPINNER_DOCUMENT_TYPE_INVOICE_ID = 100;
	public static final int SPINNER_DOCUMENT_TYPE_RECEIPT_ID = 200;
	public static final int SPINNER_DOCUMENT_TYPE_WZ_ID = 300;
	/**
	 * Parallel to the spinner's adapter: the id at index i belongs to the label at position i. Any
	 * change to this list must be followed by reloadDocumentTypeSpinnerAdapter, or positions and
	 * ids drift apart.
	 */
	private ArrayList<Integer> mDisplayedDocumentTypeIdsOrdered;

	private final boolean mItIsEdit = false;
	/**
	 * Set to true here and set true again by disablePrintedDocFields.
	 */
	private boolean mDisableEditSave = true;

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		App.registerExceptionHandler(this);
		TextView headerBarTVScreenName = (TextView) findViewById(R.id.headerBarTVScreenName);
		headerBarTVScreenName.setText(R.string.document);

		mRes = getResources();
		mDb = App.getInstance().getDb();
		// A missing extra yields 0, which setSelectedDocumentTypeAccordingToCurrentDocument treats
		// as an invoice.
		int receipt = getIntent().getIntExtra(EXTRA_RECEIPT, 0);
		String fullNumber = getIntent().getStringExtra(EXTRA_FULL_NUMBER);

		// Every later step dereferences mDocument, so this lookup must find a document for the
		// given type code and number.
		mDocument = mDb.getPastDocument(receipt, fullNumber);

		mDocumentClientAddressGroup = (LinearLayout) findViewById(R.id.documentClientAddressGroup);
		mDocumentNameGroup = (LinearLayout) findViewById(R.id.documentNameGroup);
		mDocumentStreetGroup = (LinearLayout) findViewById(R.id.documentStreetGroup);
		mDocumentHouseNoGroup = (LinearLayout) findViewById(R.id.documentHouseNoGroup);
		mDocumentTownGroup = (LinearLayout) findViewById(R.id.documentTownGroup);
		mDocumentTaxNoGroup = (LinearLayout) findViewById(R.id.documentTaxNoGroup);
		mDocumentBottomButtonGroup = (LinearLayout) findViewById(R.id.documentBottomButtonGroup);
		mDocumentNetGrossVatLayout = (LinearLayout) findViewById(R.id.documentNetGrossVatLayout);

		mDocumentCBEditShop = (CheckBox) findViewById(R.id.documentCBEditShop);
		mDocumentETNumber = (EditText) findViewById(R.id.documentETNumber);
		mDocumentSPPaymentWay = (Spinner) findViewById(R.id.documentSPPaymentWay);
		mDocumentSPPaymentTerm = (Spinner) findViewById(R.id.documentSPPaymentTerm);
		mDocumentETName = (EditText) findViewById(R.id.documentETName);
		mDocumentETStreet = (EditText) findViewById(R.id.documentETStreet);
		mDocumentETHouseNo = (EditText) findViewById(R.id.documentETHouseNo);
		mDocumentETFlatNo = (EditText) findViewById(R.id.documentETFlatNo);
		mDocumentETPostcode = (EditText) findViewById(R.id.documentETPostcode);
		mDocumentETTown = (EditText) findViewById(R.id.documentETTown);
		mDocumentETTaxNo = (EditText) findViewById(R.id.documentETTaxNo);
		mETDrawDate = (EditText) findViewById(R.id.documentETDrawDate);
		mETSellDate = (EditText) findViewById(R.id.documentETSellDate);
		mETPaymentDate = (EditText) findViewById(R.id.documentETPaymentDate);

		// The adapter positions follow the order of Document.WAY_OF_PAYMENT, so
		// mDocument.payment_way is used as an index into it below.
		String[] payments = Document.WAY_OF_PAYMENT;
		ArrayAdapter<String> adPayments = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payments);
		adPayments.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
		mDocumentSPPaymentWay.setAdapter(adPayments);

		// Must precede setSelectedDocumentTypeAccordingToCurrentDocument, which needs
		// mDocumentSPDocumentType and mDisplayedDocumentTypeIdsOrdered to exist.
		prepareDocumentTypeSpinner();

		mDrawDateCalendar = new GregorianCalendar();
		mSellDateCalendar = new GregorianCalendar();
		mPaymentDateCalendar = new GregorianCalendar();

		setSelectedDocumentTypeAccordingToCurrentDocument();
		mDocumentSPDocumentType.setEnabled(false);

		// receipts have no client address
		if (mDocument.receipt == 1)
		{
			mDocumentClientAddressGroup.setVisibility(View.GONE);
		}

		mDocumentETNumber.setText(mDocument.number_full);
		// payment_way must lie within the WAY_OF_PAYMENT array range, since it is used as an
		// adapter position.
		mDocumentSPPaymentWay.setSelection(mDocument.payment_way, true);
		// Stored dates are seconds since the epoch. Casting to long before multiplying matters:
		// for example, 1,500,000,000 s × 1000 would overflow an int, whose maximum is
		// 2,147,483,647.
		mDrawDateCalendar.setTimeInMillis((long) mDocument.draw_date * 1000l);
		mSellDateCalendar.setTimeInMillis((long) mDocument.sell_date * 1000l);
		mPaymentDateCalendar.setTimeInMillis((long) mDocument.payment_date * 1000l);

		fillTaxRatesSummary();

		mDocumentETName.setText(mDocument.inv_name);
		mDocumentETStreet.setText(mDocument.inv_street);
		mDocumentETHouseNo.setText(mDocument.inv_street_no);
		mDocumentETFlatNo.setText(mDocument.inv_flat_no);
		mDocumentETPostcode.setText(mDocument.inv_zipcode);
		mDocumentETTown.setText(mDocument.inv_city_name);
		mDocumentETTaxNo.setText(mDocument.taxno);

		// Uses the default locale's default date style, so the displayed text depends on the
		// device settings.
		String dateStr = DateFormat.getDateInstance().format(mDrawDateCalendar.getTime());
		mETDrawDate.setText(dateStr);

		dateStr = DateFormat.getDateInstance().format(mSellDateCalendar.getTime());
		mETSellDate.setText(dateStr);

		dateStr = DateFormat.getDateInstance().format(mPaymentDateCalendar.getTime());
		mETPaymentDate.setText(dateStr);

		// Runs after all fields are filled, so the values are shown but can no longer be edited.
		disablePrintedDocFields();

		// Hides the save/bottom buttons and the payment term group. The edit-shop checkbox is made
		// INVISIBLE, so it keeps its layout space. The add-products icon is swapped to the "more"
		// drawable because here it only opens the lines for viewing.
		mDocumentBottomButtonGroup.setVisibility(View.GONE);
		findViewById(R.id.documentPaymentTermGroup).setVisibility(View.GONE);
		mDocumentCBEditShop.setVisibility(View.INVISIBLE);
		((ImageView) findViewById(R.id.documentIMGAddProducts)).setImageResource(R.drawable.more);
	}

	@Override
	public int getContentView()
	{
		return R.layout.activity_document;
	}

	private void prepareDocumentTypeSpinner()
	{
		mDocumentSPDocumentType = (Spinner) findViewById(R.id.documentSPDocumentType);

		mDisplayedDocumentTypeIdsOrdered = new ArrayList<Integer>();
		// Invoice is always offered and always at position 0. Receipt and WZ follow only when the
		// project enables them, in that order.
		mDisplayedDocumentTypeIdsOrdered.add(SPINNER_DOCUMENT_TYPE_INVOICE_ID);

		// document types available in the project
		Project selectedProject = App.getSelectedProject();
		if (selectedProject.options.hasReceipts)
		{
			mDisplayedDocumentTypeIdsOrdered.add(SPINNER_DOCUMENT_TYPE_RECEIPT_ID);
		}
		if (selectedProject.options.hasWZ)
		{
			mDisplayedDocumentTypeIdsOrdered.add(SPINNER_DOCUMENT_TYPE_WZ_ID);
		}

		reloadDocumentTypeSpinnerAdapter();

		// LISTENERS
		mDocumentSPDocumentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Translates the position back to a type id through the parallel list. A receipt
				// hides the client address group; invoice and WZ show it.
				int selectedDocumentTypeId = mDisplayedDocumentTypeIdsOrdered.get(position);

				if (selectedDocumentTypeId == SPINNER_DOCUMENT_TYPE_INVOICE_ID)
				{
					mDocumentClientAddressGroup.setVisibility(View.VISIBLE);
				}
				else if (selectedDocumentTypeId == SPINNER_DOCUMENT_TYPE_RECEIPT_ID)
				{
					mDocumentClientAddressGroup.setVisibility(View.GONE);
				}
				else if (selectedDocumentTypeId == SPINNER_DOCUMENT_TYPE_WZ_ID)
				{
					mDocumentClientAddressGroup.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	private void reloadDocumentTypeSpinnerAdapter()
	{
		ArrayList<String> displayedDocumentTypeNamesOrdered = generateDisplayedDocumentTypeNames();
		// Presized array so toArray fills it directly; labels come out in the same order as
		// mDisplayedDocumentTypeIdsOrdered.
		String[] names = new String[displayedDocumentTypeNamesOrdered.size()];
		names = displayedDocumentTypeNamesOrdered.toArray(names);
		ArrayAdapter<String> adDocumentType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adDocumentType.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
		mDocumentSPDocumentType.setAdapter(adDocumentType);
	}

	/**
	 * Requires a current selection. A position of -1 (nothing selected) would make the list lookup
	 * throw.
	 */
	private int selectedSpinnerDocumentTypeId()
	{
		int spinner_position = mDocumentSPDocumentType.getSelectedItemPosition();
		int selectedDocumentTypeId = mDisplayedDocumentTypeIdsOrdered.get(spinner_position);
		return selectedDocumentTypeId;
	}

	/**
	 * Maps the spinner id to the numeric code stored in the document's receipt field: 0 invoice, 1
	 * receipt, 2 WZ. Any unrecognised id falls back to 0.
	 */
	private int selectedDocumentType()
	{
		int selectedDocumentTypeId = selectedSpinnerDocumentTypeId();
		if (selectedDocumentTypeId == SPINNER_DOCUMENT_TYPE_INVOICE_ID)
		{
			return 0;
		}
		else if (selectedDocumentTypeId == SPINNER_DOCUMENT_TYPE_RECEIPT_ID)
		{
			return 1;
		}
		else if (selectedDocumentTypeId == SPINNER_DOCUMENT_TYPE_WZ_ID)
		{
			return 2;
		}
		else
		{
			return 0;
		}
	}

	private ArrayList<String> generateDisplayedDocumentTypeNames()
	{
		ArrayList<String> types = new ArrayList<String>();

		for (Integer idx : mDisplayedDocumentTypeIdsOrdered)
		{
			types.add(nameOfSpinnerDocumentTypeId(idx));
		}

		return types;
	}

	/**
	 * Unboxes the Integer for each comparison. An id outside the three constants gets an empty
	 * label rather than an error.
	 */
	private String nameOfSpinnerDocumentTypeId(Integer docTypeId)
	{
		if (docTypeId == SPINNER_DOCUMENT_TYPE_INVOICE_ID)
			return getString(R.string.spinner_doc_type_invoice);
		else if (docTypeId == SPINNER_DOCUMENT_TYPE_RECEIPT_ID)
			return getString(R.string.spinner_doc_type_receipt);
		else if (docTypeId == SPINNER_DOCUMENT_TYPE_WZ_ID)
			return getString(R.string.spinner_doc_type_wz);
		else
			return "";
	}

	/**
	 * Maps mDocument.receipt to a spinner id: 1 becomes receipt, 2 becomes WZ, and every other
	 * value becomes invoice. If the project hides that type, the type is appended so the real type
	 * can still be shown. For example, with receipts disabled the list is [100, 300]. A receipt
	 * document appends 200, giving [100, 300, 200], so the position is 2 and the adapter is
	 * rebuilt so that label 2 reads "receipt".
	 */
	private void setSelectedDocumentTypeAccordingToCurrentDocument()
	{
		int selectedDocumentTypeId;

		if (mDocument.receipt == 1)
		{
			selectedDocumentTypeId = SPINNER_DOCUMENT_TYPE_RECEIPT_ID;
		}
		else if (mDocument.receipt == 2)
		{
			selectedDocumentTypeId = SPINNER_DOCUMENT_TYPE_WZ_ID;
		}
		else // invoice
		{
			selectedDocumentTypeId = SPINNER_DOCUMENT_TYPE_INVOICE_ID;
		}

		int position;
		if (mDisplayedDocumentTypeIdsOrdered.contains(selectedDocumentTypeId))
		{
			position = mDisplayedDocumentTypeIdsOrdered.indexOf(selectedDocumentTypeId);
		}
		else
		{
			// when the selected document type is not on the list of displayed document types (e.g. when receipts in the project are disabled) then we add
			// it to the spinner for displaying it, but the spinner still stays disabled
			mDisplayedDocumentTypeIdsOrdered.add(selectedDocumentTypeId);
			position = mDisplayedDocumentTypeIdsOrdered.size() - 1;
			reloadDocumentTypeSpinnerAdapter();
		}

		// Selecting a position also triggers the item-selected listener, which sets client address
		// visibility for that type.
		mDocumentSPDocumentType.setSelection(position);
	}

	/**
	 * Locks the controls shown for the document. mDisableEditSave records that editing is switched
	 * off.
	 */
	private void disablePrintedDocFields()
	{
		mDocumentSPDocumentType.setEnabled(false);
		mDocumentSPPaymentWay.setEnabled(false);
		mDocumentSPPaymentTerm.setEnabled(false);
		// The sell date field is made unclickable as well as disabled, so tapping it cannot open
		// any date editing.
		mETSellDate.setEnabled(false);
		mETSellDate.setClickable(false);

		mDocumentCBEditShop.setEnabled(false);

		// Each text field is disabled, non-focusable in both modes and non-clickable. This ensures
		// neither touch nor keyboard focus can reach it for editing.
		mDocumentETName.setEnabled(false);
		mDocumentETName.setFocusable(false);
		mDocumentETName.setFocusableInTouchMode(false);
		mDocumentETName.setClickable(false);

		mDocumentETStreet.setEnabled(false);
		mDocumentETStreet.setFocusable(false);
		mDocumentETStreet.setFocusableInTouchMode(false);
		mDocumentETStreet.setClickable(false);

		mDocumentETHouseNo.setEnabled(false);
		mDocumentETHouseNo.setFocusable(false);
		mDocumentETHouseNo.setFocusableInTouchMode(false);
		mDocumentETHouseNo.setClickable(false);

		mDocumentETFlatNo.setEnabled(false);
		mDocumentETFlatNo.setFocusable(false);
		mDocumentETFlatNo.setFocusableInTouchMode(false);
		mDocumentETFlatNo.setClickable(false);

		mDocumentETPostcode.setEnabled(false);
		mDocumentETPostcode.setFocusable(false);
		mDocumentETPostcode.setFocusableInTouchMode(false);
		mDocumentETPostcode.setClickable(false);

		mDocumentETTown.setEnabled(false);
		mDocumentETTown.setFocusable(false);
		mDocumentETTown.setFocusableInTouchMode(false);
		mDocumentETTown.setClickable(false);

		mDocumentETTaxNo.setEnabled(false);
		mDocumentETTaxNo.setFocusable(false);
		mDocumentETTaxNo.setFocusableInTouchMode(false);
		mDocumentETTaxNo.setClickable(false);

		mDisableEditSave = true;
	}

	/**
	 * Click handler taking a View. It hands the lines screen the document's type code and full
	 * number, the same pair used to load mDocument.
	 */
	public void onAddProductsClicked(View v)
	{
		Intent intent = new Intent(this, PastDocumentLinesActivity.class);
		intent.putExtra("document_type", mDocument.receipt);
		intent.putExtra("document_full_number", mDocument.number_full);
		startActivity(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Finishes directly without returning a result to the caller.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds one table cell. A zero width with weight 25 makes the four cells of a row share the
	 * width equally. The optional one-dip left margin leaves a gap between neighbouring cells.
	 */
	private TextView createTaxSummaryTextView(String text, boolean addMargin, boolean bold)
	{
		TextView st = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 25);
		if (addMargin)
			lp.setMargins((int) mRes.getDimension(R.dimen.one_dip), 0, 0, 0);
		if (bold)
			st.setTypeface(null, Typeface.BOLD);
		st.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		st.setLayoutParams(lp);
		st.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		st.setText(text);
		st.setBackgroundColor(mRes.getColor(R.color.color_table_background));
		st.setPadding((int) mRes.getDimension(R.dimen.five_dip), 0, 0, 0);
		return st;
	}

	private void fillTaxRatesSummary()
	{
		// Clears earlier rows first, so calling this again rebuilds the table instead of appending
		// duplicates.
		mDocumentNetGrossVatLayout.removeAllViews();

		mTotalNet = new BigDecimal(mDocument.net_amount);
		mTotalGross = new BigDecimal(mDocument.gross_amount);
		// Tax is taken from the unrounded amounts and rounded separately, so the three shown
		// totals need not add up exactly. For example, net 10.004 and gross 12.305 give tax 2.301,
		// which is shown as 10.00, 2.30 and 12.31.
		BigDecimal total_tax_value = mTotalGross.subtract(mTotalNet);
		mTotalNet = mTotalNet.setScale(2, BigDecimal.ROUND_HALF_UP);
		mTotalGross = mTotalGross.setScale(2, BigDecimal.ROUND_HALF_UP);
		total_tax_value = total_tax_value.setScale(2, BigDecimal.ROUND_HALF_UP);

		BigDecimal labels[] = new BigDecimal[] { mTotalNet, total_tax_value, mTotalGross };

		// The header row shows the sum label followed by net, tax and gross totals, all in bold.
		LinearLayout trHeader = new LinearLayout(this);
		trHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) mRes.getDimension(R.dimen.form_field_height)));
		trHeader.setOrientation(LinearLayout.HORIZONTAL);
		trHeader.setPadding((int) mRes.getDimension(R.dimen.one_dip), 0, (int) mRes.getDimension(R.dimen.one_dip), (int) mRes.getDimension(R.dimen.one_dip));
		trHeader.addView(createTaxSummaryTextView(mRes.getString(R.string.sum_upcase), false, true));
		trHeader.addView(createTaxSummaryTextView(labels[0].toString(), true, true));
		trHeader.addView(createTaxSummaryTextView(labels[1].toString(), true, true));
		trHeader.addView(createTaxSummaryTextView(labels[2].toString(), true, true));

		mDocumentNetGrossVatLayout.addView(trHeader);

		// One data row is added per tax rate of this document. An empty array leaves only the
		// header row.
		int[] tax_rates = mDb.getPastDocumentTaxRates(mDocument.receipt, mDocument.number_full);

		for (int j = 0; j < tax_rates.length; j++)
		{
			// The row starts with the rate as a percentage label. The first three values of the
			// summary array fill the next cells in order, so the array must hold at least three
			// entries.
			BigDecimal[] docTaxRateSummaries = mDb.getPastDocTaxRateSumaries(mDocument.receipt, mDocument.number_full, tax_rates[j]);

			LinearLayout trData = new LinearLayout(this);
			trData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) mRes.getDimension(R.dimen.form_field_height)));
			trData.setOrientation(LinearLayout.HORIZONTAL);
			trData.setPadding((int) mRes.getDimension(R.dimen.one_dip), 0, (int) mRes.getDimension(R.dimen.one_dip), (int) mRes.getDimension(R.dimen.one_dip));
			trData.addView(createTaxSummaryTextView(tax_rates[j] + "%", false, false));
			for (int k = 0; k < 3; k++)
			{
				trData.addView(createTaxSummaryTextView(docTaxRateSummaries[k].toString(), true, false));
			}
			mDocumentNetGrossVatLayout.addView(trData);
		}
	}

	/**
	 * A non-cancelable message dialog. OK only dismisses it and leaves the activity open.
	 */
	private void displayDialog(String mes)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setMessage(mes)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Logs the description only when it is non-null and non-empty. It then shows the contact-admin
	 * message in a dialog that cannot be cancelled, so the user must press OK. OK both dismisses
	 * the dialog and finishes this activity.
	 */
	private void dataError(String description)
	{
		if (description != null && description.length() > 0)
		{
			mDb.logErr("Okno historzycznego dokumentu: " + description);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setMessage(mRes.getString(R.string.data_error_contact_admin))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						PastDocumentActivity.this.finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
