/*
 * Runs the form editing screen. It reads the project, localization and report ids, the read-only
 * flag and the data type from the launching intent, takes the visit report's need-update flag, and
 * attaches a single FormFragment under a fixed tag, reusing the restored one after recreation.
 * Save validates the fragment's form and then takes one path: it asks about WZ printing first,
 * shows a product summary after writing, or writes through FormWriter and closes. An invalid form
 * can still be saved as a working copy. Cancel and back share one unsaved-changes check, and every
 * later step relies on formFragment, which onCreate always assigns.
 */
package com.lorlavio.sfa.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.CompanionFragmentActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.VisitReport;

public class FormActivity extends CompanionFragmentActivity {
    public static final String TAG = "FormActivity";

    public static final String FRAGMENT_FORM = "fragment_form";
    public static final String FRAGMENT_FORM_TEMP_SAVED = "fragment_form_temp_saved_";

    protected FormFragment formFragment;
    protected int idProject;
    protected int idLocalization;
    protected int idReport;
    protected boolean readOnly;
    /**
     * Copied from the visit report, and left at 0 when no report exists. The value 0 makes
     * saveAndFinish use the FormWriter constructor with an explicit third argument of 0.
     */
    protected int needUpdate;
    /**
     * One of the FormFragment.DATA_* constants, or -1 when the intent lacks the extra. The value
     * -1 matches no header case and no special save branch.
     */
    protected int dataType;

    private boolean isUserAction;
    private DBAdapter mDb;

    @Override
    public int getContentView() {
        return R.layout.activity_form;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.registerExceptionHandler(this);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        idProject = intent.getIntExtra(FormFragment.EXTRA_ID_PROJECT, 0);
        idLocalization = intent.getIntExtra(FormFragment.EXTRA_ID_LOCALIZATION, 0);
        idReport = intent.getIntExtra(FormFragment.EXTRA_ID_REPORT, 0);
        readOnly = intent.getBooleanExtra(FormFragment.EXTRA_READ_ONLY, false);
        dataType = intent.getIntExtra(FormFragment.EXTRA_DATA_TYPE, -1);
        int listPosition = intent.getIntExtra(FormFragment.EXTRA_LIST_POSITION, 0);

        mDb = App.getInstance().getDb();
        // A null report is tolerated, and needUpdate then keeps its default of 0.
        VisitReport visitReport = mDb.getVisitReport(idProject, idLocalization, idReport);
        if (visitReport != null) {
            needUpdate = visitReport.need_update;
        }

        // Must run after dataType is read, because the title is chosen from it.
        setupHeader();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag.
        // Looking it up first avoids stacking a second copy, so only a fresh start builds the
        // arguments and commits a transaction.
        formFragment = (FormFragment) fragmentManager.findFragmentByTag(FRAGMENT_FORM);
        if (formFragment == null) {
            formFragment = new FormFragment();
            Bundle args = new Bundle();
            args.putInt(FormFragment.EXTRA_ID_PROJECT, idProject);
            args.putInt(FormFragment.EXTRA_ID_LOCALIZATION, idLocalization);
            args.putInt(FormFragment.EXTRA_ID_REPORT, idReport);
            args.putBoolean(FormFragment.EXTRA_READ_ONLY, readOnly);
            args.putInt(FormFragment.EXTRA_DATA_TYPE, dataType);
            // Lets the standard layout scroll back to the row the caller last showed.
            args.putInt(FormFragment.EXTRA_LIST_POSITION, listPosition);
            formFragment.setArguments(args);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentPlaceholder, formFragment, FRAGMENT_FORM);
            transaction.commit();
        }

