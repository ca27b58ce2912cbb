/*
 * Uploads the app's database file and then up to seven days of log entries to the server,
 * reporting progress and the result to an external Handler. run() first calls sendDb(), whose
 * failures are only written to the Android log. It then pages through log entries in batches of up
 * to 500 and posts each batch as JSON through Sender.sendToServer. The upper time bound and the
 * running count are static, so a sender built with reset false resumes where the previous one
 * stopped. A run ends by posting either MSG_OK or MSG_ERROR with an error code.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.lorlavio.sfa.env.EnvParams;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;

public class LogSender extends Sender implements Runnable {

    /**
     * Connect, read and write timeout for the database upload only; log batches use the Sender's
     * own 30-second timeout through sendToServer.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Upper time bound, in epoch seconds, for the next log query; it is shared by all instances
     * and is reassigned to the last entry's timestamp after each accepted batch.
     */
    private static int sTimestampTill;
    /**
     * Running total of entries the server has accepted, sent as the progress value; it is static
     * for the same reason as sTimestampTill.
     */
    private static int sSentSoFar;

    private final DBAdapter mDb = App.getInstance().getDb();

    /**
     * With reset true, the window restarts at the current second and the count at zero; with reset
     * false, the values left by an earlier sender are kept.
     */
    public LogSender(Context ctx, Handler extHandler, boolean reset) {
        super(ctx, extHandler);
        if(reset) {
            sTimestampTill = (int)(System.currentTimeMillis() / 1000);
            sSentSoFar = 0;
        }
    }

    @Override
    public void run() {

        // wyslac baze
        sendDb();

        // This stays MSG_OK only on the success path, which returns early; every catch branch
        // replaces it with an error code.
        int error = MSG_OK;
        try {

            Gson gson = new Gson();

            // wyliczanie granic czasowych do zapytania
            GregorianCalendar cal = new GregorianCalendar();
            // The lower bound is seven calendar days back, so a run at epoch second 1,000,000
            // queries from about 395,200.
            cal.add(GregorianCalendar.DAY_OF_YEAR, -7);
            int timestampFrom = (int)(cal.getTimeInMillis()/1000);

            LogEntry entries[];
            // The loop stops only when a query returns no entries or an exception leaves it.
            do {
                entries = mDb.getLastLogEntries(500, timestampFrom, sTimestampTill);
                if(entries.length > 0) {

                    // The body is the literal text data= followed by the JSON array, without URL
                    // encoding.
                    String json = "data=" + gson.toJson(entries, LogEntry[].class);

                    String fullUrl = mUrl + "?f=SaveLog";
                    if(App.getSessionId() != null) {
                        fullUrl = fullUrl + "&session_id=" + App.getSessionId();
                    }

                    String respStr = sendToServer(fullUrl, json);

                    // If Gson yields null, or the response has an error object, an HttpException
                    // is thrown; the catch below logs it and reports SERVER_ERROR.
                    ResponseContainer resp = gson.fromJson(respStr, ResponseContainer.class);

                    if (resp == null) {
                        throw new HttpException("Serwer zwrocil bledna odpowiedz: " + respStr);
                    } else if (resp.error != null) {
                        throw new HttpException("Serwer zwrocil error " + resp.error.code + ": " + resp.error.text);
                    } else {
                        // The count and bound advance only after the server accepts a batch, so a
                        // failed batch is fetched again by a later sender built with reset false;
                        // batches of 500, 500 and 200 give progress values 500, 1000 and 1200.
                        sendProgressMessage(sSentSoFar += entries.length);
                        sTimestampTill = entries[entries.length - 1].timestamp;
                    }
                }
            } while (entries.length > 0);

            Message okMsg = Message.obtain();
            okMsg.what = MSG_OK;
            mExtHandler.sendMessage(okMsg);
            return;
        } catch(IOException e) {
            // Network failures, including timeouts in sendToServer, are reported as
            // CONNECTION_ERROR without a database log entry.
            error = CONNECTION_ERROR;
        } catch(HttpException e) {
            mDb.logErr("! SendLog - " + e.getMessage());
            error = SERVER_ERROR;
        } catch(Exception e) {
            // Any other exception, such as a JSON parse failure, is logged with its short class
            // name and reported as DATA_ERROR.
            mDb.logErr("! SendLog - " + stripPackageName(e.getClass().getName()) + " " + e.getMessage());
            error = DATA_ERROR;
        }

        Message errMsg = Message.obtain();
        errMsg.what = MSG_ERROR;
        // The error code is boxed into obj for the handler to read.
        errMsg.obj = error;
        mExtHandler.sendMessage(errMsg);
    }

    /**
     * Posts the database file as multipart form data along with the user id and version string;
     * any exception, including a non-2xx reply, is only logged and never stops run().
     */
    private void sendDb() {
        Response response;
        String fullUrl;

        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            client.setReadTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            client.setWriteTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            String versionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;

            // The app field is the package version name, then a space, then EnvParams.CLIENT_STR.
            versionName += " " + EnvParams.CLIENT_STR ;

            File dbFile = new File(App.getAppInstallFolder() + "/databases/CompanionSFA.db");

            MultipartBuilder mbuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("ph", Integer.toString(App.getLoginUser().id))
                    .addFormDataPart("app", versionName)
                    .addFormDataPart("data", dbFile.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), dbFile));
            // The session id part is added only when a session exists.
            if (App.getSessionId() != null) {
                mbuilder.addFormDataPart("session_id", App.getSessionId());
            }
            RequestBody requestBody = mbuilder.build();

            fullUrl = mUrl + "?f=SaveDb";
            Request request = new Request.Builder()
                    .url(fullUrl)
                    .post(requestBody)
                    .build();

            response = client.newCall(request).execute();
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        } catch (Exception e) {
            Log.e("wysylanie bazy", Log.getStackTraceString(e));
        }
    }
}
