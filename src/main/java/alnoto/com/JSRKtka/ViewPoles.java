/*
 * Lists poles from the local database and opens a detail screen for the tapped one. The launching
 * intent must carry a string extra "fid" holding an integer. The value -99 selects every pole,
 * while any other value is passed to getPolebyPoint as a point id, so only that point's poles are
 * listed. The loaded list backs a CustomPoleListAdapter. A tap copies the Pole's fields into
 * Intent extras for PoleDetail, and then this activity finishes.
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

public class ViewPoles extends Activity {

    // Log tag
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Point id parsed from the fid extra, or -99 meaning all poles.
     */
    public int id;
    private static final String url = "http://data.example/AndroidFileUpload/data.txt";
    private ProgressDialog pDialog;
    private List<Pole> PoleList = new ArrayList<Pole>();
    private ListView listView;
    private CustomPoleListAdapter adapter;
    DatabaseHandler db;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pole_view);

        listView = findViewById(R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(false);

        db = new DatabaseHandler(this);
        // Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric value,
        // which makes onCreate fail. The extra must be put as a String, because getStringExtra
        // returns null for an extra of another type.
        id = Integer.parseInt(getIntent().getStringExtra("fid"));
        listView = findViewById(R.id.list);
        // Example: fid "-99" loads getAllPoles(), while fid "12" loads getPolebyPoint(12).
        if(id==-99)
            PoleList = db.getAllPoles();
        else
        PoleList = db.getPolebyPoint(id);
        adapter = new CustomPoleListAdapter(this, PoleList);
        listView.setAdapter(adapter);
        //Adding Click Listener here to all ListView items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The cast and all the extras sit inside the try, so any exception is shown as
                    // a long toast rather than crashing the screen.
                    Pole obj = (Pole) parent.getItemAtPosition(position);
                    Intent i = new Intent(ViewPoles.this, PoleDetail.class);
                    // Each key must match the key PoleDetail reads. A key renamed on only one side
                    // leaves that value missing on the detail screen.
                    i.putExtra("id", obj.id);
                    i.putExtra("pointname", obj.pointname);
                    i.putExtra("pointid", obj.pointid);
                    i.putExtra("pname", obj.pname);
                    i.putExtra("url", obj.url);
                    i.putExtra("lat", obj.lat);
                    i.putExtra("lon", obj.lon);
                    i.putExtra("user", obj.user);
                    i.putExtra("loc",obj.loc);
                    i.putExtra("ptype",obj.ptype);
                    i.putExtra("pheight",obj.pheight);
                    i.putExtra("pspan",obj.pspan);
                    i.putExtra("pstatus",obj.pstatus);
                    i.putExtra("mheight",obj.mheight);
                    i.putExtra("rwidth",obj.rwidth);
                    i.putExtra("acc",obj.accu);
                    i.putExtra("pd",obj.pd);
                    i.putExtra("lstatus",obj.lstatus);
                    i.putExtra("lcon",obj.lcon);
                    i.putExtra("pwire",obj.pwire);
                    i.putExtra("al",obj.al);
                    i.putExtra("oh",obj.oh);
                    i.putExtra("aa",obj.aa);
                    i.putExtra("dsol",obj.dsol);
                    i.putExtra("lcount",obj.lcount);
                    i.putExtra("l1type",obj.l1type);
                    i.putExtra("l1power",obj.l1power);
                    i.putExtra("l2type",obj.l2type);
                    i.putExtra("l2power",obj.l2power);
                    i.putExtra("l3type",obj.l3type);
                    i.putExtra("l3power",obj.l3power);
                    i.putExtra("lmtype",obj.lmtype);
                    i.putExtra("lmcount",obj.lmcount);
                    i.putExtra("lmpower",obj.lmpower);
                    i.putExtra("accu",obj.accu);
                    i.putExtra("prov",obj.prov);
                    i.putExtra("upload",obj.upload);
                    i.putExtra("nw",obj.nw);
                    i.putExtra("timestamp", obj.timestamp);
                    i.putExtra("remarks",obj.remarks);
                    startActivity(i);
                    // Finishing removes this list from the back stack, so going back from
                    // PoleDetail does not return to it.
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            e.toString(), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Paints the action bar the same dark grey that the points list uses.
        ActionBar actionBar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#1b1b1b"));
        actionBar.setBackgroundDrawable(colorDrawable);

    }

}
