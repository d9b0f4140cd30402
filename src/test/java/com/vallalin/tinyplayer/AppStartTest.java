/*
 * Robolectric tests that drive the launched tinyPlayer activity as a user would: tapping main-page
 * buttons and drawer rows, closing tabs, sending key events, deep-link intents, a preference
 * switch, a rotation and an exit. Each test starts from host.launch() and reads the result through
 * player.pageAdapter, player.pager and the support action bar's tabs, whose selected index must
 * match the pager's current item. host.idleFor and host.runFrames are called after each action
 * that posts work, before anything is asserted. The last test opens every PageType with the
 * arguments its page reads.
 */
package com.vallalin.tinyplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.vallalin.tinyplayer.pages.Page;
import com.vallalin.tinyplayer.pages.Page.PageType;
import com.vallalin.tinyplayer.pages.SearchResultsFragment;
import com.vallalin.tinyplayer.podcast.PodcastParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01 launch and navigate, J02 exit: the app shell as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets its own
     * AppHost and its own launched activity.
     */
    private final AppHost host = new AppHost();

    /**
     * Maps the pager's current index through the adapter to a page type, so assertions name pages
     * instead of positions that shift as tabs open and close.
     */
    private PageType current(tinyPlayer player) {
        return player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType();
    }

    /**
     * Clicks row position of the drawer's list as a touch would, then idles so whatever the row
     * starts has run before the caller asserts.
     */
    private void clickNavItem(tinyPlayer player, int position) {
        shadowOf((ListView) player.findViewById(R.id.list_navbarmenu)).performItemClick(position);
        host.idleFor(1000);
    }

    @Test
    public void launcherShowsMainPageWhoseButtonsOpenTabsAndTheDrawer() {
        // A plain launch holds only the main page: one page, one tab.
        tinyPlayer player = host.launch();
        assertEquals(1, player.pageAdapter.getCount());
        assertEquals(PageType.MAIN, current(player));
        assertEquals(1, player.getSupportActionBar().getTabCount());

        int[] buttons = {R.id.fileview_btn, R.id.playlistview_btn, R.id.artistview_btn, R.id.albumview_btn,
                R.id.songview_btn, R.id.favoritelistview_btn, R.id.nowplayingview_btn, R.id.more_btn};
        PageType[] pages = {PageType.FILES, PageType.PLAYLIST, PageType.ARTISTS, PageType.ALBUMS,
                PageType.SONGS, PageType.FAVORITES, PageType.NOWPLAYING, PageType.MISC};
        // Each button opens a page type not yet open, so every pass adds one tab; for i = 2
        // (ARTISTS) the bar holds MAIN, FILES, PLAYLIST, ARTISTS, which is 4 = i + 2 tabs.
        for (int i = 0; i < buttons.length; i++) {
            player.getSupportActionBar().getTabAt(0).select(); // back to the main page's tab
            host.idleFor(1000);
            player.pageAdapter.getPageAt(0).getView().findViewById(buttons[i]).performClick();
            host.idleFor(1000);
            assertEquals(pages[i], current(player));
            assertEquals(i + 2, player.getSupportActionBar().getTabCount());
            assertEquals(player.pager.getCurrentItem(), player.getSupportActionBar().getSelectedNavigationIndex());
        }

        // The action bar's home button opens the drawer with its nine rows; the MENU key closes it.
        DrawerLayout drawer = (DrawerLayout) player.findViewById(R.id.drawer_layout);
        View navList = player.findViewById(R.id.list_navbarmenu);
        // Robolectric's clickMenuItem with android.R.id.home stands in for a tap on the action
        // bar's home button.
        shadowOf(player).clickMenuItem(android.R.id.home);
        host.runFrames(1000);
        assertTrue(drawer.isDrawerOpen(navList));
        // Nine rows, positions 0 to 8; the drawer and exit tests below click each of them.
        assertEquals(9, ((ListView) navList).getAdapter().getCount());
        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.runFrames(1000);
        assertFalse(drawer.isDrawerOpen(navList));
    }

    @Test
    public void drawerItemsDoWhatTheirListenerSays() {
        tinyPlayer player = host.launch();
        // The application shadow records popup windows, which the repeat-mode and bookmark rows
        // below are expected to show.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Opening a second page first moves the pager off index 0, so the Home row's return to 0
        // is observable.
        player.openPage(PageType.PLAYLIST, null, true);
        host.idleFor(1000);

        clickNavItem(player, 0); // Home
        assertEquals(0, player.pager.getCurrentItem());

        clickNavItem(player, 2); // Repeat mode: a popup menu
        assertNotNull(app.getLatestPopupWindow());
        assertTrue(app.getLatestPopupWindow().isShowing());
        app.getLatestPopupWindow().dismiss();

        clickNavItem(player, 4); // Audio bookmarks: a popup menu too
        assertTrue(app.getLatestPopupWindow().isShowing());
        app.getLatestPopupWindow().dismiss();

        clickNavItem(player, 3); // Go to time: the service reports its (empty) track as paused
        // The activity the row starts for result must use request code 1.
        assertEquals(1, shadowOf(player).getNextStartedActivityForResult().requestCode);

        clickNavItem(player, 5); // Sleep timer: the durations list
        AlertDialog sleep = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog lists exactly one row per entry of the sleepmenuitems string array.
        assertEquals(player.getResources().getStringArray(R.array.sleepmenuitems).length, sleep.getListView().getAdapter().getCount());
        sleep.dismiss();

        clickNavItem(player, 6); // Settings, for result 3
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(tinyPreferences.class.getName(), settings.intent.getComponent().getClassName());

        clickNavItem(player, 7); // About
        assertEquals(PageType.ABOUT, current(player));

        // Popout is clicked last because it moves the task to the back, after which the other rows
        // would no longer be clicked on a foreground activity.
        clickNavItem(player, 1); // Popout: the floating window is asked for and the task goes back
        assertNotNull(host.service(WindowService.class));
        assertTrue(shadowOf(player).isTaskMovedToBack());
    }

    @Test
    public void closeButtonClosesTheTabAndBackStepsBack() {
        tinyPlayer player = host.launch();
        View close = player.findViewById(R.id.closeTab_btn);
        assertEquals(View.GONE, close.getVisibility()); // the main page has none
        player.openPage(PageType.FILES, null, true);
        player.openPage(PageType.PLAYLIST, null, true);
        player.openPage(PageType.FAVORITES, null, true);
        player.openPage(PageType.NOWPLAYING, null, true);
        player.openPage(PageType.MISC, null, true);
        // Tabs are MAIN(0), FILES(1), PLAYLIST(2), FAVORITES(3), NOWPLAYING(4), MISC(5); index 3
        // selects FAVORITES.
        player.getSupportActionBar().getTabAt(3).select();
        host.runFrames(500);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Closing a tab in the middle shows the tab after it, in the pager as in the tab bar.
        close.performClick();
        host.idleFor(1000);
        assertFalse(player.pageAdapter.pageExists(PageType.FAVORITES));
        assertEquals(PageType.NOWPLAYING, current(player));
        assertEquals(player.pager.getCurrentItem(), player.getSupportActionBar().getSelectedNavigationIndex());
        // This click closes NOWPLAYING and shows MISC, the tab after it; the next click closes
        // MISC, which by then is last.
        close.performClick();
        close.performClick(); // the last tab: the one before it shows
        host.idleFor(1000);
        // Left are MAIN, FILES and PLAYLIST.
        assertEquals(3, player.getSupportActionBar().getTabCount());
        assertEquals(PageType.PLAYLIST, current(player));

        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idleFor(1000);
        assertEquals(PageType.FILES, current(player));
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two presses with no idle between: the first goes from FILES to MAIN, the second at MAIN
        // must neither close it nor finish the activity.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idleFor(1000);
        // Back stops at the main page, which the close button never closes.
        assertEquals(PageType.MAIN, current(player));
        assertFalse(player.isFinishing());
        // Closing while MAIN shows is expected to leave all three pages in place.
        player.closeCurrentPage();
        assertEquals(3, player.pageAdapter.getCount());
    }

    @Test
    public void deepLinkOpensItsPageAndAnUnknownPageIsOnlyLogged() {
        // A cold start from the link shows the linked page.
        tinyPlayer player = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tinyplayer://open/PODCASTHUB")));
        assertEquals(PageType.PODCASTHUB, current(player));
        assertEquals(PageType.MAIN, player.pageAdapter.getPageAt(0).getType());

        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tinyplayer://open/streamhub")));
        host.idleFor(1000);
        assertEquals(PageType.STREAMHUB, current(player));

        int pages = player.pageAdapter.getCount();
        // Clearing first means only log entries made for the unknown-page intent are searched.
        ShadowLog.clear();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tinyplayer://open/nosuchpage")));
        host.idleFor(1000);
        // The unknown name must add no page, keep the current one and not finish the activity; the
        // test looks only for a logged IllegalArgumentException.
        assertEquals(pages, player.pageAdapter.getCount());
        assertEquals(PageType.STREAMHUB, current(player));
        assertFalse(player.isFinishing());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.throwable instanceof IllegalArgumentException;
        }
        assertTrue(logged);
    }

    @Test
    public void classicModeShowsFilesAndPlaylistAndBackOnTheFirstLeavesTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Setting tp_classic in the main preferences before launch switches the start layout;
        // commit() writes before launch reads it.
        context.getSharedPreferences(tinyPlayerApp.mainPrefsName, 0).edit().putBoolean("tp_classic", true).commit();
        tinyPlayer player = host.launch();
        assertEquals(2, player.pageAdapter.getCount());
        assertEquals(PageType.FILES, current(player));
        assertEquals(PageType.PLAYLIST, player.pageAdapter.getPageAt(1).getType());
        assertFalse(player.pageAdapter.pageExists(PageType.MAIN));
        // FILES stands in the first slot and, like MAIN in normal mode, gets no close button.
        assertEquals(View.GONE, player.findViewById(R.id.closeTab_btn).getVisibility());

        // With no MAIN to step back to, Back on the first page moves the task to the back instead
        // of finishing it.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(player).isTaskMovedToBack());
    }

    @Test
    public void firstStartShowsTheMainPageAndTabsComeBackAfterRotation() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences main = context.getSharedPreferences(tinyPlayerApp.mainPrefsName, 0);
        // Empty main preferences make this a first start, which the firststart_1 check below
        // depends on.
        assertTrue(main.getAll().isEmpty());
        tinyPlayer player = host.launch();
        assertEquals(PageType.MAIN, current(player));
        assertNotNull(host.service(tinyService.class));

        player.openPage(PageType.FILES, null, true);
        player.openPage(PageType.NOWPLAYING, null, true);
        player.openPage(PageType.PLAYLIST, null, true);
        host.idleFor(1000);
        // Adding the land qualifier and recreating runs a configuration change through the
        // activity lifecycle.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.recreate();
        host.idleFor(1000);
        // recreate() builds a new activity instance, so the old reference would point to the
        // destroyed one.
        player = host.controller.get();
        // In landscape Now Playing is the side panel, not a tab.
        assertEquals(3, player.pageAdapter.getCount());
        assertEquals(PageType.FILES, player.pageAdapter.getPageAt(1).getType());
        assertEquals(PageType.PLAYLIST, player.pageAdapter.getPageAt(2).getType());
        assertNotNull(player.nowPlayingPage);
        // The firststart_1 flag, absent before launch, must now read false.
        assertFalse(main.getBoolean("firststart_1", true));
    }

    @Test
    public void exitFromTheDrawerStopsTheServiceSavesItsStateAndFinishes() {
        tinyPlayer player = host.launch();
        player.findViewById(R.id.ImageView02).performClick(); // repeat all
        host.idleFor(1000);
        // Taken before exit, since the shadow is what later reports stopSelf.
        tinyService service = host.service(tinyService.class);

        clickNavItem(player, 8);
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.servicePrefsName, 0);
        assertTrue(saved.getBoolean("saved_state", false));
        // The saved repeatmode must be 3, the value the service holds after that one click.
        assertEquals(3, saved.getInt("repeatmode", 0));
    }

    @Test
    public void everyPageTypeThatCreate2MapsOpensWithItsLayout() throws Exception {
        tinyPlayer player = host.launch();
        int closedPort;
        // Binding port 0 takes a free loopback port; closing the socket at once leaves a port with
        // no listener, so the feed and episode URLs below get refused connections on the local
        // machine.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        PodcastParser.Episode episode = new PodcastParser.Episode("Episode 1", "Author", "Mon, 01 Jan 2024 10:00:00 +0000",
                "10:00", "", "http://127.0.0.1:" + closedPort + "/e1", "http://127.0.0.1:" + closedPort + "/e1.mp3");
        // Two chapters, with parallel arrays of titles, start times and two null-filled fields,
        // one entry per chapter.
        episode.chapters = new PodcastParser.Chapters(new String[]{"Intro", "Talk"}, new String[]{"00:00:00", "00:05:00"},
                new String[]{null, null}, new String[]{null, null});

        for (PageType type : PageType.values()) {
            if (type == PageType.VISUALIZER) {
                // Page.create returns null for VISUALIZER, so opening it is skipped.
                assertNull(Page.create(player, type, null)); // no page class
                continue;
            }
            Bundle args = null;
            switch (type) {
                // Each case fills the bundle keys its page reads; types without a case open with
                // null arguments.
                case PODCASTS:
                    args = new Bundle();
                    args.putInt("feedid", -1);
                    args.putString("feedurl", "http://127.0.0.1:" + closedPort + "/feed.xml");
                    break;
                case HTMLViewer:
                    args = new Bundle();
                    args.putString("data", "<p>Show notes</p>");
                    args.putString("title", "Description");
                    args.putString("pagetype", PageType.PODCASTS.name());
                    args.putSerializable("item", episode);
                    break;
                case CHAPTERS:
                    args = new Bundle();
                    args.putSerializable("podcast", episode);
                    break;
                case SEARCHRESULTS:
                    args = new Bundle();
                    args.putBoolean("oldlist", true);
                    args.putSerializable("list", new SearchResultsFragment.FeedEntry[0]);
                    break;
                default:
                    break;
            }
            player.openPage(type, args, true);
            host.idleFor(1000);
            assertEquals(type, current(player));
            View view = player.pageAdapter.getPage(type).getView();
            assertNotNull(type.name(), view);
            // The page's view must be attached to the pager itself, and the tab count must keep
            // pace with the page count as types accumulate.
            assertTrue(type.name(), view.getParent() == player.pager);
            assertEquals(player.pageAdapter.getCount(), player.getSupportActionBar().getTabCount());
        }
        assertFalse(player.isFinishing());
    }
}
