// Stand-in for the Tapjoy SDK: connect does nothing; nothing is contacted.
package com.tapjoy;

import android.content.Context;

public class Tapjoy {

    public static void connect(Context context, String key) {
    }
}
