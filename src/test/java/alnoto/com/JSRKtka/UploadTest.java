/*
 * Robolectric tests that upload to the stub server which TestSupport.startServer runs before each
 * test. They cover a point synced from its detail screen, a pole held back until its point is
 * uploaded, UploadAll's checks and the services it starts, and the two upload services'
 * notifications on success, error and cancel. Results are read back from the JSON and photo files
 * the server writes under its data folder. Tests that point survey.server at a bad address restore
 * it in finally, because the property is shared by every later test in the JVM.
 */
package alnoto.com.JSRKtka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Jobs 3, 5, 7, 8 and 9: uploads to the stub survey server, one by one and all at once. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(context);
    private File data;

    @Before
    public void startServer() throws Exception {
        // The server starts only on the first call; later calls just return its data folder.
        data = TestSupport.startServer();
    }

    /** The upload's answer: the alert that its onPostExecute shows once the main looper runs. */
    private static String alertAfterUpload() throws InterruptedException {
        // The alert shown before the click is kept so that waitFor waits for a new one, not an
        // older one still on record.
        final android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return TestSupport.okOnLatestAlert();
    }

    private String stored(String kind, String key) throws Exception {
        // The server keeps each record as <kind>/<key>.json in its data folder; it is read with
        // the platform charset.
        return new String(Files.readAllBytes(new File(data, kind + "/" + key + ".json").toPath()));
    }

    @Test
    public void pointSyncPostsThePointAndMarksItUploaded() throws Exception {
        String id = TestSupport.addPoint(context, "SyncMe", "FALSE");
        PointDetail detail = ScreensTest.openPoint(0);
        detail.findViewById(R.id.btnSync).performClick();

        assertEquals("File Uploaded Successfully!", alertAfterUpload());
        assertTrue(db.getPointUploadStatus(id));
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.progressBar)).getProgress());
        String record = stored("points", id);
        // The record is the failure message, so a mismatch shows what the server stored.
        assertTrue(record, record.contains("\"name\": \"SyncMe\"") && record.contains("\"ulb\": \"ulb-SyncMe\""));
        // The photo is stored beside the record under the same point id.
        assertTrue(new File(data, "points/" + id + ".jpg").length() > 0);
    }

    @Test
    public void pointSyncErrorIsShownAndThePointStaysPending() throws Exception {
        String server = System.getProperty("survey.server");
        // Appending a path the stub does not serve makes it answer 404.
        System.setProperty("survey.server", server + "/missing");
        try {
            String id = TestSupport.addPoint(context, "Lost", "FALSE");
            ScreensTest.openPoint(0).findViewById(R.id.btnSync).performClick();
            assertEquals("Error occurred! Http Status Code: 404", alertAfterUpload());
            assertFalse(db.getPointUploadStatus(id));
        } finally {
            System.setProperty("survey.server", server);
        }
    }

    @Test
    public void poleSyncWaitsForItsPointThenPostsThePole() throws Exception {
        String point = TestSupport.addPoint(context, "Main", "FALSE");
        Pole pole = DatabaseHandlerTest.pole("Main", point, "P-1");
        pole.url = TestSupport.photo(context, "pole").getPath();
        db.addPole(pole);

        ScreensTest.openPole("-99", 0).findViewById(R.id.btnSync).performClick();
        // This alert appears at once because no upload starts while the pole's point is pending,
        // so no waiting is needed.
        assertEquals("Pls first upload the Point Main", TestSupport.okOnLatestAlert());
        assertEquals(1, db.getUnsyncPoleCount());

        // Marking the point uploaded lifts the block for the second attempt.
        db.updateSyncPoint(point);
        ScreensTest.openPole("-99", 0).findViewById(R.id.btnSync).performClick();
        assertEquals("File Uploaded Successfully!", alertAfterUpload());
        assertEquals(0, db.getUnsyncPoleCount());
        // The only pole added here is looked up under key "1".
        String record = stored("poles", "1");
        assertTrue(record, record.contains("\"pname\": \"P-1\"") && record.contains("\"pointid\": \"" + point + "\""));
    }

    @Test
    public void uploadAllSaysWhatIsPendingAndStartsTheServices() {
        UploadAll screen = Robolectric.setupActivity(UploadAll.class);
        screen.findViewById(R.id.btnUploadPoints).performClick();
        // With an empty database, both buttons only report that nothing is pending.
        assertEquals("All Points are already uploaded in the system.", TestSupport.okOnLatestAlert());
        screen.findViewById(R.id.btnUploadPoles).performClick();
        assertEquals("All Poles are already uploaded in the system.", TestSupport.okOnLatestAlert());

        String point = TestSupport.addPoint(context, "A", "FALSE");
        db.addPole(DatabaseHandlerTest.pole("A", point, "1"));
        screen.findViewById(R.id.btnUploadPoles).performClick();
        // Poles are refused while any point is still pending.
        assertEquals("Upload all points first.", TestSupport.okOnLatestAlert());
        screen.findViewById(R.id.btnUploadPoints).performClick();
        // getNextStartedService removes the intent from the queue, so the next check sees only the
        // later start.
        assertEquals(foregroundservice.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        db.updateSyncPoint(point);
        screen.findViewById(R.id.btnUploadPoles).performClick();
        assertEquals(poleuploads.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    private static String notificationText(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Returns null when no notification has that id; otherwise the text extra as a string.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static <T extends Service> ServiceController<T> start(Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service, new Intent(RuntimeEnvironment.getApplication(), service));
        // This runs onCreate and then onStartCommand with flags 0 and start id 1, without binding.
        controller.create().startCommand(0, 1);
        return controller;
    }

    @Test
    public void foregroundserviceUploadsEveryPendingPoint() throws Exception {
        String a = TestSupport.addPoint(context, "First", "FALSE");
        String b = TestSupport.addPoint(context, "Second", "FALSE");
        // The uploaded point must not count, so the result reads 2/2, not 2/3.
        TestSupport.addPoint(context, "Old", "TRUE");
        start(foregroundservice.class);
        // Id 101 is the point service's result notification, one above the ongoing 100; the pole
        // service uses 200 and 201.
        TestSupport.waitFor(() -> notificationText(101) != null);
        assertEquals("2/2 Points Successfully Uploaded", notificationText(101));
        assertEquals(0, db.getUnsyncPointCount());
        assertTrue(stored("points", a).contains("First") && stored("points", b).contains("Second"));
    }

    @Test
    public void poleuploadsUploadsEveryPendingPole() throws Exception {
        // The point is already uploaded, so both poles may go.
        String point = TestSupport.addPoint(context, "P", "TRUE");
        for (String name : new String[]{"1", "2"}) {
            Pole pole = DatabaseHandlerTest.pole("P", point, "Pole" + name);
            pole.url = TestSupport.photo(context, name).getPath();
            db.addPole(pole);
        }
        start(poleuploads.class);
        TestSupport.waitFor(() -> notificationText(201) != null);
        assertEquals("2/2 Poles Successfully Uploaded", notificationText(201));
        assertEquals(0, db.getUnsyncPoleCount());
        assertTrue(stored("poles", "1").contains("Pole1") && stored("poles", "2").contains("Pole2"));
    }

    @Test
    public void anUploadErrorEndsTheRunWithItsMessage() throws Exception {
        String point = TestSupport.addPoint(context, "A", "FALSE");
        TestSupport.addPoint(context, "B", "FALSE");
        db.addPole(DatabaseHandlerTest.pole("A", point, "1"));
        db.addPole(DatabaseHandlerTest.pole("A", point, "2"));
        String server = System.getProperty("survey.server");
        // Once the socket closes nothing listens on the port, so each connection is refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("survey.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            Object[][] cases = {{foregroundservice.class, 100, "0 Points successfully uploaded. Error Occurred"},
                    {poleuploads.class, 200, "0 Poles successfully uploaded. Error Occurred"}};
            for (Object[] c : cases) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> service = (Class<? extends Service>) c[0];
                start(service);
                // String.valueOf turns a missing notification into "null", which fails startsWith
                // instead of throwing.
                TestSupport.waitFor(() -> String.valueOf(notificationText((Integer) c[1])).startsWith((String) c[2]));
                Thread.sleep(200); // the failed upload's onPostExecute
                shadowOf(android.os.Looper.getMainLooper()).idle();
                assertTrue(notificationText((Integer) c[1]).startsWith((String) c[2]));
                // No summary is posted on id+1: the first error ends the run.
                assertEquals(null, notificationText((Integer) c[1] + 1));
            }
            // Nothing was marked uploaded: both points and both poles are still pending.
            assertEquals(2, db.getUnsyncPointCount());
            assertEquals(2, db.getUnsyncPoleCount());
        } finally {
            System.setProperty("survey.server", server);
        }
    }

    @Test
    public void stopActionsStopTheServicesWhichReportTheCancel() throws Exception {
        String point = TestSupport.addPoint(context, "A", "FALSE");
        db.addPole(DatabaseHandlerTest.pole("A", point, "1"));
        String server = System.getProperty("survey.server");
        // a server that never answers, so that the stop comes while the upload is under way
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // The socket stays open but never accepts, so the upload blocks until the stop action
            // comes.
            System.setProperty("survey.server", "http://127.0.0.1:" + silent.getLocalPort());
            Object[][] cases = {{foregroundservice.class, 100, "Points"}, {poleuploads.class, 200, "Poles"}};
            for (Object[] c : cases) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> controller = start((Class<? extends Service>) c[0]);
                Notification ongoing = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification((Integer) c[1]);
                // The first action on the ongoing notification is the stop action; sending its
                // PendingIntent and idling delivers it to the service.
                ongoing.actions[0].actionIntent.send();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                assertEquals(((Class<?>) c[0]).getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
                // The cancel summary on id+1 is checked only after destroy, reporting 0 of the 1
                // pending item uploaded.
                controller.destroy();
                assertEquals("0/1 " + c[2] + " Successfully Uploaded. Process Cancelled", notificationText((Integer) c[1] + 1));
            }
        } finally {
            System.setProperty("survey.server", server);
        }
    }
}
