/*
 * Stand-in for Firebase JobDispatcher's Constraint (the dispatcher's Play services back end
 * cannot run here): what a job needs before it runs. The stand-in does not check it.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
