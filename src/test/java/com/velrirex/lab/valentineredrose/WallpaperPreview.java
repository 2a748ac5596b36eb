/*
 * Plays the wallpaper host inside Robolectric: preview() finds the service through the wallpaper
 * intent, opens the settings activity its WallpaperInfo names and prints each preference, then
 * runs an engine on a Screen for one second and prints every frame. Screen stands in for the
 * surface: lockCanvas gives a fresh canvas over a bitmap of the display size, and
 * unlockCanvasAndPost stores that canvas's text description. engine() is shared with the other
 * tests, which call onCreate and onVisibilityChanged themselves.
 */
package com.velrirex.lab.valentineredrose;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric stands in for the phone. This does the wallpaper picker's part (find the
 * wallpaper, open its settings, show it on a screen) and prints what it sees. Run it with
 * `mvn test -Dtest=WallpaperPreview`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WallpaperPreview {

	/** A screen for the engine: each frame is a Canvas over a Bitmap of the screen's size. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * One description per posted frame in drawing order; only unlockCanvasAndPost adds to it,
		 * and tests may clear it.
		 */
		final List<String> frames = new ArrayList<>();
		final int width, height;

		Screen(Context context) {
			// Taken from the display metrics of the active qualifiers, e.g. w360dp-h640dp at
			// xxhdpi gives 1080 x 1920.
			width = context.getResources().getDisplayMetrics().widthPixels;
			height = context.getResources().getDisplayMetrics().heightPixels;
		}

		@Override
		public Canvas lockCanvas() {
			// A new bitmap each time, so a description holds only the draws of that one frame.
			return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames.add(shadowOf(canvas).getDescription());
		}
	}

	/** Creates the service as the host does and an engine that draws on the given screen. */
	static WallpaperService.Engine engine(Screen screen) {
		ValentineRoesService service = Robolectric.setupService(ValentineRoesService.class);
		// The engine is an inner class, so it needs the service instance; overriding
		// getSurfaceHolder sends its drawing to the given screen, as no host surface is attached.
		return service.new ValentineRoesEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return screen;
			}
		};
	}

	@Test
	public void preview() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Throws if no wallpaper service is registered.
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		System.out.println("Wallpaper: " + info.loadLabel(pm) + ", settings: " + info.getSettingsActivity());

		Intent open = new Intent().setClassName(context, info.getSettingsActivity());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		PreferenceScreen preferences = settings.getPreferenceScreen();
		for (int i = 0; i < preferences.getPreferenceCount(); i++) {
			Preference p = preferences.getPreference(i);
			// Every top-level preference must be a ListPreference or a TwoStatePreference, or the
			// cast throws.
			Object value = p instanceof ListPreference ? ((ListPreference) p).getEntry()
					: ((TwoStatePreference) p).isChecked();
			System.out.println("  " + p.getTitle() + ": " + value + (p.isEnabled() ? "" : " (disabled)"));
		}

		Screen screen = new Screen(context);
		WallpaperService.Engine engine = engine(screen);
		engine.onCreate(screen);
		engine.onVisibilityChanged(true);
		// One second at the 200 ms cadence gives five frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		for (int i = 0; i < screen.frames.size(); i++) {
			System.out.println("Frame " + (i + 1) + " (" + screen.width + "x" + screen.height + "):\n"
					+ screen.frames.get(i));
		}
	}
}
