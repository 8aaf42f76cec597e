/*
 * Runs an emulator screen inside a fragment, backed by a native library, with a gesture overlay,
 * an optional touchscreen joystick view and 36 on-screen buttons that send keys or joystick moves
 * into the emulator. onCreateView sets things up in a fixed order: it loads preferences into
 * static fields shared with CAView, checks the storage and ROM, records the orientation, builds
 * the views through viewSetup and setupButtons, remounts the stored diskettes and resumes a
 * pause-save state if one exists. Button mappings live in two parallel 72-entry arrays: the first
 * 36 entries serve portrait and the last 36 serve landscape, both shown on the same 36 Button
 * views. Diskette inserts, button edits and state loads write the arrays back to SharedPreferences
 * or the profile database, and writeToDB also writes the pause-save file that the next
 * onCreateView restores. onResume and activityOWFC resize the screen area and the buttons once the
 * toolbar height is known.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

/**
 * Many fields are public static, so the settings and flags below are shared by every instance and
 * can be read or written by other classes without holding a reference to this fragment.
 */
public class CandyAppleMain extends Fragment {
	static {
		// Loaded in the static initializer, so the library is present before any of the native jni
		// methods below is first called.
		System.loadLibrary("candyapple-main");
	}

	/**
	 * Name of the SharedPreferences file; the keys below that end in an underscore have a button
	 * index or nothing appended to them.
	 */
	public static final String PREFS_NAME = "com.mibetro.cAndyApple";
	/**
	 * Key prefix for the per-button emulator value; indices run from 0 to 71, so the keys go from
	 * "buttonapplevalue_0" to "buttonapplevalue_71".
	 */
	public static final String PREF_KEY_BUTTONAPPLEVALUE = "buttonapplevalue_";
	public static final String PREF_KEY_BUTTONDISPLAY = "buttondisplay_";
	public static final String PREF_KEY_D1READWRITE = "d1rw_";
	public static final String PREF_KEY_D2READWRITE = "d2rw_";
	public static final String PREF_KEY_DISKETTE1 = "diskette1_";
	public static final String PREF_KEY_DISKETTE2 = "diskette2_";
	public static final String PREF_KEY_FRIENDLYSTRING1 = "friendlydiskette1_";
	public static final String PREF_KEY_FRIENDLYSTRING2 = "friendlydiskette2_";
	/**
	 * Input profile keys are written only by disketteInsert, when a stored button profile is
	 * applied for drive 1.
	 */
	private static final String PREF_KEY_INPUTPROFILENUM = "inputprofilenum_";
	private static final String PREF_KEY_INPUTPROFILESTRING = "inputprofilestring_";
	/**
	 * Set in onCreateView from the current configuration to either portrait or landscape, and read
	 * by viewSetup, setupButtons, the touch listener and the resize code to pick which half of the
	 * button arrays is in use.
	 */
	protected static int runningOrientation;
	protected static final int portrait = 1;
	protected static final int landscape = 2;
	/**
	 * Filled in onCreateView before checkVersion runs, because checkForRom, doSaveState and the
	 * pause-save restore all build their paths from it.
	 */
	public static String sdcardPathPrefix;
	public static final String fragmentName = "CandyAppleMain.Name";
	/**
	 * deviceClass takes unknowndevice or fullscreen; navigation takes noNav, trackball or dpad.
	 * unknowndevice and noNav share the value 0 but belong to different fields.
	 */
	public static final int unknowndevice = 0;
	public static final int noNav = 0;
	public static final int trackball = 1;
	public static final int dpad = 2;
	public static final int fullscreen = 10;
	/**
	 * Starts true and is reset by checkForRom; doSaveState reads it to skip the pause-save write
	 * when no usable ROM was found.
	 */
	public static boolean foundRom = true;
	public static boolean downloading = false;
	public static boolean buttonConfigureMode = false;
	public static boolean rememberButtons = true;
	public static int deviceClass = unknowndevice;
	public static int appleDisplayScale = 15;
	public static int appleDisplaySideWidth = 52;
	/**
	 * Computed by setButtonSizeAndScaling as the available pixel width over 560 or height over
	 * 384, whichever limits the screen area.
	 */
	public static float appleCanvasScale = 0;
	public static boolean goBig = false;
	public static int navigation = noNav;
	public static String state = "";
	/**
	 * Kept in step with the joystick type by updateJoystickSettings; it is false whenever there is
	 * no joystick view or the type is JoystickView.typeNone.
	 */
	public static boolean touchscreenJoystick = false;
	public ViewFlipper viewFlipper;
	/**
	 * The 36 Button views found by the resource ids "buttonb1" to "buttonb36"; each one carries
	 * its own index 0-35 as its tag.
	 */
	public Button[] button = new Button[36];
	public int[] buttonID = new int[36];
	/**
	 * Values 0-35 serve portrait and 36-71 landscape; -1 hides the matching button, values above
	 * 199 are joystick codes handled in buttonPress, and any other value goes to the emulator as a
	 * key press.
	 */
	public int[] buttonAppleValue = new int[72];
	/**
	 * Labels parallel to buttonAppleValue, at the same indices.
	 */
	public String[] buttonDisplay = new String[72];
	/**
	 * Found in the inflated layout by viewSetup; mCAThread caches the thread object that this view
	 * returns from getThread().
	 */
	public CAView mCAView;
	public CAView.CAThread mCAThread;
	private Intent myIntent;
	protected Typeface a2Typeface;
	public Toolbar toolbar;
	private View.OnTouchListener buttonListener;
	private GestureLibrary gestureLib;
	private FrameLayout bigLayout;
	protected boolean sdcardExists = false;
	/**
	 * Loaded in onCreateView before viewSetup runs, since viewSetup uses it to choose the
	 * fullscreen layout in landscape; the FullScreen gesture flips it and saves it.
	 */
	private boolean desireFullScreen;
	/**
	 * Null when the inflated layout has no joystick view; updateJoystickSettings and
	 * invalidateJoystickView both check for that.
	 */
	private JoystickView mJoystickView;
	public native void jniLoadState(String restoreFile);
	public native void jniSaveState(String filename);
	public native void jniVideoType(int videoMode, int algorithm);
	public native void jnijoystickcam(int j0pos, int j1pos, int j0button, int j1button);
	public native void jniredraw();
	/**
	 * Acts on the best match returned by the raw-resource gesture library, and only when its score
	 * is above 1.0; each named gesture then applies its own size test before doing anything.
	 */
	private final GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		@Override
		public void onGesturePerformed(GestureOverlayView gestureView, 
				Gesture gesture) {
			ArrayList<Prediction> predictions = null;
			try {
				// An exception from recognition is discarded and predictions is left unassigned.
				predictions = gestureLib.recognize(gesture);
			} catch (Exception e) {
			}
			if (!predictions.equals(null) && predictions.size() > 0) {
				// GestureLibrary returns its predictions ordered from best to worst, so index 0 is
				// the best match.
				Prediction prediction = predictions.get(0);
				if (prediction.score > 1.0) {
					if (prediction.name.equals("FlingLeft")) {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// A fling must be longer than one fifth of the screen width; on a screen
						// 1080 pixels wide that means more than 216 pixels.
						if (gesture.getLength() > (metrics.widthPixels/5)) {
							try {
								viewFlipper.setInAnimation(inFromRightAnimation());
								viewFlipper.setOutAnimation(outToLeftAnimation());
								// Moves the button flipper to its next page, sliding in from the
								// right, and then starts EmptyActivity in this package by its
								// class name; an exception from any of these steps is discarded.
								viewFlipper.showNext();
								myIntent = new Intent();
								myIntent.setClassName("com.mibetro.candyapple", "com.mibetro.candyapple.EmptyActivity");
								startActivity(myIntent);
							} catch (Exception e) {
							}
						}
					}
					if (prediction.name.equals("FlingRight")) {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						if (gesture.getLength() > (metrics.widthPixels/5)) {
							try {
								viewFlipper.setInAnimation(inFromLeftAnimation());
								viewFlipper.setOutAnimation(outToRightAnimation());
								// Mirror of the FlingLeft case, going to the previous flipper page
								// with the slide running the other way.
								viewFlipper.showPrevious();
								myIntent = new Intent();
								myIntent.setClassName("com.mibetro.candyapple", "com.mibetro.candyapple.EmptyActivity");
								startActivity(myIntent);
							} catch (Exception e) {
							}
						}
					}
					if (prediction.name.equals("FullScreen")) {
						// The gesture counts only when its bounding box, rounded, is more than 100
						// pixels tall, which filters out small accidental strokes.
						if ((Math.round(gesture.getBoundingBox().bottom - gesture.getBoundingBox().top) > 100)) {
							// The flag is flipped, announced with a toast and saved, so viewSetup
							// picks the matching layout the next time the views are built.
							desireFullScreen = (!desireFullScreen);
							if (desireFullScreen == true) {
								Toast.makeText(getActivity(), "No Buttons in Landscape", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "Buttons in Landscape", Toast.LENGTH_SHORT).show();
							}
							Prefs.savePrefDesireFullScreen(getActivity(), desireFullScreen);
							Configuration c = getResources().getConfiguration();
       					 	// viewSetup uses the fullscreen layout only in landscape, so the
       					 	// emulator is stopped and the fragment rebuilt only when the device is
       					 	// in landscape now.
       					 	if(c.orientation==Configuration.ORIENTATION_LANDSCAPE) {
       					 		// Pauses, spins for 100 ms, clears the running flag and calls
       					 		// resumeThread, then spins for another 100 ms. This is the same
       					 		// stop sequence that onDestroy uses, run before refreshCAMain
       					 		// rebuilds the views.
       					 		mCAThread.pause();
       					 		long tempTime = System.currentTimeMillis();
       					 		while (System.currentTimeMillis() - tempTime < 100) {
       					 		}
       					 		mCAThread.setRunning(false);
       					 		mCAThread.resumeThread();
       					 		tempTime = System.currentTimeMillis();
       					 		while (System.currentTimeMillis() - tempTime < 100) {
       					 		}
       					 		
       					 		((MainActivity) getActivity()).setToolbarButtonVisibility(MainActivity.tbButtonPause, false);
       					 		((MainActivity) getActivity()).setToolbarButtonVisibility(MainActivity.tbButtonPlay, true);
       					 		((MainActivity) getActivity()).refreshCAMain();
       					 	}
						}
					}
					if (prediction.name.equals("SoftKeyboard")) {
						if ((Math.round(gesture.getBoundingBox().bottom - gesture.getBoundingBox().top) > 100)) {
							// Uses the same 100-pixel height test as FullScreen, then toggles the
							// soft keyboard with SHOW_FORCED.
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					}
					if (prediction.name.equals("ChooseKeyboard")) {
						if ((Math.round(gesture.getBoundingBox().bottom - gesture.getBoundingBox().top) > 100)) {
							// Same height test, then opens the system input method picker instead
							// of toggling the keyboard.
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.showInputMethodPicker();
						}
					}
				}
				
			}
		}
	};
	/**
	 * Restores the native state first and then State.loadState with this fragment and view. After
	 * both loads it writes all 72 button values and labels as they are now in the arrays, so the
	 * stored preferences match the in-memory profile.
	 */
	protected void loadState(String restoreFile) {
		jniLoadState(restoreFile);
		State.loadState(restoreFile, this, mCAView);
		SharedPreferences.Editor writePrefs = super.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < 72; i++) {
			writePrefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + i, buttonAppleValue[i]);
		}
		for (int i = 0; i < 72; i++) {
			writePrefs.putString(PREF_KEY_BUTTONDISPLAY + i, buttonDisplay[i]);
		}
		// commit() writes synchronously, so the button preferences are on disk before the method
		// returns.
		writePrefs.commit();
	}
	/**
	 * Chooses a dialog from which drives hold something: a drive counts as occupied when its
	 * CAView.diskette string does not contain "no diskette". The diskette array is indexed from 0,
	 * but Prefs and ejectDisk number the drives 1 and 2.
	 */
	protected void ejecto() {
		final Context tempContext = super.getActivity();
		final boolean disk0exists = !(CAView.diskette[0].contains("no diskette"));
		final boolean disk1exists = !(CAView.diskette[1].contains("no diskette"));
		// Both drives occupied offers Drive 1, Drive 2 and Cancel; drive 1 alone offers Drive 1;
		// the final branch, which also covers two empty drives, offers only Drive 2.
		if (disk0exists & disk1exists) {
			new AlertDialog.Builder(tempContext)
	        .setTitle("Remove Diskette")
	        .setMessage("Choose a diskette to remove.\n\n")
	        .setPositiveButton("Drive 1", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	    			// The stored preference is set to "no diskette" before the thread ejects, then
	    			// the host MainActivity refreshes its drawer list and options menu so both
	    			// show the empty drive.
	    			Prefs.savePrefDiskette1(tempContext, "no diskette");
	            	mCAThread.ejectDisk(1);
	            	MainActivity mainActivity = (MainActivity) tempContext;
	            	mainActivity.dlDrawer.drawerAdapter.notifyDataSetChanged();
	            	mainActivity.supportInvalidateOptionsMenu();
	            }
	        })
	        .setNeutralButton("Drive 2", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	    			Prefs.savePrefDiskette2(tempContext, "no diskette");
	            	mCAThread.ejectDisk(2);
	            	MainActivity mainActivity = (MainActivity) tempContext;
	            	mainActivity.dlDrawer.drawerAdapter.notifyDataSetChanged();
	            	mainActivity.supportInvalidateOptionsMenu();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 

	            }
	        })
	        .setIcon(R.drawable.diskette)
	        .show();
		}
		else if (disk0exists) {
			new AlertDialog.Builder(tempContext)
	        .setTitle("Remove Diskette")
	        .setMessage("Choose a diskette to remove.\n\n")
	        .setPositiveButton("Drive 1", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	    			Prefs.savePrefDiskette1(tempContext, "no diskette");
	            	mCAThread.ejectDisk(1);
	            	MainActivity mainActivity = (MainActivity) tempContext;
	            	mainActivity.dlDrawer.drawerAdapter.notifyDataSetChanged();
	            	mainActivity.supportInvalidateOptionsMenu();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 

	            }
	        })
	        .setIcon(R.drawable.diskette)
	        .show();
		}
		else {
			new AlertDialog.Builder(tempContext)
	        .setTitle("Remove Diskette")
	        .setMessage("Choose a diskette to remove.\n\n")
	        .setPositiveButton("Drive 2", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	    			Prefs.savePrefDiskette2(tempContext, "no diskette");
	            	mCAThread.ejectDisk(2);
	            	MainActivity mainActivity = (MainActivity) tempContext;
	            	mainActivity.dlDrawer.drawerAdapter.notifyDataSetChanged();
	            	mainActivity.supportInvalidateOptionsMenu();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 

	            }
	        })
	        .setIcon(R.drawable.diskette)
	        .show();
		}
	}
	/**
	 * With rememberButtons on, the current 72-entry button profile is written to the database
	 * under drive 1's stored path and friendly name. The pause-save state is written whether or
	 * not that setting is on.
	 */
	protected void writeToDB() {
		if (rememberButtons) {
			String oldDiskette = Prefs.loadPrefDiskette1(super.getActivity());
			String friendlyDisketteString = Prefs.loadPrefFriendlyDiskette1String(super.getActivity());
			// The button profile is written to the database only when drive 1 has a stored
			// diskette, that is, when it is not "mibetro". It is keyed by that path and friendly
			// name.
			if (!oldDiskette.equals("mibetro")) {
				DataBase.writeProfileToDB(friendlyDisketteString, oldDiskette, buttonAppleValue, buttonDisplay, 3, "dummy");
			}
		}
		doSaveState("pauseSave", false);
	}
	/**
	 * Assigns one button in the half chosen by the portrait flag; in landscape the index is offset
	 * by 36, so buttonNum 5 writes entry 41. It then recomputes the visibility of all 36 views
	 * from that half, since a value of -1 hides a button. Finally writeToDB saves the profile and
	 * the pause state.
	 */
	protected void bm2Tocam(int tempAppleValue, String tempDisplayString, int buttonNum, boolean portrait) {
		if (portrait) {
			buttonAppleValue[buttonNum] = tempAppleValue;
			buttonDisplay[buttonNum] = tempDisplayString;
			button[buttonNum].setText(buttonDisplay[buttonNum]);
		} else {
			buttonAppleValue[buttonNum+36] = tempAppleValue;
			buttonDisplay[buttonNum+36] = tempDisplayString;
			button[buttonNum].setText(buttonDisplay[buttonNum+36]);
		}
		for (int i = 0; i < 36; i++) {
			if (portrait) {
				if (buttonAppleValue[i] == -1) {
					button[i].setVisibility(Button.INVISIBLE);
				} else {
					button[i].setVisibility(Button.VISIBLE);
				}
			} else {
				if (buttonAppleValue[i+36] == -1) {
					button[i].setVisibility(Button.INVISIBLE);
				} else {
					button[i].setVisibility(Button.VISIBLE);
				}
			}
		}
		writeToDB();
	}
	/**
	 * Two file names are special: "autoSave" becomes a timestamped file under savedstate, and
	 * "pauseSave" becomes the fixed pauseSave.state file. Any other name is taken as a full path.
	 */
	protected void doSaveState(String filename, boolean wantToast) {
		if (filename.equals("autoSave")) {
			filename = sdcardPathPrefix + "/candyapple/savedstate/autoSave0-" + Common.dateFileString() + ".state";
		}
		if (filename.equals("pauseSave")) {
			filename = sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state";
			// The old pause file is deleted before the save check, so when no ROM was found the
			// stale file is gone and onCreateView will not restore it.
			Common.deleteSingleFile(filename);
		}
		// The pause save is written only while foundRom is true; autosaves and named saves are
		// written in every case. Native state is saved first, then State.saveState.
		if ( (foundRom) || !(filename.equals(sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state")) ) {
			jniSaveState(filename);
			State.saveState(filename, super.getActivity(), this, mCAView, wantToast);
		}
	}
	protected void doLoadState(String filename, boolean deleteAfterLoad, boolean startRunning) {
		// The thread is stopped first when it is running or paused, then doRestore reads the file;
		// deleteAfterLoad removes the file once the restore has returned.
		if ( (mCAView.getThread().mMode == CAView.CAThread.STATE_RUNNING) || (mCAView.getThread().mMode == CAView.CAThread.STATE_PAUSE) ) {
			mCAThread.doStop();
		}
		mCAThread.doRestore(filename, this, false);
		if (deleteAfterLoad) {
			File delFile = new File(filename);
			delFile.delete();
		}
	}
	/**
	 * keyCode 666 resets the emulator thread instead of pressing a key. For any other code the key
	 * goes to CAView.apple, and the thread is unpaused only when that object exists.
	 */
	protected void injectSpecialKeys(int keyCode) {
		if (keyCode == 666) {
			mCAThread.reset();
		} else if (CAView.apple != null) {
			CAView.apple.setKeyPress(keyCode);
		}
		if (CAView.apple != null) {
			mCAThread.unpause();
		}
	}
	protected void disketteInsert(String absolutePath, int driveNumber, boolean readWrite) {
		// The redraw counter is cleared before the new diskette loads, the same as in powerOn.
		mCAView.consecutiveFullRedraws = 0;
		String diskette = absolutePath;
		String returnFriendly = DataBase.readFriendlyDisketteNameFromDB(diskette);
		// The database returns "marlowquin" when it has no friendly name; the full path is then used
		// as the label.
		if (returnFriendly.equals("marlowquin")) {
			returnFriendly = diskette;
		}
		if (CAView.apple != null) {
			// The thread is unpaused before loading whenever the emulator object exists.
			mCAThread.unpause();
		}
		// On success the path, friendly name and read/write flag are stored under the drive 1 or
		// drive 2 keys; any drive number other than 1 is stored as drive 2.
		boolean diskLoaded = mCAThread.loadDisk(diskette, returnFriendly, true, readWrite, driveNumber);
		if (diskLoaded == true) {
			SharedPreferences.Editor prefs = super.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			if (driveNumber == 1) {
				prefs.putString(PREF_KEY_DISKETTE1, diskette);
				prefs.putString(PREF_KEY_FRIENDLYSTRING1, returnFriendly);
				prefs.putBoolean(PREF_KEY_D1READWRITE, readWrite);
			} else {
				prefs.putString(PREF_KEY_DISKETTE2, diskette);
				prefs.putString(PREF_KEY_FRIENDLYSTRING2, returnFriendly);
				prefs.putBoolean(PREF_KEY_D2READWRITE, readWrite);
			}
			// Button profiles follow drive 1 only, and only while rememberButtons is on.
			if ((rememberButtons) && (driveNumber == 1)) {
				int[] returnInts = DataBase.readProfileValuesFromDB(diskette);
				String[] returnStrings = DataBase.readProfileStringsFromDB(diskette);
				int returnDpad = DataBase.readDpadFromDB(diskette);
				String returnDpadDisplayString = DataBase.readDpadDisplayStringFromDB(diskette);
				// -666 in the first value, a dpad of -1, or "mibetro" as the first string each
				// mean that no profile is stored. Any one of them keeps the current buttons.
				if (returnInts[0] != -666 & returnDpad != -1 & !returnStrings[0].equals("mibetro")) {
					// The arrays are replaced by the ones the database returned, so they must have
					// 72 entries like the originals. The touch listener reads the fields at each
					// touch and sees the new arrays at once.
					buttonAppleValue = returnInts;
					buttonDisplay = returnStrings;
					mCAThread.setInputProfile(returnDpad, returnDpadDisplayString);
					prefs.putInt(PREF_KEY_INPUTPROFILENUM, returnDpad);
					prefs.putString(PREF_KEY_INPUTPROFILESTRING, returnDpadDisplayString);
					for (int i = 0; i < 72; i++) {
						prefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + i, buttonAppleValue[i]);
					}
					for (int i = 0; i < 72; i++) {
						prefs.putString(PREF_KEY_BUTTONDISPLAY + i, buttonDisplay[i]);
					}
					// Only the half of the profile that matches the current orientation is pushed
					// onto the 36 views; the other half takes effect when setupButtons runs in the
					// other orientation.
					if (runningOrientation == portrait) {
						for (int i = 0; i < 36; i++) {
							button[i].setText(buttonDisplay[i]);
							if (buttonAppleValue[i] == -1) {
								button[i].setVisibility(Button.INVISIBLE);
							} else {
								button[i].setVisibility(Button.VISIBLE);
							}
						}
					} else {
						for (int i = 0; i < 36; i++) {
							button[i].setText(buttonDisplay[i+36]);
							if (buttonAppleValue[i+36] == -1) {
								button[i].setVisibility(Button.INVISIBLE);
							} else {
								button[i].setVisibility(Button.VISIBLE);
							}
						}
					}
				}
			}
			// One commit covers both the diskette keys and any profile keys gathered in the same
			// editor.
			Prefs.SPCommit(prefs, super.getActivity());
		} else {
            MainActivity mainActivity = (MainActivity) super.getActivity();
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            View layout;
            // goBig chooses the larger toast layout; either layout must contain toast_image and
            // toast_text.
            if (goBig) {
                layout = inflater.inflate(R.layout.custom_toastlarge,(ViewGroup) bigLayout.findViewById(R.id.toast_root));
            } else {
                layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) bigLayout.findViewById(R.id.toast_root));
            }
            ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
            image.setImageResource(R.drawable.diskette);
            TextView text = (TextView) layout.findViewById(R.id.toast_text);
            text.setText("The diskette failed to load.  It has a bad filesize or reading it generated an error.");
            text.setTypeface(a2Typeface);

            // The toast is built on the application context with the inflated layout, shown
            // centred vertically for LENGTH_LONG.
            Toast toast = new Toast(super.getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
		}
		
		// The drawer list is refreshed after both success and failure.
		MainActivity mainActivity = (MainActivity) super.getActivity();
    	mainActivity.dlDrawer.drawerAdapter.notifyDataSetChanged();
	}
	/**
	 * Called with a single preference key; each recognised key reloads just that setting into its
	 * static field, and unknown keys are ignored. The video mode is sent to native code with a
	 * second argument of 1 here, where onCreateView passes 0.
	 */
	protected void updateSettings(String key) {
		if (key.equals("speaker_")) {
			CAView.wantSound = Prefs.loadPrefSpeaker(super.getActivity());
		}
		if (key.equals("controllerleftjoystick_")) {
			CAView.useLeftControllerJoystick = Prefs.loadPrefLeftControllerJoystick(super.getActivity());
		}
		if (key.equals("diskboh_")) {
			CAView.diskBoh = Prefs.loadPrefDiskBoh(super.getActivity());
		}
		if (key.equals("videomodenew_")) {
            jniVideoType(Prefs.loadPrefVideoMode(super.getActivity()), 1);
		}		
		if (key.equals("rememberbuttons_")) {
			rememberButtons = Prefs.loadPrefRememberButtons(super.getActivity());
		}
		if (key.equals("powercyclediskette_")) {
			CAView.powerCycleDiskette = Prefs.loadPrefPowerCycleDiskette(super.getActivity());
		}
		// Any of the three touchscreen joystick keys reloads all of the joystick settings
		// together.
		if ((key.equals("tsjoysticktypenew_")) || (key.equals("tssecondbutton_")) || (key.equals("tsshowjoystick_"))) {
			updateJoystickSettings();
		}
	}
	private void updateJoystickSettings() {
		if (mJoystickView == null) {
			touchscreenJoystick = false;
		} else {
			// The view gets the emulator view handle before its type, second button and visibility
			// are applied from preferences.
			mJoystickView.setCAViewHandle(mCAView);
			int tempJoystickType = Prefs.loadPrefTSJoystickType(super.getActivity());
			mJoystickView.setJoystickType(tempJoystickType);
			// Joystick type none means the touchscreen joystick is off.
			if (tempJoystickType == JoystickView.typeNone) {
				touchscreenJoystick = false;
			} else {
				touchscreenJoystick = true;
			}
			mJoystickView.setSecondButton(Prefs.loadPrefTSSecondButton(super.getActivity()));
			mJoystickView.setShowJoystick(Prefs.loadPrefTSShowJoystick(super.getActivity()));
		}
	}
	protected void invalidateJoystickView() {
		if (mJoystickView != null) {
			mJoystickView.invalidateJSView();
		}
	}
	/**
	 * Must run after runningOrientation and desireFullScreen are set, since together they choose
	 * between the fullscreen and the standard layout. It finds the emulator view, thread, joystick
	 * and gesture overlay in that layout, then sizes them for the orientation before calling
	 * setupButtons.
	 */
	private void viewSetup(LayoutInflater inflater, ViewGroup container) {
		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        deviceClass = unknowndevice;
        if ((runningOrientation == landscape) && (desireFullScreen == true)) {
        	deviceClass = fullscreen;
        }
        
        if (deviceClass == fullscreen) {
            bigLayout = (FrameLayout)inflater.inflate(R.layout.ca_layout_fullscreen, container, false);
        } else {
        	bigLayout = (FrameLayout)inflater.inflate(R.layout.ca_layout_unknown, container, false);
        }
        viewFlipper = (ViewFlipper)bigLayout.findViewById(R.id.ViewFlipper01);
	    mCAView = (CAView)bigLayout.findViewById(R.id.camain);
	    mCAThread = mCAView.getThread();
	    
	    mJoystickView = (JoystickView) bigLayout.findViewById(R.id.joystickview);
	    updateJoystickSettings();
	    
	    // These static CAView settings are reloaded here as well as in onCreateView, so they are
	    // correct whenever the views are rebuilt.
	    CAView.useLeftControllerJoystick = Prefs.loadPrefLeftControllerJoystick(super.getActivity());
	    CAView.totalWritten = 0;
	    CAView.wantSound = Prefs.loadPrefSpeaker(super.getActivity());
	    CAView.diskBoh = Prefs.loadPrefDiskBoh(super.getActivity());
	    CAView.scaleDroidPortrait = Prefs.loadPrefDroidPortrait(super.getActivity());
	    // The gesture set comes from the raw resource "gestures"; the listener below matches
	    // against the names stored in it.
	    gestureLib = GestureLibraries.fromRawResource(super.getActivity(), R.raw.gestures);
	    if (!gestureLib.load()) {
	    }
	    GestureOverlayView gestures = (GestureOverlayView) bigLayout.findViewById(R.id.gestures);
	    gestures.addOnGesturePerformedListener(handleGestureListener);
 	    int buttonHeight = 0;
 	    int buttonWidth = 0;
 	    boolean customButtonSize = false;
	    // In fullscreen the button flipper is removed from the layout and the buttons keep their
	    // layout sizes, because customButtonSize stays false.
	    if (deviceClass == fullscreen) {
	    	viewFlipper.setVisibility(View.GONE);
	    } else if (runningOrientation == portrait) {
	    	customButtonSize = true;
	    	// Portrait buttons are square, a quarter of the screen width on each side; on a screen
	    	// 1080 pixels wide each is 270 by 270.
	    	buttonHeight = ((MainActivity) getActivity()).getScreenWidth()/4;
	    	buttonWidth = buttonHeight;
 	    	ViewGroup.LayoutParams paramsCAView = mCAView.getLayoutParams();
 	    	ViewGroup.LayoutParams paramsGestures = gestures.getLayoutParams();
 	        ViewGroup.LayoutParams paramsViewFlipper = viewFlipper.getLayoutParams();

 	        // The gesture overlay and the button flipper each take half of the screen height.
 	        paramsGestures.height = height/2;
 	        paramsViewFlipper.height = height/2;
    		appleDisplayScale = 99;
    		appleDisplaySideWidth = 52;
    		paramsCAView.width = width;
    		paramsGestures.width = width;
    		// The emulator view fills the width at the 280:192 aspect; a width of 1080 gives
    		// 1080*192/280 = 740 pixels in integer arithmetic.
    		paramsCAView.height = width*192/280;

    		// The button tables take half the height, capped at three quarters of the width; on a
    		// 1080x1920 screen that is min(960, 810) = 810.
    		int tableHeight = height/2;
    		if (tableHeight > width*3/4) {
    			tableHeight = width*3/4;
    		}
    		TableLayout tempTableLayout;
    		ViewGroup.LayoutParams paramsTable;

    		tempTableLayout = (TableLayout) bigLayout.findViewById(R.id.mainbuttons);
    		paramsTable = tempTableLayout.getLayoutParams();
   	        paramsTable.height = tableHeight;
   	        
    		tempTableLayout = (TableLayout) bigLayout.findViewById(R.id.mainbuttons2);
    		paramsTable = tempTableLayout.getLayoutParams();
   	        paramsTable.height = tableHeight;
   	        
    		tempTableLayout = (TableLayout) bigLayout.findViewById(R.id.mainbuttons3);
    		paramsTable = tempTableLayout.getLayoutParams();
   	        paramsTable.height = tableHeight;
   	        
	    } else {
	    	
	    	customButtonSize = true;
 	    	ViewGroup.LayoutParams paramsCAView = mCAView.getLayoutParams();
 	    	ViewGroup.LayoutParams paramsGestures = gestures.getLayoutParams();
 	        appleDisplayScale = 99;
 	        appleDisplaySideWidth = 52;

 	        // Landscape starts with fixed sizes; setButtonSizeAndScaling replaces them once it
 	        // runs with a toolbar height in its accepted range.
 	        paramsCAView.width = 900;
 	        paramsGestures.width = 1200;
 	        paramsCAView.height = 700;
 	        paramsGestures.height = 700;
	    }
	    // In landscape the sizes passed are 0, but setupButtons applies custom sizes only in
	    // portrait, so those zeros never reach the buttons.
	    setupButtons(customButtonSize, buttonHeight, buttonWidth);
	}
    /**
     * The four slide animations each last 250 ms with an accelerating interpolator and move by one
     * full parent width; this one starts one width to the right and ends in place.
     */
    private Animation inFromRightAnimation() {
    	Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    	inFromRight.setDuration(250);
    	inFromRight.setInterpolator(new AccelerateInterpolator());
    	return inFromRight;
    }
    /**
     * Starts in place and leaves one full width to the left, pairing with inFromRightAnimation for
     * the FlingLeft gesture.
     */
    private Animation outToLeftAnimation() {
    	Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    	outtoLeft.setDuration(250);
    	outtoLeft.setInterpolator(new AccelerateInterpolator());
    	return outtoLeft;
    }
    /**
     * Starts one width to the left and ends in place, for the FlingRight gesture.
     */
    private Animation inFromLeftAnimation() {
    	Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    	inFromLeft.setDuration(250);
    	inFromLeft.setInterpolator(new AccelerateInterpolator());
    	return inFromLeft;
    }
    /**
     * Starts in place and leaves one width to the right, pairing with inFromLeftAnimation.
     */
    private Animation outToRightAnimation() {
    	Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    	outtoRight.setDuration(250);
    	outtoRight.setInterpolator(new AccelerateInterpolator());
    	return outtoRight;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
	    // The host is cast to MainActivity, so this fragment works only inside that activity; it
	    // records its own name there.
	    super.onAttach(activity);
        ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
	}
	/**
	 * The order of steps matters here. Button preferences are converted before setupButtons reads
	 * them, the storage path is set before checkVersion looks for the ROM, and orientation and
	 * fullscreen are known before viewSetup builds the views. The diskettes are mounted only once
	 * the thread exists.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) { 
		desireFullScreen = Prefs.loadPrefDesireFullScreen(super.getActivity());
		jniVideoType(Prefs.loadPrefVideoMode(super.getActivity()), 0);
		convertOldButtonPrefs();
		// The hardware volume keys are set to control the music stream while this fragment is
		// shown.
		super.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		sdcardPathPrefix = Environment.getExternalStorageDirectory().getPath();

	    CAView.useLeftControllerJoystick = Prefs.loadPrefLeftControllerJoystick(super.getActivity());
		CAView.drawFrame = Prefs.loadPrefScreenFrame(super.getActivity());
		CAView.wantSound = Prefs.loadPrefSpeaker(super.getActivity());
		rememberButtons = Prefs.loadPrefRememberButtons(super.getActivity());
		CAView.powerCycleDiskette = Prefs.loadPrefPowerCycleDiskette(super.getActivity());
		
		
		buttonConfigureMode = false;
		downloading = false;
		checkVersion();
        if (super.getActivity().getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL) {
        	navigation = trackball;
        } else if (super.getActivity().getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD) {
        	navigation = dpad;
        } else {
        	navigation = noNav;
        }
		// The soft keyboard is kept hidden when the window opens; the gestures above can still
		// show it.
		super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Configuration c = getResources().getConfiguration();
		if(c.orientation==Configuration.ORIENTATION_LANDSCAPE) {
			runningOrientation = landscape;
        } else {
        	runningOrientation = portrait;
        }
        viewSetup(inflater, container);
		String diskette = Prefs.loadPrefDiskette1(super.getActivity());
		// "mibetro" is the value meaning no diskette was stored. In that case the drive is
		// recorded as "no diskette" and ejected instead of loaded.
		if (!diskette.equals("mibetro")) {
			// The stored drive 1 diskette is remounted with its saved friendly name and read/write
			// flag; if the load fails, the drive is ejected.
			boolean diskLoaded = mCAThread.loadDisk(diskette, Prefs.loadPrefFriendlyDiskette1String(super.getActivity()), false, Prefs.loadPrefDiskette1ReadWrite(super.getActivity()), 1);
			if (!diskLoaded) {
				mCAThread.ejectDisk(1);
			}
		}
		else {
			Prefs.savePrefDiskette1(super.getActivity(), "no diskette");
            mCAThread.ejectDisk(1);
		}
		diskette = Prefs.loadPrefDiskette2(super.getActivity());
		if (!diskette.equals("mibetro")) {
			// Same remount for drive 2, using the drive 2 preferences.
			boolean diskLoaded = mCAThread.loadDisk(diskette, Prefs.loadPrefFriendlyDiskette2String(super.getActivity()), false, Prefs.loadPrefDiskette2ReadWrite(super.getActivity()), 2);
			if (!diskLoaded) {
				mCAThread.ejectDisk(2);
			}
		}
		else {
			Prefs.savePrefDiskette2(super.getActivity(), "no diskette");
            mCAThread.ejectDisk(2);
		}
		// Gives the emulator view a back reference to this fragment.
		mCAView.cam = this;
        File file = new File(sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state");
        // An existing pause-save file is restored on every view creation. It is not deleted after
        // loading, so it stays until the next pause save deletes and rewrites it.
        if (file.exists()) {
        	doLoadState(sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state", false, true);
        }
        return bigLayout;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Sizes are recomputed here, not in onCreateView, because the portrait branch reads the
		// measured height of the button table, and that height is known only after a layout pass.
		setButtonSizeAndScaling();
	}
	public void activityOWFC() {
		// Runs the same resizing as onResume.
		setButtonSizeAndScaling();
	}
	public void powerOn() {
		mCAView.consecutiveFullRedraws = 0;
		mCAThread.doStart();
	}
	public void pauseEmulator() {
		mCAThread.pause();
	}
	public void unpauseEmulator() {
		mCAThread.unpause();
	}
	public int getCurrentState() {
		// Returns the thread's mode field, which the code compares against
		// CAView.CAThread.STATE_RUNNING and STATE_PAUSE.
		return mCAView.getThread().mMode;
	}
	protected void setButtonSizeAndScaling() {
		int screenHeight = ((MainActivity) getActivity()).getScreenHeight();
		int screenWidth = ((MainActivity) getActivity()).getScreenWidth();
		int toolbarHeight = ((MainActivity) getActivity()).getToolbarHeight();
		// Nothing is resized unless the toolbar height lies strictly between 50 and 400 pixels.
		if ((toolbarHeight > 50) && (toolbarHeight < 400)) {
			if (runningOrientation == portrait) {
				TableLayout mainButtons = (TableLayout) bigLayout.findViewById(R.id.mainbuttons);
				int mainbuttonsHeight = mainButtons.getHeight();
				// In portrait the emulator gets whatever height is left after the toolbar and the
				// button table; its scale is limited by width or by height, whichever is tighter
				// against the 280:192 aspect.
				int screenZoneHeight = screenHeight - toolbarHeight - mainbuttonsHeight;
				
				float appleRatio = (float) 280/192;
				float ourRatio = (float) screenWidth/screenZoneHeight;
				// Example: width 1080 with a zone 1000 tall gives a ratio of 1.08, below 1.458, so
				// the scale is width-bound at 1080/560, about 1.93.
				if (ourRatio < appleRatio) {
					appleCanvasScale = (float) screenWidth/560;
				} else {
					appleCanvasScale = (float) screenZoneHeight/384;
				}
			} else if (deviceClass != fullscreen) {
				// In landscape the buttons take a bottom strip a quarter of the usable height and
				// side columns a sixth of the width each. Example: 1920x1080 with a 144-pixel
				// toolbar leaves 936 usable, so buttons are 320x234 and the screen zone is
				// 1280x702.
				int usableHeight = screenHeight - toolbarHeight;
				int buttonHeight = usableHeight/4;
				int buttonWidth = screenWidth/6;
				int screenZoneHeight = usableHeight - buttonHeight;
				int screenZoneWidth = screenWidth - 2*buttonWidth;
				float appleRatio = (float) 280/192;
				float ourRatio = (float) screenZoneWidth/screenZoneHeight;
				ViewGroup.LayoutParams paramsCAView = mCAView.getLayoutParams();
				Button tempButton;
				tempButton = (Button) bigLayout.findViewById(R.id.dummybutton4);
				ViewGroup.LayoutParams tempParams = tempButton.getLayoutParams();

				// Continuing the example, 1280/702 is about 1.82, above 1.458, so the scale is
				// height-bound at 702/384, about 1.83. The view is 702 tall and 1023 wide, and
				// dummybutton4 grows to 320 + (1280-1023)/2 = 448 to centre it.
				if (ourRatio < appleRatio) {
					appleCanvasScale = (float) screenZoneWidth/560;
					paramsCAView.width = screenZoneWidth;
					paramsCAView.height = (int) (screenZoneWidth / appleRatio);
					tempParams.width = buttonWidth;
				} else {
					appleCanvasScale = (float) screenZoneHeight/384;
					paramsCAView.height = screenZoneHeight;
					paramsCAView.width = (int) (screenZoneHeight * appleRatio);
					tempParams.width = buttonWidth + (screenZoneWidth - (int) (screenZoneHeight * appleRatio))/2;
				}
				GestureOverlayView gestures = (GestureOverlayView) bigLayout.findViewById(R.id.gestures);
				ViewGroup.LayoutParams paramsGestures = gestures.getLayoutParams();
				// The gesture overlay is sized to match the emulator view exactly.
				paramsGestures.width = paramsCAView.width;
				paramsGestures.height = paramsCAView.height;
				// Layout parameters changed in place take effect only after a layout is requested.
				tempButton.requestLayout();
				// The side and bottom panels of all three flipper pages get the same sizes: the
				// side columns a sixth of the width and full usable height, and the bottom strip
				// two thirds of the width and a quarter of the height.
				RelativeLayout tempRelativeLayout;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsleft);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = screenWidth/6;
				tempParams.height = usableHeight;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsbottom);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = (screenWidth*2)/3;
				tempParams.height = usableHeight/4;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsright);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = screenWidth/6;
				tempParams.height = usableHeight;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonslefts2);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = screenWidth/6;
				tempParams.height = usableHeight;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsbottoms2);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = (screenWidth*2)/3;
				tempParams.height = usableHeight/4;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsrights2);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = screenWidth/6;
				tempParams.height = usableHeight;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonslefts3);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = screenWidth/6;
				tempParams.height = usableHeight;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsbottoms3);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = (screenWidth*2)/3;
				tempParams.height = usableHeight/4;
				tempRelativeLayout = (RelativeLayout) bigLayout.findViewById(R.id.buttonsrights3);
				tempParams = tempRelativeLayout.getLayoutParams();
				tempParams.width = screenWidth/6;
				tempParams.height = usableHeight;
				// The three spacer buttons fill the area above the bottom strip on each page, two
				// thirds of the width by three quarters of the usable height.
				Button tempButton1;
				tempButton1 = (Button) bigLayout.findViewById(R.id.dummybutton);
				tempParams = tempButton1.getLayoutParams();
				tempParams.width = (screenWidth*2)/3;
				tempParams.height = (usableHeight*3)/4;
				Button tempButton2;
				tempButton2 = (Button) bigLayout.findViewById(R.id.dummybuttons2);
				tempParams = tempButton2.getLayoutParams();
				tempParams.width = (screenWidth*2)/3;
				tempParams.height = (usableHeight*3)/4;
				Button tempButton3;
				tempButton3 = (Button) bigLayout.findViewById(R.id.dummybuttons3);
				tempParams = tempButton3.getLayoutParams();
				tempParams.width = (screenWidth*2)/3;
				tempParams.height = (usableHeight*3)/4;
				// Each of the 36 buttons is looked up again by resource name, sized to one grid
				// cell, and given text a 33rd of the screen width; on a 1920-pixel screen that is
				// 58 pixels.
				for (int i = 0; i < 36; i++) {
			        String tempus = "buttonb" + (i+1);
		            button[i] = (Button) bigLayout.findViewById(getResources().getIdentifier(tempus, "id", super.getActivity().getPackageName()));
			        tempParams = button[i].getLayoutParams();
         			tempParams.width = buttonWidth;
         			tempParams.height = buttonHeight;
         			button[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth/33);
         			button[i].setTextColor(getResources().getColor(R.color.caBlack));
				}
			} else {
				// Fullscreen landscape gives the emulator the whole usable area and centres it
				// with a spacer. Example: 1280x1024 with a 100-pixel toolbar gives a zone of
				// 1280x924. The ratio is 1.385, below 1.458, so the view becomes 1280x877 and
				// dummybutton5 adds (924-877)/2 = 23 pixels on top.
				int usableHeight = screenHeight - toolbarHeight;
				int screenZoneHeight = usableHeight;
				int screenZoneWidth = screenWidth;
				
				float appleRatio = (float) 280/192;
				float ourRatio = (float) screenZoneWidth/screenZoneHeight;
				ViewGroup.LayoutParams paramsCAView = mCAView.getLayoutParams();
				Button tempButton;
				tempButton = (Button) bigLayout.findViewById(R.id.dummybutton4);
				ViewGroup.LayoutParams dummyButton4 = tempButton.getLayoutParams();
				Button tempButton2 = (Button) bigLayout.findViewById(R.id.dummybutton5);
				ViewGroup.LayoutParams dummyButton5 = tempButton2.getLayoutParams();

				if (ourRatio < appleRatio) {
					appleCanvasScale = (float) screenZoneWidth/560;
					paramsCAView.width = screenZoneWidth;
					paramsCAView.height = (int) (screenZoneWidth / appleRatio);
					dummyButton4.width = 0;
					dummyButton5.height = (screenZoneHeight - paramsCAView.height)/2;
				} else {
					appleCanvasScale = (float) screenZoneHeight/384;
					paramsCAView.height = screenZoneHeight;
					paramsCAView.width = (int) (screenZoneHeight * appleRatio);
					dummyButton4.width = (screenZoneWidth - (int) (screenZoneHeight * appleRatio))/2;
					dummyButton5.height = 0;
				}
				GestureOverlayView gestures = (GestureOverlayView) bigLayout.findViewById(R.id.gestures);
				ViewGroup.LayoutParams paramsGestures = gestures.getLayoutParams();
				paramsGestures.width = paramsCAView.width;
				paramsGestures.height = paramsCAView.height;
				tempButton.requestLayout();
				// The joystick view is stretched to the full usable height and made to lay itself
				// out again.
				ViewGroup.LayoutParams paramsJoystickView = mJoystickView.getLayoutParams();
 	        	paramsJoystickView.height = usableHeight;
 	        	mJoystickView.setLayoutParams(paramsJoystickView);
 	        	mJoystickView.requestLayout();
 	        	mJoystickView.invalidate();
 	        	mJoystickView.forceLayout();
				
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
		// The emulator thread is paused whenever the fragment leaves the foreground.
		mCAView.getThread().pause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // The thread's running flag is cleared and resumeThread called, then the method spins for
	    // 300 ms before returning.
	    mCAThread.setRunning(false);
	    mCAThread.resumeThread();
 		long tempTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - tempTime < 300) {
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // The thread stores its state in the Bundle first, and then the native side redraws.
	    mCAThread.saveState(outState);
	    jniredraw();
	}
	public void checkVersion() {
		Common.getVersion(super.getActivity());
		Prefs.loadPrefLRVersion(super.getActivity());
		// Runs last because it creates the storage folders and sets sdcardExists and foundRom.
		checkForRom();
	}
	/**
	 * Converts an older stored layout: index 0 must be stored and index 24 must not be, with -2 as
	 * the missing marker. Old indices 12-23 are moved to 36-47, so old 15 becomes 39, and 12-35
	 * and 48-71 are cleared to -1 with empty labels. Indices 0-11 stay as they were.
	 */
	private void convertOldButtonPrefs() {
		SharedPreferences prefs = super.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The non-short-circuit & means both preference reads always happen; the result is the
		// same as with &&.
		if (prefs.getInt(PREF_KEY_BUTTONAPPLEVALUE + 0, -2) != -2 & prefs.getInt(PREF_KEY_BUTTONAPPLEVALUE + 24, -2) == -2) {
			int[] tempInts = new int[12];
			String[] tempStrings = new String[12];
			for (int i = 12; i < 24; i++) {
				tempInts[i-12] = Prefs.loadPrefButtonAppleValue(super.getActivity(), i);
				tempStrings[i-12] = Prefs.loadPrefButtonDisplay(super.getActivity(), i);
			}
			SharedPreferences.Editor writePrefs = super.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			for (int i = 0; i < 12; i++) {
				writePrefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + (i+36), tempInts[i]);
				writePrefs.putString(PREF_KEY_BUTTONDISPLAY + (i+36), tempStrings[i]);
			}
			for (int i = 12; i < 36; i++) {
				writePrefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + i, -1);
				writePrefs.putString(PREF_KEY_BUTTONDISPLAY + i, "");
			}
			for (int i = 48; i < 72; i++) {
				writePrefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + i, -1);
				writePrefs.putString(PREF_KEY_BUTTONDISPLAY + i, "");
			}
			writePrefs.commit();
		}
	}
	/**
	 * The local variable state hides the static field of the same name, so that field is not
	 * changed here.
	 */
	public void checkForRom() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
		    new AlertDialog.Builder(super.getActivity())
	        .setTitle("SDCard Error")
	        .setMessage("Android reports that there is no sdcard mounted.  " +
	        		"This should never happen.  Please send an email to support@mail.example.")
	        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {     
	            }
	        })
	        .setIcon(R.drawable.candyapple)
	        .show();
			// Without mounted storage, no folders are created and both flags are cleared after the
			// dialog is shown.
			sdcardExists = false;
			foundRom = false;
		} else {
			sdcardExists = true;
			// The four working folders under /candyapple are created, and any files left in
			// screencaps/temp are deleted, or the folder is made if it is missing.
			Common.createSubDirectory("/candyapple", "diskettes");
			Common.createSubDirectory("/candyapple", "db");
			Common.createSubDirectory("/candyapple", "screencaps");
			Common.createSubDirectory("/candyapple", "savedstate");
			File file = new File(sdcardPathPrefix + "/candyapple/screencaps", "temp");  
			if (file.exists()) {
				Common.deleteFiles(file.listFiles());
			} else {
				file.mkdirs();
			}
			file = new File(sdcardPathPrefix + "/candyapple", "roms");
			if (file.exists()) {
				file = new File(sdcardPathPrefix + "/candyapple/roms", Common.romName);
				if (file.exists()) {
					// The ROM counts as found only when the file exists and Rom.checkMD5 accepts
					// it; any other outcome clears foundRom and explains the problem in a dialog.
					if (Rom.checkMD5()) {
						foundRom = true;
					} else {
						new AlertDialog.Builder(super.getActivity())
				        .setTitle("Apple //e ROM Looks Bad")
				        .setMessage("cAndy Apple found " + Common.romName + " in /candyapple/roms but the contents of the file do not look correct.  Please put a correct copy in /candyapple/roms .  Without the Apple //e ROM, the emulator will not do anything useful.")
				        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {     
				            }
				        })
				        .setIcon(R.drawable.rom)
				        .show();
						foundRom = false;
					}
				}
				else {
					foundRom = false;
					new AlertDialog.Builder(super.getActivity())
			        .setTitle("Apple //e ROM Needed")
			        .setMessage("cAndy Apple cannot find " + Common.romName + " in /candyapple/roms.  Without the Apple //e ROM, the emulator will not do anything useful.")
			        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {     
			            }
			        })
			        .setIcon(R.drawable.rom)
			        .show();
				}
			}
			else {
				// When the roms folder is missing it is created, and the dialog says the user must
				// supply the ROM file there.
				foundRom = false;
				file.mkdirs();
				new AlertDialog.Builder(super.getActivity())
		        .setTitle("Apple //e ROM Needed")
		        .setMessage("cAndy Apple has created the /candyapple/roms directory for you.  You'll need a copy of "
		        		+ Common.romName
		        		+ " (the Apple //e ROM) in this directory.  Without the Apple //e ROM, the emulator will not do anything useful.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {     
		            }
		        })
		        .setIcon(R.drawable.rom)
		        .show();
			}
		}
	}
	/**
	 * Fills the button arrays from preferences when index 0 is stored, or else installs a default
	 * layout and saves it. It then binds the 36 views to the half of the arrays that matches the
	 * orientation.
	 */
	public void setupButtons(boolean customButtonSizes, int buttonHeight, int buttonWidth) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// -2 means no stored button
		if (!(Prefs.loadPrefButtonAppleValue(super.getActivity(), 0) == -2)) {
			for (int i = 0; i < 72; i++) {
				// Each index is checked again, and a missing entry becomes a hidden button with an
				// empty label.
				if (!(Prefs.loadPrefButtonAppleValue(super.getActivity(), i) == -2)) {
					buttonAppleValue[i] = Prefs.loadPrefButtonAppleValue(super.getActivity(), i);
					buttonDisplay[i] = Prefs.loadPrefButtonDisplay(super.getActivity(), i);
				} else {
					buttonAppleValue[i] = -1;
					buttonDisplay[i] = "";
				}
			}
		}
		else {
			// The default layout puts I, J, K, L, A and B at portrait indices 1, 4, 5, 6, 12 and
			// 24 and landscape indices 37, 39, 41, 46, 48 and 60. Each value is the ASCII code of
			// its label.
			for (int i = 0; i < 72; i++) {
				buttonAppleValue[i] = -1;
				buttonDisplay[i] = "";
			}
			buttonDisplay[1] = "I";
			buttonAppleValue[1] = 0x49;
			buttonDisplay[4] = "J";
			buttonAppleValue[4] = 0x4A;
			buttonDisplay[5] = "K";
			buttonAppleValue[5] = 0x4B;
			buttonDisplay[6] = "L";
			buttonAppleValue[6] = 0x4C;
			buttonDisplay[12] = "A";
			buttonAppleValue[12] = 0x41;
			buttonDisplay[24] = "B";
			buttonAppleValue[24] = 0x42;
			buttonDisplay[37] = "I";
			buttonAppleValue[37] = 0x49;
			buttonDisplay[39] = "J";
			buttonAppleValue[39] = 0x4A;
			buttonDisplay[41] = "K";
			buttonAppleValue[41] = 0x4B;
			buttonDisplay[46] = "L";
			buttonAppleValue[46] = 0x4C;
			buttonDisplay[48] = "A";
			buttonAppleValue[48] = 0x41;
			buttonDisplay[60] = "B";
			buttonAppleValue[60] = 0x42;
			
			Prefs.savePrefButtons(super.getActivity(), buttonDisplay, buttonAppleValue);
		}
        // On ACTION_DOWN the view's tag picks the array entry, offset by 36 in landscape.
        // Returning false leaves the event to the button's own handling.
        buttonListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                	if (runningOrientation == portrait) {
                		buttonPress(buttonAppleValue[(Integer) v.getTag()]);
                	}
                	else {
                		buttonPress(buttonAppleValue[(Integer) v.getTag()+36]);
                	}
                }
                return false;
            }
        };
		if (runningOrientation == portrait) {
			for (int i = 0; i < 36; i++) {
		        String tempus = "buttonb" + (i+1);
	            button[i] = (Button) bigLayout.findViewById(getResources().getIdentifier(tempus, "id", super.getActivity().getPackageName()));
	            button[i].setTypeface(a2Typeface);
	            button[i].setText(buttonDisplay[i]);
	            button[i].setTextColor(getResources().getColor(R.color.caBlack));
	            button[i].setHapticFeedbackEnabled(false); 
	            button[i].setTag(i);
	            if (customButtonSizes) {
	        	    ViewGroup.LayoutParams tempParams = button[i].getLayoutParams();
			        tempParams.width = buttonWidth;
			        tempParams.height = buttonHeight;
			        // Portrait text size is a 22nd of the screen width; on a 1080-pixel screen
			        // that is 49 pixels.
			        button[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, width/22);
	            }
	        	if (buttonAppleValue[i] == -1) {
		            button[i].setVisibility(Button.INVISIBLE);
	        	} else {
		            button[i].setVisibility(Button.VISIBLE);
	        	}
	            button[i].setOnTouchListener(buttonListener);
			}
		}
		else {
			for (int i = 0; i < 36; i++) {
		        String tempus = "buttonb" + (i+1);
	            button[i] = (Button) bigLayout.findViewById(getResources().getIdentifier(tempus, "id", super.getActivity().getPackageName()));
	            button[i].setTypeface(a2Typeface);
	            button[i].setText(buttonDisplay[i+36]);
	            button[i].setTextColor(getResources().getColor(R.color.caBlack));
	            button[i].setHapticFeedbackEnabled(false); 
	            button[i].setTag(i);
	            // In fullscreen, visibility is left as the layout sets it, but the labels and the
	            // touch listener are still bound.
	            if (deviceClass != fullscreen) {
		        	if (buttonAppleValue[i+36] == -1) {
			            button[i].setVisibility(Button.INVISIBLE);
		        	} else {
			            button[i].setVisibility(Button.VISIBLE);
		        	}
	            }
	            button[i].setOnTouchListener(buttonListener);
			}
		}
	}
	/**
	 * Acts only while the thread is in STATE_RUNNING. Codes 200-239 change joystick state in the
	 * emulator view and send all four values to native code; any other joystick code does nothing,
	 * and values of 199 or below are key presses.
	 */
	void buttonPress(int appleValue) {
		if (mCAThread.mMode == CAView.CAThread.STATE_RUNNING) {
			if (appleValue > 199) { // joystick
				if (appleValue == 200) { // 1 up
					mCAView.joy1Pos = 0;
					// Long.MAX_VALUE is stored as the centre time for held moves, whereas the
					// timed variants below store the current time plus an offset.
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 201) { // 1 down
					mCAView.joy1Pos = 255;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 202) { // 1 left
					mCAView.joy0Pos = 0;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 203) { // 1 right
					mCAView.joy0Pos = 255;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 204) { // 1 button
					// A button press sets the button value to 128 and stores a time 150 ms ahead;
					// the axis positions are left unchanged.
					mCAView.joy0Button = 128;
					mCAView.b0CenterTime = System.currentTimeMillis() + 150;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 205) { // 2 button
					mCAView.joy1Button = 128;
					mCAView.b1CenterTime = System.currentTimeMillis() + 150;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 231) { // both button
					mCAView.joy0Button = 128;
					mCAView.b0CenterTime = System.currentTimeMillis() + 150;
					mCAView.joy1Button = 128;
					mCAView.b1CenterTime = System.currentTimeMillis() + 150;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 206) { // center
					// Positions run from 0 to 255, and 128 is the middle of each axis.
					mCAView.joy0Pos = 128;
					mCAView.joy1Pos = 128;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 207) { // 1 up timed
					mCAView.joy1Pos = 0;
					// Timed moves store a centre time 500 ms after the press; the highdecay and
					// tinydecay codes further down use 200 ms.
					mCAView.joy1CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 208) { // 1 down timed
					mCAView.joy1Pos = 255;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 209) { // 1 left timed
					mCAView.joy0Pos = 0;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 210) { // 1 right timed
					mCAView.joy0Pos = 255;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 211) { // 1 up small
					// "Small" moves go a quarter of the way from the centre, to 64 or 192, instead
					// of to 0 or 255.
					mCAView.joy1Pos = 64;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 212) { // 1 down small
					mCAView.joy1Pos = 192;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 213) { // 1 left small
					mCAView.joy0Pos = 64;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 214) { // 1 right small
					mCAView.joy0Pos = 192;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 215) { // 1 up small timed
					mCAView.joy1Pos = 64;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 216) { // 1 down small timed
					mCAView.joy1Pos = 192;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 217) { // 1 left small timed
					mCAView.joy0Pos = 64;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 218) { // 1 right small timed
					mCAView.joy0Pos = 192;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 500;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 219) { // 1 up tiny
					// The step moves use relative offsets of 25, 12 or 6 and are clamped to 0-255;
					// for example 240 plus 25 is 265, which is clamped to 255.
					mCAView.joy1Pos -= 25;
					if (mCAView.joy1Pos < 0) mCAView.joy1Pos = 0;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 220) { // 1 down tiny
					mCAView.joy1Pos += 25;
					if (mCAView.joy1Pos > 255) mCAView.joy1Pos = 255;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 221) { // 1 left tiny
					mCAView.joy0Pos -= 25;
					if (mCAView.joy0Pos < 0) mCAView.joy0Pos = 0;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 222) { // 1 right tiny
					mCAView.joy0Pos += 25;
					if (mCAView.joy0Pos > 255) mCAView.joy0Pos = 255;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 223) { // 1 up verytiny
					mCAView.joy1Pos -= 12;
					if (mCAView.joy1Pos < 0) mCAView.joy1Pos = 0;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 224) { // 1 down verytiny
					mCAView.joy1Pos += 12;
					if (mCAView.joy1Pos > 255) mCAView.joy1Pos = 255;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 225) { // 1 left verytiny
					mCAView.joy0Pos -= 12;
					if (mCAView.joy0Pos < 0) mCAView.joy0Pos = 0;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 226) { // 1 right verytiny
					mCAView.joy0Pos += 12;
					if (mCAView.joy0Pos > 255) mCAView.joy0Pos = 255;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 227) { // 1 up notiny
					mCAView.joy1Pos -= 6;
					if (mCAView.joy1Pos < 0) mCAView.joy1Pos = 0;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 228) { // 1 down notiny
					mCAView.joy1Pos += 6;
					if (mCAView.joy1Pos > 255) mCAView.joy1Pos = 255;
					mCAView.joy1CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 229) { // 1 left notiny
					mCAView.joy0Pos -= 6;
					if (mCAView.joy0Pos < 0) mCAView.joy0Pos = 0;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 230) { // 1 right notiny
					mCAView.joy0Pos += 6;
					if (mCAView.joy0Pos > 255) mCAView.joy0Pos = 255;
					mCAView.joy0CenterTime = Long.MAX_VALUE;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);	
				} else if (appleValue == 232) { // 1 up highdecay
					mCAView.joy1Pos = 0;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 233) { // 1 down highdecay
					mCAView.joy1Pos = 255;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 234) { // 1 left highdecay
					mCAView.joy0Pos = 0;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 235) { // 1 right highdecay
					mCAView.joy0Pos = 255;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 236) { // 1 up tinydecay
					// The tinydecay codes combine the small positions 64 and 192 with the 200 ms
					// centre time.
					mCAView.joy1Pos = 64;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 237) { // 1 down tinydecay
					mCAView.joy1Pos = 192;
					mCAView.joy1CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 238) { // 1 left tinydecay
					mCAView.joy0Pos = 64;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				} else if (appleValue == 239) { // 1 right tinydecay
					mCAView.joy0Pos = 192;
					mCAView.joy0CenterTime = System.currentTimeMillis() + 200;
					jnijoystickcam(mCAView.joy0Pos, mCAView.joy1Pos, mCAView.joy0Button, mCAView.joy1Button);
				}
			} else { // keys
				// Any value of 199 or below, after the -1 hidden entries have been filtered out by
				// visibility, goes directly to the emulator as a key code.
				CAView.apple.setKeyPress(appleValue);
			}
		}
	}
}
