/*
 * Recomputes the online flag from the system's active network on each connectivity broadcast, then
 * tells NetworkModel about the change.
 */
package com.belvalix.digistamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvalix.digistamp.model.NetworkModel;

/**
 * Keeps NetworkModel.connected in step with the device's connection; the intent is not read, so
 * it may be null when called by hand.
 */
public class NetworkReachability extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		NetworkModel.connected = (info != null && info.isConnected());
		// The field is set first, so code run by networkChange reads the new value.
		NetworkModel.networkChange(NetworkModel.connected);
	}
}
