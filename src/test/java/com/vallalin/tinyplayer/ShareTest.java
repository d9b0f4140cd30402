/*
 * Checks the share actions on the files list, the library lists, a podcast episode list and the
 * now-playing page, using Robolectric's record of started activities. Each test launches the app
 * in setUp and stops it in stopHost. It registers a second activity that takes SEND intents, taps
 * a row's share button or the Share menu item, then reads the next started intent. A file share is
 * expected as a SEND intent with an EXTRA_STREAM file URI. A text share is expected as a chooser
 * whose EXTRA_INTENT carries the text in EXTRA_TEXT, which sharedText takes out.
 */
package com.vallalin.tinyplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: sharing a file, song, artist, album, episode and what is playing. ("No app found" can't be reached on a device with this app: its own
 * SEND filter takes any share of type star/star.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {
    /**
     * music is the folder the files page is pointed at; song is the one-minute WAV inside it that
     * the file and now-playing shares use.
     */
    File music, song;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        song = AudioFiles.wav(music, "song.wav", 60000);
        // Stores the music folder as lastpath in the main preferences before launch, which is what
        // the files page relies on to list song.wav. commit() writes it synchronously, so it is
        // stored before host.launch() runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE)
                .edit().putString("lastpath", music.getPath()).commit();
        player = host.launch();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Another app on the device takes shares. */
    void mailApp() throws Exception {
        // Adds a second activity to the shadow package manager whose filter takes SEND with any
        // data type, so a share intent has a target other than this app.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void shareFileAndNowPlaying() throws Exception {
        mailApp();
        ListView files = openFiles();
        Views.tapAction(host, files, titles(files).indexOf("song.wav"), R.id.pli_share);
        // getNextStartedActivity removes the intent it returns, so each share is checked against
        // the one intent it started.
        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(song), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The shadow retriever answers by file path, so the title, artist and album must be
        // registered before playFile reads them; the expected share text at the end joins these
        // three values.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        player.playFile(song);
        // Plays for a second so the now-playing page has a current song before it is opened.
        play(1000);
        showPage(PageType.MAIN);
        player.findViewById(R.id.nowplayingview_btn).performClick();
        host.idleFor(2000);
        // Clicks the Share item of the activity's options menu on the now-playing page; unlike the
        // row share above, this one is expected to arrive wrapped in a chooser.
        shadowOf(player).clickMenuItem(R.id.ShareButton);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to Blue from the album First by The Band with tinyPlayer for Android",
                text.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the files page from the main page and gives it one second of idle time; it does not
     * wait for a loading view as Views.open does.
     */
    ListView openFiles() {
        player.findViewById(R.id.fileview_btn).performClick();
        host.idleFor(1000);
        return list(PageType.FILES, R.id.filelist);
    }

    /** Song, artist, album and episode rows; stream and feed rows are shared in RadioTest and FeedsPageTest. */
    @Test
    public void songArtistAlbumAndEpisodeRowsShareTheirFileOrText() throws Exception {
        mailApp();
        File lib = tmp.newFolder("lib");
        // The trailing pairs are RIFF INFO tags: INAM for the title, IART for the artist and IPRD
        // for the album, so Zeta is by Alpha on First and Mid is by Bravo on Other.
        File zeta = AudioFiles.wav(lib, "1.wav", 300, "INAM", "Zeta", "IART", "Alpha", "IPRD", "First");
        AudioFiles.wav(lib, "2.wav", 300, "INAM", "Mid", "IART", "Bravo", "IPRD", "Other");
        host.useMediaFolder(lib);
        ListView songs = Views.open(host, player, R.id.songview_btn, R.id.songlist);
        Views.tapAction(host, songs, Views.column(songs, R.id.title).indexOf("Zeta"), R.id.pli_share);
        // A song row shares its file, just like a files-page row.
        assertEquals(Uri.fromFile(zeta), shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        showPage(PageType.MAIN);
        ListView artists = Views.open(host, player, R.id.artistview_btn, R.id.artistlist);
        Views.tapAction(host, artists, Views.column(artists, R.id.title).indexOf("Bravo"), R.id.pli_share);
        // Artist rows share only the artist's name, while album rows share the album and its
        // artist, as in "First by Alpha".
        assertEquals("Bravo", sharedText());
        showPage(PageType.MAIN);
        ListView albums = Views.open(host, player, R.id.albumview_btn, R.id.albumlist);
        Views.tapAction(host, albums, Views.column(albums, R.id.title).indexOf("First"), R.id.pli_share);
        assertEquals("First by Alpha", sharedText());

        // An episode list opened from the hub's "Open feed URL" dialog; the second episode's row.
        standin.PodcastDirectoryServer directory = host.startDirectory();
        showPage(PageType.MAIN);
        player.findViewById(R.id.more_btn).performClick();
        host.idleFor(1000);
        player.findViewById(R.id.podcasthub_btn).performClick();
        host.idleFor(1000);
        player.findViewById(R.id.openfeedurl_btn).performClick();
        host.idleFor(1000);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.urlinput)).setText(directory.feedUrl("history-hour"));
        ((android.widget.CheckBox) dialog.findViewById(R.id.savecheckbox)).setChecked(false);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType() == PageType.PODCASTS, 10, 60000);
        ListView episodes = (ListView) player.pageAdapter.getPage(PageType.PODCASTS).getView().findViewById(R.id.podcastlist);
        // Waits until the adapter holds the list's header views plus three episodes, so that index
        // header count + 1 is the second episode.
        host.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == episodes.getHeaderViewsCount() + 3, 10, 60000);
        View row = episodes.getChildAt(episodes.getHeaderViewsCount() + 1);
        row.findViewById(R.id.expandable_toggle_button).performClick();
        host.idleFor(100);
        // The row is fetched from the list again after the toggle, because the view held in row
        // may no longer be the child at that position.
        episodes.getChildAt(episodes.getHeaderViewsCount() + 1).findViewById(R.id.pli_share).performClick();
        assertEquals("The Printing Press", sharedText());
    }

    /** The text of the share chooser started last. */
    String sharedText() {
        // Consumes the next started intent and fails unless it is a chooser; the SEND intent
        // inside the chooser holds the text.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
