/*
 * Builds the what's-new help screen from the shared help layout. It fills an introductory
 * paragraph about controller support, then a contact heading and paragraph in the ghctext8 and
 * ghctext9 views, all in an asset font sized from the smaller screen side. The contact paragraph
 * gets email links and a fixed link for a group phrase. onAttach records the screen name with the
 * MainActivity host. onCreateView caches that activity, and onPrepareOptionsMenu uses it
 * afterwards.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpWhatsNew extends Fragment {
  /**
   * Key the activity stores as the current screen name while this page is attached.
   */
  public static final String fragmentName = "HelpWhatsNew.Name";

  /**
   * Set in onCreateView; onPrepareOptionsMenu fails if it runs before that.
   */
  MainActivity mainActivity;
  private Typeface a2Typeface;

  private final String joystickSupport = "Supports joystick controllers using native Android support.  Tested extensively with DualShock4 and Choplifter on Sony Z3.";
  private final String resolutionSupport = "Apologies for the delay in supporting higher resolution devices.  cAndy Apple should now adapt to almost any screen resolution.";
  private final String downloadsNotice = "There are no more downloads through cAndy Apple.  These are Google’s rules for the Play Store and there is nothing I "
                                       + "can do about it.  cAndy Apple requires a ROM called apple_iie_rom.zip which can be found on the web.  Diskette images "
                                       + "can be found on several sites.";
  private final String contact = "Drop me a line at support@mail.example or drop by the cAndy Apple Users Group on Google Groups with feedback, "
                               + "comments or suggestions.";
  
  /**
   * Runs before the view is created, so it casts getActivity directly; the host must be a
   * MainActivity.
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

    TextView txt1, txt8, txt9;

    mainActivity = (MainActivity) super.getActivity();
    // Hides the toolbar buttons and clears the options menu, as on the other help
    // screens.
    mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);   
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);  
    // Required for onPrepareOptionsMenu to be called at all.
    setHasOptionsMenu(true);

    FrameLayout llLayout =(FrameLayout) inflater.inflate(R.layout.helpgeneric, container, false);      

    // Integer division: a 480 px short side yields 480/23 = 20 px body text and 480/18 = 26 px for
    // the heading.
    int smallestDim = Math.min(((MainActivity) getActivity()).getScreenWidth(),((MainActivity) getActivity()).getScreenHeight());

    a2Typeface=Typeface.createFromAsset(super.getActivity().getAssets(),"fonts/a2e.ttf");

    txt1 = (TextView)llLayout.findViewById(R.id.ghctext1);
    txt1.setTypeface(a2Typeface);
    txt1.setText(joystickSupport);
    txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt1.setVisibility(TextView.VISIBLE);
    
    txt8 = (TextView)llLayout.findViewById(R.id.ghctext8);
    txt8.setTypeface(a2Typeface);
    txt8.setText("Contact");
    txt8.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt8.setVisibility(TextView.VISIBLE);

    txt9 = (TextView)llLayout.findViewById(R.id.ghctext9);
    txt9.setTypeface(a2Typeface);
    txt9.setText(contact);
    txt9.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt9.setVisibility(TextView.VISIBLE);
    // This mask form of addLinks removes existing URL spans, so it must run before the phrase pass
    // below or it would erase that link.
    Linkify.addLinks(txt9, Linkify.EMAIL_ADDRESSES);
    
    Pattern caugMatcher = Pattern.compile("cAndy Apple Users Group");
    // With an empty scheme, the transform filter alone decides the target, so each matched phrase
    // links to one constant address.
    Linkify.addLinks(txt9, caugMatcher, "", new caugMatchFilter(), new caugTransformFilter());


    return llLayout;
  }

  /**
   * Accepts every match, so each occurrence of the phrase is linked.
   */
  class caugMatchFilter implements MatchFilter {
    public final boolean acceptMatch(CharSequence s, int start, int end) {
        return true;
    }
  }

  /**
   * Disregards the matched text and the proposed url, and always returns the same address.
   */
  class caugTransformFilter implements TransformFilter {
      public final String transformUrl(final Matcher match, String url) {
          return "http://forum.example/group/users";
      }
  }

}
