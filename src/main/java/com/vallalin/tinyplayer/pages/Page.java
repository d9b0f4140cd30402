/*
 * Base type for the activity's screens, plus a factory that builds one from a PageType and an
 * optional Bundle. Each page keeps its activity, builds its view in createView and stores it in
 * view, and receives lifecycle, menu and back-button calls through the abstract methods.
 * configureTab fills an action bar tab with a page's title and icon, sharing one cached icon
 * height across all pages so three bitmap icons can be scaled to match. reload passes null to
 * updateArguments, so each subclass treats null as its default content.
 */
package com.vallalin.tinyplayer.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;

public abstract class Page {

    /**
     * Height in pixels of the first drawable icon configured by any page; -1 until then. Static,
     * so shared by all pages.
     */
    private static int iconHeight = -1;
    /**
     * Set by subclasses in createView; null until then.
     */
    protected View view;
    protected tinyPlayer player;

    public Page(tinyPlayer context) {
        super();

        this.player = context;

        // onShow runs inside this constructor, before any subclass constructor body has assigned
        // its own fields.
        onShow();
    }

    /**
     * Returns null for a type with no case here, such as VISUALIZER; arguments reach only the
     * constructors that accept them.
     */
    public static final Page create(tinyPlayer context, PageType type, Bundle arguments) {
        Page page = null;

        switch (type) {
            case MAIN:
                page = new MainPage(context);
                break;
            case FILES:
                page = new FileListPage(context, arguments);
                break;
            case ARTISTS:
                page = new ArtistListPage(context);
                break;
            case ALBUMS:
                page = new AlbumsPage(context, arguments);
                break;
            case SONGS:
                page = new SongListPage(context, arguments);
                break;
            case PLAYLIST:
                page = new PlaylistPage(context);
                break;
            case FAVORITES:
                page = new FavoritesFragment(context);
                break;
            case NOWPLAYING:
                page = new NowPlayingPage(context);
                break;
            case ABOUT:
                page = new AboutPage(context, arguments);
                break;
            case EQUALIZER:
                page = new EqualizerPage(context);
                break;
            case AUDIOFX:
                page = new AudioFxPage(context);
                break;
            case MISC:
                page = new MiscPage(context);
                break;
            case PODCASTS:
                page = new EpisodeDialog(context, arguments);
                break;
            case STREAM:
                page = new StreamPage(context, arguments);
                break;
            case PODCASTHUB:
                page = new PodcastHubPage(context, arguments);
                break;
            case FEEDS:
                page = new FeedPage(context, arguments);
                break;
            case STREAMHUB:
                page = new StreamHubPage(context, arguments);
                break;
            case HTMLViewer:
                page = new HtmlViewerPage(context, arguments);
                break;
            case CHAPTERS:
                page = new ChapterPage(context, arguments);
                break;
            case SEARCHRESULTS:
                page = new SearchResultsFragment(context, arguments);
                break;
            case PODCASTSEARCH:
                page = new SearchPage(context);
                break;
        }

        return page;
    }

    public View getView() {
        return view;
    }

    /**
     * The two flags are independent; with both false the tab comes back unchanged.
     */
    public final ActionBar.Tab configureTab(ActionBar.Tab tab, boolean title, boolean icon) {
        if (title)
            tab.setText(getTitle());

        if (icon) {
            int iconRes = getIconRes();
            Drawable drawable;
            // These three resources are decoded as raw bitmaps and, once an icon height is known,
            // scaled to a square of that height times the screen density: height 48 at density 2.0
            // gives 96 by 96 pixels. If configured before any other icon, they keep their own
            // size.
            if (iconRes == R.drawable.more_big || iconRes == R.drawable.radio_big ||
                    iconRes == android.R.drawable.ic_input_get) {
                Bitmap bitmap = BitmapFactory.decodeResource(player.getResources(), iconRes);
                if (iconHeight != -1)
                    drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, (int) (iconHeight * player.getResources().getDisplayMetrics().density),
                            (int) (iconHeight * player.getResources().getDisplayMetrics().density), true));
                else
                    drawable = new BitmapDrawable(bitmap);
            } else {
                drawable = player.getResources().getDrawable(iconRes);
                // Only the first other icon sets the shared height; later ones leave it as is.
                if (iconHeight == -1) {
                    iconHeight = drawable.getIntrinsicHeight();
                }
            }

            // Every icon gets the same padding on all four sides.
            int padding = player.getResources().getDimensionPixelSize(R.dimen.tabicon_padding);
            drawable = new InsetDrawable(drawable, padding, padding, padding, padding);
            tab.setIcon(drawable);
        }

        return tab;
    }

    /**
     * Resets the page to its default content by handing null to updateArguments.
     */
    public void reload() {
        updateArguments(null);
    }

    /**
     * Update the Page with the given arguments
     *
     * @param arguments the new arguments, may be null
     */
    public abstract void updateArguments(Bundle arguments);

    @SuppressLint("InflateParams")
    public abstract View createView(ViewGroup container);

    public abstract void onCreate();

    public abstract void onOptionsItemSelected(int item);

    /**
     * Update the menu of the Page to the given visibility
     *
     * @param show visibility of the Page menu
     */
    public abstract void setMenuVisible(Menu menu, boolean show);

    public abstract PageType getType();

    public abstract Bundle getArguments();

    /**
     * @return Title to show in the {@link ActionBar }
     */
    public abstract String getTitle();

    /**
     * @return Resource-Id for the icon, to show in the menu/action bar
     */
    public abstract int getIconRes();

    /**
     * Will be called to check whether the Page wants to consume the back button.
     *
     * @return true, if the Page consumed the back press action
     */
    public abstract boolean onBackPressed();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onAttach();

    public abstract void onDetach();

    public abstract void onRefresh();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * One value per page kind; getType returns it and Page.create maps all but VISUALIZER to a
     * class.
     */
    public enum PageType {
        ABOUT,
        ALBUMS,
        ARTISTS,
        FAVORITES,
        FILES,
        MAIN,
        NOWPLAYING,
        PLAYLIST,
        SONGS,
        EQUALIZER,
        AUDIOFX,
        VISUALIZER,
        PODCASTS,
        STREAM,
        STREAMHUB,
        MISC,
        PODCASTHUB,
        FEEDS,
        HTMLViewer,
        CHAPTERS,
        PODCASTSEARCH,
        SEARCHRESULTS
    }

}
