/*
 * Finds a bill that still needs feedback and was dated a given number of days ago, then posts a
 * notification for it. notifyPendingFeedback tries bills from 1 day ago first and looks at 5 days
 * ago only when none is found, so one call posts at most one notification. The lookup queries the
 * bill content provider through the context's ContentResolver. The notification is built by
 * MyFirebaseMessagingService from the bill's detail Bundle.
 */
package com.velmedex.billfree.app.reminder;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.MyFirebaseMessagingService;
import com.velmedex.billfree.app.sync.BillSyncPayloads;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.Date;

public class FeedbackReminder {

    Context context;

    public FeedbackReminder(Context context) {
        this.context = context;
    }

    /**
     * Hands type 103 and the Bundle from BillSyncPayloads.getBillDetailBundle to
     * MyFirebaseMessagingService.showNotificationByType, which builds and posts the notification.
     */
    private void showReminderNotification(long billId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        MyFirebaseMessagingService messagingService = new MyFirebaseMessagingService();
        BillSyncPayloads billSyncPayloads = new BillSyncPayloads(context);

        messagingService.showNotificationByType(builder,notificationManager,context,103,billSyncPayloads.getBillDetailBundle(billId));

    }

    public long findPendingBillId(int daysAfter) {
        // billDate is matched with LIKE against today minus daysAfter formatted with isoDateFormat
        // and wrapped in %, so any stored value containing that day's text matches whatever its
        // time part.
        String selectionClause = "isFeedbackRequired=? And feedbackRating=? And billDate Like? ";

        Date someDaysAgo = AppUtils.subtractDays(new Date(),daysAfter);
        String fromDate =  "%"+ AppConstants.isoDateFormat.format(someDaysAgo)+"%";
        // The bound values are "y" for isFeedbackRequired and "0" for feedbackRating.
        String[] selectionArgs = {"y","0",fromDate};

        Cursor billCursor = context.getContentResolver().
                query(DataContract.BillContract.contentUri,
                        new String[]{"_id"},
                        selectionClause,
                        selectionArgs,
                        null);

        // -1 means no match or a null cursor. With no sort order, the first row returned gives the
        // id.
        long billId = -1;
        // The cursor is closed on both paths, whether or not it had a row.
        if(billCursor!=null && billCursor.moveToFirst()){
            billId = billCursor.getLong(0);
            billCursor.close();
        } else if (billCursor != null) {
            billCursor.close();
        }
        return billId;
    }

    public void notifyPendingFeedback() {

        long billId = findPendingBillId(1);
        if(billId!= -1){
            showReminderNotification(billId);
        }else{
            billId = findPendingBillId(5);
            if(billId!=-1){
                showReminderNotification(billId);
            }
        }
    }



}
