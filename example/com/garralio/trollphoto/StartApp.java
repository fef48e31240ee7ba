/*
 * Starts the app under Robolectric with a local gallery server, then prints the action bar's title
 * and tabs, the visible menu items and the view tree under the pager. The server is set up before
 * the activity is built. The menu is created and then prepared, as the framework would do. print
 * walks the views depth first and indents each level by two spaces.
 */
package com.garralio.trollphoto;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import gallery.GalleryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app in Robolectric, its host, with the gallery server's replacement on this machine,
 * and prints what its first screen shows. An example,
 * not a test: it asserts nothing and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set up first, so it is in place before the activity's create, start and resume run.
        new GalleryServer(new File("stubs/server/gallery"), 0).useAsProxy();
        TrollPhotoActivity activity = Robolectric.setupActivity(TrollPhotoActivity.class);
        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Title: " + bar.getTitle());
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("Tab: " + bar.getTabAt(i).getText()
                    + (i == bar.getSelectedNavigationIndex() ? " (selected)" : ""));
        // Robolectric shows no menu by itself, so one is built here; prepare must follow create
        // because onPrepareOptionsMenu looks up by id the items that create added.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Items hidden by prepare, such as the editor actions while no picture is open, are
        // skipped.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                System.out.println("Menu item: " + menu.getItem(i).getTitle());
        print(activity.findViewById(R.id.pager), "");
    }

    private static void print(View v, String indent) {
        // A hidden view is skipped with all its children, so only what the screen would show is
        // printed.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Views without an id print none; the others print their resource entry name.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
