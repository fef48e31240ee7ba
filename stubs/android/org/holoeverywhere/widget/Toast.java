// Stand-in for HoloEverywhere's Toast (the library can't be had): Android's Toast.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
    private Toast(Context context) {
        super(context);
    }

    public static android.widget.Toast makeText_3(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }
}
