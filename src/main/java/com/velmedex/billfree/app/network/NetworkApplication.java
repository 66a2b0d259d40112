package com.velmedex.billfree.app.network;

import android.app.Application;
import android.content.Context;

import com.b.a.a.a_2;
import com.b.a.a.c;
import com.b.a.a.g;
import com.b.a.f;
import com.b.a.l;

public class NetworkApplication extends Application {
    private static l requestQueue;

    private static f createRequestQueue(){
        g stack = new g();
        return new a_2(stack);
    }

    /**
     * Built and started only on the first call; every later call returns the same instance and a()
     * never runs again.
     */
    public static l getRequestQueue(Context context){
        if(requestQueue == null){
            requestQueue = buildRequestQueue(context);
            requestQueue.a();
        }
        return requestQueue;
    }

    public static l buildRequestQueue(Context context){
        // The size argument is 1024*1024*2 = 2,097,152 bytes.
        c cache = new c(context.getCacheDir(), 1024*1024*2);
        f network = createRequestQueue();
        return new l(cache, network, 2);
    }
}
