/*
 * Runs the app's main screen, which lists today's planned visits, older visits, a weekly schedule
 * or, when the user's localization_priority flag is set, the projects available at a chosen
 * location, under a bar of bottom buttons rebuilt on each refresh. onCreate wires the views and
 * list listeners; onResume either asks for start kilometers or runs checkNewDay, which deactivates
 * the screen and starts SynchroActivity, or activates the screen and fills the lists.
 * onActivityResult handles that sync's outcome, the chosen location, a new shop or a finished
 * visit, and re-runs the same activation and population steps. Shared fields such as mAllProjects,
 * mCurrentList, listViewMode and mSelectedLocationId decide which cursor each populate method
 * opens and which list updateListsVisibility shows. The activity also downloads and installs a
 * newer APK, resumes a visit left open in preferences, and shows queued messages and target
 * notices one dialog at a time.
 */
package com.lorlavio.sfa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.data.VisitsSender;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.TargetsMessage;
import com.lorlavio.sfa.datadefs.TimeReport;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.env.EnvParams;
import com.lorlavio.sfa.form.FormActivity;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * getContentView below supplies the layout; the rest of the screen setup happens in onCreate after
 * the super call.
 */
public class MainActivity extends CompanionActivity {

    /**
     * Result codes read in onActivityResult: RESULT_NEW_VERSION_EXISTS starts the update download,
     * RESULT_FAILURE wipes user data and RESULT_DB_CLEARED deactivates the screen. The values 1 to
     * 3 stay clear of Activity.RESULT_OK (-1) and RESULT_CANCELED (0), which the same switch also
     * tests.
     */
    public static final int RESULT_NEW_VERSION_EXISTS = 1;
    public static final int RESULT_FAILURE = 2;
    public static final int RESULT_DB_CLEARED = 3;

    /**
     * Request codes for startActivityForResult. onActivityResult has branches for LOGON_SYNC,
     * VISIT, ABOUT_APP, LOCATION, MESSAGES and NEW_SHOP; results for OUT_OF_PLAN, PAST_VISITS,
     * DOCUMENTS and USER_FILES reach only the default branch and the work-time icon refresh.
     */
    public static final int REQUEST_CODE_LOGON_SYNC = 1;
    public static final int REQUEST_CODE_VISIT = 2;
    public static final int REQUEST_CODE_OUT_OF_PLAN = 3;
    public static final int REQUEST_CODE_NEW_SHOP = 4;
    public static final int REQUEST_CODE_ABOUT_APP = 5;
    public static final int REQUEST_CODE_PAST_VISITS = 6;
    public static final int REQUEST_CODE_DOCUMENTS = 7;
    public static final int REQUEST_CODE_LOCATION = 8;
    public static final int REQUEST_CODE_MESSAGES = 9;
    public static final int REQUEST_CODE_USER_FILES = 10;

    private Resources mRes;

    private AlertDialog.Builder alert;
    private ProgressDialog mDownloadProgressDialog;

    private LinearLayout mLLVisitsButton;
    private TextView mLLVisitsButtonName;
    private LinearLayout mLLScheduleButton;
    private LinearLayout mLLOldVisitsButton;

    private LinearLayout mMainNewShopLayout;
    private LinearLayout mMainOutOfPlanLayout;
    private RelativeLayout mMainListArea;
    private TextView mMainListAreaTVPlannedVisits;

    private LinearLayout mMainProjSelectBar;
    private TextView mMainProjSelectBarTVProject;
    private Spinner mProjectSelSpinner;
    /**
     * Backing adapter of the project spinner; position 0 holds a synthetic all-projects entry, so
     * spinner position n is App project index n-1.
     */
    private ArrayAdapter<Project> mProjectsAdapter;
    /**
     * Last spinner position handled; the selection listener compares against it so repeated
     * callbacks for the same position do not reload the lists.
     */
    private int mProjSpinnerPreviousPos;
    private LinearLayout mMainLLSearch;
    private EditText mMainETSearch;
    private ImageView mMainSearchImg;
    private ImageView mMainClearImg;

    private TextView mTVListSchedule;
    private TextView mTVListOldVisits;
    private TextView mTVListVisits;
    private ListView mListViewVisits;
    private ListView mListViewSchedule;
    private ListView mListViewOldVisits;
    private ListView mListViewProjects;
    private TextView mMainTVLocationInfo;
    private Button mMainBTLocationChange;

    private DBAdapter mDb;

    /**
     * Cursors owned by this activity and handed to the list adapters; every populate method closes
     * the previous cursor of a list before opening its replacement, and onDestroy closes the
     * visits, schedule and projects cursors.
     */
    private Cursor mCursorVisits;
    private Cursor mCursorOldVisits;
    private Cursor mCursorSchedule;
    private Cursor mCursorProjects;

    private LinearLayout mMainBottomButtonsTLL;
    private LinearLayout mMainBottomButtonsBLL;
    private LinearLayout mMainLocationInformation;

    /**
     * True while the lists span all projects; it becomes false when there is just one project or
     * when a real project is picked in the spinner, and updateListsVisibility sets it back to true
     * if no project is selected.
     */
    private boolean mAllProjects = true;

    /**
     * ALL_PROJECTS is the extra key under which mAllProjects is passed to the past-visits and
     * documents screens.
     */
    public static final String ALL_PROJECTS = "all_projects";
    public static final String LAST_USER_ID = "last_user_id";

    public static final String RESULT_EXTRA_LOC_ID = "loc_id";

    /**
     * Package name probed in shouldHandleFlavourUpdate; if an app with this package is installed,
     * the flavour dialog offers to uninstall it.
     */
    public static final String OLD_APP_PACKAGE_NAME = "com.lorlavio.sfa";
    /**
     * SDK level at which loadNewAppVersion installs through a PackageInstaller session; below it,
     * the APK is handed to an ACTION_VIEW intent.
     */
    public static final int ANDROID_VERSION_NEEDED_PACKAGE_INSTALLER = 29;
    /**
     * Action set on the PendingIntent given to the install session, so onNewIntent can tell
     * installer status callbacks from other intents.
     */
    public static final String PACKAGE_INSTALLED_ACTION =
            "com.lorlavio.sfa.PACKAGE_INSTALLED_ACTION";

    /**
     * Click listeners attached to the buttons that updateBottomBtnsVisibility inflates; the
     * receive listener runs the same sync as onReceiveClicked.
     */
    public View.OnClickListener onReceiveClickListener = new View.OnClickListener(){
        public void onClick(View v){
            callSynchronizing(REQUEST_CODE_LOGON_SYNC);
        }
    };

