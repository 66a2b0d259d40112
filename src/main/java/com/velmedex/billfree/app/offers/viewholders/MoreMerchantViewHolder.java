/*
 * Holds the title and discount views of a merchant item, looked up once so an adapter can fill
 * them through the getters.
 */
package com.velmedex.billfree.app.offers.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

public class MoreMerchantViewHolder extends RecyclerView.ViewHolder {

    private TextView title,discount;

    /**
     * The views are found once here; binding through the getters then needs no further lookups.
     */
    public MoreMerchantViewHolder(View itemView, int position, final Context context) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.moreMerchant_tvTitle);

        discount = (TextView) itemView.findViewById(R.id.moreMerchant_tvDiscount);



    }

    public TextView getTitle() {
        return title;
    }

    public TextView getDiscount() {
        return discount;
    }
}
