/*
 * Renders each locally stored bill row as a card in a list, and inserts a month-and-year header
 * card wherever a row's bill month differs from the row before it. getItemViewType decides between
 * the two layouts by parsing billDate for the current and previous rows. newView inflates the
 * matching layout and caches its views in a BillViewHolder tag. bindView then fills that holder
 * from the cursor: the star toggle, sender text and icon chosen by billMode, bold for unread rows,
 * formatted amount and date, a round letter tile coloured from the merchant table, and the header
 * text.
 */
package com.velmedex.billfree.app.data.preview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.BillStarHelper;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.text.ParseException;
import java.util.Date;

public class BillCursorAdapter extends CursorAdapter {

    /**
     * Star flag of the row most recently bound; bindView overwrites it for every row.
     */
    int starred = 0;
    /**
     * Holder of the most recently bound or clicked row, reassigned in bindView and again inside
     * the star click listener.
     */
    BillViewHolder holder;
    /**
     * Kept from bindView so the star click listener can build a BillStarHelper after binding has
     * returned.
     */
    Context context;
    int afterMonth = 0;

    public BillCursorAdapter(Context context, Cursor c){
        super(context, c, 0);
    }

    /**
     * Caches the views of one card so bindView does not repeat findViewById on recycled views;
     * newView stores it as the view's tag.
     */
    private static class BillViewHolder {
        public final TextView merchantView;
        public final TextView dateView;
        public final TextView amountView;
        public final TextView descriptionView;
        public final TextView senderView;
        public final TextView headerView;
        public final ImageView logoView, bookmarkView;

        public BillViewHolder(View view) {

            merchantView = (TextView) view.findViewById(R.id.offer_tvMerchantId);
            dateView = (TextView) view.findViewById(R.id.offer_tvBillDate);
            amountView = (TextView) view.findViewById(R.id.offer_tvBillAmount);
            senderView = (TextView) view.findViewById(R.id.offer_tvSender);
            descriptionView = (TextView) view.findViewById(R.id.offer_tvDescription);
            logoView = (ImageView) view.findViewById(R.id.offer_icMerchantLogo);
            bookmarkView = (ImageView) view.findViewById(R.id.offer_icBookmark);
            headerView = (TextView) view.findViewById(R.id.bill_item_headerTextView);

        }
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Type 0 is a plain card and type 1 is the card with a month header, so the layout follows
        // isHeaderNeeded for this position.
        int layoutId;
        if (getItemViewType(cursor.getPosition()) == 0)
            layoutId = R.layout.constraint_layout_bill_card;
        else
        layoutId = R.layout.header_constraint_layout_bill_card;

