/*
 * Shows the employee's sales targets from the local database, along with the period's date and its
 * days passed and total. onCreate loads the latest targets message and leaves the screen if there
 * is none. Until the user confirms the message text once, it is shown in a dialog, and confirming
 * saves the shown flag back to the database. A cursor over the targets feeds a list adapter that
 * fills each row with text, colours and a progress bar. Each adapter stores a text view's layout
 * colour in its tag when the row is inflated, so binding can restore that colour later.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.TargetsMessage;
import com.lorlavio.ui.TargetBar;

/**
 * Modu³ Kontrola wykonywania - cele sprzedażowe pracownika
 * */
public class TargetsActivity extends CompanionActivity {

	/**
	 * Database adapter taken from the application instance; it is used for the message, the flag
	 * update and the targets cursor.
	 */
	private DBAdapter mDb;
	
	private TextView mDateTV,
		mDaysPassedTV,
		mDaysTotalTV;
	private ListView mTargetsLV;
	
	/**
	 * Header data for the screen. The OK listener changes and saves this same object.
	 */
	private TargetsMessage mTargetsMessage;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App.registerExceptionHandler(this);
		
		mDb = App.getInstance().getDb();

		((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.targets);
		
		// With no targets message there is nothing to show, so the screen closes; the return stops
		// the code below from dereferencing null.
		mTargetsMessage = mDb.getLatestTargetsMessage();
		if(mTargetsMessage == null) {
			onBackPressed();
			return;
		}
		
		// The dialog can be cancelled without OK, which leaves shown false, so the message appears
		// again the next time the screen opens.
		if(!mTargetsMessage.shown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mTargetsMessage.msg)
			       .setCancelable(true)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Sets the flag in memory and then persists the whole message, so the
			        	   // dialog is not shown on later visits.
			        	   mTargetsMessage.shown = true;
			        	   mDb.updateTargetsMessage(mTargetsMessage);
			        	   dialog.dismiss();			        	   
			           }
			       });
			builder.create().show();
		}
		
		mDateTV = (TextView) findViewById(R.id.targetsTVDate);
		mDaysPassedTV = (TextView) findViewById(R.id.targetsTVDaysPassed);
		mDaysTotalTV = (TextView) findViewById(R.id.targetsTVDaysTotal);
		mTargetsLV = (ListView) findViewById(R.id.targetsLV);
		
		mDateTV.setText(mTargetsMessage.date);
		mDaysPassedTV.setText(mTargetsMessage.days_passed.toString());
		mDaysTotalTV.setText(mTargetsMessage.days_total.toString());
		
		Cursor c = mDb.getTargetsCursor();
		// The activity takes over the cursor's lifecycle, so it is deactivated, requeried and
		// closed along with the screen.
		startManagingCursor(c);
		
		// The list uses the progress-bar row layout; the other adapter below, which shows plain
		// values, is not attached here.
		TargetsAdapterBarLayout adapter = new TargetsAdapterBarLayout(this, c, true);
		mTargetsLV.setAdapter(adapter);
	}
	
	@Override
	public int getContentView() {
		return R.layout.activity_targets;
	}


