/*
 * Stand-in for Firebase JobDispatcher's Driver (the dispatcher's Play services back end cannot
 * run here): what hands a job to something that runs it.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    void schedule(Job job);
}
