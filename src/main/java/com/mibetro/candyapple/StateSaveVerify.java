/*
 * Shows the confirmation screen for saving emulator state. It sets up the host toolbar with a Save
 * button and proposes a file name built from the first diskette's name. A toggle button switches
 * between a plain name and a timestamped pattern. The chosen form is kept in useDateInFileName and
 * the base name in diskette.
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
import android.widget.FrameLayout;
import android.widget.TextView;

public class StateSaveVerify extends Fragment {

    /**
     * Passed to the host in onAttach so it knows this screen is showing.
     */
    public static final String fragmentName = "StateSaveVerify.Name";

    public MainActivity mainActivity;
    private Button okButton;
    private Button cancelButton;
    private Button buttonDateStamp;
    private TextView ssvFileName;
    protected String diskette;

    /**
     * Starts false to match the plain name shown first in onCreateView.
     */
    protected boolean useDateInFileName = false;

    private FrameLayout bigLayout;
    private Typeface a2Typeface;

    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mainActivity = (MainActivity) super.getActivity();
        mainActivity.saveFrag = mainActivity.saveButtonssv;

        // get diskette name for the default file name
        if (CAView.diskette[0].contains("no diskette")) {
            diskette = "nodiskette";
        } else {
            diskette = CAView.diskette[0];
        }

        bigLayout = (FrameLayout) inflater.inflate(R.layout.state_save_verify_layout, container, false);

        mainActivity.setToolbarNavigation(MainActivity.styleClose);
        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonSave, true);
        mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
        mainActivity.setToolbarSaveButtonText("Save");
        // Needed so onPrepareOptionsMenu runs and hides the options button.
        setHasOptionsMenu(true);

        a2Typeface = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/a2e.ttf");

        buttonDateStamp = (Button) bigLayout.findViewById(R.id.buttondatestamp);
        buttonDateStamp.setTypeface(a2Typeface);
        buttonDateStamp.setOnClickListener(buttonDateStampOnClickListener);

        ssvFileName = (TextView) bigLayout.findViewById(R.id.ssvfilename);
        ssvFileName.setTypeface(a2Typeface);
        // Default proposal: the diskette name plus .state.
        ssvFileName.setText(diskette + ".state");

        return bigLayout;
    }

    /**
     * Each click flips the flag and swaps both the name preview and the button label. In timestamp
     * mode the preview shows a pattern rather than an actual time.
     */
    View.OnClickListener buttonDateStampOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            useDateInFileName = !useDateInFileName;
            if (useDateInFileName)
            {
                ssvFileName.setText(diskette+"-yyyymmdd-hhmmss.state");
                buttonDateStamp.setText("Simple Filename");
            }
            else
            {
                ssvFileName.setText(diskette+".state");
                buttonDateStamp.setText("Timestamp in Filename");
            }
        }
    };
}
