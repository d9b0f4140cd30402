/*
 * Shows the device's artists from the MediaStore as a list page with expandable rows. A
 * CursorLoader queries each artist's name, album count and track count in the chosen sort order.
 * onLoadFinished turns the rows into ArtistItem objects held by an ArtistAdapter, and onAttach
 * then marks the row of the current track's artist. Tapping a row opens a popup that leads to the
 * albums or songs page limited to that artist. Search mode saves the full array in allArtists,
 * shows filtered adapters while the query changes, and onClose restores it. When nothing is found,
 * a text with icons and tappable links is shown.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.dialogs.MediaScanner;
import com.vallalin.tinyplayer.dialogs.actions.MenuItem2;
import com.vallalin.tinyplayer.dialogs.actions.PopupMenu;
import com.vallalin.tinyplayer.misc.PlusLinkClickListener;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

/**
 * Serves as the loader callback for the artist cursor and also as the search view's query and
 * close listener, so a single instance drives both the loading and the search flow.
 */
public class ArtistListPage extends PageBase implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	SearchView searchView;

	public ArtistListPage(tinyPlayer player) {
		super(player);
	}

	/**
	 * One row of the list; the two count fields hold finished display text such as "3 albums"
	 * rather than numbers, and playing decides the row's highlight in getView.
	 */
	public static class ArtistItem {
		boolean playing = false;
		String artistName, albumsText, tracksText;

		public ArtistItem(String artistName, String numofalbums, String numoftracks) {
			this.artistName = artistName;
			this.albumsText = numofalbums;
			this.tracksText = numoftracks;
		}
	}

	/**
	 * Static so any holder of a player can open it; both actions pass the artist name as limiter
	 * together with the two count texts, so the target page gets them without another query. The
	 * item ids 0 and 1 added below must match the cases of the switch.
	 */
	public static void showArtistActions(final tinyPlayer player, final ArtistItem artist) {
		// Action dialog for artists
		// 0: Show albums
		// 1: Show tracks
		PopupMenu dialog = new PopupMenu(player);
		dialog.setHeaderTitle(player.getString(R.string.page_longclickDialogTitle));
		dialog.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
			@Override
			public void onItemSelected(MenuItem2 item) {
				Bundle bundle = new Bundle();
				switch (item.getItemId()) {
					case 0:
						// Show albums
						bundle.putString("limiter", artist.artistName);
						bundle.putString("numofalbums", artist.albumsText);
						bundle.putString("numoftracks", artist.tracksText);
						bundle.putBoolean("change_sort", true);
						bundle.putInt("sortmode", 17);
						player.openPage(Page.PageType.ALBUMS, bundle, true);
						break;
					case 1:
						// Show tracks
						bundle.putString("limiter", artist.artistName);
						bundle.putString("numofalbums", artist.albumsText);
						bundle.putString("numoftracks", artist.tracksText);
						bundle.putString("limitType", "artist");
						bundle.putBoolean("change_sort", true);
						bundle.putInt("sortmode", 2);
						player.openPage(Page.PageType.SONGS, bundle, true);
						break;
				}
			}
		});
		dialog.addItem(0, R.string.artist_action1).setIcon(player.getResources().getDrawable(R.drawable.album));
		dialog.addItem(1, R.string.artist_action2).setIcon(player.getResources().getDrawable(R.drawable.mediafile));
		dialog.show();
	}

	private View loadingView, emptyView;
	private ActionSlideExpandableListView listView;
	private ArtistAdapter adapter;

	/**
	 * Display settings read from preferences in onShow and applied in ArtistAdapter.getView when a
	 * row is inflated; albumTextScale is a percentage of artistTextSize, and before any onShow all
	 * of these are zero or false.
	 */
	private int artistTextSize, artistTextColor, albumTextScale, albumTextColor, playingColor;
	private boolean fastScroll, hideIcon, hideExpandButton;

	/**
	 * Sort code read by onCreateLoader; showSortDialog sets it to one of 8, 9, 12, 13, 14 or 15
	 * and reloads, and 8 is the start value.
	 */
	private int sortMode = 8;

	/**
	 * Reached through restartLoader in updateArguments; it shows the loading view and hides the
	 * empty text first, then builds a query on the external artist table. For example sortMode 13
	 * gives the NUMBER_OF_ALBUMS column followed by " COLLATE NOCASE DESC", while 8 gives the
	 * ARTIST column with " COLLATE NOCASE" and no DESC.
	 */
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		String sortColumn = "";
		int sortOrder = 0;
		switch (sortMode) {
		case 8:
			// Alphabetic, ascending
			sortColumn = MediaStore.Audio.Artists.ARTIST;
			sortOrder = 0;
			break;
		case 9:
			// Alphabetic, descending
			sortColumn = MediaStore.Audio.Artists.ARTIST;
			sortOrder = 1;
			break;
		case 12:
			// Number of albums, ascending
			sortColumn = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS;
			sortOrder = 0;
			break;
		case 13:
			// Number of albums, descending
			sortColumn = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS;
			sortOrder = 1;
			break;
		case 14:
			// Number of tracks, ascending
			sortColumn = MediaStore.Audio.Artists.NUMBER_OF_TRACKS;
			sortOrder = 0;
			break;
		case 15:
			// Number of tracks, descending
			sortColumn = MediaStore.Audio.Artists.NUMBER_OF_TRACKS;
			sortOrder = 1;
			break;
		}
		// The column order here is the order onLoadFinished reads by index: 0 is the name, 1 the
		// album count, 2 the track count.
		String[] proj = new String[] {
				MediaStore.Audio.Artists.ARTIST,
				MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
		};

		String sortString = sortColumn + " COLLATE NOCASE";
		if (sortOrder != 0) sortString += " DESC";

		return new android.support.v4.content.CursorLoader(player, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, proj, null, null, sortString);
	}

	/**
	 * Inflates the page, wires one ArtistClickListener to row clicks, long clicks and the five
	 * action buttons of the expandable panel, then starts the loader through updateArguments, so
	 * the list fills asynchronously after this returns.
	 */
	@Override
	public View createView(ViewGroup parentView) {
		view = player.getLayoutInflater().inflate(R.layout.artistlistpage, parentView, false);
		listView = (ActionSlideExpandableListView) view.findViewById(R.id.artistlist);

		ArtistClickListener listener = new ArtistClickListener();
		listView.setItemActionListener(listener, R.id.pli_goto, R.id.pli_add, R.id.pli_share, R.id.pli_properties, R.id.pli_favorite);
		listView.setOnItemClickListener(listener);
		listView.setOnItemLongClickListener(listener);
		// The whole container serves as the list's empty view, while emptyView and loadingView are
		// switched by hand in onCreateLoader and onLoadFinished.
		listView.setEmptyView(view.findViewById(R.id.emptyviewcontainer));
		loadingView = view.findViewById(R.id.loadingview);
		emptyView = view.findViewById(R.id.empty);

		// Without authorization the list stays disabled and the overlay stays visible, its text
		// handing clicks to the link listener; with it the overlay is hidden.
		if (tinyPlayerApp.authorized) {
			listView.setEnabled(true);
			view.findViewById(R.id.list_overlay).setVisibility(View.GONE);
		} else {
			listView.setEnabled(false);
			view.findViewById(R.id.overlay_text).setOnClickListener(new PlusLinkClickListener(player));
		}

		listView.setCacheColorHint(player.backgroundColor);

		// Uses the value last read by onShow; if onShow has not run yet, fastScroll is still
		// false.
		listView.setFastScrollEnabled(fastScroll);

		updateArguments(null);
		return view;
	}

	/**
	 * Also run by the CPButton menu action. It scrolls only when a file is playing and the adapter
	 * holds the current artist; before the first load finishes the adapter is null and nothing
	 * happens.
	 */
	@Override
	public void onCreate() {
		// Scroll to the artist that is currently playing
		if (player.currentFile != null && player.currentFile.isFile()) {
			int position = -1;
			if (adapter != null) position = adapter.positionOf(player.trackArtist);
			if (position != -1) {
				scrollToPosition(null, position);
			}
		}
	}

	@Override
	public void onOptionsItemSelected(int id) {
		switch (id) {
		case R.id.CPButton:
			onCreate();
			break;
		case R.id.sort:
			showSortDialog();
			break;
		case R.id.search:
			// Keeps the full item array so that onClose can put it back when search ends.
			allArtists = adapter.items;
			// Setting searchMode before the menu is invalidated makes setMenuVisible show the
			// search group instead of the artist group.
			searchMode = true;
			player.invalidateOptionsMenu();
			break;
		}
	}

	@Override
	public void updateArguments(Bundle args) {
		// The loader id is the page type's ordinal, so this page always reuses one loader;
		// restarting drops the previous query and calls onCreateLoader again.
		player.getSupportLoaderManager().restartLoader(getType().ordinal(), args, this);
	}

	/**
	 * args is ignored; -1, the not-found result of positionOf, leaves the list where it is.
	 */
	public void scrollToPosition(Bundle args, int position) {
		if (position != -1) {
			listView.setSelection(position);
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
	}

	/**
	 * A null or empty cursor takes the else branch, which shows an empty adapter and the generic
	 * empty message; otherwise every row becomes an ArtistItem and a new adapter replaces the old
	 * one.
	 */
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				ArtistItem[] items = new ArtistItem[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++) {
					// Singular only for an exact "1": a count of "1" gives "1 album", while "4"
					// gives "4 albums" and "0" gives "0 albums".
					String numofalbums = cursor.getString(1).equals("1") ? cursor.getString(1) + " album" : cursor.getString(1) + " albums";
					String numoftracks = cursor.getString(2).equals("1") ? cursor.getString(2) + " track" : cursor.getString(2) + " tracks";
					items[i] = new ArtistItem(cursor.getString(0), numofalbums, numoftracks);
					cursor.moveToNext();
				}
				loadingView.setVisibility(View.GONE);
				adapter = new ArtistAdapter(player, R.layout.artistitem, items);
				listView.setAdapter(adapter);
			}
		} else {
			// onSetup fills the description with the generic message, since it passes no name.
			onSetup();
			emptyView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			ArtistItem[] items = new ArtistItem[0];
			adapter = new ArtistAdapter(player, R.layout.artistitem, items);
			listView.setAdapter(adapter);
		}
		// The cursor stays open: the loader owns it and may deliver it again.
		// New items start with playing false, so the playing row is marked again on the fresh
		// adapter.
		onAttach();
	}

	@Override
	protected void onSetup() {
		showEmptyMessage(null);
	}

	/**
	 * searchMode is true from the search menu action until onClose; allArtists, saved at search
	 * start, is the source for every filtered adapter and for restoring the full list.
	 */
	boolean searchMode = false;
	ArtistItem[] allArtists;

	/**
	 * In search mode it expands the search action view, opens it with an empty query and hooks
	 * this page up as query and close listener; navigation stays off until onClose turns it on
	 * again. IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen edit field.
	 */
	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
		if (searchMode) {
			menu.setGroupVisible(R.id.searchgroup, visible);
			if (visible) {
				MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
				searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.searchview));
				searchView.setIconified(false);
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
				searchView.setQueryHint("Artist name...");
				searchView.setQuery("", false);
				searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				player.setNavigationEnabled(false);
			}
		} else {
			menu.setGroupVisible(R.id.ArtistMenuGroup, visible);
		}
	}

	/**
	 * Returning false leaves submit to the search view's default handling; filtering happens on
	 * every text change instead.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// While searching, lists the saved artists whose name holds the text (any case), highlighted; none gives the
		// empty text for it.
		if (!searchMode) return false;
		java.util.List<ArtistItem> found = new java.util.ArrayList<>();
		// Case-insensitive substring test: "beat" matches "The Beatles", and an empty query
		// matches every artist.
		for (ArtistItem item : allArtists) if (item.artistName.toLowerCase().contains(newText.toLowerCase())) found.add(item);
		// The filtered array holds the same ArtistItem objects as allArtists, so a playing flag
		// set on one shows in the other; the query goes to the adapter so getView can highlight
		// the match.
		adapter = new ArtistAdapter(player, R.layout.artistitem, found.toArray(new ArtistItem[0]), newText);
		listView.setAdapter(adapter);
		if (found.isEmpty()) { showEmptyMessage(newText); emptyView.setVisibility(View.VISIBLE); }
		return true;
	}

	/**
	 * Returning true consumes back while searching, so back ends the search instead of leaving the
	 * page.
	 */
	@Override
	public boolean onBackPressed() {
		if (searchMode) {
			onClose();
			return true;
		}
		return false;
	}

	@Override
	public PageType getType() {
		return Page.PageType.ARTISTS;
	}

	@Override
	public String getTitle() {
		return player.getResources().getString(R.string.artist_view);
	}

	@Override
	public int getIconRes() {
		return R.drawable.artist;
	}

	@Override
	public void onRefresh() {
		reload();
	}

	/**
	 * Puts back the saved full array without a filter, turns navigation on again and rebuilds the
	 * menu; returning false lets the search view also run its default close behavior.
	 */
	@Override
	public boolean onClose() {
		searchMode = false;
		adapter = new ArtistAdapter(player, R.layout.artistitem, allArtists);
		listView.setAdapter(adapter);
		player.setNavigationEnabled(true);
		player.invalidateOptionsMenu();
		return false;
	}

	@Override
	public void onStart() {
		if (listView != null) listView.requestFocus();
	}

	/**
	 * Leaving the page while searching drops the search view's focus and restores the full list,
	 * so the page is never left in search mode.
	 */
	@Override
	public void onStop() {
		if (searchMode) {
			searchView.clearFocus();
			onClose();
		}
	}

	@Override
	public Bundle getArguments() {
		return null;
	}

	/**
	 * Reads display preferences from the app's main preferences file, falling back to resource
	 * defaults; only rows inflated afterwards pick them up, since getView applies them only when
	 * it creates a new row.
	 */
	@Override
	public void onShow() {
		SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		artistTextSize = prefs.getInt("artistlist_textsize", player.getResources().getInteger(R.integer.default_artistlist_textsize));
		artistTextColor = prefs.getInt("artistlist_textcolor", player.getResources().getColor(R.color.default_artistlist_textcolor));
		albumTextScale = prefs.getInt("artistlist_textsize2", player.getResources().getInteger(R.integer.default_artistlist_textsize2));
		albumTextColor = prefs.getInt("artistlist_textcolor2", player.getResources().getColor(R.color.default_artistlist_textcolor2));
		playingColor = prefs.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
		fastScroll = prefs.getBoolean("artistlist_fastscroll", player.getResources().getBoolean(R.bool.default_artistlist_fastscroll));
		hideIcon = prefs.getBoolean("artistlist_hideicon", player.getResources().getBoolean(R.bool.default_artistlist_hideicon));
		hideExpandButton = prefs.getBoolean("artistlist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_artistlist_hideexpandbtn));
	}

	@Override
	public void onHide() {
	}

	/**
	 * Marks the current artist's row as playing and redraws. It only ever sets the flag, so
	 * onDetach has to clear it; the lookup is an exact, case-sensitive match on the player's
	 * trackArtist.
	 */
	@Override
	public void onAttach() {
		int position = -1;
		if (player.currentFile != null && player.currentFile.isFile()) {
			if (adapter != null) position = adapter.positionOf(player.trackArtist);
			if (position != -1) {
				adapter.getItem(position).playing = true;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirror of onAttach: it looks up the row by trackArtist as it is at call time and clears that
	 * row's flag.
	 */
	@Override
	public void onDetach() {
		int position = -1;
		if (player.currentFile != null && player.currentFile.isFile()) {
			if (adapter != null) position = adapter.positionOf(player.trackArtist);
			if (position != -1) {
				adapter.getItem(position).playing = false;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * A single object handles all list input: a tap opens the action popup, a long press toggles
	 * the row's panel, and the panel buttons act on that row's item.
	 */
	private class ArtistClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {
		@Override
		public void onClick(View itemView, View target, int position) {
			switch (target.getId()) {
			case R.id.pli_goto:
				showArtistActions(player, adapter.getItem(position));
				return;
			case R.id.pli_share:
				player.shareText(adapter.getItem(position).artistName);
				return;
			case R.id.pli_favorite:
				player.addFavorite(adapter.getItem(position).artistName, FavoritesFragment.ItemType.ARTIST, null, adapter.getItem(position).albumsText, adapter.getItem(position).tracksText);
				return;
			case R.id.pli_add:
			case R.id.pli_properties:
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Artist is clicked on, show the actions for this artist
			showArtistActions(player, adapter.getItem(position));
		}

		/**
		 * Simulates a tap on the expand toggle, so a long press opens or closes the same panel;
		 * returning true keeps the press from also counting as a click.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			((ImageView) view.findViewById(R.id.expandable_toggle_button)).performClick();
			return true;
		}
	}

	/**
	 * Keeps its own reference to the item array for positionOf and getView, next to ArrayAdapter's
	 * list; a filter, when given, is stored in lower case and turns on match highlighting.
	 */
	private class ArtistAdapter extends ArrayAdapter<ArtistItem> {
		int layoutId;
		Context context;
		ArtistItem[] items = null;
		Drawable albumIcon, trackIcon;
		/**
		 * Stays -1 until the first row is inflated; then both icons are sized once to the count
		 * text size in pixels and shared by every row.
		 */
		int iconSize = -1;
		private String filter;

		public ArtistAdapter(Context context, int textViewResourceId, ArtistItem[] objects) {
			this(context, textViewResourceId, objects, null);
		}

		public ArtistAdapter(Context context, int textViewResourceId, ArtistItem[] objects, String filter) {
			super(context, textViewResourceId, objects);
			this.layoutId = textViewResourceId;

			this.context = context;
			this.items = objects;

			if (filter != null) this.filter = filter.toLowerCase();

			albumIcon = context.getResources().getDrawable(R.drawable.album);
			trackIcon = context.getResources().getDrawable(R.drawable.mediafile);
		}

		/**
		 * Linear scan for an exact, case-sensitive name; it returns -1 when the name is absent or
		 * there are no items.
		 */
		public int positionOf(String artistName) {
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					if (artistName.equals(items[i].artistName)) return i;
				}
			}
			return -1;
		}

		private class ViewHolder {
			LinearLayout container;
			ImageView icon;
			TextView title, albumsView, tracksView;
		}

		/**
		 * Rows are recycled: preference styling, hidden views and icons are set only when a row is
		 * first inflated, and the ViewHolder in the tag saves the lookups later. Per-position text
		 * and background are set on every call, so a recycled row never keeps another item's
		 * state.
		 */
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;

			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutId, parent, false);

				holder = new ViewHolder();

				holder.title = (TextView) row.findViewById(R.id.title);
				holder.albumsView = (TextView) row.findViewById(R.id.numofalbums);
				holder.tracksView = (TextView) row.findViewById(R.id.numoftracks);
				holder.container = (LinearLayout) row.findViewById(R.id.artistitem);
				holder.icon = (ImageView) row.findViewById(R.id.icon);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, artistTextSize);
				holder.title.setTextColor(artistTextColor);
				// Count text is a percentage of the title size; for example 18 sp with a scale of
				// 75 gives 13.5 sp.
				holder.albumsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, artistTextSize * (albumTextScale / 100F));
				holder.tracksView.setTextSize(TypedValue.COMPLEX_UNIT_SP, artistTextSize * (albumTextScale / 100F));
				holder.albumsView.setTextColor(albumTextColor);
				holder.tracksView.setTextColor(albumTextColor);

				if (hideIcon) row.findViewById(R.id.icon).setVisibility(View.GONE);
				if (hideExpandButton) row.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
				if (!tinyPlayerApp.authorized) row.findViewById(R.id.expandable_toggle_button).setEnabled(false);

				row.setTag(holder);

				if (iconSize == -1) {
					iconSize = (int) holder.albumsView.getTextSize();
					albumIcon.setBounds(0, 0, iconSize, iconSize);
					trackIcon.setBounds(0, 0, iconSize, iconSize);
				}

				holder.albumsView.setCompoundDrawables(albumIcon, null, null, null);
				holder.tracksView.setCompoundDrawables(trackIcon, null, null, null);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			ArtistItem item = items[position];

			if (filter == null) {
				holder.title.setText(item.artistName);
			} else {
				Spannable wordToSpan = new SpannableString(item.artistName);
				// The filter is already lower case, so the match is searched in the lower-cased
				// name; the highlight spans exactly the filter's length from there.
				int filterPosition = item.artistName.toLowerCase().indexOf(filter);
				wordToSpan.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), filterPosition, filterPosition + filter.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				holder.title.setText(wordToSpan);
			}

			holder.albumsView.setText(item.albumsText);
			holder.tracksView.setText(item.tracksText);

			// From JELLY_BEAN on, the currentlyplayingbg shape is recolored with the playing color
			// in the middle, faded to the cpalpha alpha at both ends; GradientDrawable.setColors
			// needs that API level, so older versions get a flat color.
			if (item.playing) {
				// Colorize here
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					GradientDrawable background = (GradientDrawable) player.getResources().getDrawable(R.drawable.currentlyplayingbg);
					int[] colors = new int[3];
					int cpAlpha = player.getResources().getInteger(R.integer.cpalpha);
					colors[0] = Color.argb(cpAlpha, Color.red(playingColor), Color.green(playingColor), Color.blue(playingColor));
					colors[1] = playingColor;
					colors[2] = Color.argb(cpAlpha, Color.red(playingColor), Color.green(playingColor), Color.blue(playingColor));
					background.setColors(colors);
					holder.container.setBackgroundDrawable(background);
				} else {
					holder.container.setBackgroundColor(playingColor);
				}
				holder.icon.setImageResource(R.drawable.play);
			} else {
				// Resetting both the background and the icon here removes the playing look a
				// recycled row may still carry.
				holder.container.setBackgroundColor(Color.TRANSPARENT);
				holder.icon.setImageResource(R.drawable.artist);
			}

			return row;
		}
	}

	/**
	 * Maps the menu index 0 to 5 onto the sort codes that onCreateLoader reads, then reloads; an
	 * index outside that range keeps the old code but still reloads.
	 */
	private void showSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(player);
		builder.setTitle(R.string.sortby_artists)
				.setItems(R.array.artistlist_sortmenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
							case 0: // Alphabetic, ASC
								sortMode = 8;
								break;
							case 1: // Alphabetic, DESC
								sortMode = 9;
								break;
							case 2: // Number of albums, ASC
								sortMode = 12;
								break;
							case 3: // Number of albums, DESC
								sortMode = 13;
								break;
							case 4: // Number of songs, ASC
								sortMode = 14;
								break;
							case 5: // Number of songs, DESC
								sortMode = 15;
								break;
						}
						reload();
					}
				});
		builder.create().show();
	}

	/**
	 * Builds the empty text with three inline icons and three links. The no-break spaces are
	 * anchors: each icon replaces the no-break space before its word, so the text must keep those
	 * exact characters for indexOf to find them. The files link starts after its icon, while the
	 * scan and radio links also cover theirs.
	 */
	private void showEmptyMessage(String artistName) {
		TextView descView = (TextView) view.findViewById(R.id.description);
		String description;
		// Icon size is the description's text size in pixels plus a fixed offset from the
		// dimension resources.
		int iconSize = (int) descView.getTextSize() + view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset);

		if (artistName == null || artistName.isEmpty()) {
			description = "No artists were found. Either browse local \u00a0files, \u00a0scan for media or listen to some \u00a0radio.";
		} else {
			description = "No artist \"" + artistName + "\" was found. Either browse local \u00a0files, \u00a0scan for media or listen to some \u00a0radio.";
		}

		Spannable wordToSpan = new SpannableString(description);
		Drawable folderIcon = player.getResources().getDrawable(R.drawable.folder);
		folderIcon.setBounds(0, 0, iconSize, iconSize);
		Drawable scanIcon = player.getResources().getDrawable(android.R.drawable.ic_menu_zoom);
		scanIcon.setBounds(0, 0, iconSize, iconSize);
		Drawable radioIcon = player.getResources().getDrawable(R.drawable.radio_big);
		radioIcon.setBounds(0, 0, iconSize, iconSize);
		// A given name is highlighted at its first case-insensitive occurrence in the message.
		if (artistName != null) {
			wordToSpan.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)), description.toLowerCase().indexOf(artistName.toLowerCase()),
					description.toLowerCase().indexOf(artistName.toLowerCase()) + artistName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		wordToSpan.setSpan(new ImageSpan(folderIcon, ImageSpan.ALIGN_BOTTOM), description.indexOf("\u00a0files"), description.indexOf("\u00a0files") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				player.openPage(PageType.FILES, null, true);
			}
		}, description.indexOf("\u00a0files") + 1, description.indexOf("\u00a0files") + "\u00a0files".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new ImageSpan(scanIcon, ImageSpan.ALIGN_BOTTOM), description.indexOf("\u00a0scan for media"), description.indexOf("\u00a0scan for media") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Request code 6 identifies the scanner's result when it comes back to the player
				// activity.
				player.startActivityForResult(new Intent(player, MediaScanner.class), 6);
			}
		}, description.indexOf("\u00a0scan for media"), description.indexOf("\u00a0scan for media") + "\u00a0scan for media".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new ImageSpan(radioIcon, ImageSpan.ALIGN_BOTTOM), description.indexOf("\u00a0radio"), description.indexOf("\u00a0radio") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				player.openPage(PageType.STREAMHUB, null, true);
			}
		}, description.indexOf("\u00a0radio"), description.indexOf("\u00a0radio") + "\u00a0radio".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		descView.setText(wordToSpan);
		// LinkMovementMethod is what lets the clickable spans receive taps.
		descView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
