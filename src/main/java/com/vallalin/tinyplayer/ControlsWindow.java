/*
 * Mirrors the playback service's state in a floating window and sends the user's commands back to
 * tinyService as started intents. The service reaches the window only through broadcasts, which an
 * inner receiver routes to handlers for full UI refreshes, progress ticks and playlist
 * replacements. These handlers share fields such as duration, currentPosition, isStream and
 * nowPlayingIndex, so progress ticks read the duration left by the last full update.
 * populateContent must run before any broadcast is handled, because it finds the views, registers
 * the receiver and then asks the service for a first list and UI update; close unregisters the
 * receiver.
 */
package com.vallalin.tinyplayer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallalin.tinyplayer.test.VerboseConstraintLayout;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.vallalin.tinyplayer.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("ViewConstructor")
@SuppressWarnings("ConstantConditions")
public class ControlsWindow extends FloatingWindow {
	private TextView elapsedText;
	private ListView playlistView;
	private boolean fastScrollEnabled;
	private PlaylistAdapter adapter;
	private UpdateReceiver updateReceiver;
	/**
	 * Raw paths or URLs as sent by the service; row positions equal indexes here and are sent back
	 * as track numbers.
	 */
	private ArrayList<String> playlist = new ArrayList<>();
	/**
	 * Set by full UI updates; while true the seek listener ignores every drag.
	 */
	public boolean isStream = false;
	private SeekBar seekBar;
	/**
	 * True while the user drags the seek bar, so progress ticks do not move the thumb under their
	 * finger.
	 */
	private boolean seeking = false;
	/**
	 * Read as unknown length when -1, the default whenever a full update carries no duration.
	 */
	private int duration = 0;
	private TextView remainingText;
	private ImageButton backButton;
	private ImageButton rewindButton;
	private ImageButton toggleButton;
	private ImageButton forwardButton;
	private ImageButton nextButton;
	private ImageView repeatMode3Icon;
	private ImageView repeatMode2Icon;
	private ImageView repeatMode1Icon;
	private ImageView shuffleIcon;
	/**
	 * 0 dims every icon, 1 to 3 light the matching repeat icon and 4 lights only the shuffle icon,
	 * as applied by setRepeatViews.
	 */
	private int repeatMode = 0;
	private Drawable playDrawable;
	private Drawable pauseDrawable;
	private int currentPosition = 0;
	/**
	 * Flipped by tapping the remaining-time label; false shows the time left as a negative value.
	 */
	private boolean showTotal = true;
	public boolean isPlaying = false;
	public boolean isPaused = false;
	private boolean multiline;
	private int playlistTextSize;
	private int playlistTextColor;
	/**
	 * A percentage of playlistTextSize used for the path line in each row.
	 */
	private int playlistTextSize2;
	private int playlistTextColor2;
	private int playingIndicatorColor;
	private boolean hideFileExt;
	private boolean hideIcon;
	/**
	 * -1 means no row is marked as playing.
	 */
	public int nowPlayingIndex=-1;
	private ProgressBar streamIndicator;
	private VerboseConstraintLayout controlsContent;

	public ControlsWindow(Context context, int x, int y) {
		super(context, x, y);
	}

