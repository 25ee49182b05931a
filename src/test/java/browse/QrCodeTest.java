/*
 * Runs the QR code scanner against a camera set up in Robolectric and a fake camera frame. Setup
 * registers a back and a front camera, both mounted at 270 degrees, and opens camera 0. It then
 * reaches the scanner the way a user does, from the members screen's scan button, and builds
 * QrCodeActivity from the intent that click started. scan() draws a QR code into a camera frame
 * and feeds it to the preview. A test then checks the outcome: either a restart on the named
 * server or a refusal dialog. After each test the server name is set back, because a successful
 * scan changes it.
 */
package browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.qrcode.QrCodeActivity;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import camera.CameraPreview;
import testutil.TestServer;

/** The QR code scanner points the app at the server named by the code read from a camera frame. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    /**
     * Kept so a test can drive the scanner through pause, stop and destroy.
     */
    private ActivityController<QrCodeActivity> scanner;
    private QrCodeActivity activity;
    /**
     * The camera opened during setup; its preview size fixes the frame size and the QR code's size
     * in scan().
     */
    private Camera camera;

    @Before
    public void openTheScanner() {
        TestServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A back camera (id 0) and a front one, both mounted at 270 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Camera.open() with no id opens the first back-facing camera, here id 0, whose parameters
        // the scanner will read.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Continuous picture focus is offered as a supported mode, so the scanner finds it among
        // the camera's focus modes.
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);
        AppMembersActivity members = Robolectric.buildActivity(AppMembersActivity.class).setup().get();
        members.findViewById(R.id.scan_qr_code).performClick();
        Intent started = shadowOf(members).getNextStartedActivity();
        assertEquals(QrCodeActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the intent the button actually started keeps whatever extras
        // the members screen put in it.
        scanner = Robolectric.buildActivity(QrCodeActivity.class, started).setup();
        activity = scanner.get();
    }

    @After
    public void backToTheTestInstance() {
        // A scan that names a server changes HttpRequester's server, so it is set back here to
        // keep later tests on the test instance.
        HttpRequester.setServerName("pekplay");
    }

    /** Shows the camera a frame (NV21, the preview's format) holding a QR code of the text. */
    private void scan(String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is encoded at the full preview size so each pixel maps to one module cell of
        // the BitMatrix.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is a full-size luma plane followed by a half-size plane of interleaved
        // chroma; for a 4 by 2 preview that is 8 luma bytes plus 4 chroma bytes, 12 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written: dark modules become 0 and light ones 255, and
                // the chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        ((CameraPreview) preview.getChildAt(0)).onPreviewFrame(frame, camera);
        // The scan ends in one of two ways, a started activity or a dialog, so the wait stops at
        // whichever comes first.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void thePreviewTurnsAsTheBackCameraIsMountedAndClosingFreesTheCamera() {
        // The scanner's own camera field is read by reflection so the test checks the camera the
        // activity itself opened.
        Camera opened = ReflectionHelpers.getField(activity, "camera");
        // For a back camera mounted at 270 degrees, the scanner is expected to rotate its preview
        // display by 270.
        assertEquals(270, shadowOf(opened).getDisplayOrientation());
        activity.findViewById(R.id.camera_close_btn).performClick();
        scanner.pause().stop().destroy();
        // Closing the scanner and ending its lifecycle must release the camera.
        assertTrue(shadowOf(opened).isReleased());
    }

    @Test
    public void aCodeNamingAServerRestartsTheAppOnIt() throws WriterException {
        scan("demotv");
        // A code naming a known server starts SplashActivity and switches HttpRequester.SERVER to
        // that name.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("demotv", HttpRequester.SERVER);
    }

    @Test
    public void aCodeNamingNoServerIsRefused() throws WriterException {
        scan("not-a-server");
        assertNotNull(ShadowDialog.getLatestDialog());
        // An unknown name shows a dialog and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
