/*
 * Shows a progress dialog inside an activity and lets other components drive it by broadcast.
 * Launch extras choose a horizontal bar (hasprogress, with progressmax and progress defaulting to
 * 100 and 50) or a spinner, and also set the title and message. Later ACTION_UPDATE_MESSAGE
 * broadcasts change those values, and ACTION_CANCEL_DIALOG closes the dialog. Every exit goes
 * through close: that broadcast, a user cancel, or the activity stopping. Close dismisses the
 * dialog, unregisters the receiver and finishes the activity.
 */
package com.vallalin.tinyplayer.dialogs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class tinyProgressDialog extends android.support.v7.app.AppCompatActivity {

    private ProgressDialog progressDialog;
    private ProgressReceiver receiver;
    private class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_CANCEL_DIALOG")) {
                close();
            }
            else if (intent.getAction().equals("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_UPDATE_MESSAGE")) {

                String msg = intent.getStringExtra("message");
                String title  = intent.getStringExtra("title");
                // A null or empty title or message leaves the current text unchanged, so an update
                // can change just one of them.
                if (title != null && !title.isEmpty())
                    progressDialog.setTitle(title);
                if (msg != null && !msg.isEmpty())
                    progressDialog.setMessage(msg);
                if (intent.getBooleanExtra("hasprogress", false)) {
                    // A missing progressmax or progress extra keeps the dialog's current value.
                    // For example, a broadcast with only progress 30 moves the bar while the max
                    // stays at 100.
                    progressDialog.setMax(intent.getIntExtra("progressmax", progressDialog.getMax()));
                    progressDialog.setProgress(intent.getIntExtra("progress", progressDialog.getProgress()));
                }
            }
        }
    }
    private void close() {

        // close can run more than once, for example after a cancel broadcast and again from
        // onStop. Exceptions from dismissing or unregistering are ignored, so finish is still
        // reached.
        try
        {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (receiver != null)
                unregisterReceiver(receiver);
        }
        catch (Exception e) {}
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        receiver = new ProgressReceiver();
        IntentFilter filter = new IntentFilter("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_CANCEL_DIALOG");
        filter.addAction("com.vallalin.tinyplayer.tinyProgressDialog.ACTION_UPDATE_MESSAGE");
        registerReceiver(receiver, filter);


        progressDialog = new ProgressDialog(this);
        if (getIntent().getBooleanExtra("hasprogress", false)) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(getIntent().getIntExtra("progressmax", 100));
            progressDialog.setProgress(getIntent().getIntExtra("progress", 50));
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        }
        progressDialog.setTitle(getIntent().getStringExtra("title"));
        progressDialog.setMessage(getIntent().getStringExtra("message"));

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();

            }
        });
        progressDialog.show();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        close();
    }
}
