/*
 * Shows an alert dialog only while the boolean under prefKey in the main shared preferences is
 * false. The neutral button sets that flag to true and closes the dialog, so every later show()
 * call on the same key does nothing. The OK button only closes it. The optional dismiss callback
 * runs only if the dialog was actually on screen, so a suppressed dialog never triggers it.
 */
package com.vallalin.tinyplayer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayerApp;

public class DontShowDialog extends android.support.v7.app.AlertDialog {

	private String prefKey;
	private Runnable dismissCallback = null;
	
	/**
	 * Same dialog with no callback to run on close.
	 */
	public DontShowDialog(Context context, String prefKey) {
		this(context, prefKey, null);
	}
	
	public DontShowDialog(Context context, final String prefKey, Runnable dismissCallback) {
		super(context);
		this.prefKey = prefKey;
		this.dismissCallback = dismissCallback;
		this.setButton(BUTTON_NEUTRAL, context.getString(R.string.dialog_dontshow), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background, so a show() right after this already sees the flag.
				SharedPreferences.Editor editor = getContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).edit();
				editor.putBoolean(prefKey, true);
				editor.apply();
				dismiss();
			}
		});
		this.setButton(BUTTON_POSITIVE, context.getString(R.string.button_label_ok), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}
	
	/**
	 * The callback runs once when the dialog closes, before it closes: a button's own dismiss
	 * after its listener finds the dialog closed.
	 */
	public void dismiss() {
		if (dismissCallback != null && isShowing()) {
			dismissCallback.run();
		}
		super.dismiss();
	}
	
	public void show()
	{
		SharedPreferences mainPrefs = getContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		// A missing key counts as false, so a new key shows the dialog the first time.
		if (!mainPrefs.getBoolean(prefKey, false)) {
			super.show();
		}
	}
}
