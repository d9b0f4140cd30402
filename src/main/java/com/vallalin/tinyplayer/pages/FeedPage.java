/*
 * Shows the user's saved podcast feeds as an expandable list loaded from the feed content
 * provider, and offers static helpers other pages use to build a feed header, open a feed and
 * write feed rows. A CursorLoader queries the provider in the chosen sort order, and
 * onLoadFinished turns the rows into Feed objects held by FeedAdapter. FeedAdapter draws each row
 * with display settings read in onShow. Searching snapshots the loaded array into feeds and swaps
 * in filtered adapters until onClose restores the full list. The static save helpers update the
 * provider and, when the feeds page exists, patch its in-memory Feed objects so the list matches
 * without a reload. A refresh starts the sync service and a FeedRefreshTask whose progress dialog
 * can cancel it; it reloads the list whether it finishes or is cancelled.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.contentprovider.FeedContentProvider;
import com.vallalin.tinyplayer.dialogs.ImageDialog;
import com.vallalin.tinyplayer.misc.RoundedCornersTransformation;
import com.vallalin.tinyplayer.podcast.PodcastParser.Podcast;
import com.vallalin.tinyplayer.sync.FeedSyncTask;
import com.vallalin.tinyplayer.sync.PodcastSyncService;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.vallalin.tinyplayer.util.ViewUtils;
import com.crashlytics.android.Crashlytics;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The loader callbacks let the page restart its own loader, whose id is the page type's ordinal.
 * The SearchView callbacks let it filter the list in place.
 */
