/*
 * Runs a full-screen camera that takes one photo, writes it as a JPEG to the Uri passed in
 * MediaStore.EXTRA_OUTPUT, and finishes with RESULT_OK or RESULT_CANCELED. The shelfRecognition
 * extra sets the requested screen orientation and, through the accelerometer listener, which
 * device pose enables the capture button. onResume creates the CameraPreview and registers the
 * listener; onPause unregisters it, stops the preview and removes it from the layout, so a new
 * preview and camera are made on every resume. A capture autofocuses first, then takePicture hands
 * the JPEG bytes to mPicture, which rotates them to match the display rotation before saving.
 */
package com.lorlavio.sfa;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.sfa.camera.CameraPreview;
import com.lorlavio.util.BitmapUtils;

import java.io.FileOutputStream;
import java.util.List;

/**
 *
 * Activity-integrujacy zdjecia
 *
 *
 */
public class PhotoCameraActivity extends CompanionActivity {

    /**
     * Mode from the intent. Values 0 and 1 request landscape, 2 portrait and 3 sensor orientation;
     * in the tilt check, 1 also requires a landscape reading and 2 an upright one.
     */
    private int shelfRecognition;
    /**
     * Limit on the acceleration along the axis through the screen; any larger magnitude counts as
     * the device being tilted.
     */
    float CAMERA_TILT_MIN = 2;

    private ImageButton captureButton;
    private Camera mCamera;

    private MediaPlayer mediaPlayer;
    private CameraPreview mCameraPreview;

    SensorManager sensorManager;
    public List<Sensor> sensorsList;
    TextView tiltInfo;

    Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The caller's target Uri; its path is opened directly as a file below.
            Uri target = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);

            try {
                // Maps the display rotation to the angle the decoded image is turned: ROTATION_0
                // needs 90 degrees, ROTATION_90 none, ROTATION_180 270 and ROTATION_270 180. Any
                // other value leaves the image unrotated.
                int orientation =
                        getWindowManager().getDefaultDisplay().getRotation();
                switch (orientation) {
                    case Surface.ROTATION_0:
                        orientation = 90;
                        break;
                    case Surface.ROTATION_90:
                        orientation = 0;
                        break;
                    case Surface.ROTATION_180:
                        orientation = 270;
                        break;
                    case Surface.ROTATION_270:
                        orientation = 180;
                        break;
                    default:
                        orientation = 0;
                        break;
                }
                Bitmap bmp = BitmapUtils.toBitmap(data);
                Bitmap bmprotate;

                // At 0 degrees the decoded bitmap is saved as it is, with no rotated copy.
                if (orientation != 0){
                    bmprotate = BitmapUtils.rotate(bmp, orientation);
                }
                else{
                    bmprotate = bmp;
                }
                FileOutputStream out = new FileOutputStream(target.getPath());
                bmprotate.compress(Bitmap.CompressFormat.JPEG, 90, out);

                out.close();
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
                PhotoCameraActivity.this.finish();
            }

            setResult(RESULT_OK);
            PhotoCameraActivity.this.finish();
        }
    };

    @Override
    public int getContentView() {
        // onCreate sets the camera layout itself with setContentView.
        return -1;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_camera);

        shelfRecognition = getIntent().getIntExtra("shelfRecognition", 0);
        // Any value other than 0 to 3 leaves the requested orientation unchanged.
        switch (shelfRecognition){
            case 0: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            case 1: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            case 2: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case 3: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); break;
        }

        // Add a listener to the Capture button
        captureButton = (ImageButton) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //avoid multiple click
                captureButton.setClickable(false);

                    // If autoFocus throws, the picture is taken straight away without focusing.
                    try{
                        // The picture is taken only if focus succeeds. On failure the button becomes
                        // clickable again, and the sound still plays.
                        mCamera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                if (b) {
                                    camera.takePicture(null, null, mPicture);
                                } else {
                                    captureButton.setClickable(true);
                                }
                                Log.e("camera","focus");
                                playSound();
                            }
                        });

                    } catch (Exception e){
                        mCamera.takePicture(null, null, PhotoCameraActivity.this.mPicture);
                    }
            }
        });

        // The button stays disabled until the accelerometer listener reports an acceptable pose.
        captureButton.setEnabled(false);
        tiltInfo = (TextView)findViewById(R.id.tilt_info);
    }

    /**
     * Plays the click only when the ring volume is not zero. The player is created on first use,
     * reused for later clicks and released in onDestroy.
     */
    private void playSound() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mgr != null && mgr.getStreamVolume(AudioManager.STREAM_RING) != 0) {
            if (mediaPlayer == null)
                mediaPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Create our Preview view and set it as the content of our activity.
        mCameraPreview = new CameraPreview(this, 0, CameraPreview.LayoutMode.FitToParent);
        // Camera instance held by the preview
        mCamera = mCameraPreview.getCamera();
        // A new preview is added on each resume and removed again in onPause, so only one is ever
        // attached.
        final RelativeLayout preview = (RelativeLayout) findViewById(R.id.camera_preview);
        preview.addView(mCameraPreview);

        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);

        // The listener is registered only if an accelerometer exists; without one the capture
        // button stays disabled.
        if (sensorManager != null) {
            sensorsList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensorsList.size() > 0)
                sensorManager.registerListener(sel,sensorsList.get(0),SensorManager.SENSOR_DELAY_NORMAL);

        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // This undoes the registration made in onResume.
        if (sensorsList.size() > 0)
            sensorManager.unregisterListener(sel);

        // Stop and release camera
        if(mCameraPreview != null){
            mCameraPreview.stop();
        }

        // Removing the views lets the next onResume attach a fresh preview instead of stacking a
        // second one.
        final RelativeLayout preview = (RelativeLayout) findViewById(R.id.camera_preview);
        preview.removeAllViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // The result is set to cancelled, so the caller sees no photo when the user leaves with
        // back.
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Uses the dominant axis to classify the pose. If |y| > |x| the device is upright (angle 1)
     * when |y| > 1; otherwise it is landscape (angle 0) when |x| > 1. Readings within ±1 give -1,
     * an undetermined pose. For example, x=0.5 and y=9.6 give 1, so mode 1 shows the
     * wrong-orientation message while mode 2 goes on to the tilt check.
     */
    SensorEventListener sel = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            //event.values[0] values for left-right tilt
            //event.values[1] values for front-back tilt
            //event.values[2] acceleration along the axis perpendicular to the screen

            final float[] values = event.values;
            int angle;

            if (Math.abs(event.values[1]) > Math.abs(event.values[0])) {
                //moving device front-back
                if (event.values[1]>1 || event.values[1]<-1) {
                    angle=1;//vertical position
                }else angle=-1;
            } else {
                //moving device left-right
                if (event.values[0]>1 || event.values[0]<-1) {
                    angle=0;//landscape position
                }else angle=-1;
            }

            // The pose is checked before the tilt; modes 0 and 3 skip the pose check and go
            // straight to the tilt check.
            if ((shelfRecognition==1 && angle!=0)
                    || (shelfRecognition==2 && angle!=1)) {
                captureButton.setEnabled(false);
                tiltInfo.setText(R.string.camera_wrong_device_orientation);
                captureButton.setAlpha(0.5f);
            }
            else if (Math.abs(values[2])>CAMERA_TILT_MIN){// device not held upright

                captureButton.setEnabled(false);
                tiltInfo.setText(R.string.camera_tilt_error);
                captureButton.setAlpha(0.5f);
            } else {
                captureButton.setEnabled(true);
                tiltInfo.setText(R.string.camera_tilt_perc);
                captureButton.setAlpha(1f);
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
