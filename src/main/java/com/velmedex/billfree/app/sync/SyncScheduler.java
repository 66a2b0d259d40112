/*
 * Schedules the app's FirebaseJobDispatcher jobs through the Google Play driver. There is a
 * recurring sync that needs any network, a recurring daily feedback reminder, a one-time settings
 * feedback reminder, and an on-demand sync that runs at once. Each of the three schedule methods
 * checks a static flag and sets it after scheduling, so within one process each job is submitted
 * at most once. All methods are synchronized on the class, so the check and the set of a flag
 * cannot interleave between threads. requestSync has no flag and submits a job on every call.
 */
package com.velmedex.billfree.app.sync;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.velmedex.billfree.app.reminder.RemindFeedbackJobService;
import com.velmedex.billfree.app.reminder.SettingRemindFeedback;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.concurrent.TimeUnit;

public class SyncScheduler {

    /**
     * The flags live only in memory: a new process starts with them false and schedules again, and
     * nothing here clears them.
     */
    private static boolean syncScheduled;
    private static boolean remindFeedbackScheduled;
    private static boolean settingRemindFeedbackScheduled;

    /*
     * Interval at which to run the periodic sync, in seconds.
     */
    private static final int syncIntervalSeconds = (int) TimeUnit.MINUTES.toSeconds(30);
    /**
     * Because the flex equals the interval, the sync window runs from 1800 s to 3600 s after
     * scheduling.
     */
    private static final int syncFlexSeconds = syncIntervalSeconds;


    /**
     * Opens a window from 86400 s to 88200 s after scheduling.
     */
    private static final int remindFeedbackIntervalSeconds = (int) TimeUnit.HOURS.toSeconds(24);
    private static final int remindFeedbackFlexSeconds = (int) TimeUnit.MINUTES.toSeconds(30);

    /**
     * Read once from AppUtils when the class loads. The window opens after that many seconds and
     * closes 300 s later.
     */
    private static final int settingRemindIntervalSeconds = AppUtils.getSettingRemindSeconds();
    private static final int settingRemindFlexSeconds = (int) TimeUnit.MINUTES.toSeconds(5);

    synchronized public static void scheduleSettingRemindFeedback(final Context context) {
        // A one-shot job that lasts until the next boot. Because replaceCurrent is false, an
        // already pending job with the same tag is kept.
        if (settingRemindFeedbackScheduled) return;
        Driver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
        Job myJob = dispatcher.newJobBuilder()
                .setService(SettingRemindFeedback.class)
                .setTag("setting_remind_feedback")
                .setRecurring(false)
                .setReplaceCurrent(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(settingRemindIntervalSeconds, settingRemindIntervalSeconds + settingRemindFlexSeconds))
                .build();
        dispatcher.schedule(myJob);
        settingRemindFeedbackScheduled = true;
    }

    synchronized public static void scheduleRemindFeedback(final Context context) {
        if (remindFeedbackScheduled) return;
        Driver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
        // Because replaceCurrent is true, the first call in each new process replaces a pending
        // job with the "remind_feedback" tag.
        Job myJob = dispatcher.newJobBuilder()
                .setService(RemindFeedbackJobService.class)
                .setTag("remind_feedback")
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(remindFeedbackIntervalSeconds, remindFeedbackIntervalSeconds + remindFeedbackFlexSeconds))
                .build();
        dispatcher.schedule(myJob);
        remindFeedbackScheduled = true;
    }

    /**
     * Schedules a repeating sync job. This method is idempotent and is safe
     * to call when a sync is already scheduled.
     * <p>
     * Does nothing if an app sync is already scheduled.
     *
     * @param context Context used to create the FirebaseJobDispatcher.
     */
    synchronized public static void scheduleSync(final Context context) {
        if (syncScheduled) return;
        Driver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        // The tag differs from requestSync's, so the recurring sync and the one-off sync do not
        // replace each other.
        Job syncJob = dispatcher.newJobBuilder()
                .setService(BillFirebaseJobService.class) // the JobService that will be called
                .setTag("sync_job_service_tag")        // uniquely identifies the job
                .setConstraints(
                        // run on any network
                        Constraint.ON_ANY_NETWORK
                )
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(
                        syncIntervalSeconds,
                        syncIntervalSeconds + syncFlexSeconds))
                .setReplaceCurrent(true)
                .build();

        dispatcher.schedule(syncJob);
        syncScheduled = true;
    }

    /**
     * Creates a one-off sync job that runs immediately.
     *
     * @param context Context used to create the FirebaseJobDispatcher.
     */
    synchronized public static void requestSync(final Context context) {

        Driver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        // Trigger.NOW still waits for the any-network constraint. With replaceCurrent false, a
        // pending request with the same tag is left as it is.
        Job syncJob = dispatcher.newJobBuilder()
                .setService(BillFirebaseJobService.class) // the JobService that will be called
                .setTag("sync_request_table")        // uniquely identifies the job
                .setConstraints(
                        // run on any network
                        Constraint.ON_ANY_NETWORK
                )
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(false)
                .build();

        dispatcher.schedule(syncJob);
    }
}
