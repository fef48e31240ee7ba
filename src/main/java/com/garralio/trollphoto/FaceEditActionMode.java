/*
 * Action-mode menu for one selected TrollObject. Mirror flips its mirror flag and delete clears
 * its active flag; both call refresh and end the mode. Change asks for a face selection and leaves
 * the mode open. Custom calls customFace and ends the mode. When the mode is destroyed, done is
 * called.
 */
package com.garralio.trollphoto;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import com.garralio.trollphoto.TrollEditor.TrollObject;

final class FaceEditActionMode implements ActionMode.Callback {

	public interface FEAListener {
		public void refresh();

		public void done();

		public void customFace();

		public void showFaceSelect();
	}

	private TrollObject selectedObj;
	FEAListener listener;
	MenuInflater menuInflater;

	public FaceEditActionMode(MenuInflater mi, TrollObject obj, FEAListener l) {
		selectedObj = obj;
		listener = l;
		menuInflater = mi;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		menuInflater.inflate(R.menu.face_edit_menu, menu);
		MenuItem i = menu.findItem(R.id.menu_mirror);
		
		i.setOnMenuItemClickListener(new OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				selectedObj.mirror = !selectedObj.mirror;
								
				if (listener != null) {
					listener.refresh();
				}
				// Finishing leads to onDestroyActionMode, which calls done.
				mode.finish();
				return false;
			}
		});
		
		i = menu.findItem(R.id.menu_delete);
		
		i.setOnMenuItemClickListener(new OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The object is only deactivated; it stays in its array.
				selectedObj.active = false;
								
				if (listener != null) {
					listener.refresh();
				}

				mode.finish();
				return false;
			}
		});
		
		i = menu.findItem(R.id.menu_chage);
		i.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (listener != null) {
					listener.showFaceSelect();
				}
				// The mode stays open while a face is chosen.
				return false;
			}
		});
		
		i = menu.findItem(R.id.menu_custom);
		i.setOnMenuItemClickListener(new OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (listener != null) {
					listener.customFace();
				}

				mode.finish();
				return false;
			}
		});


		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The menu never changes after it is created.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Items are handled by the listeners set in onCreateActionMode.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (listener != null) {
			listener.done();
		}
	}

}
