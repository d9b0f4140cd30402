/*
 * Lets the user reorder playlist rows by dragging. A long click draws the row into hoverCell and
 * hides the real row, and onTouchEvent then moves that image with the finger. As the image crosses
 * rows, moveItemTo swaps entries of the shared items array. endDrag shows the rows again and, if
 * anything moved, asks the adapter to sync the service. While hoverCell is not null,
 * layoutChildren keeps the dragged row hidden and dispatchDraw paints the image on top.
 */
package com.vallalin.tinyplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallalin.tinyplayer.pages.PlaylistPage;

/**
 * The playlist's reorder list. A long press lifts a row, which then follows the finger. When it
 * crosses other rows, the item moves in the array given to setData (the array the adapter shows).
 * On release a changed order goes to the service through PlaylistAdapter.syncService().
 */
public class DynamicListView extends ListView {

    /**
     * The adapter's own array, set through setData, so swaps made here change what the adapter
     * shows.
     */
    private PlaylistPage.PlaylistItem[] items;
    /** The lifted row's image, drawn over the list; null while nothing is dragged. */
    private BitmapDrawable hoverCell;
    /**
     * Adapter position of the dragged item, updated as it moves; INVALID_POSITION when nothing is
     * dragged.
     */
    private int mobilePosition = INVALID_POSITION;
    /**
     * The row's top when the drag began; the image's top is hoverTop plus the distance the finger
     * has moved.
     */
    private int hoverTop;
    /**
     * Finger Y at drag start, taken from lastY because the long click carries no touch event.
     */
    private int downY;
    /**
     * Y of the latest touch event, recorded before anything else in onTouchEvent.
     */
    private int lastY;
    /**
     * Set by any swap; only then does endDrag sync the service.
     */
    private boolean moved;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setData(PlaylistPage.PlaylistItem[] items) {
        this.items = items;
    }

    private void startDrag(View view, int position) {
        // Draws the row into a bitmap of its own size, so a picture follows the finger instead of
        // the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverCell.setBounds(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        hoverTop = view.getTop();
        downY = lastY;
        mobilePosition = position;
        moved = false;
        view.setVisibility(INVISIBLE);
        // Stops parent views from intercepting the move events that follow.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastY = (int) event.getY();
        if (hoverCell != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    Rect bounds = hoverCell.copyBounds();
                    // For example, with the row top at 100, the touch down at 150 and the finger
                    // now at 190, the image's top moves to 140.
                    bounds.offsetTo(bounds.left, hoverTop + lastY - downY);
                    hoverCell.setBounds(bounds);
                    // The target is the row under the image's centre line; off any row
                    // pointToPosition gives INVALID_POSITION, and moveItemTo then does nothing.
                    moveItemTo(pointToPosition(getWidth() / 2, bounds.centerY()));
                    // Near an edge the list scrolls, so rows off screen can be reached.
                    if (bounds.top < 0) {
                        // Scrolls by a quarter of the row height per move event, for example 20 px
                        // for an 80 px row.
                        smoothScrollBy(-bounds.height() / 4, 0);
                    } else if (bounds.bottom > getHeight()) {
                        smoothScrollBy(bounds.height() / 4, 0);
                    }
                    invalidate();
                    // Move events are consumed, so ListView neither scrolls nor selects during a
                    // drag.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endDrag();
                    break;
            }
        }
        // Up and cancel still reach ListView after the drag ends.
        return super.onTouchEvent(event);
    }

    /**
     * Moves the lifted item step by step to position, shifting the rows in between by one.
     */
    private void moveItemTo(int position) {
        if (position == INVALID_POSITION || position == mobilePosition || items == null) {
            return;
        }
        // For example, moving from 2 to 5 swaps 2 with 3, 3 with 4 and 4 with 5, so the item lands
        // at 5 and items 3 to 5 each move up one.
        int step = position > mobilePosition ? 1 : -1;
        while (mobilePosition != position) {
            PlaylistPage.PlaylistItem item = items[mobilePosition];
            items[mobilePosition] = items[mobilePosition + step];
            items[mobilePosition + step] = item;
            mobilePosition += step;
        }
        // notifyDataSetChanged rebinds the rows, and layoutChildren then hides the row at the new
        // position.
        moved = true;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    private void endDrag() {
        hoverCell = null;
        mobilePosition = INVALID_POSITION;
        // Every child is shown again, because after scrolling the hidden row may be any of them.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
        // A drag without a swap sends nothing to the service.
        if (moved) {
            ((PlaylistPage.PlaylistAdapter) getAdapter()).syncService();
        }
    }

    /**
     * Keeps the row of the lifted item hidden, whichever view shows it after a move.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            // A child's adapter position is the first visible position plus its index; only the
            // dragged item's row is hidden, and every other recycled view is shown.
            getChildAt(i).setVisibility(hoverCell != null && getFirstVisiblePosition() + i == mobilePosition ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            // Drawn after the children, so the image stays on top of the rows.
            hoverCell.draw(canvas);
        }
    }
}
