/*
 * Stops the foregroundservice whenever any broadcast reaches this receiver, logging first. The
 * intent's action and extras are not read, so every delivered broadcast has the same effect.
 */
package alnoto.com.JSRKtka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StopServiceReceiver extends BroadcastReceiver {
    private static final  String LOG_TAG = "StopServiceReceiver";
    public static final int REQUEST_CODE = 333;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "In Service Killer");
        context.stopService(new Intent(context,foregroundservice.class));
    }
}
