/*
 * Holds one offer card's logo, title, description, amount and discount views for an adapter to
 * fill through the getters. It also keeps the position passed to the constructor.
 */
package com.velmedex.billfree.app.offers.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

public class OfferCardViewHolder extends RecyclerView.ViewHolder{

    private ImageView logo;
    private TextView title, description, amount, discount;
    int position;

    public OfferCardViewHolder(View itemView, int position, final Context context) {
        super(itemView);

        // The ids come from two prefixes (myoffercard_ and singleOffer2_), so the inflated layout
        // must hold all five; for any missing id, findViewById gives null and so does its getter.
        logo = (ImageView) itemView.findViewById(R.id.myoffercard_ivLogo);

        title = (TextView)itemView.findViewById(R.id.singleOffer2_tvTitle);

        description  = (TextView) itemView.findViewById(R.id.myoffercard_tvDescription);

        amount = (TextView) itemView.findViewById(R.id.singleOffer2_tvAmount);

        discount = (TextView) itemView.findViewById(R.id.myoffercard_tvDiscount);

        // Set only here; it is not updated if the holder is later bound to another position.
        this.position = position;
    }

    public TextView getAmount() {
        return amount;
    }

    public TextView getDescription() {
        return description;
    }

    public ImageView getLogo() {
        return logo;
    }

    public TextView getDiscount() {
        return discount;
    }

    public TextView getTitle() {
        return title;
    }
}
