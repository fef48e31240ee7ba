// Stand-in for HoloEverywhere's TextView (the library can't be had): Android's TextView.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    /**
     * Only the constructor that layout inflation calls is here; the library's TextView has the
     * others too.
     */
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
