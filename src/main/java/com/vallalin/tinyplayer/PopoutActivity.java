/*
 * Starts WindowService with the show action and finishes at once, so it never displays a screen of
 * its own.
 */
package com.vallalin.tinyplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PopoutActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(WindowService.ACTION_SHOW, null, this, WindowService.class);
		startService(intent);
		finish();
	}

}
