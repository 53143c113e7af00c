/*
 * Helpers shared by the Robolectric tests. startServer launches the PHP stub survey server once
 * per JVM and records its URL and data folder in system properties, and later calls just return
 * that folder. addPoint writes point rows straight into SQLite, with photos made by photo. waitFor
 * and okOnLatestAlert drive the main looper and alert dialogs, so tests can wait on background
 * work and answer dialogs in order.
 */
package alnoto.com.JSRKtka;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Starts the stub survey server (stubs/server) once per test run, and fills the database. */
class TestSupport {

    /** Starts php's built-in server on a free port and points Configure's survey.server at it. */
    static synchronized File startServer() throws Exception {
        // The survey.data property guards the start, so repeat calls return the same folder;
        // synchronized keeps two callers from both starting a server.
        if (System.getProperty("survey.data") == null) {
            int port;
            // Binding port 0 picks a free port; the socket is closed so that php can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File data = Files.createTempDirectory("survey-data").toFile();
            // PHP's built-in server serves stubs/server, with upload limits raised to 64M, and its
            // output goes to target/stub-server.log.
            ProcessBuilder builder = new ProcessBuilder("php", "-d", "upload_max_filesize=64M", "-d", "post_max_size=64M",
                    "-S", "127.0.0.1:" + port, "-t", "stubs/server").redirectErrorStream(true)
                    .redirectOutput(new File("target", "stub-server.log"));
            // The environment map rejects null values, so survey.user and survey.password must be
            // set as system properties.
            builder.environment().put("SURVEY_USER", System.getProperty("survey.user"));
            builder.environment().put("SURVEY_PASSWORD", System.getProperty("survey.password"));
            builder.environment().put("SURVEY_DATA", data.getPath());
            final Process php = builder.start();
            // The php process is killed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(php::destroy));
            // Probes the port up to 101 times, 50 ms apart (about 5 s), then rethrows the last
            // connection error.
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i == 100) throw e;
                    Thread.sleep(50);
                }
            }
            System.setProperty("survey.server", "http://127.0.0.1:" + port);
            System.setProperty("survey.data", data.getPath());
        }
        return new File(System.getProperty("survey.data"));
    }

    /** Puts a point in the database with the given upload flag; its other fields are named after the field. */
    static String addPoint(Context context, String name, String upload) {
        ContentValues values = new ContentValues();
        // getFields sees only public fields; every one except id gets "<field>-<name>", e.g. rrno
        // becomes "rrno-Alpha" for name "Alpha".
        for (java.lang.reflect.Field f : Point.class.getFields())
            if (!f.getName().equals("id")) values.put(f.getName(), f.getName() + "-" + name);
        values.put("name", name);
        values.put("upload", upload);
        values.put("lat", "12.97");
        values.put("lon", "77.59");
        values.put("acc", "5");
        values.put("url1", photo(context, name).getPath());
        values.put("ctype", "Timer");
        try (DatabaseHandler db = new DatabaseHandler(context)) {
            // insertOrThrow fails loudly instead of returning -1, and the new row id comes back as
            // a string for tests to compare with intent extras.
            return String.valueOf(db.getWritableDatabase().insertOrThrow("points", null, values));
        }
    }

    /** A small JPEG photo in the app's files folder. */
    static File photo(Context context, String name) {
        // A later call with the same name overwrites the file.
        File file = new File(context.getFilesDir(), name + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            photo(out, 40, 30, android.graphics.Color.GRAY);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    static void photo(java.io.OutputStream out, int width, int height, int color) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A plain 40 by 30 bitmap in the given colour, written as JPEG at quality 95.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
    }

    /** Runs the main looper until the condition holds: AsyncTasks finish on their own threads. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so a true result returns at once; after 500
        // passes of 10 ms plus looper work the test fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out");
            // Idling runs tasks posted to the main thread, such as onPostExecute results.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Clicks OK on the newest alert and returns its message. */
    static String okOnLatestAlert() {
        // With no alert shown yet this throws NullPointerException.
        android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String message = org.robolectric.Shadows.shadowOf(alert).getMessage().toString();
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the OK listener's follow-up run, such as the next alert or a started
        // activity, so a second call can read it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return message;
    }
}
