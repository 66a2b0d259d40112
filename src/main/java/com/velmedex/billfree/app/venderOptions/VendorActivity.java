/*
 * Lets a user look up a merchant by id, pick a place on a map, and submit that place's coordinates
 * for the merchant. The details and submit buttons each start a MerchantLoaderCallbacks load, with
 * a URL and fields in a Bundle. Both replies come back to onMerchantInfo, which fills the details
 * panel or shows a message. The location button goes through the permission check to the
 * PlacePicker, whose result in onActivityResult sets latitude and longitude. merchantId, latitude
 * and longitude carry state between these steps, and submit needs all three.
 */
package com.velmedex.billfree.app.venderOptions;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.loaders.MerchantLoaderCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorActivity extends AppCompatActivity implements MerchantLoaderCallbacks.MerchantListener {

    private TextView merchantIdView,merchantNameView,merchantAddressView,locationView;
    /**
     * Coordinates are kept as text from String.valueOf (12.5 becomes "12.5") and stay null until a
     * place is picked.
     */
    String merchantId,latitude,longitude;
    ConstraintLayout merchantDetailsContainer;
    private Button detailsButton, getLocationButton, submitLocationButton;
    private EditText merchantIdInput;
    private ProgressDialog progressDialog;
    Boolean busy = false;
    int placeRequestCode = 1;
    /**
     * Declared final with a constant value so it can be used as a case label in
     * onRequestPermissionsResult.
     */
    final int locationPermissionRequest = 2;

    /**
     * Any Play services error while building the picker intent is only logged, so the click then
     * has no visible effect.
     */
    private void openPlacePicker(){
        PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();

        try {
            startActivityForResult(intentBuilder.build(VendorActivity.this), placeRequestCode);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void showMessageDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(VendorActivity.this);
        builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Ok clears the input, hides the details panel and empties the location text, while
            // the merchantId, latitude and longitude fields keep their values. The dialog is not
            // cancelable, so Ok is the only way to close it.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                merchantIdInput.setText("");
                merchantDetailsContainer.setVisibility(View.INVISIBLE);
                locationView.setText("");
            }
        }).setCancelable(false).show();
    }

    /**
     * With the permission already granted, the picker opens at once. Otherwise, on API 23 and up,
     * the answer arrives in onRequestPermissionsResult; below 23 the click does nothing.
     */
    private void requestLocationPermission(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // request for permission if required
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequest);
            }
        } else {
            openPlacePicker();
        }
    }

    @Override
    public void onMerchantInfo(JSONObject result) {
        // Dismissed only if still showing, since the user may have cancelled it with back while
        // the load ran.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // A null result only dismisses the dialog.
        if (result != null) {
            Log.d("vendorLoadResponse",result.toString());
            int responseCode;
            try {
                responseCode = result.getInt("response");
                switch (responseCode) {
                    // 106 carries a merchantInfo object. The id shown is the one the user typed,
                    // not one from the reply, and any earlier location text is cleared.
                    case 106:
                        JSONObject merchant = result.getJSONObject("merchantInfo");
                        String name = merchant.getString("merchant_name");
                        String address = merchant.getString("address");
                        merchantDetailsContainer.setVisibility(View.VISIBLE);
                        merchantIdView.setText(merchantId);
                        merchantNameView.setText(name);
                        merchantAddressView.setText(address);
                        locationView.setText("");
                        break;
                    // 108 and every other code show the server's message. A reply without
                    // "message" throws JSONException, which is only logged.
                    case 108:
                        showMessageDialog(result.getString("message"));
                        break;
                    default:
                        showMessageDialog(result.getString("message"));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the picker request code is used. A cancelled picker leaves
        // latitude and longitude null, because the location button cleared them.
        if (requestCode == placeRequestCode && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            String toastMsg = String.format("Place: %s", place.getName());
            locationView.setText(place.getAddress());
            latitude = String.valueOf(place.getLatLng().latitude);
            longitude = String.valueOf(place.getLatLng().longitude);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor);
        setTitle("Vendor Options");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Initializing the View elements
        merchantIdView = (TextView) findViewById(R.id.textView_vendorMerchantId);
        merchantNameView = (TextView) findViewById(R.id.textView_vendorMerchantName);
        merchantAddressView = (TextView) findViewById(R.id.textView_vendorMerAddress);
        locationView = (TextView) findViewById(R.id.textView_vendorLocation);

        detailsButton = (Button) findViewById(R.id.button_vendorDetails);
        getLocationButton = (Button) findViewById(R.id.button_vendorGetLocation);
        submitLocationButton = (Button) findViewById(R.id.button_vendorSubmitLocation);
        merchantIdInput = (EditText) findViewById(R.id.edittext_vendorMerchantId);
        merchantDetailsContainer = (ConstraintLayout) findViewById(R.id.container_merchantDetails);
        merchantDetailsContainer.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(VendorActivity.this);
        progressDialog.setIndeterminate(false);
        // Back can hide the dialog, but the load keeps running and onMerchantInfo still handles
        // the reply.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        //Perform action on details button click
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merchantId = merchantIdInput.getText().toString();
                if(!merchantId.isEmpty()) {
                    progressDialog.setMessage("Please Wait");
                    progressDialog.show();
                    // Clearing the coordinates keeps a place picked for an earlier merchant from
                    // being submitted with the newly looked-up id.
                    latitude = null;
                    longitude = null;
                    Bundle args = new Bundle();
                    args.putString("merchant_id", merchantId);
                    args.putString("url","https://service.example/api/get-merchant-info");
                    // Each click builds a new MerchantLoaderCallbacks with the base context and
                    // this activity as listener. Its reply arrives in onMerchantInfo.
                    new MerchantLoaderCallbacks(getBaseContext(),VendorActivity.this).startLoader(getLoaderManager(),args);
                }
            }
        });

        //Perform action on 'GetLocation' button click
        getLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latitude = null;
                longitude = null;
                requestLocationPermission();
            }
        });

        submitLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit needs a looked-up id and a picked place; otherwise the click is ignored
                // with no message.
                if (merchantId != null && latitude != null && longitude != null){
                    progressDialog.setMessage("Please Wait");
                    progressDialog.show();
                    Bundle args = new Bundle();
                    args.putString("merchant_id", merchantId);
                    args.putString("lat",latitude);
                    args.putString("lng",longitude);
                    args.putString("url","https://service.example/api/update-merchant-info");
                    new MerchantLoaderCallbacks(getBaseContext(),VendorActivity.this).startLoader(getLoaderManager(),args);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case locationPermissionRequest: {
                // If request is cancelled, granted results is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //we have location permission, proceed further
                    openPlacePicker();
                } else {
                    // permission denied
                    Toast.makeText(this, "Permission not location",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
