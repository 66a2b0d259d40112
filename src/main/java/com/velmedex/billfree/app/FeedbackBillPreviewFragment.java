/*
 * Displays one locally stored bill and collects a star rating and text feedback for it.
 * onViewCreated reads the bill's local row id from the arguments, wires the views and starts
 * loader 0, whose query selects that row by _id. onLoadFinished hands the cursor to bindBill,
 * which fills the views. When the user submits a rating above zero, submitFeedback writes it to
 * the bill row, queueFeedbackSync records a sync request and starts InstantSyncService, and
 * openPendingFeedback replaces the task with PendingFeedbackActivity. localBillId is the state
 * shared by the query, the update and the sync request.
 */
package com.velmedex.billfree.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.reminder.PendingFeedbackActivity;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.text.ParseException;
import java.util.Date;

public class FeedbackBillPreviewFragment extends Fragment implements LoaderManager.LoaderCallbacks {
  TextView merchantNameView;
  TextView amountView;
  TextView descriptionView;
  TextView dateView;
  TextView senderView;
  TextView categoryView;
  TextView feedbackView;
  ImageView logoView;
  /**
   * Local path of the bill's file as read from the row; bindBill turns a null path into an empty
   * string so billFileUri can still be built from it.
   */
  String billFilePath;
  Uri billFileUri;
  String billId;
  RatingBar ratingBar;
  EditText feedbackEditText;
  Button submitButton;
  /**
   * Row id of the bill in the local provider, taken from the "iddd" argument; the loader query,
   * the feedback update and the sync request all key on it.
   */
  long localBillId;

  /**
   * Saves the rating and text on the bill row addressed as contentUri/<localBillId>, e.g.
   * contentUri/42 for id 42. The sync request is queued only when the update reports a changed
   * row, but the user is taken to the pending feedback list in both cases, with a toast telling
   * which.
   */
  private void submitFeedback() {
    ContentValues cv = new ContentValues();
    cv.put("feedbackRating", ratingBar.getRating());
    cv.put("feedbackDesc", feedbackEditText.getText().toString());
    Uri selectedBillUri = DataContract.BillContract.contentUri.buildUpon()
        .appendEncodedPath(String.valueOf(localBillId)).build();
    // update returns the number of rows changed; 0 means no row matched this id, so nothing is
    // queued for sync.
    int rows = getContext().getContentResolver().update(selectedBillUri, cv, null, null);
    if (rows > 0) {
      queueFeedbackSync();
      Toast.makeText(getContext(), "Feedback submitted", Toast.LENGTH_SHORT).show();
      openPendingFeedback();
    } else {
      Toast.makeText(getContext(), "update unsuccessful", Toast.LENGTH_SHORT).show();
      openPendingFeedback();
    }
  }

  /**
   * Inserts a row into the request table with the bill id and action 6, then starts
   * InstantSyncService with the "feedback-to-ec2" action. The new request row's id, parsed from
   * the last segment of the URI that insert returns, goes to the service as requestTableId so it
   * can find the queued request.
   */
  private void queueFeedbackSync() {
    ContentValues contentValues = new ContentValues();
    contentValues.put("requestBillId", localBillId);
    contentValues.put("requestAction", 6);
    Uri requestUri =
        getContext().getContentResolver().insert(DataContract.RequestContract.contentUri, contentValues);
    Intent intent = new Intent(getContext(), InstantSyncService.class);
    intent.setAction("feedback-to-ec2");
    intent.putExtra("local_bill_id", localBillId);
    intent.putExtra("requestTableId", ContentUris.parseId(requestUri));
    getContext().startService(intent);
  }

  boolean feedbackSubmitted = false;

