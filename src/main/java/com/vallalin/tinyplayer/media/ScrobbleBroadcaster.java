/*
 * Sends play-state changes to an external scrobbler app as an explicit broadcast addressed to that
 * app's package. The track data comes from MediaInfoLoader.queryFileInfo, and a missing artist or
 * title means nothing is sent.
 */
package com.vallalin.tinyplayer.media;

import android.content.Context;
import android.content.Intent;

import com.vallalin.tinyplayer.R;

/**
 * Tells the scrobbler app (A Simple Last.fm Scrobbler) about play state changes through its
 * public broadcast API.
 */
public final class ScrobbleBroadcaster {

    /**
     * state: 0 start, 1 resume, 2 pause, 3 complete. trackInfo is artist, album, title and
     * duration in ms, as MediaInfoLoader.queryFileInfo gives it. Nothing is sent without an
     * artist and a title.
     */
    public static void broadcastPlayStateArray(Context context, int state, String[] trackInfo) {
        // Element 0 is the artist and element 2 the title; both are required before anything is
        // sent.
        if (trackInfo == null || trackInfo[0].isEmpty() || trackInfo[2].isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.adam.aslfms.notify.playstatechanged");
        // Implicit broadcasts no longer reach manifest receivers of other apps (API 26+).
        intent.setPackage(context.getString(R.string.asls_package));
        intent.putExtra("state", state);
        intent.putExtra("app-name", context.getString(R.string.app_name));
        intent.putExtra("app-package", context.getPackageName());
        intent.putExtra("artist", trackInfo[0]);
        intent.putExtra("album", trackInfo[1]);
        intent.putExtra("track", trackInfo[2]);
        if (!trackInfo[3].isEmpty()) {
            // Sent in seconds: the text "215000" in milliseconds becomes 215. With no duration
            // known, the extra is left out.
            intent.putExtra("duration", Integer.parseInt(trackInfo[3]) / 1000);
        }
        // If the receiving package is not installed, the broadcast reaches nobody and the call
        // still returns normally.
        context.sendBroadcast(intent);
    }
}
