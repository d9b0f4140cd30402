/*
 * Lets the user pick a playback position in milliseconds, either by dragging a seek bar or by
 * typing hours, minutes and seconds, and returns it to the caller. onCreate reads the total
 * duration and the current position from the starting intent. Moving the slider rewrites the
 * fields through updateFields, and leaving a field clamps it and moves the slider through
 * getTimeMillis. The go button clears focus from the fields so their focus listeners run first;
 * jumpToTime then checks the bound and either shows an alert or finishes with a "jumpto" result.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.util.TimeUtils;

public class GotoTimeDialogActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Total length in ms taken from the "duration" extra; it is also the seek bar maximum and the
	 * exclusive upper bound in jumpToTime.
	 */
	private int duration;
	private ImageButton goButton;
	private EditText hoursField;
	private TextView hoursLabel;
	private EditText minutesField;
	private EditText secondsField;
	private SeekBar seekBar;

	/**
	 * Listener for OnFocusChangeEvents. Ensures that the correct value for
	 * minutes or seconds are entered
	 */
	View.OnFocusChangeListener clampFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText view = ((EditText) v);
			try {
				int time = Integer.parseInt(view.getText().toString());
				if (time > 59) {
					time = 59;
				}
				// Pads single digits and turns negatives into "00": 7 becomes "07", 75 is capped
				// to "59", and -3 becomes "00".
				view.setText((time <= 9 && time >= 0) ? "0" + time : (time < 0) ? "00" : "" + time);
				seekBar.setProgress(getTimeMillis());
				if (hasFocus) {
					view.setSelection(0, view.getText().length());
				}
			} catch (Exception nfe) {
				// Empty or non-numeric text resets the field to "00"; the slider is not moved in
				// this case.
				view.setText("00");
			}
		}
	};

	/**
	 * Listener for OnFocusChangeEvents. Ensures that the correct value for
	 * hours entered
	 */
	View.OnFocusChangeListener hoursFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText view = ((EditText) v);
			try {
				int h = Integer.parseInt(view.getText().toString());
				// Only negative hours are corrected; this listener puts no upper limit on hours.
				if (h < 0) {
					view.setText("0");
				}
				seekBar.setProgress(getTimeMillis());
				if (hasFocus) {
					view.setSelection(0, view.getText().length());
				}
			} catch (Exception nfe) {
				view.setText("0");
			}
		}
	};

	/**
	 * Listener for OnEditorEvents from soft keyboard
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only key events (a non-null event) move focus on; returning false leaves the action
			// unconsumed.
			if (event != null) {
				v.requestFocus(View.FOCUS_DOWN);
			}
			return false;
		}
	};

	/**
	 * Updates fields when Slider has been moved
	 */
	private void updateFields(int pos) {
		// Splits a ms position into the fields. For example, 3,725,400 ms gives hours 1 and leaves
		// 125,400; that gives minutes "02" and leaves 5,400; that gives seconds "05". Leftover ms
		// are dropped.
		hoursField.setText("" + (pos - pos % (60 * 60 * 1000)) / (60 * 60 * 1000));
		pos = pos % (60 * 60 * 1000);
		int minutes = (pos - pos % (60 * 1000)) / (60 * 1000);
		minutesField.setText(((minutes <= 9) ? "0" : "") + minutes);
		pos = pos % (60 * 1000);
		int seconds = (pos - pos % (1000)) / 1000;
		secondsField.setText(((seconds <= 9) ? "0" : "") + seconds);
	}

	/**
	 * Calculate milliseconds from values of seconds, minutes and hours
	 */
	private int getTimeMillis() {
		try {
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			if (secondsField.getText().length() > 0) {
				seconds = Integer.parseInt(secondsField.getText().toString());
			}
			if (minutesField.getText().length() > 0) {
				minutes = Integer.parseInt(minutesField.getText().toString());
			}
			if (hoursField.getText().length() > 0) {
				hours = Integer.parseInt(hoursField.getText().toString());
			}

			// Minutes and seconds above 59 count as 59 here, apart from the focus listeners. For
			// example, hours 1, minutes 02 and seconds 05 give 3,600,000 + 120,000 + 5,000 =
			// 3,725,000 ms.
			return (seconds > 59 ? 59 : seconds) * 1000 + (minutes > 59 ? 59 : minutes) * (60 * 1000) + hours * (60 * 60 * 1000);
		} catch (Exception e) {
			// Unparseable text in any one field makes the whole result 0.
			return 0;
		}
	}

	/* Handle all actions on button press. Skips only if time is within bounds */
	private void jumpToTime() {
		int time = getTimeMillis();
		// The duration is exclusive: with a 90,000 ms track, 90,000 is rejected and 89,999 is
		// accepted. On rejection the alert shows both values and this screen stays open.
		if (time < 0 || time >= duration) {
			/*
			 * If time is out of bounds, show message and do nothing.
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.gotodialog_fail, TimeUtils.formatDuration(time), TimeUtils.formatDuration(duration)))
					.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();

		} else {
			/* Time is within bounds. Jump to time and return to player */
			Intent result = new Intent();
			// The caller reads the chosen position in ms from the "jumpto" extra.
			result.putExtra("jumpto", time);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gototimedialog);
		Intent intent = getIntent();
		duration = intent.getIntExtra("duration", 0);
		
		setTitle(getResources().getString(R.string.gotodialog_title, TimeUtils.formatDuration(duration)));
		
		goButton = (ImageButton) findViewById(R.id.go_button);
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing focus fires the focus listeners, so the edited field is clamped and the
				// slider synced before jumpToTime reads the time.
				hoursField.clearFocus();
				minutesField.clearFocus();
				secondsField.clearFocus();
				jumpToTime();
			}
		});

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setMax(duration);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags rewrite the fields; setProgress calls from the focus listeners
				// are ignored here, so they don't feed back into the fields.
				if (fromUser)
					updateFields(progress);
			}

		});

		hoursField = (EditText) findViewById(R.id.EditText00);
		minutesField = (EditText) findViewById(R.id.EditText01);
		secondsField = (EditText) findViewById(R.id.EditText02);
		hoursLabel = (TextView) findViewById(R.id.TextView00);
		
		// The hours field and label are shown only for tracks of one hour or more; shorter tracks
		// keep the layout's visibility for them and get no hours listeners.
		if(duration >= 60 * 60 * 1000) {
			hoursField.setVisibility(View.VISIBLE);
			hoursLabel.setVisibility(View.VISIBLE);
			hoursField.setSelectAllOnFocus(true);
			hoursField.setNextFocusDownId(minutesField.getId());
			hoursField.setOnEditorActionListener(editorActionListener);
			hoursField.setOnFocusChangeListener(hoursFocusListener);
		}
		
		minutesField.setOnFocusChangeListener(clampFocusListener);
		secondsField.setOnFocusChangeListener(clampFocusListener);
		
		minutesField.setNextFocusDownId(secondsField.getId());
		secondsField.setNextFocusDownId(goButton.getId());
		
		minutesField.setOnEditorActionListener(editorActionListener);
		secondsField.setOnEditorActionListener(editorActionListener);		

		// The starting position comes from the "current_duration" extra, defaulting to 0, and sets
		// both the slider and the fields.
		int currentPos = intent.getIntExtra("current_duration", 0);
		seekBar.setProgress(currentPos);
		updateFields(currentPos);
	}
}
