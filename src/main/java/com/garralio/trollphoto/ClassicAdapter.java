/*
 * A one-page pager adapter whose single fragment class is given at construction; the fragment is
 * made once and then wired by its class. ClassicFragment module requests, LiveViewFragment photos
 * and TrollEditFragment file-open and face-touch events are passed on to cllistener. The live and
 * edit fragments also get the detector thread. The editor gets either a pending uriToOpen or saved
 * toLoad state, each handed over once and then cleared.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.garralio.trollphoto.TrollEditor.TrollObject;

final class ClassicAdapter extends TrollAdapter {

	final FaceDetectorThread mDetectorThread;

	public Class<?> mClass;

	/**
	 * Cached, so getItem returns the same instance for every position.
	 */
	Fragment frag;

	public interface ClassicListener {
		public void photoTaken(String fileName);

		public void faceTouched(TrollObject f);

		public void fileOpened();

		public void requestModule(Class<?> mClass);
	}

	public ClassicListener cllistener;
	public LiveViewFragment liveFrag;

	ClassicAdapter(FragmentManager fm, Context co, Class<?> cls,
			FaceDetectorThread dt) {
		super(fm);
		context = co;
		mClass = cls;
		mDetectorThread = dt;
	}

	@Override
	public Fragment getItem(int position) {
		if (frag == null) {
			frag = Fragment.instantiate(context, mClass.getName(), null);
			setupFragment();
		}
		return frag;
	}

	private void setupFragment() {
		if (frag != null) {
			if (this.mClass == ClassicFragment.class) {
				ClassicFragment cf = (ClassicFragment) frag;
				cf.listener = new ClassicFragment.ClassicListener() {
					@Override
					public void requestModule(Class<?> mClass) {
						if (cllistener != null) {
							cllistener.requestModule(mClass);
						}
					}
				};
			}

			if (this.mClass == LiveViewFragment.class) {
				liveFrag = (LiveViewFragment) frag;
				liveFrag.setDetectThread(this.mDetectorThread);
				liveFrag.listener = new LiveViewFragment.LivePreviewListener() {

					@Override
					public void photoTaken(String fname) {
						if (cllistener != null) {
							cllistener.photoTaken(fname);
						}
					}
				};
			}

			if (this.mClass == TrollEditFragment.class) {
				// Also stored in editFragment, for use by the rest of the adapter.
				editFragment = (TrollEditFragment) frag;
				editFragment.setDetector(mDetectorThread);
				// The pending URI is handed over once, and cleared below.
				if (uriToOpen != null) {
					editFragment.toLoadUri = uriToOpen;
				}

				editFragment.listener = new TrollEditFragment.EditorListener() {
					@Override
					public void readyToLoadSharedPref() {
					}

					@Override
					public void fileOpened(String fileName) {
						// Marks that a file is open before telling cllistener.
						fileOpen = true;
						if (cllistener != null) {
							cllistener.fileOpened();
						}
					}

					@Override
					public void faceTouched(TrollObject f) {
						if (cllistener != null) {
							cllistener.faceTouched(f);
						}
					}
				};

				if (this.uriToOpen != null) {
					editFragment.toLoadUri = uriToOpen;
					uriToOpen = null;
				} else if (toLoad != null) {
					// Loads the saved state and redraws; clearing toLoad stops a later setup from
					// loading it again.
					editFragment.loadState(toLoad);
					editFragment.invalidateView();
					toLoad = null;
				}
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The manager may return a fragment it already holds; a null detectorThread is taken as
		// not yet wired.
		TrollFragment tf = (TrollFragment) super.instantiateItem(container, position);
		if (tf.detectorThread == null) {
			// With no cached fragment, the returned one and its class are adopted.
			if (frag == null) {
				this.mClass = tf.getClass();
				this.frag = tf;
			}

			setupFragment();
		}
		return tf;
	}

	@Override
	public int getCount() {
		// Always exactly one page.
		return 1;
	}

}
