/*
 * Stand-in for Firebase JobDispatcher's JobParameters (the dispatcher's Play services back end
 * cannot run here): names one run of a job in its JobService, so that jobFinished ends that run.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {

    final int startId;

    JobParameters(int startId) {
        this.startId = startId;
    }
}
