/*
 * Renders the offers of one OfferCard as rows, choosing each row's layout from the item's view
 * type. getItemViewType stores the item's offer id in a field. onCreateViewHolder then hands that
 * field to any new holder, because RecyclerView asks for a position's type just before it creates
 * a holder for it. onBindViewHolder instead takes the id from the item it binds and puts it in the
 * click Intent. Tapping a row opens IndividualOfferActivity with that id under "iddd".
 */
package com.velmedex.billfree.app.offers.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.offers.IndividualOfferActivity;
import com.velmedex.billfree.app.offers.OfferCard;
import com.velmedex.billfree.app.offers.OfferItem;
import com.velmedex.billfree.app.offers.viewholders.OfferCardViewHolder;
import com.velmedex.billfree.app.offers.viewholders.SingleOfferViewHolder;

import java.util.List;

public class OfferItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


	private List<OfferItem> offers;
	private Context context;
	/**
	 * Set by each getItemViewType call and read only in onCreateViewHolder, so it holds the id of
	 * the last position whose type was queried.
	 */
	private int offerId;


	public OfferItemAdapter(Context context, OfferCard card) {
		this.context = context;
		// card must not be null. A null offers list only yields zero rows.
		this.offers = card.getOffers();
	}

	@Override
	public int getItemCount() {
		return (offers == null) ? 0 : offers.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null list or a null item yields -1, which matches no case in onCreateViewHolder.
		if(offers != null) {
			OfferItem item = offers.get(position);
			if(item != null) {
				offerId = item.getOfferId();
				return item.getViewType();
			}
		}
		return -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Reached only when getItemCount is above zero, so offers is non-null here.
		final OfferItem item = offers.get(position);
		if(item != null) {
			final String title = item.getTitle();
			final String subtitle = item.getSubtitle();
			final String category = item.getCategory();
			final String price = item.getPrice();
			final String imageUrl = item.getImageUrl();
			// This local shadows the field, and the listeners capture it. Binding an item with id
			// 42 therefore sends 42, whatever the holder was created with.
			final int offerId = item.getOfferId();

			switch (item.getViewType()) {
				case 6: // large single offer
					((SingleOfferViewHolder) holder).getTitle().setText(title);
					((SingleOfferViewHolder) holder).getDescription().setText(subtitle);
					((SingleOfferViewHolder) holder).getAmount().setText(category);
					((SingleOfferViewHolder) holder).getSavings().setText(price);
					// Glide loads the image asynchronously into the view and caches both the
					// source and the resized bitmap on disk.
					ImageView titleImage = ((SingleOfferViewHolder) holder).getTitleImageView();
					Glide.with(context).load(imageUrl).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(titleImage);
					((SingleOfferViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, IndividualOfferActivity.class);
							intent.putExtra("iddd", offerId);
							// Needed because context may not be an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
					break;
				// 7, 8 and 9 bind the same way and inflate the same layout. Being separate types,
				// RecyclerView recycles them in separate pools.
				case 7: // small single offer card
				case 8:
				case 9:
					((OfferCardViewHolder)holder).getTitle().setText(title);
					((OfferCardViewHolder)holder).getDescription().setText(subtitle);
					((OfferCardViewHolder)holder).getAmount().setText(category);
					((OfferCardViewHolder)holder).getDiscount().setText(price);
					ImageView logo = ((OfferCardViewHolder)holder).getLogo();
					Glide.with(context).load(imageUrl).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(logo);
					((OfferCardViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, IndividualOfferActivity.class);
							intent.putExtra("iddd", offerId);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
					// There is no default case, so types other than 6, 7, 8 and 9 leave the row
					// unbound.
					break;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		switch (viewType) {
			// Type 6 alone gets offer_item_single_offer_1 and SingleOfferViewHolder.
			case 6:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_item_single_offer_1, parent,false);
				// The holder gets the field value left by the getItemViewType call for the
				// position being created.
				holder = new SingleOfferViewHolder(view, offerId, context);
				break;
			case 7:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_item_single_offer_2, parent,false);
				holder = new OfferCardViewHolder(view, offerId, context);
				break;
			case 8:
			case 9:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_item_single_offer_2, parent,false);
				holder = new OfferCardViewHolder(view, offerId, context);
				break;
			// Any other type, including -1, returns a null holder.
			default: return holder;
		}

		return holder;
	}

}
