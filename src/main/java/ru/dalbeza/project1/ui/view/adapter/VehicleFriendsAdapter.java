/*
 * Lists friends who have vehicle access, one row each with a phone number, a name and a rounded
 * contact photo. Rows are recycled through a ViewHolder stored under the R.string.accept tag key.
 * Each bind also writes the friend's id under OPERATOR_ID_TAG, so the activity can read which
 * friend was tapped; the activity handles every row click and must implement View.OnClickListener.
 * When a device contact matches the first phone number, its name and photo take precedence over
 * the friend's own name.
 */
package ru.dalbeza.project1.ui.view.adapter;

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

public class VehicleFriendsAdapter extends BaseAdapter{

    /**
     * This is the tag key under which getView stores the friend id. A resource id is used because
     * View.setTag(int, Object) accepts only resource-id keys.
     */
    public static int OPERATOR_ID_TAG = R.string.accepted;
    private List<Friend> mVehicleAccessFriends;
    private LayoutInflater mLayoutInflater;
    private static class ViewHolder {
        TextView textViewPhone;
        TextView textViewName;
        RoundedImageView contactBadge;
        Drawable defaultBadge;
    }
    private View.OnClickListener onClickListener;

    public VehicleFriendsAdapter(List<Friend> aVehicleFriends, Activity activity) {
        mVehicleAccessFriends = aVehicleFriends;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast is unchecked: an activity that does not implement View.OnClickListener throws a
        // ClassCastException here.
        onClickListener = (View.OnClickListener) activity;
    }

    @Override
    public int getCount() {
        return mVehicleAccessFriends.size();
    }

    @Override
    public Friend getItem(int position) {
        return mVehicleAccessFriends.get( position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_person_access, parent, false);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.tvName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.contactBadge = (RoundedImageView) convertView.findViewById(R.id.contact_quickCB);
            // The layout's initial drawable is saved for each row, so it can be restored when the
            // row is recycled for a friend without a contact photo.
            holder.defaultBadge = holder.contactBadge.getDrawable();
            convertView.setTag(R.string.accept, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.accept);
        }

        int friendId = mVehicleAccessFriends.get(position).getId();
        // The id is written on every bind, unlike the holder, because a recycled row would
        // otherwise keep the previous friend's id.
        convertView.setTag( OPERATOR_ID_TAG, friendId);
        convertView.setOnClickListener(onClickListener);

        String phone;
        // Only the first phone is shown and used for the contact lookup; a null or empty list
        // gives an empty string.
        if(mVehicleAccessFriends.get(position).phones != null && !mVehicleAccessFriends.get(position).phones.isEmpty()){
            phone = mVehicleAccessFriends.get(position).phones.get( 0).getValue();
        }
        else{
            phone = "";
        }

        holder.textViewPhone.setText( phone);
        // Visibility is set in both branches, so a recycled row that hid the name for one friend
        // shows it again for the next.
        if(mVehicleAccessFriends.get( position).getName( "").length() > 0) {
            holder.textViewName.setText(mVehicleAccessFriends.get(position).getName(""));
            holder.textViewName.setVisibility(View.VISIBLE);
        }
        else{
            holder.textViewName.setVisibility(View.GONE);
        }
        // The photo is reset before the lookup. Without this, a recycled row would keep the last
        // friend's photo when no contact matches or the contact has no thumbnail.
        holder.contactBadge.setImageDrawable(holder.defaultBadge);
        if(ContactsManager.getInstance().hasContact( phone)){
            DeviceContact contact = ContactsManager.getInstance().getContactByPhone(phone);
            holder.textViewName.setText( contact.name);
            holder.textViewName.setVisibility(View.VISIBLE);
            if(contact.photoThumbnailUri != null){
                holder.contactBadge.setImageURI(Uri.parse(contact.photoThumbnailUri));
            }
        }

        return convertView;
    }

}
