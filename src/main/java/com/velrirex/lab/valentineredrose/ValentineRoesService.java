/*
 * Live wallpaper that paints a themed background, two animated figures and an optional star layer
 * on the wallpaper surface every 200 ms. Each engine reads its settings from the shared
 * "valentine_preference" file and reloads them through the change listener. It rebuilds its
 * bitmaps and counters each time it becomes visible. Drawing is a Runnable posted to a Handler
 * created in onCreate(SurfaceHolder); draw reposts itself, and hiding the wallpaper removes the
 * pending post, which ends the loop. A touch inside a 300-pixel square at either figure flags that
 * figure to show a special frame on the next paint.
 */
package com.velrirex.lab.valentineredrose;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class ValentineRoesService extends WallpaperService {

	private Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// initRes decodes all bitmaps through this context, so it must be set before any engine
		// becomes visible.
		mContext = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new ValentineRoesEngine();
	}

	public class ValentineRoesEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		// Common Variant Fields
		private int[] roseCommonPictures = { R.drawable.bg, R.drawable.rose,
				R.drawable.star };
		/**
		 * The slot order matters for both theme arrays: index 0 is the full backdrop, 1 the
		 * overlay drawn near the bottom, and 2 the star layer. drawBackground and drawStar index
		 * CommonBitmaps by these positions.
		 */
		private int[] skyCommonPictures = { R.drawable.sky, R.drawable.ground,
				R.drawable.star };

		// Lover Frame Pictures
		private int[] twins1Picture = { R.drawable.twins_1_0,
				R.drawable.twins_1_1, R.drawable.twins_1_2,
				R.drawable.twins_1_3, R.drawable.twins_1_4 };
		/**
		 * The animation draws frames 0 to 2 in turn, and frame 3 for one paint after a touch.
		 */
		private int[] twins2Picture = { R.drawable.twins_2_0,
				R.drawable.twins_2_1, R.drawable.twins_2_2,
				R.drawable.twins_2_3, R.drawable.twins_2_4, };

		private Bitmap[] twins1Bitmaps;
		private Bitmap[] twins2Bitmaps;
		private Bitmap[] CommonBitmaps;
		private final String TAG = ValentineRoesService.class.getSimpleName();

		private Handler mHandler;
		private SharedPreferences prefs;
		/**
		 * Filled once from the display metrics when the engine is built. These values choose the
		 * figure layout and place the background overlay.
		 */
		int screenWidth = 0, screenHeight = 0;

		/** Define Preferences Fields */
		private String theme;
		private String star;
		private boolean spirit;

		public ValentineRoesEngine() {
			super();
			prefs = getSharedPreferences("valentine_preference", MODE_PRIVATE);
			getDefaultScreenSize();
		}

		public void getDefaultScreenSize() {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			Log.i(TAG, "Screen Default Ratio: [" + screenWidth + "x"
					+ screenHeight + "]");
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent would receive no events and the figures could not react.
			setTouchEventsEnabled(true);
			// The Handler is bound to the thread running onCreate, so every draw runs on that
			// thread.
			mHandler = new Handler();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

		}

		private float xOffsetf;

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			// The backdrop and star layer are drawn at this pixel offset, so they pan as the home
			// screen scrolls. The figures are not shifted.
			xOffsetf = xPixelOffset;
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			if (spirit) {
				// The hit box is a fixed 300x300 square from the figure's top-left corner,
				// whatever the bitmap size. Example: a figure at (140,200) is hit by a touch at
				// (300,450).
				Rect rect1 = new Rect((int) twins1PositionX,
						(int) twins1PositionY,
						(int) twins1PositionX + 300,
						(int) twins1PositionY + 300);
				if (rect1.contains((int) event.getX(), (int) event.getY())) {
					twins1Status = true;
				}
				Rect rect2 = new Rect((int) twins2PositionX,
						(int) twins2PositionY,
						(int) twins2PositionX + 300,
						(int) twins2PositionY + 300);
				if (rect2.contains((int) event.getX(), (int) event.getY())) {
					twins2Status = true;
				}
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				// Settings and bitmaps must be loaded before the first draw, because every draw
				// method dereferences them.
				initConfig();
				mHandler.postDelayed(drawThread, 200);
			} else {
				// draw only reposts itself, so removing the pending post stops painting while
				// hidden.
				mHandler.removeCallbacks(drawThread);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Only used as a Runnable posted to mHandler. It is never started, so run executes on the
		 * Handler's thread.
		 */
		public Thread drawThread = new Thread() {
			@Override
			public void run() {
				draw();
			}
		};

		public void initConfig() {
			prefs = getSharedPreferences("valentine_preference", MODE_PRIVATE);
			// A null key still loads all three setting fields, because the listener ignores the
			// key.
			onSharedPreferenceChanged(prefs, null);
			prefs.registerOnSharedPreferenceChangeListener(this);
			/* Initiate control fields */
			initControls();
			/* Load sources to engine manager */
			initRes();
		}

		/**
		 * @function initRes : Init source pictures for display
		 */
		private void initRes() {
			// The theme string picks which picture set fills CommonBitmaps.
			if (theme.equals(Constants.PREFERENCE_THEME_SELECT1)) {
				CommonBitmaps = new Bitmap[roseCommonPictures.length];
				for (int i = 0, j = CommonBitmaps.length; i < j; i++)
					CommonBitmaps[i] = BitmapFactory.decodeResource(
							mContext.getResources(), roseCommonPictures[i]);
			} else if (theme.equals(Constants.PREFERENCE_THEME_SELECT2)) {
				CommonBitmaps = new Bitmap[skyCommonPictures.length];
				for (int i = 0, j = CommonBitmaps.length; i < j; i++)
					CommonBitmaps[i] = BitmapFactory.decodeResource(
							mContext.getResources(), skyCommonPictures[i]);
			}

			twins1Bitmaps = new Bitmap[twins1Picture.length];
			for (int i = 0, j = twins1Bitmaps.length; i < j; i++)
				twins1Bitmaps[i] = BitmapFactory.decodeResource(
						mContext.getResources(), twins1Picture[i]);

			twins2Bitmaps = new Bitmap[twins2Picture.length];
			for (int i = 0, j = twins2Bitmaps.length; i < j; i++)
				twins2Bitmaps[i] = BitmapFactory.decodeResource(
						mContext.getResources(), twins2Picture[i]);
		}

		private void initControls() {
			this.xOffsetf = 0f;
			this.twins_1_frame = 0;
			this.twins_2_frame = 0;
			// Screens wider than 1000 px use the larger coordinates. Example: a 1080 px wide
			// screen puts the figures at (340,700) and (640,400).
			if (screenWidth > 1000) {
				this.twins1PositionX = 340;
				this.twins1PositionY = 700;
				this.twins2PositionX = 640;
				this.twins2PositionY = 400;
			} else {
				this.twins1PositionX = 140;
				this.twins1PositionY = 200;
				this.twins2PositionX = 240;
				this.twins2PositionY = 300;
			}

			this.twins1Status = false;
			this.twins2Status = false;
			// Restarts the star blink cycle at its visible phase.
			this.starStatus = 0;
		}

		private void draw() {
			final SurfaceHolder holder = getSurfaceHolder();
			// lockCanvas can return null when the surface is not ready. That frame is then
			// skipped.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				drawBackground(canvas);
				drawTwins1(canvas);
				drawTwins2(canvas);
				drawStar(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
			// The repost happens even when no canvas was obtained, so the loop keeps running until
			// onVisibilityChanged removes it.
			mHandler.postDelayed(drawThread, 200);
		}

		private void drawBackground(Canvas canvas) {
			// Example: a 1080x1920 screen gives a ratio of 1.35. The rose overlay then lands at y
			// = 1920/1.35 - 300 ≈ 1122, and the sky overlay sits 50 px lower.
			double scal_ratio = screenWidth / (double) 800;
			if (theme.equals(Constants.PREFERENCE_THEME_SELECT1)) {
				canvas.drawBitmap(CommonBitmaps[0], xOffsetf, 0, null);
				canvas.drawBitmap(CommonBitmaps[1], xOffsetf,
						(int) (screenHeight / scal_ratio - 300), null);
			} else if (theme.equals(Constants.PREFERENCE_THEME_SELECT2)) {
				canvas.drawBitmap(CommonBitmaps[0], xOffsetf, 0, null);
				canvas.drawBitmap(CommonBitmaps[1], xOffsetf,
						(int) (screenHeight / scal_ratio - 250), null);
			}
		}

		/* Twins 1 control fields */
		private int twins_1_frame;
		private boolean twins1Status;
		private float twins1PositionX;
		private float twins1PositionY;

		/**
		 * Three cases: a touch draws frame 3 at the rest position and clears the flag without
		 * moving the frame counter. Frame 2 is drawn at rest and resets the counter to 0. Frames 0
		 * and 1 are drawn 4 px off diagonally in a random direction before the counter advances.
		 * One cycle therefore takes three paints, 600 ms.
		 */
		private void drawTwins1(Canvas canvas) {
			if (twins1Status) {
				canvas.drawBitmap(twins1Bitmaps[3], twins1PositionX,
						twins1PositionY, null);
				twins1Status = false;
			} else if (twins_1_frame == 2) {
				canvas.drawBitmap(twins1Bitmaps[twins_1_frame], twins1PositionX,
						twins1PositionY, null);
				twins_1_frame = 0;
			} else {
				if (Math.random() < 0.5) {
					canvas.drawBitmap(twins1Bitmaps[twins_1_frame++],
							twins1PositionX - 4, twins1PositionY + 4, null);
				} else {
					canvas.drawBitmap(twins1Bitmaps[twins_1_frame++],
							twins1PositionX + 4, twins1PositionY - 4, null);
				}
			}
			if (twins1PositionY < 0)
				twins1PositionY = 700;
		}

		/* Twins 2 control fields */
		private int twins_2_frame;
		private boolean twins2Status;
		private float twins2PositionX;
		private float twins2PositionY;

		/**
		 * Same three-case animation as drawTwins1, applied to the second figure's own counter,
		 * flag and position.
		 */
		private void drawTwins2(Canvas canvas) {
			if (twins2Status) {
				canvas.drawBitmap(twins2Bitmaps[3], twins2PositionX,
						twins2PositionY, null);
				twins2Status = false;
			} else if (twins_2_frame == 2) {
				canvas.drawBitmap(twins2Bitmaps[twins_2_frame], twins2PositionX,
						twins2PositionY, null);
				twins_2_frame = 0;
			} else {
				if (Math.random() < 0.5) {
					canvas.drawBitmap(twins2Bitmaps[twins_2_frame++],
							twins2PositionX - 4, twins2PositionY + 4, null);
				} else {
					canvas.drawBitmap(twins2Bitmaps[twins_2_frame++],
							twins2PositionX + 4, twins2PositionY - 4, null);
				}
			}
			if (twins2PositionY < 0)
				twins2PositionY = 400;
		}

		/* Star control fields */
		private int starStatus;

		/**
		 * Example: SELECT1 draws every paint. SELECT2 draws on states 0 and 1, skips 2 and 3, and
		 * resets at 4, so the star is shown 2 paints out of 5. SELECT3 draws on states 0 to 3,
		 * skips 4 to 7, and resets at 8, showing 4 out of 9. Any other value draws nothing.
		 */
		private void drawStar(Canvas canvas) {
			if (star.equals(Constants.PREFERENCE_STAR_SELECT1)) {
				canvas.drawBitmap(CommonBitmaps[2], xOffsetf, 0, null);
			} else if (star.equals(Constants.PREFERENCE_STAR_SELECT2)) {
				if (starStatus == 0 || starStatus == 1) {
					canvas.drawBitmap(CommonBitmaps[2], xOffsetf, 0, null);
					starStatus++;
				} else if (starStatus == 2 || starStatus == 3) {
					starStatus++;
				} else {
					starStatus = 0;
				}
			} else if (star.equals(Constants.PREFERENCE_STAR_SELECT3)) {
				if (starStatus < 4) {
					canvas.drawBitmap(CommonBitmaps[2], xOffsetf, 0, null);
					starStatus++;
				} else if (starStatus >= 4 && starStatus < 8) {
					starStatus++;
				} else {
					starStatus = 0;
				}
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Reads all three settings from the prefs field whatever key changed, using the same
			// defaults as the settings screen. A new theme string takes effect in drawBackground
			// at once, but the bitmaps are only reloaded at the next initConfig.
			spirit = prefs.getBoolean(
					getString(R.string.preference_sprirt_key), true);
			star = prefs.getString(
					getString(R.string.preference_star_key),
					Constants.PREFERENCE_STAR_SELECT2);
			theme = prefs.getString(
					getString(R.string.preference_theme_key),
					Constants.PREFERENCE_THEME_SELECT1);
		}
	}
}
