/*
 * Runs the order header screen: onCreate reads the project, localization, read-only flag and order
 * id from the intent, loads the form and lines through OrderLoader, and ties each header view to
 * its form question in mViews. Spinners and check boxes write their answers as they change, while
 * the date and notes reach the form only through readTypedAnswers, which save and onBackPressed
 * call first. The lines go to OrderLinesActivity and come back through onActivityResult, which
 * swaps in the returned copy and redraws the totals. Saving needs a valid form and a total
 * quantity other than zero before OrderWriter stores both.
 */
package com.lorlavio.sfa.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.CompanionActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.form.DictionaryAdapter;
import com.lorlavio.sfa.form.Form;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.ui.EditTextDate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Order header: the OrderLoader form shown in fixed views, the lines edited in OrderLinesActivity,
 * both saved by OrderWriter. RESULT_OK means the order was saved.
 */
public class OrderActivity extends CompanionActivity implements View.OnClickListener {
    public static final String EXTRA_PROJECT_ID = "extra_project_id";
    public static final String EXTRA_LOCALIZATION_ID = "extra_localization_id";
    public static final String EXTRA_READ_ONLY = "extra_read_only";
    public static final String EXTRA_ORDER_ID = "extra_order_id";

    public static final int REQUEST_LINES = 1;

    private int mProjectId;
    private int mLocalizationId;
    private boolean mReadOnly;
    /**
     * Null when the intent carries no order id; it is passed on unchanged to loadOrder, loadLines
     * and writeOrder.
     */
    private Integer mOrderId;
    private Form mForm;
    private OrderLines mLines;
    /**
     * Set once the lines screen returns RESULT_OK, so leaving asks about unsaved changes even when
     * the form itself reports no change.
     */
    private boolean mLinesChanged;
    /**
     * Each bound view with the question it edits; refreshEnabled walks this map, so a view missing
     * from it is never enabled or disabled by the form.
     */
    private final Map<View, Question> mViews = new HashMap<View, Question>();
    private EditTextDate mDeliveryDate;
    private EditText mNotes;
    private QuestionDate mQDate;
    private QuestionText mQNotes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        ((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.order);

        Intent intent = getIntent();
        mProjectId = intent.getIntExtra(EXTRA_PROJECT_ID, 0);
        mLocalizationId = intent.getIntExtra(EXTRA_LOCALIZATION_ID, 0);
        mReadOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);
        mOrderId = (Integer) intent.getSerializableExtra(EXTRA_ORDER_ID);

        OrderLoader loader = new OrderLoader(mProjectId, mLocalizationId, mReadOnly);
        try {
            mForm = loader.loadOrder(mOrderId);
        } catch (OrderLoader.OrderLoaderMissingDataException e) {
            // The OK button of this dialog finishes the activity; returning here leaves mForm
            // null, which onBackPressed checks so that leaving does not read into an unloaded
            // form.
            messageDialog(e.missingContactPerson ? R.string.order_missing_contact_person : R.string.order_missing_shop, true);
            return;
        }
        mLines = loader.loadLines(mOrderId);

        bindDictionary(R.id.orderSPDistributor, OrderNamesStatics.FORM_ID_DISTRIBUTOR);
        bindBoolean(R.id.orderCBEmail, OrderNamesStatics.FORM_ID_DISTRIBUTOR_EMAIL);
        bindDictionary(R.id.orderSPShop, OrderNamesStatics.FORM_ID_SHOP);
        bindBoolean(R.id.orderCBShopEmail, OrderNamesStatics.FORM_ID_SHOP_EMAIL);
        bindDictionary(R.id.orderSPContactPerson, OrderNamesStatics.FORM_ID_CONTACT_PERSON);

        mDeliveryDate = (EditTextDate) findViewById(R.id.orderETDeliveryDate);
        mQDate = (QuestionDate) mForm.findQuestionById(OrderNamesStatics.FORM_ID_DELIVERY_DATE);
        // Without a delivery date question the row holding the field is hidden and mQDate stays
        // null, which readTypedAnswers checks.
        if (mQDate != null) {
            mDeliveryDate.setLocalDate(mQDate.getAnswer());
            mViews.put(mDeliveryDate, mQDate);
        } else {
            ((View) mDeliveryDate.getParent()).setVisibility(View.GONE);
        }
        mNotes = (EditText) findViewById(R.id.orderETNotes);
        mQNotes = (QuestionText) mForm.findQuestionById(OrderNamesStatics.FORM_ID_NOTES);
        // The notes question is used without a null check, so the loaded form must contain it.
        mNotes.setText(mQNotes.getAnswer());
        mViews.put(mNotes, mQNotes);

        // Choosing or clearing the distributor or the shop enables or disables its e-mail box.
        mForm.setOnElementsUpdatedListener(new Form.OnElementsUpdatedListener() {
            @Override
            public void onElementsUpdated() {
                refreshEnabled();
            }
        });
        // The listener covers later updates; this call sets the enabled state of every bound view
        // for the form as loaded.
        refreshEnabled();
        refreshTotals();

