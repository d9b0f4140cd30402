/*
 * Lets the user pick the default podcast storage directory from the device's storage roots in a
 * single-choice dialog. The dialog preselects the root whose path equals the saved
 * "podcast_storagedir" value, which defaults to the external storage directory, or the first root
 * if none matches. OK saves the chosen root's path to the main preferences, shows it in a toast
 * and closes the activity. Cancel closes it without saving.
 */
package com.vallalin.tinyplayer.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.util.StorageUtils;

import java.io.File;

public class StorageSelectActivity extends android.support.v7.app.AppCompatActivity {
	
	/**
	 * Index into roots of the current choice. Taps update it, and OK reads it.
	 */
	int selectedIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE);
		String storagedir = prefs.getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());
		final File[] roots = StorageUtils.getStorageRoots(this);
		String[] rootPaths = new String[roots.length];
		for (int i = 0; i < roots.length; i++) {
			rootPaths[i] = roots[i].getPath();
			// A saved path matches only as an exact string, so the same directory written
			// differently selects index 0.
			if (storagedir.equals(roots[i].getPath()))
				selectedIndex = i;
		}
		new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle("Select default storage")
			.setCancelable(true)
			.setSingleChoiceItems(rootPaths, selectedIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Tapping a row only records the choice; nothing is saved until OK.
					selectedIndex = which;
				}
			})
			.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Keeps the index inside roots when it points past the last entry.
					if (selectedIndex >= roots.length)
						selectedIndex = roots.length-1;
					// apply() updates the in-memory preference at once and writes it to disk in
					// the background.
					prefs.edit().putString("podcast_storagedir", roots[selectedIndex].getPath()).apply();
					Toast.makeText(StorageSelectActivity.this, roots[selectedIndex].getPath(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					StorageSelectActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					StorageSelectActivity.this.finish();
				}
			})
			.show();
	}

}
