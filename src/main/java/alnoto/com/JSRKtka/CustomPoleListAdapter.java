package alnoto.com.JSRKtka;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the pole list: the pole number, its point and whether it is uploaded. Each item is the
 * Pole.
 */
public class CustomPoleListAdapter extends ArrayAdapter<Pole> {

    public CustomPoleListAdapter(Activity activity, List<Pole> poles) {
        super(activity, R.layout.list_row, R.id.txtTitle, poles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Pole pole = getItem(position);
        ((TextView) row.findViewById(R.id.txtTitle)).setText("Pole " + pole.pname);
        ((TextView) row.findViewById(R.id.txtStatus)).setText(pole.pointname + " - "
                + ("TRUE".equals(pole.upload) ? "Uploaded" : "Not uploaded"));
        return row;
    }
}
