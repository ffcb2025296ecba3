package ru.dalbeza.project1.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.dalbeza.project1.R;

/**
 * List rows made of a label and a remove icon. Row i shows labels[i]; its icon carries items[i]
 * as its tag and calls the given listener, which reads the item back with getTag(). Both lists
 * must be of the same length.
 *
 * @param <T> the item kept behind each label (a geozone, a contact id, a phone or an e-mail)
 */
public class CustomArrayAdapter<T> extends BaseAdapter {

    private final List<String> labels;
    private final List<T> items;
    private final View.OnClickListener onRemoveListener;
    private final LayoutInflater inflater;
    private final int layoutRes;

    /**
     * @param layoutRes row layout holding a TextView R.id.text_view and an ImageView R.id.image_view
     */
    public CustomArrayAdapter(List<String> labels, List<T> items, View.OnClickListener onRemoveListener,
                              LayoutInflater inflater, int layoutRes) {
        this.labels = labels;
        this.items = items;
        this.onRemoveListener = onRemoveListener;
        this.inflater = inflater;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutRes, parent, false);

        TextView label = (TextView) row.findViewById(R.id.text_view);
        label.setText(labels.get(position));

        ImageView removeIcon = (ImageView) row.findViewById(R.id.image_view);
        removeIcon.setTag(getItem(position));
        removeIcon.setOnClickListener(onRemoveListener);

        return row;
    }
}
