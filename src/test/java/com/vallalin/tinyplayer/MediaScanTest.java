/*
 * Tests the empty Songs page's "scan for media" link, which starts the MediaScanner activity for a
 * result. The device's storage gets its files only after launch, so they can reach the library
 * only through a scan. scanForMedia taps the link, waits for the scanner to finish and passes its
 * result back to the player. The tests then read the player's message log and reload the list
 * through the sort menu to see what the library now holds. One test stalls the scan with a content
 * observer so that it can cancel the scan partway through.
 */
package com.vallalin.tinyplayer;

import android.app.Activity;
import android.database.ContentObserver;
import android.provider.MediaStore;
import android.widget.ListView;

import com.vallalin.tinyplayer.dialogs.MediaScanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: rescanning media from the empty library's "scan for media" link. */
@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final AppHost host = new AppHost();
    private tinyPlayer player;
    private ListView songs;

    /** A device whose storage is an empty folder and whose media library is empty; the Songs page open. */
    private File openSongsOfEmptyDevice() throws Exception {
        // One empty folder serves as both storage and media folder. Returning it lets a test add
        // files after launch.
        File storage = temp.newFolder("storage");
        host.useStorage(storage);
        host.useMediaFolder(storage);
        player = host.launch();
        songs = Views.open(host, player, R.id.songview_btn, R.id.songlist);
        return storage;
    }

    private Activity scanForMedia() {
        Views.tapLink(host, Views.emptyText(songs), "scan for media");
        // The wait ends once the scanner is finishing; deliverResult then passes the scanner's
        // result back to the player.
        Activity scanner = host.startedForResult(MediaScanner.class);
        host.await(scanner::isFinishing, 10, 60000);
        host.deliverResult();
        return scanner;
    }

    @Test
    public void scanAddsTheStorageFilesToTheLibraryAndTellsHowMany() throws Exception {
        File storage = openSongsOfEmptyDevice();
        assertEquals(0, songs.getAdapter().getCount());
        File music = new File(storage, "Music");
        AudioFiles.wav(music, "one.wav", 300, "INAM", "One");
        AudioFiles.wav(new File(music, "Live"), "two.wav", 300, "INAM", "Two");
        // A non-audio file, counted by the scan although it never shows up as a song.
        try (FileWriter notes = new FileWriter(new File(music, "notes.txt"))) {
            notes.write("not audio");
        }

        scanForMedia();

        // Three files were scanned (two WAVs and notes.txt), but the reloaded list below holds
        // only the two songs.
        assertEquals("Scanned 3 files.", player.notifications.messageLog.get(player.notifications.messageLog.size() - 1));
        // The page keeps what it loaded; sorting the list again reads the library anew.
        shadowOf(player).clickMenuItem(R.id.sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Views.awaitLoaded(host, songs);
        assertEquals(java.util.Arrays.asList("One", "Two"), Views.column(songs, R.id.title));
    }

    @Test
    public void cancelStopsTheScan() throws Exception {
        File storage = openSongsOfEmptyDevice();
        for (String name : new String[]{"one", "two", "three"}) AudioFiles.wav(storage, name + ".wav", 300);
        // The library's change note for the first file scanned holds the scanner until the user has cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        // The semaphore tells the test that a file was scanned; the latch is what the observer
        // waits on.
        Semaphore scanned = new Semaphore(0);
        // Registered on the player's resolver for the external audio table. Only the first note
        // blocks, because the latch stays open once it has been counted down.
        player.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean self) {
                scanned.release();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Views.tapLink(host, Views.emptyText(songs), "scan for media");
        host.startedForResult(MediaScanner.class);
        // A bounded wait, so a scan that never sends a note fails the test instead of hanging it.
        assertTrue(scanned.tryAcquire(10, TimeUnit.SECONDS));
        // Cancel while the scanner is held. The latch opens only afterwards, so the scanner finds
        // the cancel before it reaches the other two files.
        ShadowDialog.getLatestDialog().cancel();
        host.deliverResult();
        cancelled.countDown();
        host.runFor(1000);

        shadowOf(player).clickMenuItem(R.id.sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Views.awaitLoaded(host, songs);
        // Only the first of the three files reached the library.
        assertEquals(1, songs.getAdapter().getCount());
    }

    @Test
    public void nothingToScanEndsWithoutResult() throws Exception {
        openSongsOfEmptyDevice();

        Activity scanner = scanForMedia();

        // With nothing in storage, the scanner ends as cancelled and no count is reported.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertFalse(player.notifications.messageLog.toString().contains("Scanned"));
    }
}
