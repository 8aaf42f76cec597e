/*
 * A fragment that lets the user browse diskette image files under the candyapple/diskettes folder
 * of the storage prefix, pick drive 1 or 2, and select one file. onCreateView sets up the toolbar
 * and views, then opens the root folder. browseTo either lists a folder through fill or records a
 * chosen file. fill rebuilds directoryEntries, the list that both adapters and onListItemClick
 * index by position. activityOCD builds the dialogs that offer read-only or read/write loading and
 * offer to turn off auto-reboot for multi-disk titles.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InsertDiskette extends ListFragment{

	/**
	 * Both activity references are filled in onCreateView, so methods that use them only work
	 * after the view has been created.
	 */
	private FragmentActivity faActivity;
	private MainActivity mainActivity;
	private Typeface a2Typeface;
	public static final String fragmentName = "InsertDiskette.Name";
	
	private LinearLayout llLayout;
	TextView pathText;
	RadioGroup driveRadioGroup,readwriteRadioGroup;
	RadioButton drive1RadioButton,drive2RadioButton,readonlyRadioButton,readwriteRadioButton;
	/**
	 * displayMode is final and RELATIVE, so fill always lists names relative to currentDirectory.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE; 
	/**
	 * directoryEntries is handed straight to the adapters as their backing list, so position i in
	 * the ListView is element i here; fill clears and rebuilds it before installing a new adapter.
	 */
	private final List<String> directoryEntries = new ArrayList<String>(); 
	/**
	 * tempList holds only the folder names found by fill until they are moved to the front of
	 * directoryEntries.
	 */
	private final List<String> tempList = new ArrayList<String>();
	/**
	 * Navigation never goes above rootDirectory; currentDirectory starts equal to it and changes
	 * only in browseTo.
	 */
	private final File rootDirectory = new File(CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes"); 
	private File currentDirectory =  new File(CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes");
	Context tempContext;
	/**
	 * tempFile and tempContext are set by browseTo when a non-directory is chosen, and are read
	 * later by the dialog buttons in activityOCD.
	 */
	File tempFile;
	boolean tempDisabled = false;
	boolean tempProceed = false;
	/**
	 * Set to 1 or 2 by the drive radio listener; any checked id other than drive1 counts as drive
	 * 2.
	 */
	int driveChoice = 1;
	/**
	 * Dialog ids accepted by activityOCD, and also passed to the activity's showDialog from the
	 * button handlers; an unknown id yields a null dialog.
	 */
	static final int DIALOG_READ_ONLY = 0;
	static final int DIALOG_DISABLE = 1;
	static final int DIALOG_REENABLE_INFO = 2;

	protected String fullPath;
	
	@Override
	public void onAttach(Activity activity) {
	    // The cast needs the hosting activity to be a MainActivity; the fragment name tells it
	    // which screen is showing.
	    super.onAttach(activity);
	    ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName); 
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		// Runs each time the menu is prepared, so the options-menu button stays hidden while this
		// screen is up, even after the menu is invalidated.
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)  
	{           
			
		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");
		
		faActivity = (FragmentActivity)   super.getActivity();
		mainActivity = (MainActivity) super.getActivity();
		// The toolbar is set for this screen here, with the action button hidden; browseTo shows
		// it again once a diskette file is chosen, and its text reads INSERT.
		mainActivity.actionFrag=mainActivity.actionButtoninsertdiskette;
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, false);
		mainActivity.setToolbarNavigation(MainActivity.styleClose);
		
		mainActivity.setToolbarActionButtonText("INSERT");
		
		 
		 setHasOptionsMenu(true);
		
		// goBig picks the large layout here, and fill uses the same flag to pick the matching
		// large row adapter.
		if (CandyAppleMain.goBig){
		llLayout = (LinearLayout) inflater.inflate(R.layout.insertdiskettelarge,
                container, false);
		}else{
			llLayout = (LinearLayout) inflater.inflate(R.layout.insertdiskette,
	                container, false);
		}
		
				
		pathText = (TextView) llLayout.findViewById(R.id.pathText);
		pathText.setTypeface(a2Typeface);

		driveRadioGroup = (RadioGroup) llLayout.findViewById(R.id.radiogroup1);
		drive1RadioButton = (RadioButton) llLayout.findViewById(R.id.drive1);
		drive1RadioButton.setTypeface(a2Typeface);
		drive2RadioButton = (RadioButton) llLayout.findViewById(R.id.drive2);
		drive2RadioButton.setTypeface(a2Typeface);
		
		readwriteRadioGroup = (RadioGroup) llLayout.findViewById(R.id.radiogroup2);
		readonlyRadioButton = (RadioButton) llLayout.findViewById(R.id.readonly);
		readonlyRadioButton.setTypeface(a2Typeface);
		readwriteRadioButton = (RadioButton) llLayout.findViewById(R.id.readwrite);
		readwriteRadioButton.setTypeface(a2Typeface);
		
		
		// Only the drive group gets a listener; the read-only and read/write buttons are looked up
		// and styled but their choice is not read in this class.
		RadioGroup.OnCheckedChangeListener driveRadioListener =  new RadioGroup.OnCheckedChangeListener() {

		     public void onCheckedChanged(RadioGroup group, int checkedId) {
		         if (checkedId==R.id.drive1){
		        	driveChoice=1;
		         }else{
		        	 driveChoice=2;
		         }
		     }
		    };
		
		    driveRadioGroup.setOnCheckedChangeListener(driveRadioListener);
		
		
		
		// Must come after pathText and mainActivity are set, because browseTo writes the path
		// label and may touch the toolbar.
		browseToRoot(); 
		return llLayout;

	}  
	
	
	public void browseToRoot() 
	{ 
		browseTo(new File(CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes")); 
	} 

	private void upOneLevel()
	{ 
	// Moving up stops at rootDirectory, so the user can't browse outside the diskettes folder.
	if (currentDirectory.getParent()!= null & !currentDirectory.equals(rootDirectory)) {
		this.browseTo(currentDirectory.getParentFile()); 
	}
	} 
	/**
	 * Returns true only while auto-reboot (CAView.powerCycleDiskette) is on and the lowercased
	 * path contains one of the names. For example, ".../Ultima IV.dsk" becomes "ultima iv.dsk",
	 * which contains "ultima". The loop stops after testing "vexalon", the last element, so that
	 * entry must stay last or the index runs past the array.
	 */
	protected boolean checkMultiDisk(String diskette) {
		if (CAView.powerCycleDiskette) {
			boolean found = true;
			String[] multiNames = { "ultima", "wizardry", "mindshadow",
					"oregon trail", "ot(", "tracersan", 
					"magiccandle", "maniacmansion", "maskofthesun","masquerade",
					"macarthur", "mainbattletank", "murderparty", "mcspinball", "mechbrigade", "mickeysspace", "might&magic",
					"millionaire", "mindprober", "mindpursuit", "mindwheel", "moebius", "sfork", "robotandhisfactory","murderonthemississippi",
					"abyssal", "adventureconst", "airraidpearl", "wonderland", "aliens(", "alpineencounter", "alterego",
					"alternatereality", "amazon", "forevervoyaging", "amnesia", "waratsea", "artofwar", "arcademachine",
					"alterego", "autoduel", "baddudes", "bard'stale", "batman", "battlechess", "antietam",
					"battlesofnapoleon", "battletech", "belowtheroot", "beyondzork", "blackpoole", "bomballey", "borrowedtime",
					"ardennes", "bronzedragon", "bubblebobble", "buckaroobonzai", "bureaucracy", "captaingoodnight", "conan", "eternaldagger",
					"free315", "goldrush", "poolofradiance", "princesofamber", "shadowkeep","warinrussia",
					"warinthesouthpacific", "warofthelance", "whoframed", "warriorsofras", "wasteland", "whereintheworld", "willybyte",
					"winderness", "windwalker", "wingsoffury", "winniethepooh", "wintergames", "wipeout", "wizardofoz",
					"wizard'scrown", "worldclassleaderboard", "worldgames","greatestfootball","denethenor","decisivebattles", "vexalon" };
			boolean endOfList = false; // boolean var to exit while,
			int tempIndex = 0; // index of multiNames
			String tempLower = diskette.toLowerCase();
			while (!endOfList) {
				if (tempLower.contains(multiNames[tempIndex])) {
					return found;
				}
				if (multiNames[tempIndex].equals("vexalon")) {
					endOfList = true;
				}
				tempIndex++;
			}
		}
		return false;
	}
	
	protected Dialog activityOCD(int id){
		
		// The listeners keep this local copy of faActivity so they can open follow-up dialogs
		// through the activity.
		final FragmentActivity mainActivity = faActivity;
		Dialog dialog;
		switch(id) {
		
		case DIALOG_READ_ONLY: 
		AlertDialog.Builder builder1 = new AlertDialog.Builder(super.getActivity());
			builder1.setTitle("Select Diskette")
			.setMessage("Do you want to load this diskette?\n\n  "+tempFile.getName())
		       .setPositiveButton("Read Only", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Both the Read Only and Read/Write handlers only run the multi-disk check
		        	   // on the chosen file's full path. When it matches, they ask the activity to
		        	   // show the disable-reboot dialog.
		        	   if (checkMultiDisk(tempFile.getAbsolutePath())){
		        		   mainActivity.showDialog(DIALOG_DISABLE); // ask to disable reboot
		        		   
		        	   }
		           }
		       }).setNeutralButton("Read/Write", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (checkMultiDisk(tempFile.getAbsolutePath())){
		        		   mainActivity.showDialog(DIALOG_DISABLE); // ask to disable reboot
		        		  
		        	   }
		        	  
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       }).setIcon(R.drawable.diskette);
		       dialog=builder1.create();
		       break;
		case DIALOG_DISABLE:
			 AlertDialog.Builder builder2 = new AlertDialog.Builder(super.getActivity());
			 builder2.setTitle("Disable Auto-Reboot?")
			 .setMessage("This diskette looks like part of a multidisk program.  The option to reboot the Apple after every diskette insertion is currently enabled.  You should probably disable it for now.")
		       .setPositiveButton("Disable\n", new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int id) {
		        	   // The flag is cleared in memory and saved through Prefs, so later calls to
		        	   // checkMultiDisk return false and this prompt no longer appears. The info
		        	   // dialog then explains how to turn it back on.
		        	   CAView.powerCycleDiskette=false;
		        	   Prefs.savePrefPowerCycleDiskette(tempContext, false); // save it
		        	   mainActivity.showDialog(DIALOG_REENABLE_INFO);  // info on how to re-enable
		        	   
		           }
		       }).setNegativeButton("Leave It\nEnabled",new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int id) {
		        	   	
		           }
		       }).setIcon(R.drawable.boot);
		       dialog=builder2.create();
			  break;
		case DIALOG_REENABLE_INFO:
			 AlertDialog.Builder builder3 = new AlertDialog.Builder(super.getActivity());
			 builder3.setTitle("Auto-Reboot Disabled")
			 .setMessage("The Apple will no longer automatically boot when you insert a diskette.  You'll have to manually power up the Apple, when required, using 'Menu, Power On'.  You can change this setting using 'Menu, Configure, Options'.")
		       .setPositiveButton("OK", new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		           }
		       }).setIcon(R.drawable.boot);
		       dialog=builder3.create();
			  break;
		default:
		  dialog = null;
		}
		return dialog;
	}
	

	
	/**
	 * A directory is listed and becomes current. Anything else counts as a chosen diskette: it is
	 * stored in tempFile and the toolbar action button is shown. No dialog is opened here.
	 */
	private void browseTo(final File aDirectory)
	{ 
	if (aDirectory.isDirectory()) { 
		currentDirectory = aDirectory; 
		
		// The storage prefix is cut off and a slash added. With the prefix "/sdcard", the path
		// "/sdcard/candyapple/diskettes" shows as "/candyapple/diskettes/".
		pathText.setText(currentDirectory.getPath().substring(CandyAppleMain.sdcardPathPrefix.length())+"/");
		// listFiles returns null for an unreadable directory, which is shown as empty.
		File[] files = aDirectory.listFiles();
		fill(files != null ? files : new File[0]);
	
		} else { 
			// The file is only remembered here; whatever the action button does later reads
			// tempFile.
			tempFile = aDirectory;
			tempContext = super.getActivity();
			mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);

	
		} 
	}
	private void fill(File[] files) 
	{
		directoryEntries.clear();
		tempList.clear();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		
		switch(this.displayMode) 
		{ 
			case ABSOLUTE: 
			for (File file : files) 
			{ 
				this.directoryEntries.add(file.getPath()); 
			} 
			break; 
			case RELATIVE: 
			// The name starts one character past the folder path, skipping the separator. With the
			// folder "/sdcard/candyapple/diskettes" (28 characters),
			// "/sdcard/candyapple/diskettes/game.dsk" becomes "game.dsk".
			int currentPathStringLength = this.currentDirectory.getAbsolutePath().length();
			
			// The help dialog appears only when the root folder is empty. That includes an
			// unreadable root, because browseTo passes an empty array in that case.
			if (files.length==0 && currentDirectory.getAbsolutePath().toString().equals(CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes")){
				AlertDialog.Builder builder = new AlertDialog.Builder(
						super.getActivity());
				builder.setTitle("Diskettes Needed")
						.setMessage(
								"cAndy Apple cannot find any diskettes in\n/candyapple/diskettes.  You may find some on the internet and put them in\n/candyapple/diskettes .  Without diskette images, the emulator will be of limited use.")
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).setIcon(R.drawable.diskette).show();
				
			}
			
			for (File file : files) 
			{
				// diskettes already in a drive get a marker suffix so they are shown dimmed and can't be picked
				if (!file.isDirectory()) {
					// A file is compared against both drive slots by absolute path, so a diskette
					// in either drive gets the seven-character marker.
					if (file.getAbsolutePath().equals(CAView.disketteFullPath[0]) || file.getAbsolutePath().equals(CAView.disketteFullPath[1])) {
						 this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength+1)+"VeXaLoN");  
					}else{
						 this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength+1));  
					}
				}
			}
			
			for (File file : files) 
			{
				if (file.isDirectory()) {
					this.tempList.add(file.getAbsolutePath().substring(currentPathStringLength+1));
				}
			}
			// Only file names are sorted, ignoring case; folders are added afterwards and keep the
			// order listFiles gave.
			Collections.sort(this.directoryEntries, String.CASE_INSENSITIVE_ORDER);
			break;
			} //endofswitch
		
		// directories go first, in listing order
		for (int i = tempList.size() - 1; i > -1; i--) {
			// Going backwards and inserting each at index 0 keeps the folders' order. With
			// tempList [A, B] and files [x], the list becomes [B, x] and then [A, B, x].
			directoryEntries.add(0, tempList.get(i));
		}
		
		if (currentDirectory.getParent()!= null & !currentDirectory.equals(rootDirectory)) { 
			// The up entry is inserted last so it sits at the top. Its exact text is also matched
			// in onListItemClick and in both adapters, so all four places must agree.
			this.directoryEntries.add(0,"Move up one directory");
		}
		if (CandyAppleMain.goBig){
			this.setListAdapter(new SuperMegaAdapterLarge(super.getActivity()));
		}else{
			this.setListAdapter(new SuperMegaAdapter(super.getActivity()));
		}
		
	}
	
	@Override 
	public void onListItemClick(ListView l, View v, int position, long id) 
	{ 
	// The position maps straight into directoryEntries because that list backs the current
	// adapter.
	String selectedFileString = this.directoryEntries.get(position);
	
	if (selectedFileString.equals("."))
	 	{ 
		
			// Refresh 
			this.browseTo(this.currentDirectory); 
	} else if(selectedFileString.equals("Move up one directory"))
	{ 
		this.upOneLevel(); 
	} else{
		
		String tempEntry = this.directoryEntries.get(position);
		// Entries with the in-drive marker are ignored, so a diskette that is already loaded can't
		// be picked again. Other entries are turned back into a full path under currentDirectory.
		if (!tempEntry.endsWith("VeXaLoN")){
		File clickedFile = new File(this.currentDirectory.getAbsolutePath() 
			+ "/" + tempEntry);
		if(clickedFile != null)
		{
			this.browseTo(clickedFile);
		}
		}
	} 
	} // end list item click

	/**
	 * Builds one row per entry and always inflates a fresh row; convertView is not reused. The row
	 * layout and colour depend on whether the entry is a folder, the up entry, or a file.
	 */
	class SuperMegaAdapterLarge extends ArrayAdapter<String> {
		Activity context;

		SuperMegaAdapterLarge(Activity context) {
			super(context, R.layout.applefontrowlarge, directoryEntries);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = null;
			// Rebuilding the path tells folders from files. A marked entry keeps its suffix here,
			// so it never resolves to a folder and gets the file row.
			File tempFile = new File(currentDirectory.getAbsolutePath() + "/" + directoryEntries.get(position));
			if (tempFile.isDirectory() || directoryEntries.get(position).equals("Move up one directory")){
				row = inflater.inflate(R.layout.appledirectoryfontrowlarge, parent, false);
			}else{
			row = inflater.inflate(R.layout.applefontrowlarge, parent, false);	
			}
			
		
			TextView label = (TextView) row.findViewById(R.id.row_string);
			String tempEntry = directoryEntries.get(position);
			if (tempEntry.endsWith("VeXaLoN")){
				// The seven removed characters are the length of the "VeXaLoN" marker. The label
				// is drawn with alpha 0x80, about half transparent, to show the diskette is in
				// use.
				label.setText(tempEntry.substring(0, tempEntry.length()-7));
				label.setTextColor(0x80ffffff);
				label.setTypeface(a2Typeface);
			}else
			if (tempFile.isDirectory() || directoryEntries.get(position).equals("Move up one directory")){
				label.setText(directoryEntries.get(position));
				label.setTypeface(a2Typeface);
				// Folders and the up entry use the opaque colour 0xffffbf00; plain files use
				// 0xeeffffff.
				label.setTextColor(0xffffbf00);
			}else{
				label.setText(directoryEntries.get(position));
				label.setTypeface(a2Typeface);
				label.setTextColor(0xeeffffff);
			}
			return (row);
		}
	}
	
	
	/**
	 * Same row logic as SuperMegaAdapterLarge, but with the normal-size row layouts. A change to
	 * one adapter usually needs the same change in the other.
	 */
	class SuperMegaAdapter extends ArrayAdapter<String> {
		Activity context;

		SuperMegaAdapter(Activity context) {
			super(context, R.layout.applefontrow, directoryEntries);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = null;
			File tempFile = new File(currentDirectory.getAbsolutePath() + "/" + directoryEntries.get(position));
			if (tempFile.isDirectory() || directoryEntries.get(position).equals("Move up one directory")){
				row = inflater.inflate(R.layout.appledirectoryfontrow, parent, false);
			}else{
			row = inflater.inflate(R.layout.applefontrow, parent, false);	
			}
			
		
			TextView label = (TextView) row.findViewById(R.id.row_string);
			String tempEntry = directoryEntries.get(position);
			if (tempEntry.endsWith("VeXaLoN")){
				label.setText(tempEntry.substring(0, tempEntry.length()-7));
				label.setTextColor(0x80ffffff);
				label.setTypeface(a2Typeface);
			}else
			if (tempFile.isDirectory() || directoryEntries.get(position).equals("Move up one directory")){
				label.setText(directoryEntries.get(position));
				label.setTypeface(a2Typeface);
				label.setTextColor(0xffffbf00);
			}else{
				label.setText(directoryEntries.get(position));
				label.setTypeface(a2Typeface);
				label.setTextColor(0xeeffffff);
			}
			return (row);
		}
	}
	
	
	
/**
 * Selects how fill writes entries: full paths (ABSOLUTE) or names relative to the current folder
 * (RELATIVE).
 */
private enum DISPLAYMODE{ 
	ABSOLUTE, RELATIVE; 
} 

}
