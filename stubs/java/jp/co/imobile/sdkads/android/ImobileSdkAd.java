// Stand-in for the i-mobile ad SDK: the activity clean-up call (spelled as the app calls it)
// does nothing.
package jp.co.imobile.sdkads.android;

public class ImobileSdkAd {

    public static void activityDestory() {
    }
}
