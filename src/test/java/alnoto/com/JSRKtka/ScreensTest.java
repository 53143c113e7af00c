/*
 * Robolectric tests that fill the database directly, open the point and pole list screens, and
 * follow a row tap into the detail screen through the intent that the tap starts. openPoint and
 * openPole rebuild that list-to-detail path each time, so every detail screen gets exactly the
 * extras its list put in the intent. UploadTest reuses both helpers. The tests then check the
 * shown fields, which rows and buttons are visible, the intents the buttons start, and deletes
 * confirmed through two alerts.
 */
package alnoto.com.JSRKtka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 5: the lists and the detail screens, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The screens build their own DatabaseHandler on this same application context, so rows
     * written here or by TestSupport.addPoint are what the lists read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(context);

    /** Opens the list and taps row `position`; returns the intent that the tap starts. */
    private static Intent tap(Activity list, int position) {
        ListView listView = list.findViewById(R.id.list);
        // The view is null, and the position doubles as the row id. The list's click listener is
        // what builds and starts the detail intent.
        listView.performItemClick(null, position, position);
        // The list is expected to finish itself once a row is tapped. getNextStartedActivity then
        // removes that intent from the shadow's queue.
        assertTrue(list.isFinishing());
        return shadowOf(list).getNextStartedActivity();
    }

    static PointDetail openPoint(int position) {
        Intent intent = tap(Robolectric.setupActivity(ViewPoints.class), position);
        return Robolectric.buildActivity(PointDetail.class, intent).setup().get();
    }

    static PoleDetail openPole(String fid, int position) {
        // The fid extra chooses whose poles the list shows: a point's id, or "-99" for every pole,
        // as the all-poles test below relies on.
        Intent intent = tap(Robolectric.buildActivity(ViewPoles.class, new Intent().putExtra("fid", fid)).setup().get(), position);
        return Robolectric.buildActivity(PoleDetail.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pointListShowsEveryPointAndATapOpensItsDetail() throws Exception {
        TestSupport.addPoint(context, "Alpha", "FALSE");
        TestSupport.addPoint(context, "Beta", "TRUE");
        ViewPoints list = Robolectric.setupActivity(ViewPoints.class);
        ListView listView = list.findViewById(R.id.list);
        assertEquals(2, listView.getAdapter().getCount());
        // Row 1 is Beta, which was added second, so this relies on the adapter keeping insertion
        // order; its "TRUE" upload flag shows as "Uploaded".
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Uploaded", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());

        final PointDetail detail = openPoint(0);
        assertEquals("Alpha", text(detail, R.id.txtName));
        // addPoint sets each field to "<field>-<name>", so the district field of Alpha reads
        // "district-Alpha", while lat is overridden to 12.97.
        assertEquals("district-Alpha", text(detail, R.id.txtdist));
        assertEquals("rrno-Alpha", text(detail, R.id.txtrrno));
        assertEquals("12.97", text(detail, R.id.txtlat));
        assertTrue(shown(detail, R.id.btnSync) && shown(detail, R.id.btnDelete) && shown(detail, R.id.txtdm));
        // The photo loads off the main thread, so the looper is pumped until the drawable arrives.
        TestSupport.waitFor(() -> ((ImageView) detail.findViewById(R.id.imgDetail)).getDrawable() != null);
    }

    @Test
    public void pointDetailHidesSyncForAnUploadedPointAndDmForAMissingController() {
        String id = TestSupport.addPoint(context, "Done", "TRUE");
        // This replaces addPoint's "Timer" controller type; with "Missing" the detail must hide
        // both dm views.
        db.getWritableDatabase().execSQL("UPDATE points SET ctype = ? WHERE id = ?", new Object[]{"Missing", id});
        PointDetail detail = openPoint(0);
        assertEquals("Already Uploaded", text(detail, R.id.txtUploadedFLag));
        assertTrue(!shown(detail, R.id.btnSync) && !shown(detail, R.id.btnDelete));
        assertTrue(!shown(detail, R.id.txtdm) && !shown(detail, R.id.tvdms));
    }

    @Test
    public void pointDetailDeletesThePointWithItsPolesAndOpensItsPoleScreens() {
        String a = TestSupport.addPoint(context, "A", "FALSE");
        String b = TestSupport.addPoint(context, "B", "FALSE");
        // Each point gets one pole tied to its id, so the delete below can be checked to remove
        // A's pole and keep B's.
        db.addPole(DatabaseHandlerTest.pole("A", a, "1"));
        db.addPole(DatabaseHandlerTest.pole("B", b, "2"));
        PointDetail detail = openPoint(0);

        detail.findViewById(R.id.btnViewPoles).performClick();
        Intent poles = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewPoles.class.getName(), poles.getComponent().getClassName());
        assertEquals(a, poles.getStringExtra("fid"));
        detail.findViewById(R.id.btnAddPoles).performClick();
        Intent adder = shadowOf(detail).getNextStartedActivity();
        assertEquals(PoleAdder.class.getName(), adder.getComponent().getClassName());
        // The user extra is "user-A" because addPoint fills the user field by the same
        // "<field>-<name>" pattern.
        assertEquals("A|" + a + "|user-A", adder.getStringExtra("fname") + "|" + adder.getStringExtra("fid") + "|" + adder.getStringExtra("user"));

        detail.findViewById(R.id.btnDelete).performClick();
        // The first OK answers the confirmation; the second reads and closes the result alert.
        TestSupport.okOnLatestAlert();
        assertEquals("Point & Poles deleted.", TestSupport.okOnLatestAlert());
        assertEquals(ViewPoints.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, db.getAllPoints().size());
        assertEquals(1, db.getAllPoles().size());
        assertEquals(b, db.getAllPoles().get(0).pointid);
    }

    @Test
    public void poleListsShowAllOrOnePointsPolesAndATapOpensItsDetail() {
        db.addPole(DatabaseHandlerTest.pole("A", "1", "11"));
        db.addPole(DatabaseHandlerTest.pole("B", "2", "22"));
        ViewPoles all = Robolectric.buildActivity(ViewPoles.class, new Intent().putExtra("fid", "-99")).setup().get();
        assertEquals(2, ((ListView) all.findViewById(R.id.list)).getAdapter().getCount());

        // Only B's pole belongs to point 2, so row 0 is pole "22".
        PoleDetail detail = openPole("2", 0);
        assertEquals("22", text(detail, R.id.txtPName));
        assertEquals("B", text(detail, R.id.txtName));
        assertEquals("Bent", text(detail, R.id.txtpd));
        assertEquals("36 W", text(detail, R.id.txtl1power));
        assertEquals("70 W", text(detail, R.id.txtl2power));
    }

    @Test
    public void poleDetailShowsTheLightRowsThatTheCountCallsFor() {
        String[] counts = {"1", "2", "3", "Multiple", "No Selection"};
        // Each entry gives the light rows expected for the count at the same index: "12" means
        // rows 1 and 2, "m" the multiple row, and "" none.
        String[] rows = {"1", "12", "123", "m", ""};
        for (int i = 0; i < counts.length; i++) {
            Pole pole = DatabaseHandlerTest.pole("A", "1", "P" + i);
            pole.lcount = counts[i];
            db.addPole(pole);
            // One pole is added per pass and the list shows all poles, so row i is the pole just
            // added, provided insertion order holds.
            PoleDetail detail = openPole("-99", i);
            // A row counts only when both its label and its power view are shown, which yields a
            // string to compare with rows[i].
            String seen = (shown(detail, R.id.txtl1) && shown(detail, R.id.tvl1power) ? "1" : "")
                    + (shown(detail, R.id.txtl2) && shown(detail, R.id.txtl2power) ? "2" : "")
                    + (shown(detail, R.id.tvl3) && shown(detail, R.id.txtl3power) ? "3" : "")
                    + (shown(detail, R.id.txtlm) && shown(detail, R.id.txtlmcount) && shown(detail, R.id.tvlmpower) ? "m" : "");
            // The count is the failure message, so a failing case names itself.
            assertEquals(counts[i], rows[i], seen);
        }
    }

    @Test
    public void poleDetailDeletesThePoleWithOk() {
        db.addPole(DatabaseHandlerTest.pole("A", "1", "11"));
        db.addPole(DatabaseHandlerTest.pole("A", "1", "12"));
        // Row 1 under point 1 is pole "12", so only "11" should be left afterwards.
        PoleDetail detail = openPole("1", 1);
        detail.findViewById(R.id.btnDelete).performClick();
        TestSupport.okOnLatestAlert();
        assertEquals("Pole deleted.", TestSupport.okOnLatestAlert());
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewPoles.class.getName(), back.getComponent().getClassName());
        // After the delete, the list reopens on the same point.
        assertEquals("1", back.getStringExtra("fid"));
        assertEquals(1, db.getAllPoles().size());
        assertNotNull(db.getAllPoles().get(0).id);
        assertEquals("11", db.getAllPoles().get(0).pname);
    }
}
