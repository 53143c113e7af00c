/*
 * Drives PoleAdder under Robolectric from the Add Poles button of the point detail screen. The
 * tests feed it simulated location fixes, a camera that writes a photo into the file named in its
 * intent, the geocoding service and spinner choices. They then tap Upload and check either the
 * alert text or the saved pole. The tests cover a full save, the order of the checks, a fix
 * broadcast right after creation, a photo result that arrives after recreation, and the
 * back-button prompt.
 */
package alnoto.com.JSRKtka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Job 6: the pole form, from PointDetail's Add Poles to the saved pole, and its checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoleAdderTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The id of the point that phone() adds. It is used to look up the saved pole and to check the
     * fid passed to the pole list.
     */
    private String pointId;

    @Before
    public void phone() {
        // Granted before any form opens, so location updates can be registered and the network
        // type read.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // LTE is what the saved pole records as "Network Type: 4G" in nw.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Each test starts with one unsynced point named Junction.
        pointId = TestSupport.addPoint(context, "Junction", "FALSE");
    }

    /** FileProvider keeps its roots from the first test, whose files folder is gone after it. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static map, reached by reflection and emptied so that
        // FileProvider builds its roots again from the current application's directories. If the
        // field name changes, getDeclaredField throws NoSuchFieldException and every test fails in
        // this method.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Opens the first point on the detail screen, clicks Add Poles and returns the intent that
     * started, so PoleAdder gets the same extras as in the app.
     */
    private static Intent addPoles() {
        PointDetail detail = ScreensTest.openPoint(0);
        detail.findViewById(R.id.btnAddPoles).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    private static PoleAdder open() {
        // setup runs create through resume and makes the window visible.
        // aFixBeforeTheMapIsReadyFillsTheForm builds with create alone.
        return Robolectric.buildActivity(PoleAdder.class, addPoles()).setup().get();
    }

    private static Location location(float accuracy, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.9716);
        location.setLongitude(77.5946);
        location.setAccuracy(accuracy);
        // Only the wall-clock time is aged, and the elapsed-realtime stamp is always now. An age
        // of 12500 still trips the 12-second alert, so the form judges staleness by getTime.
        location.setTime(System.currentTimeMillis() - age);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void fix(float accuracy, long age) {
        // TrackGPS asks for at most one fix a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(locationManager).simulateLocation(location(accuracy, age));
        // Runs the queued listener call and the local broadcast, so the form shows the fix before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera: writes a photo into the file that the intent names and answers RESULT_OK. */
    private void photo(PoleAdder form, int button, int width, int height, int color) throws Exception {
        Intent camera = shoot(form, button, width, height, color);
        // Answers the request that started the camera with RESULT_OK and no data intent, as a
        // camera that writes to EXTRA_OUTPUT does.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Opens the camera and writes the photo, unless width is 0; returns the camera's intent. */
    private Intent shoot(PoleAdder form, int button, int width, int height, int color) throws Exception {
        form.findViewById(button).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the content URI back to a file by its last path segment under the external Pictures
        // directory, which assumes the form saves its photos flat in that directory.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        // A width of 0 writes nothing, which stands for a camera that answers OK without a photo.
        if (width > 0) {
            try (OutputStream out = new FileOutputStream(file)) {
                TestSupport.photo(out, width, height, color);
            }
        }
        return camera;
    }

    /**
     * Selects the last item whose text equals value. If none matches, the selection stays as it
     * was and the assert fails with the expected value.
     */
    private static void select(PoleAdder form, int spinner, String value) {
        Spinner view = form.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).toString().equals(value))
                view.setSelection(i);
        }
        // the selection listeners run on the next layout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(value, view.getSelectedItem().toString());
    }

    /**
     * Fills the pole number, span and remarks, chooses a value on every spinner, and sets two
     * lights with their types and powers. These are the values that the saved pole is compared
     * against.
     */
    private static void fill(PoleAdder form) {
        ((EditText) form.findViewById(R.id.txtPName)).setText("P-42");
        ((EditText) form.findViewById(R.id.txtpspan)).setText("30");
        ((EditText) form.findViewById(R.id.txtRemarks)).setText("leaning");
        int[] spinners = {R.id.txtptype, R.id.txtpheight, R.id.txtpstatus, R.id.txtmheight, R.id.txtrwidth,
                R.id.txtlstatus, R.id.txtlcon, R.id.txtpwire, R.id.txtal, R.id.txtoh, R.id.txtaa, R.id.txtdsol};
        String[] values = {"RCC", "9 m", "Bent", "8 m", "5 to 10 m", "Working", "Overhead", "Internal", "1 m", "Yes",
                "15 degrees", "No"};
        for (int i = 0; i < spinners.length; i++)
            select(form, spinners[i], values[i]);
        select(form, R.id.txtlcount, "2");
        select(form, R.id.txtl1, "LED");
        select(form, R.id.txtl1power, "36 W");
        select(form, R.id.txtl2, "Conventional");
        select(form, R.id.txtl2power, "70 W");
    }

    /** Taps Upload and answers the alert that it shows, if any. */
    private static String upload(PoleAdder form) {
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btnUpload).performClick();
        // If the latest dialog is still the one seen before the tap, Upload showed no alert and
        // the result is null. Otherwise the alert's OK is pressed and its message returned.
        return ShadowAlertDialog.getLatestAlertDialog() == before ? null : TestSupport.okOnLatestAlert();
    }

    private static int red(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    @Test
    public void aCompleteFormSavesThePoleWithItsMergedPhoto() throws Exception {
        PoleAdder form = open();
        // A fresh fix accurate to 4 m, which passes both location checks.
        fix(4f, 0);
        assertEquals("12.9716", ((TextView) form.findViewById(R.id.txtlat)).getText().toString());
        assertEquals("gps", ((TextView) form.findViewById(R.id.txtpo)).getText().toString());

        photo(form, R.id.btnCapturePointImageOpen, 1600, 1200, Color.RED);
        // By now the form has started the address lookup with the fix's coordinates.
        Intent lookup = shadowOf(context).getNextStartedService();
        assertEquals(12.9716, lookup.getDoubleExtra("alnoto.com.jsr530.LOCATION_LATITUDE_DATA_EXTRA", 0), 1e-9);
        IntentServiceController<GeoAddressIntentService> geo = Robolectric.buildIntentService(GeoAddressIntentService.class, lookup).create();
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "1 Main Road");
        address.setAddressLine(1, "Bengaluru");
        shadowOf(geo.get().geocoder).setFromLocation(Collections.singletonList(address));
        // Runs onHandleIntent synchronously with the shadow geocoder's two-line address, and the
        // form writes the joined lines into txtLoc.
        geo.handleIntent();
        assertEquals("1 Main Road\nBengaluru", ((TextView) form.findViewById(R.id.txtLoc)).getText().toString());
        Thread.sleep(1100); // the photo files are named to the second
        // A portrait photo this time, so the merge is checked with two orientations.
        photo(form, R.id.btnCapturePointImageClose, 1200, 1600, Color.BLUE);
        fill(form);

        // null means Upload showed no alert.
        assertNull(upload(form));

        List<Pole> poles = new DatabaseHandler(context).getPolebyPoint(Integer.parseInt(pointId));
        assertEquals(1, poles.size());
        Pole pole = poles.get(0);
        // The pole is saved as not uploaded, with accuracy "4.0" and provider "gps" taken from the
        // fix.
        assertEquals("Junction|P-42|12.9716|77.5946|1 Main Road\nBengaluru|RCC|9 m|30|Bent|8 m|5 to 10 m|Bent|Working|Overhead"
                        + "|Internal|1 m|Yes|15 degrees|No|2|LED|36 W|Conventional|70 W|4.0|gps|FALSE|Network Type: 4G|user-Junction",
                String.join("|", pole.pointname, pole.pname, pole.lat, pole.lon, pole.loc, pole.ptype, pole.pheight,
                        pole.pspan, pole.pstatus, pole.mheight, pole.rwidth, pole.pd, pole.lstatus, pole.lcon, pole.pwire,
                        pole.al, pole.oh, pole.aa, pole.dsol, pole.lcount, pole.l1type, pole.l1power, pole.l2type,
                        pole.l2power, pole.accu, pole.prov, pole.upload, pole.nw, pole.user));
        // The form puts text of its own before the typed remark. Only the two ends are fixed, so
        // only they are checked.
        assertTrue(pole.remarks, pole.remarks.startsWith("LTS: ") && pole.remarks.endsWith(" | leaning"));

        // both photos are merged at an eighth of their size, so that camera photos fit in memory
        Bitmap merged = BitmapFactory.decodeFile(pole.url);
        // At an eighth, 1600x1200 becomes 200x150 and 1200x1600 becomes 150x200. Side by side they
        // give 200 + 150 = 350 wide and max(150, 200) = 200 high.
        assertEquals(350, merged.getWidth());
        assertEquals(200, merged.getHeight());
        // Pixel (2, 2) lies in the red photo but under the overlaid text, which darkens it. The
        // thresholds leave room for blur from scaling and compression.
        assertTrue("text overlay on the light photo", red(merged, 2, 2) < 0x90);
        assertTrue("light photo", red(merged, 195, 145) > 0xB0);
        // x = 325 lies in the second photo, which spans 200 to 349, so the pixel must be blue.
        assertTrue("pole number photo", Color.blue(merged.getPixel(325, 175)) > 0xB0 && red(merged, 325, 175) < 0x40);

        Intent list = shadowOf(form).getNextStartedActivity();
        assertEquals(ViewPoles.class.getName(), list.getComponent().getClassName());
        // After a save, the form opens the pole list for its own point and finishes.
        assertEquals(pointId, list.getStringExtra("fid"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void uploadStopsAtTheFirstCheckThatFails() throws Exception {
        PoleAdder form = open();
        // A fix 12.5 s old fails the 12-second check.
        fix(4f, 12500);
        assertEquals("Last location not updated in 12 seconds", upload(form));
        fix(20f, 0);
        assertEquals("Wait for Accuracy to be within 15 meters", upload(form));
        // A fix at 20 m is refused and one at 15 m passes, so the 15 m limit is inclusive.
        fix(15f, 0);
        assertEquals("Pls fill pole number!", upload(form));
        fill(form);
        select(form, R.id.txtl2power, "No Selection");
        assertEquals("Pls select Light 2 Power", upload(form));
        // With the count set to Multiple, the count's own message comes first even though light 2
        // power is still unset.
        select(form, R.id.txtlcount, "Multiple");
        assertEquals("Pls select Multiple Light Count", upload(form));
        select(form, R.id.txtlcount, "2");
        select(form, R.id.txtl2power, "70 W");
        // The photos are checked only after every field passes.
        assertEquals("Pls capture Light picture !", upload(form));
        photo(form, R.id.btnCapturePointImageOpen, 40, 30, Color.RED);
        assertEquals("Pls capture Pole No. picture !", upload(form));
        Thread.sleep(1100); // the photo files are named to the second
        Intent camera = shoot(form, R.id.btnCapturePointImageClose, 0, 0, 0);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // A camera that wrote no file gets past every alert. The failure then shows as a toast
        // with the exception text, and no pole is saved.
        assertNull("a camera that wrote no photo", upload(form));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.lang.NullPointerException"));
        assertTrue(new DatabaseHandler(context).getAllPoles().isEmpty());

        // With battery saver on, Upload shows its own alert, and pressing OK finishes the form.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        form.findViewById(R.id.btnUpload).performClick();
        assertEquals("Battery saver on. Pls turn off !", TestSupport.okOnLatestAlert());
        assertTrue(form.isFinishing());
    }

    @Test
    public void aFixBeforeTheMapIsReadyFillsTheForm() {
        // Only create has run, yet sendBroadcastSync reaches the form at once, so the form
        // registers its broadcast receiver in onCreate.
        PoleAdder form = Robolectric.buildActivity(PoleAdder.class, addPoles()).create().get();
        LocalBroadcastManager.getInstance(form).sendBroadcastSync(new Intent("alnoto.com.JSRKtka.broadcast")
                .putExtra("alnoto.com.JSRKtka.location", location(4f, 0)));
        assertEquals("12.9716", ((TextView) form.findViewById(R.id.txtlat)).getText().toString());
    }

    @Test
    public void aPhotoTakenWhileTheFormIsRecreatedIsKept() throws Exception {
        ActivityController<PoleAdder> controller = Robolectric.buildActivity(PoleAdder.class, addPoles()).setup();
        shoot(controller.get(), R.id.btnCapturePointImageOpen, 40, 30, Color.RED);
        // The photo is shot on the first instance but its result goes to the recreated one, whose
        // open-photo button turns invisible. This shows the pending photo survives recreation.
        PoleAdder form = controller.recreate().get();
        form.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(View.INVISIBLE, form.findViewById(R.id.btnCapturePointImageOpen).getVisibility());

        Thread.sleep(1100); // the photo files are named to the second
        photo(form, R.id.btnCapturePointImageClose, 30, 40, Color.BLUE);
        fill(form);
        fix(4f, 0);
        // The fix comes after the form is filled, and the save still goes through to one pole.
        assertNull(upload(form));
        assertEquals(1, new DatabaseHandler(context).getPolebyPoint(Integer.parseInt(pointId)).size());
    }

    @Test
    public void backAsksBeforeLeaving() {
        PoleAdder form = open();
        form.onBackPressed();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave this form? All unsaved data will be lost", shadowOf(alert).getMessage().toString());
        // The negative button keeps the form open. The second back press is confirmed with OK, and
        // the form finishes.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(!form.isFinishing());
        form.onBackPressed();
        TestSupport.okOnLatestAlert();
        assertTrue(form.isFinishing());
    }
}
