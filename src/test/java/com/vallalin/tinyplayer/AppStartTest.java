package com.vallalin.tinyplayer;

import com.vallalin.tinyplayer.pages.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsMainPageWhoseButtonsOpenTabs() {
        AppHost host = new AppHost();
        tinyPlayer player = host.launch();
        assertEquals(1, player.pageAdapter.getCount());
        assertEquals(Page.PageType.MAIN, player.pageAdapter.getPageAt(0).getType());

        player.findViewById(R.id.fileview_btn).performClick();
        host.idleFor(1000);
        assertTrue(player.pageAdapter.pageExists(Page.PageType.FILES));
        assertEquals(Page.PageType.FILES, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
    }
}
