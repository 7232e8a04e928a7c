/*
 * Builds API URLs by appending a relative path to the dataApiRoot string resource, read through
 * MainActivity.self, which must already be set.
 */
package com.belvalix.digistamp.model;

import com.belvalix.digistamp.MainActivity;
import com.belvalix.digistamp.R;

public class DataModel {
    public static String apiLink(String path) {
        return MainActivity.self.getString(R.string.dataApiRoot) + path;
    }
}
