/*
 * A view laid over the camera preview that draws one bitmap for each active entry of the faces
 * array, or a black screen with a centred "working" message while working is true. It maps each
 * face's centre from preview pixels to view pixels. Faces that are TrollFace instances and have no
 * bitmap get a random image from faceAssets, loaded from the assets "faces" folder. A touch down
 * maps the point back to preview pixels, picks the nearest face whose box holds it and reports its
 * index to listener.faceTouched. Drawing holds the faces array's lock.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garralio.trollphoto.TrollEditor.TrollFace;
import com.garralio.trollphoto.TrollEditor.TrollObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class CameraOverlay extends View {

	/**
	 * Recomputed on every draw as view width divided by previewWidth; onTouchEvent divides by it,
	 * so touches before the first draw use 0.5.
	 */
	public float previewScaleRatio = 0.5f;
	public TrollObject[] faces;
	public Map<String, Vector<String>> faceAssets;
	public Bitmap extraBitmap;
	public long detectSpeed = 0;
	public long detectSpeed2 = 0;
	/**
	 * While this is 0, onDraw draws no faces.
	 */
	public int previewWidth = 0;
	public int previewHeight = 0;
	private Random rand = new Random();

	public boolean working = false;

	private Point lastTouch = new Point();

	private SharedPreferences sharedPref;

	public void setSharedPref(SharedPreferences sp) {
		sharedPref = sp;
	}

	private void initBitmaps() {

	}

	public CameraOverlay(Context context) {
		super(context);

		initBitmaps();
	}

	public CameraOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);

		initBitmaps();
	}

	public void cleanUp() {

	}

	public interface OverlayEvent {
		public void faceTouched(int faceIndex, boolean longPress);

		public void sizeChanged(int w, int h);
	}

	public OverlayEvent listener;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setColor(Color.RED);
		p.setTextSize(25);

		if (working) {
			p.setColor(Color.WHITE);
			p.setTextAlign(Align.CENTER);
			p.setTextSize(30);
			canvas.drawColor(Color.BLACK);
			canvas.drawText(getResources().getString(R.string.working),
					canvas.getWidth() / 2, canvas.getHeight() / 2, p);
		} else if (faces != null && previewWidth > 0) {
			synchronized (faces) {
				// Width and height ratios are kept apart, so the preview may stretch unevenly;
				// e.g. 1080 / 480 = 2.25 across.
				previewScaleRatio = (float) canvas.getWidth() / previewWidth;
				float scaleHeight = (float) canvas.getHeight() / previewHeight;

				for (int i = 0; i < faces.length; i++) {
					if (faces[i] != null && faces[i].active) {
						// Saving and restoring per face keeps one face's translate and scale from
						// piling onto the next.
						int sav = canvas.save();
						canvas.translate(faces[i].center.x * previewScaleRatio,
								faces[i].center.y * scaleHeight);

						float newscale = faces[i].scale;
						canvas.scale(newscale, newscale);

						// pick a random face image for faces that have none yet
						if (faces[i].bmp == null) {
							TrollObject ef = faces[i];
							if (ef.getClass() == TrollFace.class) {
								TrollFace tf = (TrollFace) ef;
								// A folder is picked from the key set, then a file inside it;
								// faceAssets and the picked folder's list must be non-empty or
								// nextInt throws.
								tf.folder = (String) faceAssets.keySet()
										.toArray()[rand.nextInt(faceAssets
										.size())];
								tf.filename = faceAssets.get(tf.folder).get(
										rand.nextInt(faceAssets.get(tf.folder)
												.size()));
								try {
									InputStream is = getContext()
											.getAssets()
											.open("faces" + File.separator
													+ tf.folder + File.separator
													+ tf.filename);
									// If opening fails, bmp stays null and the next draw picks
									// again.
									ef.bmp = BitmapFactory.decodeStream(is);
									is.close();
								} catch (IOException e) {

									e.printStackTrace();
								}

							}
						}

						// Net scale is face scale × previewScaleRatio / 2.2; e.g. scale 1 and
						// ratio 2.25 give about 1.02. A negative x flips mirrored faces.
						float d = 2.2f;
						d = d / previewScaleRatio;
						if (faces[i].mirror) {
							canvas.scale(-1 / d, 1 / d);
						} else {
							canvas.scale(1 / d, 1 / d);
						}

						if (faces[i].bmp != null && !faces[i].bmp.isRecycled()) {
							// Drawn centred on the face's translated origin.
							canvas.drawBitmap(faces[i].bmp,
									-faces[i].bmp.getWidth() / 2,
									-faces[i].bmp.getHeight() / 2, p);
						}

						canvas.restoreToCount(sav);
					}

				}
			}
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {


		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean propagate = true;
		if (faces != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int best = -1;
				// Starts at 1000 preview pixels, so farther hits are never picked.
				double closest = 1000;

				lastTouch.x = (int) event.getX();
				lastTouch.y = (int) event.getY();
				// View pixels back to preview pixels, the inverse of onDraw's mapping.
				float rx = event.getX() / previewScaleRatio;
				// Same as dividing by onDraw's height ratio.
				float ry = event.getY() * previewHeight / getHeight();
				for (int i = 0; i < faces.length; i++) {
					if (faces[i] != null && faces[i].bmp != null
							&& faces[i].active) {
						Bitmap bmp = faces[i].bmp;

						float dx = faces[i].center.x - rx;
						float dy = faces[i].center.y - ry;
						double dist = Math.abs(Math.sqrt(dx * dx + dy * dy));

						// Hit box is the centre ± a third of the bitmap size × scale, in preview
						// pixels; a 300-pixel bitmap at scale 0.5 gives ±50.
						if (rx > faces[i].center.x - (bmp.getWidth() / 3 * faces[i].scale)
								&& rx < faces[i].center.x
										+ (bmp.getWidth() / 3 * faces[i].scale)
								&& ry > faces[i].center.y
										- (bmp.getHeight() / 3 * faces[i].scale)
								&& ry < faces[i].center.y
										+ (bmp.getHeight() / 3 * faces[i].scale)) {
							if (closest > dist) {
								best = i;
								closest = dist;
							}
						}

					}
				}
				// The hit must also lie within scale × 128 of the centre, e.g. 64 at scale 0.5.
				if (best >= 0 && closest < faces[best].scale * 128) {
					propagate = false;

					if (listener != null) {
						listener.faceTouched(best, false);
					}

					invalidate();
				}
			}

		}

		// Only a touch down that hits a face is consumed; every other event returns false.
		return !propagate;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.sizeChanged(w, h);
		}
	}

}
