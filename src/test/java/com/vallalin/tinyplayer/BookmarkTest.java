/*
 * Drives audio bookmarks end to end through the navigation drawer: each test plays a 60 s silent
 * WAV, picks an entry from the bookmark submenu, answers its dialog and checks the message bar,
 * the BookmarkManager and the service's player. A bookmark must be saved while something plays so
 * there is a position to store. Positions are checked within ranges because playback time advances
 * only in idle steps.
 */
package com.vallalin.tinyplayer;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J19: audio bookmarks from the navigation drawer's "Audio bookmarks" menu, through BookmarkManager. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends AppTestBase {
    File talk, song;

    @Before
    public void setUp() throws Exception {
        talk = AudioFiles.wav(tmp.getRoot(), "talk.wav", 60000);
        song = AudioFiles.wav(tmp.getRoot(), "song.wav", 60000);
        // Files are written before launch, so they exist when the tests play them.
        player = host.launch();
    }

    @Test
    public void saveReplaceOpenRemove() {
        menu(0);
        assertEquals("No audio bookmarks saved.", last());

        player.playFile(talk);
        play(5000);
        menu(1);
        Dialogs.input(host, "Chapter 2");
        assertEquals("Audiobookmark Chapter 2 saved.", last());
        int saved = player.getBookmarkManager().getBookmarkPosition("Chapter 2");
        // After play(5000) the position should be near 5 s; one second of slack on each side
        // absorbs the start-up delay.
        assertTrue(saved >= 4000 && saved <= 6000);

        // Save over it 10 s later: one bookmark, at the new position.
        play(10000);
        menu(2);
        Dialogs.pick(host, "Chapter 2");
        assertEquals(Arrays.asList("Chapter 2"), player.getBookmarkManager().getBookmarks());
        int later = player.getBookmarkManager().getBookmarkPosition("Chapter 2");
        // Saving under an existing name keeps one entry, and 10 more seconds of playback move it
        // at least 9 s past the first save.
        assertTrue(later >= saved + 9000);

        // Open it while another file plays: the bookmarked file plays from its position.
        player.playFile(song);
        play(1000);
        menu(0);
        // Entries read [m:ss] name; later lies between 13 and 59 s, so for example 15300 ms gives
        // 15300 / 1000 = 15 and the label "[0:15] Chapter 2".
        List<String> shown = Dialogs.pick(host, "[0:" + later / 1000 + "] Chapter 2");
        assertEquals(1, shown.size());
        play(1000);
        assertEquals(talk, player.currentFile);
        int position = host.service(tinyService.class).mediaPlayer.getCurrentPosition();
        // Opening should seek to the saved position and play on, so after play(1000) the position
        // lies between later and later + 2000.
        assertTrue(position + " from " + later, position >= later && position <= later + 2000);

        // Remove it.
        menu(3);
        Dialogs.pick(host, "Chapter 2");
        assertEquals("Bookmark Chapter 2 deleted.", last());
        assertTrue(player.getBookmarkManager().getBookmarks().isEmpty());
        menu(0);
        assertEquals("No audio bookmarks saved.", last());
    }

    @Test
    public void bookmarkOfAMissingFileIsReported() {
        player.playFile(song);
        play(3000);
        menu(1);
        Dialogs.input(host, "Later");
        // Deleting the file after saving makes opening the bookmark report the missing absolute
        // path instead of playing.
        assertTrue(song.delete());
        menu(0);
        Dialogs.pick(host, "[0:03] Later");
        assertEquals("Can't find " + song.getAbsolutePath(), last());
    }

    @Test
    public void percentSignsInFileAndNameKeepTheBookmarkWhole() throws Exception {
        File odd = AudioFiles.wav(tmp.getRoot(), "100% talk.wav", 60000);
        player.playFile(odd);
        play(3000);
        menu(1);
        Dialogs.input(host, "50% done");
        // Relaunching makes the app read the stored names again, so '%' in both the file name and
        // the bookmark name must survive storing and reloading.
        player = host.launch(); // the list of names is read again
        player.playFile(song);
        play(1000);
        menu(0);
        Dialogs.pick(host, "[0:03] 50% done");
        play(1000);
        assertEquals(odd, player.currentFile);
    }

    /** Opens the drawer's "Audio bookmarks" entry and picks item (0 open, 1 save, 2 save over, 3 remove). */
    void menu(int item) {
        ListView nav = (ListView) player.findViewById(R.id.list_navbarmenu);
        // Position 4 of the drawer list is the Audio bookmarks entry; a row view is built from the
        // adapter because performItemClick needs one.
        nav.performItemClick(nav.getAdapter().getView(4, null, nav), 4, 4);
        // Picks from the popup by index, so the tests don't depend on the entries' wording.
        Views.choose(host, Views.popupTitles().get(item));
    }
}
