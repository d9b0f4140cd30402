/*
 * Shows the player's play queue as a list page, builds one row per usable queue entry, and passes
 * row actions and menu commands to the playback service as intents. updateArguments rebuilds the
 * rows from player.playlist each time and puts them in either the expandable list or, in reorder
 * mode on Ice Cream Sandwich and later, the drag list; onAttach then marks the playing row. Each
 * row keeps its queue index as its id, so taps still reach the right queue entry after unreadable
 * entries are skipped. Search swaps in filtered adapters over the rows kept in savedItems, and
 * onClose restores them. Display settings are read from preferences in onShow and used when rows
 * and lists are set up.
 */
package com.vallalin.tinyplayer.pages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.dialogs.InputDialog;
import com.vallalin.tinyplayer.pages.FavoritesFragment.ItemType;
import com.vallalin.tinyplayer.store.PlaylistManager;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.vallalin.tinyplayer.views.DynamicListView;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistPage extends Page implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Store of saved playlists used by the open, add, save and delete menu commands; created once
	 * with the player.
	 */
	public PlaylistManager playlists;
	/**
	 * Adapter of the unfiltered list; replaced on each rebuild and when search closes. The
	 * filtered adapters built while searching are set on the list without being stored here, so
	 * onAttach, onDetach and positionOf keep working on this one.
	 */
	private PlaylistAdapter adapter;
	/**
	 * Rows of the unfiltered list taken when search starts; each query filters these, and onClose
	 * puts them back.
	 */
	private PlaylistItem[] savedItems;
	/**
	 * Set up only on Ice Cream Sandwich or later and null below that, so uses check for null or
	 * the API level.
	 */
	private DynamicListView dragListView;
	private ActionSlideExpandableListView slideListView;
	
	private SearchView searchView;
	
	/**
	 * Picks which list is shown and which menu group is visible; it changes only through
	 * toggleReorder(true).
	 */
	private boolean reorderMode = false;
	/**
	 * True from the search menu command until onClose; makes setMenuVisible show the search group
	 * and makes back close the search.
	 */
	private boolean searching = false;
	private int playingIndicatorColor;
	private int textColor;
	private int textSize;
	private int textColor2;
	/**
	 * Percentage of textSize used for the path line: a title size of 14 with 80 gives paths at
	 * 11.2 sp.
	 */
	private int textSize2;
	/**
	 * This and the flags below are loaded in onShow and only affect rows inflated and lists set up
	 * after that.
	 */
	private boolean fastScroll;
	private boolean hideFileExtension;
	private boolean hideIcon;
	private boolean hideExpandButton;
	private boolean multiline;
	
	
	public PlaylistPage(tinyPlayer player) {
		super(player);
		playlists = new PlaylistManager(player);
	}


	/**
	 * Takes a queue index, not a list position. A stream entry is opened with the stream fields
	 * held on the player; a file entry is played by its index.
	 */
	private void playItem(int position) {
		// An empty queue has nothing to play; for a non-empty one the index must be in range, or
		// get throws.
		if (player.playlist.size()==0) {
			return;
		}
		
		if (UrlUtils.isHttpUrl(player.playlist.get(position))) {
			Intent i = new Intent(tinyService.ACTION_OPEN_STREAM_AND_PLAY, null, player, tinyService.class);
            i.putExtra("streamurl", player.streamUrl);
            i.putExtra("streamname", player.streamName);
            i.putExtra("streamdesc", player.streamDesc);
            i.putExtra("streamimage", player.streamImage);
            player.startService(i);
		} else {
			Intent i = new Intent(tinyService.ACTION_PLAY, null, player, tinyService.class);
			i.putExtra("tracknr", position);
			player.startService(i);
		}
	}
	
	
	
	/**
	 * Builds the empty view's sentence. Each of the five keywords starts with a non-breaking
	 * space, which gets an icon, and the whole word becomes a link to the matching page. With a
	 * name given, the name is quoted and highlighted.
	 */
	private void showEmptyMessage(String file) {
		TextView desc = (TextView) view.findViewById(R.id.description);
		// Icons are square and a bit taller than the text: a 40 px text size plus an 8 px offset
		// gives 48 px icons.
		final int size = (int) desc.getTextSize() + view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset);
		
		String message = file == null ? "Playlist is empty! Add some " : "No entry \""+file+"\" in playlist. Add some ";
		// The indexOf calls below find each keyword by its leading non-breaking space, so that
		// space and the word must stay together in the text.
		message += "\u00A0files, browse available \u00A0artists, \u00A0albums, \u00A0songs or listen to some \u00A0radio.";
		 
		Spannable wordtoSpan = new SpannableString(message);
		Drawable folderImage = player.getResources().getDrawable(R.drawable.folder);
		folderImage.setBounds(0, 0, size, size);
		Drawable artistImage = player.getResources().getDrawable(R.drawable.artist);
		artistImage.setBounds(0, 0, size, size);
		Drawable albumImage = player.getResources().getDrawable(R.drawable.album);
		albumImage.setBounds(0, 0, size, size);
		Drawable songImage = player.getResources().getDrawable(R.drawable.mediafile);
		songImage.setBounds(0, 0, size, size);
		Drawable radioImage = player.getResources().getDrawable(R.drawable.radio_big);
		radioImage.setBounds(0, 0, size, size);
		
		// Matching is done on lowercase copies. For the name "rock" the text starts with No entry
		// and a quote, ten characters, so chars 10 to 14 are highlighted.
		if (file != null) {
			wordtoSpan.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)),
							message.toLowerCase().indexOf(file.toLowerCase()),
							message.toLowerCase().indexOf(file.toLowerCase())+file.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// The image covers only the one space character while the link covers the space and the
		// word, so tapping either the icon or the word opens the page.
		wordtoSpan.setSpan(new ImageSpan(folderImage, ImageSpan.ALIGN_BOTTOM), message.indexOf("\u00A0files"), message.indexOf("\u00A0files")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    wordtoSpan.setSpan(new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	
	        	player.openPage(PageType.FILES, null, true);
	        }        
		}, message.indexOf("\u00A0files"), message.indexOf("\u00A0files")+"\u00A0files".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
	    wordtoSpan.setSpan(new ImageSpan(artistImage, ImageSpan.ALIGN_BOTTOM), message.indexOf("\u00A0artists"), message.indexOf("\u00A0artists")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    wordtoSpan.setSpan(new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	
	        	player.openPage(PageType.ARTISTS, null, true);
	        }        
	    }, message.indexOf("\u00A0artists"), message.indexOf("\u00A0artists")+"\u00A0artists".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
	    wordtoSpan.setSpan(new ImageSpan(albumImage, ImageSpan.ALIGN_BOTTOM), message.indexOf("\u00A0albums"), message.indexOf("\u00A0albums")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    wordtoSpan.setSpan(new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	
	        	player.openPage(PageType.ALBUMS, null, true);
	        }        
	    }, message.indexOf("\u00A0albums"), message.indexOf("\u00A0albums")+"\u00A0albums".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    
	    wordtoSpan.setSpan(new ImageSpan(songImage, ImageSpan.ALIGN_BOTTOM), message.indexOf("\u00A0songs"), message.indexOf("\u00A0songs")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    wordtoSpan.setSpan(new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        
	        	player.openPage(PageType.SONGS, null, true);
	        }        
	    }, message.indexOf("\u00A0songs"), message.indexOf("\u00A0songs")+"\u00A0songs".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    wordtoSpan.setSpan(new ImageSpan(radioImage, ImageSpan.ALIGN_BOTTOM), message.indexOf("\u00A0radio"), message.indexOf("\u00A0radio")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    wordtoSpan.setSpan(new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        
	        	player.openPage(PageType.STREAMHUB, null, true);
	        }        
	    }, message.indexOf("\u00A0radio"), message.indexOf("\u00A0radio")+"\u00A0radio".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		desc.setText(wordtoSpan);
		// Without a link movement method the clickable spans would not receive taps.
		desc.setMovementMethod(LinkMovementMethod.getInstance());
	}
	

	private void showEmptyState() {
		showEmptyMessage(null);
	}


	@Override
	public View createView(ViewGroup container) {
		// The inflated view is kept in the page's view field; the empty-view lookups and onRefresh
		// rely on it.
		view = player.getLayoutInflater().inflate(R.layout.playlistpage, container, false);
		
		slideListView = ((ActionSlideExpandableListView)view.findViewById(R.id.playlist));
        // One listener serves plain clicks, long clicks and the five action buttons inside the
        // expanded rows.
        ItemActionListener l = new ItemActionListener();
        slideListView.setItemActionListener(l, R.id.pli_play, R.id.pli_remove, R.id.pli_share, R.id.pli_properties, R.id.pli_favorite);
        slideListView.setOnItemClickListener(l);
        slideListView.setOnItemLongClickListener(l);
        // Both lists share one empty view, so the text set by showEmptyMessage shows for whichever
        // list is visible and empty.
        slideListView.setEmptyView(view.findViewById(R.id.empty));
        slideListView.setCacheColorHint(player.backgroundColor);
        slideListView.setFastScrollEnabled(fastScroll);
        
        // The drag list gets plain clicks only, with no long click or action buttons, since its
        // rows use the simple layout.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        dragListView = ((DynamicListView)view.findViewById(R.id.dragplaylist));
	        dragListView.setOnItemClickListener(l);
	        dragListView.setEmptyView(view.findViewById(R.id.empty));
	        dragListView.setCacheColorHint(player.backgroundColor);
	        dragListView.setFastScrollEnabled(fastScroll);
        }
        
        // Builds the first adapter; it needs slideListView assigned above and ends by marking the
        // playing row.
        updateArguments(null);
		return view;
	}
	
	


	/**
	 * Rebuilds and scrolls to the current file when it is a readable file; idx stays -1 when the
	 * file is not queued, and then the scroll position is left as it is.
	 */
	@Override
	public void onCreate() {
		if (player.currentFile != null && player.currentFile.isFile()) {
			int idx = -1;
			if (player.playlist.contains(player.currentFile.getAbsolutePath())) {
				idx = player.playlist.indexOf(player.currentFile.getAbsolutePath());
			}
			fillListAndScroll(null, idx);
		}
	}
	
	
	/**
	 * Index is a queue index; positionOf turns it into a list position, since skipped entries
	 * shift rows. Queue a, missing, c with index 2 gives position 1.
	 */
	public void fillListAndScroll(Bundle args, int index) {
		updateArguments(args);
		index = positionOf(index);
		
		if (index != -1) {
			// Selects on whichever list the current mode shows.
			if (!reorderMode) 
				slideListView.setSelection(index);
			else
				dragListView.setSelection(index);
		}
	}
	
	
	@Override
	public void updateArguments(Bundle args) {
		// The args parameter is not read; the rows come only from player.playlist.
		List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		PlaylistItem item;
        
        // An http entry keeps its whole URL as name with an empty path; a readable file is split
        // into name and parent folder; null, missing or non-file entries get no row. The id j is
        // always the queue index.
        for (int j=0; j<player.playlist.size(); j++) {
        	if (UrlUtils.isHttpUrl(player.playlist.get(j))) {
       			item = new PlaylistItem(j, player.playlist.get(j), "");
        	} else if (player.playlist.get(j)!=null && new File(player.playlist.get(j)).isFile()) {
        		item = new PlaylistItem(j, new File(player.playlist.get(j)).getName(), new File(player.playlist.get(j)).getParent());
        	} else {
        		continue;
        	}
        	list.add(item);
        }
        
        PlaylistItem[] array = list.toArray(new PlaylistItem[0]);
        
        // Normal mode shows the expandable list with the full row layout.
        if (!reorderMode) {
			slideListView.setVisibility(View.VISIBLE);
			if (dragListView!=null)
				dragListView.setVisibility(View.GONE);
			
			adapter = new PlaylistAdapter(player, R.layout.playlistitem, array);
			slideListView.setAdapter(adapter);
        } else {
        	// When reorder mode has no drag list, only a warning is shown; no list gets a new
        	// adapter, so the adapter field keeps its old value.
        	if (dragListView==null || Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        		player.notifications.warning("Not supported");
        	} else {
        		slideListView.setVisibility(View.GONE);
    			dragListView.setVisibility(View.VISIBLE);
    			
    			adapter = new PlaylistAdapter(player, R.layout.playlistitem_simple, array);
    			dragListView.setAdapter(adapter);
    			// The drag list gets the adapter's own array, the same one syncService later turns
    			// into the new queue.
    			dragListView.setData(adapter.items);
    			dragListView.setChoiceMode(DynamicListView.CHOICE_MODE_SINGLE);
        	}
        }
        
        // The empty view shows by itself for an empty adapter; this only fills in its text.
        if (array==null || array.length==0) {
        	showEmptyState();
        }
        
        // The new rows all start with playing false, so the current track has to be marked again.
        onAttach();
	}



	/**
	 * Rebuilds the list and keeps the scroll spot, optionally switching mode first. It reads the
	 * first visible position and its top offset from the list shown before and applies them to the
	 * list shown after. With invertMode false it is a plain refresh, as onRefresh uses.
	 */
	public void toggleReorder(boolean invertMode) {
		ActionSlideExpandableListView listView = slideListView;
		
        
		int index = 0, top = 0;
		
		// The check looks at the expandable list's adapter in either mode; when it has no rows,
		// index and top stay 0.
		if (listView!=null && listView.getAdapter()!=null && !listView.getAdapter().isEmpty()) {
			if (!reorderMode) {
				index = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				// Offset of the first row below the padding: a row at top -12 with 8 px of padding
				// gives -20.
				top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
			} else {
				index = dragListView.getFirstVisiblePosition();
				View v = dragListView.getChildAt(0);
				top = (v == null) ? 0 : v.getTop() - dragListView.getPaddingTop();
			}
		}
		
		if (invertMode) {
			reorderMode = !reorderMode;
			// Makes setMenuVisible run again so the menu group for the new mode shows.
			player.invalidateOptionsMenu();
		}
		
        updateArguments(null);
        
        if (!reorderMode)
        	slideListView.setSelectionFromTop(index, top);
        else if (reorderMode)
        	dragListView.setSelectionFromTop(index, top);
  }
	
		
	
	/**
	 * Wraps the row array directly and reports each row's queue index as its id; with a filter
	 * set, getView highlights the first match in the name, or else in the path.
	 */
	public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
		/**
		 * The same array handed to the superclass; syncService rewrites the ids in it.
		 */
		PlaylistItem items[] = null;
		private String filter;
		final int selectedPosition = -1;
		int layoutResourceId;
		Context context;

		public PlaylistAdapter(Context context, int layoutResourceId, PlaylistItem[] data) {
			this(context, layoutResourceId, data, null);
		}
		
		public PlaylistAdapter(Context context, int layoutResourceId, PlaylistItem[] data, String filter) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = data;
			// Lowercased once so getView can compare it with lowercased names and paths.
			if (filter!=null) this.filter = filter.toLowerCase();
		}
		
	 	/**
	 	 * Reads the page's current adapter rather than this one. It turns the rows, in their
	 	 * present order, into a new queue and sends it to the service, then clears the playing
	 	 * marks. A stream row sends its URL; a file row joins folder and name, /music and a.mp3
	 	 * giving /music/a.mp3.
	 	 */
	 	public void syncService() {
		    ArrayList<String> items = new ArrayList<String>();
			for (int i=0; i<adapter.items.length; i++) {
        		items.add(UrlUtils.isHttpUrl(adapter.items[i].name) ? adapter.items[i].name :  adapter.items[i].path + File.separator + adapter.items[i].name );
        		// The new queue holds the rows in this order, so each row's queue index is now i.
        		adapter.items[i].id = i;
			}
			
			Intent i = new Intent(tinyService.ACTION_FILL_LIST, null, player, tinyService.class);
	        i.putExtra("list", items);
	        player.startService(i);
	         
	        // Clears every mark, since the old now-playing index no longer matches the renumbered
	        // ids; a later onAttach marks again.
	        onDetach();
	   }
		   
		   
		/**
		 * An out-of-range position gives -1; otherwise the queue index that playItem and the
		 * action handlers pass on to the player.
		 */
		@Override
		public long getItemId(int position) {
			   if (items==null || position<0 || position >= items.length)
			      return -1;
			   else
			      return items[position].id;
		}
		   
		     
		/**
		 * Tells the list that an id stays with its row's data, here the queue index.
		 */
		@Override
		public boolean hasStableIds() {
		    return true;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;

			// Text styles and hidden parts are set only when a row is inflated; recycled rows keep
			// them, so preference changes show on new rows only.
			if(row == null) {
				row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView)row.findViewById(R.id.title);
				holder.path = (TextView)row.findViewById(R.id.path);
				// Reorder rows use the simple layout, whose container has a different id; each
				// adapter uses one layout, so the mode read here matches it.
				holder.row = (LinearLayout)row.findViewById(!reorderMode ? R.id.playlistitem : R.id.simpleplaylistitem);
				holder.icon = (ImageView)row.findViewById(R.id.icon);
				
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				holder.title.setTextColor(textColor);
				holder.title.setSingleLine(!multiline);
				// The path size is a percentage of the title size, so 16 and 75 give 12 sp.
				holder.path.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * ((float)textSize2/100));
				holder.path.setTextColor(textColor2);
				
				if (hideIcon)
					row.findViewById(R.id.icon).setVisibility(View.GONE);
				if (hideExpandButton)
					row.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);
				
				row.setTag(holder);
			}
			else {
				holder = (ViewHolder)row.getTag();
			}
		
			PlaylistItem item = items[position];
			// Without a filter, streams show the full URL while file names may lose their
			// extension; the path line shows the folder, or nothing for a stream.
			if (filter==null) {
				if (UrlUtils.isHttpUrl(item.name)) {
					holder.title.setText(item.name);
					holder.path.setText(item.path);
				} else {
					holder.title.setText(hideFileExtension ? UrlUtils.stripExtension(item.name) : item.name);
					holder.path.setText(item.path);
				}
			} else {
				
				// Each filtered row matches in its name or its path, so indexPath is found when
				// the name misses. Filter rock with name Intro.mp3 and path /music/Rock gives
				// indexPath 7 and highlights chars 7 to 11 of the path. Filtered titles keep their
				// extension.
				int indexItem = item.name.toLowerCase().indexOf(filter);
				if (indexItem < 0) {
					int indexPath = item.path.toLowerCase().indexOf(filter);
		
					Spannable spanTitle = new SpannableString(item.path);	 
					spanTitle.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)),
							indexPath, indexPath+filter.length(),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	
					holder.title.setText(item.name);
					holder.path.setText(spanTitle);
				} else {
					Spannable spanTitle = new SpannableString(item.name);	 
					spanTitle.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)),
							indexItem, indexItem+filter.length(),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	 
					holder.title.setText(spanTitle);
					holder.path.setText(item.path);
				}
			}
	
			
			
			
			// On Jelly Bean and later the playing row gets a gradient from a translucent edge to
			// the full color and back, with the alpha from a resource; older versions get a flat
			// color.
			if (item.playing) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					GradientDrawable gradientDrawable = (GradientDrawable)player.getResources().getDrawable(R.drawable.currentlyplayingbg);
	    			int edgeColor = Color.argb(player.getResources().getInteger(R.integer.cpalpha), Color.red(playingIndicatorColor), Color.green(playingIndicatorColor), Color.blue(playingIndicatorColor));
	    			gradientDrawable.setColors(new int[] { edgeColor, playingIndicatorColor, edgeColor });
	    			holder.row.setBackgroundDrawable(gradientDrawable);
				} else {
					holder.row.setBackgroundColor(playingIndicatorColor);
				}
				
				holder.icon.setImageResource(R.drawable.play);
			}
			else {
				// Resets the background because a recycled row may still carry the playing
				// background.
				holder.row.setBackgroundColor(Color.TRANSPARENT);
				
				if (UrlUtils.isHttpUrl(item.name)) 
					holder.icon.setImageResource(R.drawable.stream);
				else 
					holder.icon.setImageResource(R.drawable.mediafile);
			}
			
			
			return row;
		}
		
		   
		
		/**
		 * Views of one inflated row, kept in its tag so recycled rows skip the lookups.
		 */
		private class ViewHolder {
			TextView title;
			LinearLayout row;
			TextView path;
			ImageView icon;
		}
	} 
 
	
	/**
	 * While searching, shows the search group, expands the search field, wires its listeners,
	 * clears the query and turns navigation off until onClose. Otherwise it shows the group for
	 * the current mode.
	 */
	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
		if (searching) {
			menu.setGroupVisible(R.id.searchgroup, visible);
			if (visible) {
				MenuItem searchMenuItem = menu.findItem(R.id.searchview);
				MenuItemCompat.expandActionView(searchMenuItem);
				searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
				searchView.setIconified(false);
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
				searchView.setQueryHint("File name...");
				searchView.setQuery("", false);
				int imeOptions = searchView.getImeOptions();		
				// Keeps the keyboard from taking the whole screen in landscape, so the filtered
				// list stays in view.
				searchView.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				
				player.setNavigationEnabled(false);
			}
		} else {
			int group=0;
			if (!reorderMode)
				group = R.id.PlaylistMenuGroup;
			else
				group = R.id.PlaylistMenuGroup_reorder;
			
			menu.setGroupVisible(group, visible);
			// Below Ice Cream Sandwich there is no drag list, so the reorder command is hidden.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				menu.findItem(R.id.reorder_pl).setVisible(false);
		}
	}
	
	
	@Override
	public void onOptionsItemSelected(int itemId) {
		// the numeric argument of showList tells the dialog which action to run
		switch (itemId) {
		case R.id.open_pl:
			if (playlists.getPlaylists().isEmpty()) {
				player.notifications.warning(player.getResources(), R.string.no_saved_playlists);
				return;
			}
			
			// Leaves reorder mode first, bringing back the normal list and menu group.
			if (reorderMode) toggleReorder(true);
			player.dialogs.showList(player.getResources().getString(R.string.which_playlist), 
					playlists.getPlaylists().toArray(new CharSequence[playlists.getPlaylists().size()]), 3, this);
			break;
		
		case R.id.add_exist_pl:
			if (player.playlist.size()==0) {
				player.notifications.warning(player.getResources(), R.string.no_saved_playlists);
				return;
			}
			player.dialogs.showList(player.getResources().getString(R.string.which_playlist), 
					playlists.getPlaylists().toArray(new CharSequence[playlists.getPlaylists().size()]), 8, this);
			break;
		
		case R.id.save_exist_pl:
			if (player.playlist.size()==0) {
				player.notifications.warning(player.getResources(), R.string.no_saved_playlists);
				return;
			}
			player.dialogs.showList(player.getResources().getString(R.string.which_playlist), 
					playlists.getPlaylists().toArray(new CharSequence[playlists.getPlaylists().size()]), 6, this);
			break;
			
		case R.id.del_pl:
			if (playlists.getPlaylists().isEmpty()) {
				player.notifications.warning(player.getResources(), R.string.no_saved_playlists);
				return;
			}
			player.dialogs.showList(player.getResources().getString(R.string.which_playlist), 
					playlists.getPlaylists().toArray(new CharSequence[playlists.getPlaylists().size()]), 1, this);
			break;	
			
		case R.id.reorder_pl:
			// Entering reorder mode needs a non-empty queue; leaving it is always allowed.
			if (!reorderMode && player.playlist.size()==0) {
				player.notifications.warning(player.getResources(), R.string.playlist_empty);
				return;
			}
			
			toggleReorder(true);
			if (reorderMode)
				player.notifications.info(player.getResources(),  R.string.reorder_hint);
				
			break;
			
		case R.id.clear_pl:
			// Leaves reorder mode first; the service does the clearing itself.
			if (reorderMode) toggleReorder(true);
			Intent i = new Intent(tinyService.ACTION_CLEAR_LIST, null, player, tinyService.class);
	        player.startService(i);
	        break;
	        
		case R.id.CPButton:
			// Rebuilds the list and scrolls to the current file.
			onCreate();
			break;
			
		case R.id.save_pl:
			if (player.playlist.size()==0) {
				player.notifications.warning(player.getResources(), R.string.playlist_empty);
				return;
			}		
			
			final InputDialog dialog = new InputDialog(view.getContext(), "Playlist name", "");
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface di, int which) {
				    			// Saves the queue as it is when Save is tapped, under the typed
				    			// name.
				    			playlists.savePlaylist(dialog.getInput(), player.playlist, false);
				    		}});
			
			dialog.show();
			break;
			
		case R.id.search:
			// Keeps the current rows so each query filters them and onClose can restore them. With
			// no break here, this case falls into default, which only breaks.
			savedItems=adapter.items;
			
			searching = true;
			player.invalidateOptionsMenu();
		default:
			break;
		}
	}

	
	
	/**
	 * Maps row taps and action buttons to player calls, always working with queue indexes taken
	 * from row ids.
	 */
	public class ItemActionListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {
		@Override
		public void onClick(View itemView, View clickedView, int position) { 
		       position = (int) slideListView.getItemIdAtPosition(position); // the row's index in the queue, as the item's id
		       switch (clickedView.getId()) {
					case R.id.pli_play: playItem(position); break;
					// The player gets the queue index, not the list position.
					case R.id.pli_remove: player.removeListItem(position); break;
					case R.id.pli_share:
						player.shareFile(new File(player.playlist.get(position))); 
						break;
					// A stream is saved with the fixed label stream and its URL; a file goes
					// through the file favorite path.
					case R.id.pli_favorite: 
						if (UrlUtils.isHttpUrl(player.playlist.get(position))) {
							player.addFavorite("stream", ItemType.STREAM, player.playlist.get(position), "", null);
						} else {
							player.addFileFavorite(new File(player.playlist.get(position))); break;
						} break;
					case R.id.pli_properties:
						// Properties are shown only for files; streams are ignored.
						if (!UrlUtils.isHttpUrl(player.playlist.get(position))) {
							player.showFileProperties(new File(player.playlist.get(position)));
						} break;
		       }
		}


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The id is the queue index from getItemId, so the right entry plays even when earlier
			// entries were skipped; the drag list uses this too.
			playItem((int) id);
		}


		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			((ImageView) view.findViewById(R.id.expandable_toggle_button)).performClick();
			// Returning true consumes the press, so no plain click follows.
			return true;
		}
	} 
	
	/**
	 * The id is the item's index in player.playlist when built or reordered; name is the file name or the whole
	 * URL; path is the parent directory, or empty for a stream.
	 */
	public class PlaylistItem {
		int id;
		String name;
		String path;
		/**
		 * Set by onAttach, cleared by onDetach and read by getView to draw the playing background
		 * and icon.
		 */
		public boolean playing = false;

		public PlaylistItem(int id, String name, String path){
			  this.id = id;
			  this.name = name;
			  this.path = path;
		}
	}


	// ===========================================================
	// Searchview
	// ===========================================================

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves handling to the SearchView; onQueryTextChange has already filtered
		// the list by the query.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Keeps the saved rows whose name or folder holds the query, ignoring case, as the
		// filtering adapter highlights it; when none does, the empty message names the query.
		List<PlaylistItem> found = new ArrayList<PlaylistItem>();
		// savedItems must be set by the search command before the first query. Query and fields
		// are both lowercased, so Rock finds /music/rock.
		for (PlaylistItem item : savedItems) {
			if (item.name.toLowerCase().contains(query.toLowerCase()) || item.path.toLowerCase().contains(query.toLowerCase()))
				found.add(item);
		}
		// The filtered adapter is set on the list but not stored in the adapter field.
		slideListView.setAdapter(new PlaylistAdapter(player, R.layout.playlistitem, found.toArray(new PlaylistItem[0]), query));
		if (found.isEmpty())
			showEmptyMessage(query.isEmpty() ? null : query);
		return false;
	}
	

	@Override
	public String getTitle() {
		return player.getString(R.string.playlist_view);
	}

	
	@Override
	public boolean onClose() {
		// The saved rows are the same objects, so their playing marks come back as they were.
		searching = false;
		adapter = new PlaylistAdapter(player, R.layout.playlistitem,  savedItems);
		slideListView.setAdapter(adapter);
		player.setNavigationEnabled(true);
		player.invalidateOptionsMenu();
		// Returning false lets the search view also clear and collapse as usual.
		return false;
	}
	
	
	@Override
	public boolean onBackPressed() {
		// Search ends first, then reorder mode; true tells the caller the back press was used.
		if (searching) {
			onClose();
			return true;
		}
		if (reorderMode) {
			toggleReorder(true);
			return true;
		}
		return false;
	}
	
	

	@Override
	public void onResume() {}


	@Override
	public void onPause() {}

	
	@Override
	public int getIconRes() {
		return R.drawable.playlist;
	}


	@Override
	public void onRefresh() {
		// Nothing to refresh before the view exists.
		if (view==null) return;
		
		// Normal mode rebuilds in place and keeps the scroll spot; reorder mode only marks the
		// playing row, so the rows being reordered are not rebuilt from the queue.
		if (!reorderMode) 
			toggleReorder(false);
		else
			onAttach();
	}
	

	@Override
	public void onStart() {
		// Gives focus to whichever list the current mode shows.
		if (slideListView!=null && !reorderMode) {
			slideListView.requestFocus();
		}
		
		if (dragListView!=null && reorderMode) {
			dragListView.requestFocus();
		}
	}


	@Override
	public void onStop() {
		// Leaving the page during a search ends it and restores the full rows.
		if (searching) {
			searchView.clearFocus();
			onClose();
		}
	}
	

	@Override
	public void onDestroy() {}


	@Override
	public void onHide() {}


	@Override
	public PageType getType() {
		return PageType.PLAYLIST;
	}
	

	@Override
	public Bundle getArguments() {
		return null;
	}
	

	@Override
	public void onShow() {
		// Read each time the page shows, with defaults from resources; fastScroll only takes
		// effect when createView runs afterwards.
		SharedPreferences p = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		textSize = p.getInt("playlist_textsize", player.getResources().getInteger(R.integer.default_playlist_textsize));
		textColor = p.getInt("playlist_textcolor", player.getResources().getColor(R.color.default_playlist_textcolor));
		textSize2 = p.getInt("playlist_textsize2", player.getResources().getInteger(R.integer.default_playlist_textsize2));
		textColor2 = p.getInt("playlist_textcolor2", player.getResources().getColor(R.color.default_playlist_textcolor2));
		playingIndicatorColor = p.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));

		fastScroll = p.getBoolean("playlist_fastscroll", player.getResources().getBoolean(R.bool.default_playlist_fastscroll));
		hideFileExtension = p.getBoolean("playlist_hidefileext", player.getResources().getBoolean(R.bool.default_playlist_hidefileext));
		hideIcon = p.getBoolean("playlist_hideicon", player.getResources().getBoolean(R.bool.default_playlist_hideicon));
		hideExpandButton = p.getBoolean("playlist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_playlist_hideexpandbtn));
		multiline = p.getBoolean("playlist_multiline", player.getResources().getBoolean(R.bool.default_playlist_multiline));
	}

	
	@Override 
	public void onAttach() {
		// Marks the current track's row when it is in the list; -1 means nothing is playing.
		int position = positionOf(player.nowPlayingIndex);
		if (position != -1) {
			// This only sets a mark; old marks are cleared by onDetach or by a rebuild, which
			// makes fresh rows.
			PlaylistItem item = adapter.getItem(position);
			item.playing = true;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The list position of the row whose id is the queue index, or -1. Rows of missing files are
	 * skipped, so a position can differ from its queue index.
	 */
	private int positionOf(int queueIndex) {
		// Linear scan over the rows by id, so a lookup costs one pass over the list.
		for (int p=0; p<adapter.getCount(); p++)
			if (adapter.getItemId(p) == queueIndex) return p;
		return -1;
	}
	

	@Override
	public void onDetach() {
		// Clears the mark on every row of the stored adapter, whatever its position.
		for (int i=0; i<adapter.getCount(); i++) {
			PlaylistItem item = adapter.getItem(i);
			item.playing = false;
		}
		adapter.notifyDataSetChanged();
	}

}
