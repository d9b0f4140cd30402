/*
 * Plays generated WAVs through tinyPlayer and its tinyService, and checks each control against
 * what it changes: the time labels, the current file, the media player's position, the stream
 * volume and the mode icons' alpha. Each test launches with the controls drawer open, queues
 * tracks through the service, then clicks buttons or sends keys and advances the host clock with
 * passTime. 60 s tracks leave room for the seek steps, while 2 s tracks let a test reach a track's
 * end quickly.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transport controls, seek bar, keys and volume (J12); repeat and shuffle modes (J13). */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends PlayerTestBase {

    private void seekBarTo(int ms) {
        // Replays a whole user drag: start, progress with fromUser true, then stop. setProgress
        // alone reports fromUser false, which a listener can treat as a change made by code.
        SeekBar bar = (SeekBar) player.findViewById(R.id.SeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        listener.onProgressChanged(bar, ms, true);
        listener.onStopTrackingTouch(bar);
        host.pump();
    }

    private void key(int code) {
        // Goes through dispatchKeyEvent, so media and volume keys take the activity's normal key
        // routing.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.pump();
    }

    @Test
    public void buttonsSeekBarAndKeysDriveThePlayer() throws Exception {
        // Written before launch, so the volume buttons are shown.
        settings().edit().putBoolean("showvolbtn", true).commit();
        launch();
        File a = track("a.wav", 60);
        File b = track("b.wav", 60);
        queue(a, b);

        click(R.id.Button05);
        assertTrue(player.isPlaying);
        assertEquals(a, player.currentFile);
        // The right label starts out as the track length: 60000 ms shows as 1:00.
        assertEquals("1:00", text(R.id.TextView03));
        host.passTime(3000);
        assertEquals("0:03", text(R.id.TextView01));
        click(R.id.TextView03);
        // Tapping that label switches it to remaining time: 60 s minus 3 s gives -0:57.
        assertEquals("-0:57", text(R.id.TextView03));

        click(R.id.Button06);
        // Forward 30 s turns 0:03 into 0:33; back 10 s then gives 0:23.
        assertEquals("0:33", text(R.id.TextView01));
        click(R.id.Button04);
        assertEquals("0:23", text(R.id.TextView01));
        seekBarTo(45000);
        assertEquals("0:45", text(R.id.TextView01));
        // The service's media player itself moved, within 100 ms.
        assertEquals(45000, playerService().mediaPlayer.getCurrentPosition(), 100);

        click(R.id.Button07);
        assertEquals(b, player.currentFile);
        // From the start of b, previous goes back to a.
        click(R.id.Button03);
        assertEquals(a, player.currentFile);
        click(R.id.Button05);
        assertTrue(player.isPaused);
        assertFalse(player.isPlaying);
        host.passTime(2000);
        // Paused at the start of a, so letting time pass leaves the position at 0:00.
        assertEquals("0:00", text(R.id.TextView01));

        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(b, player.currentFile);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(player.isPaused);

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Playback asked for lasting focus, not a transient one.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // One click or one volume-down key moves the music stream by one step: 5 to 6, then back
        // to 5.
        click(R.id.vol_plus_btn);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void emptyQueueAndVanishedFileAreReported() throws Exception {
        launch();
        // Next with nothing queued only reports the empty playlist.
        click(R.id.Button07);
        assertTrue(said("Playlist empty"));

        File a = track("a.wav", 60);
        File b = track("b.wav", 60);
        queue(a, b);
        click(R.id.Button05);
        assertTrue(b.delete());
        click(R.id.Button07);
        // The deleted track is reported, and playback stays on a.
        assertTrue(said("b.wav is no File or does not exist"));
        assertEquals(a, player.currentFile);
        assertTrue(player.isPlaying);
    }

    @Test
    public void skipsAtTheEdgesOfATrack() throws Exception {
        launch();
        File a = track("a.wav", 60);
        File b = track("b.wav", 60);
        queue(a, b);
        click(R.id.Button05);
        seekBarTo(45000);
        click(R.id.Button06); // less than 30 s left: the next track
        assertEquals(b, player.currentFile);
        host.passTime(4000);
        click(R.id.Button03); // more than 3 s played: the same track from its start
        assertEquals(b, player.currentFile);
        assertEquals("0:00", text(R.id.TextView01));
        host.passTime(2000);
        click(R.id.Button04); // 10 s back from 0:02 stops at 0:00
        assertEquals(0, playerService().mediaPlayer.getCurrentPosition(), 100);
    }

    @Test
    public void repeatAllWrapsAndChoosingItAgainTurnsItOff() throws Exception {
        launch();
        File a = track("a.wav", 2);
        File b = track("b.wav", 2);
        File c = track("c.wav", 2);
        queue(a, b, c);
        click(R.id.ImageView02);
        // 255 marks the active icon; 136, seen below, is its idle alpha.
        assertEquals(255, alpha(R.id.ImageView02));
        click(R.id.Button05);
        click(R.id.Button07);
        click(R.id.Button07);
        // Two skips from a reach c, the last track.
        assertEquals(c, player.currentFile);
        host.passTime(2500);
        // c ends at 2 s and repeat-all wraps to a, which then plays for 0.5 s.
        assertEquals(a, player.currentFile);
        assertTrue(player.isPlaying);

        click(R.id.ImageView02);
        assertEquals(136, alpha(R.id.ImageView02));
        // With repeat off, the 1.5 s left of a plus b and c (2 s each) makes 5.5 s, so 6 s ends
        // the queue on c, stopped.
        host.passTime(6000);
        assertEquals(c, player.currentFile);
        assertFalse(player.isPlaying);
    }

    @Test
    public void singleRepeatOneAndShuffleAtTheEndOfATrack() throws Exception {
        launch();
        File a = track("a.wav", 2);
        File b = track("b.wav", 2);
        File c = track("c.wav", 2);
        queue(a, b, c);

        click(R.id.ImageView04); // stop after this track
        click(R.id.Button05);
        host.passTime(2500);
        assertFalse(player.isPlaying);
        // Stop-after-track clears itself once used, and its icon goes back to 136.
        assertEquals(136, alpha(R.id.ImageView04));

        click(R.id.ImageView03); // repeat one
        click(R.id.Button05);
        host.passTime(2500);
        // Repeat-one starts a again instead of moving on.
        assertEquals(a, player.currentFile);
        assertTrue(player.isPlaying);

        click(R.id.ImageView01); // shuffle
        click(R.id.Button07);
        File shuffled = player.currentFile;
        // Next under shuffle lands on b or c.
        assertNotEquals(a, shuffled);
        click(R.id.Button03); // back through the shuffle history
        assertEquals(a, player.currentFile);
        host.passTime(2500);
        // With shuffle chosen, the end of a now leads to another track.
        assertNotEquals(a, player.currentFile);
        assertTrue(player.isPlaying);
    }
}
