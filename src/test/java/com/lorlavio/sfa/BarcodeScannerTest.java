/*
 * Robolectric test of BarcodeScannerActivity as a visit's form uses it. ZXing draws a code, and
 * scan hands the picture to the camera shadow as one preview frame, then the test reads what the
 * scanner returns. The EAN-13 case starts from the visit's "Produkty" button and the form's scan
 * button. It checks the returned product ids, the last EAN extra and the narrowed list. The QR
 * case starts the scanner directly with the intent a text question builds and checks the returned
 * text.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorlavio.sfa.camera.CameraPreview;
import com.lorlavio.sfa.form.FormFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Scanning: a product's EAN-13 in a visit's products list, and a QR code's text. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void scannedEanFindsItsProductAndQrGivesItsText() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        DocumentJobsTest.tapVisit(main, 701);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.runForResult(main, visit -> {
            Host.button(visit.getWindow().getDecorView(), "Produkty").performClick();
            Host.runForResult(visit, form -> {
                Host.click(form.getWindow().getDecorView(), R.id.scanBtn);
                // runForResult hands back the scanner once scan has run; its result intent maps
                // the EAN to product id 101 and keeps the code itself as the last EAN.
                Intent result = shadowOf(Host.runForResult(form,
                        scanner -> scan(scanner, new EAN13Writer(), BarcodeFormat.EAN_13, "5901234123457"))).getResultIntent();
                assertEquals(Arrays.asList(101), BarcodeScannerActivity.getScannedProductsIds(result));
                assertEquals("5901234123457", result.getStringExtra("extra_scanned_last_ean"));
                // the list is narrowed to the scanned product: its header and its two questions
                assertEquals(3, ((ListView) form.findViewById(R.id.listView)).getCount());

                // a text question's scan button starts it so
                Activity text = Host.start(BarcodeScannerActivity.class,
                        BarcodeScannerActivity.newIntent(form, FormFragment.REQUEST_SCAN_TEXT, 701, false, 0));
                scan(text, new QRCodeWriter(), BarcodeFormat.QR_CODE, "PL-0042 lodówka");
                assertEquals("PL-0042 lodówka", BarcodeScannerActivity.getScannedText(shadowOf(text).getResultIntent()));
                form.finish();
            });
            visit.finish();
        });
    }

    /** Holds the code in front of the camera: one NV21 preview frame of its picture. */
    private static void scan(Activity scanner, Writer writer, BarcodeFormat format, String contents) {
        // The CameraPreview in the scanner's view tree gives the camera, and its preview size sets
        // both the size of the code's picture and the size of the frame.
        Camera camera = Host.find(scanner.getWindow().getDecorView(), CameraPreview.class).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full-size brightness plane followed by colour data half its size, so
        // width*height*3/2 bytes; 640x480 gives 460800. Only the brightness bytes are written.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        try {
            BitMatrix code = writer.encode(contents, format, size.width, size.height);
            for (int i = 0; i < size.width * size.height; i++) {
                // Pixel i is at column i % width and row i / width; a set module becomes black
                // (0), the rest white (255).
                frame[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
            }
        } catch (Exception e) {
            // WriterException is checked, so it is wrapped to let scan run inside the lambdas
            // passed to runForResult.
            throw new IllegalStateException(e);
        }
        // The frame goes straight to the registered preview callback, as if the camera had
        // delivered it.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
