/*
 * Tests the settings screen against the "valentine_preference" file: stored values select list
 * entries when the activity opens, a list choice is written back and then drawn by a wallpaper
 * engine on a WallpaperPreview.Screen, and MORE_SWITCH toggles whether the THEME list is enabled.
 * open() builds a new activity, so it reads whatever the preferences hold at that moment.
 */
package com.velrirex.lab.valentineredrose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, and how its choices reach the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same file the activity writes and the engine reads; commit() makes each write visible
	 * before the next open().
	 */
	SharedPreferences prefs = context.getSharedPreferences("valentine_preference", Context.MODE_PRIVATE);
	SettingsActivity activity;

	void open() {
		activity = Robolectric.setupActivity(SettingsActivity.class);
	}

	ListPreference list(String key) {
		return (ListPreference) activity.findPreference(key);
	}

	int index(String key) {
		// The position of the current value among the list's entry values, or -1 if that value is
		// not one of them.
		return list(key).findIndexOfValue(list(key).getValue());
	}

	@Test
	public void opensWithTheStoredValues() {
		prefs.edit().putString("STAR_TIMES", Constants.PREFERENCE_STAR_SELECT3)
				.putString("THEME", Constants.PREFERENCE_THEME_SELECT2).commit();
		open();
		assertEquals(2, index("STAR_TIMES"));
		assertEquals(1, index("THEME"));
		// Never stored here, so this checks the default shown.
		assertTrue(((CheckBoxPreference) activity.findPreference("TOUCH_ANGEL")).isChecked());

		// An unrecognised stored value still reads as index 1, so the list falls back to its
		// second entry.
		prefs.edit().putString("STAR_TIMES", "unknown").commit();
		open();
		assertEquals(1, index("STAR_TIMES"));
	}

	@Test
	public void aChoiceIsStoredAndDrawnByTheWallpaper() {
		open();
		list("THEME").setValue(Constants.PREFERENCE_THEME_SELECT2);
		assertEquals(Constants.PREFERENCE_THEME_SELECT2, prefs.getString("THEME", null));

		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(context);
		WallpaperService.Engine engine = WallpaperPreview.engine(screen);
		engine.onCreate(screen);
		engine.onVisibilityChanged(true);
		// One 200 ms tick yields the first frame, which already uses the sky background of the
		// chosen theme.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(screen.frames.get(0).contains("drawable/sky"));
	}

	@Test
	public void moreSwitchEnablesTheThemeList() {
		open();
		CheckBoxPreference more = (CheckBoxPreference) activity.findPreference("MORE_SWITCH");
		more.performClick(activity.getPreferenceScreen());
		// The first click switches it off and stores false, which disables THEME; the second click
		// enables THEME again.
		assertFalse(prefs.getBoolean("MORE_SWITCH", true));
		assertFalse(list("THEME").isEnabled());
		more.performClick(activity.getPreferenceScreen());
		assertTrue(list("THEME").isEnabled());
	}
}
