/*
 * Shows an "about" dialog with the app version, the helpdesk phone and email of the logged-in
 * user, and four device-setting checkboxes whose changes App stores at once. It also has buttons
 * to send the log and to clear the data after a confirmation. The activity sets no layout of its
 * own; the inflated view lives inside an AlertDialog. Every way of closing that dialog finishes
 * the activity.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.env.EnvParams;

/**
 * About the application: version, helpdesk contact, device settings, sending the log and clearing
 * the data. Clearing returns MainActivity.RESULT_DB_CLEARED.
 */
public class ApplicationInfoDialogActivity extends CompanionActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox mCBDisableSsl, mCBCameraTilt, mCBDisableForceLoc, mCBUncompressedPhotos;

    /**
     * -1 means no layout resource for this screen; everything visible is the dialog built in
     * onCreate.
     */
    @Override
    public int getContentView() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);

        // The widgets are looked up in this inflated view, not in the activity, because the view
        // is placed into the dialog below rather than set as the content.
        View view = getLayoutInflater().inflate(R.layout.activity_application_info_dialog,
                (ViewGroup) findViewById(R.id.appInfoDialogLayout));

        // If the package lookup fails, the text still shows EnvParams.VERSION_NAME after the
        // leading space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version then stays empty
        }
        ((TextView) view.findViewById(R.id.appInfoDialogTVVersion)).setText(version + " " + EnvParams.VERSION_NAME);
        LoginUser user = App.getLoginUser();
        ((TextView) view.findViewById(R.id.appInfoDialogTVPhone)).setText(user.helpdesk_phone);
        ((TextView) view.findViewById(R.id.appInfoDialogTVEmail)).setText(user.helpdesk_email);

        // Each box takes its stored value before the listener is attached in the loop below, so
        // this setChecked does not call onCheckedChanged and write the same value back.
        mCBDisableSsl = (CheckBox) view.findViewById(R.id.appInfoDialogCBDisableSsl);
        mCBDisableSsl.setChecked(App.getDisableSsl());
        mCBCameraTilt = (CheckBox) view.findViewById(R.id.appInfoDialogCBCameraTilt);
        mCBCameraTilt.setChecked(App.getCameraTilt());
        mCBDisableForceLoc = (CheckBox) view.findViewById(R.id.appInfoDialogCBDisableForceLoc);
        mCBDisableForceLoc.setChecked(App.getDisableForceLoc());
        mCBUncompressedPhotos = (CheckBox) view.findViewById(R.id.appInfoDialogCBUncompressedPhotos);
        mCBUncompressedPhotos.setChecked(App.getSendUncompressedPhotos());
        for (CheckBox cb : new CheckBox[] { mCBDisableSsl, mCBCameraTilt, mCBDisableForceLoc, mCBUncompressedPhotos }) {
            cb.setOnCheckedChangeListener(this);
        }

        view.findViewById(R.id.appInfoDialogBTSendLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ApplicationInfoDialogActivity.this, SendLogActivity.class));
            }
        });
        view.findViewById(R.id.appInfoDialogBTClearData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearData();
            }
        });

        // Both OK and cancel finish the activity; the result then stays at the default unless the
        // data was cleared.
        new AlertDialog.Builder(this)
                .setTitle(R.string.about_application)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create().show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Boxes are matched by identity; any box not matched falls to the last branch, so a fifth
        // box using this listener would change the uncompressed-photos setting.
        if (buttonView == mCBDisableSsl) {
            App.setDisableSsl(isChecked);
        } else if (buttonView == mCBCameraTilt) {
            App.setCameraTilt(isChecked);
        } else if (buttonView == mCBDisableForceLoc) {
            App.setDisableForceLoc(isChecked);
        } else {
            App.setSendUncompressedPhotos(isChecked);
        }
    }

    /**
     * Clearing only happens on "yes"; "no" has a null listener and just closes the confirmation,
     * leaving the main dialog open.
     */
    private void confirmClearData() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.app_info_clear_data_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBAdapter db = App.getInstance().getDb();
                        db.log(LogEntry.TYPE_CLEAR_DATABASE);
                        db.clearDatabase();
                        // The result is set before finish so that the caller receives
                        // RESULT_DB_CLEARED.
                        setResult(MainActivity.RESULT_DB_CLEARED);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }
}
