/*
 * Tests a podcast feed's episode page: sorting, search, paging by the "load more" footer, a
 * failing page, switching formats, a settings round trip and downloading every episode. Helpers
 * from PodcastTestBase subscribe, open the hub and wait for rows, and the directory server
 * provides the feeds and records requests. titles keeps only EpisodeDialog.EpisodeInfo items, so
 * headers and the footer never show up in the expected lists. Several steps wait for awaitLoaded
 * after a reload, because the previous rows remain in place until the new load ends.
 */
package com.vallalin.tinyplayer.podcast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.Views;
import com.vallalin.tinyplayer.pages.EpisodeDialog;
import com.vallalin.tinyplayer.pages.FeedPage;
import com.vallalin.tinyplayer.pages.Page.PageType;
import com.vallalin.tinyplayer.sync.PodcastDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.PodcastDirectoryServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J39 browse a feed's episodes: sort, search, load more, switch format, download all. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest extends PodcastTestBase {

    /** Subscribes and opens the feed from the FEEDS page, as a user returning to it does. */
    private ListView openFeed(String slug, int episodes) {
        subscribe(slug);
        openHub();
        tap(R.id.feeds_btn);
        awaitRows(R.id.feedlist, 1);
        // Taps the first feed row, which is the only feed subscribed.
        list(R.id.feedlist).performItemClick(null, 0, 0);
        host.idleFor(500);
        assertEquals(PageType.PODCASTS, current().getType());
        Views.awaitLoaded(host, list(R.id.podcastlist)); // the list shown on subscribing stays until the reload ends
        return awaitRows(R.id.podcastlist, episodes);
    }

    /** The list's "load more" footer. */
    private View footer() {
        ListView list = list(R.id.podcastlist);
        // The footer is the adapter's last item; a fresh view is built for it each call.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private List<String> titles() {
        ListView list = list(R.id.podcastlist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only episode items count; header and footer items are skipped.
            if (item instanceof EpisodeDialog.EpisodeInfo) {
                titles.add(text(list.getAdapter().getView(i, null, list), R.id.title));
            }
        }
        return titles;
    }

    @Test
    public void pagedFeedSortsAndLoadsMore() {
        // tech-talk yields two episodes per page. Its five episodes therefore arrive as 2, then 4,
        // then 5 rows over the footer taps below.
        openFeed("tech-talk", 2);
        assertEquals(Arrays.asList("Tech Talk 5", "Tech Talk 4"), titles());
        menu(R.id.sort);
        chooseDialogItem(1); // feed order reversed
        Views.awaitLoaded(host, awaitRows(R.id.podcastlist, 2)); // the old list stays until the reload ends
        assertEquals(Arrays.asList("Tech Talk 4", "Tech Talk 5"), titles());
        // the "load more" footer fetches the feed's next page, until there is none
        footer().performClick();
        awaitRows(R.id.podcastlist, 4);
        footer().performClick();
        awaitRows(R.id.podcastlist, 5);
        // Once the last page has loaded, the footer is removed, so there is nothing more to fetch.
        assertEquals(0, list(R.id.podcastlist).getFooterViewsCount());
        assertEquals(Arrays.asList("Tech Talk 1", "Tech Talk 2", "Tech Talk 3", "Tech Talk 4", "Tech Talk 5"), titles());
        // another sort reloads the feed from its first page
        menu(R.id.sort);
        chooseDialogItem(0);
        Views.awaitLoaded(host, awaitRows(R.id.podcastlist, 2));
        assertEquals(Arrays.asList("Tech Talk 5", "Tech Talk 4"), titles());
    }

    @Test
    public void aPageThatFailsKeepsTheListAndARowTappedWhileAPageLoadsActsOnItsEpisode() throws Exception {
        openFeed("tech-talk", 2);
        PodcastDirectoryServer.Show show = directory.show("tech-talk");
        // Removing the show from the directory makes the next page fetch fail.
        directory.shows.remove(show);
        View failing = footer();
        failing.performClick();
        // Waits until the list's last row is a different view from the footer that was tapped,
        // then checks that the two episodes already shown are still there.
        await(() -> footer() != failing);
        assertEquals(Arrays.asList("Tech Talk 5", "Tech Talk 4"), titles());
        // the feed is back: sorted by title, a row tapped while the next page is fetched acts on its own episode
        directory.shows.add(show);
        menu(R.id.sort);
        chooseDialogItem(2);
        Views.awaitLoaded(host, awaitRows(R.id.podcastlist, 2));
        ListView list = list(R.id.podcastlist);
        int rows = list.getAdapter().getCount();
        footer().performClick();
        // Polls every 50 ms, at most 40 times (2 s), until the adapter's count differs from before
        // the footer tap, so the row tap below comes while the page is being loaded.
        for (int i = 0; i < 40 && list.getAdapter().getCount() == rows; i++) {
            Thread.sleep(50);
        }
        list.performItemClick(null, 1, 1);
        // The popup's header names the tapped row's episode, showing that the tap was tied to its
        // own episode while the list was changing.
        assertEquals("Tech Talk 4", ((TextView) Views.popupList().getRootView().findViewById(R.id.header_title)).getText().toString());
        awaitRows(R.id.podcastlist, 4);
        assertEquals(Arrays.asList("Tech Talk 2", "Tech Talk 3", "Tech Talk 4", "Tech Talk 5"), titles());
    }

    @Test
    public void searchFiltersTheEpisodes() {
        openFeed("history-hour", 3);
        menu(R.id.sort);
        chooseDialogItem(2); // title A-Z
        Views.awaitLoaded(host, awaitRows(R.id.podcastlist, 3)); // the old list stays until the reload ends
        assertEquals(Arrays.asList("Rome in a Day", "Silk Roads", "The Printing Press"), titles());

        menu(R.id.search);
        EpisodeDialog page = (EpisodeDialog) current();
        // onQueryTextChange is called directly on the page; "gutenberg" matches only The Printing
        // Press, evidently through text other than its title.
        page.onQueryTextChange("gutenberg");
        assertEquals(Arrays.asList("The Printing Press"), titles());
        page.onQueryTextChange("zeppelin");
        assertEquals(0, titles().size());
        assertTrue(((TextView) current().getView().findViewById(R.id.description)).getText().toString()
                .startsWith("Podcast episode \"zeppelin\" not found."));
        // Closing the search brings back all three episodes.
        page.onClose();
        assertEquals(3, titles().size());
    }

    @Test
    public void switchFormatLoadsAndKeepsTheOtherFeed() {
        openFeed("tech-talk", 2);
        menu(R.id.altfeeds);
        assertEquals(Arrays.asList("8 kHz", "16 kHz"), Views.popupTitles());
        // The first format, the one in use, is marked as highlighted in the popup.
        assertTrue(((com.vallalin.tinyplayer.dialogs.actions.MenuItem2) Views.popupList().getAdapter().getItem(0)).isHighlighted());
        Views.choose(host, "16 kHz");
        Views.awaitLoaded(host, awaitRows(R.id.podcastlist, 2)); // the old list stays until the reload ends
        String highRate = directory.feedUrl("tech-talk").replace(".xml", "-16k.xml");
        // The server logs requests as "GET " plus the path without its base, so the base is cut
        // off the 16 kHz feed URL before comparing.
        assertTrue(directory.requests.contains("GET " + highRate.substring(directory.base().length())));
        // the subscription now points at the chosen format
        openHub();
        tap(R.id.feeds_btn);
        awaitRows(R.id.feedlist, 1);
        Views.tapAction(host, list(R.id.feedlist), 0, R.id.pli_open);
        awaitRows(R.id.podcastlist, 2);
        // Reopening from the feeds list loads the 16 kHz URL, so the subscription itself was
        // switched and not just the page shown.
        assertEquals(highRate, current().getArguments().getString("feedurl"));
    }

    @Test
    public void openingSettingsKeepsTheShownFeed() {
        subscribe("garden-stories");
        awaitRows(R.id.podcastlist, 1);
        // Settings from the drawer: the defaults it writes first include podcastlist_*
        shadowOf((ListView) player.findViewById(R.id.list_navbarmenu)).performItemClick(6);
        host.idleFor(1000);
        // The settings activity is only requested, so it is built from the started intent and set
        // up by hand, which lets it write its defaults.
        org.robolectric.Robolectric.buildActivity(com.vallalin.tinyplayer.tinyPreferences.class, shadowOf(player).getNextStartedActivityForResult().intent).setup();
        host.idleFor(500);
        // The episode page reloads after settings, and it must still show garden-stories' one
        // episode.
        Views.awaitLoaded(host, awaitRows(R.id.podcastlist, 1));
        assertEquals(Arrays.asList("Spring Seeds"), titles());
    }

    @Test
    public void downloadAllEstimatesTheSizeThenDownloadsEach() throws Exception {
        java.io.File storage = new java.io.File(context().getCacheDir(), "podcasts");
        // Points downloads at a folder in the cache and turns off the Wi-Fi-only setting, so the
        // downloads start in the test.
        context().getSharedPreferences(appPrefs(), 0).edit().putString("podcast_storagedir", storage.getPath())
                .putBoolean("podcast_download_wifi", false).commit();
        openFeed("history-hour", 3);
        menu(R.id.downloadall);
        await(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        // 95 + 40 + 70 s of 8 kHz audio with their headers
        long bytes = 44 * 3 + 205 * 8000;
        String size = android.text.format.Formatter.formatFileSize(player, bytes);
        assertEquals("All podcasts will take up approx. " + size + " on your device.",
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Episodes are saved under Podcasts/<show title> in the chosen storage folder, named 1.wav
        // to 3.wav.
        java.io.File show = new java.io.File(storage, "Podcasts/History Hour");
        await(() -> show.list() != null && Arrays.asList(show.list()).containsAll(Arrays.asList("1.wav", "2.wav", "3.wav")));
        // 3.wav is the 95 s episode: 44 + 95 × 8000 = 760,044 bytes.
        assertEquals(44 + 95 * 8000, new java.io.File(show, "3.wav").length());
        // Each download ends with a "Download of <title> finished." message; the check waits for
        // the one about Silk Roads.
        await(() -> messages().contains("Download of Silk Roads finished."));
    }
}
