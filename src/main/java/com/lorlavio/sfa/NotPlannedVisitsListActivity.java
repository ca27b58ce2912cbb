/*
 * Shows a filterable, sortable list of locations read from a database cursor, and starts a visit
 * for the one the user picks. populateListView is the single rebuild path. It hides the keyboard,
 * reads the name, town and tax-number fields, works out an optional midnight timestamp, closes the
 * previous cursor and opens one of three query variants. It then binds a fresh MainAdapter and
 * rewrites the header title with the row count. The sort handlers and the filter, clear and editor
 * actions all end in that rebuild. The six sort flags are left with exactly one set after any sort
 * handler runs.
 */
package com.lorlavio.sfa;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.LogEntry;

import java.util.Date;

public class NotPlannedVisitsListActivity extends CompanionActivity {

	/**
	 * Binds one cursor row to a list item. Column indices are looked up once, from the cursor
	 * given to the constructor. This holds because populateListView builds a new adapter for every
	 * new cursor.
	 */
	private class MainAdapter extends ResourceCursorAdapter {

		private final int mLayout;
		private final int mColumnIndexLocation;
		private final int mColumnIndexTown;
		private final int mColumnIndexStreet;
		private final int mColumnIndexIdNetwork;
		private final int mColumnIndexNetwork;

		public MainAdapter(Context context, int layout, Cursor c,
				boolean autoRequery) {
			super(context, layout, c, autoRequery);
			mLayout = layout;
			mColumnIndexLocation=c.getColumnIndex("location");			
			mColumnIndexTown=c.getColumnIndex("town");			
			mColumnIndexStreet=c.getColumnIndex("street");			
			mColumnIndexIdNetwork=c.getColumnIndex("id_network");			
			mColumnIndexNetwork=c.getColumnIndex("network_name");			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot false leaves attaching the view to the list, as the
			// adapter expects.
			View v = inflater.inflate(mLayout, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvName = (TextView) view.findViewById(R.id.notPlannedVisitListItemTVName);
			TextView tvStreet = (TextView) view.findViewById(R.id.notPlannedVisitListItemTVStreet);
			TextView tvTown = (TextView) view.findViewById(R.id.notPlannedVisitListItemTVTown);
			String location=cursor.getString(mColumnIndexLocation);	
			int id_network=cursor.getInt(mColumnIndexIdNetwork);
			String network=cursor.getString(mColumnIndexNetwork);
			// The shown name is prefixed with the network name only when the row has a positive
			// network id and a non-blank network name that differs from the location. For example,
			// network "Chain" and location "Shop 5" give "Chain, Shop 5", while id_network 0 gives
			// just "Shop 5".
			String name=location;
			if ((id_network>0) && (network!=null && !network.trim().equals("") && !location.equals(network)))
			{
				name=network+", "+location;
			}
			tvName.setText(name);
			tvTown.setText(cursor.getString(mColumnIndexTown));
			tvStreet.setText(cursor.getString(mColumnIndexStreet));
		}

	}

	private ListView mListView;

	/**
	 * Set from the intent extra: selecting a row returns its id to the caller instead of starting
	 * a visit, and the query is not restricted to the selected project.
	 */
	private boolean mCalledFromMainWithLocationPriority;
	private boolean mCalledFromMainWithOnlyVisits;
	private boolean todayVisits;
	private boolean oldVisits;
	/**
	 * Owned by this activity: closed whenever populateListView replaces it, and in onDestroy.
	 */
	private Cursor mCursor;
	public static final int REQUEST_CODE_VISIT = 1;
	public static final String EXTRA_LOCALIZATION_PRIORITY = "localization_priority";
	public static final String EXTRA_ONLY_TODAY_VISITS = "only_today_visits";
	public static final String EXTRA_ONLY_OLD_VISITS = "only_old_visits";
	public static final String EXTRA_ONLY_VISITS = "only_visits";

	private DBAdapter mDb;

	/**
	 * Only one of these six flags is true at a time; all six are passed straight to the cursor
	 * query.
	 */
	private boolean mSortByNameAsc;
	private boolean mSortByNameDesc;
	private boolean mSortByStreetDesc;
	private boolean mSortByStreetAsc;
	private boolean mSortByTownDesc;
	private boolean mSortByTownAsc;

	private TextView mNotPlannedVisitsTVNameHeader;
	private TextView mNotPlannedVisitsTVStreetHeader;
	private TextView mNotPlannedVisitsTVTownHeader;

