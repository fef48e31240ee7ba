/*
 * Keeps a ViewPager and the action bar tabs in step and creates the pager's fragments. addTab
 * gives each tab a TabInfo naming its fragment class, its slot in fragments and the face detector
 * thread to hand over, and the order of addTab calls sets page positions. getItem and
 * instantiateItem route fragments through setupFragment, which wires the live view and editor
 * fragments to each other and to the TabsEvent listener. Selecting a tab moves the pager, and
 * selecting a page selects the tab, each only when the two differ.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class TabsAdapter extends TrollAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    /**
     * A cache indexed by TabInfo.ind, not by page position, so each ind must be below 3. A cached
     * fragment is reused on later getItem calls.
     */
    public final Fragment[] fragments = new Fragment[3];
    private final Context mContext;
    private final ActionBar mActionBar;
    private final org.holoeverywhere.widget.ViewPager mViewPager;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    public TabsEvent listener = null;

    final class TabInfo {
        private final Class<?> clss;
        private final int ind;
        private final FaceDetectorThread detectThread;

        TabInfo(Class<?> _class, int _ind, FaceDetectorThread fdt) {
            clss = _class;
            ind = _ind;
            detectThread = fdt;
        }
    }

    public TabsAdapter(Activity activity, org.holoeverywhere.widget.ViewPager pager, SharedPreferences sp) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mActionBar = activity.getSupportActionBar();
        mViewPager = pager;
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
        sharedPref = sp;
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, int ind, FaceDetectorThread detectThread) {
        TabInfo info = new TabInfo(clss, ind, detectThread);
        // The tag lets onTabSelected map a tab back to its page by identity.
        tab.setTag(info);
        tab.setTabListener(this);
        mTabs.add(info);
        mActionBar.addTab(tab);
        // Tells the pager that getCount has grown.
        notifyDataSetChanged();
    }

    public interface TabsEvent {
	public void faceTouched(TrollEditor.TrollObject tobj);
	public void fileOpened();
	public void pageSelected(int pos);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        TabInfo info = mTabs.get(position);
        if (fragments[info.ind] != null) {
            fragment = fragments[info.ind];
        } else {
            fragment = Fragment.instantiate(mContext, info.clss.getName(), null);
            setupFragment((TrollFragment)fragment,info);
            fragments[info.ind] = fragment;
        }
        return fragment;
    }

    private void setupFragment(TrollFragment fragment, TabInfo info) {
	    if ( info.clss == (LiveViewFragment.class) ) {
		    LiveViewFragment lvf = (LiveViewFragment)fragment;
		    lvf.setDetectThread( info.detectThread );
		    // After a photo is taken, the editor loads it and tab 0 is selected, which then moves
		    // the pager through onTabSelected.
		    lvf.listener = new LiveViewFragment.LivePreviewListener() {
		        public void photoTaken (String fname) {
	        		if ( editFragment != null ) {				
		        	    editFragment.loadImage(fname, true);
		        	    mActionBar.setSelectedNavigationItem(0);
			    }
		        }
		    };
	    }
	    if ( info.clss == (TrollEditFragment.class) ) {
		    editFragment = (TrollEditFragment)fragment;
		    editFragment.setDetector(info.detectThread);
		    editFragment.listener = new TrollEditFragment.EditorListener() {
		        public void fileOpened (String s) {
            		    TabsAdapter.this.fileOpen = true;		
			    if ( listener != null )
				listener.fileOpened();
			}
			public void faceTouched (TrollEditor.TrollObject tobj) {
			    if ( listener != null )
				listener.faceTouched(tobj);
			}
			public void readyToLoadSharedPref() {
				editFragment.loadState(sharedPref);				
				editFragment.invalidateView();
				// Clears loadSharedPref once the stored state has been applied.
				loadSharedPref = false;
			}
		    };
		    // A pending URI takes precedence over a saved Bundle. The Bundle is cleared after use
		    // so it is applied only once.
		    if ( uriToOpen != null ) {
			editFragment.toLoadUri = uriToOpen;
		    }
		    else if ( toLoad != null ) {
			editFragment.loadState(toLoad);
			editFragment.invalidateView();
			toLoad = null;
		    }
	    }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.w("tabsadapter", "Selected " + String.valueOf(position));
        // The last page is written to the default preferences, not to sharedPref, and commit
        // writes it before returning.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        ed.putInt("lasttab", position);
        ed.commit();
        if ( mViewPager != null ) {
            // The pager must be a CustomSwipeViewPager. Swiping is allowed only on page 1.
            CustomSwipeViewPager swipePager = (CustomSwipeViewPager) mViewPager;
            swipePager.swipeAllowed = (position == 1);
        }
        // Checking first stops onPageSelected and onTabSelected from calling each other again.
        if ( mActionBar.getSelectedNavigationIndex() != position )
            mActionBar.setSelectedNavigationItem(position);
        if ( this.listener != null )
		this.listener.pageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < mTabs.size(); i++) {
            // Tags are compared by identity with the TabInfo set in addTab.
            if (mTabs.get(i) == tag) {
                try {
                    if ( mViewPager.getCurrentItem() != i ) {
                        Log.w("tabsadapter", "Set to " + String.valueOf(i)+" when it was "+String.valueOf(mViewPager.getCurrentItem()));
                        mViewPager.setCurrentItem(i,true);
                    }
                } catch (Exception e) {
                    // If the pager cannot be moved, the failure is only logged.
                    Log.e("tabsadapter", "ERROR!");
                }
                break;
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TrollFragment tf = (TrollFragment) super.instantiateItem(container, position);
        // The base class can return a fragment without calling getItem, such as one restored by
        // the fragment manager. A null detector thread is taken as the sign that it still needs
        // setupFragment.
        if ( tf.detectorThread == null ) {
            setupFragment(tf, mTabs.get(position));
        }
        return tf;
    }

}
