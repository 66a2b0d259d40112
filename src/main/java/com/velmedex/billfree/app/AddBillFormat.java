package com.velmedex.billfree.app;

import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.sync.BillSyncManager;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.utilities.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Adds a bill by hand: category, merchant (SelectMerchantActivity), amount, date and an optional
 * photo, saved through BillSyncManager.insertBill and queued for the server as an add request.
 */
public class AddBillFormat extends AppCompatActivity {

    private static final String[] categories = {"Other", "Electronics", "Entertainment", "Fashion", "Food", "Medicine", "Retail"};
    private final Calendar billDate = Calendar.getInstance();
    private TextView categoryView;
    private TextView merchantView;
    private TextView dateView;
    private File photo;
    private String photoName;
    private String photoMime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_particular_bill);
        getSupportActionBar().setTitle(R.string.add_bill_title);
        categoryView = (TextView) findViewById(R.id.tvCategoryEditBill);
        merchantView = (TextView) findViewById(R.id.tvMerchantEditBill);
        dateView = (TextView) findViewById(R.id.tvDateEditBill);
        dateView.setText(AppConstants.dateFormatDdMmmYyyy.format(billDate.getTime()));
        findViewById(R.id.bCaptureEditBill).setVisibility(View.GONE);
        findViewById(R.id.bCrossEditBill).setVisibility(View.GONE);

        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AddBillFormat.this).setItems(categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        categoryView.setText(categories[which]);
                    }
                }).show();
            }
        });
        merchantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AddBillFormat.this, SelectMerchantActivity.class), 1);
            }
        });
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddBillFormat.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        billDate.set(year, month, day);
                        dateView.setText(AppConstants.dateFormatDdMmmYyyy.format(billDate.getTime()));
                    }
                }, billDate.get(Calendar.YEAR), billDate.get(Calendar.MONTH), billDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.bUploadEditBill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
            }
        });
        findViewById(R.id.bSaveAddBill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBill();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 1) {
            merchantView.setText(data.getStringExtra("Merchant"));
        } else if (requestCode == 2) {
            Uri picked = data.getData();
            photoMime = getContentResolver().getType(picked);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(photoMime);
            try (Cursor names = getContentResolver().query(picked, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                names.moveToFirst();
                photoName = names.getString(0);
            }
            photo = new File(getExternalFilesDir(null), System.currentTimeMillis() + "." + extension);
            try (InputStream in = getContentResolver().openInputStream(picked);
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                photo = null;
                Toast.makeText(this, R.string.ResponseCannotProcessTryAgain, Toast.LENGTH_SHORT).show();
                return;
            }
            ImageView preview = (ImageView) findViewById(R.id.ivBillPreviewEditBill);
            preview.setVisibility(View.VISIBLE);
            preview.setImageURI(Uri.fromFile(photo));
        }
    }

    private void saveBill() {
        String merchant = merchantView.getText().toString();
        String amount = ((EditText) findViewById(R.id.etAmountEditBill)).getText().toString();
        if (TextUtils.isEmpty(merchant) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(categoryView.getText())) {
            Toast.makeText(this, R.string.inputsMissing, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bill = new Bundle();
        bill.putString("BfBills[user_id]", PreferenceStore.getInstance(this).getEmail());
        bill.putString("BfBills[merchant_name]", merchant);
        bill.putString("BfBills[category_id]", categoryView.getText().toString());
        bill.putInt("BfBills[bill_amount]", Integer.parseInt(amount));
        bill.putString("BfBills[bill_date]", AppConstants.dateTimeFormat.format(billDate.getTime()));
        bill.putInt("BfBills[starred]", 0);
        bill.putString("BfBills[description]", merchant);
        bill.putString("BfBills[bill_type]", "app");
        if (photo != null) {
            bill.putString("localFileAddress", photo.getAbsolutePath());
            bill.putString("BfContentRepository[file_name]", photoName);
            bill.putString("BfContentRepository[unique_name]", photo.getName());
            bill.putString("BfContentRepository[file_extension]", photo.getName().substring(photo.getName().lastIndexOf('.') + 1));
            bill.putString("BfContentRepository[mime_type]", photoMime);
            bill.putString("BfContentRepository[size]", String.valueOf(photo.length()));
            // Not 5 (on the server, where ServerSync.uploadBill stops) until BillFileUploader has put it there.
            bill.putInt("BfContentRepository[upload_status]", 1);
            bill.putInt("flagToUpdateToS3", 1);
        } else {
            bill.putString("localFileAddress", "none");
            bill.putInt("BfContentRepository[upload_status]", 8);
        }
        bill.putInt("flagToUpdateToEc2", 1);
        bill.putString("currency", "INR");
        bill.putString("timeStamp", AppConstants.dateTimeFormat.format(Calendar.getInstance().getTime()));
        bill.putInt("year", billDate.get(Calendar.YEAR));
        bill.putInt("monthYear", billDate.get(Calendar.MONTH) + 1);
        long localBillId = new BillSyncManager(this).insertBill(bill);
        if (localBillId == -1) {
            return;
        }
        ContentValues request = new ContentValues();
        request.put("requestBillId", localBillId);
        request.put("requestAction", 1);
        Uri requestUri = getContentResolver().insert(DataContract.RequestContract.contentUri, request);
        startService(new Intent(this, InstantSyncService.class).setAction("add-to-ec2")
                .putExtra("local_bill_id", localBillId)
                .putExtra("requestTableId", ContentUris.parseId(requestUri)));
        finish();
    }
}
