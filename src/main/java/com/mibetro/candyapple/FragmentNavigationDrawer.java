/*
 * A DrawerLayout that owns the drawer's item list, its CustomDrawerAdapter and its
 * ActionBarDrawerToggle. setupDrawerConfiguration must run first, because it creates the list that
 * the add methods append to. Rows then appear in the order they were added, and a row's position
 * is its list index. A click goes through FragmentDrawerItemListener to selectDrawerItem, which
 * builds the row's fragment and shows it in the container. Opening the drawer reacts to the
 * emulator fragment tagged "camain.tag". The host is cast both to ActionBarActivity and to
 * MainActivity.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class FragmentNavigationDrawer extends DrawerLayout {

    protected ActionBarDrawerToggle drawerToggle;
    protected CustomDrawerAdapter drawerAdapter;
    private ArrayList<FragmentNavItem> drawerNavItems;
    private Toolbar toolbar;
    /**
     * Id of the view that receives fragments; getContainer returns it.
     */
    private int drawerContainerRes;
    private ListView lvDrawer;
    private Typeface a2Typeface;

    public int getContainer () {

        return drawerContainerRes;

    }

    // Constructor takes context and attributes
    public FragmentNavigationDrawer(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

    }

    // Constructor takes context and attributes
    public FragmentNavigationDrawer(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    // Constructor takes context
    public FragmentNavigationDrawer(Context context) {

        super(context);

    }

    // Important to note, this code should be run in the onCreate of the parent Activity
    public void setupDrawerConfiguration(ListView drawerListView, Toolbar drawerToolbar, int drawerItemRes, int drawerContainerRes) {

        // The Apple II font is loaded from the assets and shared with every row through the
        // adapter.
        a2Typeface = Typeface.createFromAsset (getActivity().getAssets(), "fonts/a2e.ttf");
        this.drawerNavItems = new ArrayList<FragmentNavItem>();
        // The adapter wraps this same list, so items the add methods append later are the ones it
        // renders.
        this.drawerAdapter = new CustomDrawerAdapter(getActivity(), drawerItemRes, drawerNavItems, a2Typeface);
        this.drawerContainerRes = drawerContainerRes;

        this.lvDrawer = drawerListView;
        this.toolbar = drawerToolbar;
        lvDrawer.setAdapter(drawerAdapter);
        lvDrawer.setOnItemClickListener(new FragmentDrawerItemListener());
        // Registering the toggle as the drawer listener is what makes its onDrawerOpened run when
        // the drawer settles open.
        drawerToggle = setupDrawerToggle();
        setDrawerListener(drawerToggle);

    }

    /**
     * Appends a navigation row. This method and the other add methods need
     * setupDrawerConfiguration to have created the list first.
     */
    public void addNavItem(String navTitle, String windowTitle, Class<? extends Fragment> fragmentClass, String tag, int imgResID) {

        drawerNavItems.add(new FragmentNavItem(navTitle, windowTitle, fragmentClass, tag, imgResID));

    }

    public void addNavItem(String navTitle, String windowTitle, Class<? extends Fragment> fragmentClass, String tag, int imgResID, boolean hidden) {
        drawerNavItems.add(new FragmentNavItem(navTitle, windowTitle, fragmentClass, tag, imgResID, hidden));
    }

    public void addHeaderItem(String headerTitle) {

        drawerNavItems.add(new FragmentNavItem(headerTitle));

    }

    public void addImageHeaderItem(int imgResID) {

        drawerNavItems.add(new FragmentNavItem(imgResID));

    }
    
    public void selectDrawerItem(int position) {

        // Choosing a text or image header row does nothing. Hidden rows are not excluded here.
        FragmentNavItem navItem = drawerNavItems.get(position);
        Fragment fragment = null;
        String tag = "";

        if(navItem.isHeader () == false && navItem.isImageHeader() == false) {
            try {
                // Needs a public no-argument constructor. On failure the stack trace is printed
                // and fragment stays null.
                fragment = navItem.getFragmentClass().newInstance();
                Bundle args = navItem.getFragmentArgs();
                tag = navItem.getTag();
                if (args != null)
                    fragment.setArguments(args);
            } catch (Exception e) {
                e.printStackTrace();
            }

            FragmentManager fragmentManager = getActivity().getFragmentManager();
            // The main emulator fragment replaces the container's content and gets no back stack
            // entry.
            if(tag.equals("camain.tag")) {
                fragmentManager.beginTransaction().replace(drawerContainerRes, fragment, tag).commit();
            }
            else {
                // fragments need back stack names that don't have .tag ending;
                String backStackString = tag.substring(0,tag.length() - 4);
                // Other fragments are added on top of the current content with a fade, so that
                // content stays underneath. The back stack name drops the last four characters of
                // the tag, so "abc.tag" becomes "abc"; the tag must be at least four characters
                // long.
                fragmentManager.beginTransaction().setCustomAnimations (android.R.animator.fade_in, android.R.animator.fade_out).add(drawerContainerRes, fragment, tag).addToBackStack(backStackString).commit();
            }

            // Uncheck the selected item, update the title, and close the drawer
            lvDrawer.setItemChecked(position, false);
            setTitle(navItem.getWindowTitle());
            closeDrawer(lvDrawer);
        }

    }   

    public ActionBarDrawerToggle getDrawerToggle() {

        return drawerToggle;

    }

    /**
     * Casts the context to Activity, so the drawer must be inflated with an Activity context.
     */
    private Activity getActivity() {

        return (Activity) getContext();

    }

    /**
     * Casts the host to ActionBarActivity; setTitle depends on this.
     */
    private ActionBar getSupportActionBar() {

        return ((ActionBarActivity)getActivity()).getSupportActionBar();

    }

    // Set the title of the activity
    private void setTitle(CharSequence title) {

        getSupportActionBar().setTitle(title);

    }

    private ActionBarDrawerToggle setupDrawerToggle() {

        // The two string resources are the toggle's open and close descriptions. onDrawerClosed
        // does nothing.
        ActionBarDrawerToggle tempToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */this,  /* DrawerLayout object */
                R.string.drawer_open,  /* “open drawer” description */
                R.string.drawer_close  /* “close drawer” description */
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {

            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {

                // The cast assumes the host is MainActivity.
                MainActivity mainActivity = (MainActivity) getActivity();
                // Opening the drawer while the emulator runs pauses it and swaps the Pause button
                // for Play. The other states only reveal a button.
                CandyAppleMain frag = (CandyAppleMain) getActivity().getFragmentManager().findFragmentByTag("camain.tag");
                // If the manager holds no emulator fragment, no buttons change.
                if(frag != null) {
                    // running: pause the emulator and switch the toolbar buttons
                    if(frag.getCurrentState() == CAView.CAThread.STATE_RUNNING) {
                        frag.pauseEmulator();
                        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonPause,false);
                        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonPlay,true);
                        mainActivity.supportInvalidateOptionsMenu();
                    }
                    else if(frag.getCurrentState() == CAView.CAThread.STATE_PAUSE) {
                        // Already paused, so only Play is shown.
                        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonPlay,true);
                    }
                    else {
                        // Any other state shows the Power button.
                        mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonPower,true);
                    }
                }

            }
        };

        return tempToggle;

    }

    public boolean isDrawerOpen() {

        // Checks the drawer that holds the list view.
        return isDrawerOpen(lvDrawer);

    }

    /**
     * Passes the clicked position straight to selectDrawerItem. Positions match list indices
     * because the adapter wraps drawerNavItems directly.
     */
    private class FragmentDrawerItemListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            selectDrawerItem(position);

        }

    }
}
