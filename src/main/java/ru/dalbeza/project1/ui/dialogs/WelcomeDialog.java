/*
 * Offers first-step shortcuts on the map screen: add a vehicle, start recording, grant a friend
 * access, add a geozone, check the autostart permission, or confirm the email address.
 * prepareViews chooses what to show from the email verification flag and the tracker state, and
 * wires the buttons to onClick. onClick starts the matching activity or calls the host's
 * MapDataListener, and most actions then dismiss the dialog. onAttach checks that the host
 * implements MapDataListener.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.account.AutoStartHelper;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.map.MapDataListener;
import ru.dalbeza.project1.ui.object.access.AddAccessActivity;
import ru.dalbeza.project1.ui.object.newtracker.NewVehicleActivity;
import ru.dalbeza.project1.util.Account;

public class WelcomeDialog extends DialogFragment implements View.OnClickListener {

    private MapDataListener mCallback;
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

        try {
            // A host that does not implement MapDataListener fails here with a message naming the
            // activity.
            mCallback = (MapDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapDataListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the retained fragment does not keep the detached activity.
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.d_welcome, container, false);
        prepareViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Window wnd = getDialog().getWindow();
        // Uses a fixed width from a dimension resource, with the height wrapping the content.
        wnd.setLayout(getResources().getDimensionPixelOffset(R.dimen.welcome_dialog_default_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        wnd.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_add_vehicle:
                Intent intent = new Intent(getContext(), NewVehicleActivity.class);
                // -1 means no vehicle is waiting for setup, so no extra is added and
                // NewVehicleActivity starts without a vehicle id.
                int vehicleId = AppSettings.getVehicleRequiresSetupId();
                if (vehicleId != -1)
                    intent.putExtra("vehicle_id", vehicleId);
                startActivity(intent);
                dismiss();
                break;
            case R.id.welcome_add_recording:
                // Switches tracking to HardMode and schedules work through App. This action does
                // not dismiss, so the dialog stays open.
                TrackerSettings.setTrackingMode(getContext(), TrackingMode.HardMode);
                App.getInstance().sendTaskForWorkmanager();
                break;
            case R.id.welcome_do_not_show_again:
                // The checkbox's checked state after the tap is stored as is under this key, and
                // every tap also closes the dialog.
                AppSettings.setBooleanKey("welcome_dialog_show_next_time", cb.isChecked());
                dismiss();
                break;
            case R.id.welcome_check_autostart:
                // Does not dismiss, so the user comes back to the dialog after the permission
                // step.
                AutoStartHelper.getInstance().getAutoStartPermission(getContext());
                break;
            case R.id.welcome_add_access_to_friend:
                Intent intent3 = new Intent(getContext(), AddAccessActivity.class);
                // Access is granted for the vehicle of the current account.
                intent3.putExtra("vehicle_id", Account.getVehicleId());
                startActivity(intent3);
                dismiss();
                break;
            case R.id.add_geozone:
                // Switches the host map into geozone creation mode before closing.
                mCallback.turnOnGeozoneNewMode();
                dismiss();
                break;
            case R.id.confirm_email:
                // Opens settings with flags that show the email dialog and focus the email field.
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                settingsIntent.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, true);
                settingsIntent.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, true);
                startActivity(settingsIntent);
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                return;
        }
    }

    private void prepareViews(View v) {

        // Until the email is verified, the vehicle, access and recording shortcuts are hidden and
        // only the confirm-email entry is shown in their place.
        int emailVerifiedVisibility = AppSettings.isEmailVerified() ? View.VISIBLE : View.GONE;
        int emailVerificationVisibility = AppSettings.isEmailVerified() ? View.GONE : View.VISIBLE;

        v.findViewById(R.id.confirm_email).setVisibility(emailVerificationVisibility);
        v.findViewById(R.id.welcome_add_vehicle).setVisibility(emailVerifiedVisibility);
        v.findViewById(R.id.welcome_add_access_to_friend).setVisibility(emailVerifiedVisibility);
        v.findViewById(R.id.welcome_add_recording).setVisibility(emailVerifiedVisibility);
        v.findViewById(R.id.welcome_check_autostart).setVisibility(View.VISIBLE);
        cb = (CheckBox) v.findViewById(R.id.welcome_do_not_show_again);

        v.findViewById(R.id.confirm_email).setOnClickListener(this);
        v.findViewById(R.id.welcome_do_not_show_again).setOnClickListener(this);
        v.findViewById(R.id.welcome_add_friend).setOnClickListener(this);
        v.findViewById(R.id.welcome_add_access_to_friend).setOnClickListener(this);
        // Recording is offered only while the tracker is not switched on. Otherwise the entry is
        // hidden, overriding the visibility set above.
        if (!TrackerSettings.isTrackerSwitched(getActivity()))
            v.findViewById(R.id.welcome_add_recording).setOnClickListener(this);
        else
            v.findViewById(R.id.welcome_add_recording).setVisibility(View.GONE);

        v.findViewById(R.id.welcome_add_vehicle).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        v.findViewById(R.id.welcome_check_autostart).setOnClickListener(this);

        prepareGeozones(v);
    }

    /**
     * The geozone entry is a compound view whose inner textView and imageView are filled in code
     * rather than from the layout.
     */
    private void prepareGeozones(View v) {
        addGeozoneView = v.findViewById(R.id.add_geozone);
        addGeozoneView.setOnClickListener(this);
        ((TextView)addGeozoneView.findViewById(R.id.textView)).setText(getActivity().getString(R.string.add_geozone));
        ((ImageView)addGeozoneView.findViewById(R.id.imageView)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_add_circle));
    }
}
