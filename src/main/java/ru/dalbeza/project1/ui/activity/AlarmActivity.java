/*
 * Counts down on screen from 5, vibrating each second, then sends an alarm unless the user
 * cancels. A Timer ticks every 1000 ms and posts each tick to the UI thread, so the counter and
 * label change only there. With ticks at 0, 1, 2, 3 and 4 s, the counter goes from 5 to 0 with
 * five vibrations, and the tick at 5 s sends the alarm. Cancelling or sending finishes the screen,
 * and onDestroy stops the timer.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.tracker.TrackerService;
import ru.dalbeza.project1.tracker.TrackerSettings;

public class AlarmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Start value, shown by updateUi before the first tick.
     */
    private int alarmCounter = 5;
    private Timer mAlarmTimer;

    private TextView alarmCounterTV;
    private Button alarmCancelButton;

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
        // Stops further ticks; until then, ticks find the activity finishing and do nothing.
        if (mAlarmTimer != null) {
            mAlarmTimer.cancel();
        }
    }

    private void runTimer() {
        mAlarmTimer = new Timer();
        // Delay 0 makes the first tick, and the first vibration, immediate.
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
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms, half of the tick period.
        v.vibrate(500);
    }

    private void sendAlarm() {
        // The alarm and its toast happen only when the "tracked_by_alarm" tracking type is false.
        // The screen finishes either way, so later ticks see isFinishing and stop.
        if (!TrackerSettings.getTrackingType(getApplicationContext(), "tracked_by_alarm")) {
            TrackerService.sendAlarm(this);
            Toast.makeText(this, getString(R.string.alarm_is_activated), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void updateUi() {
        alarmCounterTV.setText(String.valueOf(alarmCounter));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_alarm_btn) {
            finish();
        }
    }
}
