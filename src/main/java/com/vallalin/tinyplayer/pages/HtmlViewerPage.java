/*
 * Shows either a web page or inline HTML in a WebView, with an optional header view above it that
 * is built from the page's arguments Bundle. That Bundle is the shared state: createView wires the
 * WebView and then calls updateArguments, which rebuilds the header, hides the WebView behind an
 * empty view and loads either "url" (when "loadUrl" is set) or "data". Link clicks and the
 * feed-source menu item write a new "url" into the same Bundle and send it back through
 * updateArguments. Each load invalidates the menu so that setMenuVisible can re-read the WebView's
 * history for the back button.
 */
package com.vallalin.tinyplayer.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.LinearLayout;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlViewerPage extends Page {
	private LinearLayout rootLayout;

	private WebView webView;
	private View emptyView;
	/**
	 * When true, clicked links are loaded inside this page; when false they are handed to an
	 * external ACTION_VIEW activity.
	 */
	private boolean loadUrlsInPage = true;

	/**
	 * Mutated in place by link clicks and menu actions, and replaced by whatever Bundle
	 * updateArguments receives.
	 */
	private Bundle arguments;

	public HtmlViewerPage(final tinyPlayer player, Bundle arguments) {
		super(player);

		this.arguments = arguments;
	}

	@Override
	public View createView(ViewGroup container) {
		view = player.getLayoutInflater().inflate(R.layout.htmlviewerpage, container, false);

		rootLayout = (LinearLayout)view.findViewById(R.id.HTMLViewerPage_Root);
		webView = (WebView)view.findViewById(R.id.WebView);
		emptyView = view.findViewById(R.id.emptyview);

		final WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from API 11, so older devices skip the software layer.
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		settings.setJavaScriptEnabled(true);

		webView.setVerticalScrollBarEnabled(true);
		webView.setVerticalScrollbarOverlay(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView reports progress as 0..100, which is scaled to 0..10000 here, e.g. 50
				// becomes 5000.
				player.setProgress(newProgress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Reveals the WebView that updateArguments hid, and resets the scroll so a new
				// page does not keep the previous page's offset.
				emptyView.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				view.scrollTo(0, 0);

				// make sure the back button is shown when a new page is loaded
				HtmlViewerPage.this.player.invalidateOptionsMenu();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link goes through updateArguments instead of being followed directly, so
				// the header is rebuilt and the URL is stored in the Bundle. Returning true stops
				// the WebView from also loading the link itself.
				if (loadUrlsInPage) {
					arguments.putBoolean("loadUrl", true);
					arguments.putString("url", url);
					updateArguments(arguments);
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					player.startActivity(intent);
				}

				// make sure the back button is shown when a new site is opened
				HtmlViewerPage.this.player.invalidateOptionsMenu();

				return true;
			}
		});

		webView.setBackgroundColor(Color.TRANSPARENT);

		updateArguments(arguments);
		return view;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onOptionsItemSelected(int id) {
		switch (id) {
			case R.id.FeedSrcButton:
				// Loads "feedurl" through the same path as a link click. If that key is missing,
				// "url" becomes null and updateArguments falls back to "data", if the Bundle has
				// any.
				arguments.putBoolean("loadUrl", true);
				arguments.putString("url", arguments.getString("feedurl"));
				updateArguments(arguments);
				break;
			case R.id.HTMLBackButton:
				if (webView != null) {
					webView.goBack();
				}
				break;
			case R.id.openbrowser:
				// A null or empty URL is never handed to an external viewer.
				if (webView != null && webView.getUrl() != null && !webView.getUrl().isEmpty()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(webView.getUrl()));

					player.startActivity(intent);
				}

				break;
		}
	}

	@Override
	public void updateArguments(Bundle newArgs) {
		// A child count above two is treated as a header left by an earlier call at index 0, so it
		// is removed first. Without this, repeated calls would stack headers.
		if (rootLayout.getChildCount() > 2) {
			rootLayout.removeViewAt(0);
		}

		if (newArgs.containsKey("pagetype")) {
			// valueOf throws for an unknown name; any type other than the three below leaves no
			// header.
			final Page.PageType type = Page.PageType.valueOf(newArgs.getString("pagetype"));
			switch (type) {
				case FEEDS:
					rootLayout.addView(FeedPage.createHeaderView(player, rootLayout, newArgs), 0);
					break;
				case PODCASTS:
					rootLayout.addView(EpisodeDialog.createItemView(player, rootLayout, newArgs), 0);
					break;
				case CHAPTERS:
					rootLayout.addView(ChapterPage.createChapterView(player, rootLayout, newArgs), 0);
					break;
			}
		}

		// Content stays hidden until onPageFinished shows it again.
		emptyView.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);

		arguments = newArgs;
		// update the menu according to the new arguments. Especially about the back button
		// after the view has changed.
		player.invalidateOptionsMenu();

		// A usable "url" wins over "data". With "loadUrl" set but an empty url, "data" is loaded
		// instead; with neither, the old content stays hidden.
		if (newArgs.containsKey("loadUrl") && newArgs.getString("url") != null && !newArgs.getString("url").isEmpty()) {
			webView.loadUrl(newArgs.getString("url"));
		} else if (newArgs.containsKey("data")) {
			// The null base URL means relative links in the HTML have no base to resolve against.
			webView.loadDataWithBaseURL(null, newArgs.getString("data"), "text/html", "utf-8", null);
		}
	}

	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
		menu.setGroupVisible(R.id.HTMLViewerMenuGroup, visible);

		menu.findItem(R.id.FeedSrcButton).setVisible(arguments != null && arguments.containsKey("feedurl"));
		// The back item follows the WebView history, which is why every load invalidates the
		// options menu.
		menu.findItem(R.id.HTMLBackButton).setVisible(webView != null && webView.canGoBack());
		// about:blank is excluded because onPause loads it while the activity finishes.
		menu.findItem(R.id.openbrowser).setVisible(webView != null && webView.getUrl() != null && !webView.getUrl().isEmpty() && !webView.getUrl().equals("about:blank"));
	}

	@Override
	public String getTitle() {
		// An empty or missing title falls back to the generic item-description string.
		String title = arguments.getString("title");
		if (title != null && !title.isEmpty()) {
			return title;
		}
		return player.getString(R.string.page_podcast_item_description);
	}

	@Override
	public int getIconRes() {
		return R.drawable.properties;
	}

	@Override
	public boolean onBackPressed() {
		if (webView != null) {
			// Returns true only when it actually navigated back within the WebView history.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAttach() {
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onRefresh() {
		updateArguments(arguments);
	}

	@Override
	public void onStart() {
		if (webView != null) {
			webView.requestFocus();
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// The WebView is detached from the layout before it is destroyed.
			rootLayout.removeView(webView);
			webView.removeAllViews();
			webView.stopLoading();
			webView.destroy();
		}
	}

	@Override
	public void onPause() {
		if (webView != null) {
			// pauseTimers pauses JavaScript timers for all WebViews in the process, not just this
			// one.
			webView.pauseTimers();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onPause();
			}

			// make sure no active content keeps running
			if (player.isFinishing())
				webView.loadUrl("about:blank");
		}
	}

	@Override
	public void onResume() {
		if (webView != null) {
			webView.resumeTimers();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onResume();
			}
		}
	}

	@Override
	public Bundle getArguments() {
		return arguments;
	}

	@Override
	public PageType getType() {
		return PageType.HTMLViewer;
	}
}
