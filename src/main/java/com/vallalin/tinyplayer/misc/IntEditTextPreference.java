/*
 * Lets an EditTextPreference edit a value that is stored as an int in SharedPreferences.
 * getPersistedString rebuilds the dialog text from the stored int, and persistString parses the
 * typed text back into an int. The colour flag, set from the default value, chooses decimal or
 * #AARRGGBB hex in both directions.
 */
package com.vallalin.tinyplayer.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text preference that stores an int, as the settings readers expect (getInt): a number (sizes,
 * seconds, minutes), or a colour written as #AARRGGBB when its default value is a colour.
 */
public class IntEditTextPreference extends EditTextPreference {

	/**
	 * True when the default value is colour text; it stays false when no default value is read.
	 */
	private boolean colour;

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String value = a.getString(index); // "@color/..." reads as "#aarrggbb", "@integer/..." as its number
		colour = value.startsWith("#");
		return value;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Before anything is stored, the default text is shown as it stands.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		int value = getPersistedInt(0);
		// For example, opaque black is stored as -16777216 and shown as "#FF000000".
		return colour ? String.format("#%08X", value) : String.valueOf(value);
	}

	@Override
	protected boolean persistString(String value) {
		try {
			// NumberFormatException is an IllegalArgumentException, so one catch covers both
			// parsers.
			return persistInt(colour ? Color.parseColor(value.trim()) : Integer.parseInt(value.trim()));
		} catch (IllegalArgumentException e) { // not a number or colour: the stored value stays
			return false;
		}
	}
}
