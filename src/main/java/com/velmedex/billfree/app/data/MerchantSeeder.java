/*
 * Seeds the merchant table with fifteen fixed merchant names, each given a random icon colour. It
 * builds one ContentValues per merchant and sends the whole array in a single bulkInsert through
 * the content resolver. The Context passed to the constructor supplies that resolver.
 */
package com.velmedex.billfree.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.amulyakhare.textdrawable.util.ColorGenerator;

public class MerchantSeeder {
    Context context;

    /**
     * Constructor for MerchantSeeder. Takes context from Activity as parameter
     *
     * @param context: Context of the activity
     */
    public MerchantSeeder(Context context) {
        this.context = context;
    }

    /**
     * Method that inserts default merchants into Merchant Table.
     * Returns the number of rows inserted.
     */
    public int insertDefaultMerchants() {
        // Targets .../merchantTable, where merchantName is declared Unique, so running the seed
        // again on a populated table meets names already stored.
        Uri merchantUri = DataContract.MerchantContract.contentUri;
        // Sized exactly for the fifteen entries at indices 0 to 14. Adding a merchant means
        // growing the array, or the new index throws ArrayIndexOutOfBoundsException; an unfilled
        // slot would pass null to bulkInsert.
        ContentValues list[] = new ContentValues[15];
        // Uses the TextDrawable library's MATERIAL palette; getRandomColor picks independently for
        // each merchant, so two merchants can end up with the same colour.
        ColorGenerator generator = ColorGenerator.MATERIAL;
        //Add merchants
        ContentValues bigBazaar = new ContentValues();
        // The keys are literal column names and must match MerchantContract.COLUMN_MERCHANT_NAME
        // and COLUMN_MERCHANT_ICON_COLOR.
        bigBazaar.put("merchantName", "Big Bazaar");
        // The colour int is stored as its decimal string, e.g. -12345 becomes "-12345", and the
        // Integer column's affinity turns that back into a number.
        bigBazaar.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[0] = bigBazaar;

        ContentValues pantaloons = new ContentValues();
        pantaloons.put("merchantName", "Pantaloons");
        pantaloons.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[1] = pantaloons;

        ContentValues apolloHospital = new ContentValues();
        apolloHospital.put("merchantName", "Apollo Hospital");
        apolloHospital.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[2] = apolloHospital;

        ContentValues pizzaHut = new ContentValues();
        pizzaHut.put("merchantName", "PizzaHut");
        pizzaHut.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[3] = pizzaHut;

        ContentValues pvrCinema = new ContentValues();
        pvrCinema.put("merchantName", "PVR Cinema");
        pvrCinema.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[4] = pvrCinema;

        ContentValues relianceDigital = new ContentValues();
        relianceDigital.put("merchantName", "Reliance Digital");
        relianceDigital.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[5] = relianceDigital;

        ContentValues shoppersStop = new ContentValues();
        shoppersStop.put("merchantName", "Shopper's Stop");
        shoppersStop.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[6] = shoppersStop;

        ContentValues tataCroma = new ContentValues();
        tataCroma.put("merchantName", "Tata Croma");
        tataCroma.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[7] = tataCroma;

        ContentValues other = new ContentValues();
        other.put("merchantName", "Other");
        other.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[8] = other;

        ContentValues dominos = new ContentValues();
        dominos.put("merchantName", "Dominos");
        dominos.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[9] = dominos;

        ContentValues mcDonalds = new ContentValues();
        mcDonalds.put("merchantName", "McDonalds");
        mcDonalds.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[10] = mcDonalds;

        ContentValues blackberrys = new ContentValues();
        blackberrys.put("merchantName", "Blackberrys");
        blackberrys.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[11] = blackberrys;

        ContentValues titan = new ContentValues();
        titan.put("merchantName", "Titan");
        titan.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[12] = titan;

        ContentValues safal = new ContentValues();
        safal.put("merchantName", "Safal");
        safal.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[13] = safal;

        ContentValues motherDairy = new ContentValues();
        motherDairy.put("merchantName", "Mother Dairy");
        motherDairy.put("merchantIconColor", String.valueOf(generator.getRandomColor()));
        list[14] = motherDairy;

        // Returns the count that the provider's bulkInsert reports for the fifteen rows.
        return context.getContentResolver().bulkInsert(merchantUri, list);
    }
}
