package com.lorlavio.sfa.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Live preview of a camera, opened on construction and held until stop(). The preview runs at the
 * largest size the camera offers.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public enum LayoutMode {
        /** The whole preview fits inside the parent, centred, keeping its aspect ratio. */
        FitToParent
    }

    private Camera mCamera;
    private final Camera.Size mPreviewSize;
    private final int mDisplayOrientation;

    public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
        super(activity);
        mCamera = Camera.open(cameraId);

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Chooses by pixel count alone, ignoring aspect ratio and the view's size; on equal
            // areas the first listed size stays.
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        mPreviewSize = best;
        params.setPreviewSize(best.width, best.height);
        mCamera.setParameters(params);

        // Like the picture rotation in PhotoCameraActivity, this assumes the usual back camera
        // sensor mounted at 90 degrees, e.g. natural portrait turns the preview by 90.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Worked number: display rotation 1 (90 degrees) gives (90 - 90 + 360) % 360 = 0, and
        // rotation 3 (270) gives (90 - 270 + 360) % 360 = 180.
        mDisplayOrientation = (90 - degrees + 360) % 360;
        mCamera.setDisplayOrientation(mDisplayOrientation);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
        getHolder().addCallback(this);
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Stops the preview and releases the camera; the preview is unusable afterwards.
     */
    public void stop() {
        // The callback is removed first, so a later surface change cannot restart the preview on
        // the released camera.
        getHolder().removeCallback(this);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A preview turned by 90 or 270 degrees shows its sides swapped.
        float ratio = mDisplayOrientation % 180 == 0
                ? (float) mPreviewSize.width / mPreviewSize.height
                : (float) mPreviewSize.height / mPreviewSize.width;
        // Shrinks whichever side is too long for the ratio. Example: 1080x1920 offered and a
        // 1920x1440 preview turned by 90 gives ratio 0.75. Since 1080 is not above 1440, height
        // becomes 1080 / 0.75 = 1440.
        if (width > height * ratio) {
            width = (int) (height * ratio);
        } else {
            height = (int) (width / ratio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        // Runs on every size or format change. The preview is stopped and the new surface set
        // before it starts again.
        mCamera.stopPreview();
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e("CameraPreview", "Preview failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
