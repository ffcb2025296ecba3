/*
 * Drives the home screen end to end under Robolectric. Each test seeds the server with accounts,
 * vehicles, positions and groups, signs in through the real screens, acts on the views, menus and
 * dialogs, and then waits for the expected text, toast, intent or server state. Helpers read the
 * screen by walking the view tree for the texts of visible views. They lay the window out at phone
 * size so list rows exist, and they find rows, dialog items and buttons by text or id. Taps are
 * followed by idling the main looper, so the work a click posts runs before any check, and all
 * waits go through the inherited polling waitUntil.
 */
package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.StringReader;
import java.util.List;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.GroupActivity;
import ru.dalbeza.project1.ui.object.VehicleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen — vehicle list, map, groups, the vehicle's context menu, payment. */
public class HomeTest extends JobTest {

    /**
     * Taken when the test instance is created, so every position is relative to the start of that
     * test; for example, NOW - 60000 is a fix one minute old.
     */
    private final long NOW = System.currentTimeMillis();

    /** The texts the activity's window shows. */
    private static String screenText(Activity activity) {
        // Texts are joined with " | " separators, so a check by substring can span two
        // neighbouring views.
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped with its whole subtree, so a GONE list or a hidden
        // filter row adds nothing. This is what separates it from the inherited dialog walker,
        // which reads every view.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Lays the screen out as a phone's and tells whether it shows the text. */
    private static boolean shows(Activity activity, String expected) {
        // Measuring and laying out the decor view at an exact 1080×1920 makes the RecyclerView
        // bind its rows. Without a layout pass the list has no children and a vehicle name would
        // never appear in the text.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return screenText(activity).contains(expected);
    }

    private void waitForText(Activity activity, String expected) {
        try {
            waitUntil("the screen to show " + expected, () -> shows(activity, expected));
        } catch (AssertionError e) {
            // On timeout the error is rethrown with the whole visible text attached and the
            // original failure as its cause, so a failing test shows what was on screen.
            throw new AssertionError("screen shows: " + screenText(activity), e);
        }
    }

    private void waitForNoText(Activity activity, String gone) {
        // This holds as soon as the text is absent, including while the list is still empty, so
        // callers first wait for something else on screen.
        waitUntil("the screen to stop showing " + gone, () -> !shows(activity, gone));
    }

    /** Signs in and shows the lists (the home screen may open on the map). */
    private VehicleListActivity home(String login) throws Exception {
        VehicleListActivity home = signIn(login, "pw");
        // When sign-in lands on the map, the list container is not visible; the list button
        // switches to it so the rows can be read.
        if (home.findViewById(R.id.fragment_container).getVisibility() != View.VISIBLE) click(home, R.id.btn_object_list);
        return home;
    }

    /** The list's row (or section) showing the text. */
    private View row(VehicleListActivity home, String text) {
        // The wait first makes sure the text is on screen at all. The loop then looks only at rows
        // currently attached to the RecyclerView and returns the first one whose visible texts
        // contain the string. The match is a case-sensitive substring, so "Truck" would also match
        // a row named "Red truck" only if the case agreed. If the text shows outside the list, the
        // method fails with "no row".
        waitForText(home, text);
        RecyclerView list = home.findViewById(R.id.vehicle_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder s = new StringBuilder();
            collect(list.getChildAt(i), s);
            if (s.toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private void tap(View view) {
        view.performClick();
        // Idling the main looper after the click runs whatever the click handler posted before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar's menu of the home screen. */
    private static Menu topMenu(Activity activity) {
        // Takes the first Toolbar in the window's tree and asserts that there is one; search and
        // add are reached through its menu.
        Toolbar toolbar = findView(activity.getWindow().getDecorView(), Toolbar.class);
        assertNotNull(toolbar);
        return toolbar.getMenu();
    }


    /** Picks the item with this text in the shown list dialog (a menu or a choice). */
    private void choose(String item) {
        // The latest dialog must be an AlertDialog built with a list, or the cast fails. Each
        // adapter item is compared by its String.valueOf text, so this works for both menu and
        // choice dialogs. The click passes the freshly built item view with the position as both
        // position and id, and the failure message lists every text the dialog shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + dialogText(dialog));
    }

    /** Picks the menu item with this id in the shown menu dialog. */
    private void chooseItem(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are cast to MenuItem, so this only works for dialogs that show a
            // menu. Matching by id keeps it independent of the translated titles.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item in " + dialogText(dialog));
    }

    /** Opens the row's context menu and picks the item. */
    private void contextMenu(VehicleListActivity home, String vehicle, int item) {
        // The row is found by the vehicle's name, and the tap goes to its own context-menu button,
        // not to the row, since a tap on the row selects the vehicle.
        tap(row(home, vehicle).findViewById(R.id.object_context_menu_button));
        chooseItem(item);
    }

    /** Presses a button of the shown dialog fragment (CustomDialog) or alert dialog. */
    private void press(VehicleListActivity home, int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button is looked up inside the latest dialog's window; if that dialog has no such
        // id, the call fails with a null pointer.
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForToast(String text) {
        try {
            // showedToast looks at every toast of the test, not only the newest, so a toast that
            // was already replaced still counts. On failure, the newest toast is reported.
            waitUntil("the toast " + text, () -> ShadowToast.showedToast(text));
        } catch (AssertionError e) {
            throw new AssertionError("latest toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    private Intent nextIntent() {
        Intent[] intent = new Intent[1];
        // The one-element array carries the intent out of the lambda. getNextStartedActivity
        // removes the intent from the queue, so the next call sees the following one. Unlike
        // next(), this does not skip permission requests and does not start the activity, so the
        // home screen stays in front for the next step.
        waitUntil("an intent", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void signedInStartShowsTheVehiclesOfTheServer() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        int car = server.addVehicle("anna", "Blue van", "Car");
        server.addPosition(car, NOW - 60000, 55.75, 37.61, 40, 90);
        server.addVehicle("anna", "Red truck", "Truck");
        // The first sign-in stores the session, so the second launch below must open the home
        // screen directly, which next() checks by class.
        signIn("anna", "secret");
        // A later start of the app, still signed in.
        launch();
        VehicleListActivity home = next(VehicleListActivity.class);
        if (home.findViewById(R.id.fragment_container).getVisibility() != View.VISIBLE) click(home, R.id.btn_object_list);
        waitForText(home, "Blue van");
        // The second vehicle has no position and must still be listed.
        assertTrue(shows(home, "Red truck"));
    }

    @Test
    public void listShowsGroupSectionsAndRefreshesOnTheCountdown() throws Exception {
        server.addAccount("boris", "pw", "Boris", null);
        int bus = server.addVehicle("boris", "School bus", "Bus");
        server.addVehicle("boris", "Tractor", "Truck");
        server.addGroup("boris", "Fleet", bus);
        VehicleListActivity home = home("boris");
        waitForText(home, "Fleet");
        assertTrue(shows(home, "School bus"));
        // The ungrouped vehicle is listed under a "Not in groups" section after the group section
        // that holds the bus.
        assertTrue(shows(home, "Not in groups"));
        assertTrue(shows(home, "Tractor"));
        // a vehicle the server gets meanwhile appears with a later request of the countdown
        server.addVehicle("boris", "Harvester", "Truck");
        // The vehicle added after the list has loaded can only appear through a later periodic
        // request. waitUntil advances the looper clock with real time, so delayed refreshes come
        // due within its 60 s limit.
        waitForText(home, "Harvester");
    }

    @Test
    public void headerFiltersAndSearchNarrowTheList() throws Exception {
        server.addAccount("vlad", "pw", "Vlad", null);
        int fresh = server.addVehicle("vlad", "Fresh car", "Car");
        // The three vehicles have fixes 5 minutes old, 5 hours old and none, which the filters
        // tell apart.
        server.addPosition(fresh, NOW - 5 * 60000, 55.75, 37.61, 0, 0);
        int old = server.addVehicle("vlad", "Old car", "Car");
        server.addPosition(old, NOW - 5 * 3600000, 55.70, 37.60, 0, 0);
        server.addVehicle("vlad", "Silent car", "Car");
        // Set before sign-in so that the home screen shows the filter buttons.
        AppSettings.setBooleanKey("obj_filter", true);
        VehicleListActivity home = home("vlad");
        waitForText(home, "Silent car");
        tap(home.findViewById(R.id.filter_nodata));
        waitForNoText(home, "Silent car");
        assertTrue(shows(home, "Fresh car"));
        // Once the 15-minute filter is on, the 5-minute-old car disappears while the 5-hour-old
        // one stays, so this filter keeps only vehicles with older data.
        tap(home.findViewById(R.id.filter_15min));
        waitForNoText(home, "Fresh car");
        assertTrue(shows(home, "Old car"));
        // The two filters are switched off again in reverse order, after which the car with no
        // data must return.
        tap(home.findViewById(R.id.filter_15min));
        tap(home.findViewById(R.id.filter_nodata));
        waitForText(home, "Silent car");

        // the search in the action bar keeps the vehicles whose name holds the text
        topMenu(home).performIdentifierAction(R.id.action_search, 0);
        SearchView search = findView(home.getWindow().getDecorView(), SearchView.class);
        // The query is set without submitting it, so the list narrows as the text changes. "Old"
        // matches only "Old car".
        search.setQuery("Old", false);
        waitForNoText(home, "Fresh car");
        assertTrue(shows(home, "Old car"));
        assertFalse(shows(home, "Silent car"));
    }

    private GoogleMap map(VehicleListActivity home, int markers) {
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync is asked again on each poll until its callback has stored the map. The
        // condition requires exactly the given number of markers, not at least that many.
        waitUntil(markers + " markers", () -> {
            SupportMapFragment f = mapFragment(home.getSupportFragmentManager());
            if (f != null) f.getMapAsync(m -> map[0] = m);
            return map[0] != null && map[0].getMarkers().size() == markers;
        });
        return map[0];
    }

    /**
     * Only the manager's own fragments are searched, not the child fragments nested inside them;
     * the result is null when no map fragment is attached.
     */
    private static SupportMapFragment mapFragment(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportMapFragment) return (SupportMapFragment) f;
        }
        return null;
    }

    @Test
    public void markerOrRowSelectsTheVehicle() throws Exception {
        server.addAccount("gleb", "pw", "Gleb", null);
        int van = server.addVehicle("gleb", "Van", "Car");
        server.addPosition(van, NOW - 60000, 55.75, 37.61, 0, 0);
        int truck = server.addVehicle("gleb", "Truck", "Truck");
        server.addPosition(truck, NOW - 60000, 59.93, 30.31, 0, 0);
        // Both vehicles are marked paid, because a tap on an unpaid vehicle opens the payment
        // dialog instead of selecting it.
        server.setPaid(van, true);
        server.setPaid(truck, true);
        VehicleListActivity home = home("gleb");
        waitForText(home, "Truck");
        GoogleMap map = map(home, 2);
        Marker vanMarker = null;
        // The van's marker is picked out by its latitude to within 1e-6, since the markers come in
        // no guaranteed order.
        for (Marker m : map.getMarkers()) if (Math.abs(m.getPosition().latitude - 55.75) < 1e-6) vanMarker = m;
        assertNotNull(vanMarker);

        // a tap on the row shows the map centred on that vehicle
        tap(row(home, "Truck"));
        // A row tap hides the list container, bringing the map to the front.
        assertEquals(View.GONE, home.findViewById(R.id.fragment_container).getVisibility());
        assertEquals(truck, home.getSelectedVehicleId());
        // The camera may move with animation, so the test waits until its target latitude is
        // within 1e-3 of the truck's 59.93.
        waitUntil("the camera on the truck", () -> Math.abs(map.getCameraPosition().target.latitude - 59.93) < 1e-3);

        // a tap on the other marker selects it
        map.clickMarker(vanMarker);
        // The marker click's handler is posted, so the looper runs before the selection and the
        // bottom button row are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(van, home.getSelectedVehicleId());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lineVehicleButtonBottomRow).getVisibility());
    }

    @Test
    public void addOffersAGroupAndCreatesItOnTheServer() throws Exception {
        server.addAccount("dina", "pw", "Dina", null);
        server.addVehicle("dina", "Car", "Car");
        VehicleListActivity home = home("dina");
        waitForText(home, "Car");
        topMenu(home).performIdentifierAction(R.id.action_add, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // In the add dialog, "yes" chooses a group; the tracker test presses "no" for a tracker.
        press(home, R.id.button_yes);
        // The name prompt is a separate AlertDialog, found as the latest dialog, and its first
        // EditText takes the name.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        findView(name.getWindow().getDecorView(), android.widget.EditText.class).setText("Couriers");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(home.getString(R.string.created_new_group));
        waitUntil("the group on the server", () -> server.groups("dina").containsKey("Couriers"));
    }

    @Test
    public void groupIsRenamedWithItsVehiclesChosenInTheGroupScreen() throws Exception {
        server.addAccount("egor", "pw", "Egor", null);
        int a = server.addVehicle("egor", "Alpha", "Car");
        int b = server.addVehicle("egor", "Bravo", "Car");
        server.addGroup("egor", "Team", a);
        VehicleListActivity home = home("egor");
        // Group rows have their own context-menu button, distinct from the one on vehicle rows.
        tap(row(home, "Team").findViewById(R.id.group_context_menu_button));
        choose(home.getString(R.string.change_group));
        GroupActivity group = next(GroupActivity.class);
        type(group, R.id.group_name, "Team two");
        ListView vehicles = group.findViewById(R.id.vehicle_list);
        for (int i = 0; i < vehicles.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh item each time, so the click goes
            // through that item's own listener.
            View item = vehicles.getAdapter().getView(i, null, vehicles);
            if (((TextView) item.findViewById(R.id.vehicle_name)).getText().toString().equals("Bravo")) {
                item.performClick();
            }
        }
        shadowOf(group).clickMenuItem(R.id.action_complete);
        waitUntil("the group renamed on the server", () -> server.groups("egor").containsKey("Team two"));
        List<Integer> ids = server.groups("egor").get("Team two");
        // The renamed group must hold both the vehicle it had and the one just chosen.
        assertTrue(ids.contains(a) && ids.contains(b));
    }

    @Test
    public void groupIsDeletedFromTheList() throws Exception {
        server.addAccount("fedor", "pw", "Fedor", null);
        int a = server.addVehicle("fedor", "Alpha", "Car");
        server.addGroup("fedor", "Spare", a);
        VehicleListActivity home = home("fedor");
        tap(row(home, "Spare").findViewById(R.id.group_context_menu_button));
        choose(home.getString(R.string.delete_group));
        press(home, R.id.button_yes);
        // The server check comes before the toast and the row, because the list only drops the
        // group after the server has deleted it.
        waitUntil("the group gone from the server", () -> server.groups("fedor").isEmpty());
        waitForToast(home.getString(R.string.group_deleted));
        waitForNoText(home, "Spare");
    }

    private void loadAccountWithPhoneVehicle() throws Exception {
        // One account with one vehicle that has a phone number and a fix two minutes old, used by
        // the context-menu, hide and navigation tests.
        server.load(new StringReader("{\"accounts\":[{\"login\":\"irina\",\"password\":\"pw\",\"name\":\"Irina\","
                + "\"vehicles\":[{\"name\":\"Van\",\"kind\":\"Car\",\"phone\":\"+79990001122\","
                + "\"positions\":[{\"minutesAgo\":2,\"lat\":55.75,\"lng\":37.61}]}]}]}"));
    }

    @Test
    public void contextMenuOpensTheCardCallsWritesAndSharesALink() throws Exception {
        loadAccountWithPhoneVehicle();
        // The call permission is granted up front so that the call item goes straight to an intent
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        VehicleListActivity home = home("irina");

        contextMenu(home, "Van", R.id.cm_properties);
        Intent card = nextIntent();
        assertEquals(VehicleActivity.class.getName(), card.getComponent().getClassName());
        // The card is told which screen opened it through the "source_activity" extra.
        assertEquals("vlf", card.getStringExtra("source_activity"));

        contextMenu(home, "Van", R.id.cm_call);
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertTrue(call.getDataString().contains("79990001122"));

        contextMenu(home, "Van", R.id.cm_send_message);
        Intent sms = nextIntent();
        assertTrue(sms.getDataString().contains("79990001122"));

        contextMenu(home, "Van", R.id.cm_sharelink);
        // The share-link item opens a second menu of link lifetimes, and the 3-hour one is chosen.
        chooseItem(R.id.cm_sharelink_3hrs);
        waitForToast(home.getString(R.string.select_share_link_life_time_copied));
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("http"));
    }

    @Test
    public void hiddenVehicleShowsUnderTheHiddenFilterAndIsRestored() throws Exception {
        loadAccountWithPhoneVehicle();
        AppSettings.setBooleanKey("obj_filter", true);
        VehicleListActivity home = home("irina");
        // Each of hide and restore asks for confirmation in a yes/no dialog, which press answers.
        contextMenu(home, "Van", R.id.cm_hide);
        press(home, R.id.button_yes);
        waitForNoText(home, "Van");
        tap(home.findViewById(R.id.filter_hidden2));
        waitForText(home, "Van");
        contextMenu(home, "Van", R.id.cm_restore);
        press(home, R.id.button_yes);
        waitForToast(home.getString(R.string.object_restored));
        // Turning the hidden filter off again must still show the vehicle, now that it has been
        // restored.
        tap(home.findViewById(R.id.filter_hidden2));
        waitForText(home, "Van");
    }

    @Test
    public void sharedVehicleTheServerRefusesToRemoveShowsOnlyTheError() throws Exception {
        server.addAccount("olga", "pw", "Olga", null);
        server.addAccount("pavel", "pw", "Pavel", null);
        int van = server.addVehicle("olga", "Olga's van", "Car");
        // The vehicle belongs to another account and is only shared with the one signed in, so the
        // server refuses to remove it.
        server.grantAccess(van, "pavel");
        VehicleListActivity home = home("pavel");
        contextMenu(home, "Olga's van", R.id.cm_hide);
        press(home, R.id.button_yes);
        waitForToast(home.getString(R.string.forbidden));
        // Because showedToast checks the whole history, this proves that no success toast appeared
        // at any time, not just last.
        assertFalse("a success toast after the refusal", ShadowToast.showedToast(home.getString(R.string.object_hidden)));
        // The refused vehicle must still exist on the server.
        assertTrue(server.hasVehicle(van));
    }

    @Test
    public void unpaidVehicleOffersPayment() throws Exception {
        server.addAccount("kira", "pw", "Kira", null);
        int van = server.addVehicle("kira", "Van", "Car");
        server.addPosition(van, NOW - 60000, 55.75, 37.61, 0, 0);
        VehicleListActivity home = home("kira");
        tap(row(home, "Van"));
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(pay).contains(home.getString(R.string.plus_balance_message)));
        // no sum is refused
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(home.getString(R.string.incorrect_sum));
        findView(pay.getWindow().getDecorView(), android.widget.EditText.class).setText("500");
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The payment page counts as shown once the latest dialog is a different one and holds a
        // WebView.
        waitUntil("the payment page", () -> ShadowDialog.getLatestDialog() != pay
                && findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
        // the vehicle stays unpaid and the list stays shown
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_container).getVisibility());
    }

    /** With the phone's position known, navigate offers the navigation apps a chooser. */
    @Test
    public void contextMenuNavigatesToTheVehicle() throws Exception {
        loadAccountWithPhoneVehicle();
        // A maps activity that handles geo: VIEW intents is registered, so that navigation finds
        // an app to offer.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.70);
        here.setLongitude(37.50);
        here.setTime(System.currentTimeMillis());
        // The phone's position is fed to the location manager so that navigation has a starting
        // point.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        VehicleListActivity home = home("irina");

        contextMenu(home, "Van", R.id.cm_navigate);
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent route = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The first initial intent of the chooser is the navigation URI, built from the vehicle's
        // last fix in the loaded data.
        assertEquals("google.navigation:ll=55.75,37.61", route.getDataString());
    }

}
