/*
 * Runs the data synchronization screen: it checks that no locally stored reports are still waiting
 * to be sent, asks for a login and password in a dialog, and starts a DataLoader on a background
 * thread. The loader is given mDataLoaderProgressHandler, whose messages drive the progress dialog
 * and choose the outcome: success, bad logon, a retry prompt, an error report, or an update
 * warning. On success the loaded projects, user and session id are stored in App. The result codes
 * are RESULT_OK on success, RESULT_CANCELED on cancel, 1 for the update warning and 2 for other
 * failures. While the activity is paused (mRunning false), outcome dialogs are skipped and the
 * activity finishes at once.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.TimeReport;
import com.lorlavio.sfa.env.EnvParams;

import java.io.FileInputStream;

/**
 * Activity for loading data, required by application operation.
 */
public class SynchroActivity extends CompanionActivity {
    /**
     * Cause value: synchronization started by the user.
     */
    public static final int CAUSE_USER_BUTTON = 1;

    /**
     * Cause value: synchronization is required before the user can continue working.
     */
    public static final int CAUSE_NEW_DAY = 2;

    /** Key for extras map of intent (with value CAUSE_USER_BUTTON or CAUSE_NEW_DAY). */
    public static final String EXTRA_CAUSE = "cause";

    /**
     * Key for extras map of intent; when true, the logon dialog can not be cancelled.
     */
    public static final String FORCE_SYNC = "forceSync";

    /**
     * Request code for SendErrorActivity. onActivityResult reacts to it with any result code by
     * retrying the load without writing a new synchronization log entry.
     */
    public static final int REQUEST_CODE_SEND_ERROR = 1;

    /**
     * Read from EXTRA_CAUSE and 0 when the extra is absent. It is only compared with
     * CAUSE_NEW_DAY, to put an extra sentence in front of the pending-reports messages.
     */
    private int mCause;

    private ProgressDialog mProgressDialog;

    /**
     * Receives the loader's messages through handleMessage. Because it is created in onCreate,
     * that handling runs on the thread that created the activity.
     */
    private Handler mDataLoaderProgressHandler;

    private AlertDialog mLogonDialog;

    /**
     * Built lazily by messageDialog and then reused, so only its message changes between calls.
     */
    private AlertDialog.Builder mDialogBuilder; 

    private EditText mLoginET;

    private EditText mPasswordET;

    private ImageView mIMGCompanyLogo;

    private Resources mRes;

    private DBAdapter mDb;

    /**
     * True between onResume and onPause. Dialog and progress updates are done only while it is
     * true.
     */
    private boolean mRunning;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        mRes = getResources();
        mDb = App.getInstance().getDb();
        // With no cause extra the value is 0, which matches neither cause constant.
        mCause = getIntent().getIntExtra(EXTRA_CAUSE, 0);
        boolean forceSync = getIntent().getBooleanExtra(FORCE_SYNC, false);

