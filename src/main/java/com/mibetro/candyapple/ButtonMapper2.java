package com.mibetro.candyapple;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Action screen: lists everything a button tapped in ButtonMapper1 can send, that is every
 * value CandyAppleMain.buttonPress handles, with the label the button then shows. MAP hands the
 * chosen one to MainActivity.bm2Tobm1; CLEAR (handled in MainActivity) empties the button.
 */
public class ButtonMapper2 extends ListFragment {

	public static final String fragmentName = "ButtonMapper2.Name";
	/** The button being mapped (0-35) and the half of the mapping it belongs to. */
	protected int buttonNum;
	protected boolean portrait;
	private MainActivity mainActivity;
	private Typeface a2Typeface;
	private TextView pathText;
	/**
	 * Set together by onListItemClick, which is also the only place MAP is made visible here;
	 * until a row is picked they hold 0 and null.
	 */
	private int tempAppleValue;
	private String tempDisplayString;

	/**
	 * Parallel lists: the value sent, the label on the button, and the row shown in the list. A
	 * label of two lines must start with a word State.loadState rejoins (Both, Ctrl, Full, Rel, Btn,
	 * JS, Half), and a label of one line must not.
	 */
	private final List<Integer> appleValues = new ArrayList<Integer>();
	private final List<String> displayStrings = new ArrayList<String>();
	private final List<String> rows = new ArrayList<String>();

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
		// Both keys come from the arguments the screen was opened with; a missing key reads as 0
		// or false, which would quietly map button 1 in landscape.
		buttonNum = getArguments().getInt("buttonNum");
		portrait = getArguments().getBoolean("portrait");

		mainActivity = (MainActivity) super.getActivity();
		mainActivity.actionFrag = mainActivity.actionButtonmapbutton;
		mainActivity.saveFrag = mainActivity.saveButtonclrbutton;
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonSave, true);  // CLEAR
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		// MAP shows once an action is picked, as LABEL does once a diskette is picked.
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, false);
		mainActivity.setToolbarNavigation(MainActivity.styleClose);
		mainActivity.setToolbarActionButtonText("MAP");
		mainActivity.setToolbarSaveButtonText("CLEAR");
		setHasOptionsMenu(true);

		View llLayout;
		if (CandyAppleMain.goBig){
			llLayout = inflater.inflate(R.layout.listview_layout_generic_fileselectlarge, container, false);
		}
		else{
			llLayout = inflater.inflate(R.layout.listview_layout_generic_fileselect, container, false);
		}

		pathText = (TextView) llLayout.findViewById(R.id.pathText);
		pathText.setTypeface(a2Typeface);
		// buttonNum counts from 0 but is shown from 1, so button 0 reads "Button 1 sends:".
		pathText.setText("Button " + (buttonNum + 1) + " sends:");

		// The adapter gets rows in the order fillList built them, so a list position indexes all
		// three lists alike.
		fillList();
		Common.a2ListAdapter adapter = new Common().new a2ListAdapter(mainActivity, a2Typeface);
		adapter.addAll(rows);
		setListAdapter(adapter);
		return llLayout;
	}

	private void add(int appleValue, String displayString, String row) {
		appleValues.add(appleValue);
		displayStrings.add(displayString);
		rows.add(row);
	}

	/**
	 * Keys first, then the joystick actions 200-239.
	 */
	private void fillList() {
		// onCreateView can run again for the same fragment; without clearing, every row would be
		// listed twice.
		appleValues.clear();
		displayStrings.clear();
		rows.clear();
		// Letters and digits send their own codes, e.g. 'A' sends 0x41 = 65 and '0' sends 0x30 =
		// 48.
		for (char c = 'A'; c <= 'Z'; c++)
			add(c, String.valueOf(c), String.valueOf(c));
		for (char c = '0'; c <= '9'; c++)
			add(c, String.valueOf(c), String.valueOf(c));
		add(0x20, "Space", "Space");
		add(0x0d, "Return", "Return");
		add(0x1b, "Esc", "Esc");
		add(0x09, "Tab", "Tab");
		// The arrows are Ctrl-H, U, K and J, labelled with the glyphs State saves as "&%" tokens.
		add(0x08, "\u2190", "\u2190 (Ctrl-H)");
		add(0x15, "\u2192", "\u2192 (Ctrl-U)");
		add(0x0b, "\u2191", "\u2191 (Ctrl-K)");
		add(0x0a, "\u2193", "\u2193 (Ctrl-J)");
		// Ctrl-H, J, K and U are the arrows above, Ctrl-I is Tab and Ctrl-M is Return.
		for (char c = 'A'; c <= 'Z'; c++) {
			// A Ctrl letter sends the letter's code minus 0x40, e.g. Ctrl-A is 0x41 - 0x40 = 1 and
			// Ctrl-Z is 26.
			if ("HIJKMU".indexOf(c) < 0)
				add(c - 0x40, "Ctrl\n" + c, "Ctrl-" + c);
		}
		// The groups below take 200-203, 207-230 and 232-239, so 204, 205, 206 and 231 fill the
		// gaps; a new single value must not land inside a group.
		add(204, "Btn\n0", "Btn 0 (joystick button 0)");
		add(205, "Btn\n1", "Btn 1 (joystick button 1)");
		add(231, "Both\nBtns", "Both Btns (both joystick buttons)");
		add(206, "JS\nCentre", "JS Centre (joystick to the centre)");
		addJoystickGroup(200, "Full", "to the edge, stays");
		addJoystickGroup(207, "Full .5s", "to the edge for 0.5 s");
		addJoystickGroup(232, "Full .2s", "to the edge for 0.2 s");
		addJoystickGroup(211, "Half", "halfway, stays");
		addJoystickGroup(215, "Half .5s", "halfway for 0.5 s");
		addJoystickGroup(236, "Half .2s", "halfway for 0.2 s");
		addJoystickGroup(219, "Rel 25", "25 steps");
		addJoystickGroup(223, "Rel 12", "12 steps");
		addJoystickGroup(227, "Rel 6", "6 steps");
	}

	/**
	 * buttonPress takes each kind of joystick move as four values in a row: up, down, left, right.
	 */
	private void addJoystickGroup(int firstValue, String word, String what) {
		String[] directions = {"Up", "Down", "Left", "Right"};
		for (int i = 0; i < 4; i++) {
			// For example firstValue 207 with "Full .5s" gives 207 "Full .5s\nUp", 208 Down, 209
			// Left and 210 Right.
			add(firstValue + i, word + "\n" + directions[i],
					word + " " + directions[i] + " (joystick " + directions[i].toLowerCase() + " " + what + ")");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position is valid for all three lists because the adapter holds rows in the same order.
		tempAppleValue = appleValues.get(position);
		tempDisplayString = displayStrings.get(position);
		pathText.setText("Button " + (buttonNum + 1) + " sends: " + rows.get(position));
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);
	}

	/**
	 * The toolbar's MAP: the button gets the picked value and label.
	 */
	protected void mapButton() {
		mainActivity.bm2Tobm1(tempAppleValue, tempDisplayString, buttonNum, portrait);
	}
}
