/*
 * Lets the user pick what a notification tap opens, with one button per entry of a string array
 * and each button's index kept in its tag. onClick parses that index, optionally remembers the
 * choice, then opens the player screen for 0 or the popout for 1 and finishes. Remembering goes
 * two ways: a preference-change intent to tinyService and a string under
 * "server_int_noticlicked_action" in the main shared preferences.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NotificationClickedActivity extends AppCompatActivity implements View.OnClickListener {
	private CheckBox actionCheckBox;
	private TextView hintView;
	private void saveAction(int actionId){
		// Nothing is stored unless the checkbox is ticked, so an unticked choice applies to this
		// tap only.
		if(actionCheckBox.isChecked()){
			Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_ON_PREFERENCE_CHANGED", null, this, tinyService.class);
			intent.putExtra("key", "int_noticlicked_action");
			intent.putExtra("value", actionId);
			startService(intent);				

			SharedPreferences prefs = getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor spEdit = prefs.edit();
			spEdit.putString("server_int_noticlicked_action", Integer.toString(actionId));
			spEdit.commit();
		}
	}
	@Override
    public void onClick(View v) {
		// The tag is the decimal index set in onCreate, so id matches the position in the action
		// array.
		int id = Integer.parseInt((String) v.getTag());
		saveAction(id);
		Intent intent;
		// Indexes other than 0 and 1 return after saveAction without starting anything or
		// finishing the activity.
		switch(id){
			case 0:// Tinyplayer
				intent = new Intent(getApplicationContext(), tinyPlayer.class);
				break;
			case 1:// Popout
				intent = new Intent(getApplicationContext(), PopoutActivity.class);
				break;
			default: return;
		}
		startActivity(intent);
		this.finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notiactionchooser);
		actionCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		hintView = (TextView) findViewById(R.id.textView2);
		actionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The hint becomes visible on any change, whether the box is ticked or unticked.
                hintView.setVisibility(View.VISIBLE);
            }
		});
		LinearLayout container = (LinearLayout) findViewById(R.id.container);
        String[] actions = getResources().getStringArray(R.array.notification_action_array);
        for (int i = 0; i < actions.length; i++) {
        	Button b = new Button(new ContextThemeWrapper(this, R.style.notiactivity_buttons));
            b.setText(actions[i]);
            b.setOnClickListener(this);
            b.setTag(Integer.toString(i));
            // The first action gets the app icon and spans the width; every later one gets the
            // popout icon and wraps its text.
            b.setCompoundDrawablesWithIntrinsicBounds((i==0)? R.mipmap.icon : R.mipmap.popout, 0, 0, 0);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((i==0)? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            b.setLayoutParams(p);
            // Inserting at index i puts the buttons, in array order, ahead of any views the layout
            // already holds.
            container.addView(b, i);
        }
	}
}
