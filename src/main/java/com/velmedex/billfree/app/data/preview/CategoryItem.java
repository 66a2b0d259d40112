package com.velmedex.billfree.app.data.preview;

/**
 * One row of an IconListAdapter: a text and the drawable shown beside it.
 */
public class CategoryItem {

    private String text;
    private int iconId;

    public CategoryItem(String text, int iconId) {
        this.text = text;
        this.iconId = iconId;
    }

    public String getText() {
        return text;
    }

    public int getIconId() {
        return iconId;
    }
}
