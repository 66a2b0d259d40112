/*
 * Holds one offer item's title image, title, description, amount and savings views. They are
 * looked up once in the constructor so an adapter can fill them through the getters.
 */
package com.velmedex.billfree.app.offers.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

public class SingleOfferViewHolder extends RecyclerView.ViewHolder {

    private ImageView titleImage;
    private TextView title, description, amount,savings;

    /**
     * The position and context arguments are not stored; the views are found by their
     * singleOffer1_ ids, which the inflated layout must contain.
     */
    public SingleOfferViewHolder(View itemView, int position, final Context context) {
        super(itemView);

        titleImage = (ImageView) itemView.findViewById(R.id.singleOffer1_ivTitle);

        title = (TextView) itemView.findViewById(R.id.singleOffer1_tvTitle);

        description = (TextView)itemView.findViewById(R.id.singleOffer1_tvDescription);

        amount = (TextView) itemView.findViewById(R.id.singleOffer1_tvAmount);

        savings = (TextView) itemView.findViewById(R.id.singleOffer1_tvSavings);

    }

    public TextView getAmount() {
        return amount;
    }

    public TextView getDescription() {
        return description;
    }

    /**
     * Named for the image it returns, unlike the text getters.
     */
    public ImageView getTitleImageView() {
        return titleImage;
    }

    public TextView getSavings() {
        return savings;
    }

    public TextView getTitle() {
        return title;
    }
}
