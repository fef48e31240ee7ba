/*
 * Exercises the gallery tab of TrollPhotoActivity against a GalleryServer fed from stub files,
 * started fresh for each test and stopped afterwards. start() opens the app on the gallery tab
 * through the "lasttab" preference and waits for the first page of ten pictures. waitFor polls
 * because fetches run on other threads in real time, while Robolectric's main looper only advances
 * when idled. The tests cover paging on reaching the last picture, a change of order during a
 * fetch, voting, the my-submissions list, and keeping the list across recreation.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gallery.GalleryServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTabTest {
    /**
     * A new server each test keeps changed ratings and removed entries from reaching the next
     * test.
     */
    GalleryServer server;

    @Before
    public void startServer() throws Exception {
        server = new GalleryServer(new File("stubs/server/gallery"), 0);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the proxy properties keeps later tests from sending HTTP to a server that has
        // stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the condition holds (background fetches take real time). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 20 ms, about ten seconds, before the final check fails with "timed
        // out". Each round idles the main looper so that results handed back to the UI thread get
        // applied.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.call());
    }

    static GalleryFragment galleryTab(ActivityController<TrollPhotoActivity> c) {
        // Index 2 of the tabs adapter's fragments is the gallery tab, matching the lasttab of 2
        // written in start().
        return (GalleryFragment) ((TabsAdapter) c.get().adapter).fragments[2];
    }

    static String names(GalleryAdapter a) {
        // Joins the picture names with single spaces so a whole page can be compared as one
        // string.
        StringBuilder sb = new StringBuilder();
        for (GalleryFragment.GalleryPic p : a.list)
            sb.append(p.name).append(' ');
        return sb.toString().trim();
    }

    ActivityController<TrollPhotoActivity> start() throws Exception {
        // Written before the activity is built, so it opens on the gallery tab and begins loading
        // at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lasttab", 2).commit();
        final ActivityController<TrollPhotoActivity> c = Robolectric.buildActivity(TrollPhotoActivity.class).setup();
        waitFor(() -> galleryTab(c).galadapter.getCount() == 10);
        return c;
    }

    @Test
    public void fetchesPagesAsTheLastIsReachedAndRefetchesInAnotherOrder() throws Exception {
        ActivityController<TrollPhotoActivity> c = start();
        final GalleryAdapter ga = galleryTab(c).galadapter;
        assertEquals("rooftop garden birthday beach snowman concert bike catnap lake pizza", names(ga));
        View tab = galleryTab(c).getView();
        ((CustomSwipeViewPager) tab.findViewById(R.id.galpager)).setCurrentItem(9);
        // Moving to item 9, the last of ten, makes the adapter fetch the next page. The eleventh
        // picture is the first of that page.
        waitFor(() -> ga.getCount() == 20);
        assertEquals("grumpy", ga.list.get(10).name);

        ((Spinner) tab.findViewById(R.id.galcat)).setSelection(1);
        // Choosing entry 1 replaces the list with a fresh ten-item page in top order, so the count
        // drops back to 10 and the first name changes.
        waitFor(() -> ga.getCount() == 10 && ga.list.get(0).name.equals("catnap"));
        assertEquals("top", ga.getOrder());
        assertEquals("rooftop", ga.list.get(1).name);
    }

    @Test
    public void anOrderChosenWhileAFetchRunsShowsThatOrderAlone() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lasttab", 2).commit();
        ActivityController<TrollPhotoActivity> c;
        // Holding the server's monitor stalls its dispatcher thread, which the wait sees as
        // BLOCKED. The first fetch is therefore still in flight when the order is changed.
        synchronized (server) {
            c = Robolectric.buildActivity(TrollPhotoActivity.class).setup();
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED));
            ((Spinner) galleryTab(c).getView().findViewById(R.id.galcat)).setSelection(1);
            ShadowLooper.idleMainLooper();
        }
        final GalleryFragment g = galleryTab(c);
        // After the lock is released both answers can arrive, and only the top-order page may be
        // shown, with nothing of the first fetch added to it.
        waitFor(() -> g.checker == null && g.galadapter.getCount() > 0);
        assertEquals(10, g.galadapter.getCount());
        assertEquals("catnap", g.galadapter.list.get(0).name);
    }

    @Test
    public void aVoteChangesTheShownRatingAndColoursItByTheAnswer() throws Exception {
        ActivityController<TrollPhotoActivity> c = start();
        GalleryAdapter ga = galleryTab(c).galadapter;
        // instantiateItem returns the page fragment for position 0, so its rating view and vote
        // buttons can be used directly.
        View page = ((Fragment) ga.instantiateItem((CustomSwipeViewPager) galleryTab(c).getView().findViewById(R.id.galpager), 0)).getView();
        final TextView rating = (TextView) page.findViewById(R.id.rating);
        assertEquals("36", rating.getText().toString());
        page.findViewById(R.id.upvote).performClick();
        // The shown rating changes at once, before any answer arrives, and the opposite button is
        // disabled so one picture takes one vote.
        assertEquals("37", rating.getText().toString());
        assertFalse(page.findViewById(R.id.downvote).isEnabled());
        // Green appears only once the server's answer is in, and the server's own record holds the
        // new rating of 37.
        waitFor(() -> rating.getCurrentTextColor() == Color.GREEN);
        assertEquals(37, server.find("rooftop").rating);

        View next = ((Fragment) ga.instantiateItem((CustomSwipeViewPager) galleryTab(c).getView().findViewById(R.id.galpager), 1)).getView();
        final TextView refused = (TextView) next.findViewById(R.id.rating);
        // With its entry removed, the server refuses the vote for the second picture. The picture
        // still shows its locally changed rating and then turns grey.
        server.entries.remove(server.find("garden"));
        next.findViewById(R.id.downvote).performClick();
        assertEquals("1", refused.getText().toString());
        waitFor(() -> refused.getCurrentTextColor() == Color.GRAY);
    }

    @Test
    public void mySubmissionsShowsTheStoredPicturesOrToastsWhenThereAreNone() throws Exception {
        ActivityController<TrollPhotoActivity> c = start();
        final GalleryAdapter ga = galleryTab(c).galadapter;
        Spinner sp = (Spinner) galleryTab(c).getView().findViewById(R.id.galcat);
        // Entry 5 is my submissions. With no stored names a toast appears and the list is left
        // empty.
        sp.setSelection(5);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(c.get().getString(R.string.gallery_nothing_submitted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ga.getCount());

        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putInt("submittedcnt", 2)
                .putString("submit0", "lake").putString("submit1", "bike").commit();
        // Going back to entry 0 and waiting for its page makes choosing 5 again a real change, and
        // keeps the two loads from overlapping.
        sp.setSelection(0);
        waitFor(() -> ga.getCount() == 10);
        sp.setSelection(5);
        waitFor(() -> ga.getCount() == 2);
        assertEquals("lake bike", names(ga));
    }

    /** The gallery tab that the fragment manager restored after a recreation. */
    static GalleryFragment restored(ActivityController<TrollPhotoActivity> c) {
        // Looks the fragment up through the fragment manager rather than the adapter, because
        // after recreate() the instance needed is the one that was restored.
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            if (f instanceof GalleryFragment)
                return (GalleryFragment) f;
        return null;
    }

    @Test
    public void thePagersListSurvivesARotationAndPagingGoesOnFromIt() throws Exception {
        final ActivityController<TrollPhotoActivity> c = start();
        ((CustomSwipeViewPager) galleryTab(c).getView().findViewById(R.id.galpager)).setCurrentItem(9);
        waitFor(() -> galleryTab(c).galadapter.getCount() == 20);
        String first = names(galleryTab(c).galadapter);
        c.recreate();
        waitFor(() -> restored(c).checker == null);
        // The restored list must equal the 20 names from before the rotation, not a fresh first
        // page.
        assertEquals(first, names(restored(c).galadapter));
        ((CustomSwipeViewPager) restored(c).getView().findViewById(R.id.galpager)).setCurrentItem(19);
        // Paging on from item 19 of the kept list fetches what follows it, adding anchor as index
        // 20.
        waitFor(() -> restored(c).galadapter.getCount() == 21);
        assertEquals("anchor", restored(c).galadapter.list.get(20).name);

        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putInt("submittedcnt", 2)
                .putString("submit0", "lake").putString("submit1", "bike").commit();
        ((Spinner) restored(c).getView().findViewById(R.id.galcat)).setSelection(5);
        waitFor(() -> restored(c).galadapter.getCount() == 2);
        // After a second recreation the submissions list must come back, not the default order.
        c.recreate();
        waitFor(() -> restored(c).checker == null);
        assertEquals("lake bike", names(restored(c).galadapter));
    }
}
