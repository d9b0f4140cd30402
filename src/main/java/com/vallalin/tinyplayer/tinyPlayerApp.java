/*
 * Sets up the application: it starts crash reporting, sends a token request to a companion package
 * and sets the static authorized flag on a matching reply, and picks the preference file names
 * from a stored profile prefix that other classes read through static fields.
 */
package com.vallalin.tinyplayer;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class tinyPlayerApp extends Application{
	public static String mainPrefsName;
	public static String servicePrefsName;
	public static boolean authorized = true;
	private static long authToken;

	/**
	 * A prefix "p" gives "p_main" and "p_service".
	 */
	public static void setPrefsPrefix(String prefix){
		mainPrefsName = prefix+"_main";
		servicePrefsName = prefix+"_service";
	}

	protected void requestAuthorization() {
		authToken=new SecureRandom().nextLong();
		// A reply counts only if it carries the sent random token plus a fixed offset; the
		// receiver then unregisters itself, while other replies are ignored and leave it
		// registered.
		final long token = authToken + 1337L;
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long responseToken = intent.getLongExtra("token", -1L);
				if (responseToken == token) {
					authorized = true;
					unregisterReceiver(this);
				}
			}
		}, new IntentFilter(getResources().getString(R.string.ACTION_AUTH_RESPONSE)));
		Intent x = new Intent(getResources().getString(R.string.ACTION_AUTH_REQUEST));
		x.putExtra("authtoken", authToken);
		x.setPackage("com.vallalin.tinyplayerplus");
		sendBroadcast(x);
	}

	@Override
	public void onCreate() {

		Fabric.with(this, new com.crashlytics.android.Crashlytics());
		requestAuthorization();
		SharedPreferences pref = getApplicationContext().getSharedPreferences("init_pref", Context.MODE_PRIVATE);
		setPrefsPrefix(pref.getString("pref_profile", getString(R.string.default_profile)));
		super.onCreate();
	}

}
