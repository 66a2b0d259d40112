/*
 * Binds offer rows from a cursor to cards, showing merchant name, Column2 and Column3, with a logo
 * from a stored file or loaded from its URL. MyOffersFragment creates it with no cursor and swaps
 * in each cursor its loader delivers.
 */
package com.velmedex.billfree.app.offers.myOffers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.transfer.OfferFileDownloader;

public class MyOffersAdapter extends CursorAdapter {
    /**
     * Kept for Glide and the downloader in bindView.
     */
    Context context;

    public MyOffersAdapter(Context context, Cursor c) {
        // Flags 0 register no content observer; new data arrives only through swapCursor.
        super(context, c, 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // attachToRoot is false so that the ListView adds the card itself.
        return LayoutInflater.from(context).inflate(R.layout.item_my_offer_card, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView title = (TextView) view.findViewById(R.id.myoffercard_tvTitle);
        TextView description = (TextView) view.findViewById(R.id.myoffercard_tvDescription);
        TextView discount = (TextView) view.findViewById(R.id.myoffercard_tvDiscount);
        ImageView logo = (ImageView) view.findViewById(R.id.myoffercard_ivLogo);

        title.setText(cursor.getString(cursor.getColumnIndexOrThrow("offerMerchantName")));

        description.setText(cursor.getString(cursor.getColumnIndexOrThrow("Column2")));

        discount.setText(cursor.getString(cursor.getColumnIndexOrThrow("Column3")));

        String logoPath = cursor.getString(cursor.getColumnIndexOrThrow("offerLocalLogoPath"));
        // Column4 holds the logo URL and offerLocalLogoPath the stored file.
        String logoUrl = cursor.getString(cursor.getColumnIndexOrThrow("Column4"));
        // Rows without a Column4 URL show no logo, not that of the row this view showed before. A
        // stored local path is decoded from disk; otherwise a download is started on every such
        // bind.
        if (logoUrl != null && !TextUtils.isEmpty(logoUrl)) {

            if (logoPath != null && !TextUtils.isEmpty(logoPath)) {

                Bitmap bitmap = BitmapFactory.decodeFile(logoPath);

                logo.setImageBitmap(bitmap);

            } else {

                // Glide shows the remote logo now and replaces any earlier request on this view,
                // while the downloader separately fetches the file with type 2 and Column10.
                Glide.with(this.context).load(logoUrl).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(logo);

                OfferFileDownloader downloader = new OfferFileDownloader(this.context);

                downloader.download(2, logoUrl,
                        cursor.getInt(cursor.getColumnIndexOrThrow("offerServerId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Column10")));

            }
        } else {
            // Clearing the Glide request stops a load started for a row this view showed before
            // from setting its logo later.
            Glide.clear(logo);
            logo.setImageDrawable(null);
        }
    }

}
