// Stand-in for the class of the same name from the nullwire trace crash reporter (not on the class path): saves crashes as <version>-<time>.stacktrace files in the files folder and posts them to the given url.
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public class ExceptionHandler {

    private static boolean sInstalled = false;

    public static boolean register(Context context, final String url) {
        final String packageName = context.getPackageName();
        try {
            G.APP_VERSION = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        G.FILES_PATH = context.getFilesDir().getAbsolutePath();
        G.ANDROID_VERSION = Build.VERSION.RELEASE;
        G.PHONE_MODEL = Build.MODEL;

        synchronized (ExceptionHandler.class) {
            if (!sInstalled) {
                sInstalled = true;
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        // same layout as App.sendDebugData: android version, phone model, then the text
                        try {
                            StringWriter trace = new StringWriter();
                            ex.printStackTrace(new PrintWriter(trace));
                            FileWriter writer = new FileWriter(G.FILES_PATH + "/" + G.APP_VERSION + "-" + System.currentTimeMillis() + ".stacktrace");
                            writer.write(G.ANDROID_VERSION + "\n" + G.PHONE_MODEL + "\n" + trace);
                            writer.close();
                        } catch (Exception e) {
                        }
                        if (previous != null) {
                            previous.uncaughtException(thread, ex);
                        }
                    }
                });
            }
        }

        final String filesPath = G.FILES_PATH;
        new Thread(new Runnable() {
            @Override
            public void run() {
                submit(filesPath, url, packageName);
            }
        }).start();
        // Always true in this stub, whereas the library's register reports whether any saved stack
        // traces were found.
        return true;
    }

    private static synchronized void submit(String filesPath, String url, String packageName) {
        File[] files = new File(filesPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".stacktrace")) {
                continue;
            }
            try {
                // same form fields as App.sendDebugData
                String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
                        + "&package_version=" + URLEncoder.encode(name.substring(0, name.lastIndexOf('-')), "UTF-8")
                        + "&stacktrace=" + URLEncoder.encode(new String(Files.readAllBytes(file.toPath()), "UTF-8"), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(body.getBytes("UTF-8"));
                if (connection.getResponseCode() == 200) {
                    file.delete();
                }
                connection.disconnect();
            } catch (Exception e) {
            }
        }
    }
}
