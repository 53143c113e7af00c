/*
 * Lists every point stored in the local database and opens a detail screen for the one tapped.
 * onCreate loads all points once through DatabaseHandler.getAllPoints and hands them to
 * CustomPointListAdapter for the ListView. It also wires an item click listener that copies each
 * field of the tapped Point into Intent extras for PointDetail. The list is not reloaded
 * afterwards, so database changes appear only when this screen is created again.
 */
package alnoto.com.JSRKtka;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ViewPoints extends Activity {

    // Log tag
    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String url = "http://data.example/AndroidFileUpload/data.txt";
    private ProgressDialog pDialog;
    /**
     * Replaced wholesale in onCreate by the list that the database returns.
     */
    private List<Point> PointList = new ArrayList<Point>();
    private ListView listView;
    private CustomPointListAdapter adapter;
    DatabaseHandler db;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_view);

        listView = findViewById(R.id.list);
        // Fast scroll adds a draggable thumb for long lists. Disabling the scrolling cache stops
        // the list from drawing its children into a cached bitmap while scrolling.
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(false);

        db = new DatabaseHandler(this);
        listView = findViewById(R.id.list);

        PointList = db.getAllPoints();
        adapter = new CustomPointListAdapter(this, PointList);
        listView.setAdapter(adapter);
        //Adding Click Listener here to all ListView items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int index, long arg3) {

                try {
                    // getItemAtPosition returns the adapter's item at the tapped index, which is
                    // cast to Point. The cast and every putExtra sit inside the try, so any
                    // exception is shown as a long toast instead of crashing the screen.
                    Point obj = (Point) arg0.getItemAtPosition(index);
                    Intent i = new Intent(ViewPoints.this, PointDetail.class);

                    // Each key must match the key the receiving screen reads. A key renamed on
                    // only one side leaves that value missing on the other.
                    i.putExtra("id", obj.id);
                    i.putExtra("name", obj.name);
                    i.putExtra("url1", obj.url1);
                    i.putExtra("url2", obj.url2);
                    i.putExtra("lat", obj.lat);
                    i.putExtra("lon", obj.lon);
                    i.putExtra("user", obj.user);
                    i.putExtra("loc",obj.loc);
                    i.putExtra("upload",obj.upload);
                    i.putExtra("nw",obj.nw);
                    i.putExtra("ward",obj.ward);
                    i.putExtra("ctype",obj.ctype);
                    i.putExtra("ltype",obj.ltype);
                    i.putExtra("dm",obj.dm);
                    i.putExtra("dms",obj.dms);
                    i.putExtra("dsol",obj.dsol);
                    i.putExtra("cable",obj.cable);
                    i.putExtra("cableco",obj.cableco);
                    i.putExtra("onoff",obj.onoff);
                    i.putExtra("curr",obj.curr);
                    i.putExtra("e1",obj.e1);
                    i.putExtra("volt",obj.volt);
                    i.putExtra("pow",obj.pow);
                    i.putExtra("trno",obj.trno);
                    i.putExtra("pno",obj.pno);
                    i.putExtra("rrno",obj.rrno);
                    i.putExtra("phase",obj.phase);
                    i.putExtra("remark",obj.remark);
                    i.putExtra("timestamp",obj.timestamp);
                    i.putExtra("land",obj.land);
                    i.putExtra("acc",obj.acc);
                    i.putExtra("prov",obj.prov);
                    i.putExtra("district",obj.district);
                    i.putExtra("ulb",obj.ulb);
                    startActivity(i);
                    // Finishing removes this list from the back stack, so going back from
                    // PointDetail does not return to it.
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            e.toString(), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Paints the action bar a fixed dark grey.
        ActionBar actionBar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#1b1b1b"));
        actionBar.setBackgroundDrawable(colorDrawable);
    }




}
