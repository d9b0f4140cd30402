/*
 * Holds the data for one popup menu entry: an integer id for the chosen action, a title, an
 * optional icon and a highlight flag, each set and read through plain accessors.
 */
package com.vallalin.tinyplayer.dialogs.actions;

import android.graphics.drawable.Drawable;

public class MenuItem2 {
    private int itemId;
    private boolean highlighted;
    private String title;
    private Drawable icon;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int id) {
        this.itemId = id;
    }

    public void setIcon(Drawable img) {
        this.icon = img;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHighlighted(boolean set) {
        this.highlighted = set;
    }
    public boolean isHighlighted() {
        return highlighted;
    }
    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
