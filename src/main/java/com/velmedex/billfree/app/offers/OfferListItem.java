/*
 * One row for the offers list, in one of two forms: a single OfferItem with a view type, or a
 * whole OfferCard whose header, id and type are copied in at construction. offerId is kept
 * separately and stays 0 unless setOfferId is called.
 */
package com.velmedex.billfree.app.offers;

import java.util.ArrayList;

public class OfferListItem {

    /**
     * Holds the [id] value of the offer at the server
     */
    private int offerId = 0;
    private String sectionHeader;
    private OfferCard card;
    private OfferItem details;
    private int viewType;
    private ArrayList<OfferTag> entries;
    private String cardType;
    private String cardId;


    public OfferListItem() {
    }

    public OfferListItem(OfferItem details, int viewType) {
        this.details = details;
        this.viewType = viewType;
    }

    public String getHeader() {
        return this.sectionHeader;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public ArrayList<OfferTag> getEntries() {
        return entries;
    }

    public int getViewType() {
        return viewType;
    }

    public OfferCard getCard() {
        return card;
    }

    /**
     * Needs a non-null card. Header, id and type are copied once, so later setter calls on the
     * card do not reach this item.
     */
    public OfferListItem(OfferCard card, int type) {
        this.card = card;
        this.sectionHeader = card.getSectionHeader();
        this.viewType = type;
        this.cardId = card.getCardId();
        this.cardType = card.getCardType();
    }

    public OfferItem getDetails() {
        return details;
    }

    public String getCardId() {
        return cardId;
    }

    public int getOfferId() {
        return offerId;
    }
}