    public View.OnClickListener onAboutAppClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent intent = new Intent(MainActivity.this, ApplicationInfoDialogActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ABOUT_APP);
        }
    };

    public View.OnClickListener onVisitsToCorrectClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, NoCorrectVisitsActivity.class);
            startActivity(intent);
        }
    };

    public View.OnClickListener onMessagesClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent intent = new Intent(MainActivity.this, MessagesActivity.class);
            startActivityForResult(intent, REQUEST_CODE_MESSAGES);
        }
    };

    public View.OnClickListener onTargetsClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent intent = new Intent(MainActivity.this, TargetsActivity.class);
            startActivity(intent);
        }
    };

    public View.OnClickListener onSummaryClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent intent = new Intent(MainActivity.this, SummaryActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Writes a send-data log entry before opening the sending screen, so each press is recorded
     * even if that screen sends nothing.
     */
    public View.OnClickListener onSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mDb.log(LogEntry.TYPE_SEND_DATA);
            Intent intent = new Intent(MainActivity.this, SendVisitsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Passes the current all-projects mode so the past-visits screen can match the scope shown
     * here.
     */
    public View.OnClickListener onPastVisitsClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, PastVisitsListActivity.class);
            intent.putExtra(ALL_PROJECTS, mAllProjects);
            startActivityForResult(intent, REQUEST_CODE_PAST_VISITS);
        }
    };

    /**
     * Passes the all-projects mode under the key "mAllProjects", not under ALL_PROJECTS as the
     * past-visits and documents listeners do.
     */
    public View.OnClickListener onFilesClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, UserFilesActivity.class);
            intent.putExtra("mAllProjects", mAllProjects);
            startActivityForResult(intent, REQUEST_CODE_USER_FILES);
        }
    };

    public View.OnClickListener onDocumentsClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, DocumentsActivity.class);
            intent.putExtra(ALL_PROJECTS, mAllProjects);
            startActivityForResult(intent, REQUEST_CODE_DOCUMENTS);
        }
    };


    /**
     * Guards the unfinished-visit dialog in checkBeforeVisits against being shown twice; onStart
     * clears it, and each dialog button clears it after handling the answer.
     */
    private boolean beforeAlertShow = false;

    /**
     * Values for mCurrentList, consumed by the switch in updateListsVisibility to decide which
     * list and header are visible.
     */
    public static final int LIST_VISITS = 1;
    public static final int LIST_SCHEDULE = 2;
    public static final int LIST_PROJECTS = 3;
    public static final int LIST_OLD_VISITS = 4;

    private int mCurrentList = LIST_VISITS;

    /**
     * Three states: null before the first day check, true after activateScreenDisplayData and
     * false after deactivateScreen; checkNewDay reads all three differently.
     */
    private Boolean mIsScreenActive = null;

    /**
     * mLocalizationPriorityChecked makes onResume run adaptToLocalizationPriority once per
     * instance; mIsNewDay is set by checkNewDay and suppresses location prompts while a new-day
     * sync is pending.
     */
    private boolean mLocalizationPriorityChecked = false;
    private boolean mIsNewDay = false;

    /**
     * Set just before LocationServiceActivity is started from onResume or
     * checkProjectsLocalizations, so that screen opens at most once per activity instance.
     */
    private boolean mLocationChecked = false;
    /**
     * Location picked in the location list or created as a new shop; 0 means none and is restored
     * by deactivateScreen in localization-priority mode.
     */
    private int mSelectedLocationId;
    /**
     * True while the location list is open; while set, adaptToLocalizationPriority shows the plain
     * visits layout, and the REQUEST_CODE_LOCATION result clears it.
     */
    private boolean mWentToNotPlannedVisits;

    /**
     * True while a message or targets dialog is pending, which stops adaptToLocalizationPriority
     * from opening the location chooser on top of it.
     */
    private boolean mAvailableNotify = false;

    /**
     * Chooses which cursor variant populateListView opens in localization-priority mode and
     * whether ProjectsAdapter prints a date line.
     */
    private int listViewMode = 0; // 0~visits, 1~old visits, 2~other

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The exception handler is registered before any view or database work so failures during
        // the rest of setup are covered.
        App.registerExceptionHandler(this);

        mRes = getResources();

        RelativeLayout ll = (RelativeLayout) findViewById(R.id.mainHeader);
        // Development builds get a distinct header color.
        if (EnvParams.IS_DEV) {
            ll.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));
        }

        mDb = App.getInstance().getDb();
        TextView screenName = (TextView) findViewById(R.id.headerBarTVScreenName);
        screenName.setText(R.string.main_page);

        // With exactly one project, index 0 is selected and all-projects mode is switched off, so
        // the lists open on that project instead of the combined view.
        if (App.getProjects().length == 1) {
            App.setSelectedProjectIndex(0);
            mAllProjects = false;
        }
        mMainProjSelectBar = (LinearLayout) findViewById(R.id.mainProjSelectBar);
        mMainProjSelectBarTVProject = (TextView) findViewById(R.id.mainProjSelectBarTVProject);
        mProjectSelSpinner = (Spinner) findViewById(R.id.mainProjSelectBarSPSelectProject);
        // Spinner position 0 is the all-projects entry made by setProjectsSpinner; any other
        // position selects App project index position-1, so position 2 selects project index 1.
        // Either way the project-dependent views are rebuilt.
        AdapterView.OnItemSelectedListener projSelListener =
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        // setAdapter and setSelection can fire this callback for a position that
                        // is already current; comparing with the previous position avoids
                        // reloading the lists then.
                        if (position != mProjSpinnerPreviousPos) {
                            if (position == 0) {
                                mAllProjects = true;
                                setScreenProjectRelatedViews();
                            } else {
                                mAllProjects = false;
                                App.setSelectedProjectIndex(position - 1);
                                setScreenProjectRelatedViews();
                            }
                        }
                        mProjSpinnerPreviousPos = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // nothing to do
                    }
                };

        mProjectSelSpinner.setOnItemSelectedListener(projSelListener);

        mMainLocationInformation = (LinearLayout) findViewById(R.id.mainLocationInformation);
        mMainTVLocationInfo = (TextView) findViewById(R.id.mainTVLocationInfo);

        mMainBTLocationChange = (Button) findViewById(R.id.mainBTLocationChange);
        mMainBTLocationChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing false skips the new-day branch of locationChange, so the button just
                // opens the location list in localization-priority mode.
                locationChange(false);
            }
        });

        mMainNewShopLayout = (LinearLayout) findViewById(R.id.mainNewShop);
        mMainOutOfPlanLayout = (LinearLayout) findViewById(R.id.mainOutOfPlan);
        mMainLLSearch = (LinearLayout) findViewById(R.id.mainLLSearch);
        mMainETSearch = (EditText) findViewById(R.id.mainETSearch);
        mMainETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // react only when the key is first pressed
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // Only the Go action or IME_NULL, which is sent for an Enter key, triggers the
                // search; other actions return false and stay with the default handling.
                if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_NULL) {
                    return false;
                }
                onSearchClicked(null);
                return true;
            }
        });
        mMainSearchImg = (ImageView) findViewById(R.id.mainIMGSearch);
        mMainClearImg = (ImageView) findViewById(R.id.mainIMGClear);

        mMainListAreaTVPlannedVisits = (TextView) findViewById(R.id.mainListAreaTVPlannedVisits);
        // The list header starts in the disabled color; activateScreenDisplayData switches it to
        // the normal color once data is loaded.
        mMainListAreaTVPlannedVisits.setTextColor(
                mRes.getColor(R.color.color_main_list_group_text_disabled));
        mMainListArea = (RelativeLayout) findViewById(R.id.mainListArea);
        mLLVisitsButton = (LinearLayout) findViewById(R.id.mainVisits);
        mLLScheduleButton = (LinearLayout) findViewById(R.id.mainSchedule);
        mLLOldVisitsButton = (LinearLayout) findViewById(R.id.mainOldVisits);
        mLLVisitsButtonName = (TextView) findViewById(R.id.mainTVVisits);

        // mTVListVisits is looked up from the same id as mMainListAreaTVPlannedVisits, so both
        // fields refer to one view.
        mTVListVisits = (TextView) findViewById(R.id.mainListAreaTVPlannedVisits);
        mListViewVisits = (ListView) findViewById(R.id.mainListViewPlannedVisits);

        mTVListOldVisits = (TextView) findViewById(R.id.mainListAreaTVOldVisits);
        mListViewOldVisits = (ListView) findViewById(R.id.mainListViewOldVisits);

        mTVListSchedule = (TextView) findViewById(R.id.mainListAreaTVSchedule);
        mListViewSchedule = (ListView) findViewById(R.id.mainListViewSchedule);
        // Localization-priority users start on the projects list and others on the visits list;
        // updateListsVisibility forces the projects list again for priority users.
        if (App.getLoginUser().localization_priority) {
            mCurrentList = LIST_PROJECTS;
        } else {
            mCurrentList = LIST_VISITS;
        }
        mListViewProjects = (ListView) findViewById(R.id.mainListViewProjects);

        // Hides every list and shows the one chosen above before any adapter is attached; the
        // lists are filled later by activateScreenDisplayData or deactivateScreen.
        updateListsVisibility();
        // In all-projects mode the row's proj_id column picks the project first; a value of 0 or
        // less calls dataError, which ends the activity. The row id is used as the location id for
        // the visit, together with the row's id_report.
        mListViewVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (mAllProjects == true) {
                    Cursor c = (Cursor) mListViewVisits.getItemAtPosition(pos);
                    int projId = c.getInt(c.getColumnIndex("proj_id"));
                    if (projId > 0) {
                        App.setSelectedProject(projId);
                    } else {
                        dataError("nie mozna pobrac projektu z listy!");
                        return;
                    }
                }
                Cursor c = (Cursor) mListViewVisits.getItemAtPosition(pos);
                int reportId = c.getInt(c.getColumnIndex("id_report"));
                // Log detail format is "p.<project id>, l.<location id>".
                mDb.log(LogEntry.TYPE_PLANNED_VISIT, "p."+App.getSelectedProjectId()+", l."+(int)id);
                App.setLocalizationId(App.getSelectedProjectId(), (int)id);
                Intent intent = new Intent(MainActivity.this, VisitActivity.class);
                intent.putExtra(RESULT_EXTRA_LOC_ID, (int) id);
                intent.putExtra("report_id", reportId);
                startActivityForResult(intent, REQUEST_CODE_VISIT);
            }
        });
        // A long press opens the location details instead of a visit; returning true stops the
        // normal click from firing too.
        mListViewVisits.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                Intent intent = new Intent(MainActivity.this,LocalizationInfoDialogActivity.class);
                intent.putExtra(LocalizationInfoDialogActivity.LOC_ID,(int)id);
                startActivity(intent);
                return true;
            }
        });
        // Same flow as the planned-visits list, except that the report id is also stored in App
        // before the visit opens.
        mListViewOldVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (mAllProjects == true) {
                    Cursor c = (Cursor) mListViewOldVisits.getItemAtPosition(pos);
                    int projId = c.getInt(c.getColumnIndex("proj_id"));
                    if (projId > 0) {
                        App.setSelectedProject(projId);
                    } else {
                        dataError("nie mozna pobrac projektu z listy!");
                        return;
                    }
                }
                Cursor c = (Cursor) mListViewOldVisits.getItemAtPosition(pos);
                int reportId = c.getInt(c.getColumnIndex("id_report"));
                mDb.log(LogEntry.TYPE_PLANNED_VISIT, "p."+App.getSelectedProjectId()+", l."+(int)id);
                Intent intent = new Intent(MainActivity.this, VisitActivity.class);
                intent.putExtra(RESULT_EXTRA_LOC_ID, (int) id);
                intent.putExtra("report_id", reportId);
                App.setLocalizationId(App.getSelectedProjectId(), (int)id);
                App.setReportId(reportId);
                startActivityForResult(intent, REQUEST_CODE_VISIT);
            }
        });
        mListViewOldVisits.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                Intent intent = new Intent(MainActivity.this,LocalizationInfoDialogActivity.class);
                intent.putExtra(LocalizationInfoDialogActivity.LOC_ID,(int)id);
                startActivity(intent);
                return true;
            }
        });
        // In localization-priority mode column 0 is the project id, and a visit opens only if no
        // visit is saved yet for this location and project; otherwise the click does nothing.
        // Without that mode a row opens unless its status is STATUS_DONE. The row id selects the
        // project and mSelectedLocationId supplies the location.
        mListViewProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Cursor c = (Cursor) mListViewProjects.getItemAtPosition(pos);
                int visitReportStatus = c.getInt(c.getColumnIndex("status"));
                int reportId = c.getInt(c.getColumnIndex("id_report"));
                if (App.getLoginUser().localization_priority) {
                    int projectId = c.getInt(0);
                    int savedReportsCount = mDb.getSavedVisitsCount(mSelectedLocationId,projectId);
                    if (savedReportsCount < 1) {
                        App.setSelectedProject((int)id);
                        mDb.log(LogEntry.TYPE_LOC_PRIORITY_VISIT, "p."+(int)id+", l."+mSelectedLocationId);
                        Intent intent = new Intent(MainActivity.this, VisitActivity.class);
                        if (App.getLoginUser().localization_priority) {
                            intent.putExtra("it_is_not_planned_visit", true);
                        }
                        intent.putExtra(RESULT_EXTRA_LOC_ID, mSelectedLocationId);
                        intent.putExtra("report_id", reportId);
                        App.setLocalizationId((int)id, mSelectedLocationId);
                        App.setReportId(reportId);
                        startActivityForResult(intent, REQUEST_CODE_VISIT);
                    }
                } else if (visitReportStatus != VisitReport.STATUS_DONE) {
                    App.setSelectedProject((int)id);
                    mDb.log(LogEntry.TYPE_LOC_PRIORITY_VISIT, "p."+(int)id+", l."+mSelectedLocationId);
                    Intent intent = new Intent(MainActivity.this, VisitActivity.class);
                    if (App.getLoginUser().localization_priority) {
                        intent.putExtra("it_is_not_planned_visit", true);
                    }
                    intent.putExtra(RESULT_EXTRA_LOC_ID, mSelectedLocationId);
                    intent.putExtra("report_id", reportId);
                    App.setLocalizationId((int)id, mSelectedLocationId);
                    App.setReportId(reportId);
                    startActivityForResult(intent, REQUEST_CODE_VISIT);
                }
            }
        });

        // Asks for both location permissions; location checking turns on only when they are
        // granted, and a denial leaves it off without a message.
        String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        Permissions.check(this, PERMISSIONS, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                App.turnLocationCheckingOn();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // If start kilometers were already sent today, any leftover pending flag is cleared, so
        // the prompt below is not shown again.
        if (App.isSendStartKmDay()) {
            App.setSendStartKm(false);
        }

        // While a project needs start kilometers and none have been sent, the prompt replaces the
        // rest of this resume; after a successful send, SendKMStart runs
        // checkApplicationStateAfterLogin instead.
        if (mDb.hasAnyProjectKilometersStartEnabled() && App.shouldSendStartKm()){
            showKilometersStartAlert();
        }else{
            if(!mLocalizationPriorityChecked) {
                adaptToLocalizationPriority();
            }
            // forceLocation is true when any project has forcedVisitLocation above 0. The location
            // screen then opens only if it is not disabled, no new-day sync is pending and it has
            // not been shown yet.
            Boolean forceLocation = checkSuggestProjectsLocalizations();
            if (EnvParams.SUGGEST_LOCATION_SERVICE || forceLocation) {
                if(!App.getDisableForceLoc()) {
                    if (!mIsNewDay && !mLocationChecked) {
                        mLocationChecked = true;
                        startLocationServiceActivity();
                    }
                }
            }

            // When the flavour dialog is shown, checkNewDay runs later from its button or cancel
            // handler, so the day check is not run twice.
            if (shouldHandleFlavourUpdate()) {
                showFlavourUpdateDialog();
            } else {
                checkNewDay(true);
            }

            checkProjectsLocalizations();

            updateBottomBtnsVisibility();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            // Another part of the app sets this preference when the project list changes; the
            // spinner, lists and project views are rebuilt, then the flag is cleared with a
            // synchronous commit.
            if(prefs.getBoolean("PROJECTS_NEED_UPDATE", false)) {
                setProjectsSpinner();
                updateListsVisibility();
                setScreenProjectRelatedViews();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PROJECTS_NEED_UPDATE", false);
                editor.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resetting the guard on each start lets the unfinished-visit prompt appear again after
        // the screen returns to the foreground.
        beforeAlertShow = false;
        checkBeforeVisits();
    }

    @Override
    public void onDestroy() {
        // Cursors are closed and nulled so a later populate call does not close them again;
        // location checking is switched off before the super call.
        if (mCursorVisits != null) {
            mCursorVisits.close();
        }
        mCursorVisits = null;
        if (mCursorSchedule != null) {
            mCursorSchedule.close();
        }
        mCursorSchedule = null;
        if (mCursorProjects != null) {
            mCursorProjects.close();
        }
        mCursorProjects = null;

        App.turnLocationCheckingOff();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_LOGON_SYNC:
                if (resultCode == RESULT_OK) {
                    // A successful sync resets the work state to NONE and reloads the project
                    // array from the database before any project-dependent view is rebuilt.
                    App.setCurrentWorkState(TimeReport.NONE);

                    App.setProjects(mDb.getProjects());

                    // Repeats the single-project rule from onCreate, since the sync may have
                    // changed the number of projects.
                    if (App.getProjects().length == 1) {
                        mAllProjects = false;
                        App.setSelectedProjectIndex(0);
                    }

                    // If start kilometers are required and not yet sent today, the prompt is shown
                    // and the method returns; the remaining steps run later through
                    // checkApplicationStateAfterLogin once the send succeeds. If no project needs
                    // kilometers, the pending flag is cleared.
                    if (mDb.hasAnyProjectKilometersStartEnabled()){
                        if (!App.isSendStartKmDay()) {
                            App.setSendStartKm(true);
                            showKilometersStartAlert();
                            return;
                        }
                    }else{
                        App.setSendStartKm(false);
                    }
                    // Same post-sync sequence as checkApplicationStateAfterLogin, except that
                    // activateScreenDisplayData gets checkMess true here.
                    mAvailableNotify = false;
                    showMessages();
                    checkTargetsMessage();
                    mIsNewDay = false;
                    adaptToLocalizationPriority();
                    activateScreenDisplayData(true, true);
                    mDb.log(LogEntry.TYPE_SYNC_OK);
                    checkProjectsLocalizations();
                    checkMockGps();
                } else if (resultCode == RESULT_CANCELED) {
                    // nothing to do
                } else if (resultCode == RESULT_NEW_VERSION_EXISTS) {
                    // The download URL comes from the login user data returned by DataLoader.
                    loadNewAppVersion(DataLoader.getLoginUser().url);
                } else if (resultCode == RESULT_FAILURE) {
                    // On sync failure the screen is disabled, all user data is deleted and the
                    // user's sync timestamp becomes 0, which checkNewDay then reads as the day of
                    // the last sync.
                    deactivateScreen();
                    mDb.deleteAllUserData();
                    LoginUser user = App.getLoginUser();
                    user.timestamp = 0;
                    App.setUser(user);
                }
                break;

            case REQUEST_CODE_VISIT:
                if (resultCode == RESULT_OK) {
                    // A finished visit refreshes the lists with reset false, so the search text
                    // and spinner are left as they are.
                    activateScreenDisplayData(false, true);

                }
                break;

            case REQUEST_CODE_ABOUT_APP:
                if (resultCode == RESULT_DB_CLEARED) {
                    deactivateScreen();
                }
                break;

            case REQUEST_CODE_LOCATION:
                // Cleared on every result, including cancel, so adaptToLocalizationPriority again
                // shows the location layout; a location id of 0 in an OK result is only logged.
                mWentToNotPlannedVisits=false;
                if (resultCode == RESULT_OK){
                    mSelectedLocationId = data.getIntExtra(RESULT_EXTRA_LOC_ID, 0);
                    if (mSelectedLocationId != 0){
                        populateAccordingToSelectedLocation();
                    }else{
                        mDb.logErr("Main: Bledna lokalizacja otrzymana z listy lokalizacji");
                    }
                }
                break;

            case REQUEST_CODE_MESSAGES:
                break;
            case REQUEST_CODE_NEW_SHOP:
                if (resultCode == RESULT_OK) {
                    // A new shop becomes the selected location, but the screen is refreshed for it
                    // only in localization-priority mode.
                    mSelectedLocationId = data.getIntExtra(RESULT_EXTRA_LOC_ID, 0);
                    if (mSelectedLocationId != 0){
                        if(App.getLoginUser().localization_priority){
                            populateAccordingToSelectedLocation();
                        }
                    }
                }
                break;

            default:
                break;
        }
        // Runs after every request code, including those without their own branch.
        refreshWorkTimeIcon();
    }

    /**
     * Starts the same logon sync as the receive button.
     */
    public void onReceiveClicked(View v) {
        callSynchronizing(REQUEST_CODE_LOGON_SYNC);
    }

    /**
     * In localization-priority mode this opens the location list limited to visits, and to today's
     * visits when localization_view_mode is 2; the mode flag marks the list as open. Otherwise it
     * just switches to the visits list.
     */
    public void onShowVisitsClicked(View v){
        listViewMode = 0;
        if (App.getLoginUser().localization_priority == true) {
            Intent intent = new Intent(MainActivity.this,NotPlannedVisitsListActivity.class);
            intent.putExtra("localization_priority", true);
            intent.putExtra("only_visits", true);
            if (App.getLoginUser().localization_view_mode == 2) {
                intent.putExtra("only_today_visits", true);
            }
            startActivityForResult(intent,REQUEST_CODE_LOCATION);
            mWentToNotPlannedVisits=true;
        } else {
            mCurrentList = LIST_VISITS;
            updateListsVisibility();
        }

    }

    /**
     * listViewMode 1 makes populateListView load the old-visits cursor variant. In
     * localization-priority mode the location list opens limited to old visits; otherwise the
     * old-visits list is shown.
     */
    public void onShowOldVisitsClicked(View v) {
        listViewMode = 1;
        mCurrentList = LIST_VISITS;
        if (App.getLoginUser().localization_priority == true) {

            Intent intent = new Intent(MainActivity.this,NotPlannedVisitsListActivity.class);
            intent.putExtra("localization_priority", true);
            intent.putExtra("only_visits", true);
            intent.putExtra("only_old_visits", true);
            startActivityForResult(intent,REQUEST_CODE_LOCATION);
            mWentToNotPlannedVisits=true;
        } else {
            mCurrentList = LIST_OLD_VISITS;
            updateListsVisibility();
        }
    }

    /**
     * Switches to the schedule list; setScreenProjectRelatedViews later falls back to visits if
     * the selected project has no week schedule.
     */
    public void onShowScheduleClicked(View v){
        listViewMode = 0;
        mCurrentList = LIST_SCHEDULE;
        updateListsVisibility();
    }

    /**
     * listViewMode 2 selects the cursor variant without a visit filter. Priority users get the
     * location list, whose result is handled as a location choice; others open it under
     * REQUEST_CODE_OUT_OF_PLAN.
     */
    public void onOutOfPlanClicked(View v){
        // Choose out of plan shop view
        listViewMode = 2;
        Intent intent = new Intent(MainActivity.this, NotPlannedVisitsListActivity.class);
        if (App.getLoginUser().localization_priority == true) {
            intent.putExtra("localization_priority", true);
            startActivityForResult(intent,REQUEST_CODE_LOCATION);
        } else {
            startActivityForResult(intent, REQUEST_CODE_OUT_OF_PLAN);
        }

    }

    /**
     * In localization-priority mode the number of projects allowing new localizations decides the
     * flow: more than one shows a picker, exactly one is selected and the new-shop dialog opens,
     * none does nothing. With no location chosen all App projects are counted; otherwise the
     * projects in mCursorProjects are. For flags true, false, true the count is 2 and the picker
     * appears.
     */
    public void onNewShopClicked(View v){
        listViewMode = 0;
        if (App.getLoginUser().localization_priority == true) {
            if (mSelectedLocationId == 0) {
                Project[] projList = App.getProjects();
                int count = 0;
                for (Project project : projList) {
                    ProjectOptions projOptions = project.options;
                    if (projOptions.newLocalization) {
                        count++;
                    }
                }
                if (count > 1) {
                    showProjectSelector();
                } else if (count == 1) {
                    for (Project project : App.getProjects()) {
                        ProjectOptions projOptions = project.options;
                        if (projOptions.newLocalization) {
                            App.setSelectedProject(project.id);
                        }
                    }
                    mDb.log(LogEntry.TYPE_NEW_SHOP_VISIT, "p."+App.getSelectedProjectId());
                    Intent intent = new Intent(MainActivity.this,NewLocalizationDialogActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_NEW_SHOP);
                }
            } else {
                int count = 0;
                // The cursor is also the projects list adapter's data, so it is rewound after each
                // scan to leave it on its first row.
                mCursorProjects.moveToFirst();
                while (! mCursorProjects.isAfterLast()) {
                    int index = mCursorProjects.getColumnIndex("_id");
                    int projectId = mCursorProjects.getInt(index);
                    Project project = mDb.getProject(projectId);
                    ProjectOptions projOptions = project.options;
                    if (projOptions.newLocalization) {
                        count++;
                    }
                    mCursorProjects.moveToNext();
                }
                mCursorProjects.moveToFirst();
                if (count > 1) {
                    showProjectSelector();
                } else if (count == 1) {
                    mCursorProjects.moveToFirst();
                    while (! mCursorProjects.isAfterLast()) {
                        int index = mCursorProjects.getColumnIndex("_id");
                        int projectId = mCursorProjects.getInt(index);
                        Project project = mDb.getProject(projectId);
                        ProjectOptions projOptions = project.options;
                        if (projOptions.newLocalization) {
                            App.setSelectedProject(project.id);
                            break;
                        }
                        mCursorProjects.moveToNext();
                    }
                    mCursorProjects.moveToFirst();
                    mDb.log(LogEntry.TYPE_NEW_SHOP_VISIT, "p."+App.getSelectedProjectId());
                    Intent intent = new Intent(MainActivity.this,NewLocalizationDialogActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_NEW_SHOP);
                }
            }
        } else {
            // Outside localization-priority mode the currently selected project is used with no
            // check of its options.
            mDb.log(LogEntry.TYPE_NEW_SHOP_VISIT, "p."+App.getSelectedProjectId());
            Intent intent = new Intent(MainActivity.this,NewLocalizationDialogActivity.class);
            startActivityForResult(intent, REQUEST_CODE_NEW_SHOP);
        }
    }

    /**
     * Offers the projects that allow new localizations and, when a location is selected, also
     * contain that location. names is built in the same order as projects, so the clicked index
     * which maps straight to a project.
     */
    private void showProjectSelector() {
        final ArrayList<Project> projects = new ArrayList<Project>();
        for (Project project : App.getProjects()) {
            if (project.options.newLocalization && (mSelectedLocationId == 0
                    || mDb.getLocalization(project.id, mSelectedLocationId) != null)) {
                projects.add(project);
            }
        }
        String[] names = new String[projects.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = projects.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.setSelectedProject(projects.get(which).id);
                        mDb.log(LogEntry.TYPE_NEW_SHOP_VISIT, "p."+App.getSelectedProjectId());
                        Intent intent = new Intent(MainActivity.this,NewLocalizationDialogActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_NEW_SHOP);
                    }
                }).show();
    }

    /**
     * Empty text is ignored. Otherwise the keyboard is hidden, the search icon is swapped for the
     * clear icon, the lists are filtered, and the field is locked until onClearClicked runs.
     */
    public void onSearchClicked(View v) {
        if (mMainETSearch.getText().toString().length()>0) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMainETSearch.getWindowToken(), 0);
            mMainSearchImg.setVisibility(View.GONE);
            mMainClearImg.setVisibility(View.VISIBLE);
            if (mAllProjects == true) {
                populateListViewWithAllProjects(mMainETSearch.getText().toString());
            } else {
                populateListView(mMainETSearch.getText().toString());
            }
            mMainETSearch.setEnabled(false);
            mMainETSearch.setFocusable(false);
            mMainETSearch.setFocusableInTouchMode(false);
        }
    }

    /**
     * Reloads the unfiltered lists for the current scope, then empties and unlocks the search
     * field and restores the search icon.
     */
    public void onClearClicked(View v) {
        if (mAllProjects) {
            populateListViewWithAllProjects();
        } else {
            populateListView();
        }
        mMainETSearch.setText(null);
        mMainETSearch.setEnabled(true);
        mMainETSearch.setFocusable(true);
        mMainETSearch.setFocusableInTouchMode(true);
        mMainSearchImg.setVisibility(View.VISIBLE);
        mMainClearImg.setVisibility(View.GONE);

    }

    /**
     * Reads the whole response one byte at a time into a buffer that grows from 1024 bytes, then
     * writes it to pDest in one call. Any exception, from the URL to the file write, makes it
     * return false; it runs on the AsyncTask's background thread.
     */
    private Boolean downloadNewAppVersion(String pUrl, File pDest) {
        try {
            URL url = new URL(pUrl);
            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            FileOutputStream fos = new FileOutputStream(pDest);
            fos.write(baf.toByteArray());
            fos.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private void loadNewAppVersion(String pUrl) {
        // The APK goes to update.apk in the app folder; the progress dialog is indeterminate and
        // cannot be cancelled, so it stays until onPostExecute dismisses it.
        final File dest = new File(App.getAppFolder(), "update.apk");
        mDownloadProgressDialog = ProgressDialog.show(
                this, getText(R.string.downloading_update), getText(R.string.please_wait),
                true, false);
        class DownloadNewAppVersionTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Void... params) {
                return downloadNewAppVersion(pUrl, dest);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mDownloadProgressDialog.dismiss();

                // On failure only a toast is shown and the downloaded file is left in place.
                if (result) {
                    if (Build.VERSION.SDK_INT >= ANDROID_VERSION_NEEDED_PACKAGE_INSTALLER) {
                        PackageInstaller.Session session = null;

                        PackageManager pm = getApplication().getPackageManager();
                        PackageInstaller packageInstaller = pm.getPackageInstaller();

                        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);

                        try {
                            // A full-install session is created and opened, the APK is copied into
                            // it, and commit gets an IntentSender built from a PendingIntent back
                            // to this activity, whose status arrives in onNewIntent.
                            int sessionId = packageInstaller.createSession(params);
                            session = packageInstaller.openSession(sessionId);
                            addApkToInstallSession(dest, session);

                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            intent.setAction(PACKAGE_INSTALLED_ACTION);
                            PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this,
                                    0, intent, 0);
                            IntentSender statusReceiver =
                                    pendingIntent.getIntentSender();

                            session.commit(statusReceiver);
                        } catch (IOException e) {
                            throw new RuntimeException("Couldn't install package", e);
                        } catch (RuntimeException e) {
                            if (session != null) {
                                session.abandon();
                            }
                            throw e;
                        }

                    } else {
                        // Before SDK 29 the file URI is handed to the system with the APK MIME
                        // type, and the user completes the install there.
                        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        promptInstall.setDataAndType(Uri.fromFile(dest), "application/vnd.android.package-archive");
                        startActivity(promptInstall);
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.error_downloading_update, Toast.LENGTH_LONG).show();
                }
            }
        }

        DownloadNewAppVersionTask downloader = new DownloadNewAppVersionTask();
        downloader.execute();
    }

    /**
     * Streams the APK into the session entry named "package" in 16 KB chunks; offset 0 and length
     * -1 tell PackageInstaller the size is not known ahead. try-with-resources closes both
     * streams, and read returns 0 only for an empty buffer, so the loop ends at -1.
     */
    private void addApkToInstallSession(File apkFile, PackageInstaller.Session session) throws IOException {
        try (OutputStream packageInSession = session.openWrite("package", 0, -1);
             InputStream is = new FileInputStream(apkFile)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    private void adaptToLocalizationPriority() {
        // Marked first so onResume does not run this again for the same activity instance.
        mLocalizationPriorityChecked = true;
        // Priority users outside the location list get the location bar and projects list instead
        // of the spinner; the chooser opens automatically unless a new-day sync is pending or a
        // message dialog is up. Everyone else gets the spinner and visits list.
        if (App.getLoginUser().localization_priority==true && !mWentToNotPlannedVisits) {
            mMainProjSelectBar.setVisibility(View.GONE);
            mMainLocationInformation.setVisibility(View.VISIBLE);
            mCurrentList = LIST_PROJECTS;
            updateListsVisibility();
            if (!mIsNewDay && !mAvailableNotify) {
                locationChange(true);
            }
        } else {
            mMainProjSelectBar.setVisibility(View.VISIBLE);
            mMainLocationInformation.setVisibility(View.GONE);
            mCurrentList = LIST_VISITS;
            updateListsVisibility();
        }
    }

    /**
     * The parameter shadows the field of the same name: adaptToLocalizationPriority passes true,
     * the change button passes false. With true, today's reports decide which filter extras go to
     * the location list; with false the list opens unfiltered.
     */
    private void locationChange(boolean mIsNewDay){
        Intent intent = new Intent(MainActivity.this,NotPlannedVisitsListActivity.class);
        intent.putExtra("localization_priority", true);

        boolean noVisit = false;
        if (App.getLoginUser().localization_priority==true && mIsNewDay) {
            // View mode 2: if today's cursor (true) has rows the list shows today's visits with
            // listViewMode 0; else if the other cursor (false) has rows it shows old visits with
            // mode 1; else mode 2, and noVisit is set when no project allows unscheduled visits.
            if (App.getLoginUser().localization_view_mode == 2) {
                Cursor cursor = mDb.getTodayReportsAllProjectsCursor(true);
                mLLVisitsButton.setVisibility(View.VISIBLE);
                mLLOldVisitsButton.setVisibility(View.VISIBLE);
                if (cursor.getCount()>0) {
                    intent.putExtra("only_today_visits", true);
                    intent.putExtra("only_visits", true);
                    listViewMode = 0;
                } else {
                    cursor = mDb.getTodayReportsAllProjectsCursor(false);

                    if (cursor.getCount()>0) {
                        intent.putExtra("only_old_visits", true);
                        intent.putExtra("only_visits", true);
                        listViewMode = 1;
                    } else {
                        listViewMode = 2;
                        Project[] projList = App.getProjects();
                        boolean isEmpty = true;
                        for (Project project : projList) {
                            ProjectOptions projOptions = project.options;
                            if (projOptions.notScheduled) {
                                isEmpty = false;
                            }
                        }

                        if (isEmpty) {
                            noVisit = true;
                            mMainLocationInformation.setVisibility(View.VISIBLE);
                            mMainBTLocationChange.setVisibility(View.GONE);
                        }
                    }
                }
                populateListViewWithAllProjects();
            } else {
                // Other view modes: any report today limits the list to visits and shows the
                // visits button; with none and no project allowing unscheduled visits, noVisit is
                // set.
                Cursor cursor = mDb.getTodayReportsAllProjectsCursor();

                mLLVisitsButton.setVisibility(View.GONE);
                mLLOldVisitsButton.setVisibility(View.GONE);

                if (cursor.getCount()>0) {
                    mLLVisitsButton.setVisibility(View.VISIBLE);
                    if (App.getLoginUser().localization_view_mode == 2) {
                        mLLOldVisitsButton.setVisibility(View.VISIBLE);
                        intent.putExtra("only_today_visits", true);
                    }
                    intent.putExtra("only_visits", true);
                } else {
                    Project[] projList = App.getProjects();
                    boolean isEmpty = true;
                    for (Project project : projList) {
                        ProjectOptions projOptions = project.options;
                        if (projOptions.notScheduled) {
                            isEmpty = false;
                        }
                    }

                    if (isEmpty) {
                        noVisit = true;
                        mMainLocationInformation.setVisibility(View.VISIBLE);
                        mMainBTLocationChange.setVisibility(View.GONE);
                    }
                }
            }
        }
        // With nothing to visit, a non-cancelable notice replaces the location list; otherwise the
        // list opens and mWentToNotPlannedVisits records that it is open.
        if (noVisit) {
            AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(mRes.getString(R.string.no_visits_and_otu_of_plan)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            alert.show();
        } else {
            startActivityForResult(intent,REQUEST_CODE_LOCATION);
            mWentToNotPlannedVisits=true;
        }
    }

    private void populateAccordingToSelectedLocation(){

        // The text is cleared first, so it stays empty when neither lookup below finds the
        // location.
        mMainTVLocationInfo.setText("");

        // The first lookup, with flag true, finds projects holding the location; the label is
        // built as "name, city[, street[ no][ m.flat]]", for example "A, B, C 5 m.2". Number and
        // flat are added only when a street is present.
        int[] projectIds = mDb.getProjectsWithLocalization(mSelectedLocationId, true);
        Localization location;
        if (projectIds != null && projectIds.length > 0) {
            location = mDb.getLocalization(projectIds[0], mSelectedLocationId);
            StringBuilder info = new StringBuilder();
            info.append(location.name).append(", ").append(location.city);
            if ((location.street != null) && (location.street.length()>0)) {
                info.append(", ").append(location.street);
                if ((location.street_no != null) && (location.street_no.length()>0)) {
                    info.append(" " + location.street_no);
                }
                if ((location.flat_no != null) && (location.flat_no.length()>0)) {
                    info.append(" m.").append(location.flat_no);
                }
            }

            mMainTVLocationInfo.setText(info.toString());
            mMainBTLocationChange.setText(getString(R.string.change_shop));
            if(App.getLoginUser().localization_priority) {
                App.setSelectedProject(projectIds[0]);
            }
        }
        // If the first lookup finds nothing, a priority user gets a second lookup with flag false;
        // its first project is selected, labelled the same way, and the out-of-plan button is
        // hidden.
        if (projectIds.length < 1 && App.getLoginUser().localization_priority) {
            int[] inPlanProjIds = mDb.getProjectsWithLocalization(mSelectedLocationId, false);
            if (inPlanProjIds.length > 0) {
                App.setSelectedProject(inPlanProjIds[0]);
                location = mDb.getLocalization(inPlanProjIds[0], mSelectedLocationId);
                StringBuilder info = new StringBuilder();
                info.append(location.name).append(", ").append(location.city);
                if ((location.street != null) && (location.street.length()>0)) {
                    info.append(", ").append(location.street);
                    if ((location.street_no != null) && (location.street_no.length()>0)) {
                        info.append(" " + location.street_no);
                    }
                    if ((location.flat_no != null) && (location.flat_no.length()>0)) {
                        info.append(" m.").append(location.flat_no);
                    }
                }

                mMainOutOfPlanLayout.setVisibility(View.GONE);
                mMainTVLocationInfo.setText(info.toString());
                mMainBTLocationChange.setText(getString(R.string.change_shop));
            }
        }
        // The lists are refilled last so they reflect the project selected above.
        populateListView();
    }

    private void setScreenProjectRelatedViews() {
        // With all-projects mode and more than one project, the per-project new-shop and
        // out-of-plan buttons are hidden and the combined lists are loaded, keeping any search
        // text.
        if (mAllProjects == true && App.getProjects().length > 1) {
            mMainNewShopLayout.setVisibility(View.GONE);
            mMainOutOfPlanLayout.setVisibility(View.GONE);
            if ((mMainETSearch.getText().toString() != null) && (mMainETSearch.getText().toString().length() > 0)){
                populateListViewWithAllProjects(mMainETSearch.getText().toString());
            } else {
                populateListViewWithAllProjects();
            }
        } else {
            // For one project, its options decide the new-shop and out-of-plan buttons; a schedule
            // list is swapped for visits when the project has no week schedule, before
            // updateListsVisibility applies mCurrentList.
            ProjectOptions projOptions = App.getSelectedProject().options;
            if (projOptions.newLocalization) {
                mMainNewShopLayout.setVisibility(View.VISIBLE);
            } else {
                mMainNewShopLayout.setVisibility(View.GONE);
            }
            if (projOptions.notScheduled) {
                mMainOutOfPlanLayout.setVisibility(View.VISIBLE);
            } else {
                mMainOutOfPlanLayout.setVisibility(View.GONE);
            }
            if (mCurrentList == LIST_SCHEDULE
                    && !App.getSelectedProject().options.showWeekSchedule) {
                mCurrentList = LIST_VISITS;
            }
            if ((mMainETSearch.getText().toString() != null) && (mMainETSearch.getText().toString().length() > 0)) {
                populateListView(mMainETSearch.getText().toString());
            } else {
                populateListView();
            }
        }
        // Visibility, bottom buttons and the work icon are refreshed after the cursors are
        // replaced, because the headers and button labels read counts from the new data.
        updateListsVisibility();
        updateBottomBtnsVisibility();
        refreshWorkTimeIcon();
    }

    /**
     * Rebuilds both button rows from scratch on each call. Every button uses the same inflated
     * layout with width 0 and weight 1, so each row's weightSum fixes how many equal slots it has;
     * tags identify the buttons.
     */
    private void updateBottomBtnsVisibility() {
        mMainBottomButtonsTLL = (LinearLayout) findViewById(R.id.mainBottomButtonsTLL);
        mMainBottomButtonsTLL.removeAllViews();

        mMainBottomButtonsBLL = (LinearLayout) findViewById(R.id.mainBottomButtonsBLL);
        mMainBottomButtonsBLL.removeAllViews();

        LinearLayout button;
        LinearLayout focusButton;
        LinearLayout.LayoutParams params;
        ImageView image;
        TextView title;

        button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
        params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
        button.setLayoutParams(params);
        image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
        image.setImageResource(R.drawable.ic_pobierz);
        title = (TextView) button.findViewById(R.id.title);
        title.setText(getString(R.string.odbierz));
        button.setOnClickListener(onReceiveClickListener);
        button.setTag("downloadBtn");
        mMainBottomButtonsTLL.addView(button);

        // Without projects the top row holds just download and help with a weight sum of 3, and
        // the second row, project buttons and list buttons are hidden.
        if (App.getProjects() == null || App.getProjects().length < 1) {
            mMainBottomButtonsTLL.setWeightSum(3);
            button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
            params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
            button.setLayoutParams(params);
            image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
            image.setImageResource(R.drawable.ic_pomoc);
            title = (TextView) button.findViewById(R.id.title);
            title.setText(getString(R.string.about_application));
            button.setOnClickListener(onAboutAppClickListener);
            button.setTag("helptBtn");
            mMainBottomButtonsTLL.addView(button);

            mMainBottomButtonsBLL.setVisibility(View.GONE);

            mMainNewShopLayout.setVisibility(View.GONE);
            mMainOutOfPlanLayout.setVisibility(View.GONE);

            mLLVisitsButton.setVisibility(View.GONE);
            mLLScheduleButton.setVisibility(View.GONE);
            mLLOldVisitsButton.setVisibility(View.GONE);

        } else {
            mMainBottomButtonsBLL.setVisibility(View.VISIBLE);

            button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
            params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
            button.setLayoutParams(params);
            image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
            image.setImageResource(R.drawable.ic_wyslij);
            title = (TextView) button.findViewById(R.id.title);
            title.setText(getString(R.string.wyslij));
            button.setOnClickListener(onSendClickListener);
            button.setTag("sendBtn");
            mMainBottomButtonsTLL.addView(button);

            button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
            params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
            button.setLayoutParams(params);
            image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
            image.setImageResource(R.drawable.ic_wizyty);
            title = ((TextView) button.findViewById(R.id.title));
            title.setText(getString(R.string.odbyte_wizyty));
            button.setOnClickListener(onPastVisitsClickListener);
            button.setTag("pastVisitBtn");
            mMainBottomButtonsTLL.addView(button);

            // Adds the past-visit count for the current scope, e.g. "(3)"; a count of 0 leaves the
            // plain label.
            if (mAllProjects){
                int cnt = mDb.getPastVisitsNumber();
                if (cnt > 0) {
                    title.setText(mRes.getString(R.string.odbyte_wizyty)+" ("+cnt+")");
                } else {
                    title.setText(mRes.getString(R.string.odbyte_wizyty));
                }
            } else {
                int cnt = mDb.getPastVisitsNumber(App.getSelectedProjectId());
                if (cnt > 0) {
                    title.setText(mRes.getString(R.string.odbyte_wizyty)+" ("+cnt+")");
                } else {
                    title.setText(mRes.getString(R.string.odbyte_wizyty));
                }
            }

            boolean documents = false;
            boolean summary = false;

            // In all-projects mode with several projects, documents show if any project has
            // invoices and summary stays off; for a single project, documents follow hasInvoices
            // and summary follows hasInvoices or hasOrders.
            if (mAllProjects && App.getProjects().length > 1) {
                boolean found = false;
                for (Project project: App.getProjects()) {
                    ProjectOptions projOptions = project.options;
                    if (projOptions.hasInvoices) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    documents = true;
                    summary = false;
                } else {
                    documents = false;
                    summary = false;
                }
            } else {
                ProjectOptions projOptions = App.getSelectedProject().options;
                documents = projOptions.hasInvoices;
                summary = (projOptions.hasInvoices || projOptions.hasOrders);
            }
            boolean targets = false;
            boolean messages = false;
            boolean files = false;
            Cursor cursor;
            if (mDb.getTargetsCount() > 0) {
                targets = true;
            }
            cursor = mDb.getAllMessagesCursor();
            if (cursor.getCount() > 0) {
                messages = true;
            }
            if (mDb.getUserFiles().length > 0) {
                files = true;
            }

            // count starts at 4 for download, send, past visits and help, then adds one for each
            // optional button, including the to-correct button when any visit needs correcting.
            int count = 4;
            if (documents ) {
                count++;
            }
            if (summary) {
                count++;
            }
            if (targets) {
                count++;
            }
            if (messages) {
                count++;
            }
            if (files) {
                count++;
            }

            int countNoCorrect = mDb.getNoCorrectVisitsNumber();
            if (countNoCorrect > 0) {
                count++;
            }

            // number of buttons per row
            int columns = 4;
            // Columns per row: up to 4 buttons give 4; 5 or 6 give 3; 7 or 8 give 4; more give 5.
            // With count 6 and 3 columns the top row is already full, so every optional button
            // goes to the bottom row.
            if (count > 4) {
                if (count <= 6)
                    columns = 3;
                else if (count <= 8)
                    columns = 4;
                else
                    columns = 5;
            }

            // the top row already holds the download, send and past visits buttons
            int inTopRow = 3;
            // The top row starts with three buttons; each optional button below takes a top slot
            // while one is free and raises inTopRow, and topRowHasPlace is rechecked after each.
            // With 7 buttons and 4 columns the first optional button is the fourth on top.
            boolean topRowHasPlace = inTopRow < columns;

            if (messages) {
                if (topRowHasPlace) {
                    focusButton = mMainBottomButtonsTLL;
                    inTopRow++;
                } else
                    focusButton = mMainBottomButtonsBLL;

                button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
                params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
                button.setLayoutParams(params);
                image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
                image.setImageResource(R.drawable.ic_komunikat);
                title = (TextView) button.findViewById(R.id.title);
                title.setText(getString(R.string.message_page));
                button.setOnClickListener(onMessagesClickListener);
                button.setTag("messagesBtn");
                focusButton.addView(button);

                if (mDb.getNotConfirmedMessagesCursor().getCount()>0) {
                    title.setText(mRes.getString(R.string.message_page)+" ("+cursor.getCount()+")");
                } else {
                    title.setText(mRes.getString(R.string.message_page));
                }
            }
            if (inTopRow >= columns) {
                topRowHasPlace = false;
            }

            if (files) {
                if (topRowHasPlace) {
                    focusButton = mMainBottomButtonsTLL;
                    inTopRow++;
                } else
                    focusButton = mMainBottomButtonsBLL;

                button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
                params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
                button.setLayoutParams(params);
                image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
                image.setImageResource(R.drawable.ic_pliki);
                title = (TextView) button.findViewById(R.id.title);
                title.setText(getString(R.string.files_page));
                button.setOnClickListener(onFilesClickListener);
                button.setTag("filesBtn");
                focusButton.addView(button);
            }
            if (inTopRow >= columns) {
                topRowHasPlace = false;
            }

            if (documents) {
                if (topRowHasPlace) {
                    focusButton = mMainBottomButtonsTLL;
                    inTopRow++;
                } else
                    focusButton = mMainBottomButtonsBLL;

                button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
                params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
                button.setLayoutParams(params);
                image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
                image.setImageResource(R.drawable.ic_dokumenty);
                title = ((TextView) button.findViewById(R.id.title));
                title.setText(getString(R.string.dokumenty));
                button.setOnClickListener(onDocumentsClickListener);
                button.setTag("documentsBtn");
                focusButton.addView(button);

                if (mAllProjects){
                    int cnt = mDb.getDocumentsNumber();
                    if (cnt > 0) {
                        title.setText(mRes.getString(R.string.dokumenty)+" ("+cnt+")");
                    } else {
                        title.setText(mRes.getString(R.string.dokumenty));
                    }
                } else {
                    Cursor documentsCursor = mDb.getDocumentsCursor(App.getSelectedProjectId());
                    int cnt = documentsCursor.getCount();
                    documentsCursor.close();
                    if (cnt > 0) {
                        title.setText(mRes.getString(R.string.dokumenty)+" ("+cnt+")");
                    } else {
                        title.setText(mRes.getString(R.string.dokumenty));
                    }
                }
            }
            if (inTopRow >= columns) {
                topRowHasPlace = false;
            }

            if (targets) {
                if (topRowHasPlace) {
                    focusButton = mMainBottomButtonsTLL;
                    inTopRow++;
                } else
                    focusButton = mMainBottomButtonsBLL;

                button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
                params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
                button.setLayoutParams(params);
                image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
                image.setImageResource(R.drawable.ic_cele);
                title = (TextView) button.findViewById(R.id.title);
                title.setText(getString(R.string.targety));
                button.setOnClickListener(onTargetsClickListener);
                button.setTag("targetsBtn");
                focusButton.addView(button);
            }
            if (inTopRow >= columns) {
                topRowHasPlace = false;
            }

            if (summary) {
                if (topRowHasPlace) {
                    focusButton = mMainBottomButtonsTLL;
                    inTopRow++;
                } else
                    focusButton = mMainBottomButtonsBLL;

                button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
                params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
                button.setLayoutParams(params);
                image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
                image.setImageResource(R.drawable.ic_zestawienie);
                title = (TextView) button.findViewById(R.id.title);
                title.setText(getString(R.string.zestawienie));
                button.setOnClickListener(onSummaryClickListener);
                button.setTag("summaryBtn");
                focusButton.addView(button);
            }
            if (inTopRow >= columns) {
                topRowHasPlace = false;
            }

            // Help and the to-correct button use the same row choice and do not raise inTopRow;
            // help lands on top only when the top row still has a free slot.
            if (topRowHasPlace)
                focusButton = mMainBottomButtonsTLL;
            else
                focusButton = mMainBottomButtonsBLL;
            button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
            params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
            button.setLayoutParams(params);
            image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
            image.setImageResource(R.drawable.ic_pomoc);
            title = (TextView) button.findViewById(R.id.title);
            title.setText(getString(R.string.about_application));
            button.setOnClickListener(onAboutAppClickListener);
            button.setTag("helptBtn");
            focusButton.addView(button);

            if (countNoCorrect > 0) {
                if (topRowHasPlace)
                    focusButton = mMainBottomButtonsTLL;
                else
                    focusButton = mMainBottomButtonsBLL;

                button = (LinearLayout) LinearLayout.inflate(this, R.layout.main_button_element, null);
                params = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT ,1.0f);
                button.setLayoutParams(params);
                image = (ImageView) ((LinearLayout)button.findViewById(R.id.iconLL)).findViewById(R.id.imageLL);
                image.setImageResource(R.drawable.ic_no_correct);
                title = (TextView) button.findViewById(R.id.title);
                title.setText(mRes.getString(R.string.to_correct)+" ("+countNoCorrect+")");
                // The to-correct label is drawn in red and carries the number of visits to
                // correct.
                title.setTextColor(Color.parseColor("#ff0000"));
                button.setOnClickListener(onVisitsToCorrectClickListener);
                button.setTag("toCorrectBtn");
                focusButton.addView(button);
            }

            // Both rows get the same weight sum, so buttons keep equal widths even when the bottom
            // row holds fewer than columns buttons.
            mMainBottomButtonsTLL.setWeightSum(columns);
            mMainBottomButtonsBLL.setWeightSum(columns);

            // The second row stays hidden when no button was placed in it.
            if (mMainBottomButtonsBLL.getChildCount() > 0) {
                mMainBottomButtonsBLL.setVisibility(View.VISIBLE);
            } else {
                mMainBottomButtonsBLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when any project has forcedVisitLocation above 0; a null or empty project array
     * gives false.
     */
    private Boolean checkSuggestProjectsLocalizations() {
        Project[] projList = App.getProjects();
        boolean suggestLocalization = false;
        if (projList != null && projList.length>0) {
            for (Project project : projList) {
                ProjectOptions projOptions = project.options;
                if (projOptions.forcedVisitLocation > 0) {
                    suggestLocalization = true;
                    break;
                }
            }
            if (suggestLocalization) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Uses a stricter threshold than checkSuggestProjectsLocalizations: only a forcedVisitLocation
     * above 1 opens the location screen, and no disable flag is consulted. A value of exactly 1
     * acts only through the onResume path.
     */
    private void checkProjectsLocalizations() {
        Project[] projList = App.getProjects();
        boolean needProjLocalization = false;
        if (projList != null && projList.length>=1) {
            for (Project project : projList) {
                ProjectOptions projOptions = project.options;
                if (projOptions.forcedVisitLocation > 1) {
                    needProjLocalization = true;
                    break;
                }
            }
            if (needProjLocalization) {
                if (!mLocationChecked) {
                    mLocationChecked = true;
                    startLocationServiceActivity();
                }
            }
        }
    }

    /**
     * wantedRemove is set when any project has fakegps_user_notification above 0. A debug report
     * listing the packages is sent whenever mock settings or mock-permission apps are found, but
     * the uninstall dialog appears only when wantedRemove is set.
     */
    private void checkMockGps() {
        Project[] projList = App.getProjects();
        Boolean wantedRemove = false;
        if (projList != null && projList.length>=1) {
            for (Project project : projList) {
                ProjectOptions projOptions = project.options;
                if (projOptions.fakegps_user_notification > 0) {
                    wantedRemove = true;
                }
            }
            if (App.isMockSettingsON(this) ||
                    App.areThereMockPermissionApps(this).size() > 0) {
                StringBuilder mess = new StringBuilder();
                mess.append("Wykryto fake gps\n\n");
                mess.append("Nazwy paczek aplikacji:\n");
                for (String name: App.areThereMockPermissionApps(this)) {
                    mess.append(name+"\n");
                }
                App.sendDebugData(this, mess.toString());
                if (wantedRemove) {
                    AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false)
                            .setMessage(mRes.getString(R.string.using_mock_gps)).setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system app management screen so the user can
                                    // remove the app found; FLAG_ACTIVITY_NEW_TASK starts it as
                                    // its own task.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alert.show();
                }
            }
        }
    }

    private void checkBeforeVisits() {
        if (beforeAlertShow) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // A stored VISIT_OPEN_LOC_ID marks a visit left open; -1000 is the default used when a key
        // is missing.
        if (prefs.contains("VISIT_OPEN_LOC_ID")) {
            if (beforeAlertShow) {
                return;
            }
            beforeAlertShow = true;
            final int locId = prefs.getInt("VISIT_OPEN_LOC_ID", -1000);
            AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(mRes.getString(R.string.before_not_closed_visit)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resuming reopens VisitActivity with the stored location and, when
                            // saved, the report id and its timestamp, defaulting to now; the keys
                            // are then removed with apply.
                            Intent intent = new Intent(MainActivity.this, VisitActivity.class);
                            intent.putExtra(RESULT_EXTRA_LOC_ID, locId);
                            if (prefs.contains("VISIT_OPEN_REPORT_ID")) {
                                intent.putExtra("report_id", prefs.getInt("VISIT_OPEN_REPORT_ID", -1000));
                                intent.putExtra("REPORT_T", prefs.getLong("VISIT_OPEN_LOC_ID_T", new GregorianCalendar().getTimeInMillis()));
                            }
                            App.setLocalizationId(App.getSelectedProjectId(), locId);
                            startActivity(intent);
                            dialog.dismiss();
                            prefs.edit().remove("VISIT_OPEN_LOC_ID").remove("VISIT_OPEN_LOC_ID_T").remove("VISIT_OPEN_REPORT_ID").apply();
                            beforeAlertShow = false;
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining removes the location and report keys with a synchronous
                            // commit and does not reopen the visit.
                            dialog.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                                    .remove("VISIT_OPEN_LOC_ID")
                                    .remove("VISIT_OPEN_REPORT_ID").commit();
                            beforeAlertShow = false;
                        }
                    }).create();
            alert.show();
        }
    }

    private void checkNewDay(boolean checkMess) {
        // wasScreenActivated is true only when the screen was deactivated before (false, not
        // null); isScreenActive treats null as inactive.
        boolean isScreenActive = mIsScreenActive != null ? mIsScreenActive : false;
        boolean wasScreenActivated = mIsScreenActive != null && !mIsScreenActive;

        // The sync timestamp is in seconds, hence the multiplication by 1000; only day of year is
        // compared, so the year plays no part.
        Date revTime = new Date(App.getLoginUser().timestamp * 1000);
        Calendar rev = Calendar.getInstance();
        rev.setTime(revTime);
        int revDay = rev.get(Calendar.DAY_OF_YEAR);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int nowDay = now.get(Calendar.DAY_OF_YEAR);
        // A different day or an empty project list starts a sync, but only if the screen was not
        // already deactivated, so a cancelled sync does not restart on every resume. mIsNewDay
        // then holds back the location prompts.
        if (nowDay != revDay || App.getProjects().length == 0) {
            if (!wasScreenActivated) {
                deactivateScreen();
                callSynchronizing(2, App.forceSync());
            }
            mIsNewDay = true;
        } else {
            // On the same day the screen is activated only if it is not active yet, so repeated
            // resumes do not reset the lists.
            if (!isScreenActive)
                activateScreenDisplayData(true, checkMess);
            mIsNewDay = false;
        }
    }

    private void activateScreenDisplayData(boolean reset, boolean checkMess) {
        // Marked active first; checkNewDay reads this flag on later resumes.
        mIsScreenActive = true;

        if (App.getProjects() != null) {
            if (App.getProjects().length > 0) {
                // reset clears and unlocks the search field and rebuilds the spinner; the spinner
                // is enabled only with more than one project.
                if (reset) {
                    mMainETSearch.setText("");
                    mMainETSearch.setEnabled(true);
                    mMainETSearch.setFocusable(true);
                    mMainETSearch.setFocusableInTouchMode(true);
                    mMainETSearch.setVisibility(View.VISIBLE);
                    mMainSearchImg.setVisibility(View.VISIBLE);
                    mMainClearImg.setVisibility(View.GONE);
                }
                setScreenProjectRelatedViews();
                mMainListArea.setEnabled(true);
                mMainListAreaTVPlannedVisits.setTextColor(
                        mRes.getColor(R.color.color_main_list_group_text));
                mListViewVisits.setEnabled(true);
                mListViewSchedule.setEnabled(true);
            }
            if (reset){
                mMainProjSelectBarTVProject.setVisibility(View.VISIBLE);
                mProjectSelSpinner.setVisibility(View.VISIBLE);
                setProjectsSpinner();
                mProjectSelSpinner.setEnabled(App.getProjects().length > 1);
            }
        }
        // Priority users get the change-location button, and an already chosen location is
        // re-resolved and its lists reloaded.
        if (App.getLoginUser().localization_priority) {
            mMainBTLocationChange.setVisibility(View.VISIBLE);
            if (mSelectedLocationId != 0) {
                populateAccordingToSelectedLocation();
            }
        }
        if (App.getLoginUser().localization_view_mode == 2) {
            mLLVisitsButtonName.setText(R.string.wizyty_today);
        }
        // The location id is kept only when checkMess is true and a work period is in progress; in
        // every other case it is cleared. The report id is cleared on every call.
        if (checkMess) {
            if (App.getCurrentWorkState() == TimeReport.NONE) {
                App.setLocalizationId(0, 0);
            }
        } else {
            App.setLocalizationId(0, 0);
        }
        App.setReportId(0);

    }

    private void deactivateScreen() {
        // Marked inactive so checkNewDay does not deactivate and sync again on the next resume.
        mIsScreenActive = false;

        // The lists are refilled before the controls are hidden and the lists disabled.
        populateListView();
        mMainProjSelectBarTVProject.setVisibility(View.GONE);
        mProjectSelSpinner.setVisibility(View.GONE);
        mMainListArea.setEnabled(false);
        mMainNewShopLayout.setVisibility(View.GONE);
        mMainOutOfPlanLayout.setVisibility(View.GONE);
        mMainETSearch.setVisibility(View.GONE);
        mMainSearchImg.setVisibility(View.GONE);
        mMainClearImg.setVisibility(View.GONE);
        mMainListAreaTVPlannedVisits.setTextColor(
                mRes.getColor(R.color.color_main_list_group_text_disabled));
        mListViewVisits.setEnabled(false);
        mListViewSchedule.setEnabled(false);
        // Priority users lose the chosen location, and the location label is refreshed for id 0.
        if(App.getLoginUser().localization_priority){
            mSelectedLocationId = 0;
            populateAccordingToSelectedLocation();
            mMainBTLocationChange.setVisibility(View.GONE);
        }
    }

    private void setProjectsSpinner() {
        Project[] tmpProjects = App.getProjects();
        // Entry 0 is a synthetic all-projects Project with id 0; real projects follow shifted by
        // one, which the selection listener and the setSelection below rely on.
        Project[] spinnerProjects = new Project[tmpProjects.length+1];
        spinnerProjects[0] = new Project(0, mRes.getString(R.string.all), 0, null, null);
        for (int i=0; i<tmpProjects.length; i++) {
            spinnerProjects[i+1] = tmpProjects[i];
        }
        mProjectsAdapter = new ArrayAdapter<Project>(this,
                android.R.layout.simple_spinner_item, spinnerProjects);
        mProjectsAdapter.setDropDownViewResource(
                R.layout.dropdown_item_multiline_spinner);
        mProjectSelSpinner.setAdapter(mProjectsAdapter);

        // notify the adapter that the data set has changed
        mProjectsAdapter.notifyDataSetChanged();

        // Restores the stored selection so rebuilding the adapter does not drop the user's
        // project; the listener skips it when the position matches the previous one.
        if (mAllProjects) {
            mProjectSelSpinner.setSelection(0, true);
        } else {
            mProjectSelSpinner.setSelection(App.getSelectedProjectIndex()+1, true);
        }
    }

    private void callSynchronizing(int cause) {
        callSynchronizing(cause, false);
    }

    /**
     * The cause and forceSync flag travel as extras. With time reporting on and an ongoing work
     * status, WORK_END is reported and the icon refreshed before the sync screen opens; the result
     * always comes back as REQUEST_CODE_LOGON_SYNC.
     */
    private void callSynchronizing(int cause, boolean force) {
        Intent intent = new Intent(this, SynchroActivity.class);
        intent.putExtra("cause", cause);
        intent.putExtra("forceSync", force);
        Log.d("OeZuTag","callSynchronizing: ");
        if (App.hasTimeReporting()) {
            TimeReport lastSentReport = App.getCurrentWorkState();
            if (lastSentReport != null && lastSentReport != TimeReport.NONE
                    && TimeReport.ONGOING_STATUSES.contains(lastSentReport)) {
                reportTime(TimeReport.WORK_END);
                refreshWorkTimeIcon();
            }
        }
        startActivityForResult(intent, REQUEST_CODE_LOGON_SYNC);
    }


    // Planed visits

    private void populateListView() {
        // Priority branch: fills the projects list for mSelectedLocationId. isEmpty becomes false
        // when any project allows unscheduled visits; in view mode 2 listViewMode picks the cursor
        // variant (1 with false, 0 with true, 2 without a flag).
        if (App.getLoginUser().localization_priority) {
            if (mCursorProjects != null) {
                mCursorProjects.close();
            }

            boolean isEmpty = true;
            if (App.getProjects() != null && App.getProjects().length > 0) {
                Project[] projList = App.getProjects();
                for (Project project : projList) {
                    ProjectOptions projOptions = project.options;
                    if (projOptions.notScheduled) {
                        isEmpty = false;
                    }
                }
            }

            mCursorProjects = mDb.getProjectsForLocationWithPlannedVisitsOrNotScheduled(mSelectedLocationId);
            if (App.getLoginUser().localization_view_mode == 2) {
                if (listViewMode == 1) {
                    mCursorProjects = mDb.getProjectsForLocationWithPlannedVisitsOrNotScheduled(mSelectedLocationId,false);
                } else if (listViewMode == 0) {
                    mCursorProjects = mDb.getProjectsForLocationWithPlannedVisitsOrNotScheduled(mSelectedLocationId, true);
                } else if (listViewMode == 2) {
                    mCursorProjects = mDb.getProjectsForLocationWithPlannedVisitsOrNotScheduled(mSelectedLocationId);
                }
            }

            // One pass over the cursor checks whether any listed project allows new localizations,
            // which decides the new-shop button; the cursor is rewound before the adapter takes
            // it.
            mCursorProjects.moveToFirst();
            boolean newShop = false;
            while (! mCursorProjects.isAfterLast()) {
                int index = mCursorProjects.getColumnIndex("_id");
                int projectId = mCursorProjects.getInt(index);
                index = mCursorProjects.getColumnIndex("id_report");
                mCursorProjects.getInt(index);
                Project project = mDb.getProject(projectId);
                ProjectOptions projOptions = project.options;
                if (projOptions.newLocalization) {
                    newShop = true;
                }
                mCursorProjects.moveToNext();
            }
            if (newShop) {
                mMainNewShopLayout.setVisibility(View.VISIBLE);
            } else {
                mMainNewShopLayout.setVisibility(View.GONE);
            }

            mCursorProjects.moveToFirst();
            ProjectsAdapter adapter = new ProjectsAdapter(this, R.layout.list_item_main_projects, mCursorProjects,false);
            mListViewProjects.setAdapter(adapter);
            // The visits button appears only if there are reports today, and the old-visits button
            // is added for view mode 2.
            if (App.getLoginUser().localization_priority) {
                Cursor cursor = mDb.getTodayReportsAllProjectsCursor();
                mLLVisitsButton.setVisibility(View.GONE);
                mLLOldVisitsButton.setVisibility(View.GONE);
                if (cursor.getCount()>0) {
                    mLLVisitsButton.setVisibility(View.VISIBLE);
                    if (App.getLoginUser().localization_view_mode == 2) {
                        mLLOldVisitsButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The location bar is shown and its change button hidden in both cases; only when some
            // project allows unscheduled visits is the out-of-plan button shown.
            if (isEmpty) {
                mMainLocationInformation.setVisibility(View.VISIBLE);
                mMainBTLocationChange.setVisibility(View.GONE);
            } else {
                mMainBTLocationChange.setVisibility(View.GONE);
                mMainLocationInformation.setVisibility(View.VISIBLE);
                mMainOutOfPlanLayout.setVisibility(View.VISIBLE);
            }
            updateListsVisibility();
        } else {
            // Non-priority branch for the selected project: view mode 2 loads two cursors, today's
            // (true) and old (false), each with its own adapter; other modes load one cursor and
            // use the plain visits label.
            if (App.getLoginUser().localization_view_mode == 2) {
                mLLVisitsButton.setVisibility(View.VISIBLE);
                mLLVisitsButtonName.setText(R.string.wizyty_today);
                mLLOldVisitsButton.setVisibility(View.VISIBLE);
                if (mCursorVisits != null) {
                    mCursorVisits.close();
                }
                mCursorVisits = mDb.getTodayReportsCursor(App.getSelectedProjectId(), true);
                VisitsAdapter adapter = new VisitsAdapter(this,
                        R.layout.list_item_main_today_visits, mCursorVisits,false,false);
                mListViewVisits.setAdapter(adapter);
                if (mCursorOldVisits != null) {
                    mCursorOldVisits.close();
                }
                mCursorOldVisits = mDb.getTodayReportsCursor(App.getSelectedProjectId(), false);
                VisitsAdapter adapter2 = new VisitsAdapter(this,
                        R.layout.list_item_main_today_visits, mCursorOldVisits,false,false);
                mListViewOldVisits.setAdapter(adapter2);
            } else {
                if (mCursorVisits != null) {
                    mCursorVisits.close();
                }
                mCursorVisits = mDb.getTodayReportsCursor(App.getSelectedProjectId());
                mLLVisitsButtonName.setText(R.string.wizyty);
                VisitsAdapter adapter = new VisitsAdapter(this,
                        R.layout.list_item_main_today_visits, mCursorVisits,false, false);
                mListViewVisits.setAdapter(adapter);
            }


            if (mCursorSchedule != null) {
                mCursorSchedule.close();
            }
            // The schedule list is reloaded for the selected project in both view modes.
            mCursorSchedule = mDb.getWorktimesCursor(App.getSelectedProjectId());
            ScheduleAdapter adapter = new ScheduleAdapter(this,
                    R.layout.list_item_main_schedule, mCursorSchedule ,false, false);
            mListViewSchedule.setAdapter(adapter);
        }
    }

    /**
     * All-projects version of populateListView. Priority users get the projects at the chosen
     * location; others get today's visits across projects, using the layout with a project name
     * column when not in view mode 2, plus the combined schedule.
     */
    private void populateListViewWithAllProjects() {
        if (App.getLoginUser().localization_priority) {
            if (mCursorProjects != null) {
                mCursorProjects.close();
            }
            mCursorProjects = mDb.getProjectsForLocation(mSelectedLocationId,true);
            ProjectsAdapter adapter = new ProjectsAdapter(this, R.layout.list_item_main_projects, mCursorProjects,false);
            mListViewProjects.setAdapter(adapter);
            if (App.getLoginUser().localization_view_mode == 2) {
                mLLVisitsButton.setVisibility(View.VISIBLE);
                mLLVisitsButtonName.setText(R.string.wizyty_today);
                mLLOldVisitsButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (App.getLoginUser().localization_view_mode == 2) {
                mLLVisitsButton.setVisibility(View.VISIBLE);
                mLLVisitsButtonName.setText(R.string.wizyty_today);
                mLLOldVisitsButton.setVisibility(View.VISIBLE);
                if (mCursorVisits != null) {
                    mCursorVisits.close();
                }
                mCursorVisits = mDb.getTodayReportsAllProjectsCursor(true);
                VisitsAdapter adapter = new VisitsAdapter(this,
                        R.layout.list_item_main_today_visits, mCursorVisits,false,false);
                mListViewVisits.setAdapter(adapter);
                if (mCursorOldVisits != null) {
                    mCursorOldVisits.close();
                }
                mCursorOldVisits = mDb.getTodayReportsAllProjectsCursor(false);
                VisitsAdapter adapter2 = new VisitsAdapter(this,
                        R.layout.list_item_main_today_visits, mCursorOldVisits,false,false);
                mListViewOldVisits.setAdapter(adapter2);
            } else {
                if (mCursorVisits != null) {
                    mCursorVisits.close();
                }
                mCursorVisits = mDb.getTodayReportsAllProjectsCursor();
                mLLVisitsButtonName.setText(R.string.wizyty);
                VisitsAdapter adapter = new VisitsAdapter(this,
                        R.layout.list_item_main_today_visits_w_proj, mCursorVisits,false, true);
                mListViewVisits.setAdapter(adapter);
            }

            //SCHEDULES
            if (mCursorSchedule != null) {
                mCursorSchedule.close();
            }
            mCursorSchedule = mDb.getWorktimesAllProjectsCursor();
            ScheduleAdapter adapter = new ScheduleAdapter(this,
                    R.layout.list_item_main_schedule, mCursorSchedule, false, true);
            mListViewSchedule.setAdapter(adapter);
        }
    }

    /**
     * Search version for the selected project: searchParam filters the visit cursors, while the
     * schedule is reloaded without the filter.
     */
    private void populateListView(String searchParam) {
        if (App.getLoginUser().localization_view_mode == 2) {
            mLLVisitsButton.setVisibility(View.VISIBLE);
            mLLVisitsButtonName.setText(R.string.wizyty_today);
            mLLOldVisitsButton.setVisibility(View.VISIBLE);
            if (mCursorVisits != null) {
                mCursorVisits.close();
            }
            mCursorVisits = mDb.getTodayReportsCursor(App.getSelectedProjectId(), searchParam, true);
            VisitsAdapter adapter = new VisitsAdapter(this,
                    R.layout.list_item_main_today_visits, mCursorVisits,false,false);
            mListViewVisits.setAdapter(adapter);
            if (mCursorOldVisits != null) {
                mCursorOldVisits.close();
            }
            mCursorOldVisits = mDb.getTodayReportsCursor(App.getSelectedProjectId(), searchParam, false);
            VisitsAdapter adapter2 = new VisitsAdapter(this,
                    R.layout.list_item_main_today_visits, mCursorOldVisits,false,false);
            mListViewOldVisits.setAdapter(adapter2);
        } else {
            if (mCursorVisits != null) {
                mCursorVisits.close();
            }
            mCursorVisits = mDb.getTodayReportsCursor(App.getSelectedProjectId(), searchParam);
            mLLVisitsButtonName.setText(R.string.wizyty);
            VisitsAdapter adapter = new VisitsAdapter(this,
                    R.layout.list_item_main_today_visits, mCursorVisits,false, false);
            mListViewVisits.setAdapter(adapter);
        }

        //SCHEDULES
        if (mCursorSchedule != null) {
            mCursorSchedule.close();
        }
        mCursorSchedule = mDb.getWorktimesCursor(App.getSelectedProjectId());
        ScheduleAdapter adapter = new ScheduleAdapter(this,
                R.layout.list_item_main_schedule, mCursorSchedule,false, false);
        mListViewSchedule.setAdapter(adapter);
    }

    /**
     * Search version across projects; the cursor calls get null where the single-project version
     * passes the selected project id, and the schedule comes from the all-projects query.
     */
    private void populateListViewWithAllProjects(String searchParam) {
        if (App.getLoginUser().localization_view_mode == 2) {
            mLLVisitsButton.setVisibility(View.VISIBLE);
            mLLVisitsButtonName.setText(R.string.wizyty_today);
            mLLOldVisitsButton.setVisibility(View.VISIBLE);
            if (mCursorVisits != null) {
                mCursorVisits.close();
            }
            mCursorVisits = mDb.getTodayReportsCursor(null, searchParam, true);
            VisitsAdapter adapter = new VisitsAdapter(this,
                    R.layout.list_item_main_today_visits, mCursorVisits,false,false);
            mListViewVisits.setAdapter(adapter);
            if (mCursorOldVisits != null) {
                mCursorOldVisits.close();
            }
            mCursorOldVisits = mDb.getTodayReportsCursor(null, searchParam, false);
            VisitsAdapter adapter2 = new VisitsAdapter(this,
                    R.layout.list_item_main_today_visits, mCursorOldVisits,false,false);
            mListViewOldVisits.setAdapter(adapter2);
        } else {
            if (mCursorVisits != null) {
                mCursorVisits.close();
            }
            mCursorVisits = mDb.getTodayReportsCursor(null,searchParam);
            mLLVisitsButtonName.setText(R.string.wizyty);
            VisitsAdapter adapter = new VisitsAdapter(this,
                    R.layout.list_item_main_today_visits_w_proj, mCursorVisits,false, true);
            mListViewVisits.setAdapter(adapter);
        }

        //SCHEDULES
        if (mCursorSchedule != null) {
            mCursorSchedule.close();
        }
        mCursorSchedule = mDb.getWorktimesAllProjectsCursor();
        ScheduleAdapter adapter = new ScheduleAdapter(this,
                R.layout.list_item_main_schedule, mCursorSchedule, false, true);
        mListViewSchedule.setAdapter(adapter);
    }

    /**
     * Binds visit rows from a report cursor. Column indexes are looked up once in the constructor,
     * and the project column only when withProject is set, so bindView does not look them up per
     * row.
     */
    private class VisitsAdapter extends ResourceCursorAdapter {

        private final int mLayout;
        private final int mColumnIndexLocation;
        private final int mColumnIndexTown;
        private final int mColumnIndexStreet;
        private final int mColumnIndexStreetNo;
        private final int mColumnIndexFlatNo;
        private final int mColumnIndexNote;
        private final int mColumnIndexDate;
        private int mColumnIndexProjectName;
        private final boolean mWithProject;

        public VisitsAdapter(Context context, int layout, Cursor c, boolean autoRequery,
                boolean withProject) {
            super(context, layout, c, autoRequery);
            mWithProject = withProject;
            mLayout = layout;
            mColumnIndexLocation = c.getColumnIndex("location");
            mColumnIndexTown = c.getColumnIndex("town");
            mColumnIndexStreet = c.getColumnIndex("street");
            mColumnIndexStreetNo = c.getColumnIndex("street_no");
            mColumnIndexFlatNo = c.getColumnIndex("flat_no");
            mColumnIndexNote = c.getColumnIndex("note");
            mColumnIndexDate = c.getColumnIndex("date");
            if (withProject) {
                mColumnIndexProjectName = c.getColumnIndex("project");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the layout passed in without attaching it; the list adds the view itself.
            return inflater.inflate(mLayout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            TextView nameTV = (TextView) view.findViewById(R.id.visitListItemTVLocName);
            TextView addressTV = (TextView) view.findViewById(R.id.visitListItemTVLocAddr);
            TextView note = (TextView) view.findViewById(R.id.visitListItemTVLabel);

            // The address is "town, street number" followed directly by the flat text with no
            // separator, so town X, street Y, number 12 and flat "a" give "X, Y 12a"; a number of
            // 0 or less is left out.
            StringBuilder address = new StringBuilder();
            address.append(c.getString(mColumnIndexTown));
            String streetName = c.getString(mColumnIndexStreet);
            if ((streetName != null) && (streetName.length()>0)) {
                address.append(", ").append(streetName);
                int streetNo = c.getInt(mColumnIndexStreetNo);
                if (streetNo > 0)
                    address.append(" " + streetNo);
                String flatNo = c.getString(mColumnIndexFlatNo);
                if ((flatNo != null) && (flatNo.length()>0))
                    address.append(flatNo);
            }

            nameTV.setText(c.getString(mColumnIndexLocation));
            addressTV.setText(address.toString());
            // The date column holds epoch milliseconds; the label is "note, DD.MM" with the month
            // raised by one because Calendar months start at 0, so 5 March shows "05.03".
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(c.getLong(mColumnIndexDate));
            note.setText(c.getString(mColumnIndexNote)+", "+String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))+"."+String.format("%02d",cal.get(Calendar.MONTH)+1));
            if (mWithProject) {
                TextView projTV = (TextView) view.findViewById(R.id.visitListItemTVProjName);
                projTV.setText(c.getString(mColumnIndexProjectName));
            }
        }
    }

    /**
     * Binds the projects list of localization-priority mode; the row background marks projects
     * already visited at this location.
     */
    private class ProjectsAdapter extends ResourceCursorAdapter {

        private final int mColumnIndexName;
        private final int mColumnIndexVisitStatus;
        private final int mColumnIndexDate;
        private final int mColumnIndexNote;
        private final int mLayout;

        public ProjectsAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
            mLayout = layout;
            mColumnIndexName = c.getColumnIndex("name");
            mColumnIndexVisitStatus = c.getColumnIndex("status");
            mColumnIndexNote = c.getColumnIndex("note");
            mColumnIndexDate = c.getColumnIndex("date");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(mLayout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // In priority mode column 0 is taken as the project id and any saved visit for it at
            // mSelectedLocationId gives the sent color; otherwise the row's status column decides,
            // with STATUS_DONE getting the same color.
            if(App.getLoginUser().localization_priority){
                int projIndex = c.getInt(0);
                int reportCount =  mDb.getSavedVisitsCount(mSelectedLocationId,projIndex);
                if (reportCount > 0) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.color_past_visits_list_background_sent));
                } else {
                    view.setBackgroundColor(context.getResources().getColor(R.color.color_main_list_background));
                }
            }else if (c.getInt(mColumnIndexVisitStatus) == VisitReport.STATUS_DONE) {
                view
                        .setBackgroundColor(context.getResources().getColor(
                                R.color.color_past_visits_list_background_sent));
            } else {
                view.setBackgroundColor(context.getResources().getColor(
                                R.color.color_main_list_background));
            }

            TextView nameTV = (TextView) view.findViewById(R.id.projectsListItemTVName);
            nameTV.setText(c.getString(mColumnIndexName));

            // The date line is filled only for priority users when listViewMode is not 2 and the
            // row layout has a date view.
            if (listViewMode != 2 && App.getLoginUser().localization_priority) {
                TextView dateTV = (TextView) view.findViewById(R.id.projectsListItemTVDate);
                if (dateTV != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(c.getLong(mColumnIndexDate));
                    dateTV.setText(c.getString(mColumnIndexNote)+", " + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))+"."
                            + String.format("%02d", cal.get(Calendar.MONTH)+1));
                }
            }
        }
    }

    /**
     * Binds schedule rows. The constructor records the first row of each run of equal week_day
     * values, so only that row shows a day header; for rows (id 5, day 2), (7, 2), (9, 3) the map
     * is {5: 2, 9: 3}.
     */
    private class ScheduleAdapter extends ResourceCursorAdapter {

        public ScheduleAdapter(Context context, int layout, Cursor c, boolean autoRequery,
                boolean withProject) {
            super(context, layout, c, autoRequery);
            mWithProject = withProject;
            mLayout = layout;
            mColumnId = c.getColumnIndex("_id");
            mColumnIndexLocation = c.getColumnIndex("location");
            mColumnIndexTown = c.getColumnIndex("town");
            mColumnIndexStreet = c.getColumnIndex("street");
            mColumnIndexStreetNo = c.getColumnIndex("street_no");
            mColumnIndexFlatNo = c.getColumnIndex("flat_no");
            mColumnHours = c.getColumnIndex("hours");
            mColumnFreq = c.getColumnIndex("freq");
            mColumnIsReported = c.getColumnIndex("is_reported");
            mColumnWeekDay = c.getColumnIndex("week_day");
            if (withProject) {
                mColumnProjectName = c.getColumnIndex("project");
            }
            // Whether location and hours are shown is decided once from database-wide counts, so
            // all rows show or hide these fields together.
            mShowLocalization = mDb.getDistinctLocalizationsCount() > 0;
            mShowHours = mDb.getWorktimesWithHoursCount() > 0;

            // remember the first row of each week day, which gets the day label
            mMapWorktimeDayLabel = new HashMap<Integer, Integer>();
            int rowId;
            int weekDay;
            int currWeekDay = -1;
            c.moveToFirst();
            while (! c.isAfterLast()) {
                rowId = c.getInt(mColumnId);
                weekDay = c.getInt(mColumnWeekDay);
                if (currWeekDay != weekDay) {
                    mMapWorktimeDayLabel.put(rowId, weekDay);
                    currWeekDay = weekDay;
                }
                c.moveToNext();
            }
            // The scan leaves the cursor at its end, so it is rewound before the adapter uses it.
            c.moveToFirst();
        }

        private final int mColumnId;
        private final int mColumnIndexLocation;
        private final int mColumnIndexTown;
        private final int mColumnIndexStreet;
        private final int mColumnIndexStreetNo;
        private final int mColumnIndexFlatNo;
        private final int mColumnHours;
        private final int mColumnFreq;
        private final int mColumnIsReported;
        private final int mColumnWeekDay;
        Map<Integer, Integer> mMapWorktimeDayLabel;
        private int mColumnProjectName;
        private final int mLayout;
        private final boolean mWithProject;
        private final boolean mShowLocalization;
        private final boolean mShowHours;

        /**
         * Index 0 is blank so week_day values 1 to 7 map straight to a label.
         */
        private final String[] WEEK_DAYS = new String[] { "",
                "Niedziela", "Poniedzia\u0142ek", "Wtorek", "\u015aroda",
                "Czwartek", "Pi\u0105tek", "Sobota" };

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(mLayout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            TextView weekDayTV = (TextView) view.findViewById(R.id.scheduleListItemTVWeekDay);
            TextView projNameTV = (TextView) view.findViewById(R.id.scheduleListItemTVProjName);
            TextView isReportedTV = (TextView) view.findViewById(R.id.scheduleListItemTVIsReported);
            TextView hoursTV = (TextView) view.findViewById(R.id.scheduleListItemTVHours);
            TextView locationTV = (TextView) view.findViewById(R.id.schedulelistItemTVLocalization);
            TextView addressTV = (TextView) view.findViewById(R.id.schedulelistItemTVAddress);

            String projName = c.getString(mColumnProjectName);
            int rowId = c.getInt(mColumnId);
            int isReported = c.getInt(mColumnIsReported);
            float hours = c.getFloat(mColumnHours);

            // A header shows only for rows recorded in the map; the label comes from the row's
            // week_day value.
            Integer weekDayDB = mMapWorktimeDayLabel.get(rowId);
            if (weekDayDB != null) {
                weekDayTV.setText(WEEK_DAYS[c.getInt(mColumnWeekDay)]);
                weekDayTV.setVisibility(View.VISIBLE);
            } else {
                weekDayTV.setVisibility(View.GONE);
            }

            if (mWithProject) {
                projNameTV.setText(projName);
                projNameTV.setVisibility(View.VISIBLE);
            } else {
                projNameTV.setVisibility(View.GONE);
            }

            if (isReported == 1) {
                isReportedTV.setVisibility(View.VISIBLE);
            } else {
                isReportedTV.setVisibility(View.GONE);
            }

            if (mShowLocalization) {
                String location = c.getString(mColumnIndexLocation);
                String town = c.getString(mColumnIndexTown);
                String street = c.getString(mColumnIndexStreet);
                String streetNo = c.getString(mColumnIndexStreetNo);
                String flatNo = c.getString(mColumnIndexFlatNo);
                // The address reads "town, street number/flat", or "town, street number" when the
                // flat is empty, e.g. "X, Y 10/3".
                String address = town + ", " + street + " ";
                if (!flatNo.equals("")) {
                    address += streetNo + "/" + flatNo;
                } else {
                    address += streetNo;
                }

                locationTV.setText(location);
                addressTV.setText(address);
                locationTV.setVisibility(View.VISIBLE);
                addressTV.setVisibility(View.VISIBLE);
            } else {
                locationTV.setVisibility(View.GONE);
                addressTV.setVisibility(View.GONE);
            }

            if (mShowHours) {
                // Hours are printed as a float after the label, e.g. 7.5.
                hoursTV.setText(MainActivity.this.getText(R.string.godziny) + " " + hours);
                hoursTV.setVisibility(View.VISIBLE);
            } else {
                hoursTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logs the reason with a fixed prefix unless it is empty, then shows a non-cancelable dialog
     * whose OK button ends the activity.
     */
    private void dataError(String reason) {
        if (reason != null && reason.length() > 0) {
            mDb.logErr("Strona glowna: "+reason);
        }
        AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false).
                setMessage(mRes.getString(R.string.data_error_contact_admin)).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        alert.show();
    }

    private void updateListsVisibility() {
        // Every list, header and list button is hidden first, so only the branch below decides
        // what shows; with no projects everything stays hidden.
        mListViewVisits.setVisibility(View.GONE);
        mTVListVisits.setVisibility(View.GONE);
        mLLScheduleButton.setVisibility(View.GONE);
        mListViewSchedule.setVisibility(View.GONE);
        mTVListSchedule.setVisibility(View.GONE);
        mLLVisitsButton.setVisibility(View.GONE);
        mListViewProjects.setVisibility(View.GONE);
        mLLOldVisitsButton.setVisibility(View.GONE);
        mListViewOldVisits.setVisibility(View.GONE);
        mTVListOldVisits.setVisibility(View.GONE);

        if (App.getProjects() != null && App.getProjects().length > 0) {
            boolean showWeekSchedule = false;

            // If no project is selected, all-projects mode is forced, so the loop below then scans
            // every project for a week schedule.
            if (mAllProjects!=true) {
                Project tmpProject = App.getSelectedProject();
                if (tmpProject != null) {
                    ProjectOptions projOptions = tmpProject.options;
                    showWeekSchedule = projOptions.showWeekSchedule;
                } else {
                    mAllProjects = true;
                }
            }
            if (mAllProjects == true) {
                for (Project project : App.getProjects()) {
                    ProjectOptions projOptions = project.options;
                    if (projOptions.showWeekSchedule) {
                        showWeekSchedule = true;
                    }
                }
            }

            // Priority users always get the projects list, whatever mCurrentList held.
            if (App.getLoginUser().localization_priority) {
                mCurrentList = LIST_PROJECTS;
            }

            switch (mCurrentList) {
                case LIST_VISITS:
                    mListViewVisits.setVisibility(View.VISIBLE);
                    mTVListVisits.setVisibility(View.VISIBLE);
                    if (showWeekSchedule) {
                        mLLScheduleButton.setVisibility(View.VISIBLE);
                    }
                    // The header shows the row count of the visits cursor, e.g. "(5):"; view mode
                    // 2 switches to the today header with the same count.
                    if (this.mMainListAreaTVPlannedVisits.getVisibility() == View.VISIBLE) {
                        if (mCursorVisits != null) {
                            mMainListAreaTVPlannedVisits.setText(R.string.planned_visits_2);
                            mMainListAreaTVPlannedVisits.setText(
                                    mMainListAreaTVPlannedVisits.getText()+" ("
                                            +mCursorVisits.getCount()+"):");
                        }
                    }
                    mMainLLSearch.setVisibility(View.VISIBLE);
                    if (App.getLoginUser().localization_view_mode == 2) {
                        mLLVisitsButton.setVisibility(View.VISIBLE);
                        mLLOldVisitsButton.setVisibility(View.VISIBLE);
                        mTVListVisits.setText(R.string.wizyty_header_today);
                        if (mCursorVisits != null) {
                            mTVListVisits.setText(R.string.wizyty_header_today_2);
                            mTVListVisits.setText(mTVListVisits.getText()+" ("+mCursorVisits.getCount()+"):");
                        }
                    }
                    break;
                case LIST_SCHEDULE:
                    mListViewSchedule.setVisibility(View.VISIBLE);
                    mTVListSchedule.setVisibility(View.VISIBLE);
                    mLLVisitsButton.setVisibility(View.VISIBLE);
                    mMainLLSearch.setVisibility(View.GONE);
                    break;
                case LIST_PROJECTS:
                    mListViewProjects.setVisibility(View.VISIBLE);
                    mMainLLSearch.setVisibility(View.GONE);
                    break;
                case LIST_OLD_VISITS:
                    mListViewOldVisits.setVisibility(View.VISIBLE);
                    mTVListOldVisits.setVisibility(View.VISIBLE);
                    if (mCursorOldVisits != null) {
                        mTVListOldVisits.setText(R.string.wizyty_header_old_2);
                        mTVListOldVisits.setText(mTVListOldVisits.getText()+" ("+mCursorOldVisits.getCount()+"):");
                    }
                    if (showWeekSchedule) {
                        mLLScheduleButton.setVisibility(View.VISIBLE);
                    }
                    mMainLLSearch.setVisibility(View.VISIBLE);
                    if (App.getLoginUser().localization_view_mode == 2) {
                        mLLVisitsButton.setVisibility(View.VISIBLE);
                        mLLOldVisitsButton.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            // Priority users in view mode 2 get both visit buttons; other priority users get the
            // visits button only when the planned-visits query returns rows, and that cursor is
            // closed right after counting.
            if (App.getLoginUser().localization_priority && App.getLoginUser().localization_view_mode == 2) {
                mLLVisitsButton.setVisibility(View.VISIBLE);
                mLLOldVisitsButton.setVisibility(View.VISIBLE);
            } else if (App.getLoginUser().localization_priority) {
                Cursor cursor = mDb.getPlannedVisitsCursor(null, true, null, null, null, false, false, false, false, false, false, 0, false);
                if (cursor.getCount()>0) {
                    mLLVisitsButton.setVisibility(View.VISIBLE);
                }
                cursor.close();
            }

            // The location button says change when a location is chosen and choose otherwise; for
            // priority users the new-shop button follows whether any project allows new
            // localizations.
            if (this.mMainLocationInformation.getVisibility() == View.VISIBLE) {
                if (mSelectedLocationId > 0) {
                    mMainBTLocationChange.setText(getString(R.string.change_shop));
                } else {
                    mMainBTLocationChange.setText(getString(R.string.choose_shop));
                }
                if (App.getLoginUser().localization_priority) {
                    Project[] projList = App.getProjects();
                    boolean newShop = false;
                    for (Project project : projList) {
                        ProjectOptions projOptions = project.options;
                        if (projOptions.newLocalization) {
                            newShop = true;
                        }
                    }
                    if (newShop) {
                        mMainNewShopLayout.setVisibility(View.VISIBLE);
                    } else {
                        mMainNewShopLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows queued messages one at a time through one shared builder. The first call to listener
     * with a null dialog happens while the cursor is before its first row, so nothing is marked
     * and the first message opens.
     */
    private void showMessages() {
        Cursor cursor = mDb.getMessagesCursor();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close marks the current message as shown, then moves to the next one; after the
                // last, mAvailableNotify is cleared and adaptToLocalizationPriority may now open
                // the location chooser. Marking errors are ignored.
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (cursor.getPosition() >= 0) {
                    int columnIndexRowId = cursor.getColumnIndex("id_messenger");
                    int idRow = cursor.getInt(columnIndexRowId);
                    try {
                        mDb.setMessageShown(idRow);
                    } catch (Exception e) {
                    }
                }

                if (cursor.moveToNext()) {
                    builder.setTitle(cursor.getString(cursor.getColumnIndex("um_subject")));
                    builder.setMessage(cursor.getString(cursor.getColumnIndex("um_content")));
                    builder.create().show();
                } else {
                    mAvailableNotify = false;
                    adaptToLocalizationPriority();
                }
            }
        };
        final DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same flow as the close listener, but the current message is marked as confirmed
                // rather than shown.
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (cursor.getPosition() >= 0) {
                    int columnIndexRowId = cursor.getColumnIndex("id_messenger");
                    int idRow = cursor.getInt(columnIndexRowId);
                    try {
                        mDb.setMessageConfirm(idRow);
                    } catch (Exception e) {
                    }
                }

                if (cursor.moveToNext()) {
                    builder.setTitle(cursor.getString(cursor.getColumnIndex("um_subject")));
                    builder.setMessage(cursor.getString(cursor.getColumnIndex("um_content")));
                    builder.create().show();
                } else {
                    mAvailableNotify = false;
                    adaptToLocalizationPriority();
                }
            }
        };

        builder.setCancelable(true);
        // Cancelling skips the remaining messages without marking the current one, and runs the
        // same end-of-queue steps.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mAvailableNotify = false;
                adaptToLocalizationPriority();
            }
        });
        builder.setNegativeButton("Zamknij\n",listener);
        builder.setPositiveButton("Potwierdzam przeczytanie",listener2);

        // The chain starts only when messages exist, and mAvailableNotify then holds back the
        // location chooser until the chain ends.
        if (cursor.getCount()>0) {
            mAvailableNotify = true;
            listener.onClick(null, 0);
        }
    }

    private void checkTargetsMessage() {
        final TargetsMessage msg = mDb.getLatestTargetsMessage();

        // Only the latest targets message is checked, and only if it was not shown; either button
        // marks it shown and saves it, and the details button also opens the targets screen.
        if (msg != null && !msg.shown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg.msg);
            builder.setCancelable(true);
            builder.setNeutralButton("Zamknij", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    msg.shown = true;
                    mDb.updateTargetsMessage(msg);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Szczeg\u00f3\u0142y", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    msg.shown = true;
                    mDb.updateTargetsMessage(msg);
                    Intent intent = new Intent(MainActivity.this, TargetsActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.create().show();
            // Set after the dialog is shown, so adaptToLocalizationPriority will not open the
            // location chooser over it.
            mAvailableNotify = true;
        }
    }

    private void startLocationServiceActivity() {
        startActivity(new Intent(this, LocationServiceActivity.class));
    }

    private boolean shouldHandleFlavourUpdate() {
        // Runs on the first start only; the flag is cleared before the package check, so the
        // dialog appears at most once.
        if (!App.getCompFlavFirstStart()) {
            return false;
        } else {
            App.setCompFlavFirstStart(false);
        }

        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // makes the answer false.
            getPackageManager().getApplicationInfo(OLD_APP_PACKAGE_NAME, 0 );
            return true;
        } catch( PackageManager.NameNotFoundException e ){
            return false;
        }
    }

    private void showFlavourUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence appName = getResources().getText(R.string.app_name);
        String alertTitle = String.format(getResources().getString(
                R.string.flavour_update_dialog_title), appName);
        String alertText = String.format(getResources().getString(
                R.string.flavour_update_dialog_text), appName);
        String buttonText = getResources().getString(R.string.flavour_update_dialog_button);

        builder.setTitle(alertTitle)
               .setMessage(alertText)
               .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // Both the uninstall button and cancel run the day check that onResume
                       // skipped while this dialog was showing.
                       checkNewDay(false);
                       Uri packageUri = Uri.parse("package:" + OLD_APP_PACKAGE_NAME);
                       Intent uninstallIntent =
                               new Intent(Intent.ACTION_DELETE, packageUri);
                       startActivity(uninstallIntent);
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       checkNewDay(false);
                   }
               });

        builder.show();
    }

    private void showKilometersStartAlert(){

        // The builder field doubles as a guard: while it is non-null, repeated onResume calls do
        // not stack more prompts; infoDialogWithMessageId clears it before reopening the prompt.
        if (alert!= null) return;

        alert = new AlertDialog.Builder(this);

        final LinearLayout llayout = new LinearLayout(this);

        final EditText input = new EditText(this);
        // Number input with hint "0"; an empty field is rejected by parseFieldFloat because
        // allowEmpty is false.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("0");

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llayout.setLayoutParams(params);

        params.setMargins(10, 0, 10, 0);
        input.setLayoutParams(params);

        llayout.addView(input);

        alert.setTitle(R.string.kilometers_km_desc_start);
        alert.setView(llayout);

        alert.setPositiveButton(R.string.wyslij, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                float km;
                try {
                    // A parsed value hides the keyboard and sends in the background; invalid or
                    // empty input shows an info dialog whose OK reopens this prompt.
                    km = parseFieldFloat(input, false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    if(imm != null){
                        try{
                            imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
                        }catch (Exception ex){

                        }
                    }
                    new SendKMStart(km).execute();
                } catch (NumberFormatException e) {
                    infoDialogWithMessageId(R.string.message_wrong_kilometers_numeric_data);
                } catch (FieldEmptyException e) {
                    infoDialogWithMessageId(R.string.message_kilometers_field_required);
                }
            }
        });

        // Not cancelable, so the user must send a value before the screen can continue.
        alert.setCancelable(false);

        alert.show();
    }

    /**
     * Post-sync steps run after start kilometers are sent: message and target dialogs, the
     * location-priority layout, screen activation without keeping the location id, a sync log
     * entry, and the location and mock GPS checks.
     */
    private void checkApplicationStateAfterLogin(){
        mAvailableNotify = false;
        showMessages();
        checkTargetsMessage();
        mIsNewDay = false;
        adaptToLocalizationPriority();
        activateScreenDisplayData(true, false);
        mDb.log(LogEntry.TYPE_SYNC_OK);
        checkProjectsLocalizations();
        checkMockGps();
    }

    /**
     * Returns the field's text parsed as a float, so "12.5" gives 12.5. An empty field throws
     * FieldEmptyException unless allowEmpty is set, in which case 0 is returned; text that is not
     * a number raises NumberFormatException.
     */
    private float parseFieldFloat(EditText field, boolean allowEmpty) throws FieldEmptyException{
        float result;

        if(field.getText().length() == 0){
            if(!allowEmpty){
                throw new FieldEmptyException();
            }
            return 0;
        }
        result = Float.parseFloat(field.getText().toString());

        return result;
    }

    private class FieldEmptyException extends Exception{

    }

    /**
     * The local alert shadows the builder field. OK clears that field and reopens the kilometers
     * prompt, so every message shown here returns the user to the prompt.
     */
    private void infoDialogWithMessageId(int messageId){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(messageId))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alert = null;
                        dialog.dismiss();
                        showKilometersStartAlert();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the start kilometers off the UI thread; any exception from the send makes the result
     * false.
     */
    private class SendKMStart extends AsyncTask<Object, Boolean, Object> {
        private final float value;
        private ProgressDialog progressDialog;

        public SendKMStart(float value){
            this.value = value;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            VisitsSender visitsSender = new VisitsSender(MainActivity.this, null, mDb,false);
            boolean isSend;

            try {
                visitsSender.sendKMStart(value);
                isSend = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSend = false;
            }

            return isSend;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the UI thread before the background work starts
            // and is dismissed in onPostExecute.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.data_sending));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            boolean isSend = (boolean) result;
            progressDialog.dismiss();
            // A failure shows an error that leads back to the prompt; success clears the pending
            // flag, records today as sent, and runs the post-sync steps deferred in
            // onActivityResult.
            if(!isSend) {
                infoDialogWithMessageId(R.string.message_kilometers_start_faild);
            }else{
                App.setSendStartKm(false);
                App.setSendStartKmDay();
                checkApplicationStateAfterLogin();
            }
        }

    }

    /**
     * Outside development builds this does nothing; there it opens FormActivity with project id
     * -1.
     */
    protected void onAboutLongPress() {
        if (!EnvParams.IS_DEV) {
            return;
        }
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("extra_id_project", -1);
        startActivity(intent);
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        // Handles only install-status intents from the session committed in loadNewAppVersion, and
        // only on SDK 29 or later.
        if (Build.VERSION.SDK_INT >= ANDROID_VERSION_NEEDED_PACKAGE_INSTALLER
                && PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(confirmIntent);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    // Every failure status gets one toast with the numeric status and the
                    // installer's message.
                    Toast.makeText(this, "Install failed! " + status + ", " + message,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "Unrecognized status received from installer: " + status,
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen unless time reporting is on and the work state is neither
        // WORK_END nor NONE; then the time report dialog is shown instead.
        boolean skipSuper = true;
        if (App.hasTimeReporting()) {
            TimeReport lastSentReport = App.getCurrentWorkState();
            if (lastSentReport != TimeReport.WORK_END && lastSentReport != TimeReport.NONE) {
                skipSuper = false;
                showTimeReportDialog();
            }
        }

        if (skipSuper) {
            super.onBackPressed();
        }
    }
}
