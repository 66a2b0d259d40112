package com.velmedex.billfree.app.reminder;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class RemindFeedbackJobService extends JobService
{
    @Override
    public boolean onStartJob(final JobParameters job) {

        // Runs synchronously, so the job is reported finished at once and is not rescheduled.
        new FeedbackReminder(this).notifyPendingFeedback();
        jobFinished(job, false);
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
