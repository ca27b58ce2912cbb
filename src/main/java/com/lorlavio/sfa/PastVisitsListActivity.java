/*
 * Shows the visits already recorded, either for the currently selected project or, when the
 * launching intent carries the all_projects flag, for every project. onResume fills the sent and
 * not-sent counters and the document/order summary from DBAdapter, then rebuilds the list from a
 * fresh cursor kept in mCursor, which is closed when it is replaced and in onDestroy. A tap
 * re-reads the project of the tapped row, makes it the selected project and localization, and
 * opens VisitActivity with the location and report ids; a long tap opens the localization info
 * dialog. MainAdapter formats each row's address, colours the row by validation and sending
 * status, and shows document, order and work-time markers.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;

/**
 *
 * Aktywnosc wyswietlajaca liste wczesniejszych odwiedzonych lokalizacji w projekcie
 *
 *
 */
public class PastVisitsListActivity extends CompanionActivity {

    /**
     * Shared database access taken from the App singleton in onCreate; every count and cursor on
     * this screen comes through it.
     */
    private DBAdapter mDb;
    private Resources mRes;
    private ListView mListView;
    /**
     * Cursor currently backing the list adapter; this activity owns it and closes it before a new
     * one replaces it and in onDestroy.
     */
    private Cursor mCursor;
    /**
     * Read once from the all_projects intent extra. It chooses between per-project and all-project
     * queries and counters, and decides whether rows show a project name or a work time.
     */
    private boolean mAllProjects;

    private TextView mPastVisitsTVSentReportsNo;
    private TextView mPastVisitsTVNotSentReportsNo;
    private LinearLayout mPastVisitsLLDocOrder;
    private TextView mPastVisitsTVDocReportsNo;
    private TextView mPastVisitsTVOrderReportsNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.registerExceptionHandler(this);

        mRes = getResources();

        // A missing extra defaults to false, so the screen shows only the selected project.
        mAllProjects = getIntent().getBooleanExtra("all_projects", false);

        mDb = App.getInstance().getDb();

