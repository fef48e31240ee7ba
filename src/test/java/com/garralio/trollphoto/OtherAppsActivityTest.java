/*
 * Checks that OtherAppsActivity shows exactly one preference from its XML, titled with
 * other_apps_store and carrying an intent for a store search. The deprecation warning is
 * suppressed because getPreferenceScreen is a deprecated call.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;

import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsActivityTest {
    @SuppressWarnings("deprecation")
    @Test
    public void showsTheEntriesOfOtherappsXml() {
        OtherAppsActivity a = Robolectric.setupActivity(OtherAppsActivity.class);
        PreferenceScreen screen = a.getPreferenceScreen();
        assertEquals(1, screen.getPreferenceCount());
        assertEquals(a.getString(R.string.other_apps_store), screen.getPreference(0).getTitle());
        assertEquals("market://search?q=pub:Garralio", screen.getPreference(0).getIntent().getDataString());
    }
}
