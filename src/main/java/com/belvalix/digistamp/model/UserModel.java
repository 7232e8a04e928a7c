/*
 * Keeps one lazily made user per process, whose constructor reads or creates the device ID in the
 * preferences named "preference" through MainActivity.self, so that activity must exist before the
 * first sharedInstance call. Each public action builds an optional form map and goes through
 * request, which posts to the matching API path via NetworkModel, copies the user fields from the
 * answer into this object and then runs the caller's callback with the status.
 */
package com.belvalix.digistamp.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvalix.digistamp.MainActivity;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's user. ID is made once and kept in the preferences, since it is the "user" cookie of
 * every request; the other fields are the server's copy, refreshed by each user/1/<verb> answer.
 */
public class UserModel {

	public interface callbackUser {
		void run(Integer status);
	}

	private static UserModel instance;

	public String ID;
	public String token = "";
	public int point = 0;
	public int earned = 0;
	public int game = 0;
	public int push = 1;
	public String invite = "";
	public String store_android = "";
	public JSONObject property = new JSONObject();

	public static UserModel sharedInstance() {
		if (instance == null) {
			instance = new UserModel();
		}
		return instance;
	}

	protected UserModel() {
		SharedPreferences settings = MainActivity.self.getSharedPreferences("preference", Context.MODE_PRIVATE);
		this.ID = settings.getString("user", "");
		// Only an empty or missing value makes a new ID; apply writes it without blocking, and
		// later launches reuse it.
		if (this.ID.equals("")) {
			this.ID = UUID.randomUUID().toString();
			settings.edit().putString("user", this.ID).apply();
		}
	}

	public void loadData(callbackUser callback) {
		// A null form map is passed for a plain fetch.
		this.request("user/1/get", null, callback);
	}

	public void userSync(callbackUser callback) {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("token", this.token);
		this.request("user/1/sync", post, callback);
	}

	public void givePoint(int point, String type, callbackUser callback) {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("point", String.valueOf(point));
		post.put("type", type);
		this.request("user/1/point", post, callback);
	}

	public void updateProperty(String key, String value, callbackUser callback) {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("key", key);
		post.put("value", value);
		this.request("user/1/property", post, callback);
	}

	/**
	 * Every answer that carries the user's data refreshes the fields before the callback runs.
	 */
	protected void request(String verb, HashMap<String, String> post, final callbackUser callback) {
		final UserModel user = this;
		NetworkModel.makeRequest(DataModel.apiLink(verb), post, new NetworkModel.callbackNetworkQueue() {
			public void run(Integer status, JSONArray jArray, JSONObject jObject) {
				// An answer without "point" is taken as carrying no user data and leaves every
				// field alone.
				if (jObject.has("point")) {
					// optInt falls back to the current value, so a missing or non-numeric key
					// keeps what was there.
					user.point = jObject.optInt("point", user.point);
					user.earned = jObject.optInt("earned", user.earned);
					user.game = jObject.optInt("game", user.game);
					user.push = jObject.optInt("push", user.push);
					user.invite = jObject.optString("invite", user.invite);
					user.store_android = jObject.optString("store_android", user.store_android);
					JSONObject property = jObject.optJSONObject("property");
					// The property object is replaced whole, not merged; keys absent from the new
					// one are dropped.
					user.property = (property == null) ? user.property : property;
				}
				// Runs whether or not fields changed, with the status passed on unchanged.
				callback.run(status);
			}
		});
	}
}
