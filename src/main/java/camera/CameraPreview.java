package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import barcode.Barcode;
import callbacks.ScanCallback;

/**
 * Shows the camera's preview and reads a QR code from its frames; a frame holding one goes to the
 * callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final Camera camera;
    private final ScanCallback<List<Barcode>> callback;

    public CameraPreview(Context context, Camera camera, ScanCallback<List<Barcode>> callback) {
        super(context);
        this.camera = camera;
        this.callback = callback;
        // The preview can start only once the surface exists, so it is started from
        // surfaceCreated.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If the display cannot be set, neither the frame callback nor the preview is started,
            // and nothing is scanned.
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frames stop coming once the surface is gone; the preview itself is not stopped here.
        camera.setPreviewCallback(null);
    }

    /**
     * The frame comes in the camera's preview format (NV21), whose first plane is the luminance
     * the code is read from.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read for every frame from the camera's parameters.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame, and false means no mirroring. For a 640x480 frame, the
        // first 307200 bytes are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Every frame that holds a code calls back, so the same code is reported again for
            // each frame while it stays in view.
            callback.onSuccess(Collections.singletonList(new Barcode(text)));
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        }
    }
}
