/*
 * Turns an offer API reply into OfferListItem rows, branching on its "response" code. Code 54
 * yields one row per card, codes 55, 57 and 59 yield one row per offer, and 61 flattens every
 * card's offers into single rows. Any other code yields an empty list. A missing key makes a
 * JSONObject getter throw, and that JSONException leaves parse without returning a partial list.
 */
package com.velmedex.billfree.app.offers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferListParser {

    /**
     * Parse the provided response object to populate the list items
     */
    public List<OfferListItem> parse(JSONObject offerListJsonObject) throws JSONException {
        //the cards to be shown in the recycler view
        List<OfferListItem> listItemList = new ArrayList<>();
        int respCode = offerListJsonObject.getInt("response");
        switch (respCode){

            case 54:
                JSONArray itemsSectionArr = offerListJsonObject.getJSONArray("cards");
                // The loop runs "count" times, so count must not exceed the number of cards; a
                // larger count makes getJSONObject throw and the whole parse fails.
                int cardCount = offerListJsonObject.getInt("count");
                for (int i=0; i<cardCount; i++) {
                    JSONObject card = itemsSectionArr.getJSONObject(i);
                    OfferCard itemCard = new OfferCard();

                    itemCard.setSectionHeader(card.getString("section_header"));
                    itemCard.setCardId(card.getString("card_id"));
                    itemCard.setCardType(card.getString("card_type"));
                    ArrayList<OfferItem> itemList = new ArrayList<>();
                    JSONArray offers = card.getJSONArray("offers");

                    for (int j=0; j<offers.length(); j++) {
                        JSONObject offer = offers.getJSONObject(j);
                        OfferItem offerItem = new OfferItem();
                        offerItem.setTitle(offer.getString("store_name"));
                        offerItem.setSubtitle(offer.getString("title"));
                        offerItem.setPrice(offer.getString("discount"));
                        offerItem.setImageUrl(offer.getString("store_logo"));
                        // Each offer carries its card's template id as its view type.
                        offerItem.setViewType(card.getInt("template_id"));
                        offerItem.setOfferId(offer.getInt("id"));
                        // j equals the list's size on each pass, so add(j, ...) appends.
                        itemList.add(j, offerItem);
                    }
                    itemCard.setOffers(itemList);
                    // Template ids 6 and 7 give row type 1, and 8 and 9 give row type 2. Cards
                    // with any other template are parsed but not added. Example: a template-7 card
                    // with 3 offers and a template-5 card with 2 offers give a single row of type
                    // 1 holding 3 offers.
                    switch (card.getInt("template_id")) {
                        case 6:
                        case 7:
                            listItemList.add(new OfferListItem(itemCard, 1));
                            break;
                        case 8:
                        case 9:
                            listItemList.add(new OfferListItem(itemCard, 2));
                            break;
                    }



                }
                break;

            case 55:
            case 57:
            case 59:
                JSONArray itemsArray = offerListJsonObject.getJSONArray("offers");
                // getInt throws when "count" is absent, although the loop below runs over the
                // array's own length.
                int offerCount = offerListJsonObject.getInt("count");

                for (int i = 0; i<itemsArray.length(); i++){
                    JSONObject offer = itemsArray.getJSONObject(i);
                    OfferItem offerItem = new OfferItem();
                    offerItem.setTitle(offer.getString("store_name"));
                    offerItem.setSubtitle(offer.getString("title"));
                    offerItem.setPrice(offer.getString("discount"));
                    // Every flat offer gets view type 9 and row type 7, whichever of 55, 57 or 59
                    // the code is.
                    offerItem.setViewType(9);
                    offerItem.setImageUrl(offer.getString("store_logo"));
                    offerItem.setOfferId(offer.getInt("id"));


                    OfferListItem item = new OfferListItem(offerItem, 7);
                    item.setOfferId(offer.getInt("id"));
                    listItemList.add(item);
                }
                break;

            case 61:
                int clippedCardCount = offerListJsonObject.getInt("count");
                JSONArray clippedOffersArray = offerListJsonObject.getJSONArray("cards");

                // As in case 54, the loop runs "count" times rather than over the array length.
                for (int j=0; j<clippedCardCount; j++){
                    JSONObject card = clippedOffersArray.getJSONObject(j);
                    OfferCard itemCard = new OfferCard();

                    itemCard.setSectionHeader(card.getString("section_header"));
                    itemCard.setCardId(card.getString("card_id"));
                    itemCard.setCardType(card.getString("card_type"));
                    ArrayList<OfferItem> itemList = new ArrayList<>();
                    JSONArray offers = card.getJSONArray("offers");

                    for (int i=0; i<offers.length(); i++) {
                        JSONObject offer = offers.getJSONObject(i);
                        OfferItem offerItem = new OfferItem();
                        // The card's type and id are stored on each offer as its offer code and
                        // offer url, so that card information is kept after the card itself is
                        // dropped.
                        offerItem.setOfferCode(card.getString("card_type"));
                        offerItem.setOfferUrl(card.getString("card_id"));
                        offerItem.setTitle(offer.getString("store_name"));
                        offerItem.setOfferId(offer.getInt("id"));
                        offerItem.setSubtitle(offer.getString("title"));
                        offerItem.setPrice(offer.getString("discount"));
                        offerItem.setViewType(9);
                        offerItem.setImageUrl(offer.getString("store_logo"));
                        offerItem.setOfferId(offer.getInt("id"));

                        // Rows are flat: a card with 4 offers becomes 4 rows of type 7, and the
                        // card's header is not carried over.
                        OfferListItem item = new OfferListItem(offerItem, 7);
                        item.setOfferId(offer.getInt("id"));
                        listItemList.add(item);
                    }
                }
                break;

            default:
                break;
        }
        return listItemList;
    }
}
