/*
 * Drives GalleryActivity's action-bar navigation and checks which gallery listing URL its web view
 * loads for each entry. The select helper changes the entry, runs the main looper and reads the
 * last loaded URL, and the tests go through it. Entry 3 builds its URL from the "submittedcnt" and
 * "submitN" preferences. The last test checks that the chosen entry outlives a recreation of the
 * activity.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    static final String BASE = "http://gallery.example/ragegallery/index.php";

    /**
     * Returns the URL the web view last loaded once the new entry has taken effect.
     */
    private static String select(GalleryActivity a, int entry) {
        a.getSupportActionBar().setSelectedNavigationItem(entry);
        // Runs whatever the selection queued on the main thread, so the URL read next belongs to
        // the new entry and not the previous one.
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void startsOnNewAndEachEntryLoadsItsListing() {
        GalleryActivity a = Robolectric.setupActivity(GalleryActivity.class);
        // Entry 0 is selected at start, so order=id is loaded without any select call.
        assertEquals(BASE + "?order=id", shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals(BASE + "?order=top", select(a, 1));
        assertEquals(BASE + "?order=random", select(a, 2));
        assertEquals(BASE + "?order=pick", select(a, 4));
        assertEquals(BASE + "?order=id", select(a, 0));
    }

    @Test
    public void mySubmissionsJoinsTheStoredNamesOrToastsWhenThereAreNone() {
        GalleryActivity a = Robolectric.setupActivity(GalleryActivity.class);
        assertEquals(BASE + "?order=id", select(a, 3));
        // With no stored submissions the URL stays at the earlier order=id listing, and a toast is
        // shown instead.
        assertEquals(a.getString(R.string.gallery_nothing_submitted), ShadowToast.getTextOfLatestToast());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        // A count of 2 whose only stored name is empty still counts as nothing submitted.
        sp.edit().putInt("submittedcnt", 2).putString("submit0", "").commit();
        // Clearing the earlier toast means the next assertion can only pass on a newly shown one.
        ShadowToast.reset();
        // Switching away first makes the next choice of entry 3 a real change of selection.
        select(a, 0);
        assertEquals(BASE + "?order=id", select(a, 3));
        assertEquals(a.getString(R.string.gallery_nothing_submitted), ShadowToast.getTextOfLatestToast());

        // submit1 is never set, so with count 3 the names are lake, an absent one and bike. Only
        // the two present names are joined, giving check=lake,bike.
        sp.edit().putInt("submittedcnt", 3).putString("submit0", "lake").putString("submit2", "bike").commit();
        select(a, 0);
        assertEquals(BASE + "?check=lake,bike", select(a, 3));
    }

    @Test
    public void aRecreatedActivityKeepsItsEntry() {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
        select(c.get(), 1);
        GalleryActivity b = c.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, b.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(BASE + "?order=top", shadowOf((WebView) b.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
