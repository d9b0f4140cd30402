/*
 * Makes a held-down view act like repeated clicks. On touch-down it clicks once at once, then
 * again after initialDelay, then every repeatInterval until the finger lifts or the gesture is
 * cancelled. With 400 and 100 ms the clicks come at 0, 400, 500, 600 ms and so on.
 */
package com.vallalin.tinyplayer.misc;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatingTouchListener implements View.OnTouchListener {
    private final View.OnClickListener clickListener;
    private int initialDelay;
    private final int repeatInterval;
    private View pressedView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the listener, so
     * repeats run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules before clicking, so each interval is measured from the start of the
            // previous click.
            handler.postDelayed(this, repeatInterval);
            clickListener.onClick(pressedView);
        }
    };

    public RepeatingTouchListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        if (clickListener == null)
            throw new IllegalArgumentException("null runnable");
        // Zero is allowed and makes repeats follow back to back on the handler.
        if (initialInterval < 0 || normalInterval < 0)
            throw new IllegalArgumentException("negative interval");

        this.initialDelay = initialInterval;
        this.repeatInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any pending chain first, so a second touch-down cannot start two repeat
                // loops.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                pressedView = v;
                pressedView.setPressed(true);
                clickListener.onClick(v);
                // Consuming the down event is what makes the view deliver the later UP or CANCEL
                // to this listener.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                pressedView.setPressed(false);
                pressedView = null;
                return true;
        }

        return false;
    }
}