	/**
	 * Dispatches on the broadcast action; actions other than the three registered in
	 * populateContent are ignored.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "com.vallalin.tinyplayer.tinyService.ACTION_UI_UPDATE":
					updateUI(intent);
					break;
				case "com.vallalin.tinyplayer.tinyService.ACTION_LIST_UPDATE":
					onListUpdate(intent);
					break;
				case "com.vallalin.tinyplayer.tinyService.ACTION_PROGRESS_UPDATE":
					onProgressUpdate(intent);
					break;
			}

		}
	}

	private void updateUI(Intent intent) {
		Log.d("ControlsWindow", "updateUI");
		// An update whose reason is setRepeatMode only refreshes the repeat icons and leaves all
		// other state untouched.
		if (intent.getStringExtra("reason").equals("setRepeatMode")) {
			repeatMode = intent.getIntExtra("repeatmode", 0);
			setRepeatViews(repeatMode);
			return;
		}

		duration = intent.getIntExtra("duration", -1);
		currentPosition = intent.getIntExtra("currentposition", 0);
		isStream = intent.getBooleanExtra("isStream", false);
		isPlaying = intent.getBooleanExtra("isPlaying", false);
		isPaused = intent.getBooleanExtra("isPaused", false);
		isStream = intent.getBooleanExtra("isStream", false);
		repeatMode = intent.getIntExtra("repeatmode", 0);
		setRepeatViews(repeatMode);
		if(!isStream){
			streamIndicator.setVisibility(View.GONE);
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setMax(duration);
			seekBar.setProgress(currentPosition);
			elapsedText.setText(TimeUtils.formatDuration(intent.getIntExtra("currentposition", 0)));
			updateRemainingText();
			// The old row is unmarked before the new index is read, otherwise both rows would stay
			// highlighted.
			unmarkNowPlaying();
			nowPlayingIndex = intent.getIntExtra("nowPlaying", -1);
			markNowPlaying();
		} else {
			// A playing stream of unknown length gets an indeterminate indicator in place of the
			// seek bar; a stream with a known duration gets a normal seek bar.
			if(isPlaying && duration == -1){
				seekBar.setVisibility(View.INVISIBLE);
				streamIndicator.setVisibility(View.VISIBLE);
			} else {
				seekBar.setVisibility(View.VISIBLE);
				streamIndicator.setVisibility(View.GONE);
				seekBar.setMax(duration);
				seekBar.setProgress(currentPosition);
			}
			// For streams the right-hand label shows the buffer percentage instead of a time.
			remainingText.setText(intent.getIntExtra("buffer",0) + "%");
		}


		// Pause icon while playing, play icon otherwise; when neither playing nor paused, both
		// time labels are reset to the zero-progress text.
		if (intent.getBooleanExtra("isPlaying", false)) {
			toggleButton.setImageDrawable(pauseDrawable);
		} else if (intent.getBooleanExtra("isPaused", false)) {
			toggleButton.setImageDrawable(playDrawable);
		} else {
			toggleButton.setImageDrawable(playDrawable);
			elapsedText.setText(getResources().getString(R.string.zeroprogress));
			remainingText.setText(getResources().getString(R.string.zeroprogress));
		}

	}

	private void onProgressUpdate(Intent intent) {
		// Skipped during a drag so the user's thumb position and labels are not overwritten.
		if (seeking) {
			return;
		}
		currentPosition = intent.getIntExtra("currentposition", 0);
		elapsedText.setText(TimeUtils.formatDuration(currentPosition));
		// With an unknown duration the label shows buffering clamped to 100, so a buffer extra of
		// 130 shows "100%"; the synthetic intent from the label click carries no buffer, so
		// streams show "0%" then.
		if(duration != -1){
			seekBar.setProgress(currentPosition);
			updateRemainingText();
		} else {
			remainingText.setText(Math.min(intent.getIntExtra("buffer", 0), 100) + "%");
		}
	}

	private void onListUpdate(Intent intent) {
		// The service's list replaces the old one; the shuffle click later shuffles this same list
		// in place.
		playlist = intent.getStringArrayListExtra("list");
		rebuildPlaylist();
	}

	// Shows either the remaining time or the total duration
	private void updateRemainingText() {
		if (!showTotal) {
			remainingText.setText("-" + TimeUtils.formatDuration(duration - currentPosition));
		} else {
			remainingText.setText(TimeUtils.formatDuration(duration));
		}
	}

	/**
	 * Each path is split with File, so "/music/a.mp3" gives title "a.mp3" (or the name without its
	 * extension when hideFileExt is set) and path "/music". New items start unselected, hence the
	 * final markNowPlaying to restore the highlight for nowPlayingIndex.
	 */
	private void rebuildPlaylist() {
		PlaylistItem[] playlistItems = new PlaylistItem[playlist.size()];
		for (int i = 0; i < playlist.size(); i++) {
			if (hideFileExt) {
				playlistItems[i] = new PlaylistItem(UrlUtils.stripExtension(new File(playlist.get(i)).getName()), new File(playlist.get(i)).getParent());
			} else {
				playlistItems[i] = new PlaylistItem(new File(playlist.get(i)).getName(), new File(playlist.get(i)).getParent());
			}
		}
		adapter = new PlaylistAdapter(getContext(), R.layout.playlistitem_simple, playlistItems);
		// playlistView is null until populateContent finds it, so a list that arrives earlier is
		// only kept in the adapter field.
		if (playlistView != null) {
			playlistView.setAdapter(adapter);
		}
		markNowPlaying();
	}

