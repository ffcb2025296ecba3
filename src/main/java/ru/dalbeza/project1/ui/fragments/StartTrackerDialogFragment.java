/*
 * Shows a dialog with no title that asks whether to start the tracker. The host activity must
 * implement StartTrackerListener, which onAttach checks. Yes calls startTracker and then
 * dismisses; No only dismisses. A check box writes the start-confirmation setting on every change,
 * and the Wi-Fi message is hidden once the device is registered.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.tracker.TrackerSettings;

/**
 * Modal dialog which asks the user if they want to start the tracker or not.
 */
public class StartTrackerDialogFragment extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Holds the host activity, set in onAttach and cleared in onDetach.
     */
    private StartTrackerListener mCallback;

    public interface StartTrackerListener {
        void startTracker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (StartTrackerListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's name so that a missing interface is reported at attach time
            // rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement StartTrackerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_start_tracker, null);
        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreateView because getView() returns the view only after
        // onCreateView has returned.
        if (TrackerSettings.isDeviceRegistered(getActivity())) {
            getView().findViewById(R.id.wifi_message).setVisibility(View.GONE);
        }

        CheckBox showAgain = (CheckBox) getView().findViewById(R.id.show_again_check_box);
        // The state is set before the listener is attached, so this first setChecked does not
        // write the setting back.
        showAgain.setChecked(AppSettings.isConfirmStartTracker(getActivity()));
        showAgain.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_no:
                dismiss();
                break;
            case R.id.button_yes:
                // Calls the host before dismissing; mCallback is non-null while the fragment is
                // attached.
                mCallback.startTracker();
                dismiss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setConfirmStartTracker(isChecked, getActivity());
    }

}
