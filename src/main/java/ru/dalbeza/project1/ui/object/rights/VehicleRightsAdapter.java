/*
 * Shows a vehicle-rights list in which each row gives a name, an access subtitle and a checkbox,
 * all driven by whether the item has the "VehicleAccess" right. While an item is processing, a
 * progress bar takes the checkbox's place.
 */
package ru.dalbeza.project1.ui.object.rights;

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

/**
 * The layout comes from the resource passed to the constructor. That layout must contain the
 * title, subtitle, checkBox and command_bar ids, which getView looks up.
 */
public class VehicleRightsAdapter extends ArrayAdapter<VehicleRights> {

    private final Context mContext;

    private final LayoutInflater mLayoutInflater;

    private final int mResource;



    public VehicleRightsAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        mResource = resource;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. Every view below is therefore set on each call in
        // both branches, so no state is carried over from an earlier item.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResource, parent, false);
        }

        VehicleRights vr = getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(vr.name);

        TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
        // The subtitle and the checkbox both follow the same "VehicleAccess" check. The checkbox
        // only shows the state and gets no listener here.
        if(vr.hasRight("VehicleAccess")){
            subtitle.setText(mContext.getString(R.string.has_access));
        }else{
            subtitle.setText(mContext.getString(R.string.no_access));
        }

        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
        checkBox.setChecked(
                vr.hasRight("VehicleAccess")
        );

        ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.command_bar);
        if(vr.isProcessing){
            // INVISIBLE rather than GONE keeps the row layout from shifting
            checkBox.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
