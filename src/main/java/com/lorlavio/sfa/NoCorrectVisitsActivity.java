/*
 * Lists visit reports that still need correcting, either across all projects or for the single
 * project selected in App, and opens a chosen one for correction in VisitActivity. onCreate wires
 * the search field, the project spinner and the list, then activateScreenDisplayData loads the
 * first list and fills the spinner. Spinner position 0 is a synthetic "all" entry, and position
 * i+1 maps to project index i. The mAllProjects flag is set by the spinner and by the
 * single-project check, and it decides which populate method runs and which row layout
 * VisitsAdapter uses. Each populate method closes the previous cursor held in mCursorVisits before
 * replacing it with a fresh DBAdapter query.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;

import java.util.Calendar;

/**
 * The state this screen reads and writes (selected project, location id and report id) is held in
 * App rather than in this activity.
 */
public class NoCorrectVisitsActivity extends CompanionActivity {

	private DBAdapter mDb;
	private Resources mRes;

	/**
	 * Last spinner position the listener saw. It starts at 0, the "all" entry, so an initial
	 * selection of 0 does not trigger a reload.
	 */
	private int mProjSpinnerPreviousPos;
	private Spinner mProjectSelSpinner;
	private ArrayAdapter<Project> mProjectsAdapter;
	private EditText mMainETSearch;
	private ImageView mMainClearImg;
	private ImageView mMainSearchImg;
	/**
	 * Cursor currently backing the list. This activity owns it, closing it before each replacement
	 * and in onDestroy.
	 */
	private Cursor mCursorVisits;
	private ListView mListViewVisits;

	private LinearLayout mMainProjSelectBar;
	private TextView mMainProjSelectBarTVProject;
	private LinearLayout mMainLLSearch;
	private TextView mMainListAreaTVPlannedVisits;
	/**
	 * True while rows from every project are listed. Only then does a row click resolve the
	 * project from the row's proj_id column.
	 */
	private boolean mAllProjects = true;


	/**
	 * Request code passed to startActivityForResult when a row is opened in VisitActivity.
	 */
	public final static int REQUEST_CODE_VISIT = 2;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mRes = getResources();