        createProgressDialog();

        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dialog_logon, (ViewGroup) findViewById(R.id.logonDialogLayout));
        mLogonDialog = new AlertDialog.Builder(this).setView(view).create();
        // Cancelling the dialog, for example with the back key, takes the same path as the cancel
        // text, so the activity always finishes with RESULT_CANCELED.
        mLogonDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onCancelClicked(null);
            }
        });

        mLoginET = (EditText) view.findViewById(R.id.logonDialogETLogin);
        mPasswordET = (EditText) view.findViewById(R.id.logonDialogETPassword);
        mLoginET.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String recentlyUsedLogin = App.getRecentlyUsedLogin();
        
        // Prefills the last used login and moves focus to the password field, so the user only has
        // to type the password.
        if (recentlyUsedLogin != null && !recentlyUsedLogin.equals("")) {
            mLoginET.setText(recentlyUsedLogin);
            mPasswordET.requestFocus();
        }
        // Runs after the recently used login is applied, so non-empty auto-login values overwrite
        // it.
        if (EnvParams.AUTO_LOGIN_ENABLED) {
            if (!EnvParams.AUTO_USER.equals("")) {
                mLoginET.setText(EnvParams.AUTO_USER);
            }
            if (!EnvParams.AUTO_PASS.equals("")) {
                mPasswordET.setText(EnvParams.AUTO_PASS);
            }
        }

        TextView cancel = (TextView) view.findViewById(R.id.logonDialogTVCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });

        Button ok = (Button) view.findViewById(R.id.logonDialogBTLogon);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passing true makes this user-started attempt write a TYPE_SYNCHRONIZATION log
                // entry. Retries pass false.
                loadData(true);
            }
        });

        mIMGCompanyLogo = (ImageView) view.findViewById(R.id.logonIMGCompanyLogo);
        tryToLoadCompanyLogoFromFile();

        // A forced sync hides the cancel text and makes the dialog non-cancelable, so the only way
        // out is a load attempt.
        if (forceSync) {
            cancel.setVisibility(View.INVISIBLE);
            mLogonDialog.setCancelable(false);
        }

        mDataLoaderProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ignores messages that arrive after finish() has been called.
                if (SynchroActivity.this != null && !SynchroActivity.this.isFinishing()) {
                    switch (msg.what) {
                    case 1: // finished
                        mProgressDialog.cancel();
                        synchronizationSuccessful();
                        break;
                    case 0: // error, obj holds the error code
                        mProgressDialog.cancel();
                        // The Integer in obj picks the reaction: 3 asks for the logon again, 6
                        // shows a message and fails, 5 shows the update warning, 1 offers a
                        // reconnect, and any other code offers reconnect, error report or cancel.
                        if (((Integer) msg.obj).intValue() == 3) {
                            showBadLogonDialog();
                        } else if (((Integer) msg.obj).intValue() == 6) {
                            showTextDialog(SynchroActivity.this.getResources().getText(R.string.no_projects_available).toString());
                        } else if (((Integer) msg.obj).intValue() == 5) {
                            loadNewApplicationVersion();
                        } else if (((Integer) msg.obj).intValue() == 1) {
                            // Appends DataLoader.getCurrOpp() so the message names the last
                            // operation the loader was running.
                            showReconnectDialog(SynchroActivity.this.getResources().getText(R.string.connection_error) + " Ostatnia operacja: "
                                    + DataLoader.getCurrOpp() + ".");
                        } else {
                            showReconnectSendErrorDialog(SynchroActivity.this.getResources().getText(R.string.data_error_contact_admin)
                                    + " Ostatnia operacja: " + DataLoader.getCurrOpp() + ".");
                        }
                        break;
                    case 2: // operation text
                        // Text updates are dropped while the activity is paused.
                        if (mRunning) {
                            String s = (String) msg.obj;
                            mProgressDialog.setMessage(s);
                        }
                        break;
                    case 3: // progress, obj holds the operation index
                        if (mRunning) {
                            Integer progress = (Integer) msg.obj;
                            // Index 0 shows OPERATIONS[0] alone, while later indexes add a prefix.
                            // For example, index 2 of a five-entry OPERATIONS array shows
                            // OPERATIONS[2] with the bar at 2 of 5.
                            if (progress == 0) {
                                mProgressDialog.setMessage(DataLoader.OPERATIONS[0] + "...");
                            } else {
                                mProgressDialog.setMessage("\u0141aduj\u0119 " + DataLoader.OPERATIONS[progress] + "...");
                            }
                            mProgressDialog.setProgress(progress);
                        }
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };

        // Reports that are finished but not yet sent block synchronization. The message ends the
        // activity without setting a result, so the caller gets Android's default RESULT_CANCELED.
        if (mDb.getNumberOfDoneReportsAll() > 0) {
            String msg = mRes.getString(R.string.please_first_send_data);
            if (CAUSE_NEW_DAY == mCause) {
                msg = mRes.getString(R.string.synchronize_data_to_continue) + " " + msg;
            }
            new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create().show();
        } else if (mDb.getNumberOfErrorSendingReportsAll() > 0) { // reports that failed to send
            // Reports whose sending failed also block synchronization. This case is also written
            // to the database log before the activity ends.
            String msg = mRes.getString(R.string.not_sent_data_exist);
            if (CAUSE_NEW_DAY == mCause) {
                msg = mRes.getString(R.string.synchronize_data_to_continue) + " " + msg;
            }
            mDb.log(LogEntry.TYPE_NOT_SEND_VISITS_EXIST, msg);
            new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create().show();
        } else {
            // The logon dialog appears only when neither kind of pending report exists.
            mLogonDialog.show();
        }
    }

    @Override
    public int getContentView() {
        // This activity never sets a layout here; everything shown comes from dialogs built in
        // onCreate.
        return -1;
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
        // Retries after the error report screen returns. loadData checks the login fields and
        // network state again first.
        if (requestCode == REQUEST_CODE_SEND_ERROR) {
            loadData(false);
        }
    }

    /**
     * The view argument is not used, so the cancel listener passes null.
     */
    public void onCancelClicked(View view) {
        mLogonDialog.dismiss();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Opens the error report screen.
     */
    private void sendError() {
        Intent intent = new Intent(this, SendErrorActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SEND_ERROR);
    }

    /**
     * Warns user about new application version to update.
     */
    private void loadNewApplicationVersion() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning_upcase)
                .setMessage(R.string.new_app_version_exists)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Result code 1 lets the caller tell the new-version case apart from other
                        // failures (2) and from cancel.
                        setResult(1);
                        finish();
                    }
                }).create().show();
    }

    /**
     * Creates the synchronization progress dialog.
     */
    private void createProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        // The maximum equals the number of operations, so each progress message is an index into
        // DataLoader.OPERATIONS.
        mProgressDialog.setMax(DataLoader.OPERATIONS.length);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.synchronization);
        mProgressDialog.setMessage("");
        // Keeps the screen on while the dialog is shown, for the whole length of the load.
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showBadLogonDialog() {
        // While paused, no dialog is shown and the activity finishes with result 2. When running,
        // OK reopens the logon dialog so the user can try again.
        if (mRunning) {
            new AlertDialog.Builder(this).setMessage(R.string.logon_error).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mLogonDialog.show();
                        }
                    }).create().show();
        } else {
            finishUnsuccessful();
        }
    }

    /**
     * Shows a final message, then finishes with result 2. If paused, it finishes at once.
     */
    private void showTextDialog(String text) {
        if (mRunning) {
            new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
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
     * Yes retries without a new log entry and No finishes with result 2.
     */
    private void showReconnectDialog(String text) {
        if (mRunning) {
            new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            loadData(false);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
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
     * Offers three ways on: retry, open SendErrorActivity (whose return triggers another retry in
     * onActivityResult), or finish with result 2.
     */
    private void showReconnectSendErrorDialog(String text) {
        if (mRunning) {
            new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
                    .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            loadData(false);
                        }
                    }).setNeutralButton(R.string.send_error, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendError();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
     * Cancelable info message used for input and network problems before loading starts. Every
     * call creates and shows a new dialog from the shared builder.
     */
    private void messageDialog(String text) {
        if (mDialogBuilder == null) {
            mDialogBuilder = new AlertDialog.Builder(this).setMessage(text).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            mDialogBuilder.setMessage(text);
        }

        mDialogBuilder.create().show();
    }

    private void synchronizationSuccessful() {
        // The session values in App are stored before any dialog appears, so they are set even if
        // the activity is paused.
        App.clearForceSync();

        // set projects and login user data
        App.setProjects(DataLoader.getProjects());
        LoginUser loginUser = DataLoader.getLoginUser();
        App.setUser(loginUser);
        // loginUser is dereferenced without a check, so DataLoader must have set a user before
        // sending the finished message.
        App.setSessionId(loginUser.session_id);

        // When running, RESULT_OK is delivered only after the reminder dialog is confirmed. When
        // paused, the activity finishes at once.
        if (mRunning) {
            new AlertDialog.Builder(this).setMessage(R.string.after_work_remember).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }).create().show();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }

        // Runs right after the dialog is shown, not after it is confirmed, so the work state is
        // reset in both branches.
        App.setCurrentWorkState(TimeReport.NONE);
    }

    /**
     * Starts loading data in a background thread.
     */
    private void loadData(boolean spawnSyncLogEntry) {
        String login = mLoginET.getText().toString();
        String password = mPasswordET.getText().toString();
        // Both fields must be non-empty. Otherwise a message is shown, the logon dialog stays
        // open, and no thread is started.
        if (login == null || login.length() == 0 || password == null || password.length() == 0) {
            messageDialog(mRes.getString(R.string.enter_login_password));
            return;
        }
        // A missing network is reported without dismissing the logon dialog.
        if (App.isOnline() == false) {
            messageDialog(mRes.getString(R.string.network_not_available));
            return;
        }
        // The log entry is written only for first attempts (true). Retries pass false.
        if (spawnSyncLogEntry && mDb != null) {
            mDb.log(LogEntry.TYPE_SYNCHRONIZATION);
        }
        // The logon dialog is swapped for the non-cancelable progress dialog, which stays until
        // the handler receives a finish or error message.
        mLogonDialog.dismiss();
        mProgressDialog.show();

        // The flag is passed on to DataLoader as well. Each call starts a new thread that reports
        // back only through mDataLoaderProgressHandler.
        DataLoader loader = new DataLoader(SynchroActivity.this, mDataLoaderProgressHandler, login, password, spawnSyncLogEntry);
        Thread thread = new Thread(loader);
        thread.start();
    }

    private void finishUnsuccessful() {
        // Result code 2 marks every failure path except the update warning (1) and user cancel.
        setResult(2);
        finish();
    }

    private void tryToLoadCompanyLogoFromFile() {
        FileInputStream fis = null;
        try {
            // Reads from the app's private files. If the file is missing or unreadable, the
            // exception is caught, the logo view keeps its layout state, and App.companyLogoIsSet
            // is not called.
            fis = openFileInput("company_logo.png");
            Drawable d = Drawable.createFromStream(fis, "src");
            mIMGCompanyLogo.setImageDrawable(d);
            mIMGCompanyLogo.setVisibility(View.VISIBLE);
            fis.close();
            App.companyLogoIsSet(true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
