/*
 * Downloads document history for one project and location on a background thread and reports the
 * outcome back to the caller. loadData starts a HistoryLoader that sends status, error and success
 * messages to a Handler bound to the main thread. A spinner shows while the loader runs. Success
 * finishes with RESULT_OK, while an error offers a retry. Declining, or an error while the screen
 * is not in the foreground, finishes with result code 2. mRunning is true between onResume and
 * onPause and decides whether dialogs may be shown.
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

import com.lorlavio.sfa.data.HistoryLoader;

/**
 * Synchronizacja historii dokumentów.
 *
 */
public class HistorySyncActivity extends CompanionActivity {
	

	/**
	 * Dialog Progress.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Dialog AlertDialog.
	 */
	private AlertDialog.Builder mDialogBuilder;
	/**
	 * Czy aktywność działa.
	 */
	private boolean mRunning;
	/**
	 * Obsługa datala, zapytanie i odpowiedź.
	 */
	private Handler mDataLoaderProgressHandler;
	/**
	 * Values the handler switches on in msg.what; any other value is ignored.
	 */
	private final static int DATA_LOADER_PROGRESS_ERROR = 0;
	private final static int DATA_LOADER_PROGRESS_OPERATION_SUCCESFUL = 1;
	private final static int DATA_LOADER_PROGRESS_TEXT_STATUS = 2;
	/**
	 * Stałe do transmisji danych.
	 */
	public static final String EXTRA_ID_PROJECT = "id_proj";
	public static final String EXTRA_ID_LOCALIZATION = "id_loc";
	private int mProjectId;
	private int mLocalizationId;
	/**
	 * Obiekty.
	 */
	private Resources mRes;

	@Override
	public int getContentView() {
		// Returns -1, like EMPTY_LAYOUT in CompanionFragmentActivity; this screen shows only
		// dialogs.
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mRes = getResources();
		createProgressDialog();
		mLocalizationId = getIntent().getIntExtra(EXTRA_ID_LOCALIZATION, 0);
		mProjectId = getIntent().getIntExtra(EXTRA_ID_PROJECT, 0);
		// A Handler built with no arguments binds to the creating thread's Looper, here the main
		// thread, so the loader thread's messages are handled on the UI thread. It must exist
		// before loadData passes it to the loader.
		mDataLoaderProgressHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				// Messages that arrive after finishing has begun are dropped, and status text is
				// applied only while the activity is in the foreground.
				if (HistorySyncActivity.this != null && !HistorySyncActivity.this.isFinishing()) {
					switch (msg.what) {
					case DATA_LOADER_PROGRESS_TEXT_STATUS:
						if (mRunning) {
							mProgressDialog.setMessage((String) msg.obj);
						}
						break;
					case DATA_LOADER_PROGRESS_ERROR:
						// The spinner is closed before the retry question appears; reconnecting
						// shows it again through loadData.
						mProgressDialog.cancel();
						showReconnectDialog(getResources().getText(R.string.connection_error).toString());
						break;
					case DATA_LOADER_PROGRESS_OPERATION_SUCCESFUL:
						mProgressDialog.cancel();
						synchronizationSuccessful();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		loadData();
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

	/**
	 * Tworzenie dialog progress.
	 */
	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(R.string.synchronization);
		mProgressDialog.setMessage(mRes.getString(R.string.history_syncing));
		mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Meldunek.
	 */
	private void showTextDialog(String text) {
		// In the background no dialog is shown and the activity ends at once with result code 2.
		if (mRunning) {
			new AlertDialog.Builder(this).setMessage(text)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finishUnsuccessful();
								}
							}).create().show();
		} else {
			finishUnsuccessful();
		}
	}

	/**
	 * Komunikat o ponownym połączeniu.
	 */
	private void showReconnectDialog(String text) {
		if (mRunning) {
			new AlertDialog.Builder(this)
					.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Yes restarts the whole download on a new thread.
							loadData();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finishUnsuccessful();
						}
					}).create().show();
		} else {
			finishUnsuccessful();
		}
	}

	/**
	 * Meldunek podany jako parametr.
	 */
	private void messageDialog(String text) {
		// A single builder is reused and only its message is replaced. The dialog can be cancelled
		// and does not finish the activity.
		if (mDialogBuilder == null) {
			mDialogBuilder = new AlertDialog.Builder(this)
					.setMessage(text)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
							});
		} else {
			mDialogBuilder.setMessage(text);
		}
		mDialogBuilder.create().show();
	}

	/**
	 * Synchronizacja zakończona powodzeniem.
	 */
	private void synchronizationSuccessful() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Startuj wątek z pobieraniem danych.
	 */
	private void loadData() {
		// When offline, only a message is shown. No thread starts, the spinner stays hidden, and
		// the activity stays open.
		if (! App.isOnline()) {
			messageDialog(mRes.getString(R.string.network_not_available));
			return;
		}
		mProgressDialog.show();
		// Each call starts a new thread with the same project and location ids.
		Thread t = new Thread(new HistoryLoader(this, mDataLoaderProgressHandler, mProjectId, mLocalizationId));
		t.start();
	}

	/**
	 * Zakończ bez powodzenia.
	 */
	private void finishUnsuccessful() {
		// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
		// tell a failed sync from a cancel.
		setResult(2);
		finish();
	}	
}
