/*
 * Checks playback started from the Files list, from another app's view intent and from a finished
 * download's content URI, against a temporary media folder made before each test. The folder holds
 * three WAVs and a text file. openMusicFolder walks the Files page as a user does, from the root
 * through the GOTO path button to Music, and rows are found by their trimmed titles. The list
 * loads in the background, so each navigation waits for the shown path or rows, then sleeps
 * briefly, pumps the host and checks again, which keeps a late reload from changing the list under
 * an assertion.
 */
package com.vallalin.tinyplayer;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local files: browsing storage and playing a tapped file (J04), files handed over by other apps or opened from Downloads (J11). */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesPlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private tinyPlayer player;
    private File media;
    private File music;
    private File a;
    private File b;
    private File c;
    private File notes;

    @Before
    public void makeMedia() throws IOException {
        media = tmp.newFolder("media");
        music = new File(media, "Music");
        // The three lengths differ, which gives the size sort a definite order: c, b, a, largest
        // first.
        a = AudioFiles.wav(music, "a.wav", 3000);
        b = AudioFiles.wav(music, "b.wav", 4000);
        c = AudioFiles.wav(music, "c.wav", 5000);
        // A non-audio file, used to check that other types go to other apps and are dropped by the
        // media filter.
        notes = new File(music, "notes.txt");
        try (FileWriter out = new FileWriter(notes)) {
            out.write("not audio");
        }
        host.useStorage(media);
    }

    @Test
    public void tappedFilePlaysWithItsFolderAndTheFolderIsKept() {
        openMusicFolder();

        tapRow("b.wav");
        // Tapping one track queues every WAV in its folder in listed order, without notes.txt.
        assertEquals(PlayerTestBase.paths(a, b, c), player.playlist);
        assertEquals(b, player.currentFile);
        assertTrue(player.isPlaying);
        // The playing row shows the play icon and the others show the media-file icon.
        assertEquals(R.drawable.play, iconOf("b.wav"));
        assertEquals(R.drawable.mediafile, iconOf("a.wav"));

        tapRow("notes.txt");
        // A non-audio file is handed out as ACTION_VIEW with its file URI and MIME type, and the
        // current track stays unchanged.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());
        assertEquals("text/plain", view.getType());
        assertEquals(b, player.currentFile);
        // without an app for the type the user is told so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapRow("notes.txt");
        assertTrue(player.notifications.messageLog.contains("No handler for this type of file."));

        // the user leaves and comes back: the Files page opens where it was left
        host.controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        player = host.launch();
        player.findViewById(R.id.fileview_btn).performClick();
        // The Files page reopens straight in Music, with no navigation.
        waitForFolder(music);
    }

    @Test
    public void sortAndMediaFilterGiveTheQueueItsOrder() {
        openMusicFolder();

        shadowOf(player).clickMenuItem(R.id.sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // size, largest first
        waitForRows("..", "c.wav", "b.wav", "a.wav", "notes.txt");
        shadowOf(player).clickMenuItem(R.id.filter);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(filter).clickOnItem(0); // media files only
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The media filter drops notes.txt and keeps the size order.
        waitForRows("..", "c.wav", "b.wav", "a.wav");

        tapRow("a.wav");
        // The queue follows the shown order, so a, which is listed last, plays at index 2.
        assertEquals(PlayerTestBase.paths(c, b, a), player.playlist);
        assertEquals(2, player.nowPlayingIndex);
        assertEquals(a, player.currentFile);
    }

    @Test
    public void fileFromAnotherAppPlaysOnce() {
        player = host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        assertEquals(PlayerTestBase.paths(a), player.playlist);
        assertTrue(player.isPlaying);
        ImageView single = (ImageView) player.findViewById(R.id.ImageView04);
        // The ImageView04 icon is fully opaque while the handed-over file plays, and it drops to
        // 136 once playback ends.
        assertEquals(255, single.getImageAlpha());

        // 3500 ms is longer than a.wav, so playback has ended by then.
        host.passTime(3500);
        assertFalse(player.isPlaying);
        assertEquals(136, single.getImageAlpha());

        // a file that is not there is ignored
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(music, "gone.wav"))));
        host.pump();
        // A view intent for a missing file leaves the queue as it was and does not restart
        // playback.
        assertEquals(PlayerTestBase.paths(a), player.playlist);
        assertFalse(player.isPlaying);

        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(c)));
        host.pump();
        // A new view intent replaces the queue with just that file.
        assertEquals(PlayerTestBase.paths(c), player.playlist);
        assertTrue(player.isPlaying);
    }

    @Test
    public void downloadOpenedFromDownloadsPlaysItsLocalFile() throws Exception {
        // The download target lies under the storage root, in a Download folder made beforehand.
        File saved = new File(media, "Download/d.wav");
        saved.getParentFile().mkdirs();
        long id;
        try (RadioServer server = new RadioServer()) {
            DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
            id = downloads.enqueue(new DownloadManager.Request(Uri.parse(server.put("/d.wav", AudioFiles.wav(3000))))
                    .setDestinationUri(Uri.fromFile(saved)));
            // Exactly one download ran, and it wrote the served WAV to saved.
            assertEquals(1, host.runDownloads());
        }
        // the Downloads app opens the finished download by its content URI
        player = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/all_downloads/" + id)));
        // The content URI ends in the download id, and the queue gets the saved file's path.
        assertEquals(PlayerTestBase.paths(saved), player.playlist);
        assertTrue(player.isPlaying);
        host.passTime(3500);
        assertFalse(player.isPlaying);

        // an id the download manager does not know is ignored
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/all_downloads/" + (id + 7))));
        host.pump();
        assertEquals(PlayerTestBase.paths(saved), player.playlist);
        assertFalse(player.isPlaying);
    }

    /** Starts the app and walks the Files page to the Music folder, as a user does. */
    private void openMusicFolder() {
        player = host.launch();
        player.findViewById(R.id.fileview_btn).performClick();
        // the default folder /sdcard does not exist on this host: "Cannot read folder", then up to /
        waitForFolder(new File("/"));
        // The GOTO path button leads from the root to the storage folder, as the next wait
        // confirms.
        clickPathButton("GOTO");
        waitForFolder(media);
        tapRow("Music");
        waitForFolder(music);
    }

    private String pathText() {
        TextView path = (TextView) player.findViewById(R.id.pathtext);
        // Gives an empty string while the path view is absent, so the await predicate does not
        // throw before the page is built.
        return path == null ? "" : path.getText().toString();
    }

    /** Waits for the background load to show the folder and for the list to stay put. */
    private void waitForFolder(final File dir) {
        // The path is checked, then settle runs, then the path is checked again, because a first
        // match can still be followed by another reload.
        host.await(() -> dir.getPath().equals(pathText()), 10, 60000);
        settle();
        host.await(() -> dir.getPath().equals(pathText()), 10, 60000);
    }

    private void waitForRows(String... titles) {
        // Rows are compared, then settle runs, then they are asserted, so a reload after the first
        // match fails the test rather than passing it.
        host.await(() -> rows().equals(Arrays.asList(titles)), 10, 60000);
        settle();
        assertEquals(Arrays.asList(titles), rows());
    }

    private void settle() {
        try {
            // The pause gives the background loader time to post any further results, and the pump
            // then runs them.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // The interrupt is wrapped in an unchecked exception so that callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        host.pump();
    }

    private ListView list() {
        return (ListView) player.findViewById(R.id.filelist);
    }

    private View row(int i) {
        // Builds a fresh row view from the adapter, so rows can be read whether or not the
        // ListView has laid them out.
        return list().getAdapter().getView(i, null, list());
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // The adapter is null before the first load, which gives an empty list of titles.
        if (list().getAdapter() != null) {
            for (int i = 0; i < list().getAdapter().getCount(); i++) {
                // trim removes the parent entry's leading spaces, so it matches "..".
                titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString().trim());
            }
        }
        return titles;
    }

    private void tapRow(String title) {
        int i = rows().indexOf(title);
        // A missing title fails with the current listing in the message.
        assertTrue(title + " in " + rows(), i >= 0);
        // performItemClick calls the list's item click listener, as a user tap does.
        list().performItemClick(row(i), i, list().getAdapter().getItemId(i));
        host.pump();
    }

    private int iconOf(String title) {
        ImageView icon = (ImageView) row(rows().indexOf(title)).findViewById(R.id.icon);
        // The icon's drawable is identified by the resource it was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void clickPathButton(String text) {
        ViewGroup bar = (ViewGroup) player.findViewById(R.id.pathbtn_container);
        // Every child of the path bar is cast to Button and matched by its text; the first match
        // is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((Button) bar.getChildAt(i)).getText().toString().equals(text)) {
                bar.getChildAt(i).performClick();
                host.pump();
                return;
            }
        }
        throw new AssertionError("no path button " + text);
    }
}
