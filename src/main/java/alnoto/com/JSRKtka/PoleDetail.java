/*
 * Shows one pole record passed in through Intent extras, marks its coordinates with an accuracy
 * circle on a map, loads its picture from a local file path, and lets the user upload or delete
 * the record. onCreate copies each extra into a String field and then writes most of them into
 * TextViews; the upload task later reads most values back from those TextViews, so the text set in
 * onCreate is what reaches the server. Upload runs only when db reports the parent point as
 * uploaded, and success is judged by a phrase in the server reply, after which db.updateSyncPole
 * is called and the sync button hidden. Upload results, the point-first notice and the delete
 * confirmation all end in showAlert, whose OK button opens ViewPoles for the same point and
 * finishes this activity.
 */
package alnoto.com.JSRKtka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PoleDetail extends AppCompatActivity {

    /**
     * Created in onCreate before any listener can fire, and shared by the sync check, the delete
     * confirmation and the upload task's completion step.
     */
    DatabaseHandler db;
    /**
     * Filled from the launching Intent's extras in onCreate; any of them is null when the matching
     * extra was not supplied.
     */
    private String url, name, user, id, pointid, pointname, pid, pname, ptype, pheight, pspan, pstatus,
                   mheight, rwidth, pd, lstatus, lcon, pwire, al, oh, aa, dsol, lcount, l1type, l1pow,
                   l2type, l2pow, l3pow, l3type, lmtype, lmcount, lmpow, timestamp, upload, acc, conne, lanes;
    private String lat, lon, location, accu, prov, locationAdd, nw, remarks;
    private ImageView ivDetail;
    private ImageButton sync, delete;
    private ProgressBar progressBar;
    private TextView txtPercentage;
    private TextView txtName, txtLoc, txtUser, txtUploaded, txtNw;
    private TextView txtPName, tvPName, txtEmbed, txtaccu, txtprov, txtmheight, txtpd, txtlstatus, txtrwidth, txtptype, txtlcon, txtpwire, txtpheight, txtpspan, txtal, txtoh, txtaa, txtdsol, tvlcount;
    private TextView tvconne, txtconne, txtlanes;
    private TextView txtl1;
    private TextView tvl1;
    private TextView txtl1pow;
    private TextView tvl1pow, tvlm;
    private TextView txtlat, txtlon;
    private TextView txtlcount, txtlm, txtlmpow, txtlmcount, tvlmpow, tvlmcount;
    private TextView txtl2, tvl2;
    private TextView txtl2pow, tvl2pow;
    private TextView txtl3, tvl3;
    private TextView txtl3pow, tvl3pow;
    private TextView txtRemarks;
    private TextView tval;
    private Button btnadd, btnview;
    private SupportMapFragment mapFragment;
    private TrackGPS gps;
    double longitude;
    double latitude;
    private GoogleMap googleMap;
    /**
     * Byte length of the multipart body, set in uploadFile after all parts are added and before
     * the request runs, so the progress listener can turn transferred bytes into a percentage.
     */
    long totalSize = 0;
    Bitmap bmp, bmp1, bmp2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise each lookup
        // returns null.
        setContentView(R.layout.pole_detail_view);db = new DatabaseHandler(this);
        progressBar = findViewById(R.id.progressBar);
        txtPercentage = findViewById(R.id.txtPercentage);
        sync = findViewById(R.id.btnSync);
        delete = findViewById(R.id.btnDelete);
        ivDetail = findViewById(R.id.imgDetail);
        txtName = findViewById(R.id.txtName);
        txtUploaded = findViewById(R.id.txtUploadedFLag);
        txtUser = findViewById(R.id.txtUser);
        txtNw = findViewById(R.id.txtnw);
        txtLoc = findViewById(R.id.txtLoc);
        btnadd = findViewById(R.id.btnAddPoles);
        btnview = findViewById(R.id.btnViewPoles);
        txtPName = findViewById(R.id.txtPName);
        tvPName = findViewById(R.id.tvPName);
        txtEmbed = findViewById(R.id.txtEmbed);
        txtaccu = findViewById(R.id.txtaccu);
        txtprov = findViewById(R.id.txtprov);
        txtmheight = findViewById(R.id.txtmheight);
        txtpd = findViewById(R.id.txtpd);
        txtrwidth = findViewById(R.id.txtrwidth);
        txtptype = findViewById(R.id.txtptype);
        txtlcon = findViewById(R.id.txtlcon);
        txtlat = findViewById(R.id.txtlat);
        txtlon = findViewById(R.id.txtlon);
        txtpwire = findViewById(R.id.txtpwire);
        txtpheight = findViewById(R.id.txtpheight);
        txtlstatus = findViewById(R.id.txtlstatus);
        txtpspan = findViewById(R.id.txtpspan);
        txtal = findViewById(R.id.txtal);
        txtoh = findViewById(R.id.txtoh);
        txtaa = findViewById(R.id.txtaa);
        txtdsol = findViewById(R.id.txtdsol);
        tvlcount = findViewById(R.id.tvlcount);
        txtlcount = findViewById(R.id.txtlcount);
        tvl1 = findViewById(R.id.tvl1);
        txtl1 = findViewById(R.id.txtl1);
        tvl1pow = findViewById(R.id.tvl1power);
        txtl1pow = findViewById(R.id.txtl1power);
        tvl2 = findViewById(R.id.tvl2);
        txtl2 = findViewById(R.id.txtl2);
        tvl2pow = findViewById(R.id.tvl2power);
        txtl2pow = findViewById(R.id.txtl2power);
        tvl3 = findViewById(R.id.tvl3);
        txtl3 = findViewById(R.id.txtl3);
        tvl3pow = findViewById(R.id.tvl3power);
        txtl3pow = findViewById(R.id.txtl3power);
        tvlm = findViewById(R.id.tvlm);
        txtlm = findViewById(R.id.txtlm);
        tvlmpow = findViewById(R.id.tvlmpower);
        txtlmpow = findViewById(R.id.txtlmpower);
        tvlmcount = findViewById(R.id.tvlmcount);
        txtlmcount = findViewById(R.id.txtlmcount);
        txtRemarks = findViewById(R.id.txtRemarks);

        // Handling Buttons
        sync.setOnClickListener(new View.OnClickListener() {
            // pointid is assigned further down in onCreate, and a click can only arrive after
            // onCreate returns, so it is already set here; when the check fails the alert's OK
            // button sends the user to ViewPoles.
            @Override
            public void onClick(View v) {
                // the point must be uploaded before its poles
                if(db.getPointUploadStatus(pointid))
                    new UploadFileToServer().execute();
                else
                    showAlert("Pls first upload the Point " + pointname);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted here; deletion happens only if the user presses OK in the
                // confirmation dialog.
                deleteAlert("This Pole will be permanently deleted. Pls press OK to continue.");
            }
        });

        // Everything from here to the end of onCreate shares one catch, so a failure on any line
        // shows a long toast and leaves every view after that line unfilled.
        try {
            Intent intent = getIntent();
            id = intent.getStringExtra("id");
            pointname = intent.getStringExtra("pointname");
            pointid = intent.getStringExtra("pointid");
            pname = intent.getStringExtra("pname");
            url = intent.getStringExtra("url");
            lat = intent.getStringExtra("lat");
            lon = intent.getStringExtra("lon");
            user = intent.getStringExtra("user");
            location = intent.getStringExtra("loc");
            ptype = intent.getStringExtra("ptype");
            pheight = intent.getStringExtra("pheight");
            pspan = intent.getStringExtra("pspan");
            pstatus = intent.getStringExtra("pstatus");
            mheight = intent.getStringExtra("mheight");
            rwidth = intent.getStringExtra("rwidth");
            pd = intent.getStringExtra("pd");
            lstatus = intent.getStringExtra("lstatus");
            lcon = intent.getStringExtra("lcon");
            pwire = intent.getStringExtra("pwire");
            al = intent.getStringExtra("al");
            oh = intent.getStringExtra("oh");
            aa = intent.getStringExtra("aa");
            dsol = intent.getStringExtra("dsol");
            lcount = intent.getStringExtra("lcount");
            l1type = intent.getStringExtra("l1type");
            // Several extra keys differ from the field names (l1pow reads "l1power", location
            // reads "loc"), so the launching activity must use these exact keys.
            l1pow = intent.getStringExtra("l1power");
            l2type = intent.getStringExtra("l2type");
            l2pow = intent.getStringExtra("l2power");
            l3type = intent.getStringExtra("l3type");
            l3pow = intent.getStringExtra("l3power");
            acc = intent.getStringExtra("acc");
            lmtype = intent.getStringExtra("lmtype");
            lmcount = intent.getStringExtra("lmcount");
            lmpow = intent.getStringExtra("lmpower");
            accu = intent.getStringExtra("accu");
            prov = intent.getStringExtra("prov");
            upload = intent.getStringExtra("upload");
            nw = intent.getStringExtra("nw");
            timestamp = intent.getStringExtra("timestamp");
            remarks = intent.getStringExtra("remarks");

            // The map setup has its own try so that a failure here only shows a toast and the
            // remaining views are still filled.
            try {
                    // Get the Map and add Marker on it
                    mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                // Runs later on the main thread once the map is ready, by which
                                // time onCreate has already assigned lat, lon and accu.
                                googleMap = map;

                                // lat and lon must be plain decimal strings such as "12.97" and
                                // "77.59"; any other text makes parseDouble throw
                                // NumberFormatException.
                                LatLng coordinate = new LatLng(Double.parseDouble(lat),
                                                                Double.parseDouble(lon));
                                googleMap.addMarker(new MarkerOptions().position(coordinate)
                                        .title("My Location"));

                                // Circle Options
                                CircleOptions circleOptions = new CircleOptions();
                                circleOptions.center(coordinate);
                                // The circle radius is in metres, so an accu of "12.5" draws a
                                // 12.5 m ring around the marker to show how far the real position
                                // may lie from it.
                                circleOptions.radius(Double.parseDouble(accu));
                                circleOptions.strokeWidth(4);
                                googleMap.addCircle(circleOptions);

                                // Animate the camera to the pole with a zoom of 16
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(coordinate)
                                        .zoom(16)
                                        .bearing(0) // Sets the orientation of the camera to north
                                        .tilt(30) // Sets the tilt of the camera to 30 degrees
                                        .build(); // Creates a CameraPosition from the builder
                                // Moves the camera smoothly to the marker rather than jumping,
                                // using the zoom, bearing and tilt built above.
                                googleMap.animateCamera(
                                        CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        });
                    } else
                        Toast.makeText(this, "Error - Map Fragment was null!!", Toast.LENGTH_SHORT).show();
                } catch (Exception mape) {
                    // Catches failures while finding the fragment or registering the callback, and
                    // shows the exception text briefly.
                    Toast.makeText(getApplicationContext(), mape.toString(), Toast.LENGTH_SHORT).show();
                }
                // Making Sync and Delete Buttons invisible
                if (upload.equals("TRUE")) {
                    // Only the exact, case-sensitive value "TRUE" counts as uploaded; hiding both
                    // buttons stops an already uploaded record from being sent again or deleted
                    // from this screen.
                    txtUploaded.setText("Already Uploaded");
                    sync.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }

                // lcount chooses which lamp rows show, by exact string match: "1" shows the l1
                // pair, "2" the l1 and l2 pairs, "3" the l1, l2 and l3 pairs, "Multiple" only the
                // lm type, count and power, and any other value hides every lamp row.
                if (lcount.equals("1")) {
                    txtl1.setVisibility(View.VISIBLE);
                    tvl1.setVisibility(View.VISIBLE);
                    txtl1pow.setVisibility(View.VISIBLE);
                    tvl1pow.setVisibility(View.VISIBLE);
                    txtl1pow.setText(l1pow);
                    txtl1.setText(l1type);
                    // Hidden rows keep whatever text the layout gives them, because their setText
                    // calls are skipped, and uploadFile still reads and sends that text.
                    txtl2.setVisibility(View.GONE);
                    tvl2.setVisibility(View.GONE);
                    txtl2pow.setVisibility(View.GONE);
                    tvl2pow.setVisibility(View.GONE);
                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);
                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);
                    txtl3pow.setVisibility(View.GONE);
                    tvl3pow.setVisibility(View.GONE);
                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);
                    txtlmcount.setVisibility(View.GONE);
                    txtlmpow.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpow.setVisibility(View.GONE);
                } else if (lcount.equals("2")) {
                    // Same as the "1" case with the l2 pair filled and shown as well.
                    txtl1pow.setVisibility(View.VISIBLE);
                    tvl1pow.setVisibility(View.VISIBLE);
                    txtl1.setVisibility(View.VISIBLE);
                    tvl1.setVisibility(View.VISIBLE);
                    txtl1.setText(l1type);
                    txtl2.setText(l2type);
                    txtl1pow.setText(l1pow);
                    txtl2pow.setText(l2pow);
                    txtl2.setVisibility(View.VISIBLE);
                    tvl2.setVisibility(View.VISIBLE);
                    txtl2pow.setVisibility(View.VISIBLE);
                    tvl2pow.setVisibility(View.VISIBLE);
                    txtl3pow.setVisibility(View.GONE);
                    tvl3pow.setVisibility(View.GONE);
                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);
                    txtlmcount.setVisibility(View.GONE);
                    txtlmpow.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpow.setVisibility(View.GONE);
                } else if (lcount.equals("3")) {
                    // The l1, l2 and l3 pairs are each filled and shown, while the lm rows stay
                    // hidden.
                    txtl1pow.setVisibility(View.VISIBLE);
                    tvl1pow.setVisibility(View.VISIBLE);
                    txtl1.setVisibility(View.VISIBLE);
                    tvl1.setVisibility(View.VISIBLE);
                    txtl1.setText(l1type);
                    txtl2.setText(l2type);
                    txtl3.setText(l3type);
                    txtl1pow.setText(l1pow);
                    txtl2pow.setText(l2pow);
                    txtl3pow.setText(l3pow);
                    txtl2pow.setVisibility(View.VISIBLE);
                    tvl2pow.setVisibility(View.VISIBLE);
                    txtl2.setVisibility(View.VISIBLE);
                    tvl2.setVisibility(View.VISIBLE);
                    txtl3.setVisibility(View.VISIBLE);
                    tvl3.setVisibility(View.VISIBLE);
                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);
                    txtl3pow.setVisibility(View.VISIBLE);
                    tvl3pow.setVisibility(View.VISIBLE);
                    txtlmcount.setVisibility(View.GONE);
                    txtlmpow.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpow.setVisibility(View.GONE);
                } else if (lcount.equals("Multiple")) {
                    // Here the single-lamp rows are hidden and only the lm type, count and power
                    // rows are filled and shown.
                    txtl1pow.setVisibility(View.GONE);
                    tvl1pow.setVisibility(View.GONE);
                    txtl1.setVisibility(View.GONE);
                    tvl1.setVisibility(View.GONE);
                    txtl2.setVisibility(View.GONE);
                    tvl2.setVisibility(View.GONE);
                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);
                    txtl2pow.setVisibility(View.GONE);
                    tvl2pow.setVisibility(View.GONE);
                    txtl3pow.setVisibility(View.GONE);
                    tvl3pow.setVisibility(View.GONE);
                    txtlm.setVisibility(View.VISIBLE);
                    tvlm.setVisibility(View.VISIBLE);
                    txtlmcount.setVisibility(View.VISIBLE);
                    txtlmpow.setVisibility(View.VISIBLE);
                    tvlmcount.setVisibility(View.VISIBLE);
                    tvlmpow.setVisibility(View.VISIBLE);
                    txtlmcount.setText(lmcount);
                    txtlmpow.setText(lmpow);
                    txtlm.setText(lmtype);
                } else {
                    // Every lamp row is hidden for an unrecognised lcount, yet the lm texts are
                    // still filled below, so the upload sends those lm values.
                    txtl1pow.setVisibility(View.GONE);
                    tvl1pow.setVisibility(View.GONE);
                    txtl1.setVisibility(View.GONE);
                    tvl1.setVisibility(View.GONE);
                    txtl2.setVisibility(View.GONE);
                    tvl2.setVisibility(View.GONE);
                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);
                    txtl2pow.setVisibility(View.GONE);
                    tvl2pow.setVisibility(View.GONE);
                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);
                    txtl3pow.setVisibility(View.GONE);
                    tvl3pow.setVisibility(View.GONE);
                    txtlmcount.setVisibility(View.GONE);
                    txtlmpow.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpow.setVisibility(View.GONE);
                    txtlm.setText(lmtype);
                    txtlmcount.setText(lmcount);
                    txtlmpow.setText(lmpow);
                }
                // These TextViews double as the data source for most upload fields, so whatever is
                // written here is what the server receives.
                txtName.setText(pointname);
                txtLoc.setText(location);
                txtUser.setText(user);
                txtPName.setText(pname);
                txtptype.setText(ptype);
                txtmheight.setText(mheight);
                txtrwidth.setText(rwidth);
                txtpd.setText(pd);
                txtlstatus.setText(lstatus);
                txtpwire.setText(pwire);
                txtlat.setText(lat);
                txtlon.setText(lon);
                txtlcon.setText(lcon);
                txtpheight.setText(pheight);
                txtpspan.setText(pspan);
                txtal.setText(al);
                txtoh.setText(oh);
                txtaa.setText(aa);
                txtdsol.setText(dsol);
                txtlcount.setText(lcount);
                txtaccu.setText(accu);
                txtprov.setText(prov);
                txtNw.setText(nw);
                txtRemarks.setText(remarks);

                //Handle Image
                new ImageLoadTask(url).execute();
            } catch (Exception ex) {
                // Catches, among others, the NullPointerException thrown when the "upload" or
                // "lcount" extra is missing and equals is called on null; the exception text is
                // shown as a long toast.
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, and OK opens ViewPoles for the
     * current point and finishes this activity; every message shown through here, success or
     * error, therefore leaves this screen.
     */
    private void showAlert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PoleDetail.this);
        builder.setMessage(message)
                .setTitle("")
                .setCancelable( false )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // ViewPoles receives the parent point's id under the key "fid".
                        Intent i = new Intent(getApplicationContext(),ViewPoles.class);
                        i.putExtra("fid",pointid);
                        startActivity(i);
                        // Finishing removes this screen from the back stack, so returning from
                        // ViewPoles does not show a record that may have just been deleted or
                        // uploaded.
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    // Load image
    class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * A local file path handed to BitmapFactory.decodeFile, not a network address.
         */
        private String url;

        public ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return BitmapFactory.decodeFile(url);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread; a null bitmap leaves the image view empty.
            ivDetail.setImageBitmap(result);
        }

    }

    /**
     * Showing Alert
     * */
    private void deleteAlert(String message)
    {
        // This dialog can be cancelled, so pressing back or tapping outside dismisses it with no
        // deletion; only OK calls db.deletePole with this pole's id.
        AlertDialog.Builder builder = new AlertDialog.Builder(PoleDetail.this);
        builder.setMessage(message)
                .setTitle("")
                .setCancelable( true )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        db.deletePole(id);
                        // Reuses showAlert so that pressing OK after the deletion takes the user
                        // to ViewPoles for the parent point.
                        showAlert("Pole deleted.");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Uploading the file to server
     * */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        /**
         * Runs on the main thread before doInBackground; the bar is reset to zero, but it stays
         * out of sight until the first progress update.
         */
        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        /**
         * Receives the percentages published from the multipart listener; the first update is what
         * makes the bar visible.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible
            progressBar.setVisibility(View.VISIBLE);
            // updating progress bar value
            progressBar.setProgress(progress[0]);
            // updating percentage value
            txtPercentage.setText(String.valueOf(progress[0]) + "%");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread and always returns a String, either the server body or an
            // error text, because uploadFile turns every exception into text.
            return uploadFile();
        }

        /**
         * Builds one multipart POST carrying the optional image and every pole field, sends it,
         * and returns either the response body on HTTP 200 or a readable error message.
         */
        @SuppressWarnings("deprecation")
        private String uploadFile()
        {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            // The request goes to the path "/uploadPoles.php" under the base address from
            // Configure.server().
            HttpPost httppost = new HttpPost(Configure.server() + "/uploadPoles.php");

            // Configure.basicAuth is sent unchanged as the Authorization header value.
            httppost.setHeader("Authorization", Configure.basicAuth);
            try {
                // The listener is called with the running count of bytes written, and each call
                // publishes a percentage to onProgressUpdate.
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // The ratio is computed in float before scaling: 50,000 bytes sent
                                // out of a totalSize of 200,000 gives 0.25, then 25 after
                                // multiplying and casting to int.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // url is the same local image path that ImageLoadTask decoded for display.
                File sourceFile = new File(url);

                // Adding file data to http body
                if (!sourceFile.toString().equals("NULL"))
                     entity.addPart("image", new FileBody(sourceFile));

                // Extra parameters passed to server
                entity.addPart("poleid",new StringBody(id));
                // From here on most values are read back from the TextViews filled in onCreate
                // rather than from the raw fields, so the sent text matches what is displayed.
                entity.addPart("pointid",new StringBody(pointid));
                entity.addPart("pointname",new StringBody(txtName.getText().toString()));
                entity.addPart("user",new StringBody(user));
                entity.addPart("lat",new StringBody(lat));
                entity.addPart("long",new StringBody(lon));
                // Line breaks in the location are turned into commas, so "Main Road\nTown" is sent
                // as "Main Road,Town".
                entity.addPart("loc",new StringBody(txtLoc.getText().toString().replaceAll("\n",",")));
                entity.addPart("pname",new StringBody(txtPName.getText().toString()));
                entity.addPart("ptype",new StringBody(txtptype.getText().toString()));
                entity.addPart("mheight",new StringBody(txtmheight.getText().toString()));
                entity.addPart("pheight",new StringBody(txtpheight.getText().toString()));
                entity.addPart("pspan",new StringBody(txtpspan.getText().toString()));
                entity.addPart("lstatus",new StringBody(txtlstatus.getText().toString()));
                entity.addPart("rwidth",new StringBody(txtrwidth.getText().toString()));
                entity.addPart("pd",new StringBody(txtpd.getText().toString()));
                entity.addPart("lcon",new StringBody(txtlcon.getText().toString()));
                entity.addPart("pwire",new StringBody(txtpwire.getText().toString()));
                entity.addPart("al", new StringBody(txtal.getText().toString()));
                entity.addPart("oh", new StringBody(txtoh.getText().toString()));
                entity.addPart("aa", new StringBody(txtaa.getText().toString()));
                entity.addPart("dsol", new StringBody(txtdsol.getText().toString()));
                // lcount is sent from the raw field, while the lamp values below come from their
                // TextViews whether those views are visible or not.
                entity.addPart("lcount", new StringBody(lcount));
                // For an lcount of "1" the l2, l3 and lm fields carry whatever text those views
                // hold without having been set in onCreate.
                entity.addPart("l1", new StringBody(txtl1.getText().toString()));
                entity.addPart("l1pow", new StringBody(txtl1pow.getText().toString()));
                entity.addPart("l2", new StringBody(txtl2.getText().toString()));
                entity.addPart("l2pow", new StringBody(txtl2pow.getText().toString()));
                entity.addPart("l3", new StringBody(txtl3.getText().toString()));
                entity.addPart("l3pow", new StringBody(txtl3pow.getText().toString()));
                entity.addPart("lm", new StringBody(txtlm.getText().toString()));
                entity.addPart("lmpow", new StringBody(txtlmpow.getText().toString()));
                entity.addPart("lmcount", new StringBody(txtlmcount.getText().toString()));
                entity.addPart("accu", new StringBody(txtaccu.getText().toString()));
                entity.addPart("prov", new StringBody(txtprov.getText().toString()));
                entity.addPart("nw", new StringBody(txtNw.getText().toString()));
                entity.addPart("ts", new StringBody(timestamp));
                // ts and remarks come straight from the Intent fields, not from views.
                entity.addPart("remarks", new StringBody(remarks));

                // The length is read only after every part has been added, since each addPart
                // changes it, and before execute, since the progress listener divides by it during
                // sending.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                // Only status 200 reads the body; any other code becomes a message, so a 404 reply
                // yields "Error occurred! Http Status Code: 404".
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200)
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                else
                    responseString = "Error occurred! Http Status Code: " + statusCode;

            } catch (ClientProtocolException e) {
                // Protocol errors become their exception text, which onPostExecute then shows in
                // the alert.
                responseString = e.toString();
            } catch (Exception e) {
                // Any other failure, such as an I/O error, is handled the same way, so the caller
                // always gets a non-null string.
                responseString = e.toString();
            } finally {
                // Shutting the connection manager down in finally releases its connections on both
                // the success and the failure path.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Success depends only on the reply containing the exact phrase "File uploaded
            // successfully"; a 200 reply without it is shown to the user as it stands.
            if(result.contains("File uploaded successfully"))
            {
               // show returns at once and the navigation waits for OK, so the sync update and the
               // hidden button below take effect before the user can leave.
               showAlert("File Uploaded Successfully!");
               // Called with this pole's id only after the server reported success, so a failed
               // upload never reaches this call.
               db.updateSyncPole(id);
               // Hides the button right away so the same record cannot be sent again while the
               // dialog is open.
               sync.setVisibility(View.GONE);
               super.onPostExecute(result);
            }
            else
                showAlert(result);
        }

    }

}
