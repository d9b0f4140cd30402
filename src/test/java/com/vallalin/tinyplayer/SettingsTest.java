/*
 * Drives the settings activity as the drawer opens it and checks where each change lands: the main
 * preferences file, the service preferences file, the job scheduler, the player's views and the
 * export file. openSettings() launches the player, taps drawer row 6, and builds tinyPreferences
 * from the intent the player started for a result. It keeps that request so that finishWith() can
 * hand the settings' result code back to the player, which means openSettings() must run before
 * finishWith(). openSection() returns the resumed PreferenceFragment for a header index, going
 * Back to the header list first, and click() taps a preference's row by its key. Values with a
 * server_ prefix in the main file also appear in the service file under the bare key, with their
 * own type, as the first and export tests assert.
 */
package com.vallalin.tinyplayer;

import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.contentprovider.FeedContentProvider;
import com.vallalin.tinyplayer.pages.Page.PageType;
import com.vallalin.tinyplayer.sync.PodcastSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J45 preferences, J46 appearance, J47 export and import: the settings as the drawer opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings, or reassigned when a test reopens settings; finishWith and later
     * activity builds reuse its intent.
     */
    private ShadowActivity.IntentForResult settingsRequest;

    /**
     * Main preferences file, where the preference screens write their values, including the
     * server_ keys.
     */
    private SharedPreferences main() {
        return context.getSharedPreferences(tinyPlayerApp.mainPrefsName, 0);
    }

    /**
     * Service preferences file, which holds the server_ settings under bare keys as typed values.
     */
    private SharedPreferences service() {
        return context.getSharedPreferences(tinyPlayerApp.servicePrefsName, 0);
    }

    /** Launches the app and opens Settings from the drawer, as a user does. */
    private tinyPreferences openSettings() {
        player = host.launch();
        // Drawer row 6 opens Settings; the player starts it for a result, which is kept in
        // settingsRequest.
        shadowOf((ListView) player.findViewById(R.id.list_navbarmenu)).performItemClick(6);
        host.idleFor(1000);
        settingsRequest = shadowOf(player).getNextStartedActivityForResult();
        tinyPreferences settings = Robolectric.buildActivity(tinyPreferences.class, settingsRequest.intent).setup().get();
        host.idleFor(500);
        return settings;
    }

    /** Taps a header of the settings list (after Back to the list if a section is shown); the section replaces the list. */
    private PreferenceFragment openSection(tinyPreferences settings, int header) {
        // A shown section sits in the fragment manager, so Back returns to the header list before
        // the next header can be tapped.
        if (!settings.getFragmentManager().getFragments().isEmpty()) {
            settings.onBackPressed();
            host.idleFor(500);
        }
        shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(header);
        host.idleFor(500);
        // Only a resumed PreferenceFragment is returned; one still listed but not resumed is
        // passed over.
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment && fragment.isResumed()) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no preference fragment");
    }

    /** Taps the row of the given preference in the section's list. */
    private void click(PreferenceFragment section, String key) {
        ListView list = (ListView) section.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not Preferences, or whose key does not match, are skipped; if no row
            // matches, the test fails.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                host.idleFor(500);
                return;
            }
        }
        fail("no row " + key);
    }

    /** Ends the settings with the given menu item and hands its result to the player, as Android does. */
    private void finishWith(tinyPreferences settings, int menuItem) {
        shadowOf(settings).clickMenuItem(menuItem);
        // Asserts that the menu item ended the settings, then passes its result code with no data
        // intent.
        assertTrue(settings.isFinishing());
        host.returnResult(settingsRequest.intent, shadowOf(settings).getResultCode(), null);
        host.idleFor(1000);
    }

    @Test
    public void firstStartInitialisesTheDefaultsAndServiceSettingsArriveTyped() {
        tinyPreferences settings = openSettings();
        // The first opening writes the defaults and reports it with this toast.
        assertEquals("Settings initialized.", ShadowToast.getTextOfLatestToast());
        assertTrue(main().getBoolean("initDone", false));
        // The main file stores the list value as the string "-1"; the service file gets it as the
        // int -1.
        assertEquals("-1", main().getString("server_int_noticlicked_action", null));
        assertEquals(-1, service().getInt("noticlicked_action", 0));
        assertTrue(service().getBoolean("pauseoncall", false));
        assertFalse(player.isFinishing()); // writing the defaults does not restart the player

        PreferenceFragment calls = openSection(settings, 1); // Player
        // Tapping the checkbox flips it from its true default to false in both files.
        click(calls, "server_bool_pauseoncall");
        assertFalse(main().getBoolean("server_bool_pauseoncall", true));
        assertFalse(service().getBoolean("pauseoncall", true));

        PreferenceFragment notification = openSection(settings, 4);
        click(notification, "server_int_noticlicked_action");
        // Item 2 stores the value "1", which the service file receives as the int 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "Open the popout window"
        host.idleFor(500);
        assertEquals("1", main().getString("server_int_noticlicked_action", null));
        assertEquals(1, service().getInt("noticlicked_action", 0));
    }

    @Test
    public void changedSettingsReachTheirReaders() {
        tinyPreferences settings = openSettings();
        PreferenceFragment podcasts = openSection(settings, 2);
        // Enabling sync schedules one periodic job.
        click(podcasts, "podcast_sync_enable");
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo sync = jobs.getAllPendingJobs().get(0);
        // Six hours: 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(6 * 3600000L, sync.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, sync.getNetworkType());
        // Tapping wifionly reschedules the job; the one read at index 0 now asks for NOT_ROAMING.
        click(podcasts, "podcast_sync_wifionly");
        assertEquals(JobInfo.NETWORK_TYPE_NOT_ROAMING, jobs.getAllPendingJobs().get(0).getNetworkType());

        PreferenceFragment lists = openSection(settings, 3);
        // One tap writes "<name>_fastscroll" as false for every name in R.array.listviews.
        click(lists, "all_fastscroll");
        for (String list : context.getResources().getStringArray(R.array.listviews)) {
            assertFalse(list, main().getBoolean(list + "_fastscroll", true));
        }
        // Marks a dialog as seen, so the reset below can be checked to remove the key.
        main().edit().putBoolean("dialog_radioads", true).commit();
        click(openSection(settings, 7), "toggle_reset_dialogs");
        assertFalse(main().contains("dialog_radioads"));
        // The reset confirms with the reset_dialogs string as a toast.
        assertEquals(context.getString(R.string.reset_dialogs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numbersAndColoursTypedInSettingsTakeEffect() throws Exception {
        File music = tmp.newFolder("music");
        AudioFiles.wav(music, "a.wav", 60000);
        main().edit().putString("lastpath", music.getPath()).commit(); // the Files page opens at the last folder
        tinyPreferences settings = openSettings();
        PreferenceFragment lists = openSection(settings, 3);
        click(lists, "all_textsize");
        // Dialogs.input types into the open dialog and confirms; 21 is then written as
        // "<name>_textsize" for every list.
        Dialogs.input(host, "21");
        click(lists, "all_textcolor");
        Dialogs.input(host, "#FFAA0000");
        for (String list : context.getResources().getStringArray(R.array.listviews)) {
            assertEquals(list, 21, main().getInt(list + "_textsize", 0));
        }
        PreferenceFragment controls = openSection(settings, 1);
        click(controls, "server_int_rewtime");
        // Rewind 5 and fast-forward 20, in seconds, as the positions checked at the end show.
        Dialogs.input(host, "5");
        click(controls, "server_int_fftime");
        Dialogs.input(host, "20");
        PreferenceFragment appearance = openSection(settings, 6);
        click(appearance, "backgroundcolor");
        Dialogs.input(host, "#FF123456");
        click(appearance, "actionbar_color");
        Dialogs.input(host, "#FF654321");
        click(appearance, "actionbar_color");
        Dialogs.input(host, "no colour"); // refused: the colour stays
        // The background and bar colours apply to the running player while settings are still
        // open.
        assertEquals(0xff123456, ((ColorDrawable) player.getWindow().getDecorView().getBackground()).getColor());
        View bar = player.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The bar's drawable is read from its mBackground field through reflection.
        assertEquals(0xff654321, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        // Back from the settings hands the result to the player before the Files page is opened.
        finishWith(settings, android.R.id.home);

        player.findViewById(R.id.fileview_btn).performClick();
        host.idleFor(1000);
        ListView files = list(PageType.FILES, R.id.filelist);
        TextView title = (TextView) row(files, "a.wav").findViewById(R.id.title);
        // getTextSize returns pixels, so 21 sp is scaled by scaledDensity for the comparison.
        assertEquals(21 * context.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
        assertEquals(0xffaa0000, title.getCurrentTextColor());

        View row = row(files, "a.wav");
        // Tapping the row plays a.wav; after 30 s of playback the seek checks below run.
        files.performItemClick(row, files.getPositionForView(row), 0);
        host.idleFor(1000);
        host.passTime(30000);
        player.findViewById(R.id.Button06).performClick(); // FF
        host.pump();
        // 30000 ms plus 20 s forward gives 50000 ms, within 500 ms.
        assertEquals(50000, host.service(tinyService.class).mediaPlayer.getCurrentPosition(), 500);
        player.findViewById(R.id.Button04).performClick(); // REW
        host.pump();
        // 50000 ms minus 5 s back gives 45000 ms.
        assertEquals(45000, host.service(tinyService.class).mediaPlayer.getCurrentPosition(), 500);
    }

    @Test
    public void theSystemsDataUsageScreenOpensThePodcastSection() {
        host.launch();
        // Built straight from the system's data-usage action, without going through the drawer.
        tinyPreferences podcasts = Robolectric.buildActivity(tinyPreferences.class,
                new Intent(Intent.ACTION_MANAGE_NETWORK_USAGE).setClass(context, tinyPreferences.class)).setup().get();
        host.idleFor(500);
        // The only fragment is the podcast section: its sync key is there, and the Player
        // section's key is not.
        PreferenceFragment section = (PreferenceFragment) podcasts.getFragmentManager().getFragments().get(0);
        assertTrue(section.findPreference("podcast_sync_enable") != null);
        assertTrue(section.findPreference("server_bool_pauseoncall") == null);
    }

    @Test
    public void helpOpensTheAboutPageAndALayoutChangeRestartsThePlayer() {
        tinyPreferences settings = openSettings();
        // Help ends the settings; the player then shows the About page with suburl "/help".
        finishWith(settings, R.id.help);
        assertEquals(PageType.ABOUT, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        assertEquals("/help", player.pageAdapter.getPage(PageType.ABOUT).getArguments().getString("suburl"));
        // The WebView loads the about base URL followed by "/help".
        assertEquals(context.getString(R.string.about_baseurl) + "/help",
                shadowOf((android.webkit.WebView) player.findViewById(R.id.WebView)).getLastLoadedUrl());

        // Reopens settings the way openSettings does, but keeps the existing player.
        shadowOf((ListView) player.findViewById(R.id.list_navbarmenu)).performItemClick(6);
        host.idleFor(1000);
        settingsRequest = shadowOf(player).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(tinyPreferences.class, settingsRequest.intent).setup().get();
        click(openSection(settings, 6), "actionbar_showtabicon"); // Appearance
        finishWith(settings, android.R.id.home);
        // Changing the tab-icon setting makes the player finish and start itself again.
        assertTrue(player.isFinishing());
        Intent restart = shadowOf(player).getNextStartedActivity();
        assertEquals(tinyPlayer.class.getName(), restart.getComponent().getClassName());
        // The restart intent is launched as a new player.
        tinyPlayer restarted = host.launch(restart);
        // The tabs come back, now with icons.
        assertTrue(restarted.pageAdapter.pageExists(PageType.ABOUT));
        assertTrue(restarted.getSupportActionBar().getTabAt(0).getIcon() != null);
    }

    @Test
    public void orientationSwappedPanesAndLanguageApplyWhenThePlayerRestarts() {
        tinyPreferences settings = openSettings();
        // Swapped panes and orientation take effect only on the next player start.
        click(openSection(settings, 6), "swappanes");
        PreferenceFragment general = openSection(settings, 0);
        click(general, "orientation");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // landscape
        click(general, "locale");
        // Unlike the other two changes, the language choice needs no finishWith to restart the
        // player.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Deutsch: the player restarts at once
        host.idleFor(500);
        assertTrue(player.isFinishing());
        Intent restart = shadowOf(player).getNextStartedActivity();
        assertEquals(tinyPlayer.class.getName(), restart.getComponent().getClassName());

        RuntimeEnvironment.setQualifiers("+land"); // the device turns as the player asks
        tinyPlayer restarted = host.launch(restart);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, restarted.getRequestedOrientation());
        assertEquals("de", java.util.Locale.getDefault().getLanguage());
        assertEquals("Abbrechen", restarted.getString(android.R.string.cancel)); // the resources speak it too
        // Swapped panes put rightcontainer first in the root layout.
        assertEquals(R.id.rightcontainer, ((android.view.ViewGroup) restarted.findViewById(R.id.RootRootLayout)).getChildAt(0).getId());
    }

    @Test
    public void resetPreferencesWritesTheDefaultsAgain() {
        tinyPreferences settings = openSettings();
        click(openSection(settings, 1), "server_bool_pauseoncall");
        // Sets a value away from its default next to the tapped one, so the reset must restore
        // both.
        main().edit().putBoolean("showvolbtn", true).commit();
        // openSettings already showed the initialisation toast on first start; clearing the toasts
        // makes the check below see only the one from the reset.
        ShadowToast.reset();
        shadowOf(settings).clickMenuItem(R.id.resetprefs);
        host.idleFor(500);
        assertFalse(main().getBoolean("showvolbtn", true));
        // Both files get pauseoncall back as true.
        assertTrue(main().getBoolean("server_bool_pauseoncall", false));
        assertTrue(service().getBoolean("pauseoncall", false));
        assertTrue(ShadowToast.showedToast("Settings initialized."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images are decoded for real
    public void backgroundColourOrAPickedImageWithItsTileMode() throws Exception {
        tinyPreferences settings = openSettings();
        PreferenceFragment appearance = openSection(settings, 6);
        click(appearance, "toggle_choosebg");
        // The pick is started for a result with request code 5.
        ShadowActivity.IntentForResult pick = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(5, pick.requestCode);
        File image = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 × 30 PNG is written to the cache and returned as a file URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.returnResult(pick.intent, tinyPlayer.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image is copied to background.png in the app's files.
        assertTrue(new File(context.getFilesDir(), "background.png").isFile());
        // A gallery pick is a content URI, read twice (size, then pixels): both reads are closed.
        byte[] png = java.nio.file.Files.readAllBytes(image.toPath());
        // Held in an array so the lambda below can count into it.
        int[] reads = {0, 0}; // opened, closed
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        // Each open of the content URI counts one and hands out a fresh stream whose close also
        // counts one.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(gallery, () -> {
            reads[0]++;
            return new java.io.ByteArrayInputStream(png) {
                @Override
                public void close() {
                    reads[1]++;
                }
            };
        });
        host.returnResult(pick.intent, tinyPlayer.RESULT_OK, new Intent().setData(gallery));
        // Two opens and two closes.
        assertEquals("[2, 2]", java.util.Arrays.toString(reads));

        click(appearance, "imagebackground");
        // Written directly; finishing the settings applies it to the root layout's background.
        main().edit().putString("tilemode", "repeat").commit();
        finishWith(settings, android.R.id.home);
        BitmapDrawable background = (BitmapDrawable) player.findViewById(R.id.RootLayout).getBackground();
        assertEquals(android.graphics.Shader.TileMode.REPEAT, background.getTileModeX());
        // No error message is logged after a good image.
        assertTrue(player.notifications.messageLog.isEmpty());

        // A picked file that is no image is reported.
        File text = new File(context.getCacheDir(), "notanimage.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        // Returned through the same request, so the same path reads it.
        host.returnResult(pick.intent, tinyPlayer.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // The failure is logged as the player's first message.
        assertEquals("Error while converting background image!", player.notifications.messageLog.get(0));
    }

    @Test
    public void exportAndImportBringTheSettingsBackTyped() throws Exception {
        tinyPreferences settings = openSettings();
        // fftime 45 is typed through the dialog, so both files hold it.
        click(openSection(settings, 1), "server_int_fftime");
        Dialogs.input(host, "45");
        // Values in each stored type: boolean, list string, plain string and string set.
        main().edit().putBoolean("server_bool_pauseoncall", false)
                .putString("server_int_noticlicked_action", "0").putString("tilemode", "mirror")
                .putStringSet("a_set", java.util.Collections.singleton("a")).commit();
        // A three-byte background file, exported along with the settings.
        try (FileOutputStream out = context.openFileOutput("background.png", 0)) {
            out.write(new byte[]{1, 2, 3});
        }
        ContentValues feed = new ContentValues();
        feed.put("name", "Feed A");
        feed.put("url", "http://127.0.0.1/a.xml");
        feed.put("autoupdate", 1);
        feed.put("autodownload", 0);
        // A feed row is inserted through the provider and must come back from the exported
        // database.
        context.getContentResolver().insert(FeedContentProvider.contentUri, feed);
        shadowOf(settings).clickMenuItem(R.id.export_btn);
        // The toast names the export folder under external storage.
        assertEquals("Settings successfully exported to " + Environment.getExternalStorageDirectory() + "/tinyplayer/",
                ShadowToast.getTextOfLatestToast());

        // Overwrites every exported value in both files and deletes the background and the feeds,
        // so the import must bring each of them back.
        main().edit().putString("tilemode", "crop").putInt("server_int_fftime", 5).putBoolean("server_bool_pauseoncall", true).commit();
        service().edit().putInt("fftime", 5).putBoolean("pauseoncall", true).commit();
        new File(context.getFilesDir(), "background.png").delete();
        context.getContentResolver().delete(FeedContentProvider.contentUri, null, null);
        // Import ends the settings the way Back does, so it goes through finishWith.
        finishWith(settings, R.id.import_btn);
        assertEquals("mirror", main().getString("tilemode", null));
        assertEquals(java.util.Collections.singleton("a"), main().getStringSet("a_set", null));
        assertEquals(45, main().getInt("server_int_fftime", 0));
        assertEquals(45, service().getInt("fftime", 0));
        assertFalse(service().getBoolean("pauseoncall", true));
        // The string "0" comes back as the int 0 in the service file.
        assertEquals(0, service().getInt("noticlicked_action", -1));
        assertTrue(new File(context.getFilesDir(), "background.png").isFile());
        // Opens tinyFeeds.db read-only and reads the restored row.
        try (SQLiteDatabase feeds = SQLiteDatabase.openDatabase(context.getDatabasePath("tinyFeeds.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor names = feeds.rawQuery("SELECT name FROM feeds", null)) {
            assertTrue(names.moveToFirst());
            assertEquals("Feed A", names.getString(0));
        }
        assertTrue(player.isFinishing()); // the player restarts with the imported settings

        // A settings file holding an unexpected class is refused.
        HashMap<String, Object> bad = new HashMap<>();
        bad.put("tilemode", new java.util.Date());
        // Overwrites the export file at the path that the export toast named.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory() + "/tinyplayer/settings"))) {
            out.writeObject(bad);
        }
        // A new settings activity on the same request, since the previous import finished the old
        // one.
        settings = Robolectric.buildActivity(tinyPreferences.class, settingsRequest.intent).setup().get();
        shadowOf(settings).clickMenuItem(R.id.import_btn);
        assertEquals("Settings import failed.", ShadowToast.getTextOfLatestToast());
        // A refused import keeps the settings open and leaves the imported tilemode unchanged.
        assertFalse(settings.isFinishing());
        assertEquals("mirror", main().getString("tilemode", null));
    }
}
