/*
 * Builds the gestures help screen from the shared help layout. It sets an introductory paragraph,
 * then four heading and body pairs covering the keyboard toggle, keyboard chooser, button sliding
 * and landscape button gestures, all in an asset font. Headings are sized at one eighteenth and
 * body text at one twenty-third of the smaller screen side. onAttach records the screen name with
 * the MainActivity host. onCreateView stores that activity and hides the toolbar buttons, and
 * onPrepareOptionsMenu later reuses the stored reference.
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

public class HelpGestures extends Fragment {
  /**
   * Name passed to the activity in onAttach so that it knows this screen is current.
   */
  public static final String fragmentName = "HelpGestures.Name";
  
  /**
   * Null until onCreateView runs; onPrepareOptionsMenu dereferences it without a check.
   */
  MainActivity mainActivity;
  private Typeface a2Typeface;

  String overview = "Various features and options can be controlled with on-screen gestures.  Gestures can be made anywhere on the Apple display area when the main screen is visible.  To avoid accidental use, gestures made in the button area of the screen do nothing.  As well, gestures should stay outside the touchscreen joystick if it is enabled.";
  String softKeyboard = "Draw an 'S' to toggle the soft keyboard between visible and hidden.";
  String chooseKeyboard = "Draw a 'C' to choose the soft keyboard you wish to use.  This lets you use Swype, 8pen, etc. with cAndy Apple.";
  String slideButtons = "Drag your finger horizontally to move to the next set of buttons.  This allows access to 36 buttons in portrait and another 36 in landscape.";
  String noButtons = "Draw an 'N' to toggle whether on-screen buttons are used in landscape.  This will usually result in a larger Apple display.";
  
  /**
   * Runs before onCreateView, so it uses getActivity directly instead of the mainActivity field.
   */
  @Override
  public void onAttach (Activity activity) {
    super.onAttach(activity);
    ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
  }
  
  /**
   * Reapplied on every menu preparation so the options menu stays cleared while this screen
   * shows.
   */
  @Override
  public void onPrepareOptionsMenu (Menu menu) {
    super.onPrepareOptionsMenu(menu);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    TextView txt1, txt2, txt3, txt4, txt5,txt8,txt9,txt10,txt11;

    mainActivity = (MainActivity) super.getActivity();
    mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
    // Without this flag onPrepareOptionsMenu is not called, and the menu hiding it reapplies would
    // stop.
    setHasOptionsMenu(true);

    // Inflated without attaching; the fragment's container adds the returned view.
    FrameLayout llLayout =(FrameLayout) inflater.inflate(R.layout.helpgeneric, container, false);      

    // For a 1080 px short side, integer division gives 1080/23 = 46 px body text and 1080/18 = 60
    // px headings.
    int smallestDim = Math.min(((MainActivity) getActivity()).getScreenWidth(),((MainActivity) getActivity()).getScreenHeight());

    a2Typeface=Typeface.createFromAsset(super.getActivity().getAssets(),"fonts/a2e.ttf");

    txt1 = (TextView)llLayout.findViewById(R.id.ghctext1);
    txt1.setTypeface(a2Typeface);
    txt1.setText(overview);
    txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt1.setVisibility(TextView.VISIBLE);

    txt2 = (TextView)llLayout.findViewById(R.id.ghctext2);
    txt2.setTypeface(a2Typeface);
    txt2.setText("Soft Keyboard");
    txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt2.setVisibility(TextView.VISIBLE);

    txt3 = (TextView)llLayout.findViewById(R.id.ghctext3);
    txt3.setTypeface(a2Typeface);
    txt3.setText(softKeyboard);
    txt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt3.setVisibility(TextView.VISIBLE);

    txt4 = (TextView)llLayout.findViewById(R.id.ghctext4);
    txt4.setTypeface(a2Typeface);
    txt4.setText("Choose Keyboard");
    txt4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt4.setVisibility(TextView.VISIBLE);

    txt5 = (TextView)llLayout.findViewById(R.id.ghctext5);
    txt5.setTypeface(a2Typeface);
    txt5.setText(chooseKeyboard);
    txt5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt5.setVisibility(TextView.VISIBLE);
    
    // This screen skips ghctext6 and ghctext7; the ids only need to exist in helpgeneric and need
    // not be consecutive.
    txt8 = (TextView)llLayout.findViewById(R.id.ghctext8);
    txt8.setTypeface(a2Typeface);
    txt8.setText("Slide Buttons");
    txt8.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt8.setVisibility(TextView.VISIBLE);

    txt9 = (TextView)llLayout.findViewById(R.id.ghctext9);
    txt9.setTypeface(a2Typeface);
    txt9.setText(slideButtons);
    txt9.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt9.setVisibility(TextView.VISIBLE);
   
    txt10 = (TextView)llLayout.findViewById(R.id.ghctext10);
    txt10.setTypeface(a2Typeface);
    txt10.setText("No Buttons in Landscape");
    txt10.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt10.setVisibility(TextView.VISIBLE);

    txt11 = (TextView)llLayout.findViewById(R.id.ghctext11);
    txt11.setTypeface(a2Typeface);
    txt11.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt11.setText(noButtons);
    txt11.setVisibility(TextView.VISIBLE);
    return llLayout;
  }
}
