/*
 * Lets the user assign a value and label to each of 36 on-screen buttons, kept as 72 slots: 36 for
 * portrait and 36 for landscape. onCreateView reads the orientation, then viewSetup inflates the
 * layout, sizes it and calls setupButtons, which loads the saved slots from Prefs or seeds and
 * saves defaults. setupButtonConfiguration then shows all 36 buttons and makes them clickable. A
 * tap passes the button index and orientation to mainActivity.fireUpBM2, and the chosen value
 * comes back through bm2Tobm1, which updates the arrays, the button text and Prefs. Fling gestures
 * on the overlay page the ViewFlipper, and setButtonSizeAndScaling resizes the panels from
 * onResume and activityOWFC.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * Several fields are static, so their values stay shared across fragment instances and recreation:
 * runningOrientation, appleCanvasScale, deviceClass and buttonConfigureMode.
 */
public class ButtonMapper1 extends Fragment {

	protected Typeface a2Typeface;
	/**
	 * Set to true both in onCreateView and in setupButtonConfiguration; nothing in this class sets
	 * it back to false.
	 */
	public static boolean buttonConfigureMode = false;
	public ViewFlipper viewFlipper;
	private GestureLibrary gestureLib;
	public MainActivity mainActivity;

	/**
	 * Holds the 36 views resolved by name, buttonb1 to buttonb36; index N is buttonb(N+1).
	 */
	public Button [] button = new Button[36];
	public int [] buttonID = new int[36];
	/**
	 * Slots 0-35 belong to portrait and slots 36-71 to landscape, so landscape button N uses slot
	 * N+36. A value of -1 marks an empty slot, and its button is hidden outside configure mode.
	 */
	public int [] buttonAppleValue = new int [72];
	public String [] buttonDisplay = new String [72];
	/**
	 * viewSetup resets this to unknowndevice before setupButtons runs; setupButtons only sets
	 * landscape visibility when the value is not fullscreen.
	 */
	public static int deviceClass = 0;
	private RelativeLayout btnCfgLayout;
	private TextView btnCfgTextview;
	private FrameLayout bigLayout;
	/**
	 * Written only by the portrait branch of setButtonSizeAndScaling.
	 */
	public static float appleCanvasScale = 0;
	public static String sdcardPathPrefix;
	public static final int unknowndevice = 0;
	public static String state = "";
	public static final int fullscreen = 10;
	protected static final int portrait = 1;
	protected static final int landscape = 2;
	/**
	 * Set in onCreateView before viewSetup runs. The layout branches, setupButtons and the click
	 * handler all read it.
	 */
	protected static int runningOrientation;
	public Toolbar toolbar;
	public static final String fragmentName = "ButtonMapper1.Name";

