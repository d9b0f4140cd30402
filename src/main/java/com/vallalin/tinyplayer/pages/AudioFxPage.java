/*
 * Shows a page of three buttons: the equalizer button opens the equalizer page on GINGERBREAD and
 * later and shows a warning otherwise, the stream button opens the stream hub page, and the
 * podcast button does nothing. Every lifecycle and menu callback is empty.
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
 * Extends Page directly and keeps no state of its own beyond the inflated view.
 */
public class AudioFxPage extends Page {

	public AudioFxPage(tinyPlayer player) {
		super(player);
	}

	@Override
	public View createView(ViewGroup parentView) {
		view = player.getLayoutInflater().inflate(R.layout.audiofxpage, parentView, false);
		view.findViewById(R.id.equalizer_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Older devices get a warning notice instead of the page.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					player.openPage(PageType.EQUALIZER, null, true);
				} else {
					player.notifications.warning("Sorry but your device doesn't support the equalizer");
				}
			}
		});
		view.findViewById(R.id.podcast_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		view.findViewById(R.id.stream_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				player.openPage(PageType.STREAMHUB, null, true);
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
	public void updateArguments(Bundle args) {

	}

	@Override
	public void setMenuVisible(Menu menu, boolean visible) {

	}

	@Override
	public PageType getType() {
		return PageType.AUDIOFX;
	}

	@Override
	public Bundle getArguments() {
		// No arguments are kept, so null is returned every time.
		return null;
	}

	@Override
	public String getTitle() {
		// The title is a fixed English string, not a string resource.
		return "AudioFX";
	}

	@Override
	public int getIconRes() {
		return R.drawable.audiofx;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves back handling to the player.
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
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

}
