/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver (Play services, which runs the real
 * one's jobs, is on no machine here). It runs jobs with the framework instead: a job triggered
 * NOW is started at once (startService of the job's JobService); a job with an execution window
 * is handed to AlarmManager, to start its service within that window, or, if it recurs, at the
 * window's start and again every window-start seconds. Alarms, and so the jobs, do not outlive a reboot. Constraints
 * are not checked.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        Intent intent = new Intent(context, job.service);
        if (job.trigger == Trigger.NOW) {
            context.startService(intent);
            return;
        }
        // One alarm per tag: the tag's hash tells PendingIntents of one service apart.
        int requestCode = job.tag.hashCode();
        // A one-off job's PendingIntent is one-shot, so it is gone once the job has started.
        int flags = PendingIntent.FLAG_IMMUTABLE | (job.recurring ? 0 : PendingIntent.FLAG_ONE_SHOT);
        if (!job.replaceCurrent
                && PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        PendingIntent operation = PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long startMillis = job.trigger.windowStart * 1000L;
        long firstAt = SystemClock.elapsedRealtime() + startMillis;
        if (job.recurring) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstAt, startMillis, operation);
        } else {
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstAt,
                    (job.trigger.windowEnd - job.trigger.windowStart) * 1000L, operation);
        }
    }
}
