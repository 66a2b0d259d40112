/*
 * Unit tests for OfferListParser. The offer and card helpers build JSON whose fields carry each
 * item's id, and parse feeds that JSON to the parser. The tests check which rows come out per
 * response code and template, what each row reports, and that a message-only response parses to
 * nothing.
 */
package com.velmedex.billfree.app.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferListParserTest {

    static String offer(int id) {
        // Every field repeats the id, so offer(3) gives store S3, title T3, discount D3 and logo
        // L3, and an assertion shows which offer a value came from.
        return "{\"id\":" + id + ",\"store_name\":\"S" + id + "\",\"title\":\"T" + id + "\",\"discount\":\"D" + id + "\",\"store_logo\":\"L" + id + "\"}";
    }

    static String card(int id, int template, String offers) {
        // card_id is written as a string while template_id is a number.
        return "{\"section_header\":\"H" + id + "\",\"card_id\":\"" + id + "\",\"card_type\":\"card\",\"template_id\":" + template + ",\"offers\":[" + offers + "]}";
    }

    static List<OfferListItem> parse(String json) throws Exception {
        return new OfferListParser().parse(new JSONObject(json));
    }

    @Test
    public void cardsBecomeRowsByTemplateAndUnknownTemplatesAreDropped() throws Exception {
        // Four cards with templates 6, 8, 5 and 9 give three rows: card 4 (template 9) ends up
        // third, so card 3 (template 5) is the one dropped.
        List<OfferListItem> rows = parse("{\"response\":54,\"count\":4,\"cards\":[" + card(1, 6, offer(1) + "," + offer(2)) + ","
                + card(2, 8, offer(3)) + "," + card(3, 5, offer(4)) + "," + card(4, 9, offer(5)) + "]}");
        assertEquals(3, rows.size());
        assertEquals(1, rows.get(0).getViewType());
        assertEquals("H1", rows.get(0).getHeader());
        assertEquals(2, rows.get(0).getCard().getOffers().size());
        // Each offer inside a card takes the card's template as its view type, 6 here and 8 below.
        assertEquals(6, rows.get(0).getCard().getOffers().get(1).getViewType());
        assertEquals(2, rows.get(1).getViewType());
        assertEquals(8, rows.get(1).getCard().getOffers().get(0).getViewType());
        assertEquals("4", rows.get(2).getCardId());
    }

    @Test
    public void flatAndClippedOffersBecomeSingleOfferRows() throws Exception {
        // Codes 55, 57 and 59 with a flat offers array give one row per offer, of view type 7,
        // with the offer's title as the subtitle.
        for (int code : new int[]{55, 57, 59}) {
            List<OfferListItem> rows = parse("{\"response\":" + code + ",\"count\":2,\"offers\":[" + offer(7) + "," + offer(8) + "]}");
            assertEquals(2, rows.size());
            assertEquals(7, rows.get(1).getViewType());
            assertEquals(8, rows.get(1).getOfferId());
            assertEquals("T8", rows.get(1).getDetails().getSubtitle());
        }
        // Code 61 flattens the cards into offers: two from card 1 and one from card 2 make three
        // rows, the third titled with store S3.
        List<OfferListItem> clipped = parse("{\"response\":61,\"count\":2,\"cards\":[" + card(1, 6, offer(1) + "," + offer(2)) + "," + card(2, 7, offer(3)) + "]}");
        assertEquals(3, clipped.size());
        assertEquals("S3", clipped.get(2).getDetails().getTitle());
        assertTrue(parse("{\"response\":60,\"message\":\"This offer is not available.\"}").isEmpty());
    }
}
