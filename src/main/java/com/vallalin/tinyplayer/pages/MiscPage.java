/*
 * Builds the "more" page, whose three buttons each open another page through player.openPage after
 * a short delay. The other Page callbacks are empty because the page keeps no state, takes no
 * arguments and adds no menu items.
 */
package com.vallalin.tinyplayer.pages;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;

/**
 * The "more" page of MainPage: buttons to the pages that MainPage has no button for.
 */
public class MiscPage extends Page {
	public MiscPage(tinyPlayer player) {
		super(player);
	}

	@Override
	public View createView(ViewGroup container) {
		view = player.getLayoutInflater().inflate(R.layout.miscpage, container, false);

		// The delay in milliseconds comes from resources: one value before Lollipop and another
		// from Lollipop on.
		final int delay;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			delay = view.getResources().getInteger(R.integer.button_delay_pre21);
		} else {
			delay = view.getResources().getInteger(R.integer.button_delay);
		}

		view.findViewById(R.id.podcasthub_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted on the button, so the page switch runs on the UI thread after the delay
				// instead of inside the click handler.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// null passes no arguments to the opened page.
						player.openPage(PageType.PODCASTHUB, null, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.streamhub_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Works the same as the podcast button, with the stream page as the
						// target.
						player.openPage(PageType.STREAMHUB, null, true);
					}
				}, delay);
			}
		});

		view.findViewById(R.id.audiofx_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Works the same as the other buttons, with the audio effects page as the
						// target.
						player.openPage(PageType.AUDIOFX, null, true);
					}
				}, delay);
			}
		});

		return view;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onOptionsItemSelected(int id) {
	}

	@Override
	public void updateArguments(Bundle newArgs) {
	}

	@Override
	public void setMenuVisible(Menu menu, boolean visible) {
	}

	@Override
	public String getTitle() {
		return player.getString(R.string.misc_view);
	}

	@Override
	public int getIconRes() {
		return R.drawable.more_big;
	}

	@Override
	public boolean onBackPressed() {
		// Returns false, so this page never handles the back press itself.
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
		// Returns null because the page has no arguments to save or restore.
		return null;
	}

	@Override
	public PageType getType() {
		return PageType.MISC;
	}
}
