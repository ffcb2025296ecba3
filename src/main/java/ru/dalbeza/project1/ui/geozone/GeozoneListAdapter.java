/*
 * Binds each row of a geozone cursor to an item_geozone view. Every row is read into a Geozone,
 * and its id is stored as the tag on the row and on its editor and deleter icons. One click
 * listener supplied by the owner receives clicks from both icons. The type icon is tinted with the
 * geozone's colour and shows a circle or polygon drawable, and only editable circles show the
 * editor icon.
 */
package ru.dalbeza.project1.ui.geozone;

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

public class GeozoneListAdapter extends CursorAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private View.OnClickListener mListener;

    public GeozoneListAdapter(Context context, Cursor c, View.OnClickListener listener) {
        // Passing false means the adapter never requeries by itself; new data arrives only through
        // swapCursor.
        super(context, c, false);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.item_geozone, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Geozone geozone = new Geozone(cursor);
        // The row tag carries the geozone id, which the list click handler reads back as an
        // Integer.
        view.setTag(geozone.getId());
        TextView nameTextView = view.findViewById(R.id.geozone_name);
        TextView descriptionTextView = view.findViewById(R.id.geozone_description);

        ImageView iconImageView = view.findViewById(R.id.geozone_type_icon);
        // parseColor throws IllegalArgumentException for a string it cannot parse. SRC_ATOP tints
        // only the icon's opaque pixels.
        iconImageView.setColorFilter(Color.parseColor(geozone.getColorAsString()), PorterDuff.Mode.SRC_ATOP);

        View editorIcon = view.findViewById(R.id.geozone_editor_icon);
        editorIcon.setOnClickListener(mListener);
        editorIcon.setTag(geozone.getId());

        // Polygons and non-editable circles get INVISIBLE rather than GONE, so the row keeps the
        // editor icon's space and its layout does not shift.
        if (geozone.getType().equals("Circle") && geozone.isEditable()) {
            editorIcon.setVisibility(View.VISIBLE);
            iconImageView.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.icon_geozone_circle));
        } else {
            editorIcon.setVisibility(View.INVISIBLE);
            iconImageView.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.icon_geozone_polygon));
        }

        View deleterIcon = view.findViewById(R.id.geozone_deleter_icon);
        deleterIcon.setOnClickListener(mListener);
        deleterIcon.setTag(geozone.getId());

        nameTextView.setText(geozone.getName());
        descriptionTextView.setText(geozone.getDescription());

        // An empty name is replaced by the "without name" placeholder, and the description is
        // hidden even when one exists.
        if(nameTextView.getText().toString().length() == 0) {
            nameTextView.setText(mContext.getString(R.string.without_name));
            nameTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.GONE);
        } else {
            if(descriptionTextView.getText().toString().length() == 0) {
                descriptionTextView.setVisibility(View.GONE);
            } else {
                descriptionTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
