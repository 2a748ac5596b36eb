/*
 * Preference screen for the wallpaper, built from an XML resource and saved in the
 * "valentine_preference" file, which the wallpaper engine also reads. onCreate names that file
 * before loading the resource. initPreference then finds the spirit, star, theme and more-switch
 * preferences and pushes the stored values back onto them through the getter methods. The star and
 * theme getters turn stored strings into list indices. getMoreSwitch also enables or disables the
 * theme list, so it can only run once theme has been found.
 */
package com.velrirex.lab.valentineredrose;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("unused")
	private Context mContext = this;
	/** Preference File Fields */
	private SharedPreferences prefs;
	/** CheckBoxPreference of Over Preferences */
	private CheckBoxPreference spirit;
	private ListPreference star;
	/** SwitcherCheckBoxPreference of More preferences */
	private ListPreference theme;
	private CheckBoxPreference moreSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** Use the user defined name as the preference file name */
		getPreferenceManager().setSharedPreferencesName("valentine_preference");
		addPreferencesFromResource(R.xml.preference);
		// The getters read through this handle, which opens the same file the preference manager
		// was just pointed at.
		prefs = getSharedPreferences("valentine_preference", MODE_PRIVATE);
		initPreference();
	}

	/**
	 * @function initPreference : initiate preferences
	 */
	public void initPreference() {
		spirit = (CheckBoxPreference) findPreference(getString(
				R.string.preference_sprirt_key));
		// An unset spirit switch reads as checked, matching the engine's own default of true.
		spirit.setChecked(getSpiritSwitch());
		star = (ListPreference) findPreference(getString(
				R.string.preference_star_key));
		star.setValueIndex(getStarValue());
		theme = (ListPreference) findPreference(getString(
				R.string.preference_theme_key));
		theme.setValueIndex(getThemeValue());
		moreSwitch = (CheckBoxPreference) findPreference(getString(
				R.string.preference_setting_more_switch_key));
		// theme was found above, which getMoreSwitch needs because it calls theme.setEnabled.
		moreSwitch.setChecked(getMoreSwitch());
		moreSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Re-reads the stored switch and enables or disables the theme list to match.
				// Returning true marks the click as handled.
				getMoreSwitch();
				return true;
			}
		});
	}

	public boolean getSpiritSwitch() {
		return prefs.getBoolean(
				getString(R.string.preference_sprirt_key), true);
	}

	public int getStarValue() {
		// Stays 1 when the stored string matches none of the three values. A missing key reads
		// SELECT2, which also gives 1. Example: "preference_star_value03" maps to index 2.
		int index = 1;
		String value = prefs.getString(
				getString(R.string.preference_star_key),
				Constants.PREFERENCE_STAR_SELECT2);
		if (value.equals(Constants.PREFERENCE_STAR_SELECT1)) {
			index = 0;
		} else if (value.equals(Constants.PREFERENCE_STAR_SELECT2)) {
			index = 1;
		} else if (value.equals(Constants.PREFERENCE_STAR_SELECT3)) {
			index = 2;
		}
		return index;
	}

	public boolean getMoreSwitch() {
		boolean tmp = prefs.getBoolean(
				getString(R.string.preference_setting_more_switch_key), true);
		theme.setEnabled(tmp);
		return tmp;
	}

	public int getThemeValue() {
		// Any stored theme string other than SELECT2 gives index 0.
		int index = 0;
		String value = prefs.getString(
				getString(R.string.preference_theme_key),
				Constants.PREFERENCE_THEME_SELECT1);
		if (value.equals(Constants.PREFERENCE_THEME_SELECT1)) {
			index = 0;
		} else if (value.equals(Constants.PREFERENCE_THEME_SELECT2)) {
			index = 1;
		}
		return index;
	}
}
