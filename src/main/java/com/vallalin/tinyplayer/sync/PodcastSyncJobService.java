/*
 * Runs periodic podcast syncs scheduled through JobScheduler by starting a FeedSyncTask limited to
 * autoupdate feeds, and reports back to the scheduler when the task ends. onStartJob returns true
 * because the work continues after it returns, and onStopJob cancels the running task.
 */
package com.vallalin.tinyplayer.sync;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

public class PodcastSyncJobService extends JobService
{
    /**
     * Holds the most recently started task so onStopJob can cancel it.
     */
    private static FeedSyncTask currentSyncTask;

    @Override
    @SuppressLint("StaticFieldLeak")
    public boolean onStartJob(final JobParameters jobParams)
    {
        currentSyncTask = new FeedSyncTask(getApplicationContext(), false)
        {
            @Override
            protected void onSyncFinished(final Boolean result)
            {
                // A failed sync asks the scheduler to retry; a successful one does not.
                PodcastSyncJobService.this.jobFinished(jobParams, !result);
                super.onSyncFinished(result);
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                // A cancelled sync always asks the scheduler for a retry.
                PodcastSyncJobService.this.jobFinished(jobParams, true);
            }

            @Override
            protected void onPostExecute(final Object result)
            {
                onSyncFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }
        };
        currentSyncTask.execute(new Void[0]);

        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params)
    {
        if (currentSyncTask != null)
            currentSyncTask.cancel(true);

        return true;
    }
}
