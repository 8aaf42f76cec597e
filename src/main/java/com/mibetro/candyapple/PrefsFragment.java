package com.mibetro.candyapple;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Settings screen, over the app's own preferences file. Each change, once stored, goes to
 * MainActivity.updateSettings, which hands it on to the main screen.
 */
public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String fragmentName = "PrefsFragment.Name";
	private MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file Prefs reads; the name must be set before the preferences are added.
		getPreferenceManager().setSharedPreferencesName(MainActivity.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// onPrepareOptionsMenu uses mainActivity, so it must be set before the menu is asked for
		// below.
		mainActivity = (MainActivity) super.getActivity();
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		mainActivity.setToolbarNavigation(MainActivity.styleClose);
		setHasOptionsMenu(true);

		// The preference list is see-through; the theme's background hides the screen under it.
		TypedValue background = new TypedValue();
		mainActivity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		view.setBackgroundColor(background.data);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening only between onResume and onPause: changes stored while the screen is hidden
		// never reach updateSettings.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Runs after the new value is stored, with the key of the preference that changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		((MainActivity) getActivity()).updateSettings(key);
	}
}
