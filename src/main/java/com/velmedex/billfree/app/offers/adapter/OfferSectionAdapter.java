/*
 * Builds the top-level offers screen from a list of OfferListItem, picking each row's layout by
 * view type. Type 0 is a horizontal strip of category chips through CategoryAdapter. Types 1 and 2
 * are a titled horizontal or vertical list through a nested OfferItemAdapter. Type 7 is a single
 * offer card and type 10 a text-only merchant offer. As in OfferItemAdapter, getItemViewType
 * stores the item's offer id in a field that onCreateViewHolder passes to new card and merchant
 * holders, while the click handlers read the id from the bound item.
 */
package com.velmedex.billfree.app.offers.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.offers.IndividualOfferActivity;
import com.velmedex.billfree.app.offers.OfferListActivity;
import com.velmedex.billfree.app.offers.OfferListItem;
import com.velmedex.billfree.app.offers.viewholders.MoreMerchantViewHolder;
import com.velmedex.billfree.app.offers.viewholders.OfferCardViewHolder;
import com.velmedex.billfree.app.offers.viewholders.OfferListViewHolder;

import java.util.List;

public class OfferSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


	private List<OfferListItem> offers;
	private Context context;
	/**
	 * Last id recorded by getItemViewType; only holders for types 7 and 10 receive it.
	 */
	private int offerId;


	public OfferSectionAdapter(Context context, List<OfferListItem> list) {
		this.context = context;
		this.offers = list;
	}

	@Override
	public int getItemCount() {
		return (offers == null) ? 0 : offers.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null list or a null item gives -1, which onCreateViewHolder does not handle.
		if(offers != null) {
			OfferListItem item = offers.get(position);
			if(item != null) {
				offerId = item.getOfferId();
				return item.getViewType();
			}
		}
		return -1;
	}


	/**
	 * Row for type 0: exposes the RecyclerView inside list_item so each bind can give it a layout
	 * manager and an adapter.
	 */
	public class NestedListViewHolder extends RecyclerView.ViewHolder {
		private RecyclerView recyclerView;

		public NestedListViewHolder(View itemView) {
			super(itemView);

			recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Final so the click listeners read this item when tapped. Binding only happens when
		// getItemCount is above zero.
		final OfferListItem item = offers.get(position);
		if(item != null) {

			switch (item.getViewType()) {
				// Each bind installs a new layout manager and a new CategoryAdapter built from the
				// item's entries, so a recycled row is rebuilt for its new item.
				case 0: // horizontal list of categories
					((NestedListViewHolder) holder).recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
					((NestedListViewHolder) holder).recyclerView.setAdapter(new CategoryAdapter(item.getEntries(), context));
					break;
				// Types 1 and 2 differ only in orientation. Both build an OfferItemAdapter from
				// getCard(), whose constructor calls card.getOffers(), so the card must be
				// non-null.
				case 1: // horizontal list of offers
					((OfferListViewHolder) holder).getOfferList().setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
					((OfferListViewHolder) holder).getOfferList().setAdapter(new OfferItemAdapter(context, item.getCard()));
					((OfferListViewHolder) holder).getTitle().setText(item.getHeader());
					((OfferListViewHolder) holder).getViewAll().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Unlike CategoryAdapter, this sets card_type "card" with the card id
							// as type_id, shows the header as "Category" and adds no flags.
							Intent intent = new Intent(context, OfferListActivity.class);
							intent.putExtra("card_type", "card");
							intent.putExtra("type_id", item.getCardId());
							intent.putExtra("Category", item.getHeader());
							context.startActivity(intent);
						}
					});
					break;
				case 2: // vertical list of offers
					((OfferListViewHolder) holder).getOfferList().setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
					((OfferListViewHolder) holder).getOfferList().setAdapter(new OfferItemAdapter(context, item.getCard()));
					((OfferListViewHolder) holder).getTitle().setText(item.getHeader());
					((OfferListViewHolder) holder).getViewAll().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, OfferListActivity.class);
							intent.putExtra("card_type", "card");
							intent.putExtra("type_id", item.getCardId());
							intent.putExtra("Category", item.getHeader());
							context.startActivity(intent);
						}
					});
					break;
				// Reads every field from getDetails(), which must be non-null. Category goes to
				// the amount field and price to the discount field, as in OfferItemAdapter.
				case 7: // single offer card
					((OfferCardViewHolder)holder).getTitle().setText(item.getDetails().getTitle());
					((OfferCardViewHolder)holder).getDescription().setText(item.getDetails().getSubtitle());
					((OfferCardViewHolder)holder).getAmount().setText(item.getDetails().getCategory());
					((OfferCardViewHolder)holder).getDiscount().setText(item.getDetails().getPrice());

					ImageView logo = ((OfferCardViewHolder)holder).getLogo();
					Glide.with(context).load(item.getDetails().getImageUrl()).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(logo);

					((OfferCardViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, IndividualOfferActivity.class);
							// getDetails() is read when the row is tapped, so the id comes from
							// the item's state at that moment.
							intent.putExtra("iddd", item.getDetails().getOfferId());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
					break;
				// Shows the subtitle in the title field and the price as the discount; no image is
				// loaded.
				case 10: // single merchant offer without logo
					((MoreMerchantViewHolder)holder).getTitle().setText(item.getDetails().getSubtitle());
					((MoreMerchantViewHolder)holder).getDiscount().setText(item.getDetails().getPrice());
					((MoreMerchantViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, IndividualOfferActivity.class);
							intent.putExtra("iddd", item.getDetails().getOfferId());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
					break;
				// Other types leave the row as created.
				default: return;
			}

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		switch (viewType) {
			case 0:
				// Rows of type 0 need no offer id, so their holder takes only the view.
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
				holder = new NestedListViewHolder(view);
				break;
			case 1:
			case 2:
				// Types 1 and 2 share one layout; the orientation is chosen at bind time.
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_list_offer_1, parent, false);
				holder = new OfferListViewHolder(view);
				break;
			case 7:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_item_single_offer_2, parent, false);
				// The holder gets the offerId field as last set by getItemViewType for this
				// position.
				holder = new OfferCardViewHolder(view, offerId, context);
				break;
			case 10:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_single_inside_offer, parent, false);
				holder = new MoreMerchantViewHolder(view, offerId, context);
				break;
			// Type -1 or any type not listed returns a null holder.
			default: return holder;
		}

		return holder;
	}

}
