/*
 * Fetches podcast feeds in the background, records episodes newer than each feed's stored date,
 * and shows progress and result notifications. syncFeeds runs on the worker thread. It merges the
 * episode map cached in updatedfeeds.cache, queries the feed rows from FeedContentProvider, parses
 * each feed with up to three attempts, updates its row, and writes the merged map back to the
 * cache. onPreExecute must run first because it creates the wake lock that onSyncFinished and
 * onCancelled release. The raw AsyncTask overrides only cast their arguments and forward them to
 * the typed methods.
 */
package com.vallalin.tinyplayer.sync;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.contentprovider.FeedContentProvider;
import com.vallalin.tinyplayer.notification.PodcastEpisodeNotifier;
import com.vallalin.tinyplayer.notification.PodcastSearchNotifier;
import com.vallalin.tinyplayer.pages.EpisodeDialog;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.util.FileSerializer;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.vallalin.tinyplayer.tinyPlayerApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FeedSyncTask extends AsyncTask
{
    /**
     * Held weakly so the task does not keep the context alive. It is cleared in onSyncFinished and
     * onCancelled, after which contextRef.get() returns null.
     */
    protected WeakReference<Context> contextRef;

    private AtomicLong startTime;
    /**
     * Running total of new episodes found in this run, shown by the progress notification.
     */
    private AtomicInteger updatedCount = new AtomicInteger(0);
    private AtomicBoolean updateAllFeeds;
    private AtomicBoolean showProgress;
    private AtomicBoolean showResults;
    /**
     * Created and acquired in onPreExecute, then released on finish or cancel if it is still held.
     */
    private PowerManager.WakeLock wakeLock;

    private Map<String, PodcastParser.Episode[]> newEpisodesByFeed = new HashMap<>();
    /**
     * All reads and writes go through this synchronized view of newEpisodesByFeed, keyed by
     * podcast title. It collects both cached and newly found episodes, is written to the cache
     * file, and is passed to the result notifier.
     */
    private Map synchronizedEpisodes = Collections.synchronizedMap(newEpisodesByFeed);

    public FeedSyncTask(final Context context, final boolean updateAllFeeds)
    {
        contextRef = new WeakReference<>(context);
        this.updateAllFeeds = new AtomicBoolean(updateAllFeeds);
        startTime = new AtomicLong(System.currentTimeMillis());

        // Whether to show the progress and result notifications is read once here, falling back to
        // resource defaults when a preference is unset.
        SharedPreferences sharedPreferences = context.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        showProgress = new AtomicBoolean(sharedPreferences.getBoolean("podcast_sync_showprogress",
                                                                      context.getResources().getBoolean(R.bool.default_podcast_sync_showprogress)));
        showResults = new AtomicBoolean(sharedPreferences.getBoolean("podcast_sync_showresults",
                                                                     context.getResources().getBoolean(R.bool.default_podcast_sync_showresults)));

    }

    protected Boolean syncFeeds(final Void... params)
    {
        Cursor cursor = null;
        // Episodes found by earlier runs are merged first, so the cache and the result
        // notification accumulate across syncs until the cache file is deleted. A title found
        // again in this run replaces its cached array.
        Map<String, PodcastParser.Episode[]> cachedFeeds = loadFeedCache(new File(contextRef.get().getCacheDir(), "updatedfeeds.cache"));

        if (cachedFeeds != null)
            synchronizedEpisodes.putAll(cachedFeeds);

        try
        {
            boolean updateAll = updateAllFeeds.get();
            String[] fromFields = {"_id", "url", "autoupdate", "autodownload", "datemodified", "name"};

            // With updateAll false only rows with autoupdate = 1 are queried; with it true every
            // feed row is queried.
            String where = updateAll ? null : "autoupdate = ?";
            String[] args = updateAll ? null : new String[]{Integer.toString(1)};

            cursor = contextRef.get().getContentResolver().query(FeedContentProvider.contentUri, fromFields, where, args, null);

            // Having no feeds to sync counts as a successful sync.
            if (cursor == null || cursor.getCount() == 0)
                return true;

            if (!isCancelled() && cursor.moveToFirst())
            {
                do
                {
                    int id = cursor.getInt(0);
                    String feedUrl = cursor.getString(1);
                    boolean autoUpdate = cursor.getInt(2) == 1;
                    boolean autoDownload = cursor.getInt(3) == 1;
                    long dateModified = cursor.getLong(4);

                    // Progress values are the feed name, its zero-based cursor position and the
                    // row count. They are passed as a String[] so the cast in onProgressUpdate
                    // holds.
                    this.publishProgress(new String[]{cursor.getString(5), Integer.toString(cursor.getPosition()),
                                                      Integer.toString(cursor.getCount())});

                    Thread.yield();

                    // up to 3 attempts per feed
                    boolean isSynced = false;
                    // The loop ends on the first success or on cancellation. An exception on the
                    // third attempt marks the feed offline; earlier failures just retry.
                    for (int i = 1; i <= 3 && !isSynced && !isCancelled(); i++)
                    {
                        InputStream inputStream = null;
                        try
                        {
                            inputStream = UrlUtils.openUrlStream(feedUrl);

                            PodcastParser.Podcast podcast = PodcastParser.parse(inputStream, PodcastParser.ParseMode.notOlderThenDate,
                                                                                feedUrl, dateModified);

                            // continue skips the row update, and the loop condition then stops
                            // because isCancelled is true.
                            if (isCancelled())
                                continue;

                            // A feed with nothing newer than the stored date is left unchanged but
                            // still counts as synced.
                            if (podcast.latestPubDate > dateModified)
                            {
                                // episodes newer than the last update come first in the list
                                int episodesSize = 0;
                                // Counting stops at the first episode that is not newer than the
                                // stored date. Example: a stored date of 100 with pubDates 300,
                                // 200, 100, 50 gives episodesSize 2.
                                if (podcast.items != null)
                                    for (PodcastParser.Episode episode : podcast.items)
                                        if (episode.pubDate <= dateModified)
                                            break;
                                        else
                                            episodesSize++;

                                updatedCount.set(updatedCount.addAndGet(episodesSize));

                                if (episodesSize > 0)
                                {
                                    PodcastParser.Episode[] episodeArray = new PodcastParser.Episode[episodesSize];
                                    for (int idx = 0; idx < episodesSize; idx++)
                                    {
                                        episodeArray[idx] = podcast.items.get(idx);

                                        // Downloads need both flags and a nonzero stored date, so
                                        // a feed whose stored date is 0 does not download every
                                        // episode it lists.
                                        if (autoDownload && autoUpdate && dateModified != 0)
                                            EpisodeDialog.downloadEpisode(contextRef.get(), podcast.items.get(idx));
                                    }
                                    synchronizedEpisodes.put(podcast.title, episodeArray);
                                }

                                // update the feed row
                                ContentValues values = new ContentValues();
                                values.put("name", podcast.title);
                                // Storing latestPubDate as datemodified makes it the cutoff for
                                // the next run's parse and count.
                                values.put("datemodified", podcast.latestPubDate);
                                values.put("author", podcast.author);
                                values.put("description", podcast.isNotEmpty() ? podcast.last() : "");
                                values.put("summary", podcast.isNotEmpty() ? podcast.first() : "");
                                values.put("comment", "online");
                                if (podcast.imageUrl != null)
                                    values.put("imageurl", UrlUtils.resolveRedirects(podcast.imageUrl));
                                contextRef.get().getContentResolver().update(FeedContentProvider.contentUri, values, "_id = ?",
                                                                             new String[]{Integer.toString(id)});
                            }
                            isSynced = true;
                        }
                        catch (Exception e)
                        {
                            if (i == 3)
                            {
                                ContentValues values = new ContentValues();
                                values.put("comment", "offline");
                                contextRef.get().getContentResolver().update(FeedContentProvider.contentUri, values, "_id = ?",
                                                                             new String[]{Integer.toString(id)});
                            }
                        }
                        finally
                        {
                            // The stream is closed after every attempt, whether it succeeded or
                            // not, and errors from close are ignored.
                            if (inputStream != null)
                                try
                                {
                                    inputStream.close();
                                }
                                catch (Exception ignored)
                                {
                                }
                        }
                    }
                } while (!isCancelled() && cursor.moveToNext());

                // The merged map is saved only when the run was not cancelled.
                if (!isCancelled())
                    FileSerializer.writeObjectToFile(synchronizedEpisodes, new File(contextRef.get().getCacheDir(),
                                                                                    "updatedfeeds.cache"));
                return !isCancelled();
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // Reached when the task was cancelled before the first row or when moveToFirst fails.
        return false;
    }

    /**
     * Reads the map that syncFeeds writes. Returns null if the file is null or absent, or if
     * reading fails; in that case the unreadable file is deleted and the exception is logged.
     */
    static public Map<String, PodcastParser.Episode[]> loadFeedCache(File requestFile)
    {
        if (requestFile == null || !requestFile.exists())
            return null;

        FileInputStream fis = null;
        ObjectInputStream is = null;
        try
        {
            fis = new FileInputStream(requestFile);
            is = new ObjectInputStream(fis);
            //noinspection unchecked
            return (Map<String, PodcastParser.Episode[]>) is.readObject();
        }
        catch (Exception e)
        {
            requestFile.delete();
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
                if (fis != null)
                    fis.close();
            }
            catch (IOException ignored)
            {
            }
        }
        return null;
    }

    /**
     * Runs on the main thread through onProgressUpdate, with the values passed to publishProgress
     * in syncFeeds.
     */
    protected void showSyncProgress(String... values)
    {
        Thread.yield();

        super.onProgressUpdate(values);

        Thread.yield();

        if (showProgress.get())
            PodcastSearchNotifier.show(contextRef.get(), values, updatedCount.get(),
                                       updateAllFeeds.get(), startTime.get());

        Thread.yield();
    }

    protected void onSyncFinished(final Boolean result)
    {
        super.onPostExecute(result);

        PodcastSearchNotifier.cancel(contextRef.get());
        // The result notification lists every entry in the merged map, cached ones included, and
        // is skipped when the map is empty.
        if (showResults.get() && synchronizedEpisodes.size() > 0)
            PodcastEpisodeNotifier.show(contextRef.get(), synchronizedEpisodes);

        if (wakeLock.isHeld())
            wakeLock.release();

        // After this, anything that runs later and calls contextRef.get() receives null.
        contextRef.clear();
    }

    @Override
    protected Object doInBackground(final Object[] objects)
    {
        // Callers must pass a Void[] to execute, as the shown callers do, or this cast fails.
        return syncFeeds((Void[]) objects);
    }

    @Override
    protected void onPostExecute(final Object result)
    {
        onSyncFinished((Boolean) result);
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        // Unlike onSyncFinished, no result notification is shown here.
        NotificationManager notifManager = (NotificationManager) contextRef.get().getSystemService(Context
                                                                                                           .NOTIFICATION_SERVICE);

        notifManager.cancel(473649);

        if (wakeLock.isHeld())
            wakeLock.release();

        contextRef.clear();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        PowerManager powerManager = (PowerManager) contextRef.get().getSystemService(Context.POWER_SERVICE);

        //noinspection ConstantConditions
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PodcastSyncTask");

        // held for at most 2 minutes
        wakeLock.acquire(2 * 60 * 1000L);
    }

    @Override
    protected void onProgressUpdate(final Object[] values)
    {
        showSyncProgress((String[]) values);
    }
}
