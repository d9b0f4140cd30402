/*
 * Drives the Artists, Albums and Songs pages of a Robolectric-hosted player over a library of five
 * short WAVs, checking rows, counts, sort choices, search filtering and the hand-off from one page
 * to the next. Each test first calls launchWithLibrary, which writes the files and points the
 * host's storage and media folder at them before launching. The helpers sortBy, search, type and
 * pressBack each end by pumping or awaiting the host, so the list has reloaded before the next
 * assertion reads it. The static authorization flag that one test clears is restored after every
 * test.
 */
package com.vallalin.tinyplayer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J07-J09: the Artists, Albums and Songs pages over the device's media library. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private final AppHost host = new AppHost();
    private tinyPlayer player;
    /**
     * Set by launchWithLibrary; path() builds expected paths from it, so a test must launch before
     * calling path().
     */
    private File music;

    /** A device whose media library holds five tagged or untagged WAVs in four folders, one with a cover. */
    private void launchWithLibrary() throws Exception {
        File storage = temp.newFolder("storage");
        music = new File(storage, "Music");
        File first = new File(music, "Alpha/First");
        // The trailing arguments pair RIFF INFO ids with values: INAM title, IART artist, IPRD
        // album, ICRD year, ITRK track number. The 300 is the length in milliseconds, as in
        // PlayerTestBase.track.
        AudioFiles.wav(first, "1.wav", 300, "INAM", "Zeta", "IART", "Alpha", "IPRD", "First", "ICRD", "2001", "ITRK", "2");
        AudioFiles.wav(first, "2.wav", 300, "INAM", "beta", "IART", "Alpha", "IPRD", "First", "ICRD", "2003", "ITRK", "1");
        // A 40x20 cover, wider than tall, so the album test can recognise it by its landscape
        // shape.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(first, "cover.png"));
        AudioFiles.wav(new File(music, "Alpha/Other"), "1.wav", 300, "INAM", "Gamma", "IART", "Alpha", "IPRD", "Other", "ICRD", "1998", "ITRK", "1");
        AudioFiles.wav(new File(music, "Bravo"), "1.wav", 300, "INAM", "Mid", "IART", "Bravo", "IPRD", "Second", "ICRD", "1999", "ITRK", "3");
        // With no tags, this file gives the <unknown> artist, and its title and album come from
        // the file and folder names (loose, Loose).
        AudioFiles.wav(new File(music, "Loose"), "loose.wav", 300);
        host.useStorage(storage);
        host.useMediaFolder(storage);
        player = host.launch();
    }

    /**
     * Picks the sort dialog's item by position, then waits until the list has reloaded in the new
     * order.
     */
    private void sortBy(ListView list, int item) {
        shadowOf(player).clickMenuItem(R.id.sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Views.awaitLoaded(host, list);
    }

    /**
     * The short idle lets the search field open before type() looks it up.
     */
    private void search(String text) {
        shadowOf(player).clickMenuItem(R.id.search);
        host.idleFor(100);
        type(text);
    }

    /** Types into the open search field. */
    private void type(String text) {
        // submit is false, so the list filters as the query changes, as it does while the user
        // types.
        Views.searchView(player).setQuery(text, false);
        host.pump();
    }

    private void pressBack() {
        // Sent straight to onKeyDown rather than dispatched. With the search open, this closes it
        // and the full list comes back, as the count checks after each call show.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
    }

    @After
    public void authorizedAsAtStart() {
        // The flag is static, so a test that clears it would otherwise leave every later test in
        // this JVM unauthorized.
        tinyPlayerApp.authorized = true;
    }

    @Test
    public void artistsShowTheirCountsSortSearchAndOpenAnArtistsTracks() throws Exception {
        launchWithLibrary();
        ListView artists = Views.open(host, player, R.id.artistview_btn, R.id.artistlist);
        // <unknown> comes from the untagged loose.wav. Alpha holds First (2 tracks) and Other (1
        // track); Bravo holds only Second.
        assertEquals(Arrays.asList("<unknown>", "Alpha", "Bravo"), Views.column(artists, R.id.title));
        assertEquals("2 albums", Views.text(artists, 1, R.id.numofalbums));
        assertEquals("3 tracks", Views.text(artists, 1, R.id.numoftracks));
        assertEquals("1 album", Views.text(artists, 2, R.id.numofalbums));
        assertEquals("1 track", Views.text(artists, 2, R.id.numoftracks));

        // Choice 5 moves Alpha, second in the default order, to the top.
        sortBy(artists, 5);
        assertEquals("Alpha", Views.text(artists, 0, R.id.title));

        // Upper-case "BRA" still finds Bravo.
        search("BRA");
        assertEquals(Arrays.asList("Bravo"), Views.column(artists, R.id.title));
        type("zz");
        assertTrue(Views.emptyText(artists).isShown());
        assertTrue(Views.emptyText(artists).getText().toString().startsWith("No artist \"zz\" was found."));
        pressBack();
        // A second pump lets the restored list finish loading before its count is read.
        host.pump();
        assertEquals(3, artists.getAdapter().getCount());

        // After choice 5, row 0 is Alpha. Show tracks lists its three songs from both albums by
        // title, ignoring case (beta before Gamma).
        Views.tapRow(host, artists, 0);
        Views.choose(host, "Show tracks");
        ListView songs = (ListView) player.findViewById(R.id.songlist);
        Views.awaitLoaded(host, songs);
        assertEquals(Arrays.asList("beta", "Gamma", "Zeta"), Views.column(songs, R.id.title));
    }

    @Test
    public void albumsOfAnArtistShowYearsCoverArtAndOpenAnAlbumsSongs() throws Exception {
        launchWithLibrary();
        ListView artists = Views.open(host, player, R.id.artistview_btn, R.id.artistlist);
        // Row 1 in the default order is Alpha.
        Views.tapRow(host, artists, 1);
        Views.choose(host, "Show albums");
        ListView albums = (ListView) player.findViewById(R.id.albumlist);
        Views.awaitLoaded(host, albums);
        assertEquals(Arrays.asList("First", "Other"), Views.column(albums, R.id.title));
        // The year spans the album's tracks: 2001 from Zeta and 2003 from beta.
        assertEquals("2001 - 2003", Views.text(albums, 0, R.id.year));
        assertEquals("2 tracks", Views.text(albums, 0, R.id.numoftracks));
        final ImageView cover = (ImageView) albums.getChildAt(0).findViewById(R.id.icon);
        // The art arrives after the row does. The wait ends only on a bitmap wider than tall,
        // which is cover.png's 40x20 shape.
        host.await(() -> {
            Drawable d = cover.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() > ((BitmapDrawable) d).getBitmap().getHeight();
        }, 10, 60000);

        sortBy(albums, 0);
        assertEquals(Arrays.asList("First", "Other"), Views.column(albums, R.id.title));
        search("oth");
        assertEquals(Arrays.asList("Other"), Views.column(albums, R.id.title));
        type("zz");
        assertTrue(Views.emptyText(albums).isShown());
        assertTrue(Views.emptyText(albums).getText().toString().startsWith("No album \"zz\" was found."));
        pressBack();
        host.pump();

        // With the search closed, row 0 is First. Its songs beta (track 1) and Zeta (track 2) are
        // in title order and in track order alike.
        Views.tapRow(host, albums, 0);
        ListView songs = (ListView) player.findViewById(R.id.songlist);
        Views.awaitLoaded(host, songs);
        assertEquals(Arrays.asList("beta", "Zeta"), Views.column(songs, R.id.title));
    }

    @Test
    public void songsSortPlayTheListFromTheTappedSongAndAddToTheQueue() throws Exception {
        launchWithLibrary();
        ListView songs = Views.open(host, player, R.id.songview_btn, R.id.songlist);
        // Title order ignores case, and the untagged file lists under its file name without the
        // extension.
        assertEquals(Arrays.asList("beta", "Gamma", "loose", "Mid", "Zeta"), Views.column(songs, R.id.title));
        assertEquals("<unknown>", Views.text(songs, 2, R.id.artistname));
        // The untagged file's album column shows its folder name.
        assertEquals("Loose", Views.text(songs, 2, R.id.albumtitle));

        // Choice 9 gives the newest year first: beta 2003, Zeta 2001, Mid 1999, Gamma 1998, then
        // the untagged file with no year.
        sortBy(songs, 9);
        assertEquals(Arrays.asList("beta", "Zeta", "Mid", "Gamma", "loose"), Views.column(songs, R.id.title));

        // Tapping Zeta queues the whole list in its shown order and starts playback at the tapped
        // row, not at the top.
        Views.tapRow(host, songs, 1);
        java.util.List<String> shown = Arrays.asList(path("Alpha/First/2.wav"), path("Alpha/First/1.wav"),
                path("Bravo/1.wav"), path("Alpha/Other/1.wav"), path("Loose/loose.wav"));
        assertEquals(shown, player.playlist);
        tinyService service = host.service(tinyService.class);
        assertEquals(path("Alpha/First/1.wav"), service.currentFile.getPath());
        // The service takes Zeta's tags, and uses cover.png from the track's folder as its art.
        assertEquals(Arrays.asList("Zeta", "Alpha", "First", path("Alpha/First/cover.png")),
                Arrays.asList(service.songTitle, service.artist, service.album, service.artPath));

        // The add action on row 2 (Mid) appends Bravo/1.wav although it is already queued, so the
        // queue grows from 5 to 6.
        Views.tapAction(host, songs, 2, R.id.pli_add);
        assertEquals(6, player.playlist.size());
        assertEquals(path("Bravo/1.wav"), player.playlist.get(5));
        assertTrue(player.notifications.messageLog.contains(player.getString(R.string.fileaddplaylist)));
    }

    @Test
    public void listsKeepTheirRowsWhenTheUserLeavesTheAppAndComesBack() throws Exception {
        launchWithLibrary();
        ListView[] lists = new ListView[3];
        int[][] pages = {{R.id.artistview_btn, R.id.artistlist}, {R.id.albumview_btn, R.id.albumlist}, {R.id.songview_btn, R.id.songlist}};
        for (int i = 0; i < 3; i++) {
            player.pager.setCurrentItem(0);
            host.idleFor(500);
            lists[i] = Views.open(host, player, pages[i][0], pages[i][1]);
        }
        // Row 4 in the default order is Zeta. Tapping it plays it, so its row should carry the
        // play icon after the restart.
        Views.tapRow(host, lists[2], 4);
        host.controller.pause().stop().restart().start().resume();
        host.idleFor(1000);
        assertEquals(Arrays.asList("<unknown>", "Alpha", "Bravo"), Views.column(lists[0], R.id.title));
        // The Albums page also lists Loose, the folder-named album of the untagged file, and
        // Bravo's Second.
        assertEquals(Arrays.asList("First", "Loose", "Other", "Second"), Views.column(lists[1], R.id.title));
        assertEquals(5, lists[2].getAdapter().getCount());
        // A fresh row view built by the adapter shows the state the adapter keeps, not a view left
        // over from before the restart.
        ImageView icon = (ImageView) lists[2].getAdapter().getView(4, null, lists[2]).findViewById(R.id.icon);
        assertEquals(R.drawable.play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private String path(String file) {
        return new File(music, file).getAbsolutePath();
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyTextForIt() throws Exception {
        launchWithLibrary();
        ListView songs = Views.open(host, player, R.id.songview_btn, R.id.songlist);
        // "ta" occurs only inside beta and Zeta.
        search("ta");
        assertEquals(Arrays.asList("beta", "Zeta"), Views.column(songs, R.id.title));
        type("xyz");
        assertEquals(0, songs.getAdapter().getCount());
        assertTrue(Views.emptyText(songs).isShown());
        assertTrue(Views.emptyText(songs).getText().toString().startsWith("No audio track \"xyz\" was found."));
        pressBack();
        host.pump();
        assertEquals(5, songs.getAdapter().getCount());
    }

    @Test
    public void withoutAuthorizationTheListStaysDisabledUnderTheUpgradeOverlay() throws Exception {
        // Cleared before launch, so the app starts unauthorized; authorizedAsAtStart puts the flag
        // back.
        tinyPlayerApp.authorized = false;
        launchWithLibrary();
        ListView songs = Views.open(host, player, R.id.songview_btn, R.id.songlist);
        assertFalse(songs.isEnabled());
        // The overlay is looked up in the list's parent view.
        assertEquals(View.VISIBLE, ((View) songs.getParent()).findViewById(R.id.list_overlay).getVisibility());
    }
}
