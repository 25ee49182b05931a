/*
 * Scans a QR code with the device camera, treats its raw text as a server name and asks that
 * server for instance information, then moves to the splash screen when the reply is an Instance.
 * onCreate holds a dim-screen wake lock and opens the camera, either at once or after the camera
 * permission result. openCamera sets the display orientation and focus mode, then attaches a
 * CameraPreview that reports decoded barcodes back through onSuccess. onSuccess stops the preview
 * and starts the server check. A failed check shows a message dialog that is given a callback to
 * rebuild the preview, so scanning can restart.
 */
package com.telraren.eitvplay.qrcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import app.base.EitvBaseActivity;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogHelper;

import barcode.Barcode;

import callbacks.ScanCallback;

import camera.CameraPreview;

import java.util.List;

public class QrCodeActivity extends EitvBaseActivity implements ScanCallback<List<Barcode>> {

    private Camera camera;
    private PowerManager.WakeLock wakeLock;
    private final int cameraPermissionRequestCode = 1234;
    private ProgressBar progressBar;

    private void goToSplash() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    private void openCamera() {
        try {
            // Camera id 0 is opened here, and getCameraInfo must read the same id so the
            // orientation below matches the open camera.
            camera = Camera.open(0);

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);

            int degrees = 0;

            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            int previewRotation;
            // For a front camera, orientation 270 at rotation 0 gives (270+0)%360=270, then
            // (360-270)%360=90; the second step compensates for the mirrored front preview.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                previewRotation = (cameraInfo.orientation + degrees) % 360;
                previewRotation = (360 - previewRotation) % 360;
            } else {
                // Adding 360 keeps the operand non-negative because Java's % keeps the dividend's
                // sign. For example, orientation 90 at rotation 270 gives (90-270+360)%360=180.
                previewRotation = (cameraInfo.orientation - degrees + 360) % 360;
            }

            camera.setDisplayOrientation(previewRotation);
            // Set Auto Focus
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // set the focus mode
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // The parameters are applied even when continuous focus is unsupported, which leaves
            // the default focus mode in place.
            camera.setParameters(parameters);

            showCameraPreview();

        } catch (Exception e) {
            e.printStackTrace();
            showCloseDialog(null, e.getMessage());
        }
    }

    private void showCameraPreview() {
        FrameLayout previewFrame = findViewById(R.id.camera_preview);
        // Clearing the frame first means re-showing the preview after an error dialog replaces the
        // old preview rather than stacking a second one.
        previewFrame.removeAllViews();
        previewFrame.addView(new CameraPreview(this, camera, this));
    }

    private void showErrorDialog(String message) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showCameraPreview();
            }
        };

        progressBar.setVisibility(View.GONE);
        DialogHelper.showMessageDialog(this,null, message, runnable);
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    private void stopCameraPreview() {
        try {
            camera.stopPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(List<Barcode> barcodes) {
        // Only the first decoded barcode is used, and an empty list is ignored so the preview
        // keeps running.
        try {
            if (barcodes.size() > 0) {
                Barcode barcode = barcodes.get(0);
                String rawValue = barcode.getRawValue();
                Log.d("PREVIEW", "rawValue: " + rawValue);
                Toast.makeText(EitvApplication.getInstance(), rawValue, Toast.LENGTH_SHORT).show();
                // Stopping the preview before the network check keeps the camera from supplying
                // more frames while the request is in flight.
                stopCameraPreview();
                verifyInstanceServer(rawValue);
            }
        } catch (Exception e){
            showErrorDialog(e.getMessage());
        }
    }

    private void verifyInstanceServer(String serverName){
        progressBar.setVisibility(View.VISIBLE);
        HttpRequester.setServerName(serverName);
        HttpRequester.requestInstanceInfo(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                showErrorDialog("Não é um QR Code válido!");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Both a successful HTTP status and an Instance body are required; any other body
                // counts as an invalid code.
                if (response.isSuccessful() && response.body() instanceof Instance){
                    goToSplash();
                }else{
                    showErrorDialog("Não é um QR Code válido!");
                }
            }
        });
    }

    @Override
    public void addFragment(Fragment fragment) {

    }

    @Override
    public void reloadLanguage() {

    }

    @Override
    public void onCookiesCleanup() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview_layout);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The timeout of 10*60*1000 = 600000 ms lets the lock lapse on its own if onDestroy is
            // never reached.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.app_name));
            wakeLock.acquire(10 * 60 * 1000L /* 10 minutes*/);
        }

        progressBar = findViewById(R.id.camera_progress);
        progressBar.setVisibility(View.GONE);

        AppCompatImageView close = findViewById(R.id.camera_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Below API 23 the permission is granted at install. On newer versions the method returns
        // early when the permission is missing, and the camera opens from
        // onRequestPermissionsResult instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
                return;
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        if (wakeLock != null) wakeLock.release();

        // If the camera was never opened, these calls throw and are caught, so super.onDestroy
        // still runs.
        try {
            camera.stopPreview();
            camera.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // This code matches the one passed to requestPermissions in onCreate. On denial the
            // camera stays closed and only a toast is shown.
            case cameraPermissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(this, "camera permission denied",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
