/*
 * Checks how the player survives a restart, when its paused service exits, what its notification
 * shows and does, and how headset and call events pause or resume playback. Every test calls
 * launch() and queues tracks through the PlayerTestBase helpers. It then acts either through UI
 * clicks or through system events: notification actions, application broadcasts, and call states
 * set on the shadow TelephonyManager. Each helper here pumps the host after its event, so the
 * service and activity have reacted before the asserts read player state or playerService(). Some
 * tests write settings before launch() so the player starts with them.
 */
package com.vallalin.tinyplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resuming the last session and the idle exit (J24), the notification (J25), headset (J27) and calls (J28). */
@RunWith(RobolectricTestRunner.class)
public class SessionAndSystemTest extends PlayerTestBase {

    /**
     * The player posts its notification under id 1; the shadow returns null when none is showing,
     * which the close test checks.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /**
     * Fires the notification action at the given index and lets the service handle it. The tests
     * use 0 for back or close, 1 for play or pause, and 2 for next.
     */
    private void press(Notification n, int action) throws Exception {
        n.actions[action].actionIntent.send();
        host.pump();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        host.pump();
    }

    /**
     * Sets the call state on the shadow of the service's TelephonyManager, which notifies its
     * registered listener, then pumps.
     */
    private void call(int state) {
        TelephonyManager phone = (TelephonyManager) playerService().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(state);
        host.pump();
    }

    @Test
    public void restartBringsBackQueueTrackPositionAndMode() throws Exception {
        launch();
        File a = track("a.wav", 60);
        File b = track("b.wav", 60);
        File c = track("c.wav", 60);
        queue(a, b, c);
        // Button05 starts playback and Button07 moves from a to b, as the restored current file
        // shows. ImageView02 switches the mode whose indicator alpha is checked after the restart.
        click(R.id.Button05);
        click(R.id.Button07);
        click(R.id.ImageView02);
        // Five seconds in, Button05 pauses, so the saved position is 5000 ms.
        host.passTime(5000);
        click(R.id.Button05);

        // the system ends the player and the user starts it again later
        host.controller.pause().stop().destroy();
        // Both the activity and the service are gone, so the state asserted below can only come
        // from what they saved.
        host.stopService(tinyService.class);
        launch();
        assertEquals(paths(a, b, c), player.playlist);
        assertEquals(b, player.currentFile);
        // 5000 ms shows as "0:05".
        assertEquals("0:05", text(R.id.TextView01));
        // The mode set by ImageView02 comes back, as read from its indicator's alpha.
        assertEquals(255, alpha(R.id.ImageView02));
        assertFalse(player.isPlaying);

        click(R.id.Button05);
        assertTrue(player.isPlaying);
        assertEquals(b, player.currentFile);
        // Resuming continues from the saved 5000 ms, within 100 ms.
        assertEquals(5000, playerService().mediaPlayer.getCurrentPosition(), 100);
    }

