/*
 * Stand-in for the Android-SlideExpandableListView library's ActionSlideExpandableListView, which no package
 * registry serves: a ListView whose rows show or hide their R.id.expandable part when their
 * R.id.expandable_toggle_button is clicked (one row open at a time), and whose action buttons report their
 * clicks to an OnActionClickListener. Only the members that the app calls.
 */
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ActionSlideExpandableListView extends ListView {
    private OnActionClickListener actionListener;
    private int[] buttonIds = new int[0];
    private int openPosition = -1;

    public interface OnActionClickListener {
        void onClick(View itemView, View clickedView, int position);
    }

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        this.actionListener = listener;
        this.buttonIds = buttonIds;
        requestLayout();
    }

    /** Closes the open row; returns whether one was open. */
    public boolean collapse() {
        if (openPosition < 0) {
            return false;
        }
        openPosition = -1;
        requestLayout();
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        String pkg = getContext().getPackageName();
        int toggleId = getResources().getIdentifier("expandable_toggle_button", "id", pkg);
        int expandableId = getResources().getIdentifier("expandable", "id", pkg);
        for (int i = 0; i < getChildCount(); i++) {
            final View row = getChildAt(i);
            // the position in the list's own adapter, as the library reports it (header rows not counted)
            final int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
            View toggle = row.findViewById(toggleId);
            final View expandable = row.findViewById(expandableId);
            if (toggle == null || expandable == null) {
                continue;
            }
            // Rows open and close at once here, by setting visibility on each layout pass, where
            // the library animates the expandable part sliding open and shut.
            int visibility = position == openPosition ? View.VISIBLE : View.GONE;
            if (expandable.getVisibility() != visibility) {
                expandable.setVisibility(visibility);
            }
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPosition = openPosition == position ? -1 : position;
                    requestLayout();
                }
            });
            for (int id : buttonIds) {
                View button = row.findViewById(id);
                if (button != null) {
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            if (actionListener != null) {
                                actionListener.onClick(row, clicked, position);
                            }
                        }
                    });
                }
            }
        }
    }
}
