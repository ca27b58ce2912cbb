/*
 * Uploads the local log entries from the last LOG_FOR_LAST_DAYS days through a LogSender thread
 * and reports the outcome as the activity result. onCreate first counts the matching entries; if
 * there are none, it only shows a message and quits. Otherwise the count becomes the progress
 * maximum. It then builds the Handler that receives the sender's progress, status text, success
 * and error messages, and starts the first send. An error offers a retry, which starts a new
 * sender with firstTry false, or a way to give up with RESULT_CANCELED. mRunning tracks whether
 * the activity is between onResume and onPause and decides whether result dialogs are shown.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.LogSender;

import java.util.GregorianCalendar;

public class SendLogActivity extends CompanionActivity {
	public static final int LOG_FOR_LAST_DAYS = 7;
	public static final int LOG_ENTRIES_IN_PAGE = 500;
	
	private ProgressDialog mProgressDialog;
	private boolean mRunning;
	private DBAdapter mDb;
	private Handler mDataSenderProgressHandler;
	private int mOperationsNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		GregorianCalendar gc;
		Cursor logCursor;
        mDb = App.getInstance().getDb();
        gc = new GregorianCalendar();
        // Goes back 7 calendar days from now; the cutoff is passed in Unix seconds, e.g.
        // 1,700,000,000,000 ms becomes 1,700,000,000.
        gc.add(GregorianCalendar.DAY_OF_YEAR, -LOG_FOR_LAST_DAYS);
        logCursor = mDb.getLogEntriesSince((int) (gc.getTimeInMillis()/1000));
        // The cursor is used only for its row count and is closed right away.
        mOperationsNo = logCursor.getCount();
        logCursor.close();
        
        // Returning here skips creating the handler and the progress dialog; only the message
        // dialog is shown.
        if (mOperationsNo == 0) {
        	messageDialogQuit(R.string.data_non_existing);
        	return;
        }

        mDataSenderProgressHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		
        		if (SendLogActivity.this == null || SendLogActivity.this.isFinishing()) {
        		    super.handleMessage(msg);
        		    return;
        		}
        		switch (msg.what) {
	        		case 3: { // update progress
	        			if (mRunning) {
	        				int progress = (Integer) msg.obj;
	        				// Progress is counted in log entries against the maximum taken from
	        				// mOperationsNo, e.g. 250 of 1200.
	        				mProgressDialog.setProgress(progress);
	        			}
	        			break;
	        		}
	        		case 2: { // new operation
	        			if (mRunning) mProgressDialog.setMessage((String) msg.obj);
	        			break;
	        		}
	        		case 1: { // success
	        			mProgressDialog.cancel();
	        			sendingSuccessful();
	        			break;
	        		}
	        		case 0: { // error
	        			mProgressDialog.cancel();
	        			// A failure does not end the activity; the user decides in the reconnect
	        			// dialog whether to try again.
	        			showReconnectDialog();
	        			break;
	        		}
        		}
        		super.handleMessage(msg);
        	}
        };
        
        createProgressDialog();
        sendData(true);
	}
	
	@Override
	public void onPause() {
		mRunning = false;
		super.onPause();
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
	
	private void showReconnectDialog() {
		new AlertDialog.Builder(this)
			.setMessage(getResources().getText(R.string.connection_error))
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					dialog.dismiss();
					// A retry passes firstTry false to LogSender and reuses the same progress
					// dialog, which sendData shows again.
					sendData(false);
			    }
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
					sendingUnsuccessful();
			    }
			}).create().show();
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
	
	private void sendData(boolean firstTry) {
		if (!App.isOnline()) {
			// This check runs on every try, so a retry without a network also ends the activity
			// with RESULT_CANCELED.
			messageDialogQuit(R.string.network_not_available);
			return;
		}
        mProgressDialog.show();
		Thread t = new Thread(new LogSender(this, mDataSenderProgressHandler, firstTry));
		t.start();
	}
	
	private void sendingUnsuccessful() {
		// While paused no dialog is shown; the result is set and the activity finishes at once.
		if (mRunning) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.log_not_sent)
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
				.setMessage(R.string.log_sent)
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