	private EditText mNotPlannedVisitsFieldsGroupETName;
	private EditText mNotPlannedVisitsFieldsGroupETTown;
	private EditText mNotPlannedVisitsFieldsGroupETTaxNo;

	private Button mNotPlannedVisitsFieldsGroupBTFilter;
	private Button mNotPlannedVisitsFieldsGroupBTClear;

    /**
     * Zero when neither today nor old visits are requested; otherwise local midnight of the
     * current day in milliseconds.
     */
    private long todayDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Registered before any other setup, so failures later in onCreate go through the app's
        // handler.
        App.registerExceptionHandler(this);

		mCalledFromMainWithLocationPriority=getIntent().getBooleanExtra(EXTRA_LOCALIZATION_PRIORITY, false);
		mCalledFromMainWithOnlyVisits=getIntent().getBooleanExtra(EXTRA_ONLY_VISITS, false);
		todayVisits=getIntent().getBooleanExtra(EXTRA_ONLY_TODAY_VISITS, false);
		oldVisits=getIntent().getBooleanExtra(EXTRA_ONLY_OLD_VISITS, false);
		
		mNotPlannedVisitsFieldsGroupETName = (EditText) findViewById(R.id.notPlannedVisitsFieldsGroupETName);
		mNotPlannedVisitsFieldsGroupETTown = (EditText) findViewById(R.id.notPlannedVisitsFieldsGroupETTown);
		mNotPlannedVisitsFieldsGroupETTaxNo = (EditText) findViewById(R.id.notPlannedVisitsFieldsGroupETTaxNo);

		mNotPlannedVisitsFieldsGroupBTFilter = (Button) findViewById(R.id.notPlannedVisitsFieldsGroupBTFilter);
		mNotPlannedVisitsFieldsGroupBTClear = (Button) findViewById(R.id.notPlannedVisitsFieldsGroupBTClear);

		mNotPlannedVisitsTVNameHeader = (TextView) findViewById(R.id.notPlannedVisitsTVNameHeader);
		mNotPlannedVisitsTVStreetHeader = (TextView) findViewById(R.id.notPlannedVisitsTVStreetHeader);
		mNotPlannedVisitsTVTownHeader = (TextView) findViewById(R.id.notPlannedVisitsTVTownHeader);

