/*
 * Tests the A-B loop, go to time and the sleep timer through PlayerTestBase's launch, queue and
 * click helpers. The loop and go-to dialogs are activities started for a result: the test types
 * into their fields, presses confirm, and then host.deliverResult hands the result back to the
 * player. Playback position is read from the service's MediaPlayer after host.passTime moves time
 * on, so each check is made at a known elapsed time.
 */
package com.vallalin.tinyplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.vallalin.tinyplayer.dialogs.GotoTimeDialogActivity;
import com.vallalin.tinyplayer.dialogs.LoopABDialogActivity;
import com.vallalin.tinyplayer.misc.NavDrawerAdapter;
import com.vallalin.tinyplayer.views.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The A-B loop (J14), go to time (J15) and the sleep timer (J16). */
@RunWith(RobolectricTestRunner.class)
public class LoopGotoSleepTest extends PlayerTestBase {

    /**
     * setText writes straight into the field; no key events are sent.
     */
    private static void type(Activity dialog, int field, String value) {
        ((EditText) dialog.findViewById(field)).setText(value);
    }

    /** Opens the loop dialog from the loop icon and confirms from m:ss to m:ss. */
    private LoopABDialogActivity loop(String fromMin, String fromSec, String toMin, String toSec) {
        click(R.id.ImageView1337);
        LoopABDialogActivity dialog = host.startedForResult(LoopABDialogActivity.class);
        type(dialog, R.id.EditText01, fromMin);
        type(dialog, R.id.EditText02, fromSec);
        type(dialog, R.id.EditText03, toMin);
        type(dialog, R.id.EditText04, toSec);
        // The dialog is returned so that a test can correct a field after a refusal and confirm
        // again.
        dialog.findViewById(R.id.ImageButton01).performClick();
        return dialog;
    }

    private int position() {
        // The position is in milliseconds and comes from the player service's MediaPlayer.
        return playerService().mediaPlayer.getCurrentPosition();
    }

    private void navItem(int position) {
        ListView nav = (ListView) player.findViewById(R.id.list_navbarmenu);
        // The position is also passed as the item id.
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        host.pump();
    }

    private NavDrawerAdapter.NavItem sleepItem() {
        // Item 5 is the sleep-timer entry that navItem(5) opens.
        return (NavDrawerAdapter.NavItem) ((ListView) player.findViewById(R.id.list_navbarmenu)).getAdapter().getItem(5);
    }

    @Test
    public void loopFromTheDialogKeepsPlaybackBetweenAAndB() throws Exception {
        launch();
        queue(track("a.wav", 60));
        click(R.id.Button05);
        loop("00", "10", "00", "20");
        // The loop takes effect only once the dialog's result is delivered.
        host.deliverResult();
        // The loop icon is fully opaque while the loop is on and drops to 136 once it is off.
        assertEquals(255, alpha(R.id.ImageView1337));
        // Playback jumps to A, 10 s, within 100 ms.
        assertEquals(10000, position(), 100);

        host.passTime(15000);
        // 15 s after A runs past B at 20 s, so a position back inside 10 to 20.5 s shows the wrap
        // to A.
        assertTrue(position() >= 10000 && position() <= 20500);
        // With the loop on, this button goes back to A and not to the track start.
        click(R.id.Button03);
        assertEquals(10000, position(), 100);

        click(R.id.ImageView1337);
        assertEquals(136, alpha(R.id.ImageView1337));
        host.passTime(15000);
        // With the loop off, playback runs on past the old B.
        assertTrue(position() > 20500);
    }

