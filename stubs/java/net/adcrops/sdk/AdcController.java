// Stand-in for the adcrops SDK: keeps the config and builds the query string from it locally.
// No data is requested over the network.
package net.adcrops.sdk;

import android.content.Context;

import net.adcrops.sdk.config.AdcConfig;
import net.adcrops.sdk.exception.AdcSecurityException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AdcController {

    private static AdcConfig config;

    public static void initialize(Context context) throws AdcSecurityException {
    }

    public static void setConfig(AdcConfig newConfig) {
        config = newConfig;
    }

    public static void requestDataList() {
    }

    public static String getRecwr() {
        return "sad=" + encode(config.getSad()) + "&suid=" + encode(config.getSuid());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