		mNotPlannedVisitsFieldsGroupBTFilter.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				populateListView();				
			}
		});

		mNotPlannedVisitsFieldsGroupBTClear.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Setting null empties each field, so the following rebuild runs with all three
				// filters passed as null.
				mNotPlannedVisitsFieldsGroupETName.setText(null);
				mNotPlannedVisitsFieldsGroupETTown.setText(null);
				mNotPlannedVisitsFieldsGroupETTaxNo.setText(null);
				populateListView();
			}
		});

		mNotPlannedVisitsFieldsGroupETTaxNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Only the key-down half of a key event is acted on, so one Enter press does not
	            // run the query twice.
	            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
	            {
	            	return false;
	            }
	        	boolean handled = false;
	        	// Both constants are zero, which also covers an Enter key event arriving without
	        	// an IME action.
	        	if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
	            {
	    			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    			inputMethodManager.hideSoftInputFromWindow(mNotPlannedVisitsFieldsGroupETTaxNo.getWindowToken(), 0);
	    			populateListView();
	            	handled=true;
	            }
	            return handled;
	        }
	    });
		
		// The database must be assigned before onNameSortClicked below, because that call queries
		// it.
		mDb = App.getInstance().getDb();

		((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.out_of_plan_visits);
		if (mCalledFromMainWithOnlyVisits)
		{
			((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.only_plan_visits);
		}
		// In view mode 2 the today and old titles replace the earlier ones. If both flags are set,
		// the old-visits title wins because it is set last.
		if (App.getLoginUser().localization_view_mode==2)			
		{
			if (todayVisits)
			{
				((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.wizyty_header_today_2);
			}
			if (oldVisits)
			{
				((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.wizyty_header_old_2);
			}
		}

		mListView = (ListView) findViewById(R.id.notPlannedVisitsList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long locationId) {
				// The long parameter is the row id, which a cursor adapter reads from the cursor's
				// _id column. It is narrowed to int for the visit and the result extra.
				if (!mCalledFromMainWithLocationPriority) {
					startVisit((int) locationId);
				} else {
					Intent i = new Intent();
					i.putExtra("loc_id", (int) locationId);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v,
					int position, long locationId) {
				Intent i = new Intent(NotPlannedVisitsListActivity.this,
						LocalizationInfoDialogActivity.class);
				i.putExtra(LocalizationInfoDialogActivity.LOC_ID,
						(int) locationId);
				startActivity(i);
				return true;
			}
		});

		// Does the first load: the name sort flags all start false, so this selects ascending by
		// name and fills the list.
		onNameSortClicked(null);
		// When not picking for a caller and the filtered list has exactly one row, that visit is
		// started at once and this screen closes.
		if (!mCalledFromMainWithLocationPriority && mCursor != null)
		{
			if (mCursor.getCount() == 1)
			{
				mCursor.moveToFirst();
				startVisit(mCursor.getInt(mCursor.getColumnIndex("_id")));
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {

		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_VISIT && resultCode == RESULT_OK) {
			if (data != null) {
				// A visit that asks to quit finishes this screen, but the list is still re-queried
				// below in the same call.
				if (data.getBooleanExtra("must_quit", false)) {
					finish();
				}
			}
			populateListView();
		}
	}

	/**
	 * Repeated clicks toggle between ascending and descending. Clicking a different column always
	 * starts it at ascending, because the other handlers clear this column's flags. The view
	 * argument is not read, so onCreate can pass null.
	 */
	public void onNameSortClicked(View v) {
		if (!mSortByNameAsc) {
			// sortujemy rosnąco po nazwie
			mSortByNameAsc = true;
			mSortByTownDesc = false;
			mSortByTownAsc = false;
			mSortByStreetDesc = false;
			mSortByStreetAsc = false;
			mSortByNameDesc = false;
		} else {
			// sortojemy malejąco po nazwie
			mSortByNameDesc = true;
			mSortByTownDesc = false;
			mSortByTownAsc = false;
			mSortByStreetDesc = false;
			mSortByStreetAsc = false;
			mSortByNameAsc = false;
		}
		mNotPlannedVisitsTVNameHeader.setTypeface(null, Typeface.BOLD);
		mNotPlannedVisitsTVStreetHeader.setTypeface(null, Typeface.NORMAL);
		mNotPlannedVisitsTVTownHeader.setTypeface(null, Typeface.NORMAL);

		populateListView();
	}

	/**
	 * Same toggle as the name sort, applied to the street column and its bold header.
	 */
	public void onStreetSortClicked(View v) {
		if (!mSortByStreetAsc) {
			// sortujemy rosnąco po street
			mSortByStreetAsc = true;
			mSortByTownDesc = false;
			mSortByTownAsc = false;
			mSortByStreetDesc = false;
			mSortByNameDesc = false;
			mSortByNameAsc = false;
		} else {
			// sortujemy malejąco po street
			mSortByStreetDesc = true;
			mSortByTownDesc = false;
			mSortByTownAsc = false;
			mSortByStreetAsc = false;
			mSortByNameDesc = false;
			mSortByNameAsc = false;
		}
		mNotPlannedVisitsTVNameHeader.setTypeface(null, Typeface.NORMAL);
		mNotPlannedVisitsTVStreetHeader.setTypeface(null, Typeface.BOLD);
		mNotPlannedVisitsTVTownHeader.setTypeface(null, Typeface.NORMAL);

		populateListView();
	}

	/**
	 * Same toggle as the name sort, applied to the town column and its bold header.
	 */
	public void onTownSortClicked(View v) {
		if (!mSortByTownAsc) {
			// sortujemy rosnąco po town
			mSortByTownAsc = true;
			mSortByTownDesc = false;
			mSortByStreetDesc = false;
			mSortByStreetAsc = false;
			mSortByNameDesc = false;
			mSortByNameAsc = false;
		} else {
			// sortujemy malejąco po town
			mSortByTownDesc = true;
			mSortByTownAsc = false;
			mSortByStreetDesc = false;
			mSortByStreetAsc = false;
			mSortByNameDesc = false;
			mSortByNameAsc = false;
		}
		mNotPlannedVisitsTVNameHeader.setTypeface(null, Typeface.NORMAL);
		mNotPlannedVisitsTVStreetHeader.setTypeface(null, Typeface.NORMAL);
		mNotPlannedVisitsTVTownHeader.setTypeface(null, Typeface.BOLD);
		populateListView();
	}

	/**
	 * Marks the location as current for the selected project and logs the visit. For example,
	 * project 3 and location 42 log "p.3, l.42". The visit is started for result under
	 * REQUEST_CODE_VISIT, so onActivityResult can refresh the list.
	 */
	private void startVisit(int locationId) {
		// ustawiamy aktualnego klienta
		App.setLocalizationId(App.getSelectedProjectId(), locationId);
		// odnotowujemy w logach wizytę poza planem
		mDb.log(LogEntry.TYPE_NOT_PLANNED_VISIT, "p." + App.getSelectedProjectId()
						+ ", l." + locationId);

		// uruchamiamy activity wizyty
		Intent i = new Intent(NotPlannedVisitsListActivity.this,
				VisitActivity.class);
		i.putExtra("loc_id", locationId);
		i.putExtra("it_is_not_planned_visit", true);
		startActivityForResult(i, REQUEST_CODE_VISIT);
	}

	private void populateListView() {

	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(mNotPlannedVisitsFieldsGroupETName.getWindowToken(), 0);
	    inputMethodManager.hideSoftInputFromWindow(mNotPlannedVisitsFieldsGroupETTown.getWindowToken(), 0);
	    inputMethodManager.hideSoftInputFromWindow(mNotPlannedVisitsFieldsGroupETTaxNo.getWindowToken(), 0);
		String name=mNotPlannedVisitsFieldsGroupETName.getText().toString();
		String town=mNotPlannedVisitsFieldsGroupETTown.getText().toString();

        // Reset on every call, so turning both flags off would send zero again.
        todayDate=0;
        if (todayVisits||oldVisits)
        {
            Date d = new Date();
            // Only hours, minutes and seconds are set, so the milliseconds of the current time
            // remain. Dividing and multiplying by 1000 drops them: midnight plus 437 ms becomes
            // exact midnight.
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);
            long dateinmilis = d.getTime();
            dateinmilis = dateinmilis / 1000;
            dateinmilis = dateinmilis * 1000;
            todayDate= dateinmilis;
        }
		
		// The old cursor is closed before it is replaced. The new adapter never sees it, so
		// nothing reads it afterwards.
		if (mCursor != null)
		{
			mCursor.close();
		}
		// Picking for a caller queries with no project, using planned visits when only visits are
		// requested and not-planned visits otherwise. Normal use queries not-planned visits of the
		// selected project. Empty filter text is passed as null in every branch.
		if (mCalledFromMainWithLocationPriority)
		{
			if (mCalledFromMainWithOnlyVisits)
			{
				mCursor = mDb.getPlannedVisitsCursor(null, true, name.length()>0?name:null, town.length()>0?town:null,mNotPlannedVisitsFieldsGroupETTaxNo.getText().toString().length()>0?mNotPlannedVisitsFieldsGroupETTaxNo.getText().toString():null, mSortByNameAsc, mSortByNameDesc, mSortByStreetAsc, mSortByStreetDesc, mSortByTownAsc,mSortByTownDesc,todayDate,todayVisits);
			}
			else
			{
				mCursor = mDb.getNotPlannedVisitsCursor(null, true, name.length()>0?name:null, town.length()>0?town:null,mNotPlannedVisitsFieldsGroupETTaxNo.getText().toString().length()>0?mNotPlannedVisitsFieldsGroupETTaxNo.getText().toString():null, mSortByNameAsc, mSortByNameDesc, mSortByStreetAsc, mSortByStreetDesc, mSortByTownAsc,mSortByTownDesc,todayDate,todayVisits);
			}
		}
		else
		{
			mCursor = mDb.getNotPlannedVisitsCursor(App.getSelectedProjectId(), true, name.length()>0?name:null, town.length()>0?town:null,mNotPlannedVisitsFieldsGroupETTaxNo.getText().toString().length()>0?mNotPlannedVisitsFieldsGroupETTaxNo.getText().toString():null, mSortByNameAsc, mSortByNameDesc, mSortByStreetAsc, mSortByStreetDesc, mSortByTownAsc,mSortByTownDesc,todayDate,todayVisits);
		}

		MainAdapter adapter = new MainAdapter(this,
				R.layout.list_item_not_planned_visit, mCursor, false);
		mListView.setAdapter(adapter);

		((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.out_of_plan_visits);
		if (mCalledFromMainWithOnlyVisits)
		{
			((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.only_plan_visits);
		}
		if (App.getLoginUser().localization_view_mode==2)			
		{
			if (todayVisits)
			{
				((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.wizyty_header_today_2);
			}
			if (oldVisits)
			{
				((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.wizyty_header_old_2);
			}
		}
		((TextView) findViewById(R.id.headerBarTVScreenName))
				.setText(((TextView) findViewById(R.id.headerBarTVScreenName))
						.getText() + " (" + mCursor.getCount() + ")");
	}

	/**
	 * Overrides the base activity's hook that names this screen's layout resource.
	 */
	@Override
	public int getContentView() {
		return R.layout.activity_not_planned_visits;
	}

}
