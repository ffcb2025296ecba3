/*
 * Lists friends with vehicle access, one row per friend, showing the first phone number and a
 * name. Rows are recycled through a holder kept under one tag key, while the friend id is written
 * under a second key, OPERATOR_ID_TAG, so the activity's shared click listener can tell rows
 * apart. When the phone matches a device contact in ContactsManager, that contact's name and
 * thumbnail replace the friend's own.
 */
package ru.dalbeza.project1.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Friend;

public class VehicleFriendsAdapter extends BaseAdapter {
    /**
     * A string resource id used only as a tag key. It must differ from the R.string.accept key
     * that holds the holder, or one tag would overwrite the other.
     */
    public static int OPERATOR_ID_TAG = R.string.accepted;
    private LayoutInflater mLayoutInflater;
    private View.OnClickListener onClickListener;
    private List<Friend> mVehicleAccessFriends;

    public VehicleFriendsAdapter(List<Friend> data, Activity activity) {
        this.mVehicleAccessFriends = data;
        this.mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Unchecked cast: an activity that does not implement View.OnClickListener makes
        // construction throw ClassCastException.
        this.onClickListener = (View.OnClickListener) activity;
    }

    @Override
    public int getCount() {
        return this.mVehicleAccessFriends.size();
    }

    @Override
    public Friend getItem(int position) {
        return this.mVehicleAccessFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A row is inflated only when there is no view to recycle; otherwise its holder is read
        // back from the R.string.accept tag.
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.view_person_access, parent, false);

            holder = new ViewHolder();

            holder.textViewName = (TextView) convertView.findViewById(R.id.tvName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.contactBadge = (RoundedImageView) convertView.findViewById(R.id.contact_quickCB);
            // The layout's initial image is captured once per inflated row, so it can be restored
            // when a recycled row shows a friend without a contact photo.
            holder.defaultBadge = holder.contactBadge.getDrawable();
            convertView.setTag(R.string.accept, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.accept);
        }

        // The int id is boxed into an Integer when stored as a tag, and is rewritten on every bind
        // so recycled rows report their current friend.
        int id = this.mVehicleAccessFriends.get(position).getId();

        //mark this row with operator's id
        convertView.setTag(OPERATOR_ID_TAG, id);

        //set click listener for the row
        convertView.setOnClickListener(this.onClickListener);

        String phoneNumberString = "";
        // A null or empty phone list gives an empty string, which is also what the contact lookup
        // below receives.
        if (this.mVehicleAccessFriends.get(position).phones != null
                && !this.mVehicleAccessFriends.get(position).phones.isEmpty()) {
            phoneNumberString = this.mVehicleAccessFriends.get(position).phones.get(0).getValue();
        }

        holder.textViewPhone.setText(phoneNumberString);
        //show the name if not empty
        String userNameString = this.mVehicleAccessFriends.get(position).getName("");
        // Visibility is set in both branches because a recycled row may still carry another
        // friend's state.
        if (userNameString.length() > 0) {
            holder.textViewName.setText(this.mVehicleAccessFriends.get(position).getName(""));
            holder.textViewName.setVisibility(View.VISIBLE);
        } else {
            //hide this field
            holder.textViewName.setVisibility(View.GONE);
        }

        //try to get contact information
        boolean hasContact = ContactsManager.getInstance().hasContact(phoneNumberString);
        // Reset before the lookup so a recycled row never keeps the previous friend's photo.
        holder.contactBadge.setImageDrawable(holder.defaultBadge);
        if (hasContact) {
            // The device contact's name overrides the friend's name and shows the field even if it
            // was hidden above. The badge changes only when a thumbnail URI exists.
            DeviceContact contact = ContactsManager.getInstance().getContactByPhone(phoneNumberString);
            holder.textViewName.setText(contact.name);
            holder.textViewName.setVisibility(View.VISIBLE);
            if (contact.photoThumbnailUri != null) {
                holder.contactBadge.setImageURI(Uri.parse(contact.photoThumbnailUri));
            }
        }

        return convertView;
    }


    private static class ViewHolder {
        TextView textViewName;
        TextView textViewPhone;
        RoundedImageView contactBadge;
        Drawable defaultBadge;
    }

}
