/*
 * Collects one survey record for a pole and its lights: form fields, two camera photos and a live
 * location fix. The record is saved through DatabaseHandler.addPole, and ViewPoles is then opened
 * for the same fid. Location fixes arrive as local broadcasts, which MyReceiver turns into the
 * shown coordinates, accuracy, fix time and map view. Taking the first photo also asks
 * GeoAddressIntentService for an address, and AddressResultReceiver writes it into txtLoc. The
 * light-count spinner decides which light type and power rows are shown, and each type spinner
 * picks the list of power values. Saving needs a fix newer than ten seconds, accuracy of at most
 * 15 meters, every required field and both photos; the photos and a text overlay are merged into
 * the first photo's file before the record is written.
 */
package alnoto.com.JSRKtka;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Started with the string extras user, fname and fid. fname is shown in txtName, and fid is passed
 * into the Pole and handed back to ViewPoles after a save.
 */
public class PoleAdder extends AppCompatActivity {

    /**
     * Created in onCreate and used only by the upload click, which adds one Pole per successful
     * save.
     */
    DatabaseHandler db;
    // LogCat tag
    private static final String TAG = MainActivity.class.getSimpleName();

    // Camera activity request codes
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;

    /**
     * Type values for getOutputMediaFile: 1 names the file IMG_ plus the time and .jpg, 2 names it
     * VID_ plus the time and .mp4, and any other value gives null. Only the image type is passed
     * in this class.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * FileProvider URIs handed to the camera as its output target. A non-null value means that
     * photo's capture was started and not later cancelled or failed, and upload refuses to save
     * while either one is null.
     */
    private Uri fileUri1, fileUri2;
    /**
     * txtlat and txtlon hold the coordinates as text, and those strings are what upload saves.
     * txtac, txtpo and txtts show accuracy, provider and fix time from the last broadcast and are
     * saved too. txtEmbed is used to render the overlay text.
     */
    private TextView tvName,txtName, txtLoc, txtEmbed,tvl1, tvl2, tvl3,tvlm,tvl1power, tvl2power, tvl3power,tvlmpower,tvlcount,tvlmcount,tvlcon,tvconne,tval,txtNw,txtts,txtac,txtpo,txtlat,txtlon;
    private ImageView imgPreview1, imgPreview2;
    private VideoView vidPreview;
    private Button btnCapturePictureOpen,btnCapturePictureClose;
    private ImageButton btnUpload;
    /**
     * Copies of the fname and fid extras; id is also the extra given to ViewPoles after a save.
     */
    private String name, id;

    /**
     * Set to mCurrentPhoto1 just before saving, so the stored path is the file that the merged
     * image overwrites.
     */
    private String filePath1 = null;
    private String filePath2 = null;
    /**
     * Formatted as dd-MM-yyyy HH:mm:ss in the default locale. It is set at start and reset twice
     * during upload, and the value taken just before addPole is the one saved.
     */
    private String timestamp = null;
    /**
     * Value of the user extra, passed to the Pole as given, including null when the extra is
     * absent.
     */
    private String user = null;
    private String lat = null;
    private String lon = null;

    private int flag = 0;
    private boolean IStatus = false;
    /**
     * Written both by each location broadcast and by captureImage(1), which reads TrackGPS.
     * Whichever runs last wins, and captureImage sends these values to the address service.
     */
    double longitude;
    double latitude;
    /**
     * Set to 1 once that photo's preview is shown. After that, a later OK result for the same slot
     * leaves the preview alone, and a cancel no longer clears its URI.
     */
    private int photoFlag1 = 0;
    private int photoFlag2 = 0;
    /**
     * Holds 1 or 2, set just before the camera is launched and read by onActivityResult to pick
     * the preview to update. With its initial 0, a result updates neither preview.
     */
    private int currentPhoto = 0;
    private ProgressBar progressBar;
    long totalSize = 0;
    boolean fstatus = false;
    /**
     * Overlay bitmap taken from txtEmbed's drawing cache during upload and drawn over the top-left
     * corner of the first photo.
     */
    Bitmap bmp;
    /**
     * Absolute paths of the files the camera writes into, set by getOutputMediaFileUri before each
     * launch. The merged image later overwrites the file at mCurrentPhoto1; the second photo's
     * file is read but not written.
     */
    private String mCurrentPhoto1;
    private String mCurrentPhoto2;
    private BroadcastReceiver statusReceiver;
    /**
     * Used only when the first photo is taken. It reads a position for the address lookup or, when
     * it cannot get a location, shows its settings prompt.
     */
    private TrackGPS gps;
    private TextView tvDesc;
    private TableLayout tblDet;

    /**
     * Null until the map fragment's onMapReady runs.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;

    /**
     * Passed unchanged as the fetch-type extra of every address request.
     */
    int fetchType = 2;

    /**
     * Time of the last received fix, null until the first location broadcast; upload measures the
     * fix's age against it.
     */
    private Date LTS;
    /**
     * Accuracy in meters of the last fix. Upload refuses to save while it is above 15, and the map
     * circle uses it as its radius.
     */
    private double accuracy;

    public AddressResultReceiver mResultReceiver;

    /**
     * Registered in onCreate and onResume and unregistered in onPause, so fixes that arrive while
     * the activity is paused are not seen.
     */
    private MyReceiver myReceiver;
    private String locationAdd;

    /**
     * Every spinner that upload checks treats the item text "No Selection" as no answer.
     */
    private Spinner txtconne,txtl1,txtl2,txtl3,txtlm,txtlcount,txtlmpower,txtl1power,txtl2power, txtl3power,txtptype,txtmheight,txtpheight,txtrwidth,txtpd,txtlstatus,txtal,txtoh,txtaa,txtdsol,txtlcon,txtpwire;
    private EditText txtpspan,txtRemarks;
    public Location lastKnownLoc;
    /**
     * Power values saved for light rows 1 to 3 and for the multiple-light row. They start as empty
     * strings, and upload fills only those the chosen light count uses. With count 2, l1pow and
     * l2pow get the selected powers while l3pow and lmpow are saved as empty strings.
     */
    private String l1pow,l2pow,l3pow,lmpow;
    /**
     * txtlmcount is a free-text count used only when the light count is Multiple, and upload only
     * checks that it is not empty. txtPName holds the pole number, which is required and drawn on
     * the overlay.
     */
    private EditText txtlmcount,txtPName;

