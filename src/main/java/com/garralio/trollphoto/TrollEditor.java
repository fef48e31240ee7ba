/*
 * Shows a loaded photo, turned by inputRotation, scaled to fit the view and centred on black, and
 * draws a list of movable objects over it. The objects are face bitmaps picked from the assets, or
 * text rendered into a bitmap. drawstuff works out myScale and the image offsets on every draw,
 * and onTouchEvent uses them to turn screen touches into image pixels. Touches select an object,
 * drag it, turn it or scale it with corner handles, or pinch it with two fingers. saveBitmap runs
 * the same drawing at full size onto a copy of the photo without handles, then writes the file and
 * has the media scanner index it.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class TrollEditor extends View {
	/**
	 * Callbacks to the host. faceTouched gets the object's current index in faces after a short
	 * tap that started no rotate or scale. needBitmap is called on a touch up while no photo is
	 * loaded.
	 */
	public interface EditorEventListener {
		void faceTouched(int index);
		
		void needBitmap();
	}
	/**
	 * An overlay item placed in image pixel coordinates, with a scale factor and a rotation in
	 * degrees. Items with active false are neither drawn nor selectable, and mirror flips the item
	 * horizontally. The base generateBmp does nothing, so a base object without a bitmap is never
	 * drawn.
	 */
	public static class TrollObject
		{
			public Point center = new Point();
			public float scale = 1.0f;
			public float rotation = 0;
			public boolean active = false;
			public boolean mirror = false;
			/**
			 * rect() fills and returns this same instance, so callers that widen or inset the
			 * result also change what the next call returns until rect() recomputes it.
			 */
			private RectF myRect = new RectF();
			
			public TrollObject() {
			}

			public TrollObject(Point c, float sc, float rot, boolean act, boolean mirr, Bitmap b) {
				center = new Point(c);
				scale=sc;
				rotation=rot;
				active=act;
				mirror=mirr;
				bmp = b;
			}
			public Bitmap bmp;
			public void generateBmp(TrollEditor te) {};
			/**
			 * Builds a rectangle centred on center whose half-sizes are the bitmap half-sizes
			 * times scale/2, each raised to at least minSize. For example, a 400x300 bitmap at
			 * scale 1 gives half-sizes 100 and 75, a 200x150 box. It returns null while there is
			 * no bitmap.
			 */
			public RectF rect(float minSize) {
				if (bmp==null)
					return null;
				float bwp2 = (bmp.getWidth()/2)*(scale/2);
				float bhp2 = (bmp.getHeight()/2)*(scale/2);
				if (minSize > bwp2) bwp2 = minSize;
				if (minSize > bhp2) bhp2 = minSize;
				myRect.set(center.x-bwp2, center.y-bhp2, center.x+bwp2, center.y+bhp2);
				return myRect;
			}
		};
		
		public static class TrollText extends TrollObject {
			public String text = "Tap to edit";
			public int color = Color.WHITE;
			public int size = 100;
			public TrollText() {
				super();
			}
			
			/**
			 * Copies the fields but passes the same Bitmap reference, so the copy and the original
			 * share one bitmap until one of them generates a new one.
			 */
			public TrollText(TrollText t) {
				super(t.center, t.scale, t.rotation, t.active, t.mirror, t.bmp);
				text = new String(t.text);
				color = t.color;
				size = t.size;
			}

			/**
			 * Generates a bitmap for the text.
			 */
			@Override
			public void generateBmp(TrollEditor te) {
				// Renders the text in the bundled impact.ttf face into a new bitmap that replaces
				// bmp. The bitmap is as wide as the widest line, and at least 1 pixel wide.
				Paint p = new Paint();
				p.setTextSize(size);
				p.setTypeface(Typeface.createFromAsset(te.getContext().getAssets(), "impact.ttf"));
				p.setAntiAlias(true);
				// Each newline starts a new drawn line.
				String[] lines = text.split("\n");
				int w = 0;
				for(String s:lines) {
					int tmp = (int)p.measureText(s);
					if (tmp > w)
						w = tmp;
				}
				if (w<1) w = 1;
				int i = 1;
				Rect bounds = new Rect();
				p.getTextBounds(text, 0, text.length(), bounds);
				
			    // The height leaves room for one more line than is drawn. Two lines at size 100
			    // give a 300-pixel-tall bitmap with baselines at y 100 and 200.
			    this.bmp = Bitmap.createBitmap(w, size*(lines.length+1), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(this.bmp);
				for(String s:lines) {
					// Each line is drawn twice at the same spot: first a black 4-pixel stroke,
					// then a fill in the chosen colour over it, which leaves a black outline
					// around the letters.
					p.setStyle(Style.STROKE);
					p.setStrokeWidth(4);
					p.setARGB(255, 0, 0, 0);
					c.drawText(s, 0, size*i, p);
					p.setColor(color);
					p.setStyle(Style.FILL);
					p.setStrokeWidth(0);
					c.drawText(s, 0, size*i, p);
					i++;
				}
				rect(MIN_BOUNDRECT_SIZE); // cache the centered rect
			}
		}
	
		public static class TrollFace extends TrollObject
		{
			public String folder = "";
			public String filename = "";
			public Uri customFile = null;
			/**
			 * Copies the strings and re-parses the Uri, but shares the bitmap reference with the
			 * source face.
			 */
			public TrollFace(TrollFace f) {
				super(f.center, f.scale, f.rotation, f.active, f.mirror, f.bmp);
				folder = new String(f.folder);
				filename = new String(f.filename);
				if (f.customFile != null)
					customFile = Uri.parse(f.customFile.toString());
			}
			public TrollFace() {
				super();
			}
			@Override
			public void generateBmp(TrollEditor te)
			{
					// Draws a random folder with the editor's Random and a random file in it with
					// this face's own Random. It repeats until the folder is not "xmas pack" and
					// has at least one file.
					do {
						filename = null;
						folder = (String) te.faceAssets.keySet().toArray()[te.rand.nextInt(te.faceAssets.size())];
						if (folder!=null&&te.faceAssets.get(folder).size()>0)
							filename = te.faceAssets.get(folder).get(rand.nextInt(te.faceAssets.get(folder).size()));
					} while (folder==null||folder.equals("xmas pack")||filename==null);
					try{
						// Assets are read from faces/<folder>/<filename>. If opening fails, the
						// stack trace is printed and bmp keeps its earlier value.
						InputStream ims = te.getContext().getAssets().open("faces"+File.separator+folder+File.separator+filename);
						bmp = BitmapFactory.decodeStream(ims);
						ims.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
			}
			
			/**
			 * Does the same random pick and load as the editor variant, but takes the asset map
			 * and context directly, so it can be used without a TrollEditor.
			 */
			public void generateBmp(Map<String, Vector<String>> faceAssets, Context context)
			{
				// make sure it is not xmas
					do {
						filename = null;
						folder = (String) faceAssets.keySet().toArray()[rand.nextInt(faceAssets.size())];
						if (folder!=null&&faceAssets.get(folder).size()>0)
							filename = faceAssets.get(folder).get(rand.nextInt(faceAssets.get(folder).size()));
					} while (folder==null||folder.equals("xmas pack")||filename==null);
					try{
						InputStream ims = context.getAssets().open("faces"+File.separator+folder+File.separator+filename);
						bmp = BitmapFactory.decodeStream(ims);
						ims.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
			}
			
			/**
			 * Loads the named asset directly. The folder and filename parameters shadow the
			 * fields, so this face's own folder and filename are left as they were.
			 */
			public void generateBmp(Map<String, Vector<String>> faceAssets, 
					Context context, String folder, String filename)
			{
					try{
						InputStream ims = context.getAssets().open("faces"+File.separator+folder+File.separator+filename);
						bmp = BitmapFactory.decodeStream(ims);
						ims.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
			}
			private Random rand = new Random();
		};
	
		/**
		 * Drawing order follows the array, so later entries appear on top. drawstuff also locks on
		 * this array while it draws.
		 */
		public TrollObject [] faces;	
		/**
		 * The bitmap we are working on
		 */
		public Bitmap myBitmap = null;
		
		/**
		 * The bitmap scale 
		 */
		public float myScale = 1.0f;
		
		/**
		 * Input URI
		 */
		public Uri myUri = null;
		
		/**
		 * Rotation of the input. 
		 * 
		 */
		public int inputRotation = 0;

		/**
		 * Available face assets, mapped to folders
		 */
		public Map<String, Vector<String>> faceAssets;

		private SharedPreferences sharedPref;
		public void setSharedPref(SharedPreferences sp) {
			sharedPref = sp;
		}
		
		public TrollEditor(Context context, AttributeSet trolls_attrs)
		{
			super(context, trolls_attrs);
		}
		
		/**
		 * Stores the photo, then redraws it onto a new bitmap turned by inputRotation, and it is
		 * this copy that becomes myBitmap.
		 */
		public void setBitmap(Bitmap bmp) {
			myBitmap = bmp;
			if (myBitmap!=null) {
				Bitmap rotatedBitmap;
				// For 90 or 270 degrees the width and height swap. A 4000x3000 photo turned 90
				// degrees goes onto a 3000x4000 canvas, rotated about (2000,1500) and then shifted
				// by (-500,500), so its centre lands at (1500,2000).
				if (Math.abs(inputRotation % 180) == 90) {
					rotatedBitmap = Bitmap.createBitmap(
							myBitmap.getHeight(), 
							myBitmap.getWidth(), 
							myBitmap.getConfig());
				} else {
					rotatedBitmap = Bitmap.createBitmap(
							myBitmap.getWidth(), 
							myBitmap.getHeight(), 
							myBitmap.getConfig());
				}
				Canvas cnv = new Canvas(rotatedBitmap);
				Matrix m = new Matrix();
				m.setRotate(inputRotation,myBitmap.getWidth()/2,myBitmap.getHeight()/2);
				// Turned about the picture's center, then moved onto the center of the new canvas.
				m.postTranslate((rotatedBitmap.getWidth()-myBitmap.getWidth())/2f, (rotatedBitmap.getHeight()-myBitmap.getHeight())/2f);
				cnv.drawBitmap(myBitmap, m, new Paint());
				myBitmap = rotatedBitmap;
				// This uses the view's current size; drawstuff computes myScale again on the next
				// draw.
				recalculate(this.getWidth(), this.getHeight());
			}
			// The analytics event is sent even when bmp is null.
			EasyTracker.getInstance(getContext()).send(MapBuilder
					.createEvent("load", "bitmap", "done", null)
					.build());

		}
		
		/**
		 * Needs myBitmap to be non-null. Starts from the width ratio and swaps in the height ratio
		 * only when some ratio is below 1 and the height ratio is the smaller one. A 1080x1920
		 * view and a 3000x4000 photo give 0.36 and 0.48, so the result is 0.36.
		 */
		public void recalculate(int w, int h) {
			float w_scale = (float)w / myBitmap.getWidth();
			float h_scale = (float)h / myBitmap.getHeight();
			
			myScale = w_scale;
			if (w_scale < 1 || h_scale < 1) {
				if (h_scale < w_scale) {
					myScale = h_scale;
				}
			} else if (w_scale > 1 || h_scale > 1) {
				if (w_scale < h_scale) {
					myScale = w_scale;
				}
			}
		}
		

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			this.drawstuff(canvas);
		}
		
		/**
		 * Draws the whole scene with the same code whether it targets the screen or the save
		 * bitmap. It also stores myScale, offsx and offsy, which onTouchEvent reads.
		 */
		private void drawstuff(Canvas canvas) {
			canvas.drawColor(Color.BLACK); // TODO: this color should be an option/variable
			
			if (myBitmap!=null)
			{
				float w_scale = (float)canvas.getWidth() / myBitmap.getWidth();
				float h_scale = (float)canvas.getHeight() / myBitmap.getHeight();

				myScale = w_scale;
				
				// Takes the smaller ratio so the whole photo fits on the canvas.
				if (h_scale < w_scale)
					myScale = h_scale;
				else if (h_scale > w_scale)
					myScale = w_scale;

				// Compute the relative offset of the image, so the image stays centered.
				
				offsx = (((float)canvas.getWidth()/myScale)-myBitmap.getWidth())/2;
				offsy = (((float)canvas.getHeight()/myScale)-myBitmap.getHeight())/2;
				
				// The scale comes before the translate, so offsx and offsy are in image pixels.
				// With a 1080x1920 canvas and a 3000x4000 photo, myScale is 0.36, offsx is 0 and
				// offsy is about 667.
				canvas.scale(myScale, myScale);
				int sav = canvas.save();
				canvas.translate(offsx, offsy);
				canvas.drawBitmap(myBitmap, 0, 0, paint);
				// Objects that stick out past the photo are cut off at its edges rather than drawn
				// on the black border.
				canvas.clipRect(0, 0, myBitmap.getWidth(), myBitmap.getHeight());

				if (faces!=null) {
					synchronized (faces)
					{
						for(TrollObject t:faces)
						{
							if (t==null||!t.active)
								continue;
							if (t.bmp==null)
							{
								// Bitmaps are made lazily here, so a new object appears as soon as
								// it is active. If generation fails, the object is skipped on this
								// draw.
								t.generateBmp(this);
								if (t.bmp==null)
									continue;
							}
							// Drawing at minus half the size centres the bitmap on the object's
							// position.
							int bwp2 = t.bmp.getWidth()/2;
							int bhp2 = t.bmp.getHeight()/2;

							sav = canvas.save();
							paint.setColor(Color.RED); // TODO: this color should be an option/variable
							paint.setTextSize(15); // TODO: this size should be an option/variable?
							// The drawing happens in this order: translate to the centre, scale
							// (with negative x when mirrored), then rotate. The bitmap is
							// therefore turned about its own centre first and flipped afterwards.
							canvas.translate(t.center.x, t.center.y);
							// At scale 1, a 400-pixel-wide bitmap is drawn about 182 image pixels
							// wide.
							float scaleDivisor = 2.2f; // TODO: We're reducing the scale by scaleDivisor scale factor, which is a rather big number
							float newscale = t.scale / scaleDivisor;
							// Because the flip is applied after the turn, a mirrored object seems
							// to turn the other way. The rotate gesture negates its angle for
							// mirrored objects for this reason.
							if (t.mirror) {
								canvas.scale(-newscale, newscale);
							} else {
								canvas.scale(newscale, newscale);
							}
							int sav2 = canvas.save();
							canvas.rotate(t.rotation);
							if (!t.bmp.isRecycled())
								canvas.drawBitmap(t.bmp, -bwp2,-bhp2,paint);
							canvas.restoreToCount(sav2);
							canvas.restoreToCount(sav);
							// When saving, bounds and handles are left out of the output.
							if (saveMode)
								continue;
							
							// The minimum half-size of 32/myScale keeps the box at least 64 screen
							// pixels across at the current zoom.
							RectF bound = t.rect(TrollEditor.MANIPULATE_BOX_SIZE/myScale);
							if (t==selectedFace) { // draw our bounds rectangle
									paint.setColor(Color.RED); // TODO: this color should be an option/variable
									paint.setStyle(Style.STROKE);
									paint.setStrokeWidth(2); // TODO: this size should be an option/variable?
									canvas.drawRect(bound, paint);
							}
							
							// The handle size is 32 density-independent pixels turned into image
							// pixels. With density 2 and myScale 0.5 that is 128.
							float siz = (density*MANIPULATE_BOX_SIZE)/myScale;
							// The box is widened to at least two handle sizes so the rotate and
							// scale handles at opposite corners do not overlap. The red outline
							// above is drawn before this widening.
							float diff = 2*siz-bound.width();
							if (diff>0) {
								bound.left-=diff/2;
								bound.right+=diff/2;
							}
							diff = 2*siz-bound.height();
							if (diff>0) {
								bound.top-=diff/2;
								bound.bottom+=diff/2;
							}
							
							// With nothing selected, every object shows both handles. During a
							// gesture, only the selected object shows the handle of the active
							// mode.
							if (selectedFace==null||t==selectedFace&&rotateMode) {
								RectF r = new RectF(bound.left, bound.top,bound.left+siz,bound.top+siz);
								canvas.drawBitmap(rotateIcon, null, r, paint);
							}
							if (selectedFace==null||t==selectedFace&&scaleMode) {
								RectF r = new RectF(bound.right-siz, bound.bottom-siz,bound.right,bound.bottom);
								canvas.drawBitmap(scaleIcon, null, r, paint);
							}
						}
					}
				}
			
				canvas.restoreToCount(sav);
			}
			else // blank image
			{
				paint.setColor(Color.WHITE); // TODO: set Color to option/variable
				paint.setTextAlign(Align.CENTER);
				paint.setTextSize(30);
			}
			
		}
		
		/**
		 * Selected face.
		 */
		private TrollObject selectedFace = null;
		
		/**
		 * Last selected face.
		 */
		public TrollObject lastSelected = null;
		private Random rand = new Random();
		
		/**
		 * Offset of the image.
		 */
		private float offsx = 0;
		private float offsy = 0;
		/**
		 * Set on touch down when a handle is hit, and cleared on touch up.
		 */
		boolean scaleMode = false;
		boolean rotateMode = false;
		/**
		 * True only while saveBitmap draws the scene into its copy.
		 */
		boolean saveMode = false;
		
		static private final int MANIPULATE_BOX_SIZE=32;
		static private final int MIN_BOUNDRECT_SIZE=64;
		
		/**
		 * Returns null for an empty name, an empty string on failure, and otherwise the absolute
		 * path written.
		 */
		public String saveBitmap(String str) {
			String fname = "";
			
			if (str.length()==0) 
					return null;
			try {
				EasyTracker.getInstance(getContext()).send(MapBuilder
						.createEvent("save", "bitmap", "start", null)
						.build());
				
				File sdpath = saveFolder();
				
				// The photo is copied as a mutable bitmap so the objects can be drawn onto it
				// without touching myBitmap.
				Bitmap cbitmap = myBitmap.copy(myBitmap.getConfig(), true);
				Canvas mc = new Canvas(cbitmap);
				
				// drawstuff overwrites myScale and the offsets. At full size they come out as 1
				// and 0, so the on-screen values are saved and put back, or touches would be
				// mapped wrongly until the next draw.
				float oldscale = myScale, oldoffsx = offsx, oldoffsy = offsy;
				myScale = 1.0f;
				this.saveMode = true;
				this.drawstuff(mc);				
				this.saveMode = false;
				myScale = oldscale;
				offsx = oldoffsx;
				offsy = oldoffsy;
				
				// A name that contains ".jpg" anywhere, or ends in ".png", is kept; otherwise
				// ".jpg" is added. "pic" becomes "pic.jpg".
				if (str.toLowerCase().indexOf(".jpg")<0 && !str.toLowerCase().endsWith(".png"))
					str+=".jpg";
				
				try {
					FileOutputStream fos;
					// The check compares object references. When it matches, openFileOutput writes
					// privately into the app's files directory.
					if (sdpath==getContext().getFilesDir())
					{
						fos = getContext().openFileOutput(str, Context.MODE_PRIVATE);
						fname = sdpath.getAbsolutePath()+"/"+str;
					}
					else
					{
						fname = sdpath.getAbsolutePath()+"/"+str;
						File f = new File(fname);
						fos = new FileOutputStream(f);
					}
					// The format follows the final ending, so a kept name like "a.jpg.bak" is
					// written as PNG. PNG ignores the quality value.
					if (fname.toLowerCase().endsWith(".jpg"))
						cbitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					else
						cbitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.w("trollphoto", e.toString());
					fname = "";					
				}
				
				// must scan after file os closed...
				if (fname.length()>0)
				{	
					// The scan is requested only after a successful write, with the MIME type that
					// matches the ending.
					String files[] = new String[1];
					files[0] = fname;
					String mime[] = new String[1];
					if (fname.toLowerCase().endsWith(".jpg"))
						mime[0]="image/jpeg";
					else
						mime[0]= "image/png";
					MediaScannerConnection.scanFile(this.getContext(), files, mime, null);
					EasyTracker.getInstance(getContext()).send(MapBuilder
							.createEvent("save", "bitmap", "done", null)
							.build());
				}
				
			}
			catch (Error e) {
				// Errors such as running out of memory while copying the bitmap are caught here as
				// well, and the method returns an empty string.
				Log.w("trollphoto", "Save error: "+e.toString());
				fname = "";
			}
			catch (Exception e) {
				Log.w("trollphoto", "Save exception: "+e.toString());
				fname = "";
			}
			return fname;
		}
		
		public EditorEventListener listener = null;
		
		Paint paint = new Paint();
		
		PointF lastPos = new PointF();
		
		long downTime = 0;
		int fingerDown = 0;
		boolean wasMultiTouch = false;
		PointF startPos = new PointF();		
		private float mStarta = 0;
		
		/**
		 * Every event is consumed so the later move and up events of the gesture arrive here.
		 * Nothing is handled while faces is null.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent me)
		{
			if (faces!=null)
			{
				if (myBitmap==null&&me.getAction()==MotionEvent.ACTION_UP&&listener!=null)
					listener.needBitmap();
					
				// Converts screen pixels into photo pixels with the values from the last draw.
				float rx = (me.getX()/myScale)-offsx;
				float ry = (me.getY()/myScale)-offsy;
				
				// getAction is compared as a whole, so secondary-pointer down and up events match
				// none of these branches.
				if (me.getAction()==MotionEvent.ACTION_DOWN)
				{
					fingerDown++;
					
					// A selection made here lasts until touch up. selectFace also starts the tap
					// timer.
					if (selectedFace==null)
						selectFace(rx, ry);
					
								
					float siz = (getContext().getResources().getDisplayMetrics().density*MANIPULATE_BOX_SIZE)/myScale;
					
					if (selectedFace!=null)
					{
						// The bounds and handles as drawstuff draws them.
						RectF bound = selectedFace.rect(TrollEditor.MANIPULATE_BOX_SIZE/myScale);
						// A negative inset widens the box the same way drawstuff does. A box 100
						// wide with siz 64 is grown by 14 on each side to 128.
						bound.inset(Math.min(0, bound.width()/2-siz), Math.min(0, bound.height()/2-siz));
						RectF tmp = new RectF(bound.left, bound.top, bound.left+siz, bound.top+siz);
						// The top-left square is the rotate handle and the bottom-right square is
						// the scale handle. A touch anywhere else drags the object.
						if (tmp.contains(rx,ry))
						{
							rotateMode = true;
							startRot = selectedFace.rotation;
						}	
						else
						{
							tmp.set(bound.right-siz, bound.bottom-siz,bound.right,bound.bottom);
							if (tmp.contains(rx,ry))
							{
								scaleMode = true;
								startScale = selectedFace.scale;
							}
						}
						startPos.set(rx,ry);
					}
					invalidate();
				}
				else if (me.getAction()==MotionEvent.ACTION_MOVE)
				{
					float diffy=0,diffx=0;
					
					if (selectedFace!=null&&me.getPointerCount()==1)
					{
						// After a pinch, one-finger moves are ignored until the gesture ends with
						// a single pointer.
						if (me.getPointerCount()==1&&!wasMultiTouch)
						{
							// atan only spans plus or minus 90 degrees, so the angle of the finger
							// around the centre is compared between the start point and now.
							// Centre (100,100), start (100,50) and finger (150,99) give a2 = 0 and
							// a1 of about -88.9, which adds about 88.9 degrees.
							if (rotateMode)
							{
								diffy = selectedFace.center.y-ry;
								diffx = selectedFace.center.x-rx;
								float a1 = (float)Math.toDegrees(Math.atan(diffx/diffy));
								
								mStarta = selectedFace.center.y-startPos.y;
								diffx = selectedFace.center.x-startPos.x;
								float a2 = (float)Math.toDegrees(Math.atan(diffx/mStarta));
								float diff = (a2-a1);
								if (selectedFace.mirror)
									diff = -diff;
								
								float newrot = startRot+diff;
								// When the finger has crossed the horizontal line through the
								// centre since the start, atan's half-turn ambiguity is made up
								// for by adding 180.
								if ((diffy<0&&mStarta>0)||(diffy>0&&mStarta<0) )
									newrot+=180;
								
								selectedFace.rotation = (newrot)%360;
							}
							else if (this.scaleMode) 
							{
								// Distances are taken from the photo's origin, not the object's
								// centre. Going from 200 to 250 adds (1 - 0.8) * 4 = 0.8. Results
								// outside 0.3 to 10 are dropped.
								float d1 = (float)Math.sqrt(rx*rx+ry*ry);
								float d2 = (float)Math.sqrt(startPos.x*startPos.x+startPos.y*startPos.y);
								float newscale = startScale+((1.0f-(d2/d1))*4.0f);
								if (newscale>0.3f && newscale<10.0f)
									selectedFace.scale = newscale;
							}
							else
							{
								// lastPos is updated at the end of every event, so this adds the
								// finger movement since the previous event.
								selectedFace.center.x += rx-lastPos.x;
								selectedFace.center.y += ry-lastPos.y;							
							}
							
							invalidate();
						}
					}
					else if (me.getPointerCount()==2)
					{
						if (selectedFace==null)
							selectFace(rx, ry);
						
						if (selectedFace!=null)
						{
							wasMultiTouch = true;
							handleMultiTouchManipulateEvent(me);
						}
					}
				}
				else if (me.getAction()==MotionEvent.ACTION_UP)
				{
					// A tap is counted when the up comes within 200 ms of the selection.
					if ((System.currentTimeMillis()-downTime)<200)
					{
						if (selectedFace!=null&&listener!=null)
						{
							// The index is searched for because selectFace has moved the selected
							// object to the last slot.
							for(int i=0;i<faces.length;i++)
							{
								if (faces[i]==selectedFace&&selectedFace.active&&!rotateMode&&!scaleMode)
								{
									listener.faceTouched(i);
									break;
								}
							}
						}
					}
					selectedFace = null;
					rotateMode = false;
					scaleMode = false;
					// Clearing mStartDistance makes the next pinch record a new baseline.
					if (me.getPointerCount()==1)
					{
						fingerDown = 0;
						wasMultiTouch = false;
						mStartDistance = 0;
					}
					invalidate();
				}
				
				lastPos.x = rx;
				lastPos.y = ry;
			}			
			return true;
		}

		/**
		 * Picks the active object with a bitmap whose box contains the point and whose centre is
		 * nearest. The winner is swapped into the last slot.
		 */
		private void selectFace(float rx, float ry) {
			int closest_face = -1;
			// The starting distance of 1000 means an object whose centre is 1000 or more image
			// pixels away is never chosen.
			double closest_dist = 1000;
			for(int i=0;i<faces.length;i++) 
			{
				if (faces[i]==null||faces[i].bmp==null||!faces[i].active)
					continue;																			
				float dx = faces[i].center.x-rx;
				float dy = faces[i].center.y-ry;
				double dist = Math.abs(Math.sqrt(dx*dx+dy*dy));

				if (faces[i].rect(TrollEditor.MANIPULATE_BOX_SIZE/myScale).contains(rx,ry)&&closest_dist>dist)
				{	
						closest_face = i;
						closest_dist = dist;
				}		
			}
			
			
			if (closest_face>=0) {
				selectedFace = faces[closest_face];	
				this.lastSelected = selectedFace;
				// move the selected face to the end of the array so it is drawn on top
				if (this.faces.length>1)
				{
					// A swap rather than a shift, so the former last object takes the selected
					// object's old slot.
					TrollObject new_last = this.faces[this.faces.length-1];
					this.faces[this.faces.length-1] = selectedFace;
					this.faces[closest_face] = new_last;
				}
				downTime = System.currentTimeMillis();
			}
		}
		
		float startRot;
		float startScale;
		/**
		 * Used both as the angle jump that allows the 180-degree flip and as the weight comparing
		 * a scale change against a rotation change.
		 */
		private int ROTATION_STEP=8;
		private float mStartDistance=0;
		float mStartRot=0;
		float mStartScale=0;
		float mPrevRot=0;
		/**
		 * Field initialisers run after the View constructor, so getResources is usable here.
		 */
		private float density = getResources().getDisplayMetrics().density;

		private Bitmap rotateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_rotate_drag);
		private Bitmap scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_resize);

		/**
		 * Uses raw screen coordinates, which is fine because only the ratio of finger distances
		 * and the angle between the fingers matter.
		 */
		private void handleMultiTouchManipulateEvent(MotionEvent event) {
			// read positions of touches/fingers to determine distance and facing
			
			float x0 = event.getX(0);
			float x1 = event.getX(1);
			float y0 = event.getY(0);
			float y1 = event.getY(1);
			
			
			float xdiff = x1-x0;
			float ydiff = y1-y0;
			
			float diff = (float)Math.sqrt(xdiff*xdiff+ydiff*ydiff);
			float rdiff = (float)Math.toDegrees(Math.atan(xdiff/ydiff ));
			
			// first Multitouch after a single touch...
			if (mStartDistance<0.1f)
			{					
				// The first two-finger move records the baseline distance, angle, scale and
				// rotation.
				mStartDistance = diff;
				mStartScale = selectedFace.scale;
				mStartRot = selectedFace.rotation;
				mPrevRot = rdiff;
				mStarta = ydiff; // needed to track change in diff from positive to negative and back again.
				Log.d("RAGE", "START MULTITOUCH");
			}
			else
			{								
				// The scale follows the ratio of finger distances. Fingers moving from 200 to 300
				// apart take a scale of 1 to 1.5.
				float newscale = diff/mStartDistance;
				newscale *= mStartScale;
				float rn = rdiff-mPrevRot;
								
				if (newscale<10.0f&&newscale>0.3f)
				{
					// The rotation is the start rotation minus the change in finger angle, rounded
					// to whole degrees.
					float newrot = mStartRot-rn;
					newrot = Math.round(newrot);
					// As in the one-finger rotate, a sign change of the vertical finger gap adds
					// 180, but only when the result jumps by more than ROTATION_STEP.
					if (((ydiff<0&&mStarta>0)||(ydiff>0&&mStarta<0))&&(Math.abs(selectedFace.rotation-newrot)>ROTATION_STEP))
					{
						newrot+=180;
					}
					
					// Only one change is applied per event. A scale change of 0.5 weighs 4, so a
					// rotation change of 10 degrees wins and the scale stays as it was.
					if (Math.abs((newscale-selectedFace.scale)*ROTATION_STEP)>Math.abs(newrot-selectedFace.rotation))
						selectedFace.scale = newscale;
					else
					{
						selectedFace.rotation = newrot%360;
					}
					invalidate();
				}
			}
			// Stops a long press from firing while two fingers are moving.
			super.cancelLongPress();
		}

		/**
		 * Returns true if we can read / write external storage
		 *
		 * @return   The externalStorageAvailable value
		 */
		private boolean externalStorageAvailable()
		{
			String state = Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			
			if (Environment.MEDIA_MOUNTED.equals(state))
			{
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			}
			else
				if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					// We can only read the media
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				}
				else
				{
					// Something else is wrong. It may be one of many other states, but all we need
					// to know is we can neither read nor write
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}
			
			// True only for MEDIA_MOUNTED; read-only media counts as unavailable.
			return (mExternalStorageAvailable && mExternalStorageWriteable);
		}

		/**
		 *  Make sure this points to DCIM!!!
		 * @return - file
		 */
		public File saveFolder() {
			// Without writable external storage, the app's private files directory is returned.
			File directory = getContext().getFilesDir();			
			if (externalStorageAvailable())
			{
				//TODO: let user choose!
				// first try DCIM
				directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

				// then Pictures
				if (!directory.exists()||!directory.canWrite())
					directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				
				// Each fallback is tried only when the previous directory is missing or not
				// writable. The private files directory is the last resort.
				if (!directory.exists()||!directory.canWrite())
					directory = Environment.getExternalStorageDirectory(); // sd card
																			// root
				if (!directory.exists()||!directory.canWrite())
					directory = getContext().getFilesDir(); // failing that,
															// internal storage										
			}
			return directory;
		}
}
