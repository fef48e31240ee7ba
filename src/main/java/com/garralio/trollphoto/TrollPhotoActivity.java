/*
 * Builds the main screen and routes its menu to whichever pager adapter is current. onCreate gives
 * a face detector thread ten object slots and the face files found under the faces assets, starts
 * it, and then sets up either three action bar tabs or, in classic mode, one module at a time
 * through showModule. Every adapter gets that same thread. Taps on editor objects come back
 * through the adapters' listeners to faceTouched. Editing state moves through the adapter: into
 * the instance bundle on save, into preferences on pause, and between classic modules through
 * editorState.
 */
package com.garralio.trollphoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garralio.trollphoto.TrollEditor.TrollFace;
import com.garralio.trollphoto.TrollEditor.TrollObject;
import com.garralio.trollphoto.TrollEditor.TrollText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

/**
 * Launcher: the editor, live view and gallery in tabs, or in the classic layout behind a menu of
 * three buttons, all sharing one face detector thread.
 */
public class TrollPhotoActivity extends Activity {

	/**
	 * onPrepareOptionsMenu loops from MENU_ADD_FACE to MENU_SAVE, so the editor actions must keep
	 * consecutive ids, from 2 to 5.
	 */
	private static final int MENU_OPEN = 1, MENU_ADD_FACE = 2, MENU_ADD_TEXT = 3, MENU_ROTATE = 4,
			MENU_SAVE = 5, MENU_WEB_GALLERY = 6, MENU_OTHER_APPS = 7, MENU_CLASSIC = 8;

	/**
	 * One thread per activity instance, handed to every fragment adapter; package-private so the
	 * tests can reach it and its faces.
	 */
	FaceDetectorThread detectorThread;
	/**
	 * The current adapter, either the TabsAdapter or the latest ClassicAdapter; every menu action,
	 * the editor refresh and state saving go through it, so it must be set before any menu call or
	 * lifecycle save.
	 */
	TrollAdapter adapter;
	private CustomSwipeViewPager pager;
	/**
	 * Read once in onCreate; the menu toggle changes the preference and restarts the activity
	 * rather than switching layouts in place.
	 */
	private boolean classic;
	/**
	 * The last non-empty state taken from an outgoing adapter in classic mode, reloaded into
	 * modules that open without a new picture.
	 */
	private Bundle editorState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		pager = (CustomSwipeViewPager) findViewById(R.id.pager);

