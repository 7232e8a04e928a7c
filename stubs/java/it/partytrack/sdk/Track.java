// Stand-in for the Party Track tracking SDK: start does nothing.
package it.partytrack.sdk;

import android.content.Context;

public class Track {

    public static void start(Context context, int id, String key) {
    }
}
