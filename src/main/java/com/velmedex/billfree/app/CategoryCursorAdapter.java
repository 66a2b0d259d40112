/*
 * Renders each row of a merchant-grouped cursor as a list item showing a name, a round letter
 * badge and a round count badge. newView only inflates the item layout, and bindView fills it from
 * the cursor's current row, reading the name by column name and the count by column position.
 */
package com.velmedex.billfree.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CategoryCursorAdapter extends CursorAdapter {
    public CategoryCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvCategory= (TextView) view.findViewById(R.id.categoryItem_tvCategoryId);
        String category = cursor.getString(cursor.getColumnIndexOrThrow("merchantName"));
        ImageView ivCategoryIcon= (ImageView) view.findViewById(R.id.categoryItem_ivCategoryIcon);
        tvCategory.setText(category);
        ImageView ivCategoryCount = (ImageView) view.findViewById(R.id.categoryItem_ivCategoryCount);
        // Index 2 is the third projected column. With the projection MerchantCategoryFragment uses
        // (_id, merchantName, count(merchantName)), that column is the per-merchant bill count.
        int count = cursor.getInt(2);
        // A new random material color is picked on every bind, so a recycled row can change color
        // when it is scrolled back into view; both badges of one row share it.
        int color = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getRandomColor();
        com.amulyakhare.textdrawable.TextDrawable textCount = com.amulyakhare.textdrawable.TextDrawable.builder()
                .beginConfig()
                .width(80)
                .height(80)
                .endConfig()
                .buildRound(String.valueOf(count), color);
        ivCategoryCount.setImageDrawable(textCount);
        // The letter badge uses the name's first character, so the name must be non-empty.
        ivCategoryIcon.setImageDrawable(com.amulyakhare.textdrawable.TextDrawable.builder()
                .beginConfig()
                .width(80)
                .height(80)
                .endConfig()
                .buildRound(String.valueOf(category.charAt(0)), color));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_category_list, parent, false);
    }
}
