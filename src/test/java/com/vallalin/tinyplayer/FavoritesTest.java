/*
 * Exercises favorites through the UI. The first test adds a file, a folder and the playing track
 * with ratings, then sorts, searches, queues, deletes and opens them on the FAVORITES page. The
 * second stores artist, album, stream, feed and episode favorites and checks that opening each
 * reaches the right page or sends the right service intent. Every add opens a rating dialog that
 * must be answered before the next step.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.pages.FavoritesFragment.ItemType;
import com.vallalin.tinyplayer.pages.Page.PageType;
import com.vallalin.tinyplayer.podcast.PodcastParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import standin.PodcastDirectoryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: favorites added from list rows and Now Playing with a rating, the FAVORITES page's list, and opening each type. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {
    File music;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        AudioFiles.wav(music, "a.wav", 3000);
        AudioFiles.wav(new File(music, "album"), "b.wav", 60000);
        // commit writes lastpath before launch reads it, so the Files page starts in this folder.
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE)
                .edit().putString("lastpath", music.getPath()).commit();
        player = host.launch();
    }

    @Test
    public void addRateListSortAddToQueueDeleteAndOpen() {
        player.findViewById(R.id.favoritelistview_btn).performClick();
        host.idleFor(1000);
        View page = player.pageAdapter.getPage(PageType.FAVORITES).getView();
        ListView favorites = (ListView) page.findViewById(R.id.favoritelist);
        // An empty list has no children, so list() would wait in vain; awaitTitles waits on the
        // adapter's content instead.
        awaitTitles(favorites, Arrays.<String>asList());
        TextView empty = (TextView) page.findViewById(R.id.description);
        assertTrue(empty.getText().toString().startsWith("You don't have any favorites yet."));

        // From the Files rows, and from Now Playing.
        showPage(PageType.MAIN);
        player.findViewById(R.id.fileview_btn).performClick();
        host.idleFor(1000);
        ListView files = list(PageType.FILES, R.id.filelist);
        // The index comes from titles, which covers every adapter row; tapAction then taps that
        // row's favorite button.
        Views.tapAction(host, files, titles(files).indexOf("a.wav"), R.id.pli_favorite);
        Dialogs.rate(host, 4);
        host.idleFor(1000);
        Views.tapAction(host, files, titles(files).indexOf("album"), R.id.pli_favorite);
        Dialogs.rate(host, 2);
        host.idleFor(1000);
        player.playFile(new File(music, "album/b.wav"));
        play(1000);
        showPage(PageType.MAIN);
        player.findViewById(R.id.nowplayingview_btn).performClick();
        host.idleFor(2000);
        // The Now Playing menu adds the playing file, b.wav, rated 5.
        shadowOf(player).clickMenuItem(R.id.FavoriteButton);
        Dialogs.rate(host, 5);

        // Newest first, then by rating and by name.
        showPage(PageType.FAVORITES);
        // The default order puts the newest first: b.wav, then album, then a.wav.
        assertEquals(Arrays.asList("b.wav", "album", "a.wav"), awaitTitles(favorites, Arrays.asList("b.wav", "album", "a.wav")));
        shadowOf(player).clickMenuItem(R.id.sort);
        // Sort choice 3 orders by rating, highest first: b.wav 5, a.wav 4, album 2.
        Dialogs.pickAt(host, 3);
        assertEquals(Arrays.asList("b.wav", "a.wav", "album"), awaitTitles(favorites, Arrays.asList("b.wav", "a.wav", "album")));
        shadowOf(player).clickMenuItem(R.id.sort);
        // Choice 0 orders by name.
        Dialogs.pickAt(host, 0);
        assertEquals(Arrays.asList("a.wav", "album", "b.wav"), awaitTitles(favorites, Arrays.asList("a.wav", "album", "b.wav")));

        // Search keeps the names that hold the query; with none, the empty text names it; Back shows all.
        search("WAV");
        assertEquals(Arrays.asList("a.wav", "b.wav"), titles(favorites));
        search("zz9");
        // isShown requires the empty text to be visible, not merely set.
        assertTrue(empty.isShown() && empty.getText().toString().startsWith("No favorite \"zz9\" was found."));
        back();
        assertEquals(Arrays.asList("a.wav", "album", "b.wav"), titles(favorites));

        // The folder favorite adds its files to the queue; a deleted favorite is gone.
        Views.tapAction(host, favorites, titles(favorites).indexOf("album"), R.id.pli_add);
        // Queueing the folder favorite adds the one file it holds, album/b.wav.
        assertEquals("1 files added to playlist.", last());
        Views.tapAction(host, favorites, titles(favorites).indexOf("a.wav"), R.id.pli_delete);
        assertEquals(Arrays.asList("album", "b.wav"), awaitTitles(favorites, Arrays.asList("album", "b.wav")));

        // Opening a folder favorite goes to that folder in Files.
        favorites.performItemClick(row(favorites, "album"), 0, 0);
        host.idleFor(1000);
        assertEquals(PageType.FILES, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        // The folder view lists the parent row "  .." and the folder's own file, not a.wav from
        // the level above.
        java.util.List<String> shown = awaitTitles(list(PageType.FILES, R.id.filelist), Arrays.asList("  ..", "b.wav"));
        assertTrue(shown.toString(), shown.contains("b.wav") && !shown.contains("a.wav"));
    }

    @After
    public void stopHost() {
        // Runs after every test whatever its outcome, so nothing the host started carries into the
        // next test.
        host.stop();
    }

    @Test
    public void artistAlbumStreamFeedAndEpisodeFavoritesOpenByTheirType() throws Exception {
        File lib = tmp.newFolder("lib");
        // The INFO tags give both files the artist Alpha, with album First holding only Zeta and
        // album Other only Mid.
        AudioFiles.wav(lib, "1.wav", 300, "INAM", "Zeta", "IART", "Alpha", "IPRD", "First");
        AudioFiles.wav(lib, "2.wav", 300, "INAM", "Mid", "IART", "Alpha", "IPRD", "Other");
        // Points the media library at lib, so the artist and album pages list these two files.
        host.useMediaFolder(lib);
        // The local podcast directory server provides the feed URL and the episode's audio URL.
        PodcastDirectoryServer directory = host.startDirectory();
        // Artist and album from their rows' Favorite buttons; stream, feed and episode stored as their rows store them.
        ListView artists = Views.open(host, player, R.id.artistview_btn, R.id.artistlist);
        Views.tapAction(host, artists, Views.column(artists, R.id.title).indexOf("Alpha"), R.id.pli_favorite);
        Dialogs.rate(host, 5);
        showPage(PageType.MAIN);
        ListView albums = Views.open(host, player, R.id.albumview_btn, R.id.albumlist);
        Views.tapAction(host, albums, Views.column(albums, R.id.title).indexOf("First"), R.id.pli_favorite);
        Dialogs.rate(host, 4);
        String stream = "http://radio.example/jazz", audio = directory.base() + "/audio/tech-talk/5.wav";
        // Each addFavorite opens the rating dialog, answered at once so the next add finds its own
        // dialog.
        player.addFavorite("Jazz", ItemType.STREAM, stream, "Smooth", null);
        Dialogs.rate(host, 3);
        player.addFavorite("Tech Talk Weekly", ItemType.FEED, directory.feedUrl("tech-talk"), "Gadgets", null);
        Dialogs.rate(host, 2);
        player.addFavorite("Tech Talk 5", ItemType.EPISODE, audio, "Mon", "01:10", null);
        Dialogs.rate(host, 1);
        showPage(PageType.MAIN);
        player.findViewById(R.id.favoritelistview_btn).performClick();
        host.idleFor(1000);
        ListView favorites = list(PageType.FAVORITES, R.id.favoritelist);
        // Newest first again: the five adds in reverse order.
        awaitTitles(favorites, Arrays.asList("Tech Talk 5", "Tech Talk Weekly", "Jazz", "First", "Alpha"));

        open(favorites, "Alpha");
        // Opening an artist offers a choice; Show tracks lists both of Alpha's songs.
        Views.choose(host, "Show tracks");
        assertSongs(Arrays.asList("Mid", "Zeta"));
        showPage(PageType.FAVORITES);
        open(favorites, "First");
        // The album favorite shows only its own track.
        assertSongs(Arrays.asList("Zeta"));

        showPage(PageType.FAVORITES);
        open(favorites, "Jazz");
        // Takes the intent the open sent to the service and checks its action, URL and name.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Arrays.asList("com.vallalin.tinyplayer.tinyService.ACTION_OPEN_STREAM_AND_PLAY", stream, "Jazz"),
                Arrays.asList(play.getAction(), play.getStringExtra("streamurl"), play.getStringExtra("streamname")));
        host.idleFor(500);

        showPage(PageType.FAVORITES);
        open(favorites, "Tech Talk Weekly");
        host.idleFor(1000);
        assertEquals(PageType.PODCASTS, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        ListView episodes = (ListView) player.pageAdapter.getPage(PageType.PODCASTS).getView().findViewById(R.id.podcastlist);
        // The feed is fetched from the local server in the background; the wait ends once the
        // adapter holds more than two rows, headers included, and the first row after the headers
        // must be the episode.
        host.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() > 2, 10, 60000);
        assertEquals("Tech Talk 5", Views.text(episodes, episodes.getHeaderViewsCount(), R.id.title));

        showPage(PageType.FAVORITES);
        open(favorites, "Tech Talk 5");
        // Opening an episode offers a choice; Stream is picked by its index in the popup, and the
        // service intent must carry the episode whose enclosure URL is the audio URL.
        int item = Views.popupTitles().indexOf("Stream");
        Views.popupList().performItemClick(null, item, item);
        play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(audio, ((PodcastParser.Episode) play.getSerializableExtra("podcastobj")).enclosureUrl);
    }

    /** Taps the favorite's row, as a user does. */
    void open(ListView favorites, String title) {
        // The position is the title's adapter index; the view is the on-screen row found by
        // scrolling.
        favorites.performItemClick(row(favorites, title), titles(favorites).indexOf(title), 0);
    }

    void assertSongs(java.util.List<String> titles) {
        host.idleFor(1000);
        assertEquals(PageType.SONGS, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        ListView songs = (ListView) player.pageAdapter.getPage(PageType.SONGS).getView().findViewById(R.id.songlist);
        // Songs load in the background, so this waits until the title column equals the expected
        // list exactly.
        host.await(() -> songs.getAdapter() != null && Views.column(songs, R.id.title).equals(titles), 10, 60000);
    }
}