/* *********************************************************************** *
 * 
 * 	MODEL WIDOKU (wiersze listy celów)
 * 
 * *********************************************************************** */	
	 
	/**
	 * Tradycyjny widok wierszy (pola tekstowe, wartoœci numeryczne)
	 * */
	private class TargetsAdapterValuesLayout extends ResourceCursorAdapter
	{
		private int layout;

		/**
		 * Column positions are looked up once in the constructor, so bindView does not search by
		 * name for every row. A column missing from the cursor gives -1.
		 */
		private final int
			colId,
			colTarName,
			colProjName,
			colValue,
			colTarget,
			colPercent,
			colDVal,
			colDOK,
			colDRangeComp,
			colWVal,
			colWOK,
			colWRangeComp,
			colMVal,
			colMOK,
			colMRangeComp;

		public TargetsAdapterValuesLayout(Context context, int layout, Cursor c, boolean autoRequery) {
			super(context, layout, c, autoRequery);

		    colId			= c.getColumnIndex("_id");
			colTarName		= c.getColumnIndex("tar_name");
			colProjName		= c.getColumnIndex("p_name");
			colValue		= c.getColumnIndex("tar_total");
			colTarget		= c.getColumnIndex("tar_target");
			colPercent		= c.getColumnIndex("tar_percent");
			colDVal			= c.getColumnIndex("tar_d_value");
			colDOK			= c.getColumnIndex("tar_d_ok");
			colDRangeComp	= c.getColumnIndex("tar_d_range_comp");
			colWVal			= c.getColumnIndex("tar_w_value");
			colWOK			= c.getColumnIndex("tar_w_ok");
			colWRangeComp	= c.getColumnIndex("tar_w_range_comp");
			colMVal			= c.getColumnIndex("tar_m_value");
			colMOK			= c.getColumnIndex("tar_m_ok");
			colMRangeComp	= c.getColumnIndex("tar_m_range_comp");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView
				tvName = (TextView) view.findViewById(R.id.targetTVName),
				tvProject = (TextView) view.findViewById(R.id.targetTVProject),
				tvValue = (TextView) view.findViewById(R.id.targetTVValue),
				tvTarget = (TextView) view.findViewById(R.id.targetTVTarget),
				tvPercent = (TextView) view.findViewById(R.id.targetTVPercent),
				tvDVal = (TextView) view.findViewById(R.id.targetTVDVal),
				tvWVal = (TextView) view.findViewById(R.id.targetTVWVal),
				tvMVal = (TextView) view.findViewById(R.id.targetTVMVal);

			String
				name = cursor.getString(colTarName),
				project = cursor.getString(colProjName),
				value = cursor.getString(colValue),
				target = cursor.getString(colTarget),
				percent = cursor.getString(colPercent),
				dVal = cursor.getString(colDVal),
				wVal = cursor.getString(colWVal),
				mVal = cursor.getString(colMVal);

			// SQLite stores flags as integers, so any non-zero value reads as true; for example 2
			// becomes true and 0 becomes false.
			boolean
				dOK = cursor.getInt(colDOK) == 0 ? false : true,
				dRangeComp = cursor.getInt(colDRangeComp) == 0 ? false : true,
				wOK = cursor.getInt(colWOK) == 0 ? false : true,
				wRangeComp = cursor.getInt(colWRangeComp) == 0 ? false : true,
				mOK = cursor.getInt(colMOK) == 0 ? false : true,
				mRangeComp = cursor.getInt(colMRangeComp) == 0 ? false : true;

			tvName.setText(name);
			// The project name appears in brackets, so "North" shows as "(North)".
			tvProject.setText("(" + project + ")");
			tvValue.setText(value);
			tvTarget.setText(target);
			tvPercent.setText(percent);
			tvDVal.setText(dVal);

			// Daily and weekly colours are set only when a range comparison applies; otherwise the
			// text gets back the layout's colour, kept in the view's tag, so a recycled row does
			// not show a previous row's colour.
			if(dRangeComp) {
				if(dOK)
					tvDVal.setTextColor(getResources().getColor(R.color.color_targets_text_ok));
				else
					tvDVal.setTextColor(getResources().getColor(R.color.color_targets_text_warning));
			} else
				tvDVal.setTextColor((ColorStateList) tvDVal.getTag());

			tvWVal.setText(wVal);

			if(wRangeComp) {
				if(wOK)
					tvWVal.setTextColor(getResources().getColor(R.color.color_targets_text_ok));
				else
					tvWVal.setTextColor(getResources().getColor(R.color.color_targets_text_warning));
			} else
				tvWVal.setTextColor((ColorStateList) tvWVal.getTag());

			tvMVal.setText(mVal);
			
			// The monthly colour is set on every bind, either ok or warning. A recycled row
			// therefore needs no reset here.
			if(mOK)
				tvMVal.setTextColor(getResources().getColor(R.color.color_targets_text_ok));
			else
				tvMVal.setTextColor(getResources().getColor(R.color.color_targets_text_warning));
		}

		/**
		 * Inflates the row and stores each day and week text view's starting ColorStateList in its
		 * tag, which is the colour bindView restores when no range comparison applies.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_targets, parent, false);
			TextView tvDVal = (TextView) view.findViewById(R.id.targetTVDVal);
			tvDVal.setTag(tvDVal.getTextColors());
			TextView tvWVal = (TextView) view.findViewById(R.id.targetTVWVal);
			tvWVal.setTag(tvWVal.getTextColors());
			return view;
		}
	}
	
	/**
	 * Widok z paskiem postêpu dla pojedynczego celu
	 * */
	private class TargetsAdapterBarLayout extends CursorAdapter
	{
		/**
		 * Row layout for this adapter. newView inflates the same resource by its id.
		 */
		private final int layout = R.layout.list_item_targets_bar;

		private final int
			colId,
			colTarName,
			colProjName,
			colValue,
			colTarget,
			colPercent,
			colPercentVal,
			colExpectedVal,
			colMessage,
			colDVal,
			colDExp,
			colDOK,
			colDRangeComp,
			colWVal,
			colWOK,
			colWRangeComp,
			colMVal,
			colMOK,
			colMRangeComp;

		/**
		 * Column positions are resolved once from the cursor given at construction, so any later
		 * cursor must have the same columns in the same order.
		 */
		public TargetsAdapterBarLayout(Context context, Cursor cursor, boolean autoRequery) {
			super(context, cursor, autoRequery);
			
			colId = cursor.getColumnIndex("_id");
			colTarName = cursor.getColumnIndex("tar_name");
			colProjName = cursor.getColumnIndex("p_name");
			colValue = cursor.getColumnIndex("tar_total");
			colTarget = cursor.getColumnIndex("tar_target");
			colPercent = cursor.getColumnIndex("tar_percent");
			colPercentVal = cursor.getColumnIndex("tar_percent_val");
			colExpectedVal = cursor.getColumnIndex("tar_expected_val");
			colMessage = cursor.getColumnIndex("tar_message");
			colDVal = cursor.getColumnIndex("tar_d_value");
			colDExp = cursor.getColumnIndex("tar_d_exp");
			colDOK = cursor.getColumnIndex("tar_d_ok");
			colDRangeComp = cursor.getColumnIndex("tar_d_range_comp");
			colWVal = cursor.getColumnIndex("tar_w_value");
			colWOK = cursor.getColumnIndex("tar_w_ok");
			colWRangeComp = cursor.getColumnIndex("tar_w_range_comp");
			colMVal = cursor.getColumnIndex("tar_m_value");
			colMOK = cursor.getColumnIndex("tar_m_ok");
			colMRangeComp =cursor.getColumnIndex("tar_m_range_comp");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView
				tvName = (TextView) view.findViewById(R.id.targetTVName),
				tvProject = (TextView) view.findViewById(R.id.targetTVProject),
				tvValue = (TextView) view.findViewById(R.id.targetTVValue),
				tvTarget = (TextView) view.findViewById(R.id.targetTVTarget),
				tvDExp = (TextView) view.findViewById(R.id.targetTVDExpVal),
				tvDVal = (TextView) view.findViewById(R.id.targetTVDVal),
				tvMessage = (TextView) view.findViewById(R.id.targetTVMessage);

			TargetBar pb = (TargetBar) view.findViewById(R.id.targetProgressBar);
			

			String
				name = cursor.getString(colTarName),
				project = cursor.getString(colProjName),
				value = cursor.getString(colValue),
				target = cursor.getString(colTarget),
				message = cursor.getString(colMessage),
				dVal = cursor.getString(colDVal),
				dExp = cursor.getString(colDExp);

			// Both values go to the bar as floats: percentVal sets the fill and expectedVal sets
			// the indicator mark.
			float
				percentVal = cursor.getFloat(colPercentVal),
				expectedVal = cursor.getFloat(colExpectedVal);
				
			

			boolean
				dOK = cursor.getInt(colDOK) == 0 ? false : true,
				dRangeComp = cursor.getInt(colDRangeComp) == 0 ? false : true,
				mOK = cursor.getInt(colMOK) == 0 ? false : true;

			tvName.setText(name);
			tvProject.setText("(" + project + ")");
			tvValue.setText(value);
			tvTarget.setText(target);
			tvMessage.setText(message);
			pb.setPercent(percentVal);
			pb.setIndicator(expectedVal);
			// The bar colour follows only the monthly ok flag.
			pb.setBarColor(mOK);

			tvDVal.setText(dVal);
			tvDExp.setText(dExp);

			// Only the daily value is coloured in this layout. Without a range comparison it gets
			// back the layout colour saved in newView, so a reused row loses any earlier ok or
			// warning colour.
			if(dRangeComp) {
				if(dOK)
					tvDVal.setTextColor(getResources().getColor(R.color.color_targets_text_ok));
				else
					tvDVal.setTextColor(getResources().getColor(R.color.color_targets_text_warning));
			} else
				tvDVal.setTextColor((ColorStateList) tvDVal.getTag());
		}

		/**
		 * Only the day value's colour is saved to its tag here, because bindView in this adapter
		 * recolours only that view.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_targets_bar, parent, false);
			TextView tvDVal = (TextView) view.findViewById(R.id.targetTVDVal);
			tvDVal.setTag(tvDVal.getTextColors());

			return view;
		}
	}
}
