/*
 * Lists the user files from the database for the selected project, or for every project when the
 * intent's "mAllProjects" flag is set. The category and sort spinners both rebuild the list
 * through refreshList. Whether a file is downloaded is decided only by its local file existing,
 * under the name getFile builds. A tap or the "download all" button passes the missing files to
 * UserFilesDataManager, which reports progress to a dialog that can cancel it. A tapped file is
 * opened once its download ends.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.UserFilesDataManager;
import com.lorlavio.sfa.datadefs.UserFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The company's files for the selected project (or all projects), filtered by category and
 * sorted; a tap opens a downloaded file or downloads it, and all missing files can be downloaded
 * at once.
 */
public class UserFilesActivity extends CompanionActivity implements AdapterView.OnItemSelectedListener {

    private DBAdapter mDb;
    /**
     * When set, the query uses -1 for the project and each row shows its project name.
     */
    private boolean mAllProjects;
    /**
     * Category i of this array is at position i + 1 of the category spinner; position 0 means all
     * categories.
     */
    private UserFile[] mCategories;
    private Spinner mSPCategory, mSPSort;
    private ArrayAdapter<UserFile> mAdapter;
    private UserFilesDataManager mDataManager;
    /**
     * Kept so that cancellation and onDestroy can reach the dialog of the running download.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        ((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.files_page);
        mDb = App.getInstance().getDb();
        mAllProjects = getIntent().getBooleanExtra("mAllProjects", false);
        mDataManager = new UserFilesDataManager(this);

        mCategories = mDb.getUserFilesCategories();
        String[] names = new String[mCategories.length + 1];
        names[0] = getString(R.string.all);
        for (int i = 0; i < mCategories.length; i++) {
            names[i + 1] = mCategories[i].fc_name;
        }
        mSPCategory = (Spinner) findViewById(R.id.userFilesSPCategory);
        mSPCategory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
        mSPCategory.setOnItemSelectedListener(this);
        mSPSort = (Spinner) findViewById(R.id.userFilesSPSort);
        mSPSort.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.user_files_sort)));
        mSPSort.setOnItemSelectedListener(this);

        mAdapter = new ArrayAdapter<UserFile>(this, R.layout.list_item_user_file, R.id.userFileItemTVName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                UserFile file = getItem(position);
                ((TextView) view.findViewById(R.id.userFileItemTVName)).setText(file.rf_name);
                // The size is formatted for the device locale; mtime is shown as stored.
                String info = file.fc_name + ", " + Formatter.formatShortFileSize(UserFilesActivity.this, file.rf_size) + ", " + file.mtime;
                if (mAllProjects) {
                    info = file.p_name + ", " + info;
                }
                // Checked each time a row is drawn, so a finished download shows up after the list
                // is refreshed.
                if (getFile(file).exists()) {
                    info += ", " + getString(R.string.user_file_downloaded);
                }
                ((TextView) view.findViewById(R.id.userFileItemTVInfo)).setText(info);
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.userFilesList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserFile file = mAdapter.getItem(position);
                // A file already on the device is opened; otherwise only this file is downloaded
                // and then opened.
                if (getFile(file).exists()) {
                    open(file);
                } else {
                    ArrayList<UserFile> files = new ArrayList<UserFile>();
                    files.add(file);
                    download(files, file);
                }
            }
        });
        findViewById(R.id.userFilesBTDownloadAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<UserFile> files = new ArrayList<UserFile>();
                // Only files in the current filtered list are considered, and only those not yet
                // on the device.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (!getFile(mAdapter.getItem(i)).exists()) {
                        files.add(mAdapter.getItem(i));
                    }
                }
                // With nothing missing, no download and no dialog are started.
                if (!files.isEmpty()) {
                    download(files, null);
                }
            }
        });
        // The first fill; the spinners are at position 0 here, meaning newest first in all
        // categories.
        refreshList();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_user_files;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, and either change rebuilds the list from the
        // database.
        refreshList();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Sort positions: newest first, by name, largest first.
     */
    private void refreshList() {
        // Position 1 sets only the second flag and passes "ASC". Positions 0 and 2 set the third
        // or fourth flag and pass "DESC".
        int sort = mSPSort.getSelectedItemPosition();
        int category = mSPCategory.getSelectedItemPosition();
        mAdapter.clear();
        // -1 stands for all projects or all categories. Category position 2 passes
        // mCategories[1].id_filecategory.
        mAdapter.addAll(Arrays.asList(mDb.getUserFilesSorted(mAllProjects ? -1 : App.getSelectedProjectId(),
                sort == 1, sort == 0, sort == 2, sort == 1 ? "ASC" : "DESC",
                category > 0 ? mCategories[category - 1].id_filecategory : -1)));
    }

    /**
     * The name under which UserFilesDataManager stores the file: the URL's "file=" value with the
     * extension of the file's name.
     */
    private File getFile(UserFile file) {
        // If the URL cannot be decoded, the stored file name is used unchanged.
        String name = file.rf_name;
        try {
            String url = URLDecoder.decode(file.rf_url, "UTF-8");
            // A URL decoding to "...file=abc123" with rf_name "Report.PDF" gives "abc123.pdf". The
            // extension is lowercased, and a name without a dot gives the whole name lowercased.
            name = url.substring(url.lastIndexOf("file=") + 5) + "." + file.rf_name.substring(file.rf_name.lastIndexOf(".") + 1).toLowerCase();
        } catch (UnsupportedEncodingException e) {
            // the original file name then
        }
        return UserFilesDataManager.getFile(this, name);
    }

    private void open(UserFile userFile) {
        File file = getFile(userFile);
        // The extension comes from the local name, which getFile has already lowercased.
        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the extension; the read grant lets the viewing app open the
        // file.
        intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no app can show the file, or starting it fails, a message is shown instead.
        try {
            startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(this).setMessage(R.string.user_file_no_app).setPositiveButton(R.string.ok, null).create().show();
        }
    }

    /**
     * Shows the download progress with a cancel button; openFile, when given, is opened after a
     * successful download.
     */
    private void download(ArrayList<UserFile> files, final UserFile openFile) {
        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog closes only through its cancel button or at the end of the
        // download.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress is given in percent.
        mProgressDialog.setMax(100);
        mProgressDialog.setTitle(R.string.user_files_downloading);
        mProgressDialog.setMessage("");
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After cancelling, the list is refreshed so that files already downloaded show as
                // such.
                mDataManager.cancelDownloadContent();
                refreshList();
            }
        });
        mProgressDialog.show();
        mDataManager.downloadContent(new UserFilesDataManager.ContentDownloadListener() {
            @Override
            public void onContentDownloadProgress(int percent, String data) {
                mProgressDialog.setProgress(percent);
                mProgressDialog.setMessage(data);
            }

            @Override
            public void onContentDownloadEnd(boolean success) {
                mProgressDialog.dismiss();
                refreshList();
                // An opened file still missing counts as a failure even when the manager reports
                // success.
                if (!success || (openFile != null && !getFile(openFile).exists())) {
                    new AlertDialog.Builder(UserFilesActivity.this).setMessage(R.string.user_files_download_error)
                            .setPositiveButton(R.string.ok, null).create().show();
                } else if (openFile != null) {
                    open(openFile);
                }
            }
        }, files);
    }

    @Override
    protected void onDestroy() {
        // A download still running is cancelled, and its dialog is dismissed so that it does not
        // outlive the activity's window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mDataManager.cancelDownloadContent();
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
