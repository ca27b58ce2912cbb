/*
 * Uploads finished visits and shows the upload's progress and outcome, working almost entirely
 * through dialogs. onCreate counts the work: each validated visit to send, plus one step when new
 * localizations exist. It quits if there is nothing to do, otherwise builds a main-thread Handler
 * that receives messages from a VisitsSender running on a background thread. sendData checks the
 * network and may ask whether this is the last visit, routing through KilometersActivity before
 * startSending launches the worker. Error messages become dialogs offering retry, an error report
 * through SendErrorActivity, or cancel. Every run ends in sendingSuccessful or
 * sendingUnsuccessful, which read final counts from the database, set the result and finish.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.VisitsSender;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Error and result paths finish the activity themselves. The result is RESULT_OK only when the
 * database reports no failed and no pending reports after sending; every other ending sets
 * RESULT_CANCELED.
 */
public class SendVisitsActivity extends CompanionActivity {

    /**
     * Request codes let onActivityResult tell a return from SendErrorActivity apart from a return
     * from KilometersActivity.
     */
    public static final int REQUEST_CODE_SEND_ERROR = 1;
    public static final int REQUEST_CODE_KILOMETERS = 2;
    private DBAdapter mDb;
    /**
     * True between onResume and onPause. While false, the error paths skip their dialogs and go
     * straight to the matching outcome, and progress text updates are dropped.
     */
    private boolean mRunning;
    /**
     * Row count of the visits-to-send cursor, taken once in onCreate; it decides whether the
     * unfinished-visits dialog offers its Ignore button.
     */
    private int mValidatedCount;
    private int mNotValidatedCount;
    /**
     * Maximum of the progress bar and the total shown in "n/total" text: the validated visits plus
     * one when new localizations exist, e.g. 3 visits and new localizations give 4.
     */
    private int mOperationsNo;
    private Resources mRes;
    private ProgressDialog mProgressDialog;
    private Handler mDataSenderProgressHandler;
    /**
     * Stays null until the user answers the last-visit question, then holds true or false so later
     * retries in the same activity don't ask again.
     */
    private Boolean mLastVisit = null;

    @Override
    public int getContentView() {
        // Returns -1 rather than a layout id; everything this class shows goes through dialogs.
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);

        mRes = getResources();

        mDb = App.getInstance().getDb();

        // The cursor is opened only to count rows and is closed at once.
        Cursor c = mDb.getVisitsToSendCursorAll();
        mValidatedCount = c.getCount();
        c.close();

        mOperationsNo = mValidatedCount;
        mNotValidatedCount = mDb.getNotValidatedVisitsCount();

        // Sending new localizations counts as one extra step of the progress bar.
        if (mDb.newLocalizationsExist()) mOperationsNo++;
        // Quitting needs both counts to be zero: with nothing validated but some unvalidated
        // visits, execution continues so the unfinished-visits dialog can explain why nothing goes
        // out.
        if (mOperationsNo == 0 && mNotValidatedCount == 0) {
            messageDialogQuit(R.string.data_non_existing);
            return;
        }

        // Drops images held in the image loader's memory cache before the upload begins.
        ImageLoader.getInstance().clearMemoryCache();

