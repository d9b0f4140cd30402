/*
 * Checks that playback events reach the scrobbler app as broadcasts and that the Scrobbling
 * settings rows open the right screens. launch() writes three short WAV files. It registers
 * artist, album, title and a 2000 ms duration for the first two in the shadow media retriever,
 * leaves the third untagged, and then starts the player through AppHost. Each test drives
 * tinyService with explicit intents through play() and toggle(), each followed by 100 ms of idle
 * time. It reads back what was sent through scrobbles() and scrobbled(), which filter the
 * application's recorded broadcasts. scrobblingSettings() walks the drawer into the settings
 * screen and returns its preference list, which is used both to switch scrobbling on and to tap
 * its links.
 */
package com.vallalin.tinyplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Last.fm scrobbling through the scrobbler app's broadcasts, and its settings' links (J29). */
@RunWith(RobolectricTestRunner.class)
public class ScrobbleTest {
    /**
     * Package that the broadcasts must target and whose store page and settings activity the link
     * rows open.
     */
    private static final String SCROBBLER = "com.adam.aslfms";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private tinyPlayer player;
    private ArrayList<String> tracks;

    @Before
    public void launch() throws Exception {
        File music = new File(app.getFilesDir(), "music");
        tracks = PlayerTestBase.paths(AudioFiles.wav(music, "a.wav", 2000), AudioFiles.wav(music, "b.wav", 2000),
                AudioFiles.wav(music, "untagged.wav", 2000));
        // the tags the host's media retriever reads from the first two files
        for (int i = 0; i < 2; i++) {
            ShadowMediaMetadataRetriever.addMetadata(tracks.get(i), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(tracks.get(i), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(tracks.get(i), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song " + i);
            // The duration is given in milliseconds here; the broadcast later carries it as 2, in
            // seconds.
            ShadowMediaMetadataRetriever.addMetadata(tracks.get(i), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        }
        host = new AppHost();
        player = host.launch();
    }

    @Test
    public void playPauseResumeAndCompletionOfEachTrackAreScrobbled() {
        // Row 0 of the Scrobbling list switches scrobbling on; without this click the setting
        // stays off, which the second test relies on.
        scrobblingSettings().performItemClick(null, 0, 0);
        host.pump();
        play(tracks.subList(0, 2));
        toggle();
        toggle();
        // Two 2000 ms tracks need 4000 ms to finish; 4500 leaves room for both completions to be
        // broadcast.
        host.idleFor(4500);

        // One entry per event in order: start, pause, resume and completion of the first track,
        // then start and completion of the second, each as its state number and title.
        assertEquals(Arrays.asList("0 Song 0", "2 Song 0", "1 Song 0", "3 Song 0", "0 Song 1", "3 Song 1"), scrobbled());
        Intent start = scrobbles().get(0);
        assertEquals(SCROBBLER, start.getPackage());
        assertEquals("Artist 0", start.getStringExtra("artist"));
        assertEquals("Album", start.getStringExtra("album"));
        // The retriever's "2000" arrives as 2, so this extra holds whole seconds.
        assertEquals(2, start.getIntExtra("duration", 0));
        assertEquals(app.getPackageName(), start.getStringExtra("app-package"));
    }

    @Test
    public void nothingIsScrobbledWithTheSettingOffOrForATrackWithoutArtist() {
        // Scrobbling is still off here, so this play and pause send nothing.
        play(tracks.subList(0, 1));
        toggle();
        // Turns scrobbling on the way the settings screen forwards a change to the service,
        // without opening the screen.
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_ON_PREFERENCE_CHANGED", null, player, tinyService.class)
                .putExtra("key", "bool_scrobble").putExtra("value", true));
        // The untagged file has no artist, so even with scrobbling on nothing is sent.
        play(tracks.subList(2, 3));
        toggle();
        assertEquals(new ArrayList<String>(), scrobbled());
    }

    @Test
    public void aRadioStreamAfterATrackIsNotScrobbledAsThatTrack() throws Exception {
        try (RadioServer radio = new RadioServer()) {
            AppHost.playStreams();
            player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_ON_PREFERENCE_CHANGED", null, player, tinyService.class)
                    .putExtra("key", "bool_scrobble").putExtra("value", true));
            // With scrobbling on, track 0 starts and sends its one start broadcast before the
            // stream replaces it.
            play(tracks.subList(0, 1));
            String live = radio.put("/live.wav", AudioFiles.wav(5000));
            player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_OPEN_STREAM_AND_PLAY", null, player, tinyService.class)
                    .putExtra("streamurl", live));
            // Waits until the service plays the stream URL, as checked by RadioServer.plays,
            // before toggling.
            host.await(() -> RadioServer.plays(host.service(tinyService.class), live), 100, 10000);
            toggle();
            toggle();
            // Pausing and resuming the stream adds nothing, and the replaced track gets no further
            // event.
            assertEquals(Arrays.asList("0 Song 0"), scrobbled());
        }
    }

    @Test
    public void settingsLinksOpenTheStoreAndTheScrobblersSettingsOrSayItIsMissing() {
        // With activity checking on, starting an intent that nothing resolves throws; that is what
        // sends the missing-scrobbler row to its toast.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCROBBLER));
        installed(store, new ComponentName("store.example", "store.example.Details"));
        ListView settings = scrobblingSettings();

        // Row 1 opens the scrobbler's store page; only the data URI is compared.
        settings.performItemClick(null, 1, 1);
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());

        // Row 2 is tapped before the scrobbler's settings activity is registered, so nothing
        // resolves and a toast reports it missing.
        settings.performItemClick(null, 2, 2);
        assertEquals(player.getString(R.string.asls_notfound), ShadowToast.getTextOfLatestToast());

        ComponentName scrobblerSettings = new ComponentName(SCROBBLER, SCROBBLER + ".SettingsActivity");
        // Registering the settings activity lets the same row start it.
        installed(new Intent(Intent.ACTION_MAIN).setComponent(scrobblerSettings), scrobblerSettings);
        settings.performItemClick(null, 2, 2);
        assertEquals(scrobblerSettings, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** An app on the host whose activity handles the intent. */
    private void installed(Intent intent, ComponentName activity) {
        // Registers the activity with the shadow package manager and maps the intent to it, so
        // resolving the intent finds that activity.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Drawer › Settings › Scrobbling: the list of its preferences. */
    private ListView scrobblingSettings() {
        // Drawer row 6 opens the settings activity; the started intent is then built into a real
        // tinyPreferences.
        ListView drawer = player.findViewById(R.id.list_navbarmenu);
        drawer.performItemClick(null, 6, 6);
        host.pump();
        Intent open = shadowOf(app).getNextStartedActivity();
        tinyPreferences preferences = Robolectric.buildActivity(tinyPreferences.class, open).setup().get();
        ListView headers = preferences.findViewById(android.R.id.list);
        // Header 5 is the Scrobbling section; after the click its fragment holds the list returned
        // below.
        headers.performItemClick(null, 5, 5);
        host.pump();
        // Drains every queued started activity, so a test's later getNextStartedActivity sees only
        // what its own clicks start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // first opening: the defaults written restart the app (not this job's part)
        }
        // Takes the first fragment as the Scrobbling section.
        return preferences.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
    }

    private void play(List<String> list) {
        // Replaces the queue with the given paths and starts at index 0; the sublist is copied
        // into an ArrayList for the extra.
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class)
                .putExtra("list", new ArrayList<>(list)).putExtra("tracknr", 0));
        host.idleFor(100);
    }

    private void toggle() {
        // The same action both pauses and resumes, as the paired calls in the tests show.
        player.startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, player, tinyService.class));
        host.idleFor(100);
    }

    private List<Intent> scrobbles() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the scrobbler's play-state action counts; other broadcasts the app sends are
            // skipped.
            if ("com.adam.aslfms.notify.playstatechanged".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** "state track" of each broadcast sent. */
    private List<String> scrobbled() {
        List<String> states = new ArrayList<>();
        for (Intent intent : scrobbles()) {
            // A missing state extra shows as -1, so an absent field stays visible in the
            // comparison.
            states.add(intent.getIntExtra("state", -1) + " " + intent.getStringExtra("track"));
        }
        return states;
    }
}
