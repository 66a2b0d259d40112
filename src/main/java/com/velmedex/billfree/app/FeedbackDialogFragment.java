/*
 * Shows a dialog for rating a bill, writes the rating and text onto that bill's row and queues the
 * bill for upload. The bill id comes from the "iddd" argument. Submitting updates the bill through
 * the content resolver, and only when a row changed does it insert a request row and start
 * InstantSyncService with both ids. The dialog closes after either outcome.
 */
package com.velmedex.billfree.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.sync.InstantSyncService;

public class FeedbackDialogFragment extends DialogFragment {

    RatingBar ratingBar;
    EditText feedbackText;
    Button submitButton;
    Long billId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // getArguments must be non-null here; a missing key yields 0.
        billId = getArguments().getLong("iddd");
        super.onViewCreated(view, savedInstanceState);
        ratingBar = (RatingBar) view.findViewById(R.id.rbFeedback);
        ratingBar.requestFocus();
        feedbackText = (EditText) view.findViewById(R.id.etFeedback);
        submitButton = (Button) view.findViewById(R.id.bSubmitFeedback);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of zero means no star was picked, so the click is ignored and the
                // dialog stays open.
                if(ratingBar.getRating()>0)
                submitFeedback();
            }
        });

    }
    private void submitFeedback() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("feedbackRating",ratingBar.getRating());
        contentValues.put("feedbackDesc",feedbackText.getText().toString());
        // The bill's row URI is the bill content URI with the id appended as a path segment, e.g.
        // bill 42 gives contentUri/42.
        Uri uri = DataContract.BillContract.contentUri.buildUpon().appendEncodedPath(String.valueOf(billId)).build();
        int rowsUpdated = getContext().getContentResolver().update(uri, contentValues, null, null);
        if (rowsUpdated > 0) {
            requestFeedbackSync();
            Toast.makeText(getContext(),"Feedback submitted",Toast.LENGTH_SHORT).show();
            FeedbackDialogFragment.this.dismiss();
        }
        else {
            Toast.makeText(getContext(), "update unsuccessful", Toast.LENGTH_SHORT).show();
            FeedbackDialogFragment.this.dismiss();
        }
    }
    private void requestFeedbackSync() {
        ContentValues requestValues = new ContentValues();
        requestValues.put("requestBillId", billId);
        // request action code for a feedback upload
        requestValues.put("requestAction", 6);
        // The returned URI ends in the new request row's id, which ContentUris.parseId extracts
        // below so the service receives the request it is handling along with the bill id.
        Uri insertUri = getContext().getContentResolver().insert(DataContract.RequestContract.contentUri, requestValues);

        Intent instantSyncIntent = new Intent(getContext(), InstantSyncService.class);
        instantSyncIntent.setAction("feedback-to-ec2");
        instantSyncIntent.putExtra("local_bill_id", billId);
        instantSyncIntent.putExtra("requestTableId", ContentUris.parseId(insertUri));

        getContext().startService(instantSyncIntent);
    }
}
