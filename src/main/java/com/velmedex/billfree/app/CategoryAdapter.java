/*
 * Binds category rows from a cursor to list items. newView inflates the row layout, and bindView
 * fills it each time a row is shown or recycled, with the category name, an icon picked from that
 * name, and a round badge showing the row's count.
 */
package com.velmedex.billfree.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.velmedex.billfree.app.utilities.AppUtils;

public class CategoryAdapter extends CursorAdapter {
    public CategoryAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView)view.findViewById(R.id.categoryItem_tvCategoryId);
        String itemName = cursor.getString(cursor.getColumnIndexOrThrow("billType"));
        // Column 2 is read by position, so the cursor's third column must hold the count, as in
        // the count( billType) projection built by CategoryListFragment.
        int count=cursor.getInt(2);

        textView.setText(itemName);
        ImageView categoryImage = (ImageView) view.findViewById(R.id.categoryItem_ivCategoryIcon);
        categoryImage.setImageDrawable(context.getResources().getDrawable(AppUtils.getCategoryIcon(itemName)));
        // A new random colour is drawn on every bind, so a row's badge colour can change when it
        // scrolls back into view.
        int badgeColor = ColorGenerator.MATERIAL.getRandomColor();
        TextDrawable countBadge = TextDrawable.builder().beginConfig().textColor(Color.WHITE).width(80).height(80).endConfig().buildRound(String.valueOf(count), badgeColor);
        ImageView countImage = (ImageView) view.findViewById(R.id.categoryItem_ivCategoryCount);
        countImage.setImageDrawable(countBadge);

    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false leaves attaching to the ListView, which adds the row itself.
        return LayoutInflater.from(context).inflate(R.layout.item_category_list, parent, false);
    }

}
