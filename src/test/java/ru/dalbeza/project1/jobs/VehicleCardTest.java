package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListFragment;
import ru.dalbeza.project1.ui.object.VehicleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 10: the vehicle card and sharing access. */
public class VehicleCardTest extends JobTest {

    static final long NOW = System.currentTimeMillis();

    /** Android creates the app's content providers when its process starts; Robolectric on first use. */
    @Before
    public void createProviders() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("ru.dalbeza.project1.apis.DBContentProvider").close();
    }

    /** The texts the activity's window shows, laid out as on a phone. */
    static String screenText(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
        StringBuilder text = new StringBuilder();
        collect(decor, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    void waitForText(Activity activity, String expected) {
        waitUntil("the screen to show " + expected + "; it shows " + screenText(activity), () -> screenText(activity).contains(expected));
    }

    /** Picks an item of a vehicle's context menu on the home list, as its row's menu button does. */
    void contextMenu(VehicleListActivity home, int vehicleId, int item) {
        VehicleListFragment[] list = new VehicleListFragment[1];
        View[] button = new View[1];
        waitUntil("the vehicle's row", () -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (f instanceof VehicleListFragment) list[0] = (VehicleListFragment) f;
            if (list[0] == null || list[0].recyclerView == null) return false;
            RecyclerView rv = list[0].recyclerView;
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 4000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View b = rv.getChildAt(i).findViewById(R.id.object_context_menu_button);
                if (b != null && b.getTag() instanceof Vehicle && ((Vehicle) b.getTag()).id == vehicleId) button[0] = b;
            }
            return button[0] != null;
        });
        button[0].performClick();
        list[0].onContextItemSelected(new RoboMenuItem(item));
    }

    VehicleActivity openCard(String login, int vehicleId) throws Exception {
        VehicleListActivity home = signIn(login, "pw");
        contextMenu(home, vehicleId, R.id.cm_properties);
        return next(VehicleActivity.class);
    }

    @Test
    public void cardShowsTheVehicle() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        server.addAccount("boris", "pw", "Boris", "+79161234567");
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addPosition(car, NOW - 60000, 55.75, 37.61, 40, 90);
        server.addSensorValue(car, "BatteryLevel", NOW - 60000, 87);
        server.setPaid(car, true);
        server.grantAccess(car, "boris");
        VehicleActivity card = openCard("anna", car);
        waitForText(card, "Blue van");
        waitForText(card, "XXXX");
    }
}
