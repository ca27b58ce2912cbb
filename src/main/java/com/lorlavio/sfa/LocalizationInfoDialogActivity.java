/*
 * Shows a dialog with the details of one location, chosen by the LOC_ID extra. onCreate looks the
 * location up under the currently selected project, then without a project. On a miss it logs the
 * error and shows a non-cancelable error dialog that finishes the activity when dismissed.
 * Otherwise it inflates the details layout, sizes it to 90% of the visible window width and fills
 * one row per field, hiding each row whose value is null or empty. A phone number wires a call
 * button that places a direct call through callPhoneNo, and cancelling the dialog finishes the
 * activity.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;

public class LocalizationInfoDialogActivity extends CompanionActivity {

	/**
	 * Intent extra key for the location id; a missing extra reads as 0.
	 */
	public static String LOC_ID = "loc_id";
	
	private DBAdapter mDb;
	private int mLocId;
	private Localization mLoc;
	private AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		mDb = App.getInstance().getDb();
		
		Intent intent = getIntent();
		mLocId = intent.getIntExtra(LOC_ID, 0);
		
		// When no project is selected, project 0 is used for the first lookup.
		Integer sel_proj_id = App.getSelectedProjectId();
		if (sel_proj_id==null)
			sel_proj_id = 0;
		
		// najpierw pobierz lokalizacje -jesli lokalizacja jest "wspolna", mozemy ja pobrac bez id projektu
		mLoc = mDb.getLocalization(sel_proj_id, mLocId);
		if (mLoc == null)
			mLoc = mDb.getLocalization(null, mLocId);
		// Returns after queuing the error dialog; the details dialog is never created, so mDialog
		// stays null, which dataError's button handler checks for.
		if (mLoc == null)
		{
			dataError("Lokalizacja "+mLocId+" nieznaleziona w projekcie "+sel_proj_id);
			return;
		}
		
		// Measures the window's visible display frame; a frame 1080 pixels wide gives the layout a
		// minimum width of 972.
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		
		
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.activity_localization_info_dialog, (ViewGroup)findViewById(R.id.localizInfoDialogLayout));
		
		layout.setMinimumWidth((int)(rectangle.width() * 0.9f));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(mLoc.name);
		mDialog = builder.create();
		// Cancelling with Back or a tap outside also ends the activity, so it is not left open
		// without its dialog.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		
		// wypelniamy pola tekstowe elementami lokalizacji
		
		TextView st = (TextView)layout.findViewById(R.id.locInfoTVTown);
		st.setText(mLoc.city);
		// Each field below follows one pattern: a non-empty value fills its TextView, otherwise
		// the whole group row is set to GONE so it takes no space. Town is the only value set
		// without a check.
		if (mLoc.description!=null && mLoc.description.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVDescription);
			st.setText(mLoc.description);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVDescriptionGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		
		if (mLoc.street!=null && mLoc.street.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVStreet);
			// Joins the street, a space and the house number, then the flat number directly after
			// it with no separator; street "Main", number "5" and flat "A" give "Main 5A". The
			// flat number shows only when a house number is present.
			st.setText(mLoc.street + ((mLoc.street_no != null && mLoc.street_no.length()>0) ?
					(" " + mLoc.street_no + (mLoc.flat_no!=null && mLoc.flat_no.length()>0 ? mLoc.flat_no : "")) : ""));
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVStreetGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		
		if (mLoc.province!=null && mLoc.province.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVProvince);
			// The sub-province follows ", pow. "; province "X" with sub-province "Y" shows as "X,
			// pow. Y".
			st.setText(mLoc.province + ((mLoc.subprovince != null && mLoc.subprovince.length()>0) ?
					(", pow. " + mLoc.subprovince ) : ""));
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVProvinceGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.region!=null && mLoc.region.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVRegion);
			// Region and subregion are joined by a comma and a space, and the subregion is left
			// out when it is empty.
			st.setText(mLoc.region + ((mLoc.subregion != null && mLoc.subregion.length()>0) ?
					(", " + mLoc.subregion ) : ""));
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVRegionGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.network!=null && mLoc.network.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVNetwork);
			st.setText(mLoc.network);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVNetworkGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.taxno!=null && mLoc.taxno.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVTaxNo);
			st.setText(mLoc.taxno);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVTaxNoGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.client_localization_number!=null && mLoc.client_localization_number.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVClientLocNo);
			st.setText(mLoc.client_localization_number);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVClientLocNoGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.localization_category!=null && mLoc.localization_category.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVLocCat);
			st.setText(mLoc.localization_category);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVLocCatGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.localization_type!=null && mLoc.localization_type.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVLocType);
			st.setText(mLoc.localization_type);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVLocTypeGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.note!=null && mLoc.note.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVNote);
			st.setText(mLoc.note);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVNoteGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.contact_person!=null && mLoc.contact_person.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVContactPerson);
			st.setText(mLoc.contact_person);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVContactPersonGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.email!=null && mLoc.email.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVEmail);
			st.setText(mLoc.email);
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVEmailGroup);
			ll.setVisibility(LinearLayout.GONE);
		}
		if (mLoc.phone!=null && mLoc.phone.length()>0){
			st = (TextView)layout.findViewById(R.id.locInfoTVPhone);
			st.setText(mLoc.phone);
			
			// The call button is wired only when there is a number and hidden otherwise, so
			// callPhoneNo is reached only with a non-empty phone.
			Button callBtn = (Button)layout.findViewById(R.id.locInfoBTCall);
			callBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					callPhoneNo();
				}
			});
		}
		else{
			LinearLayout ll = (LinearLayout)layout.findViewById(R.id.locInfoTVPhoneGroup);
			ll.setVisibility(LinearLayout.GONE);
			
			Button callBtn = (Button)layout.findViewById(R.id.locInfoBTCall);
			callBtn.setVisibility(Button.GONE);
		}
		
		mDialog.show();
	}

	/**
	 * ACTION_CALL dials at once without showing the dialer, and needs the call-phone permission to
	 * start.
	 */
	private void callPhoneNo() {
		if (mLoc.phone.length()>0){
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+mLoc.phone));
			startActivity(callIntent);
		}
		
	}

	/**
	 * Writes the message with a fixed prefix to the database error log, then shows a localized
	 * non-cancelable message. Its OK button closes the details dialog too when one exists, and
	 * finishes the activity.
	 */
	private void dataError(String msg) 
	{
		mDb.logErr("Dialog informacji o lokalizacji: "+msg);
		
		String messageText = getResources().getString(R.string.data_error_contact_admin);
		new AlertDialog.Builder(this)
        .setCancelable(false)
        .setMessage(messageText)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				if (mDialog != null)
					mDialog.dismiss();
				finish();
			}
        })
        .create().show();
	}

	@Override
	public int getContentView() {
		return -1;
	}

}
