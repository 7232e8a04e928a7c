/*
 * Handles the app's API requests using a static connection flag and a request queue. makeRequest
 * runs a request at once while connected and otherwise appends it to the queue. networkChange,
 * called from outside with the current connectivity, drains the queue through processQueue on
 * reconnect and shows an alert once per disconnect period. Each request uses AsyncHttpClient with
 * a persistent cookie store: GET when there are no post values, POST otherwise. The response is
 * parsed as a JSON array or object before the callback gets status 1, or 0 on failure. handleLinks
 * and setCookie set up WebViews to hand outside links to other apps and to send app, OS type and
 * user cookies to the API root.
 */
package com.belvalix.digistamp.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.belvalix.digistamp.BaseActivity;
import com.belvalix.digistamp.MainActivity;
import com.belvalix.digistamp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkModel {

	/**
	 * Starts false, so every request made before the flag turns true is queued.
	 */
	public static boolean connected = false;
	/**
	 * Set by the first disconnect alert and cleared on reconnect, so a run of disconnect events
	 * shows one dialog.
	 */
	public static boolean alerted = false;
	/**
	 * True while processQueue drains the queue, so a nested call returns at once instead of
	 * draining the same list.
	 */
	public static boolean processing = false;

	/**
	 * One pending request: its URL, its post values (null or empty means GET) and its callback.
	 */
	public static class Queue {
		public String url;
		public HashMap<String, String> post;
		public callbackNetworkQueue callback;

		public Queue(String url_, HashMap<String, String> post_,
				callbackNetworkQueue callback_) {
			this.url = url_;
			this.post = post_;
			this.callback = callback_;
		}
	}

	/**
	 * Shared first-in, first-out list: makeRequest adds at the end and processQueue removes from
	 * index 0.
	 */
	public static List<Queue> queue = new ArrayList<Queue>();

	/**
	 * Status is 1 when the body parsed as JSON and 0 on HTTP failure or an unparsable body; the
	 * unused one of the array and object is an empty instance, never null.
	 */
	public interface callbackNetworkQueue {
		void run(Integer status, JSONArray jArray, JSONObject jObject);
	}

	/**
	 * Replaces the WebView's client. http and https links open through ACTION_VIEW, and mailto
	 * links open a send intent filled with to, subject, cc and body. Returning true stops the
	 * WebView from loading these itself. Any other scheme returns false and loads in place.
	 */
	public static void handleLinks(WebView webView, final Context context) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean received = false;
				if (url != null) {
					if (url.startsWith("http://") || url.startsWith("https://")) {
						view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						received = true;
					} else if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
						Intent mIntent = new Intent(Intent.ACTION_SEND);
						mIntent.setType("text/plain");
						mIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { mt.getTo() });
						mIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						mIntent.putExtra(Intent.EXTRA_CC, mt.getCc());
						mIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
						context.startActivity(mIntent);

						view.reload();

						received = true;
					}

				}
				return (received);
			}
		});
	}

	public static void makeRequest(String url_,
			HashMap<String, String> post_, callbackNetworkQueue callback_) {
		// Queued requests keep their callback and run only when processQueue later finds connected
		// true.
		if (connected == false) {
			Queue q = new Queue(url_, post_, callback_);
			queue.add(q);
		} else {
			NetworkModel model = new NetworkModel();
			model.runRequest(url_, post_, callback_);
		}
	}

	public static void processQueue() {
		if (processing == false) {
			processing = true;
			// Stops when the queue empties or connected turns false; runRequest only starts
			// asynchronous calls, so the loop launches the queued requests in order without
			// waiting for replies.
			while (queue.size() > 0 && connected) {
				Queue q = queue.remove(0);
				NetworkModel model = new NetworkModel();
				model.runRequest(q.url, q.post, q.callback);
			}
			processing = false;
		}
	}

	public static void alertConnection() {
		new AlertDialog.Builder(BaseActivity.self != null ? BaseActivity.self : MainActivity.self)
				.setMessage("ネットワークに接続できません")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void runRequest(final String url_,
			HashMap<String, String> post_, final callbackNetworkQueue callback) {

		int len = 0;
		// Counts the values; a null or empty map leaves len at 0 and selects GET, while
		// adComplete's two values, for example, make a POST.
		if (post_ != null) {
			for (@SuppressWarnings("unused")
			String s : post_.values()) {
				len++;
			}
		}

		String type = (len == 0) ? "GET" : "POST";
		Log.d("dd", type + " " + url_);
		// A new client and cookie store are made per request, but the store is persistent, so
		// cookies carry over between requests.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				MainActivity.self);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(myCookieStore);
		if (type.equals("POST")) {
			client.post(url_, new RequestParams(post_),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								// Tries an array first, then an object: "[1,2]" gives status 1
								// with jArray, "{\"a\":1}" gives status 1 with jObject, and plain
								// "OK" gives status 0.
								JSONArray jArray = new JSONArray(response);
								callback.run(1, jArray, new JSONObject());
							} catch (JSONException ex) {
								try {
									JSONObject jObject = new JSONObject(
											response);
									callback.run(1, new JSONArray(),
											jObject);
								} catch (JSONException _ex) {
									callback.run(0, new JSONArray(),
											new JSONObject());
								}
							}
						}

						@Override
						public void onFailure(Throwable error, String response) {
							Log.d("dd", "Async POST fail : " + url_ + " : "
									+ response);
							callback.run(0, new JSONArray(), new JSONObject());
						}
					});
		} else {
			client.get(url_, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONArray jArray = new JSONArray(response);
						callback.run(1, jArray, new JSONObject());
					} catch (JSONException ex) {
						try {
							JSONObject jObject = new JSONObject(response);
							callback.run(1, new JSONArray(), jObject);
						} catch (JSONException _ex) {
							callback.run(0, new JSONArray(),
									new JSONObject());
						}
					}
				}

				@Override
				public void onFailure(Throwable error, String response) {
					Log.d("dd", "Async GET fail : " + url_ + " : " + response);
					callback.run(0, new JSONArray(), new JSONObject());
				}
			});
		}
	}

	/**
	 * Writes the app, type and user cookies for the dataApiRoot URL from string resources and the
	 * current UserModel ID, then syncs them so the WebView sends them; MainActivity.self must be
	 * set.
	 */
	public static void setCookie(WebView webView) {

		// cookieを保存
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(webView.getContext());

		CookieManager cookieManager = CookieManager.getInstance();
		String urlString = MainActivity.self.getString(R.string.dataApiRoot);
		cookieManager.setCookie(urlString, "app="
				+ MainActivity.self.getString(R.string.userApp));
		cookieManager.setCookie(urlString, "type="
				+ MainActivity.self.getString(R.string.osType));
		cookieManager.setCookie(urlString,
				"user=" + UserModel.sharedInstance().ID);

		cookieSyncManager.sync();
	}

	/**
	 * On true, it clears alerted and drains the queue; on false, it alerts only once until the
	 * next true. It does not change connected itself.
	 */
	public static void networkChange(boolean connectedParam) {
		if (connectedParam == true) {
			Log.d("dd", "Network is connected");
			alerted = false;
			processQueue();
		} else {
			Log.d("dd", "Network is disconnected");
			if (alerted == false) {
				alerted = true;
				alertConnection();
			}
		}
	}

}
