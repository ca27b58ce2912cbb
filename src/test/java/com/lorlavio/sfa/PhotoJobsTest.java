/*
 * Exercises the photo screens end to end under native graphics, so JPEGs are really encoded and
 * decoded and watermark pixels can be inspected. Test doubles play the phone: picture writes a
 * dark JPEG, Gallery answers media-store queries from the static PICTURES list, camera answers an
 * image-capture request, and JpegCamera feeds the in-app camera a JPEG. Tests walk from a visit or
 * form through nested runForResult calls, each child finishing before its parent gets the result,
 * then check the rows and files the app left.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.camera.CameraPreview;
import com.lorlavio.sfa.form.FormJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Photos: taken with the camera or picked from the gallery, described, deleted, saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A picture as a camera writes it: a dark JPEG. */
    static void picture(File file) throws Exception {
        // A 400 by 300 bitmap filled with DKGRAY, whose red channel is 0x44, so bright red found
        // later can only come from what the app draws.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.DKGRAY);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The phone's media store: the gallery lists the pictures in {@link #PICTURES}. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so a test must fill it before the provider is created and queried.
         */
        static String[] PICTURES = {};

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            // Values are filled as id then path, so the caller's projection must name exactly two
            // columns or MatrixCursor.addRow rejects the row.
            for (int i = 0; i < PICTURES.length; i++) c.addRow(new Object[] {i + 1, PICTURES[i]});
            return c;
        }
        /** A file Uri handed to another app is scanned first; the store answers with the picture's Uri. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The argument is taken as a file path and returned as a file Uri under EXTRA_STREAM;
            // method and extras are ignored.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The system camera: the screen pauses while it shoots, it writes the picture where asked and returns OK. */
    static void camera(Activity from) {
        Intent shot = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera covers the screen, so the activity goes through pause and stop before the
        // picture is written.
        Host.controller(from).pause().stop();
        try {
            // The picture lands at the path of the EXTRA_OUTPUT Uri the app handed to the camera.
            picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Host.controller(from).restart();
        // The result arrives after restart and before resume, as Android delivers it, with
        // RESULT_OK and no data Intent, so the app must find the photo at the output path it
        // chose.
        shadowOf(from).receiveResult(shot, Activity.RESULT_OK, null);
        Host.controller(from).resume();
        Host.idle();
    }

    /** The camera hands the app a JPEG when the shutter is pressed. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private static void grant() {
        // Tests that skip this run without these permissions; refusedPermissionsCloseThePhotos
        // relies on that.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void photosAreTakenPickedDescribedDeletedAndSavedWithWatermark() throws Exception {
        grant();
        File inGallery = new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_0001.jpg");
        picture(inGallery);
        // Registering the provider under MediaStore.AUTHORITY routes the app's media-store queries
        // to Gallery.
        Gallery.PICTURES = new String[] {inGallery.getPath()};
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        Activity visit = FormJobsTest.openVisit(1);
        FormJobsTest.press(visit.getWindow().getDecorView(), "Zdjęcia");
        Host.runForResult(visit, photos -> {
            View screen = photos.getWindow().getDecorView();
            Host.click(screen, R.id.photosBTDoPhoto);
            camera(photos);
            Host.click(screen, R.id.photosBTFromDisk);
            Host.runForResult(photos, grid -> {
                GridView pictures = grid.findViewById(R.id.gridView);
                // The gallery grid may fill after a background load, so the test waits for its
                // single entry before tapping it.
                Host.waitFor(() -> pictures.getCount() == 1);
                pictures.performItemClick(null, 0, 0);
                Host.click(grid.getWindow().getDecorView(), R.id.gridViewBTOK);
            });
            GridView grid = photos.findViewById(R.id.photosGrid);
            assertEquals(2, grid.getCount());
            grid.getChildAt(0).findViewById(R.id.photoDescriptionET).performClick();
            Host.runForResult(photos, info -> {
                // The description holds a surrogate pair; the saved row below keeps the text
                // without it, leaving two spaces.
                Host.find(Host.dialog().getWindow().getDecorView(), EditText.class).setText("Lodówka \uD83D\uDC4D pełna");
                Host.dialog().cancel();
            });
            // Deleting the second tile leaves the camera photo, which is why from_camera is 1
            // below.
            grid.getChildAt(1).findViewById(R.id.photoIMGDelete).performClick();
            Host.idle();
            assertEquals(1, grid.getCount());
            Host.click(screen, R.id.photosBTSave);
        });
        // Columns are joined with a bar; the path is trimmed next because the query text ends in a
        // line break.
        String[] row = FormJobsTest.query("select description, from_camera, path from photos_tab where localization_id=701 and collection=''").split("\\|");
        assertEquals("Lodówka  pełna|1", row[0] + "|" + row[1]);
        File saved = new File(row[2].trim());
        // Exactly one file in the app folder starts with the prefix built from the ids, and a .jpg
        // copy of the saved .tmp name must sit in shared storage.
        assertEquals(1, new File(App.getAppFolder()).list((dir, name) -> name.startsWith("Companion_1_701_")).length);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Companion/" + saved.getName().replace(".tmp", ".jpg")).isFile());
        Bitmap stored = BitmapFactory.decodeFile(saved.getPath());
        boolean lettering = false;
        // Scans the bottom 100 rows and the right half, every second pixel; any red above 200 on
        // the DKGRAY background counts as watermark lettering.
        for (int y = stored.getHeight() - 100; y < stored.getHeight(); y += 2) {
            for (int x = stored.getWidth() / 2; x < stored.getWidth(); x += 2) {
                lettering |= Color.red(stored.getPixel(x, y)) > 200;
            }
        }
        assertTrue(lettering);
    }

    @Test
    public void refusedPermissionsCloseThePhotos() {
        // No grant() call, so the photos screen lacks camera and storage permissions and finishes
        // with RESULT_CANCELED.
        Activity visit = FormJobsTest.openVisit(1);
        FormJobsTest.press(visit.getWindow().getDecorView(), "Zdjęcia");
        Activity photos = Host.runForResult(visit, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photos).getResultCode());
    }

    /** A photo question's photo, taken with the tilt-checking camera the About screen switches on. */
    @Test
    @Config(shadows = JpegCamera.class)
    public void photoQuestionTakesItsPhotoWithTheTiltCamera() {
        grant();
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // The help button is found by its tag; the About screen it opens shows a dialog whose
        // checkbox turns on the tilt check.
        main.getWindow().getDecorView().findViewWithTag("helptBtn").performClick();
        Host.runForResult(main, about -> {
            Host.dialog().findViewById(R.id.appInfoDialogCBCameraTilt).performClick();
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        visits.performItemClick(visits.getChildAt(1), 1, visits.getItemIdAtPosition(1));
        Activity visit = Host.next(main);
        FormJobsTest.press(visit.getWindow().getDecorView(), "Ankieta");
        Host.runForResult(visit, form -> {
            FormJobsTest.row(form, "Czy sklep ma lodówkę").findViewById(R.id.listItemRadioRBYes).performClick();
            FormJobsTest.press(FormJobsTest.row(form, "Zdjęcie lodówki"), "Zdjęcia");
            Host.runForResult(form, photos -> {
                Host.click(photos.getWindow().getDecorView(), R.id.photosBTDoPhoto);
                Host.runForResult(photos, camera -> {
                    View shutter = camera.findViewById(R.id.button_capture);
                    for (float z : new float[] {9.8f, 0.5f}) {
                        // Gravity is split between y and z: z=9.8 is a phone lying flat and must
                        // disable the shutter, z=0.5 with y=9.3 is upright and must enable it, so
                        // the threshold tested is z below 2.
                        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 9.8f - z, z}).build());
                        assertEquals(z < 2, shutter.isEnabled());
                    }
                    assertEquals(camera.getString(R.string.camera_tilt_perc), ((TextView) camera.findViewById(R.id.tilt_info)).getText().toString());
                    shutter.performClick();
                    Camera lens = Host.find(camera.getWindow().getDecorView(), CameraPreview.class).getCamera();
                    // The shutter is clicked before autofocus success is reported on the preview's
                    // camera; the photo that results shows as a count of 1 in the question row
                    // below.
                    shadowOf(lens).invokeAutoFocusCallback(true, lens);
                });
                Host.click(photos.getWindow().getDecorView(), R.id.photosBTSave);
            });
            assertTrue(Host.texts(FormJobsTest.row(form, "Zdjęcie lodówki")).contains(form.getString(R.string.question_photos_count, 1)));
            FormJobsTest.press(form.getWindow().getDecorView(), "Zapisz");
        });
        // The question's photo gets its own collection, not the empty one of visit photos, and is
        // marked as from the camera.
        assertEquals("1\n", FormJobsTest.query("select from_camera from photos_tab where collection='questions_1010_0'"));
    }

    /** A correction visit with too few photos left: the user is warned, the removed original is kept as removed. */
    @Test
    public void tooFewPhotosWarn() {
        FormJobsTest.correctVisit(visit -> {
            FormJobsTest.press(visit.getWindow().getDecorView(), "Zdjęcia");
            Host.runForResult(visit, photos -> {
                GridView grid = photos.findViewById(R.id.photosGrid);
                // The correction visit's photos screen starts with a single original photo.
                assertEquals(1, grid.getCount());
                grid.getChildAt(0).findViewById(R.id.photoIMGDelete).performClick();
                Host.click(photos.getWindow().getDecorView(), R.id.photosBTSave);
                // Saving with no photo left raises the not_enough_photos toast, formatted for a
                // count of 1.
                assertEquals(photos.getResources().getQuantityString(R.plurals.not_enough_photos, 1, 1), ShadowToast.getTextOfLatestToast());
            });
            visit.finish();
        });
        // The deleted original's id is recorded in photos_deleted_tab under the visit-level empty
        // collection.
        assertEquals("77002\n", FormJobsTest.query("select id_photo from photos_deleted_tab where collection=''"));
    }
}
