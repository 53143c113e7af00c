package alnoto.com.JSRKtka;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the pole list: the pole number, its point and whether it is uploaded. Each item is the
 * Pole.
 */
public class CustomPoleListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Pole> poles;

    public CustomPoleListAdapter(Activity activity, List<Pole> poles) {
        this.activity = activity;
        this.poles = poles;
    }

    @Override
    public int getCount() {
        return poles.size();
    }

    @Override
    public Object getItem(int position) {
        return poles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        Pole pole = poles.get(position);
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText("Pole " + pole.pname);
        ((TextView) convertView.findViewById(R.id.txtStatus)).setText(pole.pointname + " - "
                + ("TRUE".equals(pole.upload) ? "Uploaded" : "Not uploaded"));
        return convertView;
    }
}
