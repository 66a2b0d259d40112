/*
 * Shows one stored bill in detail. The fragment arguments give a local row id and a server id, and
 * a CursorLoader started at the end of onViewCreated queries that one row. onLoadFinished passes
 * the cursor to bindBillCursor, which fills the text views, chooses the bill picture or file icon
 * from the download status, and sets up the feedback controls. Tapping the download icon inserts a
 * request row and starts InstantSyncService; when the row is delivered again, bindBillCursor
 * closes the shared progressDialog or reports a failure. The options menu deletes, edits, stars or
 * shares the bill, and sharing runs the contacts permission check, the contact picker and
 * onActivityResult before handing a checked mobile number to ShareBillController.
 */
package com.velmedex.billfree.app.data.preview;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.BillStarHelper;
import com.velmedex.billfree.app.EditParticularBillActivity;
import com.velmedex.billfree.app.FeedbackDialogFragment;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.BillDeleter;
import com.velmedex.billfree.app.utilities.ShareBillController;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and has to cast it
 * to Cursor itself.
 */
public class BillPreviewFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Local _id of the bill, read from the "iddd" argument in onViewCreated; it is the loader's
     * selection argument and the id used for delete, edit, star, download and feedback.
     */
    long billLocalId;
    /**
     * Server-side id from the "server_id" argument; it is only sent to the sync service when the
     * user pulls to refresh.
     */
    long serverId;
    TextView merchantNameView;
    TextView billDateView;
    TextView descriptionView;
    TextView billAmountView;
    TextView senderView;
    TextView categoryView;
    ImageView merchantLogoView;
    ImageView billImageView;
    TextView fileNameView;
    TextView fileSizeView;
    TextView feedbackView;
    /**
     * Set on every bind and never left null: a null column becomes an empty string before fileUri
     * and the File are built from it.
     */
    String billFilePath;
    /**
     * Click listeners read this field when they are clicked, not when they are created, so a later
     * bind changes the file they open.
     */
    Uri fileUri;
    /**
     * Created in onCreate and shown by downloadFromS3. bindBillCursor treats "currently showing"
     * as meaning a download was requested, and it reports success or failure on that basis.
     */
    ProgressDialog progressDialog;
    BillStarHelper starStore;
    RatingBar feedbackRatingBar;
    Button submitFeedbackButton;
    LinearLayout submittedFeedbackLayout;
    /**
     * Assigned only when the share menu item is chosen, which happens before the contact picker is
     * launched; onActivityResult relies on that order.
     */
    ShareBillController shareHelper;
    /**
     * Request code for the contact picker; onActivityResult matches against it.
     */
    private int contactPickRequest = 4; // Request for Pick contact intent
    private SwipeRefreshLayout refreshLayout;
    private Cursor contactCursor = null;
    private String contactPhone = null;
    private String contactName = null;
    String billId;
    boolean initialized = false;

    /**
     * Shows a modal message whose only button, "OK", has an empty handler; the dialog still closes
     * because AlertDialog buttons dismiss it by default.
     */
    private void showMessage(String message) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getContext());
        alertBox.setMessage(message);
        alertBox.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alertBox.show();
    }

    /**
     * If READ_CONTACTS is missing, it asks for it with request code 104, which
     * onRequestPermissionsResult matches so it can open the picker once the permission is granted.
     * Below API 23 with the permission missing, nothing happens.
     */
    private void pickContactWithPermission() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                // No explanation needed, we can request the permission.
                this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        104);
            }
        } else {
            // Intent for Contact Picker
            pickContact();
        }
    }

    /**
     * setType clears the data URI set in the constructor, so the picker is chosen by the phone
     * item type alone and offers only contacts that have a phone number.
     */
    private void pickContact() {
        Uri contactUri = Uri.parse("content://contacts");
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, contactUri);
        pickContactIntent.setType("vnd.android.cursor.dir/phone_v2"); // Show user only contacts w/ phone numbers
        // Check if an app can handle this intent
        if (pickContactIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(pickContactIntent, contactPickRequest);
        } else {
            Toast.makeText(getContext(), "No app available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before deleting. Once the row is deleted, the host activity finishes
     * so this preview does not stay on screen for a bill that no longer exists.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Delete this bill?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // BillDeleter does the removal by local id; the fragment shows nothing further
                // because its activity is finishing.
                new BillDeleter(getContext()).deleteBill(billLocalId);
                getActivity().finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts a background download of the bill file. A request row is inserted first, then
     * InstantSyncService is started with the bill id and that row's id. The progress dialog stays
     * open until bindBillCursor sees the bill row again.
     */
    private void downloadFromS3() {
        progressDialog.setMessage("Downloading");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog (back key) closes the whole screen instead of leaving the download
        // running behind an unlocked view; touches outside are ignored.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        progressDialog.show();
        // Make download request in db
        ContentValues reqValues = new ContentValues();
        // The request row links the bill's local id and action code 5; the service receives the
        // new row's id, which is parsed from the URI that insert returns.
        reqValues.put("requestBillId", billLocalId);
        reqValues.put("requestAction", 5);
        Uri reqUri = getContext().getContentResolver().insert(DataContract.RequestContract.contentUri, reqValues);

        // delegate file download to service
        Intent downloadIntent = new Intent(getContext(), InstantSyncService.class);
        downloadIntent.setAction("download-from-s3");
        downloadIntent.putExtra("local_bill_id", billLocalId);
        downloadIntent.putExtra("requestTableId", ContentUris.parseId(reqUri));
        getContext().startService(downloadIntent);
    }

    /**
     * Checks READ_CONTACTS first. The permission path asks for it, while the granted path goes
     * straight to the picker; pickContactWithPermission repeats the same check.
     */
    public void shareContact() {
        // Check for permissions
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            pickContactWithPermission();
        } else {
            // Intent for Contact Picker
            pickContact();
        }
    }
    /**
     * Fills the screen from the single bill row. A null cursor shows a toast, and an empty cursor
     * leaves every view unchanged. The image area depends on awsDownloadStatus: 8 shows a
     * placeholder, 0 shows a download icon that can be tapped, 1 clears the image, and 5 shows the
     * file or, if the file is gone, resets the status to 0. Any other value leaves the image as it
     * was.
     */
    public void bindBillCursor(Loader<Cursor> loader, Cursor c) {

        if (c == null) {
            Toast.makeText(getContext(), "Can't load data", Toast.LENGTH_SHORT).show();
        } else if (c.moveToFirst()) {

            // getColumnIndex returns -1 for a missing column, whereas the getColumnIndexOrThrow
            // calls below fail at once with IllegalArgumentException.
            int merchantNameIndex = c.getColumnIndex("merchantName");
            int billAmountIndex = c.getColumnIndex("billAmount");
            int billDateIndex = c.getColumnIndex("billDate");
            int billFileIndex = c.getColumnIndex("billFile");
            final String mimeType = c.getString(c.getColumnIndexOrThrow("billMimeType"));
            final String billFileFormat = c.getString(c.getColumnIndexOrThrow("billFileFormat"));
            // Set MerchantName
            merchantNameView.setText(c.getString(merchantNameIndex));
            // Set Bill Amount
            billAmountView.setText(String.format("%,d", c.getInt(billAmountIndex)));
            // setCompoundDrawables uses the drawable's bounds as they are, so each icon needs
            // explicit 24dp bounds or it would not appear.
            Drawable rupiaImage = getContext().getResources().getDrawable(R.drawable.ic_currency_inr);
            rupiaImage.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
            billAmountView.setCompoundDrawables(rupiaImage, null, null, null);
            //Set Bill Date
            Date date = new Date();
            try {
                date = AppConstants.dateTimeFormat.parse(c.getString(billDateIndex));
                billDateView.setText(AppConstants.dateFormatDdMmmYyyy.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //Set Bill description
            String billDesc = c.getString(c.getColumnIndexOrThrow("billDescription"));
            if (TextUtils.isEmpty(billDesc)) {
                billDesc = "No description available";
            }
            // billMode drives both the PDF preview condition and the sender switch further down.
            String billMode = c.getString(c.getColumnIndexOrThrow("billMode"));
            descriptionView.setText(billDesc);

            billFilePath = c.getString(billFileIndex);

            //Set Bill Category
            categoryView.setText(c.getString(c.getColumnIndexOrThrow("billType")));
            Drawable billTypeIcon = getContext().getResources().getDrawable(AppUtils.getCategoryIcon(c.getString(c.getColumnIndexOrThrow("billType"))));
            billTypeIcon.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
            categoryView.setCompoundDrawables(billTypeIcon, null, null, null);

            // Set Bill Id
            billId = c.getString(c.getColumnIndexOrThrow("billId"));

            // Set billImage according to AWS download status
            final int status = c.getInt(c.getColumnIndexOrThrow("awsDownloadStatus"));
            // Replacing null with "" keeps new File(...) from throwing. An empty path never
            // exists, so status 5 with no stored path falls through to the download branch.
            if (billFilePath == null) {
                billFilePath = "";
            }
            fileUri = Uri.parse("file://" + billFilePath);

            final File file = new File(billFilePath);
            // For status 8 the file cannot be fetched: a placeholder is shown and a tap only shows
            // a toast.
            if (status == 8) {
                int id = getResources().getIdentifier("@drawable/empty_photo", null, getContext().getPackageName());
                Drawable image = getResources().getDrawable(id);
                billImageView.setImageDrawable(image);
                billImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getContext(), "File not available", Toast.LENGTH_LONG).show();
                    }
                });
            } else {

                switch (status) {
                    case 8:
                        // don't show path and don't allow download
                        int id = getResources().getIdentifier("@drawable/empty_photo", null, getContext().getPackageName());
                        Drawable image = getResources().getDrawable(id);
                        billImageView.setImageDrawable(image);
                        billImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(), "File not available", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    // Status 0 means the file is not on the device. If the progress dialog is
                    // still showing, a download was started and the row came back still at 0, so
                    // the failure is reported and the dialog is closed.
                    case 0:
                        // show download icon and allow download
                        if (progressDialog.isShowing()) {
                            // file download had failed for this item , show appropriate toast
                            Toast.makeText(getContext(), "Cannot perform the operation", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                        // Set Bill image //
                        String filepath = c.getString(c.getColumnIndexOrThrow("awsAddress"));
                        // Drawables in this method are looked up by name through getIdentifier
                        // rather than through R.drawable constants.
                        id = getResources().getIdentifier("@drawable/download_icon", null, getContext().getPackageName());
                        image = getResources().getDrawable(id);
                        billImageView.setImageDrawable(image);
                        // A tap starts a download only when AppUtils reports a network; otherwise
                        // it shows a toast and the icon stays.
                        billImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Start downloading
                                if (AppUtils.isNetworkAvailable(getContext())) {
                                    downloadFromS3();
                                } else {
                                    Toast.makeText(getContext(), "No internet connectivity", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    // Status 1 leaves the image area blank, with no click handler change.
                    case 1:
                        billImageView.setImageDrawable(null);
                        break;
                    // Status 5 with the file present means the download finished, so the dialog is
                    // closed without a message and the file is shown.
                    case 5:
                        if (file.exists()) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Set Bill image
                            if (mimeType.equals("image/jpg") || mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/bmp")) {
                                // ImageView skips reloading when it is given the same URI it
                                // already has, so it is reset to null first to force the file at
                                // the same path to be read again.
                                billImageView.setImageURI(null);
                                billImageView.setImageURI(fileUri);
                                fileNameView.setText(c.getString(c.getColumnIndexOrThrow("original_name")));
                                fileSizeView.setText(AppUtils.formatFileSize(c.getLong(c.getColumnIndexOrThrow("billFileSize"))));
                                // Open image with corresponding app
                                billImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the picture in any app that handles ACTION_VIEW
                                        // for the stored MIME type.
                                        Intent photoView = new Intent(Intent.ACTION_VIEW);
                                        photoView.setDataAndType(fileUri, mimeType);
                                        if (photoView.resolveActivity(getContext().getPackageManager()) != null) {
                                            startActivity(photoView);
                                        } else {
                                            Toast.makeText(getContext(), "No app available", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            } else {

                                // Generate preview icons for non image docs
                                // Set fileName and fileSize wrt to non image formats
                                billImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                                        fileIntent.setDataAndType(fileUri, mimeType);
                                        if (fileIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                            startActivity(fileIntent);
                                        } else if (!TextUtils.isEmpty(billFileFormat)){
                                        	if (billFileFormat != null) {
                                                String strippedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(billFileFormat);
                                                fileIntent.setDataAndType(fileUri, strippedMimeType);
                                                if (fileIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                                    startActivity(fileIntent);
                                                } else {
                                                    Toast.makeText(getContext(), "No app available", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(getContext(), "No app available", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                        	Toast.makeText(getContext(), "No app available", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // Show appropriate icons and file name
                                fileNameView.setText(c.getString(c.getColumnIndexOrThrow("original_name")));

                                fileSizeView.setText(AppUtils.formatFileSize(c.getLong(c.getColumnIndexOrThrow("billFileSize"))));

                                Drawable fileIcon;
                                Drawable d;
                                // The format is lowercased so "PDF" matches "pdf". Unknown and
                                // missing formats share the text-file icons with "txt".
                                switch (billFileFormat == null ? "" : billFileFormat.toLowerCase()) {
                                    case "pdf":
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_pdf);
                                        fileIcon.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(fileIcon, null, null, null);
                                        d = getContext().getResources().getDrawable(R.drawable.ic_file_pdf);
                                        billImageView.setImageDrawable(d);
                                        try {
                                            // The full-page preview is attempted only on API 21
                                            // and above and only for merchant bills. If rendering
                                            // throws, the generic PDF drawable set just before
                                            // stays visible.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && TextUtils.equals(billMode, "merchant")) {
                                                Bitmap bitmap = AppUtils.renderPdfPreview(billFilePath, getContext());
                                                billImageView.setImageBitmap(bitmap);
                                            }
                                        } catch (IOException | SecurityException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "doc":
                                    case "docx":
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_word);
                                        fileIcon.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(fileIcon, null, null, null);
                                        d = getContext().getResources().getDrawable(R.drawable.ic_file_word);
                                        billImageView.setImageDrawable(d);
                                        break;
                                    case "xls":
                                    case "xlsx":
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_microsoft_excel);
                                        fileIcon.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(fileIcon, null, null, null);
                                        d = getContext().getResources().getDrawable(R.drawable.ic_file_excel);
                                        billImageView.setImageDrawable(d);
                                        break;
                                    case "ppt":
                                    case "pptx":
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_ppt);
                                        fileIcon.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(fileIcon, null, null, null);
                                        d = getContext().getResources().getDrawable(R.drawable.ic_file_ppt);
                                        billImageView.setImageDrawable(d);
                                        break;
                                    case "txt":
                                    default:
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_txt);
                                        fileIcon.setBounds(0, 0, AppUtils.dpToPx(24), AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(fileIcon, null, null, null);
                                        d = getContext().getResources().getDrawable(R.drawable.ic_file_txt);
                                        billImageView.setImageDrawable(d);
                                        break;
                                }
                            }

                        } else {
                            if (progressDialog.isShowing()) {
                                // file download had failed for this item , show appropriate toast
                                Toast.makeText(getContext(), "Cannot perform the operation", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                            // Set Bill image
                            final String serverFileAddress = c.getString(c.getColumnIndexOrThrow("awsAddress"));
                            int downloadIconId = getResources().getIdentifier("@drawable/download_icon", null, getContext().getPackageName());
                            Drawable downloadIcon = getResources().getDrawable(downloadIconId);
                            billImageView.setImageDrawable(downloadIcon);
                            // change database file download to 0
                            ContentValues downloadUpdateValues = new ContentValues();
                            downloadUpdateValues.put("awsDownloadStatus", 0);
                            DataContract dataContract = new DataContract();
                            Uri uriForDownload = dataContract.billUri(billLocalId);
                            getContext().getContentResolver().update(uriForDownload, downloadUpdateValues, null, null);
                        }

                        break;
                    default:
                        break;
                }
            }

            // Show appropriate sender icon and sender name
            switch (billMode) {
                case "app":
                    senderView.setText("Self Added");
                    Drawable appIcon = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_app);
                    appIcon.setBounds(0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14));
                    senderView.setCompoundDrawables(appIcon, null, null, null);
                    senderView.setCompoundDrawablePadding(6);
                    break;
                case "web":
                    senderView.setText("Self Added");
                    Drawable webIcon = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_web);
                    webIcon.setBounds(0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14));
                    senderView.setCompoundDrawables(webIcon, null, null, null);
                    senderView.setCompoundDrawablePadding(6);
                    break;
                case "email":
                    senderView.setText(c.getString(c.getColumnIndexOrThrow("billSender")));
                    Drawable emailIcon = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_email);
                    emailIcon.setBounds(0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14));
                    senderView.setCompoundDrawables(emailIcon, null, null, null);
                    senderView.setCompoundDrawablePadding(6);
                    break;
                case "merchant":
                    senderView.setText(c.getString(c.getColumnIndexOrThrow("billSender")));
                    Drawable merchantIcon = getContext().getResources().getDrawable(R.drawable.ic_add_merchant);
                    merchantIcon.setBounds(0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14));
                    senderView.setCompoundDrawables(merchantIcon, null, null, null);
                    senderView.setCompoundDrawablePadding(6);
                    categoryView.setClickable(false); // Disable bill category changer
                    break;
                case "share":
                    // Shared bills prefix the sender with "Shared by", so a sender "Asha" is shown
                    // as "Shared by Asha".
                    String shareString = "Shared by " + c.getString(c.getColumnIndexOrThrow("billSender"));
                    senderView.setText(shareString);
                    Drawable shareIcon = getContext().getResources().getDrawable(R.drawable.ic_bill_mode_shared);
                    shareIcon.setBounds(0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14));
                    senderView.setCompoundDrawables(shareIcon, null, null, null);
                    senderView.setCompoundDrawablePadding(6);
                    break;
                case "parsed-email":
                    senderView.setText(c.getString(c.getColumnIndexOrThrow("billSender")));
                    Drawable parsedEmailIcon = getContext().getResources().getDrawable(R.drawable.ic_scrapped_mail);
                    parsedEmailIcon.setBounds(0, 0, AppUtils.dpToPx(14), AppUtils.dpToPx(14));
                    senderView.setCompoundDrawables(parsedEmailIcon, null, null, null);
                    senderView.setCompoundDrawablePadding(6);
                    break;
                default:
                    senderView.setText("Merchant Uploaded");
                    break;
            }

            // Set Logo image
            String merchantName = c.getString(merchantNameIndex);
            if (merchantName != null && !TextUtils.isEmpty(merchantName)) {
                com.amulyakhare.textdrawable.TextDrawable merchantLogoDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(80).height(80).endConfig().buildRound(String.valueOf(merchantName.charAt(0)), Color.rgb(56, 142, 60));
                merchantLogoView.setImageDrawable(merchantLogoDrawable);
            }
            // "n" hides both feedback widgets. Otherwise, a stored rating above 0 shows the
            // submitted rating and text in place of the button. With no rating, the button is
            // hidden only when more than 8 days have passed since the bill date, so 9 days hides
            // it and 8 days keeps it.
            String feedbackRequired = c.getString(c.getColumnIndexOrThrow("isFeedbackRequired"));

            if (feedbackRequired.equals("n")) {
                submitFeedbackButton.setVisibility(View.GONE);
                submittedFeedbackLayout.setVisibility(View.GONE);
            } else {
                int feedbackRating = c.getInt(c.getColumnIndexOrThrow("feedbackRating"));
                if (feedbackRating > 0) {
                    submitFeedbackButton.setEnabled(false);
                    submitFeedbackButton.setVisibility(View.GONE);
                    submittedFeedbackLayout.setVisibility(View.VISIBLE);
                    feedbackRatingBar.setRating(feedbackRating);
                    feedbackView.setText(c.getString(c.getColumnIndex("feedbackDesc")));
                } else {
                    submittedFeedbackLayout.setVisibility(View.GONE);
                    long differenceInDays = AppUtils.daysBetween(date, new Date());
                    if (differenceInDays > 8L) {
                        submitFeedbackButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Handles only a successful contact pick. Every other result, including a cancelled pick or a
     * result for a different request code, shows the "did not pick" message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from the contact picker is handled
        if (requestCode == contactPickRequest && resultCode == Activity.RESULT_OK) {

            // Get the URI that points to the selected contact
            Uri contactUri = data.getData();

            // Query the picked contact
            contactCursor = getContext().getContentResolver().query(contactUri, null, null,
                    null, null);
            // The picked URI points to a single phone row, so the first row holds the number and
            // display name; the cursor is closed before the number is checked.
            contactCursor.moveToFirst();

            // Use indexes of NUMBER and NAME columns to extract the column strings
            contactPhone = contactCursor.getString(contactCursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            contactName = contactCursor.getString(contactCursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            contactCursor.close();
            // The number is normalized before validation, and only a valid mobile number reaches
            // the share dialog, together with the picked name.
            contactPhone = AppUtils.normalizePhoneNumber(contactPhone);
            if (AppUtils.isValidMobileNumber(contactPhone, null)) {
                shareHelper.showShareDialog(contactPhone, contactName);
            } else {
                showMessage("You contact does not contain valid mobile number!");
            }
        } else {
            showMessage("You did not pick any contact!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu is required for onCreateOptionsMenu and onOptionsItemSelected to be
        // called on this fragment. The progress dialog is created here so it exists before any
        // bind or onPause.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        progressDialog = new ProgressDialog(getContext());
    }

    /**
     * Selects exactly one bill by _id; the loader id and args are ignored. billLocalId is already
     * set because initLoader is called at the end of onViewCreated.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String billIdSelection = "_id=?";
        String[] billIdArgs = {String.valueOf(billLocalId)};

        return new CursorLoader(getContext(),
                DataContract.BillContract.contentUri,
                DataContract.billFullColumns,
                billIdSelection,
                billIdArgs,
                null);
    }

    /**
     * The star icon shows the stored state: getStarred returning 0 gives the outline star, and any
     * other value gives the filled star.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_particular_bill, menu);

        starStore = new BillStarHelper(getContext());

        if (starStore.getStarred(billLocalId) == 0) {
            menu.findItem(R.id.action_star_particular).setIcon(R.drawable.ic_star_unfilled_white);
        } else {
            menu.findItem(R.id.action_star_particular).setIcon(R.drawable.ic_star_filled_white);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bill_preview_format, container, false);
    }

    /**
     * Only one loader (id 0) is started, so every delivery is the bill cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindBillCursor(loader, (Cursor) data);
    }

    /**
     * Nothing is released here, so the views keep the last bound values.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Delete returns true at once, while edit, star and share fall through to the superclass call
     * at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_delete_particular) {
            confirmDelete();
            return true;
        }

        if (id == R.id.action_edit_particular) {
            Intent editIntent = new Intent(getContext(), EditParticularBillActivity.class);
            // The edit screen receives the local id under the same "iddd" key this fragment reads
            // from its arguments.
            editIntent.putExtra("iddd", billLocalId);
            startActivity(editIntent);
        }

        if (id == R.id.action_star_particular) {
            starStore = new BillStarHelper(getContext());
            // toggleStar returns the new state, and the icon follows the same 0 means unstarred
            // rule as onCreateOptionsMenu.
            if (starStore.toggleStar(billLocalId) == 0) {
                item.setIcon(R.drawable.ic_star_unfilled_white);
            } else {
                item.setIcon(R.drawable.ic_star_filled_white);
            }
        }
        // Looks up the bill's server id by appending the local id to the bill content URI. billIds
        // then holds that one id when the row is found and stays empty when it is not.
        if (id == R.id.action_share_CAB) {
            ArrayList<String> billIds = new ArrayList<>();
            Uri contentUri = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(billLocalId)).build();
            String cursorColumns[] = {"billId", "billFile"};
            Cursor filePathCursor = getActivity().getContentResolver().query(contentUri, cursorColumns, null, null, null);
            if (filePathCursor != null) {
                if (filePathCursor.moveToFirst()) {
                    String serverId = filePathCursor.getString(filePathCursor.getColumnIndexOrThrow("billId"));
                    billIds.add(serverId);
                }
                filePathCursor.close();
            } else {
                Toast.makeText(getContext(), "Please try again later", Toast.LENGTH_SHORT).show();
            }

            // The controller is created before the contact flow starts so that onActivityResult
            // can pass it the picked number.
            shareHelper = new ShareBillController(getContext(), billIds, getActivity(), getLoaderManager());

            // Initiate share contact method
            shareContact();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closing the dialog on pause keeps it from outliving the screen. It also clears isShowing, so
     * a later bind with status 0 is not reported as a failed download.
     */
    @Override
    public void onPause() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Only request code 104 is handled. grantResults can be empty when the request is interrupted,
     * which is why its length is checked before the first entry is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    Toast.makeText(getContext(), "Permission not granted for Contacts", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Reads the ids, finds the views, wires pull-to-refresh and the feedback button, and then
     * starts the loader. getLong returns 0 for a missing argument key.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle billPreviewIntentBundle = getArguments();
        billLocalId = billPreviewIntentBundle.getLong("iddd");
        serverId = billPreviewIntentBundle.getLong("server_id");

        merchantNameView = (TextView) view.findViewById(R.id.preview_tvMerchantId);
        descriptionView = (TextView) view.findViewById(R.id.preview_tvDescription);
        billAmountView = (TextView) view.findViewById(R.id.preview_tvBillAmount);
        billDateView = (TextView) view.findViewById(R.id.preview_tvBillDate);
        senderView = (TextView) view.findViewById(R.id.preview_tvSender);
        categoryView = (TextView) view.findViewById(R.id.preview_tvCategory);
        fileNameView = (TextView) view.findViewById(R.id.preview_tvFileName);
        fileSizeView = (TextView) view.findViewById(R.id.preview_tvFileSize);
        feedbackView = (TextView) view.findViewById(R.id.preview_tvFeedback);
        merchantLogoView = (ImageView) view.findViewById(R.id.preview_icMerchantLogo);
        feedbackRatingBar = (RatingBar) view.findViewById(R.id.preview_rbFeedback);
        submittedFeedbackLayout = (LinearLayout) view.findViewById(R.id.llSubmittedFeedback);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_bill_preview);

        // A refresh asks InstantSyncService to fetch this bill by server id, when there is a
        // network. The spinner is stopped at once rather than when the fetch finishes; new data
        // shows up through the loader.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppUtils.isNetworkAvailable(getContext())) {
                    Intent detailIntent = new Intent(getContext(), InstantSyncService.class);
                    detailIntent.putExtra("BfBills[id]", serverId);
                    detailIntent.setAction("fetch-for-edit-notification");
                    getContext().startService(detailIntent);
                } else {
                    Toast.makeText(getContext(), "No internet connectivity!", Toast.LENGTH_SHORT).show();
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        billImageView = (ImageView) view.findViewById(R.id.preview_ivBill);

        // Ensure Prev contents are cleared off
        billImageView.setImageBitmap(null);
        billImageView.setImageDrawable(null);
        billImageView.setImageURI(null);

        submitFeedbackButton = (Button) view.findViewById(R.id.preview_bSubmitFeedback);
        // The default feedback state is the button shown and the submitted block hidden, until
        // bindBillCursor applies the row's values.
        submitFeedbackButton.setVisibility(View.VISIBLE);
        submittedFeedbackLayout.setVisibility(View.GONE);
        submitFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback dialog is given the local bill id under the same "iddd" key.
                FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
                Bundle feedbackBundle = new Bundle();
                feedbackBundle.putLong("iddd", billLocalId);
                feedbackDialogFragment.setArguments(feedbackBundle);
                feedbackDialogFragment.show(getFragmentManager(), null);
            }
        });

        // Called last so that billLocalId and every view field are set before any loader callback;
        // initLoader can deliver an existing cursor straight away.
        getLoaderManager().initLoader(0, null, this);
    }
}
