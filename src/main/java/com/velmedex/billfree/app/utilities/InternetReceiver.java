/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast it receives is ignored.
 */
package com.velmedex.billfree.app.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
