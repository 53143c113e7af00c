/*
 * Registers itself for updates with each enabled provider, network first and then GPS, at most
 * once a second and with no distance threshold. It starts from each provider's last known fix.
 * onLocationChanged replaces the current fix and sends it as a local broadcast, so screens can
 * follow it without holding this object. Until a fix exists, the getters return 0.0.
 */
package alnoto.com.JSRKtka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listens for fixes from the GPS and network providers. The latest fix answers getLatitude and
 * getLongitude, and each new fix is also sent as the local broadcast "alnoto.com.JSRKtka.broadcast"
 * with the Location in "alnoto.com.JSRKtka.location".
 */
public class TrackGPS implements LocationListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final long MIN_TIME_BW_UPDATES = 1000;

    private final Context mContext;
    /**
     * True when at least one provider was enabled at construction, even if no fix has arrived.
     * Nothing sets it again later.
     */
    private boolean canGetLocation = false;
    private Location location;

    public TrackGPS(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // the GPS provider comes last, so its last fix wins over the network's
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    canGetLocation = true;
                    // This overload delivers callbacks on the calling thread's Looper, so the
                    // object must be built on a thread that has one, such as the main thread.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, 0, this);
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null)
                        location = last;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission missing", e);
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // A missing fix reads as 0.0, the same as a real fix at latitude 0.
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }

    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("GPS is not enabled")
                .setMessage("Pls turn on location in the settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    @Override
    public void onLocationChanged(Location fix) {
        // Every fix replaces the previous one, whatever its accuracy or provider, so a coarse
        // network fix can follow and override a GPS fix.
        location = fix;
        Intent intent = new Intent("alnoto.com.JSRKtka.broadcast");
        intent.putExtra("alnoto.com.JSRKtka.location", fix);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
