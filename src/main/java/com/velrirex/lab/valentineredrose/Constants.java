/*
 * Shared string constants: the stored values the star and theme list preferences can hold, which
 * both the settings screen and the wallpaper engine compare against, plus some key and tag names.
 */
package com.velrirex.lab.valentineredrose;

public class Constants {
	/** ANGEL PREFERENCE */
	public static final String PREFERENCE_STAR_SELECT1 = "preference_star_value01";
	/**
	 * The settings screen and the engine both fall back to this star value when nothing is stored.
	 */
	public static final String PREFERENCE_STAR_SELECT2 = "preference_star_value02";
	public static final String PREFERENCE_STAR_SELECT3 = "preference_star_value03";

	public static final String PREFERENCE_THEME_SELECT1 = "preference_theme_value01";
	public static final String PREFERENCE_THEME_SELECT2 = "preference_theme_value02";

	/** ANGEL SETTING KEY */
	public static final String TOUCH_ANGEL = "TOUCH_ANGEL";
	public static final String STAR_TIMES = "STAR_TIMES";
	public static final String ANGEL_TOUCH = "angle_touch";
	public static final String ANGEL_DISTOUCH = "angle_distouch";
	public static final String THEME = "THEME";
	public static final String TAG = "VALENTINE_SETTINGS";
}