        // Built in onCreate on the main thread, so handleMessage runs on the UI thread even though
        // VisitsSender posts from its worker thread. msg.what selects 1 finished, 0 error with an
        // Integer kind in obj, 2 plain text, 3 progress count, or 4 one visit done with text in
        // obj.
        mDataSenderProgressHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Messages that arrive once the activity is finishing are not acted on.
                if (SendVisitsActivity.this != null && !SendVisitsActivity.this.isFinishing()) {
                    int progressInt;
                    switch (msg.what) {
                        case 1: // sending finished
                            // Any exception from cancelling the progress dialog is swallowed so
                            // the outcome handling below still runs.
                            try {
                                mProgressDialog.cancel();
                            } catch (Exception ex) {
                                // ignored
                            }

                            sendingSuccessful();
                            break;

                        case 0: // sending error
                            try {
                                mProgressDialog.cancel();
                            } catch (Exception ex) {
                                // ignored
                            }

                            // obj holds the error kind: 1 is a connection failure, 8, 10 and 11
                            // are photo problems whose visit id travels in the message data, and 2
                            // is a server error with its own code and text. Any other kind shows
                            // the generic error dialog.
                            if ((Integer) msg.obj == 1) {
                                showReconnectDialog();
                            } else if ((Integer) msg.obj == 8) {
                                Bundle data = msg.getData();
                                showPhotosNotFoundDialog(data.getString("MSG_DATA_VISIT_ID_KEY"));
                            } else if ((Integer) msg.obj == 10) {
                                Bundle data = msg.getData();
                                showPhotoCompressErrorDialog(data.getString("MSG_DATA_VISIT_ID_KEY"));
                            } else if ((Integer) msg.obj == 11) {
                                Bundle data = msg.getData();
                                showPhotoMemoryErrorDialog(data.getString("MSG_DATA_VISIT_ID_KEY"));
                            } else if ((Integer) msg.obj == 2) {
                                Bundle data = msg.getData();
                                // A missing code gives -1, and codes without a case (also 3) show
                                // the generic error.
                                int errorCode = data.getInt("MSG_DATA_SERVER_ERROR_CODE_KEY", -1);
                                String response = data.getString("MSG_DATA_SERVER_ERROR_MESSAGE_KEY");

                                // Server codes 1, 2 and 4 are treated like a lost connection; 5
                                // and 6 show the server's text, with 6 labelling the button as a
                                // retry; 7 also shows that text, but cancelling it still counts as
                                // success.
                                switch (errorCode) {
                                    case 0:
                                        // A fixed text is used here instead of the server
                                        // response, and the positive button reads as proceed
                                        // rather than retry.
                                        showReconnectSendErrorDialog("B\u0142\u0105d serwera. Skontaktuj si\u0119 z helpdeskiem.", false);
                                        break;

                                    case 1:
                                    case 2:
                                    case 4:
                                        showReconnectDialog();
                                        break;

                                    case 5:
                                        showReconnectSendErrorDialog(response, false);
                                        break;

                                    case 6:
                                        showReconnectSendErrorDialog(response, true);
                                        break;

                                    case 7:
                                        showReconnectSendErrorDialogNoFail(response, true);
                                        break;

                                    default:
                                        showReconnectSendErrorDialog(null, false);
                                        break;
                                }
                            } else {
                                showReconnectSendErrorDialog(null, false);
                            }
                            break;

                        case 2: // indeterminate message
                            // While paused, status texts are dropped; the dialog keeps whatever it
                            // showed last.
                            if (mRunning) {
                                mProgressDialog.setMessage((String) msg.obj);
                            }
                            break;
                        case 3: // progress update
                            if (mRunning) {
                                progressInt = (Integer) msg.obj;
                                int prInt;
                                // progressInt is the number of finished steps, so the text names
                                // the step now running, 1-based and capped at the total. With 5
                                // operations, progress 2 shows "3/5" and progress 5 shows "5/5";
                                // the bar itself is set to the finished count.
                                if (progressInt == mOperationsNo) {
                                    prInt = mOperationsNo;
                                } else {
                                    prInt = progressInt + 1;
                                }
                                mProgressDialog.setProgress(progressInt);
                                mProgressDialog.setMessage(mRes.getString(R.string.visit_sending_progress) + " " + prInt + "/" +
                                        mOperationsNo);
                            }
                            break;

                        case 4: // single visit done
                            // The count is read back from the progress bar rather than from the
                            // message; the same capping applies, and the visit's text is appended
                            // on a second line. This case runs even while paused.
                            progressInt = mProgressDialog.getProgress();
                            if (progressInt == mOperationsNo) {
                                progressInt = mOperationsNo;
                            } else {
                                progressInt = progressInt + 1;
                            }
                            String message = mRes.getString(R.string.visit_sending_progress) + " " + progressInt + "/" +
                                    mOperationsNo + "\n" +
                                    (String) msg.obj;
                            mProgressDialog.setMessage(message);
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };

        // Asks the database again instead of reusing mNotValidatedCount. Either the dialog appears
        // or sending starts right away.
        if (mDb.getNotValidatedVisitsCount() > 0) {
            showNotValidatedDialog();
        } else {
            start();
        }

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_KILOMETERS:
                // KilometersActivity returns 1 once kilometers are entered. It echoes back the
                // start-from-beginning flag; if no intent comes back, the flag defaults to true.
                if (resultCode == 1) {
                    boolean shouldPassStartFromBeginningFlag = true;
                    if (data != null) {
                        shouldPassStartFromBeginningFlag = data.getBooleanExtra("EXTRA_PASSED_START_FROM_BEGINNING_FLAG", true);
                    }
                    startSending(shouldPassStartFromBeginningFlag);
                } else {
                    // Any other result means no kilometers were given, and sending cannot go on
                    // without them, so the user is told and the activity ends cancelled.
                    new AlertDialog.Builder(SendVisitsActivity.this).setMessage(
                            this.getResources().getText(R.string.message_kilometers_are_mandatory))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }).create().show();
                }
                break;
            case REQUEST_CODE_SEND_ERROR:
                // After an error report, sending resumes with the flag false whatever
                // SendErrorActivity returned.
                sendData(false);
                break;
        }
    }

    /**
     * Lets the user review unfinished visits across all projects, give up (the attempt is logged),
     * or, only when validated visits exist, ignore the unfinished ones and send the rest.
     */
    private void showNotValidatedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("").setMessage(R.string.you_have_unfinished_visits)
                .setCancelable(true)
                .setPositiveButton(R.string.button_past_visits, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(SendVisitsActivity.this, PastVisitsListActivity.class);
                        intent.putExtra("all_projects", true);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDb.log(LogEntry.TYPE_SENDING_WHILE_NOT_VALIDATED);
                        finish();
                    }
                });
        if (mValidatedCount > 0) {
            dialog.setNeutralButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    start();
                }
            });
        }
        dialog.show();
    }

    /**
     * The progress dialog must exist before sendData, because startSending shows it; the first
     * attempt always starts from the beginning.
     */
    private void start() {
        createProgressDialog();

        sendData(true);
    }

    /**
     * The bar's maximum is mOperationsNo, to match the progress counts from VisitsSender. The
     * dialog can't be cancelled by the user and keeps the screen on while it is visible.
     */
    private void createProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(mOperationsNo);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.data_sending);
        mProgressDialog.setMessage("");
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Yes retries without restarting from the beginning; No, or being paused, ends as
     * unsuccessful.
     */
    private void showReconnectDialog() {
        if (mRunning) {
            new AlertDialog.Builder(SendVisitsActivity.this).setMessage(
                    this.getResources().getText(R.string.connection_error))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendData(false);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendingUnsuccessful();
                        }
                    }).create().show();
        } else {
            sendingUnsuccessful();
        }
    }

    /**
     * The visit id is formatted into the resource text. There is no retry here, so every branch
     * ends as unsuccessful; the two photo dialogs below follow the same pattern.
     */
    private void showPhotosNotFoundDialog(String visitId) {
        if (mRunning) {
            String message = String.format(getResources().getString(R.string.photos_error_photos_deleted), visitId);
            new AlertDialog.Builder(SendVisitsActivity.this).setMessage(
                    message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendingUnsuccessful();
                        }
                    }).create().show();
        } else {
            sendingUnsuccessful();
        }
    }

    private void showPhotoCompressErrorDialog(String visitId) {
        if (mRunning) {
            String message = String.format(getResources().getString(R.string.photos_error_cannot_compress), visitId);
            new AlertDialog.Builder(SendVisitsActivity.this).setMessage(
                    message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendingUnsuccessful();
                        }
                    }).create().show();
        } else {
            sendingUnsuccessful();
        }
    }

    private void showPhotoMemoryErrorDialog(String visitId) {
        if (mRunning) {
            String message = String.format(getResources().getString(R.string.photos_memory_error), visitId);
            new AlertDialog.Builder(SendVisitsActivity.this).setMessage(
                    message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendingUnsuccessful();
                        }
                    }).create().show();
        } else {
            sendingUnsuccessful();
        }
    }

    /**
     * A null message falls back to the contact-admin text. retrySending changes only the button
     * label, because both labels re-send with the flag false. The neutral button opens the error
     * report, whose return also re-sends.
     */
    private void showReconnectSendErrorDialog(String message, boolean retrySending) {
        if (message == null)
            message = getResources().getText(R.string.data_error_contact_admin).toString();

        int positiveRes = retrySending ? R.string.retry : R.string.proceed;

        if (mRunning) {
            new AlertDialog.Builder(SendVisitsActivity.this).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendData(false);
                        }
                    })
                    .setNeutralButton(R.string.send_error, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendError();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendingUnsuccessful();
                        }
                    }).create().show();
        } else {
            sendingUnsuccessful();
        }
    }

    /**
     * Same dialog, but Cancel, or being paused, goes to sendingSuccessful, which still checks the
     * database counts and may end as unsuccessful anyway.
     */
    private void showReconnectSendErrorDialogNoFail(String message, boolean retrySending) {
        if (message == null) {
            message = getResources().getText(R.string.data_error_contact_admin).toString();
        }

        int positiveRes = retrySending ? R.string.retry : R.string.proceed;

        if (mRunning) {
            new AlertDialog.Builder(SendVisitsActivity.this).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendData(false);
                        }
                    })
                    .setNeutralButton(R.string.send_error, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendError();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            sendingSuccessful();
                        }
                    }).create().show();
        } else {
            // RESULT_CANCELED is set first; sendingSuccessful replaces it with RESULT_OK when
            // nothing remains unsent.
            setResult(RESULT_CANCELED);
            sendingSuccessful();
        }
    }

    /**
     * Shows a message whose OK button sets RESULT_CANCELED and finishes the activity.
     */
    private void messageDialogQuit(int logMessageId) {
        new AlertDialog.Builder(this).setMessage(
                logMessageId)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).create().show();
    }

    private void sendData(boolean startFromBeginningFlag) {
        // Without a network connection the activity quits with a message, even in the middle of a
        // retry.
        if (!App.isOnline()) {
            messageDialogQuit(R.string.network_not_available);
            return;
        }

        // When kilometers must be reported, the last-visit question may come first; otherwise the
        // worker starts right away.
        if (App.shouldSendKm()) {
            askIfLastVisitAndQueryKilometers(startFromBeginningFlag);
        } else {
            startSending(startFromBeginningFlag);
        }
    }

    private void askIfLastVisitAndQueryKilometers(final boolean startFromBeginningFlag) {

        // && binds tighter than ||, so the question is skipped when the user earlier said no, when
        // they said yes and KilometersActivity already has data, or whenever unvalidated visits
        // exist.
        if (mLastVisit != null && (!mLastVisit || KilometersActivity.hasData()) ||
                (mNotValidatedCount > 0)) {
            startSending(startFromBeginningFlag);
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.question_is_this_last_visit)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // Yes opens KilometersActivity; sending continues from
                            // onActivityResult once it returns.
                            mLastVisit = true;

                            queryForKilometers(startFromBeginningFlag);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No is stored, so later retries start sending without asking again.
                            mLastVisit = false;

                            startSending(startFromBeginningFlag);

                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    private void queryForKilometers(boolean startFromBeginningFlag) {
        Intent intent = new Intent(this, KilometersActivity.class);
        // The flag goes out with the intent so onActivityResult can pass the same value on.
        intent.putExtra("EXTRA_PASSED_START_FROM_BEGINNING_FLAG", startFromBeginningFlag);
        startActivityForResult(intent, REQUEST_CODE_KILOMETERS);
    }

    /**
     * Each attempt builds a new VisitsSender that shares the handler and database. It needs
     * createProgressDialog to have run, since the dialog is shown before the thread starts.
     */
    private void startSending(boolean startFromBeginningFlag) {
        VisitsSender dataSender = new VisitsSender(this, mDataSenderProgressHandler, mDb, startFromBeginningFlag);
        mProgressDialog.show();
        new Thread(dataSender).start();
    }

    /**
     * The result returns under REQUEST_CODE_SEND_ERROR, which triggers a resend.
     */
    private void sendError() {
        Intent in = new Intent(this, SendErrorActivity.class);
        startActivityForResult(in, REQUEST_CODE_SEND_ERROR);
    }

    private void sendingUnsuccessful() {
        // Reads three totals: sent reports, reports that failed to send, and reports still
        // pending. Their sum is the overall count; e.g. 4 sent, 1 failed and 2 pending give "3
        // from 7" not sent and "4 from 7" sent.
        int all = mDb.getNumberOfSentReportsAll();
        int notsent = mDb.getNumberOfErrorSendingReportsAll();
        int unsent = mDb.getNumberOfDoneReportsAll();
        int all2 = all + notsent + unsent;

        String s = mRes.getString(R.string.not_all_visits_sent);
        String s0 = mRes.getString(R.string.visits_not_sent);
        s0 += " " + (notsent + unsent) + " " + mRes.getString(R.string.from) +
                " " + all2;
        String s1 = mRes.getString(R.string.visits_sent_ok) + " " + all + " " +
                mRes.getString(R.string.from) + " " + all2;
        String message = s + "\n" + s0 + "\n" + s1;

        // When sending had been turned off, location checking is turned back on here, as in
        // sendingSuccessful.
        if (App.isSendingTurnedOff()) {
            App.turnLocationCheckingOn();
        }
        // The not-sent summary is written to the error log whether or not the dialog can be shown.
        mDb.logErr(mRes.getString(R.string.visits_not_sent) + " " + (notsent + unsent) + " " +
                mRes.getString(R.string.from) + " " + all2);
        // The activity finishes with RESULT_CANCELED either way; while running, this waits for OK
        // first.
        if (mRunning) {
            new AlertDialog.Builder(SendVisitsActivity.this).setTitle(R.string.warning_upcase)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).create().show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Success needs no failed and no pending reports in the database; otherwise control passes to
     * sendingUnsuccessful. That covers the finished message from the worker and the cancel button
     * of the no-fail dialog.
     */
    private void sendingSuccessful() {
        int nSent = mDb.getNumberOfSentReportsAll();
        int notsent = mDb.getNumberOfErrorSendingReportsAll();
        int unsent = mDb.getNumberOfDoneReportsAll();

        if (App.isSendingTurnedOff()) {
            App.turnLocationCheckingOn();
        }
        if (notsent == 0 && unsent == 0) {
            String message = mRes.getString(R.string.data_sent_successfully) + "\n" +
                    mRes.getString(R.string.visits_sent) + " " + nSent;
            // The number of sent visits is logged as text with the sent-visits entry.
            mDb.log(LogEntry.TYPE_VISITS_SENT, "" + nSent);
            if (mRunning) {
                new AlertDialog.Builder(SendVisitsActivity.this).setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).create().show();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            sendingUnsuccessful();
        }
    }
}
