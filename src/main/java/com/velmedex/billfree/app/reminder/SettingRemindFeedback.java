package com.velmedex.billfree.app.reminder;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.velmedex.billfree.app.sync.SyncScheduler;

/**
 * Sets up the recurring reminder through SyncScheduler and also fires one reminder right away.
 */
public class SettingRemindFeedback extends JobService
{

    @Override
    public boolean onStartJob(final JobParameters job) {

        // Scheduling comes first, so the recurring job is set even if the reminder check throws.
        SyncScheduler.scheduleRemindFeedback(getApplicationContext());
        new FeedbackReminder(getBaseContext()).notifyPendingFeedback();
        jobFinished(job, false);
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
