/*
 * Shows and edits the photos attached to one project, location, report and collection. It loads
 * rows from the database, lets the user add pictures from a camera or a disk picker, delete them
 * or edit their descriptions, and writes the whole set back. The list mPhotoDefsArrayList is
 * shared by the grid adapter, the result handlers and save. Adds and removals set mChanges, which
 * drives the unsaved-changes prompt on Back and the automatic save in onStop. The views are wired
 * only after the camera and storage permissions are granted. New files are copied into the app
 * folder under names built from the ids and a millisecond timestamp, and may be watermarked in
 * place; their paths are tracked so leftover files can be deleted on cancel or after saving.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Photo;
import com.lorlavio.sfa.datadefs.Project;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Lint warnings are suppressed for the whole class; the layout it uses is the one returned by
 * getContentView.
 */
@SuppressWarnings("ALL")
public class Photos2Activity extends CompanionActivity {

    /**
     * Intent extra keys read once in onCreate. The numeric ids default to 0 when absent, and a
     * zero project or localization id makes the screen call finish().
     */
    public static final String EXTRA_ID_PROJECT                 = "extra_id_project";
    public static final String EXTRA_ID_LOCALIZATION            = "extra_id_localization";
    public static final String EXTRA_ID_REPORT                  = "extra_id_report";
    /**
     * When true, Save is disabled and both the onStop auto-save and the unsaved-changes prompt on
     * Back are skipped.
     */
    public static final String EXTRA_READ_ONLY                  = "extra_read_only";
    /**
     * Passed unchanged to every photo query, delete and insert. saveAndFinish calls equals on it,
     * so it must be non-null by the time Save is pressed.
     */
    public static final String EXTRA_COLLECTION                 = "extra_collection";
    /**
     * When true, Save, camera and disk buttons are disabled and the grid uses plain removal
     * instead of marking photos as removed.
     */
    public static final String EXTRA_DISABLE_BTNS               = "extra_disable_btns";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them and handles
     * only RESULT_OK.
     */
    public static final int REQUEST_CODE_IMAGES_GRID            = 0;
    public static final int REQUEST_CODE_CAMERA                 = 1;
    public static final int REQUEST_PRODUCT_INFO_DIALOG         = 2;
    /**
     * Used when the in-app camera activity is launched; its result is handled the same way as the
     * system camera result.
     */
    public static final int REQUEST_CODE_CAMERA_GRID            = 3;

    /**
     * Bundle keys for rotation and recreation. Restore happens only when all three are present;
     * otherwise the list is reloaded from the database.
     */
    public static final String BUNDLE_PHOTO_DEFS                   = "photo_defs";
    /**
     * Despite the key name, it stores mCameraPhotoTimestamp, so a camera result arriving after
     * recreation can rebuild the expected file name.
     */
    public static final String BUNDLE_CAMERA_PHOTO_INDEX           = "camera_photo_index";
    public static final String BUNDLE_CHANGES                      = "changes";

    private Resources               mRes;

    /**
     * Photos currently shown in the grid. The adapter holds this same list instance, so any change
     * made here is what the grid shows after notifyDataSetChanged.
     */
    private ArrayList<Photo>        mPhotoDefsArrayList;

    /**
     * Paths present when the view was set up, plus every path added in this session. save removes
     * the path of each kept photo, so what remains belongs to photos no longer in the list;
     * saveAndFinish deletes those files.
     */
    private ArrayList<String>       mPhotoDefsArrayListPaths;
    /**
     * Snapshot of the paths present when initView ran. clearTempPhotos never deletes these, only
     * files added afterwards.
     */
    private ArrayList<String>       mPhotoDefsArrayOriginalListPaths;



    private GridView                mPhotosGrid;

    private DBAdapter               mDb;
    private LayoutInflater          mInflater;

    /**
     * Minimum photo count from the project options. It only produces a warning toast in
     * saveAndFinish and never blocks saving.
     */
    private int                     mMinPhotos;


    private int                     idProject;
    private int                     idLocalization;
    private int                     idReport;
    private String                  collection;

    private boolean                 disableBtns;

    /**
     * Project options read here control the watermark, the minimum count, the delete mode and
     * whether disk photos are allowed.
     */
    private Project                 project;


    private boolean                 readOnly;


    @Override
    public int getContentView() {
        return R.layout.activity_photos;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);

        // Missing extras fall back to 0 or false; collection stays null if absent.
        idProject          = getIntent().getIntExtra(EXTRA_ID_PROJECT, 0);
        idLocalization = getIntent().getIntExtra(EXTRA_ID_LOCALIZATION, 0);
        idReport = getIntent().getIntExtra(EXTRA_ID_REPORT, 0);
        readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
        collection = getIntent().getStringExtra(EXTRA_COLLECTION);
        disableBtns = getIntent().getBooleanExtra(EXTRA_DISABLE_BTNS, false);

