/*
 * Schedules, cancels and runs podcast syncs from the intents dispatched in onStartCommand. On
 * Lollipop and later, a periodic job with id 1 runs PodcastSyncJobService. On older releases, an
 * inexact repeating alarm delivers ACTION_SYNC_NOW here, and ServiceSyncTask checks the sync
 * conditions itself before syncing. After a run, ServiceSyncTask sends ACTION_SYNC_SCHEDULE back
 * to this service, or ACTION_SYNC_RESTART when it was cancelled, so the schedule is set again.
 * scheduleSync and cancelSync must use the same job id and PendingIntent so that one can undo the
 * other.
 */
package com.vallalin.tinyplayer.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayerApp;

import java.io.File;
import java.lang.ref.WeakReference;

public class PodcastSyncService extends Service
{
    public static final String ACTION_SYNC_NOW = "com.vallalin.tinyplayer.sync.PodcastSyncService.ACTION_SYNC_NOW";
    public static final String ACTION_DOWNLOAD_ALL = "com.vallalin.tinyplayer.sync.PodcastSyncService.ACTION_DOWNLOAD_ALL";
    public static final String ACTION_SYNC_SCHEDULE = "com.vallalin.tinyplayer.sync.PodcastSyncService.ACTION_SYNC_SCHEDULE";
    public static final String ACTION_SYNC_RESTART = "com.vallalin.tinyplayer.sync.PodcastSyncService.ACTION_SYNC_RESTART";
    public static final String ACTION_SYNC_REMOVE = "com.vallalin.tinyplayer.sync.PodcastSyncService.ACTION_SYNC_REMOVE";
    public static final String ACTION_SETTINGS_CHANGED = "com.vallalin.tinyplayer.sync.PodcastSyncService.ACTION_SETTINGS_CHANGED";

    /**
     * Fixes the choice between the job path and the alarm path for the whole process.
     */
    private static final boolean supportsJobScheduler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Used both to start a sync directly and as the intent inside the alarm's PendingIntent.
     */
    public static Intent createSyncIntent(final Context context)
    {
        Intent intent = new Intent(context, PodcastSyncService.class);
        intent.setAction(ACTION_SYNC_NOW);
        return intent;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Intents without an action stop the service at once.
        if (intent.getAction() == null)
        {
            stopSelf();
            return START_NOT_STICKY;
        }

        showMessage("onStartCommand intent action:" + intent.getAction());

        switch (intent.getAction())
        {
            case ACTION_SYNC_REMOVE:
                // Deleting the cache drops the episodes accumulated by earlier syncs, so
                // FeedSyncTask.loadFeedCache then returns null.
                new File(getCacheDir(), "updatedfeeds.cache").delete();
                break;

            case ACTION_SETTINGS_CHANGED:
            case ACTION_SYNC_RESTART:
                // The existing job or alarm is cancelled first, so if sync is now disabled,
                // scheduleSync returns with nothing left scheduled.
                cancelSync();
                // fall through: reschedule after cancelling
            case ACTION_SYNC_SCHEDULE:
            // The boot actions reschedule because alarms, and jobs not set as persisted, do not
            // survive a reboot.
            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
                scheduleSync();
                break;

            case ACTION_SYNC_NOW:
                // startId is kept so the task can stop only this start of the service when it
                // finishes.
                new ServiceSyncTask(this, startId).execute(new Void[0]);
                break;

            case ACTION_DOWNLOAD_ALL:
                break;

            default:
                break;
        }

        // Releases the wake lock that PodcastSyncReceiver took for this intent; for intents that
        // were not started wakefully it does nothing.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    private void showMessage(final String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        Log.d("PodcastSyncService", msg);
    }

    private void scheduleSync()
    {
        SharedPreferences settings = getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE);
        Resources res = getResources();

        // Nothing is scheduled when sync is disabled.
        if (!settings.getBoolean("podcast_sync_enable", res.getBoolean(R.bool.default_podcast_sync_enable)))
            return;

        // interval preference is in hours
        long interval = Integer.parseInt(settings.getString("podcast_sync_interval", getString(R.string.default_podcast_sync_interval))) * 3600000;

