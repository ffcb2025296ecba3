/*
 * Binds geozone rows from a database cursor into list items, building a Geozone from the current
 * row each time. Each row shows the name, the description and a colour-tinted type icon. It also
 * shows editor and deleter icons, which share one click listener and carry the geozone id as their
 * tag so the listener can tell which geozone was tapped. The editor icon appears only for editable
 * circles; every other geozone gets the polygon icon and a hidden editor.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;

public class GeozoneListAdapter extends CursorAdapter
{
    private LayoutInflater mLayoutInflater;
    private View.OnClickListener mListener;
    private Context mContext;

    public GeozoneListAdapter(Context context,
                              Cursor c,
                              View.OnClickListener listener)
    {
        // Passing false turns off automatic requery, so the adapter does not requery the cursor
        // when its content changes.
        super(context, c, false);
        mLayoutInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return mLayoutInflater.inflate(R.layout.item_geozone, parent, false);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        final Geozone geozone = new Geozone(cursor);
        // The whole row view is tagged with the geozone id as well.
        view.setTag(geozone.getId());

        TextView name = (TextView) view.findViewById(R.id.geozone_name);
        TextView description =
                (TextView) view.findViewById(R.id.geozone_description);
        ImageView typeIcon =
                (ImageView) view.findViewById(R.id.geozone_type_icon);
        // SRC_ATOP tints the icon's drawn pixels with the geozone colour; parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        typeIcon.setColorFilter(
                Color.parseColor(geozone.getColorAsString()),
                PorterDuff.Mode.SRC_ATOP
        );
        View editor = view.findViewById(R.id.geozone_editor_icon);
        editor.setOnClickListener(mListener);
        editor.setTag(geozone.getId());
        // For non-circles or non-editable geozones, INVISIBLE hides the editor while still
        // reserving its space in the row.
        if(geozone.getType().equals("Circle")
                && geozone.isEditable())
        {
            editor.setVisibility(View.VISIBLE);
            typeIcon.setImageDrawable(
                    App.getInstance().getResources().getDrawable(
                            R.drawable.icon_geozone_circle
                    )
            );
        }
        else
        {
            editor.setVisibility(View.INVISIBLE);
            typeIcon.setImageDrawable(
                    App.getInstance().getResources().getDrawable(
                            R.drawable.icon_geozone_polygon
                    )
            );
        }
        View deleter = view.findViewById(R.id.geozone_deleter_icon);
        deleter.setOnClickListener(mListener);
        deleter.setTag(geozone.getId());

        name.setText(geozone.getName());
        description.setText(geozone.getDescription());

        // An empty name shows the placeholder text and hides the description, even if one exists;
        // a named geozone with an empty description hides only the description.
        if(name.getText().toString().length() == 0)
        {
            name.setText(mContext.getString(R.string.without_name));
            name.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
        }
        else if(description.getText().toString().length() == 0)
        {
            description.setVisibility(View.GONE);
        }
        else
        {
            description.setVisibility(View.VISIBLE);
        }

    }
    
}
