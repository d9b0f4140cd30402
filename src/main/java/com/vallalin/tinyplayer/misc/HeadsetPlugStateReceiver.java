/*
 * Turns system audio broadcasts into player commands, as the user's preferences decide. "Becoming
 * noisy" and headset unplug (state 0) send a pause intent to tinyService. Headset plug-in (state
 * 1) can bring the player activity to the front, start playback, or both. Each option is read from
 * the main preference file and falls back to a boolean resource default. Only the paths that break
 * out of the switch reach startService; every other path returns without one.
 */
package com.vallalin.tinyplayer.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;

public class HeadsetPlugStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("HeadsetPlugStateRcr", intent.getAction() + (intent.hasExtra("state") ? "\tstate:" + intent.getIntExtra("state", -1) : "" ) );
		
		// All settings come from the app's main private preference file, not from the default
		// shared preferences.
		SharedPreferences SP = context.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		Intent serviceIntent;
		switch (intent.getAction()) {
			case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
				if (!SP.getBoolean("pauseonnoisy", context.getResources().getBoolean(R.bool.default_pauseonnoisy)))
					return;
				serviceIntent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_PAUSE", null, context, tinyService.class);
				break;
			case Intent.ACTION_HEADSET_PLUG:
				if (SP.getBoolean("pauseonhsunplug", context.getResources().getBoolean(R.bool.default_pauseonhsunplug))) {
					// A missing "state" extra reads as -1, so it matches neither the unplug (0)
					// nor the plug-in (1) branch.
					if (intent.getIntExtra("state", -1) == 0) {
						// pause player
						serviceIntent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_PAUSE", null, context, tinyService.class);
						break;
					}
				}
				// Also reached on unplug when pause-on-unplug is off; the state is then 0, so the
				// method returns without doing anything.
				if (intent.getIntExtra("state", -1) == 1) {
					if (SP.getBoolean("startonhsinsert", context.getResources().getBoolean(R.bool.default_startonhsinsert))) {
						// launch tinyPlayer activity
						context.startActivity(new Intent(Intent.ACTION_MAIN, null, context, tinyPlayer.class).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					// Checked independently of the launch option, so the activity can open without
					// playback starting, or playback can start without the activity.
					if (SP.getBoolean("immediatelystart", context.getResources().getBoolean(R.bool.default_immediatelystart))) {
						// start playing...
						serviceIntent = new Intent(tinyService.ACTION_PLAY, null, context, tinyService.class);
						break;
					}
				}
				return;
			default:
				return;
		} // end of switch (intent.getAction())
		context.startService(serviceIntent);
	}

}
