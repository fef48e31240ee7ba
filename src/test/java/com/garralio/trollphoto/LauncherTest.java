package com.garralio.trollphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startCountsRunsAndShowsTheThreeTabsEditorFirst() {
        TrollPhotoActivity a = Robolectric.setupActivity(TrollPhotoActivity.class);
        assertEquals(1, a.getSharedPreferences("trollphoto", 0).getInt("runcount", 0));
        ActionBar bar = a.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Editor", bar.getTabAt(0).getText());
        assertEquals("Live", bar.getTabAt(1).getText());
        assertEquals("Gallery", bar.getTabAt(2).getText());
        CustomSwipeViewPager pager = (CustomSwipeViewPager) a.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(a.findViewById(R.id.editor));
    }
}
