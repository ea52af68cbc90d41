/*
 * Draws close and mute icons over an ad and turns touches on them into callbacks. init chooses a
 * transparent SurfaceView on newer platforms, unless forceLegacy is set; otherwise it uses a plain
 * View. displayClose and displayMute set flags and call addButtons. addButtons either paints the
 * surface directly once it exists or invalidates the legacy view so onDraw paints it. draw also
 * stores enlarged hit boxes, and handleTouch tests each ACTION_DOWN against them, so taps only
 * register on icons that have been drawn at least once.
 */
package com.lorsalor.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class LorsalorActionButtons {
	private static final String TAG = "LorsalorActionButtons";
	float density;
	/**
	 * Each position holds the top-left corner of a hit box in view-local pixels, and each
	 * dimension holds its width and height; draw fills them and isIn reads them.
	 */
	private int[] closePosition = new int[2];// hit box of close button
	private int[] closeDimension = new int[2];
	private int[] mutePosition = new int[2];
	private int[] muteDimension = new int[2];

	private LorsalorActionButtonsCallback callback;
	private LorsalorAd ad;
	private int paddingX = 0;
	private int paddingY = 0;

	boolean displayClose = false;
	boolean displayMute = false;
	boolean display = false;
	boolean muted = false;
	boolean legacy = false;

	/**
	 * True if the surface is ready to draw fast API only
	 */
	boolean surfaceReady = false;

	private ActionView actionView = null;// fast method API > 4
	private ActionViewLegacy actionViewLegacy = null;// legacy

	/**
	 * Must be assigned before init runs, because init reads it to choose the view type.
	 */
	boolean forceLegacy = false;

	public LorsalorActionButtons(Context ctx, LorsalorAd ad) {
		init(ctx, ad);
	}

	public LorsalorActionButtons(Context ctx, boolean forceLegacy) {
		this.forceLegacy = forceLegacy;
		init(ctx, null);
	}

	private void init(Context ctx, LorsalorAd ad) {
		this.ad = ad;
		this.density = Utils.density(ctx);

		if (ad == null) {
			this.paddingX = 0;
			this.paddingY = 0;
		} else {
			// Centres the ad content inside the view; with width 320 and adWidth 300, paddingX is
			// 10.
			this.paddingX = (this.ad.width - this.ad.adWidth) / 2;
			this.paddingY = (this.ad.height - this.ad.adHeight) / 2;
		}

		if (Utils.getAPIVersion() > Build.VERSION_CODES.DONUT && !forceLegacy) {
			this.actionView = new ActionView(ctx);
			// Puts the surface above the window so the icons show over the ad.
			LorsalorSurfaceViewLegacy.setZOrderOnTop(
					this.actionView, true);
		}

		else {
			this.actionViewLegacy = new ActionViewLegacy(ctx);
			this.legacy = true;
		}
	}

	public void setCallback(LorsalorActionButtonsCallback callback) {
		this.callback = callback;
	}

	public View getView() {
		if (this.actionView != null) {
			return this.actionView;
		} else {
			return this.actionViewLegacy;
		}
	}

	public void addButtons() {
		if (this.actionView != null) {
			SurfaceHolder holder = this.actionView.getHolder();
			this.actionView.display = true;
			// If the surface isn't created yet, nothing is drawn here; the display flag lets
			// surfaceCreated draw later.
			if (surfaceReady) {
				Canvas cv = holder.lockCanvas();
				if (null != cv) {
					draw(cv);
					holder.unlockCanvasAndPost(cv);
				}
			}
		} else {
			this.actionViewLegacy.display = true;
			this.actionViewLegacy.invalidate();
		}
	}

	private void draw(Canvas canvas) {

		if (canvas == null) {
			Log.e(TAG, "Cant get canvas to draw buttons. Abort.");
			return;
		}

		View buttons = getView();
		if (buttons == null) {
			Log.e(TAG, "Can't get container to draw buttons. Abort");
			return;
		}

		// Local copies keep both flags fixed for the whole pass.
		boolean displayMute = this.displayMute;
		boolean displayClose = this.displayClose;

		Paint paint = new Paint();

		if (this.actionView != null) {
			// clear the canvas

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		} else {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		}

		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);

		Rect frameDest = new Rect();
		frameDest.top = 0;
		frameDest.left = 0;
		frameDest.right = buttons.getWidth();
		frameDest.bottom = buttons.getHeight();

		// Both icons are decoded again on every draw.
		byte[] bb = LorsalorIcon.close();
		Bitmap close = BitmapFactory.decodeByteArray(bb, 0, bb.length);
		if (muted) {
			bb = LorsalorIcon.muted();
		} else {
			bb = LorsalorIcon.mute();
		}
		Bitmap mute = BitmapFactory.decodeByteArray(bb, 0, bb.length);


		// force original sizes
		int muteSizeX = Utils.dp2px(25, density);
		int muteSizeY = Utils.dp2px(31, density);
		int closeSize = Utils.dp2px(30, density);

		Rect dest = new Rect();
		// For traveller ads on the surface path, positions follow the padded content area rather
		// than the view edges.
		if (this.ad != null && this.ad.traveller && !this.legacy) {
			if (displayMute) {
				dest.left = paddingX + Utils.dp2px(5, density);
				dest.top = paddingY + Utils.dp2px(5, density);
				dest.bottom = paddingY + Utils.dp2px(5, density) + muteSizeY;
				dest.right = paddingX + Utils.dp2px(5, density) + muteSizeX;
				// The hit box starts one icon size left of and above the icon and spans four
				// sizes. With density 1 the icon covers x 5..30, and the box covers -20..80.
				mutePosition[0] = dest.left - muteSizeX;
				mutePosition[1] = dest.top - muteSizeY;
				muteDimension[0] = muteSizeX * 4; // easier hit than buttons
				muteDimension[1] = muteSizeY * 4; // easier hit than buttons
				canvas.drawBitmap(mute, null, dest, paint);
			}
			if (displayClose) {
				// With ad.width 320, paddingX 10 and closeSize 30, the icon spans x 280..310 and
				// the hit box spans 250..370.
				dest.left = this.ad.width - paddingX - closeSize;
				dest.top = paddingY;
				dest.bottom = paddingY + closeSize;
				dest.right = this.ad.width - paddingX;
				closePosition[0] = dest.left - closeSize;
				closePosition[1] = paddingY - closeSize;
				closeDimension[0] = closeSize * 4; // easier hit
				closeDimension[1] = closeSize * 4; // easier hit
				canvas.drawBitmap(close, null, dest, paint);
			}
		} else {
			// legacy routine
			if (displayMute) {
				dest.left = Utils.dp2px(5, density);
				dest.top = Utils.dp2px(5, density);
				dest.bottom = Utils.dp2px(5, density) + muteSizeY;
				dest.right = Utils.dp2px(5, density) + muteSizeX;
				mutePosition[0] = dest.left - muteSizeX;
				mutePosition[1] = dest.top - muteSizeY;
				muteDimension[0] = muteSizeX * 4; // easier hit than buttons
				muteDimension[1] = muteSizeY * 4; // easier hit than buttons
				canvas.drawBitmap(mute, null, dest, paint);
			}

			if (displayClose) {
				int offset = Utils.dp2px(5, density);
				// The close icon sits 5dp in from the view's right edge and top edge.
				dest.left = frameDest.right - closeSize - offset;
				dest.top = offset;
				dest.right = dest.left + closeSize;
				dest.bottom = offset + closeSize;
				closePosition[0] = dest.left - closeSize;
				// Vertically this hit box starts at the icon's top edge, not one size above it.
				closePosition[1] = offset;
				closeDimension[0] = closeSize * 4; // easier hit than buttons
				closeDimension[1] = closeSize * 4; // easier hit than buttons
				canvas.drawBitmap(close, null, dest, paint);
			}
		}

	}

	public void displayClose(boolean display) {
		this.displayClose = display;
		addButtons();
	}

	public void displayClose() {
		this.displayClose = true;
		addButtons();
	}

	public void displayMute() {
		this.displayMute = true;
		addButtons();
	}

	public boolean handleTouch(MotionEvent event) {

		// Only presses are handled; moves and releases return false and are not consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int[] xy = new int[2];
			if (actionView != null) {
				this.actionView.getLocationOnScreen(xy);
			} else {
				this.actionViewLegacy.getLocationOnScreen(xy);
			}
			// Raw screen coordinates minus the view's screen position give view-local pixels,
			// matching the stored hit boxes.
			int relativeX = (int) event.getRawX() - xy[0];
			int relativeY = (int) event.getRawY() - xy[1];

			// Close is tested first, so a touch inside both enlarged boxes counts as close.
			if (this.displayClose
					&& isIn(this.closePosition, this.closeDimension, relativeX,
							relativeY)) {
				if (this.callback != null)
					this.callback.onClose(this, false);
				return true;
			}

			if (this.displayMute
					&& isIn(this.mutePosition, this.muteDimension, relativeX, relativeY)) {
				if (this.callback != null) {
					// The callback receives the state from before the toggle; the icon then flips
					// and is redrawn. With no callback the state stays the same but the touch is
					// still consumed.
					this.callback.onMute(this, muted);
					muted = !muted;
					addButtons();
				}
				return true;
			}

			return false;
		}
		return false;
	}

	/**
	 * Bounds are exclusive: for a box at -20 with width 100, x=-20 misses, and x from -19 to 79
	 * hits.
	 */
	private boolean isIn(int[] position, int[] dimension, int x, int y) {
		if (x > position[0] && x < (position[0] + dimension[0])) {
			if (y > position[1] && y < (position[1] + dimension[1])) {
				return true;
			}
		}
		return false;
	}

	private class ActionView extends SurfaceView implements
			SurfaceHolder.Callback {

		public boolean display = false;

		public ActionView(Context context) {
			super(context);

			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setFormat(PixelFormat.TRANSPARENT);

		}

		/**
		 * Redraws after a size or format change so the icons match the new surface.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			addButtons();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
			if (display)
				addButtons();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return handleTouch(event);
		}

	}

	private class ActionViewLegacy extends View {

		public boolean display = false;

		public ActionViewLegacy(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return handleTouch(event);
		}

		/***
		 * Draws the buttons. Legacy API only.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is painted until addButtons has set display.
			if (!this.display) {
				return;
			}
			draw(canvas);
		}

	}

}
