/*
 * A background loop that checks data every 50 ms. When a preview frame arrives, it converts the
 * NV21 bytes to a rotated ARGB bitmap and runs the platform FaceDetector on a half-size copy. It
 * writes each face's centre and scale into the faces array under that array's lock, records the
 * frame size, then posts mDone to mHandler. size, screenRotation, cameraUsed and faces must be set
 * before data. Clearing run stops the loop.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera.Size;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.os.Handler;
import android.util.Log;

import com.garralio.trollphoto.TrollEditor.TrollFace;
import com.garralio.trollphoto.TrollEditor.TrollObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FaceDetectorThread extends Thread {

	/**
	 * The frame handoff slot; run() clears it once converted, and conversion holds this thread's
	 * monitor.
	 */
	public byte[] data = null;
	public Size size;
	public int screenRotation = 0;
	public float previewScaleRatio = 1;
	public int cameraUsed = 0;

	Bitmap myImage = null;

	public long startTime = 0;
	public int facesDetected = 0;
	public int previewWidth = 0;
	public int previewHeight = 0;
	public TrollObject[] faces;
	public Map<String, Vector<String>> faceAssets;
	public volatile boolean run = true;

	private FaceDetector fd = null;

	public Handler mHandler;
	public Runnable mDone;

	public FaceDetectorThread(Context context) {
		try {
			// load cascade file from application resources
			InputStream is = context.getResources().openRawResource(
					R.raw.lbpcascade_frontalface);
			File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);
			File cascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
			FileOutputStream os = new FileOutputStream(cascadeFile);

			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			cascadeFile.delete();
			cascadeDir.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		while (run) {
			try {
				if (data != null) {

					int w = size.width;
					int h = size.height;

					// For 90 and 270 the bitmap's sides swap, so a 640×480 frame fills a 480×640
					// bitmap.
					if (screenRotation == 90 || screenRotation == 270) {
						int t = h;
						h = w;
						w = t;
					}

					// A new bitmap is made only when the size changes; btmp is dropped so
					// detectFaces rebuilds its half-size copy.
					if (myImage == null || myImage.getHeight() != h
							|| myImage.getWidth() != w) {
						myImage = Bitmap.createBitmap(w, h,
								Bitmap.Config.ARGB_8888);
						btmp = null;
					}

					synchronized (this) {
						nv420torgb(myImage, data, screenRotation,
								data.length, cameraUsed);
					}
					// Cleared before detection, so a new frame can be stored while this one is
					// processed.
					data = null;
					processAndDetect(myImage);

					if (mHandler != null) {
						mHandler.post(mDone);
					}
				} else {
					this.sleep(50);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	Bitmap btmp = null;
	Rect srcRect, dstRect;
	Paint mPaint = new Paint();

	private void processAndDetect(Bitmap img) {
		startTime = System.currentTimeMillis();
		try {

			int faceSize = 0;

			facesDetected = 0;

			int w = img.getWidth();
			int h = img.getHeight();
			if (w > h) {
				faceSize = w / 12;
			} else {
				faceSize = h / 12;
			}

			// Results and frame size are written under the faces lock, so a reader holding it sees
			// one frame's update.
			synchronized (faces) {
				facesDetected = detectFaces(img, faces, faceSize);
				previewWidth = img.getWidth();
				previewHeight = img.getHeight();

			}
		} catch (Error e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills bmp from the NV21 preview bytes (a Y plane, then interleaved V and U at half
	 * resolution), turned clockwise by rot degrees and, for the front camera, mirrored first, as
	 * the preview is shown. Returns the number of pixels written.
	 */
	public int nv420torgb(Bitmap bmp, byte[] nv21, int rot, int datasize,
			int cameraUsed) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		// The frame's own size: run() has swapped the bitmap's sides for 90 and 270.
		int fw = (rot == 90 || rot == 270) ? h : w;
		int fh = (rot == 90 || rot == 270) ? w : h;
		int[] pixels = new int[w * h];
		for (int y = 0; y < fh; y++) {
			// Chroma begins after the fw × fh luma bytes, with one row for every two luma rows; at
			// fw 640 and fh 480, y = 3 gives 307200 + 640.
			int uv = fw * fh + (y >> 1) * fw;
			for (int x = 0; x < fw; x++) {
				int yy = Math.max((nv21[y * fw + x] & 0xff) - 16, 0) * 1192;
				// x & ~1 makes column pairs share one V/U pair (x = 5 reads 4), with V first.
				int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
				int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
				// Channels are fixed point, clamped to 0..262143 (18 bits).
				int r = Math.min(Math.max(yy + 1634 * v, 0), 262143);
				int g = Math.min(Math.max(yy - 833 * v - 400 * u, 0), 262143);
				int b = Math.min(Math.max(yy + 2066 * u, 0), 262143);
				// For the front camera, the source column is read from the right, so the image
				// mirrors.
				int sx = cameraUsed == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ? fw - 1 - x : x;
				int dx = sx, dy = y;
				// For rot 90 with fh 480, source (0, 0) lands at dx 479, dy 0.
				if (rot == 90) {
					dx = fh - 1 - y;
					dy = sx;
				} else if (rot == 180) {
					dx = fw - 1 - sx;
					dy = fh - 1 - y;
				} else if (rot == 270) {
					dx = y;
					dy = fw - 1 - sx;
				}
				// The shifts keep the top 8 of the 18 bits: r into bits 23..16, g into 15..8, b
				// into 7..0.
				pixels[dy * w + dx] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		// Counts frame pixels, whatever the rotation.
		return fw * fh;
	}

	public int detectFaces(Bitmap timg, TrollObject[] fcs, int faceSize) {

		List<Rect> rects = new LinkedList<Rect>();

		Face[] faces = new Face[10];

		// detection runs on a half-size copy of the image
		if (btmp == null || btmp.getWidth() != timg.getWidth() / 2
				|| btmp.getHeight() != timg.getHeight() / 2) {
			// Sized from the image: the editor's pictures and the preview frames differ in size.
			btmp = Bitmap.createBitmap(timg.getWidth() / 2,
					timg.getHeight() / 2, Bitmap.Config.RGB_565);
			// The rectangles are rebuilt with btmp, since they depend on its size.
			srcRect = new Rect(0, 0, timg.getWidth(), timg.getHeight());
			dstRect = new Rect(0, 0, btmp.getWidth(), btmp.getHeight());
		}

		Canvas c = new Canvas(btmp);
		c.drawColor(android.graphics.Color.BLACK);
		c.drawBitmap(timg, srcRect, dstRect, mPaint);

		// A new detector is built each call, finding at most 10 faces.
		FaceDetector fd = new FaceDetector(btmp.getWidth(), btmp.getHeight(), 10);

		int ff = fd.findFaces(btmp, faces);
		Log.i("trollphoto", "Faces: " + String.valueOf(ff));
		// Unused slots in the result array stay null.
		for (Face f : faces) {
			if (f != null) {
				PointF pf = new PointF();
				f.getMidPoint(pf);

				// The half-size midpoint is doubled back to full size, with a square of side 4 ×
				// eye distance. Midpoint (100, 80) with eyes 20 apart gives (160, 120)–(240, 200),
				// a width of 80 and a scale of 0.8.
				float ed = f.eyesDistance() * 2;
				Rect r = new Rect((int) (pf.x * 2 - ed),
						(int) (pf.y * 2 - ed),
						(int) (pf.x * 2 + ed),
						(int) (pf.y * 2 + ed));
				rects.add(r);
			}
		}

		int index;
		// Slots are filled in order, making a TrollFace where one is null; faces beyond fcs.length
		// are dropped.
		for (index = 0; index < rects.size() && index < fcs.length; index++) {
			if (fcs[index] == null) {
				fcs[index] = new TrollFace();
			}

			Rect tmp = rects.get(index);
			fcs[index].center.x = tmp.left + (tmp.right - tmp.left) / 2;
			fcs[index].center.y = tmp.top + (tmp.bottom - tmp.top) / 2;

			fcs[index].scale = calcScale(tmp.right - tmp.left);

			fcs[index].active = true;
		}

		// The remaining slots are deactivated but kept, along with any bitmap they hold.
		if (rects.size() < fcs.length) {
			for (index = rects.size(); index < fcs.length; index++) {
				if (fcs[index] != null) {
					fcs[index].active = false;
				}
			}
		}

		// The count found, which may be more than the slots filled.
		return rects.size();
	}

	private float calcScale(float eyeDist) {
		// Receives the rectangle width, so an 80-pixel width gives 0.8.
		return eyeDist / 100;
	}
}
