/*
 * Shows a web page inside a WebView and keeps it in step with the page lifecycle. createView
 * inflates the layout and sets up the WebView. It then picks an online or offline start URL from
 * the current network state and loads it, while updateArguments later reloads the online URL with
 * a new sub-path. Payment, mail, rating and purchase links are sent away from the WebView, and
 * onPageFinished swaps the placeholder for the WebView and refreshes the menu so the back item
 * follows the WebView history. Pause, resume and destroy are passed on to the WebView, and each
 * does nothing until createView has run.
 */
package com.vallalin.tinyplayer.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.misc.PlusLinkClickListener;
import com.vallalin.tinyplayer.tinyPlayer;
import com.crashlytics.android.Crashlytics;

@SuppressLint("SetJavaScriptEnabled")
public class AboutPage extends Page {

    private WebView webView;
    /**
     * Last arguments given: their "suburl" string is appended to the base URL, and null means the
     * base URL alone.
     */
    private Bundle arguments;
    /**
     * Placeholder shown until a page finishes loading; if createView takes neither URL branch, it
     * stays visible.
     */
    private View emptyView;

    /**
     * Handles the purchase link; built once per page from the activity.
     */
    private PlusLinkClickListener purchaseListener;

    public AboutPage(tinyPlayer context, Bundle arguments) {
        super(context);

        this.arguments = arguments;

        purchaseListener = new PlusLinkClickListener(player);
    }

    @Override
    public View createView(ViewGroup container) {
        view = player.getLayoutInflater().inflate(R.layout.aboutpage, container, false);
        emptyView = view.findViewById(R.id.emptyview);

        webView = (WebView) view.findViewById(R.id.WebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        // Fallback placed in the user agent when the package lookup below fails.
        String version = "unknown version";
        try {
            PackageInfo pInfo = player.getPackageManager().getPackageInfo(player.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // The server sees the package name, a space and the version name, e.g. "<package> 1.2".
        settings.setUserAgentString(player.getPackageName() + " " + version);

        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // WebView reports 0 to 100, while the activity progress bar takes 0 to 10000, so
                // 40 becomes 4000 and 100 becomes the full 10000.
                player.setProgress(100 * progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Plain substring matches, so a URL containing one of these words anywhere is
                // handed to an outside app by ACTION_VIEW; returning true keeps the WebView from
                // loading it.
                if (url.contains("paypal") || url.contains("flattr") || url.contains("mailto")) {
                    player.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    return true;
                } else if (url.endsWith("%rate/")) {

                    player.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + player.getPackageName())));

                    return true;
                } else if (url.endsWith("%buy/")) {

                    // A URL ending in "%buy/" runs the purchase action, passing no view.
                    purchaseListener.onClick(null);

                    return true;
                }

                // Any other URL loads inside the WebView itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, not just the first; rebuilding the menu makes
                // setMenuVisible read canGoBack again for the back item.
                emptyView.setVisibility(View.GONE);
                AboutPage.this.webView.setVisibility(View.VISIBLE);
                player.invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Shows the localized prefix, then the failing URL and, on a new line, the error
                // description.
                player.notifications.error((player.getString(R.string.page_about_error)) + failingUrl + "\n" +
                        description);
            }
        });

        // Transparent so the layout background shows behind pages without their own background.
        webView.setBackgroundColor(Color.TRANSPARENT);

        ConnectivityManager conMgr = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without Wi-Fi or mobile radio has no info for it (null), which counts as
        // disconnected.
        NetworkInfo wifi = conMgr != null ? conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        NetworkInfo mobile = conMgr != null ? conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
        // Either network connected counts as online: the base URL is loaded, with the "suburl"
        // argument appended when arguments exist.
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED
                || mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            if (arguments != null)
                webView.loadUrl(player.getResources().getString(R.string.about_baseurl) + arguments.getString("suburl"));
            else
                webView.loadUrl(player.getResources().getString(R.string.about_baseurl));
        } else if (mobile == null || mobile.getState() == NetworkInfo.State.DISCONNECTED
                || wifi == null || wifi.getState() == NetworkInfo.State.DISCONNECTED) {
            // Offline page when either network is absent or disconnected: Wi-Fi DISCONNECTED with
            // mobile CONNECTING gives this page, but both CONNECTING matches neither branch and
            // nothing is loaded.
            webView.loadUrl(player.getResources().getString(R.string.about_baseurl_offline));
        }

        return view;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onOptionsItemSelected(int item) {
        // Only the back item is handled; it steps back in the WebView history, and setMenuVisible
        // keeps it disabled when there is none.
        switch (item) {
            case R.id.BackButton:
                webView.goBack();
                break;
        }
    }

    @Override
    public void updateArguments(Bundle arguments) {
        // Reloads at once without checking connectivity and needs the WebView from createView;
        // Page.reload passes null here, which loads the base URL.
        this.arguments = arguments;

        if (arguments != null) {
            webView.loadUrl(player.getResources().getString(
                    R.string.about_baseurl) + arguments.getString("suburl"));
        } else {
            webView.loadUrl(player.getResources().getString(R.string.about_baseurl));
        }
    }

    @Override
    public void setMenuVisible(Menu menu, boolean visible) {
        menu.setGroupVisible(R.id.AboutMenuGroup, visible);
        // Before createView there is no WebView, so the back item keeps its current enabled state.
        if (webView != null)
            menu.findItem(R.id.BackButton).setEnabled(webView.canGoBack());
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.menu_about);
    }

    @Override
    public int getIconRes() {
        return R.drawable.properties;
    }

    @Override
    public boolean onBackPressed() {
        // Back steps through the WebView history while there is any; false lets the caller handle
        // the back press.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Detaches the WebView from the page root first, then stops loading and destroys it;
            // the WebView can't be used after destroy.
            ViewGroup root = (ViewGroup) view.findViewById(R.id.AboutPage_Root);
            root.removeView(webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // pauseTimers pauses timers for every WebView in the process, not only this one;
            // WebView.onPause exists from API 11 on, hence the version check.
            webView.pauseTimers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
            if (player.isFinishing()) {
                // When the activity is finishing, a blank page replaces the loaded content.
                webView.loadUrl("about:blank");
            }
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            // Mirrors onPause: process-wide timers first, then this WebView on API 11 and up.
            webView.resumeTimers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        }
    }

    @Override
    public PageType getType() {
        return PageType.ABOUT;
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

}
