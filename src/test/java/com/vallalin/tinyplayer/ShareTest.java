package com.vallalin.tinyplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;

import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: sharing a file and what is playing. ("No app found" can't be reached on a device with this app: its own
 * SEND filter takes any share of type star/star.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {
    File music, song;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        song = AudioFiles.wav(music, "song.wav", 60000);
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE)
                .edit().putString("lastpath", music.getPath()).commit();
        player = host.launch();
    }

    @Test
    public void shareFileAndNowPlaying() throws Exception {
        // Another app on the device takes shares.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

        ListView files = openFiles();
        action(files, "song.wav", R.id.pli_share);
        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(song), send.getParcelableExtra(Intent.EXTRA_STREAM));

        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        player.playFile(song);
        play(1000);
        showPage(PageType.MAIN);
        player.findViewById(R.id.nowplayingview_btn).performClick();
        host.idleFor(2000);
        shadowOf(player).clickMenuItem(R.id.ShareButton);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to Blue from the album First by The Band with tinyPlayer for Android",
                text.getStringExtra(Intent.EXTRA_TEXT));
    }

    ListView openFiles() {
        player.findViewById(R.id.fileview_btn).performClick();
        host.idleFor(1000);
        return list(PageType.FILES, R.id.filelist);
    }
}
