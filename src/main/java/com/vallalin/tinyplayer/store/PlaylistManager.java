/*
 * Keeps named playlists in shared preferences. The names live in memory and under "savedLists",
 * and each playlist's items are stored under "pl_" plus its name, with every entry followed by
 * "%%". Saving, replacing and appending the player's current queue all go through a silent remove
 * and then a save, which rewrite and commit the whole name list. fillQueueFromPlaylist reads the
 * items back and hands them to tinyService with ACTION_FILL_LIST.
 */
package com.vallalin.tinyplayer.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class PlaylistManager {

	private List<String> playlists = new ArrayList<String>();
	private tinyPlayer player;
	
	public PlaylistManager(tinyPlayer player){
        this.player = player;
        SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,Context.MODE_PRIVATE);
        
        // Each entry ends at the last two of a run of '%', so a '%' inside or at the end of an entry stays in it.
        Scanner strtok = new Scanner(prefs.getString("savedLists", "")).useDelimiter("%%(?!%)");
		while(strtok.hasNext()){
			playlists.add(strtok.next());
		}
	}
	
	public List<String> getPlaylists() {
		return playlists;
	}
	
	public void addQueueToPlaylist(String playlistName) {
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,Context.MODE_PRIVATE);
		String savedPlaylist = prefs.getString("pl_" + playlistName, null);
		// An unknown playlist name returns here without changes or any message.
		if(savedPlaylist ==  null){
        	return;
        }
		List<String> mergedPlaylist = new ArrayList<String>();
		Scanner strtok = new Scanner(savedPlaylist).useDelimiter("%%(?!%)");
		while(strtok.hasNext()){
			mergedPlaylist.add(strtok.next());
		}
		// Saved items come first and the current queue follows, so the queue is appended;
		// duplicates are kept.
		mergedPlaylist.addAll(this.player.playlist);
		// Removing before saving keeps the same name rather than creating a numbered copy. Passing
		// true to savePlaylist suppresses its saved message, so only the added-count message below
		// is shown.
		removePlaylist(playlistName, true);
		savePlaylist(playlistName, mergedPlaylist, true);
		this.player.notifications.info(this.player.playlist.size() + " Playlist items added to " + playlistName + ".");
	}

	public void savePlaylist(String name, List<String> data, boolean replace) {
		String uniqueName = name;
		int num = 2;
		// A taken name gets a counter: "Road" becomes "Road (2)", or "Road (3)" if that name is
		// taken too.
		while(playlists.contains(uniqueName)){
			uniqueName = String.format("%s (%d)", name, num);
			num++;
		}
		
		playlists.add(uniqueName);
		// build string for serialisation
		String serialized = "";
		for (int i = 0; i < data.size(); i++) {
			serialized = serialized + data.get(i) + "%%";
		}
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The items and the updated name list go through one editor and are written by the single
		// commit below.
		editor.putString("pl_" + uniqueName, serialized);
		serialized = "";
		for (int i = 0; i < playlists.size(); i++) {
			serialized = serialized + playlists.get(i) + "%%";
		}
		editor.putString("savedLists", serialized);
		editor.commit();
		// The replace flag only suppresses the message; it does not remove an existing entry with
		// the same name.
		if(replace){
			return;
		}
		this.player.notifications.info("Playlist " + uniqueName + " saved.");
	}
	
	public void removePlaylist(String key, boolean silent) {
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		playlists.remove(key);
		String serialized = "";
		for (int i = 0; i < playlists.size(); i++) {
			serialized = serialized + playlists.get(i) + "%%";
		}
		editor.remove("pl_" + key);
		editor.putString("savedLists", serialized);
		editor.commit();
		if(silent){
			return;
		}
		this.player.notifications.info("Playlist " + key + " deleted.");
	}
	
	public void replacePlaylist(String key) {
		removePlaylist(key, true);
		// Here replace is false, so the saved message is shown even though the name is reused.
		savePlaylist(key, this.player.playlist, false);
	}
	
	public void fillQueueFromPlaylist(String playlistName) {
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName,
				Context.MODE_PRIVATE);
		String savedPlaylist = prefs.getString("pl_" + playlistName, null);
		// An unknown name returns without starting the service.
		if(savedPlaylist ==  null) return;

		Scanner strtok = new Scanner(savedPlaylist).useDelimiter("%%(?!%)");
		List<String> items = new ArrayList<String>();
		while(strtok.hasNext()){
			items.add(strtok.next());
		}

		// The items go to tinyService in an intent; player.playlist is not changed here.
		Intent i = new Intent(tinyService.ACTION_FILL_LIST, null, player, tinyService.class);
		// The cast holds because items is always created as an ArrayList.
		i.putStringArrayListExtra("list", (ArrayList<String>) items);
		player.startService(i);
	}
}