    /**
     * Looks up the views, hides every light row, fills the spinners from array resources, reads
     * the intent extras, labels the network type and attaches every listener. The battery-saver
     * and map steps run early but do not stop the rest of this setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pole_adder);

        txtPercentage = findViewById(R.id.txtPercentage);


        txtLoc=findViewById(R.id.txtLoc);
        txtlmcount = findViewById(R.id.txtlmcount);

        tvName=findViewById(R.id.tvName);
        txtEmbed=findViewById(R.id.txtEmbed);

        btnUpload = findViewById(R.id.btnUpload);
        progressBar = findViewById(R.id.progressBar);
        imgPreview1 = findViewById(R.id.imgPreview1);
        imgPreview2 = findViewById(R.id.imgPreview2);
        // isPowerSaveMode exists only from API 21, so older devices skip the check. When saver is
        // on, finish() only marks the activity to close, and onCreate still runs to its end.
        PowerManager powerMgr =  (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        }
        else {
            if (powerMgr.isPowerSaveMode() )
            {
                showAlert("Battery saver on. Pls turn off !");
                finish();
            }
        }

        myReceiver = new MyReceiver();

        try {

            // getMapAsync returns at once, and the map arrives later through onMapReady. Until
            // then MyReceiver updates the text fields but skips drawing.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                    }
                });

            } else {
                // Without the fragment, googleMap stays null for the activity's life, so fixes
                // still fill the fields but nothing is drawn.
                Toast.makeText(this, "Error - Map Fragment was null!!", Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e)
        {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }

        vidPreview = findViewById(R.id.videoPreview);
        txtlat=findViewById(R.id.txtlat);
        txtlon=findViewById(R.id.txtlon);
        tvl1=findViewById(R.id.tvl1);
        tvl1power=findViewById(R.id.tvl1power);
        tvl2=findViewById(R.id.tvl2);
        tvl2power=findViewById(R.id.tvl2power);
        tvl3=findViewById(R.id.tvl3);
        tvl3power=findViewById(R.id.tvl3power);

        tvlm=findViewById(R.id.tvlm);
        tvlmcount=findViewById(R.id.tvlmcount);
        tvlmpower=findViewById(R.id.tvlmpower);


        gps = new TrackGPS(PoleAdder.this);

        // MyReceiver reads the location extra of this app-local action; LocalBroadcastManager only
        // delivers intents sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver((myReceiver),
                new IntentFilter("alnoto.com.JSRKtka.broadcast")
        );


        btnCapturePictureOpen = findViewById(R.id.btnCapturePointImageOpen);
        btnCapturePictureClose = findViewById(R.id.btnCapturePointImageClose);

        txtName = findViewById(R.id.txtName);
        txtNw=findViewById(R.id.tvNw);
        txtac = findViewById(R.id.txtac);
        txtpo = findViewById(R.id.txtpo);
        txtts = findViewById(R.id.txtts);
        // This replaces the view looked up earlier under tvName, so from here on tvName refers to
        // the view with id tvPName.
        tvName=findViewById(R.id.tvPName);
        txtPName=findViewById(R.id.txtPName);
        txtpspan=findViewById(R.id.txtpspan);
        txtRemarks=findViewById(R.id.txtRemarks);
        txtlcount=findViewById(R.id.txtlcount);
        txtmheight=findViewById(R.id.txtmheight);
        txtpheight=findViewById(R.id.txtpheight);
        txtlstatus=findViewById(R.id.txtlstatus);
        txtal=findViewById(R.id.txtal);
        txtoh=findViewById(R.id.txtoh);
        txtaa=findViewById(R.id.txtaa);
        txtdsol=findViewById(R.id.txtdsol);
        txtptype=findViewById(R.id.txtptype);
        txtrwidth=findViewById(R.id.txtrwidth);
        // txtpd is the spinner with id txtpstatus; it gets the okd list below.
        txtpd=findViewById(R.id.txtpstatus);
        txtlcon=findViewById(R.id.txtlcon);
        txtpwire=findViewById(R.id.txtpwire);
        txtl1=findViewById(R.id.txtl1);
        txtl1power=findViewById(R.id.txtl1power);
        txtl2=findViewById(R.id.txtl2);
        txtl2power=findViewById(R.id.txtl2power);
        txtl3=findViewById(R.id.txtl3);
        txtl3power=findViewById(R.id.txtl3power);
        txtlm=findViewById(R.id.txtlm);
        txtlmpower=findViewById(R.id.txtlmpower);

        // Starting from empty strings means rows that the chosen count does not use are saved as
        // empty values rather than null.
        l1pow ="";
        l2pow = "";
        l3pow = "";
        lmpow = "";

        // All light rows start hidden, and the count spinner's listener shows the rows that match
        // the chosen count.
        txtl1.setVisibility(View.GONE);
        txtl1power.setVisibility(View.GONE);
        tvl1power.setVisibility(View.GONE);
        tvl1.setVisibility(View.GONE);

        txtl2.setVisibility(View.GONE);
        txtl2power.setVisibility(View.GONE);
        tvl2power.setVisibility(View.GONE);
        tvl2.setVisibility(View.GONE);

        txtl3.setVisibility(View.GONE);
        txtl3power.setVisibility(View.GONE);
        tvl3power.setVisibility(View.GONE);
        tvl3.setVisibility(View.GONE);

        txtlm.setVisibility(View.GONE);
        txtlmcount.setVisibility(View.GONE);
        txtlmpower.setVisibility(View.GONE);
        tvlmcount.setVisibility(View.GONE);
        tvlmpower.setVisibility(View.GONE);
        tvlm.setVisibility(View.GONE);

        db = new DatabaseHandler(this);


        // Start-up value only; upload overwrites it before the record is built.
        timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

        // Each of these touch listeners calls disableAll, which takes focus off the text inputs
        // before a spinner opens. Each returns false, so the touch still reaches the spinner and
        // opens its list. Because disableAll also checks battery saver, touching a spinner with
        // saver on shows the alert every time.
        txtlcount.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });

        txtl1.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });

        txtaa.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtal.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtlcon.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtl1power.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtl2.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtl2power.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });

        txtl3.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtl3power.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtlstatus.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });

        txtpwire.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtlm.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtlmpower.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtptype.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        // A View keeps a single touch listener, so this one replaces the listener set on
        // txtlstatus above, with the same behavior.
        txtlstatus.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtpheight.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });

        txtmheight.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtdsol.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });
        txtrwidth.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                disableAll();
                return false;
            }
        });

        // The ltype adapter is shared by the four light-type spinners, and yn by txtoh and
        // txtdsol. lpow and cpow are not bound here; the type listeners swap them into the power
        // spinners.
        ArrayAdapter<CharSequence> ltypeadapter = ArrayAdapter.createFromResource(this, R.array.ltype, R.layout.spinner_item);
        ArrayAdapter<CharSequence> lcountadapter = ArrayAdapter.createFromResource(this, R.array.lcount, R.layout.spinner_item);
        ArrayAdapter<CharSequence> mheightadapter = ArrayAdapter.createFromResource(this, R.array.mheight, R.layout.spinner_item);
        ArrayAdapter<CharSequence> pheightadapter = ArrayAdapter.createFromResource(this, R.array.pheight, R.layout.spinner_item);
        ArrayAdapter<CharSequence> ptypeadapter = ArrayAdapter.createFromResource(this, R.array.ptype, R.layout.spinner_item);
        ArrayAdapter<CharSequence> rwidthadapter = ArrayAdapter.createFromResource(this, R.array.rwidth, R.layout.spinner_item);
        ArrayAdapter<CharSequence> ynadapter = ArrayAdapter.createFromResource(this, R.array.yn, R.layout.spinner_item);
        ArrayAdapter<CharSequence> makeadapter = ArrayAdapter.createFromResource(this, R.array.make, R.layout.spinner_item);
        ArrayAdapter<CharSequence> lpowadapter = ArrayAdapter.createFromResource(this, R.array.lpow, R.layout.spinner_item);
        ArrayAdapter<CharSequence> cpowadapter = ArrayAdapter.createFromResource(this, R.array.cpow, R.layout.spinner_item);
        ArrayAdapter<CharSequence> armadapter = ArrayAdapter.createFromResource(this, R.array.arm, R.layout.spinner_item);

        ArrayAdapter<CharSequence> conneadapter = ArrayAdapter.createFromResource(this, R.array.conne, R.layout.spinner_item);
        ArrayAdapter<CharSequence> pwireadapter = ArrayAdapter.createFromResource(this, R.array.pwire, R.layout.spinner_item);
        ArrayAdapter<CharSequence> workadapter = ArrayAdapter.createFromResource(this, R.array.work, R.layout.spinner_item);
        ArrayAdapter<CharSequence> bclampadapter = ArrayAdapter.createFromResource(this, R.array.bclamp, R.layout.spinner_item);
        ArrayAdapter<CharSequence> okdadapter = ArrayAdapter.createFromResource(this, R.array.okd, R.layout.spinner_item);

        // Drop-down rows use the platform layout, while the closed spinner uses spinner_item.
        ltypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lcountadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mheightadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pheightadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ptypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rwidthadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ynadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bclampadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        makeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        armadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conneadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pwireadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        okdadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        txtptype.setAdapter(ptypeadapter);
        txtmheight.setAdapter(mheightadapter);
        txtrwidth.setAdapter(rwidthadapter);
        txtpd.setAdapter(okdadapter);
        txtlcount.setAdapter(lcountadapter);
        txtl1.setAdapter(ltypeadapter);
        txtlstatus.setAdapter(workadapter);
        txtl2.setAdapter(ltypeadapter);
        txtl3.setAdapter(ltypeadapter);
        txtlm.setAdapter(ltypeadapter);
        txtlcon.setAdapter(conneadapter);
        txtpwire.setAdapter(pwireadapter);
        txtpheight.setAdapter(pheightadapter);
        txtal.setAdapter(armadapter);
        txtoh.setAdapter(ynadapter);
        txtaa.setAdapter(bclampadapter);
        txtdsol.setAdapter(ynadapter);

        tblDet = findViewById(R.id.tblDet);

        // With a null Handler, ResultReceiver calls onReceiveResult on the thread that sends the
        // result rather than on the main thread. That is why AddressResultReceiver posts its view
        // change with runOnUiThread.
        mResultReceiver = new AddressResultReceiver(null);


        // Missing extras come back as null. id is later passed to the Pole and to ViewPoles.
        Intent intent = getIntent();
        user = intent.getStringExtra("user");
        name = intent.getStringExtra("fname");
        id = intent.getStringExtra("fid");
        txtName.setText(name);

        // Maps the telephony network type to a label. For example, NETWORK_TYPE_HSPAP gives "3G"
        // and NETWORK_TYPE_LTE gives "4G"; any constant not listed here gives "Unknown".
        TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        int networkType = mTelephonyManager.getNetworkType();
        String nType;

        if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT || networkType == TelephonyManager.NETWORK_TYPE_CDMA ||
                networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
                networkType == TelephonyManager.NETWORK_TYPE_IDEN)
            nType = "2G";
        else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType ==
                TelephonyManager.NETWORK_TYPE_EVDO_0 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                || networkType == TelephonyManager.NETWORK_TYPE_HSDPA || networkType
                == TelephonyManager.NETWORK_TYPE_HSPA || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B || networkType == TelephonyManager.NETWORK_TYPE_EHRPD
                || networkType == TelephonyManager.NETWORK_TYPE_HSPAP)
            nType = "3G";
        else if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
            nType = "4G";
        else
            nType = "Unknown";
        // Appends to the layout's own text, so a label such as "Network" becomes "Network: 4G".
        // That whole string is later saved with the record.
        txtNw.setText(txtNw.getText()+": "+nType);
        // Slot 1 is the photo upload calls the Light picture, and slot 2 the Pole No. picture.
        btnCapturePictureOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // capture picture
                captureImage(1);
            }
        });
        btnCapturePictureClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // capture picture
                captureImage(2);
            }
        });

        // Chooses the power list by type: "LED" with a count of 1, 2 or 3 gets lpow,
        // "Conventional" gets cpow, and any other type keeps the current list. Setting an adapter
        // replaces the list, so the power choice starts again at its first entry.
        txtl1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(txtl1.getSelectedItem().toString().equals("LED") && (txtlcount.getSelectedItem().toString().equals("1") || txtlcount.getSelectedItem().toString().equals("2") || txtlcount.getSelectedItem().toString().equals("3")) ) {
                    txtl1power.setAdapter(lpowadapter);
                }
                else if(txtl1.getSelectedItem().toString().equals("Conventional") ) {
                    txtl1power.setAdapter(cpowadapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same rule as light 1, applied to light 2's type and power.
        txtl2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(txtl2.getSelectedItem().toString().equals("LED") && (txtlcount.getSelectedItem().toString().equals("1") || txtlcount.getSelectedItem().toString().equals("2") || txtlcount.getSelectedItem().toString().equals("3")) ) {
                    txtl2power.setAdapter(lpowadapter);
                }
                else if(txtl2.getSelectedItem().toString().equals("Conventional") ) {
                    txtl2power.setAdapter(cpowadapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Same rule as light 1, applied to light 3's type and power.
        txtl3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(txtl3.getSelectedItem().toString().equals("LED") && (txtlcount.getSelectedItem().toString().equals("1") || txtlcount.getSelectedItem().toString().equals("2") || txtlcount.getSelectedItem().toString().equals("3")) ) {
                    txtl3power.setAdapter(lpowadapter);
                }
                else if(txtl3.getSelectedItem().toString().equals("Conventional") ) {
                    txtl3power.setAdapter(cpowadapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Unlike rows 1 to 3, this ignores the count, because the row is shown only for Multiple.
        txtlm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(txtlm.getSelectedItem().toString().equals("LED") ) {
                    txtlmpower.setAdapter(lpowadapter);
                }
                else if(txtlm.getSelectedItem().toString().equals("Conventional") ) {
                    txtlmpower.setAdapter(cpowadapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Visibility by count: "1" shows row 1, "2" shows rows 1 and 2, and "3" shows rows 1 to 3.
        // "Multiple" shows only the multiple-light row with its count and power, and any other
        // item hides all rows. Hidden rows keep their selections, and upload still saves every
        // type spinner's text whatever the count.
        txtlcount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(txtlcount.getSelectedItem().toString().equals("1") ) {
                    txtl1.setVisibility(View.VISIBLE);
                    tvl1.setVisibility(View.VISIBLE);
                    txtl1power.setVisibility(View.VISIBLE);
                    tvl1power.setVisibility(View.VISIBLE);

                    txtl2.setVisibility(View.GONE);
                    tvl2.setVisibility(View.GONE);
                    txtl2power.setVisibility(View.GONE);
                    tvl2power.setVisibility(View.GONE);

                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);

                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);
                    txtl3power.setVisibility(View.GONE);
                    tvl3power.setVisibility(View.GONE);


                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);
                    txtlmcount.setVisibility(View.GONE);
                    txtlmpower.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpower.setVisibility(View.GONE);
                }
                else if(txtlcount.getSelectedItem().toString().equals("2")) {
                    txtl1power.setVisibility(View.VISIBLE);
                    tvl1power.setVisibility(View.VISIBLE);
                    txtl1.setVisibility(View.VISIBLE);
                    tvl1.setVisibility(View.VISIBLE);

                    txtl2power.setVisibility(View.VISIBLE);
                    tvl2power.setVisibility(View.VISIBLE);
                    txtl2.setVisibility(View.VISIBLE);
                    tvl2.setVisibility(View.VISIBLE);

                    txtl3power.setVisibility(View.GONE);
                    tvl3power.setVisibility(View.GONE);
                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);

                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);


                    txtlmcount.setVisibility(View.GONE);
                    txtlmpower.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpower.setVisibility(View.GONE);
                }
                else if(txtlcount.getSelectedItem().toString().equals("3")) {
                    txtl1power.setVisibility(View.VISIBLE);
                    tvl1power.setVisibility(View.VISIBLE);
                    txtl1.setVisibility(View.VISIBLE);
                    tvl1.setVisibility(View.VISIBLE);

                    txtl2.setVisibility(View.VISIBLE);
                    tvl2.setVisibility(View.VISIBLE);

                    txtl2power.setVisibility(View.VISIBLE);
                    tvl2power.setVisibility(View.VISIBLE);

                    txtl3.setVisibility(View.VISIBLE);
                    tvl3.setVisibility(View.VISIBLE);
                    txtl3power.setVisibility(View.VISIBLE);
                    tvl3power.setVisibility(View.VISIBLE);

                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);

                    txtlmcount.setVisibility(View.GONE);
                    txtlmpower.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpower.setVisibility(View.GONE);
                }

                else if(txtlcount.getSelectedItem().toString().equals("Multiple")) {
                    txtl1power.setVisibility(View.GONE);
                    tvl1power.setVisibility(View.GONE);
                    txtl1.setVisibility(View.GONE);
                    tvl1.setVisibility(View.GONE);

                    txtl2power.setVisibility(View.GONE);
                    tvl2power.setVisibility(View.GONE);
                    txtl2.setVisibility(View.GONE);
                    tvl2.setVisibility(View.GONE);

                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);
                    txtl3power.setVisibility(View.GONE);
                    tvl3power.setVisibility(View.GONE);

                    txtlm.setVisibility(View.VISIBLE);
                    tvlm.setVisibility(View.VISIBLE);
                    txtlmcount.setVisibility(View.VISIBLE);
                    txtlmpower.setVisibility(View.VISIBLE);
                    tvlmcount.setVisibility(View.VISIBLE);
                    tvlmpower.setVisibility(View.VISIBLE);
                }
                else
                {
                    // "No Selection" lands here. With lamp status "Missing", upload accepts it and
                    // saves no powers.
                    txtl1power.setVisibility(View.GONE);
                    tvl1power.setVisibility(View.GONE);
                    txtl1.setVisibility(View.GONE);
                    tvl1.setVisibility(View.GONE);

                    txtl2power.setVisibility(View.GONE);
                    tvl2power.setVisibility(View.GONE);
                    txtl2.setVisibility(View.GONE);
                    tvl2.setVisibility(View.GONE);

                    txtl3.setVisibility(View.GONE);
                    tvl3.setVisibility(View.GONE);
                    txtl3power.setVisibility(View.GONE);
                    tvl3power.setVisibility(View.GONE);

                    txtlm.setVisibility(View.GONE);
                    tvlm.setVisibility(View.GONE);

                    txtlmcount.setVisibility(View.GONE);
                    txtlmpower.setVisibility(View.GONE);
                    tvlmcount.setVisibility(View.GONE);
                    tvlmpower.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        /**
         * Upload button click event
         * */
        btnUpload.setOnClickListener(new View.OnClickListener() {

            // Checks run in a fixed order, and the first one that fails shows its alert and
            // returns, so nothing is written. Only after all of them pass does the code hide the
            // button, build the merged image, add the Pole and move to ViewPoles. An exception at
            // any step is shown as a toast by the outer catch.
            @Override
            public void onClick(View v) {
                try {

                    // Same battery-saver rule as in onCreate, but here the return also stops the
                    // save, not just the form.
                    PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    } else {
                        if (powerMgr.isPowerSaveMode()) {
                            showAlert("Battery saver on. Pls turn off !");
                            finish();
                            return;
                        }

                    }

                    // Age of the last fix in milliseconds; above 10000 the save is refused. The
                    // shown seconds use integer division, so an age of 23500 ms reads as 23
                    // seconds, and an age of exactly 10000 ms still passes.
                    if ((System.currentTimeMillis() - LTS.getTime()) > 10000) {
                        showAlert("Last location not updated in " + Long.toString((System.currentTimeMillis() - LTS.getTime()) / 1000) + " seconds");
                        return;
                    }

                    // An accuracy of exactly 15 passes, while 15.2 meters is refused until a
                    // better fix comes in.
                    if (accuracy > 15) {
                        showAlert("Wait for Accuracy to be within 15 meters");
                        return;
                    }

                    // Required text fields and spinners are checked in the order of these blocks,
                    // and the alert names only the first one missing.
                    if (txtPName.getText().toString().equals("")) {
                        showAlert("Pls fill pole number!");
                        return;
                    }

                    if (txtpspan.getText().toString().equals("")) {
                        showAlert("Pls fill Pole Span!");
                        return;
                    }


                    if (txtptype.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Pole Type");
                        return;
                    }


                    if (txtpwire.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Pole Wiring");
                        return;
                    }

                    if (txtrwidth.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Road Width");
                        return;
                    }



                    if (txtlcon.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Light Connection");
                        return;
                    }

                    if (txtlstatus.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Lamp Status");
                        return;
                    }

                    if (txtal.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Arm Length");
                        return;
                    }

                    if (txtaa.getSelectedItem().toString().equals("No Selection")) {
                        showAlert("Pls select Arm Angle");
                        return;
                    }

                    // The count may stay at "No Selection" only when lamp status is "Missing", and
                    // then no per-light check runs. With count "2", light 1's type and power are
                    // checked before light 2's, so each tap shows a single alert.
                    if (txtlcount.getSelectedItem().toString().equals("No Selection") && !txtlstatus.getSelectedItem().toString().equals("Missing")) {
                        showAlert("Pls select Light Count");
                        return;
                    } else if (txtlcount.getSelectedItem().toString().equals("1")) {

                        if (txtl1.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 1 Type");
                            return;
                        } else if (txtl1power.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 1 Power");
                            return;
                        }
                    } else if (txtlcount.getSelectedItem().toString().equals("2")) {

                        if (txtl1.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 1 Type");
                            return;
                        } else if (txtl1power.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 1 Power");
                            return;
                        } else if (txtl2.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 2 Type");
                            return;
                        } else if (txtl2power.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 2 Power");
                            return;
                        }
                    } else if (txtlcount.getSelectedItem().toString().equals("3")) {
                        if (txtl1.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 1 Type");
                            return;
                        } else if (txtl1power.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 1 Power");
                            return;
                        } else if (txtl2.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 2 Type");
                            return;
                        } else if (txtl2power.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 2 Power");
                            return;
                        } else if (txtl3.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 3 Type");
                            return;
                        } else if (txtl3power.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Light 3 Power");
                            return;
                        }
                    } else if (txtlcount.getSelectedItem().toString().equals("Multiple")) {
                        // The multiple-light count is only checked for being non-empty, not for
                        // being a number.
                        if (txtlmcount.getText().toString().equals("")) {
                            showAlert("Pls select Multiple Light Count");
                            return;
                        } else if (txtlm.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Multiple Light Type");
                            return;
                        } else if (txtlmpower.getSelectedItem().toString().equals("No Selection")) {
                            showAlert("Pls select Multiple Light Power");
                            return;
                        }
                    }

                    timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

                    // The coordinates come from either a location broadcast or the first photo's
                    // TrackGPS read; if neither has filled them, the save waits.
                    if (txtlon.getText().toString().equals("") || txtlat.getText().toString().equals("")) {
                        showAlert("Location coordinates not captured. Pls try again after some time");
                        return;
                    }
                    else if (fileUri1 == null){
                        showAlert("Pls capture Light picture !");
                        return;
                    }
                    else if (fileUri2 == null){
                        showAlert("Pls capture Pole No. picture !");
                        return;
                    }

                    else {
                        // The record points at the first photo's file, which the merged image
                        // overwrites a few steps below.
                        filePath1 = mCurrentPhoto1;
                        // Hiding the button stops a second tap from starting another save while
                        // this one runs.
                        btnUpload.setVisibility(View.INVISIBLE);
                        // Only the powers of rows the count uses are copied. For "Multiple", only
                        // lmpow is set, and l1pow to l3pow stay empty.
                        if(txtlcount.getSelectedItem().toString().equals("1"))
                            l1pow = txtl1power.getSelectedItem().toString();
                        else if(txtlcount.getSelectedItem().toString().equals("2")){
                            l1pow = txtl1power.getSelectedItem().toString();
                            l2pow = txtl2power.getSelectedItem().toString();
                        }
                        else if(txtlcount.getSelectedItem().toString().equals("3")){
                            l1pow = txtl1power.getSelectedItem().toString();
                            l2pow = txtl2power.getSelectedItem().toString();
                            l3pow = txtl3power.getSelectedItem().toString();
                        }
                        else if(txtlcount.getSelectedItem().toString().equals("Multiple")){
                            lmpow = txtlmpower.getSelectedItem().toString();
                        }

                        // The overlay text is three lines: address text, name and pole number,
                        // each followed by a line break. setSingleLine(false) lets them show on
                        // separate lines.
                        txtEmbed.setSingleLine(false);
                        txtEmbed.setText(txtLoc.getText().toString()
                                    + "\n" + txtName.getText().toString()
                                    + "\n" + txtPName.getText().toString() + "\n"
                        );


                        // The drawing cache is only built for a measured and laid-out view.
                        // Measuring with UNSPECIFIED lets the text take its natural size, and
                        // laying it out at 0,0 with that size makes the cache exactly the text
                        // block.
                        txtEmbed.setDrawingCacheEnabled(true);

                        txtEmbed.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        txtEmbed.layout(0, 0, txtEmbed.getMeasuredWidth(), txtEmbed.getMeasuredHeight());

                        // inSampleSize 8 keeps every eighth pixel in each direction, so a
                        // 4000x3000 photo decodes as 500x375, which is 1/64 of the pixels.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;

                        bmp = Bitmap.createBitmap(txtEmbed.getDrawingCache());


                        // Both photos are decoded with inSampleSize 8, as the previews are, so two
                        // full camera photos and their combined bitmap fit in memory.
                        Bitmap photo1 = BitmapFactory.decodeFile(mCurrentPhoto1, options);
                        Bitmap photo2 = BitmapFactory.decodeFile(mCurrentPhoto2, options);

                        // Photo 1 goes on the left with the overlay on its corner, and photo 2
                        // goes to its right. Two 500x375 photos give a 1000x375 result.
                        Bitmap bitmap3 = combineImages(photo1, photo2, bmp);

                        // Writing to mCurrentPhoto1 replaces the camera's original first photo
                        // with the merged JPEG at quality 100. The stream is closed before the
                        // record is written.
                        FileOutputStream out = new FileOutputStream(mCurrentPhoto1);
                        bitmap3.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();


                        timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                        try {
                            // The arguments are positional and must stay in the order the Pole
                            // constructor expects. Two parts are fixed: the literal "FALSE", and a
                            // final remarks string built from "LTS: ", the fix time text, " | "
                            // and the typed remarks, such as "LTS: <fix time> | leaning".
                            db.addPole(new Pole(txtName.getText().toString(),
                                    id,
                                    txtPName.getText().toString(),
                                    filePath1,
                                    txtlat.getText().toString(),
                                    txtlon.getText().toString(),
                                    user,
                                    txtLoc.getText().toString(),
                                    txtptype.getSelectedItem().toString(),
                                    txtpheight.getSelectedItem().toString(),
                                    txtpspan.getText().toString(),
                                    txtpd.getSelectedItem().toString(),
                                    txtmheight.getSelectedItem().toString(),
                                    txtrwidth.getSelectedItem().toString(),
                                    txtpd.getSelectedItem().toString(),
                                    txtlstatus.getSelectedItem().toString(),
                                    txtlcon.getSelectedItem().toString(),
                                    txtpwire.getSelectedItem().toString(),
                                    txtal.getSelectedItem().toString(),
                                    txtoh.getSelectedItem().toString(),
                                    txtaa.getSelectedItem().toString(),
                                    txtdsol.getSelectedItem().toString(),
                                    txtlcount.getSelectedItem().toString(),
                                    txtl1.getSelectedItem().toString(),
                                    l1pow,
                                    txtl2.getSelectedItem().toString(),
                                    l2pow,
                                    txtl3.getSelectedItem().toString(),
                                    l3pow,
                                    txtlm.getSelectedItem().toString(),
                                    txtlmcount.getText().toString(),
                                    lmpow,
                                    txtac.getText().toString(),
                                    txtpo.getText().toString(),
                                    "FALSE",
                                    txtNw.getText().toString(),
                                    timestamp,
                                    "LTS: " + txtts.getText() + " | " + txtRemarks.getText().toString()



                            ));
                            } catch (Exception e) {
                            // A failed insert leaves the user on the form, with the merged image
                            // already written into the first photo's file.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // ViewPoles gets the same fid this form was opened with. finish() removes
                        // this form, so pressing back from the list does not return to it.
                        try {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ViewPoles.class);
                        intent.putExtra("fid", id);
                        startActivity(intent);
                        finish();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                catch(Exception e)
                {
                    // A failure at any step of the checks or the image work shows its message as a
                    // short toast instead of closing the app.
                    Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Takes focus off whichever text input holds it, so the spinner being touched opens without a
     * field keeping focus. With battery saver on, it shows the alert and returns before clearing
     * anything; unlike the upload check, it does not close the form.
     */
    private void disableAll()
    {
        PowerManager powerMgr =  (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        }
        else {
            if (powerMgr.isPowerSaveMode() )
            {
                showAlert("Battery saver on. Pls turn off !");
                return;
            }
        }

        if(txtName.hasFocus())
        {
            txtName.clearFocus();
        }
        if(txtPName.hasFocus())
        {
            txtPName.clearFocus();
        }

        if(txtRemarks.hasFocus())
        {
            txtRemarks.clearFocus();
        }
        
        if(txtpspan.hasFocus()) {
            txtpspan.clearFocus();
        }
        
        if(txtLoc.hasFocus()) {
            txtLoc.clearFocus();
        }

        if(txtlmcount.hasFocus()) {
            txtlmcount.clearFocus();
        }

    }
    /**
     * Previewing the uploaded image
     *
     * @param isImage
     *            flag to identify whether to preview an image or video
     * */
    private void previewMedia(boolean isImage) {
        // Checking whether captured media is image or video
        if (isImage) {
            imgPreview1.setVisibility(View.VISIBLE);
            imgPreview2.setVisibility(View.VISIBLE);
            vidPreview.setVisibility(View.GONE);

            BitmapFactory.Options options = new BitmapFactory.Options();

            // down sizing image
            options.inSampleSize = 8;

            final Bitmap bitmap1 = BitmapFactory.decodeFile(filePath1, options);
            final Bitmap bitmap2 = BitmapFactory.decodeFile(filePath2, options);

            imgPreview1.setImageBitmap(bitmap1);
            imgPreview2.setImageBitmap(bitmap2);

        } else {
            imgPreview1.setVisibility(View.GONE);
            vidPreview.setVisibility(View.VISIBLE);
            vidPreview.setVideoPath(filePath1);
            // start playing
            vidPreview.start();
        }
    }
    /**
     * Back closes the form only after OK in this dialog, because super.onBackPressed is not
     * called. Cancel, or dismissing the dialog, keeps the entered data.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "Do you want to leave this form? All unsaved data will be lost")
                .setTitle("").setCancelable(true).setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }

                });
        builder.create().show();
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by OK, which closes it.
     * show() returns at once, so each caller returns on its own to stop its work.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setTitle("")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    // Places the two photos side by side and draws the text overlay on the top-left corner
    public Bitmap combineImages(Bitmap photo1, Bitmap photo2, Bitmap overlay) {
        // Width is photo1's width plus photo2's width, and height is the taller of the two. For
        // example, a 4000x3000 and a 3000x4000 photo give 7000x4000. RGB_565 keeps no alpha and
        // uses 2 bytes per pixel, so that example needs 56,000,000 bytes.
        Bitmap combined = null;

        int width, height = 0;

        if(photo1.getWidth() >= photo2.getWidth()){
            width = photo1.getWidth();

            height = photo1.getHeight() >= photo2.getHeight() ? photo1.getHeight() : photo2.getHeight() ;
        }
        else{
            width = photo2.getWidth();

            height = photo1.getHeight() >= photo2.getHeight() ? photo1.getHeight() : photo2.getHeight() ;
        }

        width = photo1.getWidth() + photo2.getWidth();

        combined = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // The Canvas draws straight into combined, so the draws below fill the returned bitmap.
        Canvas comboImage = new Canvas(combined);

        // photo1 is drawn at the origin. Where photo2 is taller, the area under photo1 is left
        // unpainted.
        comboImage.drawBitmap(photo1, 0f, 0f, null);
        // overlay is drawn after photo1 so the text lies on top of the light photo; swapping these
        // two draws would hide the text under it.
        comboImage.drawBitmap(overlay, 0f, 0f, null);
        // photo2 starts at an x equal to photo1's width, so the two photos never overlap.
        comboImage.drawBitmap(photo2, photo1.getWidth(), 0f, null);

        return combined;
    }
    /**
     * Records the new file's path in the slot's field (1 for photo 1, any other number for photo
     * 2) and returns a content URI for it. The authority string must match the FileProvider
     * declared in the app manifest, or getUriForFile throws. If getOutputMediaFile gives null, the
     * path call throws, and captureImage's catch shows the exception.
     */
    public Uri getOutputMediaFileUri(int type, int photoNumber) {
        File imageFile = getOutputMediaFile(type);

        if (photoNumber == 1) {
            mCurrentPhoto1 = imageFile.getAbsolutePath();
        } else
            mCurrentPhoto2 = imageFile.getAbsolutePath();

        return FileProvider.getUriForFile(this, "alnoto.com.JSRKtka.fileProvider", imageFile);
    }

    /**
     * FEATURE_CAMERA refers to a camera facing away from the screen, so a device with only a front
     * camera is reported as unsupported.
     */
    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /*
     * Capturing Camera Image will lauch camera app requrest image capture
     */
    private void captureImage(int photoNum) {
        // Slot 1 also reads a position from TrackGPS, shows it and starts the address lookup; slot
        // 2 only launches the camera. In both cases the path, the URI and currentPhoto are set
        // before the launch, because onActivityResult relies on them.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            if (!isDeviceSupportCamera()) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! Your device doesn't support camera",
                        Toast.LENGTH_LONG).show();
            } else {
                if (photoNum == 1) {
                    fileUri1 = getOutputMediaFileUri(MEDIA_TYPE_IMAGE,1);
                    currentPhoto = 1;
                    // The camera writes the full-size photo to this URI. The result intent is not
                    // read; this class decodes the file instead.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri1);

                    if (gps.canGetLocation()) {

                        longitude = gps.getLongitude();
                        latitude = gps.getLatitude();


                        txtlat.setText(Double.toString(latitude));
                        txtlon.setText(Double.toString(longitude));

                        // ResultReceiver is Parcelable, so it travels in the intent, and the
                        // service can send the address back to mResultReceiver.
                        Intent intent = new Intent(this, GeoAddressIntentService.class);
                        intent.putExtra("alnoto.com.jsr530.RECEIVER", mResultReceiver);
                        intent.putExtra("alnoto.com.jsr530.FETCH_TYPE_EXTRA", fetchType);


                        intent.putExtra("alnoto.com.jsr530.LOCATION_LATITUDE_DATA_EXTRA", latitude);
                        intent.putExtra("alnoto.com.jsr530.LOCATION_LONGITUDE_DATA_EXTRA", longitude);

                        startService(intent);

                    } else {
                        // can't get location
                        // GPS or Network is not enabled
                        // Ask user to enable GPS/network in settings
                        gps.showSettingsAlert();
                    }

                    // The camera starts even after the settings prompt; the coordinates then
                    // depend on location broadcasts.
                    startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
                }

                else {
                    fileUri2 = getOutputMediaFileUri(MEDIA_TYPE_IMAGE,2);
                    currentPhoto = 2;
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri2);
                    startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creating file to store image/video
     */

    private File getOutputMediaFile(int type) {
        // External storage location
        File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);



        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the directory cannot be created, the failure is logged and null is returned.
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Oops! Failed create Android File Upload directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /*
     * Here we store the file url as it will be null after returning from camera
     * app
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URIs, the two photo paths and currentPhoto are kept across recreation, so a camera
        // result that arrives after it still finds its slot. The photo flags start again at 0.
        outState.putParcelable("file_uri", fileUri1);
        outState.putParcelable("file_uri2", fileUri2);
        outState.putString("photo1", mCurrentPhoto1);
        outState.putString("photo2", mCurrentPhoto2);
        outState.putInt("current_photo", currentPhoto);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs only when a saved state exists, after onStart, and the keys must match those
        // written in onSaveInstanceState.
        fileUri1 = savedInstanceState.getParcelable("file_uri");
        fileUri2 = savedInstanceState.getParcelable("file_uri2");
        mCurrentPhoto1 = savedInstanceState.getString("photo1");
        mCurrentPhoto2 = savedInstanceState.getString("photo2");
        currentPhoto = savedInstanceState.getInt("current_photo");
    }

    /*
     * Receving activity result method will be called after closing the camera
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Previews are decoded at 1/8 size. Each slot's block runs once, because it sets its flag
        // to 1 and hides that slot's capture button.
        if (resultCode == RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 8;

            if(mCurrentPhoto1 != null && photoFlag1 == 0 && currentPhoto == 1) {
                imgPreview1.setVisibility(View.VISIBLE);
                final Bitmap bitmap1 = BitmapFactory.decodeFile(mCurrentPhoto1, options);
                photoFlag1 = 1;
                imgPreview1.setImageBitmap(bitmap1);
                btnCapturePictureOpen.setVisibility(View.INVISIBLE);

            }
            // Photo 2's block also makes the first preview view visible.
            if(mCurrentPhoto2 != null && photoFlag2 == 0 && currentPhoto == 2) {
                imgPreview1.setVisibility(View.VISIBLE);
                imgPreview2.setVisibility(View.VISIBLE);
                final Bitmap bitmap1 = BitmapFactory.decodeFile(mCurrentPhoto2, options);
                photoFlag2 = 1;
                imgPreview2.setImageBitmap(bitmap1);
                btnCapturePictureClose.setVisibility(View.INVISIBLE);
            }

        } else if (resultCode == RESULT_CANCELED) {

            // A cancel clears only the current slot's URI, and only if that slot has no preview
            // yet, so upload will ask for that photo again.
            if (photoFlag1 != 1 && currentPhoto == 1)
                fileUri1 = null;
            if (photoFlag2 != 1 && currentPhoto == 2)
                fileUri2 = null;
            Toast.makeText(getApplicationContext(),
                    "User cancelled image capture", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // failed to capture image
            fileUri1 = null;
            fileUri2 = null;
            Toast.makeText(getApplicationContext(),
                    "Sorry! Failed to capture image", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on each resume, matching the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter("alnoto.com.JSRKtka.broadcast"));
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause stops fixes from reaching the views while the
        // activity is not in front. LTS then ages, and after a long pause upload waits for a fresh
        // fix.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    private TextView txtPercentage;

    /**
     * This handles the local "alnoto.com.JSRKtka.broadcast" action. Each broadcast that carries a
     * location replaces the shown coordinates, accuracy, fix time and provider, and redraws the
     * map.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract the data – our location
            Location location = intent.getParcelableExtra("alnoto.com.JSRKtka.location");

            // Broadcasts without this extra change nothing.
            if(location != null) {


                txtlat.setText(String.valueOf(location.getLatitude()));
                txtlon.setText(String.valueOf(location.getLongitude()));
                longitude = location.getLongitude();
                latitude = location.getLatitude();

                txtac.setText(String.valueOf(location.getAccuracy()));
                // Date.toString of the fix time; this text is later written into the record's
                // remarks.
                txtts.setText((new Date(location.getTime()).toString()));
                // Timestamp extends Date, so getTime in upload returns the fix time in epoch
                // milliseconds.
                LTS = new Timestamp(location.getTime());
                txtpo.setText(location.getProvider());
                accuracy = location.getAccuracy();

                // A fix can come before onMapReady; the map then shows the next one.
                if (googleMap == null)
                    return;

                // Create a LatLng object for the current location
                LatLng latLng = new LatLng(latitude, longitude);

                // Show the current location in Google Map
                googleMap.clear();

                // The clear above removes the previous marker and circle, so only the newest fix
                // is drawn.
                googleMap.addMarker(new MarkerOptions().position(latLng).title("My Location"));


                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(latLng);
                // The radius in meters equals the reported accuracy, so an accuracy of 8.5 gives
                // an 8.5 m circle.
                circleOptions.radius(accuracy);
                circleOptions.strokeWidth(4);

                googleMap.addCircle(circleOptions);


                // Zoom in the Google Map
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(16)
                        .bearing(0)
                        .tilt(30)
                        .build();
                // The camera moves smoothly from its current view to zoom 16, a 30 degree tilt and
                // north up.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


            }
        }

    }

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
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            imgPreview1.setImageBitmap(result );
        }

    }

    /**
     * Receives the result of the address lookup that captureImage(1) starts.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {

            // Code 0 is handled as success: the text under RESULT_DATA_KEY becomes txtLoc, which
            // the overlay and the record use. Any other code leaves txtLoc as it was.
            if (resultCode == 0) {
                Address address = resultData.getParcelable("alnoto.com.jsr530.RESULT_ADDRESS");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, because onReceiveResult may run on the sending
                        // thread.
                        txtLoc.setText(resultData.getString("alnoto.com.jsr530.RESULT_DATA_KEY"));
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }
}
