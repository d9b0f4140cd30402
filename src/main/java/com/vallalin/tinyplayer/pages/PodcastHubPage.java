/*
 * Shows a hub page whose four buttons lead to the feeds list, the downloaded files, podcast search
 * and a dialog for typing a feed URL. From that dialog the user either saves the feed or just
 * views it. Saving runs FeedDownloadTask, which downloads and parses the feed header on a
 * background thread and inserts a row through the feed content provider. Back on the UI thread it
 * opens the feed's page and passes the new feed to an already-built feeds page. Downloads live in
 * a "Podcasts" folder under the storage directory from shared preferences; openDownloads and the
 * delete menu action build that path the same way.
 */
package com.vallalin.tinyplayer.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.contentprovider.FeedContentProvider;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

public class PodcastHubPage extends Page {

    /**
     * Arguments given at construction; createView passes them to updateArguments once the view
     * exists.
     */
    Bundle arguments;

    /**
     * Builds the download folder from the "podcast_storagedir" preference, falling back to the
     * external storage root, then appends "Podcasts" (e.g. "/sdcard" becomes "/sdcard/Podcasts").
     * Opens the FILES page with that path under "path".
     */
    public static void openDownloads(tinyPlayer player)
    {
        Bundle bundle = new Bundle();
        SharedPreferences prefs = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        String savedPath = prefs.getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());
        File activePath = new File(savedPath + File.separator + "Podcasts");
        bundle.putString("path", activePath.getPath());
        player.openPage(PageType.FILES, bundle, true);
    }


    public PodcastHubPage(tinyPlayer player, Bundle arguments) {
        super(player);
        this.arguments = arguments;
    }

    /**
     * Background task that adds one feed and reports the outcome on the UI thread. A null result
     * means any step failed. It holds the activity only weakly so a pending download does not keep
     * a destroyed activity in memory.
     */
    public static class FeedDownloadTask extends AsyncTask<Void, Void, FeedPage.Feed> {

        /**
         * Cleared once the task finishes or is cancelled, so the task drops the activity after its
         * last use.
         */
        WeakReference<tinyPlayer> playerRef;
        /**
         * Created only when showProgress is set; every use below checks showProgress first.
         */
        ProgressDialog progressDialog;
        String feedUrl;
        boolean autoDownload;
        boolean autoUpdate;
        boolean showProgress;

        /**
         * Holds the thread CPU time the header parse took, set from the background thread.
         */
        AtomicLong parseDurationMs = new AtomicLong();

        public FeedDownloadTask(tinyPlayer player, String feedUrl, boolean autoUpdate, boolean autoDownload, boolean showProgress)
        {
            super();
            playerRef = new WeakReference<tinyPlayer>(player);
            this.feedUrl = feedUrl;
            this.autoUpdate = autoUpdate;
            this.autoDownload = autoDownload;
            this.showProgress = showProgress;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            // Reached once, after the stream has opened, so the dialog text moves from the
            // download step to the parse step.
            if (showProgress)
                progressDialog.setMessage("Parsing feed...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                // onPreExecute runs on the UI thread right after execute(), so the activity passed
                // to the constructor is still referenced here.
                progressDialog = new ProgressDialog(playerRef.get());
                progressDialog.setMessage("Downloading feed...");
                progressDialog.setTitle("Add feed");
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(FeedPage.Feed feed) {
            // Kept separate so the result handling lives in one overridable method.
            handleResult(feed);
        }

        protected void handleResult(FeedPage.Feed feed) {

            // Dismissed before the activity check so the dialog is closed even when there is no
            // activity left to notify.
            if (showProgress)
                progressDialog.dismiss();

            // The activity may be gone (and collected) by now, after a rotation for example; there
            // is no screen left to tell.
            if (playerRef.get() == null)
                return;

            if (feed != null)
            {
                playerRef.get().notifications.success("Feed saved successfully");

                // showProgress is set only by the URL dialog path. In that case the feed's page
                // opens with its id, URL and the parsed feed object.
                if (showProgress) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("feedid", feed.id);
                    bundle.putString("feedurl", feedUrl);
                    bundle.putSerializable("item", feed);
                    playerRef.get().openPage(PageType.PODCASTS, bundle, true);
                }

                // Only a feeds page that exists and already has a view gets the new feed under
                // "addfeed"; otherwise nothing is pushed to it.
                if (playerRef.get().pageAdapter.pageExists(PageType.FEEDS) && playerRef.get().pageAdapter.getPage(PageType.FEEDS).getView() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("addfeed", feed);
                    playerRef.get().pageAdapter.getPage(PageType.FEEDS).updateArguments(bundle);
                }

            } else {
                playerRef.get().notifications.error("Feed not valid");
            }

            playerRef.clear();
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled, so it does the same dialog
            // and reference cleanup without reporting a result.
            super.onCancelled();

            if (showProgress)
                progressDialog.dismiss();

            playerRef.clear();
        }

        @Override
        protected FeedPage.Feed doInBackground(Void... params) {

            // Starts as null so the finally block can tell whether the stream was ever opened.
            InputStream inputStream = null;

            try {
                inputStream = UrlUtils.openUrlStream(feedUrl);

                publishProgress();

                // currentThreadTimeMillis counts CPU time of this thread only, so time blocked on
                // I/O is not included in the measured parse duration.
                final long timeStart = SystemClock.currentThreadTimeMillis();
                // Parses in onlyHeader mode, so only the feed-level fields used below are read.
                PodcastParser.Podcast podcast = PodcastParser.parse(inputStream, PodcastParser.ParseMode.onlyHeader, feedUrl);
                final long timeEnd = SystemClock.currentThreadTimeMillis();

                parseDurationMs.set(timeEnd - timeStart);

                ContentValues content = new ContentValues();
                content.put("name", podcast.title);
                content.put("url", feedUrl);
                content.put("datemodified", podcast.latestPubDate);
                content.put("author", podcast.author);

                // The flags are stored as integer columns, 1 for on and 0 for off.
                content.put("autoupdate", autoUpdate ? 1 : 0);
                content.put("autodownload", autoDownload ? 1 : 0);

                // An empty podcast gets a fixed description string from the activity's resources.
                // Otherwise description and summary come from last() and first().
                if (!podcast.isNotEmpty())
                {
                    content.put("description", playerRef.get().getString(R.string.feed_no_desc));
                }
                else
                {
                    content.put("description", podcast.last());
                    content.put("summary", podcast.first());
                }

                if (podcast.imageUrl != null)
                {
                    // The image URL is stored after resolving redirects. A feed without an image
                    // gets no imageurl value at all.
                    content.put("imageurl", UrlUtils.resolveRedirects(podcast.imageUrl));
                }

                Uri uri = playerRef.get().getContentResolver().insert(FeedContentProvider.contentUri, content);
                // The new row id is the last path segment of the URI the provider returns; a URI
                // ending in "/42" gives feed id 42.
                int feedId = Integer.parseInt(uri.getLastPathSegment());
                return new FeedPage.Feed(feedId, podcast, feedUrl);
            }
            catch (Exception e)
            {
                // Any exception (network, parsing, provider insert, id parsing, or a cleared
                // activity reference) is logged and turned into null. handleResult then reports
                // this as "Feed not valid".
                e.printStackTrace();
                Crashlytics.logException(e);
                return null;
            } finally {
                // Closing in finally covers both the success return and the null return.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    @Override
    public View createView(ViewGroup container) {

        // Inflated without attaching; the container only supplies layout parameters.
        view = player.getLayoutInflater().inflate(R.layout.podcasthubpage, container, false);

        // Each button posts its action after this resource-defined delay instead of running it
        // inside the click.
        final int delay = view.getResources().getInteger(R.integer.button_delay);

        view.findViewById(R.id.feeds_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player.openPage(PageType.FEEDS, null, true);
                    }
                }, delay);
            }
        });

        view.findViewById(R.id.downloaded_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openDownloads(player);
                    }
                }, delay);
            }
        });

        view.findViewById(R.id.browse_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player.openPage(PageType.PODCASTSEARCH, null, true);
                    }
                }, delay);
            }
        });

        view.findViewById(R.id.openfeedurl_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog starts with the bare scheme so the user types only the rest.
                        showFeedUrlDialog("http://");
                    }
                }, delay);
            }
        });

        // Arguments holding a non-empty "feedurl" open the URL dialog with that text.
        updateArguments(arguments);

        return view;
    }

    /**
     * Builds a fresh dialog on each call. Dialog buttons close the dialog, so a rejected "Ok" and
     * "Paste" both call this method again with the text to show.
     */
    private void showFeedUrlDialog(String currentUrl)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);
        LayoutInflater inflater = player.getLayoutInflater();
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.feedurldialog, null);
        final EditText text = (EditText) layout.findViewById(R.id.urlinput);

        final CheckBox saveBox = (CheckBox) layout.findViewById(R.id.savecheckbox);
        final CheckBox autoUpdateBox = (CheckBox) layout.findViewById(R.id.autoupdatecheckbox);
        final CheckBox autoDownloadBox = (CheckBox) layout.findViewById(R.id.autodownloadcheckbox);

        // Auto-update is usable only while save is checked, and auto-download only while both save
        // and auto-update are checked. These listeners fire only on changes, so the starting
        // enabled states come from the layout.
        saveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoUpdateBox.setEnabled(isChecked);
                autoDownloadBox.setEnabled(isChecked && autoUpdateBox.isChecked());
            }
        });

        autoUpdateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoDownloadBox.setEnabled(saveBox.isChecked() && isChecked);
            }
        });


        text.setText(currentUrl);

        // Place cursor at the end
        text.setSelection(text.getText().length());

        builder.setView(layout);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputText = text.getText().toString();

                // Empty input, or input that is only a scheme, is rejected by reopening the dialog
                // with the same text.
                if (inputText == null || inputText.isEmpty()  || inputText.equals("http://") || inputText.equals("https://")) {
                    showFeedUrlDialog(text.getText().toString());
                    return;
                }

                // A podcast-feed style URL is decoded into its plain form before the scheme check
                // below.
                if (UrlUtils.isPodcastFeedUrl(inputText))
                    inputText = UrlUtils.decodePodcastUrl(inputText);

                if (!UrlUtils.isHttpUrl(inputText))
                    inputText = "http://" + inputText;

                if (saveBox.isChecked())
                {
                    // showProgress is true here, so the task shows its dialog and opens the feed
                    // page on success.
                    new FeedDownloadTask(
                            player,
                            inputText,
                            autoUpdateBox.isChecked(),
                            autoDownloadBox.isChecked(),
                            true
                    ).execute();
                }
                else // temporary view
                {
                    // The feed is not saved; the feed page gets only the URL to load.
                    Bundle params = new Bundle();
                    params.putString("feedurl", inputText);
                    player.openPage(PageType.PODCASTS, params, true);
                }
            }
        });

        builder.setNeutralButton("Paste", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Uses the older android.text.ClipboardManager, whose hasText/getText give the
                // clipboard content as text.
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);

                // With no clipboard text the dialog reopens with the current input and a warning,
                // so typed text is kept.
                if (clipboard.hasText() && clipboard.getText() != null) {
                    showFeedUrlDialog(clipboard.getText().toString());
                } else {
                    showFeedUrlDialog(text.getText().toString());
                    player.notifications.warning("No text in clipboard");
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Scheduled before builder.show() runs, so the keyboard request happens after the dialog
        // is on screen.
        text.postDelayed(new Runnable() {
            @Override
            public void run() {

                InputMethodManager mgr = (InputMethodManager) player.getSystemService(player.INPUT_METHOD_SERVICE);
                if (mgr != null)
                    mgr.showSoftInput(text, 0);
            }
        }, 50);

        builder.show();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void updateArguments(Bundle arguments) {

        // Only a non-null, non-empty "feedurl" opens the dialog; other arguments are ignored.
        if (arguments != null && arguments.getString("feedurl") != null && ! arguments.getString("feedurl").isEmpty())
        {
            showFeedUrlDialog(arguments.getString("feedurl"));
        }
    }

    @Override
    public void setMenuVisible(Menu menu, boolean show) {

        // The hub's menu group is hidden whatever the value of show.
        menu.setGroupVisible(R.id.PodcastHubMenuGroup, false);
    }

    @Override
    public void onOptionsItemSelected(int resId) {

        // Only the delete-all item is handled. It uses the same storage path rule as
        // openDownloads.
        switch (resId) {
            case R.id.deletepodcasts:

                SharedPreferences prefs = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
                String savedPath = prefs.getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());
                File activePath = new File(savedPath + File.separator + "Podcasts");

                // showMessage is false, so deleteFile reports nothing; the info message below
                // appears whatever the outcome.
                deleteFile(activePath, false);
                player.notifications.info("Deleted all postcasts");
                return;
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onDestroy() {

    }

    // showMessage controls whether the page is refreshed and the user notified
    private void deleteFile(File file, boolean showMessage) {

        // Exceptions from either branch are caught so deletion can never end the caller; they are
        // logged and reported only when showMessage is set.
        try {

            if (file.isDirectory()) {
                // The result of deleteRecursively is not checked; playlist removal for the files
                // inside happens within it.
                deleteRecursively(file);

                if (showMessage) {
                    onRefresh();
                    player.notifications.success("Deleted " + file.getName());
                }
            }
            else {
                // When a single file cannot be deleted, the method returns before removing it from
                // the playlist.
                if (! file.delete()) {

                    if (showMessage)
                        player.notifications.error("Can't delete " + file.getName());

                    return;
                }

                if (showMessage) {
                    player.removeFromPlaylist(file);
                    onRefresh();
                    player.notifications.success("Deleted " + file.getName());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            if (showMessage)
                player.notifications.error("Can't delete " + file.getName());
        }
    }

    /**
     * Walks depth first: files are deleted and removed from the playlist, subfolders are handled
     * by recursion, then the folder itself is deleted. Only that last delete decides the return
     * value.
     */
    private boolean deleteRecursively(File file) {

        if (file.exists())
        {
            for (File entry : file.listFiles())
            {
                if (entry.isDirectory())
                    deleteRecursively(entry);
                else {
                    entry.delete();
                    player.removeFromPlaylist(entry);
                }
            }
        }

        // A path that does not exist skips the walk and goes straight to this delete.
        return file.delete();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

    }

    @Override
    public PageType getType() {
        return PageType.PODCASTHUB;
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.podcasthub_view);
    }

    @Override
    public int getIconRes() {
        return R.drawable.podcast;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public Bundle getArguments() {
        // Returns null rather than the arguments stored at construction.
        return null;
    }
}
