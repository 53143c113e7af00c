/*
 * Shows one stored survey point passed in through Intent extras: it fills the labels, puts a
 * marker and an accuracy circle on the map, and decodes the point's photo in the background. From
 * this screen the user can add poles at the current GPS position, list the point's poles, upload
 * the point, or delete it together with its poles. The upload builds a multipart POST, and many of
 * its values are read back from the labels rather than from the extras, so onCreate must fill the
 * labels before a sync runs. Every upload result and every delete ends in showAlert, whose OK
 * opens ViewPoints and finishes this screen.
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
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Each record value is held as a String exactly as received; only lat, lon and acc are ever
 * parsed, and only for the map.
 */
public class PointDetail extends AppCompatActivity {

    /**
     * A new TrackGPS is created on every add-poles click and is read only inside that handler.
     */
    private TrackGPS gps;
    DatabaseHandler db;
    Bitmap bmp,bmp1,bmp2;
    private ProgressBar progressBar;
    private TextView txtPercentage,txtUploaded;
    private ImageButton sync,delete;
    private ImageView ivDetail;
    /**
     * These labels show the extras, and the upload task later reads many of them back as form
     * values.
     */
    private TextView txtName,txtLoc,txtUser,txtlat,txtlon,txtWard,txtdist,txtctype,txtltype,txtacc,txtdsol,txtcableco,txtonoff,txtdms,txtulb,txtcurr,tvdm,tvdms;
    private TextView txttrno,txtpno,txtrrno,txtphase,txte1,txtpow,txtprov,txtvolt,txtdm,txtmno,txtland,txtzone;
    private TextView txtcable,txtsbc,txtmeter,txtmtype,txtRemark,txtEmbed,txttrnsf,txtw1,txtarea,txtponame,txtNw;
    private TextView tvName,tvelen,tvewire;
    /**
     * Local file path of the point's photo, decoded for display and attached as the image part of
     * the upload.
     */
    private String url1;
    private String url2;
    private String name;
    private String cable;
    private String district;
    /**
     * Point key used by DatabaseHandler to mark the point synced or to delete it, and passed to
     * the pole screens as fid.
     */
    private String id;
    private String lat;
    private String lon;
    private String user;
    private String location;
    private String locationAdd;
    private String meter;
    /**
     * The text TRUE in upload hides sync and delete; nw is shown with its Network Type: prefix
     * removed.
     */
    private String upload,nw;
    private String ward,ulb,prov;
    /**
     * Accuracy text, parsed as the map circle's radius and sent unchanged as accu.
     */
    private String acc;
    private String ctype,ltype,dm,dms,dsol,cableco,onoff,pow,curr;
    private String e1,volt,trno,pno,rrno,phase,timestamp,remark,land;
    private Button btnadd,btnview;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Last fix read by the add-poles click; it stays 0.0 until a fix is read and keeps the
     * previous fix when location is unavailable.
     */
    double latitude;
    double longitude;

    /**
     * Byte length of the multipart body, set on the background thread before the request runs so
     * that the progress listener can turn bytes sent into a percentage.
     */
    long totalSize = 0;

