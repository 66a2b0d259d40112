/*
 * Holds a section row's nested RecyclerView, title and "view all" button, looked up once so an
 * adapter can fill the list, set the title and attach a click handler.
 */
package com.velmedex.billfree.app.offers.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

public class OfferListViewHolder extends RecyclerView.ViewHolder {
    
    private RecyclerView offerList;
    private TextView title;
    private Button viewAll;

    /**
     * All three ids must be in the inflated row, or the matching getter returns null.
     */
    public OfferListViewHolder(View itemView) {
        super(itemView);
        offerList = (RecyclerView) itemView.findViewById(R.id.offerList1_rvList);
        title = (TextView) itemView.findViewById(R.id.offerList1_tvTitle);
        viewAll = (Button) itemView.findViewById(R.id.offerList1_bViewAll);
    }



    public RecyclerView getOfferList() {
        return offerList;
    }

    public TextView getTitle() {
        return title;
    }

    public Button getViewAll() {
        return viewAll;
    }
}
