/*
 * Hosts the schedule list screen and gives the list fragment, through DataListener.getVehicleId,
 * the intent's vehicle id, or -1 when there is no "vehicle_id" extra.
 */
package ru.dalbeza.project1.ui.activity;

import android.os.Bundle;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.fragments.TrackerIntervalListFragment;

public class TrackerIntervalListActivity extends BaseActivity implements TrackerIntervalListFragment.DataListener {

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
