/*
 * Shows a list of stores as cards in a RecyclerView and opens a store preview screen when a card
 * is tapped. The adapter is declared with the raw ViewHolder type, so onCreateViewHolder and
 * onBindViewHolder pass the work to typed helpers, and the bind side casts back to
 * StoreViewHolder. Each bind fills the text fields, sets a click listener that carries the store's
 * details and draws a round letter logo.
 */
package com.velmedex.billfree.app.offers2;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.geo.ParticularStorePreviewActivity;

import java.util.ArrayList;

public class StoreListAdapter extends RecyclerView.Adapter {

    private ArrayList<Store> stores;
    private Context context;

    /**
     * Keeps the list and context as given; the context is later used to start the preview activity
     * when a card is tapped.
     */
    public StoreListAdapter(ArrayList<Store> stores, Context context) {
        this.stores = stores;
        this.context = context;
    }

    public StoreListAdapter.StoreViewHolder createStoreViewHolder(ViewGroup parent, int viewType) {
        return new StoreListAdapter.StoreViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.card_store_offer_listing, parent, false));
    }

    public void bindStoreViewHolder(StoreListAdapter.StoreViewHolder holder, int position) {

        // RecyclerView supplies a position below getItemCount, which is the current size of
        // stores.
        final Store store = stores.get(position);
        holder.nameText.setText(store.getName());
        holder.addressText.setText(store.getAddress());
        holder.distanceText.setText(store.getDistance());
        holder.offerText.setText(store.getOffer());

        // Each bind replaces the previous listener, so a recycled card always opens the store it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview screen receives the store's details and coordinates under these
                // extra keys.
                Intent intent = new Intent(context, ParticularStorePreviewActivity.class);
                intent.putExtra("storeName", store.getName());
                intent.putExtra("storeOffer", store.getOffer());
                intent.putExtra("storeAddress", store.getAddress());
                intent.putExtra("storeDistance", store.getDistance());

                intent.putExtra("latitude", store.getLatitude());
                intent.putExtra("longitude", store.getLongitude());

                context.startActivity(intent);
            }
        });


        // The colour is picked at random on every bind, so a store's logo colour can change when
        // its card is rebound, for example after scrolling away and back. The logo takes
        // charAt(0), so the store name needs at least one character.
        int color = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getRandomColor();

        // Round logo drawable showing the first letter of the store name
        com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                .beginConfig()
                .width(80)
                .height(80)
                .endConfig()
                .buildRound(String.valueOf(store.getName().charAt(0)), color);
        holder.logoImage.setImageDrawable(drawable);
    }

    public class StoreViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText, addressText, distanceText, offerText;
        private ImageView logoImage;
        private CardView cardView;

        public StoreViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.StoreList_tvMerchantId);
            distanceText = (TextView) view.findViewById(R.id.StoreList_distance);
            addressText = (TextView) view.findViewById(R.id.StoreList_tvStoreAddress);
            offerText = (TextView) view.findViewById(R.id.StoreList_tvOfferTitle);
            logoImage = (ImageView) view.findViewById(R.id.StoreList_icMerchantLogo);
            cardView = (CardView) view.findViewById(R.id.store_card);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty and gives zero rows.
        return (stores != null) ? stores.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates StoreViewHolder instances.
        bindStoreViewHolder((StoreViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStoreViewHolder(parent, viewType);
    }
}
