// Stand-in for HoloEverywhere's Toast (the library can't be had): Android's Toast.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
    /**
     * This constructor is private, while Android's Toast(Context) is public, so outside code
     * cannot create a Toast of this class.
     */
    private Toast(Context context) {
        super(context);
    }
}
