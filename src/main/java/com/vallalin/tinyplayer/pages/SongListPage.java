/*
 * Lists the device's audio tracks from the MediaStore in an expandable list. It supports sorting,
 * filtering on one column value, searching titles in memory and marking the file that is playing.
 * createView inflates the layout and calls updateArguments, which restarts the loader.
 * onCreateLoader builds a query from sortMode and an optional "limiter"/"limitType" pair, and
 * onLoadFinished copies every row into SongEntry objects held by a new SongAdapter. Starting a
 * search snapshots the adapter's songs into allSongs, each text change filters that snapshot, and
 * onClose restores it. Taps and the expanded row's buttons act on the current adapter, and
 * playback sends its whole path list and the tapped index to tinyService.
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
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
import com.vallalin.tinyplayer.misc.PlusLinkClickListener;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as its own loader, query-text and search-close callback. The loader id is the page type's
 * ordinal, so each restartLoader replaces the earlier song query instead of running next to it.
 */
public class SongListPage extends PageBase implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Sort code read by onCreateLoader, starting at 2 (title ascending). The sort dialog changes
     * it, a "change_sort" argument overrides it, and the back button resets it to 2 when it clears
     * the limiter.
     */
    private int sortMode = 2;
    /**
     * Current loader arguments. hasLimiter, onBackPressed and setMenuVisible read the "limiter"
     * key from this field, not from the bundle the loader received.
     */
    private Bundle arguments;
    private ActionSlideExpandableListView songList;
    private View listOverlay;
    private View emptyView;
    private View loadingView;
    private View overlayText;
    /**
     * Replaced on every load, search keystroke and search close. startPlayback and the action
     * buttons read from it, so positions always refer to the list on screen, filtered or not.
     */
    private SongAdapter adapter;
    private SearchView searchView;
    /**
     * Snapshot taken when search starts. Filtering always runs over this array and not over the
     * filtered adapter, so deleting characters from the query widens the results again.
     */
    private SongEntry[] allSongs;
    private boolean searchActive = false;
    /**
     * Display settings loaded in onShow. getView applies them only when it inflates a row, so
     * recycled rows keep the values they got at inflation.
     */
    private boolean hideIcon;
    private boolean hideExpandButton;
    private boolean fastScrollEnabled;
    private int textSize;
    private int textSize2;
    private int textColor;
    private int textColor2;
    private int playingIndicatorColor;

    public SongListPage(tinyPlayer player, Bundle arguments) {
        super(player);
        this.arguments = arguments;
    }

    /**
     * Chooses append or replace from the player's appendItems flag, then sends the full path list
     * of the current adapter plus the index. Example: a search shows 3 of 50 songs and the user
     * taps the second. The service receives those three paths and tracknr 1.
     */
    private void startPlayback(int trackNr) {
        Intent intent;
        if (player.appendItems) {
            intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_APPEND_LIST_AND_PLAY", null, player, tinyService.class);
        } else {
            intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class);
        }
        ArrayList<String> files = new ArrayList<>();
        for (SongEntry s : adapter.songs) {
            files.add(s.path);
        }
        intent.putExtra("list", files);
        intent.putExtra("tracknr", trackNr);
        player.startService(intent);
    }

    @Override
    public void updateArguments(Bundle arguments) {
        // Stores the bundle first, because hasLimiter and the menu read the field. restartLoader
        // then drops the previous query and calls onCreateLoader with these arguments, so passing
        // null loads every track.
        this.arguments = arguments;
        player.getSupportLoaderManager().restartLoader(getType().ordinal(), arguments, this);
    }

    public void scrollToSong(Bundle arguments, int position) {
        // -1 means the song was not found, and the list is left where it is. setSelection
        // otherwise brings that row to the top.
        if (position != -1) {
            songList.setSelection(position);
        }
    }

    // Creates the loader that queries the MediaStore for audio tracks
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows the loading view and an empty placeholder adapter while the query runs, so rows
        // from the previous load are not shown under a new sort or filter.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        songList.setAdapter(new SongAdapter(player, 0, new SongEntry[]{}));
        String limit = "";
        String limitType = "";
        // Both keys must be present to filter. If only one is given, limit stays empty and the
        // unfiltered query below is used.
        if (args != null && args.getString("limiter") != null && args.getString("limitType") != null) {
            limit = args.getString("limiter");
            limitType = args.getString("limitType");
        }
        if (args != null) {
            // A "change_sort" flag lets the caller force a sort code through the arguments.
            // Without it the current sortMode is kept.
            if (args.getBoolean("change_sort")) {
                sortMode = args.getInt("sortmode");
            }
        }

        // sort codes: even values sort ascending, odd values descending
        String sortname = "";
        boolean descending = false;

        // Maps the code to a column and a direction. Example: sortMode 7 gives the ALBUM column,
        // descending, so the sort order becomes the album column followed by " COLLATE NOCASE
        // DESC".
        switch (sortMode) {
            case 2:
                sortname = MediaStore.Audio.Media.TITLE;
                descending = false;
                break;
            case 3:
                sortname = MediaStore.Audio.Media.TITLE;
                descending = true;
                break;
            case 11:
                sortname = MediaStore.Audio.Media.YEAR;
                descending = true;
                break;
            case 10:
                sortname = MediaStore.Audio.Media.YEAR;
                descending = false;
                break;
            case 6:
                sortname = MediaStore.Audio.Media.ALBUM;
                descending = false;
                break;
            case 7:
                sortname = MediaStore.Audio.Media.ALBUM;
                descending = true;
                break;
            case 8:
                sortname = MediaStore.Audio.Media.ARTIST;
                descending = false;
                break;
            case 9:
                sortname = MediaStore.Audio.Media.ARTIST;
                descending = true;
                break;
            case 4:
                sortname = MediaStore.Audio.Media.TRACK;
                descending = false;
                break;
            case 5:
                sortname = MediaStore.Audio.Media.TRACK;
                descending = true;
                break;
            case 21:
                sortname = MediaStore.Audio.Media.DATA;
                descending = true;
                break;
            case 20:
                sortname = MediaStore.Audio.Media.DATA;
                descending = false;
                break;
        }

        // The column order matters: onLoadFinished reads indexes 0 to 3 as title, artist, album
        // and path. Reordering this array means changing the SongEntry construction too.
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};
        // COLLATE NOCASE makes SQLite order names without regard to letter case, so "abba" and
        // "ABBA" sort together.
        String sortOrder = sortname + " COLLATE NOCASE";
        if (descending) {
            sortOrder += " DESC";
        }


        if (limit != null && !limit.isEmpty()) {
            // limitType is put into the SQL as a column name, and limit is bound as the argument.
            // Example: limitType "artist" with limiter "X" selects rows where artist = 'X'.
            String selection = limitType + " = ?";
            String[] selectionArgs = {limit};
            return new android.support.v4.content.CursorLoader(player, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        } else {

            if (listOverlay != null) {
                listOverlay.setVisibility(View.GONE);
            }
            if (overlayText != null) {
                overlayText.setVisibility(View.GONE);
            }
            return new android.support.v4.content.CursorLoader(player, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        }
    }

    private boolean hasLimiter() {
        // An empty limiter string counts as no limiter, which matches the isEmpty test in
        // onCreateLoader.
        return arguments != null && arguments.getString("limiter") != null && !arguments.getString("limiter").isEmpty();
    }

    // Loader reset callback
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }

    // Loader finished callback: fills the list from the cursor
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor shows the empty message without a search term and installs an
        // empty adapter, so search and playback have an array to read.
        if (data == null || data.getCount() == 0) {
            onSetup();
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            SongEntry[] songs = {};
            adapter = new SongAdapter(player, R.layout.songitem, songs);
            songList.setAdapter(adapter);
        } else {
            //have data

            if (data.moveToFirst()) {
                // Copies each row into its own object so the list never reads the loader-owned
                // cursor. The loop advances the cursor once per row, for exactly getCount rows.
                SongEntry[] songs = new SongEntry[data.getCount()];
                for (int i = 0; i < data.getCount(); i++) {
                    songs[i] = new SongEntry(data.getString(0), data.getString(1), data.getString(2), data.getString(3));
                    data.moveToNext();
                }
                loadingView.setVisibility(View.GONE);
                adapter = new SongAdapter(player, R.layout.songitem, songs);
                songList.setAdapter(adapter);
            }
        }

        // All rows have been copied into SongEntry objects by this point. The cursor stays open:
        // the loader owns it and may deliver it again.
        // Menu visibility depends on the limiter and search state, which this load may have
        // changed.
        player.invalidateOptionsMenu();
        // New SongEntry objects start with playing false, so the playing marker is set again on
        // the new adapter.
        onAttach();
    }

    @Override
    protected void onSetup() {
        showEmptyMessage(null);
    }

    /**
     * Builds the empty-list text with three tappable phrases, each preceded by a non-breaking
     * space that an icon replaces. The icon size is the offset dimension plus the text size in
     * pixels, so it grows with the font.
     */
    private void showEmptyMessage(String searchText) {
        TextView emptyText = (TextView) view.findViewById(R.id.description);

        int iconSize = view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset) + (int) emptyText.getTextSize();
        String text;
        if (searchText != null && !searchText.isEmpty()) {
            text = "No audio track \"" + searchText + "\" was found. Either browse local ";
        } else {
            text = "No audio tracks were found. Either browse local ";
        }
        text += "\u00A0files, \u00A0scan for media or listen to some \u00A0radio.";
        Spannable spannable = new SpannableString(text);
        Drawable iconScan = player.getResources().getDrawable(R.drawable.folder);
        iconScan.setBounds(0, 0, iconSize, iconSize);

        Drawable iconRefresh = player.getResources().getDrawable(android.R.drawable.ic_menu_zoom);
        iconRefresh.setBounds(0, 0, iconSize, iconSize);

        Drawable iconStream = player.getResources().getDrawable(R.drawable.radio_big);
        iconStream.setBounds(0, 0, iconSize, iconSize);


        if (searchText != null) {
            // Highlights the first case-insensitive occurrence of the query in the message. That
            // occurrence is at or before the quoted query, because the query is inserted into the
            // text itself.
            spannable.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)), text.toLowerCase().indexOf(searchText.toLowerCase()), text.toLowerCase().indexOf(searchText.toLowerCase()) + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        spannable.setSpan(new ImageSpan(iconScan, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00A0files"), text.indexOf("\u00A0files") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Opens the file browser as a new page. This clickable range starts after the icon
        // character.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                player.openPage(Page.PageType.FILES, null, true);
            }
        }, text.indexOf("\u00A0files") + 1, text.indexOf("\u00A0files") + "\u00A0files".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ImageSpan(iconRefresh, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00A0scan for media"), text.indexOf("\u00A0scan for media") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Starts the media scanner with request code 6. The result is delivered to the
                // player activity.
                player.startActivityForResult(new Intent(player, MediaScanner.class), 6);
            }
        }, text.indexOf("\u00A0scan for media"), text.indexOf("\u00A0scan for media") + "\u00A0scan for media".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        spannable.setSpan(new ImageSpan(iconStream, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00A0radio"), text.indexOf("\u00A0radio") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                player.openPage(Page.PageType.STREAMHUB, null, true);
            }
        }, text.indexOf("\u00A0radio"), text.indexOf("\u00A0radio") + "\u00A0radio".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        emptyText.setText(spannable);
        // LinkMovementMethod is needed for the TextView to route taps to the ClickableSpans.
        // Without it the links do nothing.
        emptyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View createView(ViewGroup parent) {
        view = player.getLayoutInflater().inflate(R.layout.songlistpage, parent, false);
        songList = (ActionSlideExpandableListView) view.findViewById(R.id.songlist);
        // One listener handles taps, long presses and the five action buttons of the expanded row.
        ItemClickListener itemClickListener = new ItemClickListener();
        songList.setItemActionListener(itemClickListener, R.id.pli_play, R.id.pli_add, R.id.pli_share, R.id.pli_properties, R.id.pli_favorite);
        songList.setOnItemClickListener(itemClickListener);
        songList.setOnItemLongClickListener(itemClickListener);

        // The list shows this container by itself whenever the adapter is empty.
        songList.setEmptyView(view.findViewById(R.id.emptyviewcontainer));
        loadingView = view.findViewById(R.id.loadingview);
        emptyView = view.findViewById(R.id.empty);
        // When the authorized flag is false, the list is disabled and the overlay text opens
        // PlusLinkClickListener. Otherwise the overlay is hidden.
        if (!tinyPlayerApp.authorized) {
            songList.setEnabled(false);
            view.findViewById(R.id.overlay_text).setOnClickListener(new PlusLinkClickListener(player));
        } else {
            songList.setEnabled(true);
            view.findViewById(R.id.list_overlay).setVisibility(View.GONE);
        }
        songList.setCacheColorHint(player.backgroundColor);
        // Uses the value loaded by the last onShow.
        songList.setFastScrollEnabled(fastScrollEnabled);
        // Starts the first load. It must run after songList, loadingView and emptyView are
        // assigned, because onCreateLoader uses all three.
        updateArguments(arguments);
        return view;
    }

    // Search query callback; the query is not handled here
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling. Filtering
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // While searching, lists the saved songs whose title holds the text (any case), highlighted; none gives the
        // empty text for it.
        if (!searchActive) return false;
        ArrayList<SongEntry> found = new ArrayList<>();
        // Compares lowercased strings. Example: for titles "Alpha", "beta" and "Gamma", the query
        // "BE" keeps only "beta".
        for (SongEntry entry : allSongs) if (entry.title.toLowerCase().contains(newText.toLowerCase())) found.add(entry);
        adapter = new SongAdapter(player, R.layout.songitem, found.toArray(new SongEntry[0]), newText);
        songList.setAdapter(adapter);
        // With no match, the empty message is rebuilt around the query so the typed text appears
        // highlighted. Returning true marks the change as handled.
        if (found.isEmpty()) { showEmptyMessage(newText); emptyView.setVisibility(View.VISIBLE); }
        return true;
    }

    @Override
    public void onStart() {
        if (songList != null) {
            // Gives the list focus when the page starts, for key navigation.
            songList.requestFocus();
        }
    }

    @Override
    public void onStop() {
        // Leaves search mode on stop. Otherwise the page would come back filtered with navigation
        // still disabled.
        if (searchActive) {
            searchView.clearFocus();
            onClose();
        }
    }

    @Override
    public void onShow() {
        // Reads the app's shared preference file and falls back to resource defaults for each key
        // not stored there.
        SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);

        textSize = prefs.getInt("songlist_textsize", player.getResources().getInteger(R.integer.default_songlist_textsize));
        textColor = prefs.getInt("songlist_textcolor", player.getResources().getColor(R.color.default_songlist_textcolor));
        textSize2 = prefs.getInt("songlist_textsize2", player.getResources().getInteger(R.integer.default_songlist_textsize2));
        textColor2 = prefs.getInt("songlist_textcolor2", player.getResources().getColor(R.color.default_songlist_textcolor2));
        playingIndicatorColor = prefs.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
        fastScrollEnabled = prefs.getBoolean("songlist_fastscroll", player.getResources().getBoolean(R.bool.default_songlist_fastscroll));
        hideIcon = prefs.getBoolean("songlist_hideicon", player.getResources().getBoolean(R.bool.default_songlist_hideicon));
        hideExpandButton = prefs.getBoolean("songlist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_songlist_hideexpandbtn));
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onCreate() {
        // Scrolls to the row of the playing file if it is in the current list. The CPButton menu
        // item calls this too.
        if (player.currentFile != null && player.currentFile.isFile()) {
            int currentPlayingPosition = -1;
            if (adapter != null) {
                currentPlayingPosition = adapter.findPosition(player.currentFile.getPath());
            }
            if (currentPlayingPosition != -1) {
                scrollToSong(arguments, currentPlayingPosition);
            }
        }
    }

    @Override
    public void onAttach() {
        // Sets the playing flag on the current file's entry and redraws, so getView paints the
        // marker and the play icon.
        if (player.currentFile != null && player.currentFile.isFile()) {
            int currentPlayingPosition = -1;
            if (adapter != null) {
                currentPlayingPosition = adapter.findPosition(player.currentFile.getPath());
            }
            if (currentPlayingPosition != -1) {
                adapter.getItem(currentPlayingPosition).playing = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDetach() {
        // Clears the flag set by onAttach for the file that is playing now.
        if (player.currentFile != null && player.currentFile.isFile()) {
            int currentPlayingPosition = -1;
            if (adapter != null) {
                currentPlayingPosition = adapter.findPosition(player.currentFile.getPath());
            }
            if (currentPlayingPosition != -1) {
                adapter.getItem(currentPlayingPosition).playing = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        reload();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public Page.PageType getType() {
        return Page.PageType.SONGS;
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    // Search close callback: restores the full song list
    @Override
    public boolean onClose() {
        // Puts back the full snapshot and re-enables the navigation that setMenuVisible disabled.
        // It also rebuilds the menu so the normal song group replaces the search group. Returning
        // false keeps the SearchView's default close behavior.
        searchActive = false;
        adapter = new SongAdapter(player, R.layout.songitem, allSongs);
        songList.setAdapter(adapter);
        player.setNavigationEnabled(true);
        player.invalidateOptionsMenu();
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.mediafile;
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves search, then drops a filter. Returning false lets the caller handle
        // back as usual.
        if (searchActive) {
            onClose();
            return true;
        }
        if (hasLimiter()) {
            reload();
            return true;
        }
        return false;
    }

    @Override
    public void onOptionsItemSelected(int id) {
        switch (id) {
            case R.id.song_backbtn:
                if (hasLimiter()) {
                    // Clears the filter and returns to title ascending. Passing null makes the
                    // arguments field null, so hasLimiter becomes false and the back button hides.
                    sortMode = 2;
                    updateArguments(null);
                }
                break;
            case R.id.CPButton:
                onCreate();
                break;
            case R.id.sort:
                showSortDialog();
                break;
            case R.id.search:
                // Snapshots the rows on screen before search starts. This snapshot, filtered or
                // not, is what search filters and what onClose restores.
                allSongs = adapter.songs;
                searchActive = true;
                player.invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public void setMenuVisible(Menu menu, boolean visible) {
        // While searching, only the search group is shown. The action view is expanded, wired to
        // this page and cleared each time the menu is shown.
        if (searchActive) {
            menu.setGroupVisible(R.id.searchgroup, visible);
            if (visible) {
                android.support.v4.view.MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
                searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.searchview));
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setQueryHint("Song name...");
                searchView.setQuery("", false);
                // IME_FLAG_NO_EXTRACT_UI stops the keyboard's full-screen editor from covering the
                // list in landscape.
                searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                player.setNavigationEnabled(false);
            }
        } else {
            menu.setGroupVisible(R.id.SongMenuGroup, visible);
            // The back button appears only while a filter is applied.
            menu.findItem(R.id.song_backbtn).setVisible(hasLimiter());
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.song_view);
    }

    /**
     * Maps dialog rows to sort codes. Rows 0 to 9 become which + 2, and rows 10 and 11 become 20
     * and 21. Example: row 5 gives 7, album descending. It then reloads with the current
     * arguments, keeping any filter.
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);
        builder.setTitle(R.string.sortby_songs)
                .setItems(R.array.songlist_sortmenu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                sortMode = 2;
                                break;
                            case 1:
                                sortMode = 3;
                                break;
                            case 2:
                                sortMode = 4;
                                break;
                            case 3:
                                sortMode = 5;
                                break;
                            case 4:
                                sortMode = 6;
                                break;
                            case 5:
                                sortMode = 7;
                                break;
                            case 6:
                                sortMode = 8;
                                break;
                            case 7:
                                sortMode = 9;
                                break;
                            case 8:
                                sortMode = 10;
                                break;
                            case 9:
                                sortMode = 11;
                                break;
                            case 10:
                                sortMode = 20;
                                break;
                            case 11:
                                sortMode = 21;
                                break;
                        }
                        updateArguments(arguments);
                        // The 'which' argument contains the index position of the selected item
                    }
                });
        builder.create().show();
    }

    /**
     * One track copied from the cursor. The playing flag is set by onAttach, cleared by onDetach
     * and read by getView.
     */
    private class SongEntry {
        String title;
        String artist;
        String album;
        String path;
        boolean playing = false;

        public SongEntry(String title, String artist, String album, String path) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.path = path;
        }
    }

    /**
     * Keeps its own reference to the array so findPosition and getView index the same data the
     * ArrayAdapter holds. A non-null highlight makes every title show a marked match.
     */
    private class SongAdapter extends ArrayAdapter<SongEntry> {
        int layoutRes;
        Context context;
        SongEntry[] songs;
        private String highlightText;
        Drawable artistIcon, albumIcon;
        /**
         * -1 means not yet measured. The first inflated row sets it from the artist text size and
         * sizes both shared icons once.
         */
        int iconSize = -1;

        public SongAdapter(Context context, int resource, SongEntry[] songs) {
            this(context, resource, songs, null);
        }

        public SongAdapter(Context context, int resource, SongEntry[] songList, String highlight) {
            super(context, resource, songList);
            layoutRes = resource;
            this.context = context;
            songs = songList;
            if (highlight != null) {
                // Lowercased once here, because getView searches the lowercased title.
                this.highlightText = highlight.toLowerCase();
            }
            // A single artist drawable and album drawable are shared by every row of this adapter,
            // so their bounds only need setting once.
            artistIcon = context.getResources().getDrawable(R.drawable.artist);
            albumIcon = context.getResources().getDrawable(R.drawable.album);
        }

        private class ViewHolder {
            TextView titleView;
            TextView artistView;
            TextView albumView;
            LinearLayout container;
            ImageView icon;
        }

        /**
         * Linear scan for an exact path match that returns the first index, or -1 if none matches
         * or songs is null. The argument must not be null, since equals is called on it.
         */
        public int findPosition(String path) {

            int position = -1;
            if (songs != null) {
                for (int i = 0; i < songs.length; i++) {
                    if (path.equals(songs[i].path)) {
                        position = i;
                        break;
                    }
                }
            }
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // Only new rows are inflated and styled. Recycled rows get their holder back from the
            // tag and keep their styling.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();

                holder.titleView = (TextView) row.findViewById(R.id.title);
                holder.artistView = (TextView) row.findViewById(R.id.artistname);
                holder.albumView = (TextView) row.findViewById(R.id.albumtitle);
                holder.container = (LinearLayout) row.findViewById(R.id.songitem);
                holder.icon = (ImageView) row.findViewById(R.id.icon);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.titleView.setTextColor(textColor);
                // Secondary text is a percentage of the title size. Example: 16 sp and 75 gives 12
                // sp. The 100f keeps the division from truncating 75/100 to 0.
                holder.artistView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (textSize2 / 100f));
                holder.albumView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (textSize2 / 100f));
                holder.artistView.setTextColor(textColor2);
                holder.albumView.setTextColor(textColor2);
                if (hideIcon) {
                    row.findViewById(R.id.icon).setVisibility(View.GONE);
                }
                if (hideExpandButton) {
                    row.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
                }
                // While the authorized flag is false, rows cannot be expanded to their action
                // buttons.
                if (!tinyPlayerApp.authorized) {
                    row.findViewById(R.id.expandable_toggle_button).setEnabled(false);
                }
                row.setTag(holder);
                if (iconSize == -1) {
                    iconSize = (int) holder.artistView.getTextSize();
                    artistIcon.setBounds(0, 0, iconSize, iconSize);
                    albumIcon.setBounds(0, 0, iconSize, iconSize);
                }

                holder.artistView.setCompoundDrawables(artistIcon, null, null, null);
                holder.albumView.setCompoundDrawables(albumIcon, null, null, null);
            } else {
                holder = (ViewHolder) row.getTag();


            }
            SongEntry entry = songs[position];
            if (highlightText == null) {
                holder.titleView.setText(entry.title);
            } else {
                Spannable spannable = new SpannableString(entry.title);
                // Every title in a filtered list contains the query, so pos is a valid start.
                // Example: "Blue Sky" with "sky" gives pos 5 and a span from 5 to 8.
                int pos = entry.title.toLowerCase().indexOf(highlightText);
                spannable.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), pos, pos + highlightText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.titleView.setText(spannable);
            }
            holder.artistView.setText(entry.artist);
            holder.albumView.setText(entry.album);


            if (entry.playing) {

                // From Jelly Bean on, a three-stop gradient is used: the edges take the indicator
                // color with the cpalpha alpha, and the center takes the full color. Older
                // versions get a solid fill.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    final GradientDrawable gradient = (GradientDrawable) player.getResources().getDrawable(R.drawable.currentlyplayingbg);

                    int argb = android.graphics.Color.argb(player.getResources().getInteger(R.integer.cpalpha),
                            Color.red(playingIndicatorColor),
                            Color.green(playingIndicatorColor),
                            Color.blue(playingIndicatorColor));
                    gradient.setColors(new int[]{argb, playingIndicatorColor, argb});
                    holder.container.setBackgroundDrawable(gradient);
                } else {
                    holder.container.setBackgroundColor(playingIndicatorColor);
                }

                holder.icon.setImageResource(R.drawable.play);
            } else {
                // A recycled row may have painted the playing marker, so the background and icon
                // are reset for every other entry.
                holder.container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.icon.setImageResource(R.drawable.mediafile);
            }
            return row;
        }
    }

    /**
     * Positions from these callbacks index the current adapter, which is the filtered list during
     * search.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startPlayback(position);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ((ImageView) view.findViewById(R.id.expandable_toggle_button)).performClick();
            return true;
        }

        // Action button callback of the expanded list item
        @Override
        public void onClick(View itemView, View clickedView, int position) {
            switch (clickedView.getId()) {

                case R.id.pli_play:
                    startPlayback(position);
                    break;
                case R.id.pli_add:
                    // Looks up the entry through the current adapter, so a position in a filtered
                    // list gets the matching filtered song.
                    player.addFileToPlaylist(new File(adapter.getItem(position).path));
                    break;
                case R.id.pli_share:
                    player.shareFile(new File(adapter.getItem(position).path));
                    break;
                case R.id.pli_properties:
                    player.showFileProperties(new File(adapter.getItem(position).path));
                    break;
                case R.id.pli_favorite:
                    player.addFileFavorite(new File(adapter.getItem(position).path));
                    break;
            }
        }
    }
}
