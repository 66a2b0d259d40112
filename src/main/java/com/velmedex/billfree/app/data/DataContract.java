/*
 * Names every table, column and content URI the app's data layer uses, so SQL in
 * BillDatabaseHelper, content-resolver calls and cursor reads all refer to the same strings. A
 * root URI under the authority com.velmedex.billfree.app is extended per table by the nested
 * contracts. The instance helpers add a row key or sub-path to those URIs, and the static String
 * arrays serve as query projections. Several physical column names are generic (Column1, column1)
 * and get their meaning only from the constant that points at them, so constant values must not
 * change once a database exists.
 */
package com.velmedex.billfree.app.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Data contract class for SQLite database. Utility class providing URIs and columns of each table.
 * Provides each table, and uri methods to run queries using ContentResolver.
 */
public class DataContract {
    /**
     * Every URI here starts from this root, and each nested contract appends its table name, e.g.
     * .../billTable.
     */
    public static final Uri contentUri = Uri.parse("content://com.velmedex.billfree.app");
    //Columns of Bills Table shown in bill list
    public static final String[] billListColumns = {BillContract._ID, BillContract.COLUMN_MERCHANT_NAME, BillContract.COLUMN_BILL_AMOUNT,
            BillContract.COLUMN_BILL_DATE, BillContract.COLUMN_READ_STATUS, BillContract.COLUMN_STARRED,
            BillContract.COLUMN_BILL_MODE
    };
    /**
     * A cursor returns columns in projection order, so code reading by index depends on the order
     * of this array; inserting an entry shifts every later index.
     */
    public static final String[] billFullColumns = {BillContract._ID, BillContract.COLUMN_MERCHANT_NAME, BillContract.COLUMN_BILL_AMOUNT,
            BillContract.COLUMN_BILL_DATE, BillContract.COLUMN_FILE_NAME, BillContract.COLUMN_BILL_TYPE,
            BillContract.COLUMN_FEEDBACK_RATING, BillContract.COLUMN_FEEDBACK_DESC, BillContract.COLUMN_IS_FEEDBACK_REQUIRED,
            BillContract.COLUMN_READ_STATUS, BillContract.COLUMN_BILL_MIME_TYPE, BillContract.COLUMN_FILE_FORMAT,
            BillContract.COLUMN_AWS_DOWNLOAD_STATUS, BillContract.COLUMN_AWS_ADDRESS,
            BillContract.COLUMN_BILL_DESC, BillContract.COLUMN_ORIG_NAME, BillContract.COLUMN_FILE_SIZE,
            BillContract.COLUMN_STARRED, BillContract.COLUMN_SERVER_BILL_ID, BillContract.COLUMN_BILL_DESC, BillContract.COLUMN_SENDER_ADDRESS,
            BillContract.COLUMN_BILL_MODE
    };
    /**
     * Thirteen bill columns, without _ID; none of the not-null fields userId, merchantId,
     * currency, timestamp, yearOfBill or monthYearOfBill is among them.
     */
    public static final String[] billWriteColumns = {BillContract.COLUMN_MERCHANT_NAME, BillContract.COLUMN_BILL_AMOUNT,
            BillContract.COLUMN_BILL_DATE, BillContract.COLUMN_FILE_NAME, BillContract.COLUMN_ORIG_NAME, BillContract.COLUMN_STARRED,
            BillContract.COLUMN_BILL_TYPE, BillContract.COLUMN_BILL_MIME_TYPE,
            BillContract.COLUMN_FILE_FORMAT, BillContract.COLUMN_BILL_DESC, BillContract.COLUMN_AWS_DOWNLOAD_STATUS,
            BillContract.COLUMN_AWS_ADDRESS, BillContract.COLUMN_BILL_MODE};
    /**
     * Covers almost every billTable column, including server id and currency; index positions
     * follow this order.
     */
    public static final String[] billExtendedColumns = {BillContract._ID, BillContract.COLUMN_USER_ID,
            BillContract.COLUMN_MERCHANT_NAME, BillContract.COLUMN_MERCHANT_ID, BillContract.COLUMN_BILL_TYPE,
            BillContract.COLUMN_BILL_AMOUNT, BillContract.COLUMN_BILL_DATE, BillContract.COLUMN_STARRED,
            BillContract.COLUMN_BILL_DESC, BillContract.COLUMN_SERVER_BILL_ID, BillContract.COLUMN_FILE_NAME,
            BillContract.COLUMN_UNIQUE_NAME, BillContract.COLUMN_ORIG_NAME, BillContract.COLUMN_FILE_FORMAT,
            BillContract.COLUMN_BILL_MIME_TYPE, BillContract.COLUMN_AWS_ADDRESS, BillContract.COLUMN_AWS_DOWNLOAD_STATUS,
            BillContract.COLUMN_FILE_SIZE, BillContract.COLUMN_BILL_CURRENCY, BillContract.COLUMN_BILL_MODE,
            BillContract.COLUMN_AWS_DOWNLOAD_STATUS, BillContract.COLUMN_AWS_ADDRESS
    };
    /**
     * Holds the server bill id, rating, feedback text, user id and the feedback-required marker
     * that defaults to 'n'.
     */
    public static final String[] feedbackColumns = {BillContract.COLUMN_SERVER_BILL_ID, BillContract.COLUMN_FEEDBACK_RATING,
            BillContract.COLUMN_FEEDBACK_DESC, BillContract.COLUMN_USER_ID, BillContract.COLUMN_IS_FEEDBACK_REQUIRED};
    /**
     * _ID sits at index 4 in this projection, not at index 0 as in billListColumns and
     * billFullColumns.
     */
    public static final String[] billSummaryColumns = {BillContract.COLUMN_SERVER_BILL_ID, BillContract.COLUMN_MERCHANT_NAME,
            BillContract.COLUMN_BILL_DESC, BillContract.COLUMN_BILL_AMOUNT, BillContract._ID, BillContract.COLUMN_BILL_DATE};
    //Fts Columns
    public static final String[] ftsColumns = {"localBillId", "amount", "date", "merchant", "category", "description"};
    //Columns of Merchants Table
    public static final String[] merchantColumns = {MerchantContract._ID, MerchantContract.COLUMN_MERCHANT_NAME,
            MerchantContract.COLUMN_MERCHANT_ICON_COLOR, MerchantContract.COLUMN_MERCHANT_ISUSER};
    //Columns of Offers Table
    public static final String[] offerColumns = {OfferContract._ID, OfferContract.COLUMN_MERCHANT_NAME,
            OfferContract.COLUMN_OFFER_NAME, OfferContract.COLUMN_VALID_TILL, OfferContract.COLUMN_VALID_FROM,
            OfferContract.COLUMN_OFFER_DETAILS, OfferContract.COLUMN_OFFER_DESC, OfferContract.COLUMN_OFFER_FILENAME,
            OfferContract.COLUMN_OFFER_DISCOUNT, OfferContract.SERVER_OFFER_ID, OfferContract.LOCAL_OFFER_LOGO, OfferContract.COLUMN_VERIFIED_FOR_ME,
            OfferContract.SERVER_OFFER_ID, OfferContract.COLUMN_PENDING_TO_SERVER, OfferContract.COLUMN_DISCOUNT_VALUE, OfferContract.COLUMN_OFFER_APPLOAD_FLAG};
    /**
     * Offer columns are read through their constants, so COLUMN_OFFER_DETAILS here fetches Column2
     * and COLUMN_VERIFIED_FOR_ME fetches Column5.
     */
    public static final String[] offerListColumns = {OfferContract._ID, OfferContract.COLUMN_MERCHANT_NAME,
            OfferContract.COLUMN_7, OfferContract.COLUMN_8, OfferContract.COLUMN_VALID_TILL, OfferContract.COLUMN_OFFER_DESC,
            OfferContract.COLUMN_OFFER_DETAILS, OfferContract.COLUMN_1, OfferContract.COLUMN_VERIFIED_FOR_ME, OfferContract.SERVER_OFFER_ID, OfferContract.COLUMN_OFFER_FILENAME,
            OfferContract.COLUMN_PENDING_TO_SERVER, OfferContract.COLUMN_OFFER_ACTION};
    //Columns of Bills Table for saving the bill file
    public static final String[] billFileColumns = {BillContract.COLUMN_UNIQUE_NAME, BillContract.COLUMN_FILE_FORMAT};

