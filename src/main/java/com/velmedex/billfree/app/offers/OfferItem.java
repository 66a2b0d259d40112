/*
 * Holds one offer's display fields plus a view-type number, which OfferItemAdapter reads to pick a
 * row layout before binding the text, image and offer id.
 */
package com.velmedex.billfree.app.offers;

public class OfferItem {
	/**
	 * Read by OfferItemAdapter: 6 gives the large single-offer layout, 7, 8 and 9 give the small
	 * card, and any other value leaves the row unbound.
	 */
	private int viewType;
	private String title;
	private String subtitle;
	private String offerUrl;
	private String offerCode;
	/**
	 * Put in the "iddd" extra when a row opens IndividualOfferActivity.
	 */
	private int offerId;

	/**
	 * Shown in the row's amount field rather than as a heading.
	 */
	private String category;

	public String getCategory() {
		return category;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubtitle() {
		return subtitle;

	}

	public void setOfferId(int offerId) {
		this.offerId = offerId;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Shown in the savings field for type 6 and in the discount field for types 7 to 9.
	 */
	private String price;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String imageUrl;



	public int getViewType() {
		return viewType;
	}


	public void setOfferCode(String offerCode) {
		this.offerCode = offerCode;
	}


	public int getOfferId() {
		return offerId;
	}


	public void setOfferUrl(String offerUrl) {
		this.offerUrl = offerUrl;
	}
}
