/*
 * Welcome dialog offering first-step shortcuts: confirm email, add a vehicle, friend or access,
 * start recording, add a geozone, or opt out of showing it again. onAttach keeps the host activity
 * as a MapDataListener and onDetach drops it, so the geozone action only works while attached.
 * prepareViews sets each shortcut's visibility from the email-verification flag and the tracker
 * switch. Every shortcut routes through onClick, which either starts an activity, writes a setting
 * or calls the host, and then usually dismisses.
 */
package ru.dalbeza.project1.ui.fragments.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.tracker.TrackerService;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.activity.AddAccessActivity;
import ru.dalbeza.project1.ui.activity.AskAccessActivity;
import ru.dalbeza.project1.ui.activity.MapDataListener;
import ru.dalbeza.project1.ui.activity.NewVehicleActivity;
import ru.dalbeza.project1.ui.activity.SettingsActivity;
import ru.dalbeza.project1.util.Account;

public class WelcomeDialog extends DialogFragment implements
    View.OnClickListener {

  /**
   * Host activity, set in onAttach and cleared in onDetach; only the geozone shortcut uses it.
   */
  private MapDataListener mCallback;

  /**
   * Holds the do-not-show-again checkbox so its state can be read when it is clicked.
   */
  private CheckBox cb;
  private View addGeozoneView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Verify that the host activity implements the callback interface
    try {
      // Keep the MapDataListener so we can send events to the host
      mCallback = (MapDataListener) activity;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(activity.toString()
          + " must implement MapDataListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    mCallback = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.d_welcome, container, false);

    prepareViews(rootView);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Keeps this instance across configuration changes; onCreateView still rebuilds the view and
    // reruns prepareViews.
    setRetainInstance(true);
  }

  @Override
  public void onStart() {
    super.onStart();

    // A colour value of 0 is transparent, leaving only the layout's own background visible.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

    Window dialogWindow = getDialog().getWindow();
    dialogWindow.setLayout(
        getResources().getDimensionPixelOffset(R.dimen.welcome_dialog_default_width),
        LayoutParams.WRAP_CONTENT);
    dialogWindow.setGravity(Gravity.CENTER);
  }

  /**
   * Each case finishes with dismiss except the recording one, so the dialog stays open after
   * tracking is requested.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add_geozone:
        mCallback.turnOnGeozoneNewMode();
        dismiss();
        break;
      case R.id.welcome_do_not_show_again:
        // The checkbox's checked state at the moment of the click is stored under this key, then
        // the dialog closes.
        AppSettings.setBooleanKey("welcome_dialog_show_next_time",
            cb.isChecked());
        dismiss();
        break;
      case R.id.welcome_add_friend:
        startActivity(new Intent(getActivity(), AskAccessActivity.class));
        dismiss();
        break;
      case R.id.welcome_add_access_to_friend:
        Intent i = new Intent(getContext(), AddAccessActivity.class);
        // The current account's vehicle id tells AddAccessActivity which vehicle to share.
        i.putExtra("vehicle_id", Account.getVehicleId());
        startActivity(i);
        dismiss();
        break;
      case R.id.welcome_add_vehicle:
        Intent intent = new Intent(getContext(), NewVehicleActivity.class);
        // -1 means no vehicle is waiting for setup; the extra is added only otherwise, so
        // NewVehicleActivity gets either an id or no extra at all.
        int vehicleId = AppSettings.getVehicleRequiresSetupId();
        if (vehicleId != -1)
          intent.putExtra("vehicle_id",vehicleId);
        startActivity(intent);
        dismiss();
        break;
      case R.id.welcome_add_recording:
        // The mode is written to the stored settings first and then handed to the service before
        // tracking is requested, so the request runs with Tracking already set in both places.
        TrackerSettings.setTrackingMode(getContext(), TrackingMode.Tracking);
        TrackerService.setTrackingMode(getContext(), TrackingMode.Tracking);
        TrackerService.requestTrackingMode(getContext());
        break;
      case R.id.confirm_email:
        Intent intentSettingsActivity = new Intent(getActivity(), SettingsActivity.class);
        // Both flags are set so SettingsActivity opens with the email dialog shown and the email
        // field focused.
        intentSettingsActivity.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, true);
        intentSettingsActivity.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, true);
        startActivity(intentSettingsActivity);
        dismiss();
        break;
      case R.id.cancel:
        dismiss();
        break;
    }
  }

  private void prepareViews(View v) {
    // Both visibility values come from the same email-verified flag: verified users see the
    // vehicle, access and recording shortcuts; unverified users see only the confirm-email one.
    boolean isRegistered = AppSettings.isEmailVerified();
    int isActive = (isRegistered) ? View.VISIBLE : View.GONE;
    int isNotRegistered = (!AppSettings.isEmailVerified()) ? View.VISIBLE : View.GONE;


    v.findViewById(R.id.confirm_email).setVisibility(isNotRegistered);
    v.findViewById(R.id.welcome_add_vehicle).setVisibility(isActive);
    v.findViewById(R.id.welcome_add_access_to_friend).setVisibility(isActive);
    v.findViewById(R.id.welcome_add_recording).setVisibility(isActive);


    cb = (CheckBox) v.findViewById(R.id.welcome_do_not_show_again);
    v.findViewById(R.id.confirm_email).setOnClickListener(this);
    v.findViewById(R.id.welcome_do_not_show_again).setOnClickListener(this);
    v.findViewById(R.id.welcome_add_friend).setOnClickListener(this);
    v.findViewById(R.id.welcome_add_access_to_friend).setOnClickListener(this);
    // The recording shortcut gets a listener only while the tracker is off; when it is on, the
    // shortcut is hidden even for verified users.
    if (!TrackerSettings.isTrackerSwitched(getActivity())) {
      v.findViewById(R.id.welcome_add_recording).setOnClickListener(this);
    } else {
      v.findViewById(R.id.welcome_add_recording).setVisibility(View.GONE);
    }
    v.findViewById(R.id.welcome_add_vehicle).setOnClickListener(this);
    v.findViewById(R.id.cancel).setOnClickListener(this);

    prepareGeozones(v);
  }

  /**
   * The geozone shortcut is a reusable item layout, so its label and icon are filled in here
   * through its inner textView and imageView.
   */
  private void prepareGeozones(View v) {

    addGeozoneView = v.findViewById(R.id.add_geozone);

    addGeozoneView.setOnClickListener(this);

    ((TextView) addGeozoneView.findViewById(R.id.textView)).setText(getActivity().getString(R.string.add_geozone));

    ((ImageView) addGeozoneView.findViewById(R.id.imageView)).setImageDrawable(
        getActivity().getResources().getDrawable(R.drawable.btn_add_circle));

  }

}
