/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper. The schema is
 * held as seven CREATE strings, which onCreate runs on a fresh install, while onUpgrade replays
 * ALTER and CREATE steps for files opened at an older version. Table and column names reach the
 * CREATE strings through DataContract constants but are typed as literals in onUpgrade, so both
 * must name the same columns. The framework chooses between the two callbacks by comparing the
 * version stored in the file with the number passed to super in the constructor.
 */
package com.velmedex.billfree.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The schema strings are instance fields, so each helper builds its own copies; the database
 * itself is opened only when a caller asks the base class for a readable or writable database.
 */
public class BillDatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = BillDatabaseHelper.class.getSimpleName();
    /**
     * A full-text index of bill fields in an SQLite FTS3 virtual table. The columns carry no types
     * or constraints, so every value is stored and matched as text. Nothing in the schema links
     * localBillId to billTable's _ID, so FTS rows stay in step with bills only if they are written
     * and deleted together with them.
     */
    String ftsTableSql = "CREATE VIRTUAL TABLE ftsTable USING fts3 " +
            "(localBillId, amount, merchant, category, description, date);";
    /**
     * An insert must supply every not-null column that has no default (userId, merchantName,
     * merchantId, billType, billAmount, billDate, starred, both upload flags, currency, timestamp,
     * yearOfBill, monthYearOfBill, billMode), or SQLite rejects the row. When left out,
     * awsDownloadStatus, flagInRequest, readStatus and feedbackRating start at 0 and
     * isFeedbackRequired at 'n'. The merchantAddress column name comes from MerchantContract, so
     * changing that constant changes this table too.
     */
    String billTableSql = "Create Table " + DataContract.BillContract.TABLE_NAME + " (" +
            DataContract.BillContract._ID + " Integer Primary Key Autoincrement, " +
            DataContract.BillContract.COLUMN_USER_ID + " Text not null, " +
            DataContract.BillContract.COLUMN_MERCHANT_NAME + " Text not null, " +
            DataContract.BillContract.COLUMN_MERCHANT_ID + " Text not null, " +
            DataContract.BillContract.COLUMN_BILL_TYPE + " Text not null, " +
            DataContract.BillContract.COLUMN_BILL_AMOUNT + " Integer not null, " +
            DataContract.BillContract.COLUMN_BILL_DATE + " Text not null, " +
            DataContract.BillContract.COLUMN_STARRED + " Integer not null, " +
            DataContract.BillContract.COLUMN_BILL_DESC + " Text, " +
            DataContract.BillContract.COLUMN_SENDER_ADDRESS + " Text, " +
            DataContract.BillContract.COLUMN_FILE_NAME + " Text, " +
            DataContract.BillContract.COLUMN_UNIQUE_NAME + " Text, " +
            DataContract.BillContract.COLUMN_FILE_FORMAT + " Text, " +
            DataContract.BillContract.COLUMN_ORIG_NAME + " Text, " +
            DataContract.BillContract.COLUMN_BILL_MIME_TYPE + " Text, " +
            DataContract.BillContract.COLUMN_AWS_ADDRESS + " Text, " +
            DataContract.BillContract.COLUMN_AWS_DOWNLOAD_STATUS + " Integer not null default 0, " +
            DataContract.BillContract.COLUMN_FILE_SIZE + " Text, " +
            DataContract.BillContract.COLUMN_FILE_UP_TO_S3_FLAG + " Integer not null, " +
            DataContract.BillContract.COLUMN_FILE_UP_TO_EC2_FLAG + " Integer not null, " +
            DataContract.BillContract.FLAG_IN_REQUEST + " Integer not null default 0, " +
            DataContract.BillContract.COLUMN_BILL_CURRENCY + " Text not null, " +
            DataContract.BillContract.COLUMN_BILL_ENTRY_TIME_STAMP + " Text not null, " +
            DataContract.BillContract.COLUMN_SERVER_BILL_ID + " integer, " +
            DataContract.BillContract.COLUMN_READ_STATUS + " integer not null default 0, " +
            DataContract.BillContract.YEAR_OF_BILL + " Integer not null, " +
            DataContract.BillContract.MONTH_AND_YEAR_OF_BILL + " Integer not null, " +
            DataContract.BillContract.COLUMN_BILL_MODE + " Text not null, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_LOGO_ADDRESS + " Text, " +
            DataContract.BillContract.COLUMN_1 + " text, " +
            DataContract.BillContract.COLUMN_2 + " text, " +
            DataContract.BillContract.COLUMN_3 + " text, " +
            DataContract.BillContract.COLUMN_4 + " text, " +
            DataContract.BillContract.COLUMN_FEEDBACK_RATING + " Integer not null default 0, " +
            DataContract.BillContract.COLUMN_IS_FEEDBACK_REQUIRED + " Text not null default 'n', " +
            DataContract.BillContract.COLUMN_FEEDBACK_DESC + " Text" +
            ");";
    /**
     * merchantName is Unique and not null, so inserting a name already present fails on the
     * constraint; icon colour and the is-user marker fall back to 0 when omitted.
     */
    String merchantTableSql = "Create Table " + DataContract.MerchantContract.TABLE_NAME + " (" +
            DataContract.MerchantContract._ID + " Integer Primary Key Autoincrement, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_NAME + " Text Unique not null, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_LOGO_ADDRESS + " Text, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_LOGO_URI + " Text, " +
            DataContract.MerchantContract.COLUMN_SERVER_MERCHANT_ID + " Text, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_ICON_COLOR + " Integer not null default 0, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_EXTRA_2 + " Text, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_ISUSER + " Integer not null default 0," +
            DataContract.MerchantContract.COLUMN_MERCHANT_EXTRA_3 + " Text, " +
            DataContract.MerchantContract.COLUMN_MERCHANT_CATEGORY + " Text);";
    /**
     * Category names are not declared unique, so the same name can appear on several rows.
     */
    String categoryTableSql = "Create Table " + DataContract.CategoryContract.TABLE_NAME + " (" +
            DataContract.CategoryContract._ID + " Integer Primary Key Autoincrement, " +
            DataContract.CategoryContract.COLUMN_CATEGORY_NAME + " Text not null, " +
            DataContract.CategoryContract.COLUMN_CATEGORY_LOGO + " Text);";
    /**
     * Email and first name are required. userSerialId is a plain integer with no unique
     * constraint, so the inserting code decides whether duplicate users can exist. UserManager
     * fills column1 and is_vendor with 'y' or 'n'.
     */
    String userTableSql = "Create Table " + DataContract.UserContract.TABLE_NAME + " (" +
            DataContract.UserContract._ID + " Integer Primary key autoincrement, " +
            DataContract.UserContract.ID + " integer, " +
            DataContract.UserContract.EMAIL + " Text not null, " +
            DataContract.UserContract.NAME + " Text not null, " +
            DataContract.UserContract.LAST_NAME + " Text, " +
            DataContract.UserContract.USER_NAME + " Text, " +
            DataContract.UserContract.TOKEN + " Text, " +
            DataContract.UserContract.PHONE + " Text, " +
            DataContract.UserContract.SUMMARY + " Text, " +
            DataContract.UserContract.EMAIL_VERIFIED + " Text, " +
            DataContract.UserContract.PHONE_VERIFIED + " Text, " +
            DataContract.UserContract.DATE_ADDED + " Text, " +
            DataContract.UserContract.DATE_UPDATED + " Text, " +
            DataContract.UserContract.STATUS + " Text, " +
            DataContract.UserContract.IS_MERCHANT + " Text, " +
            DataContract.UserContract.IS_VENDOR + " Text, " +
            DataContract.UserContract.COLUMN_1 + " Text, " + //online-discovery flag
            DataContract.UserContract.COLUMN_2 + " Text, " +
            DataContract.UserContract.COLUMN_3 + " Text, " +
            DataContract.UserContract.COLUMN_4 + " Text, " +
            DataContract.UserContract.COLUMN_5 + " Text, " +
            DataContract.UserContract.DISP_PIC + " Text);";//display pic
    /**
     * requestBillId and requestAction are required. flagInRequest defaults to 10 here, unlike the
     * column of the same name in billTable, which defaults to 0.
     */
    String requestTableSql = "Create Table " + DataContract.RequestContract.TABLE_NAME + " (" +
            DataContract.RequestContract._ID + " Integer Primary key autoincrement, " +
            DataContract.RequestContract.BILL_ID_TABLE + " integer not null, " +
            DataContract.RequestContract.SERVER_ID + " integer, " +
            DataContract.RequestContract.FLAG_IN_REQUEST + " Integer not null default 10, " +
            DataContract.RequestContract.BILL_FILE_ADDRESS + " text, " +
            DataContract.RequestContract.REQUEST_TIME_STAMP + " text, " +
            DataContract.RequestContract.COLUMN_1 + " text, " +
            DataContract.RequestContract.COLUMN_2 + " text, " +
            DataContract.RequestContract.REQ_ACTION + " Text not null);";
    /**
     * Uses 'if not exists' because the same string runs both in onCreate and in the upgrade from
     * versions 1 to 3, so running it against a file that already has the table does nothing
     * instead of throwing. Most physical column names are generic (Column1 to Column16), and
     * OfferContract maps them to meanings.
     */
    String offersTableSql = "Create Table if not exists " +
            DataContract.OfferContract.TABLE_NAME + " (" +
            DataContract.OfferContract._ID + " Integer Primary key autoincrement, " +
            DataContract.OfferContract.USER_ID + " Text not null, " +
            DataContract.OfferContract.SERVER_OFFER_ID + " Integer not null, " +
            DataContract.OfferContract.COLUMN_MERCHANT_ID + " TEXT not null, " +
            DataContract.OfferContract.COLUMN_MERCHANT_NAME + " TEXT not null, " +
            DataContract.OfferContract.COLUMN_VALID_FROM + " TEXT not null, " +
            DataContract.OfferContract.COLUMN_VALID_TILL + " TEXT not null, " +
            DataContract.OfferContract.COLUMN_1 + " text, " +
            DataContract.OfferContract.COLUMN_OFFER_DETAILS + " text, " +
            DataContract.OfferContract.COLUMN_OFFER_DESC + " text, " +
            DataContract.OfferContract.COLUMN_OFFER_NAME + " text, " +
            DataContract.OfferContract.COLUMN_6 + " text, " +
            DataContract.OfferContract.COLUMN_7 + " text, " +
            DataContract.OfferContract.COLUMN_PENDING_TO_SERVER + " text, " +
            DataContract.OfferContract.COLUMN_8 + " text, " +
            DataContract.OfferContract.COLUMN_OFFER_DISCOUNT + " text, " +
            DataContract.OfferContract.LOCAL_OFFER_LOGO + " text, " + //offer logo local
            DataContract.OfferContract.COLUMN_OFFER_FILENAME + " text, " + //offer file address
            DataContract.OfferContract.STATUS_OFFER + " integer, " + //offer aws status
            DataContract.OfferContract.STATUS_LOGO + " integer, " + //logo aws status
            DataContract.OfferContract.COLUMN_OFFER_ACTION + " text, " +
            DataContract.OfferContract.COLUMN_DISCOUNT_VALUE + " text, " +
            DataContract.OfferContract.COLUMN_OFFER_APPLOAD_FLAG + " text, " +
            DataContract.OfferContract.COLUMN_14 + " text, " +
            DataContract.OfferContract.COLUMN_15 + " text, " +
            DataContract.OfferContract.COLUMN_16 + " text, " +
            DataContract.OfferContract.COLUMN_VERIFIED_FOR_ME + " text);";

    Context context;

    /**
     * Constructor for BillDatabaseHelper class.
     *
     * @param context: Context from calling Activity.
     */
    public BillDatabaseHelper(Context context) {
        // Opens quittung.db with the default cursor factory at schema version 9. On first open
        // onCreate builds everything, and when the file records a lower version onUpgrade runs
        // from that version. Any schema change needs this number raised and a matching case added
        // to onUpgrade.
        super(context, "quittung.db", null, 9);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All seven statements run inside the transaction SQLiteOpenHelper opens for onCreate, so
        // if any one throws, nothing is kept and the version stays unrecorded, which lets the next
        // open retry creation.
        db.execSQL(billTableSql);
        db.execSQL(ftsTableSql);
        db.execSQL(merchantTableSql);
        db.execSQL(categoryTableSql);
        db.execSQL(userTableSql);
        db.execSQL(requestTableSql);
        db.execSQL(offersTableSql);
    }

    /**
     * Only oldVersion picks the entry case. For example, a file at version 6 gets the four
     * requestTable columns, then runs on into case 8 for the seven userTable columns and stops at
     * the break; a file at version 8 gets only the userTable columns. These steps share one
     * framework transaction, so a failing ALTER leaves the file at its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so that every migration after the old version is applied
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                // Versions 1 to 3 had no offers table; the 'if not exists' form makes this a no-op
                // if the table is already there.
                db.execSQL(offersTableSql);
            case 4:
            case 5:
                // Adds the offer columns that OfferContract names Column6 to Column16,
                // offerLocalFilePath, offerLocalLogoPath, awsLogoStatus and awsFileStatus; these
                // literals must stay equal to those constants.
                db.execSQL("Alter table offersForMeTable ADD Column Column6 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column7 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column8 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column9 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column10 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column11 Text; ");
                db.execSQL("Alter table offersForMeTable ADD Column Column12 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column13 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column14 Text; ");
                db.execSQL("Alter table offersForMeTable ADD Column Column15 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column Column16 Text;");
                db.execSQL("Alter table offersForMeTable ADD Column offerLocalFilePath Text;");
                db.execSQL("Alter table offersForMeTable ADD Column offerLocalLogoPath Text;");
                db.execSQL("Alter table offersForMeTable ADD Column awsLogoStatus Text;");
                db.execSQL("Alter table offersForMeTable ADD Column awsFileStatus Text;");

                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given,
                // so the default 'n' is what lets existing bill rows gain isFeedbackRequired.
                db.execSQL("Alter table billTable Add Column isFeedbackRequired  Text not null default 'n';");
                db.execSQL("Alter table billTable Add Column Column1 Text; ");
                db.execSQL("Alter table billTable Add Column Column2 Text; ");
                db.execSQL("Alter table billTable Add Column Column3 Text;");
                db.execSQL("Alter table billTable Add Column Column4 Text;");
            case 6:
                // These are the requestTable columns behind REQUEST_TIME_STAMP, COLUMN_1, COLUMN_2
                // and BILL_FILE_ADDRESS, whose physical name is contentItem.
                db.execSQL("Alter table requestTable Add Column timeStamp Text; ");
                db.execSQL("Alter table requestTable Add Column Column1 Text; ");
                db.execSQL("Alter table requestTable Add Column Column2 Text; ");
                db.execSQL("Alter table requestTable Add Column contentItem Text;");
            case 7:
            case 8:
                // column1 holds the 'y'/'n' online-discovery value UserManager writes, and
                // is_vendor holds its 'y'/'n' vendor value.
                db.execSQL("Alter table userTable Add column is_merchant Text; ");
                db.execSQL("Alter table userTable Add column is_vendor Text; ");
                db.execSQL("Alter table userTable Add column column1 Text; ");
                db.execSQL("Alter table userTable Add column column2 Text; ");
                db.execSQL("Alter table userTable Add column column3 Text; ");
                db.execSQL("Alter table userTable Add column column4 Text; ");
                db.execSQL("Alter table userTable Add column column5 Text; ");
                break;
            // Handles any oldVersion outside 1 to 8. The framework calls onUpgrade only when the
            // stored version is above 0 and below 9, so with the current number this branch does
            // nothing.
            default:
                break;
        }

    }
}
