/*
 * Wraps the platform TimePickerDialog so the host activity can ask for a start or end time and get
 * the picked hour and minute back. newInstance stores the type and the initial time as arguments.
 * onCreateDialog builds the picker from them using the device's 12/24-hour setting, and onTimeSet
 * reports the result, tagged with the stored type, to the host's TimePickerCallback.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragmentDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * The tag handed back with the result, so that one callback can tell which field was picked.
     */
    public static final int FROM_TIME = 0;
    public static final int TO_TIME = 1;

    /**
     * Static, refreshed from the fragment arguments when the dialog is created, so the values
     * survive recreation of the fragment.
     */
    private static int mTimeType;
    private static int mHour;
    private static int mMinute;

    public static TimePickerFragmentDialog newInstance(int timeType, int hour, int minute) {

        mTimeType = timeType;
        mHour = hour;
        mMinute = minute;
        TimePickerFragmentDialog fragment = new TimePickerFragmentDialog();
        Bundle args = new Bundle();
        args.putInt("timeType", timeType);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        fragment.setArguments(args);
        return fragment;
    }

    private TimePickerCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement TimePickerCallback fails here with a message naming
            // the activity.
            mCallback = (TimePickerCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimePickerCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to the current static value.
            mTimeType = args.getInt("timeType", mTimeType);
            mHour = args.getInt("hour", mHour);
            mMinute = args.getInt("minute", mMinute);
        }
        return new TimePickerDialog(getActivity(), this, mHour, mMinute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
        // TimePickerDialog calls this only when a time is confirmed, so cancelling reports nothing
        // to the host.
        mCallback.onTimeSelected(mTimeType, hour, min);
    }

    public interface TimePickerCallback {
        void onTimeSelected(int timeType, int hour, int min);
    }
}
