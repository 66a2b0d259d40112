/*
 * ProgressDialog subclass that keeps its context and builds separate, preconfigured ProgressDialog
 * instances whose cancellation finishes the hosting activity.
 */
package com.velmedex.billfree.app.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class LoadingDialog extends ProgressDialog {

    private Context context;

    public LoadingDialog(Context context) {
        super(context);

        this.context = context;
    }

    /**
     * Returns a new dialog instead of configuring this one. The new dialog can be cancelled with
     * back but not by touching outside it.
     */
    public ProgressDialog createProgressDialog(String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The stored context is cast to Activity on cancel, so it must be an Activity or
        // cancelling throws ClassCastException.
        progressDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                ((Activity) context).finish();
            }
        });

        return progressDialog;
    }
}
