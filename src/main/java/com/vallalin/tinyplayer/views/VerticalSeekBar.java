/*
 * Makes SeekBar vertical: everything it measures and lays out gets width and height swapped, and
 * the canvas is rotated before SeekBar draws. SeekBar's own touch handling is replaced by one that
 * reads the y coordinate. Each touch position goes through setProgress, which places the thumb
 * again, while touching is set so the wrapped listener reports the change as from the user.
 */
package com.vallalin.tinyplayer.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged bottom (0) to top (max). The SeekBar works on swapped width and
 * height and the canvas is turned by -90 degrees.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;
    private boolean touching = false;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays out for the swapped size: a 40 × 300 view is laid out as a bar 300 long.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // SeekBar measures with the specs swapped, and its result is swapped back into the view's
        // real orientation.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After the −90° turn the bar's x axis runs up the view; translating by −height brings the
        // drawing from above the view back into it, so progress 0 sits at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Progress changes made by the own touch handling reach the listener with fromUser true.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // The field keeps the caller's listener for the start and stop calls that onTouchEvent
        // makes itself; passing null clears both.
        listener = l;
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // touching is true only inside trackTouch's setProgress, so only those changes are
                // turned into user changes.
                listener.onProgressChanged(seekBar, progress, fromUser || touching);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed for the real width; this places it again for the swapped one.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Moves from the current progress to progress over durationMs. The listener gets the steps
     * with fromUser false.
     */
    public void setProgressAnimated(int progress, int durationMs) {
        // The animator sets the "progress" property through setProgress, so each step places the
        // thumb again and reaches the listener with touching false.
        ObjectAnimator.ofInt(this, "progress", getProgress(), progress).setDuration(durationMs).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
            // ACTION_DOWN has no break and falls into this case, so the touched position applies
            // at once.
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // Up applies the last position, then falls through to cancel's release handling; a
                // cancel alone keeps the last progress.
                trackTouch(event);
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // On the rotated bar the left and right paddings lie at the bottom and top. Example:
        // height 200, no padding and max 100: a touch at y 50 gives 150 from the bottom and
        // progress round(100 × 150 / 200) = 75.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float y = Math.max(0, Math.min(available, getHeight() - getPaddingLeft() - event.getY()));
        // Set only around this setProgress, so changes from code or animation keep fromUser false.
        touching = true;
        setProgress(Math.round(getMax() * y / available));
        touching = false;
    }
}
