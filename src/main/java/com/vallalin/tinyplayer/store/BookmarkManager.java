/*
 * Keeps saved audio bookmarks in shared preferences and opens, saves, replaces and removes them.
 * The names are held in memory and also stored as one string under "savedAudiobookmarks", each
 * name followed by "%%". Each bookmark's data is stored under "abm_" plus its name, as the file or
 * URL, then "%%", then the position. Saving and removing each rewrite the whole name list and
 * commit it together with the data entry.
 */
package com.vallalin.tinyplayer.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BookmarkManager {
	private List<String> bookmarks = new ArrayList<String>();
	tinyPlayer player;

	public BookmarkManager(tinyPlayer player) {
		this.player = player;
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,
				Context.MODE_PRIVATE);

		// Each name ends at the last two of a run of '%', so a '%' inside or at the end of a name
		// stays in it. A missing or empty list gives no bookmarks.
		Scanner strtok = new Scanner(prefs.getString("savedAudiobookmarks", "")).useDelimiter("%%(?!%)");
		while (strtok.hasNext()) {
			bookmarks.add(strtok.next());
		}
	}

	public List<String> getBookmarks() {
		return bookmarks;
	}

	public void openBookmark(String abm_n) {
		// The name is the text after the first "] " in the shown label; for example, "[12:30]
		// Chapter 3" looks up "abm_Chapter 3".
		String lookup = abm_n.substring(abm_n.indexOf("] ") + 2);
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,
				Context.MODE_PRIVATE);
		String abm = prefs.getString("abm_" + lookup, null);
		// The position follows the last "%%"; the file or URL before it may hold '%' itself.
		String filename = abm.substring(0, abm.lastIndexOf("%%"));
		int pos = Integer.parseInt(abm.substring(abm.lastIndexOf("%%") + 2));
		
		File abm_file = new File(filename);
		// An existing local file plays at the saved position. Otherwise an HTTP URL builds a
		// stream intent, and any other source reports an error.
		if (abm_file.exists()) {
			player.playFileAt(abm_file, pos);
		} else {
			if(UrlUtils.isHttpUrl(filename)){
				// the stream intent is built but not sent; streaming is not enabled
				Intent i = new Intent(tinyService.ACTION_OPEN_STREAM_AND_PLAY, null, player, tinyService.class);
			} else { // unknown source
				player.notifications.error("Can't find " + filename);
			}
		}		
	}

	public void replaceBookmark(String key, int pos, String file) {
		// Removing first, silently, frees the name, so saveBookmark keeps it instead of adding a
		// numbered suffix.
		removeBookmark(key, true);
		saveBookmark(key, pos, file);
	}
	
	public void removeBookmark(String key, boolean silent) {
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// List.remove drops only the first matching name. A name not in the list leaves the list
		// as it is, but its data key is still removed and the list is rewritten.
		bookmarks.remove(key);
		String serialized = "";
		for (int i = 0; i < bookmarks.size(); i++) {
			serialized = serialized + bookmarks.get(i) + "%%";
		}

		editor.remove("abm_" + key);
		editor.putString("savedAudiobookmarks", serialized);
		editor.commit();
		if (!silent) {
			player.notifications.info("Bookmark " + key + " deleted.");
		}
	}

	public int getBookmarkPosition(String key){
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,
				Context.MODE_PRIVATE);
		String abm = prefs.getString("abm_" + key, null); // filename/url%%position
		// Reads only the position, which is the digits after the last "%%"; for example,
		// "/x/a.mp3%%61000" gives 61000.
		return Integer.parseInt(abm.substring(abm.lastIndexOf("%%") + 2)); // position
	}
	
	public void saveBookmark(String key, int pos, String file) {
		String uniqueKey = key;
		int num = 2;
		// A taken name gets a counter: if "Chapter" and "Chapter (2)" both exist, the new bookmark
		// becomes "Chapter (3)".
		while(bookmarks.contains(uniqueKey)){
			uniqueKey = String.format("%s (%d)", key, num);
			num++;
		}
		
		bookmarks.add(uniqueKey);
		String data = file + "%%" + Integer.toString(pos);
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor abmEditor = prefs.edit();
		abmEditor.putString("abm_" + uniqueKey, data);
		String serialized = "";
		for (int i = 0; i < bookmarks.size(); i++) {
			serialized = serialized + bookmarks.get(i) + "%%";
		}
		abmEditor.putString("savedAudiobookmarks", serialized);
		abmEditor.commit();
		player.notifications.info("Audiobookmark " + uniqueKey + " saved.");
	}
}