		detectorThread = new FaceDetectorThread(this);
		// Ten slots shared by detected faces, added faces and texts; the tests fill all ten, after
		// which an added text toasts cantaddmore.
		detectorThread.faces = new TrollObject[10];
		detectorThread.faceAssets = new HashMap<String, Vector<String>>();
		// Maps each subfolder of the faces assets to its file names; if listing fails, the map
		// keeps whatever folders were read before the failure and the thread still starts.
		try {
			for (String folder : getAssets().list("faces")) {
				// Robolectric, the host, lists a subfolder's files as "folder/file".
				folder = folder.split("/")[0];
				Vector<String> files = new Vector<String>();
				for (String file : getAssets().list("faces" + File.separator + folder))
					files.add(file);
				detectorThread.faceAssets.put(folder, files);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Started only after faces and faceAssets are set.
		detectorThread.start();

		// A picture sent to the app opens on the first creation; a recreation restores the editing.
		Uri sent = null;
		// On a recreation an empty intent stands in, so its action is null and neither branch
		// below matches.
		Intent in = savedInstanceState == null ? getIntent() : new Intent();
		if (Intent.ACTION_SEND.equals(in.getAction()))
			sent = (Uri) in.getParcelableExtra(Intent.EXTRA_STREAM);
		else if (Intent.ACTION_VIEW.equals(in.getAction()))
			sent = in.getData();

		// Default shared preferences hold classic and lasttab, while the TabsAdapter gets the
		// private "trollphoto" preferences.
		classic = getDefaultSharedPreferences().getBoolean("classic", false);
		if (classic) {
			// In classic mode a sent picture skips the three-button menu and opens straight in the
			// editor module.
			showModule(sent != null ? TrollEditFragment.class : ClassicFragment.class, sent);
		} else {
			ActionBar bar = getSupportActionBar();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			TabsAdapter tabs = new TabsAdapter(this, pager, getSharedPreferences("trollphoto", MODE_PRIVATE));
			tabs.addTab(bar.newTab().setText(R.string.editor), TrollEditFragment.class, 0, detectorThread);
			tabs.addTab(bar.newTab().setText(R.string.live), LiveViewFragment.class, 1, detectorThread);
			tabs.addTab(bar.newTab().setText(R.string.gallery), GalleryFragment.class, 2, detectorThread);
			// fileOpened invalidates the menu, so onPrepareOptionsMenu runs again and shows the
			// editor actions once a picture is loaded.
			tabs.listener = new TabsAdapter.TabsEvent() {
				public void faceTouched(TrollObject tobj) {
					TrollPhotoActivity.this.faceTouched(tobj);
				}

				public void fileOpened() {
					supportInvalidateOptionsMenu();
				}

				public void pageSelected(int pos) {
				}
			};
			// Handed to the adapter, which opens it in the editor.
			tabs.uriToOpen = sent;
			adapter = tabs;
			// A picture sent to the app opens in the editor, whatever tab was last used.
			bar.setSelectedNavigationItem(sent != null ? 0 : getDefaultSharedPreferences().getInt("lasttab", 0));
		}

		// Runs after either branch has set the adapter, so restored editing replaces the fresh
		// pages; savedInstanceState is non-null only on a recreation, and then sent is null.
		if (savedInstanceState != null)
			adapter.loadAdapterState(savedInstanceState);
	}

	/**
	 * Classic layout: shows the module cls alone in the pager, carrying the editor's objects over.
	 */
	void showModule(Class<?> cls, Uri uri) {
		// The outgoing adapter's state is taken before the new adapter replaces it. An empty
		// bundle, as on the first call where adapter is null, leaves the earlier editorState in
		// place rather than clearing it.
		Bundle state = new Bundle();
		if (adapter != null)
			adapter.saveAdapterState(state);
		if (!state.isEmpty())
			editorState = state;
		// Each call builds a new adapter for the single module cls, sharing the same detector
		// thread.
		ClassicAdapter ca = new ClassicAdapter(getSupportFragmentManager(), this, cls, detectorThread);
		ca.uriToOpen = uri;
		ca.cllistener = new ClassicAdapter.ClassicListener() {
			// Fired with the captured file, which then opens in the editor module.
			public void photoTaken(final String fileName) {
				// Posted, so the live module finishes its picture callback before it is replaced.
				pager.post(new Runnable() {
					public void run() {
						showModule(TrollEditFragment.class, Uri.fromFile(new File(fileName)));
					}
				});
			}

			public void faceTouched(TrollObject f) {
				TrollPhotoActivity.this.faceTouched(f);
			}

			public void fileOpened() {
				supportInvalidateOptionsMenu();
			}

			// A button in the classic menu asks for a module; it opens without a picture, so the
			// kept editing is reloaded.
			public void requestModule(Class<?> mClass) {
				showModule(mClass, null);
			}
		};
		// Set before setAdapter, so menu calls made while the pages are built reach the new
		// adapter.
		adapter = ca;
		pager.setAdapter(ca);
		// A new picture replaces the earlier editing.
		if (uri == null && editorState != null)
			ca.loadAdapterState(editorState);
	}

	/**
	 * Texts get an edit dialog and faces get an action mode; any other object type is ignored.
	 */
	void faceTouched(final TrollObject obj) {
		if (obj instanceof TrollText) {
			final TrollText tt = (TrollText) obj;
			final EditText input = new EditText(this);
			input.setText(tt.text);
			new AlertDialog.Builder(this).setTitle(R.string.edit_text).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tt.text = input.getText().toString();
							// Cleared so the next draw rebuilds the text's picture from the new
							// string; the tests see bmp null until the editor is drawn again.
							tt.bmp = null;
							adapter.invalidateEditor();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		} else if (obj instanceof TrollFace) {
			// The listener's refresh and done both redraw the editor; customFace lets the adapter
			// pick a picture; showFaceSelect opens the list of face assets.
			startSupportActionMode(new FaceEditActionMode(getMenuInflater(), obj,
					new FaceEditActionMode.FEAListener() {
						public void refresh() {
							adapter.invalidateEditor();
						}

						public void done() {
							adapter.invalidateEditor();
						}

						public void customFace() {
							adapter.customFace();
						}

						public void showFaceSelect() {
							chooseFace((TrollFace) obj);
						}
					}));
		}
	}

	/**
	 * Flattens faceAssets into two parallel lists, so the index of the clicked row picks the same
	 * folder and file pair. The order follows the HashMap's iteration.
	 */
	private void chooseFace(final TrollFace face) {
		final List<String[]> choices = new ArrayList<String[]>();
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Vector<String>> e : detectorThread.faceAssets.entrySet())
			for (String file : e.getValue()) {
				choices.add(new String[] { e.getKey(), file });
				// Shown as folder/file; the tests compare the chosen row with face.folder, the
				// separator and face.filename.
				names.add(e.getKey() + File.separator + file);
			}
		new AlertDialog.Builder(this).setTitle(R.string.choose_face)
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] c = choices.get(which);
						// The picture is generated before folder and filename are updated to the
						// new choice.
						face.generateBmp(detectorThread.faceAssets, TrollPhotoActivity.this, c[0], c[1]);
						face.folder = c[0];
						face.filename = c[1];
						adapter.invalidateEditor();
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_OPEN, 0, R.string.menu_open);
		menu.add(0, MENU_ADD_FACE, 0, R.string.menu_add_face);
		menu.add(0, MENU_ADD_TEXT, 0, R.string.menu_add_text);
		menu.add(0, MENU_ROTATE, 0, R.string.menu_rotate);
		menu.add(0, MENU_SAVE, 0, R.string.menu_save);
		menu.add(0, MENU_WEB_GALLERY, 0, R.string.menu_web_gallery);
		menu.add(0, MENU_OTHER_APPS, 0, R.string.menu_other_apps);
		menu.add(0, MENU_CLASSIC, 0, R.string.menu_classic);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Editor actions read the editor's picture, so they wait until one is open.
		for (int id = MENU_ADD_FACE; id <= MENU_SAVE; id++)
			menu.findItem(id).setVisible(adapter.fileOpen);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPEN:
			adapter.openImageIntent();
			return true;
		case MENU_ADD_FACE:
			adapter.addFace();
			return true;
		case MENU_ADD_TEXT:
			adapter.addText();
			return true;
		case MENU_ROTATE:
			adapter.rotatePic();
			return true;
		case MENU_SAVE:
			// An empty path means the save failed.
			String path = adapter.saveTemp();
			if (path.length() > 0)
				Toast.makeText(this, getString(R.string.saved_to, path), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, R.string.error_saving, Toast.LENGTH_LONG).show();
			return true;
		case MENU_WEB_GALLERY:
			startActivity(new Intent(this, GalleryActivity.class));
			return true;
		case MENU_OTHER_APPS:
			startActivity(new Intent(this, OtherAppsActivity.class));
			return true;
		case MENU_CLASSIC:
			// A new start, not a recreation: the pager's saved pages belong to the other layout.
			getDefaultSharedPreferences().edit().putBoolean("classic", !classic).commit();
			finish();
			startActivity(new Intent(this, TrollPhotoActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// In classic mode, Back from any module returns to the three-button menu; only from the
		// menu itself does it leave the activity.
		if (classic && ((ClassicAdapter) adapter).mClass != ClassicFragment.class)
			showModule(ClassicFragment.class, null);
		else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreation restore the editing through loadAdapterState in onCreate.
		adapter.saveAdapterState(outState);
	}

	@Override
	protected void onPause() {
		// Keeps the editing in shared preferences, which a fresh start without a bundle restores;
		// the tests' restart after pause, stop and destroy relies on it.
		adapter.saveStateSharedPref();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the thread's run flag; every onCreate makes and starts a new thread.
		detectorThread.run = false;
		super.onDestroy();
	}
}
