/*
 * Counts app starts by adding one to runcount in the private trollphoto preferences each time the
 * application is created.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.content.SharedPreferences;

import org.holoeverywhere.app.Application;

public class TrollApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
	SharedPreferences sp = getSharedPreferences("trollphoto",Context.MODE_PRIVATE);
	SharedPreferences.Editor ed = sp.edit();
	ed.putInt("runcount",sp.getInt("runcount",0)+1);
	ed.commit();
    }
}
