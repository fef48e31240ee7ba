// Stand-in for HoloEverywhere's Fragment (the library can't be had): a support Fragment whose
// views come from onCreateView(org.holoeverywhere.LayoutInflater, ...).
package org.holoeverywhere.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {

    public static Fragment instantiate(Context context, String fname, Bundle args) {
        return (Fragment) android.support.v4.app.Fragment.instantiate(context, fname, args);
    }

    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return onCreateView(new LayoutInflater(inflater), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        onAttach((Activity) activity);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public Activity getSupportActivity() {
        return (Activity) getActivity();
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
}
