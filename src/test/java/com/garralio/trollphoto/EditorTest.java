/*
 * Robolectric tests for the editor, driven through the activity's menu, touches and dialogs.
 * ShadowFaceDetector replaces face detection with a static list of points that each test fills.
 * The static helpers build pictures, answer the picture chooser, turn picture pixels into view
 * touches and count active slots, and LauncherTest also reuses them. MediaStoreStub stands in for
 * the media store, which the camera capture path needs. Each test gets a freshly set-up activity,
 * and state tests rebuild it through recreate or through pause, stop, destroy and a new build.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garralio.trollphoto.TrollEditor.TrollFace;
import com.garralio.trollphoto.TrollEditor.TrollObject;
import com.garralio.trollphoto.TrollEditor.TrollText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Detector results come from ShadowFaceDetector.faces, one float array per face; the tests show
 * that a point detected at (50, 40) on the half-size copy lands at (100, 80) on the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class EditorTest {
    ActivityController<TrollPhotoActivity> c;
    TrollPhotoActivity a;

    @Before
    public void start() {
        // The list is static and outlives each test, so it is emptied before the activity starts
        // detecting.
        ShadowFaceDetector.faces.clear();
        // setup runs create, start and resume, so the editor's views exist and menu items can be
        // selected.
        c = Robolectric.buildActivity(TrollPhotoActivity.class).setup();
        a = c.get();
    }

    /** A JPEG picture of the given size, as a camera or gallery app would hand it over. */
    static Uri picture(Activity a, String name, int w, int h) throws Exception {
        // Written into the cache directory; every pixel is zero, so the content is irrelevant and
        // only the size matters.
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(f);
    }

    /** Writes a picture into the camera output file that the app named, as a camera app would. */
    static void cameraShot(Activity a, int w, int h) throws Exception {
        // The camera output file the app names; the first test asserts this same path reaches
        // MediaStoreStub.
        File output = new File(a.getFilesDir(), "RageFacePhoto-tmp.jpg");
        // Files.copy without REPLACE_EXISTING fails if the target exists, so an earlier shot is
        // removed first.
        output.delete();
        Files.copy(new File(picture(a, "shot.jpg", w, h).getPath()).toPath(), output.toPath());
    }

    static TrollEditor editor(Activity a) {
        return (TrollEditor) a.findViewById(R.id.editor);
    }

    static TrollEditFragment editFragment(TrollPhotoActivity a) {
        return a.adapter.editFragment;
    }

    /** Answers the chooser that the app started last with a picked picture. */
    static void pick(Activity a, Uri picture) {
        // Takes the started intent off the queue, so each call answers a different request;
        // receiveResult routes the answer to the matching request code.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    static void open(TrollPhotoActivity a, Uri picture) {
        // Goes through the menu's open action, so it starts the same chooser that pick answers.
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_open));
        pick(a, picture);
    }

    /** Draws the editor, as the screen would; objects get their pictures while drawn. */
    static void draw(View v) {
        // A bitmap the size of the view, so drawing works with the view's real width and height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Sends a touch at a point given in picture pixels. */
    static void touch(TrollEditor e, int action, float bx, float by) {
        // The picture is centred in the view at scale myScale, so offx is half the spare width in
        // picture units. For example, with a view 600 px wide and myScale 1, a 400 px picture
        // gives offx 100, so picture x 130 is sent at view x 230.
        float offx = (e.getWidth() / e.myScale - e.myBitmap.getWidth()) / 2;
        float offy = (e.getHeight() / e.myScale - e.myBitmap.getHeight()) / 2;
        long t = SystemClock.uptimeMillis();
        e.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (bx + offx) * e.myScale, (by + offy) * e.myScale, 0));
    }

    static void tap(TrollEditor e, TrollObject o) {
        touch(e, MotionEvent.ACTION_DOWN, o.center.x, o.center.y);
        touch(e, MotionEvent.ACTION_UP, o.center.x, o.center.y);
    }

    /** Sends two fingers on a vertical line through x, y (view pixels), dist apart. */
    static void pinch(TrollEditor e, float x, float y, float dist) {
        // Both pointer ids default to 0; the second needs its own id to count as a separate
        // finger.
        MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        pc[0].x = pc[1].x = x;
        pc[0].y = y - dist / 2;
        pc[1].y = y + dist / 2;
        long t = SystemClock.uptimeMillis();
        // A move with pointer count 2 and both pointers down; the editor reads the gap between
        // them as a pinch.
        e.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Deleted objects stay in their slot with active false, so only active non-null slots are
     * counted.
     */
    static int active(TrollObject[] faces) {
        int n = 0;
        for (TrollObject o : faces)
            if (o != null && o.active)
                n++;
        return n;
    }

    /**
     * Matches the exact class, so a subclass of cls is not returned; null when none is active.
     */
    static <T extends TrollObject> T find(TrollObject[] faces, Class<T> cls) {
        for (TrollObject o : faces)
            if (o != null && o.active && o.getClass() == cls)
                return cls.cast(o);
        return null;
    }

    /**
     * The device's media store, which Robolectric lacks: when a capture intent starts, Android has
     * it scan the camera's output file and hands the camera its content Uri.
     */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * A fixed Uri; the test checks that the capture intent carries it as EXTRA_OUTPUT.
         */
        static final Uri CONTENT = Uri.parse("content://media/external/images/media/1");
        static String scanned;
        public boolean onCreate() { return true; }
        /**
         * Records the path that the app asked to be scanned and answers with CONTENT under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, CONTENT);
            return out;
        }
        /**
         * The remaining operations return empty results.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    ActionMode actionMode() {
        // Reads the support delegate's private mActionMode field; it is null when no action mode
        // is showing.
        return ReflectionHelpers.getField(a.getDelegate(), "mActionMode");
    }

    @Test
    public void openPictureFromTheChooserPlacesAFaceOnEachFoundFace() throws Exception {
        // A resolvable capture activity, so the app offers the camera next to the picture picker.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Snap";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        ShadowFaceDetector.faces.add(new float[] { 50, 40, 10 });
        // Two detections on the half-size copy: (50, 40) with 10, and (150, 100) with 20.
        ShadowFaceDetector.faces.add(new float[] { 150, 100, 20 });

        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_open));
        Intent chooser = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // The camera is offered as the chooser's first initial intent.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.camera", capture.getComponent().getPackageName());
        assertEquals(new File(a.getFilesDir(), "RageFacePhoto-tmp.jpg").getPath(), MediaStoreStub.scanned);
        assertEquals(MediaStoreStub.CONTENT, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        pick(a, picture(a, "two.jpg", 400, 300));
        TrollEditor e = editor(a);
        assertEquals(400, e.myBitmap.getWidth());
        assertEquals(300, e.myBitmap.getHeight());
        // The load hint hides once a picture is shown.
        assertEquals(View.GONE, a.findViewById(R.id.loadImage).getVisibility());
        assertEquals(2, active(e.faces));
        // Coordinates double from the half-size copy: (50, 40) becomes (100, 80) and 150 becomes
        // 300, and the detected values 10 and 20 give scales 0.4 and 0.8.
        assertEquals(100, e.faces[0].center.x);
        assertEquals(80, e.faces[0].center.y);
        assertEquals(0.4f, e.faces[0].scale, 0.001f);
        assertEquals(300, e.faces[1].center.x);
        assertEquals(0.8f, e.faces[1].scale, 0.001f);
        assertTrue(a.adapter.fileOpen);
        assertTrue(LauncherTest.item(a, R.string.menu_add_face).isVisible());
        assertTrue(LauncherTest.item(a, R.string.menu_save).isVisible());

        // Detection runs on a copy half the picture's size in each direction, so 360 by 540 is
        // detected at 180 by 270.
        open(a, picture(a, "tall.jpg", 360, 540));
        assertEquals("a half-size copy of the whole picture", "180x270", ShadowFaceDetector.size);

        // A null answer and an empty intent both make the app read its own output file, so the 500
        // px shot replaces the picture each time; the two static detections give two faces again.
        for (Intent answer : new Intent[] { null, new Intent() }) {
            cameraShot(a, 500, 200);
            a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_open));
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
            assertEquals("the camera's output file", 500, e.myBitmap.getWidth());
            assertEquals(2, active(e.faces));
        }
    }

    @Test
    public void aTapOnTheEmptyEditorAsksForAPictureAndFailuresToast() throws Exception {
        TrollEditor e = editor(a);
        View hint = a.findViewById(R.id.loadImage);
        // The centre of the hint within its parent, sent to the fragment's root view as a tap.
        float x = hint.getX() + hint.getWidth() / 2, y = hint.getY() + hint.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        editFragment(a).getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editFragment(a).getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());

        // The detector list is empty here, so the picture loads and a toast says no faces were
        // found.
        pick(a, picture(a, "nobody.jpg", 400, 300));
        assertEquals(a.getString(R.string.facesnotdetected), ShadowToast.getTextOfLatestToast());
        assertNotNull(e.myBitmap);

        // A file that doesn't exist ends in the loading error toast.
        open(a, Uri.fromFile(new File(a.getCacheDir(), "missing.jpg")));
        assertEquals(a.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPictureSentToTheAppOpensInTheEditor() throws Exception {
        ShadowFaceDetector.faces.add(new float[] { 50, 40, 10 });
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, picture(a, "sent.jpg", 400, 300));
        // The last tab is saved as the gallery, so selecting the editor proves that a sent picture
        // overrides it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("lasttab", 2).commit();
        TrollPhotoActivity b = Robolectric.buildActivity(TrollPhotoActivity.class, send).setup().get();
        assertEquals(0, b.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(400, editor(b).myBitmap.getWidth());
        assertEquals(1, active(editor(b).faces));
        assertTrue(b.adapter.fileOpen);

        // Runs in both layouts. On a recreation the sent intent is replaced by an empty one, so
        // two faces (one detected, one added) can only come from restored state, because reopening
        // the picture would detect just one.
        for (boolean classic : new boolean[] { false, true }) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("classic", classic).commit();
            ActivityController<TrollPhotoActivity> sent = Robolectric.buildActivity(TrollPhotoActivity.class, send).setup();
            sent.get().onOptionsItemSelected(LauncherTest.item(sent.get(), R.string.menu_add_face));
            sent.recreate();
            // Runs the work posted during the recreation before asserting.
            ShadowLooper.idleMainLooper();
            assertEquals("the picture and both faces after a recreation", 2, active(editor(sent.get()).faces));
            assertEquals(400, editor(sent.get()).myBitmap.getWidth());
            assertTrue(sent.get().adapter.fileOpen);
        }
    }

    @Test
    public void addFaceAndTextPlaceStaggeredObjectsUntilTheSlotsRunOut() throws Exception {
        open(a, picture(a, "p.jpg", 400, 300));
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_face));
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_text));
        TrollEditor e = editor(a);
        assertTrue(e.faces[0] instanceof TrollFace && e.faces[0].active);
        // The first added face sits at a quarter of the 400 by 300 picture, (100, 75); the text
        // follows 16 pixels further right and down, at (116, 91).
        assertEquals(100, e.faces[0].center.x);
        assertEquals(75, e.faces[0].center.y);
        TrollText text = (TrollText) e.faces[1];
        assertEquals("Tap to edit", text.text);
        assertEquals(116, text.center.x);
        assertEquals(91, text.center.y);
        // Objects get their pictures only when drawn.
        draw(e);
        assertNotNull(e.faces[0].bmp);
        assertNotEquals("xmas pack", ((TrollFace) e.faces[0]).folder);
        assertNotNull(text.bmp);

        // Faces fill slots 2 to 9, so the next add finds all ten slots taken.
        for (int i = 2; i < 10; i++)
            a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_face));
        // Cleared so the toast read next can only come from this add.
        ShadowToast.reset();
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_text));
        assertEquals(a.getString(R.string.cantaddmore), ShadowToast.getTextOfLatestToast());
        assertEquals(10, active(e.faces));
    }

    @Test
    public void touchMovesScalesRotatesAndPinchesAnObject() throws Exception {
        open(a, picture(a, "p.jpg", 400, 300));
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_face));
        TrollEditor e = editor(a);
        TrollObject face = e.faces[0];
        draw(e);

        // A drag starting at the face's centre (100, 75) moves the face by the drag, 30 right and
        // 20 down.
        touch(e, MotionEvent.ACTION_DOWN, 100, 75);
        touch(e, MotionEvent.ACTION_MOVE, 130, 95);
        touch(e, MotionEvent.ACTION_UP, 130, 95);
        assertEquals(130, face.center.x);
        assertEquals(95, face.center.y);

        // (175, 140) is 45 right and 45 down from the new centre (130, 95). Dragging to (190, 155)
        // stretches the distance from 45√2 to 60√2, a ratio of 4/3, which matches the asserted
        // 1.34 within its tolerance; the centre stays put.
        touch(e, MotionEvent.ACTION_DOWN, 175, 140);
        touch(e, MotionEvent.ACTION_MOVE, 190, 155);
        touch(e, MotionEvent.ACTION_UP, 190, 155);
        assertEquals(1.34f, face.scale, 0.01f);
        assertEquals(130, face.center.x);

        // (85, 50) is 45 left and 45 up from the centre; moving to (175, 50) puts it 45 right and
        // 45 up, a quarter turn at the same distance, so the scale is unchanged.
        touch(e, MotionEvent.ACTION_DOWN, 85, 50);
        touch(e, MotionEvent.ACTION_MOVE, 175, 50);
        touch(e, MotionEvent.ACTION_UP, 175, 50);
        assertEquals(90f, face.rotation, 0.5f);
        assertEquals(1.34f, face.scale, 0.01f);

        touch(e, MotionEvent.ACTION_DOWN, 130, 95);
        // The horizontal offset is taken as zero here, so x assumes the picture fills the view's
        // width; y adds the vertical centring offset, as touch does.
        float x = 130 * e.myScale, y = (95 + (e.getHeight() / e.myScale - 300) / 2) * e.myScale;
        // The gap between the fingers goes from 100 to 150, a factor of 1.5, so the scale becomes
        // 1.34 × 1.5, about 2.01; the rotation is unchanged.
        pinch(e, x, y, 100);
        pinch(e, x, y, 150);
        touch(e, MotionEvent.ACTION_UP, 130, 95);
        assertEquals(1.34f * 1.5f, face.scale, 0.02f);
        assertEquals(90f, face.rotation, 0.5f);

        // A small face: its handles are drawn at their smallest, each a corner square of side siz.
        face.scale = 0.4f;
        // d is three quarters of a 32 dp square, turned into view pixels by the density and into
        // picture pixels by myScale, which reaches into the corner squares.
        float d = 0.75f * 32 * a.getResources().getDisplayMetrics().density / e.myScale;
        int cx = face.center.x, cy = face.center.y;
        // Top-left corner to top-right at the same distance: another quarter turn, from 90 to 180
        // degrees.
        touch(e, MotionEvent.ACTION_DOWN, cx - d, cy - d);
        touch(e, MotionEvent.ACTION_MOVE, cx + d, cy - d);
        touch(e, MotionEvent.ACTION_UP, cx + d, cy - d);
        assertEquals("turned by the drawn rotate handle", 180f, face.rotation, 0.5f);
        // The bottom-right corner dragged to twice its distance from the centre.
        touch(e, MotionEvent.ACTION_DOWN, cx + d, cy + d);
        touch(e, MotionEvent.ACTION_MOVE, cx + 2 * d, cy + 2 * d);
        touch(e, MotionEvent.ACTION_UP, cx + 2 * d, cy + 2 * d);
        assertTrue("resized by the drawn resize handle", face.scale > 0.5f);
        assertEquals(cx, face.center.x);
    }

    @Test
    public void aTapOnAFaceStartsItsActionModeAndATapOnATextEditsIt() throws Exception {
        // Detected at (100, 75), so the face lands at (200, 150) on the picture.
        ShadowFaceDetector.faces.add(new float[] { 100, 75, 25 });
        open(a, picture(a, "p.jpg", 400, 300));
        TrollEditor e = editor(a);
        TrollFace face = (TrollFace) e.faces[0];
        draw(e);

        tap(e, face);
        // Mirroring flips the face and closes the action mode.
        actionMode().getMenu().performIdentifierAction(R.id.menu_mirror, 0);
        assertTrue(face.mirror);
        assertNull(actionMode());

        tap(e, face);
        // Opens the face list. The last row is clicked, and its folder/file text must match the
        // face's new folder and filename. The action mode stays open afterwards.
        actionMode().getMenu().performIdentifierAction(R.id.menu_chage, 0);
        AlertDialog faces = ShadowAlertDialog.getLatestAlertDialog();
        int last = faces.getListView().getCount() - 1;
        String chosen = faces.getListView().getItemAtPosition(last).toString();
        shadowOf(faces).clickOnItem(last);
        assertEquals(chosen, face.folder + File.separator + face.filename);
        assertNotNull(face.bmp);
        assertNotNull(actionMode());

        Uri own = picture(a, "own.jpg", 600, 300);
        // A face taken from the user's own picture has an empty folder and keeps the picture's
        // Uri.
        actionMode().getMenu().performIdentifierAction(R.id.menu_custom, 0);
        pick(a, own);
        assertEquals(own, face.customFile);
        assertEquals("", face.folder);
        assertEquals(200, face.bmp.getWidth());
        cameraShot(a, 300, 600);
        tap(e, face);
        actionMode().getMenu().performIdentifierAction(R.id.menu_custom, 0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The asserted widths, 200 for the 600 by 300 picture and 100 for the 300 by 600 shot,
        // keep each picture's proportions with its longer side at 200.
        assertEquals("from the camera's output file", 100, face.bmp.getWidth());
        Bitmap kept = face.bmp;
        tap(e, face);
        actionMode().getMenu().performIdentifierAction(R.id.menu_custom, 0);
        pick(a, Uri.fromFile(new File(a.getCacheDir(), "missing.jpg")));
        assertEquals(a.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        // A picture that can't be read leaves the earlier bitmap in place and doesn't recycle it.
        assertSame("a picture that can't be read keeps the face's own", kept, face.bmp);
        assertFalse(kept.isRecycled());

        tap(e, face);
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Deleting only clears active; the object stays in its slot.
        assertFalse(face.active);

        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_text));
        TrollText text = find(e.faces, TrollText.class);
        draw(e);
        tap(e, text);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Hello");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's handler finish before the text is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", text.text);
        // The edit dropped the old picture, and drawing makes a new one.
        assertNull(text.bmp);
        draw(e);
        assertNotNull(text.bmp);
    }

    @Test
    public void rotateTurnsThePictureAQuarterAndDetectsAgain() throws Exception {
        // With no picture open, rotating does nothing.
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_rotate));
        assertEquals("nothing to turn yet", 0, editor(a).inputRotation);
        ShadowFaceDetector.faces.add(new float[] { 50, 40, 10 });
        Uri p = picture(a, "p.jpg", 400, 300);
        open(a, p);
        // New detections for the turned picture: (40, 60) lands at (80, 120) on the 300 by 400
        // result.
        ShadowFaceDetector.faces.clear();
        ShadowFaceDetector.faces.add(new float[] { 40, 60, 10 });
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_rotate));
        TrollEditor e = editor(a);
        assertEquals(90, e.inputRotation);
        assertEquals(300, e.myBitmap.getWidth());
        assertEquals(400, e.myBitmap.getHeight());
        assertEquals(1, active(e.faces));
        assertEquals(80, e.faces[0].center.x);
        assertEquals(120, e.faces[0].center.y);

        // A recreation, then a full stop and a new build that restores from preferences.
        c.recreate();
        ShadowLooper.idleMainLooper();
        c.pause().stop().destroy();
        TrollPhotoActivity b = Robolectric.buildActivity(TrollPhotoActivity.class).setup().get();
        e = editor(b);
        assertEquals("the turn kept by a recreation and a restart", 90, e.inputRotation);
        assertEquals(300, e.myBitmap.getWidth());
        // With the source gone, the next rotate cannot reload the picture.
        new File(p.getPath()).delete();
        b.onOptionsItemSelected(LauncherTest.item(b, R.string.menu_rotate));
        assertFalse("a failed reload keeps the shown picture", e.myBitmap.isRecycled());
    }

    @Test
    public void saveWritesThePictureUnderADatedNameIntoTheSaveFolder() throws Exception {
        // With storage mounted, saves go to the public DCIM folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(a, picture(a, "p.jpg", 400, 300));
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_face));
        Calendar now = Calendar.getInstance();
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_save));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(a.getString(R.string.saved_to, "")));
        // The path is whatever follows the saved_to text in the toast.
        File saved = new File(toast.substring(a.getString(R.string.saved_to, "").length()));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertEquals(dcim, saved.getParentFile());
        // Named RFP- followed by the year, month and day, with month and day padded to two digits.
        assertTrue(saved.getName(), saved.getName().startsWith(String.format("RFP-%d-%02d-%02d-",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))));
        // A JPEG file starts with the byte 0xFF.
        assertEquals(0xFF, Files.readAllBytes(saved.toPath())[0] & 0xFF);
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(400, written.getWidth());
        assertEquals(300, written.getHeight());

        a.adapter.doSave("x.png");
        // A .png name writes PNG, whose signature has 'P' as its second byte.
        assertEquals('P', Files.readAllBytes(new File(dcim, "x.png").toPath())[1]);
        // An empty name returns null instead of a file.
        assertNull(editFragment(a).doSave(""));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed and a target SDK of 24, the save lands in the app's files folder,
        // with .jpg added to the name.
        a.getApplicationInfo().targetSdkVersion = 24; // where world-writable files are refused
        a.adapter.doSave("inside");
        assertTrue(new File(a.getFilesDir(), "inside.jpg").isFile());
    }

    /** Puts a mirrored, turned face, an emptied text and a custom face on a picture. */
    private void edit() throws Exception {
        ShadowFaceDetector.faces.add(new float[] { 50, 40, 10 });
        open(a, picture(a, "p.jpg", 400, 300));
        TrollEditor e = editor(a);
        e.faces[0].mirror = true;
        e.faces[0].rotation = 30;
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_text));
        ((TrollText) e.faces[1]).text = "";
        a.onOptionsItemSelected(LauncherTest.item(a, R.string.menu_add_face));
        // A custom face from a 100 by 100 picture; assertKept checks that its bitmap comes back
        // 100 wide.
        TrollEditFragment.faceFromUri(a.getContentResolver(), e.faces[2], picture(a, "own.jpg", 100, 100));
        draw(e);
    }

    private static void assertKept(TrollPhotoActivity b) {
        // Four detections fed straight to the shared thread's detectFaces must leave the restored
        // editor's three objects as they were.
        for (int i = 0; i < 4; i++)
            ShadowFaceDetector.faces.add(new float[] { 30 + 20 * i, 20, 10 });
        b.detectorThread.detectFaces(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), b.detectorThread.faces, 20);
        ShadowFaceDetector.faces.clear();
        TrollEditor e = editor(b);
        assertNotNull(e.myBitmap);
        assertEquals(400, e.myBitmap.getWidth());
        assertEquals(3, active(e.faces));
        TrollFace face = null, custom = null;
        for (TrollObject o : e.faces)
            if (o instanceof TrollFace && o.active) {
                // A custom face is the one with a customFile and an empty folder; the other active
                // face is the detected one.
                if (((TrollFace) o).customFile != null && ((TrollFace) o).folder.isEmpty())
                    custom = (TrollFace) o;
                else
                    face = (TrollFace) o;
            }
        // The detected (50, 40) doubled, with mirror and rotation restored as edit set them.
        assertEquals(100, face.center.x);
        assertTrue(face.mirror);
        assertEquals(30f, face.rotation, 0.01f);
        assertEquals("", find(e.faces, TrollText.class).text);
        assertEquals(100, custom.bmp.getWidth());
    }

    @Test
    public void editingSurvivesARotation() throws Exception {
        edit();
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertKept(c.get());
    }

    @Test
    public void editingSurvivesARestart() throws Exception {
        edit();
        for (int i = 0; i < 2; i++) {
            // Pausing stores the editing in preferences; the new build has no bundle, so the
            // editing comes only from there.
            c.pause().stop().destroy();
            c = Robolectric.buildActivity(TrollPhotoActivity.class).setup();
            assertKept(c.get());
            // A touch moves the text last in the array, so each object is saved in another slot.
            draw(editor(c.get()));
            tap(editor(c.get()), find(editor(c.get()).faces, TrollText.class));
        }
    }
}
