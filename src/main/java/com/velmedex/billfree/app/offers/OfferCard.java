/*
 * Plain holder for one section of offers: a header, a card id, a card type and its OfferItem list.
 * OfferListParser fills it from a "cards" entry, and OfferListItem copies its header, id and type.
 */
package com.velmedex.billfree.app.offers;

import java.util.ArrayList;

public class OfferCard {

    private ArrayList<OfferItem> offers;
    private String sectionHeader, cardId, cardType;


    public ArrayList<OfferItem> getOffers() {
        return offers;
    }

    public void setSectionHeader(String header) {
        this.sectionHeader = header;
    }

    public void setOffers(ArrayList<OfferItem> offers) {
        this.offers = offers;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setCardId(String cardid) {
        this.cardId = cardid;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }
}
