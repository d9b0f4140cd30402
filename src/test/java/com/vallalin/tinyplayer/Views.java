/*
 * Drives the app's views as a user would, on behalf of the tests. open taps a main-page button and
 * waits, through awaitLoaded, until the list's adapter is set and its loading view is gone. text
 * and column build row views straight from the adapter, so they also read rows that are off
 * screen. tapRow and tapAction first scroll the row into view with scrollTo, because only
 * on-screen rows exist as ListView children. The popup helpers read the popup window the shadow
 * application saw last. All tapping methods pump or idle the host afterwards, so the app's
 * reaction is done when they return.
 */
package com.vallalin.tinyplayer;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.dialogs.actions.MenuItem2;

/** What a user does on the screen: taps the main page's buttons, list rows, their action buttons, links and popup menus. */
public final class Views {
    private Views() {
    }

    /** Taps a button of the main page and returns the list of the page it opens, once that has loaded. */
    public static ListView open(AppHost host, tinyPlayer player, int buttonId, int listId) {
        player.findViewById(buttonId).performClick();
        host.idleFor(1000);
        final ListView list = (ListView) player.findViewById(listId);
        awaitLoaded(host, list);
        return list;
    }

    /** Waits until the page of the list has loaded it (its loading view is gone). */
    public static void awaitLoaded(AppHost host, final ListView list) {
        // The loading view is a sibling of the list, found through the list's parent.
        final View loading = ((View) list.getParent()).findViewById(R.id.loadingview);
        // Both conditions are needed: an adapter may be set while loading is still under way, and
        // the loading view alone says nothing if no adapter has been attached yet.
        host.await(() -> list.getAdapter() != null && loading.getVisibility() == View.GONE, 10, 60000);
        host.idleFor(100);
    }

    /** The text that the row at the position shows in the given view. */
    public static String text(ListView list, int position, int viewId) {
        // A null convertView makes the adapter inflate a fresh row, so this works for any
        // position, even one that is not on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** The text of the given view in every row. */
    public static java.util.List<String> column(ListView list, int viewId) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list, i, viewId));
        }
        return texts;
    }

    public static void tapRow(AppHost host, ListView list, int position) {
        View row = scrollTo(host, list, position);
        // The click carries the adapter's item id for that position, as a real tap would.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        host.pump();
    }

    /** Scrolls the list to the row unless it is on the screen, and returns the row. */
    private static View scrollTo(AppHost host, ListView list, int position) {
        host.idleFor(100);
        // Rows outside the first-to-last visible range have no child view, so the list is scrolled
        // there first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            host.idleFor(100);
        }
        // Children are indexed from the first visible row. For example, position 12 with row 10
        // first on screen gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the row's action panel with its toggle and taps one of its buttons. */
    public static void tapAction(AppHost host, ListView list, int position, int buttonId) {
        View row = scrollTo(host, list, position);
        row.findViewById(R.id.expandable_toggle_button).performClick();
        host.idleFor(100);
        // The child at the position is read again after the toggle, because the list may hold a
        // different view there once the action panel has opened.
        row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.findViewById(buttonId).performClick();
        host.pump();
    }

    /** Taps the link over the given words in the text view. */
    public static void tapLink(AppHost host, TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(words);
        // getSpans also returns spans that only touch the ends of the range, so the check below
        // keeps just a link that overlaps the words.
        for (ClickableSpan link : text.getSpans(at, at + words.length(), ClickableSpan.class)) {
            if (text.getSpanEnd(link) > at && text.getSpanStart(link) < at + words.length()) {
                link.onClick(view);
                host.pump();
                return;
            }
        }
        // If no link covers the words, or they are not in the text at all, the test fails with the
        // whole text in the message.
        throw new AssertionError("no link on " + words + " in " + text);
    }

    /** The list of the popup menu shown last. */
    public static ListView popupList() {
        return (ListView) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.items);
    }

    /** The titles of its items. */
    public static java.util.List<String> popupTitles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < popupList().getAdapter().getCount(); i++) {
            // Titles are trimmed, so callers compare against the bare text.
            titles.add(((MenuItem2) popupList().getAdapter().getItem(i)).getTitle().trim());
        }
        return titles;
    }

    /** Chooses the item with the given title in the popup menu shown last. */
    public static void choose(AppHost host, String title) {
        ListView items = popupList();
        int position = popupTitles().indexOf(title);
        if (position < 0) {
            throw new AssertionError("no menu item " + title + " in " + popupTitles());
        }
        // The position also serves as the item id. The row view is built fresh from the adapter,
        // because popup rows need not be laid out.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        host.idleFor(500);
    }

    /** The empty text of the page that holds the list. */
    public static TextView emptyText(ListView list) {
        return (TextView) ((View) list.getParent()).findViewById(R.id.description);
    }

    /** The search field that the action bar shows. */
    public static SearchView searchView(Activity activity) {
        return find(activity.getWindow().getDecorView(), SearchView.class);
    }

    /** The first view of the type in the view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, checking a view before its children, and returns the first match;
        // it returns null when nothing in the tree has the type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
