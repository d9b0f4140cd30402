/*
 * Tests the NOWPLAYING page's text lines, art and links for two sources. One is a WAV whose tags
 * come from Robolectric's ShadowMediaMetadataRetriever; the other is a podcast episode whose
 * metadata is saved with EpisodeDialog.saveMetadata before its file exists. setUp launches the
 * player; each test then starts a file with playFile and play and opens the page with
 * openNowPlaying. assertShown requires both the expected text and VISIBLE. assertHidden requires
 * GONE, so a line that is left blank but still takes space fails.
 */
package com.vallalin.tinyplayer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.vallalin.tinyplayer.dialogs.ImageDialog;
import com.vallalin.tinyplayer.pages.EpisodeDialog;
import com.vallalin.tinyplayer.pages.Page.PageType;
import com.vallalin.tinyplayer.podcast.PodcastParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the NOWPLAYING page's lines, image dialog and links, for a tagged file and a downloaded episode. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends AppTestBase {
    @Before
    public void setUp() {
        player = host.launch();
    }

    @Test
    public void taggedFileShowsItsTagsAndHidesEmptyLines() throws Exception {
        File song = AudioFiles.wav(tmp.getRoot(), "song.wav", 60000);
        File plain = AudioFiles.wav(tmp.getRoot(), "plain_take.wav", 60000);
        // Tags are registered for song's path only. plain gets none, so it must fall back to its
        // file name.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        player.playFile(song);
        play(1000);
        View page = openNowPlaying();
        assertShown(page, R.id.titletext, "Blue");
        assertShown(page, R.id.artisttext, "The Band");
        assertShown(page, R.id.albumtext, "First");
        // Lines that only episodes fill stay off a plain file's page.
        assertHidden(page, R.id.feedtext, R.id.chaptertext, R.id.desctext, R.id.urltext);
        // No art: tapping the placeholder opens nothing.
        page.findViewById(R.id.trackart).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // An untagged file: its name as title, no artist or album line.
        player.playFile(plain);
        play(3000);
        // The title is the file name without its .wav extension.
        assertShown(page, R.id.titletext, "plain_take");
        assertHidden(page, R.id.artisttext, R.id.albumtext);
    }

    @Test
    public void episodeShowsFeedChapterAndArtWithLinks() throws Exception {
        // The Podcasts/Show folder name matches the showTitle set below.
        File show = new File(Environment.getExternalStorageDirectory(), "Podcasts/Show");
        PodcastParser.Episode episode = new PodcastParser.Episode("Episode One", "Host", "Mon", "1:00", null, null, "http://podcast.invalid/ep1.wav");
        episode.showTitle = "Show";
        // Chapter names and start times: Intro at 00:00:02 and Main part at 00:00:05. The two
        // remaining arrays hold only nulls.
        episode.chapters = new PodcastParser.Chapters(new String[]{"Intro", "Main part"}, new String[]{"00:00:02", "00:00:05"}, new String[2], new String[2]);
        EpisodeDialog.saveMetadata(player, episode);
        File file = AudioFiles.wav(show, "ep1.wav", 60000);
        // An .image file in the episode folder gives the page art, which the tap on the art
        // further down relies on.
        try (FileOutputStream out = new FileOutputStream(new File(show, ".image"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        player.playFile(file);
        play(1000); // before the first chapter
        View page = openNowPlaying();
        assertShown(page, R.id.titletext, "Episode One");
        assertShown(page, R.id.artisttext, "Host");
        assertShown(page, R.id.feedtext, "Show");
        // Intro shows although playback is still before its 00:00:02 start.
        assertShown(page, R.id.chaptertext, "Intro");
        play(6000);
        // Past 00:00:05, the line moves on to the second chapter.
        assertShown(page, R.id.chaptertext, "Main part");
        // With the drawer open the page's menu stays hidden, its chapter item too, when the episode starts again.
        shadowOf(player).clickMenuItem(android.R.id.home);
        host.runFrames(1000);
        play(60000);
        host.runFrames(2000);
        assertFalse(shadowOf(player).getOptionsMenu().findItem(R.id.chaptersbtn).isVisible());

        // With art present, the tap that opened nothing for the tagged file now opens an
        // ImageDialog.
        page.findViewById(R.id.trackart).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // The chapter line links to the CHAPTERS page.
        page.findViewById(R.id.chaptertext).performClick();
        host.idleFor(1000);
        assertEquals(PageType.CHAPTERS, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
    }

    /**
     * Switches the pager to NOWPLAYING, checks that it is the current page and returns its view
     * for the line checks.
     */
    View openNowPlaying() {
        player.findViewById(R.id.nowplayingview_btn).performClick();
        host.idleFor(2000);
        assertEquals(PageType.NOWPLAYING, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        return player.pageAdapter.getPage(PageType.NOWPLAYING).getView();
    }

    static void assertShown(View page, int id, String text) {
        TextView view = (TextView) page.findViewById(id);
        assertEquals(text, view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    static void assertHidden(View page, int... ids) {
        for (int id : ids) {
            // The resource entry name labels a failure, so a wrong line shows up by name rather
            // than as a number.
            assertEquals(page.getResources().getResourceEntryName(id), View.GONE, page.findViewById(id).getVisibility());
        }
    }
}
