/*
 * Builds the saved-state help screen. It inflates the shared help layout and fills an overview
 * paragraph plus three heading and body pairs describing state file contents, what the files leave
 * out, and a rollback warning, all in an asset font. Text is sized from the smaller screen
 * dimension. onAttach records the screen name with the MainActivity host. onCreateView caches that
 * activity and hides the toolbar buttons; onPrepareOptionsMenu depends on that cached reference.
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

public class HelpState extends Fragment {
  /**
   * Key the activity stores as the current screen name while this help page is attached.
   */
  public static final String fragmentName = "HelpState.Name";
  
  /**
   * Cached in onCreateView for later use by onPrepareOptionsMenu.
   */
  MainActivity mainActivity;
  private Typeface a2Typeface;

  String overview = "cAndy Apple allows you to take a virtual snapshot of the Apple while it is running.  The snapshot captures all the memory, disk activity, cpu etc. "+
                    "in a single file.  This file is called a 'state' file and is stored in /candyapple/savedstate.  The saved state can be restored later as many times as you wish.";
  String warning = "If a state file is created with a diskette loaded as read-write, restoring the state file will roll back any changes made to the diskette since the state file creation.";
  String contents = "State files include the complete state of the Apple, the on-screen buttons and any diskettes that were inserted in the Apple.  The state of the diskettes is saved "+
                      "including their write protection status.  Even if the diskette is damaged or deleted from /candyapple/diskettes, the copy will be held inside the state file.";
  String notincluded = "The state files do not include cAndy Apple options like sound on/off, display options etc. so these will not be affected by the restore of a state file.";
  
  /**
   * Records the name at attach time; the cast requires the host to be a MainActivity.
   */
  @Override
  public void onAttach (Activity activity) {
    super.onAttach(activity);
    ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
  }
  
  /**
   * Keeps the options menu cleared each time it is prepared; needs mainActivity from
   * onCreateView.
   */
  @Override
  public void onPrepareOptionsMenu (Menu menu) {
    super.onPrepareOptionsMenu(menu);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    TextView txt1, txt2, txt3, txt4, txt5,txt8,txt9;

    mainActivity = (MainActivity) super.getActivity();
    mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
    // Makes the framework call onPrepareOptionsMenu, which keeps the options menu hidden on later
    // preparations.
    setHasOptionsMenu(true);

    // The same layout serves all help screens; only the text views set below are filled here.
    FrameLayout llLayout =(FrameLayout) inflater.inflate(R.layout.helpgeneric, container, false);

    // Integer division truncates: a 600 px short side gives 600/23 = 26 px body text and 600/18 =
    // 33 px headings.
    int smallestDim = Math.min(((MainActivity) getActivity()).getScreenWidth(),((MainActivity) getActivity()).getScreenHeight());
    a2Typeface=Typeface.createFromAsset(super.getActivity().getAssets(),"fonts/a2e.ttf");

    txt1 = (TextView)llLayout.findViewById(R.id.ghctext1);
    txt1.setTypeface(a2Typeface);
    txt1.setText(overview);
    txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt1.setVisibility(TextView.VISIBLE);
    
    txt2 = (TextView)llLayout.findViewById(R.id.ghctext2);
    txt2.setTypeface(a2Typeface);
    txt2.setText("State File Contents");
    txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt2.setVisibility(TextView.VISIBLE);

    txt3 = (TextView)llLayout.findViewById(R.id.ghctext3);
    txt3.setTypeface(a2Typeface);
    txt3.setText(contents);
    txt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt3.setVisibility(TextView.VISIBLE);

    txt4 = (TextView)llLayout.findViewById(R.id.ghctext4);
    txt4.setTypeface(a2Typeface);
    txt4.setText("cAndy Apple State");
    txt4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt4.setVisibility(TextView.VISIBLE);

    txt5 = (TextView)llLayout.findViewById(R.id.ghctext5);
    txt5.setTypeface(a2Typeface);
    txt5.setText(notincluded);
    txt5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt5.setVisibility(TextView.VISIBLE);
       
    // Where the warning appears on screen depends on where ghctext8 and ghctext9 sit in
    // helpgeneric, not on the order of these calls.
    txt8 = (TextView)llLayout.findViewById(R.id.ghctext8);
    txt8.setTypeface(a2Typeface);
    txt8.setText("Warning");
    txt8.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt8.setVisibility(TextView.VISIBLE);

    txt9 = (TextView)llLayout.findViewById(R.id.ghctext9);
    txt9.setTypeface(a2Typeface);
    txt9.setText(warning);
    txt9.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt9.setVisibility(TextView.VISIBLE);
    
    // The returned view becomes this fragment's content.
    return llLayout;
  }
}
