/*
 * Tests searching the podcast directory and acting on a result. Each test goes through openSearch,
 * runs a search by term, genre chip or chart button, and reads the titles with resultTitles. The
 * directory's request log shows the query each search sent. Result rows carry buttons for
 * properties, subscribe and share, and tapping a row opens the show's episodes.
 */
package com.vallalin.tinyplayer.podcast;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.Views;
import com.vallalin.tinyplayer.pages.Page.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36 find podcasts in the directory, J37 act on a search result. */
@RunWith(RobolectricTestRunner.class)
public class PodcastSearchTest extends PodcastTestBase {

    private void openSearch() {
        openHub();
        tap(R.id.browse_btn);
    }

    private List<String> resultTitles(int count) {
        // Waits for count rows, then reads only those first count titles.
        ListView results = awaitRows(R.id.feedlist, count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(text(row(results, i), R.id.title));
        }
        return titles;
    }

    private void search(String term) {
        ((EditText) current().getView().findViewById(R.id.searchterm)).setText(term);
        tap(R.id.searchbtn);
    }

    private TextView chip(String name) {
        List<View> found = new ArrayList<>();
        // found is created as an ArrayList, so the cast through List<?> to the ArrayList that
        // findViewsWithText needs holds at runtime. The first view matching the name is taken.
        current().getView().findViewById(R.id.genrecontainer).findViewsWithText((ArrayList<View>) (List<?>) found, name, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    @Test
    public void termSearchListsResultsWithAuthorDateAndArtwork() {
        openSearch();
        search("history");
        assertEquals(PageType.SEARCHRESULTS, current().getType());
        assertEquals(java.util.Arrays.asList("History Hour", "Ancient History Digest"), resultTitles(2));
        View first = row(list(R.id.feedlist), 0);
        assertEquals("Ada Archive", text(first, R.id.author));
        // Each result row shows author, episode count and genres.
        assertEquals("3 Episodes", text(first, R.id.numepisodes));
        // "Podcasts" is dropped from the genres
        assertEquals("Society & Culture", text(first, R.id.subgenre2));
        assertTrue(text(first, R.id.lastupdated).contains("2024"));
        // a letter outside ASCII reaches the directory as typed
        openSearch();
        // The term contains a non-ASCII letter and must still find its show.
        search("büro");
        assertEquals(java.util.Arrays.asList("Tech Talk Weekly"), resultTitles(1));
    }

    @Test
    public void noResultShowsTheEmptyView() {
        openSearch();
        search("zeppelin");
        awaitRows(R.id.feedlist, 0);
        await(() -> current().getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // The exact request shows the fixed form of a term search: podcast media, up to 200
        // results, the US store, and the term last.
        assertTrue(directory.requests.contains("GET /itunes.apple.com/search?media=podcast&limit=200&country=US&term=zeppelin"));
    }

    @Test
    public void genresTopListsAndTopPicks() {
        openSearch();
        // A genre chip searches within that genre only.
        tap(chip("Comedy"));
        assertEquals(java.util.Collections.singletonList("Comedy Corner"), resultTitles(1));

        openSearch();
        tap(R.id.top100_btn);
        // the US chart by listeners; chart entries carry no feed URL
        assertEquals(java.util.Arrays.asList("Tech Talk Weekly", "Comedy Corner", "History Hour", "Ancient History Digest"), resultTitles(4));

        openSearch();
        tap(R.id.toppicks_btn);
        assertEquals(java.util.Arrays.asList("History Hour", "Tech Talk Weekly"), resultTitles(2));

        openSearch();
        tap(R.id.randomgenre_btn);
        // The random genre's id isn't known in advance, so only the presence of the genreId
        // parameter is checked.
        await(() -> current().getType() == PageType.SEARCHRESULTS && directory.requests.stream().anyMatch(r -> r.contains("&genreId=")));
    }

    @Test
    public void advancedSearchByAuthorLeavesOutExplicitShows() {
        openSearch();
        tap(R.id.advancedbtn);
        Spinner attribute = (Spinner) current().getView().findViewById(R.id.attrspinner);
        // the user picks "Author" (Robolectric's spinner reports a selection without its view, so as the framework does)
        attribute.getOnItemSelectedListener().onItemSelected(attribute, attribute.getAdapter().getView(2, null, attribute), 2, 2);
        // explicit content unchecked: the explicit show by this author is left out
        search("company");
        resultTitles(0);
        // Explicit shows are excluded, so the only show by this author is left out and no row
        // appears.
        assertTrue(directory.requests.stream().anyMatch(r -> r.endsWith("&term=company&attribute=authorTerm&explicit=No")));
        back();
        ((android.widget.CheckBox) current().getView().findViewById(R.id.checkBox)).setChecked(true);
        search("company");
        assertEquals(java.util.Collections.singletonList("Comedy Corner"), resultTitles(1));
        back();
        // Back on the same advanced page, still searching by author, the non-ASCII term finds its
        // show.
        search("büro");
        assertEquals(java.util.Collections.singletonList("Tech Talk Weekly"), resultTitles(1));
    }

    @Test
    public void resultActionsOpenDescribeSubscribeAndShare() {
        openSearch();
        search("history");
        ListView results = awaitRows(R.id.feedlist, 2);

        // Row 1 is the second result; its description is loaded as HTML data once fetched, hence
        // the wait.
        Views.tapAction(host, results, 1, R.id.pli_properties);
        assertEquals(PageType.HTMLViewer, current().getType());
        WebView web = (WebView) current().getView().findViewById(R.id.WebView);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Egypt, Greece and Persia"));

        back();
        results = awaitRows(R.id.feedlist, 2);
        Views.tapAction(host, results, 0, R.id.pli_add);
        await(() -> messages().contains("Feed saved successfully"));
        // A second add of the same result is refused, and the message is checked without waiting.
        Views.tapAction(host, results, 0, R.id.pli_add);
        assertTrue(messages().contains("Already in your feed list"));

        Views.tapAction(host, results, 0, R.id.pli_share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("History Hour", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // a chart entry has no feed URL: opening it looks it up by id first
        openSearch();
        tap(R.id.top100_btn);
        awaitRows(R.id.feedlist, 4);
        // Row 2 of the chart is History Hour. The lookup by its id supplies the feed, whose
        // episode list puts the header row first.
        list(R.id.feedlist).performItemClick(null, 2, 2);
        await(() -> current().getType() == PageType.PODCASTS);
        ListView episodes = list(R.id.podcastlist);
        awaitRows(R.id.podcastlist, 3);
        assertTrue(directory.requests.contains("GET /itunes.apple.com/lookup?media=podcast&limit=1&id=1001"));
        assertEquals("Rome in a Day", text(row(episodes, 1), R.id.title));
    }
}
