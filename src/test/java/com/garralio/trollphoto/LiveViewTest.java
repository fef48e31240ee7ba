/*
 * Runs the live camera tab against Robolectric's shadow cameras, one facing back and one facing
 * front, and against a shadow face detector whose faces list the tests fill. start() opens the app
 * on the Live tab and brings the preview surface up so the fragment opens a camera. Helpers then
 * do the device's part by handing in JPEG snapshots, NV21 preview frames and touches. Preview
 * frames go to the activity's detector thread, whose turned image and found faces reach the
 * CameraOverlay. The tests cover the camera controls, snapping into the editor, recovery from a
 * failed save, and face detection on preview frames.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class LiveViewTest {
    TrollPhotoActivity a;
    LiveViewFragment live;

    static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** Starts on the Live tab, with a back and a front camera, and lets its surface come up. */
    @Before
    public void start() {
        // faces is static, so it is cleared to keep one test's faces out of the next.
        ShadowFaceDetector.faces.clear();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 90));
        // lasttab 1 opens the Live tab, whose surface is brought up in the following steps.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lasttab", 1).commit();
        a = Robolectric.setupActivity(TrollPhotoActivity.class);
        // Index 1 of the tabs adapter's fragments is the live view.
        live = (LiveViewFragment) ((TabsAdapter) a.adapter).fragments[1];
        surfaceUp(live);
    }

    /** Brings the live view's surface up, as the screen would, so that it opens its camera. */
    static void surfaceUp(LiveViewFragment live) {
        SurfaceView sv = (SurfaceView) live.getView().findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        // Every callback the fragment registered is told of the change with the view's current
        // width and height.
        for (SurfaceHolder.Callback cb : holder.getCallbacks())
            cb.surfaceChanged(holder, 0, sv.getWidth(), sv.getHeight());
    }

    /** Hands the app's picture callback an 80x60 JPEG, as the device's camera would. */
    static void pictureTaken(LiveViewFragment live, Camera camera) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 80x60 bitmap compressed at quality 90 gives the callback real JPEG bytes to decode
        // and turn.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        live.mPictureCallback.onPictureTaken(jpeg.toByteArray(), camera);
    }

    /** An NV21 frame whose top-left quarter is white and the rest black. */
    static byte[] frame(int w, int h) {
        // NV21 holds a full-size luma plane followed by a half-size chroma plane, so a 640x480
        // frame needs 460800 bytes.
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f[y * w + x] = (byte) (x < w / 2 && y < h / 2 ? 235 : 16);
        // A chroma value of 128 throughout leaves every pixel without colour.
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        return f;
    }

    /** Hands a preview frame to the app and waits for the detector thread to take it. */
    void preview(byte[] frame) throws Exception {
        shadowOf(live.mCamera).invokePreviewCallback(frame);
        // Waits until the detector thread's data is null and its previewWidth is set, which is
        // when the frame counts as taken.
        GalleryTabTest.waitFor(() -> a.detectorThread.data == null && a.detectorThread.previewWidth > 0);
    }

    static boolean tapped(android.view.View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Returns whether the view consumed the press, which shows whether a touch hit a face or
        // went on.
        return v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void cameraOpensCyclesFlashSwitchesFocusesAndSnapsIntoTheEditor() throws Exception {
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera's orientation of 90 is applied to the display.
        assertEquals(90, shadowOf(live.mCamera).getDisplayOrientation());
        assertEquals(640, live.mCamera.getParameters().getPreviewSize().width);

        ImageButton flash = (ImageButton) live.getView().findViewById(R.id.flash);
        flash.performClick();
        // One click moves from the first flash mode to on, and two more clicks come round to auto.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, live.fmodes.get(live.currentfmode));
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, live.fmodes.get(live.currentfmode));

        live.getView().findViewById(R.id.othercam).performClick();
        assertEquals(1, a.getSharedPreferences("trollphoto", 0).getInt("camera", 0));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera's 90 is shown as 270, unlike the back camera's, and the choice is
        // stored in the "trollphoto" preferences.
        assertEquals("the front camera's own orientation", 270, shadowOf(live.mCamera).getDisplayOrientation());
        live.getView().findViewById(R.id.othercam).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        Camera.Parameters p = live.mCamera.getParameters();
        // Macro focus is set so that a tap on the preview asks for autofocus.
        p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        live.mCamera.setParameters(p);
        live.getView().findViewById(R.id.surface_camera).performClick();
        assertTrue(shadowOf(live.mCamera).hasRequestedAutoFocus());
        shadowOf(live.mCamera).invokeAutoFocusCallback(true, live.mCamera);

        // Kept before the snap because the callback must be handed the camera that took the
        // picture.
        Camera camera = live.mCamera;
        live.getView().findViewById(R.id.snap).performClick();
        pictureTaken(live, camera);
        assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
        TrollEditor editor = EditorTest.editor(a);
        assertTrue(editor.myUri.getPath().endsWith("/RageFacePhoto-tmp.jpg"));
        // The 80x60 JPEG reaches the editor as 60x80, turned a quarter, after the app has switched
        // to tab 0.
        assertEquals("turned a quarter", 60, editor.myBitmap.getWidth());
        assertEquals(80, editor.myBitmap.getHeight());
    }

    /** A camera that answers a snap later, as a device does, when the test hands over its picture. */
    @Implements(Camera.class)
    public static class ShadowSlowCamera extends ShadowCamera {
        /**
         * Doing nothing here leaves the snap pending until the test calls pictureTaken itself.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) { }
    }

    @Test
    @Config(shadows = ShadowSlowCamera.class)
    public void aFailedSaveOfTheSnapshotLetsTheSnapButtonWorkAgain() {
        // A directory at the temporary file's path makes saving the snapshot fail.
        new File(a.getExternalFilesDir(null), "RageFacePhoto-tmp.jpg").mkdirs();
        android.view.View snap = live.getView().findViewById(R.id.snap);
        Camera camera = live.mCamera;
        snap.performClick();
        // The button stays disabled while a picture is pending, so a second snap can't start.
        assertFalse(snap.isEnabled());
        pictureTaken(live, camera);
        assertTrue(snap.isEnabled());
        // After the failure the app stays on the Live tab and doesn't open the editor.
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void previewFramesAreTurnedDetectedAndOverlaidWithFaces() throws Exception {
        // The shadow detector reports this face, and the overlay later shows it at (160, 120).
        ShadowFaceDetector.faces.add(new float[] { 80, 60, 20 });
        CameraOverlay overlay = (CameraOverlay) live.getView().findViewById(R.id.overlay);
        // Cleared so that the later wait only sees an invalidation caused by this frame.
        shadowOf(overlay).clearWasInvalidated();
        preview(frame(640, 480));
        Bitmap img = a.detectorThread.myImage;
        assertEquals(480, img.getWidth());
        assertEquals(640, img.getHeight());
        // A 640x480 frame becomes a 480x640 image, which moves the white top-left quarter to the
        // top right. OR with 0x030303 and AND with 0xfffcfcfc ignore the two lowest bits of each
        // channel, so small rounding in the conversion still passes.
        assertEquals("white turned to the top right", Color.WHITE, img.getPixel(470, 10) | 0x030303);
        assertEquals(Color.BLACK, img.getPixel(10, 10) & 0xfffcfcfc);
        assertEquals(Color.BLACK, img.getPixel(470, 630) & 0xfffcfcfc);

        GalleryTabTest.waitFor(() -> shadowOf(overlay).wasInvalidated());
        preview(frame(640, 480));
        // The overlay takes its preview width from the turned image, 480.
        assertEquals(480, overlay.previewWidth);
        TrollEditor.TrollObject face = overlay.faces[0];
        assertTrue(face.active);
        assertEquals(160, face.center.x);
        assertEquals(120, face.center.y);
        // Drawing gives the face its bitmap, while the editor's own face objects stay inactive.
        EditorTest.draw(overlay);
        assertNotNull(face.bmp);
        assertEquals("live detection leaves the editor's objects", 0, EditorTest.active(EditorTest.editor(a).faces));
        // Converts the face centre into overlay coordinates using the overlay's scale ratio and
        // its height over the image height of 640.
        float x = face.center.x * overlay.previewScaleRatio, y = face.center.y * overlay.getHeight() / 640f;
        assertTrue("a touch on the drawn face", tapped(overlay, x, y));
        // Scaling the point a second time by the same factors moves it, and that touch is expected
        // to miss the face and not be consumed.
        assertFalse("goes on to the preview", tapped(overlay, x * x / face.center.x, y * y / face.center.y));

        live.getView().findViewById(R.id.othercam).performClick();
        // For the front camera the frame is mirrored and then turned, so the white quarter ends at
        // the top left.
        preview(frame(640, 480));
        assertEquals("mirrored, then turned back a quarter", Color.WHITE, a.detectorThread.myImage.getPixel(10, 10) | 0x030303);
        assertEquals(Color.BLACK, a.detectorThread.myImage.getPixel(470, 10) & 0xfffcfcfc);
    }
}
