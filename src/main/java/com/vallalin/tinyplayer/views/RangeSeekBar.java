/*
 * Draws a two-thumb range slider over a numeric range and lets a drag move one thumb at a time.
 * Values map linearly to x positions between the absolute limits, inset by one thumb radius plus
 * the paddings. valueToX and its inverse xToValue do this mapping, and both onDraw and
 * onTouchEvent rely on them. A touch down picks the nearest thumb, each move hands its x to
 * trackTouch, which clamps it and converts it back to T through toValue, and release ends the drag
 * and notifies. The four values, progress and draggedThumb are the state that drawing and touch
 * handling share.
 */
package com.vallalin.tinyplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that select a range between an absolute minimum and maximum, and a
 * marker for the playback position. Values set from code never reach the listener; a drag reports
 * onRangeSeekChanging on every move (with setNotifyWhileDragging(true)) and onRangeSeekFinished on
 * release.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekChanging(RangeSeekBar<?> bar, T minValue, T maxValue);

        void onRangeSeekFinished(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private T absoluteMinValue;
    private T absoluteMaxValue;
    private T selectedMinValue;
    private T selectedMaxValue;
    /**
     * Compared as a double against the absolute limits; outside them no marker is drawn.
     */
    private int progress;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    /** 0 none, 1 the min thumb, 2 the max thumb */
    private int draggedThumb = 0;

    /**
     * Nothing is checked here; a selected value outside the absolute limits is drawn at the
     * nearest end, because valueToX clamps.
     */
    public RangeSeekBar(T absoluteMinValue, T selectedMinValue, T selectedMaxValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.selectedMinValue = selectedMinValue;
        this.selectedMaxValue = selectedMaxValue;
        this.absoluteMaxValue = absoluteMaxValue;
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        lineHeight = 4 * density;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * The setters only redraw: they neither clamp the selected values into new limits nor call the
     * listener.
     */
    public void setAbsoluteMinValue(T value) {
        absoluteMinValue = value;
        invalidate();
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public void setAbsoluteMaxValue(T value) {
        absoluteMaxValue = value;
        invalidate();
    }

    public T getSelectedMinValue() {
        return selectedMinValue;
    }

    public void setSelectedMinValue(T value) {
        selectedMinValue = value;
        invalidate();
    }

    public T getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMaxValue(T value) {
        selectedMaxValue = value;
        invalidate();
    }

    /**
     * The playback position, in the same unit as the values.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200 dp of width and three thumb radii plus the vertical padding of height;
        // resolveSize gives the parent's size for EXACTLY and caps the request for AT_MOST.
        int width = resolveSize((int) (200 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        int height = resolveSize((int) (3 * thumbRadius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float minX = valueToX(selectedMinValue.doubleValue());
        float maxX = valueToX(selectedMaxValue.doubleValue());

        paint.setColor(Color.GRAY);
        // The full track is drawn in gray first, then the selected part is drawn over it.
        canvas.drawRect(valueToX(absoluteMinValue.doubleValue()), centerY - lineHeight / 2,
                valueToX(absoluteMaxValue.doubleValue()), centerY + lineHeight / 2, paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        // The marker is a bar lineHeight/2 wide and two thumb radii tall, drawn only when progress
        // lies within the absolute limits.
        if (progress >= absoluteMinValue.doubleValue() && progress <= absoluteMaxValue.doubleValue()) {
            paint.setColor(Color.WHITE);
            float x = valueToX(progress);
            canvas.drawRect(x - lineHeight / 4, centerY - thumbRadius, x + lineHeight / 4, centerY + thumbRadius, paint);
        }

        // The thumbs are drawn last so they cover the marker; the dragged one is drawn 20% larger.
        paint.setColor(0xFF33B5E5);
        canvas.drawCircle(minX, centerY, draggedThumb == 1 ? thumbRadius * 1.2f : thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, draggedThumb == 2 ? thumbRadius * 1.2f : thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false and so receives none of the gesture's later events.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float distanceMin = Math.abs(event.getX() - valueToX(selectedMinValue.doubleValue()));
                float distanceMax = Math.abs(event.getX() - valueToX(selectedMaxValue.doubleValue()));
                // With both thumbs on one spot, the side of the touch decides which one moves.
                if (distanceMin < distanceMax || (distanceMin == distanceMax && event.getX() < valueToX(selectedMinValue.doubleValue()))) {
                    // The nearer thumb wins only within two radii of the touch: with a 10 px
                    // radius, a touch 25 px from the nearer thumb selects nothing.
                    draggedThumb = distanceMin <= 2 * thumbRadius ? 1 : 0;
                } else {
                    draggedThumb = distanceMax <= 2 * thumbRadius ? 2 : 0;
                }
                // Returning false on the down lets the touch go elsewhere, and this gesture's
                // moves and release never reach the bar.
                if (draggedThumb == 0) {
                    return false;
                }
                // Keeps parents such as a pager from taking over the drag once it moves sideways.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb != 0) {
                    trackTouch(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb != 0) {
                    // On cancel the thumb stays where the last move left it, but
                    // onRangeSeekFinished still fires.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        trackTouch(event.getX());
                    }
                    draggedThumb = 0;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.onRangeSeekFinished(this, selectedMinValue, selectedMaxValue);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Moves the dragged thumb to x, kept between the absolute limit and the other thumb, and
     * reports the new values when notifyWhileDragging is set.
     */
    private void trackTouch(float x) {
        double value = xToValue(x);
        if (draggedThumb == 1) {
            // The min thumb is kept between the absolute min and the max thumb. With limits 0..100
            // and the max at 40, dragging the min to 55 leaves it at 40.
            selectedMinValue = toValue(Math.max(absoluteMinValue.doubleValue(), Math.min(value, selectedMaxValue.doubleValue())));
        } else {
            // The max thumb is kept between the min thumb and the absolute max, so the thumbs can
            // meet but never cross.
            selectedMaxValue = toValue(Math.min(absoluteMaxValue.doubleValue(), Math.max(value, selectedMinValue.doubleValue())));
        }
        invalidate();
        // These calls carry the values already converted by toValue, so an Integer bar reports
        // whole numbers.
        if (notifyWhileDragging && listener != null) {
            listener.onRangeSeekChanging(this, selectedMinValue, selectedMaxValue);
        }
    }

    private float valueToX(double value) {
        double range = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        // A zero or negative range maps every value to the start of the track; any value is then
        // clamped to 0..1.
        double normalized = range <= 0 ? 0 : (value - absoluteMinValue.doubleValue()) / range;
        normalized = Math.max(0, Math.min(1, normalized));
        float start = getPaddingLeft() + thumbRadius;
        // Example: padding 0, radius 10 and width 220 give a track from x 10 to x 210. With limits
        // 0..100, the value 25 lands at 10 + 0.25 × 200 = 60.
        return (float) (start + normalized * (getWidth() - getPaddingRight() - thumbRadius - start));
    }

    private double xToValue(float x) {
        float start = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - start;
        // This inverts valueToX. On the same 220 px bar, x 61 gives 0.255 and so the value 25.5;
        // touches beyond either end give the limit.
        double normalized = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - start) / width));
        return absoluteMinValue.doubleValue() + normalized * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
    }

    /**
     * Turns a computed value back into the values' own Number type.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Number number;
        if (absoluteMinValue instanceof Integer) {
            // The type follows absoluteMinValue. Integer and Long are rounded with Math.round, so
            // 25.5 becomes 26; Float keeps the fraction, and any other type becomes a Double.
            number = Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            number = Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            number = Float.valueOf((float) value);
        } else {
            number = Double.valueOf(value);
        }
        return (T) number;
    }
}
