/*
 * Builds and refreshes the now-playing screen for either a local track or a stream, reading
 * everything it shows from the player's public fields. onShow reads size and colour settings for
 * the current orientation from shared preferences, and createView uses them to lay out the art and
 * style the text, so onShow has to run before createView. updateDetails fills the text lines and
 * the art click action, and refreshAlbumArt adds the picture through Picasso. onAttach picks a
 * plain refresh or an animated one, where the old art bounces out and the details fade before the
 * new content comes in. Menu actions add favorites, share, or open episode show notes and
 * chapters.
 */
package com.vallalin.tinyplayer.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.dialogs.ImageDialog;
import com.vallalin.tinyplayer.pages.FavoritesFragment.ItemType;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.File;

public class NowPlayingPage extends Page {
	/**
	 * Parent of the detail lines; createView styles its TextView children and the animated refresh
	 * fades it as one unit.
	 */
	private LinearLayout trackDetails;
	private TextView titleText,
			artistText,
			albumText,
			descText,
			urlText,
			feedText,
			chapterText;

	private ImageView albumArt;	
	/**
	 * Set by onShow for the current orientation. textSize2 is a percentage of textSize used for
	 * the URL and description lines. imageSize is a percentage in portrait but a pixel width in
	 * landscape.
	 */
	private int textSize,
			textColor,
			textSize2,
			textColor2,
			imageSize;
	/**
	 * Static, so it is shared by every instance; createView recomputes it from textSize before
	 * placing icons.
	 */
	private static int iconSize;

	public NowPlayingPage(tinyPlayer player) {
		super(player);
	}
	
	// Scales the text view's icon and puts it on the right side when the panes are swapped
	private void placeIcon(TextView tv) {
		try { 
			boolean flip = player.swapPanes &&
			player.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;			
			// Reads the icon from the right slot (index 2) when flipped and from the left slot
			// (index 0) otherwise; if that slot is empty the null drawable throws, and the catch
			// logs it and leaves the view unchanged.
			Drawable drawable = tv.getCompoundDrawables()[flip ? 2 : 0];		
			drawable.setBounds(0, 0, iconSize, iconSize);
			
			// setCompoundDrawables uses the bounds set just above, so the icon is drawn as an
			// iconSize square on the chosen side.
			tv.setCompoundDrawables(flip ? null : drawable, null,
					flip ? drawable : null, null);				
		} catch (Exception e) {		
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
		}
	}
	
	/**
	 * Null or empty text makes the view GONE and keeps its old text; any other text makes it
	 * VISIBLE and replaces it.
	 */
	private static void setTextOrHide(TextView which, String text) {
		which.setVisibility(
				(text != null && !text.isEmpty()) ? TextView.VISIBLE : TextView.GONE
				);
		if(text != null && !text.isEmpty()) which.setText(text);
	}
	
