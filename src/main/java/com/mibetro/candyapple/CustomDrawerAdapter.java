/*
 * Draws each drawer row from a FragmentNavItem using one layout with three sections: a text
 * header, an image header showing both diskette names, and an icon item. The row's kind decides
 * which section is visible and hides the other two, so a view recycled from one kind can show any
 * other. The item list is the same object passed to the base adapter. Diskette names and
 * read-write flags are read from CAView's static fields each time a row is drawn.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Custom adapter for the list inside the navigation drawer.
 * Rows are shown as a text header, an image header with the
 * diskette names, a hidden row or an item with an icon.
 */
public class CustomDrawerAdapter extends ArrayAdapter<FragmentNavItem> {

	/**
	 * Must be an Activity, because getView casts it to get a LayoutInflater.
	 */
	Context context;
	/**
	 * Kept so getView can read items by position; rows the owner appends to this list appear here
	 * too.
	 */
	List<FragmentNavItem> drawerItemList;
	int layoutResID;
	private Typeface a2Typeface;

	public CustomDrawerAdapter(
			Context context,
			int layoutResourceID,
			List<FragmentNavItem> listItems,
			Typeface a2font) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		drawerItemList = listItems;
		layoutResID = layoutResourceID;
		a2Typeface = a2font;
	} // end CustomDrawerAdapter

	public View getView(int position, View convertView, ViewGroup parent) {

		DrawerItemHolder drawerHolder;
		View view = convertView;

		// Subviews are looked up and styled once per inflated view, then cached in a holder stored
		// as the view's tag. Recycled views skip this step.
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerHolder = new DrawerItemHolder();

			// Passing the parent with attachToRoot false applies the parent's layout params
			// without adding the view to it.
			view = inflater.inflate(layoutResID, parent, false);
			drawerHolder.ItemName = (TextView) view
					.findViewById(R.id.drawer_itemName);
			drawerHolder.ItemName.setTypeface(a2Typeface);
			drawerHolder.ItemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			drawerHolder.icon = (ImageView) view
					.findViewById(R.id.drawer_icon);

			drawerHolder.imageHeader = (ImageView) view
					.findViewById(R.id.imageHeader);

			drawerHolder.disketteOne = (TextView) view
					.findViewById(R.id.disketteOne);
			drawerHolder.disketteOne.setTypeface(a2Typeface);
			drawerHolder.disketteOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

			drawerHolder.disketteTwo = (TextView) view
					.findViewById(R.id.disketteTwo);
			drawerHolder.disketteTwo.setTypeface(a2Typeface);
			drawerHolder.disketteTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

			drawerHolder.title = (TextView) view.findViewById(R.id.drawerTitle);
			drawerHolder.title.setTypeface(a2Typeface);
			drawerHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			drawerHolder.headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
			drawerHolder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
			drawerHolder.imageHeaderLayout = (LinearLayout) view.findViewById(R.id.imageHeaderLayout);

			view.setTag(drawerHolder);

		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
		}

		FragmentNavItem dItem = this.drawerItemList.get(position);
		
		// The checks run in the order header, image header, hidden, item, and each branch sets the
		// visibility of all three sections.
		if (dItem.isHeader()) {
			drawerHolder.headerLayout.setVisibility(View.VISIBLE);
			drawerHolder.itemLayout.setVisibility(View.GONE);
			drawerHolder.imageHeaderLayout.setVisibility(View.GONE);
			drawerHolder.title.setText(dItem.getHeaderTitle());
		}
		else if(dItem.isImageHeader()) {
			drawerHolder.headerLayout.setVisibility(View.GONE);
			drawerHolder.itemLayout.setVisibility(View.GONE);
			drawerHolder.imageHeaderLayout.setVisibility(View.VISIBLE);
			drawerHolder.imageHeader.setImageDrawable(view.getResources().getDrawable(
					dItem.getImgResID()));
			// Names are cut to at most 20 characters. A 25-character name shows its first 20, and
			// an 8-character name shows in full; the clamp keeps substring from throwing on short
			// names.
			int disketteNumChars = 20;
			if(disketteNumChars > CAView.diskette[0].length()) {
				disketteNumChars = CAView.diskette[0].length();
			}
			drawerHolder.disketteOne.setText("D1 " + CAView.diskette[0].substring(0,disketteNumChars));
			// Black marks a loaded diskette whose read-write flag is false. Red covers a
			// read-write diskette and the "no diskette" placeholder.
			if((CAView.disketteReadWrite[0] == false) && (CAView.diskette[0].equals("no diskette") == false)) {
				drawerHolder.disketteOne.setTextColor(context.getResources().getColor(R.color.caBlack));
			}
			else {
				drawerHolder.disketteOne.setTextColor(context.getResources().getColor(R.color.caRed));
			}
			// Reset before measuring the second drive's name.
			disketteNumChars = 20;
			if(disketteNumChars > CAView.diskette[1].length()) {
				disketteNumChars = CAView.diskette[1].length();
			}
			drawerHolder.disketteTwo.setText("D2 " + CAView.diskette[1].substring(0,disketteNumChars));
			if((CAView.disketteReadWrite[1] == false) && (CAView.diskette[1].equals("no diskette") == false)) {
				drawerHolder.disketteTwo.setTextColor(context.getResources().getColor(R.color.caBlack));
			}
			else {
				drawerHolder.disketteTwo.setTextColor(context.getResources().getColor(R.color.caRed));
			}
			drawerHolder.title.setText(dItem.getHeaderTitle());
		}
		else if (dItem.isHidden()) {
			// Hidden rows keep their list position but show no section.
			drawerHolder.headerLayout.setVisibility(View.GONE);
			drawerHolder.itemLayout.setVisibility(View.GONE);
			drawerHolder.imageHeaderLayout.setVisibility(View.GONE);
		} 
		 else {
			drawerHolder.headerLayout.setVisibility(View.GONE);
			drawerHolder.imageHeaderLayout.setVisibility(View.GONE);
			drawerHolder.itemLayout.setVisibility(View.VISIBLE);
			drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(
					dItem.getImgResID()));

			drawerHolder.ItemName.setText(dItem.getNavTitle());
		}

		return view;
	} // end getView

	/**
	 * Caches a row's subviews. There is one holder per inflated view, reached through setTag and
	 * getTag.
	 */
	private static class DrawerItemHolder {
		TextView ItemName, title, disketteOne, disketteTwo;
		ImageView icon, imageHeader;
		LinearLayout headerLayout, itemLayout, imageHeaderLayout;
	} // end DrawerItemHolder
	
} // end CustomDrawerAdapter
