// Stand-in for HoloEverywhere's LayoutInflater (the library can't be had): hands on to Android's.
package org.holoeverywhere;

import android.view.View;
import android.view.ViewGroup;

/**
 * This only wraps Android's inflater, whereas the library's LayoutInflater subclasses
 * android.view.LayoutInflater.
 */
public class LayoutInflater {
    private final android.view.LayoutInflater inflater;

    public LayoutInflater(android.view.LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        return inflater.inflate(resource, root, attachToRoot);
    }
}
