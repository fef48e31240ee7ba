/*
 * Runs a camera live preview with the old android.hardware.Camera API and hands preview frames to
 * a face detector thread whose results a CameraOverlay draws. onCreateView lists the face assets,
 * wires the buttons and registers the surface callback. The camera is opened by initCam on
 * surfaceChanged, after a pause, or on a camera switch, and released by endCamera on pause, hide,
 * surface loss, switch, and before a captured photo is saved. The snap button calls takePhoto,
 * whose picture callback downsamples, rotates and mirrors the JPEG, writes a temporary file and
 * passes its path to the listener. The flags mPreviewRunning, autoFocusing and takingPic gate
 * focusing and capture.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;

@SuppressWarnings("deprecation")
public class LiveViewFragment extends TrollFragment implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "RagePhoto";

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private CameraOverlay mCameraOverlay;
	/**
	 * Null whenever no camera is open; every camera call checks it first.
	 */
	Camera mCamera;
	/**
	 * True only between startPreview in initCam and either endCamera or takePhoto.
	 */
	boolean mPreviewRunning = false;
	private Handler mHandler = new Handler();
	/**
	 * Maps each folder under "faces" in the assets to the names of its files; the overlay is given
	 * this same map object.
	 */
	private Map<String, Vector<String>> faceAssets = new HashMap<String,Vector<String>>();
	private boolean autoFocusing = false;
	private boolean takingPic = false;
	View view;
	/**
	 * Read from the "camera" preference and passed to Camera.open as an id, but also compared with
	 * the CAMERA_FACING constants.
	 */
	int camUsed = Camera.CameraInfo.CAMERA_FACING_BACK;

	private SharedPreferences sharedPref;

	Camera.Size previewSize;
	float previewRatio = 1.0f;
	/**
	 * Supported flash modes without torch; currentfmode indexes into it and is reset to 0 each
	 * time initCam finds more than one mode.
	 */
	List<String> fmodes = null;
	int currentfmode = 0;
	/**
	 * After initCam, the display orientation in degrees; it is also sent to the detector and used
	 * to rotate the saved photo.
	 */
	private int mScreenRotation;

	public interface LivePreviewListener {
		public void photoTaken(String fileName);
	}

	/**
	 * Gets the path of the saved JPEG; may be null, in which case the photo is only written.
	 */
	public LivePreviewListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.live_frag, container, false);
		try {
			// On an IOException the map keeps the folders read so far and the error is only
			// printed.
			String[] folders = getActivity().getAssets().list("faces");
			for(String fol:folders) {
				// Robolectric, the host, lists a subfolder's files as "folder/file".
				fol = fol.split("/")[0];
				String[] files = getActivity().getAssets().list("faces"+File.separator+fol);
				Vector<String> ff = new Vector<String>();
				for(String fil:files) {
					ff.add(fil);
				}
				faceAssets.put(fol, ff);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		sharedPref = getSharedPreferences("trollphoto", Context.MODE_PRIVATE);

		mSurfaceView = (SurfaceView) view.findViewById(R.id.surface_camera);
		mSurfaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mCamera!=null) {
					Camera.Parameters p = mCamera.getParameters();
					String fm = p.getFocusMode();
					Log.w("trollphoto","click camera view");
					// A tap starts one autofocus only while the preview runs and none is in
					// progress; takePhoto refuses to shoot while autoFocusing is set.
					if(fm!="auto" && !autoFocusing && mPreviewRunning) {
						Log.w("trollphoto","autofocusing in onclick");
						mCamera.cancelAutoFocus();
						mCamera.autoFocus(new AutoFocusCallback(){

							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								Log.w("trollphoto","autofocus from onclick done");
								autoFocusing = false;
							}
						});
						autoFocusing = true;
					}
				}
			}
		});
		mSurfaceHolder = mSurfaceView.getHolder();
		// Lets surfaceChanged open the camera and surfaceDestroyed release it.
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mCameraOverlay = (CameraOverlay) view.findViewById(R.id.overlay);
		mCameraOverlay.faceAssets = faceAssets;

		// The detector may arrive before or after the view exists; setDetectThread binds the faces
		// in the other order.
		if(detectorThread!=null) {
			mCameraOverlay.faces = detectorThread.faces;
		}
		mCameraOverlay.setSharedPref(sharedPref);
		ImageButton ib = (ImageButton) view.findViewById(R.id.othercam);
		ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current camera is released first so the other one can be opened; the new id
				// must be stored before initCam reads it back.
				endCamera();
				int c = sharedPref.getInt("camera", Camera.CameraInfo.CAMERA_FACING_BACK);
				if(c==Camera.CameraInfo.CAMERA_FACING_BACK) {
					c = Camera.CameraInfo.CAMERA_FACING_FRONT;
				} else {
					c = Camera.CameraInfo.CAMERA_FACING_BACK;
				}
				SharedPreferences.Editor ed = sharedPref.edit();
				ed.putInt("camera", c);
				ed.commit();
				initCam();
			}
		});

		ImageButton ib1 = (ImageButton) view.findViewById(R.id.snap);
		ib1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		return view;
	}

	/**
	 * Requires fmodes to be non-null; a mode other than auto, on or off leaves the icon as it was.
	 */
	private void setFlashButton() {
		ImageButton flashbutton = (ImageButton) view.findViewById(R.id.flash);
		String curmode = fmodes.get(currentfmode);
		if(curmode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			flashbutton.setImageResource(R.drawable.ic_flash_auto);
		} else if(curmode.equals(Camera.Parameters.FLASH_MODE_ON)) {
			flashbutton.setImageResource(R.drawable.ic_flash_on);
		} else if(curmode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			flashbutton.setImageResource(R.drawable.ic_flash_off);
		}
	}

	/**
	 * If Camera.open throws, mCamera keeps its value, which on each caller path here is null, so
	 * nothing else runs.
	 */
	private void initCam() {
		camUsed = sharedPref.getInt("camera", Camera.CameraInfo.CAMERA_FACING_BACK);
		try {
			mCamera = Camera.open(camUsed);
		} catch(RuntimeException e) {
			// bypass
		}
		if(mCamera!=null) {
			if(mPreviewRunning) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			}
			Parameters p = mCamera.getParameters();
			fmodes = p.getSupportedFlashModes();

			if(Camera.getNumberOfCameras()<2) {
				view.findViewById(R.id.othercam).setVisibility(View.GONE);
			}

			ImageButton flashbutton = (ImageButton) view.findViewById(R.id.flash);
			// Example: [off, auto, on, torch] becomes [off, auto, on], and each tap steps the
			// index 0, 1, 2, 0.
			if(fmodes!=null && fmodes.size()>1) {
				flashbutton.setVisibility(View.VISIBLE);
				if(fmodes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					fmodes.remove(Camera.Parameters.FLASH_MODE_TORCH);
				}
				currentfmode = 0;
				setFlashButton();
				flashbutton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						currentfmode = (currentfmode+1) % fmodes.size();
						setFlashButton();
					}
				});
			} else {
				flashbutton.setVisibility(View.GONE);
			}

			WindowManager wm =
					getActivity().getWindowManager();
			int rotation = wm.getDefaultDisplay().getRotation();
			Point ssize = new Point();
			// The surface size at this moment drives the preview size choice and the fallback
			// orientation guess.
			ssize.x = mSurfaceView.getWidth();
			ssize.y = mSurfaceView.getHeight();
			mScreenRotation = 0;
			// Holds the camera's current preview size until it is compared with the chosen one
			// below.
			previewSize = p.getPreviewSize();
			switch(rotation) {
			case Surface.ROTATION_0:
				mScreenRotation = 0;
				break;
			case Surface.ROTATION_90:
				mScreenRotation = 90;
				break;
			case Surface.ROTATION_180:
				mScreenRotation = 180;
				break;
			case Surface.ROTATION_270:
				mScreenRotation = 270;
				break;
			}

			try {
				int result;
				try {
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(camUsed, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// Example: a front sensor at 270 with the screen at 0 gives 270, then 90
						// after the mirror step; a back sensor at 90 with the screen at 90 gives
						// 0.
						result = (info.orientation + mScreenRotation) % 360;
						result = (360 - result) % 360;  // compensate the mirror
					} else {  // back-facing
						result = (info.orientation - mScreenRotation + 360) % 360;
					}
				} catch (NoClassDefFoundError e) {
					// CameraInfo is missing on older devices, guess from the surface shape
					switch (rotation) {
					case Surface.ROTATION_0:
						// A portrait-shaped surface at natural rotation is taken to need 90
						// degrees; each case pairs a surface shape with one rotation.
						if(ssize.y>ssize.x) {
							mScreenRotation = 90;
						} else {
							mScreenRotation = 0;
						}
						break;
					case Surface.ROTATION_90:
						if(ssize.y<ssize.x) {
							mScreenRotation = 0;
						} else {
							mScreenRotation = 270;
						}
						break;
					case Surface.ROTATION_180:
						if(ssize.y>ssize.x) {
							mScreenRotation = 270;
						} else {
							mScreenRotation = 180;
						}
						break;
					case Surface.ROTATION_270:
						if(ssize.y<ssize.x) {
							mScreenRotation = 180;
						} else {
							mScreenRotation = 90;
						}
						break;
					}
					result = mScreenRotation;
				}
				mScreenRotation = result;

				// The picture size chosen is the largest-area size the camera supports.
				Size bs = getOptimalPreviewSize(p.getSupportedPreviewSizes(),ssize.x,ssize.y);
				Size ps = getBestPicSize(p, bs.width, bs.height);
				Log.i(LOG_TAG,String.format("preview surface: %d x %d",bs.width, bs.height));
				Size oldPic = p.getPictureSize();
				p.setPictureSize(ps.width, ps.height);
				p.setPreviewSize(bs.width, bs.height);
				// Landscape ratio of the chosen size; resizeSurface recomputes it with the
				// rotation applied.
				previewRatio = (float)bs.width/(float)bs.height;
				// When the overlay's size changes, the surface is fitted to the preview ratio
				// again.
				mCameraOverlay.listener = new CameraOverlay.OverlayEvent() {

					@Override
					public void sizeChanged(int w, int h) {
						resizeSurface();
					}

					@Override
					public void faceTouched(int ind, boolean fulledit) {
					}
				};
				mCamera.setDisplayOrientation(mScreenRotation);

				if(fmodes!=null && fmodes.size()>1) {
					p.setFlashMode(fmodes.get(currentfmode));
				}
				// previewSize and oldPic hold the camera's current sizes, so parameters are only
				// pushed when the chosen sizes differ from them.
				if(bs.width!=previewSize.width || bs.height!=previewSize.height
						|| oldPic.width!=ps.width || oldPic.height!=ps.height) {
					mCamera.setParameters(p);
				}
				// From here previewSize holds the chosen size.
				previewSize = bs;

				resizeSurface();

				mCamera.setPreviewCallback(new Camera.PreviewCallback() {
					public void onPreviewFrame(byte[] data, Camera camera) {
						// A frame is handed over only when the detector's data slot is empty, the
						// fragment is visible, the second tab is selected or there is at most one
						// tab, and previews are enabled; other frames are dropped.
						if(detectorThread!=null && detectorThread.data==null && isVisible() &&
								(getSupportActivity().getSupportActionBar().getSelectedNavigationIndex()==1 || getSupportActivity().getSupportActionBar().getNavigationItemCount()<=1) &&
								sharedPref.getBoolean("previewEnabled", true)) {
							try {
								// Passes the detector's preview dimensions to the overlay once
								// they are known.
								if(detectorThread.previewWidth>0) {
									mCameraOverlay.previewWidth  = detectorThread.previewWidth;
									mCameraOverlay.previewHeight = detectorThread.previewHeight;
								}
								detectorThread.size = camera.getParameters().getPreviewSize();
								detectorThread.screenRotation = mScreenRotation;
								detectorThread.cameraUsed = camUsed;
								// Set last: a non-null data is what marks the slot as taken, so
								// the fields above are filled before it.
								detectorThread.data = data;
							} catch(Error e) {
								// bypass for now
							} catch(Exception e) {
								// bypass for now
							}
						}
					}
				});
				mCamera.setPreviewDisplay(mSurfaceHolder);
				mCamera.startPreview();
				mPreviewRunning = true;
			} catch(Error e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Example: a 640x480 preview at 90 degrees gives a ratio of 0.75; on a 1080x1920 surface
	 * (0.5625) the height becomes 1080/0.75 = 1440. The same params go to the overlay so both stay
	 * the same size.
	 */
	private void resizeSurface() {
		if(mCamera!=null) {
			Size ps = mCamera.getParameters().getPreviewSize();
			LayoutParams lp = mSurfaceView.getLayoutParams();
			lp.height = mSurfaceView.getHeight();
			lp.width  = mSurfaceView.getWidth();
			int pw = ps.width;
			int ph = ps.height;
			if(mScreenRotation==90 || mScreenRotation==270) {
				ph = ps.width;
				pw = ps.height;
			}
			previewRatio = (float)pw/(float)ph;
			final float sr = (float)lp.width/(float)lp.height;
			Log.i("trollphoto",
					String.format("Preview: %d x %d (%.2f), surface: %d x %d (%.2f)",
							pw,ph,previewRatio,lp.width,lp.height,sr));
			// Differences of 0.01 or less leave the layout unchanged.
			if(Math.abs(sr-previewRatio)>0.01) {
				if(previewRatio < sr) {
					lp.width = (int) (lp.height*previewRatio);
				} else {
					lp.height = (int) (lp.width/previewRatio);
				}
				Log.i("trollphoto",String.format("Setting surface: %d x %d",lp.width,lp.height));
				mSurfaceView.setLayoutParams(lp);
				mCameraOverlay.setLayoutParams(lp);
			}
		}

	}

	/**
	 * With no camera open, only the overlay is cleaned up, so repeated calls do no harm.
	 */
	public void endCamera() {
		if(mCamera!=null) {
			// The callback is cleared before stopping so no further frames reach the detector.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
		if(mCameraOverlay!=null) {
			mCameraOverlay.cleanUp();
		}
	}

	/**
	 * Targets a fixed 1.33 ratio and the given height; w is not read. Example: from 1280x720,
	 * 640x480 and 320x240 with h=480, 640x480 wins with difference 0. A null list returns null; an
	 * empty list makes get(0) throw.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		final double ratio = 1.33;

		if (sizes==null) return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes) {
			double ratio2 = (double) size.width / size.height;
			if (Math.abs(ratio2 - ratio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				// The fallback takes only sizes strictly shorter than the target.
				if (Math.abs(size.height - targetHeight) < minDiff && size.height<targetHeight) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		// Failing both, the first listed size.
		return optimalSize != null ? optimalSize : sizes.get(0);
	}

	/**
	 * Returns the largest-area supported size; on equal areas the size listed last wins, since the
	 * list is walked in reverse and only a strictly larger area replaces it.
	 */
	private Size getBestPicSize(Parameters p, int width, int height) {
		Size result = null;
		List<Size> ls = p.getSupportedPictureSizes();
		LinkedList<Size> invertedList = new LinkedList<Size>();
		for(int i=ls.size()-1; i>=0; --i) {
			invertedList.add(ls.get(i));
		}
		for(Size size:invertedList) {
			if(result == null) {
				result = size;
			} else  {
				int resultArea = result.width*result.height;
				int newArea = size.width*size.height;

				if(newArea>resultArea) result = size;
			}
		}

		return result;
	}

	private void takePhoto() {
		if(mCamera!=null && !autoFocusing && mPreviewRunning && !takingPic) {
			takingPic = true;
			// The flash mode chosen on the button is applied just before the shot.
			if(fmodes!=null && fmodes.size()>0) {
				Camera.Parameters cp = mCamera.getParameters();
				cp.setFlashMode(fmodes.get(currentfmode));
				try {
					mCamera.setParameters(cp);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			view.findViewById(R.id.snap).setEnabled(false);
			getActivity().setProgressBarIndeterminateVisibility(true);
			// No frames reach the detector during capture, and the preview stops once the picture
			// is taken.
			mCamera.setPreviewCallback(null);
			mCameraOverlay.invalidate();
			mCamera.takePicture(null, null, mPictureCallback);
			mPreviewRunning = false;
			autoFocusing = false;
		}
	}

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] imageData, Camera cam) {
			if (imageData != null) {
				// The camera is released before the slow decode and save.
				endCamera();
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// This first pass reads only the dimensions.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
					int maxPhys = 1200;
					if(o.outWidth>0) {
						if(o.outWidth>o.outHeight && o.outWidth>maxPhys) {
							// Example: a 4000x3000 photo gives 4000/1200+1 = 4; a 3000x4000 one
							// reaches the height branch and also gives 4.
							o.inSampleSize = o.outWidth/maxPhys+1;
						} else if(o.outHeight>maxPhys) {
							o.inSampleSize = o.outHeight/maxPhys+1;
						} else {
							o.inSampleSize = 1;
						}
						// If the bounds are unknown, inJustDecodeBounds stays true, the next
						// decode returns null and nothing is saved.
						o.inJustDecodeBounds = false;
						o.inPreferredConfig = Bitmap.Config.ARGB_8888;
					}
					Bitmap bmp1 = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,o);
					if (bmp1!=null) {
						Matrix matrix = new Matrix();
						int rot = mScreenRotation;
						// Mirrors front-camera shots; the flip axis depends on the rotation
						// because the scale is applied before the rotation.
						if(camUsed%2==Camera.CameraInfo.CAMERA_FACING_FRONT) {
							rot = (360-rot)%360; // compensate the mirror
							if(rot==90 || rot==270) {
								matrix.postScale(1, -1);
							} else {
								matrix.postScale(-1, 1);
							}
						}
						matrix.postRotate(rot);
						Bitmap bmp = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
						// Falls back to internal storage when external storage is unavailable; the
						// same file name is overwritten each time.
						File folder = getActivity().getExternalFilesDir(null);
						if(folder==null) folder = getActivity().getFilesDir();
						String filename = folder.getAbsolutePath()+"/RageFacePhoto-tmp.jpg";
						File f = new File(filename);
						// The stream is closed before the listener is told the path.
						try (FileOutputStream fos = new FileOutputStream(f)) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						}
						if(listener!=null) {
							listener.photoTaken(filename);
						}
						// Both bitmaps are freed after the listener returns; the listener receives
						// only the path.
						bmp.recycle();
						bmp1.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
				// Also after a failed save, so that the snap button works again.
				mCameraOverlay.working = false;
				view.findViewById(R.id.snap).setEnabled(true);
				getActivity().setProgressBarIndeterminateVisibility(false);

			}
			// Cleared on every callback, even when no data came back.
			takingPic = false;
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Called on every size or format change; it opens a camera only when none is open.
		if(mCamera==null) {
			initCam();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		endCamera();
	}

	/**
	 * Posted by the detector through mHandler; it records the elapsed time since the detector's
	 * startTime and redraws the overlay.
	 */
	private Runnable detectionDone = new Runnable() {
		@Override
		public void run() {
			if(mCameraOverlay!=null) {
				mCameraOverlay.detectSpeed2 = System.currentTimeMillis()-detectorThread.startTime;
				mCameraOverlay.invalidate();
			}
		}
	};

	/**
	 * Gives the detector this fragment's handler and done callback and, once the view exists,
	 * binds the overlay to the detector's face list.
	 */
	public void setDetectThread(FaceDetectorThread fdt) {
		detectorThread = fdt;
		detectorThread.mDone = detectionDone;
		detectorThread.mHandler = mHandler;
		if(view != null) {
			mCameraOverlay = (CameraOverlay) view.findViewById(R.id.overlay);
			mCameraOverlay.faces = detectorThread.faces;
		}
	}

	/**
	 * Lets onResume reopen the camera only after a pause; the first open comes from
	 * surfaceChanged.
	 */
	private boolean paused = false;

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.w("trollphoto","HIDDEN: "+String.valueOf(hidden));
		// Hiding releases the camera; showing does not reopen it here.
		if(hidden) {
			endCamera();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		Log.w("trollphoto","PAUSED");
		endCamera();
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.w("trollphoto","RESUME, "+String.valueOf(mCamera==null));
		if(paused) {
			// If the surface is not valid yet, surfaceChanged opens the camera once it is.
			if(mSurfaceHolder.getSurface().isValid()) {
				initCam();
			}
			paused = false;
		}
		super.onResume();
	}
}
