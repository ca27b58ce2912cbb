/*
 * Fetches the visit history of one localization within one project with an HTTP GET and stores it
 * through the app database. It then reports success or failure to the caller's handler as a single
 * Message. The request carries the login user's id as ph, plus the session id when one exists. The
 * reply JSON is mapped onto LocalizationHistory, tagged with both ids and passed to updateHistory.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * DataLoader's history step (GetHistory) for one localization; reports DataLoader.MSG_OK or
 * DataLoader.MSG_ERROR.
 */
public class HistoryLoader implements Runnable {

    private final Handler mExtHandler;
    private final int mProjectId;
    private final int mLocalizationId;

    /**
     * The context is not kept; run uses only the handler and the two ids.
     */
    public HistoryLoader(Context context, Handler handler, int idProject, int idLocalization) {
        mExtHandler = handler;
        mProjectId = idProject;
        mLocalizationId = idLocalization;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        msg.what = DataLoader.MSG_OK;
        DBAdapter db = App.getInstance().getDb();
        try {
            String url = App.getUrlGet() + "?f=GetHistory&ph=" + App.getLoginUser().id
                    + "&localization=" + mLocalizationId + "&project=" + mProjectId;
            if (App.getSessionId() != null) {
                url += "&session_id=" + App.getSessionId();
            }
            OkHttpClient client = new OkHttpClient();
            // Connect and read timeouts both use DataLoader's value, so a stalled server ends the
            // step with an IOException and CONNECTION_ERROR.
            client.setConnectTimeout(DataLoader.CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            client.setReadTimeout(DataLoader.CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx status is turned into an IOException, so it is reported as
            // CONNECTION_ERROR rather than SERVER_ERROR.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP response code: " + response.code());
            }
            String res = response.body().string();
            // same check as DataLoader: an error object starts with "error"
            if (res.length() > 10 && res.substring(0, 10).contains(DataLoader.ERROR)) {
                throw new IllegalStateException("Serwer zwrocil " + res);
            }
            LocalizationHistory history = new Gson().fromJson(res, LocalizationHistory.class);
            // The ids come from the constructor, not from the reply, so the stored history is
            // filed under the localization and project that were requested.
            history.localization_id = mLocalizationId;
            history.project_id = mProjectId;
            db.updateHistory(history);
        } catch (Exception e) {
            // Every failure is logged with its message before the handler hears of it.
            db.logErr("! History - " + e.getMessage());
            msg.what = DataLoader.MSG_ERROR;
            msg.obj = e instanceof IOException ? DataLoader.CONNECTION_ERROR : DataLoader.SERVER_ERROR;
        }
        mExtHandler.sendMessage(msg);
    }
}
