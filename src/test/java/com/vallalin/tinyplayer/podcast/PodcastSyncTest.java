/*
 * Drives the background podcast sync end to end under Robolectric, through the app's own screens
 * and Android's system services. Each test subscribes to feeds through the hub dialog from
 * PodcastTestBase. It turns sync on by writing the preferences and starting PodcastSyncService,
 * then publishes episodes on the directory and runs the job with id 1. Results are read from three
 * places: notifications looked up by the PROGRESS and RESULT ids, the directory's log of requested
 * URLs, and files under the storage folder. Episodes are published only after subscribing, so they
 * are newer than the date each subscription stored and count as new.
 */
package com.vallalin.tinyplayer.podcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.pages.FeedPage;
import com.vallalin.tinyplayer.sync.PodcastSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J42 background sync: the job checks the auto-update feeds, notifies, auto-downloads; Cancel; boot. */
@RunWith(RobolectricTestRunner.class)
public class PodcastSyncTest extends PodcastTestBase {
    /**
     * The tests find the sync's notifications only by these ids, so they must equal the ids the
     * service posts under; any other value makes every lookup return null.
     */
    private static final int PROGRESS = 473649, RESULT = 31431;

    /**
     * Job id 1 is looked up here as the sync's periodic job in every test, so the service must
     * schedule under that id.
     */
    private JobScheduler jobs() {
        return (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * The shadow keeps posted notifications by id; getNotification gives null once one is
     * cancelled, which the tests use to see the progress notification go away.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Turns sync on as the settings page does: the preference, then the service is told. */
    private void enableSync(File storage) {
        // commit() writes synchronously, so the preference is stored before the service started on
        // the next line reads it; the keys must match the ones the app reads.
        context().getSharedPreferences(appPrefs(), 0).edit().putBoolean("podcast_sync_enable", true)
                .putString("podcast_storagedir", storage.getPath()).commit();
        // The settings-changed action makes the service act on the new preferences; pump() comes
        // before the tests look for the pending job.
        context().startService(new Intent(PodcastSyncService.ACTION_SETTINGS_CHANGED, null, context(), PodcastSyncService.class));
        host.pump();
    }

    @Test
    public void syncChecksTheAutoUpdateFeedsNotifiesAndDownloads() {
        // Passed as podcast_storagedir, so downloads are expected under storage/Podcasts/<feed
        // title>/.
        File storage = new File(context().getCacheDir(), "podcasts");
        // The three feeds cover each flag case: auto-update only, auto-update with auto-download,
        // and neither.
        subscribe("history-hour", true, false);
        subscribe("garden-stories", true, true);
        subscribe("tech-talk", false, false);
        // the episode page that subscribing opened has read the feed (its header image may still load)
        awaitRows(com.vallalin.tinyplayer.R.id.podcastlist, 2);
        enableSync(storage);
        JobInfo job = jobs().getPendingJob(1);
        // Six hours in milliseconds: 6 × 3,600,000 = 21,600,000.
        assertEquals(6 * 3600000L, job.getIntervalMillis());

        directory.publishEpisode("history-hour", "Carthage", 30);
        directory.publishEpisode("garden-stories", "Summer Roses", 20);
        directory.publishEpisode("tech-talk", "Tech Talk 6", 20);
        int feedRequests = (int) directory.requests.stream().filter(r -> r.contains("tech-talk.xml")).count();
        host.runJob(1);
        await(() -> notifications().getNotification(RESULT) != null);
        Notification result = notifications().getNotification(RESULT);
        assertEquals("New Podcast Episodes", shadowOf(result).getContentTitle().toString());
        // Two feeds with one new episode each: History Hour and Garden Stories; Tech Talk is never
        // checked, so its episode is not counted.
        assertEquals("2 Feeds published 2 new Episodes", result.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Settings", result.actions[0].title.toString());
        assertEquals("Download", result.actions[1].title.toString());
        // Once the run is done, the progress notification must be gone, not just covered by the
        // result.
        assertNull(notifications().getNotification(PROGRESS));
        // the feed without auto-update was not asked
        assertEquals(feedRequests, directory.requests.stream().filter(r -> r.contains("tech-talk.xml")).count());
        // auto-download: only the feed with both flags
        await(() -> new File(storage, "Podcasts/Garden Stories/2.wav").exists());
        // History Hour has auto-update but not auto-download, so its new episode is found but must
        // not be saved.
        assertTrue(!new File(storage, "Podcasts/History Hour/4.wav").exists());
        // the next run counts from the new date
        assertEquals(1, FeedPage.queryFeedFlags(player, "Garden Stories")[1]);
    }

    @Test
    public void feedWithoutBuildDateSubscribedFromTheHubKeepsItsLatestEpisodeDate() {
        directory.show("history-hour").lastBuildDate = false;
        subscribe("history-hour", true, false);
        // the episode list that subscribing opened stores the date of the newest episode for the new feed
        awaitRows(R.id.podcastlist, 3);
        openHub();
        tap(R.id.feeds_btn);
        // The expected text uses the default date-time DateFormat, so format and locale must match
        // how the feed list renders the date.
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(directory.show("history-hour").episodes.get(0).pubDate),
                text(row(awaitRows(R.id.feedlist, 1), 0), R.id.feedlastupdated));
        enableSync(new File(context().getCacheDir(), "podcasts"));
        directory.publishEpisode("history-hour", "Carthage", 30);
        host.runJob(1);
        await(() -> notifications().getNotification(RESULT) != null);
        // Only Carthage is newer than the stored episode date, so the singular wording is checked.
        assertEquals("1 Feed published 1 new Episode", notifications().getNotification(RESULT).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void cancelOnTheProgressNotificationStopsTheRunningSync() throws Exception {
        subscribe("history-hour", true, false);
        enableSync(new File(context().getCacheDir(), "podcasts"));
        directory.publishEpisode("history-hour", "Carthage", 30);
        // Holding the feeds keeps the run from finishing, so the progress notification stays long
        // enough to be found and cancelled.
        directory.holdFeeds(true);
        host.runJob(1);
        await(() -> notifications().getNotification(PROGRESS) != null);
        Notification progress = notifications().getNotification(PROGRESS);
        assertEquals("Cancel", progress.actions[1].title.toString());
        // send() fires the action's PendingIntent as a tap on Cancel would.
        progress.actions[1].actionIntent.send();
        await(() -> notifications().getNotification(PROGRESS) == null);
        directory.holdFeeds(false);
        // The held feeds are released and time is let pass; no result notification then shows that
        // the cancelled run did not go on with the late answers.
        host.runFor(1000);
        assertNull(notifications().getNotification(RESULT));
        // the schedule is set up again
        assertNotNull(jobs().getPendingJob(1));
    }

    @Test
    public void syncStartedDirectlyKeepsToTheWifiOnlySetting() {
        subscribe("history-hour", true, false);
        directory.publishEpisode("history-hour", "Carthage", 30);
        // Sync is enabled without the settings-changed intent, so only the direct start below
        // makes the service run.
        context().getSharedPreferences(appPrefs(), 0).edit().putBoolean("podcast_sync_enable", true)
                .putBoolean("podcast_sync_wifionly", true).commit();
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as available but disconnected, which the wifi-only setting must treat
        // as no Wi-Fi.
        shadowOf(network).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));
        long asked = directory.requests.stream().filter(r -> r.contains("history-hour.xml")).count();
        context().startService(PodcastSyncService.createSyncIntent(context()));
        host.runFor(1500);
        // An unchanged request count shows the feed was never fetched while Wi-Fi was down.
        assertEquals(asked, directory.requests.stream().filter(r -> r.contains("history-hour.xml")).count());
        assertNull(notifications().getNotification(RESULT));

        // With wifi-only off, the same direct start must now check the feed and post the result.
        context().getSharedPreferences(appPrefs(), 0).edit().putBoolean("podcast_sync_wifionly", false).commit();
        context().startService(PodcastSyncService.createSyncIntent(context()));
        await(() -> notifications().getNotification(RESULT) != null);
        assertEquals("1 Feed published 1 new Episode", notifications().getNotification(RESULT).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void bootSchedulesTheSyncAgain() {
        context().getSharedPreferences(appPrefs(), 0).edit().putBoolean("podcast_sync_enable", true).commit();
        // Clearing all jobs first means a pending job afterwards can only come from the handling
        // of the boot broadcast.
        jobs().cancelAll();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idleFor(100);
        assertNotNull(jobs().getPendingJob(1));
    }
}
