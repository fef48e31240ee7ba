// Stand-in for HoloEverywhere's Activity (the library can't be had): an AppCompatActivity.
package org.holoeverywhere.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class Activity extends AppCompatActivity {
    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