        findViewById(R.id.orderBTLines).setOnClickListener(this);
        findViewById(R.id.orderBTSave).setOnClickListener(this);
        // In read-only mode the lines can still be opened and viewed, but saving is not offered.
        findViewById(R.id.orderBTSave).setEnabled(!mReadOnly);
        findViewById(R.id.orderBTCancel).setOnClickListener(this);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_order;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.orderBTLines) {
            Intent intent = new Intent(this, OrderLinesActivity.class);
            intent.putExtra(OrderLinesActivity.EXTRA_LINES, mLines);
            intent.putExtra(OrderLinesActivity.EXTRA_READ_ONLY, mReadOnly);
            intent.putExtra(OrderLinesActivity.EXTRA_DISCOUNT_PERCENT, mLines.getCurrentDiscount());
            startActivityForResult(intent, REQUEST_LINES);
        } else if (v.getId() == R.id.orderBTSave) {
            save();
        } else {
            // Cancel goes through the same unsaved-changes check as the back key.
            onBackPressed();
        }
    }

    /**
     * Fills the spinner from the question's dictionary, selects the entry matching the current
     * answer and writes the entry id back on every selection; when the form has no such question
     * the spinner's parent row is hidden and nothing is added to mViews.
     */
    private void bindDictionary(int viewId, int questionId) {
        Spinner spinner = (Spinner) findViewById(viewId);
        final QuestionDictionary q = (QuestionDictionary) mForm.findQuestionById(questionId);
        if (q == null) {
            ((View) spinner.getParent()).setVisibility(View.GONE);
            return;
        }
        final DictionaryAdapter adapter = new DictionaryAdapter(this, q.getDictionary());
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosById(q.getAnswer()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                q.setAnswer(adapter.getIdByPos(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mViews.put(spinner, q);
    }

    private void bindBoolean(int viewId, int questionId) {
        CheckBox cb = (CheckBox) findViewById(viewId);
        final QuestionBoolean q = (QuestionBoolean) mForm.findQuestionById(questionId);
        if (q == null) {
            // Only the check box itself is hidden here, unlike the spinners, whose parent row is
            // hidden.
            cb.setVisibility(View.GONE);
            return;
        }
        // A null answer shows as unchecked.
        cb.setChecked(Boolean.TRUE.equals(q.getAnswer()));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                q.setAnswer(isChecked);
            }
        });
        mViews.put(cb, q);
    }

    private void refreshEnabled() {
        for (Map.Entry<View, Question> e : mViews.entrySet()) {
            // A view is enabled only when its question is neither read-only nor disabled.
            e.getKey().setEnabled(!e.getValue().isReadOnly() && !e.getValue().isDisabled());
        }
    }

    private void refreshTotals() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; with two
        // decimals a net value of 12.5 shows as 12.50.
        OrderLines.Totals totals = mLines.getTotals();
        ((TextView) findViewById(R.id.orderTVTotalNet)).setText(String.format(Locale.US, "%.2f", totals.netValue));
        ((TextView) findViewById(R.id.orderTVTotalTax)).setText(String.format(Locale.US, "%.2f", totals.taxValue));
        ((TextView) findViewById(R.id.orderTVTotalGross)).setText(String.format(Locale.US, "%.2f", totals.grossValue));
    }

    /**
     * The date and notes are typed, so their answers are taken only when they are needed.
     */
    private void readTypedAnswers() {
        if (mQDate != null) {
            mQDate.setAnswer(mDeliveryDate.getLocalDate());
        }
        mQNotes.setAnswer(mNotes.getText().toString());
    }

    private void save() {
        // The typed fields are copied into the form first, or isValid would judge the answers as
        // they were before typing.
        readTypedAnswers();
        if (!mForm.isValid()) {
            messageDialog(R.string.order_fill_required, false);
            return;
        }
        // A valid header is still refused while the lines add up to a quantity of zero.
        if (mLines.getTotals().qty == 0) {
            messageDialog(R.string.enter_document_line_product, false);
            return;
        }
        // The loaded order id and form are written with the current lines, which are the ones
        // returned by OrderLinesActivity if it finished with RESULT_OK.
        new OrderWriter(mProjectId, mLocalizationId).writeOrder(mOrderId, mForm, mLines);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled lines screen keeps the previous lines and leaves mLinesChanged as it was.
        if (requestCode == REQUEST_LINES && resultCode == RESULT_OK) {
            // The returned lines replace the object that was sent, so edits made on the lines
            // screen count only once they come back here.
            mLines = (OrderLines) data.getSerializableExtra(OrderLinesActivity.RESULT_LINES);
            mLinesChanged = true;
            refreshTotals();
        }
    }

    @Override
    public void onBackPressed() {
        // Read-only screens and screens whose load failed leave at once, without reading views
        // into a form.
        if (mForm == null || mReadOnly) {
            finish();
            return;
        }
        // The typed date and notes must be in the form before isChanged is asked, or edits made
        // only there would be dropped without a prompt.
        readTypedAnswers();
        if (!mLinesChanged && !mForm.isChanged()) {
            finish();
            return;
        }
        // Yes discards the changes and leaves; No just closes the dialog and stays on the screen.
        new AlertDialog.Builder(this).setMessage(R.string.unsaved_changes).setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    /**
     * The message can be dismissed only with OK; when quit is true, OK also closes the activity.
     */
    private void messageDialog(int message, final boolean quit) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (quit) {
                            finish();
                        }
                    }
                })
                .create().show();
    }
}
