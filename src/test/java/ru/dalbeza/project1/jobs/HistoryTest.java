package ru.dalbeza.project1.jobs;

import android.os.Looper;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.controls.DayWithRunPicker;
import ru.dalbeza.project1.ui.map.GoogleMapFragmentVL;
import ru.dalbeza.project1.util.UiUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A vehicle's history on the home screen. */
public class HistoryTest extends JobTest {

    /** Yesterday's midnight: a whole past day, whatever the clock says, that the strip and the unpaid tariff show. */
    private static long yesterday() {
        Calendar day = UiUtil.getTodayMidnight();
        day.add(Calendar.DATE, -1);
        return day.getTimeInMillis();
    }

    /** Yesterday from 10:00: a stop, a trip north-east at 40 km/h, a stop; a position a minute. */
    private int vehicleWithYesterdaysTrip() {
        server.addAccount("anna", "secret", "Anna", null);
        int vid = server.addVehicle("anna", "Truck", "Truck");
        long start = yesterday() + 10 * 3600000;
        for (int i = 0; i < 20; i++) {
            boolean moving = i >= 5 && i < 15;
            double along = Math.min(Math.max(i - 5, 0), 10) * 0.01;
            server.addPosition(vid, start + i * 60000, 55.0 + along, 37.0 + along, moving ? 40 : 0, moving ? 20 : 0);
        }
        return vid;
    }

    /** Taps yesterday in the history's day strip and waits for its track. */
    private void showYesterday(VehicleListActivity home) {
        day(home.findViewById(R.id.history_date_picker_with_runs_new), 1).performClick();
        await("the track", () -> home.historyMainArray != null);
    }

    /** The strip's row of a day (0 today, 1 yesterday), once the strip is laid out. */
    private View day(DayWithRunPicker strip, int position) {
        View[] row = new View[1];
        await("day " + position + " of the strip", () -> {
            strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            strip.layout(0, 0, 1080, 200);
            RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
            return (row[0] = holder == null ? null : holder.itemView) != null;
        });
        return row[0];
    }

