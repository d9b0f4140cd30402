/*
 * Runs music playback as a background Android service with one MediaPlayer. It plays either local
 * files from a saved playlist or a single network stream, which may be a streamed podcast episode.
 * Commands arrive as intents in onStartCommand, as media keys through the MediaSessionCompat
 * callback, and as call-state changes through PhoneCallListener. The handlers change shared fields
 * such as playlist, currentIndex, prepared, paused, streaming and savedPosition, then report
 * through broadcasts. Playback is prepared asynchronously: playTrack or openStream sets the
 * source, and onPrepared starts playback and applies any pending seek. Playlist, position and
 * equalizer levels are kept in the service preferences and restored in onCreate.
 */
package com.vallalin.tinyplayer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.vallalin.tinyplayer.dialogs.tinyProgressDialog;
import com.vallalin.tinyplayer.media.MediaInfoLoader;
import com.vallalin.tinyplayer.media.ScrobbleBroadcaster;
import com.vallalin.tinyplayer.misc.HeadsetPlugStateReceiver;
import com.vallalin.tinyplayer.notification.PlayerNotification;
import com.vallalin.tinyplayer.pages.EpisodeDialog;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.podcast.UrlListReader;
import com.vallalin.tinyplayer.util.FileSerializer;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

/**
 * The service registers itself as all six MediaPlayer listeners in preparePlayer, so every player
 * callback lands in the methods below. Clients never bind; they send start intents and listen for
 * the broadcasts this class sends.
 */