    public Uri billUri(long billId) {
        return Uri.withAppendedPath(BillContract.contentUri, String.valueOf(billId));
    }

    /**
     * The email is appended unchanged: withAppendedPath treats its argument as already encoded, so
     * nothing is escaped and a '/' would add a path segment.
     */
    public Uri userUri(String userEmail) {
        return Uri.withAppendedPath(UserContract.contentUri, userEmail);
    }

    /**
     * The slash in the prefix makes two segments, so id 42 gives .../billTable/serverId/42,
     * distinct from billUri's .../billTable/42.
     */
    public Uri billServerUri(long billId) {
        return Uri.withAppendedPath(BillContract.contentUri, "serverId/" + String.valueOf(billId));
    }

    /**
     * Uses the same unescaped append as userUri, so a name such as Shopper's Stop goes into the
     * path exactly as written.
     */
    public Uri merchantUri(String merchantName) {
        return Uri.withAppendedPath(MerchantContract.contentUri, merchantName);
    }

    /**
     * Id 7 gives .../offersForMeTable/7.
     */
    public Uri offerUri(long offerId) {
        return Uri.withAppendedPath(OfferContract.contentUri, String.valueOf(offerId));
    }

    /**
     * Keys by the request row's own id, e.g. .../requestTable/3, whereas requestForBillUri adds a
     * request/ segment before its id.
     */
    public Uri requestUri(long requestId) {
        return Uri.withAppendedPath(RequestContract.contentUri, String.valueOf(requestId));
    }

