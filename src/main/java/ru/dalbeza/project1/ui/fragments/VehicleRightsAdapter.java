/*
 * Renders each VehicleRights entry as a row with its name, a subtitle and a checkbox, both set
 * from whether it holds the "VehicleAccess" right. While an entry's isProcessing flag is set, a
 * progress bar takes the checkbox's place. Rows come from the layout resource given to the
 * constructor, which must contain the title, subtitle, checkBox and command_bar views.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.VehicleRights;

public class VehicleRightsAdapter extends ArrayAdapter<VehicleRights> {
    private LayoutInflater mLayoutInflater;
    private int mResource;
    private Context mContext;

    public VehicleRightsAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        mResource = resource;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled views are reused, so every field is set on each call and no state from another
        // entry carries over.
        if (convertView == null) {
            view = mLayoutInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }

        VehicleRights vehicle = getItem(position);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(vehicle.name);

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        if(vehicle.hasRight("VehicleAccess")){
            subtitle.setText(mContext.getString(R.string.has_access));
        } else {
            subtitle.setText(mContext.getString(R.string.no_access));
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // The checkbox only shows the right; no listener is attached here.
        checkBox.setChecked(vehicle.hasRight("VehicleAccess"));

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.command_bar);
        // INVISIBLE instead of GONE keeps the space, so the row layout does not shift when the bar
        // and checkbox swap.
        if(vehicle.isProcessing){
            checkBox.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
