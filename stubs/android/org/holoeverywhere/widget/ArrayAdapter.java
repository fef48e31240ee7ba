// Stand-in for HoloEverywhere's ArrayAdapter (the library can't be had): Android's ArrayAdapter.
package org.holoeverywhere.widget;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
    /**
     * This is the only constructor; the library's ArrayAdapter also has Android's other ones.
     */
    public ArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
