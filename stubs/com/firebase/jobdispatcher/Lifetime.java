/*
 * Stand-in for Firebase JobDispatcher's Lifetime (the dispatcher's Play services back end cannot
 * run here): how long a job is kept. The stand-in keeps every job until the next boot.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
