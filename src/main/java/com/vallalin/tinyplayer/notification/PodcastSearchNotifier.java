/*
 * Shows and removes the progress notification for a podcast search run. show rebuilds the
 * notification from the current progress values on every call, with a chronometer counting from
 * the search start.
 */
package com.vallalin.tinyplayer.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.pages.Page;
import com.vallalin.tinyplayer.sync.PodcastSyncService;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPreferences;

import java.util.Locale;
import java.util.Random;

/**
 * Progress notification for a running podcast search. It always uses id 473649, so each show
 * replaces the last and cancel removes it.
 */
public class PodcastSearchNotifier {

    public static void cancel (Context c) {
        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(473649);
    }

    /**
     * progress[1] and [2] must parse as ints or parseInt throws NumberFormatException.
     * progress[0] is shown as the item being checked.
     */
    public static void show (Context c, String[]progress, int newEps, boolean searchCompleted, long timeStarted) {
        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService (Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder (c);

        Intent openPodcastCatcher = new Intent (Intent.ACTION_VIEW, null, c, tinyPlayer.class);
        openPodcastCatcher.setData (Uri.parse ("tinyplayer://open/" + Page.PageType.PODCASTHUB.name ()));
        Bitmap b = BitmapFactory.decodeResource (c.getResources (), R.drawable.podcast);

        // setProgress takes max first, so progress [2] is the total and progress [1] the count
        // done: {"x", "3", "10"} draws three tenths. "Episode" stays singular only when newEps is
        // exactly 1, so 0 reads "0 new Episodes". The small icon's level is a random value below
        // 1000.
        builder.setSmallIcon (android.R.drawable.stat_notify_sync, new Random().nextInt (1000)).setLargeIcon (b)
                .setContentTitle ("Searching for new Podcasts")
                .setContentText (String.format (Locale.US,"%d new Episode%s found\n(Checking %s)", newEps,newEps == 1 ? "" : "s",progress [0]))
                .setProgress (Integer.parseInt (progress [2]), Integer.parseInt (progress [1]), false)
                .setWhen (timeStarted)
                .setUsesChronometer (true)
                .setAutoCancel (false)
                .setOngoing (true)
                .setOnlyAlertOnce (true)
                .setColor (c.getResources ().getColor (R.color.mainbutton_selectedColor_podcast));
        // Settings and Cancel appear only while the search runs. The notification stays ongoing
        // even after completion, so cancel is what removes it.
        if (! searchCompleted) {
            builder.addAction(android.R.drawable.ic_menu_preferences, "Settings",
                    PendingIntent.getActivity(c.getApplicationContext(), 0,
                            new Intent(Intent.ACTION_MANAGE_NETWORK_USAGE, null, c, tinyPreferences.class)
                                    .putExtra("pref-resource", "preference_podcast"),
                            PendingIntent.FLAG_UPDATE_CURRENT));

            // Sends ACTION_SYNC_RESTART to PodcastSyncService; FLAG_ONE_SHOT lets it fire once.
            builder.addAction(android.R.drawable.ic_delete, "Cancel",
                    PendingIntent.getService(c.getApplicationContext(), 0,
                            new Intent(c.getApplicationContext(), PodcastSyncService.class).setAction(PodcastSyncService.ACTION_SYNC_RESTART),
                            PendingIntent.FLAG_ONE_SHOT));
        }

        notificationManager.notify(473649, builder.build());
    }
}
