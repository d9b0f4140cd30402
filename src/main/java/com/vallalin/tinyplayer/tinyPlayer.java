/*
 * The main player screen: it shows the playback controls, a row of closable tabbed pages and a
 * navigation drawer, but never plays audio itself. Buttons, hardware keys, menus and dialogs send
 * Intents with string actions to tinyService. The service answers with broadcasts, which
 * ServiceUpdateReceiver and ActionReceiver pass to handleUiUpdate, updateProgress, updatePlaylist
 * and the notification queue. Fields such as durationMs, currentPosition, repeatMode and isStream
 * mirror the last state the service reported, and the seek bars, menus and pages read them.
 * Display preferences must be loaded before the layout is inflated. Pages in PageAdapter and
 * action bar tabs are added and removed together, so a page's index is always its tab's index.
 */
package com.vallalin.tinyplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.vallalin.tinyplayer.contentprovider.FavoriteContentProvider;
import com.vallalin.tinyplayer.dialogs.GotoTimeDialogActivity;
import com.vallalin.tinyplayer.dialogs.InputDialog;
import com.vallalin.tinyplayer.dialogs.ListDialogHelper;
import com.vallalin.tinyplayer.dialogs.LoopABDialogActivity;
import com.vallalin.tinyplayer.dialogs.MediaScanner;
import com.vallalin.tinyplayer.dialogs.actions.MenuItem2;
import com.vallalin.tinyplayer.dialogs.actions.PopupMenu;
import com.vallalin.tinyplayer.filters.AudioFileFilter;
import com.vallalin.tinyplayer.media.MediaInfoLoader;
import com.vallalin.tinyplayer.misc.NavDrawerAdapter;
import com.vallalin.tinyplayer.misc.NotificationQueue;
import com.vallalin.tinyplayer.misc.RepeatingTouchListener;
import com.vallalin.tinyplayer.pages.EpisodeDialog;
import com.vallalin.tinyplayer.pages.EqualizerPage;
import com.vallalin.tinyplayer.pages.FavoritesFragment;
import com.vallalin.tinyplayer.pages.NowPlayingPage;
import com.vallalin.tinyplayer.pages.Page;
import com.vallalin.tinyplayer.pages.PodcastHubPage;
import com.vallalin.tinyplayer.podcast.PodcastParser.Episode;
import com.vallalin.tinyplayer.store.BookmarkManager;
import com.vallalin.tinyplayer.util.BitmapUtils;
import com.vallalin.tinyplayer.util.LocaleHelper;
import com.vallalin.tinyplayer.util.StorageUtils;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.vallalin.tinyplayer.views.PageViewPager;
import com.vallalin.tinyplayer.views.RangeSeekBar;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Player state is kept in public fields so pages and helpers that hold this activity can read it
 * directly; most of it is overwritten on every UI update broadcast from the service.
 */
public class tinyPlayer extends android.support.v7.app.AppCompatActivity {

    /**
     * Lets anonymous listeners and inner classes pass the activity as a Context without writing
     * tinyPlayer.this.
     */
    private final tinyPlayer activity = this;
    /**
     * Stays true until the first full UI update has run; handleUiUpdate uses it so that a range
     * selection restored from saved state is not reset to the whole track by the first update.
     */
    private boolean firstUiUpdate = true;
    /**
     * Display switches read from preferences in loadPreferences and read by pages; they change
     * only when loadPreferences runs again, for example after the preferences screen returns.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean disableAnimations;
    @SuppressWarnings("WeakerAccess")
    public boolean disableAlbumArt;
    @SuppressWarnings("WeakerAccess")
    public boolean disableThumbnails;
    @SuppressWarnings("WeakerAccess")
    public boolean appendItems;
    /**
     * Fills the window behind the background image and around it, and is reread when the colour
     * preferences change while the preferences screen is open.
     */
    @SuppressWarnings("WeakerAccess")
    public int backgroundColor;
    private int actionBarColor;
    /**
     * Only used to log how long ago the previous UI update arrived.
     */
    private long lastUiUpdateMillis;
    private DrawerLayout drawerLayout;
    private ListView navList;
    private NavDrawerAdapter navAdapter;
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
    private AudioManager audioManager;
    /**
     * Registered only while the preferences screen is open (drawer item 6) and unregistered when
     * it returns with request code 3, so preference writes made elsewhere do not trigger page
     * rebuilds.
     */
    private OnSharedPreferenceChangeListener prefChangeListener;
    private BookmarkManager bookmarkManager;
    @SuppressWarnings("WeakerAccess")
    public File currentFile = null;
    /**
     * Metadata of the current item as sent by the service; starts empty and may become null when
     * an update lacks the extra.
     */
    public String trackArtist = "";
    public String trackAlbum = "";
    public String trackSong = "";
    public String trackArt = "";
    public String feedUrl = "";
    /**
     * Null until a stream is reported; handleUiUpdate compares it with each update's stream URL to
     * detect a new stream.
     */
    @SuppressWarnings("WeakerAccess")
    public String streamUrl = null;
    /**
     * Local copy of the service's play list, replaced whole by each list broadcast; shuffle-once
     * and removeFromPlaylist edit it and send the whole list back.
     */
    @SuppressWarnings("WeakerAccess")
    public ArrayList<String> playlist = new ArrayList<>();
    @SuppressWarnings("WeakerAccess")
    public ListDialogHelper dialogs = new ListDialogHelper(this);
    @SuppressWarnings("WeakerAccess")
    public boolean isStream = false;
    public String streamName = "";
    public String streamDesc = "";
    public String streamImage = "";
    public boolean isPlaying = false;
    public boolean isPaused = false;
    /**
     * Player id from the service, -1 when an update does not carry one.
     */
    public int mpId;
    /**
     * Position of the current track in the play list, -1 when none; it is updated only for local
     * tracks, never for streams.
     */
    @SuppressWarnings("WeakerAccess")
    public int nowPlayingIndex = -1;
    /**
     * Title of the current chapter; empty at start and null after an update without chapter
     * information.
     */
    public String currentChapter = "";
    public boolean pendingFlag = false;
    /**
     * Used only by the fixed mode of updateRangeLabels, so that the seek bar jumps to one end only
     * on the first update outside the selected window.
     */
    boolean fixedInitialized = false;
    int pendingCount = 0;
    private Handler handler = new Handler();
    /**
     * Handed to NotificationQueue, which posts its message bar work on it.
     */
    private Handler notifyHandler = new Handler();
    /**
     * When true, holding the rewind, fast forward or volume buttons repeats their click.
     */
    boolean holdButtonSeek = true;
    /**
     * When true, every page's content is recreated on a track change, and the chapters page is
     * recreated on a chapter change.
     */
    private boolean followNowPlaying;
    private boolean switchToNowPlaying;
    /**
     * Remembers that the controls drawer was open when the restored layout has no drawer (for
     * example in landscape), so the open state is saved again and survives the next rotation.
     */
    private boolean pendingControlsOpen = false;
    /**
     * True while the user drags the seek bar, so progress broadcasts do not move the thumb or
     * labels under the finger.
     */
    private boolean seeking = false;
    /**
     * When true, the shuffle button shuffles the play list once and sends it back instead of
     * switching the service to shuffle mode 4.
     */
    private boolean shuffleOnce;
    private boolean showVolumeButtons;
    private boolean popupControls;
    private boolean showMemory;
    /**
     * When true, the background image is set on the window so it also lies under the action bar,
     * and runAfterLayout takes the screen size from the display instead of the measured layout.
     */
    private boolean includeActionBar;
    private boolean showTabTitle;
    private boolean showTabIcon;
    private boolean showLogo;
    public boolean swapPanes;
    @SuppressWarnings("WeakerAccess")
    public PageViewPager pager;
    @SuppressWarnings("WeakerAccess")
    public PageAdapter pageAdapter;
    public NotificationQueue notifications;
    public NowPlayingPage nowPlayingPage;
    /**
     * Classic layout: a fixed Files and Playlist pair of tabs, no close button, no restore of
     * saved tabs, and no automatic switch to the now playing page.
     */
    private boolean tpClassic;
    // Service Broadcast Receiver
    private ServiceUpdateReceiver serviceUpdateReceiver;
    /**
     * Registered in onStart and unregistered in onStop, so service progress and UI updates are
     * received only while the activity is visible.
     */
    private IntentFilter serviceFilter;
    // Action Broadcast Receiver
    private ActionReceiver actionReceiver;
    /**
     * Registered from onCreate to onDestroy, so play list updates, notifications and download
     * events are also received while the activity is stopped.
     */
    private IntentFilter actionFilter;
    /**
     * Track length in ms; the service reports -1 when the length is unknown, as for a stream, and
     * it is 0 before the first update.
     */
    private int durationMs = 0;
    /**
     * Repeat code shared with the service: 0 normal, 1 single, 2 repeat one, 3 repeat all, 4
     * shuffle, 5 A-B loop, matching the menu labels and icons below.
     */
    private int repeatMode = 0;
    /**
     * Start and end of the A-B loop in ms; -1 until the service reports a loop.
     */
    private int loopFrom = -1;
    private int loopTo = -1;
    public int currentPosition = 0;
    /**
     * When on and the track is at least preciseSeekTimeMs long, the range bar selects a window of
     * the track and the main seek bar spans only that window.
     */
    private boolean preciseSeekMode;
    /**
     * Threshold in ms, read as minutes from the preferences; a value of "30" becomes 30 * 1000 *
     * 60 = 1,800,000 ms.
     */
    private int preciseSeekTimeMs;
    /**
     * When on, a new chapter moves the range bar selection to the chapter bounds sent by the
     * service.
     */
    private boolean preciseFollowChapter;
    /**
     * How updateRangeLabels reacts when playback leaves the selected window.
     */
    private SeekExceedsMode seekExceedsMode;
    private ImageButton closeTabButton;
    /**
     * Index of the page last selected, so the page change listener can stop it before starting the
     * next one.
     */
    private int currentPageIndex;
    private String orientationPref;
    /**
     * Size used to scale the background image; set by runAfterLayout just before its action runs.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * May be null when the inflated layout has no controls drawer; every use checks for that.
     */
    private SlidingDrawer controlsDrawer;
    private ImageButton prevButton;
    private ImageButton rewButton;
    private ImageButton playPauseButton;
    private ImageButton ffButton;
    private ImageButton nextButton;
    private Button volPlusButton;
    private Button volMinusButton;
    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private SeekBar seekBar;
    private ProgressBar streamBar;
    private TextView timeText;
    private TextView durationText;
    /**
     * Created in onCreate only when precise seek mode is on, and stays null otherwise.
     */
    private RangeSeekBar<Integer> rangeSeekBar;
    private TextView fromText;
    private TextView toText;
    private ImageView singleIcon;
    private ImageView repeatAllIcon;
    private ImageView repeatOneIcon;
    private ImageView loopAbIcon;
    private ImageView shuffleIcon;
    /**
     * Podcast episode details for the current downloaded or streamed episode; null for other
     * tracks.
     */
    public Episode episode;
    public boolean equalizerEnabled;
    public boolean usingService = true;
    /**
     * Becomes false once the service reports a local track and is never set back to true here.
     */
    public boolean nothingPlaying = true;

    /**
     * Constant names are matched with valueOf against the preference string, so stored values must
     * be exactly shift, expand or fixed.
     */
    private enum SeekExceedsMode {
        shift,
        expand,
        fixed
    }

    /**
     * Reacts to the range bar of precise seek mode: while dragging it only redraws, and on release
     * in A-B loop mode it turns the selection into the new loop.
     */
    private class RangeSeekChangeListener<T> implements RangeSeekBar.OnRangeSeekBarChangeListener<T> {
        @Override
        public void onRangeSeekFinished(RangeSeekBar<?> rangeSeekBar,
                                        T minValue, T maxValue) {
            // A released selection changes playback only in A-B loop mode; in other modes the
            // window only changes what the main seek bar spans.
            if (preciseSeekMode) {
                if (repeatMode == 5) {
                    Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                    intent.putExtra("repeatmode", 5);
                    intent.putExtra("fromtime", (Integer) minValue);
                    intent.putExtra("totime", (Integer) maxValue);
                    // The loop restarts from its new start when playback lies on or outside the
                    // new bounds; with a loop of 60000 to 90000 and a position of 95000 this is
                    // true, while a position of 70000 keeps playing where it is.
                    intent.putExtra("seekToFromTime", currentPosition <= (Integer) minValue || currentPosition >= (Integer) maxValue);
                    startService(intent);
                }
            }
        }

        @Override
        public void onRangeSeekChanging(RangeSeekBar<?> rangeSeekBar,
                                        T minValue, T maxValue) {
            // Same condition that updateProgress uses to route through the range bar, so labels
            // and seek bar scale live while a thumb is dragged.
            if (preciseSeekMode && (durationMs >= preciseSeekTimeMs || repeatMode == 5))
                updateRangeLabels(true, minValue, maxValue);
        }
    }

    /**
     * Converts drags on the main seek bar into seek requests; in precise mode the bar's progress
     * is an offset from the window start.
     */
    private class SeekBarListener implements OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from updateProgress also land here; only user drags
            // update the labels.
            if (!fromUser)
                return;

            // In precise mode the bar starts at the window start, so it is added back: a window
            // starting at 120000 and a progress of 5000 shows 125000.
            if (preciseSeekMode && durationMs >= preciseSeekTimeMs) {
                progress += rangeSeekBar.getSelectedMinValue();
            }
            timeText.setText(TimeUtils.formatDuration(progress));