        Button saveBtn = (Button) findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });

        if (readOnly) {
            // Read-only disables saving only; cancel and back still close the screen.
            saveBtn.setEnabled(false);
        }

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Button scanButton = (Button)findViewById(R.id.scanBtn);
        // The scan button is shown only when the form has item groups with EANs and the selected
        // project enables products_scanner. Otherwise it keeps its layout visibility and gets no
        // listener.
        if (isScannerEnabled()) {
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    formFragment.onScanBarcode();
                }
            });
        }
    }

    private boolean isScannerEnabled() {
        Form form = formFragment.getForm();
        Project project = App.getSelectedProject();
        ProjectOptions options = project != null ? project.options : null;
        // Yields false when the form failed to load or no project is selected.
        return form != null && form.hasItemGroupsWithEans() && options != null && options.products_scanner;
    }

    protected void onSave() {

        isUserAction = true;
        // An invalid form is highlighted and scrolled to its first invalid element. The dialog
        // then offers a return to the survey or a save as a working copy.
        if (!formFragment.getForm().isValid()) {
            formFragment.highlightInvalidData();
            displayNotValidatedDialog();
        } else {
            // Ids default to 0 when missing from the intent. In that case a valid form is neither
            // saved nor closed, and the method returns silently.
            if (idProject == 0 || idLocalization == 0) {
                return;
            }
            Project project = App.getProject(idProject);
            // The branches are checked in order. Gratis or POS forms with their WZ option and any
            // quantities ask before saving. Product forms with a summary save without closing and
            // then show the summary. Everything else saves and closes.
            if (dataType == FormFragment.DATA_GRATIS && project.options.gratisWZ &&
                    formFragment.getForm().hasItemGroupsWithQuantity()) {

                askBeforeSaveWhenPrintWzEnabled();
            }
            else if (dataType == FormFragment.DATA_POS && project.options.posWZ &&
                     formFragment.getForm().hasItemGroupsWithQuantity()) {
                askBeforeSaveWhenPrintWzEnabled();
            }
            else if (dataType == FormFragment.DATA_PRODUCTS && isSummaryEnabled()) {
                // finish is false, so the screen stays open. The result intent built by the save
                // is handed to ProductSummaryDialog instead of being set as the activity result
                // here.
                Intent intent = saveAndFinish(true, false);
                new ProductSummaryDialog(this, idLocalization, idReport).show(true, intent);
            }
            else {
                saveAndFinish(true, true);
            }
        }
    }

    private boolean isSummaryEnabled() {
        Project project = App.getSelectedProject();
        ProjectOptions options = project != null ? project.options : null;
        // Needs both the products_summary flag and at least one configured summary section.
        return options != null && options.products_summary && !options.getProductsSummarySections().isEmpty();
    }

    /**
     * Yes saves and closes the screen. No only dismisses the dialog, leaving the form unsaved and
     * still open.
     */
    protected void askBeforeSaveWhenPrintWzEnabled() {
        new AlertDialog.Builder(this)
        .setMessage(getString(R.string.message_should_print_wz))
        .setCancelable(true)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveAndFinish(true, true);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create()
        .show();
    }

    /**
     * Writes the form and builds the result intent. The intent carries the list scroll position
     * and whether the form passed validation. A write error shows a dialog, but the intent is
     * still built; the screen finishes only when finish is true and the write succeeded.
     */
    protected Intent saveAndFinish(boolean validated, boolean finish) {
        FormWriter formWriter = null;
        // The constructor is chosen by needUpdate: 0 passes an explicit third argument of 0, and
        // any other value uses the two-argument form.
        if (needUpdate == 0) {
            formWriter = new FormWriter(idProject, idLocalization, 0);
        } else {
            formWriter = new FormWriter(idProject, idLocalization);
        }
        boolean written = false;
        try {
            formWriter.writeForm(formFragment.getForm(), dataType);
            written = true;

        } catch (Exception ex) {
            // The error dialog's OK button finishes the activity, so a failed write still ends the
            // screen, just without a result.
            displayDataErrorDialog(ex);
            Log.e(TAG, "saveAndFinish, exception: " + ex.getMessage());
        }
        Intent intent = new Intent();
        // Lets the caller restore the list's scroll position.
        intent.putExtra("listview_pos", formFragment.getFirstVisiblePosition());
        // false marks a working copy saved from the not-validated dialog.
        intent.putExtra("data_validated", validated);

        // For example, the summary path passes finish=false, and a write failure leaves written
        // false; in both cases no result is set here.
        if (finish && written) {
            setResult(RESULT_OK, intent);
            finish();
        }

        return intent;
    }

    protected void saveAsTemp() {
        // Always uses the two-argument FormWriter, whatever needUpdate holds.
        FormWriter formWriter = new FormWriter(idProject, idLocalization);
        try {
            formWriter.writeForm(formFragment.getForm(), dataType);

        } catch (Exception ex) {
            displayDataErrorDialog(ex);
            Log.e(TAG, "saveAsTemp, exception: " + ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isUserAction = false;
    }

    private void displayNotValidatedDialog() {
        // Not cancelable, so the user must either return to the survey or save a working copy.
        String message = getResources().getString(R.string.enter_highlighted_data_or_save_as_working_copy);
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(R.string.back_to_survey, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.save_working_copy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndFinish(false, true);
                }
            })
            .create()
            .show();
    }

    protected void displayDataErrorDialog(Exception e) {
        // The message is logged to the database only when it is non-null, prefixed with
        // "Formularz: ".
        if (e.getMessage() != null) {
            App.getInstance().getDb().logErr("Formularz: " + e.getMessage());
        }
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getResources().getString(R.string.data_error_contact_admin))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            })
            .create()
            .show();
    }

    protected void onCancel() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        isUserAction = true;
        // Unchanged forms close at once. Changed ones ask first, where yes discards the edits and
        // closes, and no stays on the form.
        if (formFragment.getForm().isChanged()) {
            new AlertDialog.Builder(this)
                .setMessage(R.string.unsaved_changes)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        } else {
            finish();
        }
    }

    protected void setupHeader() {

        // nameId stays 0 for the localization types, -1 and any other value, so the layout's
        // default title is kept.
        int nameId = 0;
        switch (dataType) {

            case FormFragment.DATA_QUESTIONAIRE:
                nameId = R.string.questionaire;
                break;

            case FormFragment.DATA_PRODUCTS:
                nameId = R.string.products;
                break;

            case FormFragment.DATA_GRATIS:
                nameId = R.string.gratis;
                break;

            case FormFragment.DATA_POS:
                nameId = R.string.pos;
                break;
        }

        if (nameId > 0) {
            TextView tvTitle = (TextView) findViewById(R.id.headerBarTVScreenName);
            tvTitle.setText(nameId);
        }
    }
}