    /**
     * Id 42 gives .../requestTable/request/42; the extra segment keeps it apart from requestUri's
     * form.
     */
    public Uri requestForBillUri(long billId) {
        return Uri.withAppendedPath(RequestContract.contentUri, "request/" + String.valueOf(billId));
    }

    /**
     * Interface to bills table. Extends BaseColumns(has _ID, _COUNT and more).
     * Provides columns and Uris for bills table.
     */
    public static final class BillContract implements BaseColumns {
        /**
         * The sub-URIs below build on this one, e.g. categoryUri is .../billTable/Category and
         * yearUri is .../billTable/year, so all of them share the billTable prefix.
         */
        public static final Uri contentUri = Uri.withAppendedPath(DataContract.contentUri, "billTable");
        public static final Uri categoryUri = Uri.withAppendedPath(contentUri, "Category");
        public static final Uri merchantUri = Uri.withAppendedPath(contentUri, "merchant");
        public static final Uri yearFilterUri = Uri.withAppendedPath(contentUri, "yearFilter");
        public static final Uri monthFilterUri = Uri.withAppendedPath(contentUri, "monthFilter");
        public static final Uri yearUri = Uri.withAppendedPath(contentUri, "year");
        /**
         * Must equal the literal billTable used in BillDatabaseHelper.onUpgrade.
         */
        public static final String TABLE_NAME = "billTable";
        public static final String COLUMN_USER_ID = "userId";
        public static final String COLUMN_MERCHANT_NAME = "merchantName";         //Stores merchant name
        public static final String COLUMN_MERCHANT_ID = "merchantId";             //Stores merchant id
        public static final String COLUMN_BILL_TYPE = "billType";                 //Stores Category of bill
        public static final String COLUMN_BILL_AMOUNT = "billAmount";             //Stores bill amount
        public static final String COLUMN_BILL_DATE = "billDate";                 //Stores date of bill
        public static final String COLUMN_STARRED = "starred";                    //Stores if bill was starred
        public static final String COLUMN_BILL_DESC = "billDescription";          //Stores bill description
        public static final String COLUMN_SERVER_BILL_ID = "billId";              //Stores bill id
        public static final String COLUMN_FILE_NAME = "billFile";                 //Stores file name of bill
        public static final String COLUMN_UNIQUE_NAME = "unique_name";            //Stores unique file name
        public static final String COLUMN_ORIG_NAME = "original_name";            //Stores original file name
        public static final String COLUMN_FILE_FORMAT = "billFileFormat";         //Stores file extension
        public static final String COLUMN_BILL_MIME_TYPE = "billMimeType";        //Stores MIME type of bill
        public static final String COLUMN_AWS_ADDRESS = "awsAddress";                    //Stores AWS address of bill
        public static final String COLUMN_AWS_DOWNLOAD_STATUS = "awsDownloadStatus";      //Stores if bill is downloaded from AWS
        public static final String COLUMN_FILE_SIZE = "billFileSize";             //Stores size of bill
        public static final String COLUMN_FILE_UP_TO_S3_FLAG = "flagUpdateToS3Required";     //Stores true if bill needs to be updated to S3
        public static final String COLUMN_FILE_UP_TO_EC2_FLAG = "flagUpdateToEc2Required";    //Stores true if bill needs to be updated to EC2
        /**
         * Has the same physical name as RequestContract.FLAG_IN_REQUEST, but it defaults to 0 in
         * billTable and to 10 in requestTable.
         */
        public static final String FLAG_IN_REQUEST = "flagInRequest";
        public static final String COLUMN_BILL_CURRENCY = "currency";
        public static final String COLUMN_BILL_ENTRY_TIME_STAMP = "timestamp";
        public static final String COLUMN_READ_STATUS = "readStatus";
        public static final String YEAR_OF_BILL = "yearOfBill";
        public static final String MONTH_AND_YEAR_OF_BILL = "monthYearOfBill";
        public static final String COLUMN_BILL_MODE = "billMode";
        public static final String COLUMN_SENDER_ADDRESS = "billSender";
        /**
         * Column1 to Column4 are declared directly by onCreate and added by onUpgrade for files at
         * version 5 or older.
         */
        public static final String COLUMN_1 = "Column1";
        public static final String COLUMN_2 = "Column2";
        public static final String COLUMN_3 = "Column3";
        public static final String COLUMN_4 = "Column4";
        public static final String COLUMN_FEEDBACK_RATING = "feedbackRating";
        public static final String COLUMN_FEEDBACK_DESC = "feedbackDesc";
        /**
         * Declared not null with default 'n' in both billTableSql and its ALTER, so old and new
         * rows each hold a value.
         */
        public static final String COLUMN_IS_FEEDBACK_REQUIRED = "isFeedbackRequired";
    }

