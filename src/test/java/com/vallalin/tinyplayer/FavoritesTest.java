package com.vallalin.tinyplayer;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: favorites added from list rows and Now Playing with a rating, and the FAVORITES page's list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {
    File music;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        AudioFiles.wav(music, "a.wav", 3000);
        AudioFiles.wav(new File(music, "album"), "b.wav", 60000);
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE)
                .edit().putString("lastpath", music.getPath()).commit();
        player = host.launch();
    }

    @Test
    public void addRateListSortAddToQueueDeleteAndOpen() {
        player.findViewById(R.id.favoritelistview_btn).performClick();
        host.idleFor(1000);
        View page = player.pageAdapter.getPage(PageType.FAVORITES).getView2();
        ListView favorites = (ListView) page.findViewById(R.id.favoritelist);
        awaitTitles(favorites, Arrays.<String>asList());
        TextView empty = (TextView) page.findViewById(R.id.description);
        assertTrue(empty.getText().toString().startsWith("You don't have any favorites yet."));

        // From the Files rows, and from Now Playing.
        showPage(PageType.MAIN);
        player.findViewById(R.id.fileview_btn).performClick();
        host.idleFor(1000);
        ListView files = list(PageType.FILES, R.id.filelist);
        action(files, "a.wav", R.id.pli_favorite);
        Dialogs.rate(host, 4);
        host.idleFor(1000);
        action(files, "album", R.id.pli_favorite);
        Dialogs.rate(host, 2);
        host.idleFor(1000);
        player.playFile(new File(music, "album/b.wav"));
        play(1000);
        showPage(PageType.MAIN);
        player.findViewById(R.id.nowplayingview_btn).performClick();
        host.idleFor(2000);
        shadowOf(player).clickMenuItem(R.id.FavoriteButton);
        Dialogs.rate(host, 5);

        // Newest first, then by rating and by name.
        showPage(PageType.FAVORITES);
        assertEquals(Arrays.asList("b.wav", "album", "a.wav"), awaitTitles(favorites, Arrays.asList("b.wav", "album", "a.wav")));
        shadowOf(player).clickMenuItem(R.id.sort);
        Dialogs.pickAt(host, 3);
        assertEquals(Arrays.asList("b.wav", "a.wav", "album"), awaitTitles(favorites, Arrays.asList("b.wav", "a.wav", "album")));
        shadowOf(player).clickMenuItem(R.id.sort);
        Dialogs.pickAt(host, 0);
        assertEquals(Arrays.asList("a.wav", "album", "b.wav"), awaitTitles(favorites, Arrays.asList("a.wav", "album", "b.wav")));

        // The folder favorite adds its files to the queue; a deleted favorite is gone.
        action(favorites, "album", R.id.pli_add);
        assertEquals("1 files added to playlist.", last());
        action(favorites, "a.wav", R.id.pli_delete);
        assertEquals(Arrays.asList("album", "b.wav"), awaitTitles(favorites, Arrays.asList("album", "b.wav")));

        // Opening a folder favorite goes to that folder in Files.
        favorites.performItemClick(row(favorites, "album"), 0, 0);
        host.idleFor(1000);
        assertEquals(PageType.FILES, player.pageAdapter.getPageAt(player.pager.getCurrentItem()).getType());
        java.util.List<String> shown = awaitTitles(list(PageType.FILES, R.id.filelist), Arrays.asList("  ..", "b.wav"));
        assertTrue(shown.toString(), shown.contains("b.wav") && !shown.contains("a.wav"));
    }
}
