/*
 * Shows the screen-capture options as four spinners and a checkbox, and provides static helpers
 * that turn the emulator's 560x192 display buffer into an image file or a wallpaper. onCreateView
 * inflates a normal or large layout depending on CandyAppleMain.goBig, restores every selection
 * from Prefs, and shows either the screencap2 or the screencap3 group according to the operation
 * spinner. After that, operationListener keeps the grouping in step with the operation spinner.
 * savePNG and setWallpaper are static and use only the CAView they are given, so they do not need
 * this fragment's views. Both expect displayImageBuffer to hold at least 560*192 ints, stored row
 * by row.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ScreenCap extends Fragment {
	/**
	 * Name this fragment registers with MainActivity in onAttach.
	 */
	public static final String fragmentName = "ScreenCap.Name";
	private MainActivity mainActivity;
	private Typeface a2Typeface;

	private FrameLayout frLayout;
	/**
	 * Protected, so code elsewhere in the package can read the chosen options; their positions are
	 * restored from Prefs in onCreateView.
	 */
	protected Spinner operationSpinner, dimensionsSpinner, formatSpinner, verticalSpinner;
	protected CheckBox keepCopy;
	private LinearLayout screencap2Layout, screencap3Layout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) getActivity()).setCurrentFragmentName(fragmentName);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The options menu is cleared again here because menu preparation can run after onCreateView.
		super.onPrepareOptionsMenu(menu);

		// Clear the options menu
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		a2Typeface = Typeface.createFromAsset(super.getActivity().getAssets(), "fonts/a2e.ttf");

		mainActivity = (MainActivity) super.getActivity();
		// The activity's action handler is switched to the screencap action before the action
		// button is shown and labelled CAPTURE below.
		mainActivity.actionFrag = mainActivity.actionButtonscreencap;

		// Set the visibility of various toolbar buttons
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonHideAll, true);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbOptionsMenu, false);
		mainActivity.setToolbarButtonVisibility(MainActivity.tbButtonAction, true);

		// Set the Toolbar Navigation mode
		mainActivity.setToolbarNavigation(MainActivity.styleClose);

		mainActivity.setToolbarActionButtonText("CAPTURE");
        
		setHasOptionsMenu(true);

		// goBig picks the large layout here and also the large spinner row style for every adapter
		// below.
		if (CandyAppleMain.goBig) {
			frLayout = (FrameLayout) inflater.inflate(R.layout.screencaplarge, container, false);
		} else {
			frLayout = (FrameLayout) inflater.inflate(R.layout.screencap, container, false);
		}

        Resources res = getResources();

		screencap2Layout = (LinearLayout) frLayout.findViewById(R.id.screencap2);
		screencap3Layout = (LinearLayout) frLayout.findViewById(R.id.screencap3);
		
		keepCopy = (CheckBox) frLayout.findViewById(R.id.keepcopycheckbox);
		keepCopy.setTypeface(a2Typeface);

        TextView operationText = (TextView) frLayout.findViewById(R.id.operationText);
        operationText.setTypeface(a2Typeface);

		TextView dimensionsText = (TextView) frLayout.findViewById(R.id.dimensionsText);
        dimensionsText.setTypeface(a2Typeface);

		TextView formatText = (TextView) frLayout.findViewById(R.id.formatText);
        formatText.setTypeface(a2Typeface);

		TextView verticalText = (TextView) frLayout.findViewById(R.id.verticalText);
        verticalText.setTypeface(a2Typeface);

		// SuperTurboArrayAdapter is an inner class of Common, so it needs an enclosing instance;
		// this single one serves all four adapters.
		Common tempCommon = new Common();
		
		operationSpinner = (Spinner) frLayout.findViewById(R.id.operation); 
		Common.SuperTurboArrayAdapter operationAdapter;
		if (CandyAppleMain.goBig) {
			operationAdapter =  tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_stylelarge, res.getStringArray(R.array.screencap), a2Typeface);
		} else {
			operationAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_style, res.getStringArray(R.array.screencap), a2Typeface);
		}
		operationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operationSpinner.setAdapter(operationAdapter);
		// Only the operation spinner gets a listener, because only its choice changes which option
		// groups are visible.
		operationSpinner.setOnItemSelectedListener(operationListener);

        dimensionsSpinner = (Spinner) frLayout.findViewById(R.id.dimensions);
        Common.SuperTurboArrayAdapter dimensionsAdapter;
        if (CandyAppleMain.goBig) {
			dimensionsAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_stylelarge, res.getStringArray(R.array.dimensions), a2Typeface);
        } else {
			dimensionsAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_style, res.getStringArray(R.array.dimensions), a2Typeface);
		}
		dimensionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dimensionsSpinner.setAdapter(dimensionsAdapter);

		formatSpinner = (Spinner) frLayout.findViewById(R.id.format);
		Common.SuperTurboArrayAdapter formatAdapter;
		if (CandyAppleMain.goBig) {
			formatAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_stylelarge, res.getStringArray(R.array.format), a2Typeface);
		} else {
			formatAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_style, res.getStringArray(R.array.format), a2Typeface);
		}
		formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(formatAdapter);

		verticalSpinner = (Spinner) frLayout.findViewById(R.id.vertical);
		Common.SuperTurboArrayAdapter verticalAdapter;
		if (CandyAppleMain.goBig) {
			verticalAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_stylelarge, res.getStringArray(R.array.vertical), a2Typeface);
		} else {
			verticalAdapter = tempCommon.new SuperTurboArrayAdapter(mainActivity, R.layout.custom_spinner_style, res.getStringArray(R.array.vertical), a2Typeface);
		}
		verticalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		verticalSpinner.setAdapter(verticalAdapter);

		// Saved positions index into the loaded string arrays, so they are applied only after each
		// adapter is attached.
		operationSpinner.setSelection(Prefs.loadPrefScreenCapOperation(mainActivity));
		dimensionsSpinner.setSelection(Prefs.loadPrefScreenCapDimensions(mainActivity));
		formatSpinner.setSelection(Prefs.loadPrefScreenCapFormat(mainActivity));
        verticalSpinner.setSelection(Prefs.loadPrefScreenCapVertical(mainActivity));
        // The stored preference says whether to remove the temp file, so the box shows its
        // inverse: a stored true leaves it unchecked.
        keepCopy.setChecked(!Prefs.loadPrefScreenCapRemoveTempFile(mainActivity));
		// Same visibility rules as operationListener, applied straight to the restored position;
		// position 0 leaves keepCopy's visibility as the layout set it.
		if (operationSpinner.getSelectedItemPosition() == 0) {
			screencap2Layout.setVisibility(View.GONE);
			screencap3Layout.setVisibility(View.VISIBLE);
		} else if (operationSpinner.getSelectedItemPosition() == 1) {
			screencap2Layout.setVisibility(View.VISIBLE);
			screencap3Layout.setVisibility(View.GONE);
			keepCopy.setVisibility(View.GONE);
		} else {
			screencap2Layout.setVisibility(View.VISIBLE);
			screencap3Layout.setVisibility(View.GONE);
			keepCopy.setVisibility(View.VISIBLE);
		}

		return frLayout;
	}

	/**
	 * Position 0 shows only screencap3; positions 1 and 2 show screencap2, hiding the keep-copy
	 * box for 1 and showing it for 2. Any other position changes nothing.
	 */
	private final AdapterView.OnItemSelectedListener operationListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {	
			switch (position) {
			case 0:
				screencap2Layout.setVisibility(View.GONE);
				screencap3Layout.setVisibility(View.VISIBLE);
				break;

			case 1:
				screencap2Layout.setVisibility(View.VISIBLE);
				screencap3Layout.setVisibility(View.GONE);
				keepCopy.setVisibility(View.GONE);
				break;

			case 2:
				screencap2Layout.setVisibility(View.VISIBLE);
				screencap3Layout.setVisibility(View.GONE);
				keepCopy.setVisibility(View.VISIBLE);
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing
		}
	};

	// Helper method to actually save the PNG/JPEG
	public static String savePNG(int dimensions, int format, CAView mCAView, boolean tempdir) {
		// The name is diskette[0], a dash and Common.dateFileString(); format 0 adds .jpg and any
		// other value adds .png.
		String imageFilename = CAView.diskette[0] + "-" + Common.dateFileString();

		if (format == 0) {
			imageFilename += ".jpg";
		} else {
			imageFilename += ".png";
		}

		String fullFileName;
		// tempdir picks the temp subfolder under /candyapple/screencaps on the sdcardPathPrefix
		// root. Neither folder is created here, so if it is absent, opening the stream throws and
		// the error is only printed.
		if (tempdir) {
			fullFileName = CandyAppleMain.sdcardPathPrefix + "/candyapple/screencaps/temp/" + imageFilename;
		} else {
			fullFileName = CandyAppleMain.sdcardPathPrefix + "/candyapple/screencaps/" + imageFilename;
		}

		Bitmap tempBitmap;
		// Dimensions 0 keeps every second pixel: source index 0, 2, 4... fills positions 0, 1,
		// 2..., giving 53760 = 280*192 pixels. Because 560 is even, each source row becomes
		// exactly one 280-pixel row.
		if (dimensions == 0) {
			int[] tempDisplayImageBuffer = new int[280 * 192];
			int newIdx = 0;
			for (int index = 0; index < (560 * 192); index = index + 2) {	
				// Subtracting 0x01000000 lowers the top (alpha) byte by one, e.g. 0xFF102030
				// becomes 0xFE102030.
				tempDisplayImageBuffer[newIdx] = mCAView.displayImageBuffer[index] - 0x01000000;
				++newIdx;
			}
			tempBitmap = Bitmap.createBitmap(tempDisplayImageBuffer, 280, 192, Bitmap.Config.ARGB_8888);
		} else {
			// Any other dimensions value doubles each source row: row 5 is copied to output rows
			// 10 and 11, giving 560x384.
			int[] tempDisplayImageBuffer = new int[560 * 384];
			for (int line = 0; line < 192; line++){
				for (int column = 0; column < 560; column++){
					tempDisplayImageBuffer[(line * 2 + 0) * 560 + column] = mCAView.displayImageBuffer[line * 560 + column] - 0x01000000;
					tempDisplayImageBuffer[(line * 2 + 1) * 560 + column] = mCAView.displayImageBuffer[line * 560 + column] - 0x01000000;
				}
			}
			tempBitmap = Bitmap.createBitmap(tempDisplayImageBuffer, 560, 384, Bitmap.Config.ARGB_8888);
		}

		try{
			FileOutputStream outputStream = new FileOutputStream(new File(fullFileName));
			// Format 0 writes JPEG at quality 95; any other value writes PNG.
			if (format == 0) {
				tempBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
			} else {
				tempBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			}
			outputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		// Callers get this path whether or not the file was written, since any exception is only
		// printed.
		return fullFileName;
	}

	// Helper method to try and set the Wallpaper using the current screenshot, centred on a 640x480 black image
	public static void setWallpaper(Context context, CAView mCAView, int vertical) {
		// vertical 0 moves the image up 10 source rows (20 output rows), 2 moves it down by the
		// same amount, and 1 or any other value keeps it centred.
		int vAdjust = 0;

		try {
			switch(vertical) {
			case 0:
				vAdjust = -10;
				break;
			case 1:
				vAdjust = 0;
				break;
			case 2:
				vAdjust = 10;
				break;
			}

			// Opaque black 640x480 canvas; the 560-wide image starts at column 40, leaving 40
			// black columns on each side.
			int[] tempDisplayImageBuffer = new int[640 * 480];
			Arrays.fill(tempDisplayImageBuffer, 0xFF000000);

			for (int line = 0; line < 192; line++){
				for (int column = 0; column < 560; column++){
					// Each source row is drawn twice. With vAdjust 0, row 0 lands on output rows
					// 48 and 49 and row 191 on 430 and 431, leaving 48 black rows above and below;
					// with vAdjust -10 the range becomes 28 to 411.
					tempDisplayImageBuffer[(line + 24 + vAdjust)  * 2 * 640 + column + 40] = mCAView.displayImageBuffer[line * 560 + column] - 0x01000000;
					tempDisplayImageBuffer[((line + 24 + vAdjust)  * 2 + 1) * 640 + column + 40] = mCAView.displayImageBuffer[line * 560 + column] - 0x01000000;
				}
			}

			Bitmap tempBitmap = Bitmap.createBitmap(tempDisplayImageBuffer, 640, 480, Bitmap.Config.ARGB_8888);
			// Any failure here, including a rejected wallpaper call, is caught below and only
			// printed.
			context.setWallpaper(tempBitmap);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
