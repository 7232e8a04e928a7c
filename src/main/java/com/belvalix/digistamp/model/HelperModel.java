/*
 * Asks the package manager whether any activity handles a view intent for a bare scheme URI.
 */
package com.belvalix.digistamp.model;

import android.content.Intent;
import android.net.Uri;

import com.belvalix.digistamp.MainActivity;

public class HelperModel {

	/**
	 * True when an installed app opens links of this scheme, e.g. "myapp" for "myapp://".
	 */
	public static boolean schemeExist(String scheme) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://"));
		// Needs MainActivity.self; while it is null this throws NullPointerException.
		return !MainActivity.self.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
