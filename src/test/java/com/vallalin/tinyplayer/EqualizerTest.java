package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.vallalin.tinyplayer.pages.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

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
    private ArrayList<String> tracks;

    @Before
    public void openEqualizerPage() throws Exception {
        tracks = TrackFiles.write(2000, "a.wav", "b.wav");
        host = new AppHost();
        player = host.launch();
        for (int button : new int[]{R.id.more_btn, R.id.audiofx_btn, R.id.equalizer_btn}) {
            player.findViewById(button).performClick();
            host.idleFor(1000);
        }
        assertEquals(Page.PageType.EQUALIZER, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
    }

    @Test
    public void switchedOnItAppliesToEveryTrackAndStaysOnAfterTheServiceRestarts() {
        assertEquals(5, ((LinearLayout) player.findViewById(R.id.fadercontainer)).getChildCount());
        MenuItem presets = shadowOf(player).getOptionsMenu().findItem(R.id.Preset);
        assertEquals(1, presets.getSubMenu().size());
        assertEquals("none", presets.getSubMenu().getItem(0).getTitle().toString());
        assertFalse(presets.getSubMenu().getItem(0).isEnabled());

        shadowOf(player).clickMenuItem(R.id.EQToggle);
        host.pump();
        assertTrue(player.equalizerEnabled);
        assertEquals(player.getString(R.string.menu_eq_on), shadowOf(player).getOptionsMenu().findItem(R.id.EQToggle).getTitle().toString());

        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class)
                .putExtra("list", tracks).putExtra("tracknr", 0));
        host.idleFor(100);
        assertEqualizerOnPlayer(true);
        Object first = host.service(tinyService.class).equalizer;
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, player, tinyService.class));
        host.idleFor(100);
        assertEquals(tracks.get(1), host.service(tinyService.class).currentFile.getPath());
        assertNotSame(first, host.service(tinyService.class).equalizer);
        assertEqualizerOnPlayer(true);

        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, player, tinyService.class));
        host.pump();
        assertTrue(player.getSharedPreferences(tinyPlayerApp.servicePrefsName, Context.MODE_PRIVATE).getBoolean("eqenabled", false));
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, player, tinyService.class));
        host.idleFor(100);
        assertEqualizerOnPlayer(true);

        shadowOf(player).clickMenuItem(R.id.EQToggle);
        host.pump();
        assertFalse(player.equalizerEnabled);
        assertEqualizerOnPlayer(false);
    }

    @Test
    public void withoutThePlusAuthorizationTheToggleIsRefused() {
        tinyPlayerApp.authorized = false;
        try {
            shadowOf(player).clickMenuItem(R.id.EQToggle);
            assertNull(shadowOf(player.getApplication()).peekNextStartedService());
            host.pump();
            assertFalse(player.equalizerEnabled);
            assertTrue(player.notifications.messageLog.contains("Sorry but this requires tinyPlayer+"));
        } finally {
            tinyPlayerApp.authorized = true;
        }
    }

    private void assertEqualizerOnPlayer(boolean enabled) {
        tinyService service = host.service(tinyService.class);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(enabled, service.equalizer.getEnabled());
    }
}
