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

/**
 * Shows stores as cards; tapping one opens its preview screen.
 */
public class StoreListAdapter extends RecyclerView.Adapter {

    private ArrayList<Store> stores;
    private Context context;

    /**
     * A null list shows no rows.
     */
    public StoreListAdapter(ArrayList<Store> mStores, Context mContext) {
        this.stores = mStores;
        this.context = mContext;
    }

    public StoreListAdapter.StoreViewHolder createStoreViewHolder(ViewGroup parent, int viewType) {
        return new StoreListAdapter.StoreViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.card_store_offer_listing, parent, false));
    }

    public void bindStoreViewHolder(StoreListAdapter.StoreViewHolder holder, int position) {

        final Store store = stores.get(position);
        holder.nameText.setText(store.getName());
        holder.addressText.setText(store.getAddress());
        holder.distanceText.setText(store.getDistance());
        holder.offerText.setText(store.getOffer());

        // Reset on every bind, so a recycled card opens the store now bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                // No FLAG_ACTIVITY_NEW_TASK is added, so context needs to be an Activity.
                Intent mIntent = new Intent(context, ParticularStorePreviewActivity.class);
                mIntent.putExtra("storeName", store.getName());
                mIntent.putExtra("storeOffer", store.getOffer());
                mIntent.putExtra("storeAddress", store.getAddress());
                mIntent.putExtra("storeDistance", store.getDistance());

                // Coordinates go along with the text fields for the preview screen.
                mIntent.putExtra("latitude", store.getLatitude());
                mIntent.putExtra("longitude", store.getLongitude());

                context.startActivity(mIntent);
            }
        });


        // Store names must be non-empty: the logo below reads charAt(0).
        int mColor = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getRandomColor();

        // Round logo drawable showing the first letter of the store name
        com.amulyakhare.textdrawable.TextDrawable mDrawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                .beginConfig()
                .width(80)
                .height(80)
                .endConfig()
                .buildRound(String.valueOf(store.getName().charAt(0)), mColor);
        holder.logoImage.setImageDrawable(mDrawable);
    }

    public class StoreViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText, addressText, distanceText, offerText;
        private ImageView logoImage;
        private CardView cardView;

        public StoreViewHolder(View mView) {
            super(mView);

            nameText = (TextView) mView.findViewById(R.id.StoreList_tvMerchantId);
            distanceText = (TextView) mView.findViewById(R.id.StoreList_distance);
            addressText = (TextView) mView.findViewById(R.id.StoreList_tvStoreAddress);
            offerText = (TextView) mView.findViewById(R.id.StoreList_tvOfferTitle);
            logoImage = (ImageView) mView.findViewById(R.id.StoreList_icMerchantLogo);
            cardView = (CardView) mView.findViewById(R.id.store_card);
        }
    }

    @Override
    public int getItemCount() {
        return (stores != null) ? stores.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mViewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates StoreViewHolder.
        bindStoreViewHolder((StoreViewHolder) mViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStoreViewHolder(parent, viewType);
    }
}
