/*
 * Connects an Android SurfaceView to an emulator core made of the native library loaded below and
 * the static EmAppleII and SoundThreader objects. Surface callbacks start, pause and resume the
 * inner CAThread. Its loop releases timed joystick presses, draws the 560x192 pixel buffer onto
 * the surface, and adjusts its sleep to the core's refresh figure. Key, dpad and controller events
 * run on the thread object under the surface-holder lock and become key presses or joystick values
 * for jnijoystick. Diskettes and ROMs are read from plain, gzip or zip files into direct buffers
 * for the native side, and writable diskettes are written back when the state first turns to
 * paused.
 */
package com.mibetro.candyapple;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CAView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Created once in the constructor and kept across surface destroy and create cycles; the
	 * callbacks below only restart or wake it.
	 */
	private CAThread thread;
	/**
	 * Replaced by every doStart and doRestore and set to null by doStop; reset, buttonPress and
	 * doKeyDown call it without a null check, so one of the start methods must have run first.
	 */
	static EmAppleII apple;

	// interface to native code is below

	public native void jniejectdiskette(int diskette);

	/**
	 * loadDiskette passes only a dummy name whose extension tells the format, rw as 1 or 0, and
	 * the number of valid bytes at the start of the buffer.
	 */
	public native void jniloaddiskette(ByteBuffer diskette, int drive, String filename, int readwrite, int sizeBytes);

	/**
	 * writeDiskette passes a 232960-byte direct buffer and then copies sizeBytes out of it, so the
	 * image is expected at the start of the buffer.
	 */
	public native void jnisavediskette(ByteBuffer diskette, int drive, int sizeBytes);

	public native void jniinitdisk();

	public native void jnistartup();

	public native void jnijoystick(int joy0PotX, int joy0PotY, int joy0Button, int joy1Button);

	public native void jnireset();

	public native void jnipowerdown();

	/**
	 * loadRom passes a 16384-byte direct buffer with numChunks 4.
	 */
	public native void jniloadrom(ByteBuffer rom, int numChunks);

	public native void jniloaddefaultrom();

	public native void jniPrepRestore();

	public native int jnidriveactive(int driveNum);

	static {
		// Runs when the class is initialised, before any native method can be called; if the
		// library cannot be found, class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("candyapple-main");
	}

	// end interface to native code

	// sound buffers

	public static AudioTrack oTrack;
	public static boolean soundFlag = false;
	public static byte[] soundBuffer = new byte[15000]; 	// filled w/sound buffer data
	public static int soundBytes;							// # of bytes in the soundBuffer
	public static boolean soundSynced=true;
	/**
	 * Recreated together with apple in doStart and doRestore, and paused or resumed alongside it.
	 */
	static SoundThreader soundo;


    /* setting up stuff for the input profile report...			*/
    			 
    static String inputProfileStringLong  = "Dpad not configured";

    // regarding diskettes...
    
	static String[] diskette=new String[2];	
	/**
	 * Indexed by drive number minus one, with drives 1 and 2; the write-back in setState uses this
	 * path as the file to overwrite.
	 */
	static String[] disketteFullPath=new String[]{"bogus0", "bogus1"};
	/**
	 * Holds the inner name of a compressed image (the gz name without ".gz", or the first zip
	 * entry); writeDiskette reuses it as the entry name when writing a zip.
	 */
	static String[] disketteCompressedFilename=new String[]{"bogus0", "bogus1"};
	/**
	 * setState writes a drive's image back on pause only when this flag is true; ejectDisk clears
	 * it.
	 */
	static boolean[] disketteReadWrite=new boolean[2];
	/**
	 * Byte count of the loaded image (143360, 232960, or whatever a .bin held); writeDiskette
	 * saves exactly this many bytes.
	 */
	static int[] disketteSize=new int[2];
	
	// options / settings
	static boolean useLeftControllerJoystick=false;

	static boolean drawFrame=true;
    /**
     * When false, none of the start, reset or unpause paths call oTrack.play.
     */
    static boolean wantSound=true;
    static boolean diskBoh=true;

    static boolean scaleDroidPortrait=false;

    static boolean powerCycleDiskette=true; // Default to power-cycle after loading a diskette

	/**
	 * doKeyDown reads these three flags; a disabled search or back key is swallowed, and a
	 * disabled menu key needs three presses in a row to get through.
	 */
	static boolean disableBackButton=false; 
	static boolean disableSearchButton=false;
	static boolean disableMenuButton=false;

    /**
     * Only cleared by the first doStart; nothing else in this class reads it.
     */
    static boolean firstRun=true;

	/**
	 * Counts menu presses in a row while the menu key is disabled; any other key resets it.
	 */
	static int sequentialMenuPresses=0;
	/**
	 * When it is 1, the paused screen is redrawn every 50 ms instead of every 100 ms.
	 */
	static int downloadingState=0;
	public static int totalWritten=0;
    
	/**
	 * setState calls doSaveState on this object at the first switch to pause, so it must be set
	 * before the emulator can be paused.
	 */
	protected CandyAppleMain cam;		// object CandyAppleMain 
	
	/**
	 * Button values are 0 or 128 from buttonPress; analogue triggers give 0 to 128.
	 */
	public int joy0Button= 0;
	public int joy1Button= 0;
	/**
	 * Stick positions range from 0 to 255 with 128 as centre; buttonPress uses joy0 for left/right
	 * and joy1 for up/down.
	 */
	public int joy0Pos=128;
	public int joy1Pos=128;
	/**
	 * Absolute times in ms after which the run loop releases a position or button; Long.MAX_VALUE
	 * means nothing is pending.
	 */
	public long joy0CenterTime=Long.MAX_VALUE;
	public long joy1CenterTime=Long.MAX_VALUE;
	public long b0CenterTime=Long.MAX_VALUE;
	public long b1CenterTime=Long.MAX_VALUE;
	/**
	 * 560 x 192 = 107520 ARGB pixels, one row every 560 ints; passed to the core through
	 * setPaused, cleared by doStop and drawn by drawAppleScreen.
	 */
	public int [] displayImageBuffer = new int[560*192];
	public int consecutiveFullRedraws=0;
	/**
	 * Decides whether surfaceDestroyed stops the loop and drops the pixel buffer, or only pauses
	 * the loop.
	 */
	public boolean freeVariables=false;
    
	/**
	 * Registers this view for surface callbacks and builds the worker thread, which starts only in
	 * surfaceCreated.
	 */
	public CAView(final Context context, AttributeSet attrs){
		super(context, attrs);
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		// A Handler built without a Looper binds to the constructing thread, so state messages
		// from setState reach it there; only the "text" value is read, and "visibleStatus" is
		// ignored.
		thread = new CAThread(holder, context, new Handler() {
			@Override
			public void handleMessage(Message m) {
				CandyAppleMain.state = m.getData().getString("text");
			}
		});
		setFocusable(true);			// for touch and keys
		setFocusableInTouchMode(true);	
		requestFocus();
	}

	public CAThread getThread(){
		return thread;
	}

	@Override
	public boolean onGenericMotionEvent (MotionEvent event){
         return thread.doGenericMotionEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {   
         return thread.doKeyDown(keyCode, msg);   
     } 
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return thread.doKeyUp(keyCode, msg);
	}

	/**
	 * Focus is requested again on every change, and losing window focus pauses the emulator
	 * through pause(), which can write diskettes back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus){
		setFocusable(true);			// for touch and keys
		setFocusableInTouchMode(true);	
		requestFocus();		
		if (!hasWindowFocus){
			thread.pause();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		thread.setSurfaceSize(width, height);
	}

	/**
	 * Also called after the app comes back to the foreground, so it must cope with a thread that
	 * is already running.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.setHolder(holder);
		
		// mRun must be true before start, or the run loop ends at once.
		thread.setRunning(true);		// can be booted out by destroy, so need to restart
        try
        {
        	// Thread.start works only once; on later surface creations it throws, the exception is
        	// ignored, and resumeThread below wakes the existing loop.
        	thread.start();
        } catch (IllegalThreadStateException e)
        {
        	// thread already started
        }
		
		getThread().resumeThread();
		
		setFocusable(true);			// for touch and keys
		setFocusableInTouchMode(true);	
		requestFocus();

	}

	/**
	 * Both branches spin on the calling thread for 300 ms so the render loop can finish its
	 * current frame before the surface goes away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// Stopping path: the loop sees mRun false at its next check and ends, after which the
		// pixel buffer is dropped.
		if (freeVariables) {
			getThread().setRunning(false);
			long tempTime=System.currentTimeMillis();
			while (System.currentTimeMillis()-tempTime<300){
				// some waiting
			}
			nullOutVariables();
		}
		else {
			// Pausing path: the loop blocks in waitForResume until surfaceCreated calls
			// resumeThread.
			getThread().pauseThread();
			long tempTime=System.currentTimeMillis();
			while (System.currentTimeMillis()-tempTime<300){
				// some waiting
			}
		}

	}
	
	/**
	 * Only drops the pixel buffer; any later draw or emulator call that uses displayImageBuffer
	 * needs a new array.
	 */
	public void nullOutVariables(){
		displayImageBuffer=null;
	}

	// turns a diskette path into a display name: file name without extension, underscores as spaces, words capitalised
	public static String autoFriendly(String fileName) {
		// Finds the last '/' so only the file name part is kept, e.g.
		// "/sdcard/candyapple/diskettes/lode_runner.dsk" becomes "lode_runner.dsk".
		int lastslash = 0;
		String autoFriendly = fileName;
		int i;
		for (i = 0; i < autoFriendly.length(); i++) {
			if (autoFriendly.substring(i, i+1).equals("/"))
				lastslash = i;
		}
		// Underscores and "%20" both become spaces, giving "lode runner.dsk".
		autoFriendly = autoFriendly.substring(lastslash+1).replace("_", " ").replace("%20", " ");

		// Cuts at the first dot, not the last, so "game.v2.dsk" gives "game".
		int firstDot = 0;
		for (i = 0; i < autoFriendly.length(); i++) {
			if (autoFriendly.substring(i, i+1).equals(".")) {
				firstDot = i;
				break;
			}
		}
		autoFriendly = autoFriendly.substring(0, firstDot);

		// Capitalises the first character, then any letter that directly follows a space: "lode
		// runner" becomes "Lode Runner".
		autoFriendly = Character.toUpperCase(autoFriendly.charAt(0)) + autoFriendly.substring(1);
		char prevCh = autoFriendly.charAt(0);
		for (i = 1; i < autoFriendly.length(); i++) {
			char ch = autoFriendly.charAt(i);
			// prevCh tracks the original character before i, so only letters right after a space
			// are changed; "3d maze" stays "3d Maze".
			if (Character.isLetter(ch) && prevCh == " ".charAt(0))
				autoFriendly = autoFriendly.substring(0, i) + Character.toUpperCase(ch) + autoFriendly.substring(i+1);
			prevCh = ch;
		}
		return autoFriendly;
	}
		
	/**
	 * Worker thread that runs the draw loop and holds the emulator control, diskette I/O and input
	 * translation; most methods lock mSurfaceHolder so they do not overlap a frame draw.
	 */
	class CAThread extends Thread {
		
		/**
		 * setState sends the status text "" for running, "paused" for pause and "off" for any
		 * other mode, including STATE_INIT.
		 */
		public static final int STATE_INIT = 1;		// startup/loading ROMs/etc
		public static final int STATE_PAUSE = 2;
		public static final int STATE_RUNNING = 3;

		/**
		 * Loop condition of run; it is cleared by setRunning(false).
		 */
		private boolean mRun = false;
		private SurfaceHolder mSurfaceHolder;
		private Handler mHandler;
		public int mMode;
		
		/**
		 * Sticky modifier counters cycling 0, 1, 2: 1 applies to the next character only, 2 stays
		 * on until the next press returns it to 0.
		 */
		int shiftKey=0;
		int altKey=0;
		
		/**
		 * Meta state built from the sticky counters for KeyCharacterMap.get: 1 is
		 * KeyEvent.META_SHIFT_ON and 2 is META_ALT_ON.
		 */
		int meta;
		/**
		 * When true, letter keys A to Z are looked up with shift even without the sticky shift.
		 */
		boolean capsLock;
		int tempUniCode;
	
		KeyCharacterMap keyCharacterMap;
		
		/**
		 * Set by openInputStream to the inner name of a gz or zip file, so the format is judged by
		 * that name when the outer file name has no image extension.
		 */
		public String compressedFileName;
		
		/**
		 * Values below 200 are sent as key codes and 200 and above as joystick actions; the
		 * initial 1 sends code 1 until setInputProfile runs.
		 */
		protected int dpadUpMapped = 1;
		protected int dpadDownMapped = 1;
		protected int dpadLeftMapped = 1;
		protected int dpadRightMapped = 1;
		protected int dpadCentreMapped = 1;

		/**
		 * Two display lines of the active input profile, split at the '|' in setInputProfile.
		 */
		protected String inputProfileStringL1= "dpad not";
		protected String inputProfileStringL2=" configured";
		

		/**
		 * Guarded by this thread object's monitor, not by mSurfaceHolder; waitForResume blocks
		 * while it is true.
		 */
		private boolean mThreadPaused=false;
		/**
		 * Earliest time the paused screen may be redrawn; starting at Long.MIN_VALUE makes the
		 * first paused frame draw at once.
		 */
		private long pauseDrawTime=Long.MIN_VALUE;

		/**
		 * Built once per thread from sdcardPathPrefix; the ROM file name comes from Common.romName
		 * each time a ROM is loaded.
		 */
		public final String ROMS_PATH = CandyAppleMain.sdcardPathPrefix+"/candyapple/roms/";

		/**
		 * Each construction replaces the static oTrack, so the newest CAView's track is the one
		 * that play and pause act on.
		 */
		public CAThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			// music stream, 8000 Hz, mono, 8-bit PCM, streaming mode
			oTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_8BIT, 2500, AudioTrack.MODE_STREAM);
			oTrack.setStereoVolume(0.9f, 0.9f);
		}

		/**
		 * Same order as doStart, but jniPrepRestore and cam.loadState take the place of
		 * jnistartup, and the emulator may be left paused.
		 */
		public void doRestore(String restoreFile, CandyAppleMain cam, boolean startthread){
        	// do most of regular start	

			synchronized (mSurfaceHolder){
			// setState(STATE_PAUSE, false) avoids the diskette write-back and pause save that a
			// first switch to pause would otherwise trigger while a state is being restored.
			if (startthread)
				setState(STATE_RUNNING);
			else
				setState(STATE_PAUSE, false);
              
			apple = new EmAppleII();
			soundo = new SoundThreader();
			
			// The default ROM goes in first, so if the ROM file is missing, too short or fails
			// isValidRom, the default stays in place.
			jniloaddefaultrom();

			loadRom(ROMS_PATH+Common.romName);
			
			// load serialised stuff from file 

			jniPrepRestore();
			
			 // jniPrepRestore runs just before this, so the native side is ready when the saved
			 // state is read back.
			 cam.loadState(restoreFile);
			// Same speed value as doStart, so a restored session runs like a new one.
			apple.setCpuSpeed(1000);

           // Sound playback starts only when the emulator is unpaused, and only if wantSound is
           // set.
           if (startthread){
                apple.setPaused(false, displayImageBuffer);
				soundo.setPaused(false);
				
				     if (wantSound)
				    	 oTrack.play();

           }
           else {
   				apple.setPaused(true,displayImageBuffer);
   				soundo.setPaused(true);
           }
				
			
			}	
		
		}
		
		/**
		 * Builds new emulator and sound objects, loads the ROM, and starts the machine unpaused;
		 * setState first sends the running status.
		 */
		public void doStart() {	    // starts a new game
		
			synchronized (mSurfaceHolder) {
			setState(STATE_RUNNING);
              
			apple = new EmAppleII();
			soundo = new SoundThreader();
			
			// Default ROM first, then the file version replaces it only if loadRom accepts it.
			jniloaddefaultrom();

            	loadRom(ROMS_PATH+Common.romName);
			
			
			if (firstRun) {
				firstRun=false;
			}
			
				jnistartup();
				
           apple.setCpuSpeed(1000);
           apple.setPaused(false, displayImageBuffer);
           soundo.setPaused(false);
             if (wantSound)
               oTrack.play();

			}	
		}
		
		/**
		 * Leaves no emulator objects behind, so a doStart or doRestore must follow before reset,
		 * buttonPress or key input is used.
		 */
		public void doStop(){
			synchronized (mSurfaceHolder) { 
			// STATE_INIT makes setState send "off", and pause() will not move out of this mode.
			setState(STATE_INIT);
			if (apple != null) { 
				apple.setPaused(true, displayImageBuffer);
				apple=null;
			}
			if (soundo != null){ 
				soundo.setPaused(true);
				soundo=null;
			}
			// Clears the screen to transparent black so the loop's paused redraws show an empty
			// picture.
			Arrays.fill(displayImageBuffer, 0);
		
			// The sleep holds mSurfaceHolder, so the render loop and input handlers, which lock
			// the same object, wait out these 80 ms as well.
			try{ Thread.sleep(80); } catch(InterruptedException e) {}

			} 
		}
	
		
		/**
		 * Returns false only when loadDiskette fails; ejecting with "no diskette" counts as
		 * success.
		 */
		public boolean loadDisk(String filename, String filename2, boolean dopower, boolean readwrite, int driveNo) {	
		// pass in full path, friendly filename, and whether we should power up / reset instantly
			boolean finished=true;
			// The literal "no diskette" is the same marker ejectDisk stores and the setState
			// write-back checks.
			if (filename.equals("no diskette"))
				ejectDisk(driveNo);

			else if (loadDiskette(filename,driveNo, readwrite)) {
				disketteFullPath[driveNo-1]=filename;
				diskette[driveNo-1]=filename;
				// A friendly name that differs from the path is used as it is; otherwise one is
				// made from the path with autoFriendly.
				if (!filename2.equals(diskette[driveNo-1])) 
					diskette[driveNo-1]=filename2;
				else // filename not set by file list
				{
					diskette[driveNo-1]=autoFriendly(diskette[driveNo-1]);
				}

				// Powering the machine down and up makes the new disk take effect without a
				// separate reset.
				if (powerCycleDiskette && dopower){
					doStop();
					doStart();
				}
							
			}
			else {
				finished=false;
			}
			return finished;
		} 
		
		/**
		 * driveNo is 1 or 2; clearing the read-write flag and setting the "no diskette" marker
		 * keeps the pause write-back away from this drive.
		 */
		public void ejectDisk(int driveNo){
			
			jniejectdiskette(driveNo);		
			diskette[driveNo-1]="no diskette";
			disketteFullPath[driveNo-1]="doogly";
			disketteReadWrite[driveNo-1]=false;

		}

		
		/**
		 * With offset 0x1000 as used by loadRom, this reads index 0x2000 of the 32 KB image.
		 */
		private boolean isValidRom(byte[] rom, int offset) {
			return ((rom[offset + 0x1000] & 255) == 0x20) || ((rom[offset + 0x1000] & 255) == 0x4C);
		}
        
		/**
		 * Returns true only when a full 32 KB was read and the check passed; the caller ignores
		 * the result.
		 */
		public boolean loadRom(String filename) {
			boolean finished=false;
	    	// Direct buffer, since JNI can take the address of a direct buffer only.
	    	ByteBuffer rom = ByteBuffer.allocateDirect(16384);
	    	byte[] temprom = new byte[32768];
	    	
			try {
				// Drive 99 keeps the zip branch of openInputStream from recording an entry name in
				// the two-drive arrays.
				DataInputStream is = openInputStream(filename, 99);
				// readFully throws if the file is shorter than 32768 bytes; the ROM is then not
				// loaded and the one already in the core stays.
				is.readFully(temprom, 0, 32768);
				is.close();
			}
			catch (Exception e) {
				finished=false;
				return finished;
			}

			// Accepts the image only if the byte at 0x2000 of the 32 KB read is 0x20 or 0x4C.
			if (isValidRom(temprom, 0x1000)) {
				// The two copies take bytes 0x4000 to 0x7FFF of the file (4096 + 12288 = 16384),
				// filling the buffer exactly.
				rom.put(temprom, 0x4000, 0x1000);
				rom.put(temprom, 0x5000, 0x3000);
				jniloadrom(rom,4);
				finished=true;
			}

			return finished;
		}

		/**
		 * Saves the drive's current image over filename, keeping its compression: the temp file
		 * gets the same extension, so openOutputStream chooses the matching wrapper.
		 */
		public boolean writeDiskette(String filename,int drive) // differ between gz and zip
		{
			boolean finished=false;
		
			// 232960 is the largest size loadDiskette accepts (a .nib image), so any loaded image
			// fits.
			ByteBuffer diskette = ByteBuffer.allocateDirect(232960);
			byte[] tempdiskette = new byte[232960];
			
			// Relies on disketteSize from the last loadDiskette on this drive.
			jnisavediskette(diskette,drive, disketteSize[drive-1]);
			
			diskette.get(tempdiskette,0, disketteSize[drive-1]);
		
			String tempFileName;
			try {

		     	// The temp file sits in the diskettes folder under a fixed name, so both drives
		     	// share it; the write-backs in setState run one after the other.
		     	if (filename.toLowerCase().endsWith(".gz")){
		     		 tempFileName =  CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes/doogle.gz";


	    		}
		     	else if (filename.toLowerCase().endsWith(".zip")){
	    		 tempFileName =  CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes/doogle.zip";
		     	}
		     	else {
		     		tempFileName= CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes/doogle.file";
		     	}
		     	
				// If the temp file can't be created, the stream is null and the write below
				// throws, which returns false before the original is touched.
				DataOutputStream os=openOutputStream(tempFileName, disketteCompressedFilename[drive-1]);
				os.write( tempdiskette, 0, disketteSize[drive-1]);
				os.close();
				finished=true;
			}
			catch (Exception e) {
				// On failure the original file is left as it was.
				return finished;
			}

			// replace the original file with the freshly written one
			File oldFile=new File(filename);
			// The delete and rename results are not checked, so true is returned even if the swap
			// does not happen.
			oldFile.delete();
			
			File newFile= new File(tempFileName);
			newFile.renameTo(oldFile);
			
		
			return finished;
			}

		/**
		 * Chooses the wrapper by extension; it returns null only when the file itself can't be
		 * opened, and other failures are swallowed.
		 */
		private DataOutputStream openOutputStream(String filename, String compressedfileNameVar) {
			OutputStream os = null;
			try {
				// FileOutputStream truncates an existing file, so the temp file never keeps bytes
				// from an earlier save.
				os = new FileOutputStream(filename);
				if (filename.toLowerCase().endsWith(".gz")) {
					os = new GZIPOutputStream(os);
				} else if (filename.toLowerCase().endsWith(".zip")) {
					ZipOutputStream zs = new ZipOutputStream(os);
					zs.putNextEntry(new ZipEntry(compressedfileNameVar));
					os = zs;
				}
			} catch (Exception e) {
			}
			// Callers get a DataOutputStream, and closing it also finishes the gzip trailer or zip
			// entry.
			return os == null ? null : new DataOutputStream(os);
		}

		
		
		/**
		 * Reads an image file into a direct buffer and hands it to the native drive; returns
		 * false, with the drive arrays unchanged, for unreadable, short or unknown files.
		 */
		public boolean loadDiskette(String filename, int drive, boolean readwrite) {

			ByteBuffer diskette = ByteBuffer.allocateDirect(232960);
			byte[] tempdiskette = new byte[232960];
			int rw;
			int bytesReadTotal = 0;
			// Cleared so an inner name from an earlier call cannot decide this file's format.
			compressedFileName="";
			boolean finished=false;
			
		// read diskette into byte array

	     try {
			// A null stream, when the file can't be opened, makes the first read throw, and the
			// catch returns false.
			DataInputStream is = openInputStream(filename, drive);

			// The inner name is tested as well as the outer name, so "game.dsk.gz" and a zip
			// holding "game.po" are both recognised.
			if (compressedFileName.toLowerCase().endsWith(".dsk") || compressedFileName.toLowerCase().endsWith(".do") ||
			compressedFileName.toLowerCase().endsWith(".po")  || filename.toLowerCase().endsWith(".dsk") ||
			filename.toLowerCase().endsWith(".do") || filename.toLowerCase().endsWith(".po")) {
				// readFully throws if the image is shorter than 143360 bytes, so truncated images
				// are rejected.
				is.readFully(tempdiskette, 0, 143360);
				diskette.put(tempdiskette, 0, 143360);
				disketteSize[drive-1]=143360;
				is.close();
			}
			
			else if (compressedFileName.toLowerCase().endsWith(".bin")	|| filename.toLowerCase().endsWith(".bin")) {
				int len;
		        // Reads chunks of up to 2048 bytes at the running offset until the end of the
		        // stream, and the total becomes the image size.
		        while (((len = is.read(tempdiskette, bytesReadTotal, 2048)) != -1)  && (bytesReadTotal< 230000)) {	
		        	bytesReadTotal = bytesReadTotal + len;
		        }
		        
			diskette.put(tempdiskette,0, bytesReadTotal);
			disketteSize[drive-1]=bytesReadTotal;
			is.close();
			}

			else if (compressedFileName.toLowerCase().endsWith(".nib")	|| filename.toLowerCase().endsWith(".nib")) {
			// .nib images must have exactly 232960 bytes or more, and only the first 232960 are
			// used.
			is.readFully(tempdiskette, 0, 232960);
			diskette.put(tempdiskette, 0, 232960);
			disketteSize[drive-1]=232960;
			is.close();
			}
			else // unknown file type
			{
				// Unknown extensions return before any drive state changes.
				finished=false;
				return finished;	
			}
			
			// rw is assigned only inside the try, and the code reaches the native call only when
			// the try succeeded.
			if (readwrite)
			{
				rw=1;
			}
			else
			{
				rw=0;
			}
			}
	     
	     catch (Exception e) {
				finished=false;
				return finished;
	     }
	
			// Recorded only after a successful read, so a failed load keeps the previous drive's
			// flag.
			disketteReadWrite[drive-1]=readwrite;

			// Second dispatch on the same names; .po is separated from .dsk and .do here so the
			// native side gets the matching extension, and anything left must be a .nib.
			if (compressedFileName.toLowerCase().endsWith(".dsk") || compressedFileName.toLowerCase().endsWith(".do") ||
			filename.toLowerCase().endsWith(".dsk") || filename.toLowerCase().endsWith(".do"))
				jniloaddiskette(diskette,drive, "something.dsk", rw, 143360);
			else if (compressedFileName.toLowerCase().endsWith(".bin") || filename.toLowerCase().endsWith(".bin"))
				jniloaddiskette(diskette,drive, "something.bin", rw, bytesReadTotal);
			else if (compressedFileName.toLowerCase().endsWith(".po") || filename.toLowerCase().endsWith(".po"))
				jniloaddiskette(diskette,drive, "something.po", rw, 143360);
			else 
				jniloaddiskette(diskette,drive, "something.nib", rw, 232960);
			
			finished=true;
	     
			return finished;
				
			}

		/**
		 * Returns null only when FileInputStream fails; later errors are swallowed and the stream
		 * built so far is still returned.
		 */
		private DataInputStream openInputStream(String filename, int drive) {
			InputStream is = null;
			try {
				is = new FileInputStream(filename);

				// For gzip the inner name is the outer name less ".gz", e.g. "game.dsk.gz" gives
				// "game.dsk".
				if (filename.toLowerCase().endsWith(".gz")) {
					is = new GZIPInputStream(is);
					compressedFileName = filename.substring(0,filename.length()-3);
					disketteCompressedFilename[drive-1]= filename.substring(0,filename.length()-3);
			

				} else if (filename.toLowerCase().endsWith(".zip")) {
					is = new ZipInputStream(is);
					// Only the first zip entry is read; the stream is left positioned at its data.
					ZipEntry entry = ((ZipInputStream) is).getNextEntry();
					// Guard against ROM loads, which pass drive 99.
					if (drive < 3) {
						disketteCompressedFilename[drive-1]= entry.getName();
					}
	
					compressedFileName = entry.getName();

				}
			} catch (Exception e) {
			}
			return is == null 	? null 	: new DataInputStream(is);
		}

		/**
		 * Null checks let this run before any start or after doStop.
		 */
		public void pause(){
			synchronized (mSurfaceHolder) {
				if (apple != null)
					apple.setPaused(true, displayImageBuffer);
				if (soundo != null)
					soundo.setPaused(true);
				// oTrack.pause can throw when the track is not in a state to pause; the exception
				// is ignored.
				try {
					oTrack.pause();
				} catch (Exception e) {}
				// STATE_INIT stays as it is; a switch from running to pause triggers the diskette
				// write-back and save in setState.
				if (mMode == STATE_RUNNING || mMode == STATE_PAUSE)
					setState(STATE_PAUSE);
			}
		}

		/**
		 * Unlike pause, this calls apple and soundo directly, so a start must have happened.
		 */
		public void reset(){
			synchronized (mSurfaceHolder) {
				apple.setPaused(true, displayImageBuffer);
				soundo.setPaused(true);
				// Passing through pause writes writable diskettes back and saves the state if the
				// machine was running.
				setState(STATE_PAUSE);
				loadRom(ROMS_PATH+Common.romName);
				jnireset();
				setState(STATE_RUNNING);
				apple.setPaused(false, displayImageBuffer);
				soundo.setPaused(false);
				if (wantSound)
					oTrack.play();
			}
		}

		/**
		 * The bundle is not read; the thread is only put into the paused state.
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
				setState(STATE_PAUSE);
			}
		}

		
		/**
		 * Each pass does joystick upkeep, blocks while paused, draws one frame and sleeps a time
		 * derived from the core's refresh figure.
		 */
		public void run() {
			Canvas c;
			
			// Starting sleep; it is adjusted by 2 or 4 ms each pass, as traced further down.
			int millisecondsToSleep=30;
			while (mRun) {
			
				// In touchscreen mode the current values are sent on every pass, in any mode, and
				// timed releases are not processed.
				if (CandyAppleMain.touchscreenJoystick) {
					jnijoystick(joy0Pos,joy1Pos,joy0Button,joy1Button);
				}
				else if (mMode == STATE_RUNNING){
					// reset the joystick position if required

					if (System.currentTimeMillis() > joy0CenterTime) {
						// Resetting the deadline to Long.MAX_VALUE makes each timed release fire
						// once.
						joy0CenterTime = Long.MAX_VALUE;
						joy0Pos = 128;
						jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
					}
					if (System.currentTimeMillis() > joy1CenterTime) {
						joy1CenterTime = Long.MAX_VALUE;
						joy1Pos = 128;
						jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
					}
					if (System.currentTimeMillis() > b0CenterTime) {
						b0CenterTime = Long.MAX_VALUE;
						joy0Button = 0;
						jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
					}
					if (System.currentTimeMillis() > b1CenterTime) {
						b1CenterTime = Long.MAX_VALUE;
						joy1Button = 0;
						jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
					}	
				}

				// True only when mRun dropped while the loop was blocked, which ends the thread.
				if (waitForResume()){
					c = null;
					break;
				}
				c = null;
				// The paused or stopped screen redraws at most every 100 ms, or 50 ms while
				// downloadingState is 1.
				if (mMode != STATE_RUNNING){
					// while not running, only redraw every so often
					if (pauseDrawTime < System.currentTimeMillis()){
						if (downloadingState == 1)
							pauseDrawTime = System.currentTimeMillis() + 50;
						else
							pauseDrawTime = System.currentTimeMillis() + 100;
						try {
							// lockCanvas can return null when the surface isn't ready; doDraw then
							// throws, the empty catch swallows it, and finally posts only a real
							// canvas.
							c = mSurfaceHolder.lockCanvas();
							synchronized (mSurfaceHolder) {
								doDraw(c);
							}
						} 
						catch (Exception e) {}
						finally {
							// do this in a finally so that if an exception is thrown
							// during the above, we don't leave the Surface in an
							// inconsistent state
							if (c != null) {
								mSurfaceHolder.unlockCanvasAndPost(c);
							}
						}
	
					}	
				}
				else{
					try {
						c = mSurfaceHolder.lockCanvas();
						synchronized (mSurfaceHolder) {
							doDraw(c);
						}
					} 
					catch (Exception e) {}
					finally {
						// do this in a finally so that if an exception is thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
				
				// Sleep adjusts by refreshDelayPerSecond: over 1100 adds 4 ms, over 1000 adds 2,
				// over 900 takes 2, otherwise takes 4. E.g. starting at 30 with 1050 each pass
				// gives 32, 34, and so on up to the 100 ms cap.
				if (apple!=null) {
					// adjust the sleep time to the emulator's refresh timing
					
					if (apple.refreshDelayPerSecond > 1100) {
						millisecondsToSleep = millisecondsToSleep + 4;
					} 
					else if (apple.refreshDelayPerSecond > 1000) {
						millisecondsToSleep = millisecondsToSleep + 2;
					} 
					else if (apple.refreshDelayPerSecond > 900) {
						millisecondsToSleep = millisecondsToSleep - 2;
					} 
					else {
						millisecondsToSleep = millisecondsToSleep - 4;
					}

					// Keeps the sleep between 10 and 100 ms.
					if (millisecondsToSleep < 10)
						millisecondsToSleep = 10;
					if (millisecondsToSleep > 100)
						millisecondsToSleep = 100;

					// Full throttle sets 500 ms after clamping; the next pass starts from 500, so
					// e.g. a value of 950 then gives 498, which is clamped back to 100.
					if (apple.runFullThrottle > 0) {
						millisecondsToSleep = 500;
					}
				}
		
				try {
					
        			Thread.sleep(millisecondsToSleep);
				} catch (InterruptedException e) {}
			}
		}
		
		/**
		 * Returns the bundle unchanged; nothing is added to it.
		 */
		public Bundle saveState(Bundle map) {
			synchronized (mSurfaceHolder) {
				return map;
			}
		}
		
		/**
		 * Not paired with a notify, so a thread blocked in waitForResume sees this only after
		 * resumeThread or pauseThread calls notify.
		 */
		public void setRunning(boolean b) {
		mRun = b;
}
		
		/**
		 * Takes effect at the loop's next waitForResume; the current frame still completes.
		 */
		public void pauseThread(){
			synchronized (this){
				mThreadPaused = true;
				notify();
			}
		}
		
		public void resumeThread(){
			synchronized (this){
				mThreadPaused = false;
				notify();
			}
		}
		
		/**
		 * Blocks on this object's monitor while paused and returns true only if mRun turned false;
		 * when mRun is already false it returns false and the while test ends the loop.
		 */
		private boolean waitForResume(){
			synchronized (this){
				if (mRun){
					while (mThreadPaused){
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Re-checks mRun after waking, since a stop may have been requested while
					// waiting.
					return !mRun;
				}
			}
			return false;
		}
		/**
		 * Shorthand with no message and with write-back enabled.
		 */
		public void setState(int mode) {
			synchronized (mSurfaceHolder) {
				setState(mode, null, true);
			}
		}
		
		public void setState(int mode, CharSequence message) {
			synchronized (mSurfaceHolder) {
				setState(mode, message, true);
			}
		}
		
		/**
		 * doRestore passes false here to skip the write-back and save on a first switch to pause.
		 */
		public void setState(int mode, boolean changeStatus) {
			synchronized (mSurfaceHolder) {
				setState(mode, null, changeStatus);
			}
		}
		
		/**
		 * Records the mode, sends the status text to the Handler, and on a first switch to pause
		 * writes diskettes back and saves the state, all under mSurfaceHolder.
		 */
		public void setState(int mode, CharSequence message,
				boolean changeStatus) {
			synchronized (mSurfaceHolder) {
				boolean firstChange = false;
				// firstChange keeps repeated pause calls from writing and saving again.
				if (mMode != mode){
					firstChange = true;
				}
				mMode = mode;

			// Each message carries "text" and "visibleStatus"; the Handler in the constructor
			// reads only "text".
			if (mMode == STATE_RUNNING) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("text", "");
					b.putInt("visibleStatus", View.INVISIBLE);
					msg.setData(b);
					mHandler.sendMessage(msg);
					}
					
				else if (mMode == STATE_PAUSE) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("text", "paused");
					b.putInt("visibleStatus", View.VISIBLE);
					msg.setData(b);
					mHandler.sendMessage(msg);
			
					// Both diskette entries are read with equals, so they must be set by loadDisk
					// or ejectDisk before the first pause.
					if (firstChange && changeStatus){
						// write back writable diskettes and save the state
				
						if (!diskette[0].equals("no diskette") && disketteReadWrite[0]) {
							writeDiskette(disketteFullPath[0],1);
							}
						
						if (!diskette[1].equals("no diskette") && disketteReadWrite[1]) {
							writeDiskette(disketteFullPath[1],2);				
						}		       
						
						// Short pause between the diskette writes and the state save, taken while
						// holding the lock.
						try{ Thread.sleep(75); } catch(InterruptedException e) {}

						// Saves under the name "pauseSave" with false as the second argument, the
						// same call for every first switch to pause.
						cam.doSaveState("pauseSave", false);
					}
					
				} else {
					// Covers STATE_INIT and any other value, each shown as "off".
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("text", "off");
					b.putInt("visibleStatus", View.VISIBLE);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		}
		
		/**
		 * Resumes the emulator, sound and audio track, then sends the running status.
		 */
		public void unpause(){
			synchronized (mSurfaceHolder) {
				if (apple != null)
					apple.setPaused(false, displayImageBuffer);
				if (soundo != null)
					soundo.setPaused(false);
				if (wantSound)
					oTrack.play();
				setState(STATE_RUNNING);
			}
		}
		
		/**
		 * The width and height are not used; it only makes sure the view keeps key focus.
		 */
		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
			}
			setFocusable(true);			// make sure we get key events
			setFocusableInTouchMode(true);	
			requestFocus();
		}

		/**
		 * mSurfaceHolder is also the lock object, so replacing it changes which monitor later
		 * callers synchronise on.
		 */
		public void setHolder(SurfaceHolder holder) {
			mSurfaceHolder = holder;
		}
		
		/**
		 * Sets the dpad mapping for the given input profile.
		 * 
		 * @param inputProfile number of the profile
		 * @param selectedInputTrio profile description, split into two lines at the first '|'
		 */
		public void setInputProfile(int inputProfile, String selectedInputTrio){

		// Stays 0 when there is no '|', giving an empty first line and a second line without the
		// first character.
		int firstPipe = 0;

	    for (int i = 0; (i < selectedInputTrio.length()); i++) {
		if (selectedInputTrio.substring(i, i+1).equals("|")) {
		firstPipe = i;
		break;
		}
		}
		
		// E.g. "Dpad as|joystick" gives L1 "Dpad as" and L2 "joystick".
		inputProfileStringL1=selectedInputTrio.substring(0,firstPipe);
		inputProfileStringL2=selectedInputTrio.substring(firstPipe+1,selectedInputTrio.length());		

		// The long form joins both halves with nothing between them, e.g. "Dpad asjoystick".
		inputProfileStringLong=selectedInputTrio.substring(0,firstPipe)+selectedInputTrio.substring(firstPipe+1,selectedInputTrio.length());
		
		// values below 200 are Apple key codes, 200 and above are joystick actions (see buttonPress)
		
		switch (inputProfile) {

		// Profile numbers not listed below leave the previous mapping in place.
		case 1:
		{
		// Up Down Left Right button
		dpadUpMapped = 11;			// ctrl-K
		dpadDownMapped = 10;		// ctrl-J
		dpadLeftMapped = 8;			// ctrl-H
		dpadRightMapped = 21;		// ctrl-U
		dpadCentreMapped = 32;		// space
		break;
		}
		case 2:
		{
		// Up Down Left Right button
		dpadUpMapped = 219;		// joystick steps
		dpadDownMapped = 220;
		dpadLeftMapped = 221;
		dpadRightMapped = 222;
		dpadCentreMapped = 204;		// button 0
		break;
		}
		case 3:
		{
		// Up Down Left Right button
		dpadUpMapped = 73;			// I
		dpadDownMapped = 75;		// K
		dpadLeftMapped = 74;		// J
		dpadRightMapped = 76;		// L
		dpadCentreMapped = 83;		// S
		break;
		}
		case 4:
		{
		// Up Down Left Right button
		dpadUpMapped = 207;		// full deflection, re-centred after 500 ms
		dpadDownMapped = 208;
		dpadLeftMapped = 209;
		dpadRightMapped = 210;
		dpadCentreMapped = 204;		// button 0
		break;
		}
		case 5:
		{
		// Up Down Left Right button
		dpadUpMapped = 200;			// full deflection, held
		dpadDownMapped = 201;
		dpadLeftMapped = 202;
		dpadRightMapped = 203;
		dpadCentreMapped = 206;		// centre joystick
		break;
		}
		case 6:
		{
		// Up Down Left Right button
		dpadUpMapped = 73;			// I
		dpadDownMapped = 77;		// M
		dpadLeftMapped = 74;		// J
		dpadRightMapped = 75;		// K
		dpadCentreMapped = 65;		// A
		break;
		}
		case 7:
		{
		// Up Down Left Right button
		dpadUpMapped = 65;			// A
		dpadDownMapped = 90;		// Z
		dpadLeftMapped = 8;			// ctrl-H
		dpadRightMapped = 21;		// ctrl-U
		dpadCentreMapped = 32;		// space
		break;
		}
		case 8:
		{
		// Up Down Left Right button
		dpadUpMapped = 219;			// joystick steps
		dpadDownMapped = 220;
		dpadLeftMapped = 204;		// button 0
		dpadRightMapped = 205;		// button 1
		dpadCentreMapped = 231;		// both buttons
		break;
		}
		case 9:
		{
		// Up Down Left Right button
		dpadUpMapped = 87;			// W
		dpadDownMapped = 83;		// S
		dpadLeftMapped = 65;		// A
		dpadRightMapped = 68;		// D
		dpadCentreMapped = 32;		// space
		break;
		}
		case 10:
		{
		// Up Down Left Right button
		dpadUpMapped = 232;			// full deflection, re-centred after 200 ms
		dpadDownMapped = 233;
		dpadLeftMapped = 234;
		dpadRightMapped = 235;
		dpadCentreMapped = 204;		// button 0
		break;
		}
		case 11: {
			dpadUpMapped = 89;			// Y
			dpadDownMapped = 32;		// space
		dpadLeftMapped = 71; 		// G
			dpadRightMapped = 74;		// J
			dpadCentreMapped = 13; 		// Return
		}
		break;
		
		
		}
		}
	
		/**
		 * Handles only joystick-source events; others return false so the framework can pass them
		 * on.
		 */
		boolean doGenericMotionEvent (MotionEvent event) {
			synchronized (mSurfaceHolder) {
				boolean handled = true;
				// Runs in any mode, so controller movement reaches the native side even while
				// paused.
				if ((event.isFromSource(InputDevice.SOURCE_JOYSTICK) ) )  {

			// map the stick axes from -1..1 onto 0..255
			if (useLeftControllerJoystick) {
				// -1 gives 0, 0 gives 127 after truncation, and 1 gives 255.
				joy0Pos=(int) ((event.getAxisValue(MotionEvent.AXIS_X)+1)*127.5);
				joy1Pos=(int) ((event.getAxisValue(MotionEvent.AXIS_Y)+1)*127.5);
			}
			else {
				joy0Pos=(int) ((event.getAxisValue(MotionEvent.AXIS_Z)+1)*127.5);
				joy1Pos=(int) ((event.getAxisValue(MotionEvent.AXIS_RZ)+1)*127.5);
			}

			// Trigger values from 0 to 1 become 0 to 128; a half-pressed trigger gives 64.
			joy0Button=(int) (event.getAxisValue(MotionEvent.AXIS_LTRIGGER)*128);
			joy1Button=(int) (event.getAxisValue(MotionEvent.AXIS_RTRIGGER)*128);
			jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
				else
				{
					// Non-joystick events are left for the default handling.
					handled = false;
				}
			
			return handled;
			}
			}
		
		/**
		 * Returns true for keys it consumes and false to let Android handle the rest; key input is
		 * only translated while running.
		 */
		boolean doKeyDown(int keyCode, KeyEvent msg) {	
			synchronized (mSurfaceHolder) {
			
			boolean handled = true;
			
			// no matter which mode we're in, they can potentially hose the interface with back, menu or search
			
				if  (keyCode==KeyEvent.KEYCODE_SEARCH & disableSearchButton)  
					
					;
			else if  (keyCode==KeyEvent.KEYCODE_MENU & disableMenuButton) {
				// The first two menu presses are swallowed; the third returns false so the system
				// menu opens, and the count restarts.
				sequentialMenuPresses++;
				if (sequentialMenuPresses>2) { 
					sequentialMenuPresses=0;
					handled=false;
				}
			}
			
		else {
			// Any other key breaks the run of menu presses.
			sequentialMenuPresses=0;
			
			// A disabled back key falls through with handled still true, so it is swallowed.
			if (!(keyCode==KeyEvent.KEYCODE_BACK & disableBackButton)) {
				
				// When not running, every key other than search or menu returns false.
				if (mMode == STATE_RUNNING){
					
					// Loaded per event so characters follow the layout of the device that sent the
					// key.
					keyCharacterMap= KeyCharacterMap.load(msg.getDeviceId());
				
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						buttonPress(dpadUpMapped);
					}
					else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
						buttonPress(dpadDownMapped);
					}
					else if  (keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
						buttonPress(dpadLeftMapped);
					}
					
					else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
						buttonPress(dpadRightMapped);
					}
					
					
					else if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER){
						buttonPress( dpadCentreMapped);
					}
		
					else if (keyCode==KeyEvent.KEYCODE_ENTER){
						apple.setKeyPress(13);
					}
					
					else if (keyCode==KeyEvent.KEYCODE_DEL){
						apple.setKeyPress(8);
					}
					
					// shift and alt cycle 0/1/2: 1 applies to the next key only, 2 stays on
				
					else { // try to get a character that's >0 and <128, otherwise ignore
	
						// With real meta keys held, the event's own meta state decides the
						// character, and the sticky counters are only advanced or cleared.
						if (msg.getMetaState()>0)	{
							
							// Shift and alt presses only advance their counter: 0 to 1 for the
							// next character, 1 to 2 for locked, 2 back to 0.
							if (keyCode==KeyEvent.KEYCODE_SHIFT_LEFT || keyCode==KeyEvent.KEYCODE_SHIFT_RIGHT) {
								shiftKey++;
								if (shiftKey>2)
									{shiftKey=0;};
								return handled;
								}
							else if (keyCode==KeyEvent.KEYCODE_ALT_LEFT || keyCode==KeyEvent.KEYCODE_ALT_RIGHT){
								altKey++;
								if (altKey>2)
									{altKey=0;};
								return handled;
							}
							
							
							// Only characters from 1 to 127 are sent; others fall through to
							// handled = false.
							tempUniCode=keyCharacterMap.get(keyCode, msg.getMetaState());
							if ((tempUniCode>0) & (tempUniCode<128))
								{
								apple.setKeyPress( tempUniCode);
							
								// A one-shot modifier is used up by this character, while a locked
								// one (2) remains on.
								if (shiftKey==1)
									{ shiftKey=0;
									}
									
								if (altKey==1)
									{ altKey=0;
								}
									
								
								return handled;
							}	
						
							
						}
						
												
						else {
		
							// No real meta: alt takes priority over shift. E.g. shift pressed once
							// (shiftKey 1), then 'a' gives meta 1, so 65 ('A') is sent and
							// shiftKey returns to 0.
							meta=0;
							if (altKey>0) {
								meta=2;							}
							else if (shiftKey>0 || (keyCode>=KeyEvent.KEYCODE_A & keyCode<=KeyEvent.KEYCODE_Z & capsLock)) {
								meta=1;							}
							
							// KeyCharacterMap.get returns 0 when the key has no character with
							// this meta state, and that is then rejected below.
							tempUniCode=keyCharacterMap.get(keyCode, meta);
							
							if ((tempUniCode>0) & (tempUniCode<128))
							{
							apple.setKeyPress(tempUniCode);
							
							if (shiftKey==1)
								{ shiftKey=0;
							}
								
							if (altKey==1)
								{ altKey=0;
								}
							
							
							return handled;
				
							}
							
						}
						
						// Reached when no usable character was produced, so the key goes back to
						// the system.
						handled = false;
						
					}
				}
				else
					handled = false;
			}
	
	}
			return handled;
	
		}
		}
		
		/**
		 * Always returns false, so key-up events still reach the default handling.
		 */
		boolean doKeyUp(int keyCode, KeyEvent msg) {
			synchronized (mSurfaceHolder) {
			boolean handled = false;
			if (mMode == STATE_RUNNING) {
				// Only the dpad centre release clears button 0 at once; other mapped presses rely
				// on the timed releases in run.
				if  ((keyCode==KeyEvent.KEYCODE_DPAD_CENTER)){ 
					joy0Button = 0;
					jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
				}
			
			}
			return handled;
		}
		}
		
		/**
		 * Carries out one mapped action; it does nothing unless running, and values 200 and above
		 * that are not listed here are ignored.
		 */
		void buttonPress(int buttonNew) {
			synchronized (mSurfaceHolder) {
			if (mMode == STATE_RUNNING) {
			// Values from 200 up are joystick actions; anything lower goes to the emulator as a
			// key code, which needs apple to be set.
			if (buttonNew>199) {
			// full deflection, held
			if (buttonNew==200){
				joy1Pos = 0;
				// Held positions set the deadline to Long.MAX_VALUE, cancelling any re-centre left
				// by an earlier timed press on the same axis.
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			else if  (buttonNew==201){
				joy1Pos = 255;
				joy1CenterTime = Long.MAX_VALUE;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			else if (buttonNew==202){
				joy0Pos = 0;
				joy0CenterTime = Long.MAX_VALUE;
		
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			else if (buttonNew==203){
				joy0Pos= 255;
				joy0CenterTime = Long.MAX_VALUE;
			
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
	
			// buttons, released after 150 ms
			else if (buttonNew==204){
				// Button presses last 150 ms; the run loop clears them when b0CenterTime or
				// b1CenterTime passes.
				joy0Button = 128;
				b0CenterTime = System.currentTimeMillis() + 150;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
						}
			else if (buttonNew==205){ 
				joy1Button = 128;
				b1CenterTime = System.currentTimeMillis() + 150;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
						}
			
			else if (buttonNew==231){ 
				joy0Button = 128;
				b0CenterTime = System.currentTimeMillis() + 150;
				joy1Button = 128;
				b1CenterTime = System.currentTimeMillis() + 150;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
				}			
					
			else if (buttonNew==206){ // centre
				// Centres both axes at 128 and cancels their pending re-centres, but leaves the
				// buttons alone.
				joy0Pos = 128;
				joy1Pos = 128;
				joy0CenterTime = Long.MAX_VALUE;
				joy1CenterTime = Long.MAX_VALUE;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			// full deflection, re-centred after 500 ms
			else if (buttonNew==207){
				// Timed deflection: the run loop sets the axis back to 128 once the 500 ms
				// deadline passes.
				joy1Pos = 0;
				joy1CenterTime = System.currentTimeMillis() + 500;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==208){
				joy1Pos = 255;
				joy1CenterTime = System.currentTimeMillis() + 500;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}

			else if (buttonNew==209){
				joy0Pos = 0;
				joy0CenterTime = System.currentTimeMillis() + 500;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}

			else if (buttonNew==210){
				joy0Pos = 255;
				joy0CenterTime = System.currentTimeMillis() + 500;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			// half deflection, held
			else if (buttonNew==211){
				joy1Pos = 64;
				joy1CenterTime = Long.MAX_VALUE;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			else if (buttonNew==212){
				joy1Pos = 192;
				joy1CenterTime = Long.MAX_VALUE;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			else if (buttonNew==213){
				joy0Pos = 64;
				joy0CenterTime = Long.MAX_VALUE;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			else if (buttonNew==214){
				joy0Pos = 192;
				joy0CenterTime = Long.MAX_VALUE;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			// half deflection, re-centred after 500 ms
			else if (buttonNew==215){
				joy1Pos= 64;
				joy1CenterTime = System.currentTimeMillis() + 500;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}

			else if (buttonNew==216){
				joy1Pos = 192;
				joy1CenterTime = System.currentTimeMillis() + 500;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}

			else if (buttonNew==217){
				joy0Pos = 64;
				joy0CenterTime = System.currentTimeMillis() + 500;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==218){
				joy0Pos = 192;
				joy0CenterTime = System.currentTimeMillis() + 500;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			
			// move the joystick in steps of 25
			else if (buttonNew==219){
				// Step moves clamp at the ends: from 128, four presses of 219 give 103, 78, 53,
				// 28, then 3, then 0.
				joy1Pos -= 25;
				if (joy1Pos < 0)
					joy1Pos = 0;
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==220){
				joy1Pos+=25;
				if (joy1Pos>255)
					joy1Pos=255;
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==221){
				joy0Pos-=25;
				if (joy0Pos<0)
					joy0Pos=0;
				joy0CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if  (buttonNew==222){
				joy0Pos+=25;
				if (joy0Pos>255)
					joy0Pos=255;
				joy0CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			// same with steps of 12
			
			else if (buttonNew==223){
				joy1Pos -= 12;
				if (joy1Pos < 0)
					joy1Pos = 0;
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==224){
				joy1Pos+=12;
				if (joy1Pos>255)
					joy1Pos=255;
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==225){
				joy0Pos-=12;
				if (joy0Pos<0)
					joy0Pos=0;
				joy0CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if  (buttonNew==226){
				joy0Pos+=12;
				if (joy0Pos>255)
					joy0Pos=255;
				joy0CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			// same with steps of 6
			
			else if (buttonNew==227){
				joy1Pos -= 6;
				if (joy1Pos < 0)
					joy1Pos = 0;
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==228){
				joy1Pos+=6;
				if (joy1Pos>255)
					joy1Pos=255;
				joy1CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==229){
				joy0Pos-=6;
				if (joy0Pos<0)
					joy0Pos=0;
				joy0CenterTime = Long.MAX_VALUE;
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if  (buttonNew==230){
				joy0Pos+=6;
				if (joy0Pos>255)
					joy0Pos=255;
				joy0CenterTime = Long.MAX_VALUE;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			// full deflection, re-centred after 200 ms
			else if (buttonNew==232){
				// Same as 207 to 210 but re-centred after 200 ms, for the shorter taps of profile
				// 10.
				joy1Pos= 0;
				joy1CenterTime = System.currentTimeMillis() + 200;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}

			else if (buttonNew==233){
				joy1Pos = 255;
				joy1CenterTime = System.currentTimeMillis() + 200;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}

			else if (buttonNew==234){
				joy0Pos = 0;
				joy0CenterTime = System.currentTimeMillis() + 200;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			else if (buttonNew==235){
				joy0Pos = 255;
				joy0CenterTime = System.currentTimeMillis() + 200;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
			}
			
			// half deflection, re-centred after 200 ms
			else if (buttonNew==236){
				joy1Pos = 64;
				joy1CenterTime = System.currentTimeMillis() + 200;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			else if (buttonNew==237){
				joy1Pos = 192;
				joy1CenterTime = System.currentTimeMillis() + 200;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			else if (buttonNew==238){
				joy0Pos = 64;
				joy0CenterTime = System.currentTimeMillis() + 200;

				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			else if (buttonNew==239){
				joy0Pos = 192;
				joy0CenterTime = System.currentTimeMillis() + 200;
				
				jnijoystick(joy0Pos, joy1Pos, joy0Button, joy1Button);
	}

			} else
				apple.setKeyPress(buttonNew);
			}
			
			
			}
		}
		
		/**
		 * Scales the whole canvas instead of the bitmap, and save/restore keeps that scale from
		 * affecting later drawing on the same canvas.
		 */
		private void drawAppleScreen(Canvas c) {
		// this is where the Apple screen itself is drawn to the canvas
			
			c.save();
			// Vertical scale is double the horizontal: at scale 1.5 the 560x192 buffer covers
			// 840x576 pixels.
			c.scale(CandyAppleMain.appleCanvasScale, CandyAppleMain.appleCanvasScale*2);
			
			// Draws straight from the int array with a stride of 560, so no Bitmap object is
			// created per frame; hasAlpha false ignores the alpha bytes.
			c.drawBitmap(displayImageBuffer, 0, 560, 0, 0, 560, 192, false,	null);

			// Puts back the matrix saved before scaling.
			c.restore();
		}

		/**
		 * Called by run while holding mSurfaceHolder, so no input or control method changes
		 * emulator state mid-frame.
		 */
		private void doDraw(Canvas c) {
			drawAppleScreen(c);
		}

} // end of CAThread
} // end of CAView
