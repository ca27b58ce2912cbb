/*
 * Prints one stored document on a Bluetooth printer and then finishes the activity with RESULT_OK,
 * or with RESULT_CANCELED after an error or cancel. onCreate checks the intent extras and calls
 * findPrinterAndPrint. With no saved printer address, that method runs Zebra discovery so the user
 * can pick a printer. Otherwise it connects on a worker thread through either the Sewoo
 * BluetoothPort or a Zebra CPCL connection, chosen by the device name. On that thread
 * printDocument runs a state machine kept in mPrintState; whenever the user must answer,
 * showPrintBlockingDialog shows a dialog on the UI thread and spins the worker's Looper until the
 * answer re-enters printDocument. Zebra output is CPCL text passed through hackPol and encoded as
 * windows-1252, Sewoo output goes through ESCPOSPrinter after hackMaz, and both paths pause with
 * delay between writes.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Company;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLineSimple;
import com.lorlavio.sfa.datadefs.GratisWzData;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ReportAuditData;
import com.lorlavio.sfa.datadefs.ReportAuditLabels;
import com.lorlavio.sfa.env.EnvParams;
import com.sewoo.jpos.printer.ESCPOSPrinter;
import com.sewoo.port.android.BluetoothPort;
import com.sewoo.request.android.RequestHandler;
import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.discovery.BluetoothDiscoverer;
import com.zebra.android.discovery.DiscoveredPrinter;
import com.zebra.android.discovery.DiscoveredPrinterBluetooth;
import com.zebra.android.discovery.DiscoveryHandler;
import com.zebra.android.printer.PrinterLanguage;
import com.zebra.android.printer.ZebraIllegalArgumentException;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Callers start this for a result. DOCUMENT_TYPE and DOCUMENT_NUMBER are always required. Types 3
 * and 4 also need DOCUMENT_NUMBER_FULL and LOCATION_ID, and type 5 needs a nonzero REPORT_ID plus
 * LOCATION_ID. Without the required extras dataError logs the problem and closes the screen before
 * any Bluetooth work starts.
 */
public class PrintDocViaBluetoothActivity extends CompanionActivity {

	/**
	 * Read from EnvParams once per instance. When true, the Zebra print methods and
	 * seewooPrintSellDocument send only the document number and return before building any layout;
	 * seewooPrintAuditDocument does not check it.
	 */
	private final boolean printOnlyDocNumber = EnvParams.PRINT_ONLY_DOC_NUMBER;

	/**
	 * Request code for the system enable-Bluetooth screen. onActivityResult matches on it to
	 * resume printing or to report that Bluetooth stayed off.
	 */
	public static int REQUEST_ENABLE_BLUETOOTH = 1;

	public static final String DOCUMENT_TYPE = "doc_type";
	public static final String DOCUMENT_NUMBER = "doc_no";
	public static final String DOCUMENT_NUMBER_FULL = "doc_no_full";
	public static final String LOCATION_ID = "LOCATION_ID";
	public static final String LOCATION_NETWORK_ID = "LOCATION_NETWORK_ID";
	public static final String REPORT_ID = "REPORT_ID";

	private static final String CRLF = "\r\n";
	/**
	 * Wrap widths passed to nextLineIfNeed: 32 characters for the Sewoo sales document, and 64 for
	 * the audit report. The Sewoo summary headers are also exactly 32 characters (four columns of
	 * 8), so padding elsewhere is sized to match.
	 */
	public static final int SEEWOO_SHORT_MAX_CHAR_LENGTH = 32;
	public static final int SEEWOO_LONG_MAX_CHAR_LENGTH = 64;

	private Integer mDocumentType;
	private Integer mDocNo;
	private String mFullDocNo;
	private Integer mLocId;
	private Integer mLocIdNetwork;
	private int mReportId;

	private DBAdapter mDb;
	/**
	 * Progress of the print job, kept across re-entries of printDocument. null or 0 means start, 1
	 * means fonts are missing and an answer is pending, 2 means route by type, 3/4 are the sales
	 * original/copy, 5/6 the zebraPrintKP original/copy, 7 the audit, 100/101 the type 3/4
	 * original/copy, and 1000 means done, where every later step check fails.
	 */
	private Integer mPrintState;
	private Resources mRes;

	private ZebraPrinter mPrinter;
	private ProgressDialog mProgressDialog;
	/**
	 * Set on the worker thread in the Sewoo branch. The Sewoo print loops use it to disconnect and
	 * reconnect between attempts, and the branch's finally nulls it after waiting for the
	 * disconnect.
	 */
	private BluetoothPort bluetoothPort;
	public static final String SEEWOO_NAME_PREFIX = "";
	/**
	 * The RequestHandler thread started for each Sewoo attempt. It is interrupted and nulled after
	 * each attempt, on reconnect, and again in onDestroy if it is still alive.
	 */
	private Thread thread;

	/**
	 * Parallel lists filled by foundPrinter in step, so index i of the names matches index i of
	 * the addresses. printersFound relies on that when it maps a dialog choice back to an address.
	 */
	private ArrayList<String> mDiscoveredPrinters = null;
	private ArrayList<String> mDiscoveredPrintersAddresses = null;
	private DiscoveryHandler mDiscoveryHandler = null;
	private BluetoothAdapter bluetoothAdapter;

	public static final String DIALOG_DATA_KEY = "dialog_ret_key";

	/**
	 * Non-null only while the Zebra branch holds an open connection, together with mPrinter.
	 * printSellDocument picks Zebra or Sewoo by whether mPrinter is set, and disconnect clears
	 * both.
	 */
	private ZebraPrinterConnection mZebraPrinterConnection = null;

	/**
	 * Written by testStoreFonts with the result of the font comparison.
	 */
	private boolean mFontsNotInstalled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.registerExceptionHandler(this);

		mRes = getResources();

		Intent intent = getIntent();

		// getIntExtra would return 0 for a missing key. The hasExtra test turns a missing extra
		// into null, so absence is told apart from a real 0.
		mDocNo = intent.hasExtra(DOCUMENT_NUMBER) ? intent.getIntExtra(DOCUMENT_NUMBER, 0) : null;
		if (mDocNo == null) {
			dataError("brak parametru - nr dokumentu!!");
			return;
		}

		mDocumentType = intent.hasExtra(DOCUMENT_TYPE) ? intent.getIntExtra(DOCUMENT_TYPE, 0) : null;
		if (mDocumentType == null) {
			dataError("brak parametru - receipt!");
			return;
		}

		// Types 3 and 4 print through zebraPrintPosGratisWz, which needs the full number text and
		// a location. Without them the screen closes here.
		if (mDocumentType == 4 || mDocumentType == 3) {
			mFullDocNo = intent.hasExtra(DOCUMENT_NUMBER_FULL) ? intent.getStringExtra(DOCUMENT_NUMBER_FULL) : null;
			if (mFullDocNo == null) {
				dataError("brak pelnego numeru wz, mimo ze wywolano drukowanie wz pos lub gratis!");
				return;
			}
			mLocId = intent.hasExtra(LOCATION_ID) ? intent.getIntExtra(LOCATION_ID, 0) : null;
			if (mLocId == null) {
				dataError("brak parametru location, mimo ze wywolano drukowanie wz pos lub gratis!");
				return;
			}
			// The network location id is read but not required; it stays null when absent.
			mLocIdNetwork = intent.hasExtra(LOCATION_NETWORK_ID) ? intent.getIntExtra(LOCATION_NETWORK_ID, 0) : null;
		}

		if (mDocumentType == 5) {
			// Type 5 uses 0 as the missing marker, so a report id of 0 is rejected the same as no
			// extra at all.
			mReportId = intent.hasExtra(REPORT_ID) ? intent.getIntExtra(REPORT_ID, 0) : 0;
			if (mReportId == 0) {
				dataError("brak parametru report, mimo ze wywolano drukowanie audytu!");
				return;
			}
			mLocId = intent.hasExtra(LOCATION_ID) ? intent.getIntExtra(LOCATION_ID, 0) : null;
			if (mLocId == null) {
				dataError("brak parametru location, mimo ze wywolano drukowanie audytu!");
				return;
			}
		}

