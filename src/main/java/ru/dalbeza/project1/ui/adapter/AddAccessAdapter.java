/*
 * Binds a list of device contacts to rows of the shared contact layout for granting access, one
 * row per list position. getView reuses or inflates a row, hides the ask button, wires the add and
 * sent buttons to the hosting Activity's click listener, resets visibility with
 * prepareDefaultViewState, then fillData sets text, photo and the state FriendsManager holds for
 * the row's phone. The reset has to run before fillData, because a recycled row keeps the
 * visibility left by the contact it last showed.
 */
package ru.dalbeza.project1.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.FriendsManager;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.util.UiUtil;

public class AddAccessAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount, getItem and every bound row read it by position, so
     * it must not be null.
     */
    private List<DeviceContact> mData;
    private ContentResolver mContentResolver; // for queries to phone contacts
    private android.view.LayoutInflater mInflater;
    /**
     * The hosting Activity itself, shared by the add and sent buttons of every row; the phone
     * stored as a button's tag tells the listener which contact was tapped.
     */
    private View.OnClickListener mButtonListener;

    public AddAccessAdapter(Activity context, List<DeviceContact>data) {

        // The Activity must implement View.OnClickListener; otherwise construction fails with a
        // ClassCastException whose message names the Activity.
        try {
            mButtonListener = (View.OnClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement View.OnClickListener");
        }
        mContentResolver = context.getContentResolver();

        mInflater = context.getLayoutInflater();
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DeviceContact getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id stays tied to a contact only while the list order does
        // not change.
        return position;
    }

    // create a new ListView layout for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled; the ViewHolder stored as the row's tag spares
        // the findViewById lookups on reuse.
        if (convertView == null) {
            // new empty View
            convertView = mInflater.inflate(R.layout.view_contact, parent, false);

            // base look
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);
            holder.contactImage = (RoundedImageView) convertView.findViewById(R.id.contact_image);
            holder.bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.addButton = (ImageButton) convertView.findViewById(R.id.add_access_btn);
            holder.askButton = (ImageButton) convertView.findViewById(R.id.ask_access_btn);
            holder.requestSent = (ImageButton) convertView.findViewById(R.id.request_sent_btn);
            holder.exception = (TextView) convertView.findViewById(R.id.exception_tv);

            convertView.setTag(holder);
        } else {
            // existing View
            holder = (ViewHolder) convertView.getTag();
        }

        // tune look for AddAccess
        holder.askButton.setVisibility(View.GONE);
        // Rewritten on every bind, because a recycled button may still carry the phone of the
        // contact it showed before.
        holder.addButton.setTag(mData.get(position).phone);
        holder.addButton.setOnClickListener(mButtonListener);
        holder.requestSent.setOnClickListener(mButtonListener);

        prepareDefaultViewState(holder);

        // put data into View
        fillData(holder, position);

        return convertView;
    }

    /**
     * Puts a row back into the idle state: spinner hidden, add button shown, sent button and error
     * text hidden. The ask button is left as getView set it.
     */
    private void prepareDefaultViewState(ViewHolder holder) {

        // Name and phone text are replaced in fillData in any case.
        holder.textViewName.clearComposingText();
        holder.textViewPhone.clearComposingText();
        holder.bar.setVisibility(View.INVISIBLE);
        holder.addButton.setVisibility(View.VISIBLE);
        holder.requestSent.setVisibility(View.INVISIBLE);
        holder.exception.setVisibility(View.GONE);
    }

    /**
     * Row state comes from FriendsManager, checked in order: a pending add shows the spinner; a
     * stored result with an API error shows the not-user message; any other stored result shows
     * the sent icon; no result leaves the idle state.
     */
    private void fillData(ViewHolder holder, int position) {

        holder.textViewName.setText(mData.get(position).name);
        holder.textViewPhone.setText(mData.get(position).phone);

        // Contact image
        if (mData.get(position).photoThumbnailUri != null) {
            // Contacts with a thumbnail URI get their photo decoded through the ContentResolver;
            // the others get the default contact icon.
            Bitmap bitmap = UiUtil.loadBitmap(
                    Uri.parse(mData.get(position).photoThumbnailUri), mContentResolver);
            holder.contactImage.setImageBitmap(bitmap);
        } else {
            holder.contactImage
                    .setImageDrawable(App.getInstance().getResources()
                            .getDrawable((R.drawable.icon_contact)));
        }

        // While a request for this phone is pending, the spinner takes the add button's place and
        // no stored result is consulted.
        if (FriendsManager.getInstance().isAddAccessProcessed(mData.get(position).phone)) {
            holder.bar.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.INVISIBLE);
        } else {
            AsyncResult<String> addingResult =
                    FriendsManager.getInstance().getAddingResultByPhone(mData.get(position).phone);

            // An error result returns early: the message is shown and the add button stays visible
            // from the reset.
            if ((addingResult != null) && (addingResult.getApiException() != null)){
                String exception =
                        App.getInstance().getResources().getString(R.string.message_not_ufin_user);
                holder.exception.setText(exception);
                holder.exception.setVisibility(View.VISIBLE);
                return;
            }

            // Reached only for a result without an API error, which counts as a sent request; the
            // phone goes into the sent button's tag for the shared listener.
            if (addingResult != null) {
                // state "add access request sent"
                holder.requestSent.setImageDrawable(
                        App.getInstance().getResources().getDrawable((R.drawable.icon_ok_circle)));
                holder.requestSent.setVisibility(View.VISIBLE);
                holder.requestSent.setTag(mData.get(position).phone);
                holder.addButton.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Caches a row's child views; created once per inflated row and stored as that row's tag.
     */
    private static class ViewHolder {
        TextView textViewName;
        TextView textViewPhone;
        RoundedImageView contactImage;
        ProgressBar bar;
        ImageButton addButton;
        ImageButton askButton;
        ImageButton requestSent;
        TextView exception;
    }
}
