/*
 * Builds the foreground notification for WindowService, offering a close button plus hide or show
 * depending on the window's state. Both start methods post it under id 2, and stopForeground
 * removes it.
 */
package com.vallalin.tinyplayer.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.WindowService;

public class WindowNotification {

    protected static Notification buildNotification (Service s, boolean show) {
        PendingIntent actionIntent;
        NotificationCompat.Action action;
        String contentText;

        // When show is true the notification offers hide, otherwise show. Tapping the body sends
        // the same intent as that button.
        if (show) {
            contentText = s.getString (R.string.window_hide);
            actionIntent = PendingIntent
                    .getService (s, 0, new Intent (WindowService.ACTION_HIDE, null, s, WindowService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            action = new NotificationCompat.Action (android.R.drawable.ic_menu_view, s.getString (R.string.window_btn_hide),
                    actionIntent);
        } else {
            contentText = s.getString (R.string.window_show);
            actionIntent = PendingIntent
                    .getService (s, 0, new Intent (WindowService.ACTION_SHOW, null, s, WindowService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            action = new NotificationCompat.Action (android.R.drawable.ic_menu_view, s.getString (R.string.window_btn_show),
                    actionIntent);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder (s);
        builder.setContentIntent (actionIntent);
        builder.setContentTitle (s.getString (R.string.window_contentttiltle));
        builder.setContentText (contentText);
        builder.setTicker (contentText);
        builder.setSmallIcon (R.mipmap.popout);
        builder.addAction (action);
        builder.addAction (android.R.drawable.ic_menu_close_clear_cancel, s.getString (R.string.window_btn_close),
                PendingIntent.getService (s, 0, new Intent (WindowService.ACTION_CLOSE, null, s, WindowService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        Notification n = builder.build();
        // The flags are set on the built Notification so it can't be swiped away or cleared, and
        // re-posting it doesn't alert again.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        n.flags |= Notification.FLAG_NO_CLEAR;
        n .flags |= Notification .FLAG_ONLY_ALERT_ONCE;

        return n;
    }

    public static void startForegroundHide (Service s) {
        // Id 2 keeps this notification apart from the player notification's id 1. Calling the
        // other start method replaces it in place.
        s.startForeground (2, buildNotification (s, true));
    }

    public static void startForegroundShow(Service s) {
        s.startForeground(2, buildNotification (s, false));
    }

    public static void stopForeground(Service s) {
        s.stopForeground (true);
    }
}
