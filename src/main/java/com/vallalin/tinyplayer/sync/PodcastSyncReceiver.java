/*
 * Forwards each received broadcast's action to PodcastSyncService, holding a wake lock until the
 * service calls completeWakefulIntent for that intent.
 */
package com.vallalin.tinyplayer.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PodcastSyncReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Intent i = new Intent(context, PodcastSyncService.class);
        i.setAction(intent.getAction());
        startWakefulService(context, i);
    }
}