        // finish() does not return from onCreate, so the lines below still run, using the zero
        // ids.
        if (idProject == 0 || idLocalization == 0) {
            App.getInstance().getDb().logErr("Okno wizyty bez parametru - id lokalizacji!!");
            finish();
        }


        mPhotosGrid            = (GridView)    findViewById(R.id.photosGrid);
        mRes                 = getResources();
        mInflater            = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.photos);

        // mMinPhotos is read from the options of the project looked up by id.
        project = App.getProject(idProject);
        mMinPhotos  = project.options.minPhotos;

        mDb                    = App.getInstance().getDb();

        // All three lists start empty. On restore, the first is replaced by the deserialized list,
        // while both path lists are filled later in initView.
        mPhotoDefsArrayList    = new ArrayList<Photo>();
        mPhotoDefsArrayListPaths    = new ArrayList<String>();
        mPhotoDefsArrayOriginalListPaths    = new ArrayList<String>();

        // Odzyskanie stanu z orientacji

        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_PHOTO_DEFS) && savedInstanceState.containsKey(BUNDLE_CAMERA_PHOTO_INDEX) && savedInstanceState.containsKey(BUNDLE_CHANGES)) {
            // The restored list replaces the empty one. Restoring the timestamp keeps the pending
            // camera file name valid after recreation.
            mPhotoDefsArrayList = (ArrayList<Photo>) savedInstanceState.getSerializable(BUNDLE_PHOTO_DEFS);
            mCameraPhotoTimestamp= savedInstanceState.getLong(BUNDLE_CAMERA_PHOTO_INDEX, 0);
            // The default of true never applies, because the key's presence was checked above.
            mChanges = savedInstanceState.getBoolean(BUNDLE_CHANGES, true);
        } else {
            // Normalny start
            populateArrayList();
        }


        // Requests camera and storage permissions. Views and buttons are set up only in onGranted,
        // and a denial closes the screen. Until then imageAdapter stays null, which is why
        // removePhotoFile checks for it.
        Permissions.check(this, new String[] {
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE

                },
                null,
                null, new PermissionHandler() {
            @Override
            public void onGranted() {
                initView();
            }

            @Override
            public void onDenied(Context context, java.util.ArrayList<String> deniedPermissions) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen and drops entries whose files were deleted while the
        // screen was away.
        checkIfPhotoFilesExists();
    }

    @Override
    protected void onStop() {
        // Leaving the screen by any route other than Back or Cancel still saves pending changes,
        // unless the screen is read-only.
        // Back and Cancel set mChangesCancelled, which skips this.
        if(mChanges && !mChangesSaved && !readOnly) {
            if(!mChangesCancelled) {
                save();
            }
        }

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The Photo elements are stored through putSerializable, so Photo must be Serializable for
        // this to work.
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_PHOTO_DEFS, mPhotoDefsArrayList);
        outState.putLong(BUNDLE_CAMERA_PHOTO_INDEX, mCameraPhotoTimestamp);
        outState.putBoolean(BUNDLE_CHANGES, mChanges);
    }

    /**
     * Only entries with a non-empty path are checked; entries with a null or empty path are kept.
     * Missing entries are collected first and removed afterwards, because removing them inside the
     * for-each loop would throw ConcurrentModificationException. One dialog is shown no matter how
     * many entries were dropped.
     */
    private synchronized void checkIfPhotoFilesExists() {
        ArrayList<Photo> photosToRemove = new ArrayList<Photo>();
        boolean allExists = true;
        for(Photo photo : mPhotoDefsArrayList) {
            if(photo.path !=null && photo.path.length() > 0) {
                File file = new File(photo.path);
                if(!file.exists()) {
                    allExists = false;
                    photosToRemove.add(photo);
                }
            }
        }

        for(Photo p : photosToRemove) {
            // Passing true also deletes the database row for that path right away and marks the
            // list as changed.
            removePhotoFile(p, true);
        }


        if(!allExists)
            new AlertDialog.Builder(Photos2Activity.this)
                .setMessage(R.string.photos_were_removed)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Removes the first entry equal to photo. With del true, the change flag is set and the
     * database row is deleted immediately instead of waiting for save. The grid refreshes only
     * when the adapter already exists.
     */
    private void removePhotoFile(Photo photo, boolean del) {
        mPhotoDefsArrayList.remove(photo);
        if(del)
            mChanges = true;

        if(del && photo.path!=null)
            mDb.deleteSinglePhoto(photo.path);

        if(imageAdapter != null)
            imageAdapter.notifyDataSetChanged();
    }

    /**
     * Plain user removal: the photo disappears from the list and is left out of the next save,
     * which rewrites the whole collection.
     */
    private void removePhotoFile(Photo photo) {
        mChanges = true;
        removePhotoFile(photo, false);
    }

    /**
     * Server-delete mode: the photo leaves the grid but is kept in mRemovedPhotoDefsArrayList, so
     * save writes it back through the second insertPhotos call with the final argument true.
     */
    private void setAsRemovedPhotoFile(Photo photo) {
        mChanges = true;
        mRemovedPhotoDefsArrayList.add(photo);
        removePhotoFile(photo, false);
    }

    /**
     * Set by adds and removals. Description edits from the info dialog do not set it.
     */
    private boolean mChanges = false;
    /**
     * Set only at the end of a successful save, so onStop does not save a second time after Save.
     */
    private boolean mChangesSaved = false;
    /**
     * Set by both discard paths in onBackPressed, so the onStop auto-save is skipped.
     */
    private boolean mChangesCancelled = false;
    @Override
    public void onBackPressed() {
        // With unsaved changes on an editable screen, the user confirms before discarding. Yes
        // deletes the files added this session and closes without saving; No keeps the screen
        // open. With no changes, or in read-only mode, the discard path runs at once.
        if(mChanges && !readOnly)
            new AlertDialog.Builder(this)
                .setMessage(R.string.unsaved_changes)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mChangesCancelled = true;
                        clearTempPhotos();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        else {
            mChangesCancelled = true;
            clearTempPhotos();
            finish();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The disk picker returns the chosen file paths under the "PATHS" string-list extra.
        if (requestCode == Photos2Activity.REQUEST_CODE_IMAGES_GRID && resultCode == RESULT_OK) {
            if (intent != null) {


                ArrayList<String> paths = intent.getStringArrayListExtra("PATHS");

                if(paths != null && paths.size() > 0) {
                    // The timestamp field gets a random long followed by the loop index. For
                    // example, nextLong() returning 123 with i = 2 gives "1232".
                    Random r = new Random(System.currentTimeMillis());
                    int i = 0;
                    for(String path : paths) {

                        boolean pathAlreadyExists = false;
                        // A path already in the list, compared as an exact string, is skipped, so
                        // picking the same file twice adds it only once.
                        for(Photo ph : mPhotoDefsArrayList) {
                            if (ph.path != null && ph.path.equals(path)) {
                                pathAlreadyExists = true;
                                break;
                            }
                        }

                        if(!pathAlreadyExists && path != null) {
                            // Each copy gets a fresh name from the current time, so the original
                            // file the picker returned is never modified.
                            mCameraPhotoTimestamp = System.currentTimeMillis();

                            File photoFile = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
                            File original = new File(path);

                            try {
                                // createNewFile makes sure the destination exists. copyFile
                                // returns silently when the source is missing, which leaves an
                                // empty file behind.
                                photoFile.createNewFile();

                                copyFile(original, photoFile);

                                // Watermark
                                if(project.options.photo_watermark_data > 0) {
                                    addWatermarkTo(photoFile);
                                    photoFile = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
                                }

                                Photo addPhoto = new Photo(photoFile.getAbsolutePath(), null, 0, 0);

                                addPhoto.timestamp = "" + r.nextLong() + i;
                                mPhotoDefsArrayList.add(addPhoto);

                                // Tracking the copy lets clearTempPhotos delete it when the user
                                // discards.
                                mPhotoDefsArrayListPaths.add(addPhoto.path);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                        // The index advances for every path, including skipped ones, so suffixes
                        // within a batch stay distinct.
                        i++;
                    }

                    // The grid refreshes once for the whole batch, after all copies are made.
                    imageAdapter.notifyDataSetChanged();
                    mChanges = true;
                    scrollGridBottom();
                }

            }
        } else if (requestCode == Photos2Activity.REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // The camera wrote to the file named in doPhoto from mCameraPhotoTimestamp, or
            // restored from the saved state after recreation.
            File photo = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));

            if(project.options.photo_watermark_data > 0) {
                addWatermarkTo(photo);
                photo = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
            }



            // File.length() returns 0 for a missing file, so a missing or empty capture shows the
            // cannot_photo dialog and nothing is added.
            long size = 0;
            try {
                size = photo.length();
            } catch(Exception e) {

            }
            Log.e("Camera", "" + getCameraPhotoFilename(mCameraPhotoTimestamp));
            if(size <= 0)
                displayDialog(mRes.getString(R.string.cannot_photo));
            else {
                // The third argument true matches the from_camera flag that populateArrayList
                // reads from the database.
                Photo addPhoto = new Photo(photo.getAbsolutePath(), null, true);
                Random r = new Random(System.currentTimeMillis());
                addPhoto.timestamp = "" + r.nextLong();


                // dodanie GPS do zdjecia
                Location location = App.getLastLocation();
                // Coordinates come from the last location App holds. When it has none, they are
                // left unset on the Photo.
                if(location!=null) {
                    addPhoto.latitude = location.getLatitude();
                    addPhoto.longitude = location.getLongitude();
                }



                // zapis zdjecia do foldera apki
                try {
                    // A second copy goes to a folder on external storage, named like the app file
                    // with .tmp swapped for .jpg; for example, a name ending "_1000.tmp" becomes
                    // "_1000.jpg". Any IOException here is only logged, and the photo is still
                    // added below.
                    String root = Environment.getExternalStorageDirectory().toString() + "/Companion";
                    File mydir = new File(root);
                    if(!mydir.exists())
                        mydir.mkdir();

                    if(mydir.exists()) {
                        File companionPhoto = new File(root, getCameraPhotoFilename(mCameraPhotoTimestamp).replace(".tmp", ".jpg"));

                        copyFile(photo, companionPhoto);
                        // The media scan lets gallery apps list the new .jpg copy.
                        galleryAddPic(companionPhoto.getAbsolutePath());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                mPhotoDefsArrayList.add(addPhoto);

                mPhotoDefsArrayListPaths.add(addPhoto.path);

                imageAdapter.notifyDataSetChanged();
                mChanges = true;
                scrollGridBottom();
            }
        } else if (requestCode == Photos2Activity.REQUEST_CODE_CAMERA_GRID && resultCode == RESULT_OK) {
            // Same handling as the system camera branch above, for the in-app camera activity.
            File photo = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));

            if(project.options.photo_watermark_data > 0) {
                addWatermarkTo(photo);
                photo = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
            }

            long size = 0;
            try {
                size = photo.length();
            } catch(Exception e) {

            }
            if(size <= 0)
                displayDialog(mRes.getString(R.string.cannot_photo));
            else {
                Photo addPhoto = new Photo(photo.getAbsolutePath(), null, true);
                Random r = new Random(System.currentTimeMillis());
                addPhoto.timestamp = "" + r.nextLong();



                // dodanie GPS do zdjecia
                Location location = App.getLastLocation();
                if(location!=null) {
                    addPhoto.latitude = location.getLatitude();
                    addPhoto.longitude = location.getLongitude();
                }

                // zapis zdjecia do foldera apki
                try {
                    String root = Environment.getExternalStorageDirectory().toString() + "/Companion";
                    File mydir = new File(root);
                    if(!mydir.exists())
                        mydir.mkdir();

                    if(mydir.exists()) {
                        File companionPhoto = new File(root, getCameraPhotoFilename(mCameraPhotoTimestamp).replace(".tmp", ".jpg"));

                        copyFile(photo, companionPhoto);
                        galleryAddPic(companionPhoto.getAbsolutePath());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }


                mPhotoDefsArrayList.add(addPhoto);

                mPhotoDefsArrayListPaths.add(addPhoto.path);

                imageAdapter.notifyDataSetChanged();
                mChanges = true;
                scrollGridBottom();
            }
        } else if (requestCode == Photos2Activity.REQUEST_PRODUCT_INFO_DIALOG && resultCode == RESULT_OK) {
            // The dialog echoes back the position it was opened with, falling back to 0, and that
            // entry's description is replaced.
            int photoPos = intent.getIntExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_POS, 0);
            String newDesc = intent.getStringExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_DESC);
            mPhotoDefsArrayList.get(photoPos).description = newDesc;
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Broadcasts a media-scanner request for a single file, given as a file URI.
     */
    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Binds each Photo to an item view: a thumbnail sized for a two-column grid, an editable
     * description, and a delete icon whose visibility depends on the photo's original value and
     * the delete mode.
     */
    private class ImageGridAdapter extends BaseAdapter {
        private final List<Photo> photoList;
        int desiredImageWidth;
        int desiredImageHeight;

        /**
         * Tile width is half of the shorter screen side minus 20 px, and height is three quarters
         * of the width. For example, a 1080×1920 screen gives 1060 / 2 = 530 px wide and 530 × 3 /
         * 4 = 397 px high.
         */
        ImageGridAdapter(final List<Photo> photoList) {
            this.photoList = photoList;
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int dimension = Math.min(width, height);
            dimension -= ((10) * 2);
            desiredImageWidth = dimension / 2;
            desiredImageHeight = desiredImageWidth * 3 / 4;
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids change whenever items are removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Photo photo = (Photo) getItem(position);

            LinearLayout layout = null;
            // Recycled views are reused, so every property set below must be set in both states to
            // avoid showing stale data.
            if (convertView == null)
                layout = (LinearLayout) mInflater.inflate(R.layout.activity_photo, null);
            else
                layout = (LinearLayout) convertView;

            // Captures position and photo at bind time. It opens the info dialog with position,
            // path and description, and photos whose original value is 1 get their description
            // blocked.
            final OnClickListener cl = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Photos2Activity.this, PhotoInfoDialogActivity.class);
                    intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_POS, position);
                    intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_PATH, photo.path);
                    intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_DESC, photo.description);
                    if(photo.original == 1)
                        intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_DESC_BLOCKED, true);
                    startActivityForResult(intent, REQUEST_PRODUCT_INFO_DIALOG);
                }
            };

            ImageView photoImage = (ImageView) layout.findViewById(R.id.photoIMG);
            photoImage.getLayoutParams().width = desiredImageWidth;
            photoImage.getLayoutParams().height = desiredImageHeight;
            // Clearing the bitmap stops a recycled view from showing the previous photo while
            // ImageLoader loads the new one from the file URI.
            photoImage.setImageBitmap(null);
            ImageLoader.getInstance().displayImage("file://" + photo.path, photoImage);

            photoImage.setOnClickListener(cl);

            EditText description = (EditText) layout.findViewById(R.id.photoDescriptionET);
            description.setTag(position);
            description.setText(photo.description);
            description.setOnClickListener(cl);

            // Descriptions of photos whose original value is 1 cannot be edited inline; their info
            // dialog is also blocked.
            if(photo.original==1)
                description.setEnabled(false);
            else
                description.setEnabled(true);

            // Server-delete mode is on only when the project option allows it and the buttons are
            // not disabled.
            final boolean fromServerDelete;
            if(project.options.project_report_fix_photo_del_enabled && !disableBtns)
                fromServerDelete = true;
            else
                fromServerDelete = false;

            ImageView deleteImage = (ImageView) layout.findViewById(R.id.photoIMGDelete);
            // Reading the position from the tag at click time uses the value set at the last bind
            // of this view.
            deleteImage.setTag(position);
            deleteImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    if(fromServerDelete)
                        setAsRemovedPhotoFile(photoList.get(pos));
                    else
                        removePhotoFile(photoList.get(pos));
                }
            });
            // The delete icon is hidden for any positive original value. Server-delete mode shows
            // it again below, so in that mode every photo can be removed.
            if(photo.original>0)
                deleteImage.setVisibility(View.INVISIBLE);
            else
                deleteImage.setVisibility(View.VISIBLE);

            if(fromServerDelete)
                deleteImage.setVisibility(View.VISIBLE);

            return layout;
        }
    }

    /**
     * Overwrites the file in place with the watermarked JPEG. If decoding fails the file is left
     * untouched. If drawing fails, the null bitmap makes saveBitmapToFile throw internally, and
     * that is swallowed, leaving the file as it was.
     */
    private void addWatermarkTo(File f) {
        // getBitmap scales the decoded image so its larger side becomes 2560 px, which can enlarge
        // small pictures.
        Bitmap bitmap = getBitmap(f.getPath(), 2560);
        if(bitmap!=null)
            saveBitmapToFile(drawTextToBitmap(bitmap), f.getPath());
    }
    /**
     * Decodes in two passes. The first reads only the bounds; the second decodes with inSampleSize
     * set to the larger of height/1280 and width/1280, truncated. For example, 4160×2340 gives 3,
     * which BitmapFactory rounds down to the power of two 2, decoding 2080×1170. Then EXIF
     * rotation and a uniform scale are applied. Returns null only when decoding fails.
     */
    private Bitmap getBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        // When the bounds cannot be read, fixed fallback dimensions are used to pick the sample
        // factor.
        if (originalWidth <= 0 || originalHeight <= 0) {
            originalWidth = 4160;
            originalHeight = 2340;
        }
        double destDivider = 1280d;
        // Images under 1280 px on both sides yield 0, which the decoder treats as no subsampling.
        int factor = Math.max((int) ((double) originalHeight / destDivider), (int) ((double) originalWidth / destDivider));
        options.inJustDecodeBounds = false;
        options.inSampleSize = factor;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();

        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degree rotations; any other
            // value, or an unreadable EXIF block, leaves the image unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The scale takes the minimum over both sides, so it is the same before and after a 90
        // degree rotation. Continuing the example, min(2560/2080, 2560/1170) ≈ 1.23 gives a
        // 2560×1440 result.
        float scale = Math.min(maxSize / (float) bitmap.getWidth(), maxSize / (float) bitmap.getHeight());
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    /**
     * Returns a mutable copy with up to three right-aligned white lines near the bottom: the
     * current date and time, the location name, and its address. Any exception returns null, which
     * addWatermarkTo then passes on to saveBitmapToFile.
     */
    public Bitmap drawTextToBitmap(Bitmap bitmap) {

        try {
            // Get current screen density so we can do conversions between dp and px later
            float scale = getResources().getDisplayMetrics().density;

            Bitmap.Config bitmapConfig = bitmap.getConfig();

            // Allow mutable bitmaps for canvas manipulation
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;

                // Canvas needs a mutable bitmap, so both branches copy with mutable set to true; a
                // null config falls back to ARGB_8888.
                bitmap = bitmap.copy(bitmapConfig, true);
            }
            else {
                bitmap = bitmap.copy(bitmapConfig, true);
            }

            // Get bitmap with its canvas to draw on it
            Canvas canvas = new Canvas(bitmap);

            // new paint object for canvas
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);

            // Text size
            float realSize = 26 * scale;
            // The text size is 26 dp converted to px. At density 2 that is 52 px, and dy is height
            // − 104, so the lines sit at dy − 52, dy and dy + 52.
            paint.setTextSize((int) realSize);
            // add more features to wrire text in canvas bitmap
            paint.setShadowLayer(10f, 5f, 5f, Color.DKGRAY);

            // Write date and localization on canvas

            Date now = new Date();
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Rect bounds = new Rect();

            int dx = 0;
            int dy = (int) (bitmap.getHeight() - (realSize*2));

            String text = "" + sdfNow.format(now);
            paint.getTextBounds(text, 0, text.length(), bounds);

            // Each line is right-aligned, its right edge 20 px from the image edge, with the width
            // measured by getTextBounds.
            dx = bitmap.getWidth() - 20 - bounds.width();
            canvas.drawText(text, dx, dy - realSize, paint);

            // Looked up by the screen's project and localization ids. When no location is found,
            // only the date line is drawn.
            Localization loc = mDb.getLocalization(idProject, idLocalization);

            if(loc!=null) {

                paint.getTextBounds(loc.name, 0, loc.name.length(), bounds);

                dx = bitmap.getWidth() - 20 - bounds.width();
                canvas.drawText(loc.name, dx, dy, paint);

                text = "";
                if(loc.street!=null && loc.street.length() > 0)
                    text = loc.street;
                if(loc.city!=null && loc.city.length() > 0) {
                    // The address joins street, city and province with ", ", skipping null or
                    // empty parts. The length check treats a one-character part as empty, so the
                    // next part replaces it.
                    if(text.length() > 1)
                        text += ", " + loc.city;
                    else
                        text = loc.city;
                }
                if(loc.province!=null && loc.province.length() > 0) {
                    if(text.length() > 1)
                        text += ", " + loc.province;
                    else
                        text = loc.province;
                }
                // Collapses doubled commas. For example, street "Main 1," and city "X" give "Main
                // 1,, X", which becomes "Main 1, X".
                text = text.replaceAll(",,", ",");

                Log.e("dfs", "" + text);
                paint.getTextBounds(text, 0, text.length(), bounds);

                dx = bitmap.getWidth() - 20 - bounds.width();
                canvas.drawText(text, dx, dy + realSize, paint);
            }

            return bitmap;

        }
        catch (Exception e) {
            return null;
        }
    }
    /**
     * Compresses to JPEG at quality 90 in memory before opening the file, so a failed compress
     * returns before the target is truncated. Other exceptions are swallowed, and the stream is
     * closed in finally.
     */
    private void saveBitmapToFile(Bitmap bitmap, String newPathFileName) {
        File f = new File(newPathFileName);


        OutputStream fo = null;
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos))
                return;

            fo = new FileOutputStream(f);

            fo.write(bos.toByteArray());

            fo.flush();

        } catch (Exception e) {

        } finally {
            if(fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * A missing source returns silently without creating or truncating dst. Otherwise
     * FileOutputStream truncates dst and transferFrom copies inChannel.size() bytes starting at
     * position 0.
     */
    private void copyFile(File src, File dst) throws IOException {
        if(!src.exists())
            return;
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            if(outChannel!=null && inChannel!=null)
                outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Posted so it runs after the grid has processed the new item count, then scrolls to the last
     * index; on an empty list that index is −1.
     */
    private void scrollGridBottom() {
        mPhotosGrid.post(new Runnable() {

            @Override
            public void run() {

                int position = mPhotoDefsArrayList.size();
                mPhotosGrid.smoothScrollToPosition(position-1);

            }
        });
    }

    /**
     * Loads the active rows into the grid list and the deleted rows into
     * mRemovedPhotoDefsArrayList. The column indexes found on the first cursor are reused for the
     * second, which relies on getDeletedPhotos returning the same column layout.
     */
    private void populateArrayList() {
        mPhotoDefsArrayList.clear();



        Cursor photoResults = mDb.getPhotos(idProject, idLocalization, collection, idReport);

        int pathIndex               = photoResults.getColumnIndex("path");
        int descriptionIndex        = photoResults.getColumnIndex("description");
        int isCameraPhotoIndex      = photoResults.getColumnIndex("from_camera");
        int originalIndex           = photoResults.getColumnIndex("original");
        int photoIdIndex            = photoResults.getColumnIndex("id_photo");
        int orgIdIndex              = photoResults.getColumnIndex("org_id");

        Random r = new Random(System.currentTimeMillis());
        if(photoResults.moveToFirst()) {
            do {
                String path         = photoResults.getString(pathIndex);
                String description  = photoResults.getString(descriptionIndex);
                // Any nonzero from_camera value counts as a camera photo.
                boolean isCamera    = photoResults.getInt(isCameraPhotoIndex) != 0;

                Photo stockPhotoDef = new Photo(path, description, isCamera);

                stockPhotoDef.original = photoResults.getInt(originalIndex);
                stockPhotoDef.photo_id = photoResults.getInt(photoIdIndex);
                stockPhotoDef.org_id = photoResults.getInt(orgIdIndex);

                // One Random seeded from the clock supplies the timestamp values for both loops.
                stockPhotoDef.timestamp = "" + r.nextLong();

                mPhotoDefsArrayList.add(stockPhotoDef);

            } while (photoResults.moveToNext());
        }
        photoResults.close();

        // usuniete
        photoResults = mDb.getDeletedPhotos(idProject, idLocalization, collection, idReport);

        if(photoResults.moveToFirst()) {
            do {
                String path         = photoResults.getString(pathIndex);
                String description  = photoResults.getString(descriptionIndex);
                boolean isCamera    = photoResults.getInt(isCameraPhotoIndex) != 0;

                Photo stockPhotoDef = new Photo(path, description, isCamera);

                stockPhotoDef.original = photoResults.getInt(originalIndex);
                stockPhotoDef.photo_id = photoResults.getInt(photoIdIndex);
                stockPhotoDef.org_id = photoResults.getInt(orgIdIndex);

                stockPhotoDef.timestamp = "" + r.nextLong();

                // Deleted rows are never shown in the grid; they are kept so save writes them back
                // through the second insertPhotos call.
                mRemovedPhotoDefsArrayList.add(stockPhotoDef);

            } while (photoResults.moveToNext());
        }
        photoResults.close();
    }

    /**
     * Logs a non-empty message with a fixed prefix (save passes "", so nothing is logged) and
     * shows a dialog that cannot be cancelled and closes the screen on OK.
     */
    private void dataError(String message) {
        if(message!=null && message.length() > 0)
            mDb.logErr("Okno wizyty: " + message);

        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(mRes.getString(R.string.data_error_contact_admin))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            })
            .create()
            .show();
    }

    /**
     * Shows a message that can only be dismissed with OK; the screen stays open.
     */
    private void displayDialog(String message) {
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    /**
     * Builds the app-folder name from the prefix, ids and timestamp. For example, project 5,
     * localization 12 and timestamp 1000 give the prefix followed by "5_12_1000.tmp".
     */
    private String getCameraPhotoFilename(long timestamp) {
        return App.APP_CREATED_FILES_PREFIX + idProject + "_" + idLocalization + "_" + timestamp + ".tmp";
    }
    private long mCameraPhotoTimestamp = 0;

    /**
     * Sets a new timestamp and deletes any stale file with that name. It also drops the path from
     * the image cache so the grid does not show an old bitmap. The in-app camera is used when
     * camera tilt is on or the selected project's shelfRecognition is positive; otherwise the
     * system capture intent is used. Both write to the EXTRA_OUTPUT file URI.
     */
    private void doPhoto() {
        mCameraPhotoTimestamp = System.currentTimeMillis();

        File cameraPhoto = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));

        if (cameraPhoto.isFile())
            cameraPhoto.delete();

        App.getInstance().removeImageFromCache(cameraPhoto.getAbsolutePath());

        if(App.getCameraTilt() || App.getSelectedProject().options.shelfRecognition > 0) {
            Intent startCustomCameraIntent = new Intent(Photos2Activity.this, PhotoCameraActivity.class);
            startCustomCameraIntent.putExtra("shelfRecognition", App.getSelectedProject().options.shelfRecognition);

            startCustomCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPhoto));
            startActivityForResult(startCustomCameraIntent, REQUEST_CODE_CAMERA_GRID);
        } else {
            Intent startCustomCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startCustomCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPhoto));
            startActivityForResult(startCustomCameraIntent, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * The picker's result is handled by the REQUEST_CODE_IMAGES_GRID branch of onActivityResult.
     */
    private void fromDisk() {
        Intent startFromDiskIntent = new Intent(Photos2Activity.this, LoadImagesViaGridActivity.class);
        startActivityForResult(startFromDiskIntent, REQUEST_CODE_IMAGES_GRID);
    }

    /**
     * Rewrites the collection: it deletes all stored rows, then inserts the current photos and, if
     * any, the removed ones. The number passed to insertPhotos is one more than the largest org_id
     * in both lists, starting from 1; for example, org_ids 3 and 7 with a removed 9 give 10. An
     * exception shows dataError and leaves mChangesSaved false.
     */
    private void save() {
        mDb.deletePhotosByCollection(idProject, idLocalization, collection, idReport);

        try {
            // Numeracja zdjec: kolejny numer po najwiekszym org_id

            {
                int lastGlobalNum = 1;
                Iterator<Photo> it = mPhotoDefsArrayList.iterator();
                while(it.hasNext()) {
                    Photo photo = it.next();
                    if(photo.org_id > lastGlobalNum)
                        lastGlobalNum = photo.org_id;
                    // Entries without a path are dropped before inserting and reported through
                    // sendDebugData.
                    if(photo.path == null) {
                        it.remove();
                        App.sendDebugData(this, "Brak \u015bcie\u017cki podczas zapisywania zdj\u0119\u0107.");
                    }
                    // Removing the kept photo's path leaves only paths of photos no longer in the
                    // list, which saveAndFinish then deletes.
                    mPhotoDefsArrayListPaths.remove(photo.path);
                }

                for(Photo photo : mRemovedPhotoDefsArrayList) {
                    if(photo.org_id > lastGlobalNum)
                        lastGlobalNum = photo.org_id;
                }

                lastGlobalNum++;

                mDb.insertPhotos(lastGlobalNum, idProject, idLocalization, idReport, collection, mPhotoDefsArrayList, false);
                if(mRemovedPhotoDefsArrayList.size() > 0)
                    mDb.insertPhotos(lastGlobalNum, idProject, idLocalization, idReport, collection, mRemovedPhotoDefsArrayList, true);
            }
        } catch(Exception e)
        {
            dataError("");
            return;
        }

        mChangesSaved = true;

    }
    /**
     * Photos marked as removed, from the database or through server-delete mode. save writes them
     * with the final insertPhotos argument true.
     */
    private ArrayList<Photo> mRemovedPhotoDefsArrayList = new ArrayList<Photo>();
    private ImageGridAdapter imageAdapter;
    /**
     * Too few photos only triggers a warning toast, and only for the empty collection. It then
     * saves, deletes the files of photos no longer in the list, and returns RESULT_OK.
     */
    private void saveAndFinish() {
        if(collection.equals("") && mPhotoDefsArrayList.size() < mMinPhotos) {
            // Umozliwiamy przejscie dalej - tylko ostrzezenie
            Toast.makeText(this, mRes.getQuantityString(R.plurals.not_enough_photos, mMinPhotos, mMinPhotos), Toast.LENGTH_SHORT).show();
        }


        save();

        for(String s : mPhotoDefsArrayListPaths) {
            File f = new File(s);
            try {
                f.delete();
            } catch( Exception e) {
                e.printStackTrace();
            }
        }



        setResult(RESULT_OK);
        finish();
    }

    /**
     * Deletes every path added after initView's snapshot, such as picker copies and camera
     * captures, and leaves files that existed when the screen opened.
     */
    private void clearTempPhotos() {
        for(String s : mPhotoDefsArrayListPaths) {
            if(!mPhotoDefsArrayOriginalListPaths.contains(s)) {
                File f = new File(s);
                try {
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only after permissions are granted. The path snapshots taken here mark which files
     * clearTempPhotos must keep.
     */
    private void initView() {


        for(Photo p: mPhotoDefsArrayList) {
            mPhotoDefsArrayListPaths.add(p.path);
            mPhotoDefsArrayOriginalListPaths.add(p.path);
        }



        imageAdapter = new ImageGridAdapter(mPhotoDefsArrayList);
        mPhotosGrid.setNumColumns(2);
        mPhotosGrid.setClipToPadding(false);


        mPhotosGrid.setAdapter(imageAdapter);


        Button fromDiskBTN = (Button) findViewById(R.id.photosBTFromDisk);
        final Project proj = project;
        fromDiskBTN.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {

                        // When the project forbids disk photos, the button stays clickable but
                        // shows a dialog instead of opening the picker.
                        if(proj !=null && proj.options.noDiskPhotos) {
                            new AlertDialog.Builder(Photos2Activity.this)
                                .setMessage(R.string.dialog_no_disk_photos)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();

                            return;
                        }

                        fromDisk();
                    }
                }
        );
        // Grey text only signals the restriction; the click handler above enforces it.
        if(proj !=null && proj.options.noDiskPhotos) {
            fromDiskBTN.setTextColor(Color.GRAY);
        }

        Button doPhotoBTN  = (Button) findViewById(R.id.photosBTDoPhoto);
        doPhotoBTN.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        doPhoto();
                    }
                }
        );

        Button cancelBTN   = (Button) findViewById(R.id.photosBTCancel);
        cancelBTN.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Cancel goes through the same discard logic as the Back key.
                        onBackPressed();
                    }
                }
        );

        Button saveBTN     = (Button) findViewById(R.id.photosBTSave);
        saveBTN.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        saveAndFinish();
                    }
                }
        );


        // Read-only mode disables only Save; the camera and disk buttons stay enabled unless
        // disableBtns is set.
        if(readOnly)
            saveBTN.setEnabled(false);

        if(disableBtns) {
            saveBTN.setEnabled(false);
            doPhotoBTN.setEnabled(false);
            fromDiskBTN.setEnabled(false);
        }

    }

}
