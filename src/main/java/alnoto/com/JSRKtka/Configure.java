package alnoto.com.JSRKtka;

import android.util.Base64;

/**
 * Server settings, read from system properties: survey.server (the address that the upload URLs
 * start with), survey.user and survey.password (the Basic credentials).
 */
public class Configure {

    public static final String basicAuth = "Basic " + Base64.encodeToString(
            (System.getProperty("survey.user", "") + ":" + System.getProperty("survey.password", "")).getBytes(),
            Base64.NO_WRAP);

    public static String server() {
        return System.getProperty("survey.server", "https://203.0.113.10");
    }
}
