/*
 * Handles install-referrer broadcasts. It first forwards the intent to the imported
 * ReferrerReceiver. It then passes the referrer string on twice: appended to a reward URL run
 * through AsyncHttpRequest, and POSTed to user/1/referrer through NetworkModel, whose result is
 * ignored.
 */
package com.belvalix.digistamp.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.partytrack.sdk.ReferrerReceiver;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The Intent contains referrer information
		ReferrerReceiver partyReceiver = new ReferrerReceiver();
		partyReceiver.onReceive(context, intent);

		// extract referrer string
		String referral = intent.getExtras().getString("referrer");

		AsyncHttpRequest task = new AsyncHttpRequest();
		// The referrer is appended as it is, so a null referrer becomes the text "null" in the
		// URL.
		task.execute("http://afirize.jp/reward/" + referral);

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("referrer", referral);
		NetworkModel.makeRequest(
				DataModel.apiLink("user/1/referrer"), post,
				new NetworkModel.callbackNetworkQueue() {
					public void run(Integer status, JSONArray jArray,
							JSONObject jObject) {
					}
				});
		return;
	}

}
