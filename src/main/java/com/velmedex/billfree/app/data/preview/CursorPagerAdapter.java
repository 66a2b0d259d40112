/*
 * Feeds a FragmentStatePagerAdapter from a Cursor, with one page per row and each page built by a
 * subclass's createFragment from the row the cursor is moved to. instantiateItem records each
 * created item against its row _id in idsByItem, and destroyItem drops it again. getItemPosition
 * maps an item back through its id to a position in positionIds, so pages keep their place when a
 * new cursor reorders rows. Without a cursor the adapter reports zero pages.
 */
package com.velmedex.billfree.app.data.preview;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    // Maps item ids to positions
    protected SparseIntArray positionIds;
    /**
     * Index of the _id column, or -1 when there is no cursor.
     */
    protected int idColumn;
    protected Cursor cursor;
    protected Context context;
    protected boolean hasCursor;

    // A map from items to the item ids.
    protected HashMap<Object, Integer> idsByItem;

    public CursorPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        initCursor(context, cursor);
    }

    /**
     * Called with the cursor already moved to the page's row; implementations read the current
     * row.
     */
    public abstract Fragment createFragment(Context context, Cursor cursor);

    void initCursor(Context context, Cursor cursor) {
        idsByItem = new HashMap<>();
        boolean hasCursor = cursor != null;
        this.cursor = cursor;
        this.hasCursor = hasCursor;
        this.context = context;

        // getColumnIndexOrThrow makes a cursor without an _id column fail here instead of at
        // paging time.
        idColumn = hasCursor ? cursor.getColumnIndexOrThrow(BaseColumns._ID) : -1;
    }

    /**
     * Remove the item from the internal maps when it's destroyed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps idsByItem limited to items the pager still holds.
        idsByItem.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // One page per cursor row.
        return hasCursor ? cursor.getCount() : 0;
    }

    /**
     * Create a new item for the given position.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (hasCursor) {
            // createFragment relies on this move to read the right row.
            cursor.moveToPosition(position);
            fragment = createFragment(context, cursor);
        } else {
            fragment = null;
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object data) {
        // POSITION_NONE makes the pager recreate the item; this happens for unknown items, and for
        // every item while positionIds is null.
        int position = POSITION_NONE;

        Integer id = idsByItem.get(data);
        if (id != null && positionIds != null) {
            position = positionIds.get(id, POSITION_NONE);
        }

        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!hasCursor) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Positions outside the cursor fail here rather than producing a page with the wrong id.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        // The id is read before the parent call, because the parent may call getItem and move the
        // cursor.
        int id = cursor.getInt(idColumn);

        Object item = super.instantiateItem(container, position);
        idsByItem.put(item, id);
        return item;
    }
}
