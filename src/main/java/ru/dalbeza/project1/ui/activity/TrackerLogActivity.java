/*
 * Shows the tracker log screen: it only sets the log list layout and turns on the action bar back
 * button.
 */
package ru.dalbeza.project1.ui.activity;

import android.os.Bundle;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;

public class TrackerLogActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracker_log_list);

        actionBarWithBackButton(true);
    }

}