        if (supportsJobScheduler)
        {
            boolean isWifionly = settings.getBoolean("podcast_sync_wifionly", res.getBoolean(R.bool.default_podcast_sync_wifionly));
            boolean isCharging = settings.getBoolean("podcast_sync_charging", res.getBoolean(R.bool.default_podcast_sync_charging));
            boolean isIdle = settings.getBoolean("podcast_sync_idle", res.getBoolean(R.bool.default_podcast_sync_idle));
            boolean isAllowRoaming = settings.getBoolean("podcast_sync_allowroaming", res.getBoolean(R.bool.default_podcast_sync_allowroaming));

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null)
            {
                // cancelSync cancels job id 1, and scheduling again with the same id replaces the
                // existing job.
                JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this, PodcastSyncJobService.class));

                int networkType;
                //noinspection ConstantConditions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isWifionly)
                    networkType = isAllowRoaming ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_NOT_ROAMING;
                else
                    networkType = isWifionly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;

                // The charging and idle preferences become job constraints here, so
                // PodcastSyncJobService does not check them itself.
                builder.setPeriodic(interval).setRequiredNetworkType(networkType)
                       .setRequiresCharging(isCharging)
                       .setRequiresDeviceIdle(isIdle);
                jobScheduler.schedule(builder.build());
            }
        }
        else
        {
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // num_attempts counts scheduling calls on the alarm path since the last cancelSync,
            // which resets it to 0.
            int numAttempts = prefs.getInt("num_attempts", 0);
            prefs.edit().putInt("num_attempts", numAttempts + 1).apply();

            // First run is one interval from now, as with the job, then one per interval: each sync
            // schedules again when it ends. ELAPSED_REALTIME does not wake the device, so an alarm
            // that falls due during sleep fires on the next wake.
            if (manager != null)
                manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                                            interval, createSyncPendingIntent(this));
        }
    }

    private static PendingIntent createSyncPendingIntent(final Context context)
    {
        Intent intent = createSyncIntent(context);
        // Request code 0 and the same intent give scheduleSync and cancelSync matching
        // PendingIntents, and FLAG_UPDATE_CURRENT reuses an existing one rather than creating
        // another.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelSync()
    {
        if (supportsJobScheduler)
        {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(1);
        }
        else
        {
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            manager.cancel(createSyncPendingIntent(this));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt("num_attempts", 0).apply();
        }
    }

    /**
     * Sync run on the alarm path. The constructor cancels the task before it executes when the
     * conditions a JobInfo would enforce are not met. On both finish and cancel, the task sends an
     * intent back to the service to reschedule.
     */
    private static final class ServiceSyncTask extends FeedSyncTask
    {
        private WeakReference<PodcastSyncService> serviceRef;
        private int startId;

        public ServiceSyncTask(final PodcastSyncService context, final int startId)
        {
            // false limits the sync to feeds with autoupdate set.
            super(context, false);

            this.serviceRef = new WeakReference<PodcastSyncService>(context);
            this.startId = startId;

            context.showMessage("JobUnsupportedSyncTask started");

            SharedPreferences sharedPreferences = context.getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
            boolean isEnabled = sharedPreferences.getBoolean("podcast_sync_enable", context.getResources().getBoolean(R.bool.default_podcast_sync_enable));
            boolean isWifionly = sharedPreferences.getBoolean("podcast_sync_wifionly", context.getResources().getBoolean(R.bool.default_podcast_sync_wifionly));
            boolean isCharging = sharedPreferences.getBoolean("podcast_sync_charging", context.getResources().getBoolean(R.bool.default_podcast_sync_charging));
            boolean isIdle = sharedPreferences.getBoolean("podcast_sync_idle", context.getResources().getBoolean(R.bool.default_podcast_sync_idle));
            boolean isAllowRoaming = sharedPreferences.getBoolean("podcast_sync_allowroaming", context.getResources().getBoolean(R.bool.default_podcast_sync_allowroaming));

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean charging = false;

            if (!isEnabled)
            {
                cancel(true);
                return;
            }

            // Wifi-only cancels the run only when a wifi NetworkInfo exists and is not connected.
            if (isWifionly && wifiNetwork != null && !wifiNetwork.isConnected())
            {
                cancel(true);
                return;
            }

            // Roaming is refused only when mobile data is connected and roaming.
            if (!isAllowRoaming && mobileNetwork != null && mobileNetwork.isConnected() && mobileNetwork.isRoaming())
            {
                cancel(true);
                return;
            }

            if (isCharging)
            {
                // Passing a null receiver returns the last sticky battery broadcast without
                // registering anything. Only AC or USB plugging counts as charging.
                Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                charging = (status == BatteryManager.BATTERY_PLUGGED_AC) || (status == BatteryManager.BATTERY_PLUGGED_USB);

                if (!charging)
                {
                    cancel(true);
                    return;
                }
            }

            // Idle here means the screen is off, or the device is non-interactive; when it is on,
            // the task is cancelled.
            if (isIdle)
            {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOff = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                {
                    if (powerManager != null)
                        isScreenOff = !powerManager.isInteractive();
                }
                else
                {
                    if (powerManager != null)
                        //noinspection deprecation
                        isScreenOff = !powerManager.isScreenOn();
                }

                if (!isScreenOff)
                    cancel(true);
            }
        }

        @Override
        protected void onSyncFinished(final Boolean result)
        {
            // The base call runs first, so the notifications and the wake lock are handled before
            // the service may stop.
            super.onSyncFinished(result);
            // ACTION_SYNC_SCHEDULE sets the alarm again for the next interval.
            WakefulBroadcastReceiver.startWakefulService(serviceRef.get(), new Intent(PodcastSyncService.ACTION_SYNC_SCHEDULE, null, serviceRef.get(), PodcastSyncService.class));
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            serviceRef.get().stopSelf(startId);
            serviceRef.clear();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // ACTION_SYNC_RESTART cancels the alarm and schedules it again, so a run skipped for
            // unmet conditions is retried one interval later.
            WakefulBroadcastReceiver.startWakefulService(serviceRef.get(), new Intent(PodcastSyncService.ACTION_SYNC_RESTART, null, serviceRef.get(), PodcastSyncService.class));
            // Unlike on success, this stops the service regardless of any later starts.
            serviceRef.get().stopSelf();
            serviceRef.clear();
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            onSyncFinished((Boolean) result);
        }
    }
}
