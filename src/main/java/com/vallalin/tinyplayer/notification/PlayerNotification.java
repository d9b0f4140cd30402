/*
 * Builds and posts the media playback notification for tinyService, reading the service's playback
 * fields and preferences each time it is rebuilt. updateBuilder assembles a fresh builder along
 * with the shared text and art fields. buildNotification turns that builder into a Notification.
 * The public methods post it under id 1, either as the service's foreground notification or as a
 * plain one. refreshNotification only redraws progress on the last builder, so updateBuilder must
 * have run once before it has any effect. Stream art is fetched by AlbumArtTask in the background,
 * which writes back into albumArt and reposts under the same id.
 */
package com.vallalin.tinyplayer.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.vallalin.tinyplayer.NotificationClickedActivity;
import com.vallalin.tinyplayer.PopoutActivity;
import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.util.BitmapUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

public class PlayerNotification {
    private tinyService service;
    private NotificationManager notificationManager;
    /**
     * Set by startForeground and cleared by stopForeground; demoteToNotification leaves it
     * unchanged. AlbumArtTask reposts late-arriving art only while it is true.
     */
    private boolean foreground = false;
    private NotificationCompat.Builder builder;
    private boolean showTitle;
    private boolean richNotification;
    /**
     * The path or stream image URL that the current albumArt was made for. updateBuilder reloads
     * art only when the service's source differs from it, and AlbumArtTask compares against it to
     * drop stale results.
     */
    private String artPath;
    private Bitmap albumArt;
    /**
     * Multi-line text for the expanded rich view. It is kept between rebuilds and rebuilt only
     * while the rich preference is on.
     */
    private String contentText;