    /** As waitUntil, but the main looper's clock moves on too, so delayed work (timers, retries) runs. */
    private void await(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    private GoogleMap map(VehicleListActivity home) {
        return ((GoogleMapFragmentVL) home.getSupportFragmentManager().findFragmentByTag("osm_and_google_map_fragment_vl")).googleMap;
    }

    /** Switches to the map and taps the vehicle's marker. */
    private void selectOnMap(VehicleListActivity home, int vid) {
        if (home.findViewById(R.id.fragment_container).getVisibility() == android.view.View.VISIBLE) click(home, R.id.btn_object_list);
        await("the vehicle's marker", () -> map(home) != null && home.getVehicles().containsKey(vid) && !map(home).getMarkers().isEmpty());
        Marker marker = map(home).getMarkers().get(0);
        map(home).clickMarker(marker);
        assertEquals(vid, home.getSelectedVehicleId());
    }

    @Test
    public void routeButtonOpensTheDayStripAndYesterdaysTrackWithItsTotal() throws Exception {
        int vid = vehicleWithYesterdaysTrip();
        VehicleListActivity home = signIn("anna", "secret");
        selectOnMap(home, vid);
        click(home, R.id.btn_object_route);
        assertTrue(VehicleListActivity.historyMode);
        // The day strip names today and yesterday.
        DayWithRunPicker strip = home.findViewById(R.id.history_date_picker_with_runs_new);
        assertTrue(dayLabel(strip, 0).endsWith(home.getString(R.string.today)));
        assertTrue(dayLabel(strip, 1).endsWith(home.getString(R.string.yesterday)));
        showYesterday(home);
        assertFalse(map(home).getPolylines().isEmpty());
        String total = ((TextView) home.findViewById(R.id.info)).getText().toString();
        assertTrue(total, total.contains("12.8") || total.contains("12,8"));
        assertTrue(total, total.contains("40 " + home.getString(R.string.kmph)));
        // The next trip is the drive, drawn and chosen on the map.
        GoogleMapFragmentVL mapFragment = (GoogleMapFragmentVL) home.getSupportFragmentManager().findFragmentByTag("osm_and_google_map_fragment_vl");
        click(home, R.id.btn_obj_next);
        click(home, R.id.btn_obj_next);
        assertEquals("Motion", mapFragment.selectedTrip.type);
        click(home, R.id.btn_obj_prev);
        assertFalse("Motion".equals(mapFragment.selectedTrip.type));
    }

    private String dayLabel(DayWithRunPicker strip, int position) {
        return ((TextView) day(strip, position).findViewById(R.id.weekDayAndDate)).getText().toString();
    }

    @Test
    public void rowMenuHistoryShowsTheVehiclesTrack() throws Exception {
        int vid = vehicleWithYesterdaysTrip();
        VehicleListActivity home = signIn("anna", "secret");
        RulesTest.rowMenu(this, home, vid, R.id.cm_history);
        // The map is shown in history mode for that vehicle, with its track drawn.
        assertEquals(android.view.View.GONE, home.findViewById(R.id.fragment_container).getVisibility());
        assertEquals(vid, home.getSelectedVehicleId());
        assertTrue(VehicleListActivity.historyMode);
        showYesterday(home);
        assertFalse(map(home).getPolylines().isEmpty());
    }

    @Test
    public void dayParkedWithOnlyAFewPositionsIsShownWithoutATrack() throws Exception {
        // Yesterday the truck stood still and reported three times, a minute apart: a stop with a single point inside it.
        server.addAccount("anna", "secret", "Anna", null);
        int vid = server.addVehicle("anna", "Truck", "Truck");
        long start = yesterday() + 10 * 3600000;
        for (int i = 0; i < 3; i++) server.addPosition(vid, start + i * 60000, 55.0, 37.0, 0, 0);
        VehicleListActivity home = signIn("anna", "secret");
        selectOnMap(home, vid);
        click(home, R.id.btn_object_route);
        showYesterday(home);
        // No line to draw, but the day is shown: its total, and the marker on the spot where the truck stood.
        assertTrue(map(home).getPolylines().isEmpty());
        String total = ((TextView) home.findViewById(R.id.info)).getText().toString();
        assertTrue(total, total.endsWith(" 0 " + home.getString(R.string.kmph)));
        assertTrue(map(home).getMarkers().stream().anyMatch(m -> m.isVisible() && m.getZIndex() == 101 && m.getPosition().latitude == 55.0));
    }

    @Test
    public void tapOnTheSpeedChartMovesTheMarkerAndShowsTheRefuel() throws Exception {
        // A position every four minutes all yesterday, so the whole chart has points; driving from noon.
        server.addAccount("anna", "secret", "Anna", null);
        int vid = server.addVehicle("anna", "Truck", "Truck");
        long midnight = yesterday(), end = UiUtil.getTodayMidnight().getTimeInMillis();
        for (long t = midnight + 60000; t < end; t += 4 * 60000) {
            boolean moving = t > (midnight + end) / 2;
            server.addPosition(vid, t, 55.0 + (moving ? (t - (midnight + end) / 2) / 1e8 : 0), 37.0, moving ? 40 : 0, 0);
        }
        long step = (end - midnight) / 22;
        server.addSensorValue(vid, "FuelLevel", midnight + step, 20);
        server.addSensorValue(vid, "FuelLevel", midnight + 3 * step, 60);
        server.addSensorValue(vid, "FuelLevel", midnight + 18 * step, 30);
        server.addSensorValue(vid, "FuelLevel", midnight + 19 * step, 25);
        VehicleListActivity home = signIn("anna", "secret");
        selectOnMap(home, vid);
        click(home, R.id.btn_object_route);
        showYesterday(home);
        assertEquals(1, home.historyMainArray.refuels.size());
        assertEquals(1, home.historyMainArray.drains.size());
        // Speed, satellites and the fuel sensor.
        LinearLayout charts = home.findViewById(R.id.ll_block_sensors);
        assertEquals(3, charts.getChildCount());
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        View speed = charts.getChildAt(0);
        speed.draw(new Canvas(Bitmap.createBitmap(Math.max(1, speed.getWidth()), Math.max(1, speed.getHeight()), Bitmap.Config.ARGB_8888)));
        String before = ((TextView) home.findViewById(R.id.address)).getText().toString();
        float x = speed.getWidth() * 0.75f;
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        String after = ((TextView) home.findViewById(R.id.address)).getText().toString();
        // The point of the afternoon drive is chosen: its line is shown and the marker is on it.
        assertTrue(after, after.contains("40 " + home.getString(R.string.kmph)));
        assertTrue(map(home).getMarkers().stream().anyMatch(m -> m.isVisible() && m.getZIndex() == 101 && m.getPosition().latitude > 55.0));
    }

    @Test
    public void dayDeeperThanTheTariffAllowsIsRefused() throws Exception {
        int vid = vehicleWithYesterdaysTrip();
        VehicleListActivity home = signIn("anna", "secret");
        selectOnMap(home, vid);
        click(home, R.id.btn_object_route);
        showYesterday(home);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(home, R.id.btn_choose_time_mode);
        Calendar day = UiUtil.getTodayMidnight();
        day.add(Calendar.DATE, -5);
        for (int i = 0; i < 2; i++) {
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The unpaid tariff keeps a day of history; an account without a confirmed email is sent to confirm it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, false));
        assertTrue(home.requestedFromServerCalendarStart.after(day));
    }
}
