// Stand-in for HoloEverywhere's Button (the library can't be had): Android's Button.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
    /**
     * Only the constructor that layout inflation calls is here; the library's Button has the
     * others too.
     */
    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
