/*
 * Tests the play queue on the PLAYLIST page against a small music tree: a.wav at the top, b.wav in
 * album and c.wav in album/cd2, each 3000 ms long. Setup points the Files page's last path at that
 * tree and launches the app. Tests fill the service's queue either through the Files page's add
 * action or directly with a FILL_LIST intent. They then check order, search, the playing mark,
 * removal, drag reordering, clearing, saved playlists and what a restarted service reports. The
 * activity's playlist and nowPlayingIndex mirror the service, so assertions read them after each
 * pump or idle. The helpers at the end build absolute paths, replace the queue, replay a
 * long-press drag and read a row's icon.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the play queue on the PLAYLIST page, filled with "Add to queue" from the Files page. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest extends AppTestBase {
    /**
     * Root of the music tree, a fresh folder from the inherited temporary-folder rule for each
     * test.
     */
    File music;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        // Three files at three depths, so adding one folder must walk into its subfolder: album
        // yields b.wav, then cd2/c.wav.
        AudioFiles.wav(music, "a.wav", 3000);
        AudioFiles.wav(new File(music, "album"), "b.wav", 3000);
        AudioFiles.wav(new File(music, "album/cd2"), "c.wav", 3000);
        // The Files page opens at the folder the user was last in.
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE)
                .edit().putString("lastpath", music.getPath()).commit();
        player = host.launch();
    }

    @Test
    public void queueFromFilesPlayRemoveReorderClear() {
        player.findViewById(R.id.fileview_btn).performClick();
        // The idle lets the Files page list the folder before its rows are looked up by title.
        host.idleFor(1000);
        ListView files = list(PageType.FILES, R.id.filelist);
        // Adding the album folder queues its two files, which the logged message counts; a.wav is
        // appended after them.
        Views.tapAction(host, files, titles(files).indexOf("album"), R.id.pli_add);
        host.idleFor(500);
        Views.tapAction(host, files, titles(files).indexOf("a.wav"), R.id.pli_add);
        host.idleFor(500);
        assertTrue(player.notifications.messageLog.toString(), player.notifications.messageLog.contains("2 files added to playlist."));
        // The album's files come first because they were added first, and the paths are stored
        // absolute.
        assertEquals(Arrays.asList(path("album/b.wav"), path("album/cd2/c.wav"), path("a.wav")), player.playlist);

        player.pager.setCurrentItem(0);
        host.idleFor(500);
        player.findViewById(R.id.playlistview_btn).performClick();
        // The idle gives the PLAYLIST page time to build its rows before the queue list is read.
        host.idleFor(1000);
        ListView queue = list(PageType.PLAYLIST, R.id.playlist);
        assertEquals(Arrays.asList("b.wav", "c.wav", "a.wav"), titles(queue));

        // Search keeps the rows whose name or folder holds the query; with none, the empty text names it; Back shows all.
        search("CD2");
        // "CD2" matches the folder name cd2 regardless of case, so c.wav alone stays.
        assertEquals(Arrays.asList("c.wav"), titles(queue));
        search("zz9");
        // "zz9" matches nothing, and the empty text quotes the query.
        assertTrue(Views.emptyText(queue).getText().toString().startsWith("No entry \"zz9\" in playlist."));

        // Tap the row found: the service plays that track, and it is marked as playing when Back shows all rows.
        search("CD2");
        // Row 0 of the filtered list is c.wav, which sits at index 1 in the full queue; the path
        // check shows the tap maps to the right track.
        shadowOf(queue).performItemClick(0);
        host.idleFor(1000);
        assertTrue(host.service(tinyService.class).mediaPlayer.isPlaying());
        assertEquals(path("album/cd2/c.wav"), player.currentFile.getPath());
        // Back ends the search, and all three rows return in their original order.
        back();
        assertEquals(Arrays.asList("b.wav", "c.wav", "a.wav"), titles(queue));
        assertEquals(R.drawable.play, icon(queue, "c.wav"));

        // Remove the first row; the playing track moves up to index 0.
        Views.tapAction(host, queue, titles(queue).indexOf("b.wav"), R.id.pli_remove);
        host.idleFor(500);
        assertEquals(Arrays.asList(path("album/cd2/c.wav"), path("a.wav")), player.playlist);
        // c.wav was at index 1; removing index 0 moves it to 0, and the playing index follows it.
        assertEquals(0, player.nowPlayingIndex);
        assertEquals(R.drawable.play, icon(queue, "c.wav"));

        // Reorder: drag c.wav below a.wav; the new order goes to the service.
        shadowOf(player).clickMenuItem(R.id.reorder_pl);
        host.idleFor(500);
        ListView drag = list(PageType.PLAYLIST, R.id.dragplaylist);
        // Row 0 (c.wav) is dropped over row 1, giving the order a.wav, c.wav.
        drag(drag, 0, 1);
        host.idleFor(500);
        assertEquals(Arrays.asList(path("a.wav"), path("album/cd2/c.wav")), player.playlist);
        // The playing track keeps its mark in its new place, and Next goes on from there (wrapping to a.wav).
        assertEquals(R.drawable.play, icon(drag, "c.wav"));
        // Button07 is Next; c.wav is now last, so Next wraps to a.wav at index 0.
        player.findViewById(R.id.Button07).performClick();
        host.idleFor(1000);
        assertEquals(path("a.wav"), player.currentFile.getPath());

        player.findViewById(R.id.ImageView01).performClick(); // shuffle
        host.idleFor(100);
        // Clear leaves reorder mode, empties the queue and shows the empty-queue message.
        shadowOf(player).clickMenuItem(R.id.clear_pl);
        host.idleFor(500);
        assertTrue(player.playlist.isEmpty());
        // The queue list's empty view is shown once the queue is cleared.
        assertEquals(View.VISIBLE, queue.getEmptyView().getVisibility());
        TextView empty = (TextView) queue.getEmptyView().findViewById(R.id.description);
        assertTrue(empty.getText().toString(), empty.getText().toString().startsWith("Playlist is empty!"));

        // Reorder needs a queue.
        shadowOf(player).clickMenuItem(R.id.reorder_pl);
        host.idleFor(500);
        // With nothing queued, the drag list stays hidden and only a message is logged.
        assertEquals(View.GONE, drag.getVisibility());
        assertEquals("Playlist is empty.", last());

        // In shuffle, the track that played on past the clearing ends and Next finds nothing to play.
        host.idleFor(3000);
        assertFalse(host.service(tinyService.class).mediaPlayer != null && host.service(tinyService.class).mediaPlayer.isPlaying());
        player.findViewById(R.id.Button07).performClick();
        host.idleFor(500);
        // Next with an empty queue logs "Playlist empty".
        assertEquals("Playlist empty", last());
    }

    /**
     * Open with nothing saved reports it. Saving twice under "Mix" stores the second as "Mix (2)".
     * Open, add-to-existing, overwrite and delete each go through a pick dialog, and only open
     * replaces the queue.
     */
    @Test
    public void savedPlaylistsSaveOpenAddOverwriteDelete() {
        fillQueue("a.wav", "album/b.wav");
        player.findViewById(R.id.playlistview_btn).performClick();
        host.idleFor(1000);
        shadowOf(player).clickMenuItem(R.id.open_pl);
        assertEquals("No playlists saved.", last());

        // Save twice under one name: the second gets "(2)".
        shadowOf(player).clickMenuItem(R.id.save_pl);
        // Dialogs.input enters the name into the dialog the menu item opened.
        Dialogs.input(host, "Mix");
        shadowOf(player).clickMenuItem(R.id.save_pl);
        Dialogs.input(host, "Mix");
        assertEquals("Playlist Mix (2) saved.", last());

        // Open "Mix" into a different queue.
        fillQueue("album/cd2/c.wav");
        shadowOf(player).clickMenuItem(R.id.open_pl);
        // pick returns the names the dialog offered, in order, before picking "Mix".
        assertEquals(Arrays.asList("Mix", "Mix (2)"), Dialogs.pick(host, "Mix"));
        assertEquals(Arrays.asList(path("a.wav"), path("album/b.wav")), player.playlist);

        // Add the queue to "Mix (2)", then overwrite "Mix" with a one-track queue.
        shadowOf(player).clickMenuItem(R.id.add_exist_pl);
        Dialogs.pick(host, "Mix (2)");
        // The two-track queue opened from "Mix" is appended to "Mix (2)".
        assertEquals("2 Playlist items added to Mix (2).", last());
        fillQueue("album/cd2/c.wav");
        shadowOf(player).clickMenuItem(R.id.save_exist_pl);
        // "Mix" is overwritten with the one-track queue; opening it at the end yields c.wav alone.
        Dialogs.pick(host, "Mix");

        // Delete "Mix (2)": it is gone, and the queue stays as it was.
        shadowOf(player).clickMenuItem(R.id.del_pl);
        Dialogs.pick(host, "Mix (2)");
        assertEquals("Playlist Mix (2) deleted.", last());
        // Deleting a saved list leaves the current queue as it was.
        assertEquals(Arrays.asList(path("album/cd2/c.wav")), player.playlist);

        shadowOf(player).clickMenuItem(R.id.open_pl);
        assertEquals(Arrays.asList("Mix"), Dialogs.pick(host, "Mix"));
        assertEquals(Arrays.asList(path("album/cd2/c.wav")), player.playlist);
    }

    /**
     * A percent sign in a file name and in a playlist name must survive saving, appending and a
     * new activity reading the names again. Saving the two-track queue and then adding the same
     * queue to that list leaves four entries.
     */
    @Test
    public void savedPlaylistKeepsPathsAndNamesWithPercentSigns() throws Exception {
        AudioFiles.wav(music, "100% b.wav", 3000);
        fillQueue("a.wav", "100% b.wav");
        player.findViewById(R.id.playlistview_btn).performClick();
        host.idleFor(1000);
        shadowOf(player).clickMenuItem(R.id.save_pl);
        Dialogs.input(host, "50% Mix");
        shadowOf(player).clickMenuItem(R.id.add_exist_pl);
        Dialogs.pick(host, "50% Mix");

        player = host.launch(); // the list of names is read again
        player.findViewById(R.id.playlistview_btn).performClick();
        host.idleFor(1000);
        // A different queue first, so opening "50% Mix" must replace it.
        fillQueue("album/b.wav");
        shadowOf(player).clickMenuItem(R.id.open_pl);
        Dialogs.pick(host, "50% Mix");
        assertEquals(Arrays.asList(path("a.wav"), path("100% b.wav"), path("a.wav"), path("100% b.wav")), player.playlist);
    }

    /**
     * The queue is cleared, the service told to exit, then asked for its list again; the list the
     * activity gets back must still be empty.
     */
    @Test
    public void clearedQueueStaysClearedWhenTheServiceStartsAgain() {
        fillQueue("a.wav", "album/b.wav");
        player.findViewById(R.id.playlistview_btn).performClick();
        host.idleFor(1000);
        shadowOf(player).clickMenuItem(R.id.clear_pl);
        host.pump();
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, player, tinyService.class));
        host.pump();
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_LIST_UPDATE", null, player, tinyService.class));
        host.pump();
        assertTrue(player.playlist.toString(), player.playlist.isEmpty());
    }

    /**
     * a.wav is deleted after queueing, so the page shows only b.wav and c.wav. Tapping row 0 must
     * play b.wav rather than the queue's index 0, and the play mark must land on b.wav, not c.wav.
     */
    @Test
    public void aFileGoneFromTheDiskShiftsNeitherTheTappedTrackNorItsMark() {
        fillQueue("a.wav", "album/b.wav", "album/cd2/c.wav");
        new File(music, "a.wav").delete();
        player.findViewById(R.id.playlistview_btn).performClick();
        host.idleFor(1000);
        ListView queue = list(PageType.PLAYLIST, R.id.playlist);
        assertEquals(Arrays.asList("b.wav", "c.wav"), titles(queue));
        shadowOf(queue).performItemClick(0);
        host.idleFor(1000);
        assertEquals(path("album/b.wav"), player.currentFile.getPath());
        assertEquals(R.drawable.play, icon(queue, "b.wav"));
        assertEquals(R.drawable.mediafile, icon(queue, "c.wav"));
    }

    /** Replaces the service's queue, as the app's own FILL_LIST intent does. */
    void fillQueue(String... names) {
        ArrayList<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(path(name));
        }
        // Built from the service's ACTION_FILL_LIST constant with the list under the "list" extra.
        player.startService(new Intent(tinyService.ACTION_FILL_LIST, null, player, tinyService.class).putStringArrayListExtra("list", list));
        host.pump();
        // Checks that the activity already received the same list, so a test using this helper
        // fails here if the update didn't arrive during pump.
        assertEquals(list, player.playlist);
    }

    /** Long-presses row from, moves it over row to and lets go, as a finger would. */
    void drag(ListView list, int from, int to) {
        // getChildAt counts from the first visible row, so list positions are shifted by
        // getFirstVisiblePosition.
        View start = list.getChildAt(from - list.getFirstVisiblePosition());
        View end = list.getChildAt(to - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        float y0 = start.getTop() + start.getHeight() / 2f;
        // The target y is the start row's centre moved by the distance between the two row tops:
        // rows 100 px high from top 0 give y0 = 50 and y1 = 150.
        float y1 = y0 + (end.getTop() - start.getTop());
        long t = SystemClock.uptimeMillis();
        // Every event of the gesture shares the down time t, so the list treats them as one touch.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Holding past the long-press timeout, plus 200 ms, makes the list take the press as a
        // long press before any move.
        host.idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        // Moving to the midpoint and then to the target row before lifting drops the row there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
    }

    /** The icon a row shows: R.drawable.play marks the playing track. */
    int icon(ListView list, String title) {
        // The shadow of the row's drawable tells which resource it was created from, which is
        // compared with R.drawable.play or R.drawable.mediafile.
        return shadowOf(((ImageView) row(list, title).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    String path(String name) {
        // Absolute paths, the form the service's queue holds and the assertions compare against.
        return new File(music, name).getAbsolutePath();
    }
}
