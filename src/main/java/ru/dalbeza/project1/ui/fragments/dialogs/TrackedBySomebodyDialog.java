/*
 * Shows who turned on location tracking for this device. The notification id is read from
 * TrackerSettings and resolved to a Notification, whose friendPhone is matched against the device
 * contacts through ContactsManager. fillData runs from onActivityCreated, after onCreateView has
 * bound the text view and contact badge, so it always writes into live views. onStart then styles
 * the dialog window, and the single button only dismisses it.
 */
package ru.dalbeza.project1.ui.fragments.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class TrackedBySomebodyDialog extends DialogFragment implements
    View.OnClickListener {
  /**
   * Receives either a plain string resource or HTML-formatted text naming who activated the
   * tracker.
   */
  private TextView mInfo;

  private QuickContactBadge contactBadge;
  private Button mButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A theme id of 0 keeps the default dialog theme and only removes the title bar.
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.d_tracked_by_somebody,
        container, false);

    mInfo = (TextView) rootView.findViewById(R.id.info);
    mButton = (Button) rootView.findViewById(R.id.ok);
    mButton.setOnClickListener(this);

    contactBadge = (QuickContactBadge) rootView
        .findViewById(R.id.contact_quickCB);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The fragment instance survives configuration changes, but its view is rebuilt each time, so
    // fillData runs again against the new views.
    setRetainInstance(true);

    fillData();
  }

  @Override
  public void onStart() {
    super.onStart();

    // A transparent colour (0) replaces the window background so only the inflated layout's own
    // background is drawn.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

    Window dialogWindow = getDialog().getWindow();
    // The width comes from a dimension resource and the height wraps the content, so long names
    // grow the dialog vertically rather than horizontally.
    dialogWindow.setLayout(
        getResources().getDimensionPixelOffset(R.dimen.welcome_dialog_default_width),
        LayoutParams.WRAP_CONTENT);
    dialogWindow.setGravity(Gravity.CENTER);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ok:
        dismiss();
    }
  }

  /**
   * Three outcomes: no notification gives a generic message; a known contact gives the bold
   * contact name and possibly a badge; an unknown number gives the bold phone number.
   */
  private void fillData() {
    Notification notification = getNotification();
    if (notification == null) {
      mInfo.setText(getString(R.string.message_tracker_turned_on_by_somebody));
      return;
    }

    if (ContactsManager.getInstance().hasContact(notification.friendPhone)) {
      DeviceContact contact =
          ContactsManager.getInstance().getContactByPhone(notification.friendPhone);
      // The name is wrapped in bold tags and the whole string goes through Html.fromHtml, so any
      // markup in the resource string or the name is interpreted too.
      String nameStr = "<b>" + contact.name + "</b>";
      mInfo.setText(Html.fromHtml(getString(R.string.message_tracker_was_activated_by) + " " + nameStr));
      // The badge is shown only when the contact has a thumbnail; without one it is hidden so no
      // empty image is left.
      if (contact.photoThumbnailUri != null) {
        contactBadge.setImageURI(Uri.parse(contact.photoThumbnailUri));
        // The badge's target URI is built from the contact's numeric id appended to the contacts
        // content URI, so tapping it opens that contact.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.id));
        contactBadge.setVisibility(View.VISIBLE);
        contactBadge.assignContactUri(lookupUri);
      } else {
        contactBadge.setVisibility(View.GONE);
      }
    } else {
      contactBadge.setVisibility(View.GONE);
      String phoneStr = "<b>" + notification.friendPhone + "</b>";
      // Lets links in the formatted text respond to taps.
      mInfo.setMovementMethod(LinkMovementMethod.getInstance());
      mInfo.setText(Html.fromHtml(getString(R.string.message_tracker_was_activated_by) + " " + phoneStr));
    }
  }

  private Notification getNotification() {
    // Returns null when TrackerSettings holds no matching notification id, which fillData treats
    // as the anonymous case.
    return Notification.getNotificationById(TrackerSettings
        .getTrackingNotificationId(getActivity()));
  }
}
