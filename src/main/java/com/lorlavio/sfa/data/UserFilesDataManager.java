/*
 * Downloads a list of user files one at a time into a folder under the public Downloads directory,
 * reporting per-file percentages and item counts to a listener. downloadContent stores the
 * listener and starts a DownloadFileAsync task. The task builds each local name from the decoded
 * URL and checks that its canonical path stays inside the storage folder. It then streams the body
 * to disk and, on API 12 and later, registers the file with DownloadManager. A file that fails is
 * deleted and skipped, and cancelDownloadContent stops the task between files or chunks.
 */
package com.lorlavio.sfa.data;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.UserFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

public class UserFilesDataManager {

    /**
     * Static storage folder, set by the first getFile call and reused after that; isInStorageDir
     * reads it and assumes it is already set.
     */
    private static File mediaStorageDir;
    private final Context context;
    private DownloadFileAsync downloadFileAsync;
    public ContentDownloadListener contentDownloadListener;

    public interface ContentDownloadListener {
        void onContentDownloadProgress(int percent, String data);
        void onContentDownloadEnd(boolean success);
    }

    /**
     * Resolves Downloads/<app name>/<mediaName> on external storage and creates only the last
     * folder level on first use; the returned File itself is not created.
     */
    public static File getFile(Context context, String mediaName) {
        if (mediaStorageDir == null) {
            mediaStorageDir = new File(
                  Environment.getExternalStorageDirectory() + "/"
                        + Environment.DIRECTORY_DOWNLOADS + "/"
                        + context.getString(R.string.app_name));
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }
        }

        return new File(mediaStorageDir.getPath() + File.separator + mediaName);
    }

    public UserFilesDataManager(Context context) {
        this.context = context;
    }

    /**
     * The listener is stored before execute because the task's callbacks read it; the first report
     * of 0 percent and 0/N comes straight from the calling thread.
     */
    public void downloadContent(ContentDownloadListener contentDownloadListener, ArrayList<UserFile> paths) {
        this.contentDownloadListener = contentDownloadListener;

        downloadFileAsync = new DownloadFileAsync(paths);
        downloadFileAsync.execute();
        contentDownloadListener.onContentDownloadProgress(0, "0/"+paths.size());
    }

    /**
     * This works only after downloadContent has created the task; cancel(true) also interrupts the
     * worker, and doInBackground checks isCancelled between files and chunks.
     */
    public void cancelDownloadContent() {
        downloadFileAsync.cancel(true);
    }

    class DownloadFileAsync extends AsyncTask<String, String, String> {
        ArrayList<UserFile> paths;
        /**
         * Index of the file being processed, shown as the done count in progress text; it advances
         * on success and on failure.
         */
        int current = 0;
        private final int rows;
        boolean show = false;
        /**
         * Set when any file fails; onPostExecute then reports failure even if later files succeed.
         */
        boolean failed = false;

        public DownloadFileAsync(ArrayList<UserFile> paths) {
            this.paths = paths;
            this.rows = paths.size();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            // Files are handled in order; each pass either advances current or returns, so without
            // cancellation the loop ends after rows passes.
            while (current < rows) {
                if (isCancelled()) {
                    return null;
                }
                File file = null;
                try {
                    UserFile ufile = paths.get(current);
                    String fileHashName = getFileHashName(ufile);

                    File target = getFile(context, fileHashName);
                    // The name comes partly from the URL, so the target is checked before writing;
                    // a name that resolves outside the folder, such as one containing ../, goes to
                    // the catch as an IOException.
                    if (!isInStorageDir(target)) {
                        throw new IOException("Invalid file name: " + fileHashName);
                    }
                    file = target;
                    URL url = new URL(URLDecoder.decode(paths.get(current).rf_url, "UTF-8"));
                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    int lenghtOfFile = conexion.getContentLength();
                    // url.openStream opens a second request for the body; the first connection
                    // only supplies the content length.
                    InputStream input = new BufferedInputStream(url.openStream(), 512);

                    OutputStream output = new FileOutputStream(file);

                    byte data[] = new byte[512];

                    long total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            break;
                        }
                        total += count;
                        // The percent is bytes so far times 100 over the declared length, so 1024
                        // of 4096 bytes gives 25.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }

                    show = true;
                    output.flush();
                    output.close();
                    input.close();

                    // A cancel leaves a partial file, so it is deleted before returning.
                    if (isCancelled()) {
                        file.delete();
                        return null;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

                        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                        // The MIME type comes from the display name's extension, lower-cased, so
                        // Report.PDF looks up pdf.
                        String extension = ufile.rf_name.substring(ufile.rf_name.lastIndexOf(".") + 1).toLowerCase();
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String mimetype = mime.getMimeTypeFromExtension(extension);

                        if (ufile.rf_desc == null || ufile.rf_desc.length() < 1) {
                            ufile.rf_desc = " ";
                        }

                        // Lists the finished file in the system Downloads app, lets the media
                        // scanner see it and shows a completion notification.
                        dm.addCompletedDownload(
                              ufile.rf_name,
                              ufile.rf_desc,
                              true,
                              mimetype,
                              file.getAbsolutePath(),
                              ufile.rf_size,
                              true);
                    }

                    current++;
                } catch (Exception e) {
                    // On a failure, the partial file is deleted and the run is marked failed, then
                    // the next entry is tried.
                    e.printStackTrace();
                    failed = true;
                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    if (current == rows) {
                        contentDownloadListener.onContentDownloadEnd(false);
                    } else {
                        current++;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread; progress[0] is the percent string from publishProgress.
            if (contentDownloadListener != null) {
                contentDownloadListener.onContentDownloadProgress(Integer.parseInt(progress[0]), current + "/" + rows);
            }
        }

        @Override
        protected void onPostExecute(String unused) {
            // Reports success only if every entry was processed without failing or being cancelled.
            contentDownloadListener.onContentDownloadEnd(!failed && current == paths.size());
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
     * a sibling folder like Name2 from matching the base Name.
     */
    private static boolean isInStorageDir(File file) throws IOException {
        String base = mediaStorageDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * The local name is the decoded URL text after its last file= plus the lower-cased extension
     * of rf_name, so file=ab12 with Doc.PDF gives ab12.pdf. If file= is absent, lastIndexOf gives
     * -1 and substring(4) keeps the URL from its fifth character onward.
     */
    private String getFileHashName(UserFile file) {
        String fileHashName = file.rf_name;
        try {
            String ext = file.rf_name.substring(file.rf_name.lastIndexOf(".") + 1).toLowerCase();
            String url = URLDecoder.decode(file.rf_url, "UTF-8");
            int lastIndexOf = url.lastIndexOf("file=");
            fileHashName = url.substring(lastIndexOf + 5) + "." + ext;

        } catch (UnsupportedEncodingException e) {
            // fall back to the original file name
        }

        return fileHashName;
    }
}
