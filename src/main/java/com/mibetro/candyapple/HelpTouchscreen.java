/*
 * Builds the touchscreen joystick help screen. It inflates the shared help layout and fills three
 * text views: an introductory paragraph, a heading, and a paragraph on the two joystick modes, all
 * in an asset font sized from the smaller screen side. onAttach records the screen name with the
 * MainActivity host. onCreateView caches that activity and hides the toolbar buttons.
 * onPrepareOptionsMenu reuses the cached reference, so it needs onCreateView to have run.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class HelpTouchscreen extends Fragment {
  /**
   * Value handed to the activity on attach to mark this screen as current.
   */
  public static final String fragmentName = "HelpTouchscreen.Name";
  
  /**
   * Null until onCreateView sets it; onPrepareOptionsMenu reads it without a null check.
   */
  MainActivity mainActivity;
  private Typeface a2Typeface;

  private final String overview = "A touchscreen joystick is available in portrait mode and in landscape mode with 'No Buttons' turned on.  'No Buttons' mode is available for landscape "+
                                  "by using the 'N' gesture on the Apple //e display.  In portrait mode use the slide left or slide right gesture to switch to joystick view.  See the "+
                                  "gestures help screen for more details.";
  private final String joystickTypes = "Two joystick modes are available.  The 'Regular Analog' mode provides a full continuous range of joystick movement in each axis. " +
                                       " '3x3' mode provides a 9 zone joystick which is useful, for example, where the required controls are fully left, centred or fully right. " +
                                       " A small buffer area exists around the visible joystick area to help if your finger moves slightly outside the joystick touchscreen area.";
  /**
   * Called before the view exists, so it reads the host through getActivity.
   */
  @Override
  public void onAttach (Activity activity) {
    super.onAttach(activity);
    ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
  }
  
  /**
   * Keeps the options menu cleared on each preparation; relies on mainActivity set in
   * onCreateView.
   */
  @Override
  public void onPrepareOptionsMenu (Menu menu) {
    super.onPrepareOptionsMenu(menu);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    TextView txt1, txt2, txt3;

    mainActivity = (MainActivity) super.getActivity();
    mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
    // Enables onPrepareOptionsMenu, which reapplies the menu hiding each time the menu is
    // prepared.
    setHasOptionsMenu(true);

    
    // Not attached to the container here; the returned view is added by the fragment machinery.
    FrameLayout llLayout =(FrameLayout) inflater.inflate(R.layout.helpgeneric, container, false);
    
    // For a 720 px short side, body text is 720/23 = 31 px and the heading is 720/18 = 40 px after
    // integer division.
    int smallestDim = Math.min(((MainActivity) getActivity()).getScreenWidth(),
                               ((MainActivity) getActivity()).getScreenHeight());

    a2Typeface=Typeface.createFromAsset(super.getActivity().getAssets(),"fonts/a2e.ttf");

    // This screen uses only ids ghctext1 to ghctext3, so the rest of the shared layout keeps its
    // layout-defined state.
    txt1 = (TextView)llLayout.findViewById(R.id.ghctext1);
    txt1.setTypeface(a2Typeface);
    txt1.setText("A touchscreen joystick is available in portrait mode and in landscape mode with 'No Buttons' turned on.  'No Buttons' mode is available for landscape " +
                 "by using the 'N' gesture on the Apple //e display.  In portrait mode use the slide left or slide right gesture to switch to joystick view.  See the " +
                 "gestures help screen for more details.");
    txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt1.setVisibility(TextView.VISIBLE);

    txt2 = (TextView)llLayout.findViewById(R.id.ghctext2);
    txt2.setTypeface(a2Typeface);
    txt2.setText("Joystick Types");
    txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt2.setVisibility(TextView.VISIBLE);

    txt3 = (TextView)llLayout.findViewById(R.id.ghctext3);
    txt3.setTypeface(a2Typeface);
    txt3.setText("Two joystick modes are available.  The 'Regular Analog' mode provides a full continuous range of joystick movement in each axis.  " +
               "'3x3' mode provides a 9 zone joystick which is useful, for example, where the required controls are fully left, centred or fully right.  " +
               "A small buffer area exists around the visible joystick area to help if your finger moves slightly outside the joystick touchscreen area.");
    txt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt3.setVisibility(TextView.VISIBLE);
    
    // The returned layout becomes this fragment's content.
    return llLayout;
  }
}
