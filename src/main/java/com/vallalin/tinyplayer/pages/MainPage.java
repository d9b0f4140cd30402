/*
 * Home screen of navigation buttons, each of which opens another page through player.openPage
 * after a short delay. The delay is read from resources, with a separate value before API 21. The
 * album and song buttons first reuse the existing page's arguments with its "limiter" filter
 * removed, so that page opens unfiltered. In landscape the now-playing button is disabled, and
 * menu handling is forwarded to player.nowPlayingPage. Back sends the whole task to the
 * background.
 */
package com.vallalin.tinyplayer.pages;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;

public class MainPage extends Page {
	public MainPage(tinyPlayer player) {
		super(player);
	}

	@Override
	public View createView(ViewGroup container) {
		view = player.getLayoutInflater().inflate(R.layout.mainpage, container, false);

		// The delay is in milliseconds and is chosen once per view creation; all button handlers
		// capture the same value.
		final int delay;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			delay = view.getResources().getInteger(R.integer.button_delay_pre21);
		} else {
			delay = view.getResources().getInteger(R.integer.button_delay);
		}

		view.findViewById(R.id.fileview_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// openPage runs on the main thread after the delay, posted through the clicked
				// view, rather than directly inside onClick.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.openPage(PageType.FILES, null, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.playlistview_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.openPage(PageType.PLAYLIST, null, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.artistview_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.openPage(PageType.ARTISTS, null, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.albumview_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle args = null;
						final Page page;

						// remove the limiter whenever going to the album page
						if (player.pageAdapter.pageExists(PageType.ALBUMS)) {
							page = player.pageAdapter.getPage(PageType.ALBUMS);
							args = page.getArguments();
							if (args != null && args.containsKey("limiter")) {
								args.remove("limiter");
							}
						}

						player.openPage(PageType.ALBUMS, args, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.songview_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle args = null;
						final Page page;

						// remove the limiter whenever going to the song page
						if (player.pageAdapter.pageExists(PageType.SONGS)) {
							page = player.pageAdapter.getPage(PageType.SONGS);
							args = page.getArguments();
							if (args != null && args.containsKey("limiter")) {
								args.remove("limiter");
								// "limitType" is cleared only when "limiter" was present. The
								// album branch above clears only "limiter".
								args.remove("limitType");
							}
						}

						player.openPage(PageType.SONGS, args, true);
					}
				}, delay);
			}
		});

		final View npButton = view.findViewById(R.id.nowplayingview_btn);

		view.findViewById(R.id.favoritelistview_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.openPage(PageType.FAVORITES, null, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.openPage(PageType.MISC, null, true);
					}
				}, delay);
			}
		});

		// The orientation is checked once, when the view is created. In landscape the button is
		// disabled and gets no click listener.
		if (player.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			npButton.setEnabled(false);
		} else {
			npButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							player.openPage(PageType.NOWPLAYING, null, true);
						}
					}, delay);
				}
			});
		}

		return view;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onOptionsItemSelected(int id) {
		// in landscape mode use the sidepanel menu callback
		if (player.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In portrait, menu selections are ignored here. Unlike setMenuVisible, this call does
			// not check nowPlayingPage for null.
			player.nowPlayingPage.onOptionsItemSelected(id);
		}
	}

	@Override
	public void updateArguments(Bundle newArgs) {
	}

	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
		// in landscape mode use the sidepanel menu callback
		if (player.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && player.nowPlayingPage != null) {
			player.nowPlayingPage.setMenuVisible(menu, visible);
		}
	}

	@Override
	public String getTitle() {
		return player.getString(R.string.main_view);
	}

	@Override
	public int getIconRes() {
		return R.mipmap.icon;
	}

	@Override
	public boolean onBackPressed() {
		// Moves the whole activity task to the background instead of closing it. The method then
		// reports false, meaning it did not navigate back itself.
		player.moveTaskToBack(true);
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
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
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
	public Bundle getArguments() {
		// This page keeps no arguments, and updateArguments ignores any Bundle passed to it.
		return null;
	}

	@Override
	public PageType getType() {
		return PageType.MAIN;
	}
}
