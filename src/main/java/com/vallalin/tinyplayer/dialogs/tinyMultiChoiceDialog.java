/*
 * Hosts a multi-choice dialog in an otherwise empty activity, listing the titles of the episode
 * array passed in the launching intent under "dlpodcasts". Check states live in a boolean array
 * shared with the click callbacks. Confirming starts one download service request per checked
 * episode, then one sync-remove request. Cancel, back or an outside tap only closes the dialog and
 * finishes the activity.
 */
package com.vallalin.tinyplayer.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.sync.PodcastDownloadService;
import com.vallalin.tinyplayer.sync.PodcastSyncService;

public class tinyMultiChoiceDialog extends android.support.v7.app.AppCompatActivity {

    private android.support.v7.app.AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required, since its length is read right away to size both arrays.
        final PodcastParser.Episode[] episodes = (PodcastParser.Episode[]) getIntent().getSerializableExtra("dlpodcasts");
        String[] names = new String[episodes.length];
        for (int i = 0; i < episodes.length; i++)
            names[i] = episodes[i].title;

        // Add selected items in this array
        final boolean[] selected = new boolean[episodes.length];
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Select podcasts").setCancelable(true);
        // Back or a tap outside closes the dialog, and the activity that only hosts it goes too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The selected array gives the initial all-unchecked state and is updated in place on each
        // toggle; the list position equals the episode index because names was filled in the same
        // order.
        builder.setMultiChoiceItems(names, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        selected[which] = isChecked;
                    }
                }
        );

        // Set the action buttons
        builder.setPositiveButton(R.string.podcast_action1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Example: with three episodes and only the second checked, a single download
                // request carrying episodes[1] is sent.
                for (int pod = 0; pod < selected.length; pod++) {
                    if (selected[pod]) {
                        Intent dlintent = new Intent(Intent.ACTION_MAIN, null, getApplicationContext(),
                                PodcastDownloadService.class);
                        dlintent.putExtra("podcastobj", episodes[pod]);
                        tinyMultiChoiceDialog.this.startService(dlintent);
                    }
                }
                // Sent once per confirm, even when nothing was checked.
                tinyMultiChoiceDialog.this.startService(new Intent(PodcastSyncService.ACTION_SYNC_REMOVE, null, getApplicationContext(), PodcastSyncService.class));

                dialog.dismiss();
                finish();
            }

        });

        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        dialog = builder.create();
        dialog.show();
    }



}