        View view = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
        // bindView reads this tag back, so every view this adapter hands out carries a holder.
        view.setTag(new BillViewHolder(view));

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor){


        holder = (BillViewHolder) view.getTag();
        this.context = context;

        // A value of 0 shows the empty star and any other value the filled grey one.
        starred = cursor.getInt(cursor.getColumnIndexOrThrow("starred"));

        if(starred == 0) {
            holder.bookmarkView.setImageResource(R.drawable.ic_star_unfilled);

        } else {
            holder.bookmarkView.setImageResource(R.drawable.ic_star_filled1_grey);
        }

        // The row _id is kept on the star view itself, so a click reads the id of the row bound
        // most recently, even after the list view has been recycled.
        holder.bookmarkView.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        holder.bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();
                BillStarHelper billStarHelper = new BillStarHelper(BillCursorAdapter.this.context);
                // toggleStar returns the new star state for that id, and the icon is redrawn from
                // it without reloading the cursor.
                int starred = billStarHelper.toggleStar(id);
                holder = (BillViewHolder) view.getTag();
                if(starred == 0) {
                    holder.bookmarkView.setImageResource(R.drawable.ic_star_unfilled);

                } else {
                    holder.bookmarkView.setImageResource(R.drawable.ic_star_filled1_grey);
                }
            }
        });

        String merchantName = cursor.getString(cursor.getColumnIndexOrThrow("merchantName"));
        String billDate = cursor.getString(cursor.getColumnIndexOrThrow("billDate"));
        int billAmount = cursor.getInt(cursor.getColumnIndexOrThrow("billAmount"));
        String description = cursor.getString(cursor.getColumnIndexOrThrow("billDescription"));
        String billMode = cursor.getString(cursor.getColumnIndexOrThrow("billMode"));

        // billMode picks the sender line and its 14dp icon: "app" and "web" show "Self Added",
        // "share" prefixes the sender with "Shared by ", and the email, parsed-email and merchant
        // modes show billSender as is.
        switch (billMode){
            case "app":
                holder.senderView.setText("Self Added");
                Drawable appModeIcon = context.getResources().getDrawable(R.drawable.ic_bill_mode_app );
                appModeIcon.setBounds( 0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14) );
                holder.senderView.setCompoundDrawables( appModeIcon, null, null, null );
                holder.senderView.setCompoundDrawablePadding(6);
                break;

            case "web":
                holder.senderView.setText("Self Added");
                Drawable webModeIcon = context.getResources().getDrawable(R.drawable.ic_bill_mode_web );
                webModeIcon.setBounds( 0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14) );
                holder.senderView.setCompoundDrawables( webModeIcon, null, null, null );
                holder.senderView.setCompoundDrawablePadding(6);
                break;

            case "email":
                holder.senderView.setText(cursor.getString(cursor.getColumnIndexOrThrow("billSender")));
                Drawable emailModeIcon = context.getResources().getDrawable(R.drawable.ic_bill_mode_email);
                emailModeIcon.setBounds( 0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14) );
                holder.senderView.setCompoundDrawables( emailModeIcon, null, null, null );
                holder.senderView.setCompoundDrawablePadding(6);
                break;

            case "parsed-email":
                holder.senderView.setText(cursor.getString(cursor.getColumnIndexOrThrow("billSender")));
                Drawable parsedEmailModeIcon = context.getResources().getDrawable(R.drawable.ic_scrapped_mail);
                parsedEmailModeIcon.setBounds( 0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14) );
                holder.senderView.setCompoundDrawables( parsedEmailModeIcon, null, null, null );
                holder.senderView.setCompoundDrawablePadding(6);
                break;

            case "share":
                String senderString = "Shared by " + cursor.getString(cursor.getColumnIndexOrThrow("billSender"));
                holder.senderView.setText(senderString);
                Drawable sharedModeIcon = context.getResources().getDrawable(R.drawable.ic_bill_mode_shared);
                sharedModeIcon.setBounds( 0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14) );
                holder.senderView.setCompoundDrawables( sharedModeIcon, null, null, null );
                holder.senderView.setCompoundDrawablePadding(6);
                break;

            case "merchant":
                holder.senderView.setText(cursor.getString(cursor.getColumnIndexOrThrow("billSender")));
                Drawable merchantModeIcon = context.getResources().getDrawable(R.drawable.ic_add_merchant);
                merchantModeIcon.setBounds( 0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14) );
                holder.senderView.setCompoundDrawables( merchantModeIcon, null, null, null );
                holder.senderView.setCompoundDrawablePadding(6);
                break;

            // Unknown modes set only the text, so any icon set when this recycled view showed
            // another row stays on it.
            default:
                holder.senderView.setText("Merchant Uploaded");
        }

        // 1 draws the merchant name in bold; clicking a row in BillsFragment sets readStatus to 0,
        // which returns it to normal weight on the next load.
        int readStatus = cursor.getInt(cursor.getColumnIndexOrThrow("readStatus"));
        if(readStatus ==1)
            holder.merchantView.setTypeface(null, Typeface.BOLD);
        else
            holder.merchantView.setTypeface(null, Typeface.NORMAL);

        holder.merchantView.setText(merchantName);
        holder.dateView.setText(AppUtils.formatDate(billDate));
        // "%,d" adds digit grouping for the default locale, so 125000 becomes "125,000" in an
        // English locale, after the rupee sign.
        String amount = "₹ "+String.format("%,d", billAmount);
        holder.amountView.setText(amount);
        holder.descriptionView.setText(description);
        // Generate ColorTile Icon
        int color = 0;
        DataContract dataContract = new DataContract();
        Uri merchantUri = dataContract.merchantUri(merchantName);
        // Looks up the merchant row by name to reuse its stored tile colour.
        Cursor icCursor = context.getContentResolver().query(merchantUri, DataContract.merchantColumns, null, null, null);

        if(icCursor.moveToFirst())
        {
            color = icCursor.getInt(icCursor.getColumnIndexOrThrow("merchantIconColor"));
        }
        // A colour of 0, including when no merchant row is found, falls back to a random colour
        // from the TextDrawable material palette, so the tile colour can change between binds.
        if(color==0) {
            color = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getRandomColor();
        }
        // The tile shows the first character of the merchant name on an 80 by 80 round drawable; a
        // null or empty name leaves the logo view unchanged.
        if (merchantName != null && !TextUtils.isEmpty(merchantName)) {
            String word = String.valueOf(merchantName.charAt(0));
            com.amulyakhare.textdrawable.TextDrawable ic = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig()
                        .width(80)
                        .height(80)
                        .endConfig()
                        .buildRound(word, color);
                holder.logoView.setImageDrawable(ic);
            }
        icCursor.close();

        try {
            // Date.getMonth is zero-based and getYear counts from 1900, so both are shifted; a
            // month index of 2 becomes 3, which monthName turns into "March".
            Date startMonth = AppConstants.dateTimeFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("billDate")));
                holder.headerView.setText(monthName(startMonth.getMonth() + 1) + " " + String.valueOf(startMonth.getYear()+1900));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        // For a CursorAdapter, getItem moves the shared cursor to this position and returns it, so
        // isHeaderNeeded reads that row.
        return isHeaderNeeded((Cursor)getItem(position));
    }


    // Returns 1 when this row starts a new month compared with the row before it
    private int isHeaderNeeded(Cursor cursor){
        // Zeros stand for "no date"; if this row's date fails to parse, it also reads as month 0
        // of year 0.
        int rowMonth =0, rowYear = 0;
        int previousMonth = 0, previousYear = 0;
        int needed = 0;


        try {
            Date startMonth = AppConstants.dateTimeFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("billDate")));
            rowMonth = startMonth.getMonth()+1;
            rowYear = startMonth.getYear() + 1900;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // On the first row moveToPrevious fails and leaves the cursor before the first row, which
        // is why the else branch moves it back to the first row; otherwise moveToNext restores it
        // after the previous date is read.
        if(cursor.moveToPrevious()){
            try {
                Date startMonth = AppConstants.dateTimeFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("billDate")));
                previousMonth = startMonth.getMonth()+1;
                previousYear = startMonth.getYear() + 1900;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        else{
            cursor.moveToFirst();
            previousMonth = 0;
            previousYear = 0;
        }

        // The first row is compared against 0/0, so it gets a header whenever its date parses;
        // after that only a change of month or year does.
        if(rowMonth!=previousMonth || rowYear!=previousYear){
            needed = 1;
            afterMonth = rowMonth;
        }
        return needed;
    }

    /**
     * Maps 1 to 12 onto English month names; any other value, such as a month of 0, gives "No Date
     * Found".
     */
    private String monthName(int month){
        String monthName;
        switch (month){
            case 1:
                monthName = "January";
                break;
            case 2:
                monthName = "February";
                break;
            case 3:
                monthName = "March";
                break;
            case 4:
                monthName = "April";
                break;
            case 5:
                monthName = "May";
                break;
            case 6:
                monthName = "June";
                break;
            case 7:
                monthName = "July";
                break;
            case 8:
                monthName = "August";
                break;
            case 9:
                monthName = "September";
                break;
            case 10:
                monthName = "October";
                break;
            case 11:
                monthName = "November";
                break;
            case 12:
                monthName = "December";
                break;
            default:
                monthName = "No Date Found";
                break;
        }
        return monthName;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1, so the list recycles card
        // and header views separately.
        return 2;
    }
}