    @Test
    public void pausedServiceExitsAfterTheTimeoutOnlyWithoutAnOpenPlayer() throws Exception {
        launch();
        queue(track("a.wav", 60));
        click(R.id.Button05);
        // Play then pause: the service is idle, but the activity is still in front.
        click(R.id.Button05);
        // Ten minutes plus two seconds passes the idle timeout, yet the open player keeps the
        // service alive.
        host.passTime(10 * 60000 + 2000);
        assertNotNull(playerService());

        // With the activity paused and stopped, the same span ends the service.
        host.controller.pause().stop();
        host.passTime(10 * 60000 + 2000);
        assertNull(playerService());
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsReachThePlayer() throws Exception {
        launch();
        File a = track("a.wav", 60);
        File b = track("b.wav", 60);
        queue(a, b);
        click(R.id.Button05);
        // After 2 s of the 60 s track, the progress reads 2000 of 60000 ms.
        host.passTime(2000);
        Notification n = notification();
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\uD83C\uDFB6  a\n", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(60000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2000, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Pause", n.actions[1].title.toString());

        press(n, 2); // next
        assertEquals(b, player.currentFile);
        press(notification(), 0); // back, to the previous track
        assertEquals(a, player.currentFile);
        press(notification(), 1); // pause
        assertTrue(player.isPaused);
        // The pause rebuilds the notification, so it is read again for the new action title.
        n = notification();
        assertEquals("Play", n.actions[1].title.toString());
        press(n, 1);
        assertTrue(player.isPlaying);

        // a tap asks what to open, then opens the player
        notification().contentIntent.send();
        // The content intent starts a chooser activity, built here so its first option can be
        // tapped.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NotificationClickedActivity choice = Robolectric.buildActivity(NotificationClickedActivity.class, chooser).setup().get();
        ((ViewGroup) choice.findViewById(R.id.container)).getChildAt(0).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tinyPlayer.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void closeOnALiveStreamsNotificationStopsThePlayerAndRemovesIt() throws Exception {
        AppHost.playStreams();
        try (RadioServer radio = new RadioServer()) {
            launch();
            // put serves a 60 s WAV at the path and returns the URL that is handed to the service.
            player.startService(service("ACTION_OPEN_STREAM_AND_PLAY").putExtra("streamurl", radio.put("/live.wav", AudioFiles.wav(60000)))
                    .putExtra("streamname", "Live"));
            // Waits until the service's media player is actually playing the stream.
            host.await(() -> playerService() != null && playerService().mediaPlayer != null && playerService().mediaPlayer.isPlaying(), 10, 60000);
            host.pump();
            Notification n = notification();
            // a live stream has no length: its notification offers Close instead of Prev and Next
            assertEquals(2, n.actions.length);
            assertEquals("Close", n.actions[0].title.toString());
            press(n, 0);
            // Close stops the service and removes the notification, rather than only pausing.
            assertNull(playerService());
            assertNull(notification());
            assertFalse(player.isPlaying);
        }
    }

    @Test
    public void headsetUnplugAndNoisyPausePlugInOpensAndPlaysPerSettings() throws Exception {
        launch();
        queue(track("a.wav", 60));
        click(R.id.Button05);
        // With default settings, noisy output pauses playback.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(player.isPaused);
        // Resumes first, so the unplug event has something to pause.
        click(R.id.Button05);
        // State 0 is the unplug reported in the headset extra.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(player.isPaused);

        // With both settings on, a plug-in event opens the player and starts playback at once.
        settings().edit().putBoolean("startonhsinsert", true).putBoolean("immediatelystart", true).commit();
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tinyPlayer.class.getName(), opened.getComponent().getClassName());
        assertTrue(player.isPlaying);
    }

    @Test
    public void headsetEventsLeavePlaybackAloneWhenSwitchedOff() throws Exception {
        // Written before launch, so the player starts with both pauses off.
        settings().edit().putBoolean("pauseonnoisy", false).putBoolean("pauseonhsunplug", false).commit();
        launch();
        queue(track("a.wav", 60));
        click(R.id.Button05);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(player.isPlaying);
        // No activity is opened either, unlike the plug-in case with its settings on.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void callPausesAndPlaybackResumesAfterIt() throws Exception {
        launch();
        queue(track("a.wav", 60));
        click(R.id.Button05);
        // Ringing pauses, off-hook keeps it paused, and idle resumes because playback was running
        // when the call began.
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(player.isPaused);
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(player.isPaused);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPlaying);
        assertTrue(playerService().mediaPlayer.isPlaying());
    }

    @Test
    public void callLeavesPlaybackPausedWhenNotPlayingOrResumeIsOff() throws Exception {
        launch();
        queue(track("a.wav", 60));
        click(R.id.Button05);
        // Paused by the user before the call, so idle does not resume it.
        click(R.id.Button05);
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPaused);

        // Settings > Player: no resume after a call (the settings screen forwards it to the service)
        player.startService(service("ACTION_ON_PREFERENCE_CHANGED").putExtra("key", "bool_resumeaftercall").putExtra("value", false));
        // Playing again, then a call with resume switched off.
        click(R.id.Button05);
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPaused);
        // Both the player's flag and the media player stay paused.
        assertFalse(playerService().mediaPlayer.isPlaying());
    }
}
