// Stand-in for HoloEverywhere's ViewPager (the library can't be had): the support ViewPager.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {
    /**
     * Only the constructor that layout inflation calls is here; the library's ViewPager has the
     * others too.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
