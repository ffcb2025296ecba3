/*
 * Robolectric tests of the phone acting as its own tracker. A signed-in account picks a tracking
 * mode from the home screen's dialog. The start requests this produces are handed by hand to a
 * bound location service, simulated GPS fixes go through the upload queue to the test server, and
 * a one-off WorkManager job resends whatever is still queued. Before each test, the WorkManager
 * singleton is rebuilt and a battery state is broadcast. Within a test, startId and fixTime keep
 * advancing across calls. The usual order is signInWithPhone, chooseMode, deliverStarts, then fix,
 * so that the service is already listening when a fix arrives.
 */
package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerDatabaseHelper;
import ru.dalbeza.project1.tracker.TrackerServiceNew;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.tracker.UserLocationForeGroundService;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.softtracker.AlarmActivity;
import ru.dalbeza.project1.ui.softtracker.TrackerIntervalActivity;
import ru.dalbeza.project1.ui.softtracker.TrackerIntervalListActivity;
import ru.dalbeza.project1.util.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone as a tracker — modes, upload, timetable, SOS, the periodic work. */
public class PhoneTrackerTest extends JobTest {
    /**
     * Positions of the items in the tracking-mode dialog, passed to clickOnItem. INVISIBLE at
     * position 2 is also the value the server receives for the TrackingMode sensor in the first
     * test.
     */
    private static final int HARD_MODE = 0, SAFE_MODE = 1, INVISIBLE = 2, SCHEDULED = 3;
    /**
     * Grows across every deliverStarts call in one test, so each start command gets a new id, as
     * it would from Android.
     */
    private int startId;
    /**
     * Starts a minute in the past, and each fix adds 20 s. The first fix is stamped 40 s ago, the
     * second 20 s ago and the third at the moment the test began.
     */
    private long fixTime = System.currentTimeMillis() - 60000;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper's pending tasks so that posted callbacks, dialog clicks and service
     * connections take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each test's app is a new process to Android, but WorkManager keeps its first instance (and that app's
     * context and settings) in static fields for the whole run: it is made anew for this test's app.
     */
    @Before
    public void freshWorkManager() throws Exception {
        // Both static slots must be cleared first, because WorkManager.initialize refuses to run
        // while an instance already exists.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Uses a default configuration bound to this test's application context.
        WorkManager.initialize(app(), new androidx.work.Configuration.Builder().build());
    }

    /** Android keeps the battery's last state as a sticky broadcast. */
    @Before
    public void battery() {
        // A level of 80 on a scale of 100. Any code that reads the sticky battery intent sees 80
        // %.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Pat, whose phone has a SIM id at the server, signs in with location permission granted. */
    private VehicleListActivity signInWithPhone() throws Exception {
        // The account has a phone number, and simId gives it a SIM id at the server. This is what
        // makes the phone its own tracked vehicle.
        server.addAccount("pat", "pw", "Pat", "+79990001122");
        server.simId("pat");
        // Granted before sign-in so that the location service can start.
        // aStartWithoutLocationPermissionStopsTheService omits this step on purpose.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        VehicleListActivity home = signIn("pat", "pw");
        // Sign-in alone does not wait for the phone's vehicle to reach the content provider, so
        // the helper polls until the row for Account.getVehicleId exists.
        waitUntil("the phone's own vehicle", () -> Vehicle.get(app().getContentResolver(), Account.getVehicleId()) != null);
        return home;
    }

    /** The location service instance, as a client binding it gets it. */
    private UserLocationForeGroundService tracker() {
        // A one-element array lets the anonymous connection hand the instance back out of the
        // callback.
        UserLocationForeGroundService[] service = new UserLocationForeGroundService[1];
        app().bindService(new Intent(app(), UserLocationForeGroundService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((UserLocationForeGroundService.LocalBinder) binder).getServerInstance();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback only runs once the looper idles. If the bind never connects,
        // assertNotNull fails the test here.
        idle();
        assertNotNull(service[0]);
        return service[0];
    }

    /**
     * What Android does with the app's start requests (at least one is awaited): the running (bound) service
     * gets each start command, and the system's list of running services tells whether it is in the foreground.
     */
    private UserLocationForeGroundService deliverStarts() {
        // Binding first keeps the service created, so every start command below reaches this same
        // instance.
        UserLocationForeGroundService service = tracker();
        List<Intent> requests = new ArrayList<>();
        waitUntil("the app's start or stop request", () -> {
            Intent intent;
            // Drains every queued started-service intent, not just the first one, because a single
            // mode change can queue more than one.
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // Binding requests come back here too; only the app's start and stop requests carry an action.
                if (UserLocationForeGroundService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
                    requests.add(intent);
                }
            }
            return !requests.isEmpty();
        });
        // Requests are delivered in arrival order, each with the next startId, then the looper
        // runs whatever they posted.
        for (Intent intent : requests) service.onStartCommand(intent, 0, ++startId);
        idle();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), UserLocationForeGroundService.class);
        // Foreground counts as true only when the service has posted a foreground notification and
        // has not since stopped it. An invisible-mode service therefore shows as running but not
        // foreground.
        running.foreground = shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
        // Installs that single entry as the system's list of running services, replacing any
        // earlier list.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        return service;
    }

    private void chooseMode(VehicleListActivity home, int item) {
        click(home, R.id.btn_user_tracking_mode);
        // The mode button opens an AlertDialog list, and the latest dialog shown is the one just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    private void fix(double lat, double lng) {
        // Every fix is a GPS fix with 5 m accuracy, so no accuracy filter can drop it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        fixTime += 20000;
        location.setTime(fixTime);
        // fixes come 20 s apart, slower than any mode asks for
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null", so the assertion fails with a
        // readable message instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static boolean queueEmpty() {
        // The queue counts as empty only when the helper's data has no item list at all.
        return TrackerDatabaseHelper.getInstance(app()).getData().allItems == null;
    }

    private WorkInfo.State runTrackerWork() throws Exception {
        // Builds a one-off request for the same worker class the periodic work uses.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TrackerServiceNew.class).build();
        WorkManager.getInstance(app()).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        waitUntil("the tracker work to end", () -> {
            try {
                // The future's checked exceptions cannot leave the lambda, so they are rethrown as
                // IllegalStateException.
                info[0] = WorkManager.getInstance(app()).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Polls until the work reaches a finished state: succeeded, failed or cancelled.
            return info[0] != null && info[0].getState().isFinished();
        });
        return info[0].getState();
    }

    @Test
    public void trackingModesStartChangeAndStopTheLocationService() throws Exception {
        VehicleListActivity home = signInWithPhone();

        // Hard mode posts the hard-location notification and sets the update interval to 10 000
        // ms.
        chooseMode(home, HARD_MODE);
        UserLocationForeGroundService service = deliverStarts();
        assertEquals(home.getString(R.string.user_hard_location_message), title(shadowOf(service).getLastForegroundNotification()));
        // The key is read with a default of 0, so an unset key fails the assertion instead of
        // passing.
        assertEquals(10000, AppSettings.getIntegerKey("u_lU_I_MS", 0));

        chooseMode(home, SAFE_MODE);
        // The same service instance receives the new start command. Safe mode changes its
        // notification and stretches the interval to 600 000 ms, which is ten minutes.
        deliverStarts();
        assertEquals(home.getString(R.string.user_sharing_location_message), title(shadowOf(service).getLastForegroundNotification()));
        assertEquals(600000, AppSettings.getIntegerKey("u_lU_I_MS", 0));

        chooseMode(home, INVISIBLE);
        deliverStarts();
        // Invisible leaves the foreground and stops the service, yet the binding still holds the
        // instance.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The app still holds the service bound: a fix that arrives tells the server the phone is invisible.
        fix(55.0, 37.0);
        int own = server.ownVehicleId("pat");
        // Polls until the TrackingMode sensor has reported 2.0 at least once.
        waitUntil("the invisible mode at the server", () -> server.sensorValues(own, "TrackingMode").contains(2.0));
    }

    @Test
    public void aStartWithoutLocationPermissionStopsTheService() throws Exception {
        server.addAccount("pat", "pw", "Pat", "+79990001122");
        server.simId("pat");
        VehicleListActivity home = signIn("pat", "pw");
        chooseMode(home, HARD_MODE);
        UserLocationForeGroundService service = deliverStarts();
        // The start request still arrives, but the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aServiceOnlyAskedToStopIsDestroyedCleanly() {
        Intent stop = new Intent(app(), UserLocationForeGroundService.class).setAction(UserLocationForeGroundService.STOP_CODE);
        Robolectric.buildService(UserLocationForeGroundService.class, stop).create().startCommand(0, 1).destroy();
    }

    @Test
    public void positionsAndModeSensorsAreUploadedAndShowAsThePhonesOwnVehicle() throws Exception {
        VehicleListActivity home = signInWithPhone();
        int own = server.ownVehicleId("pat");
        chooseMode(home, HARD_MODE);
        deliverStarts();

        fix(55.7512, 37.6184);
        // Waits for exactly one stored position at the server before checking the sensors sent
        // with it.
        waitUntil("the fix at the server", () -> server.positions(own).size() == 1);
        waitUntil("the queue marked sent", PhoneTrackerTest::queueEmpty);
        assertEquals(List.of(0.0), server.sensorValues(own, "TrackingMode"));
        // The interval goes out in seconds: the 10 000 ms of hard mode becomes 10.
        assertEquals(List.of(10.0), server.sensorValues(own, "TrackingInterval"));
        assertEquals(List.of(0.0), server.sensorValues(own, "Alarm"));

        // The home screen learns the position back from the server. A latitude within 1e-4 of the
        // fix counts as a match.
        waitUntil("the home screen's own vehicle at the fix", () -> {
            Vehicle v = Vehicle.get(app().getContentResolver(), own);
            return v != null && v.getLocation() != null && Math.abs(v.getLocation().getLatitude() - 55.7512) < 1e-4;
        });
    }

    @Test
    public void uploadsTheServerRefusesStayQueuedUntilTaken() throws Exception {
        VehicleListActivity home = signInWithPhone();
        // The real SIM id is saved so it can be restored after the refused upload.
        String sim = TrackerSettings.getSimId(app());
        int own = server.ownVehicleId("pat");
        chooseMode(home, HARD_MODE);
        deliverStarts();

        // 404: the server knows no such SIM.
        TrackerSettings.setSimId(app(), "00000000");
        fix(55.1, 37.1);
        // With the upload refused, the worker ends FAILED and the fix stays in the queue; nothing
        // reaches the server.
        assertEquals(WorkInfo.State.FAILED, runTrackerWork());
        assertFalse(queueEmpty());
        assertTrue(server.positions(own).isEmpty());

        // Back under the right SIM the periodic work sends what waited.
        TrackerSettings.setSimId(app(), sim);
        // The same queued fix is sent on the second run, so exactly one position arrives.
        assertEquals(WorkInfo.State.SUCCEEDED, runTrackerWork());
        assertTrue(queueEmpty());
        assertEquals(1, server.positions(own).size());
    }

    @Test
    public void serviceNotProvidedKeepsTheQueue() throws Exception {
        VehicleListActivity home = signInWithPhone();
        chooseMode(home, HARD_MODE);
        deliverStarts();
        // 510: the SIM's own vehicle is gone at the server.
        ru.dalbeza.project1.controller.api.ApiManager.deleteVehicle(server.ownVehicleId("pat"));
        fix(55.2, 37.2);
        // As with the unknown SIM, the work fails and the queued fix is kept.
        assertEquals(WorkInfo.State.FAILED, runTrackerWork());
        assertFalse(queueEmpty());
    }

    @Test
    public void periodicWorkIsQueuedAfterSignIn() throws Exception {
        signInWithPhone();
        // Sign-in alone enqueues the unique work named "PWR1". Exactly one entry exists, and it is
        // still enqueued or running.
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("PWR1").get();
        assertEquals(1, infos.size());
        assertFalse(infos.get(0).getState().isFinished());
    }

    @Test
    public void aScheduleSwitchesScheduledModeOnAndItsDeletionBack() throws Exception {
        VehicleListActivity home = signInWithPhone();
        chooseMode(home, SCHEDULED);
        // Picking the scheduled mode opens the schedule list. Its add action then opens the
        // schedule editor.
        TrackerIntervalListActivity list = next(TrackerIntervalListActivity.class);
        shadowOf(list).clickMenuItem(R.id.actionAdd);
        TrackerIntervalActivity edit = next(TrackerIntervalActivity.class);
        // From an hour ago to an hour on, every day of the week: now is inside, whatever the clock says.
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.add(Calendar.HOUR_OF_DAY, -1);
        to.add(Calendar.HOUR_OF_DAY, 1);
        // Sets the start and end times through the editor's time pickers, using the hour and
        // minute of each calendar.
        setTime(edit, R.id.fromTextView, from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
        setTime(edit, R.id.toTextView, to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
        edit.findViewById(R.id.linearLayout).findViewWithTag("5").performClick();
        edit.findViewById(R.id.linearLayout).findViewWithTag("6").performClick();
        shadowOf(edit).clickMenuItem(R.id.actionAccept);
        // The editor finishes itself once the schedule is saved.
        waitUntil("the schedule saved", edit::isFinishing);

        waitUntil("Scheduled mode", () -> TrackerSettings.getTrackingMode(app()) == TrackingMode.Scheduled);
        // Besides the mode, the "tracked_by_schedule" flag is set.
        assertTrue(TrackerSettings.getTrackingType(app(), "tracked_by_schedule"));
        // The scheduled mode also starts the service, whose notification shows the
        // scheduled-location message.
        UserLocationForeGroundService service = deliverStarts();
        assertEquals(home.getString(R.string.user_scheduled_location_message), title(shadowOf(service).getLastForegroundNotification()));

        // The list shows it; deleting it from its editor returns the phone to its former mode.
        TrackerIntervalListActivity again = start(TrackerIntervalListActivity.class,
                new Intent(app(), TrackerIntervalListActivity.class).putExtra("vehicle_id", Account.getVehicleId()));
        ListView rows = again.findViewById(android.R.id.list);
        waitUntil("the schedule listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        TrackerIntervalActivity existing = next(TrackerIntervalActivity.class);
        shadowOf(existing).clickMenuItem(R.id.actionDelete);
        idle();
        // Delete asks for confirmation in a DialogFragment tagged "custom_dialog_fragment". Its
        // yes button carries out the deletion.
        androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment)
                existing.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment");
        confirm.getDialog().findViewById(R.id.button_yes).performClick();
        waitUntil("the schedule deleted", existing::isFinishing);
        assertEquals(home.getString(R.string.tracking_interval_deleted), ShadowToast.getTextOfLatestToast());
        // Invisible is the mode the phone had before Scheduled, because this test never chose
        // another.
        waitUntil("the former mode", () -> TrackerSettings.getTrackingMode(app()) == TrackingMode.Invisible
                && !TrackerSettings.getTrackingType(app(), "tracked_by_schedule"));
    }

    @Test
    public void aScheduleIsSwitchedOffInTheList() throws Exception {
        signInWithPhone();
        int own = server.ownVehicleId("pat");
        // One enabled schedule, on Mondays from 9:00 to 18:00, stored at the server for the
        // phone's vehicle.
        server.addSchedule(own, "{\"enabled\":true,\"days\":[\"Monday\"],\"from\":\"9:0\",\"to\":\"18:0\"}");
        TrackerIntervalListActivity list = start(TrackerIntervalListActivity.class,
                new Intent(app(), TrackerIntervalListActivity.class).putExtra("vehicle_id", own));
        ListView rows = list.findViewById(android.R.id.list);
        waitUntil("the schedule listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // Makes the ListView create its row views, so getChildAt returns a row instead of null.
        shadowOf(rows).populateItems();
        android.widget.Switch toggle = rows.getChildAt(0).findViewById(R.id.switch_schedule);
        // The row's switch reflects the "enabled" flag received from the server.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Polls until the server's copy of the schedule has "enabled" set to false.
        waitUntil("the schedule off at the server", () -> !server.schedules(own).get(0).get("enabled").getAsBoolean());
    }

    @Test
    public void aScheduleSwitchedOffTracksNothingWhereItOverlapsOneStillOn() throws Exception {
        VehicleListActivity home = signInWithPhone();
        int own = server.ownVehicleId("pat");
        chooseMode(home, HARD_MODE);
        // Starts the phone in hard mode, so any change made by a schedule would show in the
        // tracking mode.
        deliverStarts();
        // Every day: one schedule ended an hour ago; the other began inside it and runs an hour on.
        server.addSchedule(own, everyDay(-120, -60));
        server.addSchedule(own, everyDay(-90, 60));
        TrackerIntervalListActivity list = start(TrackerIntervalListActivity.class,
                new Intent(app(), TrackerIntervalListActivity.class).putExtra("vehicle_id", own));
        ListView rows = list.findViewById(android.R.id.list);
        waitUntil("the schedules listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        // Switches off the second row, the schedule that covers now.
        rows.getChildAt(1).findViewById(R.id.switch_schedule).performClick();
        // Waits until the phone's stored copy holds both schedules and the second one is disabled.
        waitUntil("the phone's schedules stored", () -> TrackerSettings.getTrackerIntervalList(app()).getItems().size() == 2
                && !TrackerSettings.getTrackerIntervalList(app()).getItems().get(1).isEnabled());

        // The next fix finds the phone outside every schedule still on.
        fix(55.5, 37.5);
        // The phone stays in hard mode rather than switching to scheduled tracking.
        assertEquals(TrackingMode.HardMode, TrackerSettings.getTrackingMode(app()));
    }

    /**
     * Builds schedule JSON with times offset in minutes from now, on all seven days. Hours and
     * minutes are written without zero padding, such as "9:5", in the same form as "9:0" above.
     */
    private static String everyDay(int fromMinutes, int toMinutes) {
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.add(Calendar.MINUTE, fromMinutes);
        to.add(Calendar.MINUTE, toMinutes);
        return "{\"enabled\":true,\"days\":[\"Monday\",\"Tuesday\",\"Wednesday\",\"Thursday\",\"Friday\",\"Saturday\",\"Sunday\"],"
                + "\"from\":\"" + from.get(Calendar.HOUR_OF_DAY) + ":" + from.get(Calendar.MINUTE) + "\","
                + "\"to\":\"" + to.get(Calendar.HOUR_OF_DAY) + ":" + to.get(Calendar.MINUTE) + "\"}";
    }

    private void setTime(TrackerIntervalActivity edit, int id, int hour, int minute) {
        // Clicking the time field opens a TimePickerDialog. The helper sets the time on it,
        // confirms with the positive button, then idles so the chosen time reaches the field.
        edit.findViewById(id).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sosCountsDownThenTracksByAlarmUntilItsWindowEnds() throws Exception {
        // From the default mode, Invisible, in which the location service does not run.
        VehicleListActivity home = signInWithPhone();
        click(home, R.id.btn_sos);
        AlarmActivity alarm = next(AlarmActivity.class);
        // The alarm screen counts down and finishes itself when the countdown ends.
        waitUntil("the countdown", alarm::isFinishing);
        assertEquals(home.getString(R.string.alarm_is_activated), ShadowToast.getTextOfLatestToast());
        assertTrue(TrackerSettings.getTrackingType(app(), "tracked_by_alarm"));
        // The SOS button stays disabled while alarm tracking lasts.
        assertFalse(home.findViewById(R.id.btn_sos).isEnabled());
        // The alarm starts the service, which tracks every 5 s.
        UserLocationForeGroundService service = deliverStarts();
        assertEquals(home.getString(R.string.user_sos_location_message), title(shadowOf(service).getLastForegroundNotification()));
        // Alarm tracking uses a 5000 ms interval, half that of hard mode.
        assertEquals(5000, AppSettings.getIntegerKey("u_lU_I_MS", 0));

        // The next fix goes out with the alarm raised and the SOS mode.
        int own = server.ownVehicleId("pat");
        fix(55.3, 37.3);
        waitUntil("the alarm at the server", () -> server.sensorValues(own, "Alarm").contains(1.0));
        // The SOS mode goes to the server as its enum ordinal, written as a double.
        assertTrue(server.sensorValues(own, "TrackingMode").contains((double) TrackingMode.SOS.ordinal()));

        // Five minutes later the alarm window has ended: the next fix ends alarm tracking.
        TrackerSettings.setAlarmActivatedDate(app(), "alarm_millsec_activated", System.currentTimeMillis() / 1000 - 302);
        // It is the next fix that notices the ended window: it clears the alarm flag, enables the
        // SOS button again and leaves the foreground.
        fix(55.4, 37.4);
        assertFalse(TrackerSettings.getTrackingType(app(), "tracked_by_alarm"));
        assertTrue(home.findViewById(R.id.btn_sos).isEnabled());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingTheCountdownRaisesNoAlarm() throws Exception {
        VehicleListActivity home = signInWithPhone();
        chooseMode(home, HARD_MODE);
        click(home, R.id.btn_sos);
        AlarmActivity alarm = next(AlarmActivity.class);
        // Cancel finishes the screen at once, without waiting.
        click(alarm, R.id.cancel_alarm_btn);
        assertTrue(alarm.isFinishing());
        assertFalse(TrackerSettings.getTrackingType(app(), "tracked_by_alarm"));
        assertEquals(TrackingMode.Invisible, TrackerSettings.getTrackingMode(app()));
    }

    @Test
    public void cancellingAtZeroRaisesNoAlarm() throws Exception {
        VehicleListActivity home = signInWithPhone();
        click(home, R.id.btn_sos);
        AlarmActivity alarm = next(AlarmActivity.class);
        TextView counter = alarm.findViewById(R.id.alarm_counter);
        // Waits until the counter shows "0" before cancelling, which exercises cancellation at the
        // last moment.
        waitUntil("the counter at 0", () -> "0".contentEquals(counter.getText()));
        click(alarm, R.id.cancel_alarm_btn);
        // The next tick comes before the screen is destroyed.
        Thread.sleep(1200);
        // Sleeps and then idles so that a tick queued by the countdown can run before the alarm
        // flag is checked.
        idle();
        assertFalse(TrackerSettings.getTrackingType(app(), "tracked_by_alarm"));
    }
}