public class tinyService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    public static final String ACTION_OPEN_STREAM_AND_PLAY = "com.vallalin.tinyplayer.tinyService.ACTION_OPEN_STREAM_AND_PLAY";
    public static final String ACTION_PLAY = "com.vallalin.tinyplayer.tinyService.ACTION_PLAY";
    public static final String ACTION_FILL_LIST = "com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST";
    public static final String ACTION_CLEAR_LIST = "com.vallalin.tinyplayer.tinyService.ACTION_CLEAR_LIST";
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that initializes
     * the class. progressUpdater, timeoutRunnable and exitRunnable all run through this one
     * handler, which is why removeCallbacks on it can cancel any of them.
     */
    private static final Handler uiHandler = new Handler();
    /**
     * Idle time in milliseconds before the service announces shutdown. loadPreferences replaces
     * the default with the preference value in minutes times 60000, so a setting of 5 gives
     * 300000.
     */
    public long pausedNotificationTimeout = 1000 * 60;
    public String currentChapter;
    public String songTitle;
    /**
     * Start in ms of the current chapter, set by updateChapter and sent as "chapter_from";
     * chapterTo is the next chapter's start, or the known duration for the last chapter.
     */
    int chapterFrom;
    /**
     * Position in ms that stands in for the player whenever none is prepared: rewind, fastForward,
     * seekTo and chapter moves change it, and playOrResume or togglePlay later start the track
     * from it. releasePlayer copies the live position into it.
     */
    public int savedPosition;
    /**
     * Length in ms of the last local track, reported when the player is not prepared (after a
     * restore, or after release).
     */
    public int fileDuration;
    public File currentFile;
    public String artist;
    public String album;
    public String artPath;
    public String feed;
    /**
     * Attached to the current player's audio session by createEqualizer, and released through
     * releaseEqualizer whenever releasePlayer runs.
     */
    Equalizer equalizer;
    /**
     * Episode data for the loaded item, read from a ".meta_" file beside a local podcast file or
     * passed in for a streamed episode; null otherwise. Chapter lookup and navigation work only
     * while it is set.
     */
    private PodcastParser.Episode podcast;
    private boolean alternateWakelock;
    private CountDownTimer sleepTimer;
    private boolean showNotifications;
    private int chapterTo;
    /**
     * One level per equalizer band, indexed by band number, in the units Equalizer.getBandLevel
     * returns. Persisted as "eq_numbands" plus "eq_band<i>" and reapplied to each new equalizer.
     */
    private short[] eqBands;
    private AudioManager audioManager;
    private HeadsetPlugStateReceiver headsetReceiver;
    private PhoneCallListener callListener;
    private PlayerNotification notifier;
    private MediaSessionCompat mediaSession;
    /**
     * Holds the service as a Context for code inside the AsyncTask in openStream, where this would
     * mean the task.
     */
    private final Service selfService = this;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private boolean pauseOnCall;
    private boolean resumeAfterCall;
    /**
     * Local file paths while playing files; while streaming it holds exactly one entry, first the
     * URL given and then the resolved URL set in onPostExecute.
     */
    private ArrayList<String> playlist;
    /**
     * -1 means no chapter applies; previousChapter and nextChapter do nothing in that case.
     */
    int chapterIndex = -1;
    /**
     * True when restoreState recovered a track without creating a player. While set, navigation
     * works on savedPosition, and playTrack clears it once a real track is loaded.
     */
    public boolean trackLoaded = false;
    public MediaPlayer mediaPlayer = null;
    /**
     * True only from onPrepared (or a synchronous prepare in playTrack) until the next reset or
     * release. Every call that needs a prepared player checks it first.
     */
    public boolean prepared = false;
    public boolean paused = false;
    public boolean streaming = false;
    public String streamName = "";
    public String streamDesc = "";
    public String streamImage = "";
    public String streamUrl = "";
    boolean started = false;
    /**
     * Records whether playback was running when a call paused it, so the idle state resumes only
     * what the call interrupted.
     */
    boolean pausedByCall = false;
    boolean wasPlaying = false;
    /**
     * Length of the stream in ms, or -1 when unknown (a live stream, or a podcast with no usable
     * duration).
     */
    public int streamDuration = -1;
    /**
     * Ignores every focus change; the listener serves only as the handle for requestAudioFocus in
     * onCreate and abandonAudioFocus in onDestroy.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
        }
    };
    /**
     * A-B loop bounds in ms, used only while repeatMode is 5: progressUpdater jumps back to
     * loopFrom after loopTo, and rewind and skipBack never go before loopFrom.
     */
    private int loopFrom;
    private int loopTo;
    private Timer repeatTimer;
    private int rewindMs;
    private int forwardMs;
    /**
     * Behaviour by value, as this class uses it: 0 advances and stops at the end, 1 stops after
     * the current track, 2 repeats the track, 3 wraps the list, 4 shuffles with history, 5 loops
     * between loopFrom and loopTo.
     */
    private int repeatMode;
    private boolean scrobble;
    /**
     * Last buffering percentage from onBufferingUpdate, sent with stream updates; openStream
     * resets it to 0.
     */
    private int bufferPercent = 0;
    boolean pausedNotification = true;
    private long progressIntervalMs = 500;
    /**
     * Position in ms to seek to once the player is prepared, or -1. seekPending then tells
     * onSeekComplete to send the UI update that onPrepared skipped, so the UI never shows the
     * pre-seek position.
     */
    private int seekOnPrepare = -1;
    private boolean seekPending = false;
    private boolean chapterNavigation = true;
    private boolean eqEnabled = false;
    private boolean streamedPodcast = false;
    /**
     * Indices left behind in shuffle mode, newest last, so skipBack can pop back to them. It is
     * cleared whenever the list is replaced or the mode leaves 4.
     */
    private ArrayList<Integer> playHistory = new ArrayList<>();
    /**
     * Progress tick. It reposts itself every progressIntervalMs (500 ms, so two updates a second)
     * only while the player is playing. Direct calls from seeks and buffering updates are safe
     * because each run first removes any queued copy, so the chain never doubles.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            uiHandler.removeCallbacks(this);
            updateChapter(true);
            // While a seek waits for prepare, the player still reports the old position, so no
            // progress broadcast goes out until the seek lands.
            if (seekOnPrepare == -1) {
                broadcastProgress();
            }
            // A stream of unknown length has no progress to show, so its notification is not
            // refreshed on every tick.
            if (!streaming || streamDuration != -1) {
                notifier.refreshNotification();
            }

            // The A-B check runs once per tick, so the loop end can overshoot by up to one
            // interval. For example, with loopFrom 30000, loopTo 45000 and a tick at 45400,
            // playback seeks back to 30000. Reaching the duration also triggers the jump.
            if (repeatMode == 5 && prepared && (mediaPlayer.getCurrentPosition() > loopTo || mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration())) {
                seekTo(loopFrom);
                Log.d("tinyService", "LoopAB end reached. Rewinding to:" + loopFrom);
            }
            // Stopping the repost when paused or stopped ends the chain. Whatever restarts
            // playback (onPrepared, playOrResume, onSeekComplete, the call listener) must call
            // run() again.
            if (mediaPlayer != null && mediaPlayer.isPlaying() && !paused) {
                uiHandler.postDelayed(this, progressIntervalMs);
            }
        }
    };
    private int currentIndex = -1;
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            exit();
        }
    };
    private boolean showControls = false;
    /**
     * Runs once the idle timeout expires: it tells clients the service is about to shut down, then
     * exits one second later unless cancelNotificationTimeout removes exitRunnable first.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            broadcastServerDies();
            uiHandler.postDelayed(exitRunnable, 1000);
        }
    };

    private boolean hasPlaylist() {
        return playlist != null && !playlist.isEmpty();
    }

    /**
     * Loads the saved band levels. With no saved band count, it falls back to
     * initEqualizerDefaults, which reads the device defaults and saves them. The enabled flag is
     * not read here; loadPreferences reads it.
     */
    private void loadEqualizerState() {
        SharedPreferences prefs = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE);
        if (prefs.contains("eq_numbands")) {
            eqBands = new short[prefs.getInt("eq_numbands", 0)];
            for (short i = 0; i < prefs.getInt("eq_numbands", 0); i++) {
                eqBands[i] = (short) prefs.getInt("eq_band" + i, 0);
            }
        } else {
            initEqualizerDefaults();
        }

    }

    /**
     * Stores the enabled flag and, when levels exist, the band count and each level; the layout
     * matches what loadEqualizerState reads.
     */
    private void saveEqualizerState() {
        SharedPreferences.Editor eqedit = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit();
        eqedit.putBoolean("eqenabled", eqEnabled);
        if (eqBands != null) {
            eqedit.putInt("eq_numbands", eqBands.length);
            for (short i = 0; i < eqBands.length; i++) {
                eqedit.putInt("eq_band" + i, eqBands[i]);
            }
        }
        eqedit.apply();
    }

    /**
     * Turns the current episode into a one-entry stream playlist holding its enclosure URL, saves
     * that list, and points currentIndex at it. Both callers wrap this in a try block and clear
     * the podcast state if it throws, for example when podcast is null.
     */
    private void applyPodcast() {
        streamName = podcast.title;
        streamDesc = "";
        feed = podcast.showTitle;
        artist = podcast.author;
        album = "";
        // The artwork comes from the episode image, then the show image, then an empty string.
        streamImage = podcast.image != null && !podcast.image.isEmpty() ? podcast.image : (podcast.showImage != null && !podcast.showImage.isEmpty() ? podcast.showImage : "");
        playlist.clear();
        playlist.add(podcast.enclosureUrl);
        streamUrl = podcast.enclosureUrl;
        savePlaylist();
        currentIndex = 0;
        streamDuration = -1;
        if (podcast.duration != null && !podcast.duration.trim().isEmpty()) {
            streamDuration = TimeUtils.parseHmsDuration(podcast.duration);
        }

        // A duration that parses to 0 or less is treated the same as a missing one: unknown, -1.
        if (streamDuration <= 0) {
            streamDuration = -1;
        }
        streamedPodcast = true;
    }

    /**
     * Rebuilds the list from "last$playlist_size" and "last$playlist_<i>". A saved size of 0
     * returns early and leaves the list empty and the index untouched. It must run before
     * restoreState, which indexes into the list.
     */
    private void restorePlaylist() {
        if (playlist == null) {
            playlist = new ArrayList<>();
        }
        SharedPreferences prefs = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE);
        int size = prefs.getInt("last$playlist_size", 0);
        if (size == 0) {
            return;
        }
        playlist.clear();
        currentIndex = -1;
        playHistory.clear();
        for (int i = 0; i < size; i++) {
            playlist.add(prefs.getString("last$playlist_" + i, null));
        }
        broadcastPlaylistUpdate();
    }

    /**
     * Restores what saveState wrote without creating a player: trackLoaded makes play, seek and
     * skip work from savedPosition until a track is actually prepared.
     */
    private void restoreState() {

        SharedPreferences prefs = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE);
        if (prefs.contains("saved_state")) {
            streaming = prefs.getBoolean("isStream", false);
            trackLoaded = true;
            if (!streaming) {
                currentIndex = prefs.getInt("nowPlaying", -1);
                savedPosition = prefs.getInt("currentposition", 0);
                fileDuration = prefs.getInt("duration", 0);
                // The saved index is used only if the restored list still has that entry;
                // otherwise no file or metadata is loaded.
                if (hasPlaylist() && currentIndex != -1 && playlist.size() > currentIndex) {
                    currentFile = new File(playlist.get(currentIndex));
                    loadMetadata(currentFile, "startPaused()");
                }
            } else {
                streamName = prefs.getString("streamname", "");
                streamDesc = prefs.getString("streamdesc", "");
                streamImage = prefs.getString("streamimage", "");
                feed = prefs.getString("feed", null);
                // A streamed episode is read back from the ".cache" file that openStream's
                // background task writes, then reapplied as a one-entry playlist. Any failure just
                // drops the podcast state.
                if (prefs.getBoolean("isStreamedPodcast", false)) {
                    savedPosition = prefs.getInt("currentposition", 0);
                    try {
                        podcast = EpisodeDialog.loadEpisode(new File(getCacheDir(), ".cache"));
                        applyPodcast();
                    } catch (Exception ignored) {
                        podcast = null;
                        streamedPodcast = false;
                    }

                }
            }
            repeatMode = prefs.getInt("repeatmode", 0);
            if (repeatMode == 5) {
                loopFrom = prefs.getInt("repeatab_from", 0);
                // Without a saved end, the loop end defaults to the known duration of the stream
                // or file.
                loopTo = prefs.getInt("repeatab_to", streaming ? streamDuration : fileDuration);
            }
            broadcastUiUpdate("startPaused()");
        }

    }

    private void clearSavedState() {
        getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit().putBoolean("saved_state", false).apply();
    }

    /**
     * Writes the size and then each entry. Entries beyond a shorter new list stay stored, but
     * restorePlaylist reads only up to the saved size, so they are never loaded.
     */
    private void savePlaylist() {
        SharedPreferences.Editor ed = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit();
        ed.putString("last$playlist", "").commit();
        ed.putInt("last$playlist_size", playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
            ed.remove("last$playlist_" + i);
            ed.putString("last$playlist_" + i, playlist.get(i));
        }
        ed.apply();
        Log.d("tinyService", "Playlist saved.");
    }

    /**
     * Snapshot for restoreState. The position comes from the live player when one exists, else
     * savedPosition. The duration is taken from the player only when it is prepared, since an
     * unprepared player has no reliable duration.
     */
    private void saveState() {
        SharedPreferences.Editor ed = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit();
        ed.putBoolean("saved_state", true);
        ed.putBoolean("isStream", streaming);
        if (!streaming) {
            ed.putInt("nowPlaying", currentIndex);
            ed.putInt("currentposition", mediaPlayer != null ? mediaPlayer.getCurrentPosition() : savedPosition);
            ed.putInt("duration", mediaPlayer != null && prepared ? mediaPlayer.getDuration() : fileDuration);
        } else {
            ed.putString("streamname", streamName);
            ed.putString("streamdesc", streamDesc);
            ed.putString("streamimage", streamImage);
            ed.putBoolean("isStreamedPodcast", streamedPodcast);
            ed.putInt("currentposition", mediaPlayer != null ? mediaPlayer.getCurrentPosition() : savedPosition);
            if (feed != null && !feed.isEmpty()) {
                ed.putString("feed", feed);
            } else {
                ed.remove("feed");
            }
        }

        ed.putInt("repeatmode", repeatMode);
        // The A-B bounds are written only in mode 5, and restoreState reads them back only in mode
        // 5.
        if (repeatMode == 5) {
            ed.putInt("repeatab_from", loopFrom);
            ed.putInt("repeatab_to", loopTo);
        }

        ed.apply();
        Log.d("tinyService", "saveState()");
    }

    /**
     * Fills artist, album, title and art path from MediaInfoLoader's array in that order. When
     * nothing is found, the file name without its extension becomes the title and the other fields
     * are left empty. Feed and chapter are cleared because plain tags carry neither.
     */
    private void readTags(File file) {
        feed = null;
        currentChapter = null;
        String[] trackinfo = MediaInfoLoader.queryMediaInfo(this, file.getPath(), true);
        if (trackinfo != null) {
            artist = trackinfo[0];
            album = trackinfo[1];
            songTitle = trackinfo[2];
            artPath = trackinfo[3];
        } else {
            artist = "";
            album = "";
            songTitle = UrlUtils.stripExtension(file.getName());
            artPath = "";
        }

    }

    /**
     * Files whose path contains "/Podcasts/" use sidecar files in the same folder. For example,
     * ".../Podcasts/Show/ep1.mp3" takes its art from ".image_ep1", else ".image", and its episode
     * data from ".meta_ep1". Without episode data it falls back to the tags, as other files do.
     */
    private void loadMetadata(File file, String caller) {
        streamedPodcast = false;
        Log.d("tinyService", "Loading metadata. reason: " + caller);
        if (file.getPath().contains("/Podcasts/")) {
            artPath = new File(file.getParentFile(), ".image_" + UrlUtils.stripExtension(file.getName())).exists() ? file.getParent() + File.separator + ".image_" + UrlUtils.stripExtension(file.getName()) : new File(file.getParentFile(), ".image").exists() ? file.getParent() + File.separator + ".image" : "";
            podcast = EpisodeDialog.loadEpisode(new File(file.getParentFile(), ".meta_" + UrlUtils.stripExtension(file.getName())));
            if (podcast != null) {
                songTitle = podcast.title != null ? podcast.title : UrlUtils.stripExtension(file.getName());
                artist = podcast.author != null ? podcast.author : "";
                // The show title becomes the feed name; if it is missing, the folder name is used
                // instead, e.g. "Show".
                feed = podcast.showTitle != null && !podcast.showTitle.isEmpty() ? podcast.showTitle : file.getParentFile().getName();
                album = "";
            } else {
                readTags(file);
            }
        } else {
            podcast = null;
            readTags(file);
        }
    }

    /**
     * Picks the chapter with start <= position < next start; the last chapter runs to the end of
     * the stream or file. For example, with startSeconds {0, 60000, 180000} and position 90000,
     * chapter 1 is chosen with from 60000 and to 180000. A position before the first start leaves
     * the previous chapter fields unchanged. Returns true only when the chapter title changed.
     */
    private boolean updateChapter(boolean broadcast) {
        // Chapters are computed only when the podcast has chapters and something is loaded, paused
        // or playing. In any other case the chapter is cleared so stale titles are not broadcast.
        if (podcast != null && podcast.chapters != null && (trackLoaded || paused || ((mediaPlayer != null && mediaPlayer.isPlaying()) || streamedPodcast))) {
            int position = prepared ? mediaPlayer.getCurrentPosition() : savedPosition;
            String prev = currentChapter;
            for (int t = 0; t < podcast.chapters.titles.length; t++) {
                if (position >= podcast.chapters.startSeconds[t]) {
                    if (t < podcast.chapters.titles.length - 1 && position < podcast.chapters.startSeconds[t + 1]) {
                        currentChapter = podcast.chapters.titles[t];
                        chapterIndex = t;
                        chapterFrom = podcast.chapters.startSeconds[t];
                        chapterTo = podcast.chapters.startSeconds[t + 1];
                    } else if (t == podcast.chapters.titles.length - 1) {
                        currentChapter = podcast.chapters.titles[t];
                        chapterIndex = t;
                        chapterFrom = podcast.chapters.startSeconds[t];
                        chapterTo = streaming && streamDuration != -1 ? streamDuration : (mediaPlayer != null && prepared ? mediaPlayer.getDuration() : fileDuration);
                    }
                }
            }

            // Only a change of title counts. The broadcast flag lets callers that send their own
            // UI update right afterwards, such as onPrepared, avoid sending two.
            if (currentChapter != null && !currentChapter.equals(prev)) {
                if (broadcast) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        updateNotification();
                    }
                    broadcastUiUpdate("chapterchanged");
                }

                return true;
            }
        } else {
            currentChapter = null;
            chapterIndex = -1;
        }
        return false;

    }

    private void broadcastError(String error) {
        Intent msg = new Intent("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_ERROR");
        msg.putExtra("message", error);
        sendBroadcast(msg);
    }

    private void broadcastInfo(String msg) {
        Intent msgbrd = new Intent("com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_INFO");
        msgbrd.putExtra("message", msg);
        sendBroadcast(msgbrd);
    }

    /**
     * "sleeptime" is in minutes; 0 or a missing extra cancels any running timer. For 15 minutes,
     * seconds is 900 and the CountDownTimer runs 900000 ms with one-second ticks. A new request
     * always replaces the running timer.
     */
    private void setSleepTimer(Intent passedIntent) {
        final int seconds = passedIntent.getIntExtra("sleeptime", 0) * 60;

        if (seconds <= 0) {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
            sleepTimer = null;
            broadcastSleepTimer(0);
            broadcastInfo(getString(R.string.service_timercancel));
            return;
        } else {
            broadcastInfo("Sleeping in " + seconds / 60 + " minutes.");
        }

        if (sleepTimer != null) {
            sleepTimer.cancel();
        }

        sleepTimer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("tinyService", "time " + millisUntilFinished);
                // The expression reduces to the whole seconds remaining: at millisUntilFinished
                // 899400 it sends 899.
                broadcastSleepTimer((seconds - (seconds - (int) (millisUntilFinished / 1000))));
            }

            public void onFinish() {
                Log.d("tinyService", "Sleeping after" + seconds / 60 + " mins");
                // At the end, playback pauses only if it is running; the zero broadcast clears the
                // countdown in the UI either way.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
                broadcastSleepTimer(0);
            }

        }.start();
    }

    /**
     * Routes through setRepeatMode with mode 0, which also cancels the repeat timer, clears
     * shuffle history and broadcasts the new mode.
     */
    protected void resetRepeatMode() {
        setRepeatMode(new Intent().putExtra("repeatmode", 0));
    }

    /**
     * Clears the current track but keeps the playlist. The UI update goes out before the player is
     * released, so it still carries the live position. The idle timeout then starts, so a stopped
     * service shuts itself down.
     */
    protected void stopPlayback() {
        Log.d("tinyService", "stop()");
        paused = false;
        currentIndex = -1;
        currentFile = null;
        broadcastUiUpdate("stop()");
        // releasePlayer frees only a prepared player, and clears prepared itself.
        releasePlayer();
        startNotificationTimeout();
        notifier.stopForeground();
    }

    /**
     * The first call creates the player, with a partial wake mode, every listener and the music
     * stream type. Later calls reset the same player to its idle state so a new data source can be
     * set. The optional extra wake lock has no timeout and is released in releasePlayer. The
     * equalizer is created last because it attaches to this player's audio session.
     */
    @SuppressLint("WakelockTimeout")
    void preparePlayer() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            if (alternateWakelock) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tinyPlayer wakelock");
                wakeLock.acquire();
                Log.d("tinyService", "alternate wakelock");
            }

            // Set listeners
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            mediaPlayer.reset();
        }

        if (eqEnabled) {
            createEqualizer();
        }

    }

    /**
     * Without a prepared player, the target is stored in savedPosition and the progress tick
     * reports it, so the UI moves now and playback later starts there.
     */
    protected void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        } else {
            savedPosition = position;
            progressUpdater.run();
        }
    }

    /**
     * When broadcast is true, the player prepares asynchronously, and onPrepared starts playback
     * unless startPaused and sends the UI update. When it is false, the player prepares
     * synchronously and nothing is started. seekTo -1 means no seek. Local playback gives up the
     * Wi-Fi lock that streams hold.
     */
    protected void playTrack(int index, boolean broadcast, boolean startPaused, int seekTo) {

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        streaming = false;
        streamDuration = -1;

        // An invalid index or missing file reports an error but stops playback only if nothing was
        // current, so a failed skip leaves the running track alone.
        if (!hasPlaylist() || playlist.size() <= index || index == -1) {
            broadcastError("Playlist empty");
            Log.d("tinyService", "Playlist empty");
            if (currentIndex == -1) {
                stopPlayback();
            }

            return;
        }

        trackLoaded = false;
        currentFile = new File(playlist.get(index));

        File currentTrack = new File(playlist.get(index));
        if (!currentTrack.exists() || !currentTrack.isFile()) {
            broadcastError(currentTrack.getName() + " is no File or does not exist");
            Log.d("tinyService", "Item is no File or does not exist.");
            if (currentIndex == -1) {
                stopPlayback();
            }
            return;
        }
        loadMetadata(currentTrack, "play()");
        // currentIndex changes only after both checks pass, so a failed attempt keeps the previous
        // index.
        currentIndex = index;
        paused = startPaused;
        try {
            prepared = false;
            preparePlayer();
            mediaPlayer.setDataSource(currentTrack.getAbsolutePath());

            if (broadcast) {
                // A target of 0 is not stored, since a freshly prepared file already starts there.
                if (seekTo != -1 && seekTo > 0) {
                    seekOnPrepare = seekTo;
                }
                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.prepare();
                prepared = true;
                if (seekTo != -1) {
                    mediaPlayer.seekTo(seekTo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * The current index follows the current file into the new list (a reorder moves it), and is
     * sent before the list so the page marks the right row. Otherwise it survives a list
     * replacement only if it is still in range.
     */
    protected void fillList(Intent passedIntent) {
        // The list is replaced, not merged. Shuffle history refers to old indices, so it is
        // cleared with it.
        playlist.clear();
        playHistory.clear();
        playlist.addAll(passedIntent.getStringArrayListExtra("list"));
        int currentFileIndex = currentFile != null ? playlist.indexOf(currentFile.getPath()) : -1;
        if (currentFileIndex != -1) {
            currentIndex = currentFileIndex;
            broadcastUiUpdate("fillList");
        } else if (currentIndex >= playlist.size()) {
            currentIndex = -1;
        }

        broadcastPlaylistUpdate();

        streaming = false;
        savePlaylist();
    }

    /**
     * Opens a stream in three steps of one AsyncTask. onPreExecute, on the main thread, sets the
     * metadata and the one-entry playlist, shows the progress dialog and takes the Wi-Fi lock.
     * doInBackground resolves the URL. onPostExecute prepares the player asynchronously. broadcast
     * is true for user requests, which also show controls and end an A-B loop; resumeStream passes
     * false.
     */
    protected void openStream(final Intent passedIntent, final boolean broadcast) {

        showControls = broadcast;
        if ((broadcast && repeatMode == 5) || repeatMode == 1) {
            resetRepeatMode();
        }
        AsyncTask<Void, Void, String> inflatePlaylist = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                // A cancel(true) from onPreExecute is seen here, and the cancelled task then skips
                // onPostExecute.
                if (isCancelled()) {
                    return null;
                }

                if (streamedPodcast && podcast != null) {
                    // Saves the episode to the cache file that restoreState reads back after the
                    // service restarts.
                    FileSerializer.writeObjectToFile(podcast, new File(getCacheDir(), ".cache"));
                }
                String direct;
                try {

                    // A URL whose file name ends in ".pls" in any case, such as "radio.PLS", is
                    // replaced by one random entry read from that list.
                    direct = UrlUtils.getFileNameFromUrl(playlist.get(0)).toLowerCase().endsWith(".pls") ? new UrlListReader(playlist.get(0)).randomUrl() : null;
                } catch (MalformedURLException e) {
                    direct = null;
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                } catch (IOException e) {
                    direct = null;
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }

                // When the list yields no http URL, or the entry was no list, the original URL is
                // followed through its redirects instead.
                return UrlUtils.isHttpUrl(direct) ? UrlUtils.resolveRedirects(direct) : UrlUtils.resolveRedirects(playlist.get(0));

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // "seekto" lets resumeStream continue a streamed episode where it stopped;
                // onPrepared applies it.
                if (passedIntent.hasExtra("seekto")) {
                    seekOnPrepare = passedIntent.getIntExtra("seekto", -1);
                }

                // A new episode object replaces the current one. The flag alone, as resumeStream
                // sends it, reuses the episode already held.
                if (passedIntent.hasExtra("podcastobj") || passedIntent.getBooleanExtra("isStreamedPodcast", false)) {
                    if (passedIntent.hasExtra("podcastobj")) {
                        podcast = (PodcastParser.Episode) passedIntent.getSerializableExtra("podcastobj");
                    }
                    try {
                        applyPodcast();
                    } catch (Exception ignored) {
                        podcast = null;
                        streamDuration = -1;
                        streamedPodcast = false;
                        cancel(true);
                        return;
                    }

                } else {
                    // A plain stream takes its name, description, image and feed from the intent
                    // extras, each defaulting to an empty string.
                    podcast = null;
                    streamDuration = -1;
                    streamedPodcast = false;
                    playlist.clear();
                    playlist.add(passedIntent.getStringExtra("streamurl"));
                    streamUrl = playlist.get(0);
                    savePlaylist();
                    currentIndex = 0;
                    streamName = passedIntent.hasExtra("streamname") ? passedIntent.getStringExtra("streamname") : "";
                    streamDesc = passedIntent.hasExtra("streamdesc") ? passedIntent.getStringExtra("streamdesc") : "";
                    streamImage = passedIntent.hasExtra("streamimage") ? passedIntent.getStringExtra("streamimage") : "";
                    feed = passedIntent.hasExtra("feed") ? passedIntent.getStringExtra("feed") : "";
                    artist = "";
                }

                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                Intent warnUser = new Intent(selfService, tinyProgressDialog.class);
                warnUser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                warnUser.putExtra("title", "Connecting...");
                warnUser.putExtra("message", playlist.get(0));
                startActivity(warnUser);
                streaming = true;
                // A stream has no file: the last local track would otherwise be scrobbled as paused
                // and resumed with it.
                currentFile = null;
                trackLoaded = false;
                if (wifiLock == null) {
                    wifiLock = ((WifiManager) getApplication().getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "stream lock");
                    // One release frees it however many streams were opened meanwhile.
                    wifiLock.setReferenceCounted(false);
                }
                wifiLock.acquire();
            }

            @Override
            protected void onPostExecute(String resolvedUrl) {
                super.onPostExecute(resolvedUrl);
                if (isCancelled()) {
                    return;
                }

                // The progress dialog switches from "Connecting..." to "Buffering..." now that the
                // URL is resolved.
                sendBroadcast(new Intent("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_UPDATE_MESSAGE").putExtra("title", "Buffering...").putExtra("message", playlist.get(0)));
                try {
                    playlist.set(0, resolvedUrl);
                    streamUrl = resolvedUrl;
                    // preparePlayer may have just created a new player, so the reset and data
                    // source follow it, and prepared is cleared first for onPrepared to set again.
                    tinyService.this.preparePlayer();
                    tinyService.this.updateNotification();
                    broadcastPlaylistUpdate();
                    prepared = false;
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(resolvedUrl);
                    mediaPlayer.prepareAsync();
                    // Until the player is prepared, the UI shows the target position, e.g. 120000
                    // for a resumed episode, or 0.
                    savedPosition = seekOnPrepare != -1 ? seekOnPrepare : 0;
                    bufferPercent = 0;
                    // Chapters are computed without broadcasting, because the UI update on the
                    // next line already carries them.
                    updateChapter(false);
                    broadcastUiUpdate("openStreamandPlay");
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                    // A source the player refuses fails as a stream error does.
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        };

        inflatePlaylist.execute();

    }

    /**
     * Sent only to this package. "showcontrols" is one-shot: the first broadcast after it is set
     * consumes it. A stream reports duration -1 unless a podcast with a known length is loaded.
     * With no player, an unknown stream length is sent as -1.
     */
    protected void broadcastUiUpdate(String caller) {
        // The same intent carries the full snapshot for pages and widget: timing from the player
        // or the saved fields, repeat mode with loop bounds, track or stream metadata, then
        // chapter extras.
        Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_UI_UPDATE");
        intent.setPackage("com.vallalin.tinyplayer");
        intent.putExtra("reason", caller);

        if (mediaPlayer != null) {
            if (!streaming) {
                intent.putExtra("duration", prepared ? mediaPlayer.getDuration() : fileDuration);
            } else if (streaming) {
                intent.putExtra("duration", podcast != null && streamDuration != -1 ? streamDuration : -1);
            }
            // The player's audio session id goes out so receivers can attach to the same session.
            intent.putExtra("mpId", mediaPlayer.getAudioSessionId());
            intent.putExtra("nowPlaying", currentIndex);
            intent.putExtra("currentposition", prepared ? mediaPlayer.getCurrentPosition() : savedPosition);
            intent.putExtra("isPlaying", mediaPlayer.isPlaying());
            intent.putExtra("isPaused", paused);
            if (showControls) {
                showControls = false;
                intent.putExtra("showcontrols", true);
            }
        } else {
            intent.putExtra("nowPlaying", currentIndex);
            intent.putExtra("currentposition", savedPosition);
            intent.putExtra("duration", !streaming ? fileDuration : (streamDuration != -1 ? streamDuration : -1));
            intent.putExtra("isPlaying", false);
            intent.putExtra("isPaused", true);
        }

        intent.putExtra("repeatmode", repeatMode);
        if (repeatMode == 5) {
            intent.putExtra("fromtime", loopFrom);
            intent.putExtra("totime", loopTo);
        }
        intent.putExtra("isStream", streaming);

        // Track metadata is sent only when a local file is set; after stopPlayback clears
        // currentFile, the update carries no track.
        if (!streaming) {
            if (currentFile != null) {
                intent.putExtra("track", currentFile.getPath());
                intent.putExtra("trackArtist", artist);
                intent.putExtra("trackAlbum", album);
                intent.putExtra("trackSong", songTitle);
                intent.putExtra("trackArt", artPath);
            }
        } else {
            intent.putExtra("buffer", bufferPercent);
            intent.putExtra("streamname", streamName);
            intent.putExtra("streamdesc", streamDesc);
            intent.putExtra("streamimage", streamImage);
            if (artist != null && !artist.isEmpty()) {
                intent.putExtra("trackArtist", artist);
            }
            if (hasPlaylist()) {
                intent.putExtra("streamurl", playlist.get(0));
            }
            if (streamedPodcast) {
                intent.putExtra("isStreamedPodcast", true);
            }

        }
        if (feed != null && !feed.isEmpty()) {
            intent.putExtra("feed", feed);
        }
        addChapterExtras(intent);
        sendBroadcast(intent);
    }

    /**
     * Reads a preset's band levels from a temporary Equalizer on audio session 0 with priority -1,
     * and releases it before returning, so no effect stays active.
     */
    protected short[] getPresetLevels(short presetnum) {
        Equalizer eq = new Equalizer(-1, 0);
        eq.usePreset(presetnum);
        short[] result = new short[eq.getNumberOfBands()];
        for (short i = 0; i < result.length; i++) {
            result[i] = eq.getBandLevel(i);
        }
        eq.release();
        return result;
    }

    /**
     * If a track is playing, its file is remembered before the list is emptied, so a later
     * fillList can find that file in the new list and restore its index.
     */
    protected void clearPlaylist() {
        if (hasPlaylist() && mediaPlayer != null && mediaPlayer.isPlaying() && currentIndex != -1) {
            currentFile = new File(playlist.get(currentIndex));
        }
        playlist.clear();
        playHistory.clear();
        currentIndex = -1;
        broadcastPlaylistUpdate();
        savePlaylist();
    }

    protected void broadcastSleepTimer(int seconds) {
        Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SLEEPTIMER_UPDATE");
        intent.putExtra("sleeptime", seconds);
        sendBroadcast(intent);
    }

    /**
     * "tracknr" defaults to 0 and "seekto" to -1. One-shot track modes (stop after current, A-B
     * loop) are reset because they belonged to the previous queue.
     */
    protected void fillListAndPlay(Intent passedIntent) {
        showControls = true;
        fillList(passedIntent);
        if (repeatMode == 5 || repeatMode == 1) {
            resetRepeatMode();
        }
        playTrack(passedIntent.getIntExtra("tracknr", 0), true, false, passedIntent.getIntExtra("seekto", -1));
    }

    /**
     * Needs a non-null player; it only starts one that is not already playing, and clears paused.
     */
    void startPlayback() {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            paused = false;
        }
    }

    protected void appendList(Intent passedIntent) {
        playlist.addAll(passedIntent.getStringArrayListExtra("list"));
        broadcastPlaylistUpdate();
        savePlaylist();
    }

    protected void broadcastServerDies() {
        Intent answer = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_SERVER_WANTS_TO_SHUTDOWN");
        sendBroadcast(answer);
    }

    /**
     * "tracknr" counts within the appended part: with 10 entries and 3 appended, tracknr 1 plays
     * index 11. Both branches pass the same arguments when "seekto" is -1.
     */
    protected void appendListAndPlay(Intent passedIntent) {
        showControls = true;
        int startIndex = playlist.size();
        appendList(passedIntent);
        if (repeatMode == 5 || repeatMode == 1) {
            resetRepeatMode();
        }
        if (passedIntent.getIntExtra("seekto", -1) == -1) {
            playTrack(startIndex + passedIntent.getIntExtra("tracknr", 0), true, false, -1);
        } else {
            playTrack(startIndex + passedIntent.getIntExtra("tracknr", 0), true, false, passedIntent.getIntExtra("seekto", -1));
        }
    }

    /**
     * The player is released before saving so releasePlayer copies the live position into
     * savedPosition first. saveState then stores it, because the player reference is gone.
     */
    protected void exit() {
        Log.d("tinyService", "exit()");
        // The player is released before the state is saved, so its live position goes into
        // savedPosition first and then into the preferences.
        releasePlayer();
        saveState();
        broadcastUiUpdate("exit()");
        notifier.stopForeground();
        stopSelf();
    }

    /**
     * Deleting the current entry plays whichever entry slides into its place: with [a, b, c],
     * current 1 and delete 1, c plays. Deleting an earlier entry only shifts the current index
     * down.
     */
    protected void deletePlaylistItem(Intent passedIntent) {
        int idelete = passedIntent.getIntExtra("tracknr", -1);
        if (idelete < playlist.size() && idelete >= 0) {
            playlist.remove(idelete);
            if (currentIndex == idelete) {
                playTrack(currentIndex, true, false, -1);
            } else if (currentIndex > idelete) {
                currentIndex--;
                broadcastUiUpdate("deletePlaylistItem");
            }
            // The list goes out after the index has moved, so the page marks the right row.
            broadcastPlaylistUpdate();
            savePlaylist();
        }
    }

    /**
     * Jumps forward by forwardMs, or goes to the next track when the jump would reach the end.
     * With forwardMs 30000, duration 200000 and position 180000, 210000 exceeds the end, so
     * skipNext runs. A restored track does the same check against savedPosition and either known
     * duration.
     */
    protected void fastForward() {
        if (mediaPlayer != null && prepared) {
            if (((mediaPlayer.isPlaying() || paused) && mediaPlayer.getDuration() > (mediaPlayer.getCurrentPosition() + forwardMs))) {
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + forwardMs);
            } else {
                skipNext();
            }
        } else if (trackLoaded) {
            if ((fileDuration > (savedPosition + forwardMs)) || (streamDuration > (savedPosition + forwardMs))) {
                savedPosition += forwardMs;
                progressUpdater.run();
            } else {
                skipNext();
            }

        }
    }

    /**
     * Handles one equalizer request per intent, checking the extras in this order: "eqenabled",
     * "preset", "bandnr", "reseteq", "eqinfo". Changes reach the live equalizer when one exists
     * and are always kept in eqBands, which createEqualizer reapplies and savePreferences stores.
     */
    protected void handleEqualizerIntent(Intent passedIntent) {
        if (passedIntent.hasExtra("eqenabled")) {
            eqEnabled = passedIntent.getBooleanExtra("eqenabled", false);
            Intent eqBcast = new Intent("com.vallalin.tinyplayer.tinyPlayer.ACTION_EQUALIZER_INFO");
            eqBcast.putExtra("eqenabled", eqEnabled);
            sendBroadcast(eqBcast);
            if (equalizer != null) {
                equalizer.setEnabled(eqEnabled);
            } else {
                // With no player yet, the enabled flag takes effect when preparePlayer next calls
                // createEqualizer.
                if (eqEnabled && mediaPlayer != null) {
                    createEqualizer();
                }
            }

        } else if (passedIntent.hasExtra("preset")) {
            // With a live equalizer, the preset is applied to it and its resulting levels are
            // copied into eqBands; without one, the levels come from a temporary equalizer via
            // getPresetLevels.
            if (equalizer != null) {
                equalizer.usePreset((short) passedIntent.getIntExtra("preset", 0));
                for (short i = 0; i < eqBands.length; i++) {
                    eqBands[i] = equalizer.getBandLevel(i);
                }
            } else {
                short[] newbands = getPresetLevels((short) passedIntent.getIntExtra("preset", 0));
                if (newbands != null && newbands.length > 0) {
                    eqBands = newbands;
                }
            }
            broadcastEqualizerInfo();
        } else if (passedIntent.hasExtra("bandnr")) {
            eqBands[passedIntent.getShortExtra("bandnr", (short) 0)] = passedIntent.getShortExtra("bandvalue", (short) 0);
            if (equalizer != null) {
                equalizer.setBandLevel(passedIntent.getShortExtra("bandnr", (short) 0), passedIntent.getShortExtra("bandvalue", (short) 0));
            }
        } else if (passedIntent.hasExtra("reseteq")) {
            // A reset means preset 0, the same preset initEqualizerDefaults-style reads use; when
            // that is unavailable, every band is set to level 0.
            if (equalizer != null && equalizer.getNumberOfPresets() > 0) {
                equalizer.usePreset((short) 0);
                for (short i = 0; i < eqBands.length; i++) {
                    eqBands[i] = equalizer.getBandLevel(i);
                }
            } else {
                short[] result = getPresetLevels((short) 0);
                if (result == null || result.length <= 0) {
                    for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                        if (equalizer != null) {
                            equalizer.setBandLevel(i, (short) 0);
                        }

                        eqBands[i] = 0;
                    }
                } else {
                    eqBands = result;
                }
            }
            broadcastEqualizerInfo();
        } else if (passedIntent.hasExtra("eqinfo")) {
            broadcastEqualizerInfo();
        }
    }

    /**
     * Goes back rewindMs, never below 0, and in A-B mode never before loopFrom. With rewindMs
     * 10000, position 4000 gives 0; with loopFrom 30000 and position 35000, 25000 is raised to
     * 30000.
     */
    protected void rewind() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((repeatMode == 5 && loopFrom > mediaPlayer.getCurrentPosition() - rewindMs) ? loopFrom : Math.max(mediaPlayer.getCurrentPosition() - rewindMs, 0));
        } else if (trackLoaded) {
            savedPosition = ((repeatMode == 5 && loopFrom > savedPosition - rewindMs) ? loopFrom : Math.max(savedPosition - rewindMs, 0));
            progressUpdater.run();
        }

    }

    /**
     * With "tracknr" it plays that track, first pushing the current index for shuffle's back
     * navigation. Without it, it resumes a prepared player, reloads a restored track at
     * savedPosition, or plays the current index from the start.
     */
    protected void playOrResume(Intent passedIntent) {
        if (passedIntent.getIntExtra("tracknr", -1) != -1) {
            showControls = true;
            if (repeatMode == 4) {
                playHistory.add(currentIndex);
            }
            playTrack(passedIntent.getIntExtra("tracknr", -1), true, false, -1);
        } else if (mediaPlayer != null && !mediaPlayer.isPlaying() && prepared) {
            mediaPlayer.start();
            paused = false;
            progressUpdater.run();
            updateNotification();
            if (scrobble) {
                ScrobbleBroadcaster.broadcastPlayStateArray(this, 1, MediaInfoLoader.queryFileInfo(this, currentFile));
            }
            broadcastUiUpdate("resume");
        } else if (trackLoaded) {
            playTrack(currentIndex, true, false, savedPosition);
        } else {
            playTrack(currentIndex, true, false, -1);
        }
    }

    /**
     * Previous-button logic. In A-B mode it goes back to loopFrom. For local files it tries the
     * previous chapter, then restarting a track more than 3 s in, then shuffle history, then the
     * previous or first track. For streams it tries the chapter, then restarts a stream of known
     * length, and does nothing for a live one.
     */
    protected void skipBack() {
        if (repeatMode == 5) {
            if (prepared) {
                seekTo(loopFrom);
            } else {
                savedPosition = loopFrom;
                progressUpdater.run();
            }
            return;
        }

        if (!streaming) {
            if (!chapterNavigation || !previousChapter()) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.getCurrentPosition() > 3000) {
                        seekTo(0);
                    } else if (repeatMode == 4) {
                        int nextIndex = currentIndex;
                        if (playHistory.size() > 0) {
                            nextIndex = playHistory.get(playHistory.size() - 1);
                            playHistory.remove(playHistory.size() - 1);
                        }
                        // The new track keeps the current paused state, so going back while paused
                        // stays paused.
                        playTrack(nextIndex, true, paused, -1);
                    } else if (currentIndex > 0) {
                        playTrack(currentIndex - 1, true, paused, -1);
                    } else {
                        playTrack(0, true, paused, -1);
                    }
                } else {
                    // Without a player the same 3 s rule works on savedPosition, and a restored
                    // track loads paused because trackLoaded is true.
                    if (savedPosition > 3000) {
                        savedPosition = 0;
                        progressUpdater.run();
                    } else if (repeatMode == 4) {
                        int nextIndex = currentIndex;
                        if (playHistory.size() > 0) {
                            nextIndex = playHistory.get(playHistory.size() - 1);
                            playHistory.remove(playHistory.size() - 1);
                        }
                        playTrack(nextIndex, true, trackLoaded, -1);
                    } else if (currentIndex > 0) {
                        playTrack(currentIndex - 1, true, trackLoaded, -1);
                    } else {
                        playTrack(0, true, trackLoaded, -1);
                    }
                }
            }
            return;
        } else if (!streaming || !chapterNavigation || !previousChapter()) {
            if (streaming && (prepared && streamDuration != -1)) {
                seekTo(0);
                return;
            } else if (streamDuration == -1) {
                return;
            }
        } else {
            return;
        }
        // Reached only for a stream of known length with no prepared player, so the restart is
        // stored in savedPosition.
        savedPosition = 0;
        progressUpdater.run();

    }

    /**
     * Uses a 3 s grace period. More than 3 s into a chapter jumps to that chapter's start;
     * otherwise it goes to the previous chapter. In the first chapter it goes to 0 once past 3 s.
     * For example, with startSeconds {0, 60000, 180000}, position 65000 goes to 60000 and 61500 goes
     * to 0. Returns false when it did nothing, so the caller falls back to track navigation.
     */
    protected boolean previousChapter() {
        if (podcast != null && podcast.chapters != null && chapterIndex != -1) {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer.getCurrentPosition() > (podcast.chapters.startSeconds[chapterIndex] + 3000)) {
                    seekTo(podcast.chapters.startSeconds[chapterIndex]);
                    return true;
                } else if (chapterIndex > 0) {
                    seekTo(podcast.chapters.startSeconds[chapterIndex - 1]);
                    return true;
                } else if (mediaPlayer.getCurrentPosition() > 3000) {
                    seekTo(0);
                    return true;
                }
            } else if (trackLoaded) {
                // For a restored track, the same rules apply to savedPosition, and the tick
                // reports the new position.
                if (savedPosition > (podcast.chapters.startSeconds[chapterIndex] + 3000)) {
                    savedPosition = podcast.chapters.startSeconds[chapterIndex];
                    progressUpdater.run();
                    return true;
                } else if (chapterIndex > 0) {
                    savedPosition = podcast.chapters.startSeconds[chapterIndex - 1];
                    progressUpdater.run();
                    return true;
                } else if (savedPosition > 3000) {
                    savedPosition = 0;
                    progressUpdater.run();
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Next-button logic. For local files it tries the next chapter, then shuffle or the next
     * track, wrapping from the last entry to 0. A stream can only move by chapter, since it is a
     * single entry.
     */
    protected void skipNext() {
        if (!streaming) {
            if (!chapterNavigation || !nextChapter()) {
                if (repeatMode == 4) {
                    Random r = new Random();
                    // Shuffle picks a random index different from the current one and pushes the
                    // current index so skipBack can return to it.
                    int rand = currentIndex;
                    playHistory.add(currentIndex);
                    // a single-track playlist has no other track to pick, an empty one none at all
                    while (rand == currentIndex && (playlist.size() > 1 || currentIndex == -1 && !playlist.isEmpty())) {
                        rand = r.nextInt(playlist.size());
                    }
                    // A restored session with no player loads the new track paused rather than
                    // starting it.
                    if (trackLoaded) {
                        playTrack(rand, true, true, -1);
                    } else {
                        playTrack(rand, true, paused, -1);
                    }
                } else {
                    if (currentIndex + 1 < playlist.size()) {
                        // A session that is paused or restored stays paused on the next track.
                        playTrack(currentIndex + 1, true, (trackLoaded || paused), -1);
                    } else {
                        playTrack(0, true, (trackLoaded || paused), -1);
                    }
                }
            }
        } else if (chapterNavigation) {
            nextChapter();
        }
    }

    /**
     * Mode 5 takes "fromtime" and "totime" and, unless "seekToFromTime" is false, jumps to the
     * loop start. Choosing the active mode again turns it off unless the request comes from the
     * options menu: mode 2 followed by 2 gives 0, but with "fromoptionsmenu" it stays 2.
     */
    protected void setRepeatMode(Intent passedIntent) {
        if (passedIntent.getIntExtra("repeatmode", 0) == 5) {
            repeatMode = 5;
            loopFrom = passedIntent.getIntExtra("fromtime", 0);
            loopTo = passedIntent.getIntExtra("totime", 0);
            if (passedIntent.getBooleanExtra("seekToFromTime", true) && mediaPlayer != null && prepared) {
                mediaPlayer.seekTo(loopFrom);
            }
        } else {
            if (repeatTimer != null) {
                repeatTimer.cancel();
                repeatTimer = null;
            }
            if (passedIntent.getIntExtra("repeatmode", 0) == repeatMode && !passedIntent.getBooleanExtra("fromoptionsmenu", false)) {
                repeatMode = 0;
            } else {
                repeatMode = passedIntent.getIntExtra("repeatmode", 0);
            }
        }
        if (repeatMode != 4) {
            playHistory.clear();
        }
        broadcastUiUpdate("setRepeatMode");
    }

    /**
     * The key prefix picks the type and is stripped before storing: "int_rewtime" with value 10
     * writes rewtime = 10. "reset" clears every service preference. commit writes synchronously,
     * and loadPreferences then rereads all settings.
     */
    @SuppressLint("ApplySharedPref")
    void onPreferenceChanged(Intent passedIntent) {
        Log.d("tinyService", "service config change " + passedIntent.getStringExtra("key"));
        if (passedIntent.getBooleanExtra("reset", false)) {
            getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit().clear().commit();
            Log.d("tinyService", "RESET!");
        } else {
            if (passedIntent.getStringExtra("key").startsWith("int_")) {
                SharedPreferences.Editor editor = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit();
                editor.putInt(passedIntent.getStringExtra("key").replace("int_", ""), passedIntent.getIntExtra("value", 0));
                editor.commit();
                Log.d("tinyService", "...to value " + passedIntent.getIntExtra("value", 0));
            } else if (passedIntent.getStringExtra("key").startsWith("bool_")) {
                SharedPreferences.Editor editor = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit();
                editor.putBoolean(passedIntent.getStringExtra("key").replace("bool_", ""), passedIntent.getBooleanExtra("value", false));
                editor.commit();
                Log.d("tinyService", "...to value " + passedIntent.getBooleanExtra("value", false));
            }

        }
        loadPreferences();
        // While in the foreground, the notifier's startForeground is called again after the
        // settings change.
        if (notifier != null && notifier.isForeground()) {
            notifier.startForeground();
        }
    }

    /**
     * Moves to the next chapter's start. It returns false in the last chapter or without chapters,
     * so skipNext advances a whole track instead.
     */
    protected boolean nextChapter() {
        if (podcast != null && podcast.chapters != null && chapterIndex != -1 && chapterIndex < podcast.chapters.titles.length - 1) {
            if (mediaPlayer != null && prepared) {
                seekTo(podcast.chapters.startSeconds[chapterIndex + 1]);
                return true;
            } else if (trackLoaded) {
                savedPosition = podcast.chapters.startSeconds[chapterIndex + 1];
                progressUpdater.run();
            }
            return true;
        }
        return false;
    }

    /**
     * The equalizer and both locks are released in every case. For a prepared player, position,
     * duration and playing state are copied out before the reset and release, because they cannot
     * be read afterwards.
     */
    void releasePlayer() {
        Log.d("tinyService", "freeing Resources");
        releaseEqualizer();
        if (mediaPlayer != null && prepared) {
            savedPosition = mediaPlayer.getCurrentPosition();
            fileDuration = prepared ? mediaPlayer.getDuration() : fileDuration;
            wasPlaying = mediaPlayer.isPlaying();
            prepared = false;
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                mediaPlayer = null;
            }
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    /**
     * Both runnables are removed, so a shutdown already announced can still be called off during
     * its one-second grace period.
     */
    protected void cancelNotificationTimeout() {
        Log.d("tinyService", "Cancelling NotificationTimeout");
        uiHandler.removeCallbacks(timeoutRunnable);
        uiHandler.removeCallbacks(exitRunnable);
    }

    /**
     * Restarts the idle countdown. With the default 60000 ms, clients get the shutdown broadcast
     * after 60 s and exit runs 1 s later. updateNotification cancels it whenever playback
     * resumes.
     */
    protected void startNotificationTimeout() {
        Log.d("tinyService", "Starting NotificationTimeout");
        uiHandler.removeCallbacks(timeoutRunnable);
        uiHandler.removeCallbacks(exitRunnable);
        uiHandler.postDelayed(timeoutRunnable, pausedNotificationTimeout);
    }

    /**
     * Any call counts as activity and cancels the idle timeout; the notifications setting then
     * decides whether the service runs in the foreground.
     */
    protected void updateNotification() {
        cancelNotificationTimeout();
        if (showNotifications) {
            notifier.startForeground();
        } else {
            notifier.stopForeground();
        }
    }

    /**
     * Binding is refused; clients talk to the service only through start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only a changed percentage triggers a tick, which limits repeated progress broadcasts while
     * buffering.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        if (bufferPercent != i) {
            bufferPercent = i;
            progressUpdater.run();
        }
    }

    /**
     * In A-B mode the track is reloaded at loopFrom, which covers an end the per-tick check
     * missed. For local files the next step depends on repeatMode: with mode 0 at index 4 of 5 it
     * stops, while with mode 3 it wraps to 0. A finished stream reopens in modes 2 and 3 and stops
     * otherwise.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (repeatMode == 5) {
            playTrack(currentIndex, true, false, loopFrom);
        }
        if (!streaming) {
            // The finished track, for the scrobbler: the switch below moves currentFile on.
            File finishedFile = currentFile;
            // With no current track, the saved state is cleared and playback stops; the guard
            // below then skips the repeat switch.
            if (currentIndex == -1) {
                clearSavedState();
                stopPlayback();
            }
            int next = currentIndex;
            // Without a current track (the queue was replaced or cleared) nothing plays next.
            if (currentIndex != -1) switch (repeatMode) {
                case 0:
                    next++;
                    if (next < playlist.size()) {
                        currentIndex = next;
                        playTrack(currentIndex, true, false, -1);
                    } else {
                        clearSavedState();
                        stopPlayback();
                    }
                    break;
                case 1:
                    // Stop-after-current is one-shot: the mode falls back to 0 once it has stopped
                    // playback.
                    repeatMode = 0;
                    clearSavedState();
                    stopPlayback();
                    break;
                case 3:
                    if (currentIndex + 1 < playlist.size()) {
                        currentIndex++;
                        playTrack(currentIndex, true, false, -1);
                    } else {
                        currentIndex = 0;
                        playTrack(currentIndex, true, false, -1);
                    }
                    break;
                case 2:
                    playTrack(currentIndex, true, false, -1);
                    break;
                case 4:
                    Random r = new Random();
                    int rand = currentIndex;
                    playHistory.add(currentIndex);
                    // a single-track playlist has no other track to pick
                    while (rand == currentIndex && (playlist.size() > 1 || currentIndex == -1)) {
                        rand = r.nextInt(playlist.size());
                    }
                    playTrack(rand, true, false, -1);
                    break;
            }
            if (scrobble) {
                // The scrobble states sent by this class are 0 on prepare, 1 on resume, 2 on pause
                // and 3 here on completion.
                ScrobbleBroadcaster.broadcastPlayStateArray(this, 3, MediaInfoLoader.queryFileInfo(this, finishedFile));
            }
        } else if (streaming) {
            if (repeatMode == 3 || repeatMode == 2) {
                resumeStream();
            } else {
                stopPlayback();
            }

        }
    }

    /**
     * Preferences load before the notifier is built, and restorePlaylist runs before restoreState.
     * Audio focus is requested once, for the service's lifetime. The headset receiver listens for
     * plugging and for audio becoming noisy.
     */
    @Override
    public void onCreate() {
        Log.d("tinyService", "onCreate()");
        loadPreferences();
        notifier = new PlayerNotification(this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        headsetReceiver = new HeadsetPlugStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headsetReceiver, filter);

        mediaSession = new MediaSessionCompat(this, this.getClass().getSimpleName());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Only key-down events act, so a button press is handled once rather than again on
        // release.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    return false;
                }

                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            togglePlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            pausePlayback();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            skipNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            skipBack();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            rewind();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            fastForward();
                            break;
                    }
                }
                // Returning true reports every media-button event as handled, including unmapped
                // keys and key-up events.
                return true;
            }
        });
        mediaSession.setActive(true);

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener = new PhoneCallListener(), PhoneStateListener.LISTEN_CALL_STATE);

        // The playlist must be back before restoreState looks up the saved index in it.
        restorePlaylist();
        restoreState();

        started = true;
    }

    /**
     * Undoes what onCreate registered. Playback state is saved by exit before stopSelf; here only
     * the equalizer settings are written, and the player and locks are released.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(headsetReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        mediaSession.release();
        audioManager.abandonAudioFocus(focusListener);
        savePreferences();
        releasePlayer();
        Log.d("tinyService", "onDestroy");
    }

    /**
     * The error code is mapped to a name for the log only. For a local file it reports the failing
     * entry and returns false, so MediaPlayer goes on to call onCompletion and the queue advances
     * by repeat mode. A stream failure cancels the dialog, stops playback and returns true, so no
     * completion follows.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String whatError;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                whatError = "MEDIA_ERROR_UNSUPPORTED";
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                whatError = "MEDIA_ERROR_MALFORMED";
                break;

            case MediaPlayer.MEDIA_ERROR_IO:
                whatError = "MEDIA_ERROR_IO";
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatError = "MEDIA_ERROR_UNKNOWN";
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatError = "MEDIA_ERROR_SERVER_DIED";
                break;

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                whatError = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;

            default:
                whatError = " no error from mediaplayer api";
                break;
        }

        Log.d("tinyService", getString(R.string.service_generalfail) + whatError + " extra:" + extra);

        // A pending seek is dropped so the next successful prepare does not jump to a position
        // meant for the failed item.
        seekOnPrepare = -1;

        if (!streaming) {
            if (hasPlaylist() && playlist.size() > currentIndex) {
                if (playlist.size() > currentIndex && currentIndex != -1) {
                    broadcastError(getString(R.string.service_fopenfailed) + playlist.get(currentIndex));
                }
            } else {
                stopPlayback();
                return true;
            }
            return false;
        } else {
            sendBroadcast(new Intent("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_CANCEL_DIALOG"));
            if (!playlist.isEmpty()) {
                broadcastError(getString(R.string.service_confailed) + " " + playlist.get(0));
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            stopPlayback();
            return true;
        }

    }

    /**
     * Info events are logged; only buffering start and end show a short toast. Returning false
     * leaves default handling to the player.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        String whatInfo;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                whatInfo = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                whatInfo = "MEDIA_INFO_BAD_INTERLEAVING";
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                whatInfo = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                whatInfo = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                whatInfo = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                whatInfo = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                whatInfo = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                whatInfo = "MEDIA_INFO_BUFFERING_START";
                Toast.makeText(this, "Buffering...", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                whatInfo = "MEDIA_INFO_BUFFERING_END";
                Toast.makeText(this, "Done buffering.", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                whatInfo = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            default:
                whatInfo = " no info from mediaplayer api";
                break;
        }

        Log.d("tinyService", getString(R.string.service_generalinfo) + whatInfo + " extra:" + extra);
        return false;
    }

    /**
     * Streams always start; local files start unless the load was meant to stay paused. With a
     * pending seek, updates wait for onSeekComplete through seekPending; otherwise chapter,
     * notification, UI and the progress chain update now.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (streaming) {
            startPlayback();
            sendBroadcast(new Intent("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_CANCEL_DIALOG"));
        } else {
            if (!paused) {
                startPlayback();
            }
            if (scrobble) {
                ScrobbleBroadcaster.broadcastPlayStateArray(this, 0, MediaInfoLoader.queryFileInfo(this, currentFile));

            }
        }
        if (seekOnPrepare != -1) {
            mediaPlayer.seekTo(seekOnPrepare);
            seekOnPrepare = -1;
            seekPending = true;
        } else {
            updateChapter(false);
            updateNotification();
            broadcastUiUpdate("onPrepared()");
            progressUpdater.run();
        }
    }

    /**
     * Each completed seek runs the progress tick, which reports the new position and restarts the
     * chain if playing. Only the seek that follows a prepare sends a full UI update.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (seekPending) {
            seekPending = false;
            updateChapter(false);
            broadcastUiUpdate("onSeekComplete()");
        }
        progressUpdater.run();
        updateNotification();

    }

    /**
     * A null intent arrives when the system restarts the sticky service; the state restored in
     * onCreate is kept. Actions not listed are passed to MediaButtonReceiver, which forwards
     * media-button intents to the session callback set up in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.d("tinyService", "onStartCommand() called with null intent");
            return START_STICKY;
        }
        if (intent.getAction() != null) {
            Log.d("tinyService", "onStartCommand() " + intent);

            switch (intent.getAction()) {
                case "com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY":
                    togglePlay();
                    break;

                case ACTION_PLAY:
                    playOrResume(intent);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_PAUSE":
                    pausePlayback();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_NEXT":
                    skipNext();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_FFWRD":
                    fastForward();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_BACK":
                    skipBack();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_REW":
                    rewind();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY":
                    fillListAndPlay(intent);
                    break;

                case ACTION_FILL_LIST:
                    fillList(intent);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_APPEND_LIST":
                    appendList(intent);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_APPEND_LIST_AND_PLAY":
                    appendListAndPlay(intent);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_DELETE_LISTITEM":
                    deletePlaylistItem(intent);
                    break;

                case ACTION_OPEN_STREAM_AND_PLAY:
                    openStream(intent, true);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_SET_REPEAT_MODE":
                    setRepeatMode(intent);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_UI_UPDATE":
                    broadcastUiUpdate("requested from UI");
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_PROGRESS_UPDATE_WIDGET":
                    broadcastUiUpdate("requested fom widget");
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_REQUEST_LIST_UPDATE":
                    broadcastPlaylistUpdate();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_SEEK_TO":
                    seekFromIntent(intent);
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_ON_PREFERENCE_CHANGED":
                    onPreferenceChanged(intent);
                    break;

                case ACTION_CLEAR_LIST:
                    clearPlaylist();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_EXIT":
                    exit();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_RESET_SHUTDOWN_TIMER":
                    startNotificationTimeout();
                    break;

                case "com.vallalin.tinyplayer.tinyService.ACTION_SLEEP_TIMER":
                    setSleepTimer(intent);
                    break;
                case "com.vallalin.tinyplayer.tinyService.ACTION_EQUALIZER":
                    handleEqualizerIntent(intent);
                    break;


                default:
                    MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
        return START_STICKY;
    }

    protected void seekFromIntent(Intent passedIntent) {
        seekTo(passedIntent.getIntExtra("seekto", -1));
    }

    /**
     * The chapter is computed on demand if none is known yet, so the first UI update after a load
     * already carries it.
     */
    protected void addChapterExtras(Intent intent) {
        if (currentChapter == null || currentChapter.isEmpty()) {
            updateChapter(false);
        }
        if (currentChapter != null && !currentChapter.isEmpty()) {
            intent.putExtra("currentchapter", currentChapter);
            intent.putExtra("chapter_from", chapterFrom);
            intent.putExtra("chapter_to", chapterTo);
        }
    }

    /**
     * Creates the equalizer on the player's session with priority 0, applies the stored levels
     * (loading them first if needed) and sets its enabled state. Without a player it does nothing.
     */
    protected void createEqualizer() {
        if (mediaPlayer != null) {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            if (eqBands == null) {
                loadEqualizerState();
            }

            if (eqBands != null && eqBands.length > 0) {

                for (short i = 0; i < eqBands.length; i++) {
                    equalizer.setBandLevel(i, eqBands[i]);
                }
            }

            equalizer.setEnabled(eqEnabled);
        }
    }

    protected void releaseEqualizer() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    /**
     * Reads the current band levels of a temporary equalizer on session 0, releases it, and saves
     * the levels as the starting values.
     */
    protected void initEqualizerDefaults() {

        Equalizer eq = new Equalizer(-1, 0);
        eqBands = new short[eq.getNumberOfBands()];
        for (short i = 0; i < eqBands.length; i++) {
            eqBands[i] = eq.getBandLevel(i);
        }
        eq.release();
        saveEqualizerState();
    }

    /**
     * Sends the enabled flag and every band level, loading them first if none are held yet.
     */
    protected void broadcastEqualizerInfo() {
        if (eqBands == null) {
            loadEqualizerState();
        }
        Intent eqBcast = new Intent("com.vallalin.tinyplayer.tinyPlayer.ACTION_EQUALIZER_INFO");
        eqBcast.putExtra("eqenabled", eqEnabled);
        eqBcast.putExtra("bandvalues", eqBands);
        sendBroadcast(eqBcast);
    }

    /**
     * Rebuilds an open-stream intent from the current fields. A streamed episode carries its
     * position in "seekto" and continues there; a plain stream reconnects from its URL. broadcast
     * is false, so controls are not forced open and an A-B loop is kept.
     */
    protected void resumeStream() {
        Intent intent = new Intent();
        if (streamedPodcast && podcast != null) {
            intent.putExtra("isStreamedPodcast", true);
            intent.putExtra("seekto", prepared ? mediaPlayer.getCurrentPosition() : savedPosition);
        } else {
            intent.putExtra("streamurl", playlist.get(0));
            intent.putExtra("streamname", streamName);
            intent.putExtra("streamdesc", streamDesc);
            intent.putExtra("streamimage", streamImage);
            if (feed != null && !feed.isEmpty()) {
                intent.putExtra("feed", feed);
            }
        }
        openStream(intent, false);
    }

    /**
     * Each pause saves the full state so a killed process can restore it. The notification is
     * demoted or removed according to the settings, and the idle timeout starts.
     */
    protected void pausePlayback() {
        Log.d("tinyService", "pause()");
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            paused = true;
            saveState();
        }
        if (showNotifications && pausedNotification) {
            notifier.demoteToNotification();
        } else {
            notifier.stopForeground();
        }
        if (scrobble) {
            ScrobbleBroadcaster.broadcastPlayStateArray(this, 2, MediaInfoLoader.queryFileInfo(this, currentFile));
        }
        broadcastUiUpdate("pause()");
        startNotificationTimeout();
    }

    /**
     * For local files without a player, a restored track resumes from savedPosition, no current
     * index starts the list at 0, and an empty list stops. With a player it pauses or resumes. A
     * stream that is not paused or has no player is reopened through resumeStream.
     */
    protected void togglePlay() {
        if (!streaming) {
            if (mediaPlayer == null) {
                if (currentIndex != -1) {
                    if (trackLoaded && hasPlaylist()) {
                        playTrack(currentIndex, true, false, savedPosition);
                    }
                } else if (hasPlaylist()) {
                    playTrack(0, true, false, -1);
                } else {
                    stopPlayback();
                }
            } else if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                playOrResume(new Intent());
            }
        } else if (streaming) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pausePlayback();
            } else if (mediaPlayer == null || !paused) {
                resumeStream();
            } else {
                playOrResume(new Intent());
            }
        }
    }

    /**
     * Stored times are converted to the units used here: rewtime and fftime from seconds to ms (10
     * gives 10000), the idle timeout from minutes to ms. Missing keys fall back to the app
     * resources.
     */
    void loadPreferences() {
        SharedPreferences appPrefs = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE);

        eqEnabled = appPrefs.getBoolean("eqenabled", false);

        rewindMs = appPrefs.getInt("rewtime", getResources().getInteger(R.integer.default_rewtime)) * 1000;
        forwardMs = appPrefs.getInt("fftime", getResources().getInteger(R.integer.default_fftime)) * 1000;
        pauseOnCall = appPrefs.getBoolean("pauseoncall", getResources().getBoolean(R.bool.default_pauseoncall));
        resumeAfterCall = appPrefs.getBoolean("resumeaftercall", getResources().getBoolean(R.bool.default_resumeaftercall));
        alternateWakelock = appPrefs.getBoolean("alternatewakelock", getResources().getBoolean(R.bool.default_alternatewakelock));
        scrobble = appPrefs.getBoolean("scrobble", getResources().getBoolean(R.bool.default_scrobble));

        showNotifications = appPrefs.getBoolean("enablenotifications", getResources().getBoolean(R.bool.default_enablenotifications));
        pausedNotification = appPrefs.getBoolean("pausednotification", getResources().getBoolean(R.bool.default_pausednotification));
        pausedNotificationTimeout = appPrefs.getInt("pausednotificationtimeout", getResources().getInteger(R.integer.default_pausedtimeout)) * 60000;

    }

    /**
     * Only the equalizer state is written here.
     */
    void savePreferences() {
        SharedPreferences.Editor settingsedit = getSharedPreferences(tinyPlayerApp.servicePrefsName, MODE_PRIVATE).edit();

        saveEqualizerState();

        settingsedit.apply();
    }

    /**
     * An absent list is replaced with an empty one, so receivers always get a list.
     */
    protected void broadcastPlaylistUpdate() {
        Intent listUpdateBroadcast = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_LIST_UPDATE");
        if (playlist == null) {
            playlist = new ArrayList<>();
        }
        listUpdateBroadcast.putStringArrayListExtra("list", playlist);
        sendBroadcast(listUpdateBroadcast);
    }

    /**
     * A stream of known length whose position passes that length has the length raised to the
     * position: a declared 3600000 at position 3600500 becomes 3600500.
     */
    protected void broadcastProgress() {
        Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_PROGRESS_UPDATE");
        intent.setPackage("com.vallalin.tinyplayer");
        if (mediaPlayer != null && prepared) {
            intent.putExtra("currentposition", mediaPlayer.getCurrentPosition());
            if (streaming) {
                intent.putExtra("buffer", bufferPercent);
                if (streamDuration != -1 && streamDuration < mediaPlayer.getCurrentPosition()) {
                    streamDuration = mediaPlayer.getCurrentPosition();
                }
            }
        } else {
            intent.putExtra("currentposition", savedPosition);
        }
        sendBroadcast(intent);
    }

    /**
     * Ringing or off-hook pauses playback when pauseOnCall is set, recording whether it was
     * playing. Idle resumes only when both call settings are on and the call interrupted playback.
     * For example, playing, then ringing sets pausedByCall true; answering skips off-hook because
     * pausedByCall is already set; hanging up resumes.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            try {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                        if (pausedByCall && mediaPlayer != null && resumeAfterCall && pauseOnCall) {
                            pausedByCall = false;
                            mediaPlayer.start();
                            paused = false;
                            progressUpdater.run();
                            updateNotification();
                            broadcastUiUpdate("resume");
                        }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null && pauseOnCall) {
                            pausedByCall = mediaPlayer.isPlaying();
                            pausePlayback();
                        }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (!pausedByCall && mediaPlayer != null && pauseOnCall) {
                            pausedByCall = mediaPlayer.isPlaying();
                            pausePlayback();
                        }
                    break;
                default:
                    break;
            }
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }
}