  /**
   * NEW_TASK together with CLEAR_TASK removes the activities of the existing task so
   * PendingFeedbackActivity starts as its root; finishing the host activity afterwards ends this
   * screen as well.
   */
  private void openPendingFeedback() {
    Intent intent = new Intent(getContext(), PendingFeedbackActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    startActivity(intent);
    getActivity().finish();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.feedback_bill_preview, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle bundle = this.getArguments();
    // Must be read before initLoader below, because onCreateLoader builds its selection argument
    // from this field.
    localBillId = bundle.getLong("iddd");

    merchantNameView = (TextView) view.findViewById(R.id.preview_tvMerchantId);
    descriptionView = (TextView) view.findViewById(R.id.preview_tvDescription);
    amountView = (TextView) view.findViewById(R.id.preview_tvBillAmount);
    dateView = (TextView) view.findViewById(R.id.preview_tvBillDate);
    senderView = (TextView) view.findViewById(R.id.preview_tvSender);
    categoryView = (TextView) view.findViewById(R.id.preview_tvCategory);
    feedbackView = (TextView) view.findViewById(R.id.preview_tvFeedback);
    logoView = (ImageView) view.findViewById(R.id.preview_icMerchantLogo);
    ratingBar = (RatingBar) view.findViewById(R.id.rbFeedback);
    ratingBar.requestFocus();
    feedbackEditText = (EditText) view.findViewById(R.id.etFeedback);
    submitButton = (Button) view.findViewById(R.id.bSubmitFeedback);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A rating of 0 means no star was chosen; the tap is then ignored without any message.
        if(ratingBar.getRating() > 0) {
          submitFeedback();
        }
      }
    });
    LoaderManager loaderManager = getLoaderManager();
    // If a loader with id 0 already exists, initLoader reuses it and its last cursor instead of
    // creating a new query.
    loaderManager.initLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The selection matches the row whose _id equals localBillId.
    String[] selectionArgs = {String.valueOf(localBillId)};
    return new CursorLoader(
        getContext(), DataContract.BillContract.contentUri,
        DataContract.billFullColumns, "_id=?",
        selectionArgs, null);
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    bindBill(loader, (Cursor) data);
  }


  /**
   * Fills the views from the first row of the cursor. A null cursor gives a "Can't load data"
   * toast; an empty cursor leaves every view as inflated. The fields billFilePath, billFileUri and
   * billId are set here too.
   */
  public void bindBill(Loader<Cursor> loader, Cursor data) {
    String message;
    if (data == null) {
      message = "Can't load data";
      Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    } else if (data.moveToFirst()) {
      int merchantNameIndex = data.getColumnIndex("merchantName");
      int amountIndex = data.getColumnIndex("billAmount");
      int dateIndex = data.getColumnIndex("billDate");
      int billFileIndex = data.getColumnIndex("billFile");
      data.getString(data.getColumnIndexOrThrow("billMimeType"));
      data.getString(data.getColumnIndexOrThrow("billFileFormat"));

      // now all data is ready to be used
      merchantNameView.setText(data.getString(merchantNameIndex));
      // %,d groups thousands with the default locale's separator, e.g. 1234567 becomes "1,234,567"
      // in an English locale; getInt reads the amount as an integer.
      String amount = String.format("%,d", data.getInt(amountIndex));
      amountView.setText(amount);
      // setCompoundDrawables draws nothing sensible without bounds, so each icon gets explicit
      // 24dp bounds before it is attached.
      Drawable currencyDrawable = getContext().getResources().getDrawable(R.drawable.ic_currency_inr);
      currencyDrawable.setBounds(0, 0, AppUtils.dpToPx(24),
          AppUtils.dpToPx(24));
      amountView.setCompoundDrawables(currencyDrawable, null, null, null);
      Date date = new Date();

      try {
        // The stored date text is parsed with dateTimeFormat and shown with dateFormatDdMmmYyyy;
        // if parsing fails the date view keeps its previous text.
        date = AppConstants.dateTimeFormat.parse(data.getString(dateIndex));
        String dateToPrint = AppConstants.dateFormatDdMmmYyyy.format(date);
        dateView.setText(dateToPrint);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      String description = data.getString(data.getColumnIndexOrThrow("billDescription"));

      // isEmpty is true for both null and "", so either case shows the placeholder.
      if (TextUtils.isEmpty(description)) {
        description = "No description available";
      }
      descriptionView.setText(description);
      billFilePath = data.getString(billFileIndex);

      categoryView.setText(data.getString(data.getColumnIndexOrThrow("billType")));
      // The category icon is chosen by AppUtils.getCategoryIcon from the same billType text shown
      // beside it, sized 24dp like the amount icon.
      Drawable generalCategoryDrawable = getContext().getResources().getDrawable(
          AppUtils.getCategoryIcon(
              data.getString(
                  data.getColumnIndexOrThrow(
                      "billType"))));
      generalCategoryDrawable.setBounds(0, 0, AppUtils.dpToPx(24),
          AppUtils.dpToPx(24));
      categoryView.setCompoundDrawables(generalCategoryDrawable, null, null, null);

      billId = data.getString(data.getColumnIndexOrThrow("billId"));

      data.getInt(data.getColumnIndexOrThrow("awsDownloadStatus"));
      if (billFilePath == null) {
        billFilePath = "";
      }
      billFileUri = Uri.parse("file://" + billFilePath);
      String senderText;
      // The bill mode picks the sender text and a 14dp icon: "app" and "web" show "Self Added",
      // "email", "merchant" and "parsed-email" show billSender, "share" shows "Shared by " plus
      // billSender, and any other mode shows "Merchant Uploaded" with no icon set.
      switch (data.getString(data.getColumnIndexOrThrow("billMode"))) {
        case "app":
          senderText = "Self Added";
          senderView.setText(senderText);
          Drawable appDrawable = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_app);
          appDrawable.setBounds(0, 0, AppUtils.dpToPx(14),
              AppUtils.dpToPx(14));
          senderView.setCompoundDrawables(appDrawable, null, null, null);
          senderView.setCompoundDrawablePadding(6);
          break;
        case "web":
          senderText = "Self Added";
          senderView.setText(senderText);
          Drawable webDrawable = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_web);
          webDrawable.setBounds(0, 0, AppUtils.dpToPx(14),
              AppUtils.dpToPx(14));
          senderView.setCompoundDrawables(webDrawable, null, null, null);
          senderView.setCompoundDrawablePadding(6);
          break;
        case "email":
          senderView.setText(
              data.getString(data.getColumnIndexOrThrow("billSender")));
          Drawable emailDrawable = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_email);
          emailDrawable.setBounds(0, 0, AppUtils.dpToPx(14),
              AppUtils.dpToPx(14));
          senderView.setCompoundDrawables(emailDrawable, null, null, null);
          senderView.setCompoundDrawablePadding(6);
          break;
        case "merchant":
          senderView.setText(
              data.getString(data.getColumnIndexOrThrow("billSender")));
          Drawable merchantDrawable = getContext().getResources().getDrawable(R.drawable.ic_add_merchant);
          merchantDrawable.setBounds(0, 0, AppUtils.dpToPx(14),
              AppUtils.dpToPx(14));
          senderView.setCompoundDrawables(merchantDrawable, null, null, null);
          senderView.setCompoundDrawablePadding(6);
          // Only the merchant mode turns off clicks on the category view.
          categoryView.setClickable(false);
          break;
        case "share":
          senderText = "Shared by " + data.getString(data.getColumnIndexOrThrow("billSender"));
          senderView.setText(senderText);
          Drawable sharedDrawable = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_shared);
          sharedDrawable.setBounds(0, 0, AppUtils.dpToPx(14),
              AppUtils.dpToPx(14));
          senderView.setCompoundDrawables(sharedDrawable, null, null, null);
          senderView.setCompoundDrawablePadding(6);
          break;
        case "parsed-email":
          senderView.setText(
              data.getString(data.getColumnIndexOrThrow("billSender")));
          Drawable parsedDrawable = getContext().getResources().getDrawable(R.drawable.ic_scrapped_mail);
          parsedDrawable.setBounds(0, 0, AppUtils.dpToPx(14),
              AppUtils.dpToPx(14));
          senderView.setCompoundDrawables(parsedDrawable, null, null, null);
          senderView.setCompoundDrawablePadding(6);
          break;
        default:
          senderText = "Merchant Uploaded";
          senderView.setText(senderText);
          break;
      }
      // The logo is an 80 by 80 round badge with the name's first character on green rgb(56, 142,
      // 60), e.g. "Corner Store" gives "C"; a null or empty name leaves logoView unchanged.
      String name = data.getString(merchantNameIndex);
      if (name != null && !TextUtils.isEmpty(name)) {
        com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder()
            .beginConfig()
            .width(80)
            .height(80)
            .endConfig()
            .buildRound(String.valueOf(name.charAt(0)),
                Color.rgb(56, 142, 60));
        logoView.setImageDrawable(drawable);
      }
    }

  }

  /**
   * The fragment keeps no reference to the cursor, so nothing has to be released on reset.
   */
  @Override
  public void onLoaderReset(Loader loader) {

  }
}
