/*
 * Collects a kilometer reading plus optional private kilometers, fuel liters and fuel price,
 * checks them, and keeps the last accepted entry in a static field shared across instances.
 * onCreate builds the form, fills it from that stored entry and reads the caller's
 * start-from-beginning flag. OK runs checkAndStoreFormValues, which parses each field and, on
 * success, stores the entry and finishes. OK, Cancel and Back all return the flag the caller
 * passed in, through setResultWithPassedExtra. Other code reads the stored entry through hasData
 * and lastParamsToSend, which serializes it with Gson into a form-style string, and discards it
 * with clearLastData.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

public class KilometersActivity extends CompanionActivity {
	/**
	 * Result codes set on finish; both the Cancel button and the Back key report
	 * RESULT_USER_CANCELLED.
	 */
	public static final int RESULT_USER_CANCELLED = 0;
	public static final int RESULT_USER_TAPPED_OK = 1;
	
	public static final String EXTRA_PASSED_START_FROM_BEGINNING_FLAG = "EXTRA_PASSED_START_FROM_BEGINNING_FLAG";
	
	private static final String SEND_METHOD_NAME = "SaveKilometers";
	
	private EditText kmEditText, privateKmEditText, fuelLitersEditText, fuelPriceEditText;
	private TextView kmTitleText;
	/**
	 * Static, so the last accepted entry outlives this activity instance and is visible to the
	 * static helpers below until clearLastData runs or the process ends.
	 */
	private static KilometersData lastData = null;
	
	private boolean passedStartFromBeginningFlag = true; // default used when the caller passes no flag
	
	/**
	 * Gson serializes these fields under their exact names in lastParamsToSend, so renaming one
	 * changes the key in the sent JSON; timestamp holds seconds since the epoch.
	 */
	public static class KilometersData {
		public float km;
		public float private_km;
		public float fuel_liters;
		public float fuel_price;
		public int id_proj;
		public long timestamp;
	}
	
	private class FieldEmptyException extends Exception {}
	
	/**
	 * Lets other code look up the method name under which this data is sent, without needing an
	 * instance.
	 */
	public static String sendMethodName() {
		return SEND_METHOD_NAME;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        setContentView(R.layout.activity_kilometers);
     
        setTitle(getString(R.string.kilometers_title));
        
        kmTitleText = (TextView)findViewById(R.id.kilometers_km_title);
        
        // if any project records kilometers at start, this form asks for the end value
        if (App.getInstance().getDb().hasAnyProjectKilometersStartEnabled()) {
        	kmTitleText.setText(R.string.kilometers_km_desc_end);
        }
        
        kmEditText = (EditText)findViewById(R.id.kilometers_km_edit);
        privateKmEditText = (EditText)findViewById(R.id.kilometers_private_km_edit);
        fuelLitersEditText = (EditText)findViewById(R.id.fuel_liters_edit);
        fuelPriceEditText = (EditText)findViewById(R.id.fuel_price_edit);
        
        Button cancelButton = (Button)findViewById(R.id.cancel_btn);
        Button okButton = (Button)findViewById(R.id.ok_btn);
        
        // Runs before the listeners are set, so a form opened after an earlier entry shows its
        // values.
        fillFormFieldsWithLastData();
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResultWithPassedExtra(RESULT_USER_CANCELLED);
				finish();
			}
        	
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkAndStoreFormValues();
			}
        	
        });
        
        // The flag defaults to true when the extra is absent; it is read only so it can be echoed
        // back in the result intent.
        Intent intent = getIntent();
        if (intent != null) {
        	passedStartFromBeginningFlag = intent.getBooleanExtra(EXTRA_PASSED_START_FROM_BEGINNING_FLAG, true);
        }
	}
	
	/**
	 * Float.toString gives the text form, so an optional field that was left empty and stored as 0
	 * comes back as "0.0", and 12.5 shows as "12.5".
	 */
	private void fillFormFieldsWithLastData() {
		if (lastData != null) {
			kmEditText.setText(Float.toString(lastData.km));
			privateKmEditText.setText(Float.toString(lastData.private_km));
			fuelLitersEditText.setText(Float.toString(lastData.fuel_liters));
			fuelPriceEditText.setText(Float.toString(lastData.fuel_price));
		}
	}
	
	/**
	 * Parses the required kilometer field first, then the optional ones; the first failure jumps
	 * to its catch and shows a dialog, leaving lastData and the activity as they were so the user
	 * can correct and retry. id_proj stays 0 here and is filled in later by lastParamsToSend.
	 */
	protected void checkAndStoreFormValues() {
		try {
			KilometersData kd = new KilometersData();
			
			kd.km = parseFieldFloat(kmEditText, false);
			kd.private_km = parseFieldFloat(privateKmEditText, true);
			kd.fuel_liters = parseFieldFloat(fuelLitersEditText, true);
			kd.fuel_price = parseFieldFloat(fuelPriceEditText, true);
			
			// Integer division of milliseconds: 1,700,000,123,456 ms becomes 1,700,000,123 s.
			kd.timestamp = (long) (System.currentTimeMillis() / 1000);
			
			// all's ok, store the data.
			lastData = kd;
			
			setResultWithPassedExtra(RESULT_USER_TAPPED_OK);
			finish();
		}
		catch (NumberFormatException e) {
			infoDialogWithMessageId(R.string.message_wrong_kilometers_numeric_data);
		}
		catch (FieldEmptyException e) {
			infoDialogWithMessageId(R.string.message_kilometers_field_required);
		}
		
		
	}
	
	/**
	 * An empty field returns 0 when optional and throws FieldEmptyException when required; any
	 * other text goes to Float.parseFloat, which throws NumberFormatException on input such as
	 * "12,5" or a lone ".".
	 */
	private float parseFieldFloat(EditText field, boolean isOptional) throws FieldEmptyException {
		if (field.getText().length() == 0) {
			if (isOptional) {
				return 0;
			} else {
				throw new FieldEmptyException();
			}
		}
		else {
			return Float.parseFloat(field.getText().toString());
		}
	}
	
	private void infoDialogWithMessageId(int msgId) {
		new AlertDialog.Builder(this)
		.setMessage(getString(msgId))
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.create().show();
	}
	
	public static boolean hasData() {
		return lastData != null;
	}

	/**
	 * Instance form that leaves the stored project id as it is.
	 */
	public String lastParamsToSend() {
		return lastParamsToSend(null);
	}
	
	/**
	 * Returns null when nothing is stored. A non-null projectId is written into the stored entry
	 * itself, so a later call without an id reuses the last one set; the output looks like
	 * user_id=7&data={"km":120.0,...}.
	 */
	public static String lastParamsToSend(Integer projectId) {
		String result = null;
		if (lastData!=null) {
			if (projectId!=null)
				lastData.id_proj = projectId;
			
			result = "user_id=" + App.getLoginUser().id + "&" +
					"data=" + new Gson().toJson(lastData, KilometersData.class);
		}
		return result;
	}
	
	public static void clearLastData() {
		lastData = null;
	}

	@Override
	public int getContentView() {
		return -1;
	}

	/**
	 * Sets this activity's result with our passed extra too
	 * @param resultCode - this activities result code
	 */
	private void setResultWithPassedExtra(int resultCode) {
		// A fresh intent each time, so the flag is the only extra returned.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(EXTRA_PASSED_START_FROM_BEGINNING_FLAG, passedStartFromBeginningFlag);
		setResult(resultCode, returnIntent);
	}
	
	/**
	 * Back counts as a cancel; the result has to be set before super.onBackPressed finishes the
	 * activity for the caller to receive it.
	 */
	@Override
	public void onBackPressed() {
		setResultWithPassedExtra(RESULT_USER_CANCELLED);
		super.onBackPressed();
	}
	
}
