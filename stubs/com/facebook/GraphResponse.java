/*
 * Stand-in for the Facebook SDK's GraphResponse (Facebook's Graph API cannot be reached here):
 * handed to a GraphRequest's callback along with the answer.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
