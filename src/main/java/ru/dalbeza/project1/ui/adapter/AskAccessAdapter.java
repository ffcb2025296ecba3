/*
 * Binds device contacts to rows of the shared contact layout for asking access, together with a
 * set of phones that belong to the owner's vehicles. getView reuses or inflates a row, hides the
 * add button, points the ask, vehicle-contact and sent buttons at the hosting Activity's click
 * listener, resets visibility, then fillData applies the per-phone state from FriendsManager.
 * Contact photos are decoded by the local loadBitmap through the Activity's ContentResolver.
 * Because rows are recycled, the reset must come before fillData on every bind.
 */
package ru.dalbeza.project1.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.FriendsManager;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.DeviceContact;

public class AskAccessAdapter extends BaseAdapter {

    private List<DeviceContact> mData;
    /**
     * Phones of the owner's vehicles; a contact whose phone is in this set gets the
     * vehicle-contact button in place of the ask button. Must be non-null, since fillData calls
     * contains on it for each row that is not pending and has no error.
     */
    private Set<String> mOwnerVehiclePhones;
    private ContentResolver mContentResolver; // for queries to phone contacts
    private android.view.LayoutInflater mInflater;
    /**
     * Shared by all buttons of all rows; each button's tag holds the phone of its row's contact.
     */
    private View.OnClickListener mButtonListener;

    public AskAccessAdapter(Activity context, List<DeviceContact> data, Set<String> vehiclePhones) {

        // The Activity must implement View.OnClickListener; otherwise construction fails with a
        // ClassCastException naming the Activity.
        try {
            mButtonListener = (View.OnClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement View.OnClickListener");
        }
        mContentResolver = context.getContentResolver();

        mInflater = context.getLayoutInflater();
        mData = data;
        mOwnerVehiclePhones = vehiclePhones;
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
        return position;
    }

    // create a new ListView layout for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and recycled afterwards; the ViewHolder kept as the tag avoids
        // repeated findViewById lookups.
        if (convertView == null) {
            // new empty View
            convertView = mInflater.inflate(R.layout.view_contact, parent, false);

            // base look
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);
            holder.contactImage = (RoundedImageView) convertView.findViewById(R.id.contact_image);
            holder.bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.askButton = (ImageButton) convertView.findViewById(R.id.ask_access_btn);
            holder.addButton = (ImageButton) convertView.findViewById(R.id.add_access_btn);
            holder.ufinContact = (ImageButton) convertView.findViewById(R.id.ufin_contact_btn);
            holder.requestSent = (ImageButton) convertView.findViewById(R.id.request_sent_btn);
            holder.exception = (TextView) convertView.findViewById(R.id.exception_tv);

            convertView.setTag(holder);
        } else {
            // existing View
            holder = (ViewHolder) convertView.getTag();
        }

        // tune look for AskAccess
        holder.addButton.setVisibility(View.GONE);
        // Rewritten on every bind, since a recycled button may still hold the phone of another
        // contact.
        holder.askButton.setTag(mData.get(position).phone);
        holder.askButton.setOnClickListener(mButtonListener);
        // These two buttons get the listener here, but their phone tag is set only in fillData,
        // when they are made visible.
        holder.ufinContact.setOnClickListener(mButtonListener);
        holder.requestSent.setOnClickListener(mButtonListener);

        prepareDefaultViewState(holder);

        // get data into View
        fillData(holder, position);