    /**
     * Binds the views, wires the four buttons, then reads the extras and fills the screen inside
     * one try block; if any step there throws, the later steps are skipped and the exception text
     * shows in a long toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_detail_view);
        // One handler serves this screen for both the sync flag and the delete.
        db = new DatabaseHandler(this);
        progressBar = findViewById(R.id.progressBar);
        txtPercentage = findViewById(R.id.txtPercentage);
        sync = findViewById(R.id.btnSync);
        delete = findViewById(R.id.btnDelete);

        ivDetail = findViewById(R.id.imgDetail);

        txtName = findViewById(R.id.txtName);
        tvName = findViewById(R.id.tvName);
        txtUploaded = findViewById(R.id.txtUploadedFLag);
        txtUser = findViewById(R.id.txtUser);
        txtLoc = findViewById(R.id.txtLoc);
        txtNw = findViewById(R.id.txtnw);
        btnadd = findViewById(R.id.btnAddPoles);
        btnview = findViewById(R.id.btnViewPoles);


        txtlat = findViewById(R.id.txtlat);
        txtlon = findViewById(R.id.txtlon);

        txtWard = findViewById(R.id.txtWard);

        txtdist = findViewById(R.id.txtdist);
        txtulb = findViewById(R.id.txtulb);


        tvdm=findViewById(R.id.tvdm);
        tvdms=findViewById(R.id.tvdms);

        txtland=findViewById(R.id.txtland);
        txtctype= findViewById(R.id.txtctype);
        txtltype= findViewById(R.id.txtltype);
        txtdm= findViewById(R.id.txtdm);
        txtdms= findViewById(R.id.txtdms);
        txtdsol= findViewById(R.id.txtdsol);
        txtcable= findViewById(R.id.txtcable);
        txtcableco= findViewById(R.id.txtcableco);
        txtcurr= findViewById(R.id.txtcurr);
        txtonoff= findViewById(R.id.txtonoff);
        txttrno= findViewById(R.id.txttrno);
        txtpno= findViewById(R.id.txtpno);
        txtrrno= findViewById(R.id.txtrrno);
        txtphase= findViewById(R.id.txtphase);
        txte1= findViewById(R.id.txte1);
        txtpow= findViewById(R.id.txtpow);
        txtvolt= findViewById(R.id.txtvolt);

        txtRemark = findViewById(R.id.txtRemark);
        txtacc = findViewById(R.id.txtaccu);
        txtprov = findViewById(R.id.txtpo);


        // Reads a fresh fix when location is available, otherwise shows the settings prompt;
        // either way PoleAdder is started with the current latitude and longitude fields, which
        // can be 0.0 or an older fix, along with this point's name and id as fname and fid.
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create class object

                gps = new TrackGPS(PointDetail.this);

                // check if GPS enabled
                if(gps.canGetLocation()){

                    longitude = gps.getLongitude();
                    latitude = gps.getLatitude();

                }else{
                    // can't get location
                    // GPS or Network is not enabled
                    // Ask user to enable GPS/network in settings
                    gps.showSettingsAlert();
                }

                Intent slist = new Intent(PointDetail.this, PoleAdder.class);
                slist.putExtra("user", user);

                // Coordinates travel as strings, e.g. 12.97 becomes "12.97".
                slist.putExtra("lat", Double.toString(latitude));
                slist.putExtra("lon", Double.toString(longitude));

                slist.putExtra("fname",name);
                slist.putExtra("fid",id);
                startActivity(slist);


            }
        });

        // Only this point's id goes to ViewPoles, as fid.
        btnview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent slist = new Intent(PointDetail.this, ViewPoles.class);
                slist.putExtra("fid",id);
                startActivity(slist);


            }
        });


        // Each click starts a new upload task.
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UploadPointToServer().execute();
            }
        });

        // Nothing is deleted until the user confirms in deleteAlert.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAlert("This Point & associated Poles will be permanently deleted. Pls press OK to continue.");
            }
        });

        // The click handlers above read id, name and user only when clicked, so they see the
        // values stored here.
        try {

            Intent in = getIntent();
            id = in.getStringExtra("id");
            name = in.getStringExtra("name");
            url1 = in.getStringExtra("url1");
            url2 = in.getStringExtra("url2");
            lat = in.getStringExtra("lat");
            lon = in.getStringExtra("lon");
            user = in.getStringExtra("user");
            location = in.getStringExtra("loc");
            upload = in.getStringExtra("upload");
            nw = in.getStringExtra("nw");
            ward = in.getStringExtra("ward");
            ctype = in.getStringExtra("ctype");
            ltype = in.getStringExtra("ltype");
            dm = in.getStringExtra("dm");
            dms = in.getStringExtra("dms");
            dsol = in.getStringExtra("dsol");
            cable = in.getStringExtra("cable");
            cableco = in.getStringExtra("cableco");
            onoff = in.getStringExtra("onoff");
            curr = in.getStringExtra("curr");
            e1 = in.getStringExtra("e1");
            volt = in.getStringExtra("volt");
            pow = in.getStringExtra("pow");
            trno = in.getStringExtra("trno");
            pno = in.getStringExtra("pno");
            rrno = in.getStringExtra("rrno");
            phase = in.getStringExtra("phase");
            remark = in.getStringExtra("remark");
            timestamp = in.getStringExtra("timestamp");
            land = in.getStringExtra("land");
            acc = in.getStringExtra("acc");
            prov = in.getStringExtra("prov");
            district = in.getStringExtra("district");
            ulb = in.getStringExtra("ulb");



                try {
                    // The map callback runs later, after lat, lon and acc have been stored, so the
                    // parsing inside it sees the extras.
                    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap map) {

                                googleMap = map;
                                // lat and lon arrive as decimal strings, e.g. "12.97" and "77.59"
                                // give the marker position.
                                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                                googleMap.addMarker(new MarkerOptions().position(latLng)
                                        .title("My Location"));

                                // Instantiates a new CircleOptions object and defines the center and radius
                                CircleOptions circleOptions = new CircleOptions();
                                circleOptions.center(latLng);
                                // Maps circle radii are in metres, so an acc of "15" draws a 15 m
                                // circle around the marker.
                                circleOptions.radius(Double.parseDouble(acc));
                                circleOptions.strokeWidth(4);

                                // Draw the accuracy circle
                                googleMap.addCircle(circleOptions);
                                // Centres the view on the point at zoom 16, north up, tilted 30
                                // degrees; animateCamera moves there smoothly instead of jumping.
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(latLng)
                                        .zoom(16)
                                        .bearing(0)
                                        .tilt(30)
                                        .build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


                            }
                        });
                    } else
                        Toast.makeText(this, "Error - Map Fragment was null!!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // A map setup error shows as a short toast and does not stop the rest of
                    // onCreate.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                }

            // A point that is already uploaded cannot be synced or deleted from here; the
            // comparison is case-sensitive, so only the exact text TRUE hides the buttons.
            if(upload.equals("TRUE")){
                txtUploaded.setText("Already Uploaded");
                sync.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }


            // Each label gets its extra as-is, and TextView shows a null extra as empty text.
            txtName.setText(name);
            txtLoc.setText(location);
            txtUser.setText(user);
            txtlat.setText(lat);
            txtlon.setText(lon);
            txtWard.setText(ward);
            txtacc.setText(acc);
            txtprov.setText(prov);

            txte1.setText(e1);

            txtdist.setText(district);
            txtulb.setText(ulb);

            txtpow.setText(pow);
            txtvolt.setText(volt);

            txtctype.setText(ctype);
            txtltype.setText(ltype);
            txtdm.setText(dm);
            txtdms.setText(dms);
            txtcable.setText(cable);

            txtcableco.setText(cableco);
            txtonoff.setText(onoff);
            txtcurr.setText(curr);
            txtdsol.setText(dsol);
            txttrno.setText(trno);

            txtpno.setText(pno);
            txtrrno.setText(rrno);
            txtphase.setText(phase);

            // For ctype Missing, the dm and dms values and their captions are hidden, but the
            // values were still set above and are still uploaded.
            if(ctype.equals("Missing")){
                txtdm.setVisibility(View.GONE);
                txtdms.setVisibility(View.GONE);
                tvdm.setVisibility(View.GONE);
                tvdms.setVisibility(View.GONE);
            }
            txtland.setText(land);
            txtRemark.setText(remark);

            // e.g. "Network Type:4G" shows as "4G", and this stripped text is what the upload
            // sends as nw.
            txtNw.setText(nw.replaceAll("Network Type:",""));

            // The photo decode starts last, after the labels are filled.
            new ImageLoadTask(url1).execute();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }



    }

    /**
     * Decodes the photo off the UI thread and sets it in onPostExecute, which runs on the UI
     * thread; the url is a file path for BitmapFactory.decodeFile, which returns null for a file
     * it cannot decode, and a null bitmap leaves the image view empty.
     */
    class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;