		mMainListAreaTVPlannedVisits = (TextView) findViewById(R.id.mainListAreaTVPlannedVisits);
		mListViewVisits = (ListView) findViewById(R.id.mainListViewPlannedVisits);
		// set header background
		RelativeLayout mainHeader = (RelativeLayout) findViewById(R.id.mainHeader);
		mainHeader.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));
		mDb = App.getInstance().getDb();

		TextView headerBarTVScreenName = (TextView) findViewById(R.id.headerBarTVScreenName);
		headerBarTVScreenName.setText(R.string.visits_to_correct_no_colon);

		// With exactly one project there is nothing to choose, so it is selected up front and the
		// single-project queries are used. setProjectsSpinner then selects position 1.
		if ((App.getProjects().length == 1)) {
			App.setSelectedProjectIndex(0);
			mAllProjects = false;
		}

		// search field
		mMainLLSearch = (LinearLayout) findViewById(R.id.mainLLSearch);
		mMainETSearch = (EditText) findViewById(R.id.mainETSearch);
		mMainETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// hide keyboard if search button pressed
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hardware keys deliver both a down and an up event, so ignoring everything but
				// ACTION_DOWN keeps one key press from running the search twice. A null event
				// comes from the soft keyboard's action button.
				if (((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))) {
					return false;
				}

				// Enter on a hardware keyboard reports IME_ACTION_UNSPECIFIED, so it is treated
				// the same as the Go action.
				if ((actionId == EditorInfo.IME_ACTION_GO) ||
					(actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
					NoCorrectVisitsActivity.this.onSearchClicked(null);
					return true;
				}
				return false;
			}
		});
		mMainSearchImg = (ImageView) findViewById(R.id.mainIMGSearch);
		mMainClearImg = (ImageView) findViewById(R.id.mainIMGClear);

		mMainProjSelectBar = (LinearLayout) findViewById(R.id.mainProjSelectBar);
		mMainProjSelectBarTVProject = (TextView) findViewById(R.id.mainProjSelectBarTVProject);
		mProjectSelSpinner = (Spinner) findViewById(R.id.mainProjSelectBarSPSelectProject);
		AdapterView.OnItemSelectedListener projSelectSpinnerListener = new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> spinner, View v, int pos, long id) {

				// Reacts only to a real change of position. Example: with three projects, choosing
				// position 2 sets project index 1 and reloads the list, while picking position 2
				// again does nothing.
				if (pos != mProjSpinnerPreviousPos) {
					// all selected
					if (pos == 0) {
						// signal to indicate that all projects selected
						mAllProjects = true;
						setScreenProjectRelatedViews();
					}
					// concrete project selected
					else {
						// signal to indicate that not all projects selected
						mAllProjects = false;
						// The position is offset by one because position 0 is the "all" entry
						// built in setProjectsSpinner.
						App.setSelectedProjectIndex(pos - 1);
						setScreenProjectRelatedViews();
					}
				}
				// remember current selection
				mProjSpinnerPreviousPos = pos;

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				//nop
			}
		};
		mProjectSelSpinner.setOnItemSelectedListener(projSelectSpinnerListener);

		mListViewVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos, long id) {

				// In the all-projects list the row's project must become the selected project
				// first, because the logging and setLocalizationId calls below read
				// App.getSelectedProjectId.
				if (mAllProjects) {
					Cursor cursor = (Cursor) mListViewVisits.getItemAtPosition(pos);
					int colIdxProjId = cursor.getColumnIndex("proj_id");
					int projId = cursor.getInt(colIdxProjId);
					// A proj_id of 0 or less means no project can be resolved for the row. The
					// error dialog closes the activity, and the visit is not opened.
					if (projId > 0) {
						App.setSelectedProject(projId);
					}
					else {
						dataError("nie mozna pobrac projektu z listy!");
						return;
					}
				}
				// Reads the row cursor again because the one above exists only in the all-projects
				// branch.
				Cursor cursor = (Cursor) mListViewVisits.getItemAtPosition(pos);
				int colIdxReportId = cursor.getColumnIndex("id_report");
				int reportId = cursor.getInt(colIdxReportId);

				// The id argument is the row's _id column, which CursorAdapter reports as the item
				// id. Here it is used as the location id.
				mDb.log(LogEntry.TYPE_PLANNED_VISIT, "p." + App.getSelectedProjectId() + ", " + "l." + (int) id);

				// The row's context travels twice: as intent extras and as App state. onResume
				// resets the report id to 0 when the user comes back.
				Intent i = new Intent(NoCorrectVisitsActivity.this, VisitActivity.class);
				i.putExtra("loc_id", (int) id);
				i.putExtra("report_id", reportId);
				i.putExtra("report_to_correct", true);
				// set selected location
				App.setLocalizationId(App.getSelectedProjectId(), (int) id);
				// set selected report
				App.setReportId(reportId);
				startActivityForResult(i, REQUEST_CODE_VISIT);

			}
		});
		// A long press only shows location details and does not change the selected project, so it
		// behaves the same in both list modes.
		mListViewVisits.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long locId) {
				Intent i = new Intent(NoCorrectVisitsActivity.this, LocalizationInfoDialogActivity.class);
				i.putExtra(LocalizationInfoDialogActivity.LOC_ID, (int)locId);
				startActivity(i);
				return true;
			}
		});

		// active or deactive whole screen
		activateScreenDisplayData(true);
	}


	// set up search field, list and projects spinner
	private void activateScreenDisplayData(boolean activate) {

		// With an empty project array the search field and the list are left untouched, but the
		// spinner is still shown holding only the "all" entry.
		if (App.getProjects() != null) {

			if (App.getProjects().length > 0) {

				if (activate) {
					// clear search
					mMainETSearch.setText("");
					// activate
					mMainETSearch.setEnabled(true);
					mMainETSearch.setFocusable(true);
					mMainETSearch.setFocusableInTouchMode(true);
					// show search button
					mMainETSearch.setVisibility(View.VISIBLE);
					mMainSearchImg.setVisibility(View.VISIBLE);
					mMainClearImg.setVisibility(View.GONE);
				}

				// Loads the list according to mAllProjects and the current search text, which was
				// just cleared when activate is true.
				setScreenProjectRelatedViews();

				mMainListAreaTVPlannedVisits.setTextColor(mRes.getColor(R.color.color_main_list_group_text));
				mListViewVisits.setEnabled(true);
			}


			if (activate) {
				mMainProjSelectBarTVProject.setVisibility(View.VISIBLE);
				mProjectSelSpinner.setVisibility(View.VISIBLE);

				setProjectsSpinner();
				// The spinner is usable only with more than one project. With one project it stays
				// fixed on that project.
				mProjectSelSpinner.setEnabled((App.getProjects().length > 1)? true : false);
			}
		}

	}


	// set projects in spinner
	private void setProjectsSpinner() {
		// Builds the spinner entries: first the "all" placeholder (a Project with id 0 and the
		// localized "all" name), then App's projects in order, so project index i sits at position
		// i+1. ArrayAdapter shows each entry through its toString.
		Project[] selectedProj = App.getProjects();

		// add one more place for all projects option
		Project[] selProjWithAll = new Project[selectedProj.length + 1];
		Project every = new Project(0, mRes.getString(R.string.all), 0, null, null);
		selProjWithAll[0] = every;
		for (int i = 0; i < selectedProj.length; i++) {
			selProjWithAll[i + 1] = selectedProj[i];
		}

		// second parameter refers to default body of each element
		mProjectsAdapter = new ArrayAdapter<Project>(this, android.R.layout.simple_spinner_item, selProjWithAll);
		// Specify the layout to use when the list of choices appears
		mProjectsAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
		// Apply the adapter to the spinner
		mProjectSelSpinner.setAdapter(mProjectsAdapter);
		// notify adapter about changes in data
		mProjectsAdapter.notifyDataSetChanged();

		// if multiple projects display all first otherwise display that only one project
		if (mAllProjects) {
			// if all projects
			mProjectSelSpinner.setSelection(0, true);
		}
		else {
			// Example: selected project index 0 maps to position 1. Selecting a position other
			// than the remembered one makes the listener reload the list.
			mProjectSelSpinner.setSelection(App.getSelectedProjectIndex() + 1, true);
		}
	}




	@Override
	public void onDestroy() {
		// Closes the last cursor handed to the list. The populate methods have already closed the
		// earlier ones.
		if (mCursorVisits != null) {
			mCursorVisits.close();
		}
		mCursorVisits = null;
		super.onDestroy();
	}



	// search planned visits
	public void onSearchClicked(View v) {
		// An empty field does nothing, so the list keeps its current rows.
		if ((mMainETSearch.getText().toString().length() > 0)) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mMainETSearch.getWindowToken(), 0);
			// switch on clear search button
			mMainSearchImg.setVisibility(View.GONE);
			mMainClearImg.setVisibility(View.VISIBLE);
			// all projects
			if (mAllProjects) {
				populateListViewWithAllProjects(mMainETSearch.getText().toString());
			}
			// just one project
			else {
				populateListView(mMainETSearch.getText().toString());
			}
			// deactive edit text
			mMainETSearch.setEnabled(false);
			// The field stays locked while a phrase is applied. The clear icon, which replaced the
			// search icon, is the way back through onClearClicked.
			mMainETSearch.setFocusable(false);
			mMainETSearch.setFocusableInTouchMode(false);
		}
	}


	// clear search
	public void onClearClicked(View v) {

		// Reloads the unfiltered list for the current mode before resetting the field and swapping
		// the icons back.
		if (mAllProjects) {
			populateListViewWithAllProjects();
		}
		else {
			populateListView();
		}

		mMainETSearch.setText(null);
		// activate
		mMainETSearch.setEnabled(true);
		mMainETSearch.setFocusable(true);
		mMainETSearch.setFocusableInTouchMode(true);
		// switch on search button
		mMainSearchImg.setVisibility(View.VISIBLE);
		mMainClearImg.setVisibility(View.GONE);
	}




	/**
	 * Chooses between the all-projects and the single-project queries, each with or without the
	 * phrase in the search field. The all-projects path needs both the flag and more than one
	 * project, so with a single project its list is shown even if mAllProjects is still true.
	 */
	private void setScreenProjectRelatedViews() {

		// populate plan list view
		// all projects?
		if ((mAllProjects) && (App.getProjects().length > 1)) {
			// clear search
			if ((mMainETSearch.getText().toString() == null) || (mMainETSearch.getText().toString().length() < 1)) {
				populateListViewWithAllProjects();
			}
			// populate with searched phrase
			else {
				populateListViewWithAllProjects(mMainETSearch.getText().toString());
			}
		}
		// just one project
		else {
			// Relies on App having a selected project. On this path it is the one chosen in the
			// spinner or set in onCreate.
			ProjectOptions projOpt = App.getSelectedProject().options;

			// clear search
			if ((mMainETSearch.getText().toString() == null) || (mMainETSearch.getText().toString().length() < 1)) {
				populateListView();
			}
			else {
				populateListView(mMainETSearch.getText().toString());
			}
		}
	}



	private void populateListView() {

		// The old cursor is closed before the query so each cursor is released exactly when its
		// replacement is created. The new adapter takes the new cursor.
		if (mCursorVisits != null) {
			mCursorVisits.close();
		}

		// get report ids which were not corrected for selected project
		mCursorVisits = mDb.getNoCorrectReportsCursor(App.getSelectedProjectId());
		// autoRequery and withProject are both false, so rows use the layout without a project
		// name view.
		VisitsAdapter listAdapter = new VisitsAdapter(NoCorrectVisitsActivity.this, R.layout.list_item_main_today_visits, mCursorVisits, false, false);
		mListViewVisits.setAdapter(listAdapter);
	}



	private void populateListViewWithAllProjects() {

		if (mCursorVisits != null) {
			mCursorVisits.close();
		}

		// get report ids which were not corrected form all projects
		mCursorVisits = mDb.getNoCorrectReportsAllProjectsCursor();

		// The _w_proj layout is paired with withProject true, so bindView fills the project name
		// view.
		VisitsAdapter listAdapter = new VisitsAdapter(NoCorrectVisitsActivity.this, R.layout.list_item_main_today_visits_w_proj, mCursorVisits, false, true);
		mListViewVisits.setAdapter(listAdapter);
	}



	private void populateListView(String searchedPhrase) {

		if (mCursorVisits != null) {
			mCursorVisits.close();
		}

		// get report ids which were not corrected for selected project
		mCursorVisits = mDb.getNoCorrectReportsCursor(Integer.valueOf(App.getSelectedProjectId()), searchedPhrase);
		VisitsAdapter listAdapter = new VisitsAdapter(NoCorrectVisitsActivity.this, R.layout.list_item_main_today_visits, mCursorVisits, false, false);
		mListViewVisits.setAdapter(listAdapter);
	}



	private void populateListViewWithAllProjects(String searchedPhrase) {

		if (mCursorVisits != null) {
			mCursorVisits.close();
		}

		// get report ids which were not corrected for any project
		mCursorVisits = mDb.getNoCorrectReportsCursor(null, searchedPhrase);
		VisitsAdapter listAdapter = new VisitsAdapter(NoCorrectVisitsActivity.this, R.layout.list_item_main_today_visits_w_proj, mCursorVisits, false, true);
		mListViewVisits.setAdapter(listAdapter);
	}



	// show dialog with contact to admin
	private void dataError(String logMsg) {
		// log message
		if ((logMsg != null) && (logMsg.length() > 0)) {
			// The message is logged only when one is given. The dialog is shown either way.
			mDb.logErr("Strona glowna: " + logMsg);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so Back does not dismiss it. OK dismisses it and
		// finishes this activity.
		dialogBuilder.setCancelable(false).setMessage(mRes.getString(R.string.data_error_contact_admin))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	  			@Override
	  			public void onClick(DialogInterface dialog, int id) {
	  				dialog.dismiss();
	  				NoCorrectVisitsActivity.this.finish();
	  			}
			  });

		AlertDialog noProjectsDialog = dialogBuilder.create();
    	// show confirmation dialog
    	noProjectsDialog.show();
	}



	@Override
	protected void onResume() {
		// Runs on the first show and on every return, including from VisitActivity, so a report id
		// set by a row click does not outlive that visit.
		super.onResume();
		// clear report id
		App.setReportId(0);
	}



	//*****************************************************************************************************************
	//
	//                 VISITS ADAPTER
	//
	//*****************************************************************************************************************

	private class VisitsAdapter extends ResourceCursorAdapter {
		/** Index of the cell with project name */
		private int mColumnIndexProjectName;
		/**
		 * Column indexes are looked up once from the constructor's cursor. Each populate method
		 * builds a new adapter around its own cursor, so the indexes match the rows being bound.
		 * The project name index stays 0 unless withProject is set, and it is only read then.
		 */
		private final int mColumnIndexLocation;
		private final int mColumnIndexTown;
		private final int mColumnIndexStreet;
		private final int mColumnIndexStreetNo;
		private final int mColumnIndexFlatNo;
		private final int mColumnIndexNote;
		private final int mColumnIndexDate;

		private final boolean mWithProject;
		/**
		 * Row layout resource, inflated by newView for each new row.
		 */
		private final int mLayout;

		public VisitsAdapter(Context context, int layout, Cursor cursor, boolean autoRequery, boolean withProject) {
			super(context, layout, cursor, autoRequery);
			mWithProject = withProject;
			mLayout = layout;
			mColumnIndexLocation = cursor.getColumnIndex("location");
			mColumnIndexTown = cursor.getColumnIndex("town");
			mColumnIndexStreet = cursor.getColumnIndex("street");
			mColumnIndexStreetNo = cursor.getColumnIndex("street_no");
			mColumnIndexFlatNo = cursor.getColumnIndex("flat_no");
			mColumnIndexNote = cursor.getColumnIndex("note");
			mColumnIndexDate = cursor.getColumnIndex("date");
			// get colindexproject for all projects option
			if (withProject) {
				mColumnIndexProjectName = cursor.getColumnIndex("project");
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvLocationName = (TextView) view.findViewById(R.id.visitListItemTVLocName);
			TextView tvLocationAddress = (TextView) view.findViewById(R.id.visitListItemTVLocAddr);
			TextView tvLabel = (TextView) view.findViewById(R.id.visitListItemTVLabel);

			int streetNo = 0;
			String streetStr;
			String flatNo;
			StringBuilder name = new StringBuilder();

			// The address is the town, then ", street" only when a street is present. The street
			// and flat numbers are added only after a street. Example: town "Town", street "Main",
			// street_no 12 and flat_no "/3" give "Town, Main 12/3". A street_no of 0 is dropped.
			name.append(cursor.getString(mColumnIndexTown)); // town
			streetStr = cursor.getString(mColumnIndexStreet); // street
			if ((streetStr != null) && (streetStr.length() > 0)) {
				name.append(", " + streetStr);
				streetNo = cursor.getInt(mColumnIndexStreetNo); // street no
				if (streetNo > 0) {
					name.append(" " + streetNo);
				}
				flatNo = cursor.getString(mColumnIndexFlatNo); // flat no
				if ((flatNo != null) && (flatNo.length() > 0)) {
					name.append(flatNo);
				}
			}

			tvLocationName.setText(cursor.getString(mColumnIndexLocation));
			tvLocationAddress.setText(name.toString());

			// The date column holds epoch milliseconds, shown as day.month in the device's default
			// time zone. Calendar.MONTH is zero-based, hence the +1. Example: a date on 5 March
			// with note "Visit" gives "Visit, 05.03".
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cursor.getLong(mColumnIndexDate));
			tvLabel.setText(cursor.getString(mColumnIndexNote) + ", " + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "." + String.format("%02d", cal.get(Calendar.MONTH) + 1));

			// all projects option?
			if (mWithProject) {

				// This view exists only in the _w_proj layout, which is why it is looked up only
				// when mWithProject is set.
				TextView projectName = (TextView) view.findViewById(R.id.visitListItemTVProjName);
				projectName.setText(cursor.getString(mColumnIndexProjectName));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView attaches the row itself, and bindView
			// fills it afterwards.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(mLayout, parent, false);
			return view;
		}

	}


	@Override
	public int getContentView() {
		// Layout resource for this screen, returned through CompanionActivity's getContentView
		// override.
		return R.layout.activity_no_correct_visits;
	}

}
