/*
 * Runs as a Firebase JobDispatcher job that drains the pending request table. onStartJob queries
 * all request rows and hands the cursor to an AsyncTask. On a background thread the task replays
 * flagged rows through ServerSync and deletes the rest. Its onPostExecute reports the job finished
 * without a reschedule, and onStopJob cancels the task. The jobService and context fields are set
 * at the start of each job and read by the task.
 */
package com.velmedex.billfree.app.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.BillDeleter;

public class BillFirebaseJobService extends JobService{
    private AsyncTask<Void, Void, Void> syncTask;
    BillFirebaseJobService jobService;
    private Context context;

    @Override
    public boolean onStartJob(final JobParameters job) {
        jobService = this;
        context = this;
        // Projection indexes used below: 0 row id, 1 local bill id, 2 server bill id, 3 action, 4
        // flag, 5 content item, 6 time stamp.
        final Cursor requestCursor = context.getContentResolver().query(
                DataContract.RequestContract.contentUri,
                new String[]{"_id",
                        "requestBillId",
                        "requestBillIdServer",
                        "requestAction",
                        "flagInRequest",
                        "contentItem",
                        "timeStamp"},
                null,
                null,
                null
        );
        // With a null cursor there is nothing to replay, so the job is reported finished at once
        // without a reschedule.
        if(requestCursor==null){
            jobService.jobFinished(job, false);
            return true;
        }else {
            syncTask = new AsyncTask<Void, Void, Void>() {
                // The task owns this cursor and closes it after the loop.
                final Cursor cursor = requestCursor;

                protected Void processRequests(Void... params){
                    if(cursor.moveToFirst()){
                        do{
                            // Flagged requests are sent again, the others are removed from the table
                            if(cursor.getInt(4)>0){
                                // Action codes: 1 add (after a full sync), 2 edit, 3 delete
                                // locally and then on the server by server id, 4 upload, 5 retry
                                // download, 6 feedback, 7 stats. Any other code only refreshes the
                                // row.
                                switch (cursor.getInt(3)) {
                                    case 1:
                                        new ServerSync(context).syncBills();
                                        new ServerSync(context).addBill(cursor.getLong(0), cursor.getLong(1));
                                        break;
                                    case 2:
                                        new ServerSync(context).editBill(cursor.getLong(0), cursor.getLong(1));
                                        break;
                                    case 3:
                                        BillDeleter billDeleter = new BillDeleter(context);
                                        billDeleter.deleteBillByBillId(cursor.getLong(2));
                                        new ServerSync(context).deleteBill(cursor.getLong(0), cursor.getLong(2));
                                        break;
                                    case 4:
                                        new ServerSync(context).uploadBill("", cursor.getLong(1), cursor.getLong(0));
                                        break;
                                    case 5:
                                        new ServerSync(context).retryBillDownload(cursor.getLong(0), cursor.getLong(1));
                                        break;
                                    case 6:
                                        new ServerSync(context).sendFeedback(cursor.getLong(0), cursor.getLong(1));
                                        break;
                                    case 7:
                                        // Stats send the server id column as the content id, along
                                        // with the content item and time stamp strings.
                                        new ServerSync(context).sendStats(cursor.getLong(0), cursor.getLong(2), cursor.getString(5), cursor.getString(6));
                                        break;
                                    default:
                                        break;
                                }
                                // Every flagged row gets refreshBillRow with its request row id
                                // after the switch, whatever its action code, the unknown ones
                                // included.
                                new BillSyncManager(context).refreshBillRow(cursor.getLong(0));
                            } else {
                                // Unflagged rows are deleted one by one through the URI that
                                // DataContract.requestUri builds from the row id.
                                context.getContentResolver().delete(new DataContract().requestUri(cursor.getLong(0)), null, null);
                            }
                        }while(cursor.moveToNext());
                    }
                    // The cursor is closed here also when it had no rows and the loop body never
                    // ran.
                    cursor.close();
                    return null;
                }

                protected void onProcessed(Void result){
                    // This runs on the main thread after doInBackground, and false tells the
                    // dispatcher not to reschedule the job.
                    jobService.jobFinished(job, false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return processRequests(params);
                }

                @Override
                protected void onPostExecute(Void result) {
                    onProcessed(result);
                }
            };
            syncTask.execute();
        }
        // Returning true tells the dispatcher that the work goes on in another thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if(syncTask !=null){
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so jobFinished is
            // not called again. Returning false asks the dispatcher not to retry.
            syncTask.cancel(true);
        }
        return false;
    }
}
