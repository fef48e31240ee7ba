/*
 * Base pager adapter that forwards editing, saving and state calls to the editor fragment once a
 * subclass has set editFragment. Before then each call does nothing or returns an empty string. A
 * Bundle given before the editor exists waits in toLoad for the subclass to apply.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Date;

public abstract class TrollAdapter extends FragmentStatePagerAdapter {
	protected SharedPreferences sharedPref;
	protected TrollEditFragment editFragment;
    	/**
    	 * Set only when loadAdapterState runs before an editor exists.
    	 */
    	protected Bundle toLoad = null;
	public boolean fileOpen = false;
	public Uri uriToOpen = null;
	public Context context = null;
	public boolean loadSharedPref = false;
    public TrollAdapter( FragmentManager fm ) {
        super(fm);
    }

    public void openImageIntent() {
	if ( editFragment != null )
        	editFragment.openImageIntent(TrollEditFragment.PIC_REQUEST_CODE);
    }

    public void addFace() {
	if ( editFragment != null )
        	editFragment.addNew( TrollEditor.TrollFace.class );
    }
    public void addText() {
	if ( editFragment != null )
        	editFragment.addNew( TrollEditor.TrollText.class );
    }

    public void rotatePic() {
	if ( editFragment != null )
        	editFragment.rotatePic( );
    }

    public void customFace() {
	if ( editFragment != null )
        	editFragment.customFace( );
    }

    public String saveTemp() {
        Date d = new Date();
        // Date.getYear counts years since 1900, and getMonth starts at 0, so both are turned into
        // the calendar's. Each field is zero-padded to at least two digits.
        String name = String.format("RFP-%d-%02d-%02d-%02d-%02d-%02d", d.getYear() + 1900, d.getMonth() + 1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
	// Returns whatever doSave gives for the timestamped name, or the empty string when there is no
	// editor.
	return editFragment!=null?editFragment.doSave(name):"";
    }

    public void doSave(String name) {
	if ( editFragment != null )
		editFragment.doSave(name);
    }

    public void invalidateEditor() {
	if ( editFragment != null )
        	editFragment.invalidateView();
    }

    public void saveAdapterState(Bundle icicle){
	if ( editFragment != null )
        	editFragment.saveState(icicle);
	// Dropping toLoad stops an older pending Bundle from being applied over the state just saved.
	toLoad = null;
    }

    public void saveStateSharedPref() {
	if ( editFragment != null )
        	editFragment.saveState(sharedPref);
    }

    public void loadAdapterState(Bundle icicle) {
	if ( editFragment != null )
		editFragment.loadState(icicle);
	else
		toLoad = icicle;
    }
}