		// The discoverer calls these methods off the UI thread. Each one posts its work with
		// runOnUiThread, so the printer lists and all dialogs are only touched on the UI thread.
		mDiscoveryHandler = new DiscoveryHandler() {
			@Override
			public void foundPrinter(final DiscoveredPrinter printer) {
				runOnUiThread(new Runnable() {
					public void run() {
						DiscoveredPrinterBluetooth printerBluetooth = (DiscoveredPrinterBluetooth) printer;
						mDiscoveredPrinters.add(printerBluetooth.friendlyName);
						mDiscoveredPrintersAddresses.add(printerBluetooth.address);
					}
				});
			}

			@Override
			public void discoveryFinished() {
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgressDialog();
						printersFound();
					}
				});
			}

			@Override
			public void discoveryError(final String message) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Only this exact message text leads to the turn-Bluetooth-on notice,
						// which closes the screen with RESULT_CANCELED. Any other text goes to
						// errorDialog, which offers Retry.
						if (message.equals("Bluetooth radio is currently disabled")) {
							messageDialogQuit(R.string.turn_bluetooth_on, RESULT_CANCELED);
						} else {
							errorDialog(mRes.getString(R.string.error_finding_printer) + " " + message);
						}
					}
				});
			}
		};

		// The lists must exist before the first findPrinterAndPrint, because foundPrinter appends
		// to them without a null check.
		mDiscoveredPrinters = new ArrayList<String>();
		mDiscoveredPrintersAddresses = new ArrayList<String>();
		findPrinterAndPrint();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the enable screen restarts the whole search-or-connect flow, and
		// RESULT_CANCELED offers Retry or Quit. Any other result code is ignored.
		if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
			if (resultCode == RESULT_OK) {
				findPrinterAndPrint();
			} else if (resultCode == RESULT_CANCELED) {
				errorDialog(mRes.getString(R.string.error_turning_bluetooth_on));
			}
		}
	}

	/**
	 * Returns true only when an adapter exists and is enabled. With no adapter it shows a notice
	 * that closes the screen. When Bluetooth is off it asks the system to enable it and returns
	 * false, and onActivityResult continues from there.
	 */
	private boolean checkBluetoothTurnOn() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			messageDialogQuit(R.string.device_does_not_support_bluetooth, RESULT_CANCELED);
			return false;
		} else if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
			return false;
		}
		return true;
	}

	/**
	 * Entry point for every attempt, including retries from the dialogs. With no saved MAC address
	 * it discovers printers on a background thread. With an address it connects on a worker thread
	 * and runs printDocument there, so all printing and waiting happen off the UI thread.
	 */
	private void findPrinterAndPrint() {
		showProgressDialog(mRes.getString(R.string.turning_bluetooth_on));
		if (!checkBluetoothTurnOn()) {
			return;
		}

		if (App.getPrinterMACAddr() == null) {
			showProgressDialog(mRes.getString(R.string.finding_printer));

			// The thread prepares a Looper before calling findPrinters and quits it in finally,
			// whether the call returns or throws. An exception thrown synchronously is shown
			// through errorDialog on the UI thread.
			Thread t = new Thread(new Runnable() {

				public void run() {
					Looper.prepare();
					try {
						BluetoothDiscoverer.findPrinters(PrintDocViaBluetoothActivity.this, mDiscoveryHandler);
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								errorDialog(mRes.getString(R.string.error_finding_printer) + " " + e.getMessage());
							}
						});
					} finally {
						Looper.myLooper().quit();
					}
				}
			});
			t.start();
		} else {
			showProgressDialog(mRes.getString(R.string.connecting_to_printer));
			Thread t = new Thread(new Runnable() {
				public void run() {
					// This Looper is what lets showPrintBlockingDialog create a Handler on this
					// worker thread and call Looper.loop while it waits for the user.
					Looper.prepare();
					bluetoothPort = BluetoothPort.getInstance();
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(App.getPrinterMACAddr());
					// A device whose name is non-null and contains SEEWOO_NAME_PREFIX takes the
					// Sewoo BluetoothPort path; any other device is opened as a Zebra connection
					// using the same saved address.
					if (remoteDevice.getName()!= null
						&& remoteDevice.getName().contains(SEEWOO_NAME_PREFIX)) {
						try {
							bluetoothPort.connect(remoteDevice);
							if (bluetoothPort.isConnected()) {
								// printDocument(null) runs the whole job on this thread and blocks
								// inside nested loops while dialogs are open. Only after it
								// returns, or after a connect failure, does the finally block
								// below close the port.
								printDocument(null);
							} else {
								displayConnectionOptions();
							}
						} catch (IOException e) {
							e.printStackTrace();
							displayConnectionOptions();
						} finally {
							// The port is closed and then isConnected is polled every 500 ms after
							// a first 500 ms pause. The do-while always waits at least once, so
							// closing takes at least 1 s. Both fields are nulled so the next
							// attempt fetches a fresh port and adapter.
							try {
								bluetoothPort.disconnect();
								delay();
								int retry = 0;
								do {
									delay();
									retry++;
									Log.d("SEEWOO", "Seewoo printer waiting for disconnecting: " + retry);
								} while (bluetoothPort.isConnected());

								bluetoothPort = null;
								bluetoothAdapter = null;
								Log.d("SEEWOO", "Seewoo printer disconnected after " + retry + " retry's");
							} catch (IOException | InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						mZebraPrinterConnection = new BluetoothPrinterConnection(App.getPrinterMACAddr());
						try {
							mZebraPrinterConnection.open();
							if (mZebraPrinterConnection.isConnected()) {
								// mPrinter is created only after the connection reports it is
								// connected. Its presence is what later routes printSellDocument
								// to the Zebra layout and enables the font check and logo upload.
								mPrinter = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, mZebraPrinterConnection);
								printDocument(null);
							} else {
								disconnect();
								displayConnectionOptions();
							}
						} catch (ZebraPrinterConnectionException e) {
							Log.e("", "Zebra ZebraPrinterConnectionException(1): " + e.getMessage());
							disconnect();
							displayConnectionOptions();
						}

					}
				}
			});
			t.start();
		}
	}

	/**
	 * Closes only the Zebra connection; the Sewoo port is closed by the worker's finally. A failed
	 * close is only logged. Both Zebra fields are nulled in every case, and with no connection
	 * open the method just nulls them.
	 */
	private void disconnect() {
		try {
			if (mZebraPrinterConnection != null) {
				mZebraPrinterConnection.close();
			}
		} catch (ZebraPrinterConnectionException e) {
			Log.e("", "Zebra disconnect ZebraPrinterConnectionException(3): " + e.getMessage());
		} finally {
			mZebraPrinterConnection = null;
			mPrinter = null;
		}
	}

	/**
	 * Can be called from the worker thread because the dialog is posted to the UI thread. Retry
	 * reconnects to the same saved address. Re-find clears the saved printer, so
	 * findPrinterAndPrint takes the discovery branch. Cancel finishes with RESULT_CANCELED.
	 */
	private void displayConnectionOptions() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideProgressDialog();
				AlertDialog dialog = new AlertDialog.Builder(PrintDocViaBluetoothActivity.this)
						.setMessage(R.string.error_connecting_to_printer).setCancelable(false)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int whichButton) {
								dialog.dismiss();
								findPrinterAndPrint();
							}
						}).setNeutralButton(R.string.re_find, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								App.clearPrinter();
								findPrinterAndPrint();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int whichButton) {
								dialog.dismiss();
								setResult(RESULT_CANCELED);
								finish();
							}
						}).create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Runs on the UI thread when discovery ends. A printer without a friendly name is listed by
	 * its address at the same index, or by "-" if there is none. Picking one stores its address
	 * and restarts findPrinterAndPrint, which now takes the connect branch. An empty result shows
	 * errorDialog.
	 */
	private void printersFound() {
		if (mDiscoveredPrinters.size() > 0) {
			String[] strArray = new String[mDiscoveredPrinters.size()];
			mDiscoveredPrinters.toArray(strArray);

			for (int iIdx = 0; iIdx < strArray.length; iIdx++) {
				if (strArray[iIdx] == null) {
					if (mDiscoveredPrintersAddresses.size() > iIdx) {
						strArray[iIdx] = mDiscoveredPrintersAddresses.get(iIdx);
					} else {
						strArray[iIdx] = "-";
					}
				}

			}

			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_printer)
					.setItems(strArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							App.setPrinterMACAddr(mDiscoveredPrintersAddresses.get(which));
							findPrinterAndPrint();
						}
					}).create();
			dialog.show();
		} else {
			errorDialog(mRes.getString(R.string.cannot_find_printer));
		}
	}

	/**
	 * Must run on the worker thread after Looper.prepare. The no-argument Handler binds to that
	 * thread's Looper. The dialog is posted to the UI thread, and the worker then blocks in
	 * Looper.loop. Because the dialog cannot be cancelled, exactly one button sends the answer
	 * back: true for OK or Yes, false for No. With allowCancel false, only OK exists, so the
	 * answer is always true.
	 */
	private void showPrintBlockingDialog(int resourceId, final boolean allowCancel) {
		// blokujemy watek drukowania i czekamy na decyzje uzytkownika
		Handler documentPrintHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean printCopy = msg.getData().getBoolean(DIALOG_DATA_KEY);
				// printDocument runs inside handleMessage on the worker thread. Any further
				// blocking dialog therefore nests another Looper.loop on the same thread, and
				// mPrintState, not the call stack, decides where printing resumes. After that call
				// returns, this looper is quit so the waiting loop below can return.
				printDocument(printCopy);
				this.getLooper().quit();
			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				hideProgressDialog();
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PrintDocViaBluetoothActivity.this).setMessage(resourceId)
						.setCancelable(false);
				final Bundle dialogResultData = new Bundle();
				final Message dialogResultMessage = new Message();
				DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						showProgressDialog(mRes.getString(R.string.printing));
						dialogResultData.putBoolean(DIALOG_DATA_KEY, true);
						dialogResultMessage.setData(dialogResultData);
						documentPrintHandler.sendMessage(dialogResultMessage);
					}
				};
				DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						showProgressDialog(mRes.getString(R.string.printing));
						dialogResultData.putBoolean(DIALOG_DATA_KEY, false);
						dialogResultMessage.setData(dialogResultData);
						documentPrintHandler.sendMessage(dialogResultMessage);
					}
				};
				if (!allowCancel) {
					dialogBuilder.setPositiveButton(R.string.ok, positiveButton);
				} else {
					dialogBuilder.setPositiveButton(R.string.yes, positiveButton);
					dialogBuilder.setNegativeButton(R.string.no, negativeButton);
				}
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
		// The worker thread stays blocked here until a looper quit makes loop return, either from
		// the handler above or from printDocument's finish or error path.
		Looper.loop();
	}

	/**
	 * The first call passes null. Later calls come from a dialog answer and pass true or false.
	 * The states that read printCopy (1, 4, 6 and 101) are normally reached only in a call started
	 * by an answer, where the value is non-null. Each block below checks mPrintState in turn, so
	 * one call can advance through several states until it blocks or finishes.
	 */
	private void printDocument(final Boolean printCopy) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					showProgressDialog(mRes.getString(R.string.printing));
				}
			});

			boolean finished = false;

			// The font check only runs for Zebra, because mPrinter is null on the Sewoo path.
			// testStoreFonts returns true whatever it finds, so this normally moves straight to
			// state 2.
			if (mPrintState == null || mPrintState == 0) {
				boolean fontsInstalled = true;
				if (mPrinter != null) {
					fontsInstalled = testStoreFonts();
				}
				if (!fontsInstalled) {
					mPrintState = 1;
					final int fontsNotInstalledMessageID = R.string.fonts_not_installed;
					final boolean allowCancel = true;
					showPrintBlockingDialog(fontsNotInstalledMessageID, allowCancel);
				} else {
					mPrintState = 2;
				}
			}

			// brak fontow - uzytkownik zdecydowal, czy drukowac dalej
			if (mPrintState == 1) {
				// A No answer to the missing-fonts question ends the job without printing
				// anything, while Yes continues to routing.
				if (!printCopy) {
					finished = true;
				} else {
					mPrintState = 2;
				}
			}

			// mDb is fetched lazily here, so every later step can use it. Types 0 to 2 go to state
			// 3, types 3 and 4 to 100, and type 5 to 7. Any other type stays at 2, and the call
			// returns without printing or finishing.
			if (mPrintState == 2) {
				if (mDb == null) {
					mDb = App.getInstance().getDb();
				}

				if (mDocumentType == 0
					|| mDocumentType == 1
					|| mDocumentType == 2) {
					mPrintState = 3;
				} else if (mDocumentType == 3
							 || mDocumentType == 4) {
					mPrintState = 100;
				} else if (mDocumentType == 5) {
					mPrintState = 7;
				}
			}

			// Prints the original, records state 4 before blocking, and asks about a copy. The
			// answer re-enters this method at state 4.
			if (mPrintState == 3) {
				printSellDocument(true);
				mPrintState = 4;
				showPrintBlockingDialog(R.string.message_print_document_copy, true);
			}

			if (mPrintState == 4) {
				if (printCopy) {
					printSellDocument(false);
				}

				// The document is read again to decide about the zebraPrintKP slip. The payment
				// type is looked up by index in Document.WAY_OF_PAYMENT.
				Document doc = mDb.getDocument(mDocumentType, mDocNo);
				boolean isCashPayment = isCashPayment(Document.WAY_OF_PAYMENT[doc.paymentWay]);

				Project proj = mDb.getProject(doc.projectId);
				boolean shouldPrintKP = proj != null && proj.options.printKP;

				// The extra slip is printed only for type 0, a payment way found in
				// WAY_OF_PAYMENT_NO_DELAYED, and a project with options.printKP set. If the copy
				// was refused (printCopy false), no dialog appears and the state-5 block below
				// runs in the same call. If the copy was printed, the user must first confirm the
				// tear-off with OK.
				shouldPrintKP = isCashPayment && mDocumentType == 0 && shouldPrintKP;

				if (shouldPrintKP) {
					mPrintState = 5; // mamy jeszcze kp do wydrukowania
					if (printCopy) { // ale tylko jezeli zatwierdzono wydruk poprzedniej kopii dokumentu
						showPrintBlockingDialog(R.string.message_tear_off_page_to_continue, false);
					}
				} else {
					finished = true;
				}

			}

			// zebraPrintKP is Zebra-only: it writes through mZebraPrinterConnection, which is null
			// on the Sewoo path.
			if (mPrintState == 5) {
				zebraPrintKP(true);
				mPrintState = 6;
				showPrintBlockingDialog(R.string.message_print_document_copy, true);
			}

			// Only a Yes answer prints the copy; either answer ends the job.
			if (mPrintState == 6) {
				if (printCopy) {
					zebraPrintKP(false);
				}
				finished = true;
			}

			// Same original-then-ask pattern as state 3, but for types 3 and 4, and always on the
			// Zebra connection.
			if (mPrintState == 100) {
				zebraPrintPosGratisWz(true);
				mPrintState = 101;
				showPrintBlockingDialog(R.string.message_print_document_copy, true);
			}

			// The audit goes to the Sewoo printer and needs no answer, so it finishes in the same
			// call. seewooPrintAuditDocument itself prints two copies.
			if (mPrintState == 7) {
				seewooPrintAuditDocument();
				finished = true;
			}

			if (mPrintState == 101) {
				if (printCopy) {
					zebraPrintPosGratisWz(false);
				}
				finished = true;
			}

			// Closes any Zebra connection and finishes the activity with RESULT_OK on the UI
			// thread. State 1000 makes any outer printDocument call that resumes after a nested
			// loop skip every step. Quitting this Looper lets the blocked loop return.
			if (finished) {
				disconnect();
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgressDialog();
						printSuccessful();
					}
				});
				mPrintState = 1000;
				Looper.myLooper().quit();
			}
		} catch (final Exception e) {
			Log.e("", "Exception: " + e.getMessage());
			disconnect();

			if (mDb != null) {
				try {
					mDb.logErr("Wydruk dokumentu: " + e.getMessage());
				} catch (Exception ex) {

				}
				mPrintState = 1000;
				Looper.myLooper().quit();
			}

			runOnUiThread(new Runnable() {
				public void run() {
					hideProgressDialog();
					errorDialog(mRes.getString(R.string.printing_error));
					App.getInstance().getDb().logErr(String.valueOf(e.getClass()) + " : " + e.getMessage());
				}
			});
		}
	}

	/**
	 * Chooses the layout by connection type: the Zebra CPCL layout when mPrinter was created,
	 * otherwise the Sewoo ESC/POS layout.
	 */
	private void printSellDocument(boolean isOriginal) throws UnsupportedEncodingException, ZebraPrinterConnectionException {
		if(mPrinter != null) {
			zebraPrintSellDocument(isOriginal);
		} else {
			seewooPrintSellDocument(isOriginal);
		}
	}

	/**
	 * Returns the first nonzero code from printerCheck or status; after a failed check it
	 * reconnects once and checks again. Otherwise it prints a short test text, logs any exception,
	 * waits 500 ms and returns 0. It shows Toasts and must run on a thread that can do so.
	 */
	private int seewooTestPrint() {
		RequestHandler rh = new RequestHandler();
		thread = new Thread(rh);
		thread.start();
		ESCPOSPrinter seewooPrinter = new ESCPOSPrinter();
		int result = 0;
		try {
			boolean checkFailed = (result = seewooPrinter.printerCheck()) != 0;
			if (checkFailed) {
				Toast.makeText(this, "Seewoo printer check failure", Toast.LENGTH_LONG).show();
			}
			if (checkFailed) {
				try {
					bluetoothPort.disconnect();
					bluetoothPort.connect(App.getPrinterMACAddr());
					seewooPrinter = new ESCPOSPrinter();
					if ((result = seewooPrinter.printerCheck()) != 0) {
						Toast.makeText(this, "Seewoo printer check failure after reconnect", Toast.LENGTH_LONG).show();
						return result;
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}

			if ((result = seewooPrinter.status()) != 0) {
				Toast.makeText(this, "Seewoo printer status failure", Toast.LENGTH_LONG).show();
				return result;
			}

			seewooPrinter.setAsync(false);

			StringBuilder sb = new StringBuilder();
			sb.append((char)27 + "")
				.append((char)27 + "")
				.append((char)27 + "|2CTEST DRUKARKI")
				.append('\n')
				.append('\n');

			seewooPrinter.printNormal(sb.toString());
			seewooPrinter.lineFeed(3);
		} catch (Exception e) {
			Log.e("SEEWOO", e.toString() + " " + e.getMessage());
		}
		delay();
		return 0;
	}

	private void dialog(String msg) {
		new AlertDialog.Builder(this)
			.setTitle("SEEWOO")
			.setMessage(msg)
			.setCancelable(true)
			.show();
	}

	/**
	 * Prints the document for types 3 and 4. It uses the project selected in App rather than one
	 * stored with the document, and the lines come from the getWzLines cursor for that project and
	 * location. If the cursor is empty it is closed and nothing is printed, yet printDocument
	 * still treats the original as done and asks about a copy.
	 */
	private void zebraPrintPosGratisWz(boolean isOriginal) throws UnsupportedEncodingException, ZebraPrinterConnectionException {
		String fullDocNo = mFullDocNo;
		Project project = App.getSelectedProject();

		Localization loc = mDb.getLocalization(project.id, mLocId);

		Cursor cursor = mDb.getWzLines(mDocumentType, project.id, mLocId);

		if (cursor.getCount() <= 0) {
			cursor.close();
			return;
		}

		int nameColumn = cursor.getColumnIndex("name");
		int quantityColumn = cursor.getColumnIndex("quantity");

		GratisWzData gratisWZdata = project.options.gratisWZdata;
		Localization recipient = mDb.getLocalization(App.getSelectedProjectId(), mLocId);

		// This path sends only the full number and returns.
		if (printOnlyDocNumber) {
			String s = (fullDocNo) + (isOriginal ? "" : "");
			zebraPrintString(s);
			return;
		}

		// The output goes out in order: a line-mode page with the heading, then the logo, then the
		// seller and recipient page, then the boxed table header, then one label per product line,
		// and last the signature label. Each write is followed by a pause.
		StringBuilder sb = new StringBuilder();
		{
			sb.append("! U1 BEGIN-PAGE").append(CRLF);
			sb.append("! U1 IN-DOTS").append(CRLF);
			sb.append("! U1 PAGE-WIDTH " + 580).append(CRLF);
			sb.append("").append(CRLF);

			String title = mDocumentType == 3 ? "materiałów gratisowych" :
				mDocumentType == 4 ? "materiałów POS" : "";

			sb
				.append("").append(CRLF)
				.append("! U1 LMARGIN " + 61).append(CRLF);

			sb.append(hackPol("Pokwitowanie odbioru")).append(CRLF);
			sb.append(hackPol(title)).append(CRLF);
			sb.append(hackPol(fullDocNo)).append(CRLF);

			if (EnvParams.PRINT_DOC_VERSION) {
				sb.append("").append(CRLF);
				sb.append("! U1 LMARGIN " + 250).append(CRLF);
				String version = isOriginal ? "Oryginał" : "Kopia";
				sb.append(hackPol(version)).append(CRLF);
			}

			sb.append("! U1 LMARGIN " + 5).append(CRLF);
			sb
				.append("").append(CRLF)
				.append(CRLF)
				.append("Sprzedawca").append(CRLF);

			// Text passes through hackPol first and is then encoded as windows-1252. Any character
			// still unmappable after that becomes '?' in the bytes sent.
			mZebraPrinterConnection.write(sb.toString().getBytes("windows-1252"));
			delay();
			// The logo is sent between the heading page and the seller details, and only if the
			// file exists.
			zebraPrintLogoIfPresent();

			StringBuilder sb2 = new StringBuilder();

			sb2
				.append("").append(CRLF)
				.append(hackPol(gratisWZdata.nazwa)).append(CRLF)
				.append(hackPol(gratisWZdata.ulica)).append(CRLF)
				.append(gratisWZdata.kod).append(' ').append(hackPol(gratisWZdata.miasto)).append(CRLF);

			if (gratisWZdata.telefon != null && gratisWZdata.telefon.length() > 0) {
				sb2.append(hackPol(gratisWZdata.telefon)).append(CRLF);
			}

			if (gratisWZdata.nip != null && gratisWZdata.nip.length() > 0) {
				sb2.append("").append(hackPol(gratisWZdata.nip)).append(CRLF);
			}

			if (gratisWZdata.regon != null && gratisWZdata.regon.length() > 0) {
				sb2.append(hackPol(gratisWZdata.regon)).append(CRLF);
			}

			if (gratisWZdata.www != null && gratisWZdata.www.length() > 0) {
				sb2.append(hackPol(gratisWZdata.www)).append(CRLF);
			}

			if (gratisWZdata.email != null && gratisWZdata.email.length() > 0) {
				sb2.append(hackPol(gratisWZdata.email)).append(CRLF);
			}

			sb2
				.append(CRLF)
				.append("").append(CRLF)
				.append("Odbiorca").append(CRLF)
				.append("").append(CRLF);

			sb2.append(hackPol(recipient.name)).append(CRLF);
			sb2.append(hackPol(recipient.street)).append(' ').append(hackPol(recipient.street_no));

			if (recipient.flat_no != null && recipient.flat_no.length() > 0) {
				sb2.append("").append(hackPol(recipient.flat_no));
			}

			sb2.append(CRLF);
			sb2.append(recipient.zipcode).append(' ').append(hackPol(recipient.city)).append(CRLF);

			if (recipient.taxno != null && recipient.taxno.length() > 0) {
				sb2.append("").append(recipient.taxno).append(CRLF);
			}

			sb2.append(CRLF);

			// The issue date printed here is the device's current date, not a date stored with the
			// document.
			GregorianCalendar c = new GregorianCalendar();
			sb2.append("Data wystawienia: ").append(DateFormat.getDateInstance().format(c.getTimeInMillis())).append(CRLF);
			sb2.append("! U1 END-PAGE").append(CRLF);

			mZebraPrinterConnection.write(sb2.toString().getBytes("windows-1252"));

			delay();
		}
		{
			StringBuilder sb3 = new StringBuilder();

			sb3
				.append("").append(CRLF)
				.append("LABEL").append(CRLF)
				.append("CONTRAST 0").append(CRLF)
				.append("TONE 0").append(CRLF)
				.append("SPEED 5").append(CRLF)
				.append("PAGE-WIDTH " + 580).append(CRLF)
				.append("BAR-SENSE").append(CRLF)
				.append(";// PAGE 0000000005800086").append(CRLF)
				.append("BOX 9 10 555 85 1").append(CRLF)
				.append("LINE 145 48 145 85 1").append(CRLF)
				.append("LINE 9 47 555 47 1").append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append("PRINT").append(CRLF);

			mZebraPrinterConnection.write(sb3.toString().getBytes("windows-1252"));
			delay();
		}

		StringBuilder sb5 = new StringBuilder();

		// Only lines with a quantity above 0 print. Each product becomes its own label, and each
		// costs at least 500 ms. Names longer than 45 characters are cut to their first 44, so a
		// 46-character name prints 44 characters while a 45-character name prints whole.
		while (cursor.moveToNext()) {
			String productName = cursor.getString(nameColumn);
			Integer quantity = cursor.getInt(quantityColumn);
			if (quantity > 0) {
				if(productName.length() > 45) {
					productName = productName.substring(0, 44);
				}
				String header = "! 0 200 200 74 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\n;// PAGE 0000000005800071"
					+ "\r\nLINE 145 34 145 71 1"
					+ "\r\nLINE 9 34 555 34 1"
					+ "\r\nLINE 555 70 555 0 1"
					+ "\r\nLINE 9 71 9 0 1"
					+ "\r\nLINE 9 71 555 71 1"
					+ "\r\nT Fss08pt.cpf 0 19 3 ";
				sb5.append(header + hackPol(productName) + "" + quantity + "");

				StringBuilder sb6 = new StringBuilder();
				for (int i = 0; i < sb5.length(); i++) sb6.append(sb5.charAt(i));
				mZebraPrinterConnection.write(sb6.toString().getBytes("windows-1252"));
				sb5.setLength(0);
				sb6.setLength(0);

				delay();
			}
		}
		cursor.close();

		String header = "! 0 200 200 400 1"
			+ "\r\nLABEL"
			+ "\r\nCONTRAST 0"
			+ "\r\nTONE 0"
			+ "\r\nSPEED 5"
			+ "\r\nPAGE-WIDTH 580"
			+ "\r\nBAR-SENSE"
			+ "\r\nLINE 80 281 465 281 1"
			+ "\r\nT Fss08pt.cpf 0 90 290 ";

		String line01 = "Odebrał (imię, nazwisko i podpis)";
		String line02 = "Wystawił (imię, nazwisko i podpis)";

		String signatures = header + hackPol(line01) + "" + hackPol(line02) + "";
		// Ends with a 1.5 s pause, so printDocument does not ask about a copy while the last label
		// may still be printing.
		mZebraPrinterConnection.write(signatures.getBytes("windows-1252"));
		delay(1500);
	}

	/**
	 * Builds the Zebra layout for types 0 to 2 from the stored document, its lines and its
	 * location. Company details come from App, replaced by the selected project's invoice_data
	 * when that is set.
	 */
	private void zebraPrintSellDocument(boolean isOriginal) throws UnsupportedEncodingException, ZebraPrinterConnectionException {

		Document document = mDb.getDocument(mDocumentType, mDocNo);

		DocumentLineSimple[] lines = mDb.getDocumentLines(mDocumentType, mDocNo);

		Localization loc = mDb.getLocalization(document.projectId, document.locId);
		Company compData = App.getCompany();
		if (App.getSelectedProject().options.invoice_data != null) {
			compData = App.getSelectedProject().options.invoice_data;
		}

		if (printOnlyDocNumber) {
			String s = (document.numberFull) + (isOriginal ? "" : "");
			zebraPrintString(s);
			return;
		}

		StringBuilder sb = new StringBuilder();

		sb.append("! U1 BEGIN-PAGE").append(CRLF);
		sb.append("! U1 IN-DOTS").append(CRLF);
		sb.append("! U1 PAGE-WIDTH " + 580).append(CRLF);

		int lineSkipThirdPos = 34;

		sb.append("").append(CRLF);
		sb.append("").append(CRLF);
		// Each type gets its own heading and left margin. Type 2 prints its heading text and the
		// number on separate lines.
		if (mDocumentType == 0) {
			sb.append("! U1 LMARGIN " + lineSkipThirdPos).append(CRLF);
			sb.append("Faktura ").append(hackPol(document.numberFull)).append(CRLF);
		} else if (mDocumentType == 1) {
			int parStart = 61;
			sb.append("! U1 LMARGIN " + parStart).append(CRLF);
			sb.append("Paragon ").append(hackPol(document.numberFull)).append(CRLF);
		} else if (mDocumentType == 2) {
			int parStart = 61;
			sb.append("! U1 LMARGIN " + parStart).append(CRLF);
			sb.append(hackPol("Pokwitowanie odbioru towaru")).append(CRLF);
			sb.append(hackPol(document.numberFull)).append(CRLF);
		}

		if (EnvParams.PRINT_DOC_VERSION) {
			sb.append("").append(CRLF);
			sb.append("! U1 LMARGIN " + 250).append(CRLF);
			String version = isOriginal ? "Oryginał" : "Kopia";
			sb.append(hackPol(version)).append(CRLF);
		}

		sb.append("! U1 LMARGIN " + 5).append(CRLF);
		sb
			.append("").append(CRLF)
			.append(CRLF);

		if (mDocumentType == 2 || mDocumentType == 0
			|| mDocumentType == 1) {
			sb.append("Sprzedawca").append(CRLF);
		} else {
			sb.append("Dostawca").append(CRLF);
		}

		mZebraPrinterConnection.write(sb.toString().getBytes("windows-1252"));
		delay();

		zebraPrintLogoIfPresent();

		StringBuilder sb2 = new StringBuilder();

		sb2
			.append("").append(CRLF)
			.append(hackPol(compData.nazwa)).append(CRLF)
			.append(hackPol(compData.ulica)).append(CRLF)
			.append(compData.kod).append(' ').append(hackPol(compData.miasto)).append(CRLF);

		if (compData.telefon != null && compData.telefon.length() > 0) {
			sb2.append(hackPol(compData.telefon)).append(CRLF);
		}

		if (compData.nip != null && compData.nip.length() > 0) {
			sb2.append("").append(hackPol(compData.nip)).append(CRLF);
		}

		if (compData.regon != null && compData.regon.length() > 0) {
			sb2.append(hackPol(compData.regon)).append(CRLF);
		}

		if (compData.www != null && compData.www.length() > 0) {
			sb2.append(hackPol(compData.www)).append(CRLF);
		}

		if (compData.email != null && compData.email.length() > 0) {
			sb2.append(hackPol(compData.email)).append(CRLF);
		}

		if (compData.konto != null && compData.konto.length() > 0) {
			sb2.append(hackPol(compData.konto)).append(CRLF);
		}

		sb2.append(CRLF);

		// The recipient block is printed only for types 0 and 2. The address comes from the
		// document's inv_* fields, and the tax number comes from the location record.
		if (mDocumentType == 0 || mDocumentType == 2) {
			sb2.append("").append(CRLF);

			if (mDocumentType == 0)
				sb2.append("").append(CRLF);
			else
				sb2.append("Odbiorca").append(CRLF);

			sb2.append("").append(CRLF);

			sb2.append(hackPol(document.inv_name)).append(CRLF);

			sb2.append(hackPol(document.inv_street)).append(' ').append(hackPol(document.inv_street_no));
			if (document.inv_flat_no != null && document.inv_flat_no.length() > 0) {
				sb2.append("").append(hackPol(document.inv_flat_no));
			}

			sb2.append(CRLF);
			sb2.append(document.inv_zipcode).append(' ').append(hackPol(document.inv_city_name)).append(CRLF);
			if (loc.taxno != null && loc.taxno.length() > 0) {
				sb2.append("").append(loc.taxno).append(CRLF);
			}

			sb2.append(CRLF);
		}

		sb2.append(hackPol("Data wystawienia: ")).append(
			DateFormat.getDateInstance().format(document.drawDate)).append(CRLF);

		// A delivery date is printed only for types 0 and 1; type 2 shows just the issue date.
		if (mDocumentType == 0 || mDocumentType == 1) {
			sb2.append(hackPol("Data dostawy: ")).append(
				DateFormat.getDateInstance().format(document.sellDate)).append(CRLF);
		}

		sb2.append("! U1 END-PAGE").append(CRLF);
		mZebraPrinterConnection.write(sb2.toString().getBytes("windows-1252"));
		delay();

		{
			// naglowek tabeli
			StringBuilder sb3 = new StringBuilder();

			// Types 0 and 1 get the wider header with extra column lines and price captions, and
			// type 2 gets a narrower one. Any other type sends an empty write.
			if (mDocumentType == 0 || mDocumentType == 1) {
				sb3.append("! 0 200 200 86 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\n;// PAGE 0000000005800086"
					+ "\r\nBOX 9 10 555 85 1"
					+ "\r\nLINE 145 48 145 85 1"
					+ "\r\nLINE 283 47 283 84 1"
					+ "\r\nLINE 420 47 420 84 1"
					+ "\r\nLINE 174 269 176 271 1"
					+ "\r\nLINE 9 47 555 47 1"
					+ "\r\nT Fre08Bpt.cpf 0 125 15 "
					+ hackPol("") + "" + hackPol("")
					+ "" + hackPol("") + ""
					+ hackPol("Cena netto") + "" + hackPol("Wart. netto") + "");
			} else if (mDocumentType == 2) {
				sb3.append("! 0 200 200 86 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\n;// PAGE 0000000005800086"
					+ "\r\nBOX 9 10 555 85 1"
					+ "\r\nLINE 145 48 145 85 1"
					+ "\r\nLINE 9 47 555 47 1"
					+ "\r\nT Fre08Bpt.cpf 0 125 15 "
					+ hackPol("") + "" + hackPol("")
					+ "" + hackPol("") + "");
			}

			mZebraPrinterConnection.write(sb3.toString().getBytes("windows-1252"));
			delay();
		}

		// Names over 45 characters are cut to their first 44, and the cut is stored back on the
		// line object from mDb. Types 0 and 1 print name, net price, quantity, VAT rate and
		// discounted price; other types print only name and quantity.
		for (DocumentLineSimple line : lines) {
			if(line.product_name.length() > 45) {
				line.product_name = line.product_name.substring(0, 44);
			}
			StringBuilder sb5 = new StringBuilder();
			if (mDocumentType != 0 && mDocumentType != 1) {
				sb5.append("! 0 200 200 74 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\n;// PAGE 0000000005800071"
					+ "\r\nLINE 145 34 145 71 1"
					+ "\r\nLINE 9 34 555 34 1"
					+ "\r\nLINE 555 70 555 0 1"
					+ "\r\nLINE 9 71 9 0 1"
					+ "\r\nLINE 9 71 555 71 1"
					+ "\r\nT Fss08pt.cpf 0 19 3 "
					+ hackPol(line.product_name) + "" + line.qty + "");
			} else {
				sb5.append("! 0 200 200 74 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\n;// PAGE 0000000005800071"
					+ "\r\nLINE 145 34 145 71 1"
					+ "\r\nLINE 283 34 283 71 1"
					+ "\r\nLINE 420 34 420 71 1"
					+ "\r\nLINE 9 34 555 34 1"
					+ "\r\nLINE 555 70 555 0 1"
					+ "\r\nLINE 9 71 9 0 1"
					+ "\r\nLINE 9 71 555 71 1"
					+ "\r\nT Fss08pt.cpf 0 19 3 "
					+ hackPol(line.product_name) + "" + line.netto_discount
					+ "" + line.qty + "" + line.vat_rate
					+ "" + line.discount_price + "");
			}

			StringBuilder sb6 = new StringBuilder();
			for (int i = 0; i < sb5.length(); i++)
				sb6.append(sb5.charAt(i));
			mZebraPrinterConnection.write(sb6.toString().getBytes("windows-1252"));

			delay();
		}

		// The VAT summary, totals, amount in words and payment form are printed only for types 0
		// and 1. There is one summary label per rate returned by getDocumentTaxRates.
		if (mDocumentType == 0 || mDocumentType == 1) {
			mZebraPrinterConnection.write("".getBytes("windows-1252"));
			delay();

			// podsumowanie wg stawek VAT
			int[] taxRates = mDb.getDocumentTaxRates(document.receipt, document.number);
			for (int i = 0; i < taxRates.length; i++) {
				BigDecimal[] numbers = mDb.getDocTaxRateSumaries(document.receipt, document.number, taxRates[i]);

				StringBuilder sb5 = new StringBuilder();
				sb5.append("! 0 200 200 41 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\n;// PAGE 0000000005800041"
					+ "\r\nLINE 145 0 145 38 1"
					+ "\r\nLINE 283 0 283 38 1"
					+ "\r\nLINE 420 0 420 38 1"
					+ "\r\nLINE 555 38 555 0 1"
					+ "\r\nLINE 9 38 9 0 1"
					+ "\r\nLINE 9 38 555 38 1"
					+ "\r\nT Fre08Bpt.cpf 0 429 6 "
					+ numbers[2].toString() + ""
					+ numbers[0].toString() + "" + taxRates[i]
					+ "" + numbers[1].toString() + "");

				StringBuilder sb6 = new StringBuilder();
				for (int j = 0; j < sb5.length(); j++)
					sb6.append(sb5.charAt(j));
				mZebraPrinterConnection.write(sb6.toString().getBytes("windows-1252"));
				delay();
			}

			// The VAT total is gross minus net, rounded half-up to 2 decimals. For example, gross
			// "123.00" and net "100.00" give "23.00". Both amounts must be valid decimal strings,
			// or the BigDecimal constructor throws.
			BigDecimal netNetto = new BigDecimal(document.netAmount);
			String totals = ""
				+ new BigDecimal(document.grossAmount).subtract(netNetto).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
				+ ""
				+ document.netAmount + "" + document.grossAmount + "";
			mZebraPrinterConnection.write(totals.getBytes("windows-1252"));
			delay();

			// slownie splits the amount at '.', so grossAmount must contain a decimal point. The
			// payment way gets the paid-in-cash sentence when isCashPayment accepts it.
			String payedVal = slownie(document.grossAmount, 1);
			String payWay = Document.WAY_OF_PAYMENT[document.paymentWay];
			String payWayText = isCashPayment(payWay) ? payWay + ". Zapłacono gotówką." : payWay;

			StringBuilder sb4 = new StringBuilder();
			sb4.append("! U1 BEGIN-PAGE").append(CRLF);
			sb4.append("").append(CRLF);
			sb4.append("! U1 IN-DOTS").append(CRLF);
			sb4.append("! U1 PAGE-WIDTH 580").append(CRLF);
			sb4.append("").append(CRLF);
			sb4.append("! U1 LMARGIN 5").append(CRLF);
			sb4.append("S\u00b3ownie: ").append(payedVal).append(CRLF);
			sb4.append("Forma p\u00b3atno\u0153ci: ").append(hackPol(payWayText)).append(CRLF);
			// A nonzero paymentTerm adds the due date from paymentDate.
			if (document.paymentTerm != 0) {
				sb4.append("Termin p\u00b3atno\u0153ci: ")
					.append(DateFormat.getDateInstance().format(document.paymentDate)).append(CRLF);
			}
			if (document.getType() == 1) {
				sb4.append(CRLF);
				sb4.append(CRLF);
			}
			sb4.append("! U1 END-PAGE").append(CRLF);
			mZebraPrinterConnection.write(sb4.toString().getBytes("windows-1252"));
			delay();
		}

		// The signature block is skipped when the document's own getType() is 1. Types other than
		// 0 and 1 get the two-line receiver and issuer label. Types 0 and 1 get one of two invoice
		// variants, chosen by EnvParams.ALTERNATIVE_INVOICE_CLIENT_SIGNATURE.
		if (document.getType() != 1) {
			// podpisy
			String signatures;
			if (mDocumentType != 0 && mDocumentType != 1) {
				signatures = "! 0 200 200 400 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\nLINE 80 281 465 281 1"
					+ "\r\nT Fss08pt.cpf 0 90 290 "
					+ hackPol("Odebrał (imię, nazwisko i podpis)")
					+ ""
					+ hackPol("Wystawił (imię, nazwisko i podpis)") + "";
			} else if (!EnvParams.ALTERNATIVE_INVOICE_CLIENT_SIGNATURE) {
				signatures = "! 0 200 200 330 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\nLINE 80 211 465 211 1"
					+ "\r\nT Fss08pt.cpf 0 130 220 Podpis osoby odbieraj\u00b9cej"
					+ "\r\nT Fss08pt.cpf 0 130 245           faktur\u00ea VAT"
					+ "\r\nLINE 80 75 465 75 1"
					+ "\r\nT Fss08pt.cpf 0 104 84 Podpis osoby upowa\u00bfnionej do"
					+ "\r\nT Fss08pt.cpf 0 104 109     wystawienia faktury VAT"
					+ "\r\nPRINT\r\n";
			} else {
				signatures = "! 0 200 200 330 1"
					+ "\r\nLABEL"
					+ "\r\nCONTRAST 0"
					+ "\r\nTONE 0"
					+ "\r\nSPEED 5"
					+ "\r\nPAGE-WIDTH 580"
					+ "\r\nBAR-SENSE"
					+ "\r\nLINE 80 211 465 211 1"
					+ "\r\nT Fss08pt.cpf 0 105 220 "
					+ hackPol("Potwierdzam odbiór towaru") + ""
					+ hackPol("określonego niniejszą fakturą")
					+ ""
					+ hackPol("Podpis osoby upoważnionej do") + ""
					+ hackPol("wystawienia faktury VAT") + "";
			}
			mZebraPrinterConnection.write(signatures.getBytes("windows-1252"));
		}
		delay(1500);
	}

	/**
	 * Makes up to five attempts. Each attempt starts a RequestHandler thread and runs
	 * printerCheck. A nonzero check reconnects the port and tries again. A zero check is followed
	 * by status, where a nonzero result throws at once without retrying, and then the whole
	 * document is printed. Each failed attempt sleeps at least 3 s, so five failures take at least
	 * 16 s before the final exception.
	 */
	private void seewooPrintSellDocument(boolean isOriginal) throws UnsupportedEncodingException {
		delay(1000);
		int retryCount = 0;
		boolean success = false;
		do {
			RequestHandler rh = new RequestHandler();
			thread = new Thread(rh);
			thread.start();
			ESCPOSPrinter seewooPrinter = new ESCPOSPrinter();
			Log.d("SEEWOO", "Seewoo printer checking begin; retryCounter: " + retryCount);
			int res = seewooPrinter.printerCheck();
			Log.d("SEEWOO", "Seewoo printer checking end; code: " + res +
				"; message: " + retrieveStatusMessage(res) + "; retryCounter: " + retryCount);
			boolean checkFailed = (res) != 0;
			if (checkFailed) {
				Log.d("SEEWOO", "Seewoo printer check failure; retryCounter " + retryCount);
			}
			// The reconnect disconnects, waits 2 s, stops the handler thread, connects by the
			// saved address, and waits 1 s. An IOException or InterruptedException is only logged,
			// and the loop goes on to the next attempt.
			if (checkFailed) {
				try {
					Log.d("SEEWOO", "Seewoo printer trying to reconnect; retryCounter: " + retryCount);
					bluetoothPort.disconnect();
					delay(2000);
					thread.interrupt();
					thread = null;
					bluetoothPort.connect(App.getPrinterMACAddr());
					delay(1000);
					Log.d("SEEWOO", "Seewoo printer probably reconnected; retryCounter: " + retryCount);
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					Log.d("SEEWOO", "Seewoo printer exception: " + e.getMessage());
				}
			} else {
				if (seewooPrinter.status() != 0) {
					Log.d("SEEWOO", "Seewoo printer status failure");
					throw new IllegalStateException("Seewoo printer status failure");
				}

				seewooPrinter.setAsync(false);

				Log.d("SEEWOO", "Seewoo printer: PRINTING; retryCounter: " + retryCount);

				Document document = mDb.getDocument(mDocumentType, mDocNo);

				DocumentLineSimple[] lines = mDb.getDocumentLines(mDocumentType, mDocNo);

				Localization loc = mDb.getLocalization(document.projectId, document.locId);
				Company compData = App.getCompany();
				if (App.getSelectedProject().options.invoice_data != null) {
					compData = App.getSelectedProject().options.invoice_data;
				}

				// This early return exits the retry loop before the end-of-attempt cleanup, so the
				// RequestHandler thread keeps running until onDestroy interrupts it.
				if (printOnlyDocNumber) {
					String s = (document.numberFull) + (isOriginal ? "" : "");
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ s + ('\n')
							+ ('\n')
					);
					return;
				}

				// Types 0 and 1 print a fixed heading and then the number on its own line after
				// hackMaz. Type 2 prints only its heading text, without the number.
				if (mDocumentType == 0) {
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ (char) 27 + "|2C" + "Faktura "
							+ ('\n')
					);
					String s = hackMaz(document.numberFull);
					seewooPrinter.printNormal(s + "\n");
				} else if (mDocumentType == 1) {
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ (char) 27 + "|2C" + "Paragon "
							+ ('\n')
					);
					String s = hackMaz(document.numberFull);
					seewooPrinter.printNormal(s + "\n");
				} else if (mDocumentType == 2) {
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ (char) 27 + "|2C" + "Pokwitowanie odbioru towaru"
							+ ('\n')
							+ ('\n')
					);
				}

				if (EnvParams.PRINT_DOC_VERSION) {
					String version = isOriginal ? "Oryginał" : "Kopia";
					seewooPrinter.printNormal("" + hackMaz(version) + "\n");
				}

				seewooPrinter.printNormal(String.valueOf('\n'));

				if (mDocumentType == 2
					|| mDocumentType == 0
					|| mDocumentType == 1) {
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ (char) 27 + "|1C" + "Sprzedawca:\n"
					);
				} else {
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ (char) 27 + "|1C" + "Dostawca:\n"
					);
				}

				delay();

				StringBuilder sb5 = new StringBuilder();
				sb5.append("").append('\n');
				seewooPrinter.printNormal(sb5.toString());

				// The company name, street and town are wrapped at 32 characters. The other
				// company fields print unwrapped, one per line, and only when non-empty.
				seewooPrinter.printNormal("" + nextLineIfNeed(hackMaz(compData.nazwa), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");
				seewooPrinter.printNormal("" + nextLineIfNeed(hackMaz(compData.ulica), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");
				seewooPrinter.printNormal("" + nextLineIfNeed((compData.kod + " " + hackMaz(compData.miasto)), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");

				if (compData.telefon != null && compData.telefon.length() > 0) {
					seewooPrinter.printNormal("" + hackMaz(compData.telefon) + "\n");
				}

				if (compData.nip != null && compData.nip.length() > 0) {
					seewooPrinter.printNormal("" + hackMaz(compData.nip) + "\n");
				}

				if (compData.regon != null && compData.regon.length() > 0) {
					seewooPrinter.printNormal("" + hackMaz(compData.regon) + "\n");
				}

				if (compData.www != null && compData.www.length() > 0) {
					seewooPrinter.printNormal("" + hackMaz(compData.www) + "\n");
				}

				if (compData.email != null && compData.email.length() > 0) {
					seewooPrinter.printNormal("" + hackMaz(compData.email) + "\n");
				}

				if (compData.konto != null && compData.konto.length() > 0) {
					seewooPrinter.printNormal("" + hackMaz(compData.konto) + "\n");
				}

				// The recipient block is printed only for types 0 and 2. The flat number goes on
				// its own line rather than after the street number as in the Zebra layout.
				if (mDocumentType == 0 || mDocumentType == 2) {
					sb5.setLength(0);
					sb5.append("").append('\n');
					seewooPrinter.printNormal(sb5.toString());
					if (mDocumentType == 0)
						seewooPrinter.printNormal(
							(char) 27 + ""
								+ (char) 27 + ""
								+ (char) 27 + ""
						);
					else
						seewooPrinter.printNormal(
							(char) 27 + ""
								+ (char) 27 + ""
								+ (char) 27 + "|1C" + "Odbiorca:\n"
						);
					sb5.setLength(0);
					sb5.append("").append('\n');
					seewooPrinter.printNormal(sb5.toString());
					seewooPrinter.printNormal("" + nextLineIfNeed(hackMaz(document.inv_name), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");
					seewooPrinter.printNormal("" + nextLineIfNeed((hackMaz(document.inv_street) + ' ' + hackMaz(document.inv_street_no)), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");
					if (document.inv_flat_no != null && document.inv_flat_no.length() > 0) {
						seewooPrinter.printNormal("" + hackMaz(document.inv_flat_no) + "\n");
					}
					seewooPrinter.printNormal("" + nextLineIfNeed((hackMaz(document.inv_zipcode) + ' ' + hackMaz(document.inv_city_name)), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");
					if (loc.taxno != null && loc.taxno.length() > 0) {
						seewooPrinter.printNormal("" + hackMaz(loc.taxno) + "\n");
					}
				}

				sb5.setLength(0);
				sb5.append("").append('\n');
				seewooPrinter.printNormal(sb5.toString());

				seewooPrinter.printNormal("" +
					(char) 27 + "|lA" +
					(char) 27 + "|1C" +
					hackMaz("Data wystawienia: ") +
					hackMaz(DateFormat.getDateInstance().format(document.drawDate)) + "\n");

				if (mDocumentType == 0 || mDocumentType == 1) {
					seewooPrinter.printNormal("" +
						(char) 27 + "|lA" +
						(char) 27 + "|1C" +
						hackMaz("Data dostawy: ") +
						hackMaz(DateFormat.getDateInstance().format(document.sellDate)) + "\n");
				}

				delay();

				sb5.setLength(0);
				sb5.append("").append('\n');
				seewooPrinter.printNormal(sb5.toString());

				// naglowek tabeli pozycji
				if (mDocumentType != 0 && mDocumentType != 1) {
					if (mDocumentType == 2) {
						seewooPrinter.printNormal((char) 27 + "" + (char) 27 + "");
						seewooPrinter.printNormal((char) 27 + "" + (char) 27 + "" + (char) 27 + "");
						seewooPrinter.printNormal("" + hackMaz("") + "");
						seewooPrinter.printNormal((char) 27 + "" + (char) 27 + "");
					}
				} else {
					seewooPrinter.printNormal((char) 27 + "" + (char) 27 + "");
					seewooPrinter.printNormal("" + hackMaz("") + "\n");
					seewooPrinter.printNormal("" + hackMaz("") + "");
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + ""
							+ (char) 27 + "|1C    Cena netto     Wart. netto  \n"
					);
					seewooPrinter.printNormal((char) 27 + "" + (char) 27 + "");
				}

				delay();

				// Types 0 and 1 print three rows per line: the wrapped name, then quantity padded
				// to 8 and unit padded to 13 before the VAT rate, then a 4-space indent with the
				// discounted price padded to 15 before the net amount. For example, qty "2" and
				// unit "szt" give "2       szt          23 %".
				for (DocumentLineSimple line : lines) {
					if (mDocumentType != 0 && mDocumentType != 1) {
						seewooPrinter.printNormal(hackMaz(line.product_name) + "\n");
					} else {
						seewooPrinter.printNormal(hackMaz(nextLineIfNeed(line.product_name, SEEWOO_SHORT_MAX_CHAR_LENGTH)) + "\n");
						seewooPrinter.printNormal(pad("" + line.qty, 8, ' ') + pad(hackMaz(line.unit_name), 13, ' ')
							+ line.vat_rate + " %\n");
						seewooPrinter.printNormal("    " + pad(line.discount_price, 15, ' ') + line.netto_discount + "\n");
					}
					delay();
				}

				if (mDocumentType == 0 || mDocumentType == 1) {
					sb5.setLength(0);
					sb5.append("").append('\n');
					seewooPrinter.printNormal(sb5.toString());

					seewooPrinter.printNormal(
						(char) 27 + ""
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + "|bC"
							+ "SUMA    Stawka  SUMA    SUMA    \n"
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + "|bC"
							+ "netto   VAT     VAT     brutto  \n"
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
					);
					delay();

					// podsumowanie wg stawek VAT
					int[] taxRates = mDb.getDocumentTaxRates(document.receipt, document.number);
					// One row per VAT rate, padded into 8-character columns under the header
					// captions in the order numbers[0], rate with " %", numbers[1], numbers[2].
					// For example, rate 23 prints "23 %    " in the second column.
					for (int i = 0; i < taxRates.length; i++) {
						BigDecimal[] numbers = mDb.getDocTaxRateSumaries(document.receipt, document.number, taxRates[i]);

						sb5.setLength(0);

						sb5.append(		pad(numbers[0].toString(), 8, ' ') );
						sb5.append(		pad(taxRates[i] + " %", 8, ' ') );
						sb5.append(		pad(""+numbers[1], 8, ' ') );
						sb5.append(		"" + numbers[2] + "\n");
						seewooPrinter.printNormal(sb5.toString());

						delay();
					}
					sb5.setLength(0);

					seewooPrinter.printNormal(
						(char) 27 + ""
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + "|bC"
							+ "SUMA    SUMA        SUMA        \n"
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
							+ (char) 27 + "|bC"
							+ "netto   VAT         brutto      \n"
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
					);

					delay();
					// The totals row is net padded to 8, VAT padded to 12, and then gross. VAT is
					// computed the same way as in the Zebra layout: gross minus net, rounded
					// half-up to 2 decimals.
					sb5.append(		pad(document.netAmount, 8, ' ') );
					BigDecimal netNetto = new BigDecimal(document.netAmount);
					BigDecimal netBrutto = new BigDecimal(document.grossAmount);
					BigDecimal netVat = netBrutto.subtract(netNetto).setScale(2, BigDecimal.ROUND_HALF_UP);
					sb5.append(		pad( netVat.toString(), 12, ' ') );
					sb5.append(		document.grossAmount + "\n");
					seewooPrinter.printNormal(sb5.toString());

					String payedVal = slownie(document.grossAmount, 1);

					String payWay = Document.WAY_OF_PAYMENT[document.paymentWay];
					// For a cash payment way, the extra sentence starts on a new indented line,
					// because the Sewoo text is printed as is rather than wrapped.
					if (isCashPayment(payWay)) {
						payWay += ".\n    Zapłacono gotówką.";
					}

					sb5.setLength(0);
					sb5.append("").append('\n');
					seewooPrinter.printNormal(sb5.toString());
					seewooPrinter.printNormal("" + nextLineIfNeed((hackMaz("Słownie:") + hackMaz(payedVal)), SEEWOO_SHORT_MAX_CHAR_LENGTH) + "\n");
					seewooPrinter.printNormal("" + hackMaz("Forma płatności: ") + hackMaz(payWay) + "\n");

					if (document.paymentTerm != 0) {
						seewooPrinter.printNormal("" + hackMaz("Termin płatności: ") +
							DateFormat.getDateInstance().format(document.paymentDate) + "\n");
					}

					if (document.getType() == 1) {
						sb5.setLength(0);
						sb5.append("").append('\n').append('\n');
						seewooPrinter.printNormal(sb5.toString());
					}

					delay();
				}

				sb5.setLength(0);
				sb5.append("").append('\n');
				seewooPrinter.printNormal(sb5.toString());

				// Signature lines print only for types 0 and 1 when the document's getType() is
				// not 1 and the alternative signature setting is off. The other signature variants
				// of the Zebra layout have no Sewoo counterpart.
				if (document.getType() != 1
					&& (mDocumentType == 0 || mDocumentType == 1)
					&& !EnvParams.ALTERNATIVE_INVOICE_CLIENT_SIGNATURE) {
					seewooPrinter.printNormal(
						(char) 27 + ""
					);
					seewooPrinter.printNormal("" + hackMaz("  Podpis osoby upoważnionej do  ") + "\n");
					seewooPrinter.printNormal(
						(char) 27 + "|cA    wystawienia faktury VAT     " + '\n' + '\n'
					);
					seewooPrinter.printNormal(
						(char) 27 + ""
					);
					seewooPrinter.printNormal("" + hackMaz("   Podpis osoby odbierającej  ") + "\n");
					seewooPrinter.printNormal("" + hackMaz("         fakturę VAT          ") + "\n\n");
				}

				// Waits 1.5 s, feeds 3 lines and runs printerCheck again. That last code is only
				// logged and does not change success.
				delay(1500);
				seewooPrinter.lineFeed(3);

				Log.d("SEEWOO", "Seewoo printer checking after printing finished; begin; retryCounter: " + retryCount);
				res = seewooPrinter.printerCheck();
				Log.d("SEEWOO", "Seewoo printer checking after printing finished;  end; code: " + res +
					"; message: " + retrieveStatusMessage(res) + "; retryCounter: " + retryCount);
				success = true;
			}
			// The handler thread is interrupted at the end of every attempt unless a reconnect
			// already did so. The loop stops after five attempts or the first full print.
			retryCount++;
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		} while (retryCount < 5 && !success);
		// Reached only when every printerCheck failed. printDocument catches this exception and
		// shows the printing error dialog.
		if (!success) {
			throw new IllegalStateException("Seewoo printer not ready after " + retryCount + " retries");
		}
	}

	/**
	 * Uses the same retry scheme as seewooPrintSellDocument. The printed content comes from
	 * ReportAuditData built for mReportId and mLocId, which is built once per successful attempt
	 * and printed twice in a row.
	 */
	private void seewooPrintAuditDocument() throws UnsupportedEncodingException {
		delay(1000);
		int retryCount = 0;
		boolean success = false;
		do {
			RequestHandler rh = new RequestHandler();
			thread = new Thread(rh);
			thread.start();
			ESCPOSPrinter seewooPrinter = new ESCPOSPrinter();
			Log.d("SEEWOO", "Seewoo printer checking begin; retryCounter: " + retryCount);
			int res = seewooPrinter.printerCheck();
			Log.d("SEEWOO", "Seewoo printer checking end; code: " + res +
				"; message: " + retrieveStatusMessage(res) + "; retryCounter: " + retryCount);
			boolean checkFailed = (res) != 0;
			if (checkFailed) {
				Log.d("SEEWOO", "Seewoo printer check failure; retryCounter " + retryCount);
			}
			if (checkFailed) {
				try {
					Log.d("SEEWOO", "Seewoo printer trying to reconnect; retryCounter: " + retryCount);
					bluetoothPort.disconnect();
					delay(2000);
					thread.interrupt();
					thread = null;
					bluetoothPort.connect(App.getPrinterMACAddr());
					delay(1000);
					Log.d("SEEWOO", "Seewoo printer probably reconnected; retryCounter: " + retryCount);
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					Log.d("SEEWOO", "Seewoo printer exception: " + e.getMessage());
				}
			} else {
				if (seewooPrinter.status() != 0) {
					Log.d("SEEWOO", "Seewoo printer status failure");
					throw new IllegalStateException("Seewoo printer status failure");
				}

				seewooPrinter.setAsync(false);

				Log.d("SEEWOO", "Seewoo printer: PRINTING; retryCounter: " + retryCount);

				ReportAuditData data = new ReportAuditData.Builder(mDb, getResources()).build(mReportId, mLocId);
				ReportAuditLabels labels = data.getLabels();
				printSingleReportAudit(seewooPrinter, data, labels);
				printSingleReportAudit(seewooPrinter, data, labels);

				Log.d("SEEWOO", "Seewoo printer checking after printing finished; begin; retryCounter: " + retryCount);
				res = seewooPrinter.printerCheck();
				Log.d("SEEWOO", "Seewoo printer checking after printing finished;  end; code: " + res +
					"; message: " + retrieveStatusMessage(res) + "; retryCounter: " + retryCount);
				success = true;
			}
			retryCount++;
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		} while (retryCount < 5 && !success);
		if (!success) {
			throw new IllegalStateException("Seewoo printer not ready after " + retryCount + " retries");
		}
	}

	/**
	 * Prints one audit copy. The header is printed first, then the logo if present (a failed
	 * bitmap is only logged), then the location pairs, then the assortment list and question
	 * answers when present, then two signature captions with blank feed lines and the footer. Most
	 * text is wrapped at 64 characters.
	 */
	private void printSingleReportAudit(ESCPOSPrinter seewooPrinter, ReportAuditData data, ReportAuditLabels labels) throws UnsupportedEncodingException {
		seewooPrinter.printNormal("" + labels.getHeader() + "\n");

		if (data.hasLogo()) {
			try {
				seewooPrinter.printBitmap(data.getLogo(), 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		for (Pair<String, String> pair : data.getLocation()) {
			seewooPrinter.printNormal(
				nextLineIfNeed(hackMaz(pair.first) + "" + hackMaz(pair.second), SEEWOO_LONG_MAX_CHAR_LENGTH)
					+ "\n");
		}

		delay();

		seewooPrinter.printNormal(
			(char) 27 + ""
		);

		if (data.shouldPrintAssortment()) {
			seewooPrinter.printNormal("" + hackMaz(labels.getCheckingAssortment()) + "\n");
			for (String product : data.getProducts()) {
				seewooPrinter.printNormal(nextLineIfNeed(hackMaz(product), SEEWOO_LONG_MAX_CHAR_LENGTH)
					+ "\n");
			}
			delay();

			seewooPrinter.printNormal(
				(char) 27 + ""
			);
		}

		if (data.hasQuestions()) {
			int index = 1;
			int size = data.getQuestions().size();
			for (Pair<String, String> question : data.getQuestions()) {
				seewooPrinter.printNormal(nextLineIfNeed(hackMaz(question.first), SEEWOO_LONG_MAX_CHAR_LENGTH)
					+ "\n");
				seewooPrinter.printNormal(nextLineIfNeed("  - " + hackMaz(question.second), SEEWOO_LONG_MAX_CHAR_LENGTH)
					+ "\n");
				// A separator sequence goes between questions but not after the last one; for
				// example, 3 questions give 2 separators.
				if (index < size) {
					seewooPrinter.printNormal(
						(char) 27 + ""
					);
				}
				index++;
			}
			delay();

			seewooPrinter.printNormal(
				(char) 27 + ""
			);
		}

		seewooPrinter.printNormal(
			nextLineIfNeed(hackMaz(labels.getPartnerSignature()), SEEWOO_LONG_MAX_CHAR_LENGTH)
				+ "\n\n\n\n\n\n\n"
		);

		seewooPrinter.printNormal("" + '\n');

		seewooPrinter.printNormal(
			(char) 27 + ""
		);

		seewooPrinter.printNormal(
			nextLineIfNeed(hackMaz(labels.getBatSignature()), SEEWOO_LONG_MAX_CHAR_LENGTH)
				+ "\n\n\n"
		);

		seewooPrinter.printNormal("" + '\n');

		seewooPrinter.printNormal(
			nextLineIfNeed(hackMaz(labels.getFooter()), SEEWOO_LONG_MAX_CHAR_LENGTH)
				+ "\n\n\n"
		);

		delay(1500);
		seewooPrinter.lineFeed(3);
	}

	/**
	 * Builds readable text from a printer status code. 0 gives "Normal", and otherwise a line is
	 * added for each of the 0x10, 0x20 and 0x40 bits that is set. For example, 0x30 yields "Cover
	 * Open" followed by "Paper Empty", each ending in CRLF.
	 */
	private String retrieveStatusMessage(int status) {
		String statusMessage = "";
		if (status == 0)
			statusMessage = "Normal";
		else {
			if ((status & 8) > 0)
				statusMessage += "";
			else
				statusMessage += "";
			if ((status & 0x10) > 0)
				statusMessage += "Cover Open" + "\r\n";
			if ((status & 0x40) > 0)
				statusMessage += "MSR Read status" + "\r\n";
			if ((status & 0x20) > 0)
				statusMessage += "Paper Empty" + "\r\n";
		}
		return statusMessage;
	}

	/**
	 * Greedy word wrap. Words are split on single spaces, and CRLF pairs are turned into separate
	 * words first. For example, "abc def ghi" with width 7 gives "abc def" (7 letters plus the
	 * trailing space fits the check) and then "ghi". When there is more than one line, each line,
	 * including the last, ends in CRLF, while a single line gets none. The input must be non-null.
	 */
	private String nextLineIfNeed(String text, int lineLength02) {
		String source = text;
		source = source.replace("\r\n", " \r\n ").trim(); // znaki nowej linii jako osobne slowa
		String[] splitted = source.split(" ");

		List<String> lines = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		StringBuilder currentStuff = new StringBuilder();

		for (String word : splitted) {
			// Consecutive spaces give empty words after the split; skipping them keeps the spacing
			// from counting toward the width.
			if (word.equals("")) continue;
			if (word.equals("\r\n")) {
				if (currentStuff.length() != 0) lines.add(currentStuff.toString().trim());
				lines.add(word);
				currentStuff.setLength(0);
			} else {
				// The check counts the trailing space already held in currentStuff. A word is
				// never split, so a word longer than the width gets a line to itself, and if it
				// comes first an empty line is emitted before it.
				if ((currentStuff.length() + word.length()) > lineLength02) {
					lines.add(currentStuff.toString().trim());
					currentStuff.setLength(0);
				}
				currentStuff.append(word).append(" ");
			}
		}

		if (currentStuff.length() != 0) {
			lines.add(currentStuff.toString().trim());
		}

		int sz = lines.size();

		for (String item : lines) {
			sb.append(item);
			if (1 < sz && !item.contains("\r\n")) {
				sb.append("\r\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Right-pads with c up to the given width and leaves longer strings unchanged. For example,
	 * pad("12", 5, ' ') gives "12   ", and pad("123456", 5, ' ') stays "123456".
	 */
	private String pad(String s, int pad, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < pad) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Used by the number-only mode. It writes one margin-set text block after hackPol and then
	 * waits 1.5 s.
	 */
	private void zebraPrintString(String s) throws UnsupportedEncodingException, ZebraPrinterConnectionException {
		StringBuilder sb = new StringBuilder();
		sb
			.append("! U1 LMARGIN " + 5).append(CRLF)
			.append("").append(CRLF)
			.append(hackPol(s)).append(CRLF)
			.append("").append(CRLF);
		mZebraPrinterConnection.write(sb.toString().getBytes("windows-1252"));
		delay(1500);
	}

	/**
	 * Sends company_logo.pcx from the app folder when it is a readable file. Two little-endian
	 * 16-bit values are read at byte offset 8, and the second one plus 1 becomes the image height;
	 * for example, bytes 0x2B 0x00 give 43, height 44, and a label height of 54 after the 10-dot
	 * offset. It returns false when the file is missing or on an IOException. mPrinter must be
	 * set, so it is called only on the Zebra path.
	 */
	private boolean zebraPrintLogoIfPresent() throws ZebraPrinterConnectionException {
		try {
			File file = new File(new File(App.getAppFolder()), "company_logo.pcx");
			if (file.isFile() && file.canRead()) {
				RandomAccessFile f = new RandomAccessFile(file, "r");
				byte[] buffer = new byte[4];
				f.seek(8);
				f.read(buffer, 0, 4);
				f.close();
				// ByteBuffer reads big-endian by default, so each pair is swapped to read the
				// file's little-endian values.
				short xLeft =
					ByteBuffer.wrap(new byte[] { buffer[1], buffer[0] }).getShort();
				short xRight =
					ByteBuffer.wrap(new byte[] { buffer[3], buffer[2] }).getShort();
				int imageHeight = xRight + 1;

				int offsetY = 10;
				int labelHeight = imageHeight + offsetY;
				int offsetX = 10;
				{
					StringBuilder sb2 = new StringBuilder();
					sb2.append("" + labelHeight + " 1").append(CRLF);
					sb2.append("" + offsetX + " 0 ");
					mZebraPrinterConnection.write(sb2.toString().getBytes("windows-1252"));
				}
				String filePath = file.getAbsolutePath();
				// The file bytes go through the Zebra file utility between the written label
				// prefix and the PRINT suffix, so all three must stay in this order.
				mPrinter.getFileUtil().sendFileContents(filePath);
				{
					StringBuilder sb3 = new StringBuilder();
					sb3.append(CRLF).append("PRINT").append(CRLF);
					mZebraPrinterConnection.write(sb3.toString().getBytes("windows-1252"));
				}
				delay();
				delay(1000);
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Prints the extra slip for a cash-paid type 0 document on Zebra. The layout is: heading with
	 * number, company and buyer block, the amount page with the amount in words from slownie, and
	 * a signature label. The location lookup result is not kept.
	 */
	private void zebraPrintKP(boolean isOriginal) throws UnsupportedEncodingException, ZebraPrinterConnectionException {
		Document doc = mDb.getDocument(mDocumentType, mDocNo);

		Company compData = App.getCompany();
		if (App.getSelectedProject().options.invoice_data != null) {
			compData = App.getSelectedProject().options.invoice_data;
		}

		mDb.getLocalization(doc.projectId, doc.locId);

		if (printOnlyDocNumber) {
			String s = ("" + doc.numberFull) + (isOriginal ? "" : "");
			zebraPrintString(s);
			return;
		}

		{
			StringBuilder sb = new StringBuilder();
			sb.append("! U1 BEGIN-PAGE").append(CRLF);
			sb.append("! U1 IN-DOTS").append(CRLF);
			sb.append("! U1 PAGE-WIDTH " + 580).append(CRLF);

			sb
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append("! U1 LMARGIN " + 61).append(CRLF);

			sb.append(hackPol("Pokwitowanie odbioru gotówki")).append(CRLF);
			sb.append(hackPol("" + doc.numberFull)).append(CRLF);

			if (EnvParams.PRINT_DOC_VERSION) {
				sb.append("").append(CRLF);
				sb.append("! U1 LMARGIN " + 250).append(CRLF);
				String version = isOriginal ? "Oryginał" : "Kopia";
				sb.append(hackPol(version)).append(CRLF);
			}

			sb.append("! U1 LMARGIN " + 5).append(CRLF);
			sb
				.append("").append(CRLF)
				.append(CRLF);

			mZebraPrinterConnection.write(sb.toString().getBytes("windows-1252"));
			delay();
		}

		{
			StringBuilder sb2 = new StringBuilder();

			sb2
				.append("").append(CRLF)
				.append(hackPol(compData.nazwa)).append(CRLF)
				.append(hackPol(compData.ulica)).append(CRLF)
				.append(compData.kod).append(' ').append(hackPol(compData.miasto)).append(CRLF);

			// These fields are checked only for null, so a non-null empty value still prints an
			// empty line, unlike the length checks in the other layouts.
			if (compData.telefon != null) {
				sb2.append(hackPol(compData.telefon)).append(CRLF);
			}

			if (compData.nip != null) {
				sb2.append(hackPol(compData.nip)).append(CRLF);
			}

			if (compData.regon != null) {
				sb2.append(hackPol(compData.regon)).append(CRLF);
			}

			if (compData.www != null) {
				sb2.append(hackPol(compData.www)).append(CRLF);
			}

			if (compData.email != null) {
				sb2.append(hackPol(compData.email)).append(CRLF);
			}

			sb2
				.append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF);

			sb2.append(hackPol(doc.inv_name)).append(CRLF);
			sb2
				.append(hackPol(doc.inv_street)).append(' ').append(hackPol(doc.inv_street_no));
			if (doc.inv_flat_no != null && doc.inv_flat_no.length() > 0) {
				sb2.append("").append(hackPol(doc.inv_flat_no));
			}

			sb2.append(CRLF);
			sb2.append(doc.inv_zipcode).append(' ').append(hackPol(doc.inv_city_name)).append(CRLF);
			sb2.append(CRLF);

			sb2.append("Data wystawienia: ").append(DateFormat.getDateInstance().format(doc.drawDate)).append(CRLF);

			sb2.append("! U1 END-PAGE").append(CRLF);

			mZebraPrinterConnection.write(sb2.toString().getBytes("windows-1252"));

			delay();
		}

		// grossAmount must contain a '.', because slownie splits it there.
		String cash = slownie(doc.grossAmount, 1);
		{
			StringBuilder sb2 = new StringBuilder();

			sb2
				.append("! U1 BEGIN-PAGE").append(CRLF)
				.append("").append(CRLF)
				.append("! U1 IN-DOTS").append(CRLF)
				.append("! U1 PAGE-WIDTH " + 580).append(CRLF)
				.append("! U1 LMARGIN " + 5).append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append(hackPol(doc.numberFull)).append(CRLF)
				.append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append("").append(CRLF)
				.append(hackPol(doc.grossAmount) + "").append(CRLF)
				.append(CRLF)
				.append("").append(CRLF)
				.append("S\u00b3ownie: ").append(cash).append(CRLF)
				.append("! U1 END-PAGE").append(CRLF)
			;
			mZebraPrinterConnection.write(sb2.toString().getBytes("windows-1252"));
			delay();
		}

		// podpisy
		String signatures = "! 0 200 200 330 1"
			+ "\r\nLABEL"
			+ "\r\nCONTRAST 0"
			+ "\r\nTONE 0"
			+ "\r\nSPEED 5"
			+ "\r\nPAGE-WIDTH 580"
			+ "\r\nBAR-SENSE"
			+ "\r\nLINE 80 211 465 211 1"
			+ "\r\nT Fss08pt.cpf 0 130 220 "
			+ hackPol("") + ""
			+ hackPol("") + ""
			+ hackPol("") + ""
			+ hackPol("") + "";

		mZebraPrinterConnection.write(signatures.getBytes("windows-1252"));
		delay(1500);
	}

	/**
	 * Writes a short line-mode test page and waits 1.5 s. Any exception is logged, closes the
	 * Zebra connection and returns false.
	 */
	private boolean zebraTestPrint() {
		try {
			StringBuilder sb2 = new StringBuilder();

			sb2
				.append("! U1 BEGIN-PAGE").append(CRLF)
				.append("! U1 IN-DOTS").append(CRLF)
				.append("! U1 PAGE-WIDTH " + 580).append(CRLF)
				.append("! U1 LMARGIN " + 5).append(CRLF)
				.append("").append(CRLF)
				.append(hackPol("")).append(CRLF)
				.append("").append(CRLF);

			mZebraPrinterConnection.write(sb2.toString().getBytes("windows-1252"));

			delay();
			delay(1000);
			return true;
		} catch (Exception e) {
			Log.e("", "Exception: " + e.getMessage());
			disconnect();
			return false;
		}
	}

	/**
	 * Swaps each listed character for one other character, one for one, so the string length stays
	 * the same. The Zebra callers then encode the result as windows-1252. Input must be non-null.
	 */
	private String hackPol(String a) {
		return a.replace((char) 0x0104, (char) 0x00a5)
			.replace((char) 0x0105, (char) 0x00b9)
			.replace((char) 0x0106, (char) 0x00c6)
			.replace((char) 0x0107, (char) 0x00e6)
			.replace((char) 0x0118, (char) 0x00ca)
			.replace((char) 0x0119, (char) 0x00ea)
			.replace((char) 0x0141, (char) 0x00a3)
			.replace((char) 0x0142, (char) 0x00b3)
			.replace((char) 0x0143, (char) 0x00d1)
			.replace((char) 0x0144, (char) 0x00f1)
			.replace((char) 0x015a, (char) 0x0152)
			.replace((char) 0x015b, (char) 0x0153)
			.replace((char) 0x017b, (char) 0x00af)
			.replace((char) 0x017c, (char) 0x00bf)
			.replace((char) 0x0179, (char) 0x008f)
			.replace((char) 0x017a, (char) 0x0178);
	}

	/**
	 * Like hackPol, each replacement is one character for one, so lengths measured later by
	 * nextLineIfNeed and pad still count each character once. Its input must be non-null, because
	 * document fields such as inv_name are passed straight in.
	 */
	private String hackMaz(String input) {
		return input.replace((char) 0x0104, (char) 0x008f)
			.replace((char) 0x0105, (char) 0x0086)
			.replace((char) 0x0106, (char) 0x0095)
			.replace((char) 0x0107, (char) 0x008d)
			.replace((char) 0x0118, (char) 0x0090)
			.replace((char) 0x0119, (char) 0x0091)
			.replace((char) 0x0141, (char) 0x009c)
			.replace((char) 0x0142, (char) 0x0092)
			.replace((char) 0x0143, (char) 0x00a5)
			.replace((char) 0x0144, (char) 0x00a4)
			.replace((char) 0x00d3, (char) 0x00a3)
			.replace((char) 0x00f3, (char) 0x00a2)
			.replace((char) 0x015a, (char) 0x0098)
			.replace((char) 0x015b, (char) 0x009e)
			.replace((char) 0x0179, (char) 0x00a0)
			.replace((char) 0x017a, (char) 0x00a6)
			.replace((char) 0x017b, (char) 0x00a1)
			.replace((char) 0x017c, (char) 0x00a7)
			// znaki juz przekodowane przez hackPol
			.replace((char) 0x00b9, (char) 0x0086)
			.replace((char) 0x00ea, (char) 0x0091)
			.replace((char) 0x00e6, (char) 0x008d)
			.replace((char) 0x00b3, (char) 0x0092)
			.replace((char) 0x0153, (char) 0x009e);
	}

	/**
	 * Pauses the calling thread for 500 ms. An interrupt is only logged, and Thread.sleep clears
	 * the flag when it throws, so an interrupt does not stop the print sequence.
	 */
	private void delay() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as delay() but for a given time; used for the 1, 1.5 and 2 s waits around Sewoo
	 * reconnects and the end of each document.
	 */
	private void delay(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void printSuccessful() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Keeps a single dialog. It creates it once, with no cancel and the screen kept on, and later
	 * calls only change the message. It must run on the UI thread, which is why the worker thread
	 * posts these calls.
	 */
	private void showProgressDialog(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(message);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			mProgressDialog.setMessage(message);
		}
		mProgressDialog.show();
	}

	/**
	 * The field is nulled after cancel, so the next showProgressDialog builds a new dialog instead
	 * of reusing a cancelled one.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		mProgressDialog = null;
	}

	/**
	 * Offers Retry, which restarts findPrinterAndPrint from the Bluetooth check, or Quit, which
	 * finishes with RESULT_CANCELED. It hides the progress dialog first so the two do not overlap.
	 */
	private void errorDialog(String message) {
		hideProgressDialog();
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
					findPrinterAndPrint();
				}
			}).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			}).create();
		dialog.show();
	}

	/**
	 * Cancelable, so pressing Back dismisses it without finishing; only OK sets resultCode and
	 * closes the screen.
	 */
	private void messageDialogQuit(final int message, final int resultCode) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
					setResult(resultCode);
					finish();
				}
			}).create();
		dialog.show();
	}

	/**
	 * Logs a non-empty message to the database, then shows a fixed contact-admin message. OK
	 * finishes without setResult, so the caller receives Android's default RESULT_CANCELED.
	 */
	private void dataError(String s) {
		if (s != null && s.length() > 0) {
			App.getInstance().getDb().logErr("" + s);
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setMessage(mRes.getString(R.string.data_error_contact_admin)).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) {
						dialog.dismiss();
						finish();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Returns true when the payment-way text appears in Document.WAY_OF_PAYMENT_NO_DELAYED. The
	 * match is exact and case-sensitive, via List.contains.
	 */
	private boolean isCashPayment(String payWay) {
		final List<String> WAY_OF_PAYMENT = Arrays.asList(Document.WAY_OF_PAYMENT_NO_DELAYED);
		return WAY_OF_PAYMENT.contains(payWay);
	}

	// liczba zapisana slownie
	private String d2w(String d) {
		// Turns a decimal integer string into words. It reads digits from the lowest up, with pos
		// giving the place within a three-digit group and group picking the num05 row. Strings
		// that are not numbers throw NumberFormatException. 0 gives " zero ", and a negative value
		// gives " " because the loop never runs.
		final String[] num01 = { "", "", "", "", "", "", "", "",
			"", "" };
		final String[] num02 = { " dziesie\u00e6", " jedena\u0153cie", " dwana\u0153cie", "", "",
			" pi\u00eatna\u0153cie", "", " siedemna\u0153cie", " osiemna\u0153cie", "" };
		final String[] num03 = { "", "", "", "", "", "", "", "", "", "" };
		final String[] num04 = { "", "", " dwie\u0153cie", " trzysta", " czterysta", "", "",
			" siedemset", " osiemset", " dziewi\u00ea\u00e6set" };
		final String[][] num05 = { { "", "", "" }, { " tysi\u00b9c", " tysi\u00b9ce", " tysi\u00eacy" },
			{ " milion", " miliony", " milion\u00f3w" }, { " miliard", " miliardy", " miliard\u00f3w" },
			{ " bilion", " biliony", " bilion\u00f3w" }, { " biliard", " biliardy", " biliard\u00f3w" },
			{ " trylion", " tryliony", " tryliard\u00f3w" } };

		String ret = null;
		int v = Integer.parseInt(d);

		if (v == 0)
			ret = " zero ";
		else
			ret = " ";

		int pos = 0;
		int dig = 0;
		int val = 0;
		int group = 0;

		// Example for "12": dig 2 and val 12 are taken, then v becomes 1. The group word uses idx
		// 2, since 12 is not 22 or more. Because the next digit is 1, num02[2] supplies the teen
		// word, v drops to 0 and the loop ends.
		while (v > 0) {
			dig = v % 10;
			val = v % 100;
			v = v / 10;
			// After v is divided by 10, v % 100 holds the tens and hundreds of the current group,
			// so a group word is added only when the group has a nonzero digit. For example,
			// 2000000 gets no num05[1] word. For 102, val is 2, giving idx 1; for 25, idx 2; for
			// 23, idx 1.
			if (pos == 0 && (v % 100 != 0 || dig != 0)) {
				int idx = 2; // 0 - pojedyncza, 1 - mnoga (2-4), 2 - dopelniacz mnogiej
				if (val < 10) {
					if (dig == 0)
						idx = 2;
					else if (dig == 1)
						idx = 0;
					else if (dig >= 5)
						idx = 2;
					else
						idx = 1;
				} else {
					if (val >= 22 && dig != 0 && dig != 1 && dig < 5)
						idx = 1;
					else
						idx = 2;
				}
				ret = num05[group][idx] + ret;
			}
			// A tens digit of 1 means a teen. num02 then replaces both the unit and tens words,
			// the tens digit is consumed, and pos jumps to 2. Otherwise the unit, tens and
			// hundreds tables are used in turn, and after the hundreds pos resets to 0 and group
			// advances.
			if (pos == 0 && v % 10 != 1) {
				ret = num01[dig] + ret;
			}
			if (pos == 0 && v % 10 == 1) {
				ret = num02[dig] + ret;
				v = v / 10;
				pos = pos + 2;
			} else {
				if (pos == 1)
					ret = num03[dig] + ret;
				if (pos == 2) {
					ret = num04[dig] + ret;
					pos = -1;
					group++;
				}
				pos++;
			}
		}
		return ret;
	}

	/**
	 * Spells an amount such as "12.50" in words, with currency 1, 2 or 3 picking the unit words.
	 * Any other currency leaves the arrays null and throws when they are indexed. The amount must
	 * contain '.' with at least one digit on each side, or substring or charAt throws.
	 */
	private String slownie(String kwota, int currency) {

		String[] currency01 = null, currency02 = null;
		switch (currency) {
			case 3:
				currency01 = new String[] { "euro", "euro", "euro" };
				currency02 = new String[] { "eurocentów", "eurocent", "eurocenty" };
				break;
			case 2:
				currency01 = new String[] { "dolarów", "dolar", "dolary" };
				currency02 = new String[] { "centów", "cent", "centy" };
				break;
			case 1:
				currency01 = new String[] { "z\u00b3otych", "z\u00b3oty", "z\u00b3ote" };
				currency02 = new String[] { "groszy", "", "grosze" };
				break;
		}

		String[] tabKwota = new String[2];
		tabKwota[0] = kwota.substring(0, kwota.indexOf('.'));
		tabKwota[1] = kwota.substring(kwota.indexOf('.') + 1);
		char tabKwotaChar = tabKwota[0].charAt(tabKwota[0].length() - 1);
		String slownie = null;
		// The whole-part form depends on its last one or two digits. For example, "12" and "15"
		// take currency01[0], "23" takes currency01[2], and a whole part ending in 1 takes
		// currency01[0] in both branches, as with "1" or "21".
		switch (tabKwotaChar) {
			case '1':
				if (tabKwota[0].length() > 1) {
					String temp = tabKwota[0].substring(tabKwota[0].length() - 2);
					slownie = tabKwota[0].compareTo("1") == 0 ? currency01[1] : currency01[0];
				} else
					slownie = currency01[0];
				break;
			case '2':
				if (tabKwota[0].length() > 1)
					slownie = tabKwota[0].substring(tabKwota[0].length() - 2).compareTo("12") == 0 ? currency01[0]
						: currency01[2];
				else
					slownie = currency01[2];
				break;
			case '3':
				if (tabKwota[0].length() > 1)
					slownie = tabKwota[0].substring(tabKwota[0].length() - 2).compareTo("13") == 0 ? currency01[0]
						: currency01[2];
				else
					slownie = currency01[2];
				break;
			case '4':
				if (tabKwota[0].length() > 1)
					slownie = tabKwota[0].substring(tabKwota[0].length() - 2).compareTo("14") == 0 ? currency01[0]
						: currency01[2];
				else
					slownie = currency01[2];
				break;
			case '0':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				slownie = currency01[0];
				break;

		}
		String slowniePrefix = null;
		tabKwotaChar = tabKwota[1].charAt(tabKwota[1].length() - 1);
		// Fraction examples: "01" gives currency02[1], "11" gives currency02[0], "03" gives
		// currency02[2], "13" gives currency02[0], and "50" or "05" give currency02[0]. A
		// single-digit "2" gives currency02[0], while "3" and "4" give currency02[2].
		switch (tabKwotaChar) {
			case '1':
				if (tabKwota[1].length() > 1) {
					String temp = tabKwota[1].substring(tabKwota[1].length() - 2);
					if (tabKwota[1].compareTo("1") == 0)
						slowniePrefix = currency02[1];
					else
						slowniePrefix = temp.compareTo("01") == 0 ? currency02[1] : currency02[0];
				} else
					slowniePrefix = currency02[0];
				break;
			case '2':
				if (tabKwota[1].length() > 1)
					slowniePrefix = tabKwota[1].substring(tabKwota[1].length() - 2).compareTo("12") == 0 ? currency02[0]
						: currency02[2];
				else
					slowniePrefix = currency02[0];
				break;
			case '3':
				if (tabKwota[1].length() > 1)
					slowniePrefix = tabKwota[1].substring(tabKwota[1].length() - 2).compareTo("13") == 0 ? currency02[0]
						: currency02[2];
				else
					slowniePrefix = currency02[2];
				break;
			case '4':
				if (tabKwota[1].length() > 1)
					slowniePrefix = tabKwota[1].substring(tabKwota[1].length() - 2).compareTo("14") == 0 ? currency02[0]
						: currency02[2];
				else
					slowniePrefix = currency02[2];
				break;
			case '0':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				slowniePrefix = currency02[0];
				break;
		}

		// d2w parses each part as an integer, so leading zeros in the fraction are dropped: "05"
		// is spelled like "5".
		return d2w(tabKwota[0]) + slownie + "" + d2w(tabKwota[1]) + slowniePrefix;
	}

	/**
	 * Reads the printer's file names and records whether all needed fonts are present in
	 * mFontsNotInstalled. It returns true either way, so printDocument moves on to routing.
	 * Calling it needs mPrinter, so it only runs on the Zebra path.
	 */
	private boolean testStoreFonts() throws ZebraPrinterConnectionException, ZebraIllegalArgumentException {
		String[] neededFonts = {
			"",
			"",
			"",
		};
		String[] installedFonts = mPrinter.getFileUtil().retrieveFileNames();

		boolean haveFonts = Arrays.asList(installedFonts).containsAll(Arrays.asList(neededFonts));
		mFontsNotInstalled = !haveFonts;
		return true;
	}

	/**
	 * Stops a Sewoo RequestHandler thread still running, for example after the number-only return,
	 * before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if(thread != null && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}
		super.onDestroy();
	}

	@Override
	public int getContentView() {
		return -1; // bez layoutu
	}
}
