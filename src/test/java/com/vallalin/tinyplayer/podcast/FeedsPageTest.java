/*
 * Exercises the subscription list page. Tests subscribe to shows from the test directory, open the
 * list through the hub with openFeeds, and read the rows back with names. Row actions go through
 * each row's item buttons, and shared unwraps the chooser intent that the share action starts.
 * Feed flags are read with FeedPage.queryFeedFlags to show that a checkbox change reached storage.
 */
package com.vallalin.tinyplayer.podcast;

import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.Views;
import com.vallalin.tinyplayer.contentprovider.FeedContentProvider;
import com.vallalin.tinyplayer.pages.FeedPage;
import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J38 manage subscriptions on the FEEDS page. */
@RunWith(RobolectricTestRunner.class)
public class FeedsPageTest extends PodcastTestBase {

    private ListView openFeeds(int count) {
        openHub();
        tap(R.id.feeds_btn);
        // Waits for the given number of rows before returning, so callers can read rows at once.
        return awaitRows(R.id.feedlist, count);
    }

    private List<String> names(ListView feeds) {
        List<String> names = new ArrayList<>();
        // Reads every row the adapter currently holds, so while a search filter is active it
        // returns only the matching titles.
        for (int i = 0; i < feeds.getAdapter().getCount(); i++) {
            names.add(text(row(feeds, i), R.id.title));
        }
        return names;
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one.
        // The share is wrapped in a chooser whose EXTRA_INTENT carries the text.
        return ((Intent) shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void subscriptionsOpenSortSearchDescribeAndDelete() {
        subscribe("tech-talk");
        subscribe("garden-stories");
        openFeeds(2);
        // the app goes to the background and comes back
        host.controller.pause().stop();
        host.controller.restart().resume();
        host.idleFor(500);
        ListView feeds = awaitRows(R.id.feedlist, 2);
        assertEquals(Arrays.asList("Tech Talk Weekly", "Garden Stories"), names(feeds));

        menu(R.id.sort);
        // The first sort option puts Garden Stories first. The later openFeeds still shows that
        // order, so the choice is kept.
        chooseDialogItem(0);
        feeds = awaitRows(R.id.feedlist, 2);
        await(() -> names(list(R.id.feedlist)).get(0).equals("Garden Stories"));

        menu(R.id.search);
        ((FeedPage) current()).onQueryTextChange("tech");
        assertEquals(Arrays.asList("Tech Talk Weekly"), names(list(R.id.feedlist)));
        Views.tapAction(host, list(R.id.feedlist), 0, R.id.pli_share);
        assertEquals("Tech Talk Weekly", shared());
        ((FeedPage) current()).onClose();

        // After the sort, row 0 is Garden Stories, whose description the viewer shows.
        Views.tapAction(host, list(R.id.feedlist), 0, R.id.pli_properties);
        assertEquals(PageType.HTMLViewer, current().getType());
        WebView web = (WebView) current().getView().findViewById(R.id.WebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("from seeds to harvest"));
        // Feed source shows the feed itself
        menu(R.id.FeedSrcButton);
        assertEquals(directory.feedUrl("garden-stories"), shadowOf(web).getLastLoadedUrl());

        feeds = openFeeds(2);
        // Row 1 is Tech Talk Weekly because the sort order survived reopening the page.
        Views.tapAction(host, feeds, 1, R.id.pli_share);
        assertEquals("Tech Talk Weekly", shared());

        // Deleting row 0 removes Garden Stories and leaves a single row.
        Views.tapAction(host, feeds, 0, R.id.pli_delete);
        assertEquals(Arrays.asList("Tech Talk Weekly"), names(awaitRows(R.id.feedlist, 1)));

        Views.tapAction(host, list(R.id.feedlist), 0, R.id.pli_open);
        assertEquals(PageType.PODCASTS, current().getType());
        // The opened subscription lists its header row plus two episodes.
        awaitRows(R.id.podcastlist, 2);
    }

    @Test
    public void refreshAllUpdatesTheFeedsAndMarksAFailingOneOffline() {
        subscribe("history-hour");
        subscribe("garden-stories");
        ListView feeds = openFeeds(2);
        String before = text(row(feeds, 0), R.id.feedlastupdated);
        // A new episode for one show and a removed second show make the refresh update row 0 and
        // fail on row 1.
        directory.publishEpisode("history-hour", "Carthage", 30);
        directory.shows.remove(directory.show("garden-stories"));

        menu(R.id.refreshfeeds);
        assertTrue(latestDialog() instanceof ProgressDialog);
        // The progress dialog stays up until every feed has been handled.
        await(() -> !latestDialog().isShowing());
        awaitRows(R.id.feedlist, 2);
        await(() -> !text(row(list(R.id.feedlist), 0), R.id.feedlastupdated).equals(before));
        // The feed whose refresh failed shows the offline text in place of its description.
        assertEquals(context().getString(R.string.feed_offline), text(row(list(R.id.feedlist), 1), R.id.feeddescription));
        // the refresh also restarts the background sync schedule
        assertTrue(host.service(com.vallalin.tinyplayer.sync.PodcastSyncService.class) != null);
    }

    @Test
    public void refreshWithoutNetworkSaysSo() {
        subscribe("history-hour");
        openFeeds(1);
        ShadowConnectivityManager network = shadowOf((android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        // With no active network, the refresh is refused before any request, and the message is
        // checked without waiting.
        network.setActiveNetworkInfo(null);
        menu(R.id.refreshfeeds);
        assertTrue(messages().contains("No Internet connection"));
    }

    @Test
    public void headerFlagsAreSaved() {
        subscribe("history-hour");
        // the episode list opened by the subscription has the feed's header with its flags
        ListView episodes = awaitRows(R.id.podcastlist, 3);
        CheckBox autoUpdate = episodes.getRootView().findViewById(R.id.autoupdatecheckbox);
        CheckBox autoDownload = episodes.getRootView().findViewById(R.id.autodownloadcheckbox);
        assertTrue(autoUpdate.isChecked());
        assertFalse(autoDownload.isChecked());
        autoDownload.setChecked(true);
        autoUpdate.setChecked(false);
        // Index 1 holds the auto-update flag and index 2 auto-download. They are read with no
        // idle, so a checkbox change is stored at once.
        int[] flags = FeedPage.queryFeedFlags(player, "History Hour");
        assertEquals(0, flags[1]);
        assertEquals(1, flags[2]);
    }

    @Test
    public void aSearchResultSavedFromItsHeaderSavesItsFlags() {
        openHub();
        tap(R.id.browse_btn);
        ((android.widget.EditText) current().getView().findViewById(R.id.searchterm)).setText("history");
        tap(R.id.searchbtn);
        awaitRows(R.id.feedlist, 2).performItemClick(null, 0, 0);
        host.idleFor(500);
        ListView episodes = awaitRows(R.id.podcastlist, 3);
        android.view.View header = episodes.getAdapter().getView(0, null, episodes);
        // The header of an unsaved result carries a save button inside its value container.
        tap(Views.find(header.findViewById(R.id.valuecontainer), android.widget.Button.class));
        await(() -> messages().contains("Feed saved successfully"));
        ((CheckBox) header.findViewById(R.id.autodownloadcheckbox)).setChecked(true);
        // The flag set after saving is stored against the new subscription.
        assertEquals(1, FeedPage.queryFeedFlags(player, "History Hour")[2]);
    }
}
