package com.mibetro.candyapple;

import android.app.Activity;
import android.os.Bundle;

/**
 * CandyAppleMain starts this by name after each fling of the button pages. It shows nothing and
 * finishes at once, returning to MainActivity.
 */
public class EmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing in onCreate, before any content is set, so nothing is ever shown.
		finish();
	}
}
