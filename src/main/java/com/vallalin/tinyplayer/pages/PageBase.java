/*
 * Page subclass that adds an abstract onSetup step for its subclasses.
 */
package com.vallalin.tinyplayer.pages;

import com.vallalin.tinyplayer.tinyPlayer;

public abstract class PageBase extends Page {

    public PageBase(tinyPlayer context) {
        super(context);
    }

    protected abstract void onSetup();
}
