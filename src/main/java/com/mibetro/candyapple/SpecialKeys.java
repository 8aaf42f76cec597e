/*
 * Shows a panel of eight special-key buttons and sends the chosen key code to MainActivity as soon
 * as one is tapped. onCreateView inflates the normal or large layout, styles every button with the
 * bundled font and black text, and wires seven of them to buttonOnClickListener. That listener
 * turns the tapped view into a key code and calls actionSpecialKeys. The eighth button opens the
 * separate Ctrl screen through fireUpSpecialKeysCtrl instead of sending a code. The toolbar is set
 * to its close style with the options menu and action button hidden.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class SpecialKeys extends Fragment {

	/**
	 * Name registered with MainActivity in onAttach.
	 */
	public static final String fragmentName = "SpecialKeys.Name";
	private MainActivity mainActivity;
	private Typeface a2Typeface;
	private FrameLayout frLayout;

	/**
	 * After super.onAttach, getActivity() returns the attached activity, so it can be cast and
	 * told this screen's name.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The options menu is cleared again here because menu preparation can run after onCreateView.
		super.onPrepareOptionsMenu(menu);

		// Clear the options menu
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");

		mainActivity = (MainActivity)  super.getActivity();

		// Set the visibility of various toolbar buttons
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		// Unlike the other screens, the action button is hidden: each key is sent immediately
		// on tap.
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, false);
        
		// Set the Toolbar Navigation mode
		mainActivity.setToolbarNavigation(MainActivity.styleClose);

		setHasOptionsMenu(true);

		if (CandyAppleMain.goBig) {
			frLayout = (FrameLayout) inflater.inflate(R.layout.specialkeyslarge, container, false);
		} else {
			frLayout = (FrameLayout) inflater.inflate(R.layout.specialkeys, container, false);
		}

		// Screen density decides below whether the Reset and Ctrl buttons get squeezed text; below
		// 1.0 their text is drawn at 90% width.
		DisplayMetrics metrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Button buttonReset = (Button) frLayout.findViewById(R.id.skbuttonr1b1);
		buttonReset.setOnClickListener(buttonOnClickListener);
		buttonReset.setTypeface(a2Typeface);
		buttonReset.setTextColor(getResources().getColor(R.color.caBlack));
        if (metrics.density < 1.0f) {
            buttonReset.setTextScaleX(0.9f);
        }

		Button buttonEsc = (Button) frLayout.findViewById(R.id.skbuttonr1b2);
		buttonEsc.setOnClickListener(buttonOnClickListener);
		buttonEsc.setTypeface(a2Typeface);
		buttonEsc.setTextColor(getResources().getColor(R.color.caBlack));

		Button buttonUp = (Button) frLayout.findViewById(R.id.skbuttonr1b3);
		buttonUp.setOnClickListener(buttonOnClickListener);
		buttonUp.setTypeface(a2Typeface);
		buttonUp.setTextColor(getResources().getColor(R.color.caBlack));

		Button buttonTab = (Button) frLayout.findViewById(R.id.skbuttonr1b4);
		buttonTab.setOnClickListener(buttonOnClickListener);
		buttonTab.setTypeface(a2Typeface);
		buttonTab.setTextColor(getResources().getColor(R.color.caBlack));

		Button buttonCtrl = (Button) frLayout.findViewById(R.id.skbuttonr2b1);
		// Ctrl has its own listener, so it never reaches the key-code mapping and opens the Ctrl
		// screen instead.
		buttonCtrl.setOnClickListener(buttonCtrlOnClickListener);
		buttonCtrl.setTypeface(a2Typeface);
		buttonCtrl.setTextColor(getResources().getColor(R.color.caBlack));
        if (metrics.density < 1.0f) {
            buttonCtrl.setTextScaleX(0.9f);
        }

		Button buttonLeft = (Button) frLayout.findViewById(R.id.skbuttonr2b2);
		buttonLeft.setOnClickListener(buttonOnClickListener);
		buttonLeft.setTypeface(a2Typeface);
		buttonLeft.setTextColor(getResources().getColor(R.color.caBlack));

		Button buttonDown = (Button) frLayout.findViewById(R.id.skbuttonr2b3);
		buttonDown.setOnClickListener(buttonOnClickListener);
		buttonDown.setTypeface(a2Typeface);
		buttonDown.setTextColor(getResources().getColor(R.color.caBlack));

		Button buttonRight = (Button) frLayout.findViewById(R.id.skbuttonr2b4);
		buttonRight.setOnClickListener(buttonOnClickListener);
		buttonRight.setTypeface(a2Typeface);
		buttonRight.setTextColor(getResources().getColor(R.color.caBlack));

		return frLayout;
	}

	/**
	 * Matches the tapped view against each button by looking up its id on every click; the ids
	 * differ, so at most one branch applies. A view that matches none keeps the default 0x41, and
	 * the Reset button sends 666.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int specialKey = 0x41; // default
			if (v.equals(frLayout.findViewById(R.id.skbuttonr1b1)))
				specialKey = 666;
			if (v.equals(frLayout.findViewById(R.id.skbuttonr1b2)))
				specialKey = 0x1b;
			if (v.equals(frLayout.findViewById(R.id.skbuttonr1b3)))
				specialKey = 0x0b;
			if (v.equals(frLayout.findViewById(R.id.skbuttonr1b4)))
				specialKey = 0x09;
			if (v.equals(frLayout.findViewById(R.id.skbuttonr2b2)))
				specialKey = 0x08;
			if (v.equals(frLayout.findViewById(R.id.skbuttonr2b3)))
				specialKey = 0x0a;
			if (v.equals(frLayout.findViewById(R.id.skbuttonr2b4)))
				specialKey = 0x15;

			// Do stuff here, sending this character to the Apple II
			mainActivity.actionSpecialKeys(specialKey);
		}
	};
	
	View.OnClickListener buttonCtrlOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening the Ctrl screen is left to MainActivity; no key code is sent from here.
			mainActivity.fireUpSpecialKeysCtrl();
		}
	};
}
