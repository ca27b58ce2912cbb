package com.lorlavio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapUtils {
    /**
     * Decodes encoded image data, e.g. a JPEG from the camera; null if it cannot be decoded.
     */
    public static Bitmap toBitmap(byte[] data) {
        // A null array throws here on data.length instead of giving null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns a new bitmap turned clockwise by the given degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or 270 degrees width and height swap, so 640×480 becomes 480×640; true smooths
        // the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
