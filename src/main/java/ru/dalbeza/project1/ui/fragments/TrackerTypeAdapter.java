/*
 * Adapts a list of TrackerType values to rows inflated from item_tracker_type, each showing the
 * type's name in a text view. The adapter reads the package-private data list directly, so
 * whatever code fills that list decides the rows.
 */
package ru.dalbeza.project1.ui.fragments;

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
    /**
     * Starts empty, so getCount returns 0 until items are added.
     */
    ArrayList<TrackerType> data = new ArrayList<>();
    private LayoutInflater lInflater;

    TrackerTypeAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return data.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    // id по позиции
    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids shift when items are inserted or removed.
        return i;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tracker_type,
                    parent, false);
        }

        ImageView trackerImage = (ImageView) convertView.findViewById(R.id.tracker_type_image_view);
        // Reads the item at the same position as the view, so position must be below getCount.
        fillImage(trackerImage, data.get(position));
        TextView trackerName = (TextView) convertView.findViewById(R.id.tracker_type_description);

        trackerName.setText(data.get(position).getName());

        return convertView;
    }

    private void fillImage(ImageView trackerImage, TrackerType trackerType) {

    }

}