        ((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.past_visits);

        // These counter views are cached because onResume rewrites them each time the screen comes
        // back.
        mPastVisitsTVSentReportsNo = (TextView) findViewById(R.id.mPastVisitsTVSentReportsNo);
        mPastVisitsTVNotSentReportsNo = (TextView) findViewById(R.id.mPastVisitsTVNotSentReportsNo);
        mPastVisitsLLDocOrder =(LinearLayout) findViewById(R.id.mPastVisitsLLDocOrder);
        mPastVisitsTVDocReportsNo = (TextView) findViewById(R.id.mPastVisitsTVDocReportsNo);
        mPastVisitsTVOrderReportsNo = (TextView) findViewById(R.id.mPastVisitsTVOrderReportsNo);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_past_visits;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two counts are kept in locals so that one check below can hide the document/order
        // summary when both are zero.
        int docReports = 0;
        int orderReports = 0;
        if (mAllProjects) {
            mPastVisitsTVSentReportsNo.setText("" + mDb.getNumberOfSentReportsAll());
            // In all-project mode "not sent" is the sum of two separate counts: reports saved but
            // not sent and reports that failed to send. For example, 3 saved plus 2 failed shows
            // 5.
            mPastVisitsTVNotSentReportsNo.setText("" + (mDb.getNumberOfDoneReportsAll() +
                    mDb.getNumberOfErrorSendingReportsAll()));
            // Null as the project id asks for the count across all projects.
            docReports = mDb.getNumberOfReportsWithDoc(null);
            orderReports = mDb.getNumberOfReportsWithOrder(null);
        } else {
            mPastVisitsTVSentReportsNo.setText("" + mDb.getNumberOfSentReports(App.getSelectedProjectId()));
            mPastVisitsTVNotSentReportsNo.setText("" + (mDb.getNumberOfNotSentReports(App.getSelectedProjectId())));
            docReports = mDb.getNumberOfReportsWithDoc(App.getSelectedProjectId());
            orderReports = mDb.getNumberOfReportsWithOrder(App.getSelectedProjectId());
        }
        // The summary is hidden only when neither count is positive. If either is positive, both
        // numbers are shown, so the other may read 0.
        if (docReports <= 0 && orderReports <= 0) {
            mPastVisitsLLDocOrder.setVisibility(View.GONE);
        } else {
            mPastVisitsLLDocOrder.setVisibility(View.VISIBLE);
            mPastVisitsTVDocReportsNo.setText("" + docReports);
            mPastVisitsTVOrderReportsNo.setText("" + orderReports);
        }
        // The listeners and adapter are set up in onResume rather than onCreate, so the counts and
        // list reflect visits changed while another screen was open.
        mListView = (ListView) findViewById(R.id.pastVisitsList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                int projectId = getProjectFromPosition(position);
                // A project id of 0 means the row could not be read. The error dialog finishes the
                // screen, and the visit is not opened.
                if (projectId > 0) {
                    App.setSelectedProject(projectId);
                } else {
                    dataError("nie mozna pobrac projektu z listy!");
                    return;
                }
                // The id is read back from App after being set, so the localization is registered
                // under whatever App now holds as the selected project.
                projectId = App.getSelectedProjectId();
                // A cursor adapter's row id is the cursor's _id column. It is used here as the
                // localization id and narrowed to int.
                int locId = (int)id;
                App.setLocalizationId(projectId, locId);

                // The item at a position is the adapter's cursor moved to that row, so the report
                // id comes from the same row that was tapped.
                Cursor c = (Cursor)mListView.getItemAtPosition(position);
                // id raportu, dla lokalizacji
                int reportId = c.getInt(c.getColumnIndex("id_report"));

                // VisitActivity gets both ids so it can open this particular report for the
                // location.
                Intent intent = new Intent(PastVisitsListActivity.this, VisitActivity.class);
                intent.putExtra("loc_id", locId);
                intent.putExtra("report_id", reportId);
                startActivity(intent);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(PastVisitsListActivity.this, LocalizationInfoDialogActivity.class);
                // A long tap only shows the location details and changes neither the selected
                // project nor the localization. Returning true keeps the ordinary click from
                // firing as well.
                intent.putExtra(LocalizationInfoDialogActivity.LOC_ID, (int)id);
                startActivity(intent);
                return true;
            }
        });
        // Each branch replaces mCursor and closes the previous cursor itself.
        if (mAllProjects) {
            populateListViewWithAllProjects();
        } else {
            populateListView();
        }
    }

    @Override
    public void onDestroy() {
        // This closes the cursor still held by the adapter; nulling the field stops any later use.
        if (mCursor != null)
            mCursor.close();
        mCursor = null;
        super.onDestroy();
    }

    /**
     * Finds the project of a list row by running the same query as the list on a new cursor and
     * moving it to the given position. It returns 0 when that row can't be reached, which the
     * click handler treats as an error. The result matches the tapped row only while the query
     * returns rows in the same order as when the list was filled. The temporary cursor is closed
     * before returning.
     */
    private int getProjectFromPosition(int position) {
        Cursor cursor;
        int projectId = 0;
        if (mAllProjects) {
            cursor = mDb.getPastVisitsAllProjectsCursor();
            if (position >= 0 && position <= cursor.getCount()) {
                if (cursor.moveToPosition(position)) {
                    projectId = cursor.getInt(cursor.getColumnIndex("proj_id"));
                }
            }
        } else {
            cursor = mDb.getPastVisitsCursor(App.getSelectedProjectId());
            if (position >= 0 && position <= cursor.getCount()) {
                if (cursor.moveToPosition(position)) {
                    projectId = cursor.getInt(cursor.getColumnIndex("proj_id"));
                }
            }
        }
        cursor.close();

        return projectId;
    }

    private void populateListView() {
        // The old cursor is closed before the new one is assigned; otherwise it would be left open
        // each time onResume runs again.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mDb.getPastVisitsCursor(App.getSelectedProjectId());
        // A final argument of false hides the project-name view in every row and never reads a
        // project column.
        @SuppressWarnings("deprecation")
        MainAdapter mainAdapter = new MainAdapter(this,
            R.layout.list_item_past_visits,
            mCursor,
            false, // auto requery
            false);
        mListView.setAdapter(mainAdapter);

    }

    private void populateListViewWithAllProjects() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mDb.getPastVisitsAllProjectsCursor();
        // A final argument of true makes each row show the project name read from the project
        // column.
        @SuppressWarnings("deprecation")
        MainAdapter mainAdapter = new MainAdapter(this,
            R.layout.list_item_past_visits,
            mCursor,
            false, // auto requery
            true);
        mListView.setAdapter(mainAdapter);
    }

    /**
     * Logs a non-empty message with a prefix naming this screen, then shows a dialog that can't be
     * cancelled. Its only button closes the activity, so the user can't go on from a list whose
     * rows don't resolve.
     */
    private void dataError(String err) {
        if (err != null && err.length() > 0) {
            mDb.logErr("Okno wizyty odbyte: " + err);
        }
        new AlertDialog.Builder(PastVisitsListActivity.this)
                .setCancelable(false)
                .setMessage(mRes.getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PastVisitsListActivity.this.finish(); // wyjdz z ekranu
                    }
                })
                .create()
                .show();
    }

    /**
     *
     * Adapter listy
     *
     */
    private class MainAdapter extends ResourceCursorAdapter {

        /**
         * The layout id is kept for newView, which inflates it itself instead of relying on the
         * superclass.
         */
        private final int mLayout;
        private final boolean mWithProject;

        /**
         * Column indexes are looked up once from the constructor's cursor. Every cursor later
         * passed to bindView must have the same column layout.
         */
        private final int mColumnIndexLocation;
        private final int mColumnIndexTown;
        private final int mColumnIndexStreet;
        private final int mColumnIndexStreetNo;
        private final int mColumnIndexFlatNo;
        private final int mColumnIndexStatus;
        private final int mColumnIndexValidated;
        private final int mColumnIndexHasDoc;
        private final int mColumnIndexHasOrder;

        private final int mColumnIndexStartDate;
        private final int mColumnIndexEditDate;

        /**
         * Row background colours are resolved once per adapter instead of on every bind.
         */
        private final int mColorNotSent;
        private final int mColorSent;
        private final int mColorNoCorrect;
        private final int mColorSendingProblem;
        // czy wizyta skorygowana
        private final int mColorNotValidated;

        /**
         * Assigned only when withProject is true; otherwise it stays 0 and bindView never reads
         * it.
         */
        private int mColumnIndexProjectName;

        public MainAdapter(Context context, int layout, Cursor c, boolean autoRequery, boolean withProject) {
            super(context, layout, c, autoRequery);
            mWithProject = withProject;
            mLayout = layout;
            mColumnIndexLocation = c.getColumnIndex("location");
            mColumnIndexTown = c.getColumnIndex("town");
            mColumnIndexStreet = c.getColumnIndex("street");
            mColumnIndexStreetNo = c.getColumnIndex("street_no");
            mColumnIndexFlatNo = c.getColumnIndex("flat_no");
            mColumnIndexStatus = c.getColumnIndex("status");
            mColumnIndexValidated = c.getColumnIndex("validated");
            mColumnIndexHasDoc = c.getColumnIndex("has_doc");
            mColumnIndexHasOrder = c.getColumnIndex("has_order");

            mColumnIndexStartDate = c.getColumnIndex("start_date");
            mColumnIndexEditDate = c.getColumnIndex("edit_date");

            if (withProject) {
                mColumnIndexProjectName = c.getColumnIndex("project");
            }
            mColorNotSent = context.getResources().getColor(R.color.color_past_visits_list_background);
            mColorSent = context.getResources().getColor(R.color.color_past_visits_list_background_sent);
            mColorSendingProblem = context.getResources().getColor(R.color.color_past_visits_list_background_problem);
            mColorNotValidated = context.getResources().getColor(R.color.color_past_visits_list_background_not_validated);
            mColorNoCorrect = context.getResources().getColor(R.color.color_header_bar_background_dev);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The project-name view is hidden once at inflation when it is not needed, because
            // bindView leaves it alone in that mode.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(mLayout, parent, false);

            if (!mWithProject) {
                TextView projectName = (TextView) view.findViewById(R.id.visitListItemTVProjName);
                projectName.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvLocation = (TextView) view.findViewById(R.id.visitListItemTVLocName);
            TextView tvLocAddr = (TextView) view.findViewById(R.id.visitListItemTVLocAddr);
            LinearLayout llSideInfo = (LinearLayout) view.findViewById(R.id.visitListItemLLSideInfo);
            TextView tvDoc = (TextView) view.findViewById(R.id.visitListItemTVDoc);
            TextView tvOrder = (TextView) view.findViewById(R.id.visitListItemTVOrder);
            TextView tvTime = (TextView) view.findViewById(R.id.visitListItemTVTime);

            // The address takes the form "town, street number m.flat", with each number added only
            // when it is positive; without a street only the town is shown. For example, town
            // Lodz, street Piotrkowska, number 5 and flat 0 gives "Lodz, Piotrkowska 5".
            StringBuilder sb = new StringBuilder();

            String town = "";
            String street = "";
            int streetNo = 0;
            int flatNo = 0;
            town = cursor.getString(mColumnIndexTown);

            street = cursor.getString(mColumnIndexStreet);
            if (street != null && street.length() > 0) {
                sb.append(town).append(", ").append(street); // adres

                streetNo = cursor.getInt(mColumnIndexStreetNo);
                if (streetNo > 0) {
                    sb.append(" " + streetNo); // nr_domu
                }
                flatNo = cursor.getInt(mColumnIndexFlatNo);
                if (flatNo > 0) {
                    sb.append(" m.").append(flatNo); // nr_lokalu
                }

            } else {
                sb.append(town); // miasto
            }

            tvLocation.setText(cursor.getString(mColumnIndexLocation));
            tvLocAddr.setText(sb.toString());

            if (mWithProject) {
                TextView projectName = (TextView) view.findViewById(R.id.visitListItemTVProjName);
                projectName.setText(cursor.getString(mColumnIndexProjectName));
            }

            // Colour precedence: an unvalidated row (validated 0) takes its colour whatever its
            // status. After that, STATUS_DONE marks saved but unsent, STATUS_PROBLEM_SENDING marks
            // a failed send, and every other status gets the sent colour.
            int status = cursor.getInt(mColumnIndexStatus);
            int validated = cursor.getInt(mColumnIndexValidated);

            if (validated == 0) {
                // niezatwierdzona
                view.setBackgroundColor(mColorNotValidated);
            } else if (status == VisitReport.STATUS_DONE) {
                // kolor zapisana a niewyslana
                view.setBackgroundColor(mColorNotSent);
            } else if (status == VisitReport.STATUS_PROBLEM_SENDING) {
                // kolor z problemem wysylania
                view.setBackgroundColor(mColorSendingProblem);
            } else {
                // kolor wysylana lub wyslana
                view.setBackgroundColor(mColorSent);
            }

            // Only the value 1 counts as present; any other value is treated as absent.
            int has_doc = cursor.getInt(mColumnIndexHasDoc);
            boolean _has_doc = false;
            if (has_doc == 1) _has_doc = true;
            int has_order = cursor.getInt(mColumnIndexHasOrder);
            boolean _has_order = false;
            if (has_order == 1) _has_order = true;

            if (!_has_doc && !_has_order) {
                // nie ma dokumentu, zamowienia - ukryj sekcje doc / order
                llSideInfo.setVisibility(View.GONE);
            } else {
                // When at least one marker applies, the section is shown with only the matching
                // markers visible, so a recycled row doesn't keep a marker from an earlier
                // binding.
                llSideInfo.setVisibility(View.VISIBLE);
                if (_has_doc) {
                    tvDoc.setVisibility(View.VISIBLE);
                } else {
                    tvDoc.setVisibility(View.GONE);
                }
                if (_has_order) {
                    tvOrder.setVisibility(View.VISIBLE);
                } else {
                    tvOrder.setVisibility(View.GONE);
                }
            }
            // The time is hidden by default so a recycled row never keeps a duration from an
            // earlier binding.
            tvTime.setVisibility(View.GONE);
            // This reads the activity's mode flag. Work time appears only in single-project mode
            // and only when the selected project's options turn it on.
            if (!mAllProjects) {
                // pokaz lokalnie czas wizyty
                if (App.getSelectedProject().options.showProjectReportWorkTime) {
                    tvTime.setVisibility(View.VISIBLE);
                    long startDate = cursor.getLong(mColumnIndexStartDate);
                    long editDate = cursor.getLong(mColumnIndexEditDate);
                    // The duration is the edit timestamp minus the start timestamp, in the
                    // milliseconds that formatTime expects.
                    long time = editDate - startDate;
                    String _time = formatTime(time);
                    tvTime.setText("" + _time);
                }
            }
        }
    }

    /**
     * Formats milliseconds as hours:minutes and drops the seconds; hours are not capped at 24. For
     * example, 5,400,000 ms gives 5,400,000 / 3,600,000 = 1 hour and 1,800,000 / 60,000 = 30
     * minutes, so "01:30".
     */
    public final String formatTime(long time) {
        return String.format("%02d:%02d", time / (1000 * 60 * 60), (time % (1000 * 60 * 60)) / (1000 * 60));
    }
}
