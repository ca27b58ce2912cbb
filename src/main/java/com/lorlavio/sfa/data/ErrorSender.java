/*
 * Reads the newest logged error from the app's database and posts it to the server as URL-encoded
 * JSON, together with the login user's id and, when one exists, the session id. As a Runnable it
 * reports the outcome to the caller's handler as exactly one Message.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Sends the newest error from the log (SaveError) and reports MSG_OK or MSG_ERROR; with no error
 * logged there is nothing to send and the result is MSG_OK.
 */
public class ErrorSender extends Sender implements Runnable {

    public ErrorSender(Context ctx, Handler extHandler) {
        super(ctx, extHandler);
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        msg.what = MSG_OK;
        try {
            LogEntry entry = App.getInstance().getDb().getLastError();
            if (entry != null) {
                Gson gson = new Gson();
                // The entry is turned into JSON and URL-encoded, so characters such as & or =
                // inside it cannot split the form body into extra parameters.
                String params = "user_id=" + App.getLoginUser().id + "&data=" + URLEncoder.encode(gson.toJson(entry), "UTF-8");
                if (App.getSessionId() != null) {
                    params += "&session_id=" + App.getSessionId();
                }
                ResponseContainer resp = gson.fromJson(sendToServer(mUrl + "?f=SaveError", params), ResponseContainer.class);
                // A reply that parses to null, such as an empty body, or one without a response
                // object throws here and so ends as SERVER_ERROR below.
                if (resp == null || resp.response == null) {
                    throw new IllegalStateException("Serwer zwrocil bledna odpowiedz");
                }
            }
            // This is reached only on success, including when there was nothing to send.
            sendProgressMessage(1);
        } catch (Exception e) {
            msg.what = MSG_ERROR;
            // IOExceptions from the send map to CONNECTION_ERROR. Any other exception, such as the
            // IllegalStateException above, maps to SERVER_ERROR.
            msg.obj = e instanceof IOException ? CONNECTION_ERROR : SERVER_ERROR;
        }
        mExtHandler.sendMessage(msg);
    }
}
