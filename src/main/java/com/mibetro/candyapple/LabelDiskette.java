/*
 * Lets the user browse the diskettes folder under the sdcard path prefix and pick one image file
 * to relabel. onCreateView sets up the host activity's toolbar, inflates a normal or large layout,
 * and opens the root folder. browseTo either refills the list for a directory or, for a file,
 * records fullPath, oldLabel and filename and shows the action button. fill rebuilds the shared
 * directoryEntries list that both adapters read, with directories first and an up entry above them
 * except at the root. Clicks and rows turn an entry back into a File by joining currentDirectory
 * with the entry text, so entries must stay names relative to that folder.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelDiskette extends ListFragment {
private enum DISPLAYMODE { ABSOLUTE, RELATIVE }; 
	
	protected String fullPath;
	protected String oldLabel;
	protected String filename;
	/**
	 * Fixed as RELATIVE, so fill always stores names relative to currentDirectory, which
	 * onListItemClick and both adapters rely on when they rebuild a File from an entry.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	private Typeface a2Typeface;
	private LinearLayout llLayout;
	private MainActivity mainActivity;
	/**
	 * Passed as the backing list to each adapter, so fill clears and refills this same list before
	 * attaching a new adapter, and list positions index straight into it.
	 */
	private List<String> directoryEntries = new ArrayList<String>();
	/**
	 * Holds directory names only while fill runs, before they are moved to the top of
	 * directoryEntries.
	 */
	private List<String> tempList = new ArrayList<String>();
	/**
	 * Upper bound for navigation: upOneLevel and the up entry stop here, so this path must match
	 * what browseToRoot passes for equals to succeed.
	 */
	private File rootDirectory = new File(CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes");
	/**
	 * Changed only by browseTo, and only when it is given a directory.
	 */
	private File currentDirectory = new File(CandyAppleMain.sdcardPathPrefix+"/candyapple/diskettes");
	
	TextView pathText;
	public static final String fragmentName = "LabelDiskette.Name";
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
	    ((MainActivity)getActivity()).setCurrentFragmentName(fragmentName);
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
		mainActivity.actionFrag = mainActivity.actionButtonlabeldiskette;
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, false);
		mainActivity.setToolbarNavigation(MainActivity.styleClose);
		mainActivity.setToolbarActionButtonText("LABEL");
		setHasOptionsMenu(true);
		
		if (CandyAppleMain.goBig){
			llLayout = (LinearLayout)inflater.inflate(R.layout.listview_layout_generic_fileselectlarge, container, false);
		}
		else{
			llLayout = (LinearLayout)inflater.inflate(R.layout.listview_layout_generic_fileselect, container, false);		
		}
		
		pathText = (TextView) llLayout.findViewById(R.id.pathText);
		pathText.setTypeface(a2Typeface);

		//Build and display the file list view
		browseToRoot();
		return llLayout;
	}

	/**
	 * This function browses to the root-directory of the file-chooser 
	 */
	public void browseToRoot() {
		browseTo(new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/diskettes"));
	}
	
	/**
	 * This function browses up one level according to the field: currentDirectory
	 */
	private void upOneLevel(){
		// At the root nothing happens, so the list cannot be taken above the diskettes folder.
		boolean hasParent = (currentDirectory.getParent() != null);
		boolean notRoot = !(currentDirectory.equals(rootDirectory));
		if(notRoot&hasParent)
		{
			browseTo(currentDirectory.getParentFile());
		}
	}
	
	private void browseTo(final File aDirectory){
		if (aDirectory.isDirectory())
		{
			currentDirectory = aDirectory;
			// The sdcard prefix is stripped for display; with a prefix of /sdcard, the folder
			// /sdcard/candyapple/diskettes/games shows as /candyapple/diskettes/games/.
			pathText.setText(currentDirectory.getPath().substring(CandyAppleMain.sdcardPathPrefix.length())+"/");
			// listFiles returns null for an unreadable directory, which is shown as empty.
			File[] files = aDirectory.listFiles();
			fill(files != null ? files : new File[0]);
		}
		else
		{
			// Showing the action button only after a file is picked keeps the action from running
			// with fullPath, oldLabel and filename still unset.
			mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);
			fullPath = aDirectory.getAbsolutePath();
			// The stored label is looked up by absolute path, the same key later screens get as
			// fullPath.
			oldLabel = DataBase.readFriendlyDisketteNameFromDB(aDirectory.getAbsolutePath());
			filename = aDirectory.getName();	
		}
	}
	
	/**
	 * This function populates the list view with the names of all files and sub-directories
	 */
	private void fill(File[] files) {
		directoryEntries.clear();
		tempList.clear();


		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	        
		switch(displayMode)
		{
			case ABSOLUTE: 
			for (File file: files){directoryEntries.add(file.getPath()); }
		    break;
		    
			case RELATIVE: // On relative mode, entries are shown relative to the current directory
			// Adding one to this length also drops the separator: in /x/diskettes (12 characters),
			// /x/diskettes/a.dsk becomes a.dsk.
			int currentPathStringLength = currentDirectory.getAbsolutePath().length();
			// Raised for any empty listing, whether at the root or in a subdirectory; the OK
			// button only closes the dialog.
			if (files.length == 0){
				new AlertDialog.Builder(mainActivity)
			    .setTitle("Diskettes Needed")
			    .setMessage("cAndy Apple cannot find any diskettes in\n/candyapple/diskettes.  You may find some on the internet and put them in\n/candyapple/diskettes .  Without diskette images, the emulator will be of limited use.")
			    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        }
			     })
			    .setIcon(R.drawable.diskette)
			     .show();
				}
			for(File file: files) { if(!file.isDirectory()){ directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength + 1)); } }
			for(File file: files) { if(file.isDirectory()) { tempList.add(file.getAbsolutePath().substring(currentPathStringLength + 1)); } }
		    // Only files are sorted, case-insensitively. Directories keep the order listFiles gave
		    // them, because the loop below inserts them at index 0 from last to first: [d1, d2]
		    // becomes d1, d2 followed by the files.
		    Collections.sort(directoryEntries,String.CASE_INSENSITIVE_ORDER);
		}
	    
		
		// Directories go to the top of the list
		for(int j = tempList.size()-1; j>-1;--j)
		{
			String m = tempList.get(j);
			directoryEntries.add(0, m);
		}
		
		//If the current directory is a sub directory, add an indicator to traverse up the directory.
		//Only added when the root is not reached.
		boolean hasParent = (currentDirectory.getParent() != null);
		boolean notRoot = !(currentDirectory.equals(rootDirectory));
		if (hasParent&notRoot) 
		{
			// Inserted last at index 0 so it lands above the directories; onListItemClick and both
			// adapters compare against this exact text.
			directoryEntries.add(0, "Move up one directory");
		}
			
		// The adapter choice follows the same goBig flag as the layout choice in onCreateView.
		if (CandyAppleMain.goBig){
			SuperMegaAdapterLarge superMegaAdapterLarge = new SuperMegaAdapterLarge(mainActivity);
			setListAdapter(superMegaAdapterLarge);
			}else{
			SuperMegaAdapter superMegaAdapter = new SuperMegaAdapter(mainActivity);
			setListAdapter(superMegaAdapter);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Positions match directoryEntries because the adapter wraps that same list.
		String tempEntry, selectedFileString = directoryEntries.get(position);
		
		if(selectedFileString.equals(".")) {
			
			// Stays at the current directory
				
			browseTo(currentDirectory);
		}
		else if (selectedFileString.equals("Move up one directory"))
		{
			upOneLevel();
		}
		else {
			// We have selected a file or directory and now need to build the
			// appropriate absolute path for this
			File clickedFile = null;
			
			tempEntry = directoryEntries.get(position);
			// A directory here makes browseTo descend and refill the list; a file makes it record
			// the selection and leave the list unchanged.
			clickedFile = new File(currentDirectory.getAbsolutePath() + "/" + tempEntry);
			
			if(clickedFile != null) {
				browseTo(clickedFile);
			}
		}
	}
	
	class SuperMegaAdapterLarge extends ArrayAdapter<String> {
		Activity context;
		SuperMegaAdapterLarge(Activity context) 
		{
			super(context, R.layout.applefontrowlarge, directoryEntries);
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			View row;
			
			// Each row checks the disk to pick its layout, so directories and the up entry get the
			// directory row style. convertView is not reused; a new row is inflated on every call.
			File tempFile = new File(currentDirectory.getAbsolutePath() + "/" + directoryEntries.get(position));
			boolean directory = tempFile.isDirectory();
			
			if(directoryEntries.get(position).equals(("Move up one directory")) |directory) {
				row = inflater.inflate(R.layout.appledirectoryfontrowlarge, parent, false);	
			}
			else{

				row = inflater.inflate(R.layout.applefontrowlarge, parent, false);	
			}
	
			TextView label = (TextView) row.findViewById(R.id.row_string);
			label.setText(directoryEntries.get(position));
			label.setTypeface(a2Typeface);
			// The ARGB color is a slightly translucent white.
			label.setTextColor(0xeeffffff);
			return(row);
		}
	}
	
	/**
	 * File List Adapter
	 */
	class SuperMegaAdapter extends ArrayAdapter<String> {
		Activity context;
		SuperMegaAdapter(Activity context) 
		{
			super(context, R.layout.applefontrow, directoryEntries);
			this.context = context;
		}
		
		/**
		 * Same row logic as the large adapter, but it uses the regular row layouts.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			View row;
			
			File tempFile = new File(currentDirectory.getAbsolutePath() + "/" + directoryEntries.get(position));
			boolean directory = tempFile.isDirectory();
			
			if(directoryEntries.get(position).equals(("Move up one directory")) |directory) {
				row = inflater.inflate(R.layout.appledirectoryfontrow, parent, false);	
			}
			else{

				row = inflater.inflate(R.layout.applefontrow, parent, false);	
			}
	
			TextView label = (TextView) row.findViewById(R.id.row_string);
			label.setText(directoryEntries.get(position));
			label.setTypeface(a2Typeface);
			label.setTextColor(0xeeffffff);
			return(row);
		}
	}
}
