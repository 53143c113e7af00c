/*
 * Uploads each pole record not yet synced to the server, one multipart POST per pole, while a
 * notification shows the position and a byte progress bar. onStartCommand loads the list from
 * DatabaseHandler.getUnsyncPoles and runs the first UploadPoleToServer task. Its onPostExecute
 * flags a confirmed pole as synced, increments indx and calls setPole for the next one, and the
 * run ends with a summary notification. The service and its tasks share indx, good, totalSize and
 * uploadstatus, whose value 0, 1 or 2 (running, done, failed) decides how onPostExecute and
 * onDestroy react.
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

public class poleuploads extends Service {

    private final static String LOG_TAG = poleuploads.class.getSimpleName();

    /**
     * Id 200 keeps these notifications (200 for progress, 201 for the summary) apart from those of
     * the point upload service, which uses 100 and 101.
     */
    protected static final  int ID = 200;

    NotificationManager notificationManager;
    Notification notification;
    /**
     * The first builder carries the Stop action and the progress bar; the second builder, without
     * an action, posts only the final or cancellation summary.
     */
    Notification.Builder notificationBuilder;
    Notification.Builder notificationBuilder1;
    Notification.Action action;
    DatabaseHandler db;

    /**
     * Loaded from the database in onStartCommand; indx is the position of the pole in flight, and
     * good counts the poles whose upload the server confirmed.
     */
    private List<Pole> PoleList = new ArrayList<Pole>();
    private UploadPoleToServer upload;
    private Pole Pole;
    /**
     * Size in bytes of the current request body, used by the progress listener to turn bytes sent
     * into a percentage.
     */
    long totalSize = 0;
    private int indx = 0;
    private int good = 0;
    Notification.BigTextStyle bigText;
    /**
     * Holds 0 during the run, 1 when every pole has been handled and 2 after an error; it is
     * always set before stopSelf so that onDestroy can tell a user stop from a normal end.
     */
    int uploadstatus;

    public poleuploads() {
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
        final Intent stopint = new Intent(this, StopPoleServiceRcv.class);
        // The time-based request code and FLAG_CANCEL_CURRENT make a new broadcast intent for the
        // Stop button on every start, replacing the previous one.
        final PendingIntent pstopint = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), stopint, PendingIntent.FLAG_CANCEL_CURRENT);
        action = new Notification.Action.Builder(R.drawable.close, "Stop", pstopint).build();
        uploadstatus = 0;
        bigText = new Notification.BigTextStyle();
        db = new DatabaseHandler(this);
        String channel = getString(R.string.channel_name);
        notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder1 = new Notification.Builder(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // API 26 and later require a channel per notification, so one high-importance channel is
        // created for each builder; earlier versions omit the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chnl = new NotificationChannel("my_channel_03", channel, NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel chnl1 = new NotificationChannel("my_channel_04", channel, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chnl);
            notificationManager.createNotificationChannel(chnl1);
            notificationBuilder.setOngoing(true).setContentTitle("Street Survey").addAction(action).setStyle(bigText).setChannelId("my_channel_03").setSmallIcon(R.drawable.syncsmall);
            notificationBuilder1.setOngoing(true).setContentTitle("Street Survey").setStyle(bigText).setChannelId("my_channel_04").setSmallIcon(R.drawable.syncsmall);
        }
        else {
            notificationBuilder.setOngoing(true).setContentTitle("Street Survey").addAction(action).setStyle(bigText).setSmallIcon(R.drawable.syncsmall);
            notificationBuilder1.setOngoing(true).setContentTitle("Street Survey").setStyle(bigText).setSmallIcon(R.drawable.syncsmall);
        }
        notification = notificationBuilder.build();

        upload = new UploadPoleToServer();
        // The list must hold at least one pole, because get(0) on an empty list throws before the
        // first task is started.
        PoleList = db.getUnsyncPoles();
        Pole = PoleList.get(indx);
        // The first position is written here as 1/N; onPostExecute updates it for each later pole.
        notificationBuilder.setContentText("Uploading Poles: " + "1/" + String.valueOf(PoleList.size()));
        upload.execute();
        // START_STICKY lets the system restart the service after its process is killed; because
        // the intent is not read, a restart simply reloads the unsynced poles.
        return START_STICKY;
    }

    /**
     * Called from onPostExecute, this takes the pole at the already incremented indx and executes
     * a brand-new task, since an AsyncTask object runs only once.
     */
    private void setPole() {
        Pole = PoleList.get(indx);
        try {
                    upload = new UploadPoleToServer();
                    upload.execute();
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

        // If the status is still 0 when the service is destroyed, the run was stopped part way
        // through, so the task is cancelled and the progress entry is swapped for a summary such
        // as "3/8 Poles Successfully Uploaded. Process Cancelled".
        if (uploadstatus == 0) {
            Log.i(LOG_TAG, "In onDestroy. updated cancelled");
            upload.cancel(true);
            notificationBuilder1.setContentText(String.valueOf(good) + "/" + String.valueOf(PoleList.size()) + " Poles Successfully Uploaded. Process Cancelled")
                    .setProgress(0, 0, false).setOngoing(false);
            notificationManager.cancel(ID);
            notificationManager.notify(ID+1,notificationBuilder1.build());
        }
        else{
            Log.i(LOG_TAG, "In onDestroy. Process exception or successful");
        }
    }
    /**
     * Sends the pole held in Pole: onPreExecute resets the bar to 0, doInBackground performs the
     * POST, onProgressUpdate advances the bar, and onPostExecute moves the run forward.
     */
    private class UploadPoleToServer extends AsyncTask<Void, Integer, String> {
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
            HttpPost httppost = new HttpPost(Configure.server() + "/uploadPoles.php");
            httppost.setHeader("Authorization", Configure.basicAuth);

            String responseString = null;

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Percentage of the body sent so far; for example, 90000 of 120000
                                // bytes gives 0.75 * 100 = 75. totalSize is assigned before
                                // execute, so the listener divides by this request's length.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });
                File sourceFile = new File(Pole.url);
                // A stored path equal to the text "NULL" means the pole has no photo, so no image
                // part is added.
                if (!sourceFile.toString().equals("NULL")){
                    entity.addPart("image", new FileBody(sourceFile));
                }

                entity.addPart("poleid",new StringBody(Pole.id));
                entity.addPart("pointid",new StringBody(Pole.pointid));
                entity.addPart("pointname",new StringBody(Pole.pointname));
                entity.addPart("user",new StringBody(Pole.user));
                entity.addPart("lat", new StringBody(Pole.lat));
                entity.addPart("long", new StringBody(Pole.lon));
                // Line breaks in the location text are replaced with commas so the value travels
                // as one line.
                entity.addPart("loc", new StringBody(Pole.loc.replaceAll("\n", ",")));
                entity.addPart("lcount", new StringBody(Pole.lcount));
                entity.addPart("l1",new StringBody(Pole.l1type));
                entity.addPart("l1pow", new StringBody(Pole.l1power));
                entity.addPart("l2",new StringBody(Pole.l2type));
                entity.addPart("l2pow", new StringBody(Pole.l2power));
                entity.addPart("l3",new StringBody(Pole.l3type));
                entity.addPart("l3pow", new StringBody(Pole.l3power));
                entity.addPart("lm",new StringBody(Pole.lmtype));
                entity.addPart("lmcount", new StringBody(Pole.lmcount));
                entity.addPart("lmpow", new StringBody(Pole.lmpower));
                entity.addPart("pname", new StringBody(Pole.pname));
                entity.addPart("ptype", new StringBody(Pole.ptype));
                entity.addPart("pheight", new StringBody(Pole.pheight));
                entity.addPart("pspan", new StringBody(Pole.pspan));
                entity.addPart("lstatus", new StringBody(Pole.lstatus));
                entity.addPart("al", new StringBody(Pole.al));
                entity.addPart("oh", new StringBody(Pole.oh));
                entity.addPart("aa", new StringBody(Pole.aa));
                entity.addPart("dsol", new StringBody(Pole.dsol));
                entity.addPart("mheight", new StringBody(Pole.mheight));
                entity.addPart("rwidth", new StringBody(Pole.rwidth));
                entity.addPart("pd" , new StringBody(Pole.pd));
                entity.addPart("lcon" , new StringBody(Pole.lcon));
                entity.addPart("pwire", new StringBody(Pole.pwire));
                entity.addPart("accu",new StringBody(Pole.accu));
                entity.addPart("prov",new StringBody(Pole.prov));
                entity.addPart("ts",new StringBody(Pole.timestamp));
                entity.addPart("nw",new StringBody(Pole.nw));
                entity.addPart("remarks",new StringBody(Pole.remarks));

                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // A 200 status returns the server's body. Any other status returns an error
                // message without the success phrase, so the pole stays unsynced and the next pole
                // is still sent.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                // A protocol or I/O failure ends the run: the notification reports the count
                // uploaded so far with the error and becomes dismissable, and status 2 stops
                // onPostExecute from queuing another pole.
                responseString = e.toString();
                notificationBuilder.setContentText(String.valueOf(good) + " Poles successfully uploaded. Error Occurred" + e.toString())
                        .setProgress(0, 0, false).setOngoing(false);
                notificationManager.notify(ID, notificationBuilder.build());
                uploadstatus = 2;
                stopSelf();
            } catch (IOException e) {
                responseString = e.toString();
                notificationBuilder.setContentText(String.valueOf(good) + " Poles successfully uploaded. Error Occurred" + e.toString())
                        .setProgress(0, 0, false).setOngoing(false);
                notificationManager.notify(ID, notificationBuilder.build());
                uploadstatus = 2;
                stopSelf();
            } finally {
                // Each upload builds its own client, so its connection manager is shut down after
                // every request, including failed ones.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            // an upload error has already stopped the run and put its message in the notification
            if (uploadstatus == 2)
                return;
            // indx is incremented first, so indx + 1 is the 1-based position of the pole about to
            // be sent; for example, after the second of 8 poles the text reads 3/8.
            indx = indx + 1;
            notificationBuilder.setContentText("Uploading Poles: " + String.valueOf(indx + 1) + "/" + String.valueOf(PoleList.size()))
                    .setProgress( 0, 0, false);
            notificationManager.notify(ID, notificationBuilder.build());
            // Only a reply containing this phrase marks the pole as synced in the database and
            // increments good.
            if (result.contains("File uploaded successfully")) {
                db.updateSyncPole(Pole.id);
                good = good + 1;
            }

            // When indx has not yet reached the list size, the next pole is started. Otherwise the
            // progress notification is cancelled, a summary such as "8/8 Poles Successfully
            // Uploaded" is posted under ID + 1, the status is set to 1 and the service stops
            // itself.
            if (indx != PoleList.size()) {
                try{
                    setPole();
                }
                catch (Exception e) {
                    notificationBuilder.setContentText(String.valueOf(good) + " Poles successfully uploaded. Error Occurred" + e.toString())
                            .setProgress(0, 0, false).setOngoing(false);
                    notificationManager.notify(ID, notificationBuilder.build());
                    uploadstatus = 2;
                    stopSelf();
                }

            }
            else {
                notificationBuilder1.setContentText(String.valueOf(good) + "/" + String.valueOf(PoleList.size()) + " Poles Successfully Uploaded")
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
