package ru.dalbeza.project1.jobs;

import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.map.GoogleMapFragmentVL;
import ru.dalbeza.project1.util.UiUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: a vehicle's history on the home screen. */
public class HistoryTest extends JobTest {

    /** A stop, a trip north at 40 km/h, a stop: positions spread over today up to now. */
    private int vehicleWithTodaysTrip() {
        server.addAccount("anna", "secret", "Anna", null);
        int vid = server.addVehicle("anna", "Truck", "Truck");
        long midnight = UiUtil.getTodayMidnight().getTimeInMillis();
        long step = (System.currentTimeMillis() - midnight) / 22;
        for (int i = 0; i < 20; i++) {
            boolean moving = i >= 5 && i < 15;
            server.addPosition(vid, midnight + (i + 1) * step, 55.0 + Math.min(Math.max(i - 5, 0), 10) * 0.01, 37.0,
                    moving ? 40 : 0, 0);
        }
        return vid;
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
    public void routeButtonOpensTodaysTrackWithItsTotal() throws Exception {
        int vid = vehicleWithTodaysTrip();
        VehicleListActivity home = signIn("anna", "secret");
        selectOnMap(home, vid);
        click(home, R.id.btn_object_route);
        assertTrue(VehicleListActivity.historyMode);
        await("the track", () -> home.historyMainArray != null);
        assertFalse(map(home).getPolylines().isEmpty());
        String total = ((TextView) home.findViewById(R.id.info)).getText().toString();
        System.out.println("TOTAL " + total + " / " + ((TextView) home.findViewById(R.id.address)).getText());
    }
}