	/**
	 * The active icon gets full alpha 255 and the rest 136. Mode 4 returns early to keep the
	 * shuffle icon lit; every other value, including 0 and unknown ones, falls through to dim the
	 * shuffle icon.
	 */
	private void setRepeatViews(int mode) {
		switch (mode) {
			default:
				repeatMode3Icon.setAlpha(136);
				repeatMode2Icon.setAlpha(136);
				repeatMode1Icon.setAlpha(136);
				break;
			case 1:
				repeatMode3Icon.setAlpha(136);
				repeatMode2Icon.setAlpha(136);
				repeatMode1Icon.setAlpha(255);
				break;
			case 2:
				repeatMode3Icon.setAlpha(136);
				repeatMode2Icon.setAlpha(255);
				repeatMode1Icon.setAlpha(136);
				break;
			case 3:
				repeatMode3Icon.setAlpha(255);
				repeatMode2Icon.setAlpha(136);
				repeatMode1Icon.setAlpha(136);
				break;
			case 4:
				repeatMode3Icon.setAlpha(136);
				repeatMode2Icon.setAlpha(136);
				repeatMode1Icon.setAlpha(136);
				shuffleIcon.setAlpha(255);
				return;
		}
		shuffleIcon.setAlpha(136);
	}


	@Override
	protected void close() {
		// Null when the window closes before populateContent has registered the receiver.
		if (updateReceiver != null) {
			getContext().unregisterReceiver(updateReceiver);
		}
		super.close();
	}

