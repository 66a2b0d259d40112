/*
 * Stand-in for Firebase JobDispatcher's JobService (the dispatcher's Play services back end
 * cannot run here): an Android Service. Each start runs onStartJob for that start; the service
 * stops when onStartJob returns false or when jobFinished is called for the latest start.
 * onStopJob is never called (no constraint is watched), and a job is not run again for
 * needsReschedule.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf(job.startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(startId);
        if (!onStartJob(job)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