    @Test
    public void loopDialogRefusesNoTrackAndBadRanges() throws Exception {
        launch();
        queue(track("a.wav", 3));
        click(R.id.Button05);
        // 3.5 s after a 3 s track ends, no track is playing.
        host.passTime(3500);
        click(R.id.ImageView1337);
        assertTrue(said("Play a track first."));
        // The refusal starts no dialog activity.
        assertNull(shadowOf(player).getNextStartedActivityForResult());

        click(R.id.Button05);
        // An end before the start is refused with an alert.
        LoopABDialogActivity dialog = loop("00", "02", "00", "01");
        assertEquals("The start must come before the end.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // An end equal to the start is refused as well, with a message naming the end time and the
        // track length.
        type(dialog, R.id.EditText04, "02");
        dialog.findViewById(R.id.ImageButton01).performClick();
        assertEquals("The end (0:02) must come after the start and within the track (length 0:03).",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog stays open after a refusal.
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void rangeBarMovesTheLoopEnd() throws Exception {
        // Set before launch so that the player starts with precise seek on.
        settings().edit().putBoolean("preciseseekmode", true).putString("preciseseektime", "1").commit();
        launch();
        queue(track("a.wav", 90));
        click(R.id.Button05);
        loop("00", "10", "00", "20");
        host.deliverResult();
        host.passTime(1000);

        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) player.findViewById(R.id.RangeSeekBarContainer)).getChildAt(0);
        // The bar's value 0 sits 10 dp inside the left padding, and width is the pixel span of the
        // 90 s track, so second s lies at start + width * s / 90.
        float start = bar.getPaddingLeft() + 10 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - bar.getPaddingRight() - 2 * start + bar.getPaddingLeft();
        float y = bar.getHeight() / 2f;
        // The press at 0:20 grabs the B thumb, which is then dragged through 0:30 and released at
        // 40.5 s; the end shows as 0:40.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start + width * 20 / 90, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, start + width * 30 / 90, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, start + width * 40.5f / 90, y, 0));
        host.pump();
        assertEquals("0:40", text(R.id.TextView11));

        host.passTime(20000);
        // Playback has passed the old end at 20 s and stays inside the new one.
        assertTrue(position() > 20500 && position() <= 41000);
    }

    @Test
    public void goToTimeJumpsToTheTypedTimeWithinTheTrack() throws Exception {
        launch();
        queue(track("a.wav", 2));
        click(R.id.Button05);
        // 2.5 s after a 2 s track ends, go to time is refused.
        host.passTime(2500);
        navItem(3);
        assertTrue(said("Play a track first."));

        queue(track("b.wav", 90));
        click(R.id.Button05);
        navItem(3);
        GotoTimeDialogActivity dialog = host.startedForResult(GotoTimeDialogActivity.class);
        type(dialog, R.id.EditText01, "02");
        type(dialog, R.id.EditText02, "00");
        dialog.findViewById(R.id.go_button).performClick();
        // 2:00 lies past the 1:30 track, so the time is refused and the dialog stays open.
        assertEquals("2:00 is outside the track (length 1:30).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(dialog.isFinishing());

        type(dialog, R.id.EditText01, "01");
        type(dialog, R.id.EditText02, "05");
        dialog.findViewById(R.id.go_button).performClick();
        host.deliverResult();
        // 1:05 is 65000 ms.
        assertEquals(65000, position(), 100);
        assertEquals("1:05", text(R.id.TextView01));
    }

    @Test
    public void sleepTimerCountsDownAndPausesAndOffCancelsIt() throws Exception {
        launch();
        queue(track("a.wav", 700));
        click(R.id.Button05);

        navItem(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 5 minutes
        host.pump();
        assertTrue(said("Sleeping in 5 minutes."));
        // Two seconds after setting five minutes, the counter reads 4:58.
        host.passTime(2000);
        assertTrue(sleepItem().isVisible());
        assertEquals("4:58", sleepItem().getCounter());

        navItem(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // off
        host.pump();
        assertTrue(said("Sleep timer cancelled."));
        assertFalse(sleepItem().isVisible());
        // 301 s is past the five-minute mark, and the player still plays because the timer was
        // cancelled.
        host.passTime(301000);
        assertTrue(player.isPlaying);

        navItem(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // When the restarted timer runs out, playback pauses rather than stops, and the drawer
        // entry is hidden again.
        host.passTime(301000);
        assertFalse(player.isPlaying);
        assertTrue(player.isPaused);
        assertFalse(sleepItem().isVisible());
    }
}