    public PlayerNotification(tinyService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates a new builder on every call, so actions and settings from earlier builds never pile
     * up. It also refreshes artPath, albumArt, showTitle, richNotification and contentText, which
     * buildNotification and AlbumArtTask read afterwards.
     */
    private void updateBuilder() {
        final PendingIntent notificationIntent;
        SharedPreferences servicePrefs = service.getSharedPreferences (tinyPlayerApp.servicePrefsName, tinyService.MODE_PRIVATE);
        // noticlicked_action picks the tap target. -1, which is also the default when the
        // preference is unset, opens NotificationClickedActivity; 0 opens the player; 1 opens the
        // popout. Any other value leaves the notification with no content intent, so tapping it
        // does nothing.
        switch (servicePrefs.getInt ("noticlicked_action", -1)) {
            case -1:
                notificationIntent = PendingIntent.getActivity (service, 0, new Intent (service, NotificationClickedActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 0:
                notificationIntent = PendingIntent.getActivity (service, 0, new Intent (service, tinyPlayer.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 1:
                notificationIntent = PendingIntent.getActivity (service, 0, new Intent (service, PopoutActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            default:
                notificationIntent = null;
                break;
        }

        builder = new NotificationCompat.Builder (service);
        builder.setContentIntent (notificationIntent);

        // Sent when the notification is dismissed and asks the service to exit. FLAG_ONE_SHOT lets
        // this PendingIntent fire only once.
        PendingIntent exitIntent = PendingIntent.getService (service, 0,
                new Intent ("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, service, tinyService .class),
                PendingIntent .FLAG_ONE_SHOT);

        builder.setDeleteIntent (exitIntent);

        // The notification is ongoing only while a prepared player is actually playing; paused or
        // unprepared playback leaves it swipeable.
        builder.setOngoing (service.mediaPlayer != null && service.prepared && service.mediaPlayer.isPlaying ());
        builder.setOnlyAlertOnce (true);

        // Decorations
        builder.setColor (servicePrefs.getInt ("noticoloraccent", service.getResources().getColor (R.color.default_noticoloraccent)));
        builder.setContentInfo (service.getString (service.mediaPlayer != null && service.prepared && service.mediaPlayer.isPlaying() ? R.string.notification_playing : R.string.notification_paused));
        if (service.mediaPlayer != null && service.mediaPlayer.isPlaying () && ! service.paused) {
            builder.setShowWhen (true);
            builder.setUsesChronometer (true);
            // Backdating the start time by the current position makes the chronometer show elapsed
            // track time. At 90,000 ms into a track, it starts counting from 1:30.
            builder.setWhen (Calendar.getInstance().getTimeInMillis() - service.mediaPlayer.getCurrentPosition());
        } else {
            builder.setShowWhen (false);
        }

        builder.setSmallIcon (((! service.paused && ! service.trackLoaded) ? R.drawable.play : android.R.drawable.ic_media_pause));

        // With the album-art preference on, art is reloaded only when the source path has changed
        // since the last build. Streams use streamImage and files use artPath.
        if (servicePrefs.getBoolean ("albumarticon", service.getResources().getBoolean (R.bool.default_albumarticon))) {
            if (artPath == null || ! artPath.equals (service.streaming ? service.streamImage : service.artPath)) {
                artPath = (service.streaming ? service.streamImage : service.artPath);
                if (artPath != null && ! artPath.isEmpty ()) {
                    if (! service.streaming) {
                        // Local files are decoded synchronously. From Honeycomb on they are scaled
                        // to the platform large-icon size; before that, to the app's own
                        // dimensions.
                        this.albumArt = BitmapUtils.decodeFileScaled (service.getResources (), artPath,
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.dimen.notification_large_icon_width : R.dimen.noti_large_icon_width),
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.dimen.notification_large_icon_height : R.dimen.noti_large_icon_height));
                    } else try {
                        // The task loads the image off the main thread, beside other tasks, and
                        // posts the notification again with it (onPostExecute); until then it shows
                        // no art. A failure to start the task falls back to the scaled blank album
                        // image.
                        this.albumArt = null;
                        new AlbumArtTask (this).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new String[] {artPath});
                    } catch (Exception e) {
                        Log.d ("NotificationFuckup", "AsyncTask/Picasso failed to load bitmap");
                        this.albumArt = BitmapUtils.decodeResourceScaled (service.getResources (),
                                R.drawable.blankalbum,
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.dimen.notification_large_icon_width : R.dimen.noti_large_icon_width),
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.dimen.notification_large_icon_height : R.dimen.noti_large_icon_height));
                    }
                } else {
                    // A null or empty path gives a transparent icon instead of keeping the
                    // previous track's art.
                    this.albumArt = BitmapFactory.decodeResource (service.getResources (), R.drawable.icontransparent);
                }
            }
        } else if (albumArt == null) {
            // With the preference off, the transparent icon is decoded only while no bitmap is
            // held, so repeated rebuilds don't decode it again.
            this.albumArt = BitmapFactory.decodeResource (service.getResources (), R.drawable.icontransparent);
        }
        builder.setLargeIcon (this.albumArt);

        // Buttons
        if (servicePrefs.getBoolean ("enablenotificationbuttons", service.getResources().getBoolean (R.bool.default_enablenotificationbuttons))) {
            // Live streams with no known duration (-1) get close and play/pause buttons;
            // everything else gets previous, play/pause and next. All button PendingIntents use
            // request code 0 and differ only by action, which is enough for Android to keep them
            // apart.
            if (service.streaming && service.streamDuration == -1) {
                builder.addAction (android.R.drawable.ic_lock_power_off, service.getString (R.string.notification_btn_close),
                        PendingIntent.getService (service, 0, new Intent ("com.vallalin.tinyplayer.tinyService.ACTION_EXIT", null, service, tinyService.class), 0))
                        .addAction ((service.paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause),
                                (service.paused ? service.getString (R.string.notification_btn_play) : service.getString (R.string.notification_btn_pause)),
                                PendingIntent.getService (service, 0, new Intent ("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, service, tinyService.class), 0));
            } else {
                // Play is offered while paused or while trackLoaded is set; otherwise the button
                // offers pause.
                builder.addAction (android.R.drawable.ic_media_previous, service.getString (R.string.notification_btn_prev),
                        PendingIntent.getService (service, 0, new Intent ("com.vallalin.tinyplayer.tinyService.ACTION_BACK", null, service, tinyService.class), 0))
                        .addAction (((service.paused || service.trackLoaded) ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause),
                                ((service.paused || service.trackLoaded) ? service.getString (R.string.notification_btn_play) : service.getString (R.string.notification_btn_pause)),
                                PendingIntent.getService (service, 0, new Intent ("com.vallalin.tinyplayer.tinyService.ACTION_TOGGLEPLAY", null, service, tinyService.class), 0))
                        .addAction (android.R.drawable.ic_media_next, service.getString (R.string.notification_btn_next),
                                PendingIntent.getService (service, 0, new Intent ("com.vallalin.tinyplayer.tinyService.ACTION_NEXT", null, service, tinyService.class), 0));
            }
        }
        // Title
        showTitle = servicePrefs.getBoolean ("notificationshowtitle", service.getResources().getBoolean (R.bool.default_enablenotificationtitle));
        // Title and collapsed text show the same string: the track title when the show-title
        // preference is on, otherwise the app name.
        builder.setContentTitle (getTitle (showTitle));
        builder.setContentText (getTitle (showTitle));
        this.richNotification = servicePrefs.getBoolean ("richnotification", service.getResources().getBoolean (R.bool.default_richnotification));
        // Rich mode adds one symbol-led line for each non-empty field, joined by newlines. The
        // final artist line in the file branch adds no trailing newline. A non-empty feed marks
        // the item as a podcast and swaps the title line's symbol.
        if (richNotification) {
            contentText = "";
            boolean isPodcast = (this.service.feed != null && !this.service.feed.isEmpty());
            if (!service.streaming) {
                if (service.currentChapter != null && !service.currentChapter.isEmpty()) {
                    contentText += "📖  " + service.currentChapter + "\n";
                }
                if (service.songTitle != null && !service.songTitle.isEmpty()) {
                    contentText += (isPodcast ? "🎤" : "🎶") + "  " + service.songTitle + "\n";
                }
                if (service.feed != null && !service.feed.isEmpty()) {
                    contentText += "\ud83d\udce1\ufe0f  " + service.feed + "\n";
                }
                if (service.album != null && !service.album.isEmpty()) {
                    contentText += "💿  " + service.album + "\n";
                }
                if (service.artist != null && !service.artist.isEmpty()) {
                    contentText += "👤  " + service.artist;
                }
            } else {
                if (service.currentChapter != null && !service.currentChapter.isEmpty()) {
                    contentText += "📖  " + service.currentChapter + "\n";
                }
                if (service.streamName != null && !service.streamName.isEmpty()) {
                    contentText += (isPodcast ? "🎤" : "📻") + "  " + service.streamName + "\n";
                }
                if (service.feed != null && !service.feed.isEmpty()) {
                    contentText += "\ud83d\udce1\ufe0f  " + service.feed + "\n";
                }
                if (service.artist != null && !service.artist.isEmpty()) {
                    contentText += "👤  " + service.artist + "\n";
                }
                if (service.streamDesc != null && !service.streamDesc.isEmpty()) {
                    contentText += "📝  " + service.streamDesc + "\n";
                }
                if (service.streamUrl != null && !service.streamUrl.isEmpty()) {
                    // The URL line is cut to its first 100 characters, so a 250-character URL
                    // shows only characters 0 to 99.
                    contentText += "🌐  " + (service.streamUrl.substring (0, (service.streamUrl.length () > 100 ? 100 : service.streamUrl.length ())));
                }
            }
        }
        // Covers rich mode with every field empty, and the case where rich text was never built,
        // so contentText is never empty after this point.
        if (contentText == null || contentText.isEmpty()) contentText = "Empty Notification?!";

        // Progress is applied last, to the builder just created; refreshNotification reuses this
        // step on its own.
        updateProgress ();
    }


    /**
     * Wraps the builder in BigTextStyle when rich mode was on at the last updateBuilder, giving
     * the expanded view contentText and the same title. It needs a builder made by updateBuilder.
     */
    private Notification buildNotification() {
        if (richNotification) {
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle(builder)
                    .bigText(contentText).setBigContentTitle(getTitle(showTitle));
            return s.build();
        } else
            return builder.build ();
    }

    private void updateProgress() {
        // Live streams without a known duration show an indeterminate bar
        if (service.streaming && service.streamDuration == -1) {
            // The bar is indeterminate (animated) only while playing. A paused live stream shows a
            // static full bar, since max and progress are both 1.
            builder.setProgress (1, 1, ! service.paused && ! service.trackLoaded);
        } else {
            // Max is the stream's known duration, else the player's duration once prepared, else
            // the stored fileDuration. Position falls back to savedPosition when there is no
            // player, or, for files, when the player is not prepared. With fileDuration 240000 and
            // savedPosition 60000, the bar sits at one quarter.
            builder.setProgress ((service.streaming && service.streamDuration != -1 ? service.streamDuration : (service.prepared ? service.mediaPlayer.getDuration() : service.fileDuration)),
                    ((service.streaming && service.streamDuration != -1 ?
                            (service.mediaPlayer == null ? service.savedPosition : service.mediaPlayer.getCurrentPosition()) :
                            (service.mediaPlayer == null || ! service.prepared ? service.savedPosition : service.mediaPlayer.getCurrentPosition())
                    )), false);
        }
    }

    protected String getTitle(boolean showTitle) {
        return showTitle ? getTrackTitle() : service.getResources().getString (R.string.app_name);
    }

    /* Moves the service to the foreground with the player notification. */
    public void startForeground() {
        // updateBuilder runs first so the posted notification reflects current state. Every post
        // in this class uses id 1, so later posts replace this one in place.
        updateBuilder();
        service.startForeground (1, buildNotification());
        foreground = true;
    }

    public void demoteToNotification() {
        // stopForeground(false) keeps the notification on screen. It is then rebuilt and reposted
        // so its ongoing flag and buttons match the current state.
        service.stopForeground (false);
        updateBuilder ();
        notificationManager.notify (1, buildNotification ());
    }

    public void refreshNotification() {
        // Does nothing before the first updateBuilder. Only progress is updated; titles, art and
        // buttons stay as last built.
        if (builder != null) {
            updateProgress();
            notificationManager.notify(1, buildNotification());
        }
    }

    public void stopForeground() {
        // Passing true also removes notification id 1.
        service.stopForeground (true);
        foreground = false;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * For files, the title falls back from the song title to the file name, then to the app name.
     */
    protected String getTrackTitle() {
        String trackTitle;

        if (! service.streaming) {
            if (! (service.songTitle == null || service.songTitle.isEmpty())) {
                trackTitle = service.songTitle;
            } else if (service.currentFile != null) {
                trackTitle = service.currentFile.getName();
            } else {
                trackTitle = service.getResources().getString(R.string.app_name);
            }
        } else {
            // Stream name first, then the stream URL, then the app name
            if (! (service.streamName == null || service.streamName.isEmpty())) {
                trackTitle = service.streamName;
            } else if (! (service.streamUrl == null || service.streamUrl.isEmpty())) {
                trackTitle = service.streamUrl;
            } else {
                trackTitle = service.getResources().getString (R.string.app_name);
            }
        }
        return trackTitle;
    }

    /**
     * Loads stream art off the main thread and hands it to the notification on the main thread.
     * It holds a weak reference to the application context.
     */
    private static class AlbumArtTask extends AsyncTask {

        WeakReference<Context> contextRef;
        /** The notification the art is for, and the art path it was asked for. */
        private PlayerNotification notification;
        private String path;

        private AlbumArtTask(PlayerNotification notification) {
            contextRef = new WeakReference<>(notification.service.getApplicationContext());
            this.notification = notification;
            // Captured right after updateBuilder has set artPath, so it equals the path this task
            // was started for.
            this.path = notification.artPath;
        }

        /**
         * Picasso's get() blocks while it downloads and resizes the image, which is why this runs
         * from doInBackground. An IOException yields the blank album image at the same size
         * instead.
         */
        protected Bitmap loadBitmap(String... urls) {
            int wi, he;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wi = contextRef.get ().getResources ().getDimensionPixelSize (android.R.dimen.notification_large_icon_width);
                he = contextRef.get ().getResources ().getDimensionPixelSize (android.R.dimen.notification_large_icon_height);
            } else {
                wi = contextRef.get ().getResources ().getDimensionPixelSize (R.dimen.noti_large_icon_width);
                he = contextRef.get ().getResources ().getDimensionPixelSize (R.dimen.noti_large_icon_height);
            }
            try {
                return Picasso.with (contextRef.get ()).load (urls [0]).resize (wi, he).get ();
            } catch (IOException e) {
                return BitmapUtils.decodeResource (contextRef.get ().getResources (), R.drawable.blankalbum, wi, he);
            }
        }

        @Override
        protected Object doInBackground(Object [] params) {
            // Only the first URL in params is used.
            return loadBitmap ((String []) params);
        }

        /**
         * Art that arrives after the source changed is dropped. A notification that was removed
         * meanwhile stays removed.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (path.equals (notification.artPath)) {
                notification.albumArt = (Bitmap) result;
                // When the service is not in the foreground, the art is still stored. The next
                // updateBuilder reuses it because artPath has not changed.
                if (notification.foreground) {
                    notification.builder.setLargeIcon (notification.albumArt);
                    notification.notificationManager.notify (1, notification.buildNotification ());
                }
            }
        }

    }
}
