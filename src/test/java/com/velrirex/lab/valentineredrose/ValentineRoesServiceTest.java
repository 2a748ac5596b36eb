/*
 * Drives ValentineRoesEngine as a wallpaper host would: show() creates it on a
 * WallpaperPreview.Screen and makes it visible, then tick() advances the main Looper's clock so
 * the engine's 200 ms redraws run. Each posted frame is read as Robolectric's text description of
 * the bitmaps drawn. The tests cover registration, the redraw cadence and figure cycle, placement
 * on other screens and themes, star blinking per STAR_TIMES value, touches and scrolling.
 * Preferences are written straight into "valentine_preference", the file the engine reads.
 */
package com.velrirex.lab.valentineredrose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper's jobs, on Robolectric's default 320 x 470 screen unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ValentineRoesServiceTest {
	/**
	 * The prefix in each drawn-bitmap line of a canvas description; as the asserts show, " at
	 * (x,y)" follows only when the bitmap was drawn away from the origin.
	 */
	static final String RES = "Bitmap for resource:com.velrirex.lab.valentineredrose:drawable/";

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = context.getSharedPreferences("valentine_preference", Context.MODE_PRIVATE);
	WallpaperPreview.Screen screen = new WallpaperPreview.Screen(context);
	WallpaperService.Engine engine = WallpaperPreview.engine(screen);

	/** The host's part: creates the engine and shows it. */
	void show() {
		engine.onCreate(screen);
		engine.onVisibilityChanged(true);
	}

	/** Lets the given number of 200 ms ticks pass and returns the newest frame. */
	String tick(int frames) {
		// Runs every callback due in the span, so with a 200 ms cadence each tick adds one frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200 * frames));
		// Throws if no frame has been drawn yet.
		return screen.frames.get(screen.frames.size() - 1);
	}

	@Test
	public void pickerFindsWallpaperAndItsSettings() throws Exception {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one wallpaper service must answer the wallpaper intent.
		assertEquals(1, found.size());
		assertEquals(ValentineRoesService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
		assertEquals(SettingsActivity.class.getName(),
				new WallpaperInfo(context, found.get(0)).getSettingsActivity());
	}

	@Test
	public void drawsEvery200msWhileVisibleAndCyclesFigureFrames() {
		show();
		String[] first = tick(1).split("\n");
		// Index 1 is the first drawn bitmap, the background.
		assertEquals(RES + "bg", first[1]);
		assertEquals(RES + "rose at (0,875)", first[2]);
		// The figure rests at (140,200) but jiggles by 4 pixels on the first two frames, to
		// (136,204) or (144,196).
		assertTrue(first[3], first[3].matches(".*twins_1_0 at \\((136,204|144,196)\\)"));
		assertTrue(first[4], first[4].matches(".*twins_2_0 at \\((236,304|244,296)\\)"));
		assertEquals(RES + "star", first[5]);
		assertTrue(tick(1).matches("(?s).*twins_1_1 at \\((136,204|144,196)\\).*"));
		assertTrue(tick(1).contains(RES + "twins_1_2 at (140,200)\n" + RES + "twins_2_2 at (240,300)"));
		// The fourth frame wraps back to _0, so the figures cycle through three frames.
		assertTrue(tick(1).contains("twins_1_0"));
		assertEquals(4, screen.frames.size());

		// Once hidden, no further frames are posted even while time passes.
		engine.onVisibilityChanged(false);
		tick(5);
		assertEquals(4, screen.frames.size());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void themeAndWideScreenPlaceThePictures() {
		show();
		// 1080 x 1920: ratio 1.35, so the foreground sits at 1920 / 1.35 - 300 = 1122
		String frame = tick(3);
		assertTrue(frame, frame.contains(RES + "bg\n" + RES + "rose at (0,1122)\n"
				+ RES + "twins_1_2 at (340,700)\n" + RES + "twins_2_2 at (640,400)"));

		engine.onVisibilityChanged(false);
		// The theme is written while hidden and is picked up when the engine is shown again.
		prefs.edit().putString("THEME", Constants.PREFERENCE_THEME_SELECT2).commit();
		engine.onVisibilityChanged(true);
		assertTrue(tick(1).contains(RES + "sky\n" + RES + "ground at (0,1172)"));
	}

	@Test
	public void starBlinksAsChosenAndFollowsAChangeWhileVisible() {
		// Only created here; each loop pass makes it visible and hides it again.
		engine.onCreate(screen);
		String[] values = { Constants.PREFERENCE_STAR_SELECT1, Constants.PREFERENCE_STAR_SELECT2,
				Constants.PREFERENCE_STAR_SELECT3 };
		// Star frames expected in 45 ticks for each value: SELECT1 shows the star on every frame.
		int[] shown = { 45, 18, 20 };
		for (int i = 0; i < values.length; i++) {
			prefs.edit().putString("STAR_TIMES", values[i]).commit();
			engine.onVisibilityChanged(true);
			tick(45);
			assertEquals(values[i], shown[i], starFrames());
			engine.onVisibilityChanged(false);
			// Cleared so each count covers only the setting under test.
			screen.frames.clear();
		}

		// still SELECT3: 4 of the first 5 frames, then SELECT1 reaches the visible engine
		engine.onVisibilityChanged(true);
		tick(5);
		// Committed while visible, and SELECT1 adds the star to all 5 later frames without a
		// visibility change.
		prefs.edit().putString("STAR_TIMES", Constants.PREFERENCE_STAR_SELECT1).commit();
		tick(5);
		assertEquals(4 + 5, starFrames());
	}

	long starFrames() {
		return screen.frames.stream().filter(f -> f.contains("star")).count();
	}

	@Test
	public void touchInAFigureShowsItsTouchFrameOnce() {
		show();
		// The engine's private window flags must not hold FLAG_NOT_TOUCHABLE, or the host would
		// send it no touches.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		tick(1);
		// (150,210) falls inside the first figure drawn at (140,200).
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 210, 0));
		String frame = tick(1);
		// The touched figure shows _3 for one frame while the other figure keeps cycling.
		assertTrue(frame, frame.contains(RES + "twins_1_3 at (140,200)"));
		assertTrue(frame, frame.contains("twins_2_1"));
		assertTrue(tick(1).contains("twins_1_1"));

		// (10,10) hits no figure, so no touch frame follows.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(tick(1).contains("_3"));
		// With TOUCH_ANGEL off even a touch on the figure is ignored.
		prefs.edit().putBoolean("TOUCH_ANGEL", false).commit();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 210, 0));
		assertFalse(tick(1).contains("_3"));
	}

	@Test
	public void scrollingMovesBackgroundForegroundAndStar() {
		show();
		// The fifth argument is xPixels; -40 moves the background, foreground and star 40 pixels
		// left.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -40, 0);
		String frame = tick(1);
		assertTrue(frame, frame.contains(RES + "bg at (-40,0)\n" + RES + "rose at (-40,875)"));
		assertTrue(frame, frame.contains(RES + "star at (-40,0)"));
	}
}
