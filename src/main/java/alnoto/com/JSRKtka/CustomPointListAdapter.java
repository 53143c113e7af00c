package alnoto.com.JSRKtka;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the point list: the point's name and whether it is uploaded. Each item is the Point.
 */
public class CustomPointListAdapter extends ArrayAdapter<Point> {

    public CustomPointListAdapter(Activity activity, List<Point> points) {
        super(activity, R.layout.list_row, R.id.txtTitle, points);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Point point = getItem(position);
        ((TextView) row.findViewById(R.id.txtTitle)).setText(point.name);
        ((TextView) row.findViewById(R.id.txtStatus)).setText("TRUE".equals(point.upload) ? "Uploaded" : "Not uploaded");
        return row;
    }
}
