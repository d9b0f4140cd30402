/*
 * Robolectric tests of the About page opened from the navigation drawer. They check which URL its
 * WebView loads for the connectivity that the shadow ConnectivityManager reports, and which links
 * its WebViewClient turns into activity intents. They also check what the page writes to
 * player.notifications.messageLog when a link can't be opened or a page fails to load. Each test
 * launches the app through AppHost and uses openAbout, and tapLink for links.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J48 About, help and upgrade: the About page from the drawer, its online or offline page and its links. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * JUnit builds a new test instance per test, so every test gets a fresh AppHost.
     */
    private final AppHost host = new AppHost();
    private final Context context = RuntimeEnvironment.getApplication();

    private WebView openAbout(tinyPlayer player) {
        // Clicks position 7 of the drawer list; the assert below fails if that position stops
        // opening the About page.
        shadowOf((ListView) player.findViewById(R.id.list_navbarmenu)).performItemClick(7);
        // Lets 1000 ms pass on the main looper so the page switch and the load it starts complete.
        host.idleFor(1000);
        assertEquals(PageType.ABOUT, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        return (WebView) player.pageAdapter.getPage(PageType.ABOUT).getView().findViewById(R.id.WebView);
    }

    /** A tap on a link: the WebView asks its client first, as Android's does. */
    private Intent tapLink(tinyPlayer player, WebView web, String url) {
        // Clears earlier started activities so the returned intent belongs to this tap alone; the
        // result is null if the tap started nothing.
        shadowOf(player).clearNextStartedActivities();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the link itself instead of letting the WebView load it.
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void aboutLoadsTheOnlinePageAndItsLinksLeaveTheAppByTheRightIntents() {
        tinyPlayer player = host.launch();
        WebView web = openAbout(player);
        String base = context.getString(R.string.about_baseurl);
        // With the shadow's default connectivity, the online base URL is the one loaded.
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
        assertEquals("com.vallalin.tinyplayer RC1", web.getSettings().getUserAgentString());

        Intent donate = tapLink(player, web, "https://www.paypal.com/donate?id=1");
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("https://www.paypal.com/donate?id=1", donate.getDataString());
        assertEquals("mailto:someone@example.invalid", tapLink(player, web, "mailto:someone@example.invalid").getDataString());
        // Paths "%rate" and "%buy" under the base URL open store pages: the app's own package for
        // rating, and the package in app_plus for the upgrade.
        assertEquals("market://details?id=com.vallalin.tinyplayer", tapLink(player, web, base + "/%rate/").getDataString());
        assertEquals("market://details?id=" + context.getString(R.string.app_plus), tapLink(player, web, base + "/%buy/").getDataString());

        // Other links load in the page itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/changelog"));
    }

    @Test
    public void aDeviceWithoutMobileRadioOffWifiGetsTheOfflinePage() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is reported disconnected and mobile has no network info at all, as on a device
        // without a mobile radio.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(context.getString(R.string.about_baseurl_offline), shadowOf(openAbout(host.launch())).getLastLoadedUrl());
    }

    @Test
    public void offlineTheOfflinePageLoadsAndFailuresAreReported() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are reported disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        tinyPlayer player = host.launch();
        WebView web = openAbout(player);
        assertEquals(context.getString(R.string.about_baseurl_offline), shadowOf(web).getLastLoadedUrl());

        // No store app on this device: the upgrade link reports it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent; the
        // link still counts as handled, and the failure shows up only in the message log.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, context.getString(R.string.about_baseurl) + "/%buy/"));
        assertTrue(player.notifications.messageLog.contains("Can't open tinyPlayer+ Google Play page."));

        // A load error is reported as page_about_error, then the failing URL, then the error
        // description on a new line.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.invalid/tinyplayer/help");
        assertTrue(player.notifications.messageLog.contains(context.getString(R.string.page_about_error)
                + "https://example.invalid/tinyplayer/help\nnet::ERR_NAME_NOT_RESOLVED"));
    }
}
