/*
 * Keeps the app's settings in one private SharedPreferences file named by PREFS_NAME, with a key
 * constant and static load or save methods for each setting. Each load opens the file and returns
 * the stored value, or a fixed default when the key is absent. Each save fills an editor and hands
 * it to SPCommit, which writes it and then asks Common to schedule a backup. String-returning
 * loads default to "mibetro", two int settings are read back from stored strings, and button data
 * lives under keys built from a prefix plus the button index.
 */
package com.mibetro.candyapple;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    
    /**
     * commit() writes to disk on the calling thread and its boolean success result is dropped. The
     * backup request is made only after the write, and any exception it throws is caught and
     * ignored, so it never reaches the caller of a save method.
     */
    static void SPCommit(SharedPreferences.Editor prefs, Context context) {
        prefs.commit();
        try{Common.scheduleBackup(context);}catch (Exception e){}
    }
	protected static final String PREF_KEY_FULLSCREEN = "fullscreen_";
	/**
	 * Returns false until savePrefDesireFullScreen has stored a value.
	 */
	static boolean loadPrefDesireFullScreen(Context context) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_KEY_FULLSCREEN, false);
	}
	static void savePrefDesireFullScreen(Context context, boolean value) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putBoolean(PREF_KEY_FULLSCREEN,value);
		SPCommit(prefs,context);
	}
    protected static final String PREF_KEY_VIDEOMODE = "videomodenew_";
    /**
     * The value is kept as a String, not an int, so it is read with getString and converted here.
     */
    static int loadPrefVideoMode(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String tempVal = settings.getString(PREF_KEY_VIDEOMODE,"whammo");
        // When the key is absent, getString hands back the very "whammo" literal passed in, which
        // the reference test catches, so the result is 0. Any stored string is parsed, so a stored
        // "3" gives 3, while a non-numeric string throws NumberFormatException.
        return tempVal != null && tempVal != "whammo" ? Integer.parseInt(tempVal) : 0;
    }
    protected static final String PREF_KEY_LRVERSION = "lrversion_";
    static String loadPrefLRVersion(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_KEY_LRVERSION,"mibetro");
    }
    static void savePrefLRVersion(Context context, String lrVersion){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putString(PREF_KEY_LRVERSION,lrVersion);
        SPCommit(prefs,context);
    }
    protected static final String PREF_KEY_TSJOYSTICKTYPE = "tsjoysticktypenew_";
    /**
     * Same string-to-int scheme as loadPrefVideoMode, but an absent key gives 2 instead of 0.
     */
    static int loadPrefTSJoystickType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String tempVal = settings.getString(PREF_KEY_TSJOYSTICKTYPE,"whammo");
        // Example: with nothing stored the default literal comes back and 2 is returned; a stored
        // "1" parses to 1.
        return tempVal != null && tempVal != "whammo"? Integer.parseInt(tempVal) : 2;
    }
    protected static final String PREF_KEY_TSSECONDBUTTON = "tssecondbutton_";
    static boolean loadPrefTSSecondButton(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_TSSECONDBUTTON,false);
    }
    protected static final String PREF_KEY_TSSHOWJOYSTICK = "tsshowjoystick_";
    /**
     * An absent key gives true, so the joystick shows until false is stored.
     */
    static boolean loadPrefTSShowJoystick(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_TSSHOWJOYSTICK,true);
    }
    protected static final String PREF_KEY_LEFTCONTROLLERJOYSTICK = "controllerleftjoystick_";
    static boolean loadPrefLeftControllerJoystick(Context context){
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean(PREF_KEY_LEFTCONTROLLERJOYSTICK,false);
    }
	protected static final String PREF_KEY_DISKETTE1 = "diskette1_";
	/**
	 * Returns "mibetro" until savePrefDiskette1 has stored a value, so callers compare against
	 * that string to detect an empty slot.
	 */
	static String loadPrefDiskette1(Context context) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY_DISKETTE1,"mibetro");
	}
	static void savePrefDiskette1(Context context, String diskette) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putString(PREF_KEY_DISKETTE1,diskette);
		SPCommit(prefs,context);
	}
	protected static final String PREF_KEY_DISKETTE2 = "diskette2_";
	static String loadPrefDiskette2(Context context) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY_DISKETTE2,"mibetro");
	}
	static void savePrefDiskette2(Context context, String diskette) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putString(PREF_KEY_DISKETTE2,diskette);
		SPCommit(prefs,context);
	}
	protected static final String PREF_KEY_D1READWRITE = "d1rw_";
	/**
	 * Stored separately from the diskette path, so saving a new path leaves this flag as it was.
	 */
	static void savePrefDiskette1ReadWrite(Context context, boolean value){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean(PREF_KEY_D1READWRITE,value);
        SPCommit(prefs,context);
	}
	/**
	 * Defaults to false when the flag was never saved.
	 */
	static boolean loadPrefDiskette1ReadWrite(Context context){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    return settings.getBoolean(PREF_KEY_D1READWRITE, false);
	}
    protected static final String PREF_KEY_D2READWRITE = "d2rw_";
    static void savePrefDiskette2ReadWrite(Context context, boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean(PREF_KEY_D2READWRITE,value);
        SPCommit(prefs,context);
    }
    static boolean loadPrefDiskette2ReadWrite(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_D2READWRITE, false);
    }
	protected static final String PREF_KEY_BUTTONAPPLEVALUE = "buttonapplevalue_";
	protected static final String PREF_KEY_BUTTONDISPLAY = "buttondisplay_";
	/**
	 * Writes all 72 display/value pairs into one editor with a single commit. Both arrays must
	 * hold at least 72 entries. A shorter array throws ArrayIndexOutOfBoundsException inside the
	 * loop, before the commit, so nothing from that call is stored. Button 5, for example, is
	 * stored under "buttondisplay_5" and "buttonapplevalue_5".
	 */
	static void savePrefButtons(Context context, String [] buttonDisplay, int [] buttonAppleValue){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		for(int button=0;button<72;button++){
			prefs.putString(PREF_KEY_BUTTONDISPLAY + button, buttonDisplay[button]);
			prefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + button, buttonAppleValue[button]);
		}
		SPCommit(prefs,context);
	}
	/**
	 * Uses the same indexed keys as savePrefButtons, so it overwrites just one slot and leaves the
	 * other buttons unchanged.
	 */
	static void savePrefButton(Context context, int button, int buttonAppleValue, String buttonDisplay){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putInt(PREF_KEY_BUTTONAPPLEVALUE + button, buttonAppleValue);
		prefs.putString(PREF_KEY_BUTTONDISPLAY + button, buttonDisplay);
		SPCommit(prefs,context);
	}
	/**
	 * Returns -2 for a button index that has never been saved, including any index outside the 72
	 * written by savePrefButtons.
	 */
	static int loadPrefButtonAppleValue(Context context, int button){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(PREF_KEY_BUTTONAPPLEVALUE + button, -2);
	}
	/**
	 * Returns "mibetro" when nothing is stored; the other String loads in this class use the same
	 * default.
	 */
	static String loadPrefButtonDisplay(Context context, int button){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY_BUTTONDISPLAY + button, "mibetro");
	}
	protected static final String PREF_KEY_SCREENFRAME = "screenframe_";
	/**
	 * Defaults to true when the key was never written.
	 */
	static boolean loadPrefScreenFrame(Context context){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_KEY_SCREENFRAME, true);
	}
	protected static final String PREF_KEY_REMEMBERBUTTONS = "rememberbuttons_";
	static boolean loadPrefRememberButtons(Context context){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_KEY_REMEMBERBUTTONS, true);
	}
	protected static final String PREF_KEY_DROIDPORTRAIT = "droidportrait_";
	static boolean loadPrefDroidPortrait(Context context){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_KEY_DROIDPORTRAIT, true);
	}
	protected static final String PREF_KEY_FRIENDLYSTRING1 = "friendlydiskette1_";
	/**
	 * Kept under its own key, apart from the diskette path in PREF_KEY_DISKETTE1; the two are
	 * loaded and saved independently.
	 */
	static String loadPrefFriendlyDiskette1String(Context context) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY_FRIENDLYSTRING1,"mibetro");
	}
	static void savePrefFriendlyDiskette1String(Context context, String friendlystring) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putString(PREF_KEY_FRIENDLYSTRING1,friendlystring);
		SPCommit(prefs,context);
	}
	protected static final String PREF_KEY_FRIENDLYSTRING2 = "friendlydiskette2_";
	static String loadPrefFriendlyDiskette2String(Context context) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY_FRIENDLYSTRING2,"mibetro");
	}
	static void savePrefFriendlyDiskette2String(Context context, String friendlystring) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putString(PREF_KEY_FRIENDLYSTRING2,friendlystring);
		SPCommit(prefs,context);
	}
    protected static final String PREF_KEY_POWERCYCLEDISKETTE = "powercyclediskette_";
    /**
     * Unlike the read-write flags, this defaults to true when nothing is stored.
     */
    static boolean loadPrefPowerCycleDiskette(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_POWERCYCLEDISKETTE, true);
    }
	/**
	 * Saving false here is the only way a later load returns false, since an absent key reads as
	 * true.
	 */
	static void savePrefPowerCycleDiskette(Context context, boolean value){
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean(PREF_KEY_POWERCYCLEDISKETTE,value);
        SPCommit(prefs,context);
	}
    protected static final String PREF_KEY_PERMACAPS = "permacaps_";
    /**
     * Defaults to true when the key was never written.
     */
    static boolean loadPrefPermaCaps(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_PERMACAPS, true);
    }
    protected static final String PREF_KEY_SPEAKER = "speaker_";
    static boolean loadPrefSpeaker(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_SPEAKER, true);
    }
    protected static final String PREF_KEY_DISKBOH = "diskboh_";
    /**
     * Defaults to true when the key was never written.
     */
    static boolean loadPrefDiskBoh(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_DISKBOH, true);
    }
    protected static final String PREF_KEY_SCREENCAPDIMENSIONS = "scdimensions_";
    protected static final String PREF_KEY_SCREENCAPFORMAT = "scformat_";
    protected static final String PREF_KEY_SCREENCAPOPERATION = "scoperation_";
    protected static final String PREF_KEY_SCREENCAPVERTICAL = "scvertical_";
    protected static final String PREF_KEY_SCREENCAPREMOVETEMPFILE = "scremovetempfile_";
    /**
     * All five screen-capture values are put into one editor and written by a single commit, so
     * they are stored together. The boolean is kept under PREF_KEY_SCREENCAPREMOVETEMPFILE.
     */
    static void savePrefScreenCap(Context context, int dimensions, int format, int operation, int vertical, boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putInt(PREF_KEY_SCREENCAPDIMENSIONS, dimensions);
        prefs.putInt(PREF_KEY_SCREENCAPFORMAT, format);
        prefs.putInt(PREF_KEY_SCREENCAPOPERATION, operation);
        prefs.putInt(PREF_KEY_SCREENCAPVERTICAL, vertical);
        prefs.putBoolean(PREF_KEY_SCREENCAPREMOVETEMPFILE, value);
        SPCommit(prefs,context);
    }
    /**
     * Returns -1 when nothing has been saved. This differs from the other screen-capture defaults:
     * format gives 1, operation and vertical give 0, and the remove flag gives false.
     */
    static int loadPrefScreenCapDimensions(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_KEY_SCREENCAPDIMENSIONS, -1);
    }
    static int loadPrefScreenCapFormat(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_KEY_SCREENCAPFORMAT, 1);
    }
    static int loadPrefScreenCapOperation(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_KEY_SCREENCAPOPERATION, 0);
    }
    static int loadPrefScreenCapVertical(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_KEY_SCREENCAPVERTICAL, 0);
    }
    static boolean loadPrefScreenCapRemoveTempFile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_SCREENCAPREMOVETEMPFILE,false);
    }
    protected static final String PREF_KEY_LASTDISKSOUNDTIMEVALUE = "lastdisksound_";
    /**
     * Returns 0 when no time was ever saved. The key must hold a long, because getLong throws
     * ClassCastException if another type was stored under it.
     */
    static long loadLastDiskSoundTimeValue(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(PREF_KEY_LASTDISKSOUNDTIMEVALUE, 0);
    }
    /**
     * Each call commits and requests a backup, so calling it often means a disk write and a backup
     * request every time.
     */
    static void saveLastDiskSoundTimeValue(Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putLong(PREF_KEY_LASTDISKSOUNDTIMEVALUE,value);
        SPCommit(prefs, context);
    }
    
	/**
	 * Every accessor above opens the file under this name with MODE_PRIVATE. Renaming it would
	 * leave earlier saved settings in a file nothing reads.
	 */
	public static final String PREFS_NAME = "com.mibetro.cAndyApple";


}
