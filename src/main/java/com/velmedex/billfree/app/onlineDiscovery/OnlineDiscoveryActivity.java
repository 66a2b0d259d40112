/*
 * Takes a mobile number typed by the user, checks it with AppUtils.isValidMobileNumber and, if it
 * passes, shows a "Please Wait" dialog and starts an OrderLoaderCallbacks loader with the number
 * and the target endpoint in a Bundle. The loader reports back through onOrderInfo, which closes
 * the dialog and logs the JSON reply. The action bar's up arrow finishes the activity.
 */
package com.velmedex.billfree.app.onlineDiscovery;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.loaders.OrderLoaderCallbacks;
import com.velmedex.billfree.app.utilities.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OrderListener so that the OrderLoaderCallbacks created on each send click can hand
 * its JSON result back to onOrderInfo.
 */
public class OnlineDiscoveryActivity extends AppCompatActivity implements OrderLoaderCallbacks.OrderListener{

    private EditText mobileNumberInput;
    private Button sendButton;
    /**
     * Holds the text read on the latest send click and is overwritten on every click.
     */
    private String phoneNumber;
    /**
     * Created once in onCreate, shown just before the loader starts and dismissed in onOrderInfo.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onOrderInfo(JSONObject response) {

        // The dialog is cancelable, so the user may already have closed it by the time the reply
        // arrives; dismissing only while it is showing covers that case.
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        // A null reply is ignored apart from the dialog having been dismissed; a non-null one is
        // logged under the tag "odResponse".
        if(response!=null){
            Log.d("odResponse", response.toString());
            try {
                int responseCode = response.getInt("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_discovery);
        setTitle("Get Google Review");

        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mobileNumberInput = (EditText) findViewById(R.id.edittext_onlineDiscoveryMobileNumber);
        sendButton = (Button) findViewById(R.id.button_onlineDiscoverySend);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // Back can close the dialog, and the empty listener means cancelling does nothing beyond
        // hiding it.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                phoneNumber = mobileNumberInput.getText().toString();
                // The empty check runs before validation, and null is passed as the validator's
                // second argument; on failure the click does nothing and shows no error.
                if (!phoneNumber.isEmpty() && AppUtils.isValidMobileNumber(phoneNumber, null)) {

                    progressDialog.setMessage("Please Wait");
                    progressDialog.show();

                    Bundle bundle = new Bundle();
                    bundle.putString("cust_phone", phoneNumber);
                    bundle.putString("url", "https://service.example/api/send-intro");
                    // Builds a new OrderLoaderCallbacks on each valid click, with this activity as
                    // the listener that receives the result.
                    OrderLoaderCallbacks orderCallbacks = new OrderLoaderCallbacks(getBaseContext(),OnlineDiscoveryActivity.this);
                    orderCallbacks.startLoader(getSupportLoaderManager(),bundle);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up finishes this screen, and the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();

        }
        return super.onOptionsItemSelected(item);
    }
}
