/*
 * Click handler that opens the store page for the package named in R.string.app_plus, using a
 * market: URI. If starting the activity throws, for example because no app handles that URI, the
 * exception is printed, sent to Crashlytics and shown to the user through the activity's
 * notifications.error.
 */
package com.vallalin.tinyplayer.misc;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;

public class PlusLinkClickListener implements View.OnClickListener {

    private tinyPlayer activity;

    public PlusLinkClickListener (tinyPlayer activity) {
        this.activity = activity;

    }

    @Override
        public void onClick(View view) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getResources().getString(R.string.app_plus))));
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
                activity.notifications.error("Can't open tinyPlayer+ Google Play page.");
            }
        }
    }
