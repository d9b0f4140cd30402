/*
 * Gives each Robolectric test a fresh AppHost: launch() starts the directory and the app before
 * the test, and stopHost() stops them after it, so no state carries over. The helpers act on
 * whatever page the pager shows (current()) and wait either a fixed time after a tap or by polling
 * a condition for up to 30 seconds through await(). subscribe() fills the hub's open-feed dialog
 * and returns only once one more "Feed saved successfully" message is logged than before.
 */
package com.vallalin.tinyplayer.podcast;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.AppHost;
import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.pages.Page;
import com.vallalin.tinyplayer.tinyPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app with the podcast directory stand-in and offers what a user does on screen. */
public abstract class PodcastTestBase {
    /**
     * Set afresh by launch() before every test; the subclasses use host to run jobs and pass time.
     */
    protected AppHost host;
    protected AppHost.Directory directory;
    protected tinyPlayer player;

    @Before
    public void launch() {
        host = new AppHost();
        directory = host.startDirectory();
        player = host.launch();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected Page current() {
        // Pages are looked up by the pager's current item, so every view helper depends on which
        // page is showing.
        return player.pageAdapter.getPageAt(player.pager.getCurrentItem());
    }

    protected void await(BooleanSupplier condition) {
        // Polls for up to 30000 ms; a condition that stays false ends in the host's timeout.
        host.await(condition, 0, 30000);
    }

    /** Taps a view and lets the button delay pass. */
    protected void tap(View view) {
        view.performClick();
        host.idleFor(1000);
    }

    protected void tap(int id) {
        // The id is searched only in the visible page's view; a missing id gives null and the
        // click throws.
        tap(current().getView().findViewById(id));
    }

    /** More, then the podcast hub button, as on the main page. */
    protected void openHub() {
        // Item 0 is taken as the main page, where the more button is searched by the next tap.
        player.pager.setCurrentItem(0);
        host.idleFor(500);
        tap(R.id.more_btn);
        tap(R.id.podcasthub_btn);
    }

    /** The back key. */
    protected void back() {
        // The key goes straight to the activity's onKeyDown, not through view dispatch, so focused
        // views never see it.
        player.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        host.idleFor(500);
    }

    protected List<String> messages() {
        return player.notifications.messageLog;
    }

    protected Dialog latestDialog() {
        // Robolectric keeps the latest dialog shown by any code, so the caller must have just
        // opened the expected one.
        return ShadowDialog.getLatestDialog();
    }

    /** The row view of a list position, laid out as the list shows it. */
    protected static View row(AdapterView<?> list, int position) {
        // A null convertView builds a fresh row each call; positions count header rows too, since
        // ListView.getAdapter() returns the wrapping HeaderViewListAdapter when headers exist.
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String appPrefs() {
        // Read with mode 0 (MODE_PRIVATE) by every caller, the same file the app writes its
        // settings to.
        return com.vallalin.tinyplayer.tinyPlayerApp.mainPrefsName;
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected ListView list(int id) {
        return (ListView) current().getView().findViewById(id);
    }

    /** Waits until the list shows count rows of its adapter and returns it. */
    protected ListView awaitRows(int id, int count) {
        // Nulls are checked first because the page may not have built its view yet; header and
        // footer views are subtracted, so an adapter count of 4 with one header means 3 rows.
        await(() -> current().getView() != null && list(id) != null && list(id).getAdapter() != null
                && list(id).getAdapter().getCount() - list(id).getHeaderViewsCount() - list(id).getFooterViewsCount() == count);
        return list(id);
    }

    /** Subscribes to a catalogue feed through the hub's "Open feed URL" dialog with Save checked. */
    protected void subscribe(String slug) {
        subscribe(slug, false, false);
    }

    protected void subscribe(String slug, boolean autoUpdate, boolean autoDownload) {
        // Counting first means the later wait needs a new message; with two already logged, it
        // waits for a third.
        int saved = (int) messages().stream().filter("Feed saved successfully"::equals).count();
        openHub();
        tap(R.id.openfeedurl_btn);
        // Assumes the tap opened an AlertDialog holding the url input and the three checkboxes.
        android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.urlinput)).setText(directory.feedUrl(slug));
        ((android.widget.CheckBox) dialog.findViewById(R.id.savecheckbox)).setChecked(true);
        ((android.widget.CheckBox) dialog.findViewById(R.id.autoupdatecheckbox)).setChecked(autoUpdate);
        ((android.widget.CheckBox) dialog.findViewById(R.id.autodownloadcheckbox)).setChecked(autoDownload);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> messages().stream().filter("Feed saved successfully"::equals).count() > saved);
    }

    /** Picks an item of the list dialog shown last. */
    protected void chooseDialogItem(int index) {
        ListView items = ((android.app.AlertDialog) latestDialog()).getListView();
        // The child index is used as position and id, which match only while the list's first
        // visible row is position 0.
        items.performItemClick(items.getChildAt(index), index, index);
        host.idleFor(500);
    }

    protected void menu(int id) {
        // Robolectric's clickMenuItem delivers the item id to the activity as if the user had
        // picked it.
        shadowOf(player).clickMenuItem(id);
        host.idleFor(500);
    }
}
