/*
 * Tests the equalizer page against the service's Equalizer effect: setup writes two 2 s WAVs into
 * the app's files folder, launches the app and clicks through More, Audio FX and Equalizer to
 * reach the page. The tests then use the options menu and the faders, send intents straight to
 * tinyService to play, skip, exit and toggle playback, and check both the live effect and the
 * values saved in the service preferences. Band levels are in millibels in the effect and
 * preferences and shown as dB on the faders.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.vallalin.tinyplayer.pages.Page;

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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer (J23) on the host's Equalizer effect. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private AppHost host;
    private tinyPlayer player;
    /**
     * Paths of the two test files, in the order the service plays them.
     */
    private ArrayList<String> tracks;

    @Before
    public void openEqualizerPage() throws Exception {
        File music = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        tracks = PlayerTestBase.paths(AudioFiles.wav(music, "a.wav", 2000), AudioFiles.wav(music, "b.wav", 2000));
        host = new AppHost();
        player = host.launch();
        // Each button opens the next view; the one-second idle lets each page switch settle before
        // the next click.
        for (int button : new int[]{R.id.more_btn, R.id.audiofx_btn, R.id.equalizer_btn}) {
            player.findViewById(button).performClick();
            host.idleFor(1000);
        }
        assertEquals(Page.PageType.EQUALIZER, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
    }

    @Test
    public void switchedOnItAppliesToEveryTrackAndStaysOnAfterTheServiceRestarts() {
        // Five faders, one per band; eq_numbands is saved as 5 later.
        assertEquals(5, ((LinearLayout) player.findViewById(R.id.fadercontainer)).getChildCount());

        // Clicking the toggle sets player.equalizerEnabled and renames the menu item to its on
        // title.
        shadowOf(player).clickMenuItem(R.id.EQToggle);
        host.pump();
        assertTrue(player.equalizerEnabled);
        assertEquals(player.getString(R.string.menu_eq_on), shadowOf(player).getOptionsMenu().findItem(R.id.EQToggle).getTitle().toString());

        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class)
                .putExtra("list", tracks).putExtra("tracknr", 0));
        host.idleFor(100);
        assertEqualizerOnPlayer(true);
        // Keeps the first track's effect so the next check can show that the next track gets a new
        // Equalizer instance, which must be enabled too.
        Object first = host.service(tinyService.class).equalizer;
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, player, tinyService.class));
        host.idleFor(100);
        assertEquals(tracks.get(1), host.service(tinyService.class).currentFile.getPath());
        assertNotSame(first, host.service(tinyService.class).equalizer);
        assertEqualizerOnPlayer(true);

        // After exit the enabled flag must be found in the service preferences, and the TOGGLEPLAY
        // that follows must start playback with the effect enabled again.
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, player, tinyService.class));
        host.pump();
        assertTrue(player.getSharedPreferences(tinyPlayerApp.servicePrefsName, Context.MODE_PRIVATE).getBoolean("eqenabled", false));
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, player, tinyService.class));
        host.idleFor(100);
        assertEqualizerOnPlayer(true);

        // Switching off while playing must disable the current effect at once.
        shadowOf(player).clickMenuItem(R.id.EQToggle);
        host.pump();
        assertFalse(player.equalizerEnabled);
        assertEqualizerOnPlayer(false);
    }

    @Test
    public void withoutThePlusAuthorizationTheToggleIsRefused() {
        // authorized is static, so the finally restores it and later tests in the same process
        // keep the Plus features.
        tinyPlayerApp.authorized = false;
        try {
            shadowOf(player).clickMenuItem(R.id.EQToggle);
            // A refused toggle must send no intent to the service at all.
            assertNull(shadowOf(player.getApplication()).peekNextStartedService());
            host.pump();
            assertFalse(player.equalizerEnabled);
            assertTrue(player.notifications.messageLog.contains("Sorry but this requires tinyPlayer+"));
        } finally {
            tinyPlayerApp.authorized = true;
        }
    }

    @Test
    public void fadersPresetsAndResetReachTheServiceAndPersist() throws Exception {
        LinearLayout faders = player.findViewById(R.id.fadercontainer);
        // The labels are derived from the effect: -15 dB as the lowest level, 60 Hz for the first
        // band, 3 kHz for the fourth.
        assertEquals("-15\ndB", ((TextView) player.findViewById(R.id.bandmin)).getText().toString());
        assertEquals("60Hz", ((TextView) faders.getChildAt(0).findViewById(R.id.bandfrequency)).getText().toString());
        assertEquals("3kHz", ((TextView) faders.getChildAt(3).findViewById(R.id.bandfrequency)).getText().toString());

        SubMenu presets = shadowOf(player).getOptionsMenu().findItem(R.id.Preset).getSubMenu();
        assertEquals("Rock", presets.getItem(1).getTitle().toString());
        // The test API offers no direct click on a submenu item, so performItemAction is called
        // reflectively; item 1 is Rock.
        presets.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(presets, presets.getItem(1), 0);
        host.idleFor(1500);
        // Faders show millibels divided by 100: Rock's 500 on band 0 shows as 5.0.
        assertEquals(Arrays.asList("5.0", "3.0", "-1.0", "3.0", "5.0"), faderValues(faders));

        View fader = faders.getChildAt(2).findViewById(R.id.fader);
        long now = SystemClock.uptimeMillis();
        // A touch at y = 0, the top of the fader, sets the highest level: 1500 mB, shown as 15.0.
        fader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 0, 0));
        fader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 0, 0));
        host.pump();
        assertEquals("15.0", faderValues(faders).get(2));

        shadowOf(player).clickMenuItem(R.id.EQToggle);
        host.pump();
        // Starting playback after enabling makes the service apply the page's levels: band 2 holds
        // the touched 1500, band 0 keeps Rock's 500.
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class)
                .putExtra("list", tracks).putExtra("tracknr", 0));
        host.idleFor(100);
        assertEquals(1500, host.service(tinyService.class).equalizer.getBandLevel((short) 2));
        assertEquals(500, host.service(tinyService.class).equalizer.getBandLevel((short) 0));
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, player, tinyService.class));
        host.pump();
        // Exit stores each band as eq_bandN in millibels; band 4 holds Rock's 500.
        SharedPreferences prefs = player.getSharedPreferences(tinyPlayerApp.servicePrefsName, Context.MODE_PRIVATE);
        assertEquals(5, prefs.getInt("eq_numbands", 0));
        assertEquals(1500, prefs.getInt("eq_band2", 0));
        assertEquals(500, prefs.getInt("eq_band4", 0));

        // Reset sets every fader to zero; the idle gives the page time to redraw them.
        shadowOf(player).clickMenuItem(R.id.ResetButton);
        host.idleFor(1500);
        assertEquals(Arrays.asList("0.0", "0.0", "0.0", "0.0", "0.0"), faderValues(faders));
    }

    private static List<String> faderValues(LinearLayout faders) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < faders.getChildCount(); i++) {
            values.add(((TextView) faders.getChildAt(i).findViewById(R.id.bandvalue)).getText().toString());
        }
        return values;
    }

    /**
     * Requires the service to be playing as well as the effect's flag to match, so an effect on a
     * stopped player fails.
     */
    private void assertEqualizerOnPlayer(boolean enabled) {
        tinyService service = host.service(tinyService.class);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(enabled, service.equalizer.getEnabled());
    }
}
