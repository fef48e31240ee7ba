/*
 * Hosts a photo editor view on which face pictures and text objects sit over a loaded photo, and
 * keeps those objects across restarts. A picture arrives either through an image chooser (gallery
 * or a camera app), whose result is handled in onActivityResult, or through a Uri set before the
 * view exists. loadUri scales the picture, hands it to the editor and, when asked, copies the
 * faces the detector finds into the editor's own object array. saveState and loadState write and
 * read one flat key scheme, face_N plus a suffix per field, in a Bundle or in SharedPreferences,
 * so either form restores the same way. The editor, its object array and the detector are shared
 * state: most methods need onCreateView to have run, and detection needs a detector set through
 * setDetector.
 */
package com.garralio.trollphoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Toast;

import com.garralio.trollphoto.TrollEditor.TrollFace;
import com.garralio.trollphoto.TrollEditor.TrollObject;
import com.garralio.trollphoto.TrollEditor.TrollText;

public class TrollEditFragment extends TrollFragment{
	/**
	 * Request codes given to the chooser; onActivityResult handles only these two, loading a new
	 * photo for the first and a new picture for the last selected object for the second.
	 */
	public static final int PIC_REQUEST_CODE = 1;
	public static final int FACE_REQUEST_CODE = 2;
	/**
	 * When set before the view is created, onCreateView loads this Uri with face detection instead
	 * of asking the listener to restore preferences.
	 */
	public Uri toLoadUri;
	public EditorListener listener;
	
	/**
	 * Root of the inflated layout; loads use it to hide the loadImage and loadText placeholders
	 * once a picture is shown.
	 */
	View view;
	private TrollEditor mEditor;

	private String selectedImagePath = "";
	/**
	 * Camera output file named by the latest openImageIntent; onActivityResult falls back to it
	 * when the camera returns no Uri. Every call uses the same path in the app's files directory,
	 * so a new shot overwrites the last one.
	 */
	File cameraOutputFile = null;
	
	/**
	 * Callbacks to the host: fileOpened after each successful load with the Uri as text,
	 * faceTouched with the editor's object for a touched index, readyToLoadSharedPref when the
	 * view is built with no Uri to load.
	 */
	public interface EditorListener{
		public void fileOpened(String uri);
		public void faceTouched(TrollObject o);
		public void readyToLoadSharedPref();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.edit_frag, container, false);
        
        // The editor asks for a picture by opening the chooser with the photo request code, and
        // reports touches by index, which is turned into the object itself before it reaches the
        // host.
        mEditor = (TrollEditor)view.findViewById(R.id.editor);
        mEditor.listener = new TrollEditor.EditorEventListener() {
        	@Override
        	public void needBitmap(){
        		openImageIntent(TrollEditFragment.PIC_REQUEST_CODE);
        	}
        	
        	@Override
        	public void faceTouched(int faceInd){
        		if(listener!=null)
        			listener.faceTouched(mEditor.faces[faceInd]);        	
        	}			
		};
		
		// The editor shares the detector's face assets, but keeps its objects in an array of its
		// own: live detection writes into the detector's.
		if(detectorThread != null){
			mEditor.faces = new TrollObject[detectorThread.faces.length];
			mEditor.faceAssets = detectorThread.faceAssets;
		}
		
		// loadState writes restored objects into the editor's array by index, so that array must
		// exist and hold at least as many slots as the saved count.
		if(savedInstanceState != null)
			if(mEditor.faces != null)
				loadState(savedInstanceState);
		
		// A pending Uri wins: it is loaded with detection, which replaces any objects just
		// restored from the Bundle with a new array.
		if(toLoadUri != null)
			loadUri(toLoadUri, true);
		else
			if(listener != null)
				listener.readyToLoadSharedPref();

