/*
 * Runs one ServerSync operation per intent on the IntentService worker thread, chosen by the
 * intent's action string. The delete, add, edit, feedback, stats, download and upload actions
 * carry a requestTableId extra beside a bill or content id. They make the same ServerSync calls as
 * the matching request actions in BillFirebaseJobService. The notification and merchant-offer
 * actions fetch or discard data by server ids, and any other action does nothing.
 */
package com.velmedex.billfree.app.sync;

import android.app.IntentService;
import android.content.Intent;

public class InstantSyncService extends IntentService {

    public InstantSyncService() {
        // Null is passed as the worker thread name to IntentService.
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            // The action must not be null, since a switch on a null String throws
            // NullPointerException.
            switch (intent.getAction()){
                case "delete-from-ec2":
                    // These actions expect extras to be present. getLong gives 0 for a missing
                    // key, and that 0 is boxed into the Long passed on.
                    Long delById = intent.getExtras().getLong("server_bill_id");
                    Long requestIdDel = intent.getExtras().getLong("requestTableId");
                    // deleteBill takes the request row id first and the server bill id second, the
                    // same order the job service uses.
                    new ServerSync(getApplicationContext()).deleteBill(requestIdDel, delById);
                    break;
                case "add-to-ec2":
                    // A full sync runs before the add, as in request action 1 of the job service.
                    new ServerSync(getApplicationContext()).syncBills();
                    Long idBill = intent.getExtras().getLong("local_bill_id");
                    Long requestIdAdd = intent.getExtras().getLong("requestTableId");
                    new ServerSync(getApplicationContext()).addBill(requestIdAdd, idBill);
                    break;
                case "edit-to-ec2":
                    Long idBillEdit = intent.getExtras().getLong("local_bill_id");
                    Long requestIdEdit = intent.getExtras().getLong("requestTableId");
                    new ServerSync(getApplicationContext()).editBill(requestIdEdit, idBillEdit);
                    break;
                case "feedback-to-ec2":
                    Long idBillFeedback = intent.getExtras().getLong("local_bill_id");
                    Long requestIdFeedback = intent.getExtras().getLong("requestTableId");
                    new ServerSync(getApplicationContext()).sendFeedback(requestIdFeedback, idBillFeedback);
                    break;
                case "stats-to-ec2":
                    Long idContentStats = intent.getExtras().getLong("content_id");
                    Long idRequestStats = intent.getExtras().getLong("requestTableId");
                    String module = intent.getExtras().getString("module");
                    String timeStamp = intent.getExtras().getString("time_stamp");
                    new ServerSync(getApplicationContext()).sendStats(idRequestStats, idContentStats, module, timeStamp);
                    break;
                case "download-from-s3":
                    Long downloadById = intent.getExtras().getLong("local_bill_id");
                    Long requestIdDown = intent.getExtras().getLong("requestTableId");
                    new ServerSync(getApplicationContext()).retryBillDownload(requestIdDown, downloadById);
                    break;
                // This action calls uploadBill with an empty first argument, the same call as
                // request action 4 in BillFirebaseJobService.
                case "upload-to-s3":
                    Long uploadById = intent.getExtras().getLong("local_bill_id");
                    Long requestIdUp = intent.getExtras().getLong("requestTableId");
                    new ServerSync(getApplicationContext()).uploadBill("", uploadById, requestIdUp);
                    break;
                case "fetch-for-add-notification":
                    new ServerSync(getApplicationContext()).syncBills();
                    break;
                case "fetch-for-edit-notification":
                    // The extra key reuses the form field name BfBills[id] that
                    // SyncRequests.buildFetchRequest sends.
                    Long fetchById = intent.getExtras().getLong("BfBills[id]");
                    new ServerSync(getApplicationContext()).syncBill(fetchById);
                    break;
                case "delete-bill-notification":
                    Long discardById = intent.getExtras().getLong("BfBills[id]");
                    new ServerSync(getApplicationContext()).discardBill(discardById);
                    break;
                case "fetch-for-new-merchant-offer":
                    // All offer ids come as one string under campaign_id, and show_notification
                    // defaults to false when it is absent.
                    String newOfferIds = intent.getStringExtra("campaign_id");
                    Boolean showNotification = intent.getBooleanExtra("show_notification", false);
                    new ServerSync(getApplicationContext()).requestMerchantOffers(newOfferIds, showNotification);
                    break;
                case "fetch-for-edit-merchant-offer":
                    // An edited offer is fetched on its own by offer_id.
                    Long updateOfferId = intent.getExtras().getLong("offer_id");
                    new ServerSync(getApplicationContext()).fetchOffers(updateOfferId);
                    break;
                default:
                    break;
            }
        }
    }
}
