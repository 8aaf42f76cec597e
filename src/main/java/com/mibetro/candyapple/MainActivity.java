/*
 * Hosts the emulator's screen: a toolbar with Power, Pause, Play, Save and Action buttons, a
 * navigation drawer of fragments, and an options menu that is rebuilt on each invalidate.
 * Fragments are found by tag each time they are needed, not held in fields. The fragment back
 * stack drives most of the UI: its listener and onWindowFocusChanged both pick the toolbar title,
 * the buttons shown and whether the drawer can open. The Save and Action buttons do whatever
 * saveFrag and actionFrag select at the moment they are pressed. Whether a joystick is attached is
 * kept in a static flag that is rescanned whenever an input device is added, removed or changed.
 */
package com.mibetro.candyapple;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity {

	public static final String PREFS_NAME = "com.mibetro.cAndyApple";
	
	private static final String PREF_KEY_DISKETTE1 = "diskette1_";
	private static final String PREF_KEY_DISKETTE2 = "diskette2_";
	private static final String PREF_KEY_D1READWRITE = "d1rw_";
	private static final String PREF_KEY_D2READWRITE = "d2rw_";
	private static final String PREF_KEY_FRIENDLYSTRING1 = "friendlydiskette1_";
	private static final String PREF_KEY_FRIENDLYSTRING2 = "friendlydiskette2_";
	private static final String PREF_KEY_INPUTPROFILENUM = "inputprofilenum_";
	private static final String PREF_KEY_INPUTPROFILESTRING = "inputprofilestring_";
	
	private static final String PREF_KEY_BUTTONDISPLAY = "buttondisplay_";
	private static final String PREF_KEY_BUTTONAPPLEVALUE = "buttonapplevalue_";
		
	/**
	 * Menu item ids are offsets from Menu.FIRST (0, 4, 5, 6 and 14 above it), and
	 * onOptionsItemSelected switches on these same values, so they must stay distinct from each
	 * other.
	 */
	private static final int MENU_SPECIALKEYS = Menu.FIRST;
	private static final int MENU_POWEROFF = Menu.FIRST+4;
	private static final int MENU_LOADDISK = Menu.FIRST+5;
    private static final int MENU_EJECTDISK = Menu.FIRST+6;
    private static final int MENU_LABELDISKETTE = Menu.FIRST+14;

    /**
     * Static, so it is shared by every instance of the activity. onCreate and searchForJoystick
     * write it with the result of a full device scan, never with an update for a single device.
     */
    protected static boolean thereisAGameController = false;
    
    /**
     * Selectors for setToolbarButtonVisibility. tbButtonHideAll ignores the visible flag and hides
     * all five buttons. tbOptionsMenu either rebuilds the menu or clears it, and does not touch a
     * view.
     */
    protected static final int tbButtonHideAll = 0;
    protected static final int tbButtonPower = 1;
    protected static final int tbButtonPause = 2;
    protected static final int tbButtonPlay = 3;
    protected static final int tbButtonSave = 4;
    protected static final int tbOptionsMenu = 5;
    protected static final int tbButtonAction = 6;
    
    /**
     * Values for saveFrag, which the Save button compares on each click. The initial 0 matches
     * neither value, so a click in that state only shows the toast.
     */
    final protected int saveButtonssv = 1;
    final protected int saveButtonclrbutton = 2;
    protected int saveFrag = 0;
    
    /**
     * Values for actionFrag, which the Action button's switch reads. The initial 0 matches no
     * case, so a click then does nothing. The values run 1, 2, 4, 5, 6, 7, 8, with no constant for
     * 3.
     */
    final protected int actionButtonloadstate = 1;
    final protected int actionButtoninsertdiskette = 2;
    final protected int actionButtonlabeldiskette = 4;
    final protected int actionButtonlabeltextentry = 5;
    final protected int actionButtonscreencap = 6;
    final protected int actionButtonspecialctrlkey = 7;
    final protected int actionButtonmapbutton = 8;
    protected int actionFrag = 0;
    
    /**
     * Arguments for setToolbarNavigation. Any other value leaves the indicator unchanged.
     */
    protected final static int styleClose = 1;
    protected final static int styleArrow = 2;
    
	/**
	 * Set through setCurrentFragmentName. setToolbarCurrentFragment switches on it and
	 * owfcFragment calls equals on it, so it must be non-null before onResume and before the
	 * window gains focus. A switch on a null String throws.
	 */
	public String currentFragmentName;

	/**
	 * onCreate replaces both of these with the display's real size before any getter can be
	 * called.
	 */
	protected int screenHeight = 66666;
	protected int screenWidth = 66666;
	/**
	 * Read again on every window focus gain and by getToolbarHeight, because the toolbar only has
	 * a height after layout.
	 */
	public int toolbarHeight = 66666;
	private Toolbar toolbar;
	
	/**
	 * The layout's drawer. Its drawerToggle and drawerAdapter are reached directly throughout this
	 * class.
	 */
	protected FragmentNavigationDrawer dlDrawer;

	/**
	 * The menu last passed to onPrepareOptionsMenu. It is null until the first prepare, which is
	 * why the clear in setToolbarButtonVisibility checks it.
	 */
	protected Menu menuHandle;
	
	/**
	 * Loaded once in onCreate and applied to the toolbar title each time the window gains focus.
	 */
	private Typeface a2Typeface;
	
	/**
	 * The activity itself. Anonymous listeners use it as a Context, because inside them this
	 * refers to the listener.
	 */
	private ActionBarActivity mainHandle;
	
	// Registered in onCreate, unregistered in onDestroy.
	private InputManager.InputDeviceListener inputDeviceListener;

	/**
	 * Builds the whole UI in a fixed order: sound check, layout and toolbar, back stack listener,
	 * status bar, joystick scan and listener, drawer items, font, screen size, and toolbar button
	 * handlers. The drawer and toolbar must exist before any setToolbar* call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Following is the sound of the Apple IIe floppy drive spinning up
		// which plays on start up of this APP once per 24 hours.
	    mainHandle = this;
	    
	    // 24 * 60 * 60 * 1000 is 86,400,000 ms. Suppose the sound last played at time t. A start
	    // at t + 90,000,000 is 3,600,000 ms past the limit, so it plays again and the new time is
	    // stored.
	    long lastDiskSoundTime = Prefs.loadLastDiskSoundTimeValue(this); 
	    if ((System.currentTimeMillis() - lastDiskSoundTime) > (24 * 60 * 60 * 1000))  		
	    {
			MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.splash1);
			// The player is local and not kept in a field. Releasing it on completion frees the
			// native player once the sound ends.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) { mp.release(); }
			});
			mPlayer.start();
	    	// The time stored is when the sound starts, not when it finishes.
	    	Prefs.saveLastDiskSoundTimeValue(this,System.currentTimeMillis());
	    }
	    
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Add backstack listener so that we can know when we've popped a fragment
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			// Runs after every push or pop. When the stack is non-empty, the top entry's name (the
			// string passed to addToBackStack, such as "labeldisk") picks the title and the
			// buttons to hide. Entries named "ld", "lte", "skc" or "bm2" only get the arrow
			// update. An empty stack means the main emulator view is showing again.
			@Override
			public void onBackStackChanged() {

				// Get current fragment, switch to that layout plus some other menu stuff
				setActionBarArrowDependingOnFragmentsBackStack();
					
				// Get the most recent fragment, switch to it based on the fragment used.
				// BUT if no fragments then go to CAMAIN

				int backStackHeight = getFragmentManager().getBackStackEntryCount();
				if (backStackHeight > 0)
				{
					// The most recent entry is at index count - 1. For example, with "labeldisk"
					// then "lte" pushed, popping "lte" leaves index 0, which is "labeldisk".
					FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(backStackHeight - 1);
					String entryName = backEntry.getName();
					if (entryName.equals("labeldisk"))
					{
						// Coming back to the label list, for example after LabelTextEntry is
						// popped, restores the Action button's meaning to the label-diskette case.
						actionFrag = actionButtonlabeldiskette;
						setToolbarButtonVisibility(tbButtonAction,false);
					}
					if (entryName.equals("specialkeys"))
					{
						setToolbarText("Special Keys");
						setToolbarButtonVisibility(tbButtonAction,false);
					}
					if (entryName.equals("bm1"))
					{
						setToolbarText("Mapping");
						setToolbarButtonVisibility(tbButtonAction,false);
						setToolbarButtonVisibility(tbButtonSave,false);
					}
				}
				else
				{
					setToolbarNavigation(styleArrow);  // Set the back arrow indicator
					setToolbarButtonVisibility(tbOptionsMenu,true);  // Show the menu
					// Every button is hidden first, so that exactly one of Pause, Play or Power is
					// shown by the state check below.
					setToolbarButtonVisibility(tbButtonHideAll,true);  // Hide all toolbar buttons
					
					// Check to see which button we should show regarding power
					CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
					
                    // The state values follow the toolbar rules used elsewhere in this class:
                    // running shows Pause, paused shows Play, anything else shows Power. Keep this in
                    // step with onWindowFocusChanged and onPrepareOptionsMenu.
                    if (frag.getCurrentState() == CAView.CAThread.STATE_RUNNING)
                    {
                    	// This assumes the fragment tagged camain.tag exists whenever the back
                    	// stack is empty.
                    	setToolbarButtonVisibility(tbButtonPause,true);
                    } 
                    else if (frag.getCurrentState() == CAView.CAThread.STATE_PAUSE)
                    {
                       	setToolbarButtonVisibility(tbButtonPlay,true);
                    }
                    else
                    {
                       	setToolbarButtonVisibility(tbButtonPower,true);
                    }
					
				}
			}
		});
		
		// Create the translucent statusbar if we can
        if(Build.VERSION.SDK_INT >= 21)
        {
        	// setStatusBarColor exists only from API 21. Earlier versions keep the default status
        	// bar.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        	getWindow().setStatusBarColor(getResources().getColor(R.color.caClearishRed));

        } 

        
		// Determine if there is a gamecontroller attached
		
		boolean foundJoystick = false;

		// A device counts as a joystick when its source bits include every bit of SOURCE_JOYSTICK.
		// The flag ends true if any device matches, and false when there are none.
		InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		int[] deviceIDs = inputManager.getInputDeviceIds();
		for (int i = 0; i < deviceIDs.length; i++) {
		    InputDevice inputDevice = inputManager.getInputDevice(deviceIDs[i]);
		    if((inputDevice.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK){
		        foundJoystick = true;
		    }
		}

		thereisAGameController = foundJoystick;
		
		// The fragment is null on a first start. It exists when the activity is recreated, and
		// only then is its joystick view refreshed here.
		CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
        
		// If we're running a game, alert the UI
		if (frag != null)
		{
			frag.invalidateJoystickView();
		}
		
		// Listen for future gamecontroller changes
		inputManager.registerInputDeviceListener(inputDeviceListener = new InputManager.InputDeviceListener() {
			
			// Each callback ignores deviceId and rescans all devices, so the flag is always
			// recomputed from the full current set. The listener is kept in a field so onDestroy
			// can unregister this same object. A null handler delivers callbacks on the calling
			// thread's looper.
			@Override
			public void onInputDeviceAdded(int deviceId) {
				searchForJoystick();
				
				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
				
				// If we're running a game, alert the UI
				if (frag != null)
				{
					frag.invalidateJoystickView();
				}
			}

			@Override
			public void onInputDeviceRemoved(int deviceId) {
				searchForJoystick();
				
				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
				
				// If we're running a game, alert the UI
				if (frag != null)
				{
					frag.invalidateJoystickView();
				}
			}

			@Override
			public void onInputDeviceChanged(int deviceId) {
				searchForJoystick();
				
				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
				
				// If we're running a game, alert the UI
				if (frag != null)
				{
					frag.invalidateJoystickView();
				}

				
			}		
		}, null);
		
		
		// The drawer lists its items in the order added. Each item gets a fragment class and a
		// tag, and the rest of this class uses those tags to find the fragments.
		dlDrawer = (FragmentNavigationDrawer) findViewById(R.id.drawer_layout);
		dlDrawer.setStatusBarBackgroundColor(0x88882277);
		dlDrawer.setupDrawerConfiguration((ListView) findViewById(R.id.lvDrawer), toolbar, R.layout.custom_drawer_item, R.id.flContent);
		dlDrawer.addImageHeaderItem(R.drawable.headerappleimage);
		dlDrawer.addNavItem("cAndy Apple", "cAndy Apple", CandyAppleMain.class, "camain.tag", R.drawable.ic_action_about,true);
		dlDrawer.addNavItem("Settings", "Settings", PrefsFragment.class, "settings.tag", R.drawable.ic_settings_sliders);
		dlDrawer.addNavItem("Button Mapping", "Button Mapping", ButtonMapper1.class, "bm1.tag", R.drawable.ic_buttons);
		dlDrawer.addNavItem("Save State", "Save State", StateSaveVerify.class, "saveState.tag", R.drawable.ic_save_diskette);
		dlDrawer.addNavItem("Load State", "Load State", StateLoad.class, "loadState.tag", R.drawable.ic_load_circular);
		dlDrawer.addNavItem("Screen Capture", "Screen", ScreenCap.class, "screenCap.tag", R.drawable.ic_snapshot);
		dlDrawer.addHeaderItem("Help");
		dlDrawer.addNavItem("What's New", "What's New", HelpWhatsNew.class, "helpWhatsnew.tag", R.drawable.ic_action_about);
		dlDrawer.addNavItem("Touchscreen", "Touchscreen", HelpTouchscreen.class, "helpTouchscreen.tag", R.drawable.ic_action_about);
		dlDrawer.addNavItem("State", "State", HelpState.class, "helpState.tag", R.drawable.ic_action_about);
		dlDrawer.addNavItem("Gestures", "Gestures", HelpGestures.class, "helpGestures.tag", R.drawable.ic_action_about);
		dlDrawer.addNavItem("About", "About", HelpAbout.class, "helpAbout.tag", R.drawable.ic_action_about);

	    // select first item
		
	    if (savedInstanceState == null) {
	        dlDrawer.selectDrawerItem(1);
	    }	

	    AssetManager am = super.getAssets();		
		a2Typeface = Typeface.createFromAsset(am, "fonts/a2e.ttf");
		
		// Get the real screen size
		WindowManager w = getWindowManager();
		// getRealSize gives the full display, including areas the system bars would cover. The
		// window hides those bars once it gains focus.
		Display d = w.getDefaultDisplay();
		Point realSize = new Point();
		d.getRealSize(realSize);

		screenHeight = realSize.y;
		screenWidth = realSize.x;

		setToolbarButtonVisibility(tbButtonHideAll,true);
		// Soft-power off is the default until the fragment reports a state. The back stack
		// listener and focus handler correct this later.
		setToolbarButtonVisibility(tbButtonPower,true);  // Default assume we're soft-power off

		ImageButton powerButton = (ImageButton) toolbar.findViewById(R.id.powerButton);
		// Each of the three state buttons does nothing if the emulator fragment is missing.
		// Otherwise it swaps the visible button and calls supportInvalidateOptionsMenu, which
		// re-runs onPrepareOptionsMenu so the Power Off and Special Keys items match the new
		// state.
		powerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
				
				if (frag != null)
				{
					
					frag.powerOn();

					setToolbarButtonVisibility(tbButtonPower,false);  // No longer soft-power off
					setToolbarButtonVisibility(tbButtonPause,true);
					supportInvalidateOptionsMenu();
				}
				
			}
		});

		ImageButton pauseButton = (ImageButton) toolbar.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
				
				if (frag != null)
				{
					
					frag.pauseEmulator();
					
					setToolbarButtonVisibility(tbButtonPause,false);
					setToolbarButtonVisibility(tbButtonPlay,true);
					supportInvalidateOptionsMenu();

				}
				
			}
		});

		ImageButton playButton = (ImageButton) toolbar.findViewById(R.id.playButton);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
				
				if (frag != null)
				{
					
					frag.unpauseEmulator();

					// Play is hidden through HideAll, not on its own. Any other button left
					// visible is hidden too before Pause is shown.
					setToolbarButtonVisibility(tbButtonHideAll,true);
					setToolbarButtonVisibility(tbButtonPause,true);
					supportInvalidateOptionsMenu();

				}
				
			}
		});

		// Save and Action button
		
		Button saveButton = (Button) toolbar.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "Save Clicked!", Toast.LENGTH_SHORT).show();

				// With a drive-1 name of GAME, the file is sdcardPathPrefix +
				// "/candyapple/savedstate/GAME.state", or GAME-<date string>.state when the
				// fragment asks for a date. After the save, the save screen is popped at once.
				if (saveFrag == saveButtonssv)
				{
					CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
					StateSaveVerify ssvfrag = (StateSaveVerify) getFragmentManager().findFragmentByTag("saveState.tag");
					String tempFileName;

					// The file name is the one StateSaveVerify shows (drive 1's name), optionally
					// followed by a date string, under the savedstate folder.
					if (ssvfrag.useDateInFileName)
						tempFileName = CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/"+ssvfrag.diskette+"-"+Common.dateFileString()+".state";
					else
						tempFileName = CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/"+ssvfrag.diskette+".state";
					
					camfrag.doSaveState(tempFileName,true);
					getFragmentManager().popBackStackImmediate();
				}
				if (saveFrag == saveButtonclrbutton)
				{

					ButtonMapper2 bm2frag2 = (ButtonMapper2) getFragmentManager().findFragmentByTag("bm2.tag");
					// Clearing a mapping sends -1 and an empty display string through the same
					// path a real mapping takes. That path also pops the back stack.
					bm2Tobm1(-1,"",bm2frag2.buttonNum, bm2frag2.portrait);
				}
				
			}
		});


		// The action taken depends on which fragment set actionFrag; values are
		// read from the fragments at the time the button is pressed.
		
		Button actionButton = (Button) toolbar.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
								
				switch (actionFrag)
				{
					
				case actionButtonloadstate:  
				{
					CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
					StateLoad loadFrag = (StateLoad) getFragmentManager().findFragmentByTag("loadState.tag");
					// Loads the chosen file and passes the delete checkbox state along. The drawer
					// adapter is then notified so the drawer list redraws with any changed data.
					camfrag.doLoadState(loadFrag.fullPath,loadFrag.deleteCheckbox.isChecked(),true);
					getFragmentManager().popBackStackImmediate();
					dlDrawer.drawerAdapter.notifyDataSetChanged();
					break;
				}
					
				case actionButtoninsertdiskette:
					// disketteInsert does nothing unless both fragments are found. The pop then
					// removes the insert screen either way.
					disketteInsert();
					getFragmentManager().popBackStackImmediate();
					break;
	
				case actionButtonlabeldiskette:
				{
					// Opens the text entry screen on top of the label list and passes the file
					// name, the path and the current label. Both screens stay on the stack, which
					// is why the text entry case pops twice.
					LabelDiskette labelFrag = (LabelDiskette) getFragmentManager().findFragmentByTag("labeldisk.tag");
					Fragment fragment = new LabelTextEntry();
					String tag = "lte.tag";
					Bundle args = new Bundle();
					args.putString("filename", labelFrag.filename);
					args.putString("fullPath", labelFrag.fullPath);
					args.putString("friendly", labelFrag.oldLabel);
					fragment.setArguments(args);
					FragmentManager fragmentManager = getFragmentManager();
		 			fragmentManager.beginTransaction().add(dlDrawer.getContainer(), fragment, tag).addToBackStack("lte")
		 			 .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).commit();
	
				}
				break;
				
				case actionButtonlabeltextentry:
					
				// If you hit update, then update friendly names in registers, diskette menu, and fragment, else take no action
				
				{
					LabelTextEntry labeltextFrag = (LabelTextEntry) getFragmentManager().findFragmentByTag("lte.tag");
					LabelDiskette labelFragX = (LabelDiskette) getFragmentManager().findFragmentByTag("labeldisk.tag");
	
					// Nothing is written when the label is unchanged. Both drive slots are checked
					// on their own, so a file in both drives gets both names and both preferences
					// updated.
					String newLabel = labeltextFrag.labelEditText.getText().toString();
					if (!newLabel.equals(labelFragX.oldLabel))
					{
						DataBase.writeFriendlyDisketteNameToDB(labelFragX.fullPath,newLabel);
						
						// Is it in the slots?   If so, update it
						if (CAView.disketteFullPath[0].equals(labelFragX.fullPath))
						{
							CAView.diskette[0] = newLabel;
							Prefs.savePrefFriendlyDiskette1String(mainHandle,newLabel);
							dlDrawer.drawerAdapter.notifyDataSetChanged();
						}
						if (CAView.disketteFullPath[1].equals(labelFragX.fullPath))
						{
							CAView.diskette[1] = newLabel;
							Prefs.savePrefFriendlyDiskette2String(mainHandle,newLabel);
							dlDrawer.drawerAdapter.notifyDataSetChanged();
						}
					}	
					// The first pop removes the text entry screen. The listener then sees
					// "labeldisk" on top and resets actionFrag. The second pop removes the label
					// list itself.
					getFragmentManager().popBackStackImmediate();
					getFragmentManager().popBackStackImmediate();
				}
				break;
				
				case actionButtonscreencap:
				{
					CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
					ScreenCap capFrag = (ScreenCap) getFragmentManager().findFragmentByTag("screenCap.tag");

					// Spinner positions are saved as they are: operation 0 is wallpaper, 1 is
					// save, anything else is share; format 0 is JPEG, anything else PNG.
					int dimensions = capFrag.dimensionsSpinner.getSelectedItemPosition();
					int format = capFrag.formatSpinner.getSelectedItemPosition();
					int operation = capFrag.operationSpinner.getSelectedItemPosition();
					int vertical = capFrag.verticalSpinner.getSelectedItemPosition();
					// The preference stores the inverse of the checkbox, so a checked keep-copy
					// box saves false.
					boolean keepCopy = capFrag.keepCopy.isChecked();
					
					// Spinner positions are read before this check.
					if (capFrag != null)
					{
						Prefs.savePrefScreenCap(mainHandle,dimensions,format,operation,vertical,!keepCopy);
						
						
						if (operation == 0) // Wallpaper
						{
							ScreenCap.setWallpaper(mainHandle,camfrag.mCAView,vertical);
						}
						else if (operation == 1) // Save
						{
							ScreenCap.savePNG(dimensions,format,camfrag.mCAView,
									false);
						}
						else // Share
						{
							String versionname = Common.getVersion(mainHandle);
							String tempFileName = ScreenCap.savePNG(dimensions,format,camfrag.mCAView,
									!keepCopy);
							final Intent sendIntent = new Intent(Intent.ACTION_SEND);
							
							if (format == 0)  // .JPG
								sendIntent.setType("image/jpeg");
							else
								sendIntent.setType("image/png");

							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "cAndy Apple Screen Capture: "+CAView.diskette[0]);
							final Uri screencapURI = Uri.parse("file://" + tempFileName);
							sendIntent.putExtra(Intent.EXTRA_STREAM, screencapURI);
							
							sendIntent.putExtra(Intent.EXTRA_TEXT, "Captured with cAndy Apple "+versionname);

							startActivity(Intent.createChooser(sendIntent, "Share:"));
						}
					}
					getFragmentManager().popBackStackImmediate();
					break;
				}
				
				case actionButtonspecialctrlkey:
				{
					SpecialKeysCtrl skcFrag = (SpecialKeysCtrl) getFragmentManager().findFragmentByTag("skc.tag");
					CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
					
					// Map the typed letter to its control code (A=1 ... Z=26)

					String tempLetters = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ";

					// The letters come in lower/upper pairs at indexes 2i and 2i+1. Typing "c" or
					// "C" matches pair i = 2, which gives key 3. Empty text or more than one
					// character matches nothing, so key keeps its starting value and no key is
					// injected. Two back stack entries are popped either way.
					int key=666;
					for (int i=0; i <26; i++)
					{
						if ((tempLetters.substring(i*2,1+(i*2))).equals(skcFrag.ctrlKeyEditText.getText().toString()) ||
								(tempLetters.substring(1+(i*2),2+(i*2))).equals(skcFrag.ctrlKeyEditText.getText().toString()))
							key = 1+i;
					}
					if (key != 666)	// check to see if we got a good letter or not
						camfrag.injectSpecialKeys(key);  // Send special key injection
					getFragmentManager().popBackStackImmediate();
					getFragmentManager().popBackStackImmediate();
					
				}
				break;
				
				case actionButtonmapbutton:
				{
					ButtonMapper2 bm2frag = (ButtonMapper2) getFragmentManager().findFragmentByTag("bm2.tag");
					// The mapping fragment does its own work here. The activity does not pop
					// anything in this case.
					bm2frag.mapButton();
				}
				break;
				
				}
			}
		});
	}

	/**
	 * Repeats onCreate's scan and overwrites the static flag with the result for the devices
	 * present now.
	 */
	private void searchForJoystick()
	{
		boolean foundJoystick = false;
		
		// Determine if there is a gamecontroller attached
		InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		int[] deviceIDs = inputManager.getInputDeviceIds();
		for (int i = 0; i < deviceIDs.length; i++) {
		    InputDevice inputDevice = inputManager.getInputDevice(deviceIDs[i]);
		    if((inputDevice.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK){
		        foundJoystick = true;
		    }
		}
		
		thereisAGameController = foundJoystick;
		
	}
	/**
	 * The hamburger icon and a sliding drawer are allowed only when the back stack is empty. Any
	 * pushed screen locks the drawer closed. At the root, the main fragment (assumed present)
	 * recomputes its button scaling. A visible mapping screen does the same, since the screen size
	 * may have changed while it was covered.
	 */
	private void setActionBarArrowDependingOnFragmentsBackStack() {
		int backStackHeight = getFragmentManager().getBackStackEntryCount();
		dlDrawer.drawerToggle.setDrawerIndicatorEnabled(backStackHeight == 0);
        if (backStackHeight == 0)
        {	
        	// It's cAndy Apple
        	
        	// Set the title
        	setToolbarText("cAndy Apple");

        	// Enregister the sliding drawer
        	dlDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        	
        	CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
        	frag.setButtonSizeAndScaling();
        } 
        else 
        {
        	dlDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        
        // In case we resize back to mapmode
        ButtonMapper1 bm1frag = (ButtonMapper1) getFragmentManager().findFragmentByTag("bm1.tag");
        if (bm1frag != null && bm1frag.isVisible())
        	bm1frag.setButtonSizeAndScaling();
        
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean drawerOpen = dlDrawer.isDrawerOpen();

		if(drawerOpen) {
		}
		
		// Save a handle to the menu handle since we'll need to clear it at times to prevent
		// overlays of menus when fragments get hidden/visible
		
		menuHandle = menu;
		menu.clear();
		boolean enableitems=false;

		CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
        if (frag != null)
        {
			// Power Off appears only when the emulator is running or paused, the two states in
			// which the toolbar shows Pause or Play.
			if ((frag.getCurrentState() == CAView.CAThread.STATE_RUNNING) ||
					(frag.getCurrentState() == CAView.CAThread.STATE_PAUSE))
				enableitems=true;
			
			if (enableitems)
			{
				menu.add(0, MENU_POWEROFF, 0, R.string.menu_poweroff);
			}
	
			SubMenu disketteMenu = menu.addSubMenu("Diskette");

			disketteMenu.add(0, MENU_LOADDISK, 0, R.string.menu_loaddisk);
	    
			// Eject appears if either drive's name lacks the text "no diskette". For example,
			// drive 0 empty and drive 1 holding a disk still shows Eject.
			if ((!CAView.diskette[0].contains("no diskette")) || (!CAView.diskette[1].contains("no diskette")))
			{
				disketteMenu.add(0, MENU_EJECTDISK, 0, R.string.menu_ejectdisk);
			}
	
			disketteMenu.add(0, MENU_LABELDISKETTE, 0, R.string.menu_labeldisk);
			
			if (frag.getCurrentState() == CAView.CAThread.STATE_RUNNING) {
				
				menu.add(0, MENU_SPECIALKEYS, 0, "Special Keys");
			}
        }
		
		// Give super a chance to handle menu preparation, etc...
		super.onPrepareOptionsMenu(menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handling runs in a fixed order. The drawer toggle gets the item first, but only while
		// the hamburger is enabled. Home is consumed only if a pop actually happened. Everything
		// else goes through the switch and then to super.
		boolean returnValue = false;
		
		CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
		
		if (dlDrawer.drawerToggle.isDrawerIndicatorEnabled()
                && dlDrawer.drawerToggle.onOptionsItemSelected(item)) {
            returnValue = true;
        }
		// Be sure that you handle the Up/back arrow functionality

		else if (item.getItemId() == android.R.id.home && getFragmentManager().popBackStackImmediate()) {
            returnValue = true;
		}
		else
		{

			switch (item.getItemId()) {
			
			case MENU_SPECIALKEYS:
	
				if (camfrag != null)
				{
					Fragment fragment = new SpecialKeys();
					String tag = "specialkeys.tag";
		 			FragmentManager fragmentManager = getFragmentManager();
		 			 fragmentManager.beginTransaction()
		 			 .add(dlDrawer.getContainer(), fragment, tag)
		 			 .addToBackStack("specialkeys")
		 			 .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
		 			 .commit();
				}
				
				
			break;
			
	
			case MENU_POWEROFF:
			
				if (camfrag != null)
				{
					// Stops the emulator thread, returns the toolbar to the Power button, and
					// deletes the pause state file so a later start does not pick it up.
					camfrag.mCAThread.doStop();

					setToolbarButtonVisibility(tbButtonHideAll,true);
					setToolbarButtonVisibility(tbButtonPower,true);
					supportInvalidateOptionsMenu();
					
			        Common.deleteSingleFile(CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state");  // Delete state file since we aren't running an app anymore

				}
			break;
			
			case MENU_LOADDISK:
			
				if (camfrag != null)
				{
					Fragment fragment = new InsertDiskette();
					String tag = "ld.tag";
		 			FragmentManager fragmentManager = getFragmentManager();
		 			 fragmentManager.beginTransaction()
		 			 .add(dlDrawer.getContainer(), fragment, tag)
		 			 .addToBackStack("ld")
		 			 .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
		 			 .commit();

				}
			break;
			
			case MENU_EJECTDISK:
		
				if (camfrag != null)
				{
					camfrag.ejecto();
		
				}
			break;
			
			case MENU_LABELDISKETTE:
				
				if (camfrag != null)
				{
					Fragment fragment = new LabelDiskette();
					String tag = "labeldisk.tag";
		 			FragmentManager fragmentManager = getFragmentManager();
		 			 fragmentManager.beginTransaction()
		 			 .add(dlDrawer.getContainer(), fragment, tag)
		 			 .addToBackStack("labeldisk")
		 			 .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
		 			 .commit();

				}
			break;	
							
			default:
				break;
			}
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
		
	}

    /**
     * Syncing after onPostCreate lines up the toggle icon with the drawer's restored open or
     * closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);        
        dlDrawer.getDrawerToggle().syncState();
    }

	@Override
	public void onResume()
	{
		super.onResume();
		setToolbarCurrentFragment();
	}

	@Override
	protected void onDestroy()
	{
		((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(inputDeviceListener);
		super.onDestroy();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dlDrawer.getDrawerToggle().onConfigurationChanged(newConfig);
    }

    /**
     * Reapplies the immersive flags on every focus gain, since the system can clear them while
     * focus is away. The toolbar has been laid out by then, so its height is valid. The title size
     * is height / 3.8, so a 168 px toolbar gives about 44.2 px text. The back stack branch below
     * mirrors the back stack listener.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

		View decorView = getWindow().getDecorView();

    	if (hasFocus)
    	{
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
    		
			// Save toolbarHeight

    		toolbarHeight = toolbar.getHeight();
   		
    		// Also set up the FOnt and text color 
    		TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbartitle);
    		toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight / 3.8f);
    		toolbarTitle.setTypeface(a2Typeface);
    		toolbarTitle.setTextColor(Color.WHITE);
    		
    		
    		// Let the current fragment react to the window focus change

    		owfcFragment();
    		
    		
	    	int backStackHeight = getFragmentManager().getBackStackEntryCount();

	    	if (backStackHeight > 0)
	    	{
	    		getSupportActionBar().setHomeButtonEnabled(true);
	    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    		getSupportActionBar().setDisplayShowHomeEnabled(false);
				dlDrawer.drawerToggle.setDrawerIndicatorEnabled(false);  // Turn off hamburger
				dlDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);  // Disable sliding drawer
				dlDrawer.drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
				dlDrawer.drawerToggle.syncState();

	    	}
	    	else
	    	{
				// This assumes the emulator fragment exists whenever the back stack is empty.
				CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");

		    	setToolbarButtonVisibility(tbButtonHideAll,true);

		    	if (frag.getCurrentState() == CAView.CAThread.STATE_RUNNING)
                    setToolbarButtonVisibility(tbButtonPause,true);
                else if (frag.getCurrentState() == CAView.CAThread.STATE_PAUSE)
                    setToolbarButtonVisibility(tbButtonPlay,true);
                else
                    setToolbarButtonVisibility(tbButtonPower,true);
                
	    	
	    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    		getSupportActionBar().setHomeButtonEnabled(true);
	    		getSupportActionBar().setDisplayShowHomeEnabled(true);
				dlDrawer.drawerToggle.setDrawerIndicatorEnabled(true);  // Turn on hamburger
				dlDrawer.drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
	    		setToolbarText("cAndy Apple");
				dlDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);  // Enable sliding drawer
	    		dlDrawer.drawerToggle.syncState();	
	    	}
    	}    
    }

    /**
     * Called from the Action button after the insert screen is filled in. It passes the chosen
     * file, the drive and the read/write choice to the emulator fragment.
     */
    public void disketteInsert() 
    {
		CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
		InsertDiskette diskfrag = (InsertDiskette) getFragmentManager().findFragmentByTag("ld.tag");
		if (camfrag != null && diskfrag != null)
		{
			camfrag.disketteInsert(diskfrag.tempFile.getAbsolutePath(),diskfrag.driveChoice,diskfrag.readwriteRadioButton.isChecked());
		}
    }
    
    /**
     * Only the main emulator screen and the first mapping screen get the focus callback. Other
     * fragment names are ignored.
     */
    private void owfcFragment()
    {
        if (currentFragmentName.equals("CandyAppleMain.Name"))
        {
        	CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
      	
        	if (frag != null)
        	{
        		frag.activityOWFC();
         	}
        }
        if (currentFragmentName.equals("ButtonMapper1.Name"))
        {
        	ButtonMapper1 frag = (ButtonMapper1) getFragmentManager().findFragmentByTag("bm1.tag");
      	
        	if (frag != null)
        	{
            	frag.activityOWFC();
         	}
        }
    }
    
    /**
     * Looks the toolbar up again each time and returns quietly if it is not in the layout. The
     * built-in title is set to "" so that only the custom title view shows text.
     */
    public void setToolbarText(String newText)
    {
		toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if(toolbar != null) {
			TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbartitle);
			toolbarTitle.setText(newText);
			toolbar.setTitle("");
		}
    }
    
    protected void refreshCAMain()
    {
        Fragment camfrag = getFragmentManager().findFragmentByTag("camain.tag");
         // Refresh main UI by reloading recent fragment: the detach runs before the attach, or
         // the two cancel out and the old view stays
         getFragmentManager()
         .beginTransaction()
         .detach(camfrag)
         .commitAllowingStateLoss();
         // Running the detach now, before the attach is committed, forces the fragment to rebuild
         // its view. commitAllowingStateLoss lets this run even after the activity has saved its
         // state.
         getFragmentManager().executePendingTransactions();
         getFragmentManager()
         .beginTransaction()
         .attach(camfrag)
         .commitAllowingStateLoss();
    }
    /**
     * Names not listed leave the current title unchanged.
     */
    public void setToolbarCurrentFragment()
    {
    	switch (currentFragmentName)
    	{
    		case "CandyAppleMain.Name":
    			setToolbarText("cAndy Apple");
    			break;
    		case "HelpAbout.Name":
    			setToolbarText("About");
    			break;
    		case "HelpTouchscreen.Name":
    			setToolbarText("Touchscreen");
    			break;
    		case "HelpWhatsNew.Name":
    			setToolbarText("What's New");
    			break;
    		case "HelpState.Name":
    			setToolbarText("State");
    			break;
    		case "HelpGestures.Name":
    			setToolbarText("Gestures");
    			break;
    		case "PrefsFragment.Name":
    			setToolbarText("Settings");
    			break;
    		case "ButtonMapper1.Name":
    			setToolbarText("Mapping");
    			break;
    		case "ButtonMapper2.Name":
    			setToolbarText("Action");
    			break;
    		case "StateSaveVerify.Name":
    			setToolbarText("Save State");
    			break;
    		case "SelectState.Name":
    			setToolbarText("Load State");
    			break;
    		case "InsertDiskette.Name":
    			setToolbarText("Diskette");
    			break;
    		case "LabelDiskette.Name":
    			setToolbarText("Diskette");
    			break;
    		case "LabelTextEntry.Name":
    			setToolbarText("Diskette");
    			break;
    		case "ScreenCap.Name":
    			setToolbarText("Screen");
    			break;
    		case "SpecialKeys.Name":
    			setToolbarText("Special Keys");
    			break;
    		case "SpecialKeysCtrl.Name":
    			setToolbarText("CTRL Key");
    			break;
    	}
    }

    public int getScreenHeight()
    {
    	return screenHeight;
    }

    public int getScreenWidth()
    {
    	return screenWidth;
    }
    
    public int getToolbarHeight()
    {
    	// Reads the live height. Before the toolbar is laid out, View.getHeight returns 0.
    	toolbar = (Toolbar) this.findViewById(R.id.toolbar);
    	toolbarHeight = toolbar.getHeight();
		return toolbarHeight;
    }
    
    public int getStatusBarHeight() { 
        int result = 0;
        // getIdentifier returns 0 when the system dimension is not found, and the method then
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } 
        return result;
  }

    /**
     * Stores the name and updates the title to match.
     */
    public void setCurrentFragmentName(String currentFragName)
    {
    	currentFragmentName = currentFragName;
    	setToolbarCurrentFragment();
    }
 
    /**
     * Settings changes go only to the emulator fragment, and are dropped if it is absent.
     */
    protected void updateSettings(String key)
    {
    	CandyAppleMain frag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
    	
    	if (frag != null)
    	{
    		frag.updateSettings(key);
    	}

    }
    /**
     * The bm2.tag tag is what the Save and Action handlers look up. The arguments tell the mapping
     * screen which button and which orientation it is editing.
     */
    protected void fireUpBM2(int buttonNum, boolean portrait)
    {

		Fragment fragment = new ButtonMapper2();
		String tag = "bm2.tag";
		Bundle args = new Bundle();
		args.putBoolean("portrait", portrait);
		args.putInt("buttonNum", buttonNum);
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
			 fragmentManager.beginTransaction()
			 .add(dlDrawer.getContainer(), fragment, tag)
			 .addToBackStack("bm2")
			 .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
			 .commit();
    }
    
    protected void fireUpSpecialKeysCtrl()
    {

		Fragment fragment = new SpecialKeysCtrl();
		String tag = "skc.tag";
		FragmentManager fragmentManager = getFragmentManager();
			 fragmentManager.beginTransaction()
			 .add(dlDrawer.getContainer(), fragment, tag)
			 .addToBackStack("skc")
			 .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
			 .commit();
    }
    
    /**
     * Passes the mapping to both the mapping list and the running emulator fragment, skipping
     * whichever is absent. popBackStack is queued rather than run at once, unlike the
     * popBackStackImmediate calls elsewhere.
     */
    protected void bm2Tobm1(int tempAppleValue, String tempDisplayString, int buttonNum, boolean portrait)
    {
    	// Bring over data to fragment 1 and commit it to the registers...
    	
    	ButtonMapper1 frag = (ButtonMapper1) getFragmentManager().findFragmentByTag("bm1.tag");
    	if (frag != null)
    	{
    		frag.bm2Tobm1(tempAppleValue, tempDisplayString,buttonNum,portrait);
		}
    	CandyAppleMain frag2 = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
    	if (frag2 != null)
    	{
    		frag2.bm2Tocam(tempAppleValue, tempDisplayString,buttonNum,portrait);
		}
    	// Pop back to the previous fragment
    	getFragmentManager().popBackStack();
		getFragmentManager().beginTransaction().commit();
    }
    
    protected void actionSpecialKeys(int keyCode)
    {
    	CandyAppleMain camfrag = (CandyAppleMain) getFragmentManager().findFragmentByTag("camain.tag");
		// This assumes the emulator fragment exists. One back stack entry is popped after the key
		// is sent.
		camfrag.injectSpecialKeys(keyCode);
		getFragmentManager().popBackStackImmediate();
    }
    
    protected void setToolbarNavigation(int style)
    {
    	switch (style)
    	{
    	case styleClose:
    		dlDrawer.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_close);
    	break;
    	
    	case styleArrow:
    		dlDrawer.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
    	break;
    	}
    }    

    protected void setToolbarActionButtonText(String actionText)
    {
      Button actionButton = (Button) toolbar.findViewById(R.id.actionButton);
      actionButton.setText(actionText);
    }

    protected void setToolbarSaveButtonText(String saveText)
    {
    	Button saveButton = (Button) toolbar.findViewById(R.id.saveButton);
    	saveButton.setText(saveText);
    }
    
	/**
	 * Looks up all five buttons on every call, so it depends on the toolbar already being set.
	 * Only tbButtonHideAll changes more than one control. For tbOptionsMenu, true rebuilds the
	 * menu through onPrepareOptionsMenu, and false clears the held menu if there is one. Unknown
	 * selectors do nothing.
	 */
	protected void setToolbarButtonVisibility(int whichButton,boolean visible)
    {
        Button saveButton = (Button) toolbar.findViewById(R.id.saveButton);
        Button actionButton = (Button) toolbar.findViewById(R.id.actionButton);
        ImageButton pauseButton = (ImageButton) toolbar.findViewById(R.id.pauseButton);
        ImageButton powerButton = (ImageButton) toolbar.findViewById(R.id.powerButton);
        ImageButton playButton = (ImageButton) toolbar.findViewById(R.id.playButton);
    	switch (whichButton)
    	{	
    	case tbButtonHideAll:
    		pauseButton.setVisibility(View.GONE);
    		saveButton.setVisibility(View.GONE);
    		powerButton.setVisibility(View.GONE);
    		playButton.setVisibility(View.GONE);
    		actionButton.setVisibility(View.GONE);
    	break;

    	case tbButtonAction:
    		actionButton.setVisibility((visible ? View.VISIBLE : View.GONE));
    	break;

    	case tbButtonSave:
    		saveButton.setVisibility((visible ? View.VISIBLE : View.GONE));
    	break;
    	
    	case tbButtonPause:
    		pauseButton.setVisibility((visible ? View.VISIBLE : View.GONE));
    	break;

    	case tbButtonPower:
    		powerButton.setVisibility((visible ? View.VISIBLE : View.GONE));
       	break;
    	
    	case tbButtonPlay:
    		playButton.setVisibility((visible ? View.VISIBLE : View.GONE));
    	break;
    	
        case tbOptionsMenu:
        	if (visible)
        		supportInvalidateOptionsMenu();
        	else
        	{
        		if (menuHandle != null)
        			menuHandle.clear();
        	}
       	break;
    	}
    }    

   
}
