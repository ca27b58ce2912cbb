// Stand-in for the class of the same name from the nabinbhandari Android permissions library (not on the class path): grants if all are held, else asks the Activity and reports them denied.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Object options, PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        // the answer can't come back to this call: a later check finds the permissions granted
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 1);
        }
        // This stub reports denial at once, while the library waits for the user's answer.
        handler.onDenied(context, missing);
    }
}
