/*
 * Gives the app tests one shared setup: a temporary folder rule, one AppHost, and the tinyPlayer
 * that subclasses launch before using any helper. Every helper reads views or the message log from
 * player, so player must be assigned first, usually in a @Before. Each user action ends by pumping
 * intents or idling the host, so the app has settled before the test asserts.
 */
package com.vallalin.tinyplayer;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of one area share: the host, the launched app, and what a user does with its lists. */
abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    AppHost host = new AppHost();
    tinyPlayer player;

    /** The last message shown in the app's message bar. */
    String last() {
        // An empty log gives null instead of an exception, so an assertion on last() fails as a
        // plain mismatch.
        List<String> log = player.notifications.messageLog;
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    /** Lets the service take the intents sent so far, then lets millis pass. */
    void play(int millis) {
        host.pump();
        host.idleFor(millis);
    }

    /** The page's list once it shows rows; list loaders run in the background, as on a device. */
    ListView list(PageType type, int id) {
        ListView list = (ListView) player.pageAdapter.getPage(type).getView().findViewById(id);
        // The view exists at once but its rows arrive from a background loader, so this polls
        // until a child is laid out; a page whose list stays empty never meets this condition.
        host.await(() -> list.getChildCount() > 0, 50, 10000);
        return list;
    }

    /** Waits for the list, filled in the background, to show titles; returns what it shows. */
    List<String> awaitTitles(ListView list, List<String> titles) {
        // Compares every adapter row, not only visible children, and reads the titles again
        // afterwards so the caller sees what the list actually shows even if it never matched.
        host.await(() -> titles(list).equals(titles), 50, 10000);
        return titles(list);
    }

    /** Selects the tab of an open page, as a swipe or tab tap does. */
    void showPage(PageType type) {
        player.pager.setCurrentItem(player.pageAdapter.getPageIndex(type));
        host.idleFor(500);
    }

    /** The titles of all rows, as the list's adapter draws them. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row for each position with no recycled view, so rows scrolled off
            // screen are counted too; each row layout must contain R.id.title.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The row showing title, scrolling the list to it as a user would. */
    View row(ListView list, String title) {
        // Only laid-out children can be tapped, so it checks the visible rows, then scrolls one
        // position further and checks again, giving up after getCount() steps.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                    return row;
                }
            }
            list.setSelection(p);
            host.idleFor(50);
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** Types query into the page's search field, opening it from the menu first. */
    void search(String query) {
        // Opens the search field only when it is missing or hidden, so a second call reuses the
        // open field.
        if (Views.searchView(player) == null || !Views.searchView(player).isShown()) {
            shadowOf(player).clickMenuItem(R.id.search);
            host.idleFor(100);
        }
        // With false the text is set but not submitted; pump lets the page react to the changed
        // text.
        Views.searchView(player).setQuery(query, false);
        host.pump();
    }

    void back() {
        // Sends only the key-down event, straight to onKeyDown, so the activity's Back handling
        // runs without a key-up.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
    }
}
