/*
 * Lets the user browse saved state files under candyapple/savedstate on external storage and pick
 * one to load. onCreateView sets up the host's toolbar with a LOAD button that stays hidden,
 * inflates a large or normal layout, then lists the root folder. browseTo either rebuilds the list
 * for a directory or, for anything else, stores the chosen path in fullPath and shows the LOAD
 * button. fill rebuilds directoryEntries, which both adapters display and which onListItemClick
 * reads by position. Its order is an optional "Move up one directory" row, then folders, then
 * files sorted case-insensitively.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StateLoad extends ListFragment {

    /**
     * Passed to the host in onAttach so it can tell which fragment is on screen.
     */
    public static final String fragmentName = "SelectState.Name";

    private enum DISPLAYMODE {ABSOLUTE, RELATIVE; }

    /**
     * RELATIVE entries hold names relative to currentDirectory, so onListItemClick and the
     * adapters rebuild full paths by joining the entry to currentDirectory.
     */
    private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
    private LinearLayout llLayout;
    protected String fullPath;

    TextView pathText;
    CheckBox deleteCheckbox;

    private MainActivity mainActivity;
    /**
     * Backs both adapters, and a list position indexes straight into it, so its order must match
     * what is on screen.
     */
    private final List<String> directoryEntries = new ArrayList<String>();
    /**
     * Scratch list that holds folder names during fill before they are moved to the front of
     * directoryEntries.
     */
    private final List<String> tempList = new ArrayList<String>();
    /**
     * Upper limit for navigation: upOneLevel and fill compare against it, so the user cannot go
     * above the savedstate folder.
     */
    private final File rootDirectory = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate");
    /**
     * Starts at the root and changes only when browseTo is given a directory, so it always names
     * the folder being listed.
     */
    private File currentDirectory = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate");
    private Typeface a2Typeface;

    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the options-menu button hidden each time the menu is prepared.
        mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");

        mainActivity = (MainActivity) super.getActivity();
        mainActivity.actionFrag = mainActivity.actionButtonloadstate;
        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
        mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
        // The action button stays hidden until browseTo receives a non-directory path.
        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, false);
        mainActivity.setToolbarNavigation(MainActivity.styleClose);
        mainActivity.setToolbarActionButtonText("LOAD");

        // Needed so the system calls onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        if (CandyAppleMain.goBig)
            llLayout = (LinearLayout) inflater.inflate(R.layout.stateloadlarge, container, false);
        else
            llLayout = (LinearLayout) inflater.inflate(R.layout.stateload, container, false);

        pathText = (TextView) llLayout.findViewById(R.id.pathText);
        pathText.setTypeface(a2Typeface);
        deleteCheckbox = (CheckBox) llLayout.findViewById(R.id.deletecheckbox);
        deleteCheckbox.setTypeface(a2Typeface);

        // Must run after pathText is assigned, because browseTo writes the current path into it.
        browseToRoot();

        return llLayout;
    }

    public void browseToRoot() {
        browseTo(new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate"));
    }

    /**
     * Will move up one directory.
     */
    private void upOneLevel(){
        // The non-short-circuit & evaluates both tests. Moving up happens only when a parent
        // exists and this is not the root, so at savedstate itself the call does nothing.
        if(this.currentDirectory.getParent() != null & this.currentDirectory.equals(this.rootDirectory) == false )
            this.browseTo(this.currentDirectory.getParentFile());
    }

    /**
     * Will try to access passed in directory.
     * @param aDirectory
     */
    private void browseTo(final File aDirectory){

        // isDirectory is also false for a path that does not exist, so such a path is treated as a
        // file selection.
        if (aDirectory.isDirectory()){
            this.currentDirectory = aDirectory;
            // Strips the storage prefix and adds a slash: a prefix P followed by
            // /candyapple/savedstate displays as /candyapple/savedstate/.
            this.pathText.setText(this.currentDirectory.getPath().substring(CandyAppleMain.sdcardPathPrefix.length()) + "/");
            // listFiles returns null for an unreadable directory, which is shown as empty.
            File[] files = aDirectory.listFiles();
            fill(files != null ? files : new File[0]);
        }
        else {
            // Records the selection and reveals the action button so the user can load it.
            this.fullPath = aDirectory.getAbsolutePath();
            mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);
        }
    }

    /**
     * Will list all files and folders in the current directory.
     * @param files
     */
    private void fill(final File[] files) {

        // Both lists are rebuilt from scratch on every browse, so old entries must not survive.
        this.directoryEntries.clear();
        this.tempList.clear();

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        switch(this.displayMode){
            case ABSOLUTE:
                for (File file : files) {
                    this.directoryEntries.add(file.getPath());
                }
                break;
            case RELATIVE:
                // Used to cut the parent path and its separator. For current "/a/b" (length 4),
                // child "/a/b/x.state" gives substring(5), which is "x.state".
                final int currentPathStringLength = this.currentDirectory.getAbsolutePath().length();

                // Fires when the folder holds nothing at all, folders included. The list is still
                // built afterwards, so an up row can still appear below the root.
                if (files.length == 0) // if no state files then do an alert
                {
                    new AlertDialog.Builder(mainActivity)
                            .setTitle("No State Files")
                            .setMessage("cAndy Apple can not find any state files in\n/candyapple/savedstate.  ")
                            .setNeutralButton("OK", new AlertDialog.OnClickListener() {
                                // OK only dismisses the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) { // OK button
                                }
                            })
                            .setIcon(R.drawable.texas100)
                            .show();
                }

                // First pass collects files. Folders are gathered separately below so they can be
                // placed ahead of files.
                for (File file : files) {
                    if (file.isDirectory() == false) {  // if directory then skip
                        this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength + 1));
                    }
                }

                for (File file : files) {
                    if (file.isDirectory() == true) { // if not file then skip
                        this.tempList.add(file.getAbsolutePath().substring(currentPathStringLength + 1));
                    }
                }
                // Only files are sorted. Folders keep the order listFiles returned, which File
                // does not guarantee.
                Collections.sort(this.directoryEntries, String.CASE_INSENSITIVE_ORDER);
                break;
        }

        // adding directories to the MAIN listview by walking backwards, files will start after directories within the list
        for (int idx1 = this.tempList.size() - 1; idx1 > -1; idx1--) {
            this.directoryEntries.add(0, this.tempList.get(idx1));
        }

        // Same test as upOneLevel. The up row always sits at position 0 when present.
        if(this.currentDirectory.getParent() != null & this.currentDirectory.equals(this.rootDirectory) == false){
            this.directoryEntries.add(0, "Move up one directory");
        }

        // A new adapter is set over the same shared list on every fill, and goBig picks the row
        // size as in onCreateView.
        if (CandyAppleMain.goBig)
            setListAdapter(new SuperMegaAdapterLarge(mainActivity));
        else
            setListAdapter(new SuperMegaAdapter(mainActivity));
    }

    /**
     * handle user clicking on listview item
     * @param l
     * @param v
     * @param position
     * @param id
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Positions map one-to-one onto directoryEntries because the adapters display the list
        // unchanged.
        String selectedFileString = this.directoryEntries.get(position);
        if (selectedFileString.equals(".")) {
            // Refresh
            this.browseTo(this.currentDirectory);
        } else if(selectedFileString.equals("Move up one directory")){
            this.upOneLevel();
        } else {
            String tempEntry  = this.directoryEntries.get(position);

            // Entries are relative names, so the full path is rebuilt. browseTo then descends into
            // a folder or selects a file.
            File sel = new File(this.currentDirectory.getAbsolutePath() + "/" + tempEntry);
            if (sel != null) this.browseTo(sel);
        }
    }

    /**
     * Shows the up row and real folders with the directory row layout and all other entries with
     * the file layout, in the large size. A new row is inflated on each call.
     */
    class SuperMegaAdapterLarge extends ArrayAdapter<String> {
        Activity context;

        SuperMegaAdapterLarge(Activity context) {
            super(context, R.layout.applefontrowlarge, directoryEntries);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View row;

            // Rebuilt from the relative entry so the disk can be asked whether it is a folder.
            File tempFile = new File(currentDirectory.getAbsolutePath() + "/" + directoryEntries.get(position));
            boolean isDirectory =  tempFile.isDirectory();

            // The up row is checked by text because its joined path does not exist on disk.
            if (directoryEntries.get(position).equals("Move up one directory")
                    | isDirectory) {
                row = inflater.inflate(R.layout.appledirectoryfontrowlarge, parent, false);
            } else {
                row = inflater.inflate(R.layout.applefontrowlarge, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.row_string);
            label.setText(directoryEntries.get(position));
            label.setTypeface(a2Typeface);
            // ARGB value: alpha 0xEE over white, so nearly opaque white text.
            label.setTextColor(0xEEFFFFFF);

            return row;
        }
    }

    /**
     * Same logic as SuperMegaAdapterLarge but with the normal-size row layouts.
     */
    class SuperMegaAdapter extends ArrayAdapter<String> {
        Activity context;

        SuperMegaAdapter(Activity context) {
            super(context, R.layout.applefontrow, directoryEntries);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View row;

            File tempFile = new File(currentDirectory.getAbsolutePath() + "/" + directoryEntries.get(position));
            boolean isDirectory =  tempFile.isDirectory();

            if (directoryEntries.get(position).equals("Move up one directory")
                    | isDirectory) {
                row = inflater.inflate(R.layout.appledirectoryfontrow, parent, false);
            } else {
                row = inflater.inflate(R.layout.applefontrow, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.row_string);
            label.setText(directoryEntries.get(position));
            label.setTypeface(a2Typeface);
            label.setTextColor(0xEEFFFFFF);

            return row;
        } // public View getView(int position, View convertView, ViewGroup parent)

    } // class SuperMegaAdapter extends ArrayAdapter<String>

}
