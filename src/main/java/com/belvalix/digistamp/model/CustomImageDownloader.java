/*
 * Extends the Universal Image Loader downloader so each HTTP connection it opens carries extra
 * request headers, taken from a map passed as the load's extra object.
 */
package com.belvalix.digistamp.model;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends the headers given as the display options' extra (the cookies) with each image download.
 */
public class CustomImageDownloader extends BaseImageDownloader {

	public CustomImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);
		// Any other extra, null included, leaves the connection as the base class made it.
		if (extra instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
				// setRequestProperty overwrites a header of the same name.
				connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		return connection;
	}
}
