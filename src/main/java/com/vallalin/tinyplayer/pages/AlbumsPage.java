/*
 * Shows the device's music albums as an expandable list, loaded from the MediaStore albums table
 * through a CursorLoader and optionally limited to a single artist. Calling createView wires the
 * list and calls updateArguments, which restarts the loader: onCreateLoader builds the sort order
 * and filter, and onLoadFinished folds rows with the same title into AlbumItem objects and
 * installs a new AlbumAdapter. onShow reads the display preferences that getView applies whenever
 * it inflates a row. Searching saves the loaded array in albums, filters it on each keystroke and
 * restores it in onClose. Taps and action-panel buttons open the songs page or call player actions
 * with bundles of string keys.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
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
import com.vallalin.tinyplayer.misc.RoundedCornersTransformation;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.util.ArrayList;

public class AlbumsPage extends PageBase implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener {

    /**
     * Bundle this page was opened with and later given to the loader; a non-empty "limiter" string
     * is an artist name that limits the list, and null means all albums.
     */
    private Bundle arguments;
    private AlbumAdapter adapter;
    private ActionSlideExpandableListView listView;
    private View emptyView, loadingView;
    /**
     * Assigned only in setMenuVisible, while search mode is on and the menu is being shown.
     */
    SearchView searchView;
    /**
     * Full album array saved when search starts, so that onQueryTextChange filters it and onClose
     * rebuilds the list from it.
     */
    AlbumItem[] albums;
    /**
     * Styling read from preferences in onShow: iconSize is in pixels, textSize is in sp, and
     * secondaryTextSizePercent scales the artist, year and count lines.
     */
    private int iconSize, textSize, secondaryTextSizePercent, secondaryTextColor, textColor;
    private boolean fastScroll, hideIcon, hideExpandButton;
    private int playingColor;
    boolean searchMode = false;
    /**
     * Sort code that onCreateLoader turns into an ORDER BY clause: 6 to 9 and 14 to 19 are
     * handled, and 6, title ascending, is the default.
     */
    private int sortMode = 6;

    /**
     * Applies a sort code from the bundle only when "change_sort" is true; otherwise the default
     * of 6 stays.
     */
    public AlbumsPage(tinyPlayer player, Bundle bundle) {
        super(player);
        arguments = bundle;
        if(bundle != null && bundle.getBoolean("change_sort")) {
            sortMode = arguments.getInt("sortmode");
        }
    }

    /**
     * Shows the loading view, turns sortMode into a column and direction, and adds an exact artist
     * match when the bundle carries a non-empty "limiter".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle bundle) {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        if(bundle != null && bundle.getBoolean("change_sort")) {
            sortMode = bundle.getInt("sortmode");
        }
        boolean reverse = false;
        String mode = "";
        // Even sort modes sort ascending, the following odd ones descending
        switch (sortMode) {
            case 6:
                reverse = false;
                mode = "album";
                break;
            case 7:
                reverse = true;
                mode = "album";
                break;
            case 8:
                reverse = false;
                mode = "artist";
                break;
            case 9:
                reverse = true;
                mode = "artist";
                break;
            case 14:
                reverse = false;
                mode = "numsongs";
                break;
            case 15:
                reverse = true;
                mode = "numsongs";
                break;
            case 16:
                reverse = false;
                mode = "minyear";
                break;
            case 17:
                reverse = true;
                mode = "minyear";
                break;
            case 18:
                reverse = false;
                mode = "maxyear";
                break;
            case 19:
                reverse = true;
                mode = "maxyear";
                break;
        }
        // onLoadFinished reads columns by index, so this order is fixed: 0 art path, 1 album, 2
        // artist, 3 first year, 4 last year, 5 song count.
        String[] proj = {
                MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.FIRST_YEAR,
                MediaStore.Audio.Albums.LAST_YEAR, MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        // For example, sortMode 17 gives "minyear COLLATE NOCASE DESC", so text sorts without
        // regard to case and in descending order.
        String sortOrder = mode + " COLLATE NOCASE";
        if(reverse)
            sortOrder = sortOrder + " DESC";


        String where = null;
        String[] selectionArgs = null;
        // The artist name is passed as a selection argument bound to the "?" placeholder, so it is
        // never spliced into the SQL text.
        if (bundle != null
                && bundle.getString("limiter") != null
                && !bundle.getString("limiter").isEmpty()) {
            where = MediaStore.Audio.Albums.ARTIST + " = ?";
            selectionArgs = new String[] {
                    bundle.getString("limiter")
            };
        }
        Uri baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(player, baseUri, proj,
                where, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // A null or empty cursor shows the artist fallback text when a filter is set, or the
        // general empty text otherwise, and installs an empty adapter so the list drops any
        // earlier rows.
        if (cursor == null || cursor.getCount() == 0) {
            if (hasArtistFilter()) {
                showArtistFallback();
            } else {
                // No albums found
                onSetup();
            }
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            AlbumItem[] albums = new AlbumItem[0];
            adapter = new AlbumAdapter(player, R.layout.albumitem, albums);
            listView.setAdapter(adapter);
        } else {
            if (cursor.moveToFirst()) {
                ArrayList<AlbumItem> items = new ArrayList<AlbumItem>();
                ArrayList<String> names = new ArrayList<String>();
                String year = "";
                // Walks exactly getCount() rows from the first one, moving forward at the end of
                // each pass.
                for (int i = 0; i < cursor.getCount(); i++) {
                    year = "";
                    // The song count column is read as a string and parsed to an int before it is
                    // summed.
                    int num = Integer.parseInt(cursor.getString(5));
                    // First year 1999 and last year 2003 give "1999 - 2003", equal years give
                    // "1999", and a missing first year leaves the text empty even when a last year
                    // exists.
                    if (cursor.getString(3) != null && !cursor.getString(3).isEmpty()) {
                        year = "" + cursor.getString(3);
                        if (cursor.getString(4) != null && !cursor.getString(4).isEmpty()
                                && !year.equals(cursor.getString(4))) {
                            year += " - " + cursor.getString(4);
                        }
                    }
                    // Rows with the same album title merge into the first one seen: their song
                    // counts add up, and that first row's art, artist and years are kept. The
                    // names list runs parallel to items, so indexOf returns the matching item's
                    // index.
                    if (names.contains(cursor.getString(1))) {
                        items.get(names.indexOf(cursor.getString(1))).trackCount += num;
                    } else {
                        names.add(cursor.getString(1));
                        items.add(new AlbumItem(cursor.getString(0), cursor.getString(1),
                                cursor.getString(2),
                                num, year));
                    }
                    cursor.moveToNext();
                }
                AlbumItem[] albums = items.toArray(new AlbumItem[0]);
                loadingView.setVisibility(View.GONE);
                adapter = new AlbumAdapter(player, R.layout.albumitem, albums);
                listView.setAdapter(adapter);
            }
        }
        // The rows have already been copied into AlbumItems. The cursor stays open: the loader
        // owns it and may deliver it again.
        player.invalidateOptionsMenu();

        // Runs after the new adapter is installed so that the playing flag is set on the items now
        // shown.
        onAttach();
    }

    /**
     * Same test as in onCreateLoader, but applied to the stored arguments rather than the loader's
     * bundle.
     */
    private boolean hasArtistFilter() {
        return arguments != null && arguments.getString("limiter") != null
                && !arguments.getString("limiter").isEmpty();
    }

    /**
     * Replaces the empty text with a message that offers the artist's songs instead. The icon size
     * is the dimension offset plus the description's text size in pixels.
     */
    private void showArtistFallback() {
        TextView descr = (TextView) view
                .findViewById(R.id.description);
        int size = view.getResources().getDimensionPixelSize(
                R.dimen.emptyview_iconoffset)
                + (int) descr.getTextSize();
        // Each non-breaking space marks a place where an ImageSpan, one character long, draws an
        // icon over that space.
        String nbsp = "\u00A0";
        String word = nbsp + arguments.getString("limiter");
        String message = "No albums from " + word + " were found. "
                + "Show all belonging " + nbsp + "songs instead.";
        Spannable text = new SpannableString(message);
        Drawable artistImg = player.getResources().getDrawable(R.drawable.artist);
        artistImg.setBounds(0, 0, size, size);
        Drawable fileImg = player.getResources().getDrawable(R.drawable.mediafile);
        fileImg.setBounds(0, 0, size, size);
        // The word starts with the non-breaking space, so indexOf(word) finds the space just
        // before the artist name, where the artist icon is drawn.
        text.setSpan(new ImageSpan(artistImg, ImageSpan.ALIGN_BOTTOM),
                message.indexOf(word), message.indexOf(word) + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ImageSpan(fileImg, ImageSpan.ALIGN_BOTTOM),
                message.indexOf(nbsp + "songs"), message.indexOf(nbsp + "songs") + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable area spans the non-breaking space and "songs", so tapping either the icon
        // or the word opens the songs page.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the songs page limited to this artist and passes the album and track
                // counts from the arguments through unchanged; "change_sort" makes that page apply
                // sort mode 2.
                Bundle bundle = new Bundle();
                bundle.putString("limiter", arguments.getString(
                        "limiter"));
                bundle.putString("numofalbums", arguments.getString(
                        "numofalbums"));
                bundle.putString("numoftracks", arguments.getString(
                        "numoftracks"));
                bundle.putString("limitType",
                        "artist");
                bundle.putBoolean("change_sort", true);
                bundle.putInt("sortmode", 2);
                player.openPage(
                        Page.PageType.SONGS, bundle,
                        true);
            }
        }, message.indexOf(nbsp + "songs"), message.indexOf(nbsp + "songs") + (nbsp + "songs").length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descr.setText(text);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        descr.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    /**
     * ArrayAdapter over a fixed AlbumItem array. A non-null filter makes getView highlight the
     * matching part of each title. The artist and file icons are single Drawable instances shared
     * by every row.
     */
    private class AlbumAdapter extends ArrayAdapter<AlbumItem> {

        int layoutId;
        Context context;
        AlbumItem[] albums;
        private String filter;
        Drawable artistIcon, mediaIcon;
        int compoundIconSize = -1;

        public AlbumAdapter(Context context, int textViewResourceId,
                            AlbumItem[] objects) {
            this(context, textViewResourceId, objects, null);
        }

        public AlbumAdapter(Context context, int res, AlbumItem[] objects,
                            String filter) {
            super(context, res, objects);
            layoutId = res;
            this.context = context;
            albums = objects;
            // Lowercased once here so that getView can search the lowercased title directly.
            if (filter != null)
                this.filter = filter.toLowerCase();
            artistIcon = context.getResources().getDrawable(R.drawable.artist);
            mediaIcon = context.getResources().getDrawable(R.drawable.mediafile);
        }

        /**
         * Linear scan for the first exact, case-sensitive title match; returns -1 when nothing
         * matches or there is no array. Because onLoadFinished merges titles, a loaded list holds
         * each title once.
         */
        public int findPosition(String album) {
            if (albums != null) {
                for (int i = 0; i < albums.length; i++) {
                    if (album.equals(albums[i].title)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Inflates and styles a row only when no view is recycled, caching its child views in a
         * ViewHolder. Every call then sets the text, art and background for the given position.
         */
        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            ViewHolder holder;
            if (cv == null) {
                cv = ((Activity) context).getLayoutInflater().inflate(
                        layoutId, parent, false);
                holder = new ViewHolder();

                holder.title = (TextView) cv.findViewById(R.id.title);
                holder.artistName = (TextView) cv.findViewById(R.id.artistname);
                holder.trackCount = (TextView) cv.findViewById(R.id.numoftracks);
                holder.year = (TextView) cv.findViewById(R.id.year);
                holder.root = (LinearLayout) cv.findViewById(R.id.albumitem);
                holder.icon = (ImageView) cv.findViewById(R.id.icon);
                holder.icon.getLayoutParams().width = iconSize;
                holder.icon.getLayoutParams().height = iconSize;

                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.title.setTextColor(textColor);
                // Dividing by 100f keeps the scale fractional: textSize 18 at 75 percent gives
                // 13.5 sp, whereas integer division would give 0.
                holder.artistName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSizePercent / 100f));
                holder.trackCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSizePercent / 100f));
                holder.year.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSizePercent / 100f));
                holder.artistName.setTextColor(secondaryTextColor);
                holder.trackCount.setTextColor(secondaryTextColor);
                holder.year.setTextColor(secondaryTextColor);
                if (hideIcon) {
                    holder.icon.setVisibility(View.GONE);
                }
                if (hideExpandButton) {
                    cv.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
                }

                // Without authorization the expand toggle of every new row is disabled.
                if (!tinyPlayerApp.authorized) {
                    cv.findViewById(R.id.expandable_toggle_button).setEnabled(false);
                }

                cv.setTag(holder);

                // compoundIconSize holds the pixel size of the shared icons. -1
                // means the icons are not sized yet. They are sized once, from the secondary text
                // size of the first row inflated.
                if (compoundIconSize == -1) {
                    compoundIconSize = (int) holder.artistName.getTextSize();
                    artistIcon
                            .setBounds(0, 0, compoundIconSize, compoundIconSize);
                    mediaIcon.setBounds(0, 0, compoundIconSize, compoundIconSize);
                }
                holder.artistName.setCompoundDrawables(artistIcon, null, null,
                        null);
                holder.trackCount.setCompoundDrawables(mediaIcon, null, null,
                        null);
            } else {
                holder = (ViewHolder) cv.getTag();
            }
            AlbumItem item = albums[position];

            if (filter == null) {
                holder.title.setText(item.title);
            } else {
                Spannable text = new SpannableString(item.title);
                // Title "Abbey Road" with filter "road" gives start 6, and the highlight covers
                // characters 6 to 10.
                int start = item.title.toLowerCase().indexOf(filter);
                text.setSpan(
                        new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), start,
                        start + filter.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.title.setText(text);
            }
            holder.artistName.setText(item.artist);
            holder.year.setText(item.year);
            holder.trackCount.setText(formatTrackCount(item.trackCount));

            // Loads the album art scaled to an iconSize square, with the corner radius at one
            // twentieth of it (120 px gives 6 px); the blank album image shows while loading and
            // after an error.
            com.squareup.picasso.Picasso.with(AlbumsPage.this.player)
                    .load(item.artFile)
                    .error(R.drawable.blankalbum)
                    .placeholder(R.drawable.blankalbum)
                    .resize(iconSize, iconSize)
                    .centerInside()
                    .transform(new RoundedCornersTransformation(iconSize / 20))
                    .into(holder.icon);

            // The playing row gets a horizontal gradient on Jelly Bean and later: full playing
            // color in the middle, and the same RGB at the resource alpha at both ends. Older
            // versions get a plain fill.
            if (item.playing) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    GradientDrawable grad = (GradientDrawable) AlbumsPage.this.player.getResources()
                            .getDrawable(R.drawable.currentlyplayingbg);
                    int bright = Color.argb(AlbumsPage.this.player.getResources().getInteger(R.integer.cpalpha),
                            Color.red(playingColor), Color.green(playingColor),
                            Color.blue(playingColor));
                    grad.setColors(new int[]{
                            bright, playingColor, bright
                    });
                    holder.root.setBackgroundDrawable(grad);
                } else {
                    holder.root.setBackgroundColor(playingColor);
                }
            } else {
                // A recycled row may have been the playing one, so the background is reset each
                // time a row is bound.
                holder.root.setBackgroundColor(Color.TRANSPARENT);
            }
            return cv;
        }

        /**
         * Holds the child views looked up once at inflation, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView title, artistName, year, trackCount;
            LinearLayout root;
            ImageView icon;
        }
    }

    private void onAlbumTap(AlbumItem album) {
    }

    /**
     * One object handles plain taps, long presses and the action-panel buttons that createView
     * registers with the list.
     */
    private class AlbumItemListener implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            openAlbumSongs(player, adapter.getItem(pos));
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            ((ImageView) view.findViewById(R.id.expandable_toggle_button)).performClick();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }

        @Override
        public void onClick(View expandedView, View clickedView, int position) {
            switch (clickedView.getId()) {
                case R.id.pli_goto:
                    openAlbumSongs(player,
                            adapter.getItem(position));
                    break;
                case R.id.pli_add:
                    onAlbumTap(adapter.getItem(position));
                    break;
                case R.id.pli_properties:
                    break;
                case R.id.pli_favorite:
                    // Saves the album as a favorite with its title, artist and formatted track
                    // count.
                    player.addFavorite(adapter.getItem(position).title,
                            FavoritesFragment.ItemType.ALBUM, null,
                            adapter.getItem(position).artist,
                            formatTrackCount(adapter.getItem(position).trackCount));
                    break;
                case R.id.pli_share:
                    // Shares text such as "Abbey Road by The Beatles", leaving out " by" when the
                    // artist is null or empty.
                    String album = adapter.getItem(position).title;
                    if (adapter.getItem(position).artist != null
                            && !adapter.getItem(position).artist.isEmpty()) {
                        album += " by " + adapter.getItem(position).artist;
                    }
                    player.shareText(album);
                    break;
            }
        }
    }

    private static String formatTrackCount(int tracks) {
        // 1 gives "1 track", while 0 and 12 give "0 tracks" and "12 tracks".
        return tracks == 1 ? tracks + " track" : tracks + " tracks";
    }

    /**
     * Static, so it works from any page that holds the player. It opens the songs page limited to
     * this album title, with sort mode 4 applied through "change_sort" and the track count passed
     * as already formatted text.
     */
    public static void openAlbumSongs(tinyPlayer player,
                                      AlbumItem album) {
        Bundle bundle = new Bundle();
        bundle.putString("limiter", album.title);
        bundle.putString("limitType", "album");
        bundle.putString("artistname", album.artist);
        bundle.putString("numoftracks", formatTrackCount(album.trackCount));
        bundle.putBoolean("change_sort", true);
        bundle.putInt("sortmode", 4);
        player.openPage(Page.PageType.SONGS,
                bundle, true);
    }

    /**
     * One row of the list: art file, title, artist, year text and track count. The playing flag is
     * set and cleared by onAttach and onDetach.
     */
    public static class AlbumItem {

        String title, artist, year;
        File artFile;
        int trackCount;
        boolean playing = false;

        public AlbumItem(String art, String title, String artist,
                         int trackCount, String year) {
            // Albums without art get a null file.
            if (art != null)
                artFile = new File(art);
            else
                artFile = null;

            this.title = title;
            this.artist = artist;
            this.trackCount = trackCount;
            this.year = year;
        }
    }

    @Override
    public View createView(ViewGroup container) {
        // Must run before any loader callback, because those callbacks use listView, loadingView
        // and emptyView assigned here. The final updateArguments starts the first query.
        view = player.getLayoutInflater().inflate(R.layout.albumlistpage, container, false);
        listView = (ActionSlideExpandableListView) view.findViewById(R.id.albumlist);
        AlbumItemListener listener = new AlbumItemListener();
        // Registers which ids in the expanded panel are sent to the listener's onClick() method.
        listView.setItemActionListener(listener, R.id.pli_goto, R.id.pli_add, R.id.pli_favorite, R.id.pli_share, R.id.pli_properties);
        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(listener);
        // The list shows this container by itself whenever its adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.emptyviewcontainer));
        loadingView = view.findViewById(R.id.loadingview);
        emptyView = view.findViewById(R.id.empty);
        // Without authorization the list is disabled, and tapping the overlay text goes to
        // PlusLinkClickListener.
        if (tinyPlayerApp.authorized) {
            listView.setEnabled(true);
            view.findViewById(R.id.list_overlay).setVisibility(View.GONE);
        } else {
            listView.setEnabled(false);
            view.findViewById(R.id.overlay_text).setOnClickListener(new PlusLinkClickListener(player));
        }
        listView.setCacheColorHint(player.backgroundColor);
        listView.setFastScrollEnabled(fastScroll);
        updateArguments(arguments);
        return view;
    }


    @Override
    public void onCreate() {
        // Scrolls to the album whose title equals player.trackAlbum, but only when a file is
        // playing and an adapter has been loaded.
        if (player.currentFile != null && player.currentFile.isFile()) {
            int p = -1;
            if (adapter != null) {
                p = adapter.findPosition(player.trackAlbum);
            }
            if (p != -1) {
                scrollToPosition(arguments, p);
            }
        }
    }

    /**
     * Calling setSelection moves the list so that row p is at the top.
     */
    public void scrollToPosition(Bundle bundle, int p) {
        if (p != -1) {
            listView.setSelection(p);
        }
    }

    @Override
    public void setMenuVisible(Menu menu, boolean menuVisible) {
        // In search mode this shows the search group and opens the search view with an empty
        // query, and disables navigation until onClose. Otherwise it shows the album group, with
        // the back button only while an artist filter is active.
        if (searchMode) {
            menu.setGroupVisible(R.id.searchgroup, menuVisible);
            if (menuVisible) {
                android.support.v4.view.MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
                searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.searchview));
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setQueryHint("Album name...");
                searchView.setQuery("", false);
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen editor in
                // landscape.
                searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                player.setNavigationEnabled(false);
            }
        } else {
            menu.setGroupVisible(R.id.AlbumMenuGroup, menuVisible);
            menu.findItem(R.id.album_backbtn).setVisible(hasArtistFilter());
        }

    }

    /**
     * Fills the empty text with links to the file browser, the media scanner and the radio page.
     * When the query is not empty, the message names that query.
     */
    protected void showEmptyMessage(String query) {
        TextView descr = (TextView) view
                .findViewById(R.id.description);
        int size = view.getResources().getDimensionPixelSize(
                R.dimen.emptyview_iconoffset)
                + (int) descr.getTextSize();
        String nbsp = "\u00A0";
        String message = "No albums were found. Either";
        if (query != null && !query.isEmpty()) {
            message = "No album \"" + query + "\" was found. Either";
        }
        message += " browse local " + nbsp + "files, " + nbsp + "scan for media "
                + "or listen to some " + nbsp + "radio.";
        Spannable text = new SpannableString(message);
        Drawable fileImg = player.getResources().getDrawable(R.drawable.folder);
        fileImg.setBounds(0, 0, size, size);
        Drawable scannerImg = player.getResources().getDrawable(
                android.R.drawable.ic_menu_zoom);
        scannerImg.setBounds(0, 0, size, size);
        Drawable radioImg = player.getResources().getDrawable(R.drawable.radio_big);
        radioImg.setBounds(0, 0, size, size);

        // The query's case-insensitive position in the message is highlighted. An empty, non-null
        // query keeps the general message and adds a zero-length span at 0.
        if (query != null) {
            BackgroundColorSpan span = new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground));
            text.setSpan(span,
                    message.toLowerCase().indexOf(query.toLowerCase()),
                    message.toLowerCase().indexOf(query.toLowerCase())
                            + query.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The icon covers the space before "files", while the clickable part starts one character
        // later and covers only the word. For "scan for media" and "radio" the clickable part also
        // covers the icon.
        text.setSpan(new ImageSpan(fileImg, ImageSpan.ALIGN_BOTTOM),
                message.indexOf(nbsp + "files"), message.indexOf(nbsp + "files") + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                player.openPage(Page.PageType.FILES,
                        null, true);
            }
        }, message.indexOf(nbsp + "files") + 1, message.indexOf(nbsp + "files")
                + (nbsp + "files").length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ImageSpan(scannerImg, ImageSpan.ALIGN_BOTTOM),
                message.indexOf(nbsp + "scan for media"),
                message.indexOf(nbsp + "scan for media") + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Launches the MediaScanner activity with request code 6.
                player.startActivityForResult(
                        new Intent(player, MediaScanner.class), 6);
            }
        }, message.indexOf(nbsp + "scan for media"), message.indexOf(nbsp
                + "scan for media")
                + (nbsp + "scan for media").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ImageSpan(radioImg, ImageSpan.ALIGN_BOTTOM),
                message.indexOf(nbsp + "radio"), message.indexOf(nbsp + "radio") + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                player.openPage(
                        Page.PageType.STREAMHUB, null, true);
            }
        }, message.indexOf(nbsp + "radio"), message.indexOf(nbsp + "radio")
                + (nbsp + "radio").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descr.setText(text);
        descr.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onOptionsItemSelected(int itemId) {
        switch (itemId) {
            case R.id.sort:
                showSortDialog();
                break;
            // Drops the artist filter: resets the sort to title ascending and restarts the loader
            // with no arguments, so all albums load.
            case R.id.album_backbtn:
                if (hasArtistFilter()) {
                    sortMode = 6;
                    updateArguments(null);
                }
                break;
            case R.id.CPButton:
                // Runs onCreate again to scroll back to the playing album.
                onCreate();
                break;
            case R.id.search:
                // Keeps the full album array so onClose can rebuild the unfiltered list when search
                // ends.
                albums = adapter.albums;
                searchMode = true;
                // Rebuilding the menu makes setMenuVisible run again, now in search mode.
                player.invalidateOptionsMenu();
                break;
        }

    }

    /**
     * Maps each dialog position to a sort code: 0 to 3 give 6 to 9, 4 to 7 give 16 to 19, and 8
     * and 9 give 14 and 15.
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);
        builder.setTitle(R.string.sortby_albums)
                .setItems(R.array.albumlist_sortmenu,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        sortMode = 6;
                                        break;
                                    case 1:
                                        sortMode = 7;
                                        break;
                                    case 2:
                                        sortMode = 8;
                                        break;
                                    case 3:
                                        sortMode = 9;
                                        break;
                                    case 4:
                                        sortMode = 16;
                                        break;
                                    case 5:
                                        sortMode = 17;
                                        break;
                                    case 6:
                                        sortMode = 18;
                                        break;
                                    case 7:
                                        sortMode = 19;
                                        break;
                                    case 8:
                                        sortMode = 14;
                                        break;
                                    case 9:
                                        sortMode = 15;
                                        break;
                                }
                                // Restarts the loader with the current bundle. onCreateLoader
                                // keeps the chosen sortMode unless that bundle carries
                                // "change_sort", whose "sortmode" then takes its place.
                                updateArguments(arguments);
                            }
                        });
        builder.create().show();
    }

    @Override
    protected void onSetup() {
        // Shows the general empty text, which has no query highlight.
        showEmptyMessage(null);
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.album_view);
    }

    @Override
    public int getIconRes() {
        return R.drawable.album;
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

    @Override
    public Page.PageType getType() {
        return Page.PageType.ALBUMS;
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // While searching, lists the saved albums whose title holds the text (any case), highlighted; none gives the
        // empty text for it.
        if (!searchMode) return false;
        ArrayList<AlbumItem> found = new ArrayList<>();
        // Filter "road" keeps "Abbey Road" and "ROADTRIP", and an empty filter keeps every saved
        // album.
        for (AlbumItem item : albums) if (item.title.toLowerCase().contains(newText.toLowerCase())) found.add(item);
        adapter = new AlbumAdapter(player, R.layout.albumitem, found.toArray(new AlbumItem[0]), newText);
        listView.setAdapter(adapter);
        if (found.isEmpty()) { showEmptyMessage(newText); emptyView.setVisibility(View.VISIBLE); }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (searchMode) {
            onClose();
            return true;
        } else if (hasArtistFilter()) {
            reload();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        if (listView != null) {
            listView.requestFocus();
        }
    }

    @Override
    public void onStop() {
        // Leaving the page while searching clears the search view's focus and restores the full
        // list.
        if (searchMode) {
            searchView.clearFocus();
            onClose();
        }
    }

    @Override
    public void updateArguments(Bundle bundle) {
        arguments = bundle;
        player.getSupportLoaderManager().restartLoader(getType().ordinal(), arguments,
                AlbumsPage.this);
    }

    @Override
    public void onRefresh() {
        reload();

    }

    @Override
    public void onShow() {
        // Icon size is stored in dp and turned into pixels: 48 at density 2.0 gives 96. These
        // values reach only rows inflated later, because getView styles a row only when it
        // inflates it.
        SharedPreferences p = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        iconSize = (int) (p.getInt("albumlist_iconsize", player.getResources().getInteger(
                R.integer.default_albumlist_iconsize)) * player.getResources()
                .getDisplayMetrics().density);
        textSize = p.getInt("albumlist_textsize", player.getResources().getInteger(
                R.integer.default_albumlist_textsize));
        textColor = p.getInt("albumlist_textcolor", player.getResources().getColor(
                R.color.default_albumlist_textcolor));
        secondaryTextSizePercent = p.getInt("albumlist_textsize2", player.getResources().getInteger(
                R.integer.default_albumlist_textsize2));
        secondaryTextColor = p.getInt("albumlist_textcolor2", player.getResources().getColor(
                R.color.default_albumlist_textcolor2));
        fastScroll = p.getBoolean("albumlist_fastscroll", player.getResources().getBoolean(
                R.bool.default_albumlist_fastscroll));
        playingColor = p.getInt("playingindicatorcolor", player.getResources()
                .getColor(R.color.default_playingindicator));
        hideIcon = p.getBoolean("albumlist_hideicon", player.getResources()
                .getBoolean(R.bool.default_albumlist_hideicon));
        hideExpandButton = p.getBoolean("albumlist_hideexpandbtn", player.getResources()
                .getBoolean(R.bool.default_albumlist_hideexpandbtn));
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onAttach() {
        // Sets the playing flag on the current adapter's item whose title matches the playing
        // track's album, then redraws the list.
        if (player.currentFile != null && player.currentFile.isFile()) {
            int p = -1;
            if (adapter != null) {
                p = adapter.findPosition(player.trackAlbum);
            }
            if (p != -1) {
                adapter.getItem(p).playing = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDetach() {
        // Clears the same item's playing flag, so the highlight goes away from that album.
        if (player.currentFile != null && player.currentFile.isFile()) {
            int p = -1;
            if (adapter != null) {
                p = adapter.findPosition(player.trackAlbum);
            }
            if (p != -1) {
                adapter.getItem(p).playing = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onClose() {
        searchMode = false;
        adapter = new AlbumAdapter(player, R.layout.albumitem, albums);
        listView.setAdapter(adapter);
        player.setNavigationEnabled(true);
        player.invalidateOptionsMenu();
        return false;
    }
}
