/*
 * Lists created documents from the local database, either for the selected project or, when the
 * all_projects extra is true, for every project with a project-name column. The header shows sent
 * and not-sent counts for the selected project. Tapping a row opens VisitActivity for that row's
 * location, and in all-projects mode it first makes the row's project the selected one. When the
 * visit returns, both the list and the header are rebuilt. The activity owns a single open cursor
 * in mCursor, which it closes whenever it replaces it and on destroy.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;

public class DocumentsActivity extends CompanionActivity {

	public int getContentView() {
		return R.layout.activity_documents;
	}

	// stale
	private static final int REQUEST_CODE_VISIT = 1;
	// referencje
	private TextView mTVSentDocumentsNo;
	private TextView mTVNotSentDocumentsNo;
	private ListView mListView;
	private Resources mRes;
	// obiekty
	private DBAdapter mDb;
	private Cursor mCursor;
	private boolean mAllProjects;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mRes = getResources();
		// The mode is fixed at creation, and every later reload branches on it.
		mAllProjects = getIntent().getBooleanExtra("all_projects", false);
		mDb = App.getInstance().getDb();
		((TextView) findViewById(R.id.headerBarTVScreenName))
				.setText(R.string.created_documents);

		mTVSentDocumentsNo = (TextView) findViewById(R.id.documentsListTVSentDocumentsNo);
		mTVNotSentDocumentsNo = (TextView) findViewById(R.id.documentsListTVNotSentDocumentsNo);
		mListView = (ListView) findViewById(R.id.documentsListList);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// A project id of 0 means the row lookup failed, so an error dialog is shown and
				// the visit is not started.
				if (mAllProjects) {
					int project = getProjectFromPosition(position);
					if (project > 0) {
						App.setSelectedProject(project);
					} else {
						dataError("nie mozna pobrac projektu z listy!");
						return;
					}
				}
				Intent activityIntent = new Intent(DocumentsActivity.this,
						VisitActivity.class);
				// The id is the row id the cursor adapter reads from the cursor's _id column,
				// narrowed to int for the loc_id extra.
				activityIntent.putExtra("loc_id", (int) id);
				startActivityForResult(activityIntent, REQUEST_CODE_VISIT);
			}
		});
		if (mAllProjects) {
			populateListViewWithAllProjects();
		} else {
			populateListView();
		}
		updateHeader();
	}

	@Override
	public void onDestroy() {
		// The adapter's cursor is closed here because nothing else releases it.
		if (mCursor != null)
			mCursor.close();
		mCursor = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload happens for any result code, because the visit may have added or changed
		// documents.
		if (requestCode == REQUEST_CODE_VISIT) {
			if (mAllProjects) {
				populateListViewWithAllProjects();
			} else {
				populateListView();
			}
			updateHeader();
		}
	}

	/**
	 * Zwraca ID projektu dla danego wiersza z listy wszystkich dokumentów.
	 * @param position - pozycja kliknięta na liście.
	 * @return ID projektu, lub 0 w przypadku błędu.
	 */
	private int getProjectFromPosition(int position) {
		int result = 0;
		// A fresh cursor is queried here, so the position matches the clicked row only if this
		// query returns rows in the same order as the list's cursor. A position equal to the count
		// passes the range check, but moveToPosition then fails and 0 is returned.
		Cursor cur = mDb.getDocumentsAllProjectsCursor();
		if (position >= 0 && position <= cur.getCount()) {
			if (cur.moveToPosition(position)) {
				result = cur.getInt(cur.getColumnIndex("proj_id"));
			}
		}
		cur.close();
		return result;
	}

	/**
	 * Odœwie¿anie nag³ówka.
	 */
	private void updateHeader() {
		// Counts always come from the currently selected project, even in all-projects mode.
		mTVSentDocumentsNo.setText("" + mDb.getNumberOfSentDocuments(App.getSelectedProjectId()));
		mTVNotSentDocumentsNo.setText(""
				+ mDb.getNumberOfNotSentDocuments(App.getSelectedProjectId()));
	}

	/**
	 * Wyœwietlanie ListView.
	 */
	private void populateListView() {
		// The previous cursor is closed before it is replaced; the new adapter then takes over the
		// new cursor.
		if (mCursor != null) {
			mCursor.close();
		}

		mCursor = mDb.getDocumentsCursor(App.getSelectedProjectId());

		// autoRequery is false and no project column is used; the list only refreshes through
		// these populate methods.
		ListAdapter adapter = new MainAdapter(this,
				R.layout.list_item_documents, mCursor, false, false);
		mListView.setAdapter(adapter);
	}

	/**
	 * Wyœwietlanie ListView ze wszystkich projektów.
	 */
	private void populateListViewWithAllProjects() {
		if (mCursor != null) {
			mCursor.close();
		}

		mCursor = mDb.getDocumentsAllProjectsCursor();

		ListAdapter adapter = new MainAdapter(this,
				R.layout.list_item_documents_w_proj, mCursor, false, true);
		mListView.setAdapter(adapter);
	}

	/**
	 * B³¹d przetwarzania danych.
	 */
	private void dataError(String stack) {
		// Only a non-empty message is logged. The dialog cannot be cancelled, and OK closes the
		// whole screen.
		if(stack != null && stack.length() > 0 ) {
			mDb.logErr("Okno listy dokumentów: " + stack);
		}

		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(mRes.getString(R.string.data_error_contact_admin))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								finish();
							}
						}).create().show();
	}

	/**
	 * Cursor adapter.
	 */
	private class MainAdapter extends ResourceCursorAdapter {

		/**
		 * Column indices are resolved once in the constructor, since every bind uses the same
		 * cursor layout.
		 */
		private final int mLayout;
		private final int mColumnIndexLocation;
		private final int mColumnIndexTown;
		private final int mColumnIndexStreet;
		private final int mColumnIndexStreetNo;
		private final int mColumnIndexFlatNo;
		private final int mColumnIndexStatus;
		private final int mColumnIndexDocNo;
		private final int mColumnIndexGrossAmount;
		/**
		 * This index is filled only in project mode; otherwise it stays 0 but is never read,
		 * because bindView checks mWithProject.
		 */
		private int mColumnIndexProjectName;
		private final int mColorNotSent;
		private final int mColorSent;
		private final int mColorSendingProblem;
		private final boolean mWithProject;

		public MainAdapter(Context context, int layout, Cursor c,
					boolean autoRequery, boolean wProject) {
			super(context, layout, c, autoRequery);
			mWithProject = wProject;
			mLayout = layout;
			mColumnIndexLocation = c.getColumnIndex("location");
			mColumnIndexTown = c.getColumnIndex("town");
			mColumnIndexStreet = c.getColumnIndex("street");
			mColumnIndexStreetNo = c.getColumnIndex("street_no");
			mColumnIndexFlatNo = c.getColumnIndex("flat_no");
			mColumnIndexStatus = c.getColumnIndex("status");
			mColumnIndexDocNo = c.getColumnIndex("doc_number_full");
			mColumnIndexGrossAmount = c.getColumnIndex("gross");
			if (wProject) {
				mColumnIndexProjectName = c.getColumnIndex("project");
			}
			mColorNotSent = context.getResources().getColor(
					R.color.color_past_visits_list_background);
			mColorSent = context.getResources().getColor(
					R.color.color_past_visits_list_background_sent);
			mColorSendingProblem = context.getResources().getColor(
					R.color.color_past_visits_list_background_problem);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row layout passed in is inflated without attaching it to the parent, as list
			// rows require.
			View view = li.inflate(mLayout, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvDocNo = (TextView) view
					.findViewById(R.id.documentsListItemTVDocNo);
			TextView tvAmount = (TextView) view
					.findViewById(R.id.documentsListItemTVAmount);
			TextView tvLocName = (TextView) view
					.findViewById(R.id.documentsListItemTVLocName);
			TextView tvLocAddr = (TextView) view
					.findViewById(R.id.documentsListItemTVLocAddr);
			// The address is built as town, then street with optional house and flat numbers. For
			// example, town Town, street Main, number 5 and flat 3 give "Town, Main 5 m.3".
			// Numbers of zero or less are left out, and without a street only the town is shown.
			StringBuilder addr = new StringBuilder();
			addr.append(cursor.getString(mColumnIndexTown));
			String street = cursor.getString(mColumnIndexStreet);
			if (street != null && street.length() > 0) {
				addr.append(", ").append(street);
				int no = cursor.getInt(mColumnIndexStreetNo);
				if (no > 0) {
					addr.append(" " + no);
				}
				no = cursor.getInt(mColumnIndexFlatNo);
				if (no > 0) {
					addr.append(" m.").append(no);
				}
			}

			tvDocNo.setText(cursor.getString(mColumnIndexDocNo));
			// The gross amount is shown as stored, with a PLN suffix.
			tvAmount.setText(cursor.getString(mColumnIndexGrossAmount) + " PLN");
			tvLocName.setText(cursor.getString(mColumnIndexLocation));
			tvLocAddr.setText(addr.toString());
			if (mWithProject) {
				TextView tvProject = (TextView) view
						.findViewById(R.id.documentsListItemTVProjName);
				tvProject.setText(cursor.getString(mColumnIndexProjectName));
			}

			// kolor - wysłana / nie wysłana
			int status = cursor.getInt(mColumnIndexStatus);
			// STATUS_DONE is coloured as not yet sent, and a sending problem gets its own colour.
			// Any other status is shown in the sent colour.
			if (status == VisitReport.STATUS_DONE) {
				view.setBackgroundColor(mColorNotSent);
			} else if (status == VisitReport.STATUS_PROBLEM_SENDING) {
				view.setBackgroundColor(mColorSendingProblem);
			} else {
				view.setBackgroundColor(mColorSent);
			}
		}
	}
}
