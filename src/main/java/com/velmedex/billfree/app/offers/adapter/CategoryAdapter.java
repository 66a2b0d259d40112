/*
 * Fills a list with one text chip per OfferTag, and a tapped chip opens OfferListActivity for that
 * tag. getItemViewType is not overridden, so every row has the same type. The RecyclerView
 * callbacks therefore forward to the create and bind methods, which cast each holder to
 * CategoryViewHolder.
 */
package com.velmedex.billfree.app.offers.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.offers.OfferListActivity;
import com.velmedex.billfree.app.offers.OfferTag;

import java.util.ArrayList;

public class CategoryAdapter extends  RecyclerView.Adapter{
	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		protected TextView nameView;
		public CategoryViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.offerCategoryItem_tvCategoryName);
		}
	}

	private ArrayList<OfferTag> categories;

	private Context context;

	public CategoryAdapter(ArrayList<OfferTag> categories, Context context) {
		this.categories = categories;
		this.context = context;
	}

	public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
		// With a null parent, the root layout params from the XML are not applied, so the
		// RecyclerView gives the row default params.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_item_single_category, null);
		return new CategoryViewHolder(view);
	}

	public void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
		// Final so the click listener keeps the tag bound at this position, not whatever the
		// holder shows later.
		final OfferTag tag = categories.get(position);
		holder.nameView.setText(tag.getLabel());
		holder.nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OfferListActivity.class);
				intent.putExtra("Category", tag.getLabel());
				// card_type "category" tells OfferListActivity to treat type_id as a tag id, sent
				// as a string; tag id 12 becomes "12".
				intent.putExtra("card_type", "category");
				intent.putExtra("type_id", String.valueOf(tag.getTagId()));
				// NEW_TASK lets startActivity work when context is not an Activity. CLEAR_TOP
				// brings an OfferListActivity already in the stack to the top, finishing the
				// screens above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list gives zero rows, so the bind method is never reached with a null list.
		return (categories != null) ? categories.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindCategoryViewHolder((CategoryViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createCategoryViewHolder(parent, viewType);
	}
}
