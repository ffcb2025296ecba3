/*
 * ListView adapter that draws one row per TrackerType from its own list, showing the type's name
 * in an item_tracker_type row. The list starts empty, so nothing is shown until code in the
 * package fills the package-private data field. Each row's position doubles as its item id.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackerType;

public class TrackerTypeAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    ArrayList<TrackerType> data;

    TrackerTypeAdapter(Context context) {
        data = new ArrayList<>();
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();

    }

    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is supplied and inflates a new one otherwise; the child
        // views are looked up again for every row, since no holder is cached.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.item_tracker_type, parent, false);

        ImageView imajeView = (ImageView) convertView.findViewById(R.id.tracker_type_image_view);
        fillImage(imajeView, data.get(position));
        TextView descrtiptionView = (TextView) convertView.findViewById(R.id.tracker_type_description);
        descrtiptionView.setText(data.get(position).getName());
        return convertView;
    }

    private void fillImage(ImageView imageView, TrackerType tt) {
    }
}
