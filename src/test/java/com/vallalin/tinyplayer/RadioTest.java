/*
 * Drives the radio pages and the playback service's stream handling against a RadioServer on
 * loopback. A fresh server, AppHost and app start before each test, and the server is closed after
 * it. Tests reach the hub through More and then Radio. They open stations from presets, saved rows
 * or the Open URL dialog, then poll with host.await until the service's MediaPlayer plays or until
 * a failure message naming the URL is logged. Saved stations are written straight into
 * StreamContentProvider, the store the dialog's Save box fills, and favorites are read back from
 * FavoriteContentProvider.
 */
package com.vallalin.tinyplayer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.contentprovider.FavoriteContentProvider;
import com.vallalin.tinyplayer.contentprovider.StreamContentProvider;
import com.vallalin.tinyplayer.dialogs.DontShowDialog;
import com.vallalin.tinyplayer.dialogs.tinyProgressDialog;
import com.vallalin.tinyplayer.media.StationPresets;
import com.vallalin.tinyplayer.pages.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Internet radio (J30-J33), streams served by a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The action the radio pages send to tinyService to open a stream; tests compare against it
     * and send it themselves.
     */
    private static final String OPEN_STREAM = "com.vallalin.tinyplayer.tinyService.ACTION_OPEN_STREAM_AND_PLAY";
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private AppHost host;
    private tinyPlayer player;

    @Before
    public void start() throws Exception {
        // A new server for each test, so bodies and hit counts never carry over between tests.
        radio = new RadioServer();
        host = new AppHost();
        AppHost.playStreams();
        player = host.launch();
    }

    @After
    public void stop() {
        // Closing the server frees its port and thread even when the test failed.
        radio.close();
    }

    @Test
    public void presetStationGoesToTheServiceAndAListedPlsPlaysOneOfItsEntries() throws Exception {
        openHub();
        // The first opening of the hub shows a DontShowDialog notice; once its neutral button is
        // used, reopening the hub shows no new dialog, as the count check below shows.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof DontShowDialog && notice.isShowing());
        ((android.support.v7.app.AlertDialog) notice).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        click(R.id.fm181_btn);
        assertEquals("181.fm", currentPage().getTitle());
        ListView list = player.findViewById(R.id.streamlist);
        // One row for each preset station.
        assertEquals(StationPresets.get181FmStations().length, list.getCount());
        View row = list.getChildAt(1);
        // Preset rows can't be deleted; saved rows have the delete action enabled.
        assertFalse(row.findViewById(R.id.pli_delete).isEnabled());
        list.performItemClick(row, 1, 1);
        // The preset's radio host can't be reached here: the request is taken, not delivered.
        Intent preset = shadowOf(app).getNextStartedService();
        assertEquals(OPEN_STREAM, preset.getAction());
        assertEquals("Soul", preset.getStringExtra("streamname"));
        assertEquals(((TextView) row.findViewById(R.id.url)).getText().toString(), preset.getStringExtra("streamurl"));

        // A station whose URL is a .pls list: one of the list's entries plays.
        List<String> entries = Arrays.asList(radio.put("/one.wav", AudioFiles.wav(3000)), radio.put("/two.wav", AudioFiles.wav(3000)));
        saveStation("Local list", radio.put("/listen.pls", RadioServer.pls(entries.get(0), "mms://radio.example/live", entries.get(1))));
        player.closePage(Page.PageType.STREAMHUB);
        int notices = ShadowDialog.getShownDialogs().size();
        click(R.id.streamhub_btn);
        // An unchanged dialog count shows the notice stays away after the neutral button.
        assertEquals(notices, ShadowDialog.getShownDialogs().size());
        click(R.id.yourstations_btn);
        final ListView saved = player.findViewById(R.id.streamlist);
        // The saved list fills from the provider in the background, so it is polled every 100 ms
        // for up to 10 s.
        host.await(() -> saved.getCount() == 1, 100, 10000);
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        final tinyService service = playing();
        // streamUrl holds the chosen entry, not the .pls URL, while the station keeps its saved
        // name.
        assertTrue(entries.contains(service.streamUrl));
        assertEquals("Local list", service.streamName);
    }

    @Test
    public void openUrlPlaysTheStreamAndSavesItToYourStations() throws Exception {
        String url = radio.put("/jazz.wav", AudioFiles.wav(3000));
        openHub();
        click(R.id.yourstations_btn);
        final ListView list = player.findViewById(R.id.streamlist);
        // Your stations starts empty, and the empty view appears once it has loaded.
        host.await(() -> player.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 100, 10000);
        assertEquals(0, list.getCount());

        player.openPage(Page.PageType.STREAMHUB, null, true);
        click(R.id.openurl_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://", text(dialog, R.id.urlinput));
        ((EditText) dialog.findViewById(R.id.nameinput)).setText("Jazz");
        ((EditText) dialog.findViewById(R.id.urlinput)).setText(url);
        ((CheckBox) dialog.findViewById(R.id.savecheckbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tinyService service = playing();
        assertEquals(url, service.streamUrl);
        assertEquals("Jazz", service.streamName);

        // The Save box adds the station, which appears as a row once the list reloads.
        host.await(() -> list.getCount() == 1, 100, 10000);
        assertEquals("Jazz", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(url, ((TextView) list.getChildAt(0).findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void urlDialogReopensOnABareSchemeReportsAnEmptyClipboardAndNamesAnUnnamedStream() throws Exception {
        String url = radio.put("/news.wav", AudioFiles.wav(3000));
        openHub();
        click(R.id.openurl_btn);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first.findViewById(R.id.nameinput)).setText("News");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(app).peekNextStartedService());
        // The new dialog appears only after the looper runs.
        host.idleFor(100);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertEquals("News", text(again, R.id.nameinput));
        assertEquals("http://", text(again, R.id.urlinput));

        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idleFor(100);
        assertTrue(player.notifications.messageLog.contains("No text in clipboard"));
        ((ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", url));
        // The latest dialog is looked up again rather than reusing "again", so the paste reaches
        // whichever dialog is showing now.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idleFor(100);
        AlertDialog pasted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, text(pasted, R.id.urlinput));
        ((EditText) pasted.findViewById(R.id.nameinput)).setText("");
        pasted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("my stream", playing().streamName);
    }

    /**
     * Two saved stations: the second is played, favorited and shared, then the first is deleted,
     * and the list must survive the activity being stopped and restarted.
     */
    @Test
    public void savedStationsPlayGetFavoritedSharedAndDeleted() throws Exception {
        String jazz = radio.put("/jazz.wav", AudioFiles.wav(3000));
        String news = radio.put("/news.wav", AudioFiles.wav(3000));
        saveStation("Jazz", jazz);
        saveStation("News", news);
        openHub();
        click(R.id.yourstations_btn);
        final ListView list = player.findViewById(R.id.streamlist);
        host.await(() -> list.getCount() == 2, 100, 10000);
        assertTrue(list.getChildAt(0).findViewById(R.id.pli_delete).isEnabled());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(news, playing().streamUrl);

        // The favorite action asks for confirmation; the stored favorite holds the name, the type
        // "STREAM" and the URL.
        Views.tapAction(host, list, 1, R.id.pli_favorite);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idleFor(100);
        try (Cursor favorites = app.getContentResolver().query(FavoriteContentProvider.contentUri, new String[]{"name", "type", "data"}, null, null, null)) {
            assertTrue(favorites.moveToFirst());
            assertEquals(Arrays.asList("News", "STREAM", news), Arrays.asList(favorites.getString(0), favorites.getString(1), favorites.getString(2)));
        }

        Views.tapAction(host, list, 1, R.id.pli_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("News [" + news + "]", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Deleting row 0 (Jazz) leaves News as the only row and the only provider entry.
        Views.tapAction(host, list, 0, R.id.pli_delete);
        host.await(() -> list.getCount() == 1, 100, 10000);
        assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        try (Cursor rows = app.getContentResolver().query(StreamContentProvider.contentUri, new String[]{"name"}, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        // Leaving the app and coming back: the list is still shown.
        host.controller.pause().stop().restart().start().resume();
        host.idleFor(500);
        assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void streamShowsConnectingAndBufferingThenItsBufferAndReopensOnRepeat() throws Exception {
        String url = radio.put("/live.wav", AudioFiles.wav(2000));
        // Delivered to the running service without running the looper, so that the dialog it starts is up
        // before the URL's resolution comes back.
        host.service(tinyService.class).onStartCommand(new Intent(OPEN_STREAM, null, player, tinyService.class).putExtra("streamurl", url), 0, 1);
        // peek leaves the intent queued, so progressDialog() below still takes it as the next
        // started activity.
        Intent connecting = shadowOf(app).peekNextStartedActivity();
        assertEquals("Connecting...", connecting.getStringExtra("title"));
        assertEquals(url, connecting.getStringExtra("message"));
        // The dialog intent is built into a real activity, so its title changes show up on the
        // latest dialog.
        final ActivityController<tinyProgressDialog> dialog = progressDialog();
        host.await(() -> "Buffering...".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())), 100, 10000);
        tinyService service = playing();
        assertTrue(dialog.get().isFinishing());
        host.idleFor(100);
        // TextView03 reads "100%" once the whole short clip has been fetched.
        assertEquals("100%", ((TextView) player.findViewById(R.id.TextView03)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.StreamBar).getVisibility());

        player.findViewById(R.id.ImageView02).performClick();
        host.pump();
        // The hit count before the clip runs out, compared with the count after the reopen.
        int fetched = radio.hits("/live.wav");
        host.idleFor(2000);
        // Reopening shows a new progress-dialog activity.
        assertEquals(tinyProgressDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        playing();
        assertTrue(radio.hits("/live.wav") > fetched);
        assertEquals(url, service.streamUrl);
    }

    /**
     * The server is closed before use, so nothing listens on its port and connecting fails. The
     * failure message is service_confailed, a space and the URL, the dialog finishes, and the
     * service is neither prepared nor playing.
     */
    @Test
    public void connectErrorClosesTheDialogAndShowsTheFailureWithTheUrl() throws Exception {
        RadioServer gone = new RadioServer();
        String url = gone.url("/live.wav");
        gone.close();
        openStream(url);
        ActivityController<tinyProgressDialog> dialog = progressDialog();
        final tinyService service = host.service(tinyService.class);
        host.await(() -> player.notifications.messageLog.contains(player.getString(R.string.service_confailed) + " " + url), 100, 10000);
        assertTrue(dialog.get().isFinishing());
        assertFalse(service.prepared || service.mediaPlayer != null && service.mediaPlayer.isPlaying());
    }

    @Test
    public void urlWithoutSchemeFailsLikeAStreamAndNoOpenKeepsTheWifiLock() throws Exception {
        String jazz = radio.put("/jazz.wav", AudioFiles.wav(3000));
        openHub();
        for (String url : new String[]{jazz, jazz, "radio.example/live"}) {
            click(R.id.openurl_btn);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.urlinput)).setText(url);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idleFor(1000);
        }
        host.await(() -> player.notifications.messageLog.contains(player.getString(R.string.service_confailed) + " radio.example/live"), 100, 10000);
        assertFalse(((android.net.wifi.WifiManager.WifiLock) org.robolectric.util.ReflectionHelpers.getField(host.service(tinyService.class), "wifiLock")).isHeld());
    }

    @Test
    public void listWithoutEntriesFallsBackToItsOwnUrl() throws Exception {
        String list = radio.put("/empty.pls", "[playlist]\nNumberOfEntries=0\n".getBytes());
        openStream(list);
        final tinyService service = host.service(tinyService.class);
        host.await(() -> player.notifications.messageLog.contains(player.getString(R.string.service_confailed) + " " + list), 100, 10000);
        assertEquals(list, service.streamUrl);
    }

    @Test
    public void listWhoseConnectionBreaksFallsBackToItsOwnUrl() throws Exception {
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            // a host that sends the start of the list, then drops the connection
            new Thread(() -> {
                // Loops until the try-with-resources closes the server socket; accept then throws
                // and the thread returns.
                while (true) {
                    try (java.net.Socket socket = server.accept()) {
                        socket.getInputStream().read(new byte[8192]);
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 400\r\n\r\n[playlist]\nFile1=http".getBytes());
                        // Lingering on with a 0 timeout makes the close reset the connection
                        // instead of ending it normally.
                        socket.setSoLinger(true, 0);
                    } catch (java.io.IOException e) {
                        return;
                    }
                }
            }).start();
            // Built by hand because this host isn't a RadioServer.
            String list = "http://127.0.0.1:" + server.getLocalPort() + "/broken.pls";
            openHub();
            click(R.id.openurl_btn);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.urlinput)).setText(list);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.await(() -> player.notifications.messageLog.contains(player.getString(R.string.service_confailed) + " " + list), 100, 10000);
            assertEquals(list, host.service(tinyService.class).streamUrl);
        }
    }

    /** More › Radio. */
    private void openHub() {
        click(R.id.more_btn);
        click(R.id.streamhub_btn);
        // Checks the hub really is the page the pager shows.
        assertEquals(Page.PageType.STREAMHUB, currentPage().getType());
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Each click is followed by 1000 ms of idle so what it posted, such as page changes and
        // list loads, has run.
        host.idleFor(1000);
    }

    private Page currentPage() {
        // The page the pager currently shows.
        return player.pageAdapter.getPageAt(player.pager.getCurrentItem());
    }

    /** A saved station, as the "Open URL" dialog's Save box stores it. */
    private void saveStation(String name, String url) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        // Inserted through the content resolver, so the app reads it like any station saved from
        // the dialog.
        app.getContentResolver().insert(StreamContentProvider.contentUri, values);
    }

    /** A stream opened the way the app's stream pages open one. */
    private void openStream(String url) {
        // The stream is named "Live", as a page would name it.
        player.startService(new Intent(OPEN_STREAM, null, player, tinyService.class).putExtra("streamurl", url).putExtra("streamname", "Live"));
        host.pump();
    }

    /** The dialog activity that the service started, shown by the host. */
    private ActivityController<tinyProgressDialog> progressDialog() {
        // Takes the next started activity, which must be the progress dialog, and runs it through
        // setup up to resumed and visible.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(tinyProgressDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tinyProgressDialog.class, intent).setup();
    }

    private tinyService playing() throws Exception {
        // Polls every 100 ms for up to 10 s until the service exists and its player is playing,
        // then returns the service.
        host.await(() -> host.service(tinyService.class) != null && host.service(tinyService.class).mediaPlayer != null
                && host.service(tinyService.class).mediaPlayer.isPlaying(), 100, 10000);
        return host.service(tinyService.class);
    }

    private static String text(Dialog dialog, int id) {
        // The text of a TextView inside the dialog, such as its name or URL field.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
