/*
 * Base for background upload tasks that report to a UI Handler through numbered messages. The
 * constructor captures the context, its resources, the handler and the server base URL from
 * App.getUrlSet(); subclasses build their request URLs from mUrl. sendToServer makes a blocking
 * UTF-8 POST and returns the whole reply as text. The send*Message helpers wrap values into
 * Message objects, and stripPackageName shortens class names for log text.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.lorlavio.sfa.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpException;

public abstract class Sender implements Runnable {

    /**
     * These are values for Message.what: MSG_ERROR carries an error code below in obj,
     * MSG_PROGRESS carries an Integer, and the text kinds carry a String.
     */
    public static final int MSG_ERROR = 0;
    public static final int MSG_OK = 1;
    public static final int MSG_TEXT = 2;
    public static final int MSG_PROGRESS = 3;
    public static final int MSG_SUBPROGRESS_TEXT = 4;

    /**
     * Error codes placed in obj of a MSG_ERROR message.
     */
    public static final int CONNECTION_ERROR = 1;
    public static final int SERVER_ERROR = 2;
    public static final int DATA_ERROR = 4;
    public static final int NO_PHOTOS_ERROR = 8;
    public static final int SESSION_AUTH_ERROR = 9;
    public static final int PHOTO_COMPRESS_ERROR = 10;
    public static final int PHOTO_MEMORY_ERROR = 11;

    /**
     * Connect and read timeout used by sendToServer, 30 seconds each.
     */
    protected static final int CONN_TIMEOUT_MILLIS = 30000;

    protected Resources mRes;
    protected Context mContext;
    protected Handler mExtHandler;

    protected String mUrl;

    protected static String mTag = "yar";

    // error types
    public final static int SERVER_ERROR_UNKNOWN = 0;
    public final static int SERVER_ERROR_MISSING_PARAM = 1;
    public final static int SERVER_ERROR_FUNCTION_NAME = 2;
    public final static int SERVER_ERROR_LOGIN = 3;                 // błąd podczas logowania

    public final static int SERVER_ERROR_BAD_JSON = 4;
    public final static int SERVER_ERROR_CUSTOM_MSG = 5;
    public final static int SERVER_ERROR_CUSTOM_MSG_REPEATABLE = 6;
    public final static int SERVER_ERROR_CUSTOM_MSG_MESSAGES = 7;

    // error field in response
    public static final String ERROR = "error";

    /**
     * mUrl is read once here, so a URL change in App after construction does not affect this
     * sender.
     */
    public Sender(Context ctx, Handler extHandler) {
        mContext = ctx;
        mRes = ctx.getResources();
        mExtHandler = extHandler;
        mUrl = App.getUrlSet();
    }

    /**
     * Message.obtain takes a message from the shared pool; the progress value is boxed into an
     * Integer in obj.
     */
    protected void sendProgressMessage(int progress) {
        Message msg = Message.obtain();
        msg.what = MSG_PROGRESS;
        msg.obj = progress;
        mExtHandler.sendMessage(msg);
    }

    protected void sendSubprogressMessage(String text) {
        Message msg = Message.obtain();
        msg.what = MSG_SUBPROGRESS_TEXT;
        msg.obj = text;
        mExtHandler.sendMessage(msg);
    }

    protected void sendMessage(String text) {
        Message msg = Message.obtain();
        msg.what = MSG_TEXT;
        msg.obj = text;
        mExtHandler.sendMessage(msg);
    }

    /**
     * Blocking network call, so it has to run off the main thread. It returns the full body only
     * for HTTP 200; any other status, even another 2xx, raises HttpException.
     */
    protected String sendToServer(String fullUrl, String json) throws IOException, Exception {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(fullUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONN_TIMEOUT_MILLIS);
            connection.setReadTimeout(CONN_TIMEOUT_MILLIS);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            // Writing and closing the output stream sends the body; getResponseCode then waits for
            // the reply.
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            writer.write(json);
            writer.close();
            os.close();

            int respCode = connection.getResponseCode();
            if(respCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                Reader checkIs = new InputStreamReader(is, StandardCharsets.UTF_8);

                StringBuilder out = new StringBuilder();
                // Reads 512-char chunks until read returns -1; a return of 0 appends nothing, and
                // the loop goes on.
                char buff[] = new char[512];
                int n;
                do {
                    n = checkIs.read(buff, 0, buff.length);
                    if(n > 0) {
                        out.append(buff, 0, n);
                    }
                } while (n >= 0);
                String outString = out.toString();

                checkIs.close();
                is.close();
                return outString;
            } else {
                throw new HttpException("HTTP response code: " + respCode);
            }

        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps the text after the last dot, so java.io.IOException becomes IOException; a string with
     * no dot is returned unchanged.
     */
    protected String stripPackageName(String errorStr) {
        int idx = errorStr.lastIndexOf('.');
        if(idx != -1) {
            errorStr = errorStr.substring(idx+1);
        }
        return errorStr;
    }

    @Override
    public abstract void run();
}