	/**
	 * Local files show song, artist and album and hide the description and URL; streams show name,
	 * description and URL and hide the album line. Both show artist, feed and chapter. The art
	 * click action is attached only when album art is enabled, and player.onDetailsUpdated is
	 * called after every fill.
	 */
	private void updateDetails() {
		if(player.isStream == false) {
			descText.setVisibility(TextView.GONE);
			urlText.setVisibility(TextView.GONE);
			
			setTextOrHide(titleText, player.trackSong);
			setTextOrHide(artistText, player.trackArtist);
			setTextOrHide(albumText, player.trackAlbum);		
			setTextOrHide(feedText, player.feedUrl);
			setTextOrHide(chapterText, player.currentChapter);

			if(player.disableAlbumArt == false)
				albumArt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The dialog opens only for a non-empty art path; the stream branch opens
						// it with the stream's name and image without any check.
						if(player.trackArt != null && !player.trackArt.isEmpty())
							new ImageDialog(player, null, new File(player.trackArt),
									R.drawable.blankalbum);
					}
				});
		} else {
			setTextOrHide(titleText, player.streamName);
			setTextOrHide(descText, player.streamDesc);
			setTextOrHide(urlText, player.streamUrl);		
			setTextOrHide(feedText, player.feedUrl);
			setTextOrHide(chapterText, player.currentChapter);

			setTextOrHide(artistText, player.trackArtist);
			albumText.setVisibility(TextView.GONE);
			
			if(player.disableAlbumArt == false)
				albumArt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						new ImageDialog(player, player.streamName, player.streamImage,
								R.drawable.blankalbum);
					}
				});
		}
		player.onDetailsUpdated();
	}

	/**
	 * Fills the details first, then chooses one image source: an art file that exists on disk for
	 * local tracks, an http URL for streams, or the blank album drawable. For example, a stream
	 * whose image is not an http URL gets the blank drawable.
	 */
	private void refreshAlbumArt() {
		updateDetails();

		boolean hasArt = (player.trackArt != null && !player.trackArt.isEmpty() && (new File(player.trackArt)).exists());
	
		if(player.isStream == false && hasArt) {
			Picasso.with(player).
				load(new File(player.trackArt)).
				error(R.drawable.blankalbum).fit().centerCrop().
				into(albumArt);
		} else if(player.isStream && UrlUtils.isHttpUrl(player.streamImage)) {
			Picasso.with(player).
				load(player.streamImage).
				error(R.drawable.blankalbum).fit().centerCrop().
				into(albumArt);
		} else albumArt.setImageResource(R.drawable.blankalbum);
	}
	
	private void refreshAlbumArtAnimated() {
		Log.d("NowPlayingPage", "refreshAlbumartAnimated()");
		albumArt.clearAnimation();
		trackDetails.clearAnimation();

		Animation bounceOut, bounceIn;

		// Only landscape has a swapped-pane bounce-out; portrait uses the plain one whatever
		// swapPanes is.
		if(player.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bounceOut = AnimationUtils.loadAnimation(player, player.swapPanes ? 
					R.anim.bounceout_swappedpanes : R.anim.bounceout);

			bounceIn = AnimationUtils.loadAnimation(player, R.anim.bouncein_land);
		} else {

			bounceOut = AnimationUtils.loadAnimation(player, 
					R.anim.bounceout);
			bounceIn = AnimationUtils.loadAnimation(player, R.anim.bouncein_port);
		}

		Animation fadeOut = AnimationUtils.loadAnimation(player, R.anim.fade_out),
				fadeIn = AnimationUtils.loadAnimation(player, R.anim.fade_in);

		// With a bounce-out of, say, 800 ms, the 300 ms fade starts at 500 ms and ends with the
		// bounce at 800 ms.
		fadeOut.setDuration(300);
		// let the details finish fading out together with the bounce-out
		fadeOut.setStartOffset(bounceOut.getDuration() - fadeOut.getDuration());
		fadeIn.setDuration(300);

		// Final so the listeners can use it; the file's existence is checked once, before any
		// animation starts.
		final boolean hasArt = (player.trackArt != null && !player.trackArt.isEmpty() && (new File(player.trackArt)).exists());

		// old art bounces out while the details fade out; then the new art bounces in and the details fade in
		bounceOut.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation arg0) {
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						// INVISIBLE rather than GONE keeps the details' space in the layout while
						// they are hidden.
						trackDetails.setVisibility(View.INVISIBLE);	
					}
				});
				trackDetails.startAnimation(fadeOut);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Ties the fade-in of the details to the start of the bounce-in, so the art and
				// text come back together.
				bounceIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						fadeIn.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation arg0) {
								trackDetails.setVisibility(View.VISIBLE);
							}
							@Override public void onAnimationRepeat(Animation arg0) { }
							@Override public void onAnimationEnd(Animation arg0) {}
						});
						trackDetails.startAnimation(fadeIn);
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {	
					}
				});
				// Runs while the details are invisible, so the text changes are not seen until the
				// fade-in.
				updateDetails();
				if(player.isStream == false && hasArt)
					Picasso.with(player).
						load(new File(player.trackArt)).
						error(R.drawable.blankalbum).fit().centerCrop().
						into(albumArt, new Callback() {
							// Success and error both start the bounce-in, so a failed load still
							// brings the view back, showing the error drawable.
							@Override public void onSuccess() { albumArt.startAnimation(bounceIn);	}
							@Override public void onError() {	albumArt.startAnimation(bounceIn); }
						});
				  else if(player.isStream && UrlUtils.isHttpUrl(player.streamImage))
					  Picasso.with(player).
					  	load(player.streamImage).
					  	error(R.drawable.blankalbum).fit().centerCrop().
					  	into(albumArt, new Callback() {
							@Override public void onSuccess() { albumArt.startAnimation(bounceIn);	}
							@Override public void onError() {	albumArt.startAnimation(bounceIn); }
					});
				  else {
					  // With no usable image source the bounce-in starts at once on the blank
					  // drawable.
					  albumArt.setImageResource(R.drawable.blankalbum);	
					  albumArt.startAnimation(bounceIn);
				  }
			}
		});

		// fetch the new art first so it is ready when the bounce-out ends
		if(player.isStream == false && hasArt)
			Picasso.with(player).
				load(new File(player.trackArt)).
				fetch(new Callback() {
					// Both outcomes start the bounce-out, so a failed prefetch only drops the warm
					// cache and the sequence still runs.
					@Override public void onSuccess() { albumArt.startAnimation(bounceOut);	}
					@Override public void onError() {	albumArt.startAnimation(bounceOut); }
				});
		  else if(player.isStream && UrlUtils.isHttpUrl(player.streamImage))
			  Picasso.with(player).
			  	load(player.streamImage).
			  	fetch(new Callback() {
					@Override public void onSuccess() { albumArt.startAnimation(bounceOut);	}
					@Override public void onError() {	albumArt.startAnimation(bounceOut); }
			});
		  else albumArt.startAnimation(bounceOut);
	}
	
	/**
	 * Fades the chapter line out over 300 ms, swaps the text at the end, then fades it in over 300
	 * ms. clearAnimation first cancels any fade that is still running.
	 */
	private void fadeChapterText() {
		chapterText.clearAnimation();
		Animation fadeOut = AnimationUtils.loadAnimation(player, R.anim.fade_out),
				fadeIn = AnimationUtils.loadAnimation(player, R.anim.fade_in);

		fadeOut.setDuration(300);
		fadeIn.setDuration(300);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {	
			@Override
			public void onAnimationStart(Animation arg0) { 	}			
			
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			
			@Override
			public void onAnimationEnd(Animation arg0) { 
				updateChapterText();
				chapterText.startAnimation(fadeIn);
			}
		});
		chapterText.startAnimation(fadeOut);
	}

	private void updateChapterText() {
		setTextOrHide(chapterText, player.currentChapter);
	}
	
	/**
	 * Inflates the swapped-pane layout only in landscape with swapPanes set, then binds the views
	 * and applies the settings that onShow read.
	 */
	@Override
	public View createView(ViewGroup root) {
		if(player.swapPanes &&
				player.getResources().getConfiguration().orientation
				!= Configuration.ORIENTATION_PORTRAIT)
			view = player.getLayoutInflater().
				inflate(R.layout.nowplayingpage_swappedpanes, root, false);
		else view = player.getLayoutInflater().
				inflate(R.layout.nowplayingpage, root, false);

		trackDetails = (LinearLayout) view.findViewById(R.id.trackdetails);

		titleText = (TextView) view.findViewById(R.id.titletext);
		artistText = (TextView) view.findViewById(R.id.artisttext);
		albumText = (TextView) view.findViewById(R.id.albumtext);
		chapterText = (TextView) view.findViewById(R.id.chaptertext);
		feedText = (TextView) view.findViewById(R.id.feedtext);

		descText = (TextView) view.findViewById(R.id.desctext);
		urlText = (TextView) view.findViewById(R.id.urltext);

		albumArt = (ImageView) view.findViewById(R.id.trackart);

		// The casts depend on the parent of each layout: in landscape the art sits in a
		// RelativeLayout and gets a pixel width. In portrait the art and scroll view share a
		// LinearLayout by weight, so imageSize 60 gives weights 0.6 and 0.4.
		if(player.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
			( (RelativeLayout.LayoutParams) albumArt.getLayoutParams()).width = imageSize;
		else {
			( (LinearLayout.LayoutParams) albumArt.getLayoutParams()).weight = (float) imageSize / 100;

			( (LinearLayout.LayoutParams) view.findViewById(R.id.scrollview).getLayoutParams()).weight =
					(float) (100 - imageSize) / 100;
		}

		for(int i = 0; i < trackDetails.getChildCount(); i++)
			if(trackDetails.getChildAt(i) instanceof TextView) {
				// URL and description count as secondary lines; with textSize 16 and textSize2 75
				// they get 16 × 0.75 = 12 sp and textColor2. Children that are not TextViews are
				// skipped.
				boolean secondary = (trackDetails.getChildAt(i).getId() == R.id.urltext)
						||
							    (trackDetails.getChildAt(i).getId() == R.id.desctext);
				if(!secondary)
					((TextView) trackDetails.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP,
							textSize);
				else ((TextView) trackDetails.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP,
						textSize * ((float) textSize2 / 100));

				((TextView) trackDetails.getChildAt(i)).setTextColor(
						secondary ? textColor2 : textColor
						);
			}

		// The title, feed and chapter clicks do nothing unless a podcast episode is loaded, and
		// the feed click also needs its show URL.
		titleText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(player.episode != null) EpisodeDialog.openDescription(player, player.episode, false);
			}
		});
		feedText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(player.episode != null && player.episode.showUrl != null) {
					Bundle arguments = new Bundle();
					arguments.putString("feedurl", player.episode.showUrl);
					player.openPage(PageType.PODCASTS, arguments, true);
				}
			}
		});
		chapterText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(player.episode != null && player.episode.chapters != null)
					EpisodeDialog.openChapters(player, player.episode);
			}
		});

		// Icons are 10 sp larger than the text, so textSize 16 gives 26 sp, converted to pixels
		// for this display.
		iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) textSize + 10,
				player.getResources().getDisplayMetrics());
		// The description line gets no icon placement.
		placeIcon(titleText); placeIcon(artistText);
		placeIcon(albumText);  placeIcon(chapterText);
		placeIcon(feedText);
		placeIcon(urlText);
	
		// Fills the details and art right away, so a new view shows the current track before any
		// animated refresh.
		refreshAlbumArt();

		return view;
	}

	@Override
	public void onOptionsItemSelected(int id) {
		switch(id) {		
		// Local files are saved as a file favorite; streams are saved by URL under their
		// description or, if it is null or empty, the URL itself.
		case R.id.FavoriteButton:
			if(player.isStream == false) 
				player.addFileFavorite(player.currentFile);
			else {
				String faveName = (player.streamDesc != null && !player.streamDesc.isEmpty()) ?
						player.streamDesc : player.streamUrl;
				player.addFavorite(faveName, ItemType.STREAM, player.streamUrl, null, null);
			}
			break;
		case R.id.ShareButton:
			if(player.isStream == false) 
				player.shareNowPlaying(player.currentFile != null ? player.currentFile.getPath() : null);
			else player.shareNowPlaying(player.streamUrl);	
			break;
		case R.id.shownotesbtn:
			if(player.episode != null && player.episode.isNotEmpty())
				EpisodeDialog.openDescription(player, player.episode, false);
			break;
		// The last case, so leaving out break changes nothing.
		case R.id.chaptersbtn:
			if(player.episode != null && player.episode.chapters != null)
				EpisodeDialog.openChapters(player, player.episode);
		}
	}

	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
        // A current episode switches the menu to the podcast group. Show-notes and chapter items
        // appear only when the group is shown and the episode has them.
        if(player.episode != null) {
            menu.setGroupVisible(R.id.NPPageMenuGroup, false);
            menu.setGroupVisible(R.id.NPPageMenuGroup_podcast, visible);
            if(player.episode.isNotEmpty()) menu.findItem(R.id.shownotesbtn).setVisible(visible);
            else menu.findItem(R.id.shownotesbtn).setVisible(false);
            if(player.episode.chapters != null) menu.findItem(R.id.chaptersbtn).setVisible(visible);
            else menu.findItem(R.id.chaptersbtn).setVisible(false);
        } else {
            menu.setGroupVisible(R.id.NPPageMenuGroup, visible);
            menu.setGroupVisible(R.id.NPPageMenuGroup_podcast, false);
        }
	}

	@Override
	public PageType getType() {
		return PageType.NOWPLAYING;
	}

	/**
	 * The page keeps no arguments, so incoming ones are ignored and getArguments returns null.
	 */
	@Override
	public void updateArguments(Bundle arguments) {
	}

	@Override
	public Bundle getArguments() {
		return null;
	}

	@Override
	public String getTitle() {
		return player.getResources().getString(R.string.nowplaying_view_condensed);
	}

	@Override
	public int getIconRes() {
		return R.drawable.play;
	}

	@Override
	public void onCreate() { }

	@Override
	public void onStart() { }

	@Override
	public void onResume() {	}

	/**
	 * Only a non-empty chapter triggers an update; otherwise the chapter line keeps whatever it
	 * showed last.
	 */
	@Override
	public void onRefresh() {
        if(player.currentChapter != null && !player.currentChapter.isEmpty()) {
            if(player.disableAnimations)
				updateChapterText();
            else fadeChapterText();
        }
	}

	@Override
	public void onPause() { }

	@Override
	public void onStop() { }

	@Override
	public void onDestroy() { }

	/**
	 * Each setting has a key suffixed by orientation and falls back to a resource default.
	 */
	@Override
	public void onShow() {
    	boolean portrait = (player.getResources().getConfiguration().
				orientation == Configuration.ORIENTATION_PORTRAIT);
    	SharedPreferences p = player.getSharedPreferences(tinyPlayerApp.mainPrefsName,
    			Context.MODE_PRIVATE);

    	// In portrait imageSize stays a percentage for the weights in createView. In landscape it
    	// becomes pixels: a 1920 px width with 40 gives 1920 / 2 × 40 / 100 = 384. widthPixels / 2
    	// is integer division, so odd widths lose half a pixel.
    	if(portrait) {
    		imageSize = p.getInt("npp_imagesize_port", player.getResources().
    			getInteger(R.integer.default_npp_imagesize_port));
    		textSize = p.getInt("npp_textsize_port", player.getResources().
    				getInteger(R.integer.default_npp_textsize_port));
    		textColor = p.getInt("npp_textcolor_port", player.getResources().
    				getColor(R.color.default_npp_textcolor));
    		textSize2 = p.getInt("npp_textsize2_port", player.getResources().
    				getInteger(R.integer.default_npp_textsize2_port));
    		textColor2 = p.getInt("npp_textcolor2_port", player.getResources().
    				getColor(R.color.default_npp_textcolor2));
    	} else {
    		// in landscape the image size is a percentage of half the screen width
    		imageSize = (int) (player.getResources().getDisplayMetrics().
    			widthPixels / 2 * p.getInt("npp_imagesize_land", player.getResources().
    			getInteger(R.integer.default_npp_imagesize_land)) / 100.0F);

    		textSize = p.getInt("npp_textsize_land", player.getResources().
    			getInteger(R.integer.default_npp_textsize_land));
    		textColor = p.getInt("npp_textcolor_land", player.getResources().
    				getColor(R.color.default_npp_textcolor));
    		textSize2 = p.getInt("npp_textsize2_land", player.getResources().
    			getInteger(R.integer.default_npp_textsize2_land));
    		textColor2 = p.getInt("npp_textcolor2_land", player.getResources().
    				getColor(R.color.default_npp_textcolor2));
    	}
    }	

	@Override
	public void onHide() {
	}

	/**
	 * With album art disabled only the text is refreshed. Otherwise the animated swap runs unless
	 * animations are disabled, in which case the plain refresh runs; the last condition always
	 * holds when it is reached.
	 */
	@Override
	public void onAttach() {
		if(player.disableAlbumArt) updateDetails();
		else if(player.disableAnimations == false) refreshAlbumArtAnimated();
		   else if(player.disableAnimations) refreshAlbumArt();
	}

	@Override
	public void onDetach() { }

	@Override
	public boolean onBackPressed() { return false; }
}
