package com.velmedex.billfree.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.preview.BillPreviewFragment;

/**
 * One bill by its local id (long extra "iddd") in a BillPreviewFragment; closes when ServerSync
 * says the bill is gone from the server.
 */
public class BillParticularActivity extends AppCompatActivity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
                new IntentFilter("com.velmedex.billfree.action.close"));
        if (savedInstanceState == null) {
            long billId = getIntent().getLongExtra("iddd", 0);
            Bundle args = new Bundle();
            args.putLong("iddd", billId);
            Cursor cursor = getContentResolver().query(new DataContract().billUri(billId),
                    new String[]{"billId"}, null, null, null);
            if (cursor.moveToFirst()) {
                args.putLong("server_id", cursor.getLong(0));
            }
            cursor.close();
            Fragment billFragment = new BillPreviewFragment();
            billFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, billFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
