/*
 * Posts one notification summarising newly found podcast episodes, grouped by feed. show builds a
 * styled multi-line text from the feed-to-episodes map and derives a summary line from its line
 * count or from its totals. It also attaches settings, dismiss and download actions. fillSlot
 * packs every episode into a flat array for the download action. The fixed id 31431 makes each
 * call replace the previous summary.
 */
package com.vallalin.tinyplayer.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.dialogs.tinyMultiChoiceDialog;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.sync.PodcastSyncService;
import com.vallalin.tinyplayer.tinyPreferences;
import com.vallalin.tinyplayer.util.TimeUtils;

import java.util.Locale;
import java.util.Map;

public class PodcastEpisodeNotifier {

    /**
     * Text longer than 35 characters is cut to its first 35 plus "...", so a 40-character title
     * becomes 38 characters. Text of 35 or fewer characters is returned unchanged.
     */
    private static String truncate (String text) {
        return text.length () > 35 ? text.substring (0, 35)+"..." : text;
    }

    public static void show (Context context, Map<String, PodcastParser.Episode[]> freshEps) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder (context);
        Bitmap b = BitmapFactory.decodeResource (context.getResources (), R.drawable.podcast);

        SpannableStringBuilder inboxStyleString = new SpannableStringBuilder ();
        // Each feed name in bold, followed by its new episodes as italic bullet points
        int totalEpisodes = 0;
        boolean firstFeed = true;

        for (String feed : freshEps.keySet ().toArray (new String [0])) {
            PodcastParser.Episode[]elements = freshEps.get (feed);
            // From Lollipop on, SpannableStringBuilder.append takes a span directly; older
            // versions wrap each piece in a SpannableString first. Both branches produce the same
            // text and spans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Feeds after the first start on a new line, so the text has no leading newline.
                if (! firstFeed) inboxStyleString.append ('\n');
                inboxStyleString.append (truncate (feed), new StyleSpan (Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                for (PodcastParser.Episode e : elements) {
                    inboxStyleString.append ('\n');
                    // The bullet is drawn by a BulletSpan on a single space, and the italic title
                    // follows it.
                    inboxStyleString.append (" ", new BulletSpan (), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    inboxStyleString.append (truncate (e.title), new StyleSpan (Typeface.ITALIC), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    totalEpisodes++;
                }
            } else {
                SpannableString ss;
                if (! firstFeed) inboxStyleString.append ('\n');
                ss = new SpannableString (truncate (feed));
                ss.setSpan (new StyleSpan (Typeface.BOLD), 0, truncate (feed).length (), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                inboxStyleString.append (ss);

                for (PodcastParser.Episode e : elements) {
                    inboxStyleString.append ('\n');

                    ss = new SpannableString (" ");
                    ss.setSpan (new BulletSpan (), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    inboxStyleString.append (ss);

                    ss = new SpannableString (truncate (e.title));
                    ss.setSpan (new StyleSpan (Typeface.ITALIC), 0, truncate(e.title).length (), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    inboxStyleString.append (ss);
                    totalEpisodes++;
                }
            }
            firstFeed = false;
        }
        String contentText;
        int lines = TimeUtils.countLines(inboxStyleString.toString());
        // Above 8 lines, counting feed headers as well as episodes, the summary reports the
        // overflow: 11 lines give "... and 3 more". Otherwise it gives the totals, adding an s
        // only above 1, so two feeds with five episodes read "2 Feeds published 5 new Episodes".
        // An empty map reads "0 Feed published 0 new Episode".
        if (lines > 8) {
            contentText = String.format (Locale.US, "... and %d more", lines - 8);
        } else {
            contentText = String.format (Locale.US, "%d Feed%s published %d new Episode%s",
                    freshEps.size (), freshEps.size () > 1 ? "s" : "",
                    totalEpisodes, totalEpisodes > 1 ? "s" : "");
        }
        // The expanded view shows the full styled text. Dismissing the notification sends
        // ACTION_SYNC_REMOVE to PodcastSyncService, once.
        builder.setContentTitle (String.format (Locale.US,"New Podcast Episode%s", totalEpisodes > 1 ? "s" : ""))
                .setSubText (contentText)
                .setSmallIcon (android.R.drawable.stat_notify_sync_noanim)
                .setLargeIcon (b)
                .setAutoCancel (true)
                .setOnlyAlertOnce (true)
                .setOngoing (false)
                .setColor (context.getResources ().getColor (R.color.mainbutton_selectedColor_podcast))
                .setStyle (new NotificationCompat.BigTextStyle ().setBigContentTitle ("Podcatcher").bigText (inboxStyleString).setSummaryText (contentText))
                .setDeleteIntent (PendingIntent.getService (context.getApplicationContext (), 0,
                   new Intent (context.getApplicationContext (), PodcastSyncService.class).setAction (PodcastSyncService.ACTION_SYNC_REMOVE),
                   PendingIntent.FLAG_ONE_SHOT));

        builder.addAction (android.R.drawable.ic_menu_preferences, "Settings",
                PendingIntent.getActivity (context.getApplicationContext (), 0,
                        new Intent (Intent.ACTION_MANAGE_NETWORK_USAGE, null, context, tinyPreferences.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Download is offered only when there is at least one episode. The array is sized to the
        // count from the first loop, so every episode fills exactly one slot.
        if (totalEpisodes > 0) {
            PodcastParser.Episode[] dlpodcasts = new PodcastParser.Episode[totalEpisodes];
            for (String key : freshEps.keySet ().toArray (new String [0])) {
                PodcastParser.Episode[] episodes = freshEps.get (key);
                for (PodcastParser.Episode episode : episodes) {
                    fillSlot (dlpodcasts, episode);
                }
            }
            builder.addAction (android.R.drawable.stat_sys_download, "Download",
                    PendingIntent.getActivity (context.getApplicationContext (), 0,
                            new Intent (Intent.ACTION_MAIN, null, context, tinyMultiChoiceDialog.class).putExtra ("dlpodcasts", dlpodcasts),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        notificationManager.notify (31431, builder.build ());
    }

    // Puts the episode into the first empty slot of the array
    private static void fillSlot(PodcastParser.Episode[] slots, PodcastParser.Episode episode) {
        for (int z = 0; z<slots.length; z++) {
            if (slots[z] == null) {
                slots[z] = episode;
                return;
            }
        }
    }
}