    /**
     * Interface to merchant table. Extends BaseColumns(has _ID, _COUNT and more)
     * Provides columns and Uris for merchant table.
     */
    public static final class MerchantContract implements BaseColumns {
        /**
         * The table path is .../merchantTable; MerchantSeeder bulk-inserts its defaults here.
         */
        public static final Uri contentUri = Uri.withAppendedPath(DataContract.contentUri, "merchantTable");
        public static final String TABLE_NAME = "merchantTable";
        /**
         * Has the same physical name as BillContract.COLUMN_MERCHANT_NAME, but here the column is
         * declared Unique.
         */
        public static final String COLUMN_MERCHANT_NAME = "merchantName";        //Stores merchant name
        public static final String COLUMN_MERCHANT_LOGO_URI = "merchantLogo";    //Stores merchant logo uri
        /**
         * The physical column is merchantAddress, and billTableSql reuses this constant, so
         * billTable has a merchantAddress column as well.
         */
        public static final String COLUMN_MERCHANT_LOGO_ADDRESS = "merchantAddress";    //Stores merchant address
        /**
         * The column is declared Integer; MerchantSeeder passes colour ints as decimal strings,
         * which SQLite's integer affinity stores as integers.
         */
        public static final String COLUMN_MERCHANT_ICON_COLOR = "merchantIconColor"; //Stores default icon color
        public static final String COLUMN_SERVER_MERCHANT_ID = "merchantServerId";
        public static final String COLUMN_MERCHANT_EXTRA_2 = "merchantExtra2";
        public static final String COLUMN_MERCHANT_EXTRA_3 = "merchantExtra3";
        public static final String COLUMN_MERCHANT_CATEGORY = "merchantCategory";
        public static final String COLUMN_MERCHANT_ISUSER = "merchantIsUserMerchant";

    }

    /**
     * Interface to category table. Extends BaseColumns(has _ID, _COUNT and more)
     * Provides columns for category table.
     */
    public static final class CategoryContract implements BaseColumns {
        /**
         * No contentUri is defined for this table; BillContract.categoryUri sits under billTable,
         * not categoryTable.
         */
        public static final String TABLE_NAME = "categoryTable";
        public static final String COLUMN_CATEGORY_NAME = "categoryName";
        public static final String COLUMN_CATEGORY_LOGO = "categoryLogo";
    }

    /**
     * Interface to Offers For Me table. Extends BaseColumns(has _ID, _COUNT and more)
     * Provides columns and Uris for offer table.
     */
    public static final class OfferContract implements BaseColumns {
        /**
         * Most physical names are generic, and constants such as COLUMN_OFFER_DETAILS (Column2)
         * and COLUMN_PENDING_TO_SERVER (Column9) are the only record of what each column holds.
         * Changing a value would point queries at a different column in existing databases.
         */
        public static final Uri contentUri = Uri.withAppendedPath(DataContract.contentUri, "offersForMeTable");
        public static final String TABLE_NAME = "offersForMeTable";
        public static final String USER_ID = "offerUserId";
        public static final String SERVER_OFFER_ID = "offerServerId";
        public static final String COLUMN_MERCHANT_NAME = "offerMerchantName";
        public static final String COLUMN_MERCHANT_ID = "offerMerchantId";
        public static final String COLUMN_VALID_TILL = "offerValidTill";
        public static final String COLUMN_VALID_FROM = "offerValidFrom";
        public static final String COLUMN_1 = "Column1";
        public static final String COLUMN_OFFER_DETAILS = "Column2";
        public static final String COLUMN_OFFER_DESC = "Column3";
        public static final String COLUMN_OFFER_NAME = "Column4";
        public static final String COLUMN_VERIFIED_FOR_ME = "Column5";
        public static final String COLUMN_6 = "Column6";
        public static final String COLUMN_7 = "Column7";
        public static final String COLUMN_8 = "Column8";
        public static final String COLUMN_PENDING_TO_SERVER = "Column9";
        public static final String COLUMN_OFFER_DISCOUNT = "Column10";
        public static final String COLUMN_OFFER_ACTION = "Column11";
        public static final String COLUMN_DISCOUNT_VALUE = "Column12";
        public static final String COLUMN_OFFER_APPLOAD_FLAG = "Column13";
        public static final String COLUMN_14 = "Column14";
        public static final String COLUMN_15 = "Column15";
        public static final String COLUMN_16 = "Column16";
        /**
         * These four columns, with Column6 to Column16, are added by onUpgrade under the same
         * literal names for files at version 5 or older.
         */
        public static final String COLUMN_OFFER_FILENAME = "offerLocalFilePath";
        public static final String LOCAL_OFFER_LOGO = "offerLocalLogoPath";
        public static final String STATUS_LOGO = "awsLogoStatus";
        public static final String STATUS_OFFER = "awsFileStatus";
    }

