/*
 * Checks the podcast hub's buttons and the dialog that subscribes to a feed by URL. The URL can be
 * typed, pasted, or handed over by another app as a link or as shared text. urlDialog fetches the
 * newest dialog, and typeUrl fills its URL field and save box and presses OK, so each test first
 * opens the dialog through the hub button or an intent. The directory's request log shows which
 * address the dialog finally fetched.
 */
package com.vallalin.tinyplayer.podcast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.Views;
import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J34 podcast hub, J35 subscribe to a feed by URL or from another app. */
@RunWith(RobolectricTestRunner.class)
public class PodcastHubTest extends PodcastTestBase {

    private AlertDialog urlDialog() {
        // Looked up fresh on each call because an empty URL replaces the dialog with a new one.
        return (AlertDialog) latestDialog();
    }

    private void typeUrl(String url, boolean save) {
        AlertDialog dialog = urlDialog();
        ((EditText) dialog.findViewById(R.id.urlinput)).setText(url);
        ((CheckBox) dialog.findViewById(R.id.savecheckbox)).setChecked(save);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the click's work run before the caller checks the result.
        host.idleFor(100);
    }

    @Test
    public void hubButtonsOpenFeedsDownloadsAndBrowse() {
        File storage = new File(context().getCacheDir(), "storage");
        // A show folder already exists under Podcasts; both the empty-list link and the downloads
        // button open the Podcasts folder beneath the storage setting.
        new File(storage, "Podcasts/History Hour").mkdirs();
        context().getSharedPreferences(appPrefs(), Context.MODE_PRIVATE).edit().putString("podcast_storagedir", storage.getPath()).commit();
        openHub();
        assertEquals(PageType.PODCASTHUB, current().getType());
        tap(R.id.feeds_btn);
        assertEquals(PageType.FEEDS, current().getType());
        // with no feeds saved, the page links to the downloads as well
        Views.tapLink(host, Views.emptyText(list(R.id.feedlist)), "downloaded podcasts");
        assertEquals(new File(storage, "Podcasts").getPath(), current().getArguments().getString("path"));
        openHub();
        tap(R.id.downloaded_btn);
        assertEquals(PageType.FILES, current().getType());
        assertEquals(new File(storage, "Podcasts").getPath(), current().getArguments().getString("path"));
        openHub();
        tap(R.id.browse_btn);
        assertEquals(PageType.PODCASTSEARCH, current().getType());
    }

    @Test
    public void savedFeedAppearsInFeedsAndItsEpisodesOpen() {
        openHub();
        tap(R.id.openfeedurl_btn);
        // The field starts prefilled with the scheme alone.
        assertEquals("http://", ((EditText) urlDialog().findViewById(R.id.urlinput)).getText().toString());
        typeUrl(directory.feedUrl("history-hour"), true);
        // Saving both reports success and moves to the show's episode list.
        await(() -> messages().contains("Feed saved successfully") && current().getType() == PageType.PODCASTS);
        ListView episodes = (ListView) current().getView().findViewById(R.id.podcastlist);
        await(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() >= 3);
        // the header row first, then the episodes in feed order
        assertEquals("Rome in a Day", text(row(episodes, 1), R.id.title));
        assertEquals("Silk Roads", text(row(episodes, 3), R.id.title));

        openHub();
        tap(R.id.feeds_btn);
        ListView feeds = (ListView) current().getView().findViewById(R.id.feedlist);
        await(() -> feeds.getAdapter() != null && feeds.getAdapter().getCount() == 1);
        assertEquals("History Hour", text(row(feeds, 0), R.id.title));
        assertEquals("Ada Archive", text(row(feeds, 0), R.id.feedauthor));
    }

    @Test
    public void emptyUrlReopensTheDialogAndABadFeedIsReported() {
        openHub();
        tap(R.id.openfeedurl_btn);
        AlertDialog first = urlDialog();
        // Submitting only the prefilled scheme counts as empty: a new dialog opens with the same
        // prefill.
        typeUrl("http://", true);
        assertTrue(urlDialog() != first && urlDialog().isShowing());
        assertEquals("http://", ((EditText) urlDialog().findViewById(R.id.urlinput)).getText().toString());
        // a web page, not a feed; typed without the scheme, which the dialog adds
        typeUrl(directory.base().substring("http://".length()) + "/pages/history-hour.html", true);
        await(() -> messages().contains("Feed not valid"));
        assertTrue(directory.requests.contains("GET /pages/history-hour.html"));
    }

    @Test
    public void pasteTakesTheClipboardText() {
        openHub();
        tap(R.id.openfeedurl_btn);
        // The neutral button pastes from the clipboard; with nothing there it only shows a
        // message.
        urlDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idleFor(100);
        assertTrue(messages().contains("No text in clipboard"));
        ((android.content.ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("feed", directory.feedUrl("tech-talk")));
        urlDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idleFor(100);
        assertEquals(directory.feedUrl("tech-talk"), ((EditText) urlDialog().findViewById(R.id.urlinput)).getText().toString());
    }

    @Test
    public void linksFromOtherAppsOpenTheDialogWithTheFeedUrl() {
        String feed = directory.feedUrl("garden-stories");
        // An itpc link is turned back into the http address of the feed.
        player.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(feed.replace("http://", "itpc://"))));
        host.idleFor(1000);
        assertEquals(PageType.PODCASTHUB, current().getType());
        assertEquals(feed, ((EditText) urlDialog().findViewById(R.id.urlinput)).getText().toString());
        urlDialog().dismiss();
        // A link carrying a whole address, scheme and all, gives that address.
        player.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pcast://" + feed.replace("http:", "https:"))));
        host.idleFor(1000);
        assertEquals(feed.replace("http:", "https:"), ((EditText) urlDialog().findViewById(R.id.urlinput)).getText().toString());
        urlDialog().dismiss();

        // Plain text shared from another app fills the field in the same way.
        player.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, feed));
        host.idleFor(1000);
        assertEquals(feed, ((EditText) urlDialog().findViewById(R.id.urlinput)).getText().toString());
        // Save unchecked: no subscription is made, and the list holds its one episode with no
        // header row.
        typeUrl(feed, false);
        // not saved: the episodes are shown all the same
        await(() -> current().getType() == PageType.PODCASTS);
        ListView episodes = (ListView) current().getView().findViewById(R.id.podcastlist);
        await(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 1);
        assertEquals("Spring Seeds", text(row(episodes, 0), R.id.title));
    }
}
