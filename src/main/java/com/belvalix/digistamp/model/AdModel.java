/*
 * Reports a completed ad by POSTing the ad id and an "existed" flag of "1" or "0" to ad/1/complete
 * through NetworkModel. Only the status reaches the caller: 1 when the response parsed as JSON, 0
 * otherwise. The response body is dropped.
 */
package com.belvalix.digistamp.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdModel {
	public static void adComplete(int ID, boolean existed,
			final UserModel.callbackUser callback) {
		HashMap<String, String> post = new HashMap<>();
		post.put("ad", String.valueOf(ID));
		post.put("existed", existed ? "1" : "0");
		NetworkModel.makeRequest(DataModel.apiLink("ad/1/complete"), post,
				new NetworkModel.callbackNetworkQueue() {
					public void run(Integer status, JSONArray jArray,
							JSONObject jObject) {
						callback.run(status);
					}
				});
	}

}