    /**
     * Interface for Request table. Used to store request.
     */
    public static final class RequestContract implements BaseColumns {
        /**
         * The request/ sub-path used by requestForBillUri hangs off this URI.
         */
        public static final Uri contentUri = Uri.withAppendedPath(DataContract.contentUri, "requestTable");
        public static final String TABLE_NAME = "requestTable";
        public static final String BILL_ID_TABLE = "requestBillId";
        public static final String SERVER_ID = "requestBillIdServer";
        public static final String FLAG_IN_REQUEST = "flagInRequest";
        public static final String REQ_ACTION = "requestAction";
        /**
         * The physical name is contentItem; onUpgrade adds it under that literal for files at
         * version 6 or older.
         */
        public static final String BILL_FILE_ADDRESS = "contentItem";
        public static final String REQUEST_TIME_STAMP = "timeStamp";
        public static final String COLUMN_1 = "Column1";
        public static final String COLUMN_2 = "Column2";
    }

    /**
     * Interface for saving user details into a table.
     */
    public static final class UserContract implements BaseColumns {
        /**
         * userUri addresses users by email under this path, not by _ID or userSerialId.
         */
        public static final Uri contentUri = Uri.withAppendedPath(DataContract.contentUri, "userTable");
        public static final String TABLE_NAME = "userTable";
        public static final String ID = "userSerialId";
        public static final String EMAIL = "userEmail";
        public static final String NAME = "userFirstName";
        public static final String LAST_NAME = "userLastName";
        public static final String USER_NAME = "userName";
        public static final String PHONE = "phone";
        public static final String TOKEN = "userToken";
        /**
         * Holds the 'y'/'n' online-discovery marker that UserManager.toContentValues writes and
         * hasOnlineDiscovery reads.
         */
        public static final String COLUMN_1 = "column1";
        public static final String COLUMN_2 = "column2";
        public static final String COLUMN_3 = "column3";
        public static final String COLUMN_4 = "column4";
        public static final String COLUMN_5 = "column5";
        public static final String DISP_PIC = "userDisplayPic";
        public static final String EMAIL_VERIFIED = "user_email_verified";
        public static final String PHONE_VERIFIED = "user_phone_verified";
        public static final String DATE_ADDED = "date_added";
        public static final String DATE_UPDATED = "date_updated";
        public static final String STATUS = "userStatus";
        /**
         * is_merchant is copied from the server JSON as it stands, while UserManager reduces
         * is_vendor to 'y' or 'n'.
         */
        public static final String IS_MERCHANT = "is_merchant";
        public static final String IS_VENDOR = "is_vendor";
        public static final String SUMMARY = "user_summary";

    }

    /**
     * Interface for FTS Table, used to store filterable columns in bills in a searchable manner.
     */
    public static class FtsContract {
        /**
         * This class does not implement BaseColumns: the FTS3 table declares no _ID column, so
         * bills are linked through LOCAL_BILL_ID.
         */
        public static final Uri contentUri = Uri.withAppendedPath(DataContract.contentUri, "ftsTable");
        public static final String TABLE_NAME = "ftsTable";
        public static final String LOCAL_BILL_ID = "localBillId";
        public static final String AMOUNT = "amount";
        public static final String DATE = "date";
        public static final String MERCHANT = "merchant";
        public static final String CATEGORY = "category";
        public static final String DESCRIPTION = "description";
    }

}
