/*
 * Drives the episode screens through the running app. Each test opens one feed's episode list with
 * tapEpisode and picks an action from the episode's popup. It then checks the player activity and
 * the service's MediaPlayer for what is playing, the storage folder for downloaded files, or the
 * current page for the HTML viewer. The storage field is only set inside tapEpisode, so every
 * expected download path built from it needs a tapEpisode call first. playing and service look the
 * service up afresh on each call, which lets await poll them until playback begins.
 */
package com.vallalin.tinyplayer.podcast;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.squareup.picasso.Picasso;
import com.vallalin.tinyplayer.AppHost;
import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.Views;
import com.vallalin.tinyplayer.pages.Page.PageType;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40 stream an episode, J41 download and play it, J43 chapters, J44 show notes. */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest extends PodcastTestBase {
    /**
     * Download folder that tapEpisode writes to the preferences; it stays null until the first
     * tapEpisode call.
     */
    private File storage;

    /** Opens History Hour's episodes (not saved) and taps the row of an episode. */
    private void tapEpisode(int position) {
        // Rewritten on every call, so a test that wants a different folder must set the preference
        // after its last tapEpisode, as the folder check below does.
        storage = new File(context().getCacheDir(), "podcasts");
        context().getSharedPreferences(appPrefs(), 0).edit().putString("podcast_storagedir", storage.getPath()).commit();
        // The URL dialog runs only when no episode list is showing, so a second call reuses the
        // open list instead of loading the feed again.
        if (current().getType() != PageType.PODCASTS) {
            openHub();
            tap(R.id.openfeedurl_btn);
            android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.urlinput)).setText(directory.feedUrl("history-hour"));
            ((android.widget.CheckBox) dialog.findViewById(R.id.savecheckbox)).setChecked(false);
            // Save is unchecked, so the feed is shown without becoming a subscription and its list
            // has no header row: position 0 is the first episode, Rome in a Day.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> current().getType() == PageType.PODCASTS);
        }
        // Waits for all three episodes; the idle after the click gives the action popup time to
        // appear before the caller chooses from it.
        ListView episodes = awaitRows(R.id.podcastlist, 3);
        episodes.performItemClick(null, position, position);
        host.idleFor(500);
    }

    private tinyService service() {
        return host.service(tinyService.class);
    }

    /**
     * The service or its MediaPlayer may still be null while playback starts, so the chain
     * short-circuits to false and await keeps polling instead of throwing.
     */
    private boolean playing() {
        return service() != null && service().mediaPlayer != null && service().mediaPlayer.isPlaying();
    }

    @Test
    public void streamedEpisodePlaysWithItsDataAndResumesAfterARestart() {
        tapEpisode(0);
        // An episode that is not on disk offers exactly these four actions, in this order.
        assertEquals(java.util.Arrays.asList("Download", "Stream", "Show notes", "Chapters"), Views.popupTitles());
        Views.choose(host, "Stream");
        await(this::playing);
        assertTrue(player.isStream);
        assertEquals("Rome in a Day", player.episode.title);
        assertEquals("History Hour", player.episode.showTitle);
        assertEquals(95000, service().mediaPlayer.getDuration());
        // The seek bar's maximum is awaited rather than read at once, since it may be set after
        // playback has started; 95000 ms is Rome in a Day's length.
        await(() -> ((SeekBar) player.findViewById(R.id.SeekBar)).getMax() == 95000);
        assertEquals(directory.base() + "/audio/history-hour/3.wav", player.streamUrl);

        // ACTION_EXIT ends the session; the idle lets it settle before a second AppHost launches a
        // fresh activity and service.
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, player, tinyService.class));
        host.idleFor(2000);
        // a new start of the app and its service brings the episode back, paused
        AppHost again = new AppHost();
        tinyPlayer restarted = again.launch();
        again.idleFor(1000);
        assertTrue(restarted.isStream);
        assertEquals("Rome in a Day", restarted.episode.title);
        // Coming back paused means the new MediaPlayer may be absent or present but must not be
        // playing.
        assertFalse(again.service(tinyService.class).mediaPlayer != null && again.service(tinyService.class).mediaPlayer.isPlaying());
    }

    @Test
    public void aSlowShowImageHoldsUpNeitherPlaybackNorTheNotification() {
        tapEpisode(1);
        // an image not shown before (none in Picasso's memory), from a host slow to answer
        Picasso.with(player).invalidate(directory.base() + "/images/history-hour.png");
        directory.hold("/images/", true);
        long start = System.currentTimeMillis();
        Views.choose(host, "Stream");
        await(this::playing);
        // Playback must start within 10 seconds although the image request is still held.
        assertTrue(System.currentTimeMillis() - start < 10000);
        directory.hold("/images/", false);
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the hold is lifted, notification 1 gets its large icon, so the image arrives late
        // rather than never.
        await(() -> shadowOf(notifications).getNotification(1).getLargeIcon() != null);
    }

    @Test
    public void downloadedEpisodeLandsInTheSettingsFolderAndPlaysWithItsData() {
        tapEpisode(0);
        // The first episode's popup is kept before tapEpisode(1) opens a second one, so Download
        // can be chosen in both back to back.
        ListView first = Views.popupList();
        tapEpisode(1);
        // the first episode's download is chosen just before the second's: both are downloaded
        first.performItemClick(first.getAdapter().getView(0, null, first), 0, 0);
        Views.choose(host, "Download");
        // Episodes are saved by number in a folder per show under Podcasts: The Printing Press is
        // 2.wav and Rome in a Day is 3.wav.
        File file = new File(storage, "Podcasts/History Hour/2.wav");
        await(() -> messages().stream().anyMatch(m -> m.startsWith("Download of The Printing Press (")));
        await(() -> messages().stream().anyMatch(m -> m.startsWith("Podcast " + file.getPath() + " download successful!")));
        // Length is 44 bytes plus 8000 per second of audio: 44 + 40 × 8000 = 320044 for the 40000
        // ms episode. 3.wav checks 44 + 95 × 8000 = 760044 the same way.
        assertEquals(44 + 40 * 8000, file.length());
        // The show's image is saved as .image beside its episodes.
        await(() -> new File(storage, "Podcasts/History Hour/.image").exists());
        await(() -> new File(storage, "Podcasts/History Hour/3.wav").length() == 44 + 95 * 8000);

        tapEpisode(1);
        // With the file on disk, the popup's first action becomes Play downloaded.
        assertEquals("Play downloaded", Views.popupTitles().get(0));
        Views.choose(host, "Play downloaded");
        await(this::playing);
        assertFalse(player.isStream);
        assertEquals(file, player.currentFile);
        assertEquals(40000, service().mediaPlayer.getDuration());
        // The episode data may be filled in after playback starts, hence the wait.
        await(() -> player.episode != null);
        assertEquals("The Printing Press", player.episode.title);
    }

    @Test
    public void alternativeDownloaderAndTheFolderCheck() throws Exception {
        // With the other downloader on, completion is reported as "Download of … finished." rather
        // than the success message the default downloader shows.
        context().getSharedPreferences(appPrefs(), 0).edit().putBoolean("podcast_alt_downloader", true)
                .putBoolean("podcast_download_wifi", false).commit();
        tapEpisode(2);
        Views.choose(host, "Download");
        await(() -> messages().contains("Download of Silk Roads finished."));
        // Silk Roads is 1.wav: 44 + 70 × 8000 = 560044 bytes.
        assertEquals(44 + 70 * 8000, new File(storage, "Podcasts/History Hour/1.wav").length());

        // a storage setting that names a file: the show folder can't be made
        File notAFolder = new File(context().getCacheDir(), "notes.txt");
        assertTrue(notAFolder.createNewFile());
        context().getSharedPreferences(appPrefs(), 0).edit().putBoolean("podcast_alt_downloader", false)
                .putString("podcast_storagedir", notAFolder.getPath()).commit();
        // The open list is tapped directly, not through tapEpisode, which would write the old
        // folder back into the preferences.
        ListView episodes = awaitRows(R.id.podcastlist, 3);
        episodes.performItemClick(null, 2, 2);
        host.idleFor(500);
        Views.choose(host, "Download");
        // The show folder is placed under the path of a plain file, so it can't be created and the
        // download reports no write permission for that path.
        await(() -> messages().contains("No write permission: " + notAFolder.getPath() + "/Podcasts/History Hour"));
    }

    @Test
    public void chaptersListSeekAndStep() {
        tapEpisode(0);
        Views.choose(host, "Chapters");
        assertEquals(PageType.CHAPTERS, current().getType());
        ListView chapters = awaitRows(R.id.chapters, 3);
        // The Forum starts at 30000 ms and Aqueducts at 60000 ms, as the position checks below
        // require.
        assertEquals("The Forum", text(row(chapters, 1), R.id.title));
        // not playing and not downloaded: a tap offers Download and Stream; Stream starts at the chapter
        chapters.performItemClick(null, 1, 1);
        host.idleFor(500);
        Views.choose(host, "Stream");
        await(this::playing);
        await(() -> "The Forum".equals(player.currentChapter));
        assertTrue(service().mediaPlayer.getCurrentPosition() >= 30000);
        // next steps to the next chapter
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, player, tinyService.class));
        await(() -> "Aqueducts".equals(player.currentChapter));
        assertTrue(service().mediaPlayer.getCurrentPosition() >= 60000);
        // a chapter's link opens in the HTML viewer
        awaitRows(R.id.chapters, 3).getOnItemLongClickListener().onItemLongClick(list(R.id.chapters), null, 0, 0);
        host.idleFor(500);
        assertEquals(PageType.HTMLViewer, current().getType());
        WebView web = (WebView) current().getView().findViewById(R.id.WebView);
        assertEquals(directory.base() + "/pages/history-hour/1.html", shadowOf(web).getLastLoadedUrl());
        // The viewer's menu item hands the same page to an outside browser as an ACTION_VIEW
        // intent.
        menu(R.id.openbrowser);
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(directory.base() + "/pages/history-hour/1.html", browser.getDataString());
    }

    @Test
    public void chapterOfADownloadedEpisodePlaysTheFileThere() {
        tapEpisode(0);
        Views.choose(host, "Download");
        File file = new File(storage, "Podcasts/History Hour/3.wav");
        await(() -> messages().stream().anyMatch(m -> m.startsWith("Podcast " + file.getPath() + " download successful!")));
        tapEpisode(0);
        Views.choose(host, "Chapters");
        // The episode is downloaded, so tapping chapter row 2 plays the file at that chapter at
        // once, with no popup.
        awaitRows(R.id.chapters, 3).performItemClick(null, 2, 2);
        await(this::playing);
        assertEquals(file, player.currentFile);
        assertTrue(service().mediaPlayer.getCurrentPosition() >= 60000);
        await(() -> "Aqueducts".equals(player.currentChapter));
    }

    @Test
    public void showNotesOpenInTheHtmlViewer() {
        tapEpisode(1);
        Views.choose(host, "Show notes");
        assertEquals(PageType.HTMLViewer, current().getType());
        WebView web = (WebView) current().getView().findViewById(R.id.WebView);
        // Show notes are loaded as HTML data rather than from a URL, and the page's title is the
        // episode title.
        assertEquals("<p>Gutenberg and the movable type.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("The Printing Press", text(current().getView(), R.id.title));
    }
}
