/*
 * Binds a list of loyalty merchants to card rows in a RecyclerView, each row showing the merchant
 * ID, balance, description and a round one-letter badge in a random Material color. Tapping a row
 * calls prepare on that merchant, then opens LoyaltyPreviewActivity with its ID and balance as
 * extras, under the keys that activity reads. The adapter keeps the list and context it was given
 * rather than copying them.
 */
package com.velmedex.billfree.app.loyalty;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

import java.util.List;

public class LoyaltyCardAdapter extends RecyclerView.Adapter<LoyaltyCardAdapter.LoyaltyCardViewHolder> {

    /**
     * Held by reference, so the row count and contents follow whatever the caller's list holds.
     */
    List<LoyaltyMerchant> merchants;
    /**
     * Used to start the preview activity from row clicks.
     */
    Context context;

    public LoyaltyCardAdapter(Context context, List<LoyaltyMerchant> merchants) {
        this.merchants = merchants;
        this.context = context;
    }

    public class LoyaltyCardViewHolder extends RecyclerView.ViewHolder {

        TextView merchantIdText;
        TextView balanceText;
        TextView descriptionText;
        ImageView logoImage;

        public LoyaltyCardViewHolder(View v) {
            super(v);
            merchantIdText = (TextView)v.findViewById(R.id.loyalty_tvMerchantId);
            balanceText = (TextView)v.findViewById(R.id.loyalty_tvBalancePoints);
            descriptionText = (TextView)v.findViewById(R.id.loyalty_tvDescription);
            logoImage = (ImageView)v.findViewById(R.id.loyalty_icMerchantLogo);

            // Set once per holder; the merchant is looked up at click time through
            // getAdapterPosition, so a recycled holder opens the merchant it currently shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LoyaltyPreviewActivity.class);
                    LoyaltyMerchant merchant = merchants.get(getAdapterPosition());

                    merchant.prepare();

                    // The keys "merchant" and "balance" must match the ones LoyaltyPreviewActivity
                    // reads with getStringExtra.
                    intent.putExtra("merchant", merchant.getMerchantId());
                    intent.putExtra("balance", merchant.getBalance());
                    context.startActivity(intent);
                }
            });
        }
    }
    @Override
    public LoyaltyCardAdapter.LoyaltyCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loyalty_card,
                parent, false);

        return new LoyaltyCardViewHolder(v);
    }


    @Override
    public void onBindViewHolder(LoyaltyCardViewHolder loyaltyCardViewHolder, int position) {
        LoyaltyMerchant merchant = merchants.get(position);
        // Setting text
        String merchantName = merchant.getMerchantId();
        loyaltyCardViewHolder.merchantIdText.setText(merchantName);
        // The balance is text such as "300", so setText shows it as given.
        loyaltyCardViewHolder.balanceText.setText(merchant.getBalance());
        loyaltyCardViewHolder.descriptionText.setText(merchant.getDescription());

        // Generate drawable icons from text
        com.amulyakhare.textdrawable.util.ColorGenerator generator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
        // A new random color is picked on every bind, so a badge's color can change when its row
        // scrolls back into view.
        int color = generator.getRandomColor();
        // Only the first character is drawn, so an ID starting with T gets a T badge; for a null
        // or empty ID the image view keeps whatever drawable the recycled holder had.
        if(merchantName != null && !TextUtils.isEmpty(merchantName)) {
            com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(80).height(80).endConfig().buildRound(String.valueOf(merchantName.charAt(0)), color);
            loyaltyCardViewHolder.logoImage.setImageDrawable(drawable);
        }
    }
    
    @Override
    public int getItemCount() {
        return merchants.size();
    }
}
