/*
 * Helper that changes a view's layout gravity without the caller knowing what kind of parent the
 * view has. Only LinearLayout and FrameLayout params are changed; any other kind, or missing
 * params, is just logged.
 */
package com.vallalin.tinyplayer.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ViewUtils {
    // Sets the layout gravity of a view placed in a LinearLayout or a FrameLayout
    public static void setLayoutGravity(View view, int gravity)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams instanceof LinearLayout.LayoutParams)
        {
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.gravity = gravity;
            // Setting the params again, rather than only editing the field, asks the view to lay
            // itself out with the new gravity.
            view.setLayoutParams(params);
        } else if(layoutParams instanceof FrameLayout.LayoutParams)
        {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.gravity = gravity;
            view.setLayoutParams(params);
        } else
        {
            Log.d("ViewUtils", "setLayoutGravity: ViewGroup type not implemented");
            return;
        }
    }
}
