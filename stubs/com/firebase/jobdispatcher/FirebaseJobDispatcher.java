/*
 * Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (its Play services back end cannot
 * run here): builds jobs and hands them to the driver (see GooglePlayDriver).
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        driver.schedule(job);
    }
}
