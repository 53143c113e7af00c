/*
 * Home screen with three buttons, each of which starts another screen. onCreate also requests the
 * fine location, coarse location and phone-state permissions.
 */
package alnoto.com.JSRKtka;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The home screen: the point list, the pole list and Upload All. It asks for the location and
 * phone state permissions that the pole form needs.
 */
public class MainActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This only starts the system prompt, and onCreate carries on at once. No permission
        // result callback is overridden here, so the screen does not learn whether the permissions
        // were granted.
        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);

        findViewById(R.id.btnViewPoints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ViewPoints.class));
            }
        });
        findViewById(R.id.btnViewPoles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ViewPoles.class);
                // The pole list is opened with fid "-99" in place of a point id, the value
                // MainActivityTest checks. After a save, PoleAdder puts a real point id in the
                // same extra.
                intent.putExtra("fid", "-99");
                startActivity(intent);
            }
        });
        findViewById(R.id.btnUploadAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UploadAll.class));
            }
        });
    }
}