            // Remaining time during the drag, for example duration 300000 and progress 125000
            // shows minus 175000 formatted.
            durationText.setText("-" + TimeUtils.formatDuration(durationMs - progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Blocks updateProgress from moving the thumb until the finger is lifted.
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // The absolute time is also written to the range bar's progress marker at once, before
            // the service confirms the seek.
            if (preciseSeekMode && durationMs >= preciseSeekTimeMs) {
                progress += rangeSeekBar.getSelectedMinValue();
                rangeSeekBar.setProgress(progress);
            }
            // The seek is done by the service; the bars follow its next progress broadcast.
            startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SEEK_TO", null, activity, tinyService.class)
                    .putExtra("seekto", progress));
            seeking = false;
        }
    }

    /**
     * Called from onSaveInstanceState, so it runs on every state save and restart. Each page is
     * hidden first, then a first-start flag for the installed version code and the selected page
     * index are written. If the package info cannot be read the version stays 0 and the key
     * becomes "firststart_0". commit writes synchronously, so the values are on disk before the
     * activity goes away.
     */
    private void saveSettings() {
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            pageAdapter.getPageAt(i).onHide();
        }
        SharedPreferences settings = getApplicationContext().getSharedPreferences(
                tinyPlayerApp.mainPrefsName, 0);
        Editor editor = settings.edit();

        int version = 0;
        try {
            version = this.getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        editor.putBoolean("firststart_" + version, false);
        editor.putInt("lastView", pager.getCurrentItem());
        editor.commit();
    }

    /**
     * Holds the pages in three parallel lists indexed by pager position; every add and remove
     * changes all three in the same order, so index i names the same page in each. Page objects
     * keep their views between scrolls, and a view is rebuilt only when flagged dirty.
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public class PageAdapter extends android.support.v4.view.PagerAdapter {

        private ArrayList<Page.PageType> pageTypes = new ArrayList<>();
        private ArrayList<Page> pages = new ArrayList<>();
        private ArrayList<Boolean> pageDirty = new ArrayList<>();

        @Override
        public int getCount() {
            return pageTypes.size();
        }

        @Override
        public Object instantiateItem(final View view, final int position) {
            View v;
            // A view is built on first display or after flagPageChanged marked it dirty; otherwise
            // the view the Page kept is added again, so its scroll and list state survive being
            // scrolled off screen.
            if (pages.get(position).getView() == null || pageDirty.get(position)) {
                v = pages.get(position).createView((ViewGroup) view);
                pageDirty.set(position, false);
            } else {
                v = pages.get(position).getView();
            }
            ((PageViewPager) view).addView(v);
            return v;
        }

        // Only takes the view off the pager; the Page still holds it for reuse by instantiateItem.
        @Override
        public void destroyItem(final View arg0, final int arg1, final Object arg2) {
            ((PageViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public boolean isViewFromObject(final View arg0, final Object arg1) {
            // instantiateItem returns the view itself as the item key, so identity is the test.
            return arg0 == arg1;
        }

        // No pager state is kept here; onSaveInstanceState saves page types and arguments and
        // onCreate rebuilds the tabs from them.
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
        }

        // Appends at the end, matching addTab in the activity, so tab index and page index stay
        // equal.
        public void addPage(final Page.PageType type, final Page page) {
            pageTypes.add(type);
            pages.add(page);
            pageDirty.add(false);
            notifyDataSetChanged();
        }

        // At most one page per type exists, because every caller that adds checks this first.
        public boolean pageExists(final Page.PageType type) {
            return pageTypes.contains(type);
        }

        // Returns null for a type with no page; callers check pageExists first.
        public Page getPage(final Page.PageType type) {
            if (pageTypes.contains(type)) {
                int index = pageTypes.indexOf(type);
                return pages.get(index);
            }
            return null;
        }

        public Page getPageAt(final int index) {
            return pages.get(index);
        }

        // Together with the dirty flag, this makes the pager call instantiateItem again after
        // every notifyDataSetChanged, which is how a rebuilt view gets shown.
        @Override
        public int getItemPosition(final Object object) {
            // always let the pager re-query the item position
            return POSITION_NONE;
        }

        // Marks a page for a rebuilt view and makes the pager redraw it.
        public void flagPageChanged(final int index) {
            pageDirty.set(index, true);
            notifyDataSetChanged();
            pager.invalidate();
        }

        @Override
        public void finishUpdate(final View arg0) {
        }

        // The page is destroyed while still indexed so it can release what it holds, then removed
        // from all three lists; callers remove the matching tab at the same index.
        public void removePage(final int index) {

            pageAdapter.getPageAt(index).onDestroy();

            pageTypes.remove(index);
            pages.remove(index);
            pageDirty.remove(index);

            notifyDataSetChanged();
        }

        @Override
        public void startUpdate(View arg0) {
        }

        // Returns -1 when no page of that type exists; closePage ignores -1.
        public int getPageIndex(final Page.PageType type) {
            return pageTypes.indexOf(type);
        }
    }

    /**
     * Reads the first line of the update URL in the background and warns when it names a higher
     * version code than the installed one. A weak reference is held so a finished activity is not
     * kept alive while the request runs.
     */
    private static class UpdateCheckTask extends AsyncTask<Void, Void, String[]> {

        WeakReference<tinyPlayer> activity;

        public UpdateCheckTask(final tinyPlayer _activity) {
            activity = new WeakReference<>(_activity);
        }

        @Override
        protected void onPostExecute(String... result) {
            super.onPostExecute(result);
            if (activity.get() == null) {
                return;
            }
            // The result is null when the read failed, and then nothing is shown.
            if (result != null) {
                if (result[0] != null) {
                    try {
                        int versionCode = activity.get().getPackageManager().getPackageInfo(activity.get().getPackageName(), 0).versionCode;
                        // Integer.decode also accepts hex with a 0x prefix or octal with a leading
                        // 0; "57" against an installed 56 shows the warning, while a line that is
                        // not a number throws and is only logged.
                        if (Integer.decode(result[0]) > versionCode) {
                            activity.get().notifications.warning("tinyPlayer RC" + result[0]
                                    + " is now available! Please update asap.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                if (result[1] != null) {
                    activity.get().notifications.info(result[1]);
                }
            }
            // Drops the reference once the result is used.
            activity.clear();
        }

        @Override
        protected String[] doInBackground(Void... nothing) {
            InputStream instream = null;
            try {
                instream = UrlUtils.openUrlStream(activity.get().getString(R.string.updateurl));
                // Only the first line of the response is read.
                String mUpdateMsg = new BufferedReader(new InputStreamReader(instream)).readLine();
                instream.close();
                return new String[]{mUpdateMsg, null};
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // A failed read closes the stream too.
                try { if (instream != null) instream.close(); } catch (IOException ignored) { }
                return null;
            }
        }
    }

    /**
     * Handles storage changes, play list updates, notification requests, equalizer data and
     * download events for as long as the activity exists.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_MEDIA_MOUNTED:
                    case Intent.ACTION_MEDIA_UNMOUNTED:
                    case Intent.ACTION_MEDIA_CHECKING:
                    case Intent.ACTION_MEDIA_BAD_REMOVAL:
                    case Intent.ACTION_MEDIA_EJECT:
                    case Intent.ACTION_MEDIA_NOFS:
                    case Intent.ACTION_MEDIA_REMOVED:
                    case Intent.ACTION_MEDIA_SHARED:
                    case Intent.ACTION_MEDIA_UNMOUNTABLE:
                        // Any mount state change reloads the storage roots so file pages list the
                        // current volumes.
                        Log.d("tinyPlayer", "Storage media state changed. Refreshing StorageLocations");
                        StorageUtils.loadStorageRoots(context);
                        break;
                    case "com.vallalin.tinyplayer.tinyService.ACTION_LIST_UPDATE":
                        // The service sends its whole play list after every change.
                        updatePlaylist(intent);
                        break;
                    case "com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_ERROR":
                        notifications.error(intent.getStringExtra("message"));
                        break;
                    case "com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_WARN":
                        notifications.warning(intent.getStringExtra("message"));
                        break;
                    case "com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_INFO":
                        notifications.info(intent.getStringExtra("message"));
                        break;
                    case "com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_SUCCESS":
                        notifications.success(intent.getStringExtra("message"));
                        break;
                    case "com.vallalin.tinyplayer.tinyPlayer.ACTION_EQUALIZER_INFO":
                        // Equalizer data is applied only when the equalizer page is open;
                        // otherwise the broadcast is dropped.
                        if (pageAdapter.pageExists(Page.PageType.EQUALIZER)) {
                            ((EqualizerPage) pageAdapter.getPage(Page.PageType.EQUALIZER)).applyEqualizerIntent(intent);
                        }
                        break;
                    // Both completion and notification clicks go through the same lookup of the
                    // download.
                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                        handleDownloadIntent(intent);
                        break;
                    case DownloadManager.ACTION_VIEW_DOWNLOADS:
                        PodcastHubPage.openDownloads(activity);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the frequent service updates; it is registered only while the activity is visible,
     * and onResume asks for a fresh update to cover what was missed.
     */
    private class ServiceUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "com.vallalin.tinyplayer.tinyService.ACTION_UI_UPDATE":
                    handleUiUpdate(intent);
                    break;
                case "com.vallalin.tinyplayer.tinyService.ACTION_PROGRESS_UPDATE":
                    updateProgress(intent);
                    break;
                case "com.vallalin.tinyplayer.tinyService.ACTION_SLEEPTIMER_UPDATE":
                    updateSleepTimerItem(intent);
                    break;
                case "com.vallalin.tinyplayer.tinyService.ACTION_SERVER_WANTS_TO_SHUTDOWN":
                    // Answering the service's shutdown request resets its shutdown timer, so the
                    // service stays alive while this screen is visible.
                    startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_RESET_SHUTDOWN_TIMER", null, activity, tinyService.class));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs only while the preferences screen is open. Keys that belong to a page rebuild that
     * page; some other keys start an action, and the rest are handled when the preferences screen
     * returns.
     */
    private class PreferenceChangeListener implements OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            Log.d("tinyPlayer", "onSharedPreferenceChanged key:" + key);

            // A key with a page prefix destroys, reloads and marks that page dirty so its view is
            // rebuilt with the new setting.
            Page.PageType type = tinyPlayer.this.pageTypeForName(key);
            if (type != null) {
                if (pageAdapter.pageExists(type)) {
                    pageAdapter.getPage(type).onDestroy();
                    pageAdapter.getPage(type).reload();

                    pageAdapter.flagPageChanged(pageAdapter.getPageIndex(type));
                }
                // Now playing keys also rebuild the landscape side pane view, which exists only
                // when nowPlayingPage is not null.
                if (type.equals(Page.PageType.NOWPLAYING) && nowPlayingPage != null) {
                    createNowPlayingPage();
                }
            } else {
                // These keys start an action when they change; the image picker returns with
                // request code 5 and the media scanner with 6, both handled in onActivityResult.
                if (key.equals("toggle_choosebg")) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 5);
                } else if (key.equals("toggle_mediascan")) {
                    startActivityForResult(new Intent(activity, MediaScanner.class), 6);
                } else if (key.equals("toggle_asls")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + "com.adam.aslfms")));
                } else if (key.equals("toggle_asls_conf")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName(getString(R.string.asls_package),
                                getString(R.string.asls_conf_activity));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, R.string.asls_notfound, Toast.LENGTH_LONG).show();
                    }
                } else if (key.equals("backgroundcolor") || key.equals("actionbar_color")) {
                    // Both colours are reread whichever of the two changed, then the background is
                    // drawn again with them.
                    backgroundColor = prefs.getInt("backgroundcolor",
                            getResources().getColor(R.color.default_backgroundcolor));
                    actionBarColor = prefs.getInt("actionbar_color",
                            getResources().getColor(R.color.default_actionbar_color));
                    applyBackground();
                } else if (key.equals("tilemode") || key.equals("imagebackground")) {
                    applyBackground();
                } else if (key.equals("viewpageranimation")) {
                    return;
                } else if (key.equals("locale")) {
                    // A language change needs a fresh activity; the state bundle is kept so tabs
                    // survive.
                    restart(false);
                }
            }
        }
    }

    /**
     * Keeps action bar tabs, the title, the logo and the close button in step with the page the
     * pager shows, and stops and starts pages as the selection moves.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * True while the last selected page was page 0, so the close button fades in only when
         * leaving it and otherwise just shows.
         */
        boolean atFirstPage = true;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int pos) {
            // After a page is removed, currentPageIndex may point past the end, so the old page is
            // stopped only if it still exists.
            if (currentPageIndex < pageAdapter.getCount()) {
                pageAdapter.getPageAt(currentPageIndex).onStop();
            }
            // Page 0 cannot be closed (closePage ignores it), so its close button is hidden and
            // only it shows the logo.
            if (pos == 0) {
                if (showLogo) {
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                }
                closeTabButton.clearAnimation();
                closeTabButton.setVisibility(View.GONE);
                atFirstPage = true;
            } else {
                if (showLogo) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
                if (!tpClassic) {
                    if (atFirstPage) {
                        fadeInCloseButton();
                    } else {
                        closeTabButton.setVisibility(View.VISIBLE);
                    }
                }
                atFirstPage = false;
            }
            // Selecting the tab keeps the action bar in step when the user swipes instead of
            // tapping a tab.
            getSupportActionBar().setSelectedNavigationItem(pos);
            getSupportActionBar().setTitle(pageAdapter.getPageAt(pos).getTitle());
            // The new page starts only after the previous one was stopped above.
            pageAdapter.getPageAt(pos).onStart();
            invalidateOptionsMenu();
            currentPageIndex = pos;
        }

        /**
         * Fades the close button out after 3000 ms unless noAnimation is set, then hides it when
         * the fade ends; a drag starting within those 3000 ms brings it back through
         * fadeInCloseButton.
         */
        private void fadeOutCloseButton(final boolean noAnimation) {
            if (closeTabButton.getVisibility() == View.VISIBLE) {
                Animation fadeOut = AnimationUtils.loadAnimation(activity,
                        R.anim.fade_out);
                if (!noAnimation) {
                    fadeOut.setStartOffset(3000);
                }
                fadeOut.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        closeTabButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }
                });
                closeTabButton.startAnimation(fadeOut);
            }
        }

        /**
         * Fades in only from GONE, becoming visible when the fade starts; the classic layout never
         * shows the button.
         */
        private void fadeInCloseButton() {
            if (closeTabButton.getVisibility() == View.GONE) {
                if (tpClassic) {
                    return;
                }
                Animation fadeIn = AnimationUtils.loadAnimation(activity,
                        R.anim.fade_in);
                fadeIn.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        closeTabButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
                closeTabButton.startAnimation(fadeIn);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int arg0) {
            // While the pager moves the close button is shown on closable pages; once it settles
            // the delayed fade out begins.
            switch (arg0) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if (!atFirstPage) {
                        fadeInCloseButton();
                    }
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    if (!atFirstPage) {
                        fadeInCloseButton();
                    }
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    fadeOutCloseButton(false);
                    break;
                default:
                    break;
            }
        }
    }

    public void shareNowPlaying(String url) {
        if (url == null) {
            return;
        }

        String shareText = "I'm listening to ";

        if (!UrlUtils.isHttpUrl(url)) {
            File mFile = new File(url);

            if (mFile.isFile()) {
                // The returned array holds artist, album and track at indexes 0, 1 and 2; any of
                // them may be null or empty and is then left out.
                String[] metaData = MediaInfoLoader.queryMediaInfo(this, mFile.getPath(), false);
                String artist = metaData[0];
                String album = metaData[1];
                String track = metaData[2];

                if (track != null && !track.isEmpty()) {
                    shareText += track;
                }
                if (album != null && !album.isEmpty()) {
                    if (track != null && !track.isEmpty()) {
                        shareText += " from the album ";
                    }
                    shareText += album;
                }
                if (artist != null && !artist.isEmpty()) {
                    if ((track != null && !track.isEmpty())
                            || (album != null && !album.isEmpty()))
                        shareText += " by ";
                    shareText += artist;
                }
            } else if (mFile.isDirectory()) {
                shareText += mFile.getName();
            } else {
                shareText += url;
            }
        } else {
            shareText += url;
        }

        shareText += " with tinyPlayer for Android";
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(myIntent, "Share via"));
    }

    /**
     * Shares any text through the system chooser with a plain text type.
     */
    public void shareText(String text) {
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(myIntent, "Share via"));
    }

    /**
     * Menu item ids are not the repeat codes: item 1 sends 0, 2 sends 1, 3 sends 3, 4 sends 2, 5
     * sends 4 (shuffle) and 6 opens the A-B loop dialog instead of sending a mode. The checkmark
     * comes from comparing repeatMode with the code each item sends.
     */
    private void showRepeatMenu() {
        final PopupMenu menu = new PopupMenu(this);
        menu.setHeaderTitle("Select a repeat mode");
        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem2 item) {
                Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                intent.putExtra("fromoptionsmenu", true);
                switch (item.getItemId()) {
                    case 1:
                        intent.putExtra("repeatmode", 0);
                        startService(intent);
                        break;
                    case 2:
                        intent.putExtra("repeatmode", 1);
                        startService(intent);
                        break;
                    case 3:
                        intent.putExtra("repeatmode", 3);
                        startService(intent);
                        break;
                    case 4:
                        intent.putExtra("repeatmode", 2);
                        startService(intent);
                        break;
                    case 5:
                        // With shuffle-once the local list is shuffled and sent back whole, and
                        // the repeat mode is left as it was.
                        if (shuffleOnce) {
                            if (playlist != null) {
                                Collections.shuffle(playlist);
                            }
                            Intent fillIntent = new Intent(tinyService.ACTION_FILL_LIST, null, activity, tinyService.class);
                            fillIntent.putExtra("list", playlist);
                            startService(fillIntent);
                            return;

                        }
                        intent.putExtra("repeatmode", 4);
                        startService(intent);
                        break;
                    case 6:
                        showLoopAbDialog();
                        break;
                }
            }
        });

        menu.addItem(1, R.string.menu_normal, repeatMode == 0).setIcon(
                getResources().getDrawable(R.drawable.blank));
        menu.addItem(2, R.string.menu_single, repeatMode == 1).setIcon(
                getResources().getDrawable(R.drawable.single));
        menu.addItem(3, R.string.menu_repeatall, repeatMode == 3).setIcon(
                getResources().getDrawable(R.drawable.repeat_all));
        menu.addItem(4, R.string.menu_repeatone, repeatMode == 2).setIcon(
                getResources().getDrawable(R.drawable.repeat_one));
        // A-B loop is listed before shuffle even though its id is higher; ids, not order, pick the
        // action.
        menu.addItem(6, R.string.menu_loopab, repeatMode == 5).setIcon(
                getResources().getDrawable(R.drawable.ab));
        menu.addItem(5, R.string.menu_shuffle, repeatMode == 4).setIcon(
                getResources().getDrawable(R.drawable.shuffle));

        menu.show();
    }

    /**
     * Opens the A-B loop dialog only when a track is loaded and its length is known; a length of
     * -1 means a stream. The dialog returns with request code 4, which onActivityResult turns into
     * loop mode with the chosen bounds.
     */
    private void showLoopAbDialog() {
        if (isPlaying || isPaused) {
            if (durationMs != -1) {
                Intent intent = new Intent(activity,
                        LoopABDialogActivity.class);
                intent.putExtra("duration", durationMs);
                intent.putExtra("fromtime", loopFrom);
                intent.putExtra("totime", loopTo);
                startActivityForResult(intent, 4);
                return;
            }
            notifications.warning(getResources(),
                    R.string.not_possible_in_stream_mode);
        } else
            notifications.warning(getResources(), R.string.play_a_track_first);
    }

    /**
     * Bookmark menu: open a bookmark, save the current position under a new name, save over an
     * existing one, or remove one. The number passed to dialogs.showList or showListWithAction
     * selects how ListDialogHelper handles the choice. Saving needs a local track that is playing
     * or paused.
     */
    private void showBookmarkMenu() {
        PopupMenu menu = new PopupMenu(this);
        menu.setHeaderTitle("AudioBookmark");
        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem2 item) {
                switch (item.getItemId()) {
                    case 1:
                        // Each list first checks for an empty bookmark list and warns instead of
                        // opening an empty dialog.
                        if (bookmarkManager.getBookmarks().isEmpty()) {
                            notifications.warning(getResources(), R.string.no_saved_abs);
                            break;
                        }
                        CharSequence[] mItems = new CharSequence[bookmarkManager.getBookmarks().size()];
                        bookmarkManager.getBookmarks().toArray(mItems);
                        for (int fi = 0; fi < mItems.length; fi++) {
                            // Each name is shown with its saved position in brackets in front of
                            // it.
                            mItems[fi] = "[" + TimeUtils.formatDuration(bookmarkManager.getBookmarkPosition(mItems[fi].toString())) + "] " + mItems[fi];
                        }
                        dialogs.showList(getResources().getString(R.string.which_ab), mItems, 4, null);
                        break;
                    case 2:
                        if (isPaused || isPlaying) {
                            if (!isStream && currentFile != null) {
                                // Position and path are captured when the item is tapped, so the
                                // bookmark holds that moment even if the user types the name for a
                                // while.
                                final int bkPosition = currentPosition;

                                final String bkPath;
                                if (!isStream) {
                                    bkPath = currentFile.getAbsolutePath();
                                } else {
                                    bkPath = streamUrl;
                                }
                                // The file name is offered as the default bookmark name.
                                final String bkNewName = new File(bkPath).getName();
                                final InputDialog input = new InputDialog(activity,
                                        "AudioBookmark name [" + TimeUtils.formatDuration(bkPosition) + "]",
                                        bkNewName);
                                input.setButton(
                                        DialogInterface.BUTTON_POSITIVE, "Save",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Saved under whatever text the dialog holds when
                                                // Save is pressed.
                                                getBookmarkManager().saveBookmark(input.getInput(), bkPosition, bkPath);
                                            }
                                        });
                                input.show();
                            } else {
                                notifications.warning(getResources(),
                                        R.string.abs_not_supported_in_streaming_mode);
                            }
                        } else
                            notifications.warning(getResources(), R.string.play_a_track_first);
                        break;
                    case 3:
                        if (isPaused || isPlaying) {
                            if (!isStream && currentFile != null) {
                                // The current position and path go with the list dialog, so the
                                // chosen existing bookmark can be overwritten with them.
                                int diskBkPosition = currentPosition;

                                final String diskBkPath;
                                if (!isStream) {
                                    diskBkPath = currentFile.getAbsolutePath();
                                } else {
                                    diskBkPath = streamUrl;
                                }
                                if (bookmarkManager.getBookmarks().isEmpty()) {
                                    notifications.warning(getResources(), R.string.no_saved_abs);
                                    break;
                                }
                                CharSequence[] items = new CharSequence[bookmarkManager.getBookmarks().size()];
                                bookmarkManager.getBookmarks().toArray(items);
                                dialogs.showListWithAction(getResources().getString(R.string.which_ab),
                                        items, 7, null,
                                        diskBkPosition, diskBkPath);
                            } else {
                                notifications.warning(getResources(),
                                        R.string.abs_not_supported_in_streaming_mode);
                            }
                        } else
                            notifications.warning(getResources(), R.string.play_a_track_first);
                        break;
                    case 4:
                        if (bookmarkManager.getBookmarks().isEmpty()) {
                            notifications.warning(getResources(), R.string.no_saved_abs);
                            break;
                        }
                        // Bookmark names are listed without positions for removal.
                        dialogs.showList(getResources().getString(R.string.which_ab),
                                bookmarkManager.getBookmarks().toArray(
                                        new CharSequence[bookmarkManager.getBookmarks().size()]), 5, null);
                        break;
                }
            }
        });
        menu.addItem(1, R.string.moremenu_open).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_set_as));
        menu.addItem(2, R.string.moremenu_save).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
        menu.addItem(3, R.string.moremenu_save_exist).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
        menu.addItem(4, R.string.moremenu_remove).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_delete));

        menu.show();
    }

    /**
     * Replaces the whole list with the one from the broadcast, which is null if the extra is
     * missing. The playlist page is refreshed only once its view exists, since a page without a
     * view has nothing to redraw.
     */
    private void updatePlaylist(final Intent intent) {
        playlist = intent.getStringArrayListExtra("list");
        if (pageAdapter.pageExists(Page.PageType.PLAYLIST)) {
            if (pageAdapter.getPage(Page.PageType.PLAYLIST).getView() != null) {
                pageAdapter.getPage(Page.PageType.PLAYLIST).onRefresh();
            }
        }
    }

    /**
     * Brings this activity to the front from a receiver by sending a PendingIntent with a view
     * action; FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and updates
     * its extras.
     */
    private static void relaunchTask(final Context context) {
        Intent intent = new Intent(context, tinyPlayer.class);
        intent.setAction(Intent.ACTION_VIEW);
        PendingIntent pInt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pInt.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs the action once screenWidth and screenHeight are known. With includeActionBar the size
     * comes from the display at once, since the background covers the whole window. Otherwise it
     * waits for the next global layout of the root view, measures it, runs the action and removes
     * the listener so it runs only once. If the view has no tree observer the action never runs.
     */
    private void runAfterLayout(final Runnable action) {
        final View rootView = findRootLayout();
        if (includeActionBar) {
            Point size = new Point();
            WindowManager wm = getWindowManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = wm.getDefaultDisplay();

                display.getSize(size);
                screenHeight = size.y;
                screenWidth = size.x;
            } else {
                @SuppressWarnings("deprecation")
                Display display = wm.getDefaultDisplay();
                //noinspection deprecation
                screenHeight = display.getHeight();
                //noinspection deprecation
                screenWidth = display.getWidth();
            }
            action.run();
            return;
        }

        final ViewTreeObserver vto = rootView.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    screenHeight = rootView.getMeasuredHeight();
                    screenWidth = rootView.getMeasuredWidth();
                    action.run();
                    try {
                        ViewTreeObserver observer = rootView.getViewTreeObserver();
                        // The listener removal method was renamed in API 16, so older devices use
                        // the deprecated name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Posted 500 ms after the controls drawer stops moving; in portrait, when the drawer ended
     * open, the pager gets bottom padding of the full drawer height so pages are not hidden behind
     * the controls.
     */
    private Runnable drawerPaddingRunnable = new Runnable() {
        @Override
        public void run() {
            if (drawerOpen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                pager.setPadding(0, 0, 0, controlsDrawer.getHeight());
            }
        }
    };
    /**
     * Set by the controls drawer's open and close listeners and read by drawerPaddingRunnable.
     */
    private boolean drawerOpen = false;

    /**
     * Lays the main seek bar over the selected window [min, max] so it shows the position inside
     * the window, and sets the from and to labels. Inside the window the bar spans max minus min
     * with progress at position minus min: a window of 60000 to 180000 at 90000 gives max 120000
     * and progress 30000. Outside the window the seekExceedsMode decides whether the window moves,
     * grows or stays.
     */
    private <T> void updateRangeLabels(boolean userTracking, T _minValue, T _maxValue) {
        if (currentPosition < (Integer) _minValue) {
            switch (seekExceedsMode) {
                case expand:
                    // Expand moves the window start down to the position, keeps its end, and
                    // restarts the bar at 0.
                    rangeSeekBar.setSelectedMinValue(currentPosition);
                    fromText.setText(TimeUtils.formatDuration(currentPosition));
                    toText.setText(TimeUtils.formatDuration((Integer) _maxValue));
                    seekBar.setMax((Integer) _maxValue - currentPosition);
                    seekBar.setProgress(0);
                    return;
                case fixed:
                    fromText.setText(TimeUtils.formatDuration((Integer) _minValue));
                    toText.setText(TimeUtils.formatDuration((Integer) _maxValue));
                    seekBar.setMax((Integer) _maxValue - (Integer) _minValue);
                    // In fixed mode the window stays and the thumb is put at 0 only on the first
                    // update below it; later updates return early and leave the bar alone.
                    if (!fixedInitialized) {
                        fixedInitialized = true;
                    } else {
                        return;
                    }
                    seekBar.setProgress(0);
                    return;
                case shift:
                    // Shift keeps the window length and moves it back: a window of 60000 to 180000
                    // with position 50000 gives offset 10000 and a new window of 50000 to 170000.
                    int offset = (Integer) _minValue - currentPosition;
                    rangeSeekBar.setSelectedMinValue(currentPosition);
                    // While the user drags a thumb, the end thumb is not moved under the finger;
                    // the label still shows the shifted end.
                    if (!userTracking) {
                        rangeSeekBar.setSelectedMaxValue((Integer) _maxValue - offset);
                    }
                    fromText.setText(TimeUtils.formatDuration(currentPosition));
                    toText.setText(TimeUtils.formatDuration((Integer) _maxValue - offset));
                    seekBar.setMax((Integer) _maxValue - currentPosition);
                    seekBar.setProgress(0);
                    return;
                default:
                    return;
            }
        } else if (currentPosition > (Integer) _maxValue) {
            // Distance past the end: a window of 60000 to 180000 with position 190000 gives offset
            // 10000.
            int offset = currentPosition - (Integer) _maxValue;
            switch (seekExceedsMode) {
                case expand:
                    // Expand moves the window end up to the position; the final setProgress then
                    // puts the thumb at the end of the bar.
                    rangeSeekBar.setSelectedMaxValue(currentPosition);
                    fromText.setText(TimeUtils.formatDuration((Integer) _minValue));
                    toText.setText(TimeUtils.formatDuration(currentPosition));
                    seekBar.setMax(currentPosition - (Integer) _minValue);
                    break;
                case fixed:
                    fromText.setText(TimeUtils.formatDuration((Integer) _minValue));
                    toText.setText(TimeUtils.formatDuration((Integer) _maxValue));
                    seekBar.setMax((Integer) _maxValue - (Integer) _minValue);
                    // In fixed mode the thumb is put at the bar's end only on the first update
                    // past the window; later updates leave it there.
                    if (!fixedInitialized) {
                        fixedInitialized = true;
                        seekBar.setProgress(seekBar.getMax());
                    } else {
                        return;
                    }
                    return;
                case shift:
                    // Shift moves the window start up by the offset; in the example the labels
                    // show 70000 to 190000, and the bar's length is counted from the old start, so
                    // the final setProgress fills it.
                    if (!userTracking) {
                        rangeSeekBar.setSelectedMinValue((Integer) _minValue + offset);
                    }
                    rangeSeekBar.setSelectedMaxValue(currentPosition);
                    fromText.setText(TimeUtils.formatDuration((Integer) _minValue + offset));
                    toText.setText(TimeUtils.formatDuration(currentPosition));
                    seekBar.setMax(currentPosition - (Integer) _minValue);
                    break;
                default:
                    return;
            }
        } else {
            fromText.setText(TimeUtils.formatDuration((Integer) _minValue));
            toText.setText(TimeUtils.formatDuration((Integer) _maxValue));
            seekBar.setMax((Integer) _maxValue - (Integer) _minValue);
            // Back inside the window, so the next exit in fixed mode again counts as the first
            // one.
            fixedInitialized = false;
        }

        //noinspection ConstantConditions
        seekBar.setProgress(currentPosition - (Integer) _minValue);
    }

    /**
     * Detects a chapter change from the "currentchapter" extra and refreshes what depends on it.
     * An update without the extra clears the chapter to null and counts as no change, and the next
     * update with a chapter then always counts as new. When the whole track changed, the now
     * playing views are not refreshed here, since handleUiUpdate has just reattached them. Returns
     * true when the chapter changed.
     */
    private boolean handleChapterExtra(Intent intent, boolean nextTrack) {
        boolean newChapter = false;
        if (intent.hasExtra("currentchapter")) {
            newChapter = !intent.getStringExtra("currentchapter").equals(currentChapter);
        } else {
            newChapter = false;
            currentChapter = null;
        }
        if (newChapter) {
            currentChapter = intent.getStringExtra("currentchapter");
            if (!nextTrack) {
                if (nowPlayingPage != null) {
                    nowPlayingPage.onRefresh();
                }
                if (pageAdapter.pageExists(Page.PageType.NOWPLAYING)) {
                    pageAdapter.getPage(Page.PageType.NOWPLAYING).onRefresh();
                }
            }
            if (pageAdapter.pageExists(Page.PageType.CHAPTERS)) {
                pageAdapter.getPage(Page.PageType.CHAPTERS).onRefresh();
                if (followNowPlaying) {
                    pageAdapter.getPage(Page.PageType.CHAPTERS).onCreate();
                }
            }
            // With chapter following on, the range selection jumps to the chapter bounds; a bound
            // missing from the intent keeps the current value.
            if (preciseFollowChapter && rangeSeekBar != null) {
                rangeSeekBar.setSelectedMinValue(intent.getIntExtra("chapter_from", rangeSeekBar.getSelectedMinValue()));
                rangeSeekBar.setSelectedMaxValue(intent.getIntExtra("chapter_to", rangeSeekBar.getSelectedMaxValue()));
            }
        }

        return newChapter;
    }

    /**
     * Maps a preference key to the page it belongs to by its prefix; the entries of
     * R.array.listviews must stay in this page order. Prefixes are checked in order and the first
     * match wins; keys starting with "npp_" belong to the now playing page, and null means the key
     * belongs to no page.
     */
    private Page.PageType pageTypeForName(final String prefName) {
        String[] listViews = getResources().getStringArray(R.array.listviews);
        if (prefName.startsWith(listViews[0])) {
            return Page.PageType.FILES;
        } else if (prefName.startsWith(listViews[1])) {
            return Page.PageType.PLAYLIST;
        } else if (prefName.startsWith(listViews[2])) {
            return Page.PageType.FAVORITES;
        } else if (prefName.startsWith(listViews[3])) {
            return Page.PageType.ARTISTS;
        } else if (prefName.startsWith(listViews[4])) {
            return Page.PageType.ALBUMS;
        } else if (prefName.startsWith(listViews[5])) {
            return Page.PageType.SONGS;
        } else if (prefName.startsWith(listViews[6])) {
            return Page.PageType.STREAM;
        } else if (prefName.startsWith(listViews[7])) {
            return Page.PageType.FEEDS;
        } else if (prefName.startsWith(listViews[8])) {
            return Page.PageType.PODCASTS;
        } else if (prefName.startsWith(listViews[9])) {
            return Page.PageType.CHAPTERS;
        } else if (prefName.startsWith("npp_")) {
            return Page.PageType.NOWPLAYING;
        }
        return null;
    }

    /**
     * Applies a full state update from the service in a fixed order: skip widget requests, copy
     * playback state, set up the bars, detect a track or stream change, rebuild pages around it,
     * handle the chapter, then move the progress display and the play button. Pages are detached
     * before the track fields change and attached after, so they never see half-updated state.
     */
    private void handleUiUpdate(final Intent intent) {
        // Updates requested for the widget carry this reason and leave the activity untouched.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("reason") != null &&
                intent.getExtras().getString("reason").equals("requested fom widget")) {
            return;
        }

        Calendar cl = Calendar.getInstance();
        String updateMsg = String.format(Locale.US, "UI update [%s] [last update:%,d ms ago]", intent.getStringExtra("reason"), cl.getTimeInMillis() - lastUiUpdateMillis);
        Object[] keys = intent.getExtras().keySet().toArray();
        lastUiUpdateMillis = cl.getTimeInMillis();
        // Every extra except the reason is logged, null values as "[null]".
        for (Object key : keys) {
            if (!key.toString().equals("reason")) {
                String value = intent.getExtras().get(key.toString()) != null ? intent
                        .getExtras().get(key.toString()).toString() : "[null]";
                Log.d("tinyPlayer", key.toString() + "->" + value);
            }
        }
        // A repeat mode update carries only the mode and loop bounds, so it returns before any
        // track state is touched.
        if (intent.getStringExtra("reason").equals("setRepeatMode")) {
            repeatMode = intent.getIntExtra("repeatmode", 0);
            if (repeatMode == 5) {
                loopFrom = intent.getIntExtra("fromtime", -1);
                loopTo = intent.getIntExtra("totime", -1);
            }
            updateRepeatIcons(repeatMode);
            return;
        }

        // A switch between stream and local file counts as a new item even when the path or URL
        // matches the previous one.
        boolean nextTrack = isStream != intent.getBooleanExtra("isStream", false);

        durationMs = intent.getIntExtra("duration", -1);
        currentPosition = intent.getIntExtra("currentposition", 0);

        isPlaying = intent.getBooleanExtra("isPlaying", false);
        isPaused = intent.getBooleanExtra("isPaused", false);
        isStream = intent.getBooleanExtra("isStream", false);
        mpId = intent.getIntExtra("mpId", -1);
        repeatMode = intent.getIntExtra("repeatmode", 0);

        updateRepeatIcons(repeatMode);
        // Loop bounds are taken only when present, so an update without them keeps the loop
        // already known.
        if (repeatMode == 5) {
            if (intent.hasExtra("fromtime"))
                loopFrom = intent.getIntExtra("fromtime", -1);
            if (intent.hasExtra("totime"))
                loopTo = intent.getIntExtra("totime", -1);
        }

        // Plain seek bar when precise mode is off, the length is unknown, or the track is shorter
        // than the threshold. A known length gives a bar of 0 to duration; an unknown length while
        // playing shows the stream progress bar instead; an unknown length while stopped shows a
        // full bar at the current position.
        if (!preciseSeekMode || durationMs == -1 || durationMs < preciseSeekTimeMs) {
            if (rangeSeekBar != null) {
                rangeSeekBar.setVisibility(View.GONE);
                fromText.setVisibility(View.GONE);
                toText.setVisibility(View.GONE);
            }
            if (durationMs != -1) {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setMax(durationMs);
                streamBar.setVisibility(View.GONE);
            } else if (isPlaying) {
                seekBar.setVisibility(View.GONE);
                streamBar.setVisibility(View.VISIBLE);
            } else {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setMax(currentPosition);
                seekBar.setProgress(currentPosition);
                streamBar.setVisibility(View.GONE);
            }
        } else if (preciseSeekMode && durationMs >= preciseSeekTimeMs) {
            rangeSeekBar.setVisibility(View.VISIBLE);
            fromText.setVisibility(View.VISIBLE);
            toText.setVisibility(View.VISIBLE);
            rangeSeekBar.setAbsoluteMinValue(0);
            rangeSeekBar.setAbsoluteMaxValue(durationMs);
            seekBar.setVisibility(View.VISIBLE);
            streamBar.setVisibility(View.GONE);
        }
        if (!isStream) {
            nowPlayingIndex = intent.getIntExtra("nowPlaying", -1);
            // A local track counts as new when none was loaded, its path differs, or playback
            // switched away from a stream.
            if (currentFile == null || !currentFile.getPath().equals(intent.getStringExtra("track")) || nextTrack) {

                detachPages();

                if (intent.getStringExtra("track") != null) {
                    currentFile = new File(intent.getStringExtra("track"));
                    nothingPlaying = false;
                    trackArtist = intent.getStringExtra("trackArtist");
                    trackAlbum = intent.getStringExtra("trackAlbum");
                    trackSong = intent.getStringExtra("trackSong");
                    trackArt = intent.getStringExtra("trackArt");
                    feedUrl = intent.hasExtra("feed") ? intent.getStringExtra("feed") : "";
                    // Downloaded episodes keep their details in a ".meta_" file next to them named
                    // after the file without extension: Show/ep1.mp3 reads Show/.meta_ep1.
                    if (this.currentFile.getPath().contains("/Podcasts/")) {
                        episode = EpisodeDialog.loadEpisode(new File(currentFile.getParentFile(), ".meta_" + UrlUtils.stripExtension(currentFile.getName())));
                    } else {
                        episode = null;
                    }
                }

                // Set even when the update had no track path, because the pages were detached
                // above and must be attached again below.
                nextTrack = true;
            }
        } else if (isStream && (streamUrl == null || !streamUrl.equals(intent.getStringExtra("streamurl")) || nextTrack)) {
            detachPages();

            streamName = intent.getStringExtra("streamname");
            streamDesc = intent.getStringExtra("streamdesc");
            streamImage = intent.getStringExtra("streamimage");
            streamUrl = intent.getStringExtra("streamurl");
            feedUrl = intent.hasExtra("feed") ? intent.getStringExtra("feed") : "";
            trackArtist = intent.hasExtra("trackArtist") ? intent.getStringExtra("trackArtist") : "";
            // A streamed episode's details are read from the cache file, and the options menu is
            // rebuilt so it reflects the episode.
            if (intent.hasExtra("isStreamedPodcast") && intent.getBooleanExtra("isStreamedPodcast", false)) {
                episode = EpisodeDialog.loadEpisode(new File(getCacheDir(), ".cache"));
                supportInvalidateOptionsMenu();
            } else {
                episode = null;
            }
            nextTrack = true;
        }
        if (nextTrack) {
            // On a new track without chapter data the selection is reset to the whole track; the
            // first update is skipped so a restored selection survives a restart.
            if (!firstUiUpdate && preciseSeekMode && durationMs >= preciseSeekTimeMs && !intent.hasExtra("currentchapter") && preciseFollowChapter) {
                rangeSeekBar.setSelectedMinValue(0);
                rangeSeekBar.setSelectedMaxValue(durationMs);
            }
            attachPages();

            if (followNowPlaying) {
                createPageViews();
            }
        }

        // In A-B loop mode the range bar shows the loop whatever the track length, overriding the
        // visibility chosen above.
        if (preciseSeekMode && repeatMode == 5) {
            rangeSeekBar.setVisibility(View.VISIBLE);
            rangeSeekBar.setAbsoluteMinValue(0);
            rangeSeekBar.setAbsoluteMaxValue(durationMs);
            rangeSeekBar.setSelectedMinValue(loopFrom);
            rangeSeekBar.setSelectedMaxValue(loopTo);
            fromText.setVisibility(View.VISIBLE);
            toText.setVisibility(View.VISIBLE);
        }
        // Chapters are handled after the pages were reattached, so their refresh sees the new
        // track.
        handleChapterExtra(intent, nextTrack);

        // Progress comes last so the bars set up above get the current position.
        updateProgress(intent);

        if (intent.getBooleanExtra("showcontrols", false)) {
            showControls();
            // nowPlayingPage exists only in the landscape side pane, so the now playing tab is
            // opened only when there is no side pane.
            if (switchToNowPlaying && !tpClassic) {
                if (nowPlayingPage == null)
                    openPage(Page.PageType.NOWPLAYING, null, true);
            }
        }
        if (isPlaying) {
            playPauseButton.setImageDrawable(pauseDrawable);
        } else {
            playPauseButton.setImageDrawable(playDrawable);
            // A stop closes the controls drawer; a pause keeps it open.
            if (intent.getStringExtra("reason") != null && intent.getStringExtra("reason").equals("stop()")) {
                hideControls();
            }
        }

        String dbMsg = updateMsg + "\ntrack or mode has changed:" + nextTrack;
        firstUiUpdate = false;
    }

    /**
     * Replaces this activity with a fresh one. Unless ignoreBundle is set, the current state is
     * saved into a bundle sent as the "restartbundle" extra, which onCreate uses when it has no
     * saved state; restart(true) is used when the classic layout switch changes, so the new
     * activity starts with default pages.
     */
    private void restart(boolean ignoreBundle) {
        Intent intent = new Intent(this, tinyPlayer.class);
        if (!ignoreBundle) {
            Bundle bundle = new Bundle();
            // onSaveInstanceState also runs saveSettings, so settings are written before
            // finishing.
            onSaveInstanceState(bundle);
            intent.putExtra("restartbundle", bundle);
            Log.d("tinyPlayer", "restart() bundle: " + bundle.toString());
        }
        finish();
        startActivity(intent);
    }

    /**
     * Moves the time display and bars to the position in the intent; called for progress
     * broadcasts, at the end of each UI update, and with a synthetic intent holding only the
     * position when the duration label is tapped.
     */
    private void updateProgress(final Intent intent) {
        currentPosition = intent.getIntExtra("currentposition", 0);

        // While the user drags, only the range bar's progress marker follows playback.
        if (!seeking) {
            timeText.setText(TimeUtils.formatDuration(currentPosition));
            if (durationMs != -1) {
                updateDurationText();
                // Precise mode routes through the range bar and recomputes the window layout on
                // every update, which is also what moves the window in shift and expand modes.
                if (preciseSeekMode && (durationMs >= preciseSeekTimeMs || repeatMode == 5)) {
                    rangeSeekBar.setProgress(currentPosition);
                    updateRangeLabels(false, rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                } else {
                    seekBar.setProgress(currentPosition);
                }
            } else if (isStream) {
                // For streams the duration label shows the buffer fill, capped at 100; a missing
                // extra shows 100%.
                if (isStream) {
                    int mBufferPercent = intent.getIntExtra("buffer", 100);
                    durationText.setText(Math.min(mBufferPercent, 100) + "%");
                }
            }
        } else if (preciseSeekMode && durationMs >= preciseSeekTimeMs) {
            rangeSeekBar.setProgress(currentPosition);
        }
    }

    /**
     * Drawer item 5 is the sleep timer; the remaining time arrives in seconds and is shown as ms,
     * so 90 becomes 90000. The item is hidden when the time is 0.
     */
    private void updateSleepTimerItem(final Intent intent) {
        NavDrawerAdapter.NavItem item = ((NavDrawerAdapter.NavItem) navAdapter.getItem(5));
        int timeRemaining = intent.getIntExtra("sleeptime", 0);
        if (timeRemaining != 0) {
            item.setVisible(true);
            item.setCounter(TimeUtils.formatDuration(timeRemaining * 1000));
        } else {
            item.setVisible(false);
        }
        navAdapter.notifyDataSetChanged();
    }

    /**
     * The active mode's icon is drawn fully opaque (255) and the others at 136; mode 0 leaves all
     * of them dimmed.
     */
    private void updateRepeatIcons(final int repeatMode) {
        repeatAllIcon.setAlpha(repeatMode == 3 ? 255 : 136);
        repeatOneIcon.setAlpha(repeatMode == 2 ? 255 : 136);
        singleIcon.setAlpha(repeatMode == 1 ? 255 : 136);
        loopAbIcon.setAlpha(repeatMode == 5 ? 255 : 136);
        shuffleIcon.setAlpha(repeatMode == 4 ? 255 : 136);
    }

    /**
     * Looks up a download by id, ignores files that are not two levels below a folder named
     * Podcasts, shows a message on success or failure and only logs the other states. Any
     * exception is logged and the cursor is always closed in the finally block.
     */
    private void handleDownloadIntent(final Intent intent) {
        Cursor c = null;
        try {
            String action = intent.getAction();
            String msg;

            Log.d("tinyPlayer", "processDownload " + intent.toString());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object obj = intent.getExtras().get(key);
                    //noinspection ConstantConditions
                    msg = String.format("%s %s (%s)", key, obj.toString(), obj.getClass().getName());
                    Log.d("tinyPlayer", msg);
                }
            }

            // Completion broadcasts carry a single id; notification clicks carry an array, of
            // which only the first id is used.
            @SuppressWarnings("ConstantConditions") long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && intent.getExtras() != null) {
                    downloadId = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)[0];
                }
            }
            // Logged when the query finds no row.
            msg = "empty cursor with downloadId = " + downloadId;

            DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            c = mgr.query(query);
            if (c != null) {
                if (c.moveToFirst()) {
                    File file;
                    // From API 11 the local file name column is used; older versions parse the
                    // local URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        file = new File(
                                c.getString(c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                    } else {
                        //noinspection deprecation
                        file = new File(Uri.parse(
                                c.getString(c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                                .getPath());
                    }

                    //noinspection ConstantConditions
                    // episodes are downloaded to Podcasts/<show>/<file>
                    if (file == null || file.getParentFile() == null || file.getParentFile().getParentFile() == null
                            || !file.getParentFile().getParentFile().getName()
                            .equals("Podcasts")) {
                        msg = "Not our file";
                        Log.d("tinyPlayer", msg);
                        return;
                    }
                    int status = c.getInt(c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = c.getInt(c
                            .getColumnIndex(DownloadManager.COLUMN_REASON));
                    if (status == DownloadManager.STATUS_PAUSED) {
                        String msgStr = "";
                        switch (reason) {
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                msgStr = "PAUSED QUEUED FOR WIFI";
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                msgStr = "PAUSED WAITING FOR NETWORK";
                                break;
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                msgStr = "PAUSED WAITING TO RETRY";
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                                msgStr = "PAUSED_UNKNOWN";
                                break;
                            default:
                                break;
                        }
                        msg = action + " - DownloadManager.STATUS_PAUSED (" + file.getName() + ")\n" + "reason:" + msgStr;
                    } else if (status == DownloadManager.STATUS_PENDING) {
                        msg = action + " - DownloadManager.STATUS_PENDING (" + file.getName() + ")";
                    } else if (status == DownloadManager.STATUS_RUNNING) {
                        msg = action + " - DownloadManager.STATUS_RUNNING (" + file.getName() + ")";
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        msg = action + " - DownloadManager.STATUS_SUCCESSFUL (" + file.getName() + ")";
                        // Success is announced only for completion, not for a click on the
                        // notification. Bytes are shown in MiB: 5242880 bytes gives 5.0.
                        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                            int downloadSoFar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            notifications.success("Podcast " + file + " download successful!\n" + (double) downloadSoFar / 1024 / 1024 + " Mb downloaded.");
                        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                        }
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        String msgStr = "";
                        switch (reason) {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                msgStr = "ERROR CANNOT RESUME";
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                msgStr = "ERROR DEVICE NOT FOUND";
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                msgStr = "ERROR FILE ALREADY EXISTS";
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                msgStr = "ERROR FILE ERROR";
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                msgStr = "ERROR HTTP DATA ERROR";
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                msgStr = "ERROR INSUFFICIENT SPACE";
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                msgStr = "ERROR TOO MANY REDIRECTS";
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                msgStr = "ERROR UNHANDLED HTTP CODE";
                                break;
                            case DownloadManager.ERROR_UNKNOWN:
                                msgStr = "ERROR UNKNOWN";
                                break;
                            default:
                                break;
                        }
                        // Progress and the last change time are written to the log; the user sees
                        // only the file name and reason.
                        int downSoFar = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int downTotal = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        //noinspection ConstantConditions
                        long downloadPrevModified = c.getLong(c
                                .getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                        msg = action + " - DownloadManager.STATUS_FAILED (" + file.getName() + ")\n" + "reason:" + msgStr + "\n"
                                + "downloaded " + downSoFar + " of a total of " + downTotal
                                + "\nprev modified: " + DateFormat.getDateTimeInstance().format(downloadPrevModified);
                        notifications.error("Download failed. (" + file.getName() + ")\n" + msgStr);
                    } else {
                        msg = action + " - ACTION_NOTIFICATION_CLICKED->status = ??? (" + file.getName() + ")";
                        // Any other status brings the activity to the front.
                        tinyPlayer.relaunchTask(activity);
                    }
                }
            }
            Log.d("tinyPlayer", msg);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Maps the orientation preference by its index in R.array.orientation_arrayValues:
     * unspecified, landscape, portrait, reverse landscape, reverse portrait. A value matching none
     * of them leaves the current request unchanged. onCreate calls this before super.onCreate.
     */
    private void applyOrientation() {
        String[] orientationValues = getResources().getStringArray(R.array.orientation_arrayValues);

        if (orientationPref.equals(orientationValues[0])) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (orientationPref.equals(orientationValues[1])) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientationPref.equals(orientationValues[2])) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientationPref.equals(orientationValues[3])) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (orientationPref.equals(orientationValues[4])) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }

    /**
     * Shows the total length or, after a tap on the label turns showTotal off, the remaining time
     * with a minus sign: duration 300000 at 120000 shows minus 180000 formatted.
     */
    private void updateDurationText() {
        durationText.setText(!showTotal ? "-" + TimeUtils.formatDuration(durationMs - currentPosition) :
                TimeUtils.formatDuration(durationMs));
    }

    /**
     * Page 0 is never closed and -1 (no such page) is ignored. When the visible page is closed,
     * the pager first moves to the next page, or to the previous one when it was last. The tab and
     * the page are removed at the same index to keep them aligned.
     */
    public void closePage(int pos) {
        if (pos == -1) {
            return;
        }
        if (pos != 0) {
            // The visible page is hidden before the pager moves away from it.
            pageAdapter.getPageAt(pager.getCurrentItem()).onHide();
            if (pager.getCurrentItem() == pos) {
                if (pos < pageAdapter.getCount() - 1)
                    pager.setCurrentItem(pos + 1, true);
                else
                    pager.setCurrentItem(pos - 1, true);
            }
            getSupportActionBar().removeTabAt(pos);
            pageAdapter.removePage(pos);
            // The pager keeps its index when a page before it goes; it follows the tab bar's.
            pager.setCurrentItem(getSupportActionBar().getSelectedNavigationIndex());
        }
    }

    public void closePage(Page.PageType type) {
        closePage(pageAdapter.getPageIndex(type));
    }

    public void closeCurrentPage() {
        closePage(pager.getCurrentItem());
    }

    /**
     * Has no effect when the logo preference is off, since no logo view was set.
     */
    public void setLogoVisible(boolean visible) {
        if (showLogo) {
            getSupportActionBar().setDisplayShowCustomEnabled(visible);
        }
    }

    /**
     * Turns off swiping between pages and locks the navigation drawer closed, or restores both.
     */
    public void setNavigationEnabled(boolean enabled) {
        pager.setSwipeEnabled(enabled);
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void onDetailsUpdated() {
        invalidateOptionsMenu();
    }

    public void updateEqualizerState() {
        invalidateOptionsMenu();
    }

    /**
     * Creates the page and its tab together and appends both, so tab index equals page index; the
     * tab's tag holds the page type for its listener. An existing type is left as it is and the
     * arguments are ignored; openPage passes them on instead.
     */
    public void addPage(Page.PageType type, Bundle arguments) {
        if (!pageAdapter.pageExists(type)) {
            // create the new page type
            android.support.v7.app.ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setTag(type);
            Page page = Page.create(this, type, arguments);
            pageAdapter.addPage(type, page);
            tab = page.configureTab(tab, showTabTitle, showTabIcon);
            tab.setTabListener(new android.support.v7.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.support.v7.app.ActionBar.Tab tab,
                              FragmentTransaction ft) {
                    // Tapping a tab moves the pager to the page of the tab's type.
                    openPage((Page.PageType) tab.getTag(), null, true, false);
                }

                @Override
                public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab,
                              FragmentTransaction ft) {
                }

                @Override
                public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
                              FragmentTransaction ft) {
                }
            });
            this.getSupportActionBar().addTab(tab);
        }
    }

    /**
     * Opens a page with animation by default.
     */
    public void openPage(Page.PageType type, Bundle arguments, boolean andSelect) {
        openPage(type, arguments, andSelect, true);
    }

    /**
     * Adds the page if missing, otherwise hands the new arguments to the existing page, then moves
     * the pager to it. The pager always moves; andSelect only chooses whether it scrolls smoothly.
     */
    public void openPage(Page.PageType type, Bundle arguments, boolean andSelect, boolean animate) {
        if (!pageAdapter.pageExists(type)) {
            addPage(type, arguments);
        } else {
            if (arguments != null) {
                pageAdapter.getPage(type).updateArguments(arguments);
            }
        }
        pager.setCurrentItem(pageAdapter.getPageIndex(type), andSelect);
    }

    /**
     * Only with the automatic orientation preference (index 0) is the screen locked to its current
     * orientation, using the sensor variant so it can still turn upside down. reapplyOrientation
     * lifts the lock.
     */
    public void lockOrientation() {
        String[] orientationValues = getResources().getStringArray(R.array.orientation_arrayValues);

        if (orientationPref.equals(orientationValues[0])) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    //noinspection ResourceType
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    //noinspection ResourceType
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                default:
                    break;
            }
        }
    }

    public void reapplyOrientation() {
        applyOrientation();
    }

    /**
     * Landscape layouts use the outer root view, portrait the inner one.
     */
    private View findRootLayout() {
        int rootLayoutId = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.RootRootLayout
                : R.id.RootLayout;
        return findViewById(rootLayoutId);
    }

    /**
     * Draws the window, root view and action bar backgrounds. With includeActionBar the bar
     * backgrounds are cleared and the status bar made transparent so the window background shows
     * through. The image case needs the screen size, so it runs through runAfterLayout; the image
     * file is the one written after the picker returns with request code 5.
     */
    private void applyBackground() {
        final SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        if (includeActionBar) {
            getSupportActionBar().setBackgroundDrawable(null);
            getSupportActionBar().setStackedBackgroundDrawable(null);
            getSupportActionBar().setSplitBackgroundDrawable(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
        final View rootView = findRootLayout();
        if (prefs.getBoolean("imagebackground",
                getResources().getBoolean(R.bool.default_imagebackground))) {
            runAfterLayout(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileInputStream ios = openFileInput("background.png");
                        BitmapDrawable bg = new BitmapDrawable(getResources(), ios);
                        ios.close();
                        String tileMode = prefs
                                .getString("tilemode", getResources().getString(R.string.default_tilemode));
                        String[] tileMode_arrayValues = getResources()
                                .getStringArray(R.array.tileMode_arrayValues);
                        // Tile mode options are matched by their index in
                        // R.array.tileMode_arrayValues.
                        if (tileMode.equals(tileMode_arrayValues[0])) // fitlto
                        { // fit letter-trunk original

                            int bkgWidth = bg.getBitmap().getWidth();
                            int bkgHeight = bg.getBitmap().getHeight();

                            // The image keeps its size and is centred on a canvas filled with the
                            // background colour: a 800x600 image on a 1080x1920 screen gives
                            // offsets 140 and 660 and lands in the rectangle 140,660 to 940,1260;
                            // a larger image gets negative offsets and is cut off evenly on both
                            // sides.
                            int oddX = screenWidth - bkgWidth;
                            int oddY = screenHeight - bkgHeight;

                            Bitmap storeBkg = Bitmap.createBitmap(screenWidth,
                                    screenHeight, Config.ARGB_8888);
                            Canvas canvas = new Canvas(storeBkg);
                            canvas.drawColor(backgroundColor);
                            canvas.drawBitmap(
                                    bg.getBitmap(),
                                    new Rect(0, 0, bkgWidth, bkgHeight),
                                    new Rect(oddX / 2, oddY / 2, screenWidth
                                            - (oddX / 2), screenHeight
                                            - (oddY / 2)), new Paint());

                            // The decoded image is released once copied onto the new canvas.
                            bg.getBitmap().recycle();
                            bg = new BitmapDrawable(storeBkg);

                        } else if (tileMode.equals(tileMode_arrayValues[1])) // fillcrop
                        { // fill-crop
                            // The image is scaled uniformly to fit inside the screen and centred,
                            // with the background colour around it: 800x600 on 1080x1920 scales by
                            // 1.35 to 1080x810 in the middle.
                            Matrix matrix = new Matrix();
                            RectF src = new RectF(0, 0, bg.getBitmap()
                                    .getWidth(), bg.getBitmap().getHeight());
                            RectF dst = new RectF(0, 0, screenWidth,
                                    screenHeight);

                            matrix.setRectToRect(src, dst,
                                    Matrix.ScaleToFit.CENTER);
                            Bitmap storeBkg = Bitmap.createBitmap(screenWidth,
                                    screenHeight, Config.ARGB_8888);
                            Canvas canvas = new Canvas(storeBkg);
                            canvas.drawColor(backgroundColor);
                            canvas.drawBitmap(bg.getBitmap(), matrix,
                                    new Paint());
                            bg.getBitmap().recycle();
                            bg = new BitmapDrawable(storeBkg);

                        } else if (tileMode.equals(tileMode_arrayValues[2])) // crop
                        {
                            // crop, nothing to do
                        } else if (tileMode.equals(tileMode_arrayValues[3])) // repeat
                        {
                            // The repeat, mirror and clamp options keep the image size and let the
                            // drawable fill the rest of the view by tiling.
                            bg.setTileModeXY(
                                    TileMode.REPEAT, TileMode.REPEAT);
                        } else if (tileMode.equals(tileMode_arrayValues[4])) // mirror
                        {
                            bg.setTileModeXY(
                                    TileMode.MIRROR, TileMode.MIRROR);

                        } else if (tileMode.equals(tileMode_arrayValues[5])) // clamp
                        {
                            bg.setTileModeXY(
                                    TileMode.CLAMP, TileMode.CLAMP);

                        }
                        // With includeActionBar the image goes on the window so it also lies under
                        // the action bar; otherwise it goes on the root view and the window and
                        // action bar get solid colours.
                        if (includeActionBar) {
                            getWindow().setBackgroundDrawable(bg);
                            rootView.setBackgroundDrawable(null);
                        } else {
                            rootView.setBackgroundDrawable(bg);
                            getWindow().setBackgroundDrawable(
                                    new ColorDrawable(backgroundColor));
                            getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(actionBarColor));
                            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColor));
                            getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(actionBarColor));
                        }
                        Log.d("tinyPlayer",
                                "background image width="
                                        + bg.getBitmap().getWidth() + " height="
                                        + bg.getBitmap().getHeight());
                    } catch (final Throwable e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        notifications.error(getResources(), R.string.bgimage_fail);
                        rootView.setBackgroundDrawable(null);
                        getWindow().setBackgroundDrawable(
                                new ColorDrawable(backgroundColor));
                        if (!includeActionBar) {
                            getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(actionBarColor));
                            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColor));
                            getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(actionBarColor));
                        }

                    }
                }
            });
        } else {
            // Without an image, only colours are used.
            rootView.setBackgroundDrawable(null);
            getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            if (!includeActionBar) {
                getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(actionBarColor));
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColor));
                getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(actionBarColor));
            }

        }
    }

    /**
     * Asks every page that already has a view to rebuild its content, plus the side pane now
     * playing page; pages without a view build theirs when first shown.
     */
    private void createPageViews() {
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            if (pageAdapter.getPageAt(i).getView() != null) {
                pageAdapter.getPageAt(i).onCreate();
            }
        }
        if (nowPlayingPage != null) {
            nowPlayingPage.onCreate();
        }
    }

    /**
     * Counterpart of detachPages, called after the track state changed.
     */
    private void attachPages() {
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            if (pageAdapter.getPageAt(i).getView() != null) {
                pageAdapter.getPageAt(i).onAttach();
            }
        }
        if (nowPlayingPage != null) {
            nowPlayingPage.onAttach();
        }
    }

    /**
     * Reads behaviour settings that can change without a restart; it runs in onCreate after the
     * layout is set and again when the preferences screen returns without needing a restart.
     */
    @SuppressWarnings("deprecation")
    private void loadPreferences() {
        final SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);

        followNowPlaying = prefs.getBoolean("follow_nowplaying", getResources().getBoolean(R.bool.default_follow_nowplaying));
        switchToNowPlaying = prefs.getBoolean("switchto_nowplaying",
                getResources().getBoolean(R.bool.default_switchto_nowplaying));
        disableAnimations = prefs.getBoolean("disableanimations",
                getResources().getBoolean(R.bool.default_disableanimations));
        disableAlbumArt = prefs.getBoolean("disablealbumart",
                getResources().getBoolean(R.bool.default_disablealbumart));
        disableThumbnails = prefs
                .getBoolean("disablealbumartthumbnails",
                        getResources().getBoolean(R.bool.default_disablealbumartthumbnails));
        appendItems = prefs.getBoolean("appenditems",
                getResources().getBoolean(R.bool.default_appenditems));


        shuffleOnce = prefs.getBoolean("shufflelistonce",
                getResources().getBoolean(R.bool.default_shufflelistonce));
        // Turning on shuffle-once while the service is in shuffle mode sets the service back to
        // normal, since the shuffle button then shuffles the list instead.
        if (shuffleOnce && repeatMode == 4) {
            Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
            intent.putExtra("repeatmode", 0);
            intent.putExtra("fromoptionsmenu", true);
            startService(intent);
        }

        popupControls = prefs.getBoolean("popup_controls",
                getResources().getBoolean(R.bool.default_popup_controls));
        //noinspection ConstantConditions
        preciseSeekTimeMs = Integer.parseInt((prefs.getString("preciseseektime",
                getResources().getString(R.string.default_preciseseektime)))) * 1000 * 60;
        preciseFollowChapter = prefs.getBoolean("preciseseekmodefollowchapter",
                getResources().getBoolean(R.bool.default_preciseseekmodefollowchapter));
        // valueOf throws IllegalArgumentException for a stored value that is not one of the enum
        // names.
        seekExceedsMode = SeekExceedsMode.valueOf(prefs.getString("preciseseekexceeds",
                getResources().getString(R.string.default_preciseseekexceeds)));
    }

    /**
     * Reads settings that shape the layout; onCreate calls it before super.onCreate and
     * setContentView, and onActivityResult restarts the activity when most of them change.
     */
    @SuppressWarnings("deprecation")
    private void loadDisplayPreferences() {
        final SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);

        tpClassic = prefs.getBoolean("tp_classic",
                getResources().getBoolean(R.bool.default_tp_classic));

        showVolumeButtons = prefs.getBoolean("showvolbtn",
                getResources().getBoolean(R.bool.default_showvolbtn));
        holdButtonSeek = prefs.getBoolean("holdbuttonseek",
                getResources().getBoolean(R.bool.default_holdbuttonseek));
        preciseSeekMode = prefs.getBoolean("preciseseekmode",
                getResources().getBoolean(R.bool.default_preciseseekmode));

        orientationPref = prefs.getString("orientation",
                getString(R.string.default_orientation));
        swapPanes = prefs.getBoolean("swappanes",
                getResources().getBoolean(R.bool.default_swappanes));
        includeActionBar = prefs.getBoolean("includeactionbar",
                getResources().getBoolean(R.bool.default_includeactionbar));
        backgroundColor = prefs.getInt("backgroundcolor", getResources().getColor(R.color.default_backgroundcolor));
        actionBarColor = prefs.getInt("actionbar_color", getResources().getColor(R.color.default_actionbar_color));
        showTabIcon = prefs.getBoolean("actionbar_showtabicon", getResources().getBoolean(R.bool.default_actionbar_showtabicon));
        showTabTitle = prefs.getBoolean("actionbar_showtabtitle", getResources().getBoolean(R.bool.default_actionbar_showtabtitle));
        showLogo = prefs.getBoolean("actionbar_showlogo", getResources().getBoolean(R.bool.default_actionbar_showlogo));
        showMemory = prefs.getBoolean("showmemory", getResources().getBoolean(R.bool.default_showmemory));
    }

    /**
     * Toggled by tapping the duration label; true shows the total length, false the remaining
     * time.
     */
    private boolean showTotal = true;
    private int lastOrientation = -1;

    /**
     * Lets the drawer toggle adjust its icon to the new configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings({"ConstantConditions", "NullArgumentToVariableArgMethod"})
    @SuppressLint({"NewApi"})
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // After restart() there is no saved state, so the bundle sent in the intent extra takes
        // its place.
        Bundle intentSavedInstance = savedInstanceState;
        if (savedInstanceState == null) {
            if (getIntent() != null && getIntent().hasExtra("restartbundle")) {
                intentSavedInstance = getIntent().getExtras().getBundle("restartbundle");
            }
        }
        // Display preferences, locale and orientation are applied before super.onCreate so the
        // layout is inflated with them.
        loadDisplayPreferences();
        LocaleHelper.setLocale(getBaseContext());
        applyOrientation();

        super.onCreate(intentSavedInstance);

        // These actions come from the service and are received only between onStart and onStop.
        serviceFilter = new IntentFilter("com.vallalin.tinyplayer.tinyService.ACTION_UI_UPDATE");
        serviceFilter.addAction("com.vallalin.tinyplayer.tinyService.ACTION_PROGRESS_UPDATE");
        serviceFilter.addAction("com.vallalin.tinyplayer.tinyService.ACTION_SLEEPTIMER_UPDATE");
        serviceFilter.addAction("com.vallalin.tinyplayer.tinyService.ACTION_SERVER_WANTS_TO_SHUTDOWN");

        serviceUpdateReceiver = new ServiceUpdateReceiver();

        actionFilter = new IntentFilter(StorageUtils.createMediaIntentFilter());
        actionFilter.addAction("com.vallalin.tinyplayer.tinyService.ACTION_LIST_UPDATE");
        actionFilter.addAction("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_ERROR");
        actionFilter.addAction("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_INFO");
        actionFilter.addAction("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_WARN");
        actionFilter.addAction("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_SUCCESS");
        actionFilter.addAction("com.vallalin.tinyplayer.tinyPlayer.ACTION_EQUALIZER_INFO");
        actionFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        actionFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        actionReceiver = new ActionReceiver();
        // This receiver stays registered until onDestroy.
        registerReceiver(actionReceiver, actionFilter);
        prefChangeListener = new PreferenceChangeListener();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bookmarkManager = new BookmarkManager(this);
        // The swapped layout is used only when not in portrait.
        if (this.swapPanes && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.main_swappedpanes);
        } else
            setContentView(R.layout.main);

        notifications = new NotificationQueue(
                this,
                (TextView) findViewById(R.id.notificationbar),
                notifyHandler);

        loadPreferences();

        // The pager is inserted at index 0 of the root frame, so it is drawn first, beneath the
        // other children.
        pager = new PageViewPager(this);
        pager.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        ((FrameLayout) findViewById(R.id.RootLayout)).addView(pager,
                0);

        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new PageChangeListener());

        timeText = (TextView) findViewById(R.id.TextView01);
        durationText = (TextView) findViewById(R.id.TextView03);
        durationText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A synthetic intent with only the position makes updateProgress redraw the label
                // with the other format.
                if (currentPosition != -1) {
                    showTotal = !showTotal;
                    Intent intent = new Intent();
                    intent.putExtra("currentposition", currentPosition);
                    updateProgress(intent);
                }
            }
        });

        seekBar = (SeekBar) findViewById(R.id.SeekBar);
        seekBar.setClickable(false);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        streamBar = (ProgressBar) findViewById(R.id.StreamBar);

        streamBar.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Only the bounds of the thumb image are decoded, to pad the seek bar by half the thumb
        // width on each side so the thumb is not clipped at the ends. The stream bar gets the same
        // sides and is centred vertically in the thumb height: a 40 pixel thumb and an 8 pixel bar
        // give 16 pixels above and below.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),
                R.drawable.seek_thumb_normal, options);
        seekBar.setPadding(options.outWidth / 2, 0, options.outWidth / 2, 0);
        streamBar.setPadding(options.outWidth / 2, (options.outHeight - streamBar.getMeasuredHeight()) / 2, options.outWidth / 2, (options.outHeight - streamBar.getMeasuredHeight()) / 2);
        // The range bar exists only when precise mode is on at start. durationMs is still 0 here,
        // so these views start hidden unless the threshold is 0; handleUiUpdate shows them for
        // long tracks.
        if (preciseSeekMode) {
            fromText = (TextView) findViewById(R.id.TextView10);
            toText = (TextView) findViewById(R.id.TextView11);
            fromText.setVisibility(durationMs >= preciseSeekTimeMs ? View.VISIBLE : View.GONE);
            toText.setVisibility(durationMs >= preciseSeekTimeMs ? View.VISIBLE : View.GONE);
            rangeSeekBar = new RangeSeekBar<>(0, 0, 1, 1, this);
            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekChangeListener<>());
            rangeSeekBar.setNotifyWhileDragging(true);
            rangeSeekBar.setVisibility(durationMs >= preciseSeekTimeMs ? View.VISIBLE : View.GONE);
            LinearLayout rangeSeekBarContainer = (LinearLayout) findViewById(R.id.RangeSeekBarContainer);
            rangeSeekBarContainer.setVisibility(View.VISIBLE);
            rangeSeekBarContainer.addView(rangeSeekBar);
        }

        // Portrait leaves room for the controls drawer handle below the pager; landscape shows the
        // now playing page in the side pane instead of as a tab.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pager.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.controls_drawerhandle_height));
        } else {
            createNowPlayingPage();
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navList = (ListView) findViewById(R.id.list_navbarmenu);
        navAdapter = new NavDrawerAdapter(getApplicationContext(), R.array.nav_drawer_items, R.array.nav_drawer_icons, showMemory);
        navList.setAdapter(navAdapter);
        navList.setOnItemClickListener(new NavItemClickListener());

        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.drawable.ic_drawer,
                R.string.null_string,
                R.string.null_string
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerView.requestFocus();
                // Drawer item 9 shows memory use, refreshed each time the drawer opens.
                if (showMemory) {
                    ((NavDrawerAdapter.NavItem) navAdapter.getItem(9)).setTitle(NavDrawerAdapter.memoryUsageText(activity));
                    navAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // tab navigation mode
        getSupportActionBar().setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The header image shown depends on tinyPlayerApp.authorized.
        if (showLogo) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(tinyPlayerApp.authorized ?
                    R.drawable.header_plus : R.drawable.header);
            iv.setScaleType(ScaleType.FIT_START);
            android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iv.setPadding(getResources().getDimensionPixelSize(R.dimen.tabicon_padding),
                    getResources().getDimensionPixelSize(R.dimen.tabicon_padding),
                    getResources().getDimensionPixelSize(R.dimen.tabicon_padding),
                    getResources().getDimensionPixelSize(R.dimen.tabicon_padding));
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            getSupportActionBar().setCustomView(iv, lp);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
        closeTabButton = (ImageButton) findViewById(R.id.closeTab_btn);
        closeTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeCurrentPage();
            }
        });
        if (tpClassic) {
            closeTabButton.setVisibility(View.GONE);
        }

        // Needs the views above, since it draws on the root layout.
        applyBackground();

        prevButton = (ImageButton) findViewById(R.id.Button03);
        rewButton = (ImageButton) findViewById(R.id.Button04);
        playPauseButton = (ImageButton) findViewById(R.id.Button05);
        ffButton = (ImageButton) findViewById(R.id.Button06);
        nextButton = (ImageButton) findViewById(R.id.Button07);

        playDrawable = getResources().getDrawable(android.R.drawable.ic_media_play);
        pauseDrawable = getResources().getDrawable(android.R.drawable.ic_media_pause);

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_BACK", null, activity, tinyService.class));
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, activity, tinyService.class));
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, activity, tinyService.class));
            }
        });
        OnClickListener rewClick = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REW", null, activity, tinyService.class));
            }
        };
        OnClickListener ffClick = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FFWRD", null, activity, tinyService.class));
            }
        };
        rewButton.setOnClickListener(rewClick);
        ffButton.setOnClickListener(ffClick);

        // Holding the rewind or fast forward button repeats its click through
        // RepeatingTouchListener.
        if (holdButtonSeek) {
            rewButton.setOnTouchListener(new RepeatingTouchListener(
                    1000, 100, rewClick));
            ffButton.setOnTouchListener(new RepeatingTouchListener(
                    1000, 100, ffClick));
        }

        // The volume buttons change the music stream volume and show the system volume UI.
        if (showVolumeButtons) {
            volPlusButton = (Button) findViewById(R.id.vol_plus_btn);
            volMinusButton = (Button) findViewById(R.id.vol_minus_btn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                volPlusButton.setText("\uD83D\uDD08\u2795");
                volMinusButton.setText("\uD83D\uDD08\u2796");
            } else {
                volPlusButton.setText("  +  ");
                volMinusButton.setText("  -  ");
            }
            volPlusButton.setVisibility(View.VISIBLE);
            volMinusButton.setVisibility(View.VISIBLE);
            OnClickListener volUpClick = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                }
            };
            OnClickListener volDownClick = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
            };
            volPlusButton.setOnClickListener(volUpClick);
            volMinusButton.setOnClickListener(volDownClick);
            if (holdButtonSeek) {
                volPlusButton.setOnTouchListener(new RepeatingTouchListener(
                        1000, 500, volUpClick));
                volMinusButton.setOnTouchListener(new RepeatingTouchListener(
                        1000, 500, volDownClick));
            }
        }

        // The repeat icons send their code directly: repeat all 3, repeat one 2, single 1.
        repeatAllIcon = (ImageView) findViewById(R.id.ImageView02);
        repeatAllIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                intent.putExtra("repeatmode", 3);
                startService(intent);
            }
        });
        repeatOneIcon = (ImageView) findViewById(R.id.ImageView03);
        repeatOneIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                intent.putExtra("repeatmode", 2);
                startService(intent);
            }
        });
        singleIcon = (ImageView) findViewById(R.id.ImageView04);
        singleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                intent.putExtra("repeatmode", 1);
                startService(intent);
            }
        });

        loopAbIcon = (ImageView) findViewById(R.id.ImageView1337);
        loopAbIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // The A-B icon toggles: in loop mode it sends normal mode, otherwise it opens the
                // loop dialog.
                if (repeatMode == 5) {
                    Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                    intent.putExtra("repeatmode", 0);
                    startService(intent);
                    return;
                }

                showLoopAbDialog();
            }
        });

        shuffleIcon = (ImageView) findViewById(R.id.ImageView01);
        shuffleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // Same shuffle-once behaviour as the repeat menu: shuffle locally, send the list
                // back, leave the repeat mode unchanged.
                if (shuffleOnce) {
                    if (playlist != null) {
                        Collections.shuffle(playlist);
                    }
                    Intent intent = new Intent(tinyService.ACTION_FILL_LIST, null, activity, tinyService.class);
                    intent.putExtra("list", playlist);
                    startService(intent);
                    return;
                }
                Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
                intent.putExtra("repeatmode", 4);
                startService(intent);
            }
        });

        // The drawer listeners keep the pager padding matched to the drawer, so pages end where
        // the controls begin.
        controlsDrawer = (SlidingDrawer) findViewById(R.id.controls);
        if (controlsDrawer != null) {
            controlsDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    drawerOpen = true;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pager.setPadding(0, 0, 0, controlsDrawer.getHeight());
                    }
                }
            });
            controlsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    drawerOpen = false;
                    pager.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.controls_drawerhandle_height));
                }
            });
            controlsDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
                @Override
                public void onScrollEnded() {
                    // The full padding waits 500 ms after the drawer stops, so the pager is not
                    // laid out again on every movement.
                    controlsDrawer.postDelayed(drawerPaddingRunnable, 500);
                }

                @Override
                public void onScrollStarted() {
                    // A pending padding change is dropped while the drawer moves, and the pager
                    // goes back to handle-only padding.
                    controlsDrawer.removeCallbacks(drawerPaddingRunnable);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pager.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.controls_drawerhandle_height));
                    }
                }
            });
        }

        // Asks the service for its play list so the playlist field is filled.
        startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_LIST_UPDATE", null, activity, tinyService.class));

        if (intentSavedInstance == null) {
            intentSavedInstance = new Bundle();
        }

        if (intentSavedInstance.getBoolean("oldInstance")
                && !tpClassic) {
            // we got an old instance, let's restore the tab state
            boolean is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int pages = intentSavedInstance.getInt("oldPageCount");
            for (int i = 0; i < pages; i++) {
                if (Page.PageType.valueOf(intentSavedInstance
                        .getString("oldPage" + i)) != Page.PageType.NOWPLAYING
                        || !is_landscape) {
                    addPage(
                            Page.PageType.valueOf(intentSavedInstance.getString("oldPage" + i)),
                            intentSavedInstance.getBundle("oldPageArgs" + i));
                }
            }
            pager.setCurrentItem(intentSavedInstance.getInt("oldCurrentPage"), false);

            // If this layout has no drawer, the open state is kept in pendingControlsOpen so the
            // next save passes it on.
            if (intentSavedInstance.getBoolean("oldControlsdrawer", false)) {
                if (controlsDrawer != null) {
                    if (intentSavedInstance.getBoolean("oldControlsdrawerOpen", false)) {
                        showControls();
                    }
                } else {
                    if (intentSavedInstance.getBoolean("oldControlsdrawerOpen", false)) {
                        pendingControlsOpen = true;
                    }
                }
            }
            // Absolute bounds are set before the selection so the restored selection lies inside
            // them.
            if (intentSavedInstance.containsKey("rangeseek_min") && rangeSeekBar != null) {
                rangeSeekBar.setAbsoluteMinValue(intentSavedInstance.getInt("rangeseek_abs_min"));
                rangeSeekBar.setAbsoluteMaxValue(intentSavedInstance.getInt("rangeseek_abs_max"));
                rangeSeekBar.setSelectedMinValue(intentSavedInstance.getInt("rangeseek_min"));
                rangeSeekBar.setSelectedMaxValue(intentSavedInstance.getInt("rangeseek_max"));
            }
        } else {
            // A fresh start shows the Files and Playlist tabs in the classic layout, otherwise the
            // MAIN page; openPage adds and shows it.
            Page.PageType page;
            if (tpClassic) {
                addPage(Page.PageType.FILES, null);
                addPage(Page.PageType.PLAYLIST, null);
                page = Page.PageType.FILES;
            } else {
                page = Page.PageType.MAIN;
            }
            openPage(page, null, false);
        }
        // After the tabs exist, so a page opened by the start intent comes after page 0 and stays selected.
        if (getIntent().getAction() != null && !getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            onNewIntent(getIntent());
        }
        // The update check runs on every creation of the activity.
        new UpdateCheckTask(this).execute();
    }

    /**
     * One menu is used for every page; onPrepareOptionsMenu lets the current page pick which items
     * are visible.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contextualmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Pages are destroyed and the action receiver unregistered; the service receiver was already
     * unregistered in onStop.
     */
    @Override
    protected void onDestroy() {
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            pageAdapter.getPageAt(i).onDestroy();
        }
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    /**
     * Back closes the drawer, then lets the current page handle it, then moves to the previous
     * page; it is always consumed, and in the classic layout on the first page the task is sent to
     * the background. Media keys become service actions, volume keys change the music stream
     * volume, and the menu key toggles the drawer. Other keys return false.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Log.d("tinyPlayer", "onKeyDown:" + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (drawerLayout.isDrawerOpen(navList)) {
                    drawerLayout.closeDrawer(navList);
                    return true;
                }
                if (!pageAdapter.getPageAt(pager.getCurrentItem()).onBackPressed()) {
                    if (tpClassic && pager.getCurrentItem() == 0) {
                        moveTaskToBack(true);
                    }
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
                return true;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, activity, tinyService.class));
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_PAUSE", null, activity, tinyService.class));
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_BACK", null, activity, tinyService.class));
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, activity, tinyService.class));
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FFWRD", null, activity, tinyService.class));
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REW", null, activity, tinyService.class));
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (drawerLayout.isDrawerOpen(navList)) {
                    drawerLayout.closeDrawer(navList);
                } else {
                    drawerLayout.openDrawer(navList);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles view, run and send intents. An http or podcast feed address opens the podcast hub
     * with the decoded feed URL, the app's own link form opens a page, a downloads address plays
     * the downloaded file, and any other data is played as a file path. Any failure, such as an
     * unknown page name, is logged and the intent is otherwise ignored.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        try {
            Log.d("tinyPlayer", "onNewIntent");
            Log.d("tinyPlayer", intent.toString());
            Log.d("tinyPlayer", "hashcode:" + intent.hashCode());
            if (intent.getExtras() != null) {
                Log.d("tinyPlayer", intent.getExtras().toString());
            }
            if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_VIEW)
                    || intent.getAction().equals(Intent.ACTION_RUN))) {
                String uri = intent.getDataString();
                if (uri != null) {
                    Log.d("tinyPlayer", "onNewIntent data:" + uri);
                    if (UrlUtils.isHttpUrl(uri) || UrlUtils.isPodcastFeedUrl(uri)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("feedurl", UrlUtils.decodePodcastUrl(uri));
                        openPage(Page.PageType.PODCASTHUB, bundle, true);
                    } else if (UrlUtils.isTinyPlayerUrl(uri)) {
                        // After dropping the first 13 characters and lowercasing, the text before
                        // the first slash is the command and the rest the page name;
                        // "open/favorites" opens the FAVORITES page without smooth scrolling.
                        uri = uri.substring(13).toLowerCase();
                        String type = uri.substring(0, uri.indexOf("/"));
                        String action = uri.substring(uri.indexOf("/"), uri.length());

                        if (type != null) {
                            if (type.equals("open")) {
                                openPage(Page.PageType.valueOf(action.substring(1, action.length()).toUpperCase()), null, false);
                            }
                        }
                    } else if (UrlUtils.isDownloadsUrl(uri)) {
                        // The download id is the last path segment.
                        long downloadId = Integer.parseInt(uri.substring(uri.lastIndexOf("/") + 1));
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = dm.query(query);

                        File file = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                String fileName;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                } else {
                                    fileName = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                                }
                                Log.d("tinyPlayer", "Download file path " + fileName);
                                file = new File(fileName);
                            }
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        // playFile does nothing for a null or missing file, so an unknown download
                        // id plays nothing.
                        playFile(file);
                    } else {
                        playFile(new File(Uri.parse(uri).getPath()));
                    }
                }
                intent.setAction(Intent.ACTION_VIEW);
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    String uri = intent.getStringExtra(Intent.EXTRA_TEXT);
                    // Shared text is used only when it is a feed or http address.
                    if (UrlUtils.isHttpUrl(uri) || UrlUtils.isPodcastFeedUrl(uri)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("feedurl", UrlUtils.decodePodcastUrl(uri));
                        openPage(Page.PageType.PODCASTHUB, bundle, true);
                    }
                }
            } else if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The home button toggles the drawer; every item, home included, is also passed to the current
     * page.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(navList)) {
                drawerLayout.closeDrawer(navList);
            } else
                drawerLayout.openDrawer(navList);
        }
        pageAdapter.getPageAt(pager.getCurrentItem()).onOptionsItemSelected(item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            pageAdapter.getPageAt(i).onPause();
        }
    }

    /**
     * Syncs the drawer icon with the drawer state restored during creation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Positions follow R.array.nav_drawer_items: 0 first page, 1 floating window, 2 repeat menu, 3
     * go to time, 4 bookmarks, 5 sleep timer, 6 preferences, 7 about, 8 exit, 9 memory.
     */
    private class NavItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            drawerLayout.closeDrawer(navList);
            Intent intent;
            switch (position) {
                case 0:
                    pager.setCurrentItem(0, true);
                    break;
                case 1:
                    // The floating window is shown and this task moved to the background; onResume
                    // closes the window again.
                    intent = new Intent(WindowService.ACTION_SHOW, null, activity, WindowService.class);
                    startService(intent);
                    moveTaskToBack(true);
                    break;
                case 2:
                    tinyPlayer.this.showRepeatMenu();
                    break;
                case 3:
                    if (!isPlaying && !isPaused) {
                        notifications.warning(getResources(), R.string.play_a_track_first);
                        break;
                    }
                    if (!isStream) {
                        Intent jumpIntent = new Intent(activity,
                                GotoTimeDialogActivity.class);
                        jumpIntent.putExtra("duration", durationMs);
                        jumpIntent.putExtra("current_duration", currentPosition);

                        // The chosen time returns with request code 1 and is sent as a seek.
                        startActivityForResult(jumpIntent, 1);
                        return;
                    }
                    notifications.warning(getResources(),
                            R.string.not_possible_in_stream_mode);
                    break;
                case 4:
                    tinyPlayer.this.showBookmarkMenu();
                    break;
                case 5:
                    // The chosen sleep time is handled by ListDialogHelper.
                    tinyPlayer.this.dialogs.showList(getString(R.string.sleeptimer_duration),
                            getResources().getStringArray(R.array.sleepmenuitems),
                            2, null);
                    break;
                case 6:
                    // The listener is registered just before opening the preferences so changes
                    // apply while the screen is open; it is removed when the screen returns with
                    // request code 3.
                    getApplicationContext()
                            .getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE)
                            .registerOnSharedPreferenceChangeListener(prefChangeListener);
                    intent = new Intent(activity, tinyPreferences.class);
                    startActivityForResult(intent, 3);
                    break;
                case 7:
                    openPage(Page.PageType.ABOUT, null, true);
                    break;
                case 8:
                    // The service is told to exit before this activity finishes.
                    startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, activity, tinyService.class));
                    finish();
                    break;
                case 9:
                    System.gc();
                    break;
            }
        }
    }

    /**
     * Closes the floating window and asks the service for a full UI update, since updates sent
     * while the activity was stopped were not received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startService(new Intent(WindowService.ACTION_CLOSE, null, activity, WindowService.class));
        startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_UI_UPDATE", null, activity, tinyService.class));
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            pageAdapter.getPageAt(i).onResume();
        }
    }

    /**
     * Left empty so the default restore does not run; onCreate rebuilds the tabs from the same
     * bundle.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

    }

    /**
     * Writes the keys onCreate reads back: each page's type by enum name and its arguments, the
     * selected page, the controls drawer state and the range bar values. It also runs
     * saveSettings.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        outState.putBoolean("oldInstance", true);

        final int pages = pageAdapter.getCount();
        outState.putInt("oldPageCount", pages);
        for (int i = 0; i < pages; i++) {
            outState.putString("oldPage" + i, pageAdapter.getPageAt(i).getType().name());
            outState.putBundle("oldPageArgs" + i, pageAdapter.getPageAt(i).getArguments());
        }
        outState.putInt("oldCurrentPage", pager.getCurrentItem());

        // A pending open state from a layout without a drawer is saved as open and then cleared;
        // otherwise the drawer's real state is saved.
        if (controlsDrawer != null || pendingControlsOpen) {
            outState.putBoolean("oldControlsdrawer", true);
            boolean drawerOpenState = true;
            if (pendingControlsOpen) {
                pendingControlsOpen = false;
            } else {
                drawerOpenState = controlsDrawer.isOpened();
            }
            outState.putBoolean("oldControlsdrawerOpen", drawerOpenState);
        }
        if (rangeSeekBar != null) {
            outState.putInt("rangeseek_min", rangeSeekBar.getSelectedMinValue());
            outState.putInt("rangeseek_max", rangeSeekBar.getSelectedMaxValue());
            outState.putInt("rangeseek_abs_min", rangeSeekBar.getAbsoluteMinValue());
            outState.putInt("rangeseek_abs_max", rangeSeekBar.getAbsoluteMaxValue());
        }

        saveSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so a pause without a stop doesn't register it twice.
        registerReceiver(serviceUpdateReceiver, serviceFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(serviceUpdateReceiver);
    }

    /**
     * A file is appended to the service's play list; a folder is added with all its audio files,
     * subfolders included.
     */
    public void addFileToPlaylist(final File file) {
        if (file.isFile()) {
            ArrayList<String> list = new ArrayList<>();
            list.add(file.getAbsolutePath());
            Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_APPEND_LIST", null, activity, tinyService.class);
            intent.putExtra("list", list);
            startService(intent);
            notifications.info(getResources(), R.string.fileaddplaylist);
        } else if (file.isDirectory()) {
            addFolder(null, file, false);
        }
    }

    /**
     * Plays from the start, shown by a seek position of -1.
     */
    public void playFile(final File file) {
        playFileAt(file, -1);
    }

    /**
     * Replaces the play list with just this file, plays it from the given position, and sets
     * repeat mode 1 (single). Nothing happens for a null, missing or non-file path.
     */
    public void playFileAt(final File file, final int seekto) {
        if (file != null && file.exists() && file.isFile()) {
            Log.d("tinyPlayer", "openFile->" + file.getAbsolutePath());
            ArrayList<String> list = new ArrayList<>();
            list.add(file.getAbsolutePath());
            Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, activity, tinyService.class);
            intent.putStringArrayListExtra("list", list);
            intent.putExtra("tracknr", 0);
            intent.putExtra("seekto", seekto);
            startService(intent);
            intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
            intent.putExtra("repeatmode", 1);
            startService(intent);
        }
    }

    /**
     * Same as the full method with no fourth data field.
     */
    public void addFavorite(final String name, final FavoritesFragment.ItemType type,
                            final String data, final String data2, final String data3) {
        addFavorite(name, type, data, data2, data3, null);
    }

    /**
     * Asks for a rating, then inserts the favourite through the content provider. Null or empty
     * data fields are left out of the row, and the favourites page is refreshed if its view
     * exists. Cancel inserts nothing.
     */
    public void addFavorite(final String name, final FavoritesFragment.ItemType type,
                            final String data, final String data2, final String data3, final String data4) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
                R.layout.ratingdialog, null);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar1);
        alert.setView(view);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                Log.d("tinyPlayer", "rating:" + ratingBar.getRating());
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("type", type.name());
                values.put("rating", ratingBar.getRating());
                if (data != null && !data.isEmpty()) {
                    values.put("data", data);
                }
                if (data2 != null && !data2.isEmpty()) {
                    values.put("data2", data2);
                }
                if (data3 != null && !data3.isEmpty()) {
                    values.put("data3", data3);
                }
                if (data4 != null && !data4.isEmpty()) {
                    values.put("data4", data4);
                }
                getContentResolver().insert(FavoriteContentProvider.contentUri,
                        values);
                if (pageAdapter.pageExists(Page.PageType.FAVORITES)) {
                    if (pageAdapter.getPage(Page.PageType.FAVORITES)
                            .getView() != null) {
                        pageAdapter.getPage(Page.PageType.FAVORITES)
                                .onRefresh();
                    }
                }
            }
        });
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    /**
     * Collects audio files depth first: entries are sorted by path, and each subfolder's files are
     * added where the subfolder falls in that order. Only the top call announces the count and
     * appends the list to the service. An unreadable folder returns at once, so at top level
     * nothing is sent; a missing top folder sends an empty list.
     */
    public void addFolder(ArrayList<String> list, final File mFile,
                          final boolean isRecursion) {
        if (list == null) {
            list = new ArrayList<>();
        }
        if (mFile.exists()) {
            File[] _files = mFile.listFiles(new AudioFileFilter());

            if (_files == null) {
                return;
            }
            Arrays.sort(_files);
            for (File file : _files) {
                if (file.isDirectory()) {
                    addFolder(list, file, true);
                } else
                    list.add(file.getAbsolutePath());
            }
        }
        if (!isRecursion) {
            notifications.info(list.size() + getString(R.string.filesaddplaylist));
            Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_APPEND_LIST", null, activity, tinyService.class);
            intent.putExtra("list", list);
            startService(intent);
        }
    }

    /**
     * Shows path, size, last change, free space and, for files, audio metadata in a dialog. Files
     * of at least 1,000,000 bytes are shown in MB (divided by 1048576), smaller ones in KB:
     * 2,500,000 bytes shows 2.384 MB. Free space is divided as a long, so it shows as whole MB
     * with .000.
     */
    public void showFileProperties(final File mFile) {
        if (mFile == null || !mFile.exists()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\t\tFile properties of\n[").append(mFile.getAbsolutePath()).append("]\n");
        NumberFormat nf = new DecimalFormat("0.000");
        if (mFile.isFile()) {
            if (mFile.length() >= 1000000) {
                sb.append("\nsize\n\t").append(nf.format(mFile.length() / 1048576F)).append(" MB");
            } else if (mFile.isFile()) {
                sb.append("\nsize\n\t").append(nf.format(mFile.length() / 1024F)).append(" KB");
            }
        }
        final DateFormat df = DateFormat.getDateTimeInstance();
        sb.append("\n\nprev modified at\n\t").append(df.format(mFile.lastModified()));
        sb.append("\n\nfree space\n\t").append(nf.format(mFile.getFreeSpace() / 1048576L)).append(" MB");

        if (mFile.isFile()) {
            sb.append("\n\n\t\tAudio metadata\n\n").append(MediaInfoLoader.getFileMetadata(activity, mFile));
        }
        AlertDialog.Builder fileprops = new AlertDialog.Builder(activity);
        fileprops.setMessage(sb.toString()).setPositiveButton(R.string.button_label_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
        fileprops.create().show();
    }

    /**
     * The service removes the item at this index.
     */
    public void removeListItem(final int trackNr) {
        Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_DELETE_LISTITEM", null, activity, tinyService.class);
        intent.putExtra("tracknr", trackNr);
        startService(intent);
    }

    /**
     * The duration is sent to the service unchanged.
     */
    public void setSleepTimer(final int minutes) {
        startService(new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SLEEP_TIMER", null, activity, tinyService.class)
                .putExtra("sleeptime", minutes));
    }

    /**
     * The file is shared as a stream with a wildcard type; without a receiving app a warning is
     * shown.
     */
    public void shareFile(final File file) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            notifications.warning("No app found to handle the request.");
        }
    }

    /**
     * A folder favourite stores path and last change date; a file favourite also stores its size
     * in MB.
     */
    public void addFileFavorite(final File file) {
        if (file == null) {
            return;
        }
        final String name = file.getName();
        final DateFormat df = DateFormat.getDateTimeInstance();
        final FavoritesFragment.ItemType type;
        final String path, date, size;

        date = df.format(new Date(file.lastModified()));
        if (file.isDirectory()) {
            type = FavoritesFragment.ItemType.FOLDER;
            path = file.getAbsolutePath();
            size = null;
        } else {
            type = FavoritesFragment.ItemType.FILE;
            path = file.getAbsolutePath();
            NumberFormat nf = NumberFormat.getInstance();
            size = nf.format(file.length() / 1048576F) + " MB ";
        }
        addFavorite(name, type, path, date, size);
    }

    /**
     * Every copy of the path is removed and the full list is sent back; a path that is not in the
     * list sends nothing.
     */
    public void removeFromPlaylist(final File mFile) {
        if (playlist.contains(mFile.getAbsolutePath())) {
            while (playlist.contains(mFile.getAbsolutePath())) {
                playlist.remove(mFile.getAbsolutePath());
            }
            Intent intent = new Intent(tinyService.ACTION_FILL_LIST, null, activity, tinyService.class);
            intent.putExtra("list", playlist);
            startService(intent);
        }
    }

    /**
     * Called before the track state changes so pages drop their hold on the old track.
     */
    protected void detachPages() {
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            if (pageAdapter.getPageAt(i).getView() != null) {
                pageAdapter.getPageAt(i).onDetach();
            }
        }
        if (nowPlayingPage != null) {
            nowPlayingPage.onDetach();
        }
    }

    public BookmarkManager getBookmarkManager() {
        return bookmarkManager;
    }

    /**
     * Pages are detached even when the drawer stays open; the drawer closes only when pop-up
     * controls are on.
     */
    public void hideControls() {
        detachPages();
        if (controlsDrawer != null && controlsDrawer.isOpened() && popupControls) {
            if (!disableAnimations) {
                controlsDrawer.animateClose();
            } else {
                controlsDrawer.close();
            }
        }
    }

    /**
     * Opens the drawer only when pop-up controls are on and it is closed.
     */
    public void showControls() {
        if (controlsDrawer != null && !controlsDrawer.isOpened() && popupControls) {
            if (!disableAnimations) {
                controlsDrawer.animateOpen();
            } else {
                controlsDrawer.open();
            }
        }
    }

    /**
     * Replaces any previous now playing view in the right container with a new page placed first,
     * filling the remaining height.
     */
    private void createNowPlayingPage() {
        if (nowPlayingPage != null) {
            ((LinearLayout) findViewById(R.id.rightcontainer)).removeView(nowPlayingPage.getView());
        }
        nowPlayingPage = new NowPlayingPage(this);
        final View vPage = nowPlayingPage.createView(null);
        ((LinearLayout) findViewById(R.id.rightcontainer))
                .addView(vPage, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Request codes: 1 go to time, 3 preferences, 4 A-B loop, 5 background image, 6 media scan.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("tinyPlayer", "onActivityResult request=" + requestCode + " result=" + resultCode
                + " data=" + (data != null ? data.getDataString() : null));

        if (requestCode == 3) {
            final SharedPreferences prefs = this
                    .getApplicationContext()
                    .getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);

            prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
            // Result codes from the preferences screen: 2, 3 and 4 open help, changelog and legal
            // pages, 5 does nothing, 1 restarts with state, and any other code compares the stored
            // settings with the ones in use.
            switch (resultCode) {
                case 2: {
                    Bundle bundle = new Bundle();
                    bundle.putString("suburl", "/help");
                    openPage(Page.PageType.ABOUT, bundle, true);
                    break;
                }
                case 3: {
                    Bundle bundle = new Bundle();
                    bundle.putString("suburl", "/changelog");
                    openPage(Page.PageType.ABOUT, bundle, true);
                    break;
                }
                case 4: {
                    Bundle bundle = new Bundle();
                    bundle.putString("suburl", "/legal-info");
                    openPage(Page.PageType.ABOUT, bundle, true);
                    break;
                }
                case 5: {
                    break;
                }
                case 1: {
                    restart(false);
                    break;
                }
                default: {
                    // A classic layout change restarts without state; a change to any layout
                    // setting below restarts with state; anything else only reloads the behaviour
                    // settings.
                    if (tpClassic != prefs
                            .getBoolean("tp_classic",
                                    getResources()
                                            .getBoolean(R.bool.default_tp_classic))) {
                        restart(true);
                    } else if (preciseSeekMode != prefs
                            .getBoolean(
                                    "preciseseekmode",
                                    getResources()
                                            .getBoolean(R.bool.default_preciseseekmode))
                            || !orientationPref.equals(prefs.getString("orientation",
                            getResources().getString(R.string.default_orientation)))
                            || showVolumeButtons != prefs.getBoolean("showvolbtn", getResources()
                            .getBoolean(R.bool.default_showvolbtn))
                            || swapPanes != prefs.getBoolean("swappanes", getResources().getBoolean(R.bool.default_swappanes))
                            || includeActionBar != prefs.getBoolean("includeactionbar", getResources()
                            .getBoolean(R.bool.default_includeactionbar))
                            || showTabIcon != prefs
                            .getBoolean(
                                    "actionbar_showtabicon",
                                    getResources()
                                            .getBoolean(
                                                    R.bool.default_actionbar_showtabicon))
                            || showTabTitle != prefs
                            .getBoolean(
                                    "actionbar_showtabtitle",
                                    getResources().getBoolean(
                                            R.bool.default_actionbar_showtabtitle))
                            || showLogo != prefs
                            .getBoolean(
                                    "actionbar_showlogo",
                                    getResources()
                                            .getBoolean(
                                                    R.bool.default_actionbar_showlogo))
                            || showMemory != prefs.getBoolean("showmemory", getResources()
                            .getBoolean(R.bool.default_showmemory))
                            || holdButtonSeek != prefs.getBoolean("holdbuttonseek",
                            getResources().getBoolean(R.bool.default_holdbuttonseek))) {
                        restart(false);
                    } else {
                        loadPreferences();
                    }
                    break;
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            if (isPlaying || isPaused) {
                if (!isStream) {
                    Intent jumpIntent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SEEK_TO", null, activity, tinyService.class);
                    // The seek is sent only for a local track that is playing or paused.
                    jumpIntent.putExtra("seekto", data.getIntExtra("jumpto", 0));
                    startService(jumpIntent);
                }
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE", null, activity, tinyService.class);
            intent.putExtra("repeatmode", 5);
            // The chosen bounds turn on loop mode in the service, which reports back with a repeat
            // mode update.
            intent.putExtra("fromtime", data.getIntExtra("fromtime", 0));
            intent.putExtra("totime", data.getIntExtra("totime", 0));
            startService(intent);
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            notifications.info("Scanned " + data.getIntExtra("result", -1) + " files.");
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // The picked image is decoded to fit within the larger screen side in both directions,
            // saved as a PNG in private storage and applied; this waits for the layout because the
            // screen size is needed.
            final Uri selectedImageUri = data.getData();
            runAfterLayout(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream ios = null;
                    try {
                        int maxSize = Math.max(screenWidth, screenHeight);
                        Bitmap bgbitmap = BitmapUtils.decodeUri(
                                activity, selectedImageUri, maxSize, maxSize);
                        ios = openFileOutput("background.png", MODE_PRIVATE);
                        if (!bgbitmap.compress(CompressFormat.PNG, 90, ios)) {
                            throw new Exception();
                        }
                        Log.d("tinyPlayer", "done converting background image");
                        applyBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        notifications.error("Error while converting background image!");
                    } finally {
                        try {
                            if (ios != null) {
                                ios.flush();
                                ios.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }
            });
            Log.d("tinyPlayer", "RESULT_OK and new background selected (" + selectedImageUri.getPath() + ")");
        }
    }

    /**
     * Page items are hidden while the navigation drawer is open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pageAdapter.getPageAt(pager.getCurrentItem()).setMenuVisible(menu, !drawerLayout.isDrawerOpen(navList));
        return super.onPrepareOptionsMenu(menu);
    }
}
