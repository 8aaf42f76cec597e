/*
 * Shows a screen with one text field and a header in the bundled font, and arms the toolbar action
 * for the Ctrl-key screen with the label SEND. onCreateView inflates the normal or large layout
 * according to goBig. The typed text stays in ctrlKeyEditText, where package code can read it.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SpecialKeysCtrl extends Fragment {

	public static final String fragmentName = "SpecialKeysCtrl.Name";
	private MainActivity mainActivity;
	private Typeface a2Typeface;
	private FrameLayout frLayout;
	private TextView headerText1;
	private Button applyButton, cancelButton;
	/**
	 * Protected so package code can read the entered text; it is assigned in onCreateView, so it
	 * is null before the view exists.
	 */
	protected EditText ctrlKeyEditText;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
	}

	/**
	 * Menu preparation can run after onCreateView, so the options menu is hidden again here.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Clear the options menu
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");

		mainActivity = (MainActivity)  super.getActivity();
		// actionFrag is switched to this screen's action before the action button is shown and
		// labelled SEND below.
		mainActivity.actionFrag = mainActivity.actionButtonspecialctrlkey;

		// Set the visibility of various toolbar buttons
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);

		// Set the Toolbar Navigation mode
		mainActivity.setToolbarNavigation(MainActivity.styleClose);

		mainActivity.setToolbarActionButtonText("SEND");

		setHasOptionsMenu(true);

		if (CandyAppleMain.goBig) {
			frLayout = (FrameLayout) inflater.inflate(R.layout.specialkeysctrllarge, container, false);
		} else {
			frLayout = (FrameLayout) inflater.inflate(R.layout.specialkeysctrl, container, false);
		}

		ctrlKeyEditText = (EditText) frLayout.findViewById(R.id.ctrlchar);	
		ctrlKeyEditText.setTypeface(a2Typeface);

		headerText1 = (TextView) frLayout.findViewById(R.id.headertext1);
		headerText1.setTypeface(a2Typeface);
		
		return frLayout;
	}
}
