/*
 * Screen with two buttons that start background uploads of unsynced records held in the local
 * database: foregroundservice for points and poleuploads for poles. Each click first asks
 * DatabaseHandler for the unsynced count. It then checks through ActivityManager whether the
 * matching service is already running, so a second start is not issued, and otherwise reports the
 * state in an OK-only dialog. Poles are gated on points: the pole upload starts only when no point
 * is left unsynced.
 */
package alnoto.com.JSRKtka;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UploadAll extends Activity {
    private TextView tvPoint,tvPole;
    DatabaseHandler db;
    private Button point, pole;
    private static final String TAG = MainActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_all);
        db = new DatabaseHandler(this);

        pole = findViewById(R.id.btnUploadPoles);
        point = findViewById(R.id.btnUploadPoints);
        tvPoint = findViewById(R.id.tvpoint);
        tvPole = findViewById(R.id.tvpole);

        point.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // A count of zero means there is nothing to send, so no service is started and the
                // user is told instead.
                int up_point = db.getUnsyncPointCount();
                if(up_point>0) {
                    //Check whether Point Background upload is already running or not
                    if (isMyServiceRunning(foregroundservice.class))
                        showAlert("Upload All for Point is already in process.");
                    else {
                        Intent intent = new Intent(UploadAll.this, foregroundservice.class);
                        // The same action string is sent here and to poleuploads below.
                        intent.setAction("alnoto.com.jsr556.foregroundservice.action.startforeground");
                        startService(intent);
                    }
                }
                else
                {
                    showAlert("All Points are already uploaded in the system.");
                }

            }
        });
        pole.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                int up_pole = db.getUnsyncPoleCount();
                // Example: with 5 poles and 2 points unsynced, this test fails and the else branch
                // shows "Upload all points first."; with 5 poles and 0 points, poleuploads is
                // started.
                if(up_pole>0 && db.getUnsyncPointCount()==0) {

                    //Check whether Pole Background upload is already running or not
                    if (isMyServiceRunning(poleuploads.class))
                        showAlert("Upload All for Pole is already in process.");
                    else {
                        Intent intent = new Intent(UploadAll.this, poleuploads.class);
                        intent.setAction("alnoto.com.jsr556.foregroundservice.action.startforeground");
                        startService(intent);
                    }
                }
                else
                {
                    // The else branch is reached either when no pole is unsynced or when points
                    // remain. Re-checking the point count separates the two messages, and pending
                    // points take priority.
                    if(db.getUnsyncPointCount()>0)
                    {
                        showAlert("Upload all points first.");
                    }
                    else {
                        showAlert("All Poles are already uploaded in the system.");
                    }
                }

            }
        });
    }

    /**
     * Matches the fully qualified class name against each running service that ActivityManager
     * reports. Integer.MAX_VALUE puts no limit on the size of the returned list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so only the OK button dismisses it. That button's
        // listener is empty and simply lets the dialog close.
        builder.setMessage(message).setTitle("").setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
