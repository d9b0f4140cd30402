/*
 * Lets the user pick the start and end of a loop inside a track of "duration" milliseconds, passed
 * in the starting intent. Two ways of editing stay in step: text fields for hours, minutes and
 * seconds, and a two-thumb range seek bar. Dragging the bar rewrites the fields. Each focus change
 * normalizes a field and pushes both times back into the bar. On confirm, both times are read from
 * the fields; a valid pair is returned as "fromtime" and "totime" extras with RESULT_OK, otherwise
 * an alert explains the problem. Hour fields appear only for tracks of an hour or more.
 */
package com.vallalin.tinyplayer.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.views.RangeSeekBar;

public class LoopABDialogActivity extends android.support.v7.app.AppCompatActivity {

	private EditText fromHours;
	private EditText fromMinutes;
	private EditText fromSeconds;
	private EditText toSeconds;
	private EditText toMinutes;
	private EditText toHours;
	private TextView fromHoursLabel;
	private TextView toHoursLabel;
	private TextView unitsLabel;
	private ImageButton confirmButton;
	private RangeSeekBar<Integer> rangeSeekBar;
	/**
	 * Track length in milliseconds from the "duration" extra, or 0 if the extra is missing. It is
	 * the upper limit for both times.
	 */
	private int duration;
	
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		// Moves focus along the next-focus chain only for hardware key events (arg2 non-null).
		// Returning false leaves the editor's default handling in place.
		public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
			if (arg2 != null) {
				arg0.requestFocus(View.FOCUS_DOWN);
			}
			return false;
		}
	};
	
	View.OnFocusChangeListener minuteSecondFocusListener = new View.OnFocusChangeListener() {
		
		// Runs on both gaining and losing focus. It clamps the value to at most 59 and pads it to
		// two digits; for example, "7" becomes "07", "75" becomes "59" and "-3" becomes "00".
		public void onFocusChange(View v, boolean hasFocus) {
			EditText t = (EditText)v;
			try {
				int value = Integer.parseInt(t.getText().toString());
	    		if (value > 59)
	    			value = 59;
	    		if (value <= 9 && value >= 0)
	    			t.setText("0"+value);
	    		else if (value < 0)
	    			t.setText("00");
	    		else
	    			t.setText(""+value);

				// Re-reads both complete times, so the bar follows whichever field changed.
				rangeSeekBar.setSelectedMinValue(getFromTime());
				rangeSeekBar.setSelectedMaxValue(getToTime());
	    		
	    		if (hasFocus) {	    			
	    			t.setSelection(0, t.getText().length());
	    		}
			} catch (Exception e) {
	    		// Empty or non-numeric text fails parseInt and is reset to "00". The seek bar is
	    		// not updated in this case.
	    		t.setText("00");
			}			
		}
	};
	
	View.OnFocusChangeListener hoursFocusListener = new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			EditText t = (EditText)v;
			try {
				// Hours have no upper clamp; only negative values are reset to "0", and unparsable
				// text also becomes "0".
				int value = Integer.parseInt(t.getText().toString());
	    		if (value < 0)
	    			t.setText("0");

				rangeSeekBar.setSelectedMinValue(getFromTime());
				rangeSeekBar.setSelectedMaxValue(getToTime());
				
	    		if (hasFocus) {	    			
	    			t.setSelection(0, t.getText().length());
	    		}
			} catch (Exception e) {
	    		t.setText("0");
			}
			
		}
	};
	
	private void showToTime(int milliseconds) {
    	// Splits milliseconds into h:mm:ss and drops the leftover milliseconds. For example,
    	// 3725500 gives 1 hour; the remainder of 125500 gives minutes "02"; the remainder of 5500
    	// gives seconds "05".
    	toHours.setText(""+((milliseconds - (milliseconds % (60*60000)))/(60*60000)));	    	
    	milliseconds = milliseconds % (60*60000);
    	int minutes = (milliseconds - (milliseconds % 60000))/60000;
    	toMinutes.setText((minutes <= 9 ? "0" : "")+minutes);
    	milliseconds = milliseconds % 60000;
    	int seconds = (milliseconds - (milliseconds % 1000))/1000;
    	toSeconds.setText((seconds <= 9 ? "0" : "")+seconds);
	}	
	
	private void showFromTime(int milliseconds) {
    	// Same split as showToTime, written to the start fields.
    	fromHours.setText(""+((milliseconds - (milliseconds % (60*60000)))/(60*60000)));
    	milliseconds = milliseconds % (60*60000);
    	int minutes = (milliseconds - (milliseconds % 60000))/60000;
    	fromMinutes.setText((minutes <= 9 ? "0" : "")+minutes);
    	milliseconds = milliseconds % 60000;
    	int seconds = (milliseconds - (milliseconds % 1000))/1000;
    	fromSeconds.setText((seconds <= 9 ? "0" : "")+seconds);
	}
	
	private int getFromTime() {
		try {
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			
			// An empty field counts as 0. A parse failure anywhere makes the whole start time 0
			// through the catch.
			if (fromSeconds.getText().length() > 0) {
	    		seconds = Integer.parseInt(fromSeconds.getText().toString());
			}
    		if (fromMinutes.getText().length() > 0) {
	    		minutes = Integer.parseInt(fromMinutes.getText().toString());
    		}
			if ((fromHours.getText().length() > 0)) {
				hours = Integer.parseInt(fromHours.getText().toString());
			}	
    		
    		// Values are clamped to 59 here as well, because the fields may still hold
    		// unnormalized text. For example, 1:02:05 gives 5000 + 120000 + 3600000 = 3725000.
    		if (seconds > 59)
    			seconds = 59;
    		if (minutes > 59)
    			minutes = 59;
			
			return seconds * 1000 + minutes * 60000 + hours * 3600000;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private int getToTime() {
		try {
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			
			// Same reading rules as getFromTime, applied to the end fields.
			if (toSeconds.getText().length() > 0) {
	    		seconds = Integer.parseInt(toSeconds.getText().toString());
			}
    		if (toMinutes.getText().length() > 0) {
	    		minutes = Integer.parseInt(toMinutes.getText().toString());
    		}
			if (toHours.getText().length() > 0) {
				hours = Integer.parseInt(toHours.getText().toString());
			}	
    		
    		if (seconds > 59)
    			seconds = 59;
    		if (minutes > 59)
    			minutes = 59;
			
			return seconds * 1000 + minutes * 60000 + hours * 3600000;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private void confirm() {
		int fromTime = getFromTime();
		int toTime = getToTime();
		// Accepts only 0 <= from < to <= duration.
		if (fromTime < 0 || fromTime > duration || 
				toTime<0 || toTime > duration || 
				fromTime >= toTime) {
			// fail1 is chosen only when from > to. Every other rejection, including from == to and
			// an end past the duration, gets fail2 with the end time and the duration.
			String message = 
					fromTime > toTime ? 
							getResources().getString(R.string.loopabdialog_fail1)
							:
							getResources().getString(
									R.string.loopabdialog_fail2, 
									TimeUtils.formatDuration(toTime), 
									TimeUtils.formatDuration(duration)
							);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				   .setMessage(message)
			       .setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // do nothing
			           }
			       });
			AlertDialog dialog = builder.create();
			dialog.show();			
		} else {
			Intent result = new Intent();
			// Both times are returned in milliseconds.
			result.putExtra("fromtime", fromTime);
			result.putExtra("totime", toTime);
			setResult(RESULT_OK, result);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loopabdialog);
		Intent intent = getIntent();
		duration = intent.getIntExtra("duration", 0);
		this.setTitle(getResources().getString(R.string.loopabdialog_title, TimeUtils.formatDuration(duration)));
		confirmButton = (ImageButton) findViewById(R.id.ImageButton01);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Clearing focus fires the focused field's focus listener, so its text is
				// normalized before confirm() reads it.
				fromHours.clearFocus();
				fromMinutes.clearFocus();
				fromSeconds.clearFocus();
				toHours.clearFocus();
				toMinutes.clearFocus();
				toSeconds.clearFocus();
				confirm();
			}
		});
		
		// The bar is created before the text fields are looked up. This works because its listener
		// only touches them once the user drags, after onCreate has finished.
		rangeSeekBar = new RangeSeekBar<Integer>(0, 0, duration, duration, this);
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekChanging(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				showFromTime(minValue);
				showToTime(maxValue);
			}
			
			@Override
			public void onRangeSeekFinished(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				
			}
		});
		// Without this setting the fields would not follow the thumbs during a drag.
		rangeSeekBar.setNotifyWhileDragging(true);
		LinearLayout rangeSeekBarLayout = (LinearLayout) findViewById(R.id.LinearLayout99);
		rangeSeekBarLayout.addView(rangeSeekBar);
		
    	fromHours = (EditText) findViewById(R.id.EditText00);
    	fromMinutes = (EditText) findViewById(R.id.EditText01);
    	fromSeconds = (EditText) findViewById(R.id.EditText02);
    	toHours = (EditText) findViewById(R.id.EditText05);
    	toMinutes = (EditText) findViewById(R.id.EditText03);
    	toSeconds = (EditText) findViewById(R.id.EditText04);
    	
    	fromHoursLabel = (TextView) findViewById(R.id.TextView00);
    	toHoursLabel = (TextView) findViewById(R.id.TextView05);
    	unitsLabel = (TextView) findViewById(R.id.TextView04);
    	// Hour fields are shown only for tracks of at least 3600000 ms (one hour). In that case
    	// the focus chain runs through toHours after fromSeconds. Otherwise fromSeconds leads
    	// straight to toMinutes.
    	if (duration >= 60*60000) {
    		unitsLabel.setText(R.string.loopabdialog_units_with_h);
    		fromHours.setVisibility(View.VISIBLE);
    		toHours.setVisibility(View.VISIBLE);
    		fromHoursLabel.setVisibility(View.VISIBLE);
    		toHoursLabel.setVisibility(View.VISIBLE);
    		
    		fromHours.setSelectAllOnFocus(true);
    		toHours.setSelectAllOnFocus(true);
    		
    		fromHours.setOnEditorActionListener(editorActionListener);
    		toHours.setOnEditorActionListener(editorActionListener);
    		
    		fromHours.setNextFocusDownId(fromMinutes.getId());
    		toHours.setNextFocusDownId(toMinutes.getId());
    		fromSeconds.setNextFocusDownId(toHours.getId());
    		
    		fromHours.setOnFocusChangeListener(hoursFocusListener);
    		toHours.setOnFocusChangeListener(hoursFocusListener);
    	} else {
    		fromSeconds.setNextFocusDownId(toMinutes.getId());
    	}
   		fromMinutes.setOnEditorActionListener(editorActionListener);
   		fromSeconds.setOnEditorActionListener(editorActionListener);
   		toMinutes.setOnEditorActionListener(editorActionListener);
   		toSeconds.setOnEditorActionListener(editorActionListener);
   		
   		fromMinutes.setOnFocusChangeListener(minuteSecondFocusListener);
   		fromSeconds.setOnFocusChangeListener(minuteSecondFocusListener);
   		toMinutes.setOnFocusChangeListener(minuteSecondFocusListener);
   		toSeconds.setOnFocusChangeListener(minuteSecondFocusListener);
   		
   		fromMinutes.setNextFocusDownId(fromSeconds.getId());   		
   		toMinutes.setNextFocusDownId(toSeconds.getId());
   		toSeconds.setNextFocusDownId(confirmButton.getId());
   		
   		// -1 marks a missing start time, which leaves the start fields with their layout defaults.
   		// A missing end time falls back to the full duration.
   		if (intent.getIntExtra("fromtime", -1) != -1)
   			showFromTime(intent.getIntExtra("fromtime", 0));
   		int toTime = intent.getIntExtra("totime", -1) != -1 ? intent.getIntExtra("totime", duration) : duration;
   		showToTime(toTime);
	}
}
