/*
 * Shows a Form as a ListView through FormAdapter and routes the adapter's callbacks (photo
 * editing, long clicks, QR scans) and the search panel's input back into it. onCreate builds the
 * form once from arguments, using a random generator for a negative project id and FormLoader
 * otherwise, or restores it from saved state. onCreateView returns no view when there is no form.
 * Scanning and photo editing start other activities, and onActivityResult matches their request
 * codes to update the form and refresh the adapter. The host activity reads the form and the
 * scroll position and triggers invalid-data highlighting through the public methods.
 */
package com.lorlavio.sfa.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorlavio.fix.UnfocusRecyclerListener;
import com.lorlavio.sfa.App;
import com.lorlavio.sfa.BarcodeScannerActivity;
import com.lorlavio.sfa.Photos2Activity;
import com.lorlavio.sfa.ProductInfoDialogActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.ui.SearchPanel;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;

public class FormFragment extends Fragment implements FormAdapter.QuestionPhotosRequestListener,
                                                      SearchPanel.SearchPanelListener,
                                                      ItemGroupLongClickListener,
                                                      FormAdapter.ScanQrCodeListener {
    public static final String TAG = "FormFragment";

    /**
     * LAYOUT_STANDARD inflates fragment_form with a nested list and restores the list position.
     * Any other value inflates the expanded layout, whose root view is the list itself.
     */
    public static final int LAYOUT_STANDARD = 1;
    public static final int LAYOUT_EXPANDED = 2;

    public static final String EXTRA_ID_PROJECT = "extra_id_project";
    public static final String EXTRA_ID_LOCALIZATION = "extra_id_localization";
    public static final String EXTRA_ID_REPORT = "extra_id_report";
    public static final String EXTRA_DATA_TYPE = "extra_data_type";
    public static final String EXTRA_LIST_POSITION = "extra_list_position";
    public static final String EXTRA_READ_ONLY = "extra_read_only";
    public static final String EXTRA_LAYOUT = "extra_layout";

    // data types
    public static final int DATA_QUESTIONAIRE = 1;
    public static final int DATA_LOCALIZATION = 2;
    public static final int DATA_PRODUCTS = 3;
    public static final int DATA_GRATIS = 4;
    public static final int DATA_POS = 5;
    public static final int DATA_CLOSED_LOCALIZATION = 6;

    /**
     * The whole form is serialized into saved state, so edits survive recreation without a
     * database reload.
     */
    public static final String STATE_FORM = "state_form";

    protected Form form;
    protected FormAdapter formAdapter;
    /**
     * Kept after onCreate so handlePhotoEditResult can reload photo questions.
     */
    protected FormLoader formLoader;

    protected ListView listView;
    protected int idProject;
    protected int idLocalization;
    protected int idReport;
    protected boolean readOnly;
    protected int layout = LAYOUT_STANDARD;
    protected int dataType;

    protected SearchPanel searchPanel;

    /**
     * Matched in onActivityResult to decide how each returning activity's data is applied.
     */
    public static final int REQUEST_EDIT_PHOTOS = 0;
    public static final int REQUEST_SCAN_PRODUCTS = 1;
    public static final int REQUEST_SCAN_TEXT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Bundle args = getArguments();
        idProject = args.getInt(EXTRA_ID_PROJECT);
        idLocalization = args.getInt(EXTRA_ID_LOCALIZATION);
        idReport = args.getInt(EXTRA_ID_REPORT);
        readOnly = args.getBoolean(EXTRA_READ_ONLY);
        dataType = args.getInt(EXTRA_DATA_TYPE);
        // Defaults to LAYOUT_STANDARD when the argument is absent, and FormActivity does not pass
        // it.
        layout = args.getInt(EXTRA_LAYOUT, LAYOUT_STANDARD);

        formLoader = new FormLoader(idProject, idLocalization, readOnly, idReport);

        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate savedInstanceState");
            // Saved state without the key leaves form null, and no view is then created.
            if (savedInstanceState.containsKey(STATE_FORM)) {
                form = (Form) savedInstanceState.getSerializable(STATE_FORM);
            }
        }
        else {
            Log.d(TAG, "onCreate");
            form = prepareForm();
        }
    }

    protected Form prepareForm() {
        Form form = null;
        // A negative project id produces a generated form instead of one loaded from the database.
        if (idProject < 0) {
            RandomFormGenerator formGenerator = new RandomFormGenerator();
            form = formGenerator.generate();
        }
        else {
            try {
                form = formLoader.loadFormFromDb(dataType);
            }
            catch (FormLoader.NoDataException ex) {
                // For localization types missing data leaves form null without a dialog. Other
                // types show an error whose OK finishes the activity.
                if (dataType != FormFragment.DATA_LOCALIZATION && dataType != FormFragment.DATA_CLOSED_LOCALIZATION) {
                    displayDataErrorDialog(ex);
                }
            }
        }

        return form;
    }

    private void displayDataErrorDialog(Exception e) {
        if (e.getMessage() != null) {
            App.getInstance().getDb().logErr("Formularz: " + e.getMessage());
        }
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // A null form yields no view, and listView and formAdapter stay unset.
        if (form == null) {
            return null;
        }

        View rootView;
        if (layout == LAYOUT_STANDARD) {
            rootView = inflater.inflate(R.layout.fragment_form, container, false);
            listView = (ListView)rootView.findViewById(R.id.listView);
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_form_expanded, container, false);
            listView = (ListView)rootView;
        }
        listView.setRecyclerListener(new UnfocusRecyclerListener(getActivity()));


        formAdapter = new FormAdapter(getActivity(), form, listView);
        formAdapter.setQuestionPhotosRequestListener(this);
        formAdapter.setItemGroupLongClickListener(this);
        formAdapter.setOnScanQrCodeListener(this);

        Project project = App.getSelectedProject();
        // For questionnaires with forceFirstPhoto, the photo requirement is added to the first
        // question before the adapter is attached.
        if (project.options.forceFirstPhoto && dataType == DATA_QUESTIONAIRE) {
            formAdapter.addPhotoToFirstQuestion();
        }

        listView.setAdapter(formAdapter);

        if (layout == LAYOUT_STANDARD) {
            // Only the standard layout restores the scroll position passed in the arguments.
            int listPos = getArguments().getInt(EXTRA_LIST_POSITION, 0);
            listView.setSelection(listPos);
        }

        if (dataType == FormFragment.DATA_PRODUCTS ||
            dataType == FormFragment.DATA_GRATIS ||
            dataType == FormFragment.DATA_POS) {
            searchPanel = (SearchPanel) rootView.findViewById(R.id.searchPanel);
            // The null check lets a layout without a search panel still work.
            if (searchPanel != null) {
                searchPanel.setVisibility(View.VISIBLE);
                searchPanel.setSearchPanelListener(this);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT_PHOTOS && resultCode == Activity.RESULT_OK) {
            handlePhotoEditResult(data);
        }
        else if (requestCode == REQUEST_SCAN_PRODUCTS) {
            if (resultCode == Activity.RESULT_OK) {
                // Scan results are applied only when the selected project's options are available.
                boolean available = App.getSelectedProjectOptions() != null;
                if (available) {
                    List<Integer> ids = BarcodeScannerActivity.getScannedProductsIds(data);
                    // The full id list is passed once per non-null id. For example, 3 non-null ids
                    // give 3 calls, each with all 3 ids.
                    for (Integer id : ids) {
                        if (id != null) {
                            formAdapter.checkProductAvailabilityById(ids, App.getSelectedProjectOptions().products_availability_question);
                        }
                    }
                    // The last scanned EAN is passed to the search panel as a search.
                    String ean = data.getStringExtra("extra_scanned_last_ean");
                    searchPanel.performSearch(ean);
                }
            }
        }
        else if (requestCode == REQUEST_SCAN_TEXT) {
            if (resultCode == Activity.RESULT_OK) {
                String text = BarcodeScannerActivity.getScannedText(data);
                // Scanned text goes to the adapter's last changed question only when it is a text
                // question, and is dropped otherwise.
                if (formAdapter.lastChangedQuestion instanceof QuestionText) {
                    formAdapter.lastChangedQuestion.setAnswer(text);
                    formAdapter.notifyDataSetChanged();
                }
            }
        }

        // Runs after every photo-edit return, canceled ones included. A questionnaire whose first
        // question still lacks a photo closes the activity.
        Project project = App.getSelectedProject();
        if (project.options.forceFirstPhoto) {
            if (requestCode == REQUEST_EDIT_PHOTOS) {
                if (dataType == DATA_QUESTIONAIRE) {
                    boolean photoAttached = formAdapter.checkPhotoToFirstQuestion();
                    if (!photoAttached) {
                        getActivity().finish();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPhotosEdit(QuestionPhoto questionPhoto) {
        // The helper derives the collection name from the question id, item id and data type, so
        // the same question always maps to the same collection.
        String collectionName = QuestionPhotoHelper.generateCollectionName(questionPhoto.getId(), questionPhoto.getItemId(), dataType);

        Intent intent = new Intent(getActivity(), Photos2Activity.class);
        intent.putExtra("extra_id_project", idProject);
        intent.putExtra("extra_id_localization", idLocalization);
        intent.putExtra("extra_collection", collectionName);
        intent.putExtra("extra_id_report", questionPhoto.getIdReport());
        // A saved report with a read-only question disables the photo screen's buttons. Otherwise
        // extra_read_only is sent as false explicitly.
        if (questionPhoto.getIdReport() != 0 && questionPhoto.isReadOnly()) {
            intent.putExtra("extra_disable_btns", true);
        }
        else {
            intent.putExtra("extra_read_only", false);
        }
        startActivityForResult(intent, REQUEST_EDIT_PHOTOS);
    }

    protected void handlePhotoEditResult(Intent data) {
        // Only photo questions for the current data type are reread from the database, and then
        // the list is redrawn.
        formLoader.reloadPhotoQuestionsFromDb(form, dataType);
        formAdapter.notifyDataSetChanged();
    }

    public int getFirstVisiblePosition() {
        // listView is assigned only in onCreateView, so this needs a created view.
        return listView.getFirstVisiblePosition();
    }

    public void highlightInvalidData() {
        // Highlighting is switched on before scrolling, so the first invalid element is shown
        // already marked.
        formAdapter.setHighlightInvalid(true);
        formAdapter.scrollToFirstInvalidElement();
    }

    public Form getForm() {
        return form;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_FORM, form);
        Log.d(TAG, "onSaveInstanceState");
    }

    public void onScanBarcode() {
        if (getActivity() != null) {
            // The camera permission is required first, and a denial does nothing.
            Permissions.check(getActivity(), new String[]{"android.permission.CAMERA"}, null, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    Intent intent = BarcodeScannerActivity.newIntent(getActivity(), REQUEST_SCAN_PRODUCTS,
                            idLocalization, readOnly, idReport);
                    startActivityForResult(intent, REQUEST_SCAN_PRODUCTS);
                }
                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                }
            });
        }
    }

    @Override
    public void onSearch(String text) {
        formAdapter.search(text);
    }

    @Override
    public void onClear() {
        formAdapter.clearSearch();
    }

    @Override
    public void onItemGroupLongClick(int id) {
        // Only product forms open the product info screen on a long click.
        if (dataType == DATA_PRODUCTS) {
            Intent intent = new Intent(getActivity(), ProductInfoDialogActivity.class);
            intent.putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, id);
            startActivity(intent);
        }
    }

    @Override
    public void onScanQrCode(Question question) {
        if (getActivity() != null) {
            // The scanned text is later applied to formAdapter.lastChangedQuestion in
            // onActivityResult, not to the passed question.
            Permissions.check(getActivity(), new String[]{"android.permission.CAMERA"}, null, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    Intent intent = BarcodeScannerActivity.newIntent(getActivity(), REQUEST_SCAN_TEXT,
                            idLocalization, readOnly, idReport);
                    startActivityForResult(intent, REQUEST_SCAN_TEXT);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                }
            });
        }
    }
}
