/*
 * Stops the poleuploads service whenever any broadcast reaches this receiver. The intent's action
 * and extras are not read, so every delivered broadcast has the same effect.
 */
package alnoto.com.JSRKtka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StopPoleServiceRcv extends BroadcastReceiver {
    private static final  String LOG_TAG = "StopPoleServiceRcv";
    public static final int REQUEST_CODE = 333;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "In Service Killer");
        context.stopService(new Intent(context, poleuploads.class));
    }
}
