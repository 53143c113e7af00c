/*
 * Reverse-geocodes the latitude and longitude from the intent on the IntentService worker thread
 * and sends the outcome to the ResultReceiver that the intent carries. Every extra and result key
 * starts with PACKAGE_NAME, so the sender must use the same prefix. Only one address is requested.
 */
package alnoto.com.JSRKtka;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of the coordinates that PoleAdder sends and answers its ResultReceiver:
 * code 0 with the Address and its lines joined by newlines, or 1 with the reason.
 */
public class GeoAddressIntentService extends IntentService {

    private static final String PACKAGE_NAME = "alnoto.com.jsr530.";

    Geocoder geocoder;

    public GeoAddressIntentService() {
        super("GeoAddressIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(PACKAGE_NAME + "RECEIVER");
        // A missing coordinate defaults to 0.
        double latitude = intent.getDoubleExtra(PACKAGE_NAME + "LOCATION_LATITUDE_DATA_EXTRA", 0);
        double longitude = intent.getDoubleExtra(PACKAGE_NAME + "LOCATION_LONGITUDE_DATA_EXTRA", 0);
        Bundle bundle = new Bundle();
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                bundle.putString(PACKAGE_NAME + "RESULT_DATA_KEY", "No address found");
                receiver.send(1, bundle);
                return;
            }
            Address address = addresses.get(0);
            List<String> lines = new ArrayList<String>();
            // getMaxAddressLineIndex is -1 for an address with no lines, so the loop adds nothing
            // and the joined text is empty. The lines "1 Main Road" and "Bengaluru" give "1 Main
            // Road\nBengaluru".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                lines.add(address.getAddressLine(i));
            bundle.putParcelable(PACKAGE_NAME + "RESULT_ADDRESS", address);
            bundle.putString(PACKAGE_NAME + "RESULT_DATA_KEY", String.join("\n", lines));
            receiver.send(0, bundle);
        } catch (Exception e) {
            bundle.putString(PACKAGE_NAME + "RESULT_DATA_KEY", e.toString());
            receiver.send(1, bundle);
        }
    }
}
