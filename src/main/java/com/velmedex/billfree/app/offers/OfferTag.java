/*
 * Holds a label and a tag id, read through getters only.
 */
package com.velmedex.billfree.app.offers;

public class OfferTag {
    private String label;
    private int tagId;

    public String getLabel() {
        return label;
    }

    public int getTagId() {
        return tagId;
    }
}