public class FeedPage extends PageBase implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    // 2/3: by name, 26/27: by date added, 32/33: by date modified; the odd codes sort descending
    private int sortOrder = 26;
    /**
     * Replaced on each loader creation and in onClose. Search puts other adapters on listView
     * without changing this field, so code that needs the shown rows asks listView for its
     * adapter.
     */
    private FeedAdapter adapter;
    private ActionSlideExpandableListView listView;
    /**
     * Kept so the progress dialog's CancelListener can cancel the running refresh.
     */
    private FeedRefreshTask headerTask;
    private View loadingView;
    private View emptyView;
    /**
     * Name of a feed to jump to after the next load, compared exactly with Feed.name in
     * onLoadFinished and cleared after every load.
     */
    private String scrollToFeed;
    /**
     * List position to select after the next load, or -1 for none. onRefresh or a scrollToFeed
     * match sets it, and the end of every onLoadFinished resets it.
     */
    private int scrollPosition = -1;
    /**
     * Icon edge in pixels: the dp preference times display density, e.g. 48 dp at density 2.0
     * gives 96 px.
     */
    private int iconSize;
    private int playingIndicatorColor;
    private boolean fastScroll;
    private boolean hideIcon;
    private boolean hideExpandButton;
    private int textSize;
    private int textColor;
    /**
     * A percentage of textSize, not a size of its own; FeedAdapter multiplies the two.
     */
    private int secondaryTextSize;
    private int secondaryTextColor;
    /**
     * Page arguments, possibly null; updateArguments replaces them and passes them to
     * restartLoader as the loader bundle.
     */
    private Bundle args;

    public FeedPage(tinyPlayer player, Bundle args) {
        super(player);
        this.args = args;
    }
    @Override
    protected void onSetup() {
        // Fills in the empty-list text before any data loads, with no search term.
        showEmptyMessage(null);
    }

    /**
     * Builds the header shown above one feed's episodes from the Feed stored under "item" in args.
     * The checkbox listeners write override keys into the same args, so a header rebuilt from that
     * bundle shows the user's latest choice instead of the Feed's stored flags.
     */
    protected static View createHeaderView(final tinyPlayer player, ViewGroup parent, final Bundle args) {
        final Feed feed = (Feed) args.getSerializable("item");
        // A feed with id -1 is looked up by name. If a saved row exists, its id and flags are
        // copied into the Feed so the options panel writes to that row; with no match the id stays
        // -1 and the save button is shown.
        if (feed.id == -1) {
            int[] props = queryFeedFlags(player, feed.name);
            if (props != null) {
                feed.id = props[0];
                feed.autoUpdate = props[1] == 1;
                feed.autoDownload = props[2] == 1;
            }
        }
        LayoutInflater inflater = (LayoutInflater) player.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        int savedTextSize = prefs.getInt("feedlist_textsize", player.getResources().getInteger(R.integer.default_feedlist_textsize));

        final View view = inflater.inflate(R.layout.feedheader, parent, false);

        TextView title = view.findViewById(R.id.title);
        TextView lastUpdated = view.findViewById(R.id.feedlastupdated);
        TextView feedAuthor = view.findViewById(R.id.feedauthor);
        ImageView icon = view.findViewById(R.id.icon);
        final ViewGroup valueContainer = view.findViewById(R.id.valuecontainer);

        final View optionsView = inflater.inflate(R.layout.feedoptions, valueContainer, false);

        final CheckBox autoUpdateCheckBox = optionsView.findViewById(R.id.autoupdatecheckbox);
        final CheckBox autoDownloadCheckBox = optionsView.findViewById(R.id.autodownloadcheckbox);

        // Override values win over the Feed's flags; they exist once a box was toggled in an
        // earlier header built from this bundle.
        autoUpdateCheckBox.setChecked(args.containsKey("overrideupdate") ? args.getBoolean("overrideupdate") : feed.autoUpdate);
        autoDownloadCheckBox.setChecked(args.containsKey("overridedownload") ? args.getBoolean("overridedownload") : feed.autoDownload);

        autoUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                args.putBoolean("overrideupdate", isChecked);
                // Each box writes both flags, reading the other box's current state, so the row
                // always gets the pair shown on screen. While feed.id is -1, saveFeedFlags writes
                // nothing.
                saveFeedFlags(player, feed.id, isChecked, autoDownloadCheckBox.isChecked());
            }
        });
        autoDownloadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                args.putBoolean("overridedownload", isChecked);
                saveFeedFlags(player, feed.id, autoUpdateCheckBox.isChecked(), isChecked);
            }
        });
        // The secondary size resource is a percentage of the main size. For example, 16 and 75
        // give a caption of 16 × 0.75 = 12 sp. Default resources are used here, not the user's
        // list preferences.
        float textSizeDiffFactor = player.getResources().getInteger(R.integer.default_feedlist_textsize2) / 100.0f;
        float caption_text_size = player.getResources().getInteger(R.integer.default_feedlist_textsize) * textSizeDiffFactor;

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, player.getResources().getInteger(R.integer.default_feedlist_textsize));
        title.setTextColor(player.getResources().getColor(R.color.default_feedlist_textcolor));
        lastUpdated.setTextSize(TypedValue.COMPLEX_UNIT_SP, caption_text_size);
        lastUpdated.setTextColor(player.getResources().getColor(R.color.default_feedlist_textcolor2));
        feedAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, caption_text_size);
        feedAuthor.setTextColor(player.getResources().getColor(R.color.default_feedlist_textcolor2));
        // Converts the caption size to pixels for the inline icons; 12 sp at density 2.0 gives 24
        // px.
        int textDrawableSize = (int) (caption_text_size * player.getResources().getDisplayMetrics().density);

        Drawable authorDrawable = player.getResources().getDrawable(R.drawable.artist);
        Drawable dateDrawable = player.getResources().getDrawable(android.R.drawable.ic_menu_recent_history);

        // setCompoundDrawables uses these bounds as given, so the icons take the caption's height
        // instead of their intrinsic size.
        authorDrawable.setBounds(0, 0, textDrawableSize, textDrawableSize);
        dateDrawable.setBounds(0, 0, textDrawableSize, textDrawableSize);

        title.setText(feed.name);
        lastUpdated.setText(feed.lastUpdated);
        lastUpdated.setCompoundDrawables(dateDrawable, null, null, null);
        feedAuthor.setText(feed.author);
        feedAuthor.setCompoundDrawables(authorDrawable, null, null, null);

        // Lets a long feed name wrap over several lines instead of being held to one.
        title.setSingleLine(false);

        if (feed.imageUrl != null && !feed.imageUrl.isEmpty()) {
            // Picasso loads the image off the main thread and shows the generic feed icon while
            // loading and on failure. It scales the image to the list icon dimension and rounds
            // its corners.
            com.squareup.picasso.Picasso.with(player).load(feed.imageUrl).error(R.drawable.feed).placeholder(R.drawable.feed).resizeDimen(R.dimen.feed_listitem_icon_size, R.dimen.feed_listitem_icon_size).transform(new RoundedCornersTransformation(player.getResources().getDimensionPixelSize(R.dimen.feed_listitem_icon_cornerradius))).into(icon);
        } else {
            icon.setImageResource(R.drawable.feed);
        }
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a feed with an image opens the larger viewer; tapping the default icon does
                // nothing.
                if (!(feed.imageUrl == null || feed.imageUrl.isEmpty())) {
                    new ImageDialog(player, feed.name, feed.imageUrl, R.drawable.feed_big);
                }
            }
        });
        // Shared by the save button and the options panel, so whichever is shown sits at the
        // bottom left of the value container.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;

        // After the download task has saved the feed, handleResult swaps the save button for the
        // options panel. A failed save keeps the button.
        if (feed.id == -1) {
            final Button button = new Button(player);
            button.setText(R.string.feed_save);
            button.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_save, 0, 0, 0);
            ((LinearLayout) view.findViewById(R.id.valuecontainer)).addView(button, lp);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task gets the default notify-new and auto-download settings, the same
                    // values the checkboxes are set to right after it starts.
                    PodcastHubPage.FeedDownloadTask task = new PodcastHubPage.FeedDownloadTask(player, feed.url, player.getResources().getBoolean(R.bool.default_feedlist_notifynew), player.getResources().getBoolean(R.bool.default_feedlist_autodownload), false) {
                        @Override
                        protected void handleResult(Feed result) {
                            super.handleResult(result);
                            // the stored row's id, so that the options panel saves the flags
                            if (result != null) {
                                feed.id = result.id;
                                valueContainer.removeView(button);
                                valueContainer.addView(optionsView, lp);
                            }
                        }
                    };
                    task.execute();
                    // Setting the boxes fires their listeners, so the override keys in args take
                    // these defaults; while feed.id is still -1, saveFeedFlags writes nothing.
                    autoUpdateCheckBox.setChecked(player.getResources().getBoolean(R.bool.default_feedlist_notifynew));
                    autoDownloadCheckBox.setChecked(player.getResources().getBoolean(R.bool.default_feedlist_autodownload));
                }
            });
            return view;
        } else {
            // A stored feed gets the options panel straight away.
            valueContainer.addView(optionsView, lp);
            return view;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        adapter = new FeedAdapter(player, R.layout.feeditem, new Feed[0]);

        listView.setAdapter(adapter);

        if (args != null && args.containsKey("scrolltofeed"))
            scrollToFeed = bundle.getString("scrolltofeed");
        // Maps sortOrder to an ORDER BY clause: 27 gives "dateadded COLLATE NOCASE DESC" and 2
        // gives "name COLLATE NOCASE".
        String column = "";
        boolean desc = false;
        switch (sortOrder) {
            case 2:
                column = "name";
                break;
            case 3:
                column = "name";
                desc = true;
                break;
            case 26:
                column = "dateadded";
                break;
            case 27:
                column = "dateadded";
                desc = true;
                break;
            case 32:
                column = "datemodified";
                break;
            case 33:
                column = "datemodified";
                desc = true;
                break;
        }
        // NOCASE makes name sorting ignore letter case; the suffix is added for the date columns
        // as well.
        column += " COLLATE NOCASE";
        if (desc) {
            column += " DESC";
        }
        // onLoadFinished reads columns by index, so this order matters: 6 is datemodified, 7
        // comment, 8 and 9 the two flags, 10 summary and 11 author.
        String[] projection = new String[]{"_id", "name", "description", "url", "imageurl", "dateadded", "datemodified", "comment", "autoupdate", "autodownload", "summary", "author"};
        return new CursorLoader(player, FeedContentProvider.contentUri, projection, null, null, column);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor shows the empty view instead; both branches hide the loading
        // view.
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                Feed[] feeds = new Feed[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {

                    // The comment column marks a feed offline only with the exact text "offline";
                    // saveFeedInfo writes "online". Null or any other value counts as online.
                    boolean offline = (cursor.getString(7) != null && cursor.getString(7).equals("offline"));
                    boolean autoUpdate = cursor.getInt(8) == 1;
                    boolean autoDownload = cursor.getInt(9) == 1;
                    // lastUpdated is the formatted datemodified value (column 6), not dateadded.
                    feeds[i] = new Feed(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), TimeUtils.formatDateTime(cursor.getLong(6)), autoUpdate, autoDownload, offline, cursor.getString(10), cursor.getString(11));
                    // A missing summary becomes "", so later readers such as getView and
                    // showFeedProperties always get a string.
                    if (feeds[i].summary == null)
                        feeds[i].summary = "";
                    // If several feeds share the name, the last one wins, because the loop keeps
                    // overwriting scrollPosition.
                    if (feeds[i].name.equals(scrollToFeed)) {
                        scrollPosition = i;
                    }
                    cursor.moveToNext();

                }
                // Swapping items and notifying is enough, because FeedAdapter's getCount and
                // getItem read items, not ArrayAdapter's own list.
                adapter.items = feeds;
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        // A position saved by onRefresh is kept unless a scrollToFeed match replaced it. Both are
        // cleared afterwards so later loads do not reuse them.
        if (scrollPosition != -1) {
            listView.setSelection(scrollPosition);
        }
        scrollPosition = -1;
        scrollToFeed = null;
        onAttach();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public int getIconRes() {
        return R.drawable.feed;
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.feed_view);
    }

    /**
     * Patches the URL of the loaded Feed with this id, stopping at the first match. Search results
     * built from the same array share these objects and see the change too. Does nothing before
     * the first load.
     */
    private void updateFeedUrl(int feedId, String url) {
        if (adapter == null || adapter.items == null)
            return;
        for (Feed feed : adapter.items) {
            if (feed.id == feedId) {
                if (url != null && !feed.url.equals(url)) {
                    feed.url = url;
                }
                break;
            }
        }
    }

    /**
     * Mirrors a stored flag change into the loaded Feed with this id, so later reads of that
     * object see the new values. Only the first match is changed, and nothing happens before the
     * first load.
     */
    private void updateFeedFlags(int feedId, boolean autoUpdate, boolean autoDownload) {
        if (adapter == null || adapter.items == null)
            return;
        for (Feed feed : adapter.items) {
            if (feed.id == feedId) {
                feed.autoUpdate = autoUpdate;
                feed.autoDownload = autoDownload;
                break;
            }
        }
    }

    /**
     * Copies parsed feed metadata into the stored row with feedId; -1 means there is no row, and
     * nothing is written. podcast.last() fills description and podcast.first() fills summary, as
     * the Podcast constructor of Feed does. When isNotEmpty is false, description is cleared and
     * summary is left as stored.
     */
    public static void saveFeedInfo(Context context, int feedId, Podcast podcast) {
        if (feedId != -1) {
            Log.d("FeedPage", "Updating " + podcast.title);
            String[] selector = new String[]{Integer.toString(feedId)};
            ContentValues values = new ContentValues();
            values.put("name", podcast.title);
            Log.d("FeedPage", "title=" + podcast.title);
            values.put("datemodified", podcast.latestPubDate);
            Log.d("FeedPage", "lastBuildDate=" + podcast.latestPubDate);
            values.put("author", podcast.author);
            Log.d("FeedPage", "author=" + podcast.author);
            if (!podcast.isNotEmpty()) {
                values.put("description", "");
            } else {
                values.put("description", podcast.last());
                values.put("summary", podcast.first());
                Log.d("FeedPage", "description=" + podcast.last());
                Log.d("FeedPage", "summary=" + podcast.first());
            }
            if (podcast.imageUrl != null) {
                // The image URL is stored after its redirects are resolved, while the log shows it
                // as parsed. Without an image URL the stored one is kept.
                values.put("imageurl", UrlUtils.resolveRedirects(podcast.imageUrl));
                Log.d("FeedPage", "image url=" + podcast.imageUrl);
            }
            // Writing "online" clears the offline marker that onLoadFinished checks in this
            // column.
            values.put("comment", "online");
            context.getContentResolver().update(FeedContentProvider.contentUri, values, "_id = ?", selector);
        }
    }

    /**
     * Writes a new URL for a stored feed and mirrors it into the feeds page if that page exists.
     * An id of -1, or a null or empty URL, changes nothing.
     */
    public static void saveFeedUrl(tinyPlayer player, int feedId, String url) {
        if (feedId != -1) {
            if (url == null || url.isEmpty()) {
                return;
            }
            String[] selector = new String[]{Integer.toString(feedId)};
            ContentValues values = new ContentValues();
            values.put("url", url);
            player.getContentResolver().update(FeedContentProvider.contentUri, values, "_id = ?", selector);
            // Without the page there is no in-memory list to patch; its next load reads the new
            // URL from the provider.
            if (player.pageAdapter.pageExists(PageType.FEEDS)) {
                ((FeedPage) player.pageAdapter.getPage(PageType.FEEDS)).updateFeedUrl(feedId, url);
            }
        }
    }

    /**
     * Stores the flags as 1 or 0, matching onLoadFinished and queryFeedFlags, which treat only 1
     * as true. The change is then mirrored into the feeds page if it exists.
     */
    public static void saveFeedFlags(tinyPlayer player, int feedId, boolean autoUpdate, boolean autoDownload) {
        if (feedId != -1) {
            String[] selector = new String[]{Integer.toString(feedId)};
            ContentValues values = new ContentValues();
            values.put("autoupdate", autoUpdate ? 1 : 0);
            values.put("autodownload", autoDownload ? 1 : 0);
            player.getContentResolver().update(FeedContentProvider.contentUri, values, "_id = ?", selector);
            if (player.pageAdapter.pageExists(PageType.FEEDS)) {
                ((FeedPage) player.pageAdapter.getPage(PageType.FEEDS)).updateFeedFlags(feedId, autoUpdate, autoDownload);
            }
        }
    }

    /**
     * Opens the HTML viewer for one feed, passing the Feed itself, its URL and one of its two
     * texts.
     */
    public static void showFeedProperties(tinyPlayer player, Feed feed) {
        Bundle args = new Bundle();
        // shows the summary when it is longer than the description
        args.putString("data", feed.summary == null || (feed.description != null && feed.description.length() >= feed.summary.length()) ? feed.description : feed.summary);
        args.putString("title", player.getString(R.string.page_item_properties));
        args.putString("pagetype", PageType.FEEDS.name());
        args.putSerializable("item", feed);
        // the viewer's "Feed source" shows this
        args.putString("feedurl", feed.url);
        player.openPage(PageType.HTMLViewer, args, true);
    }

    /**
     * Returns {id, autoupdate, autodownload} from the first row whose name equals feedName
     * exactly. Returns null when no row matches or the query throws; a null cursor throws at
     * getCount and lands in the catch. The finally block closes any cursor that was opened.
     */
    public static int[] queryFeedFlags(Context context, String feedName) {
        Cursor data = null;
        try {
            data = context.getContentResolver().query(FeedContentProvider.contentUri, new String[]{"_id", "autoupdate", "autodownload"}, "name = ?", new String[]{feedName}, null);
            if (data.getCount() >= 1 && data.moveToFirst()) {
                return new int[]{data.getInt(0), data.getInt(1), data.getInt(2)};
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Opens the episode page for one feed, passing its id (which may be -1 for an unsaved feed),
     * its URL and the Feed itself.
     */
    public static void openFeed(tinyPlayer player, Feed feed) {
        Bundle args = new Bundle();

        args.putInt("feedid", feed.id);
        args.putString("feedurl", feed.url);
        args.putSerializable("item", feed);
        player.openPage(PageType.PODCASTS, args, true);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void setMenuVisible(final Menu menu, final boolean visible) {
        if (searchActive) {
            menu.setGroupVisible(R.id.searchgroup, visible);

            if (visible) {
                MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
                searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.searchview));
                searchView.setIconified(false);

                searchView.setOnQueryTextListener(FeedPage.this);
                searchView.setOnCloseListener(FeedPage.this);
                searchView.setQueryHint("Feed...");

                searchView.setQuery("", false);
                int options = searchView.getImeOptions();
                // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor,
                // so the filtered list stays visible while typing.
                searchView.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                player.setNavigationEnabled(false);
            }
        } else {
            menu.setGroupVisible(R.id.FeedMenuGroup, visible);
        }
    }

    @Override
    public void onOptionsItemSelected(int id) {
        switch (id) {
            // A refresh needs an active or connecting network; without one only a warning is shown
            // and nothing starts.
            case R.id.refreshfeeds:
                ConnectivityManager conMan = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    // The sync service gets ACTION_SYNC_RESTART. Then a FeedRefreshTask with
                    // download set to true runs, stored in headerTask so its dialog's cancel can
                    // stop it.
                    Intent intent = new Intent(PodcastSyncService.ACTION_SYNC_RESTART, null, player, PodcastSyncService.class);
                    player.startService(intent);
                    headerTask = new FeedRefreshTask(player, true);
                    headerTask.execute(new Void[0]); // syncFeeds takes a Void[], as the other callers pass
                } else {
                    player.notifications.warning("No Internet connection");
                }
                return;
            case R.id.search:
                // The loaded array becomes the search source; onQueryTextChange filters it and
                // onClose puts it back as the list.
                feeds = adapter.items;
                searchActive = true;
                // Rebuilding the menu lets setMenuVisible switch to the search group now that
                // searchActive is set.
                player.invalidateOptionsMenu();
                return;
            case R.id.addfeed:
                Bundle args = new Bundle();
                args.putString("feedurl", "http://");

                player.openPage(PageType.PODCASTHUB, args, true);
                return;
            case R.id.sort:
                showSortDialog();
                return;
        }
    }

    /**
     * Maps the dialog's item index to a sort code: indexes 0 to 5 give 2, 3, 26, 27, 32 and 33,
     * following the order of the feedlist_sortmenu array. reload() runs for every choice, and an
     * index outside 0 to 5 keeps the old code.
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);
        builder.setTitle(R.string.sortby_feeds);
        builder.setItems(R.array.feedlist_sortmenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        sortOrder = 2;
                        break;
                    case 1:
                        sortOrder = 3;
                        break;
                    case 2:
                        sortOrder = 26;
                        break;
                    case 3:
                        sortOrder = 27;
                        break;
                    case 4:
                        sortOrder = 32;
                        break;
                    case 5:
                        sortOrder = 33;
                        break;
                }
                reload();
            }
        });
        builder.create().show();
    }

    @Override
    public void updateArguments(Bundle args) {
        this.args = args;
        if (args != null && args.containsKey("addfeed")) {
            Feed feed = (Feed) args.getSerializable("addfeed");
            args.remove("addfeed");
            // Arrays.copyOf grows the array by one, and the new feed goes last whatever the sort
            // order; the next load puts it in its sorted place.
            adapter.items = Arrays.copyOf(adapter.items, adapter.items.length + 1);
            adapter.items[adapter.items.length - 1] = feed;
            adapter.notifyDataSetChanged();
        } else {
            player.getSupportLoaderManager().restartLoader(getType().ordinal(), args, FeedPage.this);
        }
    }

    /**
     * Builds the empty-list text with three tappable phrases, each starting with a no-break space
     * that an ImageSpan draws as an icon. With a search term, the text names the term and
     * highlights it.
     */
    private void showEmptyMessage(String searchText) {
        TextView emptyTextView = view.findViewById(R.id.description);

        // Icons are the text height in pixels plus an offset dimension.
        int size = view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset) + (int) emptyTextView.getTextSize();

        String text = (searchText == null ? "You don't have any saved feeds yet. Either go to the " : "No feed \"" + searchText + "\" was found. Either go ") +
                "\u00A0discover one from the web, \u00A0add a feed url or browse your \u00A0downloaded podcasts.";
        Spannable spannable = new SpannableString(text);

        if (searchText != null) {
            // For "abc" the text begins No feed "abc", so the lowercase search finds it at index 9
            // and highlights 9 to 12, unless the term appears earlier in the message.
            spannable.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)), text.toLowerCase().indexOf(searchText.toLowerCase()), text.toLowerCase().indexOf(searchText.toLowerCase()) + searchText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        Drawable addDrawable = player.getResources().getDrawable(R.drawable.add);
        addDrawable.setBounds(0, 0, size, size);
        Drawable browseDrawable = player.getResources().getDrawable(R.drawable.browse_big);
        browseDrawable.setBounds(0, 0, size, size);
        Drawable downloadedDrawable = player.getResources().getDrawable(R.drawable.podcast_big);
        downloadedDrawable.setBounds(0, 0, size, size);
        // The ImageSpan covers only the one marker character, while the ClickableSpan covers the
        // marker and the phrase, so both the icon and the words respond to taps.
        spannable.setSpan(new ImageSpan(browseDrawable, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00A0discover"), text.indexOf("\u00A0discover") + "\u00A0".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                player.openPage(PageType.PODCASTSEARCH, null, true);
            }
        }, text.indexOf("\u00A0discover"), text.indexOf("\u00A0discover") + "\u00A0discover".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ImageSpan(addDrawable, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00A0add a feed url"), text.indexOf("\u00A0add a feed url") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Bundle args = new Bundle();
                args.putString("feedurl", "http://");

                player.openPage(PageType.PODCASTHUB, args, true);
                Toast.makeText(player, "Go to your podcast site and click on the subscribe link.", Toast.LENGTH_LONG).show();
            }
        }, text.indexOf("\u00A0add a feed url"), text.indexOf("\u00A0add a feed url") + "\u00A0add a feed url".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ImageSpan(downloadedDrawable, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00A0downloaded podcasts"), text.indexOf("\u00A0downloaded podcasts") + "\u00A0".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Downloaded podcasts are in the "Podcasts" folder of the podcast storage setting.
                PodcastHubPage.openDownloads(player);
            }
        }, text.indexOf("\u00A0downloaded podcasts"), text.indexOf("\u00A0downloaded podcasts") + "\u00A0downloaded podcasts".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        emptyTextView.setText(spannable);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the phrases would not
        // respond.
        emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Action view of the search menu item, assigned when the search group becomes visible.
     */
    SearchView searchView;
    /**
     * True from the search menu item until onClose. It decides which menu group setMenuVisible
     * toggles and whether back or stop must end a search first.
     */
    boolean searchActive = false;
    /**
     * Snapshot of adapter.items taken when search starts; filtering reads it and onClose restores
     * it.
     */
    Feed[] feeds;

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onStart() {
        if (listView != null)
            listView.requestFocus();
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // The filter is passed in lowercase because getView compares it with the lowercased name
        // to place the highlight.
        final FeedAdapter filteredAdapter = new FeedAdapter(player, R.layout.feeditem, new Feed[]{}, s.toLowerCase());

        listView.setAdapter(filteredAdapter);

        if (searchView != null)
            searchView.requestFocus();
        if (s.isEmpty()) {
            // With an empty filter, getView finds it at index 0 in every name and highlights a
            // zero-length range, which shows nothing.
            listView.setAdapter(new FeedAdapter(player, R.layout.feeditem, feeds, s));
        } else {
            String sLower = s.toLowerCase();
            for (Feed feed : feeds) {
                // Matching is a case-insensitive substring test on the name only: "tech" matches
                // "Daily Tech", but not a feed whose description alone contains it.
                if (feed.name.toLowerCase().contains(sLower)) {
                    filteredAdapter.addItem(feed);
                }
            }
            // the list, shown empty until now, is told of the rows found
            filteredAdapter.notifyDataSetChanged();
            // With no match, the empty message is rewritten to name the term.
            if (filteredAdapter.items.length == 0) {
                showEmptyMessage(s);
            }
        }
        return false;
    }

    @Override
    public boolean onClose() {
        searchActive = false;
        adapter = new FeedAdapter(player, R.layout.feeditem, feeds);
        listView.setAdapter(adapter);
        player.setNavigationEnabled(true);
        player.invalidateOptionsMenu();

        return false;
    }

    @Override
    public void onStop() {
        if (searchActive) {
            searchView.clearFocus();
            onClose();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (searchActive) {
            onClose();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onShow() {
        SharedPreferences prefs = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        // The dp preference is converted to pixels, e.g. 48 dp at density 2.0 gives 96 px.
        iconSize = (int) (prefs.getInt("feedlist_iconsize", player.getResources().getInteger(R.integer.default_feedlist_iconsize)) * player.getResources().getDisplayMetrics().density);
        textSize = prefs.getInt("feedlist_textsize", player.getResources().getInteger(R.integer.default_feedlist_textsize));
        textColor = prefs.getInt("feedlist_textcolor", player.getResources().getColor(R.color.default_feedlist_textcolor));
        // A percentage of textSize, e.g. 75 means three quarters of the title size.
        secondaryTextSize = prefs.getInt("feedlist_textsize2", player.getResources().getInteger(R.integer.default_feedlist_textsize2));
        secondaryTextColor = prefs.getInt("feedlist_textcolor2", player.getResources().getColor(R.color.default_feedlist_textcolor2));
        playingIndicatorColor = prefs.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
        fastScroll = prefs.getBoolean("feedlist_fastscroll", player.getResources().getBoolean(R.bool.default_feedlist_fastscroll));
        hideIcon = prefs.getBoolean("feedlist_hideicon", player.getResources().getBoolean(R.bool.default_feedlist_hideicon));
        hideExpandButton = prefs.getBoolean("feedlist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_feedlist_hideexpandbtn));
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRefresh() {
        if (listView != null && listView.getAdapter() != null && !listView.getAdapter().isEmpty()) {
            scrollPosition = listView.getFirstVisiblePosition();
        }
        reload();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public PageType getType() {
        return PageType.FEEDS;
    }

    @Override
    public View createView(ViewGroup parent) {
        view = player.getLayoutInflater().inflate(R.layout.feedlistpage, parent, false);

        listView = view.findViewById(R.id.feedlist);

        FeedListListener listener = new FeedListListener();

        // The ids are the buttons in each row's expandable panel; FeedListListener.onClick
        // receives presses on any of them.
        listView.setItemActionListener(listener, R.id.pli_open, R.id.pli_delete, R.id.pli_favorite, R.id.pli_properties, R.id.pli_share);
        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(listener);

        // The list hides itself and shows this container whenever its adapter is empty.
        listView.setEmptyView(view.findViewById(R.id.emptyviewcontainer));
        loadingView = view.findViewById(R.id.loadingview);
        emptyView = view.findViewById(R.id.empty);

        listView.setCacheColorHint(player.backgroundColor);
        listView.setFastScrollEnabled(fastScroll);

        onSetup();
        updateArguments(args);

        return view;
    }

    @Override
    public Bundle getArguments() {
        return this.args;
    }

    /**
     * Keeps its own Feed array in items and overrides getCount and getItem to read it, so callers
     * replace or grow items and call notifyDataSetChanged instead of using ArrayAdapter's add
     * methods. A non-null filter is the lowercase search term to highlight in titles.
     */
    private class FeedAdapter extends ArrayAdapter {
        int layoutResId;
        Context context;
        Feed[] items = null;
        private String filter;
        float textSize;
        Drawable authorIcon;
        Drawable updateIcon;

        public FeedAdapter(Context context, int layoutResourceId, Feed[] items) {
            this(context, layoutResourceId, items, null);
        }

        public FeedAdapter(Context context, int layoutResourceId, Feed[] items, String filter) {
            super(context, layoutResourceId, items);
            layoutResId = layoutResourceId;
            this.context = context;
            this.items = items;
            this.filter = filter;
            // Secondary size in sp is the page text size times the percentage, e.g. 16 × 75 / 100
            // = 12 sp. The icons get that size in pixels through the display density.
            textSize = FeedPage.this.textSize * (FeedPage.this.secondaryTextSize / 100.0f);
            int textDrawableSize = (int) (textSize * context.getResources().getDisplayMetrics().density);
            // The two icons are created once per adapter and shared by every row it inflates.
            updateIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_recent_history);
            authorIcon = context.getResources().getDrawable(R.drawable.artist);
            updateIcon.setBounds(0, 0, textDrawableSize, textDrawableSize);
            authorIcon.setBounds(0, 0, textDrawableSize, textDrawableSize);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        public Feed getItemAt(int position) {
            return items[position];
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Each call copies into an array one longer than before. Callers call notifyDataSetChanged
         * after their additions, as onQueryTextChange does.
         */
        public void addItem(Feed item) {
            items = Arrays.copyOf(items, items.length + 1);
            items[items.length - 1] = item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                // The cast needs the context to be an Activity; the page passes player.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.author = (TextView) row.findViewById(R.id.feedauthor);
                holder.lastUpdated = (TextView) row.findViewById(R.id.feedlastupdated);
                holder.description = (TextView) row.findViewById(R.id.feeddescription);
                holder.container = row.findViewById(R.id.valuecontainer);
                holder.icon = (ImageView) row.findViewById(R.id.icon);
                holder.icon.getLayoutParams().width = iconSize;
                holder.icon.getLayoutParams().height = iconSize;
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, FeedPage.this.textSize);
                holder.title.setTextColor(textColor);
                holder.lastUpdated.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.author.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.lastUpdated.setTextColor(secondaryTextColor);
                holder.description.setTextColor(secondaryTextColor);
                holder.author.setTextColor(secondaryTextColor);

                if (hideIcon) {
                    holder.icon.setVisibility(View.GONE);
                }
                if (hideExpandButton) {
                    row.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
                }

                holder.lastUpdated.setCompoundDrawables(updateIcon, null, null, null);
                holder.author.setCompoundDrawables(authorIcon, null, null, null);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            Feed feed = items[position];
            // The highlight starts where the lowercase filter first occurs: "Daily Tech" with
            // "tech" gives index 6 and a span from 6 to 10.
            if (filter != null && feed.name.toLowerCase().contains(filter)) {
                Spannable spannable = new SpannableString(feed.name);
                int index = feed.name.toLowerCase().indexOf(filter);
                spannable.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), index, filter.length() + index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.title.setText(spannable);
            } else {
                holder.title.setText(feed.name);
            }
            // Each branch resets the visibility, typeface, gravity and background the other may
            // have set on a recycled row.
            if (!feed.offline) {
                holder.lastUpdated.setVisibility(View.VISIBLE);
                holder.lastUpdated.setText(feed.lastUpdated);
                holder.description.setTypeface(null, Typeface.NORMAL);
                holder.author.setVisibility(feed.author != null && !feed.author.isEmpty() ? View.VISIBLE : View.GONE);
                holder.author.setText(feed.author);
                ViewUtils.setLayoutGravity(holder.description, Gravity.BOTTOM | Gravity.LEFT);
                holder.description.setText(Html.fromHtml(feed.summary));
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.description.setText(R.string.feed_offline);
                holder.description.setTypeface(null, Typeface.BOLD);
                ViewUtils.setLayoutGravity(holder.description, Gravity.CENTER);
                holder.lastUpdated.setVisibility(View.GONE);
                holder.author.setVisibility(View.GONE);
                int color = player.getResources().getColor(R.color.feed_offline_bg);
                // GradientDrawable.setColors is available from API 16; older devices get a flat
                // colour instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    GradientDrawable drawable = (GradientDrawable) player.getResources().getDrawable(R.drawable.currentlyplayingbg);
                    int transparency = player.getResources().getInteger(R.integer.offlinealpha);
                    // The gradient runs semi-transparent, full, semi-transparent. It uses the
                    // offline colour's RGB, with the offlinealpha integer as the alpha of the
                    // outer stops.
                    int semiTransparent = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
                    drawable.setColors(new int[]{semiTransparent, color, semiTransparent});

                    holder.container.setBackgroundDrawable(drawable);
                } else {
                    holder.container.setBackgroundColor(color);
                }
            }

            if (feed.imageUrl != null && !feed.imageUrl.isEmpty()) {
                // The corner radius is a twentieth of the icon size, with integer division: 96 px
                // gives 4 px.
                com.squareup.picasso.Picasso.with(context).load(feed.imageUrl).error(R.drawable.feed).placeholder(R.drawable.feed).resize(iconSize, iconSize).centerInside().transform(new RoundedCornersTransformation(iconSize / 20)).into(holder.icon);
            } else {
                // Cancelling any earlier load for this recycled ImageView stops it from replacing
                // the default icon when that load completes.
                com.squareup.picasso.Picasso.with(context).cancelRequest(holder.icon);
                holder.icon.setImageResource(R.drawable.feed);
            }
            return row;
        }

        private class ViewHolder {
            TextView title;
            TextView description;
            TextView lastUpdated;
            TextView author;
            ImageView icon;
            ConstraintLayout container;
        }
    }

    /**
     * Handles row taps, long presses and the expanded panel's buttons. Each lookup reads the
     * adapter currently on the list, so positions match filtered search results.
     */
    private class FeedListListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            openFeed(player, ((FeedAdapter) listView.getAdapter()).getItemAt(position));
        }

        /**
         * A long press acts like a press on the row's expand toggle; returning true consumes it.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            ((ImageView) view.findViewById(R.id.expandable_toggle_button)).performClick();
            return true;
        }

        @Override
        public void onClick(View listItemView, View buttonView, int position) {
            // the row's feed is in the adapter shown, which a search filters
            FeedAdapter shown = (FeedAdapter) listView.getAdapter();
            switch (buttonView.getId()) {
                case R.id.pli_open:
                    openFeed(player, shown.getItemAt(position));
                    break;
                case R.id.pli_delete:
                    int feedId = shown.getItemAt(position).id;
                    String[] selector = new String[1];
                    selector[0] = Integer.toString(feedId);
                    // Only a stored feed is deleted. onRefresh keeps the scroll position while the
                    // list reloads without that row.
                    if (feedId != -1) {
                        player.getContentResolver().delete(FeedContentProvider.contentUri, "_id = ?", selector);
                        FeedPage.this.onRefresh();
                    }
                    break;
                case R.id.pli_favorite:
                    player.addFavorite(shown.getItemAt(position).name, FavoritesFragment.ItemType.FEED, shown.getItemAt(position).url, shown.getItemAt(position).description, null);
                    break;
                case R.id.pli_properties:
                    showFeedProperties(player, shown.getItemAt(position));
                    break;
                case R.id.pli_share:
                    player.shareText(shown.getItemAt(position).name);
                    break;
            }
        }
    }

    /**
     * A FeedSyncTask that shows its progress in a dialog. An indeterminate dialog from
     * onPreExecute is replaced by a horizontal bar on the first progress report. Both finish and
     * cancel dismiss the dialog and reload the page.
     */
    private class FeedRefreshTask extends FeedSyncTask {
        ProgressDialog progressDialog;
        boolean firstUpdate = true;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The page reloads after a cancel just as it does after a finished sync.
            FeedPage.this.reload();
        }

        @Override
        protected void onSyncFinished(Boolean aBoolean) {
            super.onSyncFinished(aBoolean);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            FeedPage.this.reload();
        }

        @Override
        protected void showSyncProgress(String... progress) {
            super.showSyncProgress(progress);

            if (progressDialog != null) {
                // After a cancel, no new dialog is opened, even if the first report has not yet
                // replaced the preparing dialog.
                if (isCancelled()) {
                    return;
                }
                // progress holds the name, current count and maximum as strings: {"My Feed", "3",
                // "10"} shows "Updating My Feed" at 3 of 10. The maximum is read only on the first
                // report, so later reports cannot change the total.
                if (firstUpdate) {
                    firstUpdate = false;
                    progressDialog.dismiss();
                    progressDialog = new ProgressDialog(contextRef.get());
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setOnCancelListener(new CancelListener());
                    progressDialog.setTitle("Updating " + progress[0]);
                    progressDialog.setMax(Integer.parseInt(progress[2]));
                    progressDialog.setIcon(R.drawable.podcast);
                    progressDialog.show();
                }
                progressDialog.setProgress(Integer.parseInt(progress[1]));
                progressDialog.setTitle("Updating " + progress[0]);
            }
        }

        public FeedRefreshTask(Context context, boolean download) {
            super(context, download);
        }

        /**
         * Cancels the page's running refresh with interruption. Here it is registered only as a
         * cancel listener; its onClick forwards to onCancel.
         */
        class CancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (FeedPage.this.headerTask != null) {
                    FeedPage.this.headerTask.cancel(true);
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancel(dialog);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resetting firstUpdate lets the first progress report of this run replace the
            // "Preparing..." dialog.
            firstUpdate = true;
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setTitle("Updating Feed Headers");
            progressDialog.setMessage("Preparing...");
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelListener());
            progressDialog.setIcon(R.drawable.podcast);
            progressDialog.show();
        }
    }

    /**
     * Serializable so it can travel in Bundles under "item" and "addfeed". An id of -1 marks a
     * feed with no stored row, and lastUpdated holds already formatted text.
     */
    public static class Feed implements Serializable {
        String name, description, summary, url, imageUrl, lastUpdated, author;
        int id;
        boolean autoUpdate, autoDownload, offline;
        boolean dirty = false;

        public Feed(int id, String name, String description, String url, String imageUrl, String lastUpdated, boolean autoUpdate, boolean autoDownload, boolean offline, String summary, String author) {
            this.name = name;
            this.url = url;
            this.id = id;
            this.description = description;
            this.summary = summary;
            this.imageUrl = imageUrl;
            this.lastUpdated = lastUpdated;
            this.author = author;
            this.autoUpdate = autoUpdate;
            this.autoDownload = autoDownload;
            this.offline = offline;
        }

        /**
         * Builds a Feed from a parsed Podcast with auto-update on and auto-download off.
         * Description and summary come from last() and first(), as in saveFeedInfo, and the latest
         * publish date is formatted into lastUpdated.
         */
        public Feed(int id, Podcast podcast, String url) {
            this.id = id;
            this.name = podcast.title;
            this.url = url;
            this.description = podcast.isNotEmpty() ? podcast.last() : "";
            this.summary = podcast.isNotEmpty() ? podcast.first() : "";
            this.imageUrl = podcast.imageUrl;
            this.lastUpdated = TimeUtils.formatDateTime(podcast.latestPubDate);
            this.author = podcast.author;
            this.autoUpdate = true;
            this.autoDownload = false;
            this.offline = false;
        }


    }
}
