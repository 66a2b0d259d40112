/*
 * Holds one process-wide Volley request queue, which getRequestQueue creates lazily through
 * buildRequestQueue and createNetwork; requests go out over HttpURLConnection through HurlStack.
 */
package com.velmedex.billfree.app.network;

import android.app.Application;
import android.content.Context;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

public class NetworkApplication extends Application {
    private static RequestQueue requestQueue;

    private static Network createNetwork(){
        HurlStack stack = new HurlStack();
        return new BasicNetwork(stack);
    }

    /**
     * Built and started only on the first call; every later call returns the same instance and start()
     * never runs again.
     */
    public static RequestQueue getRequestQueue(Context context){
        if(requestQueue == null){
            requestQueue = buildRequestQueue(context);
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Returns a new, unstarted queue on each call, so any caller other than getRequestQueue must
     * call start() itself. The cache holds 1024*1024*2 = 2,097,152 bytes in the app cache
     * directory, and 2 network dispatcher threads are used.
     */
    public static RequestQueue buildRequestQueue(Context context){
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024*1024*2);
        Network network = createNetwork();
        return new RequestQueue(cache, network, 2);
    }
}
