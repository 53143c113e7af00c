/*
 * Uploads every survey point not yet synced to the server, one multipart POST per point, while a
 * notification shows the position and a byte progress bar. onStartCommand reads the unsynced list
 * from DatabaseHandler and starts the first UploadPointToServer task. Each task's onPostExecute
 * marks a confirmed point as synced, advances indx and calls setPoint for the next one, and the
 * run ends with a summary notification. The service and its tasks share indx, good, totalSize and
 * uploadstatus (0 running, 1 done, 2 failed), which tells onPostExecute and onDestroy how to
 * react.
 */
package alnoto.com.JSRKtka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class foregroundservice  extends Service {

    private final static String LOG_TAG = foregroundservice.class.getSimpleName();

    /**
     * Notification id for the progress entry; the final summary is posted under ID + 1, so
     * cancelling ID removes the progress bar and leaves the summary showing.
     */
    protected static final  int ID = 100;

    NotificationManager notificationManager;
    Notification notification;
    /**
     * notificationBuilder carries the Stop action and the progress bar, while notificationBuilder1
     * has no action and is used only for the closing summary.
     */
    Notification.Builder notificationBuilder;
    Notification.Builder notificationBuilder1;
    Notification.Action action;
    DatabaseHandler db;

    /**
     * Filled from db.getUnsyncPoints in onStartCommand; indx is the position of the point being
     * uploaded, and good counts the points the server confirmed.
     */
    private List<Point> PointList = new ArrayList<Point>();
    private UploadPointToServer upload;
    private Point Point;
    /**
     * Byte length of the current multipart body, which the progress listener uses as the
     * denominator of the percentage.
     */
    long totalSize = 0;
    private int indx = 0;
    private int good = 0;
    Notification.BigTextStyle bigText;
    /**
     * Holds 0 while uploading, 1 after the last point is handled and 2 after an upload error; it
     * is set to 1 or 2 before stopSelf so onDestroy does not report a cancellation.
     */
    int uploadstatus;


    public foregroundservice() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* called whenever service is started. startid unique integer token. service will be running until
           stopself or stopService(intent) called
        */
        final Intent stopint = new Intent(this, StopServiceReceiver.class);
        // A request code taken from the current time, together with FLAG_CANCEL_CURRENT, gives
        // each start its own broadcast intent for the Stop button and replaces any earlier one.
        final PendingIntent pstopint = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), stopint, PendingIntent.FLAG_CANCEL_CURRENT);
        action = new Notification.Action.Builder(R.drawable.close, "Stop", pstopint).build();
        uploadstatus = 0;
        bigText = new Notification.BigTextStyle();
        db = new DatabaseHandler(this);
        String channel = getString(R.string.channel_name);
        notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder1 = new Notification.Builder(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification must name a channel, so two high-importance channels are
        // created, one per builder; older versions post without a channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chnl = new NotificationChannel("my_channel_01", channel, NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel chnl1 = new NotificationChannel("my_channel_02", channel, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chnl);
            notificationManager.createNotificationChannel(chnl1);
            notificationBuilder.setOngoing(true).setContentTitle("Street Survey").addAction(action).setStyle(bigText).setChannelId("my_channel_01").setSmallIcon(R.drawable.syncsmall);
            notificationBuilder1.setOngoing(true).setContentTitle("Street Survey").setStyle(bigText).setChannelId("my_channel_02").setSmallIcon(R.drawable.syncsmall);
        }
        else {
            notificationBuilder.setOngoing(true).setContentTitle("Street Survey").addAction(action).setStyle(bigText).setSmallIcon(R.drawable.syncsmall);
            notificationBuilder1.setOngoing(true).setContentTitle("Street Survey").setStyle(bigText).setSmallIcon(R.drawable.syncsmall);
        }
        notification = notificationBuilder.build();

        upload = new UploadPointToServer();
        // At least one unsynced point is required, because get(0) on an empty list throws
        // IndexOutOfBoundsException before any upload starts.
        PointList = db.getUnsyncPoints();
        Point = PointList.get(indx);
        // The text shows 1/N before the first task runs; onPostExecute writes the later positions.
        notificationBuilder.setContentText("Uploading Points: " + "1/" + String.valueOf(PointList.size()));
        upload.execute();
        // START_STICKY asks the system to restart the service if its process is killed;
        // onStartCommand ignores the intent, so each start reads the unsynced list from the
        // database again.
        return START_STICKY;
    }

    /**
     * Takes the point at the already advanced indx and starts a new task for it; a fresh
     * UploadPointToServer is needed because an AsyncTask instance can be executed only once.
     */
    private void setPoint() {
        Point = PointList.get(indx);
        try {
            new Thread(new Runnable() {
                public void run() {
                    upload = new UploadPointToServer();
                    upload.execute();
                }
            }).start();
        }
        catch (Exception e) {
            bigText.bigText(e.toString());
            notificationBuilder.setStyle(bigText).setProgress(0,0,false).setOngoing(false);
            notificationManager.notify(ID,notificationBuilder.build());
            uploadstatus = 2;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // A status still at 0 means the service stopped before the last point finished, so the
        // running task is cancelled and a summary such as "4/10 Points Successfully Uploaded.
        // Process Cancelled" replaces the progress notification.
        if (uploadstatus == 0) {
            Log.i(LOG_TAG, "In onDestroy. updated cancelled");
            upload.cancel(true);
            notificationBuilder1.setContentText(String.valueOf(good) + "/" + String.valueOf(PointList.size()) + " Points Successfully Uploaded. Process Cancelled")
            .setProgress(0, 0, false).setOngoing(false);
            notificationManager.cancel(ID);
            notificationManager.notify(ID+1,notificationBuilder1.build());
        }
        else{
            Log.i(LOG_TAG, "In onDestroy. Process exception or successful");
        }
    }
    /**
     * Uploads the single point held in Point: onPreExecute shows an empty bar, doInBackground
     * sends the POST, onProgressUpdate moves the bar, and onPostExecute advances the run.
     */
    private class UploadPointToServer extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationBuilder.setProgress(100,0,false);
            notificationManager.notify(ID,notificationBuilder.build());

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            notificationBuilder.setProgress(100,progress[0],false);
            notificationManager.notify(ID,notificationBuilder.build());

        }

        @Override
        protected String doInBackground(Void... a) {
            return uploadFile();
        }

        private String uploadFile() {


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Configure.server() + "/uploadPoint.php");
            httppost.setHeader("Authorization", Configure.basicAuth);

            String responseString = null;

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Converts bytes sent into a percentage of totalSize; for example,
                                // 50000 of 200000 bytes gives 0.25 * 100 = 25. totalSize is set
                                // from getContentLength before the request runs, so the listener
                                // sees the current body's size.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });
                File sourceFile = new File(Point.url1);
                // The literal path "NULL" marks a point with no photo, and in that case the image
                // part is left out.
                if (!sourceFile.toString().equals("NULL")){
                    entity.addPart("image", new FileBody(sourceFile));
                }

                entity.addPart("name", new StringBody(Point.name));
                entity.addPart("user",new StringBody(Point.user));
                entity.addPart("id", new StringBody(Point.id));
                entity.addPart("lat", new StringBody(Point.lat));
                entity.addPart("long", new StringBody(Point.lon));
                // Newlines in the location text become commas, so the field is sent as a single
                // line.
                entity.addPart("loc", new StringBody(Point.loc.replaceAll("\n", ",")));
                entity.addPart("ward", new StringBody(Point.ward));
                entity.addPart("dist", new StringBody(Point.district));
                entity.addPart("ulb", new StringBody(Point.ulb));
                entity.addPart("e1", new StringBody(Point.e1));
                entity.addPart("curr", new StringBody(Point.curr));
                entity.addPart("pow", new StringBody(Point.pow));
                entity.addPart("trno", new StringBody(Point.trno));
                entity.addPart("pno", new StringBody(Point.pno));
                entity.addPart("rrno", new StringBody(Point.rrno));
                entity.addPart("phase",new StringBody(Point.phase));
                entity.addPart("ctype",new StringBody(Point.ctype));
                entity.addPart("ltype",new StringBody(Point.ltype));
                entity.addPart("dm",new StringBody(Point.dm));
                entity.addPart("dms",new StringBody(Point.dms));
                entity.addPart("dsol",new StringBody(Point.dsol));
                entity.addPart("cable",new StringBody(Point.cable));
                entity.addPart("cableco",new StringBody(Point.cableco));
                entity.addPart("onoff",new StringBody(Point.onoff));
                entity.addPart("volt", new StringBody(Point.volt));
                entity.addPart("remark",new StringBody(Point.remark));
                entity.addPart("nw",new StringBody(Point.nw));
                entity.addPart("ts",new StringBody(Point.timestamp));
                entity.addPart("accu", new StringBody(Point.acc));
                entity.addPart("prov", new StringBody(Point.prov));
                entity.addPart("land", new StringBody(Point.land));


                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 response returns the body; any other status yields an error text that
                // lacks the success phrase, so onPostExecute leaves the point unsynced and moves
                // on to the next one.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                // On a protocol or I/O failure the run ends: the notification shows how many
                // points succeeded plus the error and becomes dismissable, and status 2 makes
                // onPostExecute return without starting another task.
                responseString = e.toString();
                notificationBuilder.setContentText(String.valueOf(good) + " Points successfully uploaded. Error Occurred" + e.toString())
                        .setProgress(0, 0, false).setOngoing(false);
                notificationManager.notify(ID, notificationBuilder.build());
                uploadstatus = 2;
                stopSelf();
            } catch (IOException e) {
                responseString = e.toString();
                notificationBuilder.setContentText(String.valueOf(good) + " Points successfully uploaded. Error Occurred" + e.toString())
                        .setProgress(0, 0, false).setOngoing(false);
                notificationManager.notify(ID, notificationBuilder.build());
                uploadstatus = 2;
                stopSelf();
            } finally {
                // A client is created for each upload, so its connection manager is shut down
                // after every request, whether the request succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            // an upload error has already stopped the run and put its message in the notification
            if (uploadstatus == 2)
                return;
            // indx moves to the next point before the text is built, so indx + 1 is that point's
            // 1-based position; for example, after the first of 5 points the text reads 2/5.
            indx = indx + 1;
            notificationBuilder.setContentText("Uploading Points: " + String.valueOf(indx + 1) + "/" + String.valueOf(PointList.size()))
                    .setProgress( 0, 0, false);
            notificationManager.notify(ID, notificationBuilder.build());
            // The server's reply is checked for this phrase, and only then is the point flagged as
            // synced in the database and counted in good.
            if (result.contains("File uploaded successfully")) {
                db.updateSyncPoint(Point.id);
                good = good + 1;
            }

            // While points remain, the next upload starts. Once indx equals the list size, the
            // progress notification is removed, a summary such as "5/5 Points Successfully
            // Uploaded" is posted under ID + 1, the status becomes 1 and the service stops.
            if (indx != PointList.size()) {
                try{
                    setPoint();
                }
                catch (Exception e) {
                    notificationBuilder.setContentText(String.valueOf(good) + " Points successfully uploaded. Error Occurred" + e.toString())
                            .setProgress(0, 0, false).setOngoing(false);
                    notificationManager.notify(ID, notificationBuilder.build());
                    uploadstatus = 2;
                    stopSelf();
                }

            }
            else {
                notificationBuilder1.setContentText(String.valueOf(good) + "/" + String.valueOf(PointList.size()) + " Points Successfully Uploaded")
                    .setProgress(0,0,false).setOngoing(false);
                notificationManager.cancel(ID);
                notificationManager.notify(ID+1,notificationBuilder1.build()) ;
                uploadstatus = 1;
                stopSelf();
                super.onPostExecute(result);
            }
        }
    }

}
