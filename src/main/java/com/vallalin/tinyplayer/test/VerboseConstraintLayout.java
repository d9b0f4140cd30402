/*
 * Wraps ConstraintLayout to log every measure and layout pass for layout debugging. Logging stays
 * off until setDebug(true) is called, and the passes themselves always run unchanged.
 */
package com.vallalin.tinyplayer.test;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;

/**
 * A ConstraintLayout that logs its measure and layout passes while debug is on.
 */
public class VerboseConstraintLayout extends ConstraintLayout {

    private boolean debug = false;

    public VerboseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Logs after super, so the measured size is the result of this pass; MeasureSpec.toString
        // shows both the mode and the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (debug) {
            Log.d("VerboseConstraintLayout", "onMeasure " + MeasureSpec.toString(widthMeasureSpec) + " x "
                    + MeasureSpec.toString(heightMeasureSpec) + " -> " + getMeasuredWidth() + " x " + getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changed is true when this layout's size or position differs from the last pass.
        super.onLayout(changed, left, top, right, bottom);
        if (debug) {
            Log.d("VerboseConstraintLayout", "onLayout changed=" + changed + " " + left + "," + top + " - " + right + "," + bottom);
        }
    }
}