        return convertView;
    }

    /**
     * Idle state: ask button shown; spinner, vehicle-contact button, sent button and error text
     * hidden; the add button stays GONE as getView left it.
     */
    private void prepareDefaultViewState(ViewHolder holder) {

        holder.textViewName.clearComposingText();
        holder.textViewPhone.clearComposingText();
        holder.bar.setVisibility(View.INVISIBLE);
        holder.askButton.setVisibility(View.VISIBLE);
        holder.ufinContact.setVisibility(View.INVISIBLE);
        holder.requestSent.setVisibility(View.INVISIBLE);
        holder.exception.setVisibility(View.GONE);
    }

    /**
     * Order matters: a pending request wins; an API error ends the method; the result string then
     * picks the ok or alert icon; last, vehicle membership decides between the vehicle-contact and
     * ask buttons.
     */
    private void fillData(ViewHolder holder, int position) {

        holder.textViewName.setText(mData.get(position).name);
        holder.textViewPhone.setText(mData.get(position).phone);

        // Contact image
        if (mData.get(position).photoThumbnailUri != null) {
            // Only contacts with a thumbnail URI are decoded; the rest get the default contact
            // icon.
            Bitmap bitmap = loadBitmap(Uri.parse(mData.get(position).photoThumbnailUri));
            holder.contactImage.setImageBitmap(bitmap);
        } else {
            holder.contactImage
                    .setImageDrawable(App.getInstance().getResources()
                            .getDrawable((R.drawable.icon_contact)));
        }

        // A pending request shows only the spinner and skips the result and vehicle checks.
        if (FriendsManager.getInstance().isAskAccessProcessed(mData.get(position).phone)) {
            holder.bar.setVisibility(View.VISIBLE);
            holder.askButton.setVisibility(View.INVISIBLE);
        }
        else {
            AsyncResult<String> askingResult =
                    FriendsManager.getInstance().getAskingResultByPhone(mData.get(position).phone);
            // The message comes from the exception's resource id; if that lookup throws, the
            // generic error string is shown. The method then returns with the ask button still
            // visible.
            if ((askingResult != null) && (askingResult.getApiException() != null)) {
                String exception;
                try {
                    exception = App.getInstance()
                            .getString(
                                    askingResult.getApiException().getMessageResourceId());
                } catch (Exception e) {
                    exception = App.getInstance()
                            .getString(
                                    R.string.error);
                }
                holder.exception.setText(exception);
                holder.exception.setVisibility(View.VISIBLE);
                return;
            }

            // Null when nothing is stored for the phone, so neither icon branch applies and the
            // row stays idle until the vehicle check.
            String resultString = (askingResult != null) ? askingResult.getData() : null;

            // Comparisons ignore case; either invitation outcome shows the ok icon and hides the
            // ask button.
            if ((resultString != null) &&
                    ((resultString.equalsIgnoreCase("InvitationSent")) ||
                    ((resultString.equalsIgnoreCase("InvitationWasSentEarlier"))))) {
                // state "ask access request sent"
                holder.requestSent.setImageDrawable(
                        App.getInstance().getResources().getDrawable((R.drawable.icon_ok_circle)));
                holder.requestSent.setVisibility(View.VISIBLE);
                holder.requestSent.setTag(mData.get(position).phone);
                holder.askButton.setVisibility(View.INVISIBLE);
            }
            else if ((resultString != null) &&
                    ((resultString.equalsIgnoreCase("UnableToInviteSelf")) ||
                    (resultString.equalsIgnoreCase("InvalidMsisdn")) ||
                    (resultString.equalsIgnoreCase("UnsupportedNetworkProvider")) ||
                    (resultString.equalsIgnoreCase("OwnMsisdnIsNotSpecified")))) {
                // Any of these four refusal codes shows the alert icon instead; any other string
                // leaves the sent button hidden.
                holder.requestSent.setImageDrawable(
                        App.getInstance().getResources().getDrawable((R.drawable.icon_alert)));
                holder.requestSent.setVisibility(View.VISIBLE);
                holder.requestSent.setTag(mData.get(position).phone);
                holder.askButton.setVisibility(View.INVISIBLE);
            }

            // is owner vehicle phone ?
            if (mOwnerVehiclePhones.contains(mData.get(position).phone)) {
                // A vehicle phone loses the ask button even when an icon is shown; for example, an
                // InvitationSent result on a vehicle phone shows both the ok icon and the
                // vehicle-contact button.
                holder.askButton.setVisibility(View.INVISIBLE);
                holder.ufinContact.setVisibility(View.VISIBLE);
                holder.ufinContact.setTag(mData.get(position).phone);
            }
            else {
                // Otherwise the ask button appears only when no icon does: hidden after
                // UnableToInviteSelf, visible when there is no result.
                holder.askButton.setVisibility(holder.requestSent.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
                holder.ufinContact.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the decoded image, or null when the URI is null, the resolver yields no stream, the
     * data does not decode, decoding throws, or the file is not found. The stream is closed in
     * finally whatever the outcome, and a failure to close is ignored.
     */
    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }

        try {
            InputStream input = mContentResolver.openInputStream(uri);
            if (input == null) {
                return null;
            }
            try {
                Bitmap contactPhoto = BitmapFactory.decodeStream(input);
                if (contactPhoto != null) {
                    return contactPhoto;
                } else {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            } finally {
                try {
                    input.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        } catch (FileNotFoundException fnfe) {
            return null;
        }
    }

    /**
     * Caches a row's child views; created once per inflated row and kept as its tag.
     */
    private static class ViewHolder {
        TextView textViewName;
        TextView textViewPhone;
        RoundedImageView contactImage;
        ProgressBar bar;
        ImageButton askButton;
        ImageButton addButton;
        ImageButton requestSent;
        ImageButton ufinContact;
        TextView exception;
    }
}
