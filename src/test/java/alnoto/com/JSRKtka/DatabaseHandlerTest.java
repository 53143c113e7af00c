/*
 * Robolectric tests of DatabaseHandler against a real SQLite file in the test application. One
 * test sends a pole through every pole query. One follows the upload flags of points and poles.
 * One checks that deleting a point and its poles leaves the other point's rows alone. Points are
 * inserted through TestSupport.addPoint, which returns the new id, and poles through addPole.
 */
package alnoto.com.JSRKtka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules that every screen and both upload services rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(context);

    /**
     * Fixes every field except the three passed in. upload is "FALSE" so the pole counts as
     * unsynced, and the empty strings and "No Selection" values check that blank text survives the
     * round trip.
     */
    static Pole pole(String pointname, String pointid, String pname) {
        return new Pole(pointname, pointid, pname, "/photo.jpg", "12.9", "77.5", "user1", "Street 1", "RCC", "9 m", "30",
                "OK", "8 m", "5 to 10 m", "Bent", "Working", "Overhead", "Internal", "1 m", "Yes", "15 degrees",
                "No", "2", "LED", "36 W", "Conventional", "70 W", "No Selection", "", "No Selection", "", "",
                "4.0", "gps", "FALSE", "Network Type: 4G", "01-12-2026 10:00:00", "LTS: x | ok");
    }

    @Test
    public void addedPoleComesBackWithEveryFieldInItsPlace() {
        db.addPole(pole("Point A", "1", "P-7"));

        // The same pole must come back from all three queries: all poles, poles of point 1 (the
        // int matched against the text "1"), and unsynced poles.
        List<Pole> lists[] = new List[]{db.getAllPoles(), db.getPolebyPoint(1), db.getUnsyncPoles()};
        for (List<Pole> list : lists) {
            assertEquals(1, list.size());
            Pole p = list.get(0);
            assertEquals("1", p.id);
            // The expected text lists the values in the constructor's order and the join reads the
            // fields in that order. A swapped constructor argument or a column read into the wrong
            // field therefore shows up as a mismatch.
            assertEquals("Point A|1|P-7|/photo.jpg|12.9|77.5|user1|Street 1|RCC|9 m|30|OK|8 m|5 to 10 m|Bent|Working"
                            + "|Overhead|Internal|1 m|Yes|15 degrees|No|2|LED|36 W|Conventional|70 W|No Selection||No Selection"
                            + "|||4.0|gps|FALSE|Network Type: 4G|01-12-2026 10:00:00|LTS: x | ok",
                    String.join("|", p.pointname, p.pointid, p.pname, p.url, p.lat, p.lon, p.user, p.loc, p.ptype,
                            p.pheight, p.pspan, p.pstatus, p.mheight, p.rwidth, p.pd, p.lstatus, p.lcon, p.pwire, p.al,
                            p.oh, p.aa, p.dsol, p.lcount, p.l1type, p.l1power, p.l2type, p.l2power, p.l3type, p.l3power,
                            p.lmtype, p.lmcount, p.lmpower, p.accu, p.prov, p.upload, p.nw, p.timestamp, p.remarks));
        }
        // The id "1" above holds because Robolectric gives each test a fresh application and so an
        // empty database.
        assertTrue(db.getPolebyPoint(2).isEmpty());
    }

    @Test
    public void syncFlagsDecideWhatIsPending() {
        String a = TestSupport.addPoint(context, "A", "FALSE");
        String b = TestSupport.addPoint(context, "B", "FALSE");
        db.addPole(pole("A", a, "1"));
        db.addPole(pole("A", a, "2"));
        assertEquals(2, db.getUnsyncPointCount());
        assertFalse(db.getPointUploadStatus(a));

        // Marking point a touches neither point b nor a's poles, as the pole count further down
        // shows.
        db.updateSyncPoint(a);
        assertTrue(db.getPointUploadStatus(a));
        assertFalse(db.getPointUploadStatus(b));
        assertEquals(1, db.getUnsyncPointCount());
        assertEquals("B", db.getUnsyncPoints().get(0).name);
        assertEquals(2, db.getAllPoints().size());

        // Poles come back ordered by id, so get(0) is the first one added, pname "1". After it is
        // marked, only pname "2" is pending.
        db.updateSyncPole(db.getAllPoles().get(0).id);
        assertEquals(1, db.getUnsyncPoleCount());
        assertEquals("2", db.getUnsyncPoles().get(0).pname);
    }

    @Test
    public void deletingAPointTakesOnlyItsOwnPoles() {
        String a = TestSupport.addPoint(context, "A", "FALSE");
        String b = TestSupport.addPoint(context, "B", "FALSE");
        db.addPole(pole("A", a, "1"));
        db.addPole(pole("B", b, "2"));

        // deletePoint leaves poles in place, so the test removes a's poles with a separate call.
        // Both calls take the same id string.
        db.deletePoint(a);
        db.deletePolebyPoint(a);

        assertEquals(1, db.getAllPoints().size());
        assertEquals("B", db.getAllPoints().get(0).name);
        assertEquals(1, db.getAllPoles().size());
        assertEquals("2", db.getAllPoles().get(0).pname);
        db.deletePole(db.getAllPoles().get(0).id);
        assertTrue(db.getAllPoles().isEmpty());
    }
}
