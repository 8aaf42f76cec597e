/*
 * Shows the label-editing screen for one diskette, reading filename, fullPath and friendly from
 * the fragment arguments in onCreate. onCreateView then sets up the host toolbar with the action
 * button already visible and inflates the normal or large layout. It fills the header lines and
 * pre-fills the edit field with either the current label or a label that CAView.autoFriendly
 * builds from the full path. The arguments must be set before the view is created, since
 * onCreateView reads all three values.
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

public class LabelTextEntry extends Fragment {

	private Typeface a2Typeface;
	private MainActivity mainActivity;
	protected EditText labelEditText;
	/**
	 * Set only from the arguments bundle; without one, all three stay null.
	 */
	private String fullPath, fileName, friendly;
	private TextView headerText1, headerText2, headerText3;
	private Button clearButton, applyButton, cancelButton;
	private FrameLayout frLayout;
	public static final String fragmentName = "LabelTextEntry.Name";
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
	    ((MainActivity)getActivity()).setCurrentFragmentName(fragmentName);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null){
        	fileName = args.getString("filename");
        	fullPath = args.getString("fullPath");
            friendly = args.getString("friendly");
        }
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");
		mainActivity = (MainActivity) super.getActivity();
		mainActivity.actionFrag = mainActivity.actionButtonlabeltextentry;
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		// Shown at once, unlike the diskette browser, because a file has already been chosen when
		// this screen opens.
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);
		mainActivity.setToolbarNavigation(MainActivity.styleClose);
		mainActivity.setToolbarActionButtonText("LABEL");
		setHasOptionsMenu(true);
		
		
		if (CandyAppleMain.goBig){
			frLayout = (FrameLayout) inflater.inflate(R.layout.label_text_entry_layoutlarge, container, false);
		}else{
			frLayout = (FrameLayout) inflater.inflate(R.layout.label_text_entry_layout, container, false);
		}
		
		labelEditText = (EditText)frLayout.findViewById(R.id.newlabel);
		labelEditText.setTypeface(a2Typeface);
		
		headerText1 = (TextView)frLayout.findViewById(R.id.headertext1);
		headerText1.setTypeface(a2Typeface);
		// The first header line always shows the bare file name.
		headerText1.setText(fileName);
		

		headerText2 = (TextView)frLayout.findViewById(R.id.headertext2);
		headerText2.setTypeface(a2Typeface);
		
		headerText3 = (TextView)frLayout.findViewById(R.id.headertext3);
		headerText3.setTypeface(a2Typeface);
		
		// friendly must be non-null here, since equals is called on it directly.
		if (friendly.equals("marlowquin")){
			headerText2.setText("is not yet labelled.");
			headerText3.setEnabled(false);
			// Both "marlowquin" and a label equal to the full path count as unlabelled; the edit
			// field is then prefilled with a label built from the path and the current-label line
			// is disabled.
			labelEditText.setText(CAView.autoFriendly(fullPath));
		}else{
			
		if (friendly.equals(fullPath)){
			headerText2.setText("is not yet labelled.");
			headerText3.setEnabled(false);
			labelEditText.setText(CAView.autoFriendly(fullPath));
			
		}else{
			// A real label is shown enabled on the third line and also pre-fills the edit field,
			// so the user edits the existing label instead of starting from a blank field.
			headerText2.setText("is currently labelled");
			headerText3.setText(friendly);
			headerText3.setEnabled(true);
			labelEditText.setText(friendly);
		}}

		return frLayout;
	}
	
}
