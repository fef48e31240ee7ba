/*
 * Tests how TrollPhotoActivity starts: its run counter, the three swipeable tabs and their tie to
 * the "lasttab" preference, the options menu, and the classic layout that replaces the tabs with a
 * button menu. Helpers build the options menu as it would show now, find an item by its title, and
 * fake a finger swipe on the pager, since Robolectric neither draws nor animates on its own. The
 * classic test also takes a picture through LiveViewTest's helpers to check that it lands in the
 * editor.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The launcher's options menu as it shows now. */
    static Menu menu(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Prepare runs after create so that items shown or hidden for the current state, such as
        // the editor actions, reflect that state.
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static MenuItem item(Activity a, int title) {
        Menu menu = menu(a);
        // Titles are compared with the resolved string because menu items carry text, not the
        // resource id passed in.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(a.getString(title)))
                return menu.getItem(i);
        throw new AssertionError("no menu item " + a.getString(title));
    }

    /** Swipes a page to the left; computeScroll does the drawing's part, which Robolectric skips. */
    static void swipeLeft(CustomSwipeViewPager pager) {
        // Settles any scroll still running, so the swipe starts from a page at rest.
        pager.computeScroll();
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        // The finger goes down at 90% of the width, makes eight moves of 10% each 10 ms apart, and
        // lifts at 10% after 90 ms. On a 480-pixel pager that runs from 432 to 48.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // One second of main-looper time lets the page settle, and the second computeScroll
        // applies where it came to rest.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pager.computeScroll();
    }

    @Test
    public void startCountsRunsAndShowsTheThreeTabsEditorFirst() {
        TrollPhotoActivity a = Robolectric.setupActivity(TrollPhotoActivity.class);
        // The counter lives in the "trollphoto" preferences, not the default ones, and a single
        // launch counts once.
        assertEquals(1, a.getSharedPreferences("trollphoto", 0).getInt("runcount", 0));
        ActionBar bar = a.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("Editor", bar.getTabAt(0).getText());
        assertEquals("Live", bar.getTabAt(1).getText());
        assertEquals("Gallery", bar.getTabAt(2).getText());
        assertEquals(0, ((CustomSwipeViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(a.findViewById(R.id.editor).isShown());
    }

    @Test
    public void tabsAndPagesKeepInStepAndTheLastTabReopens() {
        TrollPhotoActivity a = Robolectric.setupActivity(TrollPhotoActivity.class);
        CustomSwipeViewPager pager = (CustomSwipeViewPager) a.findViewById(R.id.pager);
        swipeLeft(pager);
        // The editor page refuses swipes, so the pager stays on page 0.
        assertEquals("no swipe on the editor", 0, pager.getCurrentItem());

        a.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        // Choosing a tab moves the pager and stores the tab as lasttab.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("lasttab", 0));
        swipeLeft(pager);
        assertEquals("a swipe on the live view", 2, pager.getCurrentItem());
        // A swipe moves the tab selection too, so tabs and pages stay in step whichever one
        // changes.
        assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());
        swipeLeft(pager);
        // On the last page swiping is switched off.
        assertFalse(pager.swipeAllowed);

        // A new activity reads lasttab and reopens on the gallery tab.
        TrollPhotoActivity b = Robolectric.setupActivity(TrollPhotoActivity.class);
        assertEquals(2, b.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(2, ((CustomSwipeViewPager) b.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void menuOpensTheWebGalleryAndOtherAppsAndHidesEditorActionsUntilAPictureIsOpen() {
        TrollPhotoActivity a = Robolectric.setupActivity(TrollPhotoActivity.class);
        // The face and save actions stay hidden until a picture is open in the editor, while Open
        // is offered from the start.
        assertFalse(item(a, R.string.menu_add_face).isVisible());
        assertFalse(item(a, R.string.menu_save).isVisible());
        assertTrue(item(a, R.string.menu_open).isVisible());

        a.onOptionsItemSelected(item(a, R.string.menu_web_gallery));
        // Each menu choice starts its activity, and getNextStartedActivity hands the started
        // intents back in order.
        assertEquals(GalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(item(a, R.string.menu_other_apps));
        assertEquals(OtherAppsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void classicLayoutShowsEachModuleFromItsMenuAndBackReturnsToIt() throws Exception {
        // A back camera has to exist so that the live module can open one when its button is
        // pressed.
        ShadowCamera.addCameraInfo(0, LiveViewTest.info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        TrollPhotoActivity a = Robolectric.setupActivity(TrollPhotoActivity.class);
        a.onOptionsItemSelected(item(a, R.string.menu_classic));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("classic", false));
        // Switching layout stores the flag and finishes. The restart is built from the intent the
        // activity started.
        assertTrue(a.isFinishing());
        a = Robolectric.buildActivity(TrollPhotoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(0, a.getSupportActionBar().getTabCount());
        ClassicAdapter menu = (ClassicAdapter) a.adapter;
        assertEquals(ClassicFragment.class, menu.mClass);

        // Each button's module must show its own view and hide the menu, and Back must bring the
        // menu back.
        int[] buttons = { R.id.btnLive, R.id.btnImport, R.id.btnGallery };
        int[] shown = { R.id.surface_camera, R.id.editor, R.id.galcat };
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            assertNotNull(a.findViewById(shown[i]));
            assertNull(a.findViewById(R.id.btnLive));
            a.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertNotNull(a.findViewById(R.id.btnLive));
        }

        a.findViewById(R.id.btnLive).performClick();
        LiveViewFragment live = ((ClassicAdapter) a.adapter).liveFrag;
        LiveViewTest.surfaceUp(live);
        // The picture is handed to the camera the live fragment opened, and the editor then holds
        // the temporary JPEG.
        LiveViewTest.pictureTaken(live, live.mCamera);
        ShadowLooper.idleMainLooper();
        assertEquals(TrollEditFragment.class, ((ClassicAdapter) a.adapter).mClass);
        assertTrue(EditorTest.editor(a).myUri.getPath().endsWith("/RageFacePhoto-tmp.jpg"));
        assertNotNull(EditorTest.editor(a).myBitmap);
        // The first Back leaves the editor for the menu; the second leaves the app.
        a.onBackPressed();
        assertNotNull(a.findViewById(R.id.btnLive));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(TrollPhotoActivity.class).setup().get();
        a.onOptionsItemSelected(item(a, R.string.menu_classic));
        // getBoolean defaults to true here, so this passes only if false was actually stored: the
        // menu item toggles the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("classic", true));
    }
}