        public ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
               return BitmapFactory.decodeFile(url);



            } catch (Exception e) {
                // A decode exception is logged and treated like a missing image.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ivDetail.setImageBitmap(bitmap);
        }
    }


    /**
     * Uploading the file to server
     * */
    private class UploadPointToServer extends AsyncTask<Void, Integer, String> {
        /**
         * Resets the bar before the background upload starts; progress then arrives through
         * publishProgress from the multipart listener.
         */
        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread for each publishProgress call; the bar is made visible here, so it
         * stays hidden until bytes start moving.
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
            // Returns the server text or an error string, and onPostExecute inspects that text.
            return uploadFile();
        }

        /**
         * Builds a multipart POST to the configured server's uploadPoint.php with the basic-auth
         * header and sends it; it returns the body for status 200, a message naming the status
         * code otherwise, or the exception text for protocol and I/O errors.
         */
        @SuppressWarnings("deprecation")
        private String uploadFile() {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Configure.server() + "/uploadPoint.php");

            // Adding authorization header
            httppost.setHeader("Authorization", Configure.basicAuth);

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Turns bytes sent into a whole percentage: with totalSize 8192
                                // and 2048 sent, 2048/8192f is 0.25, times 100 gives 25; the int
                                // cast truncates, so 99.9 becomes 99.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // Adding file data to http body

                File imgFile1 = new  File(url1);

                // The photo part is skipped only when the path text is exactly NULL.
                if(!imgFile1.toString().equals("NULL")) {
                    entity.addPart("image", new FileBody(imgFile1));
                }





                // Extra parameters if you want to pass to server
                entity.addPart("name",
                        new StringBody(txtName.getText().toString()));

                // user and id come from the extras, not from labels.
                entity.addPart("user",
                        new StringBody(user));
                entity.addPart("id",
                        new StringBody(id));



                entity.addPart("lat",
                        new StringBody(lat));

                entity.addPart("long",
                        new StringBody(lon));

                // Line breaks in the location become commas, e.g. "Street\nCity" is sent as
                // "Street,City".
                entity.addPart("loc",
                        new StringBody(txtLoc.getText().toString().replaceAll("\n",",")));

                entity.addPart("nw",
                        new StringBody(txtNw.getText().toString()));

                entity.addPart("ward",
                        new StringBody(txtWard.getText().toString()));


                entity.addPart("dist",
                        new StringBody(txtdist.getText().toString()));


                entity.addPart("ulb",
                        new StringBody(txtulb.getText().toString()));


                entity.addPart("ctype",
                        new StringBody(txtctype.getText().toString()));
                entity.addPart("ltype",
                        new StringBody(txtltype.getText().toString()));
                entity.addPart("dm",
                        new StringBody(txtdm.getText().toString()));
                entity.addPart("dms",
                        new StringBody(txtdms.getText().toString()));
                entity.addPart("cable",
                        new StringBody(txtcable.getText().toString()));
                entity.addPart("dsol",
                        new StringBody(txtdsol.getText().toString()));
                entity.addPart("cableco",
                        new StringBody(txtcableco.getText().toString()));
                entity.addPart("onoff",
                        new StringBody(txtonoff.getText().toString()));

                entity.addPart("e1",
                        new StringBody(txte1.getText().toString()));
                entity.addPart("curr",
                        new StringBody(txtcurr.getText().toString()));
                entity.addPart("pow",
                        new StringBody(txtpow.getText().toString()));
                entity.addPart("trno",
                        new StringBody(txttrno.getText().toString()));
                entity.addPart("pno",
                        new StringBody(txtpno.getText().toString()));
                entity.addPart("rrno",
                        new StringBody(txtrrno.getText().toString()));
                entity.addPart("phase",
                        new StringBody(txtphase.getText().toString()));
                entity.addPart("volt",
                        new StringBody(txtvolt.getText().toString()));

                entity.addPart("remark",
                        new StringBody(txtRemark.getText().toString()));

                // timestamp, acc, prov and land are sent straight from the extras.
                entity.addPart("ts",
                        new StringBody(timestamp));

                entity.addPart("accu",
                        new StringBody(acc));

                entity.addPart("prov",
                        new StringBody(prov));

                entity.addPart("land",
                        new StringBody(land));




                // This must run before execute, because the listener divides by totalSize while
                // the body is being written.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 reads the body; any other code returns a message naming it, e.g.
                // 500 gives "Error occurred! Http Status Code: 500".
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            } finally {
                // Runs whether the call succeeded or threw, so the connection manager is always
                // shut down.
                httpclient.getConnectionManager().shutdown();
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {


            // Success means the reply contains this exact text; only then is the point marked
            // synced in the database and the sync button hidden, before the dialog leaves the
            // screen.
            if(result.contains("File uploaded successfully")){


                // showing the server response in an alert dialog
                showAlert("File Uploaded Successfully!");

                // Change phone-uploaded flag in DB
                db.updateSyncPoint(id);
                // hide sync button
                sync.setVisibility(View.GONE);

                super.onPostExecute(result);
            }
            else {
                // The failure text, such as a status message or an exception string, goes to the
                // same dialog, whose OK still leaves this screen.
                showAlert(result);
            }
        }

    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; it starts ViewPoints and finishes
     * this activity.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PointDetail.this);
        builder.setMessage(message).setTitle("").setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                Intent newIntent = new Intent(
                                        getApplicationContext(),
                                        ViewPoints.class);

                                startActivity(newIntent);
                                finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog can be cancelled, so back dismisses it without deleting; on OK the point row is
     * removed first and then its poles, both by this point's id.
     */
    private void deleteAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(PointDetail.this);
        builder.setMessage(message).setTitle("").setCancelable(true)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Delete the point and its poles from DB
                                db.deletePoint(id);
                                db.deletePolebyPoint(id);
                                // The confirmation goes through showAlert, so its OK returns to
                                // ViewPoints.
                                showAlert("Point & Poles deleted.");
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


}
