// Stand-in for the Tapjoy SDK: connect only keeps the key; nothing is contacted.
package com.tapjoy;

import android.content.Context;

public class Tapjoy {

    private static String sdkKey;

    public static void connect(Context context, String key) {
        sdkKey = key;
    }
}
