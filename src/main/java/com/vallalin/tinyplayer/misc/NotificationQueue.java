/*
 * Shows short status messages one at a time in a single TextView, sliding each one in and out. The
 * head of pendingTexts/pendingTypes is the message on screen, and it stays in the list until
 * dismissRunnable removes it. A new message posts showRunnable only when it makes the queue length
 * 1. Otherwise the slide-out listener starts the next show after the current message leaves.
 * messageLog keeps every message ever added, in order, without collapsing or removal.
 */
package com.vallalin.tinyplayer.misc;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationQueue {
	/**
	 * Kept in step with pendingTypes: index i of both describes the same message.
	 */
	private List<String> pendingTexts = new ArrayList<String>();
	private List<NotifyType> pendingTypes = new ArrayList<NotifyType>();

	/**
	 * Public, append-only history; each message is logged separately even when the display merges
	 * repeats.
	 */
	public List<String> messageLog = new ArrayList<String>();
	public List<NotifyType> messageTypeLog = new ArrayList<NotifyType>();

	private TextView textView;
	private Animation slideIn;
	private Animation slideOut;
	private Handler handler;

	private enum NotifyType {Success, Info, Warning, Error, Debug}

	public NotificationQueue(Context context, TextView toWhere, Handler handler) {
		textView = toWhere;
		this.handler = handler;
		slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in);
		slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {
				textView.setVisibility(View.GONE);
				textView.setBackgroundColor(0);
				// The next message is shown only after the previous one has slid out. A show that was
				// posted for it meanwhile (it came into an empty queue) is replaced, so it shows once.
				if(!pendingTexts.isEmpty()) {
					NotificationQueue.this.handler.removeCallbacks(showRunnable);
					NotificationQueue.this.handler.post(showRunnable);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
		});
	}

	/**
	 * Drops the shown message before sliding out, so that when the slide-out ends, a non-empty
	 * queue means there is a next message.
	 */
	private Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			if (!pendingTexts.isEmpty()) {
				pendingTexts.remove(0);
			}
			if (!pendingTypes.isEmpty()) {
				pendingTypes.remove(0);
			}
			textView.startAnimation(slideOut);
		}
	};

	private Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			// cnt counts the removed duplicates, so the label shows cnt + 1; pending "A","A","B"
			// becomes "A [x2]" followed by "B".
			int cnt = 0;
			// Collapses consecutive identical messages of the same type. Three identical errors
			// are shown once with " [x3]" appended.
			while (pendingTexts.size() > 1 && pendingTexts.get(0).equals(pendingTexts.get(1)) && pendingTypes.get(0).equals(pendingTypes.get(1))) {
				pendingTexts.remove(0);
				pendingTypes.remove(0);
				cnt++;
			}
			if(cnt > 0) {
				pendingTexts.set(0, pendingTexts.get(0) + " [x" + (cnt + 1) + "]");
			}


			textView.setVisibility(View.VISIBLE);
			textView.startAnimation(slideIn);
			if (pendingTexts.size() > 0) {
				textView.setText(pendingTexts.get(0));
			}
			// The type picks the outline drawable and how long the message stays: 1.5 s for
			// success, 2 s for info, 2.5 s for warning and 3 s for error.
			switch (pendingTypes.get(0)) {
				case Success:
					textView.setBackgroundResource(R.drawable.textoutline_fromup_success);
					handler.postDelayed(dismissRunnable, 1500);
					break;
				case Info:
					textView.setBackgroundResource(R.drawable.textoutline_fromup);
					handler.postDelayed(dismissRunnable, 2000);
					break;
				case Warning:
					textView.setBackgroundResource(R.drawable.textoutline_fromup_warning);
					handler.postDelayed(dismissRunnable, 2500);
					break;
				case Error:
					textView.setBackgroundResource(R.drawable.textoutline_fromup_error);
					handler.postDelayed(dismissRunnable, 3000);
					break;
				case Debug:
					break;
			}
		}
	};

	public void error(Resources r, int resId) {
		error(r.getString(resId));
	}

	public void error(String message) {
		Log.e("tinyNotify", message);
		pendingTexts.add(message);
		pendingTypes.add(NotifyType.Error);

		messageLog.add(message);
		messageTypeLog.add(NotifyType.Error);

		// Length 1 means nothing else was queued or on screen; otherwise the running slide-out
		// chain will reach this message.
		if (pendingTexts.size() == 1) {
			handler.post(showRunnable);
		}
	}

	public void warning(Resources r, int resId) {
		warning(r.getString(resId));
	}

	public void warning(String message) {
		Log.w("tinyNotify", message);
		pendingTexts.add(message);
		pendingTypes.add(NotifyType.Warning);

		messageLog.add(message);
		messageTypeLog.add(NotifyType.Warning);

		if (pendingTexts.size() == 1) {
			handler.post(showRunnable);
		}
	}

	public void info(Resources r, int resId) {
		info(r.getString(resId));
	}

	public void info(String message) {
		Log.i("tinyNotify", message);
		pendingTexts.add(message);
		pendingTypes.add(NotifyType.Info);

		messageLog.add(message);
		messageTypeLog.add(NotifyType.Info);

		if (pendingTexts.size() == 1) {
			handler.post(showRunnable);
		}
	}

	public void success(String message) {
		Log.i("tinyNotify", message);
		pendingTexts.add(message);
		pendingTypes.add(NotifyType.Success);

		messageLog.add(message);
		messageTypeLog.add(NotifyType.Success);

		if (pendingTexts.size() == 1) {
			handler.post(showRunnable);
		}
	}

}
