package com.lorlavio.sfa;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lorlavio.sfa.camera.CameraPreview;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.form.FormFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a barcode or QR code from the camera preview. For REQUEST_SCAN_PRODUCTS it returns the
 * ids of the products with the scanned EAN and the EAN itself, otherwise the code's text.
 */
public class BarcodeScannerActivity extends CompanionActivity implements Camera.PreviewCallback {

    private static final String EXTRA_REQUEST_CODE = "extra_request_code";
    private static final String EXTRA_ID_LOCALIZATION = "extra_id_localization";
    private static final String EXTRA_READ_ONLY = "extra_read_only";
    private static final String EXTRA_ID_REPORT = "extra_id_report";
    private static final String EXTRA_SCANNED_PRODUCTS_IDS = "extra_scanned_products_ids";
    private static final String EXTRA_SCANNED_TEXT = "extra_scanned_text";
    private static final String EXTRA_SCANNED_LAST_EAN = "extra_scanned_last_ean";

    private final MultiFormatReader mReader = new MultiFormatReader();
    private CameraPreview mCameraPreview;

    /**
     * The localization, readOnly and report values are used only when requestCode is
     * FormFragment.REQUEST_SCAN_PRODUCTS.
     */
    public static Intent newIntent(Context context, int requestCode, int idLocalization, boolean readOnly, int idReport) {
        Intent intent = new Intent(context, BarcodeScannerActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_ID_LOCALIZATION, idLocalization);
        intent.putExtra(EXTRA_READ_ONLY, readOnly);
        intent.putExtra(EXTRA_ID_REPORT, idReport);
        return intent;
    }

    /**
     * Null unless the scan was a product scan; the other result carries only the text.
     */
    public static List<Integer> getScannedProductsIds(Intent data) {
        return data.getIntegerArrayListExtra(EXTRA_SCANNED_PRODUCTS_IDS);
    }

    public static String getScannedText(Intent data) {
        return data.getStringExtra(EXTRA_SCANNED_TEXT);
    }

    @Override
    public int getContentView() {
        // The layout is set in onCreate, after the landscape orientation is requested.
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        // Preview frames come in the camera's landscape orientation, so lines of a barcode cross
        // the frame rows only when the screen is landscape too.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here and released in onPause, so it is held only while the screen
        // is in front.
        mCameraPreview = new CameraPreview(this, 0, CameraPreview.LayoutMode.FitToParent);
        mCameraPreview.getCamera().setPreviewCallback(this);
        ((ViewGroup) findViewById(R.id.barcodeScannerPreview)).addView(mCameraPreview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is removed before the camera stops, so no frame is delivered to a stopped
        // camera.
        mCameraPreview.getCamera().setPreviewCallback(null);
        mCameraPreview.stop();
        ((ViewGroup) findViewById(R.id.barcodeScannerPreview)).removeAllViews();
    }

    /**
     * Decodes one NV21 frame (its luminance plane); a frame with no code is skipped. The first
     * code read ends the screen with RESULT_OK.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames keep coming until onPause after finish(), so this keeps a second result from
        // being set.
        if (isFinishing()) {
            return;
        }
        // The camera argument can be null; the preview's own camera then supplies the frame size.
        Camera.Size size = (camera != null ? camera : mCameraPreview.getCamera()).getParameters().getPreviewSize();
        String text;
        try {
            // Only the first width*height bytes, the Y plane, are read: a 640x480 frame uses
            // 307200 of its 460800 NV21 bytes.
            text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (NotFoundException e) {
            // No readable code in this frame; the next frame is tried.
            return;
        }
        Intent intent = getIntent();
        Intent result = new Intent();
        // A missing request code reads as 0 and gives the plain text result.
        if (intent.getIntExtra(EXTRA_REQUEST_CODE, 0) == FormFragment.REQUEST_SCAN_PRODUCTS) {
            // The EAN column is numeric, so stored EANs have no leading zeros.
            String ean = text.replaceFirst("^0+", "");
            // A read-only form only searches for the EAN; it marks no product.
            result.putIntegerArrayListExtra(EXTRA_SCANNED_PRODUCTS_IDS, intent.getBooleanExtra(EXTRA_READ_ONLY, false)
                    ? new ArrayList<Integer>() : getProductsIds(ean, intent.getIntExtra(EXTRA_ID_LOCALIZATION, 0), intent.getIntExtra(EXTRA_ID_REPORT, 0)));
            // With the leading zeros stripped, a scanned "05901234123457" is returned as
            // "5901234123457".
            result.putExtra(EXTRA_SCANNED_LAST_EAN, ean);
        } else {
            result.putExtra(EXTRA_SCANNED_TEXT, text);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Products of the report whose EAN equals the code, or of the base list (report 0) when the
     * report has none.
     */
    private ArrayList<Integer> getProductsIds(String ean, int idLocalization, int idReport) {
        DBAdapter db = App.getInstance().getDb();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The report is searched first and the base list (report 0) only when the report gave no
        // match.
        for (int report : new int[] { idReport, 0 }) {
            Cursor c = db.getProductsAvailQty(App.getSelectedProjectId(), idLocalization, null, ean, report);
            while (c.moveToNext()) {
                // A row is kept only on an exact EAN match, whatever the query's own filter lets
                // through.
                if (ean.equals(c.getString(c.getColumnIndex("ean")))) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
            }
            c.close();
            if (!ids.isEmpty()) {
                break;
            }
        }
        return ids;
    }
}
