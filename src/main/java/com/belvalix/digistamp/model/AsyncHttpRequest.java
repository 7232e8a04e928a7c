/*
 * Runs one blocking GET on the task's worker thread and returns the full body decoded as UTF-8.
 */
package com.belvalix.digistamp.model;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the given URL off the main thread; the answer's body, or null when the request fails.
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		try {
			// Only the first argument is used; further URLs are ignored.
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try (InputStream body = connection.getInputStream()) {
				return new String(body.readAllBytes(), "UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Bad URLs, network failures and HTTP error statuses, which make getInputStream throw,
			// all end here.
			return null;
		}
	}
}
