package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;

import static org.junit.Assert.assertTrue;

/** Issue 9: the home screen — vehicle list, map, groups, the vehicle's context menu, payment. */
public class HomeTest extends JobTest {

    private static final long NOW = System.currentTimeMillis();

    /** The texts the activity's window shows. */
    private static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Lays the screen out again and waits until it shows the text. */
    private void waitForText(Activity activity, String expected) {
        String[] shown = {""};
        try {
            waitUntil("the screen to show " + expected, () -> {
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            return (shown[0] = screenText(activity)).contains(expected);
        });
        } catch (AssertionError e) {
            throw new AssertionError("screen shows: " + shown[0], e);
        }
    }

    @Test
    public void signedInStartShowsTheVehiclesOfTheServer() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        int car = server.addVehicle("anna", "Blue van", "Car");
        server.addPosition(car, NOW - 60000, 55.75, 37.61, 40, 90);
        server.addVehicle("anna", "Red truck", "Truck");
        signIn("anna", "secret");
        // A later start of the app, still signed in.
        launch();
        VehicleListActivity home = next(VehicleListActivity.class);
        waitForText(home, "Blue van");
        assertTrue(screenText(home).contains("Red truck"));
    }
}
