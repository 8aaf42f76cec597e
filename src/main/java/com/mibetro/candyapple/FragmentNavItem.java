/*
 * Describes one drawer row, whose kind follows from which fields its constructor sets. Navigation
 * entries carry a Fragment class, optional arguments, a fragment tag, a window title, a nav title
 * and an icon id, and they may be hidden. The String constructor makes a text header and the int
 * constructor makes an image header. Every field is private and read through getters.
 */
package com.mibetro.candyapple;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A specific FragmentNavItem. It contains information about what
 * Fragment to call and its specific arguments.
 */
public class FragmentNavItem {

    private Class<? extends Fragment> fragmentClass;
    private Bundle fragmentArgs;
    private int imgResID;
    private String windowTitle, tag, headerTitle, navTitle;
    private boolean hidden;

    /**
     * Delegates with null arguments, so selectDrawerItem sets none on the new fragment.
     */
    public FragmentNavItem(String navTitle, String windowTitle, Class<? extends Fragment> fragmentClass, String tag, int imgResID) {
        this(navTitle, windowTitle, fragmentClass, null, tag, imgResID);
    }

    public FragmentNavItem(String navTitle, String windowTitle, Class<? extends Fragment> fragmentClass, String tag, int imgResID, boolean hidden) {
        this(navTitle, windowTitle, fragmentClass, null, tag, imgResID, hidden);
    }

    public FragmentNavItem(String navTitle, String windowTitle, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs, String tag, int imgResID) {
        this.fragmentClass = fragmentClass;
        this.fragmentArgs = fragmentArgs;
        this.windowTitle = windowTitle;
        this.tag = tag;
        this.navTitle = navTitle;
        this.headerTitle = null;
        this.imgResID = imgResID;
        this.hidden = false;
    }

    public FragmentNavItem(String navTitle, String windowTitle, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs, String tag, int imgResID, boolean hidden) {
        this.fragmentClass = fragmentClass;
        this.fragmentArgs = fragmentArgs;
        this.windowTitle = windowTitle;
        this.tag = tag;
        this.navTitle = navTitle;
        this.headerTitle = null;
        this.imgResID = imgResID;
        this.hidden = hidden;
    }

    /**
     * Stores 666 as the image id, which isImageHeader treats as "not an image". fragmentArgs stays
     * null.
     */
    public FragmentNavItem(String headerTitle) {
        this.windowTitle = null;
        this.tag = null;
        this.fragmentClass = null;
        this.headerTitle = headerTitle;
        this.navTitle = null;
        this.imgResID = 666;
        this.hidden = false;
    }

    public FragmentNavItem(int imgResID) {
        this.windowTitle = null;
        this.tag = null;
        this.fragmentClass = null;
        this.headerTitle = null;
        this.navTitle = null;
        this.imgResID = imgResID;
        this.hidden = false;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public Bundle getFragmentArgs() {
        return fragmentArgs;
    }

    public String getTag() {
        return tag;
    }

    public int getImgResID() {
        return imgResID;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Only the String constructor sets headerTitle, so only text headers pass this check.
     */
    public boolean isHeader() {
        return headerTitle != null;
    }

    /**
     * An item made with the int constructor passes. A text header fails on 666, and a navigation
     * item fails because navTitle is set. A navigation item built with a null navTitle would also
     * pass.
     */
    public boolean isImageHeader() {
        return (imgResID != 666) && navTitle == null;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getNavTitle() {
        return navTitle;
    }

}
