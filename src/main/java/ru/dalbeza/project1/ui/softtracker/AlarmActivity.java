/*
 * Runs a five-second countdown screen that buzzes once a second and then turns on alarm tracking
 * unless the user cancels first. onCreate shows the starting count and starts a java.util.Timer
 * whose ticks are moved onto the UI thread, so alarmCounter is only read and changed there. A tick
 * either counts down or, at zero, calls sendAlarm, which stores the alarm flag and time, notifies
 * the app and closes the screen. The cancel button instead clears the flag, stores Invisible as
 * the tracking mode, notifies the app the same way and closes. onDestroy stops the timer.
 */
package ru.dalbeza.project1.ui.softtracker;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.BaseActivity;

public class AlarmActivity extends BaseActivity implements View.OnClickListener {

    private Button alarmCancelButton;
    private TextView alarmCounterTV;
    /**
     * Counts down from 5; with the first tick at delay 0 the screen shows 5, then 4 at once,
     * reaching 0 after the fifth buzz, so the tick about five seconds in sends the alarm.
     */
    private int alarmCounter = 5;
    private Timer mAlarmTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_alarm);
        alarmCounterTV = (TextView) findViewById(R.id.alarm_counter);

        alarmCancelButton = (Button) findViewById(R.id.cancel_alarm_btn);
        alarmCancelButton.setOnClickListener(this);

        updateUi();
        runTimer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlarmTimer != null) {
            mAlarmTimer.cancel();
        }
    }

    /**
     * Ticks run on the Timer's own thread, so each one posts its work with runOnUiThread before
     * touching views or alarmCounter.
     */
    private void runTimer() {
        mAlarmTimer = new Timer();
        mAlarmTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick that comes after cancel (or the alarm) finished the screen, but
                        // before onDestroy cancels the timer, does nothing.
                        if (isFinishing()) return;
                        if (alarmCounter == 0) {
                            sendAlarm();
                        } else {
                            runShortVibration();
                            alarmCounter--;
                            updateUi();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void runShortVibration() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Buzzes for 500 ms, half of each one-second tick.
        v.vibrate(500);
    }

    private void sendAlarm() {
        // The flag guard keeps an alarm that is already on from having its stored activation time
        // overwritten.
        if (!TrackerSettings.getTrackingType(getApplicationContext(), "tracked_by_alarm")) {
            // Stores whole seconds, not milliseconds, minus one: 10,500 ms gives 10 - 1 = 9.
            long alarmMillsecActivated = (System.currentTimeMillis() / 1000L) - 1L;
            TrackerSettings.setAlarmActivatedDate(this, "alarm_millsec_activated", alarmMillsecActivated);
            TrackerSettings.setTrackingType(this, "tracked_by_alarm", true);

            // Settings are written before the app is told they changed, so whatever the notice and
            // the queued work read sees the new flag.
            App.getInstance().sentIntentTrackerSettingsChanged(this);
            App.getInstance().sendTaskForWorkmanager();

            Toast.makeText(AlarmActivity.this, getString(R.string.alarm_is_activated), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void updateUi() {
        alarmCounterTV.setText(String.valueOf(alarmCounter));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_alarm_btn:
                // Cancelling also sets the tracking mode and the stored previous mode to Invisible
                // before the same two notices sent by sendAlarm.
                TrackerSettings.setTrackingType(this, "tracked_by_alarm",false);
                TrackerSettings.setPrevToScheduledTrackingMode(this, TrackingMode.Invisible);
                TrackerSettings.setTrackingMode(this, TrackingMode.Invisible);
                App.getInstance().sentIntentTrackerSettingsChanged(this);
                App.getInstance().sendTaskForWorkmanager();
                finish();
                break;
        }


    }
}
