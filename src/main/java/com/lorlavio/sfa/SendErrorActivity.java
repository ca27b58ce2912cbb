/*
 * Sends error reports to the server on a background thread while a progress dialog is shown, then
 * reports the outcome as the activity result. onCreate builds a Handler through which the
 * ErrorSender thread posts progress (what 3), a new status text (2), success (1) or failure (0).
 * Because the Handler is created on the main thread, these messages are handled on the UI thread.
 * mRunning is set in onResume and cleared in onPause. It decides whether progress is drawn and
 * whether the outcome is shown in a dialog or the activity just finishes with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lorlavio.sfa.data.ErrorSender;

public class SendErrorActivity extends CompanionActivity {
	private ProgressDialog mProgressDialog;
	private boolean mRunning;
	private Handler mDataSenderProgressHandler;
	private Resources mRes;
	private int mOperationsNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		// The whole send counts as one operation, so the progress bar runs from 0 to 1.
		mOperationsNo = 1;
		mRes = getResources();
		
		mDataSenderProgressHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		
        		// Messages that arrive after finish has been called are dropped, so no dialog is
        		// opened on a closing activity.
        		if (SendErrorActivity.this == null || SendErrorActivity.this.isFinishing()) {
        		    super.handleMessage(msg);
        		    return;
        		}
        		switch (msg.what) {
	        		case 3: { // update progress
	        			if (mRunning) {
	        				int progress = (Integer) msg.obj;
	        				// With one operation the text reads as the sending label followed by,
	        				// e.g., 1/1.
	        				mProgressDialog.setMessage(mRes.getString(R.string.visit_sending_progress) + " " + progress + "/" + mOperationsNo);
	        				mProgressDialog.setProgress(progress);
	        			}
	        			break;
	        		}
	        		case 2: { // new operation
	        			if (mRunning) mProgressDialog.setMessage((String) msg.obj);
	        			break;
	        		}
	        		case 1: { // success
	        			// Success and failure close the progress dialog even while the activity is
	        			// paused; only the follow-up dialog depends on mRunning.
	        			mProgressDialog.cancel();
	        			sendingSuccessful();
	        			break;
	        		}
	        		case 0: { // error
	        			mProgressDialog.cancel();
	        			sendingUnsuccessful();
	        			break;
	        		}
        		}
        		super.handleMessage(msg);
        	}
        };
        
        createProgressDialog();
        sendData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mRunning = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mRunning = true;
	}
	
	@Override
	public int getContentView() {
		return -1;
	}
	
	private void createProgressDialog(){
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(mOperationsNo);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.data_sending);
        mProgressDialog.setMessage("");
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void messageDialogQuit(int messageResId) {
    	new AlertDialog.Builder(this)
		.setMessage(messageResId)
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
		    }
		}).create().show();
	}
	
	private void sendData() {
		// Without a network the progress dialog is never shown and no thread is started; the user
		// sees a message and the activity ends with RESULT_CANCELED.
		if (!App.isOnline()) {
			messageDialogQuit(R.string.network_not_available);
			return;
		}
        mProgressDialog.show();
		Thread t = new Thread(new ErrorSender(this, mDataSenderProgressHandler));
		t.start();
	}
	
	private void sendingUnsuccessful() {
		// While paused no dialog is shown; the result is set and the activity finishes at once.
		if (mRunning) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.error_not_sent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
						setResult(RESULT_CANCELED);
						finish();
				    }
				})
				.create().show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void sendingSuccessful() {
		if (mRunning) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.error_sent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
						setResult(RESULT_OK);
						finish();
				    }
				})
				.create().show();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
