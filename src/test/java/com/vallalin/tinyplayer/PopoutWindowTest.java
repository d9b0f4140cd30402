/*
 * Exercises the floating mini-player under Robolectric. Before each test it plays two short WAV
 * files through tinyService, and each test then opens the window from the drawer and drives the
 * window's views, its foreground notification and the activity's pause and resume. It checks what
 * reaches the service and the shadowed window manager. The overlay permission is granted through
 * ShadowSettings before popout on the path that adds the window, and left unset on the path that
 * opens the settings screen. Setup empties the started-activity queue, so a later
 * getNextStartedActivity call returns only what the test itself caused.
 */
package com.vallalin.tinyplayer;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating mini-player (J26): WindowService and its ControlsWindow. */
@RunWith(RobolectricTestRunner.class)
public class PopoutWindowTest {
    /**
     * Robolectric's application: its shadow records started activities and services, and its
     * window service is the one the popout window is added to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private tinyPlayer player;
    private ArrayList<String> tracks;

    /**
     * Runs before every test: two 5000 ms files, the app launched, and the service told to fill
     * its list with both and play from index 0.
     */
    @Before
    public void playTwoTracks() throws Exception {
        File music = new File(app.getFilesDir(), "music");
        // The paths keep the order given, so tracks.get(1) is b.wav, the track the window's queue
        // click below must switch to.
        tracks = PlayerTestBase.paths(AudioFiles.wav(music, "a.wav", 5000), AudioFiles.wav(music, "b.wav", 5000));
        host = new AppHost();
        player = host.launch();
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class)
                .putExtra("list", tracks).putExtra("tracknr", 0));
        // Gives the service time to start and begin playing before a test touches it.
        host.idleFor(100);
        // Drains every activity that launching and starting the service recorded, so the
        // next-started-activity checks in the tests see only their own actions.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what launching started is not looked at here
        }
    }

    @Test
    public void popoutControlsPlaybackAndItsNotificationHidesShowsAndTheAppClosesIt() {
        // Granting the overlay permission first makes popout add the window instead of sending the
        // user to settings.
        ShadowSettings.setCanDrawOverlays(true);
        popout();
        // The running WindowService's window, cast to ControlsWindow to reach its views, layout
        // params and state fields.
        ControlsWindow window = (ControlsWindow) host.service(WindowService.class).window;
        // windows() lists the views held by the shadowed window manager, so containment shows the
        // window was really added.
        assertTrue(windows().contains(window));
        // the one overlay type a device from API 26 on lets an app add
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.layoutParams.type);
        tinyService service = host.service(tinyService.class);

        ListView queue = window.findViewById(R.id.listView1);
        assertEquals(2, queue.getCount());
        // Position 1 in the window's own queue is b.wav; the idle lets the request reach the
        // service before both the service and the window are checked.
        queue.performItemClick(null, 1, 1);
        host.idleFor(100);
        assertEquals(tracks.get(1), service.currentFile.getPath());
        assertEquals(1, window.nowPlayingIndex);

        SeekBar seekBar = window.findViewById(R.id.SeekBar01);
        // The listener is taken from the shadow so the drag can be replayed as start, progress
        // change and stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3000);
        drag.onStopTrackingTouch(seekBar);
        host.pump();
        // The drag asked for 3000 ms; the 3500 bound leaves room for playback moving on during
        // pump.
        assertTrue(service.mediaPlayer.getCurrentPosition() >= 3000 && service.mediaPlayer.getCurrentPosition() < 3500);

        // The test expects Button05 to leave the service paused.
        window.findViewById(R.id.Button05).performClick();
        host.pump();
        assertTrue(service.paused);
        window.findViewById(R.id.ImageView02).performClick();
        host.pump();
        // After the ImageView02 click the test expects its image at full alpha, 255.
        assertEquals(255, ((ImageView) window.findViewById(R.id.ImageView02)).getImageAlpha());

        // The first minimize click shrinks the height to WRAP_CONTENT and hides the container, the
        // second shows it again, and maximize then widens to MATCH_PARENT.
        window.findViewById(R.id.minimizebtn).performClick();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window.layoutParams.height);
        assertEquals(View.GONE, window.findViewById(R.id.container).getVisibility());
        window.findViewById(R.id.minimizebtn).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.container).getVisibility());
        window.findViewById(R.id.maximizebtn).performClick();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.layoutParams.width);

        // The WindowService runs in the foreground under notification id 2: action 0 hides or
        // shows the window and changes its title to match, and action 1 closes it.
        Notification notification = shadowOf(host.service(WindowService.class)).getLastForegroundNotification();
        assertEquals(2, shadowOf(host.service(WindowService.class)).getLastForegroundNotificationId());
        assertEquals(player.getString(R.string.window_btn_close), notification.actions[1].title.toString());
        assertEquals(player.getString(R.string.window_btn_hide), notification.actions[0].title.toString());
        // send fires the action's PendingIntent and pumps, so the visibility has changed by the
        // next assertion.
        send(notification.actions[0]);
        assertEquals(View.GONE, window.getVisibility());
        notification = shadowOf(host.service(WindowService.class)).getLastForegroundNotification();
        assertEquals(player.getString(R.string.window_btn_show), notification.actions[0].title.toString());
        send(notification.actions[0]);
        assertEquals(View.VISIBLE, window.getVisibility());

        // Tapping the window's icon starts tinyPlayer with ACTION_MAIN.
        window.findViewById(R.id.windowicon).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(tinyPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        // Pausing and resuming the activity is expected to end the WindowService and take its
        // window off the window manager.
        host.controller.pause().resume();
        host.pump();
        assertNull(host.service(WindowService.class));
        assertFalse(windows().contains(window));
    }

    /**
     * Without the overlay grant, popout starts the overlay-permission settings screen. The service
     * exists but its window is never added, and the next resume of the activity ends the service.
     */
    @Test
    public void withoutTheOverlayGrantTheSettingsScreenOpensAndNoWindowShows() {
        popout();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertFalse(windows().contains(host.service(WindowService.class).window));
        host.controller.pause().resume();
        host.pump();
        assertNull(host.service(WindowService.class));
    }

    /**
     * A live stream from the local RadioServer is opened and awaited for up to 10 s before popout.
     * In stream mode a full seek-bar drag must start no service command.
     */
    @Test
    public void aStreamCantBeSeekedFromTheWindow() throws Exception {
        try (RadioServer radio = new RadioServer()) {
            AppHost.playStreams();
            String live = radio.put("/live.wav", AudioFiles.wav(5000));
            player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_OPEN_STREAM_AND_PLAY", null, player, tinyService.class)
                    .putExtra("streamurl", live));
            host.await(() -> RadioServer.plays(host.service(tinyService.class), live), 100, 10000);
            ShadowSettings.setCanDrawOverlays(true);
            popout();
            ControlsWindow window = (ControlsWindow) host.service(WindowService.class).window;
            // isStream is the window's record that the service plays a stream rather than a file.
            assertTrue(window.isStream);
            SeekBar seekBar = window.findViewById(R.id.SeekBar01);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seekBar);
            seekBar.setProgress(3000);
            drag.onStopTrackingTouch(seekBar);
            // An empty started-service queue means the drag sent no seek request.
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    /** The drawer's "Popout" item. */
    private void popout() {
        // Position 1 of the navigation drawer is the popout item; pump runs what the click posted.
        ListView drawer = player.findViewById(R.id.list_navbarmenu);
        drawer.performItemClick(null, 1, 1);
        host.pump();
    }

    /**
     * Fires a notification action's PendingIntent and turns any send failure into an
     * AssertionError, so the test fails there without declaring checked exceptions.
     */
    private void send(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.pump();
    }

    /**
     * The views the shadowed window manager holds, used to tell whether the popout window is on
     * screen.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
