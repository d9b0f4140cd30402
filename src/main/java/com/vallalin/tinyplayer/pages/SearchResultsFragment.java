/*
 * Runs podcast directory searches in the background and lists the results in an expandable list,
 * with per-row actions to open a feed's episodes, show its description, subscribe or share.
 * createView wires the list and listener, draws the empty state, then hands the stored bundle to
 * updateArguments. updateArguments either restores a result array that getArguments saved earlier
 * or picks a SearchMode from the bundle keys and starts a SearchTask. That task shows the loading
 * view, calls the matching ITunesParser method off the main thread and installs a new
 * SearchResultAdapter. Row styling comes from fields that onShow reads from shared preferences.
 * Entries that have an id but no feed URL are looked up by id before any page is opened.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.misc.RoundedCornersTransformation;
import com.vallalin.tinyplayer.podcast.ITunesParser;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Acts as a SearchView listener: submitting a query starts a term search with the country and
 * language kept from the last arguments, and closing is not consumed.
 */
public class SearchResultsFragment extends PageBase implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private View loadingView;
    private View emptyView;
    private SearchResultAdapter adapter;
    private ActionSlideExpandableListView listView;
    private int textColor;
    private int textSize;
    private int iconSize;
    private int textSize2;
    private int textColor2;
    private boolean hideIcon;
    private boolean hideExpandButton;
    private Bundle arguments;
    private boolean fastScroll;
    private int defaultPosition = -1;
    private int playingIndicatorColor;
    private int resultLimit = 26;
    /**
     * Set from the "country" and "language" keys in updateArguments and reused by
     * onQueryTextSubmit, so a submit before any arguments arrive passes nulls.
     */
    private String country;
    private String language;

    public SearchResultsFragment(tinyPlayer p, Bundle args) {
        super(p);
        this.arguments = args;
    }

    /**
     * Opens the HTML viewer with a feed's description. An entry with an id but no feed URL is
     * first resolved by an id lookup, and this method is called again with the result. A failed
     * lookup yields null, which the guard above stops. An entry with id -1 and no URL does
     * nothing.
     */
    public static void openFeed(final tinyPlayer p, final FeedEntry entry) {
        if(entry == null)
            return;

        if(entry.id != -1 && (entry.feedUrl == null || entry.feedUrl.isEmpty())) {
            new ItemLoaderTask() {
                @Override
                protected void onPostExecute(FeedEntry result) {
                    super.onPostExecute(result);
                    openFeed(p, result);
                }
            }.execute(entry.id);
        }
        else {
            if(entry.feedUrl != null && !entry.feedUrl.isEmpty()) {
                // Wraps the entry in a FeedPage.Feed with id -1, the same way openPodcasts does,
                // so the viewer page receives it under "item".
                FeedPage.Feed feed = new FeedPage.Feed(-1, entry.title, "", entry.feedUrl, entry.imageUrl,
                        entry.lastUpdated, false, false, false, "", entry.author);
                Bundle args = new Bundle();
                args.putSerializable("item", feed);
                args.putSerializable("pagetype", PageType.FEEDS.name());
                args.putString("feedurl", entry.feedUrl);

                // The task opens the viewer page before the download starts and later pushes the
                // fetched description into that page's arguments.
                new HtmlLoaderTask(p, args).execute(entry);
            }
        }
    }

    /**
     * Same resolve-then-retry pattern as openFeed, but it opens the episode list directly with the
     * feed URL and a feed id of -1.
     */
    public static void openPodcasts(final tinyPlayer p, final FeedEntry entry) {
        if(entry == null)
            return;

        if((entry.feedUrl == null || entry.feedUrl.isEmpty()) && entry.id != -1) {
            new ItemLoaderTask() {
                @Override
                protected void onPostExecute(FeedEntry result) {
                    super.onPostExecute(result);
                    openPodcasts(p, result);
                }
            }.execute(entry.id);
        }
        else {
            if(entry.feedUrl != null && !entry.feedUrl.isEmpty()) {
                Bundle args = new Bundle();
                args.putString("feedurl", entry.feedUrl);
                args.putInt("feedid", -1);
                args.putSerializable("item", new FeedPage.Feed(-1, entry.title, "", entry.feedUrl, entry.imageUrl,
                        entry.lastUpdated, false, false, false, "", entry.author));
                p.openPage(PageType.PODCASTS, args, true);
            }
        }
    }

    /**
     * Builds the empty-list message. The non-breaking space before "search", "feeds" and
     * "downloaded podcasts" is used to find each phrase. That one character is then replaced by an
     * icon, and the whole phrase is made a link to the matching page.
     */
    private void showEmptyState(String query) {
        ImageView image = (ImageView) view.findViewById(R.id.imageView1);
        image.setImageResource(R.drawable.nosearchresult);

        TextView description = (TextView) view.findViewById(R.id.description);

        Resources res = view.getResources();
        // Icon edge in pixels is the offset dimension plus the current text size, e.g. an 8 px
        // offset and 42 px text give 50 px square icons.
        int size = res.getDimensionPixelSize(R.dimen.emptyview_iconoffset) + (int)description.getTextSize();

        // With a null query the full sentence is used. With a query only the navigation tail
        // remains, and the query is highlighted inside it.
        String text = (query == null ? "No searchMode results :(. Either go back to" : "") + "\u00a0search, go pick one from your \u00a0feeds or browse your \u00a0downloaded podcasts.";
        Spannable s = new SpannableString(text);
        // Matches the query case-insensitively by lowercasing both strings, then highlights the
        // same span in the original text.
        if(query != null)
            s.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)), text.toLowerCase().indexOf(query.toLowerCase()), text.toLowerCase().indexOf(query.toLowerCase()) + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Drawable search = player.getResources().getDrawable(android.R.drawable.ic_menu_search);
        search.setBounds(0, 0, size, size);

        Drawable feeds = player.getResources().getDrawable(R.drawable.feed);
        feeds.setBounds(0, 0, size, size);

        Drawable downloaded = player.getResources().getDrawable(R.drawable.podcast);
        downloaded.setBounds(0, 0, size, size);

        // The ImageSpan covers only the leading non-breaking space, so the word after it stays
        // readable while the ClickableSpan covers the whole phrase.
        s.setSpan(new ImageSpan(search, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00a0search"), text.indexOf("\u00a0search") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
                      @Override
                      public void onClick(View widget) {
                          Bundle args = new Bundle();
                          player.openPage(PageType.PODCASTSEARCH, args, true);
                      }
                  },
                text.indexOf("\u00a0search"),
                text.indexOf("\u00a0search") + "\u00a0search".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        s.setSpan(new ImageSpan(feeds, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00a0feeds"), text.indexOf("\u00a0feeds") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
                      @Override
                      public void onClick(View widget) {
                          player.openPage(PageType.FEEDS, new Bundle(), true);
                      }
                  },
                text.indexOf("\u00a0feeds"),
                text.indexOf("\u00a0feeds") + "\u00a0feeds".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        s.setSpan(new ImageSpan(downloaded, ImageSpan.ALIGN_BOTTOM), text.indexOf("\u00a0downloaded podcasts"), text.indexOf("\u00a0downloaded podcasts") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
                      @Override
                      public void onClick(View widget) {
                          Bundle args = new Bundle();
                          // Points the file browser at the Podcasts folder in the root of external
                          // storage.
                          args.putString("path", Environment.getExternalStorageDirectory().getAbsolutePath()+"/Podcasts/");
                          player.openPage(PageType.FILES, args, true);
                      }
                  },
                text.indexOf("\u00a0downloaded podcasts"),
                text.indexOf("\u00a0downloaded podcasts") + "\u00a0downloaded podcasts".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        description.setText(s);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View createView(ViewGroup container) {
        // listView and the loading and empty views must be assigned before updateArguments runs,
        // because a search task touches all three in onPreExecute.
        view = player.getLayoutInflater().inflate(R.layout.feedlistpage, container, false);
        listView = (ActionSlideExpandableListView) view.findViewById(R.id.feedlist);
        ResultActionListener listener = new ResultActionListener();
        // Clicks on these buttons in a row's expanded area go to ResultActionListener.onClick,
        // which switches on the button id.
        listView.setItemActionListener(listener, R.id.pli_open, R.id.pli_add, R.id.pli_favorite, R.id.pli_properties, R.id.pli_share);
        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(listener);
        // The list shows this container whenever its adapter has no rows, including while a search
        // is loading.
        listView.setEmptyView(view.findViewById(R.id.emptyviewcontainer));
        loadingView = view.findViewById(R.id.loadingview);
        emptyView = view.findViewById(R.id.empty);
        listView.setCacheColorHint(player.backgroundColor);
        listView.setFastScrollEnabled(fastScroll);

        onSetup();
        updateArguments(arguments);
        return view;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onOptionsItemSelected(int itemId) {

    }

    /**
     * A bundle carrying "oldlist" restores the saved array with no network call. Otherwise the
     * first key present wins, in this order: advsearch, term, genreId, top100, toppicks. A bundle
     * with none of these starts nothing.
     */
    @Override
    public void updateArguments(Bundle args) {
        if(args == null)
            return;

        this.arguments = args;

        if(arguments.containsKey("oldlist")) {
            adapter = new SearchResultAdapter(player, R.layout.searchresultitem, (FeedEntry[]) arguments.getSerializable("list"));
            listView.setAdapter(adapter);
            // Dropping the restore keys means a later call with this bundle falls through to the
            // search keys unless getArguments has written them again.
            arguments.remove("oldlist");
            arguments.remove("list");
            player.invalidateOptionsMenu();
        }
        else {
            country = args.getString("country");
            language = args.getString("language");

            if (args.containsKey("advsearch")) {
                // The argument order has to match the positional casts in runSearch: country,
                // language, term, term attribute, genre id (Integer), explicit flag (Boolean).
                new SearchTask<Object>(SearchMode.bySearchTermAdvanced).execute(country, language, args.getString("term"), args.getString("termattribute"), args.getInt("genreId"), args.getBoolean("explicit"));
            } else if (args.containsKey("term"))
                new SearchTask<String>(SearchMode.bySearchTerm).execute(country, language, args.getString("term"));
            else if (args.containsKey("genreId"))
                new SearchTask<Object>(SearchMode.byGenreId).execute(country, language, args.getInt("genreId"));
            else if (args.containsKey("top100"))
                new SearchTask<String>(SearchMode.Top100byCountry).execute(args.getString("top100"), language);
            else if (args.containsKey("toppicks"))
                new SearchTask<String>(SearchMode.TopPicks).execute(args.getString("toppicks"));
        }
    }

    @Override
    public void setMenuVisible(Menu menu, boolean visible) {

    }

    @Override
    public String getTitle() {
        return "Results";
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.search_feed;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves SearchView to run its default submit handling after the new
        // search starts.
        new SearchTask<String>(SearchMode.bySearchTerm).execute(country, language, query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onRefresh() {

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
    public PageType getType() {
        return PageType.SEARCHRESULTS;
    }

    /**
     * Writes the current result array into the stored bundle so that a later updateArguments can
     * rebuild the list from it. The stored bundle itself is changed and returned.
     */
    @Override
    public Bundle getArguments() {
        if(adapter != null && adapter.items != null) {
            arguments.putBoolean("oldlist", true);
            arguments.putSerializable("list", adapter.items);
        }
        return arguments;
    }

    @Override
    protected void onSetup() {
        showEmptyState(null);
    }

    @Override
    public void onStart() {
        if(listView != null)
            listView.requestFocus();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onShow() {
        // Loads the list styling. The adapter applies these fields only when it inflates a new
        // row, and createView reads fastScroll.
        SharedPreferences prefs = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        // The icon preference is in dp and is converted to pixels by screen density, e.g. 48 at
        // density 2.0 gives 96 px. Text sizes stay in sp.
        iconSize = (int)(prefs.getInt("feedlist_iconsize", player.getResources().getInteger(R.integer.default_feedlist_iconsize)) * player.getResources().getDisplayMetrics().density);
        textSize = prefs.getInt("feedlist_textsize", player.getResources().getInteger(R.integer.default_feedlist_textsize));
        textColor = prefs.getInt("feedlist_textcolor", player.getResources().getColor(R.color.default_feedlist_textcolor));
        // textSize2 is a percentage of textSize that getView uses for the smaller detail lines.
        textSize2 = prefs.getInt("feedlist_textsize2", player.getResources().getInteger(R.integer.default_feedlist_textsize2));
        textColor2 = prefs.getInt("feedlist_textcolor2", player.getResources().getColor(R.color.default_feedlist_textcolor2));
        playingIndicatorColor = prefs.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
        fastScroll = prefs.getBoolean("feedlist_fastscroll", player.getResources().getBoolean(R.bool.default_feedlist_fastscroll));
        hideIcon = prefs.getBoolean("feedlist_hideicon", player.getResources().getBoolean(R.bool.default_feedlist_hideicon));
        hideExpandButton = prefs.getBoolean("feedlist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_feedlist_hideexpandbtn));
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

    }

    public enum SearchMode {bySearchTerm, bySearchTermAdvanced, byGenreId, Top100byCountry, TopPicks}

    /**
     * Resolves one directory entry by the id passed to execute. Any exception is logged and gives
     * null, so callers that override onPostExecute must handle a null result.
     */
    private static class ItemLoaderTask extends AsyncTask<Integer, Integer, FeedEntry> {
        @Override
        protected FeedEntry doInBackground(Integer... params) {
            return loadItemById(params);
        }

        protected FeedEntry loadItemById(Integer... params) {
            try {
                return ITunesParser.lookupPodcast(params[0]);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(ex);
            }
            return null;
        }
    }

    /**
     * Non-static so that it can reach the fragment's views, adapter field and player. T is the
     * element type of the execute arguments, and runSearch casts each argument by position
     * according to searchMode.
     */
    class SearchTask<T> extends AsyncTask<T, Void, FeedEntry[]> {

        private SearchMode searchMode;

        public SearchTask(SearchMode searchMode) {
            this.searchMode = searchMode;
        }

        @Override
        protected FeedEntry[] doInBackground(T... params) {
            return runSearch(params);
        }

        @Override
        protected void onPostExecute(FeedEntry[] result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // Clears the old rows while the search runs. The list then reports empty, and
            // showResults installs the real adapter.
            listView.setAdapter(new SearchResultAdapter(player, 0, new FeedEntry[0]));
        }

        /**
         * Only bySearchTerm assigns res and breaks. The other modes return straight from the
         * switch. An exception in any mode is logged, and the method returns res, which is null
         * unless the term search had already set it.
         */
        protected FeedEntry[] runSearch(T... params) {
            FeedEntry[] res = null;

            try {
                switch (searchMode) {
                    case bySearchTerm: {
                        res = ITunesParser.searchByTerm((String) params[0], (String) params[1], (String) params[2]);
                        break;
                    }
                    case bySearchTermAdvanced: {
                        return ITunesParser.advancedSearch((String) params[0], (String) params[1], (String) params[2], (String) params[3], (Integer) params[4], (Boolean) params[5]);
                    }
                    case byGenreId: {
                        return ITunesParser.searchByGenre((String) params[0], (String) params[1], (Integer) params[2]);
                    }
                    case Top100byCountry: {
                        return ITunesParser.fetchTopPodcasts((String) params[0], (String) params[1]);
                    }
                    case TopPicks: {
                        return ITunesParser.getTopPicks((String) params[0]);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(ex);
            }
            return res;
        }

        /**
         * Null and empty results are treated alike. Both install an adapter over an empty array,
         * so getArguments later saves an empty list instead of null.
         */
        protected void showResults(FeedEntry[] result) {
            super.onPostExecute(result);

            if(result == null || result.length == 0) {
                emptyView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                result = new FeedEntry[0];
                adapter = new SearchResultAdapter(player, R.layout.searchresultitem, result);
                listView.setAdapter(adapter);
            }
            else {
                adapter = new SearchResultAdapter(player, R.layout.searchresultitem, result);
                listView.setAdapter(adapter);

                loadingView.setVisibility(View.GONE);
            }

            // onAttach has no body on this page, so only the options menu is refreshed here.
            onAttach();
            player.invalidateOptionsMenu();
        }
    }

    /**
     * Renders FeedEntry rows with the styling fields read in onShow. items holds the array given
     * to the constructor, and getArguments serializes it.
     */
    private class SearchResultAdapter extends ArrayAdapter<FeedEntry> {
        Context context;
        FeedEntry[] items;
        Drawable recentIcon;
        Drawable artistIcon;
        /**
         * The pixel size of the detail text is measured once, from the first inflated row. The two
         * icons are shared by all rows, so their bounds are set only once.
         */
        int textSizePx = -1;
        int layoutResId;
        private String label;

        public SearchResultAdapter(Context context, int layoutResource, FeedEntry[] objects) {
            super(context, layoutResource, objects);
            this.layoutResId = layoutResource;
            this.context = context;
            this.items = objects;
            this.label = label;
            recentIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_recent_history);
            artistIcon = context.getResources().getDrawable(R.drawable.artist);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ResultViewHolder entry;
            // Styling from the preference fields is applied only when a row is inflated. A
            // recycled row keeps its holder and the styling it was created with, and only its
            // content is rebound below.
            if (rowView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                rowView = inflater.inflate(layoutResId, parent, false);
                entry = new ResultViewHolder();
                entry.titleView = (TextView) rowView
                        .findViewById(R.id.title);
                entry.lastUpdatedView = (TextView) rowView.findViewById(R.id.lastupdated);
                entry.authorView = (TextView) rowView.findViewById(R.id.author);
                entry.episodesView = (TextView) rowView.findViewById(R.id.numepisodes);
                entry.genreViews = new TextView[3];
                entry.genreViews[0] = (TextView) rowView.findViewById(R.id.subgenre);
                entry.genreViews[1] = (TextView) rowView.findViewById(R.id.subgenre2);
                entry.genreViews[2] = (TextView) rowView.findViewById(R.id.subgenre3);
                entry.feedItemLayout = (LinearLayout) rowView.findViewById(R.id.feeditem);
                entry.icon = (ImageView) rowView.findViewById(R.id.icon);

                // Set Size to fit preferences
                entry.icon.getLayoutParams().width = iconSize;
                entry.icon.getLayoutParams().height = iconSize;
                entry.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                entry.titleView.setTextColor(textColor);
                // Detail lines use textSize × textSize2 / 100, e.g. 16 sp at 75 gives 12 sp.
                // Dividing by 100f keeps the percentage from being truncated to zero by integer
                // division.
                entry.lastUpdatedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (textSize2 / 100f));
                entry.authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (textSize2 / 100f));
                entry.episodesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (textSize2 / 100f));
                entry.lastUpdatedView.setTextColor(textColor2);
                entry.authorView.setTextColor(textColor2);
                entry.episodesView.setTextColor(textColor2);

                if (hideIcon)
                    entry.icon.setVisibility(View.GONE);
                if (hideExpandButton)
                    rowView.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);

                rowView.setTag(entry);

                if(textSizePx == -1) {
                    textSizePx = (int)entry.lastUpdatedView.getTextSize();
                    recentIcon.setBounds(0, 0, textSizePx, textSizePx);
                    artistIcon.setBounds(0, 0, textSizePx, textSizePx);
                }
                entry.lastUpdatedView.setCompoundDrawables(recentIcon, null, null, null);
                entry.authorView.setCompoundDrawables(artistIcon, null, null, null);
            } else {
                entry = (ResultViewHolder) rowView.getTag();
            }

            // The rebinding below sets both visibility and text for every optional view, so
            // nothing shown for an earlier item survives in a recycled row.
            FeedEntry item = items[position];
            entry.titleView.setText(item.title);
            entry.authorView.setText(item.author);
            if (item.lastUpdated != null) {
                entry.lastUpdatedView.setVisibility(View.VISIBLE);
                entry.lastUpdatedView.setText(item.lastUpdated);
            }
            else
                entry.lastUpdatedView.setVisibility(View.GONE);

            if(item.episodeCount > 0) {
                entry.episodesView.setVisibility(View.VISIBLE);
                // Formats "1 Episode" or "12 Episodes" with a US locale. A count of zero or less
                // hides the line.
                entry.episodesView.setText(String.format(Locale.US, "%d Episode%s", item.episodeCount, item.episodeCount == 1 ? "" : "s"));
            }
            else
                entry.episodesView.setVisibility(View.GONE);

            // Up to three genres are shown in the fixed slots. Unused slots are hidden, and genres
            // beyond the third are not shown.
            for(int i=0; i<entry.genreViews.length; i++) {
                if(item.genres.length > i) {
                    entry.genreViews[i].setVisibility(View.VISIBLE);
                    entry.genreViews[i].setText(item.genres[i]);
                }
                else
                    entry.genreViews[i].setVisibility(View.GONE);
            }

            if(item.imageUrl != null && !item.imageUrl.isEmpty()) {
                // Loads the artwork at the icon size with the feed drawable as placeholder and on
                // error. The corner radius is a twentieth of the icon size, e.g. 96 px gives 4 px.
                com.squareup.picasso.Picasso.with(context).load(item.imageUrl).error(R.drawable.feed).placeholder(R.drawable.feed).resize(iconSize, iconSize).centerInside().transform(new RoundedCornersTransformation(iconSize / 20)).into(entry.icon);
            }
            else {
                // Cancelling any pending load stops an image requested for an earlier item from
                // landing in this recycled row.
                com.squareup.picasso.Picasso.with(context).cancelRequest(entry.icon);
                entry.icon.setImageResource(R.drawable.feed);
            }

            return rowView;
        }

        private class ResultViewHolder {
            LinearLayout feedItemLayout;
            ImageView icon;
            TextView titleView;
            TextView lastUpdatedView;
            TextView authorView;
            TextView episodesView;
            TextView[] genreViews;
        }
    }

    /**
     * A search result as returned by ITunesParser. It is Serializable so that arrays of it can be
     * stored in a Bundle by getArguments and SearchResultsFragment callers. openFeed and
     * openPodcasts treat an id of -1 as having nothing to look up.
     */
    public static class FeedEntry implements Serializable {
        public int id;
        public String title;
        public String author;
        public String feedUrl;
        public String imageUrl;
        public String lastUpdated;
        public int episodeCount;
        public String website;
        public String summary;
        public String[] genres;
        public String subtitle = null;
    }

    /**
     * Handles row taps, long presses and the buttons of the expanded row, all by list position in
     * the current adapter.
     */
    private class ResultActionListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {
        @Override
        public void onClick(View itemView, View buttonClicked, int position) {
            switch (buttonClicked.getId()) {
                case R.id.pli_open: {
                    openPodcasts(player, adapter.getItem(position));
                    break;
                }
                case R.id.pli_properties: {
                    openFeed(player, adapter.getItem(position));
                    break;
                }
                // An entry counts as already subscribed when a feed with the same title is found.
                // Otherwise the feed is downloaded, after an id lookup if the entry has no URL. A
                // failed lookup adds nothing.
                case R.id.pli_add: {
                    // Check if entry already exists
                    FeedEntry entry = adapter.getItem(position);
                    if(FeedPage.queryFeedFlags(player, entry.title) == null) {
                        if (entry.feedUrl != null && !entry.feedUrl.isEmpty()) {
                            // Add entry to feedlist
                            new PodcastHubPage.FeedDownloadTask(player, entry.feedUrl, true, false, false).execute();
                        } else {
                            new ItemLoaderTask() {
                                @Override
                                protected void onPostExecute(FeedEntry result) {
                                    super.onPostExecute(result);
                                    if (result != null) {
                                        new PodcastHubPage.FeedDownloadTask(player, result.feedUrl, true, false, false).execute();
                                    }
                                }
                            }.execute(entry.id);
                        }
                    }
                    else {
                        player.notifications.info("Already in your feed list");
                    }
                    break;
                }
                case R.id.pli_share: {
                    player.shareText(adapter.getItem(position).title);
                    break;
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A plain tap does the same as the open button.
            openPodcasts(player, adapter.getItem(position));
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press expands or collapses the row by clicking its toggle button, and
            // returning true stops the press from also counting as a click.
            ImageView toggleButton = (ImageView) view.findViewById(R.id.expandable_toggle_button);
            toggleButton.performClick();
            return true;
        }
    }

    /**
     * Static with a weak reference to the activity, so a pending download does not keep the
     * activity alive. The same args bundle is used to open the page and to deliver the
     * description.
     */
    private static class HtmlLoaderTask extends AsyncTask<FeedEntry, String, String> {
        WeakReference<tinyPlayer> playerRef;
        Bundle args;

        public HtmlLoaderTask(tinyPlayer p, Bundle args) {
            playerRef = new WeakReference<>(p);
            this.args = args;
        }

        @Override
        protected String doInBackground(FeedEntry... entries) {
            return fetchDescription(entries);
        }

        @Override
        protected void onPostExecute(String result) {
            showDescription(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the viewer at once with the feed details, so the page appears before the
            // description has been fetched.
            playerRef.get().openPage(PageType.HTMLViewer, args, true);
        }

        protected String fetchDescription(FeedEntry... entries) {
            try {
                // Parses the downloaded feed in description-only mode and takes the last value of
                // the result. Any failure is logged, and null is delivered as the page data.
                return PodcastParser.parse(UrlUtils.openUrlStream(entries[0].feedUrl), PodcastParser.ParseMode.onlyDescription, entries[0].feedUrl).last();
            } catch (Exception ex) {
                ex.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(ex);
            }
            return null;
        }

        /**
         * Stores the result under "data" in the shared bundle and passes it to the viewer page
         * already opened by onPreExecute.
         */
        protected void showDescription(String result) {
            super.onPostExecute(result);
            args.putString("data", result);
            // the activity may have been destroyed and collected while the description loaded
            if (playerRef.get() != null)
                playerRef.get().pageAdapter.getPage(PageType.HTMLViewer).updateArguments(args);
            // Clears the reference once it has been used, since the task has no further work.
            playerRef.clear();
        }
    }
}
