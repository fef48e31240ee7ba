/*
 * Opens a preferences screen that is built in onCreate from the otherapps XML resource.
 */
package com.garralio.trollphoto;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class OtherAppsActivity extends PreferenceActivity {

    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.otherapps);
    }
}
