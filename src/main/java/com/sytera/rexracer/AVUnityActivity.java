/*
 * Each onCreate stores the activity in static CurrentInstance, replacing any earlier one, and
 * nothing here clears it.
 */
package com.sytera.rexracer;

import android.app.Activity;
import android.os.Bundle;

public class AVUnityActivity extends Activity {

	public static AVUnityActivity CurrentInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CurrentInstance = this;
	}
}
