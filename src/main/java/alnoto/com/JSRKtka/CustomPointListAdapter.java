package alnoto.com.JSRKtka;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the point list: the point's name and whether it is uploaded. Each item is the Point.
 */
public class CustomPointListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Point> points;

    public CustomPointListAdapter(Activity activity, List<Point> points) {
        this.activity = activity;
        this.points = points;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Object getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        Point point = points.get(position);
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(point.name);
        ((TextView) convertView.findViewById(R.id.txtStatus)).setText(
                "TRUE".equals(point.upload) ? "Uploaded" : "Not uploaded");
        return convertView;
    }
}