	@Override
	protected void populateContent(LinearLayout content) {
		setTitle(getResources().getString(R.string.app_name));

		LayoutInflater inflater = (LayoutInflater) content.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into content attaches the layout, so the later findViewById calls can locate
		// its views.
		inflater.inflate(R.layout.controlswindow, content);

		controlsContent = content.findViewById(R.id.controlscontent);
		controlsContent.setDebug(false);

		// Loaded before the views are wired, since fastScrollEnabled is applied below and the row
		// settings are read by the adapter.
		loadPlaylistSettings();

		playlistView = findViewById(R.id.listView1);
		elapsedText = findViewById(R.id.TextView01);
		remainingText = findViewById(R.id.TextView03);
		// Flips between total and remaining time and redraws at once by feeding onProgressUpdate
		// an intent holding only the current position.
		remainingText.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showTotal = !showTotal;
				Intent tempintent = new Intent();
				tempintent.putExtra("currentposition", currentPosition);
				onProgressUpdate(tempintent);
			}
		});
		seekBar = findViewById(R.id.SeekBar01);
		// The bar is not clickable; position changes reach the service only through SeekListener
		// when a drag ends.
		seekBar.setClickable(false);
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		streamIndicator = findViewById(R.id.streamindicator);
		// Measuring first makes getMeasuredHeight valid for the padding below.
		streamIndicator.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Only the thumb bitmap's bounds are decoded, giving its size without loading pixels.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal, op);
		// Half the thumb width on each side keeps the thumb inside the bar at both ends.
		seekBar.setPadding(op.outWidth/2, 0, op.outWidth/2, 0);
		// Centers the stream indicator within the thumb height, e.g. a thumb 40 high and an
		// indicator 16 high give 12 above and 12 below.
		streamIndicator.setPadding(op.outWidth/2, (op.outHeight-streamIndicator.getMeasuredHeight())/2, op.outWidth/2, (op.outHeight-streamIndicator.getMeasuredHeight())/2);
		backButton = findViewById(R.id.Button03);
		rewindButton = findViewById(R.id.Button04);
		toggleButton = findViewById(R.id.Button05);
		forwardButton = findViewById(R.id.Button06);
		nextButton = findViewById(R.id.Button07);
		repeatMode3Icon = findViewById(R.id.ImageView02);
		// Each repeat icon only asks the service for its mode; the icons change when a
		// setRepeatMode update comes back, not here.
		repeatMode3Icon.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, getContext(), tinyService.class);
				intent.putExtra("repeatmode", 3);
				getContext().startService(intent);
			}
		});
		repeatMode2Icon = findViewById(R.id.ImageView03);
		repeatMode2Icon.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, getContext(), tinyService.class);
				intent.putExtra("repeatmode", 2);
				getContext().startService(intent);
			}
		});
		repeatMode1Icon = findViewById(R.id.ImageView04);
		repeatMode1Icon.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, getContext(), tinyService.class);
				intent.putExtra("repeatmode", 1);
				getContext().startService(intent);
			}
		});
		shuffleIcon = findViewById(R.id.ImageView01);
		shuffleIcon.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				SharedPreferences sp = getContext().getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
				Intent intent;
				// With shufflelistonce set, the local list is shuffled in place and sent to the
				// service as its new list; otherwise the service is asked for repeat mode 4.
				if (sp.getBoolean("shufflelistonce", getResources().getBoolean(R.bool.default_shufflelistonce))) {
					if (playlist != null) {
						Collections.shuffle(playlist);
					}
					intent = new Intent(tinyService.ACTION_FILL_LIST, null, getContext(), tinyService.class);
					intent.putExtra("list", playlist);
				} else {
					intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, getContext(), tinyService.class);
					intent.putExtra("repeatmode", 4);
				}

				getContext().startService(intent);
			}
		});

		playDrawable = getResources().getDrawable(android.R.drawable.ic_media_play);
		pauseDrawable = getResources().getDrawable(android.R.drawable.ic_media_pause);

		backButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_BACK", null, getContext(), tinyService.class));
			}
		});

		rewindButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REW", null, getContext(), tinyService.class));
			}
		});

		forwardButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FFWRD", null, getContext(), tinyService.class));
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, getContext(), tinyService.class));
			}
		});

		toggleButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, getContext(), tinyService.class));
			}
		});

		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click on an empty list sends nothing.
				if(playlist.size() == 0){
					return;
				}
				Intent intent;
				// HTTP entries are opened by URL, other entries by their index in the service's
				// list.
				if(UrlUtils.isHttpUrl(playlist.get(position))){
					intent = new Intent(tinyService.ACTION_OPEN_STREAM_AND_PLAY, null, getContext(), tinyService.class);
					intent.putExtra("streamurl", playlist.get(position));
				} else {
					intent = new Intent(tinyService.ACTION_PLAY, null, getContext(), tinyService.class);
					intent.putExtra("tracknr", position);
				}
				getContext().startService(intent);
			}
		});

		playlistView.setFastScrollEnabled(fastScrollEnabled);

		IntentFilter filter = new IntentFilter("com.vallalin.tinyplayer.tinyService.ACTION_UI_UPDATE");
		filter.addAction("com.vallalin.tinyplayer.tinyService.ACTION_PROGRESS_UPDATE");
		filter.addAction("com.vallalin.tinyplayer.tinyService.ACTION_LIST_UPDATE");
		updateReceiver = new UpdateReceiver();
		// The receiver is registered before the two requests below so their replies reach it.
		getContext().registerReceiver(updateReceiver, filter);
		getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_LIST_UPDATE", null, getContext(), tinyService.class));
		getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_UI_UPDATE", null, getContext(), tinyService.class));

	}

	// Marks the now playing item in the playlist
	public void markNowPlaying() {
		if(playlistView != null && adapter != null) {
			if (adapter.getCount() > nowPlayingIndex && nowPlayingIndex != -1) {
				adapter.getItem(nowPlayingIndex).selected = true;
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Unmarks the now playing item in the playlist
	public void unmarkNowPlaying(){
		if(playlistView != null && adapter != null) {
			if (adapter.getCount() > nowPlayingIndex && nowPlayingIndex != -1) {
				adapter.getItem(nowPlayingIndex).selected = false;
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Loads the playlist appearance settings
	public void loadPlaylistSettings(){
		SharedPreferences sp = getContext().getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
		playlistTextSize = sp.getInt("playlist_textsize", getContext().getResources().getInteger(R.integer.default_playlist_textsize));
		playlistTextColor = sp.getInt("playlist_textcolor", getContext().getResources().getColor(R.color.default_playlist_textcolor));
		playlistTextSize2 = sp.getInt("playlist_textsize2", getContext().getResources().getInteger(R.integer.default_playlist_textsize2));
		playlistTextColor2 = sp.getInt("playlist_textcolor2", getContext().getResources().getColor(R.color.default_playlist_textcolor2));
		playingIndicatorColor = sp.getInt("playingindicatorcolor", getContext().getResources().getColor(R.color.default_playingindicator));
		fastScrollEnabled = sp.getBoolean("playlist_fastscroll", getContext().getResources().getBoolean(R.bool.default_playlist_fastscroll));
		hideFileExt = sp.getBoolean("playlist_hidefileext", getContext().getResources().getBoolean(R.bool.default_playlist_hidefileext));
		hideIcon = sp.getBoolean("playlist_hideicon", getContext().getResources().getBoolean(R.bool.default_playlist_hideicon));
		multiline = sp.getBoolean("playlist_multiline", getContext().getResources().getBoolean(R.bool.default_playlist_multiline));
	}

	/**
	 * Every callback does nothing for streams. A drag sets seeking, shows the dragged position and
	 * the time left as a negative value whatever showTotal is, and on release sends the bar's
	 * position to the service and clears seeking.
	 */
	private class SeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override public void onStopTrackingTouch(SeekBar seekBar) {
			if (isStream) {
				return;
			}
			int absPosition = seekBar.getProgress();
			getContext().startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SEEK_TO", null, getContext(), tinyService.class).putExtra("seekto", absPosition));
			seeking = false;
		}

		@Override public void onStartTrackingTouch(SeekBar seekBar) {
			if (isStream) {
				return;
			}
			seeking = true;
		}

		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (isStream) {
				return;
			}
			if (!fromUser) {
				return;
			}
			elapsedText.setText(TimeUtils.formatDuration(progress));
			remainingText.setText("-" + TimeUtils.formatDuration(duration - progress));
		}

	}

	/**
	 * Keeps its own reference to the item array, so getView and the mark methods read the same
	 * items the base adapter holds.
	 */
	public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
		Context context;
		int layoutResource;
		PlaylistItem[] items = null;

		public PlaylistAdapter(Context context, int layoutResourceId, PlaylistItem[] items) {
			super(context, layoutResourceId, items);
			this.layoutResource = layoutResourceId;
			this.context = context;
			this.items = items;
		}

		/**
		 * Size, color, line mode and icon visibility are applied only when a row is inflated;
		 * recycled rows reuse their holder and keep that styling. The path size is
		 * playlistTextSize times playlistTextSize2 over 100, so 16 and 75 give 12 sp.
		 */
		@Override public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			ViewHolder holder;

			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(layoutResource, parent, false);
				holder = new ViewHolder();
				holder.titleView = rowView.findViewById(R.id.title);
				holder.pathView = rowView.findViewById(R.id.path);
				holder.rowLayout = rowView.findViewById(R.id.simpleplaylistitem);
				holder.iconView = rowView.findViewById(R.id.icon);

				holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, playlistTextSize);
				holder.titleView.setTextColor(playlistTextColor);
				holder.titleView.setSingleLine(!multiline);
				holder.pathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (playlistTextSize*(playlistTextSize2/100f)));
				holder.pathView.setTextColor(playlistTextColor2);
				if (hideIcon) {
					rowView.findViewById(R.id.icon).setVisibility(View.GONE);
				}
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			PlaylistItem pi = items[position];
			holder.titleView.setText(pi.title);
			holder.pathView.setText(pi.path);
			// Both branches set background and icon, so a recycled row never keeps an earlier
			// highlight.
			if (pi.selected) {
				holder.rowLayout.setBackgroundColor(playingIndicatorColor);
				holder.iconView.setImageResource(R.drawable.play);
			} else {
				holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
				holder.iconView.setImageResource(R.drawable.mediafile);
			}
			return rowView;
		}

		private class ViewHolder {
			TextView titleView;
			TextView pathView;
			LinearLayout rowLayout;
			ImageView iconView;
		}
	}

	private class PlaylistItem {
		String title;
		String path;
		/**
		 * Set and cleared only through markNowPlaying and unmarkNowPlaying.
		 */
		public boolean selected=false;

		public PlaylistItem(String mtitle, String mpath) {
			title = mtitle;
			path = mpath;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
