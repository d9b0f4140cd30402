/*
 * Shows an episode's chapters as a list page and lets the user jump playback to a chapter. onShow
 * reads the user's display preferences into fields, and createView and the adapter's getView apply
 * them. createView wires the list and calls updateArguments, which builds Chapter objects from the
 * "podcast" episode's parallel chapter arrays and installs a fresh adapter. A tap seeks within the
 * episode if it is already streaming or playing locally, plays a stored copy if one exists, or
 * offers a popup of episode actions. A long press opens the chapter's link in the HTML viewer
 * page. onRefresh highlights the rows whose title matches the player's current chapter.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.dialogs.ImageDialog;
import com.vallalin.tinyplayer.dialogs.actions.MenuItem2;
import com.vallalin.tinyplayer.dialogs.actions.PopupMenu;
import com.vallalin.tinyplayer.misc.RoundedCornersTransformation;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.File;
import java.io.Serializable;

public class ChapterPage extends Page {
	private ListView chapterList;
	private PodcastParser.Episode podcast;
	private View headerView;
	private boolean hasHeader;
	private String fileName;
	private int chapterTextSize;
	private int chapterTextColor;
	private int chapterTextSize2;
	private int chapterTextColor2;
	int playingIndicatorColor;
	boolean hideIcon;
	boolean fastScrollEnabled;
	private Bundle arguments;
	
	private ChapterAdapter chapterAdapter;
	
	/**
	 * Serializable so that showChapterOptions can put a chapter into a Bundle under "item" and
	 * createChapterView can read it back.
	 */
	private class Chapter implements Serializable {
		public String title;
		public String time;
		public int position;
		public String imageUrl;
		public String linkText;
		public boolean selected = false;

		public Chapter (String title, String time, int position, String imageUrl, String linkText) {
			this.title = title;
			// Drops everything from the first dot, so "00:12:30.500" becomes "00:12:30". A null
			// time throws here, so every entry in the episode's startTimes array must be non-null.
			if (time.contains("."))
				this.time = time.substring(0, time.indexOf("."));
			else
				this.time = time;
			this.position = position;
			this.imageUrl = imageUrl;
			this.linkText = linkText;
		}
	}


	/**
	 * Keeps its own reference to the chapter array, and getView reads rows from it by index. The
	 * selected flags set on these shared Chapter objects are what getView turns into highlighting.
	 */
	private class ChapterAdapter extends ArrayAdapter<Chapter> {
		Context context;
		Chapter[] chapters = null;
		int layoutRes;
		
		public ChapterAdapter(Context context, int resource,
				Chapter[] objects) {
			super(context, resource, objects);
			this.context=context;
			this.chapters=objects;
			this.layoutRes=resource;
		}
		
		private class ChapterViewHolder {
			TextView titleView;
			TextView linkView;
			TextView timeView;
			LinearLayout rowLayout;
			ImageView iconView;
		}
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ChapterViewHolder holder = null;

            // Sizes, colours and icon hiding are applied only when a row is first inflated.
            // Recycled rows keep the styling they were given at that point.
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
                
                holder = new ChapterViewHolder();
                holder.titleView = (TextView)row.findViewById(R.id.title);
                holder.linkView = (TextView)row.findViewById(R.id.chapterlink);
                holder.timeView = (TextView)row.findViewById(R.id.chaptertime);
                holder.rowLayout = (LinearLayout)row.findViewById(R.id.chapteritem);
                holder.iconView = (ImageView)row.findViewById(R.id.icon);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, chapterTextSize);
                holder.titleView.setTextColor(chapterTextColor);
                // The secondary text size is a percentage of the title size: a title size of 18
                // with a percentage of 80 gives 14.4 sp.
                holder.linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (chapterTextSize*(chapterTextSize2/100f)));
                holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (chapterTextSize*(chapterTextSize2/100f)));
                holder.linkView.setTextColor(chapterTextColor2);
                holder.timeView.setTextColor(chapterTextColor2);
                if (hideIcon)
                	row.findViewById(R.id.icon).setVisibility(View.GONE);
                row.setTag(holder);
            }
            else
            {
                holder = (ChapterViewHolder)row.getTag();
            }

            Chapter chapter = chapters[position];
            
            holder.titleView.setText(chapter.title);
            holder.timeView.setText(chapter.time);
            // Visibility is set on both branches because a recycled row may still carry the state
            // of the chapter it showed before.
            if (chapter.linkText!=null && (!chapter.linkText.isEmpty())) {
            	holder.linkView.setVisibility(View.VISIBLE);
            	holder.linkView.setText(chapter.linkText);
            } else {
            	holder.linkView.setVisibility(View.GONE);
            }
            
            if (chapter.imageUrl!=null && (!chapter.imageUrl.isEmpty())) {
                Picasso.with(context).load(chapter.imageUrl)
    			.placeholder(R.drawable.podcast)
    			.error(R.drawable.podcast)
    			.into(holder.iconView);
            } else {
            	// Without this, a recycled row would keep showing the icon of the chapter it
            	// showed before, or get it from a load still pending.
            	Picasso.with(context).cancelRequest(holder.iconView);
            	holder.iconView.setImageResource(R.drawable.podcast);
            }
            
            // The else branch clears the background so that a recycled row does not stay
            // highlighted.
            if (chapter.selected) {
    			//highlight the selected chapter
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        			GradientDrawable drawable = ((GradientDrawable) player.getResources().getDrawable(R.drawable.currentlyplayingbg));
        			int cpalpha = player.getResources().getInteger(R.integer.cpalpha);
        			// The gradient's ends use the indicator colour with the alpha from the cpalpha
        			// resource, and its centre uses the full colour.
        			int startColor = Color.argb(cpalpha, Color.red(playingIndicatorColor), Color.green(playingIndicatorColor), Color.blue(playingIndicatorColor));
        			

        			 
        			drawable.setColors(new int[] { startColor, playingIndicatorColor, startColor });
        			 
        			holder.rowLayout.setBackgroundDrawable(drawable);
    			} else {
    				// On platforms below Jelly Bean the highlight is a flat fill in the indicator
    				// colour.
    				holder.rowLayout.setBackgroundColor(playingIndicatorColor);
    			}
            } else {
            	holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            
            return row;
        }
	}
	
	/**
	 * Only stores the arguments; the list is built later, when createView passes them to
	 * updateArguments.
	 */
	public ChapterPage(tinyPlayer player, Bundle arguments) {
		super(player);
		this.arguments = arguments;
	}

	/**
	 * When a header row is present, list positions are one higher than adapter positions, so one
	 * is subtracted before the adapter is indexed.
	 */
	private class ChapterClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			playChapter(chapterAdapter.getItem((hasHeader?arg2-1:arg2)));
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			showChapterOptions(hasHeader?arg2-1:arg2);
			return true;
		}
	}

	/**
	 * Plays the given chapter, seeking to it if its episode is already playing.
	 * @param chapter
	 */
	private void playChapter(Chapter chapter) {
		//if we are currently streaming this podcast episode, seek to given position
		if (player.isStream && UrlUtils.getFileNameFromUrl(player.streamUrl).equals(UrlUtils.getFileNameFromUrl(podcast.enclosureUrl))) {
			// With the service, the seek is sent as an intent carrying the chapter's start
			// position; without it, the stream is restarted at that position.
			if (player.usingService) {
				player.startService( new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SEEK_TO", null, player, tinyService.class).
						putExtra("seekto", chapter.position) );
			} else {
				EpisodeDialog.streamEpisode(player, podcast, chapter.position);
			}
			//set all chapters unselected and then select the right one
			for (int i=0; i<chapterAdapter.getCount(); i++) {
				// Execution then falls through to the end of the method, which marks this chapter
				// as selected and redraws the list.
				chapterAdapter.getItem(i).selected = false;
			}
			
		} else {
			//if we are already playing the local file of this episode
			//just go to chosen position
			if (player.currentFile!=null && player.currentFile.getName().equals(fileName)) {
				if (player.usingService) {
					player.startService( new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SEEK_TO", null, player, tinyService.class).
							putExtra("seekto", chapter.position) );
				} else {
					player.playFileAt(player.currentFile, chapter.position);
				}
				//set all chapters unselected and then select the right one
				for (int i=0; i<chapterAdapter.getCount(); i++) {
					chapterAdapter.getItem(i).selected = false;
				}
			} else {
				// Local episode files live at <podcast_storagedir>/Podcasts/<showTitle>/<fileName>.
				if (player.currentFile==null || !player.currentFile.getName().equals(fileName)) {
					// If the storage preference is unset, the path falls back to the external
					// storage root.
					File podcastFile = new File(player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath()) + "/Podcasts/" + podcast.showTitle + File.separator + fileName);
					if (podcastFile.exists()) {
						//file exists: play from local file
						player.playFileAt(podcastFile, chapter.position);
						// Returns without changing the selection flags.
						return;
					}
					//file not on storage: let the user choose an episode action
					final PopupMenu menu = new PopupMenu(player);
					menu.setHeaderTitle(podcast.title);
					menu.addItem(0, R.string.podcast_action1).setIcon(player.getResources().getDrawable(R.drawable.blank));
					menu.addItem(1, R.string.podcast_action2).setIcon(player.getResources().getDrawable(R.drawable.blank));
					// Copied into a final local so the anonymous listener can pass it when
					// streaming.
					final int index = chapter.position;
					menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
						@Override
						public void onItemSelected(MenuItem2 item) {
							switch (item.getItemId()) {
							case 0:
								// Item 0 opens the general actions for this episode; item 1
								// streams it starting from the chapter.
								EpisodeDialog.showEpisodeActions(player, new EpisodeDialog.EpisodeInfo(podcast));
								break;
								
							case 1:
								EpisodeDialog.streamEpisode(player, podcast, index);
								break;
							}
							
						}
					});
					
					menu.show();
				}
				// Leaves the selection unchanged, because nothing has started playing yet.
				return;
			}
		}
		
		//set selected and refresh the view to show visual feedback
		chapter.selected = true;
		chapterAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing for chapters without a non-empty link. Otherwise the chapter, its link and this
	 * page's type are passed to the HTML viewer page.
	 */
	private void showChapterOptions (int position) {
		if (chapterAdapter.getItem(position).linkText!=null && (!chapterAdapter.getItem(position).linkText.isEmpty())) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("item", chapterAdapter.getItem(position));
			arguments.putString("url", chapterAdapter.getItem(position).linkText);
			arguments.putBoolean("loadUrl", true);
			arguments.putString("pagetype", Page.PageType.CHAPTERS.name());
			player.openPage(Page.PageType.HTMLViewer, arguments, true);
		}
	}

	
	@Override
	public View createView(ViewGroup parent) {
		view = player.getLayoutInflater().inflate(R.layout.chapterpage, parent, false);
		chapterList = (ListView) view.findViewById(R.id.chapters);
		chapterList.setOnItemClickListener(new ChapterClickListener());
		// Both listeners are separate instances of the same class; tap and long press share its
		// header-offset handling.
		chapterList.setOnItemLongClickListener(new ChapterClickListener());
		chapterList.setCacheColorHint(player.backgroundColor);
		// Uses the value that onShow last read from preferences.
		chapterList.setFastScrollEnabled(fastScrollEnabled);

		// Builds the adapter and header from the arguments given to the constructor.
		updateArguments(arguments);
		
		return view;
	}
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public void onOptionsItemSelected(int resid) {		
	}
	
	/**
	 * Builds a single standalone chapter row from the chapter stored under "item". It uses the
	 * default resource text sizes rather than the user's preferences, lets the title wrap, and
	 * loads a resized icon with rounded corners.
	 */
	static protected View createChapterView(final Context context, ViewGroup parent, Bundle bundle) {
		final Chapter chapter = (Chapter) bundle.getSerializable("item");

		View row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chapteritem, parent, false);
		TextView titleView = (TextView)row.findViewById(R.id.title);
		TextView timeView = (TextView)row.findViewById(R.id.chaptertime);
		TextView linkView = (TextView)row.findViewById(R.id.chapterlink);
		ImageView iconView = (ImageView)row.findViewById(R.id.icon);
		
		// Secondary text is scaled the same way as in getView, but from resource defaults.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.default_chapterlist_textsize));
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.default_chapterlist_textsize)*(context.getResources().getInteger(R.integer.default_chapterlist_textsize2)/100f));
		linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.default_chapterlist_textsize)*(context.getResources().getInteger(R.integer.default_chapterlist_textsize2)/100f));

        titleView.setText(chapter.title);
        timeView.setText(chapter.time);
        linkView.setText(chapter.linkText);
        titleView.setSingleLine(false);
        // With no image URL, the icon view keeps whatever the chapteritem layout gives it.
        if (chapter.imageUrl!=null && (!chapter.imageUrl.isEmpty())) {
        	Picasso.with(context).load(chapter.imageUrl)
			.error(R.drawable.podcast).placeholder(R.drawable.podcast)
			.resizeDimen(R.dimen.podcast_listitem_icon_size, R.dimen.podcast_listitem_icon_size)
			.transform(new RoundedCornersTransformation(context.getResources().getDimensionPixelSize(R.dimen.podcast_listitem_icon_cornerradius)))
			.into(iconView);
        }
    	    
    	    	//show big icon in dialog
		iconView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View clicked) {
			// Tapping the icon does nothing when the chapter has no image.
			if (chapter.imageUrl!=null && (!chapter.imageUrl.isEmpty())) {
				new ImageDialog(context, chapter.title, chapter.imageUrl, R.drawable.podcast_big);
			}
		}
		});
    	    
    	return row;
	}
	
	@Override
	public void updateArguments(Bundle bundle) {
		// A null bundle is stored, but it leaves the current adapter in place and only refreshes
		// the highlighting.
		arguments = bundle;
		if (bundle!=null) {
			podcast = (PodcastParser.Episode) bundle.getSerializable("podcast");
			// The old header is removed first so that repeated calls do not stack headers.
			if (headerView!=null)
					chapterList.removeHeaderView(headerView);
			if (hasHeader) {
				headerView = EpisodeDialog.createItemView(view.getContext(), chapterList, bundle);
				chapterList.addHeaderView(headerView);
				chapterList.setHeaderDividersEnabled(true);
			}
			// The chapter data comes as parallel arrays indexed together. The count comes from
			// titles, so startTimes, startSeconds, images and hrefs must each be at least that
			// long.
			Chapter[] chapters = new Chapter[podcast.chapters.titles.length];
			int i=0;
			final int size = chapters.length;
			while (i < size) {
				chapters[i] = new Chapter(podcast.chapters.titles[i], podcast.chapters.startTimes[i], 
					podcast.chapters.startSeconds[i], podcast.chapters.images[i], podcast.chapters.hrefs[i]);
				i = i + 1;
			}
			// playChapter uses this name to recognise the playing local file and to build the
			// storage path.
			fileName = UrlUtils.getFileNameFromUrl(podcast.enclosureUrl);
			
			// Each call replaces the adapter with new Chapter objects, all unselected. The
			// onRefresh call below then restores the highlight.
			chapterAdapter = new ChapterAdapter(player, R.layout.chapteritem, chapters);
			chapterList.setAdapter(chapterAdapter);
		}
		onRefresh();
	}
	
	@Override
	public void setMenuVisible(Menu menu, boolean isMenuVisible) {
		
	}
	
	@Override
	public String getTitle() {
		return player.getString(R.string.chapters_view);
	}
	
	@Override
	public int getIconRes() {				
		return android.R.drawable.ic_input_get;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onStart() {
		// The null check covers calls made before createView has run.
		if (chapterList!=null)
			chapterList.requestFocus();
	}
	
	@Override
	public void onStop() {
		
	}
	
	@Override
	public void onShow() {
		SharedPreferences prefs = player.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		// Header row is off, so click positions index the adapter directly.
		hasHeader = false;
    	chapterTextSize = prefs.getInt("chapterlist_textsize", player.getResources().getInteger(R.integer.default_chapterlist_textsize));
    	chapterTextColor = prefs.getInt("chapterlist_textcolor", player.getResources().getColor(R.color.default_chapterlist_textcolor));
    	chapterTextSize2 = prefs.getInt("chapterlist_textsize2", player.getResources().getInteger(R.integer.default_chapterlist_textsize2));
    	chapterTextColor2 = prefs.getInt("chapterlist_textcolor2", player.getResources().getColor(R.color.default_chapterlist_textcolor2));
    	playingIndicatorColor = prefs.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
    	fastScrollEnabled = prefs.getBoolean("chapterlist_fastscroll", player.getResources().getBoolean(R.bool.default_chapterlist_fastscroll));
    	hideIcon = prefs.getBoolean("chapterlist_hideicon", player.getResources().getBoolean(R.bool.default_chapterlist_hideicon));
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
		// A null currentChapter clears every highlight. If several chapters share the current
		// title, all of them are highlighted.
		if (chapterAdapter!=null) {
			for (int i=0; i<chapterAdapter.getCount(); i++) {
				if (player.currentChapter!=null && player.currentChapter.equals(chapterAdapter.getItem(i).title)) {
					chapterAdapter.getItem(i).selected = true;
				} else {
					chapterAdapter.getItem(i).selected = false;
				}
			}
			chapterAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public PageType getType() {
		return PageType.CHAPTERS;
	}
	
        @Override
	public Bundle getArguments() {
		// Returns the bundle last given to updateArguments, or the constructor's one if it was
		// never called.
		return arguments;
	}

}
