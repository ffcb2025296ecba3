/*
 * Lets the user choose how long a share link for the selected vehicle stays valid, then asks the
 * host activity to create the link. onAttach checks that the host implements MapDataListener.
 * onClick turns the chosen option into a start of now and an end counted from today's midnight,
 * both in seconds. It passes them, with the selected vehicle's id and name, to getObjectShareLink
 * and then dismisses the dialog.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.map.MapDataListener;
import ru.dalbeza.project1.util.UiUtil;

public class ObjectShareLinkDialog extends DialogFragment implements View.OnClickListener {

    private MapDataListener mCallback;
    private CheckBox cb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here with a message naming the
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
        View v = inflater.inflate(R.layout.d_object_share_link, container, false);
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
        Date validFromDate = new Date();
        // End times count from today's midnight, not from the moment of the tap. "Today" adds one
        // day, giving the midnight that ends today. "Tomorrow" adds two days, so the link lasts
        // through tomorrow.
        Calendar calendar = UiUtil.getTodayMidnight();

        switch (v.getId()) {
            case R.id.share_link_life_time_today:
                calendar.add(Calendar.DATE, 1);
                break;
            case R.id.select_share_link_life_tomorrow:
                calendar.add(Calendar.DATE, 2);
                break;
            case R.id.select_share_link_life_3days:
                calendar.add(Calendar.DATE, 3);
                break;
            case R.id.select_share_link_life_week:
                calendar.add(Calendar.DATE, 7);
                break;
            case R.id.select_share_link_life_month:
                // Calendar.add clamps to the month's length, so a month added from the 31st lands
                // on the last day of a shorter month.
                calendar.add(Calendar.MONTH, 1);
                break;
            case R.id.cancel:
                dismiss();
                // Cancel returns here, before any link is requested.
                return;
        }

        Date validateToDate = calendar.getTime();
        // The milliseconds are divided as longs, so the fraction is dropped before Math.ceil. For
        // example, 12,345,999 ms gives 12,345 s.
        long startInSec =  (int)Math.ceil(validFromDate.getTime() / 1000);
        long endInSec =  (int)Math.ceil(validateToDate.getTime() / 1000);
        // Relies on the fragment being attached, because mCallback is null after onDetach.
        mCallback.getObjectShareLink(mCallback.getSelectedVehicleId(), startInSec, endInSec, mCallback.getSelectedVehicle().name);
        dismiss();
    }

    private void prepareViews(View v) {

        // Only these six views get the listener, so onClick sees no other ids.
        v.findViewById(R.id.share_link_life_time_today).setOnClickListener(this);
        v.findViewById(R.id.select_share_link_life_tomorrow).setOnClickListener(this);
        v.findViewById(R.id.select_share_link_life_3days).setOnClickListener(this);
        v.findViewById(R.id.select_share_link_life_week).setOnClickListener(this);
        v.findViewById(R.id.select_share_link_life_month).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
    }
}