		return view;
	}
	
	/**
	 * Rebuilds the editor's objects from the keys saveState(Bundle) wrote, then reloads the photo
	 * without detection so those objects are kept. Does nothing without a Bundle, an editor or an
	 * object array.
	 */
	public void loadState(Bundle icicle) {
		if(icicle == null || mEditor == null || mEditor.faces == null)
			return;
		int cnt = icicle.getInt("faceCount", 0);
		if (cnt > 0) {
			
			// Saved slots are packed from 0 to faceCount-1, so saved slot i becomes slot i of the
			// editor's array; slots past the count keep what they held.
			for(int i = 0; i < cnt; i++){
				String tag = String.format("face_%d", i);
				
				String tmp = icicle.getString(tag + "txt");
				TrollObject obj = null;
				// A "txt", even an empty one, marks a TrollText. Anything else comes back as a
				// TrollFace.
				if(tmp != null){
					obj = new TrollText();
					TrollText tt = (TrollText)obj;
					tt.text = icicle.getString(tag + "txt");					
					tt.color = icicle.getInt(tag + "col");
					tt.size = icicle.getInt(tag + "siz");
				}else{
					obj = new TrollFace();
					TrollFace f = (TrollFace)obj;
					
					// A face with an asset folder and file name gets its picture from the app's
					// faces assets; otherwise a custom Uri, when present, is decoded by
					// faceFromUri. A failed asset read is only logged and the face is still added.
					String custf = icicle.getString(tag + "c");
					if (custf != null)
						f.customFile = Uri.parse(custf);						
					f.filename = icicle.getString(tag + "fi");
					f.folder = icicle.getString(tag + "fo");
					
					if (!f.folder.equals("") && !f.filename.equals(""))
						try {
							InputStream is = getActivity().getAssets().open("faces" + File.separator + f.folder + File.separator + f.filename);
							Bitmap bmp = BitmapFactory.decodeStream(is);
							is.close();
							if (bmp != null)
								f.bmp = bmp;
						} catch (IOException e) {
							e.printStackTrace();
						}else if (f.customFile != null){
							faceFromUri(getActivity().getContentResolver(), f, f.customFile);
						}
				}
				
				// Position, scale, rotation, mirror and active flags are shared by faces and texts
				// and are read for every slot; rotation, mirror and active default to 0 and false
				// when absent.
				obj.center.x = icicle.getInt(tag + "x");
				obj.center.y = icicle.getInt(tag + "y");
				obj.scale = icicle.getFloat(tag + "s");
				obj.rotation = icicle.getFloat(tag + "rot", 0);
				obj.mirror = icicle.getBoolean(tag + "m", false);
				obj.active = icicle.getBoolean(tag + "d", false);

				mEditor.faces[i] = obj;
			}
		}

		mEditor.inputRotation = icicle.getInt("inputRotation", 0);
		// A missing or empty uri means no photo was loaded, so the placeholders stay visible.
		String tmp = icicle.getString("edituri");
		if(tmp != null && !tmp.equals("")){
			loadUri(Uri.parse(tmp), false);
			mEditor.setVisibility(View.VISIBLE);
			view.findViewById(R.id.loadImage).setVisibility(View.GONE);
			view.findViewById(R.id.loadText).setVisibility(View.GONE);			
		}
		mEditor.invalidate();
	}
	
	/**
	 * Same restore as the Bundle version, reading the keys saveState(SharedPreferences) wrote,
	 * with defaults for missing ones. Any exception, such as from an asset read or a missing
	 * editor, is caught and logged, so a failure can leave only the earlier slots restored.
	 */
	public void loadState(SharedPreferences sharedPref) {
		try{
			int cnt = sharedPref.getInt("faceCount", 0);
			if (cnt > 0) {
				
				for(int i = 0; i < cnt; i++){
					String tag = String.format("face_%d", i);
					
					// A null default keeps a missing txt key apart from an empty text, which still
					// marks the slot as a text.
					String tmp = sharedPref.getString(tag + "txt", null);
					TrollObject obj = null;
					if(tmp != null){
						obj = new TrollText();
						TrollText tt = (TrollText)obj;
						tt.text = sharedPref.getString(tag + "txt", "");					
						tt.color = sharedPref.getInt(tag + "col", 0);
						tt.size = sharedPref.getInt(tag + "siz", 0);
					}else{
						obj = new TrollFace();
						TrollFace f = (TrollFace)obj;
						
						String custf = sharedPref.getString(tag + "c", "");
						if (custf != null)
							f.customFile = Uri.parse(custf);						
						f.filename = sharedPref.getString(tag + "fi", "");
						f.folder = sharedPref.getString(tag + "fo", "");
						
						if (!f.folder.equals("") && !f.filename.equals("")){
							InputStream is = getActivity().getAssets().open("faces" + File.separator + f.folder + File.separator + f.filename);
							Bitmap bmp = BitmapFactory.decodeStream(is);
							is.close();
							if (bmp != null)
								f.bmp = bmp;
						}
						else if (f.customFile != null){
							faceFromUri(getActivity().getContentResolver(), f, f.customFile);
						}
					}
					
					obj.center.x = sharedPref.getInt(tag + "x", 0);
					obj.center.y = sharedPref.getInt(tag + "y", 0);
					obj.scale = sharedPref.getFloat(tag + "s", 0);
					obj.rotation = sharedPref.getFloat(tag + "rot", 0);
					obj.mirror = sharedPref.getBoolean(tag + "m", false);
					obj.active = sharedPref.getBoolean(tag + "d", false);
	
					mEditor.faces[i] = obj;
				}
			}
	
			mEditor.inputRotation = sharedPref.getInt("inputRotation", 0);
			// Loading without detection keeps the restored objects; loadUri also sets myUri, so
			// the next save writes the same uri back.
			String tmp = sharedPref.getString("edituri", "");
			if(tmp != null && !tmp.equals("")){
				loadUri(Uri.parse(tmp), false);
				mEditor.setVisibility(View.VISIBLE);
				view.findViewById(R.id.loadImage).setVisibility(View.GONE);
				view.findViewById(R.id.loadText).setVisibility(View.GONE);			
			}
			if(mEditor != null)
				mEditor.invalidate();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only an object of exactly TrollFace class is changed. Others, and subclasses, are ignored.
	 * Returns whether the face got the picture; on failure it keeps its old one.
	 */
	public static boolean faceFromUri(ContentResolver cont,
			TrollObject face, Uri uri) {
		if(face != null && face.getClass() == TrollFace.class){
			// Every Exception and Error is swallowed, so a failed decode only shows up as false.
			try{
				try{	
						InputStream input = cont.openInputStream(uri);
						BitmapFactory.Options bounds = new BitmapFactory.Options();
						bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bounds.inJustDecodeBounds = true;
						
                		BitmapFactory.decodeStream(input, null, bounds);                		
                		input.close();
                		// The sample size aims at a longest side of about 256 pixels: for 1000x600
                		// the width wins and 1000/256+1 = 4; for 600x1000 the height gives the
                		// same 4; a 200x200 picture leaves it unset and decodes at full size.
                		if(bounds.outWidth > 0){
                			if(bounds.outWidth > bounds.outHeight && bounds.outWidth > 256)
                				bounds.inSampleSize = bounds.outWidth / 256 + 1;
                			else
                				if(bounds.outHeight > 256)
                					bounds.inSampleSize = bounds.outHeight / 256 + 1;
                				
	                		// Reset only when a size was read. If it was not, the second decode
	                		// still returns no pixels and the face keeps its old bitmap.
	                		bounds.inJustDecodeBounds = false;
	                		bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
                		}
	                	// The first stream was consumed by the bounds pass, so a second one is
	                	// opened for the pixel decode.
	                	input = cont.openInputStream(uri);
	                	Bitmap bmp = BitmapFactory.decodeStream(input, null, bounds);
	                	input.close();
	                	if (bmp == null)
	                		return false;
	                	// The old bitmap is recycled only once the new one is decoded.
	                	if (face.bmp != null && !face.bmp.isRecycled())
	                		face.bmp.recycle();
	                	face.bmp = bmp;

	                	// Clearing folder and file name sends later saves and restores down the
	                	// custom Uri branch instead of the asset one.
	                	TrollFace tf = (TrollFace)face;
						tf.folder = "";
						tf.filename = "";
						tf.customFile = uri;
						return true;
				}
				catch(Error err) {}
			}
			catch (Exception e) {
			} 
		}
		return false;
	}


	/**
	 * Writes the editor's photo Uri, input rotation and objects under the keys loadState(Bundle)
	 * reads; with no editor nothing is written.
	 */
	@Override
	public void saveState(Bundle outState) {
		if(mEditor == null)
			return;
		
		if(mEditor.myUri != null)
			outState.putString("edituri", mEditor.myUri.toString());
		outState.putInt("inputRotation", mEditor.inputRotation);
		
		// Only non-null, active objects are written, packed into consecutive slots: with [A
		// active, null, B inactive, C active], A goes to face_0, C to face_1, and faceCount is 2.
		// An object whose class is neither exactly TrollFace nor TrollText gets only the shared
		// keys and comes back as a face.
		int cnt = 0;
		if(mEditor.faces != null){
			for (int i = 0; i < mEditor.faces.length; i++) {
				TrollObject f = mEditor.faces[i];
				if (f == null || !f.active)
					continue;
				
				String tag = String.format("face_%d", cnt++);

				outState.putInt(tag + "x", f.center.x);
				outState.putInt(tag + "y", f.center.y);
				outState.putFloat(tag + "s", f.scale);
				outState.putFloat(tag + "rot", f.rotation);
				outState.putBoolean(tag + "m", f.mirror);
				outState.putBoolean(tag + "d", f.active);

				if(f.getClass() == TrollFace.class){
					TrollFace tf = (TrollFace)f;
					
					if (tf.customFile != null)
						outState.putString(tag + "c", tf.customFile.toString());
	
					outState.putString(tag + "fo", tf.folder);
					outState.putString(tag + "fi", tf.filename);
				}else if(f.getClass() == TrollText.class){
					TrollText tt = (TrollText)f;
					outState.putString(tag + "txt", tt.text);
					outState.putInt(tag + "col", tt.color);
					outState.putInt(tag + "siz", tt.size);					
				}
			}

			// faceCount is written in both branches, 0 when there is no array, and it bounds how
			// many slots a restore reads.
			outState.putInt("faceCount", cnt);
		}else
			outState.putInt("faceCount", 0);
	}
	
	/**
	 * Mirrors saveState(Bundle) into preferences. Keys from earlier saves are not cleared, so
	 * slots past the new count may remain, but faceCount bounds what loadState reads. Nothing is
	 * written without preferences or an editor.
	 */
	public void saveState(SharedPreferences sharedPref) {
		if(sharedPref == null)
			return;
		
		SharedPreferences.Editor ed = sharedPref.edit();
		if(mEditor == null)
			return;
		
		if(mEditor.myUri != null)
			ed.putString("edituri", mEditor.myUri.toString());
		ed.putInt("inputRotation", mEditor.inputRotation);
		
		int cnt = 0;
		if(mEditor.faces != null){
			for (int i = 0; i < mEditor.faces.length; i++) {
				TrollObject f = mEditor.faces[i];
				if (f == null || !f.active)
					continue;
				
				String tag = String.format("face_%d", cnt++);

				ed.putInt(tag + "x", f.center.x);
				ed.putInt(tag + "y", f.center.y);
				ed.putFloat(tag + "s", f.scale);
				ed.putFloat(tag + "rot", f.rotation);
				ed.putBoolean(tag + "m", f.mirror);
				ed.putBoolean(tag + "d", f.active);

				if(f.getClass() == TrollFace.class){
					TrollFace tf = (TrollFace)f;
					
					if (tf.customFile != null)
						ed.putString(tag + "c", tf.customFile.toString());
	
					ed.putString(tag + "fo", tf.folder);
					ed.putString(tag + "fi", tf.filename);
					// A text saved earlier in this slot would bring the face back as a text.
					ed.remove(tag + "txt");
				}else if(f.getClass() == TrollText.class){
					TrollText tt = (TrollText)f;
					ed.putString(tag + "txt", tt.text);
					ed.putInt(tag + "col", tt.color);
					ed.putInt(tag + "siz", tt.size);					
				}
			}

			ed.putInt("faceCount", cnt);
		}else
			ed.putInt("faceCount", 0);
		// commit writes the batch synchronously on the calling thread.
		ed.commit();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}	
	
	/**
	 * Delegates to the editor's saveBitmap; with no editor the result is an empty string.
	 */
	public String doSave(String fname){
		if (mEditor != null)
			return mEditor.saveBitmap(fname);
		return "";
	}
	
	public void invalidateView(){
		if(mEditor != null)
			mEditor.invalidate();
	}
	
	/**
	 * Steps the rotation through 0, 90, 180, 270 and back to 0 (270+90 = 360, and 360 mod 360 =
	 * 0), then reloads the photo from its Uri with detection, so detected faces replace the
	 * current objects. Needs a photo already shown.
	 */
	public void rotatePic(){
		if(mEditor != null && mEditor.myBitmap != null){
			mEditor.inputRotation = (mEditor.inputRotation + 90) % 360;
			// The old bitmap is recycled only once the turned one has loaded.
			Bitmap old = mEditor.myBitmap;
			if(loadUri(mEditor.myUri,true))
				old.recycle();
		}
	}
	
	/**
	 * Opens the chooser with the face request code; the chosen picture goes to the editor's last
	 * selected object.
	 */
	public void customFace(){
		openImageIntent(FACE_REQUEST_CODE);
	}
	
	/**
	 * Puts a new object of the given class into the first empty or inactive slot, locking the
	 * array against other users of it. The object starts at a quarter of the photo's width and
	 * height, shifted 16 pixels per slot: in an 800x600 photo, slot 2 lands at (232, 182). Needs a
	 * loaded photo; with no free slot a toast says no more can be added.
	 */
	public void addNew(Class faceClass){
		if(mEditor == null || mEditor.faces == null)
			return;

		synchronized(mEditor.faces){
			boolean added = false;
			for (int i = 0; i < mEditor.faces.length; i++) {
				if (mEditor.faces[i] == null || !mEditor.faces[i].active) {
					try {
						mEditor.faces[i] = (TrollObject)faceClass.newInstance();
					} catch (java.lang.InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}

					if (!mEditor.faces[i].active) {
						added = true;
						mEditor.faces[i].active = true;
						mEditor.faces[i].center.x = mEditor.myBitmap.getWidth() / 4 + i * 16;
						mEditor.faces[i].center.y = mEditor.myBitmap.getHeight() / 4 + i * 16;
						mEditor.faces[i].scale = 1.0f;
						break;
					}
				}
			}

			if (added)
				mEditor.invalidate();
			else
				Toast.makeText(getActivity(), R.string.cantaddmore,
						Toast.LENGTH_SHORT).show();
		}
	}	
	
	/**
	 * An existing editor gets a fresh, empty array of the detector's length and its face assets,
	 * so any objects it held are dropped.
	 */
	public void setDetector(FaceDetectorThread fdt){
		this.detectorThread = fdt;		
		if(this.mEditor != null){
			mEditor.faces = new TrollObject[detectorThread.faces.length];
			mEditor.faceAssets = detectorThread.faceAssets;
		}
	}
	
	/**
	 * Builds a chooser over the gallery's image picker with one explicit capture intent per
	 * installed camera activity as extra choices, each told to write to cameraOutputFile; the
	 * request code comes back in onActivityResult.
	 */
	public void openImageIntent(int requestCode) {

	    // Determine Uri of camera image to save.
	    File root = getActivity().getFilesDir();
	    String fname = root.getAbsolutePath() + "/RageFacePhoto-tmp.jpg";
	    cameraOutputFile = new File(fname);
	    Uri outputFileUri = Uri.fromFile(cameraOutputFile);

	    // Camera.
	    final List<Intent> cameraIntents = new ArrayList<Intent>();
	    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    final PackageManager packageManager = getActivity().getPackageManager();
	    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	    // Each camera activity gets its own copy of the capture intent, so the component and
	    // output extra are set per app.
	    for(ResolveInfo res : listCam) {
	        final String packageName = res.activityInfo.packageName;
	        final Intent intent = new Intent(captureIntent);
	        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	        intent.setPackage(packageName);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	        cameraIntents.add(intent);
	    }

	    // Filesystem.
	    final Intent galleryIntent = new Intent();
	    galleryIntent.setType("image/*");
	    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	    // Chooser of filesystem options.
	    final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.selectsource));

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

	    startActivityForResult(chooserIntent, requestCode);
	}	
	
	/**
	 * Only successful results for the two request codes are handled; super is called in every
	 * case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean success = false;
		if (resultCode == Activity.RESULT_OK) {
			if ((requestCode == PIC_REQUEST_CODE) || (requestCode == FACE_REQUEST_CODE)) {
				// A camera app may answer with no Intent, or one with neither a Uri nor a path: its
				// picture is then in the output file that openImageIntent named.
				if ((data == null || (data.getData() == null && data.getAction() == null)) && cameraOutputFile != null)
					data = new Intent().setData(Uri.fromFile(cameraOutputFile));
				if (data != null) {
					Log.i("trollphoto", String.valueOf(data.getDataString()));
					Uri selectedImageUri = data.getData();
					
					success = true;
					if(requestCode == PIC_REQUEST_CODE){
						// The earlier objects are cleared before the load, which places the
						// detected faces.
						for(int i = 0; i < mEditor.faces.length; i++)
							mEditor.faces[i] = null;

						if(selectedImageUri == null)
							success = loadImage(data.getAction().replace("file://", ""), true);
						else
							success = loadUri(selectedImageUri, true);
					} else if(requestCode == FACE_REQUEST_CODE ){
							// For a face, the Uri comes from the data or else from parsing the
							// action string; faceFromUri leaves the object unchanged and returns
							// false on failure.
							Uri toLoad = selectedImageUri == null ? Uri.parse(data.getAction()) : selectedImageUri; 
							success = faceFromUri(getActivity().getContentResolver(), mEditor.lastSelected, toLoad);
					}
				}

				// Any failure, including no result data at all, shows the loading error toast.
				if(!success)
			    	Toast.makeText(getActivity(), R.string.error_loading, Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decodes in two passes: the bounds pass reads the size, and unreadable bounds (-1) or a null
	 * context give null. Example: a longest side of 4000 gives 4000/1200 = 3 by integer division,
	 * so the sample size is 2 and about 2000 pixels remain; sides up to 2399 give 1 and decode at
	 * full size.
	 */
	private static Bitmap loadUriInternal(Context cont, Uri uri) throws FileNotFoundException, IOException{
		Bitmap bitmap = null;
		if(cont != null){
		    ContentResolver cr = cont.getContentResolver();
		    InputStream input = cr.openInputStream(uri);
		    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		    onlyBoundsOptions.inJustDecodeBounds = true;
		    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    
		    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		    input.close();
		    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
		        return null;

		    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
		            : onlyBoundsOptions.outWidth;
		    double ratio = (originalSize > 1200) ? (originalSize / 1200) : 1.0;

		    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		    bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		    input = cont.getContentResolver().openInputStream(uri);
		    bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		    input.close();
		   
		}	
		return bitmap;
	}
	
	/**
	 * Sets the bitmap before detecting, because detection runs on the editor's bitmap under the
	 * detector's lock. Only entries of exactly TrollText or TrollFace class are copied; others
	 * stay null. myUri is set last, so it changes only on success. File, IO and null pointer
	 * exceptions return false, after which a new photo may already be set; with detection asked
	 * and no detector, the lock throws one of these.
	 */
	public boolean loadUri(Uri u, boolean detect){		
		try{			
			mEditor.setBitmap(loadUriInternal(getActivity(), u));
			mEditor.invalidate();
			
			if(detect){
				int cnt = 0;
				synchronized(detectorThread){
					cnt = detectorThread.detectFaces(mEditor.myBitmap, detectorThread.faces, 20);
					mEditor.faces = new TrollObject[detectorThread.faces.length];
					for(int i = 0; i < mEditor.faces.length; i++)
						if(detectorThread.faces[i] != null){
							if(detectorThread.faces[i].getClass() == TrollText.class)							
								mEditor.faces[i] = new TrollText((TrollText)detectorThread.faces[i]);
							else if(detectorThread.faces[i].getClass() == TrollFace.class)
								mEditor.faces[i] = new TrollFace((TrollFace)detectorThread.faces[i]);
						}					
				}
				// When detection counts no faces a toast says so, but the photo is still shown.
				if(cnt == 0)
					Toast.makeText(getActivity(), R.string.facesnotdetected, Toast.LENGTH_LONG).show();
			}
			
			mEditor.setVisibility(View.VISIBLE);
			view.findViewById(R.id.loadImage).setVisibility(View.GONE);
			view.findViewById(R.id.loadText).setVisibility(View.GONE);
			
			if(listener != null)
				listener.fileOpened(u.toString());
			
			mEditor.myUri = u;
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		
		return false;		
	}
	
	/**
	 * Wraps a file path as a file Uri and loads it like any other Uri.
	 */
	public boolean loadImage(String fname, boolean detect) {
		File f = new File(fname);
		Uri u = Uri.fromFile(f);
		return loadUri(u, detect);
	}
	
	   /**
	    * Gives the largest power of two not above the floor of the ratio: 3.0 gives 2, 5.0 gives
	    * 4, and a ratio below 1 gives 0, which becomes 1.
	    */
	   private static int getPowerOfTwoForSampleRatio(double ratio){
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k==0) return 1;
	    else return k;
	}
	
	/**
	 * Queries the media DATA column for the Uri and returns the first row's value, or null when
	 * there is no cursor or no row.
	 */
	public String getPath(Uri uri) {
    	String s = null;
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
    	if(cursor != null){
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        if(cursor.moveToFirst())
	        	s = cursor.getString(column_index);
    	}
        return s;
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
}
