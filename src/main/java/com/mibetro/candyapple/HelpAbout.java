/*
 * Builds the about help screen by inflating the shared help layout and filling five of its text
 * views with fixed overview, features, notes, contact and known-issues text, all in a font loaded
 * from assets. onAttach records this screen's name with the host, and every lifecycle method here
 * casts that host to MainActivity. onCreateView stores the activity in mainActivity and hides the
 * toolbar buttons. onPrepareOptionsMenu reads mainActivity, so it depends on onCreateView having
 * run first. The contact paragraph gets two link passes: one for email addresses and one that
 * turns a fixed phrase into a link.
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

public class HelpAbout extends Fragment {
  /**
   * Key under which the activity records this screen as the current one; each help screen passes
   * its own distinct value.
   */
  public static final String fragmentName = "HelpAbout.Name";
  
  /**
   * Assigned in onCreateView and read in onPrepareOptionsMenu; it is null until the view has been
   * created.
   */
  MainActivity mainActivity;
  private Typeface a2Typeface;

  private final String overview = "Relive the early Eighties with a shiny Apple //e sporting 128K RAM and two state of the art floppy disk drives.";
  private final String features = "- On-screen gestures to toggle soft keyboard and other features\n- 72 Programmable touchscreen buttons\n" +
                                  "- Touchscreen and controller joystick controls\n- Input preferences stored in a database for each diskette";
  private final String issues = "- ProDOS is unable to format a diskette because it detects a drive speed issue.";
  private final String notes  = "You can place your own diskette images in \n/candyapple/diskettes.  They can be .nib, .bin, .dsk, .do or .po images, optionally compressed as .zip or .gz.";
  private final String contact = "I want to work with you to improve this app for your device.  Drop me a line at support@mail.example or drop by the cAndy Apple Users Group on Google Groups with feedback, comments or suggestions.  This version was tested on a Nexus 7 (2012) "+
                                 "and a Sony Xperia Z3.";  
  
  /**
   * Registers the name as soon as the fragment is attached, before any view exists; the cast
   * throws ClassCastException if the host is not a MainActivity.
   */
  @Override
  public void onAttach (Activity activity) {
    super.onAttach(activity);
    ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
  }
  
  /**
   * Runs on each menu preparation, so the options menu stays cleared even if something else
   * rebuilt it after onCreateView.
   */
  @Override
  public void onPrepareOptionsMenu (Menu menu) {
    super.onPrepareOptionsMenu(menu);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    TextView txt1, txt2, txt3, txt4, txt5, txt6, txt7,txt10,txt11;

    mainActivity = (MainActivity) super.getActivity();
    mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
    mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
    // Without this, onPrepareOptionsMenu would not be called and the menu clearing above would not
    // be reapplied.
    setHasOptionsMenu(true);

    // attachToRoot is false, so the caller adds the returned view itself. The help screens share
    // this layout, and each sets only the text views it uses; views it does not touch keep
    // whatever the layout gives them.
    FrameLayout llLayout =(FrameLayout) inflater.inflate(R.layout.helpgeneric, container, false);      

    // Sizes are taken from the shorter screen side so text fits in either orientation. With
    // integer division, a 768 px side gives body text of 768/23 = 33 px and headings of 768/18 =
    // 42 px.
    int smallestDim = Math.min(((MainActivity) getActivity()).getScreenWidth(),((MainActivity) getActivity()).getScreenHeight());

    // The font is reloaded from assets each time the view is created, replacing the previous field
    // value.
    a2Typeface=Typeface.createFromAsset(super.getActivity().getAssets(),"fonts/a2e.ttf");
    
    txt1 = (TextView)llLayout.findViewById(R.id.ghctext1);
    txt1.setTypeface(a2Typeface);
    txt1.setText(overview);
    txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt1.setVisibility(TextView.VISIBLE);
    
    txt2 = (TextView)llLayout.findViewById(R.id.ghctext2);
    txt2.setTypeface(a2Typeface);
    txt2.setText("Features");
    txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt2.setVisibility(TextView.VISIBLE);

    txt3 = (TextView)llLayout.findViewById(R.id.ghctext3);
    txt3.setTypeface(a2Typeface);
    txt3.setText(features);
    txt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt3.setVisibility(TextView.VISIBLE);

    txt4 = (TextView)llLayout.findViewById(R.id.ghctext4);
    txt4.setTypeface(a2Typeface);
    txt4.setText("Notes");
    txt4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt4.setVisibility(TextView.VISIBLE);

    txt5 = (TextView)llLayout.findViewById(R.id.ghctext5);
    txt5.setTypeface(a2Typeface);
    txt5.setText(notes);
    txt5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt5.setVisibility(TextView.VISIBLE);

    txt6 = (TextView)llLayout.findViewById(R.id.ghctext6);
    txt6.setTypeface(a2Typeface);
    txt6.setText("Contact");
    txt6.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt6.setVisibility(TextView.VISIBLE);

    txt7 = (TextView)llLayout.findViewById(R.id.ghctext7);
    txt7.setTypeface(a2Typeface);
    txt7.setText(contact);
    txt7.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt7.setVisibility(TextView.VISIBLE);
    // Email links go first because this mask form of addLinks clears existing URL spans on the
    // text; running it after the phrase pass would remove the group link.
    Linkify.addLinks(txt7, Linkify.EMAIL_ADDRESSES);     
    
    Pattern caugMatcher = Pattern.compile("cAndy Apple Users Group");
    // The empty scheme and the transform filter make every occurrence of the phrase link to the
    // one constant address that caugTransformFilter returns, whatever text matched.
    Linkify.addLinks(txt7, caugMatcher, "", new caugMatchFilter(), new caugTransformFilter());
    
    txt10 = (TextView)llLayout.findViewById(R.id.ghctext10);
    txt10.setTypeface(a2Typeface);
    txt10.setText("Known Issues");
    txt10.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/18);
    txt10.setVisibility(TextView.VISIBLE);
    
    txt11 = (TextView)llLayout.findViewById(R.id.ghctext11);
    txt11.setTypeface(a2Typeface);
    txt11.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestDim/23);
    txt11.setText(issues);
    txt11.setVisibility(TextView.VISIBLE);
    
    return llLayout;
  }
  
  /**
   * Accepts every match, so no occurrence of the phrase is filtered out.
   */
  class caugMatchFilter implements MatchFilter {
    public final boolean acceptMatch(CharSequence s, int start, int end) {
        return true;
    }
  }

  /**
   * Ignores both the match and the proposed url, and always returns the same constant address.
   */
  class caugTransformFilter implements TransformFilter {
      public final String transformUrl(final Matcher match, String url) {
          return "http://forum.example/group/users";
      }
  }
}
