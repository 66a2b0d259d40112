/*
 * Shows each CategoryItem as a row of its icon and text in the dialog_list_item layout, reusing a
 * recycled row view when the list supplies one.
 */
package com.velmedex.billfree.app.data.preview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

import java.util.ArrayList;

public class IconListAdapter extends ArrayAdapter<CategoryItem> {


    private ArrayList<CategoryItem> items;

    public IconListAdapter(Context context, int textViewResourceId, ArrayList<CategoryItem> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    }


    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflates a new row only when no recycled view is supplied; the textViewResourceId passed
        // to the constructor is not used for this layout.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dialog_list_item, null);
        }

        CategoryItem item = items.get(position);
        // A null item leaves the row showing whatever it showed before.
        if (item != null) {
            TextView tt = (TextView) v.findViewById(R.id.tv_listItem);
            ImageView iv = (ImageView) v.findViewById(R.id.ic_listItem);

            tt.setText(item.getText());
            iv.setImageResource(item.getIconId());
        }
        return v;
    }
}
