/*
 * Shows a list of radio streams and lets the user play, delete, favorite or share them. Items come
 * from one of two sources. When the arguments carry a "station" name, the rows are a fixed preset
 * list from StationPresets. Otherwise a CursorLoader reads the saved streams from
 * StreamContentProvider, and onLoadFinished copies the rows into StreamItem objects. Both paths
 * install a new StreamAdapter, which styles each row from the preferences that onShow loads.
 * StreamItemListener sends row taps and action-button taps to the service, the content resolver or
 * the player.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.contentprovider.StreamContentProvider;
import com.vallalin.tinyplayer.media.StationPresets;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

    public class StreamPage extends Page implements LoaderManager.LoaderCallbacks<Cursor> {

        private ActionSlideExpandableListView listView;
        private StreamAdapter adapter;
        private View emptyView;
        private View loadingView;

        private int iconSize;
        private int iconSizePx;
        private int textSize;
        private int textColor;
        private int textSize2;
        private int textColor2;
        private int playingIndicatorColor;
        private boolean fastScroll;
        private boolean hideIcon;
        private boolean hideExpandButton;

        private String title = "";
        Bundle arguments;

        /**
         * The title falls back to the generic stream view string when "station" is missing or
         * empty, so a preset page is titled by its station key.
         */
        public StreamPage(tinyPlayer activity, Bundle args) {
            super(activity);
            arguments = args;
            this.title = args != null
                    && args.getString("station") != null
                    && !args.getString("station").isEmpty()
                    ? args.getString("station") : activity.getString(R.string.stream_view);
        }

        /**
         * Packs the item's url, name, description and image url as extras on an
         * ACTION_OPEN_STREAM_AND_PLAY intent for tinyService. Fields that are null on the item are
         * passed as null extras.
         */
        public static void startStreamService(tinyPlayer context, StreamItem item) {
            Intent serviceIntent = new Intent(tinyService.ACTION_OPEN_STREAM_AND_PLAY, null, context, tinyService.class);
            serviceIntent.putExtra("streamurl", item.url);
            serviceIntent.putExtra("streamname", item.name);
            serviceIntent.putExtra("streamdesc", item.description);
            serviceIntent.putExtra("streamimage", item.imageUrl);
            context.startService(serviceIntent);
        }

        /**
         * Before the query runs, this shows the loading view and swaps in an empty adapter so
         * stale rows disappear. The projection order matters: onLoadFinished reads column 0 as the
         * id, 1 as the name and 2 as the url.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setAdapter(new StreamAdapter(player, 0, new StreamItem[0]));
            String[] projection = {
                    "_id",
                    "name",
                    "url"
            };
            return new CursorLoader(
                    player,   // Parent activity context
                    StreamContentProvider.contentUri,        // Table to query
                    projection,     // Projection to return
                    null,            // No selection clause
                    null,            // No selection arguments
                    null             // Default sort order
            );
        }

        /**
         * Inflates the page and wires one StreamItemListener to the five row action buttons, to
         * plain clicks and to long clicks. loadingView and emptyView must be found before
         * updateArguments runs, because the loader path reaches onCreateLoader, which uses both.
         */
        @Override
        public View createView(ViewGroup container) {
            view = player.getLayoutInflater().inflate(R.layout.streamlistpage, container, false);

            listView = (ActionSlideExpandableListView) view.findViewById(R.id.streamlist);
            StreamItemListener streamItemListener = new StreamItemListener();
            listView.setItemActionListener(streamItemListener, R.id.pli_play, R.id.pli_delete, R.id.pli_favorite, R.id.pli_properties, R.id.pli_share);
            listView.setOnItemClickListener(streamItemListener);
            listView.setOnItemLongClickListener(streamItemListener);
            listView.setEmptyView(view.findViewById(R.id.emptyviewcontainer));

            loadingView = view.findViewById(R.id.loadingview);
            emptyView = view.findViewById(R.id.empty);

            listView.setCacheColorHint(player.backgroundColor);
            // Uses whatever fastScroll value onShow last stored; before any onShow call, the field
            // is still false.
            listView.setFastScrollEnabled(fastScroll);


            buildEmptyText();

            // Fills the list from the current arguments, either with a preset station list or by
            // starting the loader.
            updateArguments(arguments);
            return view;
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onOptionsItemSelected(int id) {
            switch (id) {
                case R.id.addstream:
                    Bundle bundle = new Bundle();
                    // ask the stream hub to show the new stream dialog
                    bundle.putBoolean("showurldialog", true);
                    player.openPage(PageType.STREAMHUB, bundle, true);
                    break;
            }
        }

        /**
         * A null bundle is replaced by an empty one, so arguments is never null afterwards.
         * StreamAdapter relies on that, because its constructor reads arguments.
         */
        @Override
        public void updateArguments(Bundle newArguments) {
            if (newArguments == null) {
                newArguments = new Bundle();
            }
            this.arguments = newArguments;

            if (newArguments.getString("station") != null
                    && !newArguments.getString("station").isEmpty()) {
                // a station was given, so we don't need to query the content provider, we just
                // switch over the selected station and display its stream items
                switch (newArguments.getString("station")) {
                    case "klassikradio":
                        adapter = new StreamAdapter(player, R.layout.streamitem, StationPresets.getKlassikRadioStations());
                        listView.setAdapter(adapter);
                        break;
                    case "soma.fm":
                        adapter = new StreamAdapter(player, R.layout.streamitem, StationPresets.getSomaFmStations());
                        listView.setAdapter(adapter);
                        break;
                    case "181.fm":
                        adapter = new StreamAdapter(player, R.layout.streamitem, StationPresets.get181FmStations());
                        listView.setAdapter(adapter);
                        break;
                    case "#musik":
                        adapter = new StreamAdapter(player, R.layout.streamitem, StationPresets.getRautemusikStations());
                        listView.setAdapter(adapter);
                        break;
                    case "misc":
                        adapter = new StreamAdapter(player, R.layout.streamitem, StationPresets.getGeneralStations());
                        listView.setAdapter(adapter);
                        break;
                }
            } else {
                // The loader id is the page type's ordinal. restartLoader drops any earlier load
                // under that id and calls onCreateLoader again with the new bundle.
                player.getSupportLoaderManager().restartLoader(getType().ordinal(), newArguments, this);
            }
        }


        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        /**
         * A null or empty cursor shows the empty view. Otherwise each row becomes a StreamItem
         * with a real database id. For example, a cursor with three rows gives an array of length
         * 3, filled by stepping the cursor from row 0 to row 2.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor == null || cursor.getCount() == 0) {
                // no streams available
                emptyView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                adapter = new StreamAdapter(player, R.layout.streamitem, new StreamItem[0]);
                listView.setAdapter(adapter);
            } else if (cursor.moveToFirst()) {
                StreamItem[] items = new StreamItem[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {
                    items[i] = new StreamItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                    cursor.moveToNext();
                }
                adapter = new StreamAdapter(player, R.layout.streamitem, items);
                listView.setAdapter(adapter);
            }

            // The adapter holds only the copied StreamItems, never the cursor itself. The cursor
            // stays open: the loader owns it and may deliver it again.

            onAttach();
        }

        /**
         * The add-stream item only makes sense for the user's saved list, so it is hidden whenever
         * a preset station is shown.
         */
        @Override
        public void setMenuVisible(Menu menu, boolean visible) {
            menu.setGroupVisible(R.id.StreamMenuGroup, visible);
            menu.findItem(R.id.addstream).setVisible(arguments == null
                    || arguments.getString("station") == null
                    || arguments.getString("station").isEmpty());
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public int getIconRes() {
            return R.drawable.stream;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public void onStart() {
            if (listView != null) listView.requestFocus();
        }

        @Override
        public void onStop() {

        }

        /**
         * Reads the list styling from the main preferences, using resource defaults for missing
         * keys. Values are cached in fields and only take effect on rows inflated afterwards.
         */
        @Override
        public void onShow() {
            SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);

            // The stored icon size is in dp and is converted to pixels. For example, 48 at a
            // density of 2.0 gives 96 px.
            iconSize = (int) (prefs.getInt("streamlist_iconsize",
                    player.getResources().getInteger(R.integer.default_streamlist_iconsize)) * player.getResources().getDisplayMetrics().density);
            iconSizePx = (int) ((float) player.getResources()
                    .getInteger(R.integer.default_streamlist_iconsize) * player.getResources().getDisplayMetrics().density);

            textSize = prefs.getInt("streamlist_textsize",
                    player.getResources().getInteger(R.integer.default_streamlist_textsize));
            textColor = prefs.getInt("streamlist_textcolor",
                    player.getResources().getColor(R.color.default_streamlist_textcolor));

            // textSize2 is a percentage of textSize, not a size in sp. getView multiplies, so 16
            // sp at 75 gives a 12 sp second line.
            textSize2 = prefs.getInt("streamlist_textsize2",
                    player.getResources().getInteger(R.integer.default_streamlist_textsize2));
            textColor2 = prefs.getInt("streamlist_textcolor2",
                    player.getResources().getColor(R.color.default_streamlist_textcolor2));

            playingIndicatorColor = prefs.getInt("playingindicatorcolor",
                    player.getResources().getColor(R.color.default_playingindicator));

            fastScroll = prefs.getBoolean("streamlist_fastscroll",
                    player.getResources().getBoolean(R.bool.default_streamlist_fastscroll));

            hideIcon = prefs.getBoolean("streamlist_hideicon",
                    player.getResources().getBoolean(R.bool.default_streamlist_hideicon));

            hideExpandButton = prefs.getBoolean("streamlist_hideexpandbtn",
                    player.getResources().getBoolean(R.bool.default_streamlist_hideexpandbtn));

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

        @Override
        public void onRefresh() {
            reload();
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
            return PageType.STREAM;
        }

        @Override
        public Bundle getArguments() {
            return arguments;
        }


        /**
         * Renders StreamItems using the ViewHolder pattern. Sizes, colors, hidden parts and the
         * delete button state are applied only when a row is inflated. Text, icon, padding and
         * background are reset on every call, so recycled rows never keep another item's content.
         */
        private class StreamAdapter extends ArrayAdapter<StreamItem> {
            int layoutRes;
            Context context;
            StreamItem[] items = null;
            boolean stationMode = false;

            public StreamAdapter(Context context, int resource, StreamItem[] objects) {
                super(context, resource, objects);
                layoutRes = resource;
                this.context = context;
                this.items = objects;
                // stationMode is fixed when the adapter is built. updateArguments installs a fresh
                // adapter whenever the arguments change, so the mode stays in step with them.
                if (arguments.getString("station") != null && !arguments.getString("station").isEmpty())
                    stationMode = true;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                StreamViewHolder holder;
                if (convertView == null) {
                    convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
                    holder = new StreamViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.url = (TextView) convertView.findViewById(R.id.url);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.streamitem);

                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.icon.getLayoutParams().width = iconSize;
                    holder.icon.getLayoutParams().height = iconSize;

                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    holder.title.setTextColor(textColor);
                    holder.url.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize * (textSize2 / 100.0f));
                    holder.url.setTextColor(textColor2);

                    // Delete is disabled in station mode when a row view is first inflated. Recycled views
                    // keep this state.
                    convertView.findViewById(R.id.pli_delete).setEnabled(!stationMode);

                    if (hideIcon)
                        convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                    if (hideExpandButton)
                        convertView.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);

                    convertView.setTag(holder);
                } else {
                    holder = (StreamViewHolder) convertView.getTag();
                }

                final StreamItem item = items[position];

                // An image is drawn only if icons are not hidden and the item has a non-empty
                // image url. Preset items built with the four-argument constructor are the only
                // ones that can carry one.
                boolean drawImage = !hideIcon && item.imageUrl != null && !item.imageUrl.isEmpty();

                holder.title.setText(item.name);
                if (item.description != null && !item.description.isEmpty()) {
                    holder.url.setSingleLine(false);
                    holder.url.setMaxLines(3);
                    holder.url.setText(item.description);

                    if (drawImage) {
                        final StreamViewHolder finalHolder = holder;
                        // The line count is only known after layout, so the text is hidden and
                        // padded in a posted runnable. For example, a description that lays out to
                        // one line gets two newlines appended, giving three lines so the row
                        // height matches the image.
                        holder.url.setVisibility(View.INVISIBLE);
                        holder.url.post(new Runnable() {
                            @Override
                            public void run() {
                                // pad the description to three lines
                                int lines = finalHolder.url.getLineCount();
                                String text = finalHolder.url.getText().toString();
                                for (int i = lines; i < 3; i++) {
                                    text += "\n";
                                }
                                finalHolder.url.setText(text);
                                finalHolder.url.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } else {
                    holder.url.setSingleLine(true);
                    holder.url.setText(item.url);
                }

                int drawResource = R.drawable.stream;
                if (drawImage) {
                    holder.title.setPadding(context.getResources().getDimensionPixelSize(R.dimen.feed_listitem_icon_margin), 0, 0, 0);
                    holder.url.setPadding(context.getResources().getDimensionPixelSize(R.dimen.feed_listitem_icon_margin), 0, 0, 0);
                    // Picasso shows the stream drawable while loading and also if loading fails.
                    Picasso.with(convertView.getContext())
                            .load(item.imageUrl)
                            .error(R.drawable.stream)
                            .placeholder(R.drawable.stream)
                            .into(holder.icon);

                } else {
                    // Without an image, the icon shows the play drawable for the current item and
                    // the stream drawable otherwise.
                    holder.icon.setImageResource(item.isCurrent ? R.drawable.play : drawResource);
                    holder.title.setPadding(0, 0, 0, 0);
                    holder.url.setPadding(0, 0, 0, 0);
                }

                // On Jelly Bean and later, the background is a three-stop gradient. The indicator
                // color sits at full strength in the middle and fades to the cpalpha resource
                // alpha at both ends. Older versions get a plain fill.
                if (item.isCurrent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        GradientDrawable gradientDrawableLeft = (GradientDrawable) player.getResources().getDrawable(R.drawable.currentlyplayingbg);
                        int color = Color.argb(
                                player.getResources().getInteger(R.integer.cpalpha),
                                Color.red(playingIndicatorColor),
                                Color.green(playingIndicatorColor),
                                Color.blue(playingIndicatorColor)
                        );
                        gradientDrawableLeft.setColors(new int[]{
                                color,
                                playingIndicatorColor,
                                color
                        });
                        holder.container.setBackgroundDrawable(gradientDrawableLeft);
                    } else {
                        holder.container.setBackgroundColor(playingIndicatorColor);
                    }
                } else {
                    // A color of 0 is fully transparent. It clears a highlight that a recycled
                    // view may still carry from an earlier item.
                    holder.container.setBackgroundColor(0);
                }

                return convertView;
            }


            private class StreamViewHolder {
                LinearLayout container;
                TextView title;
                TextView url;
                ImageView icon;
            }
        }

        /**
         * Handles the row action buttons, plain taps (which play) and long taps (which expand the
         * row). Every action looks up the item through the current adapter by position.
         */
        private class StreamItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {
            @Override
            public void onClick(View itemView, View clickedView, int position) {
                switch (clickedView.getId()) {
                    case R.id.pli_play:
                        startStreamService(player, adapter.getItem(position));
                        break;
                    case R.id.pli_delete:
                        String stringId = adapter.getItem(position).id + "";
                        final String[] selectionArgs = {stringId};
                        // Items built without a database id have id -1. Only rows that came from
                        // the content provider can be deleted. Those are removed by matching _id,
                        // and the list is then refreshed.
                        if (adapter.getItem(position).id != -1) {
                            player.getContentResolver().delete(
                                    StreamContentProvider.contentUri,
                                    "_id = ?",
                                    selectionArgs
                            );
                            onRefresh();
                        } else
                            player.notifications.warning("Can't delete this stream");
                        break;
                    case R.id.pli_favorite:
                        // The item is stored as a STREAM favorite with its name, url and
                        // description. The last argument is null.
                        player.addFavorite(adapter.getItem(position).name, FavoritesFragment.ItemType.STREAM, adapter.getItem(position).url, adapter.getItem(position).description, null);
                        break;
                    case R.id.pli_properties:
                        break;
                    case R.id.pli_share:
                        // The shared text has the form "name [url]".
                        player.shareText(adapter.getItem(position).name + " [" + adapter.getItem(position).url + "]");
                        break;
                }
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startStreamService(player, adapter.getItem(i));
            }

            /**
             * A long press clicks the row's expand toggle, which opens the action buttons.
             * Returning true consumes the event, so no plain click follows to start playback.
             */
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ImageView toggle = (ImageView) view.findViewById(R.id.expandable_toggle_button);
                toggle.performClick();
                return true;
            }
        }

        /**
         * Builds the empty-list message with three tappable phrases. Each phrase starts with a
         * no-break space. An ImageSpan draws an icon over that single character, and a
         * ClickableSpan covers the whole phrase, icon included.
         */
        private void buildEmptyText() {
            TextView textView = (TextView) view.findViewById(R.id.description);

            // The icon size is the text's pixel size plus a fixed offset, so the icons scale with
            // the font.
            final int iconSise = view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset) + (int) textView.getTextSize();
            String text = "You don't have any saved streams yet. Either "
                    + "\u00A0add an url" + ", go back and choose one of the pre-picked " + "\u00A0radio stations" + " or browse " + "\u00A0local media" + ".";
            Spannable spannable = new SpannableString(text);

            Drawable drawable = player.getResources().getDrawable(R.drawable.add);
            drawable.setBounds(0, 0, iconSise, iconSise);

            Drawable rsdrawable = player.getResources().getDrawable(R.drawable.radio_big);
            rsdrawable.setBounds(0, 0, iconSise, iconSise);

            Drawable mediadrawable = player.getResources().getDrawable(R.mipmap.icon);
            mediadrawable.setBounds(0, 0, iconSise, iconSise);

            // indexOf finds each phrase's start, and each phrase occurs once in the text. The
            // ImageSpan covers only that first character, the no-break space.
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                    text.indexOf("\u00A0add an url"), text.indexOf("\u00A0add an url") + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan cspan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle bundle = new Bundle();
                    // ask the stream hub to show the new stream dialog
                    bundle.putBoolean("showurldialog", true);
                    player.openPage(PageType.STREAMHUB, bundle, true);
                }
            };

            spannable.setSpan(cspan,
                    text.indexOf("\u00A0add an url"), text.indexOf("\u00A0add an url") + "\u00A0add an url".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new ImageSpan(rsdrawable, ImageSpan.ALIGN_BOTTOM),
                    text.indexOf("\u00A0radio stations"), text.indexOf("\u00A0radio stations") + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            player.openPage(PageType.STREAMHUB, null, true);
                        }
                    }, text.indexOf("\u00A0radio stations"), text.indexOf("\u00A0radio stations") + "\u00A0radio stations".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new ImageSpan(mediadrawable, ImageSpan.ALIGN_BOTTOM),
                    text.indexOf("\u00A0local media"), text.indexOf("\u00A0local media") + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            player.openPage(PageType.MAIN, null, true);
                        }
                    }, text.indexOf("\u00A0local media"), text.indexOf("\u00A0local media") + "\u00A0local media".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannable);
            // ClickableSpans in a TextView only receive taps when LinkMovementMethod is set.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * A single stream row. An id of -1 marks an item that did not come from the content
         * provider, and the delete action checks for it. isCurrent selects the play icon and the
         * highlighted background in getView.
         */
        public static class StreamItem {
            int id;
            String imageUrl;
            String name;
            String description;
            String url;
            boolean isCurrent = false;

            /**
             * Used only for rows read from the cursor, where the id is the database _id.
             */
            public StreamItem(int id, String name, String url) {
                this.name = name;
                this.url = url;
                this.id = id;
            }

            public StreamItem(String name, String url) {
                this.name = name;
                this.url = url;
                this.id = -1;
            }

            public StreamItem(String name, String description, String url) {
                this.name = name;
                this.url = url;
                this.id = -1;
                this.description = description;
            }

            public StreamItem(String name, String description, String url, String imageUrl) {
                this.name = name;
                this.url = url;
                this.id = -1;
                this.description = description;
                this.imageUrl = imageUrl;
            }
        }


    }
