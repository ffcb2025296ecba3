/*
 * Tells the user that tracking on this device was turned on by someone else, and names that person
 * when possible. fillData looks up the notification whose id TrackerSettings stores. It then shows
 * the matching device contact's name and photo badge, the raw phone number when no contact
 * matches, or a generic message when there is no notification. onStart makes the window
 * transparent and gives it a fixed width, and the OK button only dismisses.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Notification;
import ru.dalbeza.project1.tracker.TrackerSettings;

public class TrackedBySomebodyDialog extends DialogFragment implements View.OnClickListener {

    private TextView mInfo;
    private Button mButton;
    private QuickContactBadge contactBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.d_tracked_by_somebody, container, false);
        mInfo = (TextView) v.findViewById(R.id.info);
        mButton = (Button) v.findViewById(R.id.ok);

        mButton.setOnClickListener(this);
        contactBadge = (QuickContactBadge) v.findViewById(R.id.contact_quickCB);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained, but fillData runs on each activity creation, so the text
        // follows the current settings.
        setRetainInstance(true);
        fillData();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Window wnd = getDialog().getWindow();
        wnd.setLayout(getResources().getDimensionPixelOffset(R.dimen.welcome_dialog_default_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        wnd.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                dismiss();
                break;
        }
    }

    private void fillData() {

        Notification notification = getNotification();
        // Without a notification only the generic text is set, and the badge keeps its layout
        // visibility.
        if (notification == null) {
            mInfo.setText(getString(R.string.message_tracker_turned_on_by_somebody));
            return;
        }
        // hasContact is checked first, so getContactByPhone is only asked for a phone that has a
        // contact.
        if (ContactsManager.getInstance().hasContact(notification.friendPhone)) {
            DeviceContact friend = ContactsManager.getInstance().getContactByPhone(notification.friendPhone);
            // htmlEncode makes markup characters in the name show literally inside the bold tags.
            // String.valueOf turns a null name into the text "null".
            String nameHtml = "<b>" + TextUtils.htmlEncode(String.valueOf(friend.name)) + "</b>";
            mInfo.setText(Html.fromHtml(getString(R.string.message_tracker_was_activated_by) + " " + nameHtml));
            if (friend.photoThumbnailUri != null) {
                contactBadge.setImageURI(Uri.parse(friend.photoThumbnailUri));
                // The badge opens the contact found by appending its id to the Contacts content
                // URI.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(friend.id));
                contactBadge.setVisibility(View.VISIBLE);
                contactBadge.assignContactUri(lookupUri);
            } else
                contactBadge.setVisibility(View.GONE);
        } else {
            // No contact means no photo, so the badge is hidden and the phone number is shown
            // instead.
            contactBadge.setVisibility(View.GONE);

            // The phone number is HTML-encoded for the same reason as the contact name.
            String nameHtml = "<b>" + TextUtils.htmlEncode(String.valueOf(notification.friendPhone)) + "</b>";
            mInfo.setMovementMethod(LinkMovementMethod.getInstance());
            mInfo.setText(Html.fromHtml(getString(R.string.message_tracker_was_activated_by) + " " + nameHtml));
        }

    }

    private Notification getNotification() {
        // The stored notification id is resolved through Notification, which may find none and
        // return null.
        return Notification.getNotificationById(TrackerSettings.getTrackingNotificationId(getActivity()));
    }


}
