/*
 * Shows the saved favorites as an expandable list, searchable and sortable, with per-row action
 * buttons. createView builds the list and wires an ItemClickHandler to it. onCreateLoader then
 * queries FavoriteContentProvider with an order clause built from sortOrder, and onLoadFinished
 * copies each cursor row into a FavoriteItem array that a new FavoritesAdapter shows. Search
 * starts in onOptionsItemSelected, which saves the loaded items in allItems; onQueryTextChange
 * filters that array into a new adapter, and onClose puts the full array back. Click handling
 * always resolves positions against whichever adapter is current.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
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
import android.text.style.DynamicDrawableSpan;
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.contentprovider.FavoriteContentProvider;
import com.vallalin.tinyplayer.pages.AlbumsPage.AlbumItem;
import com.vallalin.tinyplayer.pages.ArtistListPage.ArtistItem;
import com.vallalin.tinyplayer.pages.EpisodeDialog.EpisodeInfo;
import com.vallalin.tinyplayer.pages.FeedPage.Feed;
import com.vallalin.tinyplayer.pages.StreamPage.StreamItem;
import com.vallalin.tinyplayer.podcast.PodcastParser.Episode;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.util.ArrayList;

/**
 * A class for the Favorite List page.
 */
public class FavoritesFragment extends PageBase implements LoaderManager.LoaderCallbacks<Cursor>,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
    /**
     * Stays null until createView runs, which is why onStart checks it before requesting focus.
     */
    private ActionSlideExpandableListView listView;
    /**
     * Title size in sp, read in onShow and applied by getView only when a row is first inflated.
     */
    private int textSize;
    private int textColor;
    /**
     * Secondary lines are sized as this percentage of textSize; for example, 20 sp at 80 gives 16
     * sp.
     */
    private int secondTextSizePercent;
    private int secondTextColor;
    /**
     * Row background used by getView when an item's playing flag is set.
     */
    private int playingColor;
    /**
     * Read in onShow; fast scroll is applied in createView, and the two hide flags are applied in
     * getView to newly inflated rows.
     */
    private boolean fastScroll;
    private boolean hideExpandButton;
    private boolean hideIcon;
    /**
     * Replaced on every load, filter change and search close; the item handlers resolve clicked
     * positions against it, so they see the filtered rows during a search.
     */
    private FavoritesAdapter adapter;

    /**
     * Both views are toggled by onCreateLoader and onLoadFinished; emptyView is also shown when a
     * search finds nothing.
     */
    private View loadingView;
    private View emptyView;
    /**
     * Code read by onCreateLoader: each even code sorts ascending and the next odd code sorts the
     * same column descending. The default, 27, gives dateadded descending.
     */
    private int sortOrder = 27;
    /**
     * Snapshot of the full list, taken when search starts; onQueryTextChange filters it and
     * onClose restores it.
     */
    FavoriteItem[] allItems;

    /**
     * One favorites row as copied in onLoadFinished: id is _id, path is data, artist is data2,
     * album is data3, extra is data4, and dateAdded is already formatted text. What artist and
     * album hold differs by type, as getView and openItem show.
     */
    public static class FavoriteItem
    {
        /**
         * When true, getView paints the playing gradient and swaps the icon for the play image.
         */
        boolean playing = false;
        String name;
        String path;
        String artist;
        String album;
        String extra;
        int id;
        int rating;
        ItemType type;
        String dateAdded;

        public FavoriteItem(int id, ItemType type, String name, String path,
                String artist, String album, String extra, String dateAdded,
                int rating)
        {
            this.name = name;
            this.path = path;
            this.artist = artist;
            this.album = album;
            this.extra = extra;
            this.type = type;
            this.id = id;
            this.rating = rating;
            this.dateAdded = dateAdded;
        }
    }

    /**
     * The stored type column is parsed with valueOf, so each stored string must match a constant
     * name exactly; any other string makes onLoadFinished throw IllegalArgumentException.
     */
    public static enum ItemType
    {
        FILE, FOLDER, ARTIST, ALBUM, STREAM, FEED, EPISODE, CHAPTER;
    }

    public FavoritesFragment(tinyPlayer activity)
    {
        super(activity);
    }

    /**
     * This page takes no arguments, so it always reports null.
     */
    @Override
    public Bundle getArguments()
    {
        return null;
    }

    @Override
    public Page.PageType getType()
    {
        return Page.PageType.FAVORITES;
    }

    @Override
    public void onCreate()
    {
    }

    /**
     * Loads the list's display settings from the main preferences file, falling back to resource
     * defaults. Rows inflated earlier keep their old text styling, because getView styles a row
     * only when it is created.
     */
    @Override
    public void onShow()
    {
        SharedPreferences preferences = player.getApplicationContext()
                .getSharedPreferences(tinyPlayerApp.mainPrefsName,
                        Context.MODE_PRIVATE);
        textSize = preferences.getInt("favoritelist_textsize",
                player.getResources()
                        .getInteger(R.integer.default_favoritelist_textsize));
        textColor = preferences.getInt("favoritelist_textcolor", player
                .getResources().getColor(R.color.default_favoritelist_textcolor));
        secondTextSizePercent = preferences
                .getInt("favoritelist_textsize2",
                        player.getResources().getInteger(
                                R.integer.default_favoritelist_textsize2));
        secondTextColor = preferences.getInt("favoritelist_textcolor2", player
                .getResources()
                .getColor(R.color.default_favoritelist_textcolor2));
        playingColor = preferences.getInt("playingindicatorcolor", player
                .getResources().getColor(R.color.default_playingindicator));
        fastScroll = preferences.getBoolean("favoritelist_fastscroll", player
                .getResources().getBoolean(R.bool.default_favoritelist_fastscroll));
        hideIcon = preferences.getBoolean("favoritelist_hideicon", player.getResources()
                .getBoolean(R.bool.default_favoritelist_hideicon));
        hideExpandButton = preferences.getBoolean("favoritelist_hideexpandbtn", player.getResources()
                .getBoolean(R.bool.default_favoritelist_hideexpandbtn));
    }

    @Override
    public void onAttach()
    {
    }

    @Override
    public void onDetach()
    {
    }

    @Override
    public void onRefresh()
    {
        reload();
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    /**
     * Resets the empty-list text to the version with no search term.
     */
    @Override
    protected void onSetup()
    {
        showEmptyMessage(null);
    }

    /**
     * Builds the empty-list text, in which three media words act as links. Each link word is
     * preceded by a no-break space. An ImageSpan replaces that single character with an icon, and
     * a ClickableSpan over the space plus the word opens the matching page.
     */
    private void showEmptyMessage(String filterText)
    {
        TextView empty = (TextView) view.findViewById(R.id.description);

        Drawable fileIcon;

        // The icon side is the text size in pixels plus a dimension offset; for example, 42 px
        // text with a 6 px offset gives 48 × 48 icons.
        int height = (int) empty.getTextSize()
                + view.getResources().getDimensionPixelSize(
                        R.dimen.emptyview_iconoffset);

        String message = null;
        // A non-empty search term gets the not-found wording, which quotes the term so the
        // highlight below can find it.
        if (filterText != null && !filterText.isEmpty())
        {
            message = "No favorite \"" + filterText
                    + "\" was found. You can favorite any type of media like ";
        } else
            message = "You don't have any favorites yet. You can favorite any type of media like ";
        message += "\u00A0files, \u00A0radio stations, \u00A0podcasts, etc.";
        Spannable span = new SpannableString(message);

        fileIcon = player.getResources().getDrawable(R.drawable.mediafile);
        fileIcon.setBounds(0, 0, height, height);
        Drawable radioIcon = player.getResources().getDrawable(
                R.drawable.radio_big);
        radioIcon.setBounds(0, 0, height, height);
        Drawable podcastIcon = player.getResources().getDrawable(
                R.drawable.podcast);
        podcastIcon.setBounds(0, 0, height, height);

        // Both strings are lowercased so the quoted term matches whatever its case. An empty,
        // non-null term selects the default message and matches at index 0, giving a zero-length
        // span there.
        if (filterText != null)
            span.setSpan(
                    new BackgroundColorSpan(player.getResources().getColor(
                            R.color.selectedTextBackground)),
                    message.toLowerCase().indexOf(filterText.toLowerCase()),
                    message.toLowerCase().indexOf(filterText.toLowerCase())
                            + filterText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The image covers only the no-break space, so the word itself stays as text beside the
        // icon.
        span.setSpan(new ImageSpan(fileIcon, DynamicDrawableSpan.ALIGN_BOTTOM),
                message.indexOf("\u00A0files"),
                message.indexOf("\u00A0files") + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The click area spans the marker and the whole word, so tapping either the icon or the
        // text opens the Files page.
        span.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    player.openPage(Page.PageType.FILES, null,
                            true);
                }
            }, message.indexOf("\u00A0files"),
                message.indexOf("\u00A0files") + "\u00A0files".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        span.setSpan(
                new ImageSpan(radioIcon, DynamicDrawableSpan.ALIGN_BOTTOM), message
                        .indexOf("\u00A0radio stations"), message
                        .indexOf("\u00A0radio stations") + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        player.openPage(Page.PageType.STREAMHUB, null,
                                true);
                    }
                }, message.indexOf("\u00A0radio stations"),
                    message.indexOf("\u00A0radio stations") + "\u00A0radio stations".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
        span.setSpan(
                new ImageSpan(podcastIcon, DynamicDrawableSpan.ALIGN_BOTTOM), message.indexOf("\u00A0podcasts"), message.indexOf("\u00A0podcasts") + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        player.openPage(Page.PageType.PODCASTHUB, null,
                                true);
                    }
                }, message.indexOf("\u00A0podcasts"),
                    message.indexOf("\u00A0podcasts") + "\u00A0podcasts".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
        empty.setText(span);
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
        empty.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * While searching, back closes the search and consumes the event; otherwise false leaves the
     * press to the caller.
     */
    @Override
    public boolean onBackPressed()
    {

        if (searchActive)
        {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onStart()
    {
        if (listView != null)
        {
            listView.requestFocus();
        }
    }

    /**
     * Leaving the page ends any search, so the full list is back when the page is shown again.
     */
    @Override
    public void onStop()
    {
        if (searchActive)
        {
            searchView.clearFocus();
            onClose();
        }
    }

    @Override
    public void onOptionsItemSelected(int itemId)
    {
        switch (itemId)
        {
        case R.id.search:
            // onQueryTextChange iterates allItems, so the loaded list must be saved here before
            // the SearchView can report any text.
            allItems = adapter.items;
            searchActive = true;
            // The menu is rebuilt so that setMenuVisible, with searchActive now true, takes its
            // search branch.
            player.invalidateOptionsMenu();
            break;
        case R.id.sort:
            showSortDialog();
            break;
        }
    }

    /**
     * Maps the dialog's item index to a sortOrder code that onCreateLoader understands, then
     * reloads. The entries in R.array.favoritelist_sortmenu must be in the same order as these
     * cases. For example, picking index 3 sets 31, giving "rating COLLATE NOCASE DESC".
     */
    private void showSortDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);

        builder.setTitle(R.string.sortby_favs).setItems(
                R.array.favoritelist_sortmenu,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case 0:
                            /** Sort by name asc */
                            sortOrder = 2;
                            break;
                        case 1:
                            /** Sort by name desc */
                            sortOrder = 3;
                            break;
                        case 2:
                            /** sort by rating asc */
                            sortOrder = 30;
                            break;
                        case 3:
                            /** sort by rating desc */
                            sortOrder = 31;
                            break;
                        case 4:
                            /** sort by type asc */
                            sortOrder = 28;
                            break;
                        case 5:
                            /** sort by type desc */
                            sortOrder = 29;
                            break;
                        case 6:
                            /** Sort by dateAdded asc */
                            sortOrder = 26;
                            break;
                        case 7:
                            /** Sort by dateAdded desc */
                            sortOrder = 27;
                            break;
                        }
                        // Runs after every pick; an index outside 0–7 leaves sortOrder unchanged
                        // but still reloads.
                        reload();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public String getTitle()
    {
        return player.getResources().getString(R.string.favoritelist_view);
    }

    @Override
    public int getIconRes()
    {
        return R.drawable.favorite;
    }

    /**
     * Filtering already happens on each keystroke, so submit does nothing extra; returning false
     * leaves the default handling to the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Keeps the saved favorites whose name holds the query, ignoring case; the adapter takes
        // the lowercased query, as its highlight needs. When none does, the empty message names it.
        ArrayList<FavoriteItem> found = new ArrayList<FavoriteItem>();
        // An empty query keeps every item, because contains("") is always true. A query such as
        // "Rock" keeps a name such as "Classic rock Radio".
        for (FavoriteItem item : allItems)
        {
            if (item.name.toLowerCase().contains(newText.toLowerCase()))
                found.add(item);
        }
        // The adapter gets the lowercased query, so its indexOf on the lowercased name finds the
        // same match this filter found.
        adapter = new FavoritesAdapter(player, R.layout.favoriteitem, found.toArray(new FavoriteItem[0]), newText.toLowerCase());
        listView.setAdapter(adapter);
        // Rewrites the empty text to quote the query and makes sure it shows.
        if (found.isEmpty())
        {
            showEmptyMessage(newText);
            emptyView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Reads the columns by position in the order of the projection in onCreateLoader: 0 _id, 1
     * name, 2 type, 3 data, 4 data2, 5 data3, 6 data4, 7 dateadded as a long for
     * TimeUtils.formatDateTime, and 8 rating. Changing the projection order means changing these
     * indices too.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        FavoriteItem[] items;
        // A null or empty cursor still installs an empty adapter, so search and the click handlers
        // always have an adapter to read.
        if (cursor != null && cursor.getCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                items = new FavoriteItem[cursor.getCount()];

                for (int i = 0; i < cursor.getCount(); i++)
                {
                    items[i] = new FavoriteItem(cursor.getInt(0),
                            ItemType.valueOf(cursor.getString(2)),
                            cursor.getString(1), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5),
                            cursor.getString(6),
                            TimeUtils.formatDateTime(cursor.getLong(7)),
                            cursor.getInt(8));
                    // Advances one row per iteration, bounded by getCount.
                    cursor.moveToNext();
                }

                loadingView.setVisibility(View.GONE);
                adapter = new FavoritesAdapter(player, R.layout.favoriteitem, items);
                listView.setAdapter(adapter);
            }
        } else
        {
            // Restores the no-search wording before the empty view is shown.
            onSetup();

            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            items = new FavoriteItem[] {};

            adapter = new FavoritesAdapter(player, R.layout.favoriteitem, items);
            listView.setAdapter(adapter);
        }
        // Every row has already been copied into FavoriteItem objects, so nothing shown depends on
        // the cursor once it is closed.
        if (cursor != null)
        {
            cursor.close();
        }
        onAttach();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    /**
     * Shows the loading view and clears the list, then builds the ORDER BY clause. The switch uses
     * fall-through: an odd code sets desc and drops into its even partner's case. For example, 27
     * sets desc and falls to 26, giving "dateadded COLLATE NOCASE DESC".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        /** set loading message */
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // This adapter has no items, so getView never runs and the layout id 0 is never inflated.
        listView.setAdapter(new FavoritesAdapter(player, 0, new FavoriteItem[] {}));

        String sortCriteria = "";

        boolean desc = false;
        switch (sortOrder)
        {
        case 3:
            desc = true;
        case 2:
            sortCriteria = "name";
            break;
        case 29:
            desc = true;
        case 28:
            sortCriteria = "type";
            break;
        case 31:
            desc = true;
        case 30:
            sortCriteria = "rating";
            break;
        case 27:
            desc = true;
        case 26:
            sortCriteria = "dateadded";
            break;
        }

        // Every clause sorts case-insensitively, so "abc" and "ABC" sort together.
        sortCriteria += " COLLATE NOCASE";
        if (desc)
            sortCriteria += " DESC";

        // The order of this array fixes the column indices that onLoadFinished reads.
        String[] projection = new String[] { "_id",
                "name",
                "type", "data",
                "data2",
                "data3",
                "data4",
                "dateadded",
                "rating" };

        // The query results arrive in onLoadFinished.
        return new CursorLoader(player,
                FavoriteContentProvider.contentUri, projection, null, null,
                sortCriteria);
    }

    /**
     * Restarting the loader under the page type's ordinal drops any earlier load. onCreateLoader
     * then runs again with the current sortOrder.
     */
    @Override
    public void updateArguments(Bundle args)
    {

        player.getSupportLoaderManager()
                .restartLoader(getType().ordinal(), args, this);
    }

    /**
     * Puts back the list saved when search began and re-enables the navigation that setMenuVisible
     * turned off. Returning false lets the SearchView finish its own close.
     */
    @Override
    public boolean onClose()
    {
        searchActive = false;
        adapter = new FavoritesAdapter(player, R.layout.favoriteitem, allItems);
        listView.setAdapter(adapter);
        player.setNavigationEnabled(true);
        player.invalidateOptionsMenu();
        return false;
    }

    /**
     * listView, loadingView and emptyView must all be found before reload, because onCreateLoader
     * and onLoadFinished change them.
     */
    @Override
    public View createView(final ViewGroup rootView)
    {
        
        view = player.getLayoutInflater().inflate(
                R.layout.favoritelistpage, rootView, false);

        listView = (ActionSlideExpandableListView) view.findViewById(R.id.favoritelist);
        
        // action buttons for each item
        ItemClickHandler handler = new ItemClickHandler();
        // One handler serves the five per-row action buttons, plain taps and long presses.
        listView.setItemActionListener(handler, R.id.pli_goto, R.id.pli_add, R.id.pli_delete, R.id.pli_share, R.id.pli_properties);
        listView.setOnItemClickListener(handler);
        listView.setOnItemLongClickListener(handler);

        // The list shows this container by itself whenever its adapter has no items.
        listView.setEmptyView(view.findViewById(R.id.emptyviewcontainer));
        loadingView = view.findViewById(R.id.loadingview);
        emptyView = view.findViewById(R.id.empty);
        listView.setCacheColorHint(player.backgroundColor);
        listView.setFastScrollEnabled(fastScroll);

        onSetup();

        reload();

        return view;
    }

    /**
     * Shows a fixed array of favorites. The array is also kept in items so that search can save
     * it. With a non-null filterText, which must be lowercase, each title gets its match
     * highlighted. The three small icons are loaded once per adapter.
     */
    private class FavoritesAdapter extends ArrayAdapter<FavoriteItem>
    {
        Context context;
        int layoutResId;
        /**
         * −1 means the icons have not been sized yet.
         */
        int iconSize = -1;
        private String filterText;
        FavoriteItem[] items = null;
        Drawable artistIcon;
        Drawable albumIcon;
        Drawable mediaIcon;

        /**
         * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private class ViewHolder
        {
            TextView title;
            TextView subtitle;
            TextView data3;
            TextView dateAdded;
            RatingBar rating;
            LinearLayout container;
            ImageView icon;
            View addButton;
            View propertiesButton;
        }

        public FavoritesAdapter(Context context, int textViewResourceId,
                FavoriteItem[] items)
        {
            this(context, textViewResourceId, items, null);
        }

        public FavoritesAdapter(Context context, int textViewResourceId,
                FavoriteItem[] items, String filterText)
        {
            super(context, textViewResourceId, items);
            this.layoutResId = textViewResourceId;
            this.context = context;
            this.items = items;
            this.filterText = filterText;

            artistIcon = context.getResources().getDrawable(R.drawable.artist);
            albumIcon = context.getResources().getDrawable(R.drawable.album);
            mediaIcon = context.getResources()
                    .getDrawable(R.drawable.mediafile);
        }

        /**
         * A new row is inflated, styled and given a holder; a recycled row reuses its holder.
         * Either way, the row is then filled from the item. Each type branch sets the visibility,
         * text and compound drawables it relies on, because a recycled row keeps whatever the
         * previous item left.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null)
            {
                // The context must be an Activity; the fragment always passes player.
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.subtitle = (TextView) row.findViewById(R.id.data2);
                holder.data3 = (TextView) row.findViewById(R.id.data3);
                holder.dateAdded = (TextView) row.findViewById(R.id.dateadded);
                holder.rating = (RatingBar) row.findViewById(R.id.rating);
                holder.container = (LinearLayout) row
                        .findViewById(R.id.favoriteitem);
                holder.icon = (ImageView) row.findViewById(R.id.icon);

                holder.title
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.title.setTextColor(textColor);
                // Dividing by 100f keeps the result fractional; an integer 80/100 would be 0.
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize * (secondTextSizePercent / 100f));
                holder.data3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize
                        * (secondTextSizePercent / 100f));
                holder.dateAdded.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize * (secondTextSizePercent / 100f));
                holder.subtitle.setTextColor(secondTextColor);
                holder.data3.setTextColor(secondTextColor);
                holder.dateAdded.setTextColor(secondTextColor);
                holder.addButton = row.findViewById(R.id.pli_add);
                holder.propertiesButton = row.findViewById(R.id.pli_properties);
                // The hide settings apply only at inflation, so they reach rows created after
                // onShow.
                if(hideIcon)
                    holder.icon.setVisibility(View.GONE);
                if(hideExpandButton)
                {
                    View expandBtn = row.findViewById(R.id.expandable_toggle_button);
                    expandBtn.setVisibility(View.GONE);
                }
                // iconSize starts at -1 and is set once, on the first inflated row, to the
                // subtitle text size in pixels. The three icons are then bounded to that square.
                // setCompoundDrawables draws with each drawable's own bounds, so without this step
                // they would have no size.
                if (iconSize == -1)
                {
                    iconSize = (int) holder.subtitle.getTextSize();
                    artistIcon.setBounds(0, 0, iconSize,
                            iconSize);
                    albumIcon.setBounds(0, 0, iconSize,
                            iconSize);
                    mediaIcon.setBounds(0, 0, iconSize,
                            iconSize);
                }

                row.setTag(holder);
            } else
            {
                holder = (ViewHolder) row.getTag();
            }

            FavoriteItem current = items[position];

            if(filterText == null)
                holder.title.setText(current.name);
            else
            {
                Spannable s = new SpannableString(current.name);
                // The filter guaranteed a match, so i is not −1. For example, a name of "Morning
                // Jazz" with filter "jazz" gives i = 8 and highlights characters 8 to 12.
                int i = current.name.toLowerCase().indexOf(filterText);
                s.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), i, i + filterText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.title.setText(s);
            }
           
            holder.rating.setRating(current.rating);
            holder.dateAdded.setText(current.dateAdded);

            switch (current.type)
            {
            case FOLDER:
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(current.artist);
                holder.icon.setImageResource(R.drawable.fav_folder);
                holder.subtitle.setCompoundDrawables(null, null, null, null);
                holder.data3.setVisibility(View.GONE);
                break;
            case ARTIST:
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(current.artist);
                holder.icon.setImageResource(R.drawable.fav_artist);
                holder.subtitle.setCompoundDrawables(albumIcon, null, null,
                        null);
                holder.data3.setVisibility(View.VISIBLE);
                holder.data3.setText(current.album);
                holder.data3.setCompoundDrawables(mediaIcon, null, null, null);
                break;
            case ALBUM:
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(current.artist);
                holder.icon.setImageResource(R.drawable.fav_album);
                holder.subtitle.setCompoundDrawables(artistIcon, null, null,
                        null);
                holder.data3.setVisibility(View.VISIBLE);
                holder.data3.setText(current.album);
                holder.data3.setCompoundDrawables(mediaIcon, null, null, null);
                break;
            case FILE:
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(current.artist);
                holder.icon.setImageResource(R.drawable.fav_mediafile);
                holder.subtitle.setCompoundDrawables(null, null, null, null);
                holder.data3.setVisibility(View.VISIBLE);
                holder.data3.setText(current.album);
                holder.data3.setCompoundDrawables(null, null, null, null);
                break;
            case STREAM:
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setCompoundDrawables(null, null, null, null);
                holder.data3.setVisibility(View.INVISIBLE);
                // A stream with no artist text shows its path instead.
                if (current.artist == null || current.artist.isEmpty())
                    holder.subtitle.setText(current.path);
                else
                   
                    holder.subtitle.setText(current.artist);
                    
                holder.icon.setImageResource(R.drawable.fav_stream);
                break;
            case FEED:
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(current.artist);
                holder.subtitle.setCompoundDrawables(null, null, null, null);
                holder.data3.setVisibility(View.INVISIBLE);
                holder.icon.setImageResource(R.drawable.fav_feed);
                break;
            case EPISODE:
                 holder.subtitle.setVisibility(View.VISIBLE);
                 holder.subtitle.setText(current.artist);
                 holder.subtitle.setCompoundDrawables(null, null, null, null);
                 holder.data3.setVisibility(View.VISIBLE);
                 holder.data3.setText(current.album);
                 holder.data3.setCompoundDrawables(null, null, null, null);
                 holder.icon.setImageResource(R.drawable.fav_podcast);
                 break;
            case CHAPTER:
                holder.icon.setImageResource(R.drawable.fav_podcast);
                holder.subtitle.setVisibility(View.INVISIBLE);
                holder.data3.setVisibility(View.INVISIBLE);
                break;
            }

            // Only FILE and FOLDER rows can be added, matching the add action, which builds a File
            // from path.
            if (current.type == ItemType.FILE
                    || current.type == ItemType.FOLDER)
            {
                holder.addButton.setEnabled(true);

            } else
            {
                holder.addButton.setEnabled(false);
            }

            if (current.playing)
            {
                // From Jelly Bean on, the row gets a gradient: both edges use playingColor's red,
                // green and blue with an alpha from a resource, and the centre uses playingColor
                // itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    GradientDrawable g = (GradientDrawable) FavoritesFragment.this.player
                            .getResources()
                            .getDrawable(R.drawable.currentlyplayingbg);
                    int edgeColor = Color.argb(
                            FavoritesFragment.this.player.getResources().getInteger(R.integer.cpalpha),
                            Color.red(FavoritesFragment.this.playingColor),
                            Color.green(FavoritesFragment.this.playingColor),
                            Color.blue(FavoritesFragment.this.playingColor));
                    g.setColors(new int[] {
                            edgeColor,
                            FavoritesFragment.this.playingColor,
                            edgeColor });
                    holder.container.setBackgroundDrawable(g);
                } else
                    holder.container
                            .setBackgroundColor(FavoritesFragment.this.playingColor);

                holder.icon.setImageResource(R.drawable.play);
            } else
            {
                // 0 is fully transparent, which clears any highlight a recycled row still carries.
                holder.container.setBackgroundColor(0);
            }

            return (row);
        }
    }

    /**
     * A tap opens the item, and a long press clicks the row's expand toggle. Action buttons are
     * dispatched by their view id.
     */
    private class ItemClickHandler implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {
        @Override
        public void onClick(View itemView, View buttonview, int position)
        {
            switch (buttonview.getId())
            {
                case R.id.pli_goto:
                    openItem(position);
                    break;
                case R.id.pli_add:
                    // A directory is added as a folder, and anything else is added as a single
                    // file to the playlist.
                    FavoriteItem item = adapter.getItem(position);
                    File mediaFile = new File(item.path);
                    if (mediaFile.isDirectory())
                    {
                        player.addFolder(null, mediaFile,
                                false);
                        return;
                    }
                    player.addFileToPlaylist(mediaFile);
                    break;
                case R.id.pli_delete:
                    // Deletes the provider row with this _id, then onRefresh reloads the list; an
                    // id of −1 skips the delete.
                    int id = adapter.getItem(position).id;
                    String selection = "_id = ?";
                    String[] selectionArgs = { id + "" };
                    if(id != -1)
                    {
                      player.getContentResolver().delete(FavoriteContentProvider.contentUri, selection, selectionArgs);
                      onRefresh();
                    }
                    break;
                case R.id.pli_share:
                    player.shareText(adapter.getItem(position).name);
                    break;
                case R.id.pli_properties:
                    showItemProperties(position);
                    break;
            }

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
        long id)
        {
            openItem(position);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so onItemClick does not also fire.
            ImageView btn = (ImageView) view.findViewById(R.id.expandable_toggle_button);
            btn.performClick();
            return true;
        }
    }

    /**
     * Rebuilds the object each target page expects from the stored fields, then opens that page.
     * FILE and FOLDER open the Files page at the absolute path. CHAPTER has no case, so tapping it
     * does nothing.
     */
    private void openItem(int position)
    {
        FavoriteItem fi = adapter.getItem(position);
        Bundle b = new Bundle();
        switch (fi.type)
        {
 
            case FILE:
            case FOLDER:
                b.putString("path", new File(fi.path).getAbsolutePath());
                player.openPage(Page.PageType.FILES, b, true);
                break;
  
            case ARTIST:
                ArtistItem artist = new ArtistItem(fi.name, fi.artist, fi.album);
                ArtistListPage.showArtistActions(player, artist);
                break;
            case ALBUM:
                // An album is identified here by its name alone.
                AlbumItem album = new AlbumItem(null, fi.name, null, 0, null);
                AlbumsPage.openAlbumSongs(player, album);
                break;
            case STREAM:
                StreamItem si = new StreamItem(fi.name, fi.artist, fi.path);
                StreamPage.startStreamService(this.player, si);
                break;
            case FEED:
                // Only the stored path is taken from the favorite for this feed.
                Feed feed = new Feed(0, null, null, fi.path, null, "", false, false, false, "", "");
                FeedPage.openFeed(this.player, feed);
                break;
            case EPISODE:
                Episode episode = new Episode(fi.name, null, fi.artist, fi.album, fi.extra, null, fi.path);
                EpisodeInfo ei = new EpisodeInfo(episode);
                EpisodeDialog.showEpisodeActions(this.player, ei);
                break;
        }
    }

    /**
     * Files and folders show file properties, feeds show feed properties, and episodes show their
     * description. ALBUM, ARTIST and STREAM do nothing, and CHAPTER has no case.
     */
    private void showItemProperties(int position)
    {
        FavoriteItem item = adapter.getItem(position);
        
        switch(item.type)
        {
            case FOLDER:
                player.showFileProperties(new File(item.path));
                break;
            case FILE:
                player.showFileProperties(new File(item.path));
                break;
            case ALBUM:
            case ARTIST:
            case STREAM:
                break;
            case FEED:
                Feed feed = new Feed(0, item.name, item.artist, item.path, null, "", false, false, false, "", "");
                FeedPage.showFeedProperties(player, feed);
                break;
            case EPISODE:
                Episode episode = new Episode(item.name, null, item.artist, item.album, null, null, item.path);
                EpisodeDialog.openDescription(player, episode, false);
                break;
        }
    }
    /**
     * Set in setMenuVisible and used by onStop; searchActive is read by onBackPressed, onStop and
     * setMenuVisible.
     */
    SearchView searchView;
    boolean searchActive = false;

    /**
     * In search mode, the search group is shown. When it is visible, the SearchView is expanded
     * and opened with an empty query, and this page becomes its text and close listener.
     * Navigation is disabled until onClose re-enables it.
     */
    @Override
    public void setMenuVisible(Menu menu, boolean visible)
    {
        if(searchActive)
        {
            menu.setGroupVisible(R.id.searchgroup, visible);
            if(visible)
            {
                android.support.v4.view.MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
                searchView = (SearchView) android.support.v4.view.MenuItemCompat
                        .getActionView(menu.findItem(R.id.searchview));
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setQueryHint("Favorite...");
                searchView.setQuery("", false);
                // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to a full-screen edit
                // box, for example in landscape.
                searchView
                .setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                
                player.setNavigationEnabled(false);
            }
        }
        else
        {
            // Outside search, only the normal favorites menu group is shown.
            menu.setGroupVisible(R.id.FavoriteMenuGroup, visible);
        }
    }
}
