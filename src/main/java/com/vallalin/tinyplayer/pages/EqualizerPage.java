/*
 * Shows one vertical fader per equalizer band plus a preset submenu, and sends every change to
 * tinyService as an intent instead of changing audio itself. A local Equalizer is queried for the
 * band count, level range, centre frequencies and preset names, and is released in onDestroy.
 * Fader progress is the band level shifted by bandMinLevel, so progress 0 is the lowest level.
 * createView asks the service for its current settings. applyEqualizerIntent takes an intent
 * carrying the enabled flag and band values and moves the faders to match.
 */
package com.vallalin.tinyplayer.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.views.VerticalSeekBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class EqualizerPage extends Page {
	/**
	 * Created with priority -10 on audio session 0. It is used here to read the equalizer's
	 * capabilities.
	 */
	Equalizer equalizer = new Equalizer(-10, 0);
	/**
	 * A template that each request copies before adding its own extras.
	 */
	private final Intent serviceIntent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EQUALIZER", null, player, tinyService.class);
	private short bandMinLevel;
	private short bandMaxLevel;
	ArrayList<VerticalSeekBar> faderBars = new ArrayList<VerticalSeekBar>();
	List<String> presetNames = new ArrayList<String>();
	
	public EqualizerPage(tinyPlayer player) {
		super(player);
	}
	
	@Override
	public View createView(ViewGroup container) {
		LayoutInflater inflater = player.getLayoutInflater();
		view = inflater.inflate(R.layout.equalizerpage, container, false);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.fadercontainer);
		// Band levels are in millibels: dividing by 100 gives dB, so -1500 is shown as "-15 dB".
		bandMinLevel = equalizer.getBandLevelRange()[0];
		bandMaxLevel = equalizer.getBandLevelRange()[1];
		/**
		 * list the types of presets
		 */
		for (short i=0; i<equalizer.getNumberOfPresets(); i++) {
			presetNames.add(equalizer.getPresetName(i));
		}

		((TextView)view.findViewById(R.id.bandmin)).setText(""+(bandMinLevel/100) + "\ndB");
		((TextView)view.findViewById(R.id.bandmax)).setText(""+(bandMaxLevel/100) + "\ndB");
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
			
		for (short i=0; i<equalizer.getNumberOfBands(); i++) {
			View inflatedView = inflater.inflate(R.layout.fader, layout, false);
			// Centre frequencies come in milliHertz. For example, 14000000 becomes 14000 Hz, and
			// integer division then shows it as "14kHz".
			int frequency = equalizer.getCenterFreq(i)/1000;
			String frequencyStr;
			if (frequency >= 1000)
				frequencyStr = "" + (frequency / 1000) + "kHz";
			else
				frequencyStr = "" + (frequency) + "Hz";
			((TextView)inflatedView.findViewById(R.id.bandfrequency)).setText(frequencyStr);
			
			VerticalSeekBar tb = (VerticalSeekBar)inflatedView.findViewById(R.id.fader);
			faderBars.add(tb);
			final TextView bandValue = (TextView)inflatedView.findViewById(R.id.bandvalue);
			// The fader spans the whole level range: -1500..1500 gives a maximum of 3000. Starting
			// at progress abs(min) places it at 0 dB when the minimum is negative.
			tb.setMax(Math.abs(bandMinLevel - bandMaxLevel));
			tb.setProgress(Math.abs(bandMinLevel));
			bandValue.setText(""+formatter.format((((float)(tb.getProgress() + bandMinLevel))/100f)));
			final short band = i;
			tb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					Log.d("EqualizerPage", String.format("setting band:%d to %d", band, seekBar.getProgress()));
					// Only user drags send a level to the service. Programmatic moves from
					// applyEqualizerIntent update the label only, so they are not sent back.
					if (fromUser) {
						Intent intent = new Intent(serviceIntent);
						intent.putExtra("bandnr", band);
						// Progress is turned back into a level: progress 2100 with a minimum of
						// -1500 sends 600 mB.
						intent.putExtra("bandvalue", (short)(seekBar.getProgress()+bandMinLevel));
						player.startService(intent);
					}
					bandValue.setText(""+formatter.format((((float)(progress + bandMinLevel))/100f)));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
			});
			// Each fader gets an equal weight, so the bands share the width evenly.
			layout.addView(inflatedView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f/equalizer.getNumberOfBands()));
		}
		
		//request current settings
    	Intent eqIntent = new Intent(serviceIntent);
    	eqIntent.putExtra("eqinfo", true);
    	player.startService(eqIntent);
		
		return view;
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onOptionsItemSelected(int resid) {
		Intent intent = null;
		switch (resid) {
		case R.id.EQToggle:
			if (!tinyPlayerApp.authorized) {
				player.notifications.info("Sorry but this requires tinyPlayer+");
				return;
			}
			
			// The flag is flipped locally before the service is told, so setMenuVisible shows the
			// new state immediately.
			player.equalizerEnabled = !player.equalizerEnabled;
            
    		intent = new Intent(serviceIntent);
    		intent.putExtra("eqenabled", player.equalizerEnabled);
			break;
			
		case R.id.ResetButton:
			intent = new Intent(serviceIntent);
    		intent.putExtra("reseteq", 0);
			break;
		}
		
		// Ids other than the two handled ones leave intent null, and nothing is sent.
		if (intent!=null)
    		player.startService(intent);
	}

	public void applyEqualizerIntent (Intent intent) {
		if (intent==null)
			return;
		if (intent.hasExtra("eqenabled")) {
			player.equalizerEnabled = intent.getBooleanExtra("eqenabled", false);
			player.updateEqualizerState();
		}
		if (intent.hasExtra("bandvalues")) {
			short[] values = intent.getShortArrayExtra("bandvalues");
			for (short i=0; i<values.length; i++) {
				// Reverses the level mapping: 600 mB with a minimum of -1500 gives progress 2100.
				// The array must not be longer than the list of faders.
				int progress = values[i] - bandMinLevel;
				// Skips faders already at the target; the others are animated over 1000 ms.
				if (faderBars.get(i).getProgress()!=progress)
					faderBars.get(i).setProgressAnimated(progress, 1000);
			}
		}
	}
	
	@Override
	public void updateArguments(Bundle bundle) {
		
	}

	@Override
	public void setMenuVisible(Menu menu, boolean isMenuVisible) {
		menu.setGroupVisible(R.id.EqualizerMenuGroup, isMenuVisible);
				
		if (player.equalizerEnabled) {
			menu.findItem(R.id.EQToggle).setIcon(android.R.drawable.presence_online).setTitle(player.getString(R.string.menu_eq_on));
		} else {
			menu.findItem(R.id.EQToggle).setIcon(android.R.drawable.presence_invisible).setTitle(player.getString(R.string.menu_eq_off));
		}
		
		// A disabled "none" entry stands in when the equalizer reports no presets.
		if (presetNames.isEmpty())
			menu.findItem(R.id.Preset).getSubMenu().add("none").setEnabled(false);
		for (int i=0; i<presetNames.size(); i++) {
			final int presetIndex = i;
			// Each entry sends its preset index to the service.
			menu.findItem(R.id.Preset).getSubMenu().add(presetNames.get(i)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					Log.d("EqualizerPage", "Using preset " + presetNames.get(presetIndex));
		    		Intent intent = new Intent(serviceIntent);
		    		intent.putExtra("preset", presetIndex);
		    		player.startService(intent);
					return true;
				}
			});
		}
	}

	@Override
	public String getTitle() {
		return player.getString(R.string.equalizer_view);
	}

	@Override
	public int getIconRes() {
		return R.drawable.equalizer;
	}

	@Override
	public boolean onBackPressed() {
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
		// Frees the equalizer that was created for querying.
		equalizer.release();
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public PageType getType() {
		return PageType.EQUALIZER;
	}
	
        @Override
	public Bundle getArguments() {
		return null;
	}
	
}
