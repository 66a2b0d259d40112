/*
 * Edits one stored bill. The bill's id comes from an intent extra, a CursorLoader reads that row,
 * and showBill copies merchant, category, amount, date and photo into the views. The user changes
 * fields through list dialogs, a date picker capped at today and the amount box. The cross button
 * clears the photo so it can be replaced from the gallery or the camera. Touch listeners set two
 * flags that decide whether leaving asks to discard. Saving writes the views back through the
 * content resolver, saves a new JPEG when the photo controls were touched, asks BillEditor to
 * sync, and closes.
 */
package com.velmedex.billfree.app;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.BillEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class EditParticularBillActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Row id of the edited bill, read once in onCreate; it selects the row in onCreateLoader and
     * builds the update URI in saveBill.
     */
    long billId;
    TextView categoryView;
    TextView merchantView;
    EditText amountField;
    TextView dateView;
    ImageView billPreview;
    Button uploadButton;
    Button captureButton;
    Button crossButton;
    Button saveButton;

    Uri photoUri;
    /**
     * Set from today in onCreate and from the picker in onDateSet; saveBill takes its year from
     * the date text instead.
     */
    int billYear;
    // year * 100 + month (1-based)
    int monthYearOfBill;
    /**
     * Whole-number amount written by saveBill; only the save button's non-empty branch assigns it,
     * so saving with an empty amount writes 0 unless an earlier save set it.
     */
    int billAmount;
    /**
     * Set by any touch on the four field views, whether or not the value then changes.
     */
    private boolean dataEdited = false;
    /**
     * Set by any touch on the upload, capture or cross buttons; it makes saveBill rewrite the
     * photo columns and makes leaving ask before discarding.
     */
    private boolean photoChanged = false;
    /**
     * Request codes that tell the gallery result from the camera result in onActivityResult.
     */
    private int pickRequestCode = 1;
    private int captureRequestCode = 2;

    /**
     * Returning false leaves the touch unconsumed, so the views' click listeners set in onCreate
     * still open their pickers.
     */
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            dataEdited = true;
            return false;
        }
    };

    private View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            photoChanged = true;
            return false;
        }
    };

    /**
     * Writes the bitmap as a quality-100 JPEG into a saved_Bills folder under the app's external
     * pictures directory and returns the file's path; mkdir's result is ignored, so an existing
     * folder is simply reused.
     */
    private String saveBitmapToFile(Bitmap bitmap){
        OutputStream outpFile;
        String savedDirectory = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
        File fileSaveDirectory = new File(savedDirectory + "/saved_Bills");
        fileSaveDirectory.mkdir();
        // Names use whole seconds, so two saves within the same second produce the same name and
        // the later one overwrites the earlier file.
        Long timeStampSeconds = System.currentTimeMillis()/1000;
        String timeStampString = timeStampSeconds.toString();
        String picFileName =  "BillFree-M" + timeStampString + ".jpg";
        File out = new File(fileSaveDirectory, picFileName);
        try {
            outpFile = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outpFile);
            outpFile.flush();
            outpFile.close();
            return fileSaveDirectory.toString() + "/" + picFileName;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return fileSaveDirectory.toString() + "/" + picFileName;

    }



    /**
     * Launches the camera at once when CAMERA is granted; otherwise asks for it with request code
     * 100, and onRequestPermissionsResult launches the camera if the user grants it. Below API 23
     * a missing grant leads to no action.
     */
    private void captureFromCamera(){
        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // we don't have the permissions. Request it
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        }
        else {
            // we have the permissions. proceed with the action directly
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, captureRequestCode);
        }
    }

    /**
     * Asks before leaving with unsaved changes; the caller supplies what Discard does, and Keep
     * Editing only closes the dialog so the screen stays as it is.
     */
    private void showDiscardDialog(DialogInterface.OnClickListener discardClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Discard your changed and quit editing?");
        builder.setPositiveButton("Discard", discardClickListener);
        builder.setNegativeButton("Keep Editing", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(dialogInterface != null)
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as captureFromCamera, for READ_EXTERNAL_STORAGE with request code 101, opening the
     * gallery picker on the images content URI.
     */
    private void pickImageFromGallery(){
        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // we don't have the permissions. Request it
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            }
        }
        else {
            // we have the permissions. proceed with the action directly
            Intent pickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickImage, pickRequestCode);
        }
    }

    /**
     * Builds one ContentValues from the views and billAmount, updates the row by id, then passes
     * the same URI to BillEditor for syncing. The date text must start with a four-digit year and
     * have a two-digit month at positions 5 and 6, or substring or parseInt throws.
     */
    private void saveBill(){
        String date = dateView.getText().toString().trim();
        String category = categoryView.getText().toString().trim();
        String merchant = merchantView.getText().toString().trim();

        ContentValues contentValues = new ContentValues();
        // Every field is written back on each save, whether or not it was touched.
        contentValues.put("billAmount", billAmount);
        contentValues.put("merchantName", merchant);
        // As BillSyncManager.updateBill does: the server takes the merchant from merchantId.
        contentValues.put("merchantId", merchant);
        contentValues.put("billType", category);
        contentValues.put("billDate", date);
        // Photo columns change only after a photo control was touched. An empty preview, as left
        // by the cross button, stores "none", the value showBill treats as no photo; otherwise the
        // shown bitmap is saved as a new file and its name, size and type are recorded.
        if(photoChanged) {
            String billPath = "none";
            if (billPreview.getDrawable() != null) {
                // The bitmap is re-encoded into the app folder, so a picked gallery image is
                // stored as a copy rather than by its content URI.
                Bitmap photoBitmap = ((BitmapDrawable) billPreview.getDrawable()).getBitmap();
                billPath = saveBitmapToFile(photoBitmap);
                File photoFile = new File(billPath);
                contentValues.put("unique_name", photoFile.getName());
                contentValues.put("original_name", photoFile.getName());
                contentValues.put("billFileFormat", "jpg");
                contentValues.put("billMimeType", "image/jpeg");
                contentValues.put("billFileSize", String.valueOf(photoFile.length()));
                // Not 5 (on the server) until BillFileUploader has put it there.
                contentValues.put("awsDownloadStatus", 1);
            }
            contentValues.put("billFile", billPath);
        }
        contentValues.put("readStatus", 1);
        // The year and the month (1 to 12) of the date text, which is in AppConstants.dateTimeFormat.
        contentValues.put("yearOfBill", Integer.parseInt(date.substring(0, 4)));
        contentValues.put("monthYearOfBill", Integer.parseInt(date.substring(5, 7)));

        // Appending the id gives a single-row URI, so the update needs no selection.
        Uri updateUri = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(billId)).build();
        int rowsUpdated = getContentResolver().update(updateUri, contentValues, null, null);
        // The sync call runs whatever the row count is, before the result toast.
        new BillEditor(this).updateBillAndSync(updateUri);

        // update returns a row count; 0, a bill no longer stored, is reported as unsuccessful. The
        // screen closes either way.
        if(rowsUpdated > 0){
            Toast.makeText(getBaseContext(), "update successful", Toast.LENGTH_SHORT).show();
            finish();

        }
        else{
            Toast.makeText(getBaseContext(), "update unsuccessful", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Fills the views from the first row of the loaded cursor. A null cursor shows a toast; an
     * empty one leaves the views as onCreate set them, with today's date.
     */
    public void showBill(Loader<Cursor> cursorLoader, Cursor cursor){
        if(cursor == null){
            Toast.makeText(getBaseContext(), "Can't load data", Toast.LENGTH_SHORT).show();
        }
        else if(cursor.moveToFirst()){
            int merchantColIndex = cursor.getColumnIndex("merchantName");
            // billType and, below, billMode must be among the projected columns or
            // getColumnIndexOrThrow throws IllegalArgumentException; the other lookups return -1
            // when a column is missing.
            int categoryColIndex = cursor.getColumnIndexOrThrow("billType");
            int amountColIndex = cursor.getColumnIndex("billAmount");
            int dateColIndex = cursor.getColumnIndex("billDate");
            int photoColIndex = cursor.getColumnIndex("billFile");

            merchantView.setText(cursor.getString(merchantColIndex));
            categoryView.setText(cursor.getString(categoryColIndex));
            amountField.setText(Integer.toString(cursor.getInt(amountColIndex)));
            dateView.setText(cursor.getString(dateColIndex));

            String imagePath = cursor.getString(photoColIndex);
            // The stored path "none" means no photo: a placeholder drawable is looked up by name
            // and no tap action is set.
            if(TextUtils.equals(imagePath, "none")){
                int resourceId = getResources().getIdentifier("@drawable/empty_photo", null, getPackageName());
                Drawable emptyPhoto = getResources().getDrawable(resourceId);
                billPreview.setImageDrawable(emptyPhoto);
            }
            else {
                // The stored value is a plain file path, so the file scheme is prefixed; clearing
                // the image first makes the ImageView reload even if it already held this URI.
                photoUri = Uri.parse("file://" + imagePath);
                billPreview.setImageURI(null);
                billPreview.setImageURI(photoUri);
                // Tapping opens the photo in any app that handles images.
                billPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent displayBillIntent = new Intent(Intent.ACTION_VIEW);
                        displayBillIntent.setDataAndType(photoUri, "image/*");
                        startActivity(displayBillIntent);
                    }
                });

            }

            int billModeColIndex = cursor.getColumnIndexOrThrow("billMode");
            // Upload and capture start hidden and only the cross button reveals them. Hiding it
            // here means only self-added ("app") bills can have their photo removed or replaced.
            if (!"app".equals(cursor.getString(billModeColIndex))){
                crossButton.setClickable(false);
                crossButton.setVisibility(View.GONE);
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedData){
        super.onActivityResult(requestCode, resultCode, returnedData);
        if(requestCode == pickRequestCode && resultCode == RESULT_OK && returnedData != null){
            // The picked image is shown by its content URI; saveBill later copies its bitmap into
            // the app folder.
            Uri selectedImage = returnedData.getData();
            billPreview.setVisibility(View.VISIBLE);
            billPreview.setImageURI(null);
            billPreview.setImageURI(selectedImage);
            billPreview.setEnabled(true);
            billPreview.setClickable(true);
            crossButton.setEnabled(true);
            crossButton.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(false);
            captureButton.setEnabled(false);
            uploadButton.setVisibility(View.INVISIBLE);
            captureButton.setVisibility(View.INVISIBLE);
            final Uri finalSelectedImage = selectedImage;
            billPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent displayBillIntent = new Intent(Intent.ACTION_VIEW, finalSelectedImage);
                    startActivity(displayBillIntent);
                }
            });
        }
        else if (requestCode == captureRequestCode && resultCode == RESULT_OK && returnedData != null) {
            // The "data" extra holds the bitmap itself, shown directly with no URI; the preview
            // keeps whatever tap action it already had.
            Bundle image = returnedData.getExtras();
            Bitmap photo = (Bitmap) image.get("data");
            billPreview.setImageBitmap(null);
            billPreview.setVisibility(View.VISIBLE);
            billPreview.setImageBitmap(photo);
            billPreview.setClickable(true);
            crossButton.setEnabled(true);
            crossButton.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(false);
            captureButton.setEnabled(false);
            uploadButton.setVisibility(View.INVISIBLE);
            captureButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if (!photoChanged && !dataEdited) {
            finish();
            super.onBackPressed();
        }
        else {
            DialogInterface.OnClickListener discardClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            };
            showDiscardDialog(discardClickListener);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_particular_bill);

        Bundle billBundle = getIntent().getExtras();
        // The intent must carry extras; a bundle without the key yields getLong's default of 0.
        billId = billBundle.getLong("iddd");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        categoryView = (TextView) findViewById(R.id.tvCategoryEditBill);
        merchantView = (TextView) findViewById(R.id.tvMerchantEditBill);
        amountField = (EditText) findViewById(R.id.etAmountEditBill);
        dateView = (TextView) findViewById(R.id.tvDateEditBill);
        billPreview = (ImageView) findViewById(R.id.ivBillPreviewEditBill);
        uploadButton = (Button) findViewById(R.id.bUploadEditBill);
        captureButton = (Button) findViewById(R.id.bCaptureEditBill);
        saveButton = (Button) findViewById(R.id.bSaveAddBill);
        crossButton = (Button) findViewById(R.id.bCrossEditBill);

        categoryView.setOnTouchListener(editTouchListener);
        merchantView.setOnTouchListener(editTouchListener);
        amountField.setOnTouchListener(editTouchListener);
        dateView.setOnTouchListener(editTouchListener);
        uploadButton.setOnTouchListener(photoTouchListener);
        captureButton.setOnTouchListener(photoTouchListener);
        crossButton.setOnTouchListener(photoTouchListener);

        // Upload and capture stay hidden until the cross button clears the photo, so only one way
        // to set a photo is offered at a time.
        uploadButton.setEnabled(false);
        captureButton.setEnabled(false);
        uploadButton.setVisibility(View.INVISIBLE);
        captureButton.setVisibility(View.INVISIBLE);

        // Clears the preview through all three setters so no URI, bitmap or drawable remains;
        // saveBill then finds a null drawable and stores "none".
        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billPreview.setImageURI(null);
                billPreview.setImageBitmap(null);
                billPreview.setImageDrawable(null);
                billPreview.setEnabled(false);
                billPreview.setClickable(false);
                crossButton.setEnabled(false);
                crossButton.setVisibility(View.INVISIBLE);

                uploadButton.setEnabled(true);
                captureButton.setEnabled(true);
                uploadButton.setVisibility(View.VISIBLE);
                captureButton.setVisibility(View.VISIBLE);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageFromGallery();
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureFromCamera();
            }
        });

        // These start as today. The loader later replaces the date text with the stored one;
        // saveBill takes the year and month from the date text.
        Calendar calendar = Calendar.getInstance();
        Date dateCal = new Date();
        String todaysDate = AppConstants.dateFormatDmmmYyyy.format(dateCal);
        dateView.setText(todaysDate);
        billYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the + 1: for year Y and MONTH 2 (March) this gives
        // Y*100 + 3.
        monthYearOfBill = calendar.get(Calendar.MONTH) + billYear*100 + 1;

        // The dialog is built once, opening on today's date, and reused for every tap.
        Calendar calendarMax = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int date) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, date);
                String pickedDate = AppConstants.dateTimeFormat.format(calendar.getTime());
                dateView.setText(pickedDate);
                billYear = year;
                monthYearOfBill = month + 1 + billYear*100;
            }

        }, calendarMax.get(Calendar.YEAR), calendarMax.get(Calendar.MONTH), calendarMax.get(Calendar.DAY_OF_MONTH));

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no dates after today can be picked
                Calendar maxCal = Calendar.getInstance();
                // The limit is recomputed on each tap as the last second of the current day, so
                // today stays selectable and the cap moves on if the screen stays open past
                // midnight.
                maxCal.set(Calendar.HOUR_OF_DAY, 23);
                maxCal.set(Calendar.MINUTE, 59);
                maxCal.set(Calendar.SECOND, 59);
                datePickerDialog.getDatePicker().setMaxDate(maxCal.getTimeInMillis());
                datePickerDialog.show();
            }
        });

        // Picking an item writes it into the view and closes the dialog, while Cancel leaves the
        // text unchanged.
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(EditParticularBillActivity.this);
                builder.setIcon(R.drawable.billfreelogo);
                builder.setTitle("Select Category");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(EditParticularBillActivity.this, android.R.layout.select_dialog_singlechoice);

                arrayAdapter.add("Other");
                arrayAdapter.add("Electronics");
                arrayAdapter.add("Entertainment");
                arrayAdapter.add("Fashion");
                arrayAdapter.add("Food");
                arrayAdapter.add("Medicine");
                arrayAdapter.add("Retail");

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedCategory = arrayAdapter.getItem(which);
                        categoryView.setText(selectedCategory);
                    }
                });
                builder.show();

            }
        });

        // Same pattern as the category picker with a fixed merchant list; saveBill stores the
        // chosen text as both merchantName and merchantId.
        merchantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(EditParticularBillActivity.this);
                builder.setIcon(R.drawable.billfreelogo);
                builder.setTitle("Select Merchant");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(EditParticularBillActivity.this, android.R.layout.select_dialog_singlechoice);

                arrayAdapter.add("Other");
                arrayAdapter.add("Apollo Hospital");
                arrayAdapter.add("Big Bazar");
                arrayAdapter.add("Pentaloons");
                arrayAdapter.add("PizzaHut");
                arrayAdapter.add("PVR Cinemas");
                arrayAdapter.add("Reliance Digital");
                arrayAdapter.add("Shopper's Stop");
                arrayAdapter.add("Tata Croma");

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedMerchant = arrayAdapter.getItem(which);
                        merchantView.setText(selectedMerchant);
                    }
                });
                builder.show();

            }
        });



        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty amount asks first; Proceed saves without reading the field, so
                // billAmount keeps its current value, and No only brings up the keyboard for the
                // amount field.
                if (!(amountField.getText().toString().length() > 0)) {
                    new AlertDialog.Builder(EditParticularBillActivity.this)
                            .setTitle("Empty Amount")
                            .setMessage("Do you want to proceed with zero amount?")
                            .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveBill();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imManager.showSoftInput(amountField, InputMethodManager.SHOW_FORCED);
                                }
                            })
                            .setIcon(R.drawable.billfreelogo)
                            .show();
                }
                else {
                    // Integer.valueOf throws NumberFormatException for text that is not a whole
                    // number within int range.
                    billAmount = Integer.valueOf(amountField.getText().toString());
                    saveBill();
                }

            }
        });

        // Loader 0 with no arguments; its query depends only on billId, which is already set at
        // this point.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String selectClause = "_id=?";
        String[] selectArgs = {String.valueOf(billId)};
        return new CursorLoader(this.getBaseContext(), DataContract.BillContract.contentUri, DataContract.billWriteColumns, selectClause, selectArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback type hands over an Object, so it is cast back to the Cursor the
        // CursorLoader produced.
        showBill(loader, (Cursor)data);
    }
    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                if (!photoChanged && !dataEdited) {
                    finish();
                }
                else{
                    DialogInterface.OnClickListener discardClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    };
                    showDiscardDialog(discardClickListener);
                }

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // camera permission granted, take the photo
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, captureRequestCode);

                } else {

                    Toast.makeText(this, "Permission not granted for Camera.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 101:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // storage permission granted, pick the image
                    Intent pickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickImage, pickRequestCode);

                } else {

                    Toast.makeText(this, "Permission not granted for External Storage.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

}
