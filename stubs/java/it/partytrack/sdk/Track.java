// Stand-in for the Party Track tracking SDK: start only keeps the app id and key.
package it.partytrack.sdk;

import android.content.Context;

public class Track {

    private static int appId;
    private static String appKey;

    public static void start(Context context, int id, String key) {
        appId = id;
        appKey = key;
    }
}
