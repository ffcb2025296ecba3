/*
 * Screen holding the schedule list for the vehicle id from its intent, -1 when absent; the list
 * fragment reads that id back through the DataListener method getVehicleId.
 */
package ru.dalbeza.project1.ui.softtracker;

import android.os.Bundle;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;

public class TrackerIntervalListActivity extends BaseActivity
        implements TrackerIntervalListFragment.DataListener {

    private int mVehicleId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_interval_list_activity);
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        actionBarWithBackButton(true);
    }

    @Override
    public int getVehicleId() {
        return mVehicleId;
    }
}
