/*
 * Shows one podcast feed as an expandable episode list and starts playback, streaming or downloads
 * for its episodes. FeedLoadTask fetches and parses the feed off the UI thread, sorts the episodes
 * by sortMode and hands an EpisodeAdapter to the list. The load-more footer then runs
 * AppendFeedTask on nextPageUrl to extend that same list. The page's Bundle arguments drive
 * everything: updateArguments either restores a list saved by getArguments or starts a fresh load,
 * and the sort, alternate-feed and retry actions all go back through it. Search swaps in a
 * filtered adapter over the allEpisodes snapshot until onClose puts the full list back, while the
 * static helpers handle downloads, metadata files, action menus and page opening without needing a
 * page instance.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.dialogs.ImageDialog;
import com.vallalin.tinyplayer.dialogs.actions.MenuItem2;
import com.vallalin.tinyplayer.dialogs.actions.PopupMenu;
import com.vallalin.tinyplayer.dialogs.actions.PopupMenu.OnItemSelectedListener;
import com.vallalin.tinyplayer.misc.RoundedCornersTransformation;
import com.vallalin.tinyplayer.pages.FavoritesFragment.ItemType;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.podcast.PodcastParser.FeedLink;
import com.vallalin.tinyplayer.podcast.PodcastParser.ParseMode;
import com.vallalin.tinyplayer.sync.PodcastDownloadService;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.util.FileSerializer;
import com.vallalin.tinyplayer.util.StorageUtils;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.crashlytics.android.Crashlytics;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

public class EpisodeDialog extends PageBase implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Loads the whole feed in the background with up to three attempts. The String params are the
	 * feed id (or "-1"), the feed URL and the list position to select afterwards (or "-1").
	 */
	private class FeedLoadTask extends AsyncTask<String, String, Integer> {

		/**
		 * Set only after a successful cache write, so finishLoad refreshes the feeds page only
		 * when its stored data changed. It is atomic because the worker thread writes it and the
		 * UI thread reads it.
		 */
		AtomicBoolean cacheUpdated = new AtomicBoolean(false);

		@Override
		protected Integer doInBackground(String... params) {
			EpisodeInfo[] epInfo = null;
			InputStream istream = null;
			int selection = Integer.parseInt(params[2]);

			// An attempt counts as done only when it yields at least one episode, so a feed that
			// parses but has no items is fetched three times before the task gives up.
			for (int i = 0; i<3 && !isCancelled();i++) {

				try {
					publishProgress(player.getString(R.string.podcastprogress_dlfeed));
					istream = UrlUtils.openUrlStream(params[1]);
					publishProgress(player.getString(R.string.podcastprogress_parsefeed));
					PodcastParser.Podcast podcast = PodcastParser.parse(istream, ParseMode.Complete, params[1]);

					// Update feed info in cache
					publishProgress(player.getString(R.string.podcastprogress_updatecache));
					// A feed id of -1 marks a feed with no cache entry, so nothing is saved and
					// cacheUpdated stays false.
					if (Integer.parseInt(params[0]) != -1) {
						FeedPage.saveFeedInfo(player, Integer.parseInt(params[0]), podcast);
						cacheUpdated.set(true);
					}
					// nextPageUrl, altFeeds and hasImages are page fields written here on the
					// worker thread; finishLoad and the adapter read them only after the task has
					// posted its result.
					nextPageUrl = podcast.nextPageUrl;
					altFeeds = podcast.links == null ? null : podcast.links.toArray(new FeedLink[0]);
					publishProgress(player.getString(R.string.podcastprogress_listepisodes));
					epInfo = new EpisodeInfo[podcast.items.size()];

					// Reset on every attempt, then set when any episode has a non-empty image; the
					// adapter uses it to pick the icon size and to decide whether descriptions
					// show.
					hasImages = false;
					for (int index = 0; podcast.items.size() > index; index++) {
						epInfo[index] = new EpisodeInfo(podcast.items.get(index));

						if (epInfo[index].episode.image != null && !epInfo[index].episode.image.isEmpty()) {
							hasImages = true;
						}
					}
					// Sorting happens here, before any adapter exists, so a change of sort mode
					// needs a full reload through updateArguments.
					sortEpisodes(epInfo);
				} catch (XmlPullParserException e) {
					Log.d("PodcastPage", "XML parse error");
					e.printStackTrace();
					Crashlytics.logException(e);
				} catch (IOException e) {
					Log.d("PodcastPage", "Network error");
					e.printStackTrace();
					Crashlytics.logException(e);
				} catch (Exception e) {
					Log.d("PodcastPage", "General error");
					e.printStackTrace();
					Crashlytics.logException(e);
				} finally {
					if (istream != null) {
						try {
							istream.close();
						} catch (IOException e) {e.printStackTrace();Crashlytics.logException(e);}
					}
					// Guarantees a non-null array even when every step failed, so the adapter
					// below is built over an empty list instead of null.
					if (epInfo == null) {
						epInfo = new EpisodeInfo[]{};
					}
				}
				if (epInfo != null && epInfo.length >= 1) {
					break;
				}
			}
			// Built on the worker thread but attached to the list only in finishLoad; the
			// selection index read from params[2] is returned unchanged for onPostExecute.
			adapter = new EpisodeAdapter(player, R.layout.podcastitem, epInfo);

			return selection;
		}

		/**
		 * Runs on the UI thread: hides the spinner, clears loading so setMenuVisible enables
		 * search again, swaps the footer and adapter, and restores the requested position.
		 */
		protected void finishLoad(Integer result){
			super.onPostExecute(result);

			listView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			loading = false;
			player.invalidateOptionsMenu();

			if (adapter != null) {

				// The old footer is removed first so the list never carries two load-more footers;
				// a new one is added only when the feed reported a further page.
				if (loadMoreView != null) {
					listView.removeFooterView(loadMoreView);
					loadMoreView = null;
				}
				if (nextPageUrl != null && !nextPageUrl.isEmpty()) {
					createLoadMoreView(listView);
					listView.addFooterView(loadMoreView);
				}

				listView.setAdapter(adapter);
				EpisodeDialog.this.onAttach();

				// -1 is the no-selection value that updateArguments always passes in params[2].
				if (result != -1) {
					listView.setSelection(result);
				}

				// The feeds page is refreshed only if it exists and its view has been created,
				// since onRefresh would otherwise touch views that are not there.
				if (cacheUpdated.get()) {
					if (player.pageAdapter.pageExists(PageType.FEEDS)) {
						if (player.pageAdapter.getPage(PageType.FEEDS).getView() != null) {
							player.pageAdapter.getPage(PageType.FEEDS).onRefresh();
						}
					}
				}
			}
			else
			{
				reload();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishLoad(result);
		}


		/**
		 * Shows the latest stage message in the loading view's label; only the first value is
		 * used.
		 */
		protected void showProgress(String ...values) {
			super.onProgressUpdate(values);
			Thread.yield();
			((TextView) loadingView.findViewById(R.id.loadinglabel)).setText(values[0]);
			Thread.yield();
		}

		@Override
		protected void onProgressUpdate(String ...values) {
			showProgress(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			loading = true;
			player.invalidateOptionsMenu();
		}

	}

	/**
	 * Fetches the next feed page from params[1] and merges its episodes behind the shown ones,
	 * retrying up to three times; params[0] is not read.
	 */
	private class AppendFeedTask extends AsyncTask<String, Void, Void> {
		// the list with the page added, handed to the shown adapter on the UI thread (finishAppend)
		private EpisodeInfo[] appended;

		/**
		 * Works on a new array, so adapter.episodes keeps its old content until finishAppend swaps
		 * the merged array in.
		 */
		protected Void appendEpisodes(String ...params) {
			EpisodeInfo[] epInfo = null;
			InputStream istream = null;
			for (int i = 0; i<3 && !isCancelled();i++) {

				try {
					istream = UrlUtils.openUrlStream(params[1]);
					PodcastParser.Podcast podcast = PodcastParser.parse(istream, ParseMode.Complete, params[1]);
					nextPageUrl = podcast.nextPageUrl;
					altFeeds = podcast.links == null ? null : podcast.links.toArray(new FeedLink[0]);
					// The new array holds the old count plus the page size, e.g. 20 shown and 10
					// fetched give 30 slots; the old entries are copied to the front.
					epInfo = new EpisodeInfo[adapter.episodes.length+podcast.items.size()];
					System.arraycopy(adapter.episodes, 0, epInfo, 0, adapter.episodes.length);
					// Worked example: the shown list [3,2,1] is reversed back to [1,2,3], the new
					// items 4 and 5 follow, and sortEpisodes turns [1..5] into [5,4,3,2,1].
					if (sortMode == 35) {
						// back to feed order, as sortEpisodes reverses the whole list
						Collections.reverse(Arrays.asList(epInfo).subList(0, adapter.episodes.length));
					}
					for (int index = adapter.episodes.length; index<epInfo.length; index++) {
						epInfo[index] = new EpisodeInfo(podcast.items.get(index-adapter.episodes.length));
					}
					sortEpisodes(epInfo);
				} catch (XmlPullParserException e) {
					Log.d("PodcastPage", "XML parse error");
					e.printStackTrace();
					Crashlytics.logException(e);
					// A failed attempt leaves an empty array, which the length check below treats
					// as no progress.
					epInfo = new EpisodeInfo[]{};
				} catch (IOException e) {
					Log.d("PodcastPage", "Network error");
					e.printStackTrace();
					Crashlytics.logException(e);
					epInfo = new EpisodeInfo[]{};
				} catch (Exception e) {
					Log.d("PodcastPage", "General error");
					e.printStackTrace();
					Crashlytics.logException(e);
					epInfo = new EpisodeInfo[]{};
				} finally {
					if (istream != null) {
						try {
							istream.close();
						} catch (IOException e) {e.printStackTrace();Crashlytics.logException(e);}
					}
				}
				// Stops once at least one new episode was added; with 20 shown, a result of 20
				// means the page brought nothing and another try follows.
				if (epInfo.length >= adapter.episodes.length + 1) {
					break;
				}
			}
			// After three failed tries this is empty, and finishAppend then keeps the shown list.
			appended = epInfo;

			return null;
		}

		/**
		 * Swaps the footer as finishLoad does, then replaces the adapter's array;
		 * notifyDataSetChanged is enough because EpisodeAdapter takes its count and items from
		 * episodes, not from ArrayAdapter's own list.
		 */
		protected void finishAppend(Void result){
			super.onPostExecute(result);
			if (loadMoreView != null) {
				listView.removeFooterView(loadMoreView);
				loadMoreView = null;
			}
			if (nextPageUrl != null && !nextPageUrl.isEmpty()) {
				createLoadMoreView(listView);
				listView.addFooterView(loadMoreView);
			}
			// An empty result keeps the old episodes, so a failed page never clears the list.
			if (appended.length > 0) {
				adapter.episodes = appended;
			}
			adapter.notifyDataSetChanged();
			loading = false;
			player.invalidateOptionsMenu();
		}

		@Override
		protected void onPostExecute(Void result) {
			finishAppend(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
			player.invalidateOptionsMenu();
			// Shows the footer's spinner while the page loads; finishAppend replaces the footer,
			// which also drops this spinner state.
			if (loadMoreView != null) {
				loadMoreView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String ...params) {
			return appendEpisodes(params);
		}
	}

	/**
	 * Queues one episode with the system DownloadManager after checking the target paths and free
	 * space. The result is a pair ["info" or "error", message] that is broadcast back to the app.
	 */
	public static class DownloadTask extends AsyncTask<PodcastParser.Episode, Void, String[]> {

		/**
		 * Weak, so the task does not keep a context alive; it is cleared once the result has been
		 * sent.
		 */
		WeakReference<Context> contextRef;

		public DownloadTask(Context context) {
			// the application's context: the activity may be gone (collected) before the task ends
			contextRef = new WeakReference<Context>(context.getApplicationContext());
		}

		/**
		 * Picks the broadcast action from result[0]; any other tag sends nothing, and the
		 * reference is cleared either way.
		 */
		protected void showResult(String ...result){
			super.onPostExecute(result);
			if (result[0].equals("info")) {
				Intent intent = new Intent("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_INFO");
				intent.putExtra("message", result[1]);
				contextRef.get().sendBroadcast(intent);
			} else if (result[0].equals("error")) {
				Intent intent = new Intent("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_ERROR");
				intent.putExtra("message", result[1]);
				contextRef.get().sendBroadcast(intent);
			}
			contextRef.clear();
		}

		@Override
		protected void onPostExecute(String ...result) {
			showResult(result);
		}

		protected String[] doDownload(PodcastParser.Episode ...episodes) {
			String[] retVal;
			PodcastParser.Episode episode = episodes[0];

			// Metadata is written before any of the checks below; saveMetadata applies the same
			// root and containment rules on its own.
			saveMetadata(contextRef.get(), episode);

			Log.d("PodcastPage", "Downloading podcast url = " + episode.enclosureUrl);
			DownloadManager downloadManager = (DownloadManager) contextRef.get().getSystemService(Context.DOWNLOAD_SERVICE);

			// The root falls back to external storage when the preference is unset; files go to
			// <root>/Podcasts/<showTitle>/.
			String root = contextRef.get().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());

			File podcastDir = new File(root+File.separator+"Podcasts"+File.separator+episode.showTitle);
			// Canonical containment check: a show title such as "../x" resolves outside
			// <root>/Podcasts, and the download is refused before any folder is created.
			if (!isInsideDir(new File(root+File.separator+"Podcasts"), podcastDir)) {
				return new String[]{"error", "Invalid download folder: "+podcastDir.getPath()};
			}
			if (!StorageUtils.isWritable(podcastDir)) {
				return new String[]{"error", "No write permission: "+podcastDir.getPath()};
			}
			if (!podcastDir.exists()) {
				podcastDir.mkdirs();
			}
			String fileName = UrlUtils.getFileNameFromUrl(episode.enclosureUrl);
			// Both the media file and its per-episode image name must stay inside the show folder;
			// a URL-derived name that climbs out fails here before anything is queued.
			if (!isInsideDir(podcastDir, new File(podcastDir, fileName))
					|| !isInsideDir(podcastDir, new File(podcastDir, ".image_" + UrlUtils.stripExtension(fileName)))) {
				return new String[]{"error", "Invalid file name: "+fileName};
			}
			// The episode's own image is stored as .image_<name> and always replaced. Without one,
			// the show image goes to a shared .image file and is fetched only if that file is
			// missing.
			if (episode.image != null && !episode.image.isEmpty() && !isCancelled()) {
				Log.d("PodcastPage", "Downloading podcast image..");
				File targetFile = new File(podcastDir, ".image_" + UrlUtils.stripExtension(fileName));
				if (targetFile.exists()) {
					targetFile.delete();
				}
				Uri remoteUrl = Uri.parse(UrlUtils.resolveRedirects(episode.image));
				Request req = new Request(remoteUrl);
				req.setDestinationUri(Uri.fromFile(targetFile));
				// Image downloads are hidden from the Downloads UI and, on API 11 and up, from
				// notifications.
				req.setVisibleInDownloadsUi(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					req.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
				}
				downloadManager.enqueue(req);
			} else if (episode.showImage != null && !episode.showImage.isEmpty() && !isCancelled()) {
				Log.d("PodcastPage", "Downloading feed image..");
				File targetFile = new File(podcastDir, ".image");
				if (!targetFile.exists()) {
					Uri remoteUrl = Uri.parse(UrlUtils.resolveRedirects(episode.showImage));
					Request req = new Request(remoteUrl);
					req.setDestinationUri(Uri.fromFile(targetFile));
					req.setVisibleInDownloadsUi(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						req.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
					}
					downloadManager.enqueue(req);
				}
			}
			File outFile = new File(podcastDir.getAbsolutePath() + File.separator + fileName);
			// Any earlier copy of the episode is deleted so the queued download writes to a fresh
			// file.
			if (outFile.exists()) {
				outFile.delete();
			}

			// A length of 0 or less means unknown; the space check below is then skipped and the
			// download is queued anyway.
			long filesize = UrlUtils.getRemoteFileLength(episode.enclosureUrl);
			long availableSpace = outFile.getParentFile().getFreeSpace(); 
			Log.d("PodcastPage", "into file = " + outFile.getAbsolutePath());
			Log.d("PodcastPage", "free space = " + availableSpace / 1024 / 1024 + " Mb");
			Log.d("PodcastPage", "filesize = " + (filesize > 0 ? Formatter.formatFileSize(contextRef.get(), filesize) : "unknown"));
			// For example, a 120 MB file with 100 MB free is refused with an error message, while
			// with 200 MB free it is queued.
			if (filesize > 0 && filesize >= availableSpace) {
				retVal = new String[]
						{
						"error", 
						String.format(
								"Can't download %s. Only %s of available storage (%s needed).", 
								episode.title, 
								Formatter.formatFileSize(contextRef.get(), availableSpace), 
								Formatter.formatFileSize(contextRef.get(), filesize)
								)
						};
			} else {
				if (!isCancelled()) {
					Uri remoteUrl = Uri.parse(episode.enclosureUrl);
					Request req = new Request(remoteUrl);
					req.setDestinationUri(Uri.fromFile(outFile));
					// When the Wi-Fi preference is set, the request may use Wi-Fi only; otherwise
					// both mobile and Wi-Fi networks are allowed.
					boolean useWifiOnly = contextRef.get().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).getBoolean("podcast_download_wifi", contextRef.get().getResources().getBoolean(R.bool.default_podcast_download_wifi));
					req.setAllowedNetworkTypes(useWifiOnly ? Request.NETWORK_WIFI : Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
					req.setTitle(episode.title);
					req.setDescription("Downloading " + episode.showTitle + " episode ("+fileName+")");
					req.setVisibleInDownloadsUi(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Media scanning and a completion notification are requested only on API
						// 11 and up, where these calls exist.
						req.allowScanningByMediaScanner();
						req.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					downloadManager.enqueue(req);
				}
				retVal = new String[]{"info", String.format("Download of %s (%s) started.", episode.title, Formatter.formatFileSize(contextRef.get(), filesize))};
			}
			return retVal;
		}

		@Override
		protected String[] doInBackground(PodcastParser.Episode... episodes) {
			return doDownload(episodes);
		}

	}

	/**
	 * Row adapter over a plain EpisodeInfo array. Count and items come from episodes, so callers
	 * may replace that array and notify. A non-null filter switches rows to highlighted plain
	 * text.
	 */
	public class EpisodeAdapter extends ArrayAdapter {
		Context context;
		EpisodeInfo[] episodes = null;
		int layout;
		/**
		 * Lower-case search text, or null when rows are not filtered.
		 */
		private String filter;

		public EpisodeAdapter(Context context, int layout, EpisodeInfo[] episodes, String filter) {
			super(context, layout, episodes);
			this.context = context;
			this.episodes = episodes;
			this.layout = layout;
			this.filter = filter;
		}

		public EpisodeAdapter(Context context, int layout, EpisodeInfo[] episodes) {
			this(context, layout, episodes, null);
		}

		/**
		 * Caches a row's child views in its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView titleText, dateText, durationText, descText;
        	ImageView iconView;
        	View playButton, chapterButton;
		    LinearLayout container;
		}

		public EpisodeInfo getEpisode(int position) {
			return episodes[position];
		}

		@Override
		public int getCount() {
			return episodes.length;
		}

		@Override
		public Object getItem(int position) {
			return getEpisode(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Sizes, colors and hidden parts are applied only when a row is inflated; a recycled
			// row keeps what it got at that time.
			if (convertView == null) {

				LayoutInflater inflater = ((Activity) context).getLayoutInflater();

				convertView = inflater.inflate(layout, parent, false);

				holder = new ViewHolder();
		        holder.titleText = (TextView) convertView.findViewById(R.id.title);
		        holder.dateText = (TextView) convertView.findViewById(R.id.podcastdate);
		        holder.durationText = (TextView) convertView.findViewById(R.id.podcastduration);
		        holder.descText = (TextView) convertView.findViewById(R.id.podcastdescription); 
		        holder.container = (LinearLayout) convertView.findViewById(R.id.podcastitem);
		        holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				// Icons take the preference size only when some episode in the feed has an image,
				// otherwise the default size.
				holder.iconView.getLayoutParams().width = hasImages ? iconSize : defaultIconSize;
				holder.iconView.getLayoutParams().height = hasImages ? iconSize : defaultIconSize;
		        holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		        holder.titleText.setTextColor(textColor);
		        // Secondary text is a percentage of the title size, e.g. 16 sp at 75 percent gives
		        // 12 sp.
		        holder.dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSizePercent / 100.0f));
		        holder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSizePercent / 100.0f));
		        holder.descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSizePercent / 100.0f));
		        holder.dateText.setTextColor(secondaryTextColor);
		        holder.durationText.setTextColor(secondaryTextColor);
		        holder.descText.setTextColor(secondaryTextColor);
		        holder.playButton = convertView.findViewById(R.id.pli_play);
		        holder.chapterButton = convertView.findViewById(R.id.pli_chapter);
		        if (hideIcon) {
		    		convertView.findViewById(R.id.icon).setVisibility(View.GONE);
		        }
		        if (hideExpandButton) {
		    		convertView.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
		        }

		        convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

	        EpisodeInfo episode = episodes[position];
	        // Unfiltered rows render the description, episode.last(), as HTML. When the feed has
	        // no images and hideTextWithoutImages is set, the description is hidden instead.
	        if (filter == null) {
	            holder.titleText.setText(episode.episode.title);
	            if (!hasImages && hideTextWithoutImages) {
	    	        holder.descText.setVisibility(View.GONE);
	            } else {
		            holder.descText.setText(Html.fromHtml(episode.episode.isNotEmpty() ? episode.episode.last() : ""));
	            }
	        } else {
	        	// Only the first match is highlighted: indexOf on the lower-cased title gives the
	        	// start, and the span covers filter.length() characters from there.
	        	if (episode.episode.title.toLowerCase().contains(filter)) {
					Spannable str = new SpannableString(episode.episode.title);
					int start = episode.episode.title.toLowerCase().indexOf(filter);
					str.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), start, start + filter.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	                holder.titleText.setText(str);
				} else {
		            holder.titleText.setText(episode.episode.title);
				}
	        	if ((episode.episode.isNotEmpty() ? episode.episode.last() : "").toLowerCase().contains(filter)) {
					Spannable str = new SpannableString((episode.episode.isNotEmpty() ? episode.episode.last() : ""));
					int start = (episode.episode.isNotEmpty() ? episode.episode.last() : "").toLowerCase().indexOf(filter);
					str.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), start, start + filter.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		            holder.descText.setText(str);
				} else {
		            // A description without a match is shown only when the feed has images;
		            // otherwise the field is left empty.
		            holder.descText.setText(hasImages && episode.episode.isNotEmpty() ? episode.episode.last() : "");
				}
	        }

	        holder.dateText.setText(episode.episode.pubDateText);
	        holder.durationText.setText(episode.episode.duration);

			// Load and display any episode image if possible, or fall back to the default one.
			if (episode.episode.image != null && !episode.episode.image.isEmpty()) {
			    // The corner radius is one twentieth of the icon size in integer pixels, e.g. 96
			    // px gives 4 px.
			    com.squareup.picasso.Picasso.with(player)
			    	.load(episode.episode.image)
			    	.error(R.drawable.podcast)
			    	.placeholder(R.drawable.podcast)
			    	.resize(iconSize, iconSize)
			    	.centerInside()
			    	.transform(new RoundedCornersTransformation(iconSize/20))
			    	.into(holder.iconView);
			} else {
				// Cancels any pending load into this recycled view, so an image meant for an
				// earlier row cannot land here after the resource is set.
				com.squareup.picasso.Picasso.with(player).cancelRequest(holder.iconView);
				// Without an enclosure URL the row gets the feed icon and its play button is
				// disabled.
				if (isMissingUrl(episode)) {
					holder.iconView.setImageResource(R.drawable.feed);
					holder.playButton.setEnabled(false);
				} else {
					holder.playButton.setEnabled(true);
					holder.iconView.setImageResource(episode.playing ? R.drawable.play : R.drawable.podcast);
				}
			}

			// The chapters button works only when the parsed episode carries chapters.
			if (episode.episode.chapters != null) {
				holder.chapterButton.setEnabled(true);
			} else {
				holder.chapterButton.setEnabled(false);
			}

			if (episode.playing) {
				// From API 16 the row gets a three-stop gradient, with playingColor at the cpalpha
				// alpha on both ends and at full strength in the middle. Older versions get a flat
				// playingColor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					GradientDrawable gd = (GradientDrawable)player.getResources().getDrawable(R.drawable.currentlyplayingbg);
					int startColor = Color.argb(player.getResources().getInteger(R.integer.cpalpha), Color.red(playingColor), Color.green(playingColor),Color.blue(playingColor));
					gd.setColors(new int[] { 
							startColor, 
							playingColor, 
							startColor 
							});
					holder.container.setBackgroundDrawable(gd);
				} else {
					holder.container.setBackgroundColor(playingColor);
				}
			} else {
				// Rows that are not playing are reset to transparent, since a recycled row may
				// still carry the playing background.
				holder.container.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}

	}

	/**
	 * Wraps a parsed episode with a playing flag. It is Serializable so whole arrays can be saved
	 * in the page Bundle by getArguments and restored by updateArguments.
	 */
	public static class EpisodeInfo implements Serializable {
		PodcastParser.Episode episode;
		public boolean playing = false;

		public EpisodeInfo(PodcastParser.Episode episode) {
			this.episode = episode;
		}
	}

	/**
	 * Routes row taps, long taps and the expanded row's action buttons to the static episode
	 * actions.
	 */
	private class ItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {

		@Override
		public void onClick(View itemView, View buttonView, int position) {
			switch (buttonView.getId()) {
			case R.id.pli_play:
				showEpisodeActions(player, EpisodeDialog.this.adapter.getEpisode(position));
				break;
			case R.id.pli_chapter:
				openChapters(player, EpisodeDialog.this.adapter.getEpisode(position).episode);
				break;
			case R.id.pli_favorite:
				EpisodeInfo episode = EpisodeDialog.this.adapter.getEpisode(position);
				// The favorite is stored from the episode's own fields, keyed to its enclosure
				// URL.
				player.addFavorite(episode.episode.title, ItemType.EPISODE, episode.episode.enclosureUrl, episode.episode.pubDateText, episode.episode.duration, episode.episode.image);
				break;
			case R.id.pli_share:
				player.shareText(EpisodeDialog.this.adapter.getEpisode(position).episode.title);
				break;
			case R.id.pli_description:
				openDescription(player, EpisodeDialog.this.adapter.getEpisode(position).episode, isMissingUrl(EpisodeDialog.this.adapter.getEpisode(position)));
				break;
			default:
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// When the header is a real list header it takes position 0, so positions shift by
			// one; e.g. tapping position 3 opens episode 2.
			showEpisodeActions(player, EpisodeDialog.this.adapter.getEpisode(hasHeader ? position - 1 : position));
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view,
				int arg2, long arg3) {
			((ImageView) view.findViewById(R.id.expandable_toggle_button)).performClick();
			return true;
		}

	}

	/**
	 * Adds up the enclosure sizes of the given episodes in the background, then asks whether to
	 * download them all through PodcastDownloadService.
	 */
	public class DownloadAllTask extends AsyncTask<EpisodeInfo, Integer, String[]> {

		WeakReference<Context> contextRef;

		public DownloadAllTask(Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		protected void updateProgress(Integer ...values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onProgressUpdate(Integer ...values) {
			updateProgress(values);
		}

		protected void showResult(String ...result) {
			super.onPostExecute(result);
		    // Confirming starts one PodcastDownloadService request per episode in the adapter at
		    // the time of the click.
		    new AlertDialog.Builder(player)
		        .setMessage(result[1])
		        .setNegativeButton("Cancel", null)
		        .setPositiveButton("Download all!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						for (int i=0;i<EpisodeDialog.this.adapter.getCount();i++) {
							Intent intent = new Intent(player, PodcastDownloadService.class);
							intent.putExtra("podcastobj", EpisodeDialog.this.adapter.getEpisode(i).episode);
							player.startService(intent);
						}
					}
				})
		        .setCancelable(true)
		        .create().show();
				
		}

		protected String[] computeDownloadSize(EpisodeInfo ...values) {
			int i = values.length-1;
			long totalSize = 0;
			// Walks from the last episode to the first and stops early when cancelled, leaving a
			// partial total.
			while (i>=0 && !isCancelled()) {
				// Unknown lengths (-1) are fetched and stored back into the episode, so a later
				// run skips that request.
				if (values[i].episode.enclosureLength == -1) {
					values[i].episode.enclosureLength = UrlUtils.getRemoteFileLength(values[i].episode.enclosureUrl);
				}
				// Negative lengths count as zero; for example 30 MB, unknown and 20 MB add up to
				// 50 MB.
				totalSize += Math.max(0, values[i].episode.enclosureLength);
				Log.d("PodcastPage", String.format("[%d/%d] Combined download size: %s", values.length-i, values.length, Formatter.formatFileSize(contextRef.get(), totalSize)));
				i--;
			}
			return new String[]{"info", "All podcasts will take up approx. " + Formatter.formatFileSize(contextRef.get(), totalSize) + " on your device."};
		}

		@Override
		protected String[] doInBackground(EpisodeInfo... values) {
			return computeDownloadSize(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String ...result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	private Bundle arguments;
	/**
	 * The adapter currently shown; during search it holds the filtered rows while allEpisodes
	 * keeps the full list.
	 */
	private EpisodeAdapter adapter;
	/**
	 * Both task fields are kept so that a new load, a new page or onDestroy can cancel the task
	 * that is running.
	 */
	private AppendFeedTask appendTask;
	private FeedLoadTask feedLoadTask;
	/**
	 * loadMoreView is the footer for the next page and is null when there is none.
	 */
	private View loadingView, loadMoreView, emptyView;
	/**
	 * Alternate formats announced by the feed; the menu item shows only when this is non-empty.
	 */
	private FeedLink[] altFeeds;
	/**
	 * Null or empty means the feed has no next page and no load-more footer is added.
	 */
	private String nextPageUrl;
	private ActionSlideExpandableListView listView;
	SearchView searchView;
	/**
	 * Static, holds the latest DownloadTask started by downloadEpisode.
	 */
	private static DownloadTask currentDownload;
	private int playingColor;
	private boolean fastScroll;
	private int textColor;
	private int secondaryTextColor;
	private int textSize;
	// Sort mode codes: see sortEpisodes()
	private int sortMode = 34;
	private int secondaryTextSizePercent;
	/**
	 * Both icon sizes are in pixels, computed in onShow from dp values.
	 */
	private int iconSize;
	private int defaultIconSize;
	private boolean hideTextWithoutImages = true;
	private boolean hideIcon, hideExpandButton;
	private boolean hasImages = false;
	/**
	 * True only when the header is a real list header (API 19 and up), which shifts item positions
	 * by one.
	 */
	private boolean hasHeader = false;
	private boolean showHeader;
	/**
	 * Full list saved when search starts; filtering reads from it and onClose restores it.
	 */
	EpisodeInfo[] allEpisodes;
	boolean searchActive = false;
	/**
	 * True while a load or append runs; it disables the search item and keeps search from
	 * starting.
	 */
	boolean loading = false;

	public EpisodeDialog(tinyPlayer player, Bundle arguments) {
		super(player);
		this.arguments = arguments;
	}

	/**
	 * Builds a standalone, non-expandable row for the episode stored in args under "podcast" or
	 * "item", using default resource styling instead of the page's preferences. Returns null when
	 * neither key exists.
	 */
	protected static View createItemView(final Context context, ViewGroup parent, Bundle args) {
		String objKey = args.containsKey("podcast") ? "podcast" : args.containsKey("item") ? "item" : null;
		if (objKey != null) {
			final PodcastParser.Episode episode = (PodcastParser.Episode) args.getSerializable(objKey);

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.podcastitem, parent, false);

			view.findViewById(R.id.expandable).setVisibility(View.GONE);
			view.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
			view.findViewById(R.id.podcastdescription).setVisibility(View.GONE);
			TextView titleText = (TextView) view.findViewById(R.id.title);
			TextView dateText = (TextView) view.findViewById(R.id.podcastdate);
			TextView durText = (TextView) view.findViewById(R.id.podcastduration);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.default_podcastlist_textsize));
			titleText.setTextColor(context.getResources().getColor(R.color.default_podcastlist_textcolor));
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.default_podcastlist_textsize) * (context.getResources().getInteger(R.integer.default_podcastlist_textsize2) / 100.0f));
			durText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.default_podcastlist_textsize) * (context.getResources().getInteger(R.integer.default_podcastlist_textsize2) / 100.0f));
			dateText.setTextColor(context.getResources().getColor(R.color.default_podcastlist_textcolor2));
			durText.setTextColor(context.getResources().getColor(R.color.default_podcastlist_textcolor2));
			titleText.setText(episode.title);
			dateText.setText(episode.pubDateText);
			durText.setText(episode.duration);

			titleText.setSingleLine(false);

	        // Feed-only items show the feed icon until a remote image, if any, replaces it.
	        if (args.getBoolean("isFeedOnly")) {
				iconView.setImageResource(R.drawable.feed);
	        } else {
				iconView.setImageResource(R.drawable.podcast);
	        }
			// Prefers the episode image, then the show image; an empty result keeps the default
			// icon, and taps on it do nothing.
			final String imageUrl = episode.image != null && !episode.image.isEmpty() ? episode.image : episode.showImage != null && !episode.showImage.isEmpty() ? episode.showImage : "";
			if (!imageUrl.isEmpty()) {
			    com.squareup.picasso.Picasso.with(context)
			    	.load(imageUrl)
			    	.error(R.drawable.podcast)
			    	.placeholder(R.drawable.podcast)
			    	.resizeDimen(R.dimen.podcast_listitem_icon_size, R.dimen.podcast_listitem_icon_size)
			    	.transform(new RoundedCornersTransformation(context.getResources().getDimensionPixelSize(R.dimen.podcast_listitem_icon_cornerradius)))
			    	.into(iconView);
			}
			iconView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!imageUrl.isEmpty()) {
						new ImageDialog(context, episode.title, imageUrl, R.drawable.podcast_big);
					}
				}
			});
			return view;
		}
		return null;
	}

	/**
	 * Reads one serialized Episode from a file, such as a .meta_ file written by saveMetadata; any
	 * failure is logged and null is returned.
	 */
	public static PodcastParser.Episode loadEpisode(File episodeFile) {
		PodcastParser.Episode episode = null;
		Log.d("PodcastPage", "Loading podcast metadata from " + episodeFile.getPath());

		FileInputStream fileInput = null;
	    ObjectInputStream objectInput = null;
		try {
			fileInput = new FileInputStream(episodeFile);
			objectInput = new ObjectInputStream(fileInput);
			episode = (PodcastParser.Episode) objectInput.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			episode = null;
		} finally {
			try {
				// The object stream is closed before the file stream it wraps; close errors are
				// ignored.
				if (objectInput != null) {
					objectInput.close();
				}
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (IOException e) {}
		}
		return episode;
	}

	public static void downloadEpisode(Context context, PodcastParser.Episode episode) {
		// A null episode or one without an enclosure URL is ignored.
		if (episode != null && episode.enclosureUrl != null && !episode.enclosureUrl.isEmpty()) {
			// The preference chooses between the download service and the DownloadManager task.
			if (context.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).getBoolean("podcast_alt_downloader", context.getResources().getBoolean(R.bool.default_podcast_alt_downloader))) {
				// Service-based downloader
				Intent intent = new Intent(context, PodcastDownloadService.class);
				intent.putExtra("podcastobj", episode);
				context.startService(intent);
			} else {
				// DownloadManager-based downloader
				currentDownload = new DownloadTask(context);
				currentDownload.execute(episode);
			}
		}
	}

	public static void saveMetadata(Context context, PodcastParser.Episode episode) {
		// Write episode metadata
		if (episode != null) {
			Log.d("PodcastPage", "Downloading metadata..");
			String root = context.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());

			String fileName = UrlUtils.getFileNameFromUrl(episode.enclosureUrl);
			// write metadata (podcast object serialization)
			File episodeFile = new File(root+File.separator+"Podcasts"+File.separator+episode.showTitle + File.separator + ".meta_" + UrlUtils.stripExtension(fileName));
			// The same canonical containment check as in DownloadTask; a path outside the Podcasts
			// folder is logged and nothing is written.
			if (!isInsideDir(new File(root+File.separator+"Podcasts"), episodeFile)) {
				Log.d("PodcastPage", "Invalid metadata path: " + episodeFile.getPath());
				return;
			}
			// An old file is deleted first; if there is none, the show folder is created when
			// missing.
			if (episodeFile.exists()) {
				episodeFile.delete();
			} else if (!episodeFile.getParentFile().exists()) {
				episodeFile.getParentFile().mkdirs();
			}
			FileSerializer.writeObjectToFile(episode, episodeFile);
		}
	}

	public static void showEpisodeActions(final tinyPlayer player, final EpisodeInfo info) {
		// Without an enclosure URL only the description can be opened, marked as feed-only.
		if (isMissingUrl(info)) {
			openDescription(player, info.episode, true);
		} else {
			String fileName = UrlUtils.getFileNameFromUrl(info.episode.enclosureUrl);
			String root = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());
	
			// The same path DownloadTask writes to, so item 0 is offered only for an episode
			// already on disk.
			final File outFile = new File(root + "/Podcasts/" + info.episode.showTitle + File.separator + fileName);
	
			PopupMenu menu = new PopupMenu(player);
			menu.setHeaderTitle(info.episode.title);
			OnItemSelectedListener listener = new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(MenuItem2 item) {
					// Item ids: 0 plays the local file, 1 downloads, 2 streams, 3 opens the
					// description and 4 opens the chapters.
					switch(item.getItemId()) {
					case 0:
						player.playFile(outFile);
						break;
					case 1:
						downloadEpisode(player, info.episode);
						break;
					case 2:
						playEpisode(player, info.episode);
						break;
					case 3:
						// Description
						openDescription(player, info.episode, false);
						break;
					case 4:
						// Chapters
						openChapters(player, info.episode);
						break;
					}
					
				}
			};
			menu.setOnItemSelectedListener(listener);
			// Besides existing, the file must resolve inside the Podcasts folder before it can be
			// played.
			if (outFile.exists() && isInsideDir(new File(root + "/Podcasts"), outFile)) {
				menu.addItem(0, R.string.podcast_action0).setIcon(player.getResources().getDrawable(R.drawable.blank));
			}
			menu.addItem(1, R.string.podcast_action1).setIcon(player.getResources().getDrawable(R.drawable.blank));
			menu.addItem(2, R.string.podcast_action2).setIcon(player.getResources().getDrawable(R.drawable.blank));
			// The description entry is added only when the episode has content for it, and
			// chapters only when it has any.
			if (info.episode.isNotEmpty()) {
				menu.addItem(3, R.string.podcast_action3).setIcon(player.getResources().getDrawable(R.drawable.blank));
			}
			if (info.episode.chapters != null) {
				menu.addItem(4, R.string.podcast_action4).setIcon(player.getResources().getDrawable(R.drawable.blank));
			}
			menu.show();
		}
	}

	public static void openChapters(tinyPlayer player, PodcastParser.Episode episode) {
		Bundle arguments = new Bundle();
		arguments.putSerializable("podcast", episode);
		player.openPage(PageType.CHAPTERS, arguments, true);
	}

	/**
	 * Sends the episode to tinyService to open and play as a stream; seekTo is passed only when
	 * positive, so 0 starts from the beginning.
	 */
	public static void streamEpisode(tinyPlayer player, PodcastParser.Episode episode, int seekTo) {
		Log.d("PodcastPage", "Streaming podcast url = " + episode.enclosureUrl);

		Intent intent = new Intent(tinyService.ACTION_OPEN_STREAM_AND_PLAY, null, player, tinyService.class);
		intent.putExtra("podcastobj", episode);
		if (seekTo > 0) {
			intent.putExtra("seekto", seekTo);
		}
		player.startService(intent);
	}

	public static void playEpisode(tinyPlayer player, PodcastParser.Episode episode) {
		streamEpisode(player, episode, 0);
	}

	/**
	 * Opens the HTML viewer with the episode's HTML, the episode itself and the feed-only flag,
	 * returning to the podcasts page type.
	 */
	public static void openDescription(tinyPlayer player, PodcastParser.Episode episode, boolean isFeedOnly) {
		Bundle args = new Bundle();
		args.putSerializable("item", episode);
		args.putString("data", episode.toHtml());
		args.putBoolean("isFeedOnly", isFeedOnly);
		args.putString("title", player.getString(R.string.page_podcast_item_description));
		args.putString("pagetype", PageType.PODCASTS.name());

		player.openPage(PageType.HTMLViewer, args, true);
	}

	/**
	 * Sorts in place by sortMode: 34 feed order, 35 reversed feed order, 2 and 3 title up and
	 * down, 26 and 27 date up and down, 36 and 37 duration up and down. Unknown codes and empty
	 * input leave the array unchanged.
	 */
	private void sortEpisodes(EpisodeInfo[] episodes) {
		if (episodes == null || episodes.length == 0) {
			return;
		}

		Comparator<? super EpisodeInfo> comparator;

		switch (sortMode) {
		case 34:
			// Original feed order: do nothing
			return;
		case 35:
			// Original feed order, reversed
			List<EpisodeInfo> episodeList = Arrays.asList(episodes);
			Collections.reverse(episodeList);
			System.arraycopy(episodeList.toArray(), 0, episodes, 0, episodes.length);
			return;
		case 2:
			// Title ascending
			comparator = new Comparator<EpisodeInfo>(){
				public int compareEpisodes(EpisodeInfo o1, EpisodeInfo o2) {
					return o1.episode.title.compareTo(o2.episode.title);
				}
				@Override
				public int compare(EpisodeInfo object1, EpisodeInfo object2) {
					return compareEpisodes(object1, object2);
				}
			};
			break;
		case 3:
			// Title descending
			comparator = new Comparator<EpisodeInfo>(){
				public int compareEpisodes(EpisodeInfo o1, EpisodeInfo o2) {
					return o2.episode.title.compareTo(o1.episode.title);
				}
				@Override
				public int compare(EpisodeInfo object1, EpisodeInfo object2) {
					return compareEpisodes(object1, object2);
				}
			};
			break;
		case 26:
			// Date ascending
			comparator = new Comparator<EpisodeInfo>(){
				public int compareEpisodes(EpisodeInfo o1, EpisodeInfo o2) {
					// Compares publication dates numerically, older first.
					if (o1.episode.pubDate == o2.episode.pubDate) {
						return 0;
					} else if (o1.episode.pubDate > o2.episode.pubDate) {
						return 1;
					} else if (o1.episode.pubDate < o2.episode.pubDate) {
						return -1;
					} else {
						return 0;
					}
				}
				@Override
				public int compare(EpisodeInfo object1, EpisodeInfo object2) {
					return compareEpisodes(object1, object2);
				}
			};
			break;
		case 27:
			// Date descending
			comparator = new Comparator<EpisodeInfo>(){
				public int compareEpisodes(EpisodeInfo o1, EpisodeInfo o2) {
					if (o1.episode.pubDate == o2.episode.pubDate) {
						return 0;
					} else if (o1.episode.pubDate > o2.episode.pubDate) {
						return -1;
					} else if (o1.episode.pubDate < o2.episode.pubDate) {
						return 1;
					} else {
						return 0;
					}
				}
				@Override
				public int compare(EpisodeInfo object1, EpisodeInfo object2) {
					return compareEpisodes(object1, object2);
				}
			};
			break;
		case 36:
			// Duration ascending
			comparator = new Comparator<EpisodeInfo>(){
				public int compareEpisodes(EpisodeInfo o1, EpisodeInfo o2) {
					int duration1;
					int duration2;
					// If either duration fails to parse the pair counts as equal; otherwise the
					// difference of the parsed values puts shorter episodes first.
					try {
						duration1 = TimeUtils.parseHmsDuration(o1.episode.duration);
						duration2 = TimeUtils.parseHmsDuration(o2.episode.duration);
					} catch (NumberFormatException ex) {
						return 0;
					}
					return duration1 - duration2;
				}
				@Override
				public int compare(EpisodeInfo object1, EpisodeInfo object2) {
					return compareEpisodes(object1, object2);
				}
			};
			break;
		case 37:
			// Duration descending
			comparator = new Comparator<EpisodeInfo>(){
				public int compareEpisodes(EpisodeInfo o1, EpisodeInfo o2) {
					int duration1;
					int duration2;
					try {
						duration1 = TimeUtils.parseHmsDuration(o1.episode.duration);
						duration2 = TimeUtils.parseHmsDuration(o2.episode.duration);
					} catch (NumberFormatException ex) {
						return 0;
					}
					return duration2 - duration1;
				}
				@Override
				public int compare(EpisodeInfo object1, EpisodeInfo object2) {
					return compareEpisodes(object1, object2);
				}
			};
			break;
		default:
			return;
		}
		// Arrays.sort on objects is stable, so episodes that compare equal keep their feed order.
		Arrays.sort(episodes, comparator);
	}

	/**
	 * Builds a fresh footer each time; the caller adds it to the list and the field points at it
	 * until it is removed.
	 */
	private void createLoadMoreView(ViewGroup parent) {
		loadMoreView = player.getLayoutInflater().inflate(R.layout.loadmore, parent, false);
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the next page is appended; the arguments keep the feed's own URL for a reload
				if (appendTask != null) {
					appendTask.cancel(false);
				}
				appendTask = new AppendFeedTask();
				// Requests the stored next page with the feed id; arguments are left unchanged, so
				// a later reload starts from the feed's own URL.
				appendTask.execute(Integer.toString(arguments.getInt("feedid")), nextPageUrl);
			}
		});
	}

	/**
	 * Fills the empty view: null gives a load-failure message with a tappable Retry, and a name
	 * gives a not-found message with that name highlighted.
	 */
	private void showEmptyMessage(String episodeName) {
		String message;
		String errorText;
		TextView emptyViewText = (TextView) view.findViewById(R.id.description);
		// The icon is sized to the text size plus a fixed offset so it lines up with the label.
		int hSize = view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset) + (int)emptyViewText.getTextSize();
		Drawable icon = player.getResources().getDrawable(android.R.drawable.ic_menu_rotate);
		icon.setBounds(0,0,hSize,hSize);

		if (episodeName == null) {
			message = "Feed is malformed or not reachable. No entries were found. ";
			// The leading non-breaking space is the single character the icon span covers; the
			// clickable span covers it and the word.
			errorText = "\u00A0Retry";
		} else {
			message = "Podcast episode \"" + episodeName + "\" not found. ";
			errorText = "";
		}
		Spannable str = new SpannableString(message + errorText);

		if (episodeName != null) {
			// The name is found by a case-insensitive search in the message and highlighted for
			// its full length.
			str.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)), 
					(message + errorText).toLowerCase().indexOf(episodeName.toLowerCase())
					, (message + errorText).toLowerCase().indexOf(episodeName.toLowerCase()) + episodeName.length()
					, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// errorText first occurs right after message, so both spans start at message.length().
			str.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), (message + errorText).indexOf(errorText), (message + errorText).indexOf(errorText) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					updateArguments(arguments);
				}
			}, (message + errorText).indexOf(errorText), (message + errorText).indexOf(errorText) + errorText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		emptyViewText.setText(str);
		// LinkMovementMethod makes the clickable span react to taps.
		emptyViewText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Resolves both paths canonically, removing ".." and links, then tests the prefix; e.g.
	 * /sd/Podcasts/Show/a.mp3 is inside /sd/Podcasts, while /sd/Podcasts/../a.mp3 is not.
	 * Resolution errors count as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling like /sd/Podcasts2 from passing as inside
			// /sd/Podcasts.
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.equals(dirPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isMissingUrl(EpisodeInfo episode) {
		return episode.episode.enclosureUrl == null 
				|| episode.episode.enclosureUrl.isEmpty();
	}

	/**
	 * The dialog positions 0 to 7 map onto the sort codes that sortEpisodes understands.
	 */
	private void showSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(player);
		builder.setTitle(R.string.sortby_podcasts)
		.setItems(R.array.podcastlist_sortmenu, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               switch(which) {
		               case 0:
		            	   sortMode = 34;
		            	   break;
		               case 1:
		            	   sortMode = 35;
		            	   break;
		               case 2:
		            	   sortMode = 2;
		            	   break;
		               case 3:
		            	   sortMode = 3;
		            	   break;
		               case 4:
		            	   sortMode = 26;
		            	   break;
		               case 5:
		            	   sortMode = 27;
		            	   break;
		               case 6:
		            	   sortMode = 36;
		            	   break;
		               case 7:
		            	   sortMode = 37;
		            	   break;
		               default:
		            	   break;
		               }
		               // Reloads through updateArguments, since sorting only happens while a feed
		               // is parsed.
		               updateArguments(arguments);
		           }
		    	});
		builder.create().show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View createView(ViewGroup parent) {
		view = player.getLayoutInflater().inflate(R.layout.podcastlistpage, parent, false);
		listView = (ActionSlideExpandableListView) view.findViewById(R.id.podcastlist);
		ItemListener il = new ItemListener();
		listView.setItemActionListener(il, R.id.pli_play, R.id.pli_chapter, R.id.pli_favorite, R.id.pli_share, R.id.pli_description);
		listView.setOnItemClickListener(il);
		listView.setOnItemLongClickListener(il);
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setCacheColorHint(player.backgroundColor);
		// fastScroll is whatever onShow last read, false if onShow has not run yet.
		listView.setFastScrollEnabled(fastScroll);

		loadingView = view.findViewById(R.id.loadingview);
		emptyView = view.findViewById(R.id.empty);

		// onSetup fills the empty view's retry text before the first load starts.
		onSetup();
		updateArguments(arguments);

		return view;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		// Both tasks are cancelled with interruption, so a running network read can stop early.
		if (feedLoadTask != null) {
			feedLoadTask.cancel(true);
		}
		if (appendTask != null) {
			appendTask.cancel(true);
		}
	}

	@Override
	public void onOptionsItemSelected(int itemId) {
		switch(itemId) {
			case R.id.altfeeds:
				if (altFeeds != null) {
					PopupMenu menu = new PopupMenu(player);
					for (int i = 0;i<altFeeds.length;i++) {
						// The entry whose href equals the current feed URL is shown checked.
						menu.addItem(i, "  " + altFeeds[i].title, altFeeds[i].href.equals(arguments.getString("feedurl"))).setIcon(player.getResources().getDrawable(R.drawable.blank));
					}
					menu.setHeaderTitle("Switch format");
	
					menu.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(MenuItem2 item) {
							// The chosen URL is saved for the feed and set in arguments; "append"
							// is removed so the reload loads the whole feed.
							FeedPage.saveFeedUrl(player, arguments.getInt("feedid"), altFeeds[item.getItemId()].href);
							arguments.putString("feedurl", altFeeds[item.getItemId()].href);
							arguments.remove("append");
							Toast.makeText(player, altFeeds[item.getItemId()].href, Toast.LENGTH_SHORT).show();
							updateArguments(arguments);
						}
					});
					menu.show();
				}
				break;
			case R.id.sort:
				showSortDialog();
				break;
			case R.id.downloadall:
				// With no adapter yet, an empty array gives a zero total.
				new DownloadAllTask(player).execute(adapter != null ? adapter.episodes : new EpisodeInfo[0]);
				break;
			case R.id.search:
				// Ignored while loading; otherwise the full list is kept in allEpisodes and the
				// footer is removed until onClose.
				if (!loading) {
					allEpisodes = adapter.episodes;
					searchActive = true;
					if (loadMoreView != null) {
						listView.removeFooterView(loadMoreView);
					}
				}
				player.invalidateOptionsMenu();
				break;
			default:
				break;
			}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void updateArguments(Bundle arguments) {
		if (arguments == null) {
			arguments = this.arguments;
		}
		if (searchActive) {
			onClose();
		}
		// The list tag holds the current header view. Before API 19 it sits in the page root above
		// the list, not inside the list.
		if (listView.getTag() != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && adapter != null) {
				((ViewGroup)view.findViewById(R.id.podcastlistpageroot)).removeView((View) listView.getTag());
			} else {
				listView.removeHeaderView((View) listView.getTag());
			}
			hasHeader = false;
		}
		// Below API 19 the header goes into the page root, so hasHeader stays false and click
		// positions are not shifted.
		if (showHeader && arguments.containsKey("item")) {
			listView.setTag(FeedPage.createHeaderView(player, listView, arguments));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				((ViewGroup)view.findViewById(R.id.podcastlistpageroot)).addView((View) listView.getTag(), 0, lp);
			} else {
				listView.addHeaderView((View) listView.getTag());
				hasHeader = true;
			}
		}
		this.arguments = arguments;
		// "oldlist" is set by getArguments; the list, images flag, next page and alternate feeds
		// are restored without any network access.
		if (this.arguments.containsKey("oldlist")) {
			// Recovered from saved state
			if (this.arguments.getSerializable("list") instanceof EpisodeInfo[]) {
				hasImages = this.arguments.getBoolean("hasImages");
				adapter = new EpisodeAdapter(player, R.layout.podcastitem, ((EpisodeInfo[])this.arguments.getSerializable("list")));
				listView.setAdapter(adapter);
				if (this.arguments.containsKey("nextPage")) {
					nextPageUrl = this.arguments.getString("nextPage");
					createLoadMoreView(listView);
					listView.addFooterView(loadMoreView);
				}
				if (this.arguments.containsKey("altfeeds")) {
					altFeeds = (FeedLink[]) this.arguments.getSerializable("altfeeds");
				}
			}
			// These keys are removed so the next call loads from the network instead of restoring
			// again.
			this.arguments.remove("oldlist");
			this.arguments.remove("list");
			this.arguments.remove("hasImages");
			this.arguments.remove("nextPage");
			this.arguments.remove("altfeeds");
			player.invalidateOptionsMenu();
		} else {
			// Slot 2 stays "-1", meaning no row is selected after the load.
			String[] args = new String[]{"", "", "-1"};
			
			if (arguments == null || arguments.getString("feedurl") == null) {
				return;
			}

			if (arguments.getString("feedurl").isEmpty()) {
				return;
			}

			altFeeds = null;

			player.invalidateOptionsMenu();

			// Cancelling without interruption still stops the old task's results from reaching the
			// list, since AsyncTask skips onPostExecute for cancelled tasks.
			if (feedLoadTask != null) {
				feedLoadTask.cancel(false);
			}
			if (appendTask != null) {
				appendTask.cancel(false);
			}

			args[0] = Integer.toString(arguments.getInt("feedid"));
			args[1] = arguments.getString("feedurl");

			// With "append" set, feedurl is treated as a further page and merged into the current
			// list.
			if (arguments.getBoolean("append", false)) {
				appendTask = new AppendFeedTask();
				appendTask.execute(args);
			} else {
				feedLoadTask = new FeedLoadTask();
				feedLoadTask.execute(args);
			}
		}
	}

	@Override
	public void onShow() {
		SharedPreferences sp = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		// Dp values from the preferences become pixels through the display density, e.g. 48 dp at
		// density 2.0 gives 96 px.
		iconSize = (int) (sp.getInt("podcastlist_iconsize", player.getResources().getInteger(R.integer.default_podcastlist_iconsize)) * player.getResources().getDisplayMetrics().density);
		defaultIconSize = (int) (player.getResources().getInteger(R.integer.default_podcastlist_iconsize) * player.getResources().getDisplayMetrics().density);
		textSize = sp.getInt("podcastlist_textsize", player.getResources().getInteger(R.integer.default_podcastlist_textsize));
		textColor = sp.getInt("podcastlist_textcolor", player.getResources().getColor(R.color.default_podcastlist_textcolor));
		secondaryTextSizePercent = sp.getInt("podcastlist_textsize2", player.getResources().getInteger(R.integer.default_podcastlist_textsize2));
		secondaryTextColor = sp.getInt("podcastlist_textcolor2", player.getResources().getColor(R.color.default_podcastlist_textcolor2));
		playingColor = sp.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
		fastScroll = sp.getBoolean("podcastlist_fastscroll", player.getResources().getBoolean(R.bool.default_podcastlist_fastscroll));
		hideIcon = sp.getBoolean("podcastlist_hideicon", player.getResources().getBoolean(R.bool.default_podcastlist_hideicon));
		hideExpandButton = sp.getBoolean("podcastlist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_podcastlist_hideexpandbtn));
		showHeader = sp.getBoolean("podcastlist_header", player.getResources().getBoolean(R.bool.default_podcastlist_header));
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
	protected void onSetup() {
		showEmptyMessage(null);
	}

	@Override
	public PageType getType() {
		return PageType.PODCASTS;
	}

	@Override
	public Bundle getArguments() {
		// Saves the list state so updateArguments can restore it; nothing is added before the
		// first adapter exists.
		if (adapter != null && adapter.episodes != null) {
			arguments.putBoolean("oldlist", true);
			// During search the full snapshot is saved, not the filtered rows.
			arguments.putSerializable("list", searchActive && allEpisodes != null ? allEpisodes : adapter.episodes);
			arguments.putBoolean("hasImages", hasImages);
			if (nextPageUrl != null && !nextPageUrl.isEmpty()) {
				arguments.putString("nextPage", nextPageUrl);
			}
			if (altFeeds != null && altFeeds.length > 0) {
				arguments.putSerializable("altfeeds", altFeeds);
			}
		}

		return arguments;
	}


	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		if (listView != null) {
			listView.requestFocus();
		}
	}

	@Override
	public void onStop() {
		// Leaving the page ends the search so the full list and navigation are back on return.
		if (searchActive) {
			searchView.clearFocus();
			onClose();
		}
	}

	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
		// In search mode only the search group shows, with the search view expanded, wired to this
		// page and navigation disabled.
		if (searchActive) {
			menu.setGroupVisible(R.id.searchgroup, visible);
			if (visible) {
				android.support.v4.view.MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
				searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.searchview));
				searchView.setIconified(false);
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
				searchView.setQueryHint("Podcast...");
				searchView.setQuery("", false);
				searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				player.setNavigationEnabled(false);
			}
		} else {
	        menu.setGroupVisible(R.id.PodcastMenuGroup, visible);
		    // Search is disabled while loading, and the format switch appears only when the feed
		    // listed alternates.
		    menu.findItem(R.id.search).setEnabled(!loading);
			menu.findItem(R.id.altfeeds).setVisible(altFeeds != null && altFeeds.length > 0);
		}
	}

	@Override
	public int getIconRes() {
		return R.drawable.podcast;
	}

	@Override
	public String getTitle() {
		return player.getString(R.string.podcast_view);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Filters the search snapshot by title and description, ignoring case, and highlights the
	 * match. When nothing matches, the empty message names the query.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		if (!searchActive || allEpisodes == null) {
			return false;
		}
		String filter = newText.toLowerCase();
		List<EpisodeInfo> found = new java.util.ArrayList<EpisodeInfo>();
		for (EpisodeInfo info : allEpisodes) {
			if (info.episode.title.toLowerCase().contains(filter) || (info.episode.isNotEmpty() && info.episode.last().toLowerCase().contains(filter))) {
				found.add(info);
			}
		}
		// An empty query gives a null filter, so every episode shows with its normal HTML
		// description and no highlight.
		adapter = new EpisodeAdapter(player, R.layout.podcastitem, found.toArray(new EpisodeInfo[0]), filter.isEmpty() ? null : filter);
		listView.setAdapter(adapter);
		// With no matches the empty view names the query typed.
		if (found.isEmpty()) {
			showEmptyMessage(newText);
		}
		return false;
	}

	@Override
	public boolean onClose() {
		// Puts the full snapshot back in a fresh adapter, re-adds the footer removed when search
		// started, and re-enables navigation.
		searchActive = false;
        adapter = new EpisodeAdapter(player, R.layout.podcastitem, allEpisodes);
		listView.setAdapter(adapter);
        player.setNavigationEnabled(true);
        if (loadMoreView != null) {
        	listView.addFooterView(loadMoreView);
        }
        player.invalidateOptionsMenu();
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Back closes an open search and is consumed; otherwise it is left to the caller.
		if (searchActive) {
			onClose();
			return true;
		}
		return false;
	}

}
