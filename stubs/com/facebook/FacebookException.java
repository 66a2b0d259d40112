/*
 * Stand-in for the Facebook SDK's FacebookException (Facebook sign-in cannot happen here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