	///make every button visible and clickable so it can be mapped
    protected void setupButtonConfiguration() {
        buttonConfigureMode = true;
        // Needs button[] already filled by setupButtons, so onCreateView calls this only after
        // viewSetup. It also reveals slots whose value is -1, so empty positions can be assigned.
        for (int loop1=0; loop1<36; loop1++) {
            button[loop1].setVisibility(View.VISIBLE);
            button[loop1].setClickable(true);
            button[loop1].setTextColor(getResources().getColor(R.color.caBlack));
            button[loop1].setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    int pos=-1;
                    // Finds the tapped view's index by identity against the array; pos stays -1
                    // only if the view is not in button[].
                    for (int ix=0; ix<36; ix++)
                        if (button[ix] == v) { pos = ix; break; }
                    // The portrait flag tells the next screen which half of the 72 slots to edit;
                    // the result returns through bm2Tobm1 with the same index.
                    mainActivity.fireUpBM2(pos, runningOrientation == portrait);
                }
            });
        }
    }

	/**
	 * Builds the view tree into bigLayout and wires the gesture overlay. It applies portrait-only
	 * sizing, then fills button[] through setupButtons, so bigLayout and the typeface must be set
	 * before that call.
	 */
	private void viewSetup(LayoutInflater inflater, ViewGroup container) {

		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");

		DisplayMetrics metrics = new DisplayMetrics();
		super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		
		deviceClass = unknowndevice;
		
	    int buttonWidth=0;
	    int buttonHeight=0;
		boolean customButtonSize = false;
		
		// Inflate the buttonmapper1 template and store within a new view we have created
		bigLayout = (FrameLayout) inflater.inflate(R.layout.buttonmapper1_layout_unknown, container, false);
		
        viewFlipper = (ViewFlipper) bigLayout.findViewById(R.id.ViewFlipper01);

        btnCfgLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttoncfglayout);
    	btnCfgLayout.setVisibility(View.VISIBLE);
    	btnCfgTextview = (TextView) bigLayout.findViewById(R.id.buttoncfgmessage);
    	btnCfgTextview.setTypeface(a2Typeface);
    	btnCfgTextview.setVisibility(View.VISIBLE);
        
        // The library is loaded once here, and the gesture listener queries it on each gesture.
        gestureLib = GestureLibraries.fromRawResource(super.getActivity(), R.raw.gestures);
        gestureLib.load();
        
       GestureOverlayView gestures = (GestureOverlayView) bigLayout.findViewById(R.id.gestures);
        gestures.addOnGesturePerformedListener(handleGestureListener);
        

        ///CHANGE DEAD ZONES LAYOUT FOR PORTRAIT
		if (runningOrientation == portrait) {
			// Portrait buttons are square, a quarter of the screen width per side; for example, a
			// width of 1080 gives 270 px buttons.
			customButtonSize = true;
			buttonHeight = ((MainActivity)getActivity()).getScreenWidth()/4;
			buttonWidth = buttonHeight;
			
	        // Now change some view heights
		    ViewGroup.LayoutParams paramsBtnCfg = btnCfgLayout.getLayoutParams();
		    ViewGroup.LayoutParams paramsGestures = gestures.getLayoutParams();
			ViewGroup.LayoutParams paramsViewFlipper = viewFlipper.getLayoutParams();
			
		    // The config panel, gesture overlay and flipper each take the top half of the screen;
		    // for example, a height of 1920 gives 960 px.
		    paramsBtnCfg.height = height/2;
		    paramsGestures.height = height/2;
			paramsViewFlipper.height = height/2;
			
		    paramsBtnCfg.width = width;
		    paramsGestures.width = width;
		    
		    int tableHeight = height/2;
		    // Caps the table height at three quarters of the width. For 1080x1920, half the height
		    // is 960, which exceeds 810, so all three button tables get 810 px.
		    if (tableHeight > (width * 3)/4) tableHeight = (width * 3)/4;
		    
		    TableLayout tempTableLayout = (TableLayout) bigLayout.findViewById(R.id.mainbuttons);
	        ViewGroup.LayoutParams paramsTable = tempTableLayout.getLayoutParams();
	        paramsTable.height = tableHeight;

		    tempTableLayout = (TableLayout) bigLayout.findViewById(R.id.mainbuttons2);
	        paramsTable = tempTableLayout.getLayoutParams();
	        paramsTable.height = tableHeight;

		    tempTableLayout = (TableLayout) bigLayout.findViewById(R.id.mainbuttons3);
	        paramsTable = tempTableLayout.getLayoutParams();
	        paramsTable.height = tableHeight;
		} else {
			// Landscape passes zero sizes, but setupButtons applies custom sizes only in its
			// portrait branch, so the zeros are never used; setButtonSizeAndScaling does the
			// landscape sizing.
			customButtonSize = true;
		}
		

        setupButtons(customButtonSize, buttonHeight, buttonWidth);

	}
	
	private Animation inFromRightAnimation() {

	    // Slides the view in from one parent width to the right (x offset +1.0 to 0) over 250 ms
	    // while speeding up. The other three animations use the same shape with different start
	    // and end offsets.
	    Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	    inFromRight.setDuration(250);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	}

	/**
	 * Slides the current view out from 0 to one parent width to the left; paired with
	 * inFromRightAnimation for showNext.
	 */
	private Animation outToLeftAnimation() {
	    Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	    outtoLeft.setDuration(250);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    return outtoLeft;
	}

	private Animation inFromLeftAnimation() {
	    Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	    inFromLeft.setDuration(250);
	    inFromLeft.setInterpolator(new AccelerateInterpolator());
	    return inFromLeft;
	}

	/**
	 * Slides the current view out to the right; paired with inFromLeftAnimation for showPrevious.
	 */
	private Animation outToRightAnimation() {
	    Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	    outtoRight.setDuration(250);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
	    return outtoRight;
	}

    /**
     * Acts only on the top prediction, and only when its score exceeds 1.0 and the stroke is
     * longer than one fifth of the screen width. For example, on a 1080 px wide screen the stroke
     * must exceed 216 px. FlingLeft shows the next page and FlingRight the previous one.
     */
    private final GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                    ArrayList<Prediction> predictions=null;
                    try {
                    	// If recognition throws, predictions stays null and the gesture is
                    	// ignored.
                    	predictions = gestureLib.recognize(gesture);
                    } catch (Exception e) { }
                    if (predictions != null) {
                            // We want at least one prediction
                            if (predictions.size() > 0) {
                                    Prediction prediction = predictions.get(0);
                                    // We want at least some confidence in the result
                                    if (prediction.score > 1.0) {
                                            // Flip to the next or previous button page
                                            if (prediction.name.equals("FlingLeft")) {
                                            	DisplayMetrics metrics = new DisplayMetrics();
                                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    		if (gesture.getLength() > (metrics.widthPixels/5)) {
	                                    		try {
		                                        // Animations are set before each flip because both
		                                        // directions share one ViewFlipper, and the flip
		                                        // uses whichever pair was set last.
		                                        viewFlipper.setInAnimation(inFromRightAnimation());
		                                        viewFlipper.setOutAnimation(outToLeftAnimation());
		                                        viewFlipper.showNext();
	                                    	} catch (Exception e) { }
                                        }
                                            }
                                            if (prediction.name.equals("FlingRight")) {
                                            	DisplayMetrics metrics = new DisplayMetrics();
                                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    		if (gesture.getLength() > (metrics.widthPixels/5)) {
	                                    		try {
		                                        viewFlipper.setInAnimation(inFromLeftAnimation());
		                                        viewFlipper.setOutAnimation(outToRightAnimation());
		                                        viewFlipper.showPrevious();
	                                    	} catch (Exception e) { }
                                        }
                                            }
                                    }
                            }
                    }
            }
    };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	////register fragment name in attach
	public void onAttach(Activity a) {
	  // Records this fragment's name in MainActivity when attached; onResume records it again.
	  super.onAttach(a);
		((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);

	}
	
	  public void onPrepareOptionsMenu(Menu menu) {
		    // Clears the options-menu button each time the menu is rebuilt. This relies on
		    // mainActivity, which is assigned only in onCreateView.
		    super.onPrepareOptionsMenu(menu);
			// Keeps the options menu cleared whenever it is rebuilt, not only at view
			// creation.
			mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);


	  }

	@Override
	public View onCreateView(LayoutInflater inflater, 
		ViewGroup container, Bundle savedInstanceState) {
		
		// Stored for the click handler and onPrepareOptionsMenu, so both depend on this method
		// having run.
		mainActivity = (MainActivity)super.getActivity();
		
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		

		// Without this call, onPrepareOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
		
		sdcardPathPrefix = Environment.getExternalStorageDirectory().getPath();

		buttonConfigureMode = true;
		
		super.getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		  // Any orientation other than landscape, including undefined, is treated as portrait.
		  Configuration c = getResources().getConfiguration();
		  if (c.orientation==Configuration.ORIENTATION_LANDSCAPE) runningOrientation = landscape;
	      else runningOrientation = portrait;
		
		viewSetup(inflater, container);
		
			// Must follow viewSetup because it iterates button[], which setupButtons fills.
			setupButtonConfiguration();

		// Inflate the layout for this fragment
		return bigLayout;
	}

	
	/**
	 * Lets MainActivity request the same resizing that onResume performs.
	 */
	public void activityOWFC() {
		setButtonSizeAndScaling();
	}
	
	public void onResume() {
		super.onResume();

		 
		((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);

		// Sizing relies on measured values such as the table's getHeight(), which is 0 until
		// layout has run, so it is done here and in activityOWFC rather than during view creation.
		setButtonSizeAndScaling();

		
	}
	
	   ///size the button panels and compute the apple canvas scale
    protected void setButtonSizeAndScaling() {
		int screenHeight = ((MainActivity)getActivity()).getScreenHeight();
		int screenWidth = ((MainActivity)getActivity()).getScreenWidth();
		int toolbarHeight = ((MainActivity)getActivity()).getToolbarHeight();

		// Skips all sizing when the toolbar height is outside 51-399 px, for example 0 before the
		// toolbar is measured.
		if (toolbarHeight <= 50 || toolbarHeight >= 400) return;

        if (runningOrientation == portrait) {
        	TableLayout mainButtons = (TableLayout) bigLayout.findViewById(R.id.mainbuttons);
        	int mainbuttonsHeight = mainButtons.getHeight();
        	
	        // The screen zone is the height left after the toolbar and the button table.
	        int screenZoneHeight = screenHeight - toolbarHeight - mainbuttonsHeight;

        	float appleRatio = (560.0f/384.0f);
        	float ourRatio = (screenWidth/(float)screenZoneHeight);
        	
            // Fits a 560x384 area into the zone. For width 1080 and zone 900, the ratio is 1.2,
            // below 1.458, so width limits the fit and the scale is 1080/560 ≈ 1.93. For a zone of
            // 600, the ratio is 1.8, so the scale is 600/384 = 1.5625.
            if (ourRatio < appleRatio) {
            	appleCanvasScale = (screenWidth / 560.0f);
            } else {
            	appleCanvasScale = (screenZoneHeight/ 384.0f); 
            }
        } else {
        	int usableHeight = screenHeight - toolbarHeight;

        	// In landscape, the bottom row takes a quarter of the usable height and each side
        	// column a sixth of the width. The zone left in the middle holds the gesture area.
        	int buttonHeight = usableHeight / 4;
    	    int buttonWidth = screenWidth/6;

	        int screenZoneHeight = usableHeight - buttonHeight;
	        int screenZoneWidth = screenWidth-(buttonWidth*2);
	        
        	float appleRatio = (560.0f/384.0f);
        	float ourRatio = (screenZoneWidth/(float)screenZoneHeight);

		    Button tempButton = (Button) bigLayout.findViewById(R.id.dummybutton4);
	        ViewGroup.LayoutParams tempParams = tempButton.getLayoutParams();
			GestureOverlayView gestures = (GestureOverlayView) bigLayout.findViewById(R.id.gestures);
		    ViewGroup.LayoutParams paramsGestures = gestures.getLayoutParams();

	        
        	
            // For 1920x1080 with a 120 px toolbar, usable height is 960, buttons are 240x320, and
            // the zone is 1280x720. Its ratio of 1.78 exceeds 1.458, so the overlay becomes
            // 1050x720.
            if (ourRatio < appleRatio) {

			    paramsGestures.width = screenZoneWidth;
			    // Width limits the fit here, so the overlay spans the zone width and its height
			    // follows the 560:384 ratio.
			    paramsGestures.height = (int) (screenZoneWidth / appleRatio);
			    
			    tempParams.width = buttonWidth;

            } else {

        	    paramsGestures.height = screenZoneHeight;
        	    paramsGestures.width = (int) (screenZoneHeight * appleRatio);

			    // Widens the spacer by half the leftover width to center the overlay; in the
			    // example, 320 + (1280 - 1050) / 2 = 435.
			    tempParams.width = buttonWidth + ((screenZoneWidth - (int) (screenZoneHeight * appleRatio)) / 2);
			    

            } 
        	
        	btnCfgLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttoncfglayout);
    	    ViewGroup.LayoutParams paramsBtnCfg = btnCfgLayout.getLayoutParams();
    	    
			// Keeps the config message panel exactly over the gesture overlay.
			paramsBtnCfg.height = paramsGestures.height;
			paramsBtnCfg.width = paramsGestures.width;
			
			// Requests a new layout pass so the changed spacer width is applied.
			tempButton.requestLayout();
		    
		    // Each of the three pages has left, bottom and right containers. The side columns are
		    // a sixth of the width at full usable height; the bottom row is two thirds of the
		    // width at a quarter of the height.
		    RelativeLayout tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsleft);
	        tempParams = tempRelativeLayout.getLayoutParams();
	        tempParams.width = screenWidth/6;
	        tempParams.height =usableHeight;
		    
	        RelativeLayout tempRelativeLayout1 = (RelativeLayout) bigLayout.findViewById(R.id.buttonsbottom);
	        tempParams = tempRelativeLayout1.getLayoutParams();
	        tempParams.width = screenWidth * 2/3;
	        tempParams.height = usableHeight / 4;
	        
	        RelativeLayout tempRelativeLayout2 = (RelativeLayout) bigLayout.findViewById(R.id.buttonsright);
	        tempParams = tempRelativeLayout2.getLayoutParams();
	        tempParams.width = screenWidth/6;
	        tempParams.height = usableHeight;
		    
	        RelativeLayout tempRelativeLayout3 = (RelativeLayout) bigLayout.findViewById(R.id.buttonslefts2);
	        tempParams = tempRelativeLayout3.getLayoutParams();
	        tempParams.width = screenWidth/6;
	        tempParams.height =usableHeight;
		    
	        RelativeLayout tempRelativeLayout4 = (RelativeLayout) bigLayout.findViewById(R.id.buttonsbottoms2);
	        tempParams = tempRelativeLayout4.getLayoutParams();
	        tempParams.width = screenWidth * 2/3;
	        tempParams.height = usableHeight / 4;
	        
	        RelativeLayout tempRelativeLayout5 = (RelativeLayout) bigLayout.findViewById(R.id.buttonsrights2);
	        tempParams = tempRelativeLayout5.getLayoutParams();
	        tempParams.width = screenWidth/6;
	        tempParams.height = usableHeight;
		    
	        RelativeLayout tempRelativeLayout6 = (RelativeLayout) bigLayout.findViewById(R.id.buttonslefts3);
	        tempParams = tempRelativeLayout6.getLayoutParams();
	        tempParams.width = screenWidth/6;
	        tempParams.height =usableHeight;
		    
	        RelativeLayout tempRelativeLayout7 = (RelativeLayout) bigLayout.findViewById(R.id.buttonsbottoms3);
	        tempParams = tempRelativeLayout7.getLayoutParams();
	        tempParams.width = screenWidth * 2/3;
	        tempParams.height = usableHeight / 4;
	        
	        RelativeLayout tempRelativeLayout8 = (RelativeLayout) bigLayout.findViewById(R.id.buttonsrights3);
	        tempParams = tempRelativeLayout8.getLayoutParams();
	        tempParams.width = screenWidth/6;
	        tempParams.height = usableHeight;
	        
	        // The dummy buttons fill the space above each page's bottom row: two thirds of the
	        // width and three quarters of the usable height.
	        Button tempButton1 = (Button) bigLayout.findViewById(R.id.dummybutton);
	        tempParams = tempButton1.getLayoutParams();
	        tempParams.width = screenWidth * 2/3;
	        tempParams.height = usableHeight * 3 / 4;
	        
	        Button tempButton2 = (Button) bigLayout.findViewById(R.id.dummybuttons2);
	        tempParams = tempButton2.getLayoutParams();
	        tempParams.width = screenWidth * 2/3;
	        tempParams.height = usableHeight * 3 / 4;
	        
	        Button tempButton3 = (Button) bigLayout.findViewById(R.id.dummybuttons3);
	        tempParams = tempButton3.getLayoutParams();
	        tempParams.width = screenWidth * 2/3;
	        tempParams.height = usableHeight * 3 / 4;
	        
	        // Resolves the button views again by name and gives each the landscape cell size. Text
	        // is a thirty-third of the width, for example 58 px on a 1920 px screen.
	        for (int loop1=0;loop1<36;loop1++) {
	        	String tempus = "buttonb"+(loop1+1);
	    		button[loop1] = (Button) bigLayout.findViewById(getResources().getIdentifier(tempus, "id", super.getActivity().getPackageName()));
	    		  tempParams = button[loop1].getLayoutParams();
	    		    tempParams.width = buttonWidth;
	    		    tempParams.height = buttonHeight;
	    		    button[loop1].setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth/33);
	        }
        }

	}



	
	@Override
	public void onStart() {
		super.onStart();
		 

	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	public void setupButtons (boolean customButtonSizes, int buttonHeight, int buttonWidth) {

	    // The width is used only for the portrait text size below.
	    DisplayMetrics metrics = new DisplayMetrics();
	    super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;

	    // A value of -2 in slot 0 is taken to mean nothing has been saved. Otherwise all 72 slots
	    // are loaded, and any slot that reads -2 becomes empty (-1 with "").
	    if (Prefs.loadPrefButtonAppleValue(super.getActivity(), 0) != -2) {
	    	for (int loop1=0; loop1<72; loop1++) {
	    		if (Prefs.loadPrefButtonAppleValue(super.getActivity(), loop1) != -2) {
	    			buttonAppleValue[loop1] = Prefs.loadPrefButtonAppleValue(super.getActivity(), loop1);
	    			buttonDisplay[loop1] = Prefs.loadPrefButtonDisplay(super.getActivity(), loop1);
	    		} else {
	    			buttonAppleValue[loop1] = -1;
	    			buttonDisplay[loop1] = "";
	    		}
	    	}
	    } else {
	    		// Set the display to "empty" display = "", appleValue = -1
		    	for (int loop1=0; loop1<72; loop1++) {
		    		// Clears every slot before the defaults are placed, so the unseeded slots save
		    		// as empty.
		    		buttonAppleValue[loop1] = -1;
		    		buttonDisplay[loop1] = "";
		    	}
		    	
		 	   // The defaults put the labels I, J, K, L, A and B in portrait slots 1, 4, 5, 6, 12
		 	   // and 24, and in landscape slots 37, 39, 41, 46, 48 and 60. Each value is the
		 	   // letter's char code, for example 'I' = 73.
		 	   buttonDisplay[1] = "I";
		 	   buttonAppleValue[1] = 'I';
		 	   buttonDisplay[4] = "J";
			   buttonAppleValue[4] = 'J';
			   buttonDisplay[5] = "K";
			   buttonAppleValue[5] = 'K';
			   buttonDisplay[6] = "L";
			   buttonAppleValue[6] = 'L';
			   buttonDisplay[12] = "A";
			   buttonAppleValue[12] = 'A';
			   buttonDisplay[24] = "B";
			   buttonAppleValue[24] = 'B';
			   
			   buttonDisplay[37] = "I";
			   buttonAppleValue[37] = 'I';
			   buttonDisplay[39] = "J";
			   buttonAppleValue[39] = 'J';
			   buttonDisplay[41] = "K";
			   buttonAppleValue[41] = 'K';
			   buttonDisplay[46] = "L";
			   buttonAppleValue[46] = 'L';
			   buttonDisplay[48] = "A";
			   buttonAppleValue[48] = 'A';
			   buttonDisplay[60] = "B";
			   buttonAppleValue[60] = 'B';
			   
			   // Saving the defaults means the next call takes the load branch.
			   Prefs.savePrefButtons(super.getActivity(), buttonDisplay, buttonAppleValue);
		}
	    
	    ///load screen button display
        if (runningOrientation == portrait) {
  	      	///running in portrait
  	      	for (int loop1=0; loop1<36; loop1++) {
  	      		String tempus = "buttonb"+(loop1+1);
                // getIdentifier returns 0 for a name the layout lacks, so all 36 ids buttonb1 to
                // buttonb36 must exist in the inflated layout.
                button[loop1] = (Button) bigLayout.findViewById(getResources().getIdentifier(tempus, "id", super.getActivity().getPackageName()));
                button[loop1].setTypeface(a2Typeface);
           		button[loop1].setText(buttonDisplay[loop1]);
           		button[loop1].setHapticFeedbackEnabled(false);
           		// The tag stores the button's own index.
           		button[loop1].setTag(loop1);
           		
           		  if (customButtonSizes) {
	  			  		ViewGroup.LayoutParams tempParams = button[loop1].getLayoutParams();

	  			  		tempParams.width = buttonWidth;
	  			  		tempParams.height = buttonHeight;
	                    // Portrait text is a twenty-second of the width, for example 49 px at
	                    // 1080.
	                    button[loop1].setTextSize(TypedValue.COMPLEX_UNIT_PX, width/22);
           		  }
           		
           		// Empty slots are hidden here, though setupButtonConfiguration later shows every
           		// button.
           		if (buttonAppleValue[loop1] == -1) {
           			button[loop1].setVisibility(View.INVISIBLE);
           		} else {
           			button[loop1].setVisibility(View.VISIBLE);
           		}
  	      	}	
        } else {
  	      	///running in landscape
  	      	for (int loop1=0; loop1<36; loop1++) {
  	      				String tempus = "buttonb"+(loop1+1);
  	      				button[loop1] = (Button) bigLayout.findViewById(getResources().getIdentifier(tempus, "id", super.getActivity().getPackageName()));
  	      				button[loop1].setTypeface(a2Typeface);
		        		// Landscape reads the second half of the slot arrays.
		        		button[loop1].setText(buttonDisplay[loop1+36]);
		        		button[loop1].setHapticFeedbackEnabled(false);
		        		button[loop1].setTag(loop1);
				        		
		                // Visibility is set here only when deviceClass is not fullscreen;
		                // viewSetup sets it to unknowndevice just before this call.
		                if (deviceClass != fullscreen) {
		                	if (buttonAppleValue[loop1+36] == -1) {
		                		button[loop1].setVisibility(View.INVISIBLE);
		                	} else {	  	      		
		                		button[loop1].setVisibility(View.VISIBLE);
		                	}
		                }
		                	
  	      	}
  	      	
        }

}
	/**
	 * Stores a mapping chosen on the other screen. buttonNum must be 0-35, and landscape writes
	 * slot buttonNum+36, so landscape button 3 becomes slot 39. The text updates at once, and only
	 * that one slot is saved to Prefs.
	 */
	protected void bm2Tobm1(int tempAppleValue, String tempDisplayString, int buttonNum, boolean portrait) {
		if (portrait) {
			buttonAppleValue[buttonNum] = tempAppleValue;
			buttonDisplay[buttonNum] = tempDisplayString;
			
			button[buttonNum].setText(buttonDisplay[buttonNum]);
			Prefs.savePrefButton(super.getActivity(), buttonNum, tempAppleValue, tempDisplayString);
		} else {
			buttonAppleValue[buttonNum+36] = tempAppleValue;
			buttonDisplay[buttonNum+36] = tempDisplayString;
			
			button[buttonNum].setText(buttonDisplay[buttonNum+36]);
			Prefs.savePrefButton(super.getActivity(), buttonNum+36, tempAppleValue, tempDisplayString);
		}

	}
}
