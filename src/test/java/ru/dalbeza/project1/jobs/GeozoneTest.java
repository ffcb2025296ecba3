/*
 * Covers geozones and points of interest on the home screen: listing and searching them, showing
 * one on the map, drawing circles and polygons, validation, editing, deleting and the POI toggle.
 * Tests reach the list through geozoneList, which switches to the list tab and waits for a given
 * row count. They drive the map through the GoogleMap taken from the map fragment, save with the
 * accept button, and read the result back from the test server with savedGeozone. Since saving and
 * drawing finish after posted or delayed work, checks poll with await, which moves the main
 * looper's clock forward on every poll.
 */
package ru.dalbeza.project1.jobs;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.geozone.GeozoneListFragment;
import ru.dalbeza.project1.ui.map.GoogleMapFragmentVL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Geozones and points of interest on the home screen. */
public class GeozoneTest extends JobTest {

    /** As waitUntil, but the main looper's clock moves on too, so delayed work (timers, retries) runs. */
    private void await(String what, BooleanSupplier condition) {
        // Each poll first advances main looper time by 250 ms and then evaluates the condition, so
        // delayed callbacks have a chance to run before each check.
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    private static GoogleMap map(VehicleListActivity home) {
        // The fragment is found by its tag and its googleMap field is read directly.
        return ((GoogleMapFragmentVL) home.getSupportFragmentManager().findFragmentByTag("osm_and_google_map_fragment_vl")).googleMap;
    }

    private static boolean mapShown(VehicleListActivity home) {
        // The map counts as shown when the lists' container is not visible; btn_object_list
        // switches between the two views.
        return home.findViewById(R.id.fragment_container).getVisibility() != View.VISIBLE;
    }

    /** The geozone tab of the lists, once it lists the given number of geozones. */
    private ListView geozoneList(VehicleListActivity home, int count) {
        // Switches from the map to the lists only when needed, then selects tab 1 and idles so the
        // fragment transaction commits before the fragment is checked.
        if (mapShown(home)) click(home, R.id.btn_object_list);
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof GeozoneListFragment);
        ListView list = ((GeozoneListFragment) fragment).getListView();
        // Also serves after a search: with 2 geozones and the query "ware", it waits until the
        // filtered adapter count drops to 1.
        await(count + " geozones listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The menu the action bar shows (the app's own MenuBuilder, with its action views). */
    private static android.view.Menu actionBarMenu(View view) {
        // Depth-first search from the given view; a child menu with no items is skipped so the
        // search goes on to later siblings, and null means none was found.
        if (view instanceof androidx.appcompat.widget.ActionMenuView) return ((androidx.appcompat.widget.ActionMenuView) view).getMenu();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.Menu menu = actionBarMenu(((android.view.ViewGroup) view).getChildAt(i));
                if (menu != null && menu.size() > 0) return menu;
            }
        }
        return null;
    }

    private View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row afresh from the adapter rather than reading on-screen children, so
            // rows are found even if the list was never laid out; clicks on it go to the listeners
            // the adapter sets.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.geozone_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private void save(VehicleListActivity home) {
        // Searched from the decor view so the accept button is found wherever it sits in the
        // window; idling runs the work the click posts, though the server reply may still need
        // await.
        View accept = home.getWindow().getDecorView().findViewById(R.id.actionGeozoneAccept);
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject savedGeozone(String name) {
        // Returns the first server geozone with that name, or null, so callers can poll for it to
        // appear.
        for (JsonObject g : server.geozones("anna")) if (name.equals(g.get("name").getAsString())) return g;
        return null;
    }

    private VehicleListActivity signedIn() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        return signIn("anna", "secret");
    }

    @Test
    public void listShowsAndSearchesTheServersGeozones() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addCircleGeozone("anna", "Home yard", "#00FF00", 55.0, 37.0, 300);
        server.addCircleGeozone("anna", "Warehouse", "#FF0000", 55.1, 37.1, 500);
        VehicleListActivity home = signIn("anna", "secret");
        geozoneList(home, 2);
        android.view.Menu menu = actionBarMenu(home.getWindow().getDecorView());
        // Expanding the search action first gives its SearchView a live query; setQuery with
        // submit false filters without submitting.
        menu.performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("ware", false);
        ListView list = geozoneList(home, 1);
        assertEquals("Warehouse", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.geozone_name)).getText().toString());
    }

    @Test
    public void tappedGeozoneIsShownOnTheMap() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addCircleGeozone("anna", "Home yard", "#00FF00", 55.0, 37.0, 300);
        VehicleListActivity home = signIn("anna", "secret");
        ListView list = geozoneList(home, 1);
        View row = row(list, "Home yard");
        // Position 0 is used because the list holds only this geozone.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mapShown(home));
        assertEquals(1, map(home).getCircles().size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lineGeozoneButtonBottomRow).getVisibility());
        // The camera is expected to centre on the circle's centre (55, 37) within 0.01 degrees.
        LatLng target = map(home).getCameraPosition().target;
        assertEquals(55.0, target.latitude, 0.01);
        assertEquals(37.0, target.longitude, 0.01);
    }

    @Test
    public void newCircleGeozoneIsSavedWithItsNameAndColour() throws Exception {
        VehicleListActivity home = signedIn();
        // Waiting for an empty list first makes sure the geozone screen is ready before the add
        // action is pressed.
        geozoneList(home, 0);
        shadowOf(home).clickMenuItem(R.id.action_add);
        assertTrue(mapShown(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.geozone_info).getVisibility());
        type(home, R.id.geozone_name, "Garage");
        click(home, R.id.color_red);
        save(home);
        await("the saved message", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Garage"));
        JsonObject saved = savedGeozone("Garage");
        assertEquals("Circle", saved.get("type").getAsString());
        assertTrue(saved.getAsJsonArray("points").get(0).getAsJsonObject().get("radius").getAsDouble() > 0);
        // The expected colour drops the alpha byte and prints six uppercase hex digits; for
        // example, an int of 0xFF112233 gives "#112233".
        assertEquals(String.format("#%06X", 0xFFFFFF & home.getColor(R.color.geozone_red)), saved.get("color").getAsString());
        await("the geozone on the map", () -> map(home).getCircles().size() == 1);
    }

    @Test
    public void newPolygonGeozoneTakesTheTappedAndDraggedCorners() throws Exception {
        VehicleListActivity home = signedIn();
        geozoneList(home, 0);
        shadowOf(home).clickMenuItem(R.id.action_add);
        // Clicking geozone_type switches the editor to polygons; each of the three map taps adds a
        // corner, and the third makes a polygon appear.
        click(home, R.id.geozone_type);
        GoogleMap map = map(home);
        map.clickMap(new LatLng(55.0, 37.0));
        map.clickMap(new LatLng(55.0, 37.2));
        map.clickMap(new LatLng(55.2, 37.2));
        assertEquals(1, map.getPolygons().size());
        // The last marker is taken to be the third corner, so dragging it to (55.3, 37.1) should
        // move polygon point 2 and, after saving, the saved point 2.
        Marker corner = map.getMarkers().get(map.getMarkers().size() - 1);
        map.dragMarker(corner, new LatLng(55.3, 37.1));
        assertEquals(new LatLng(55.3, 37.1), map.getPolygons().get(0).getPoints().get(2));
        type(home, R.id.geozone_name, "Field");
        save(home);
        await("the polygon saved", () -> savedGeozone("Field") != null);
        JsonObject saved = savedGeozone("Field");
        assertEquals("Polygon", saved.get("type").getAsString());
        assertEquals(3, saved.getAsJsonArray("points").size());
        assertEquals(55.3, saved.getAsJsonArray("points").get(2).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
    }

    @Test
    public void polygonNeedsThreeCornersAndGeozoneNeedsAName() throws Exception {
        VehicleListActivity home = signedIn();
        geozoneList(home, 0);
        shadowOf(home).clickMenuItem(R.id.action_add);
        click(home, R.id.geozone_type);
        map(home).clickMap(new LatLng(55.0, 37.0));
        map(home).clickMap(new LatLng(55.0, 37.2));
        type(home, R.id.geozone_name, "Field");
        // With only two corners the save is refused locally with the three-points message, and the
        // server later shows nothing was saved.
        save(home);
        assertEquals(home.getString(R.string.geozone_must_contains_three_points), ShadowToast.getTextOfLatestToast());
        // Clicking geozone_type again switches back to a circle, so the next refusal is about the
        // empty name alone, shown as the unknown-error text followed by the code NameIsEmpty.
        click(home, R.id.geozone_type);
        type(home, R.id.geozone_name, "");
        save(home);
        await("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith(home.getString(R.string.unknown_error_code)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NameIsEmpty"));
        assertTrue(server.geozones("anna").isEmpty());
    }

    @Test
    public void editedGeozoneKeepsItsIdAndTakesTheNewName() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        int id = server.addCircleGeozone("anna", "Home yard", "#00FF00", 55.0, 37.0, 300);
        VehicleListActivity home = signIn("anna", "secret");
        ListView list = geozoneList(home, 1);
        row(list, "Home yard").findViewById(R.id.geozone_editor_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home yard", ((TextView) home.findViewById(R.id.geozone_name)).getText().toString());
        type(home, R.id.geozone_name, "Big yard");
        save(home);
        await("the edit saved", () -> savedGeozone("Big yard") != null);
        // The edit keeps the id returned by addCircleGeozone and the server still has one geozone,
        // so saving an edit replaces rather than adds.
        assertEquals(id, savedGeozone("Big yard").get("id").getAsInt());
        assertEquals(1, server.geozones("anna").size());
    }

    @Test
    public void editedCircleIsShownAgainOnceSaved() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addCircleGeozone("anna", "Home yard", "#00FF00", 55.0, 37.0, 300);
        VehicleListActivity home = signIn("anna", "secret");
        row(geozoneList(home, 1), "Home yard").findViewById(R.id.geozone_editor_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(home, R.id.geozone_name, "Big yard");
        save(home);
        // Polls until the map's first circle is visible again after the edit is saved.
        await("the edited circle shown again", () -> map(home).getCircles().get(0).isVisible());
        assertTrue(savedGeozone("Big yard") != null);
    }

    @Test
    public void labelOfATappedGeozoneGoesWhenTheSelectionIsCleared() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addCircleGeozone("anna", "Home yard", "#00FF00", 55.0, 37.0, 300);
        VehicleListActivity home = signIn("anna", "secret");
        // Here the toggle runs the other way: the lists are hidden so the map is in front before
        // its circles are checked.
        if (!mapShown(home)) click(home, R.id.btn_object_list);
        await("the geozone on the map", () -> map(home) != null && map(home).getCircles().size() == 1);
        BooleanSupplier labelled = () -> map(home).getMarkers().stream().anyMatch(m -> "Home yard".equals(m.getTitle()));
        // A tap inside the circle adds a marker titled with the geozone's name; a tap at (56, 38),
        // outside it, clears the selection and that marker.
        map(home).clickMap(new LatLng(55.0, 37.0));
        assertTrue(labelled.getAsBoolean());
        map(home).clickMap(new LatLng(56.0, 38.0));
        assertFalse(labelled.getAsBoolean());
    }

    @Test
    public void geozoneIsDeletedOnlyAfterConfirmation() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addCircleGeozone("anna", "Home yard", "#00FF00", 55.0, 37.0, 300);
        VehicleListActivity home = signIn("anna", "secret");
        ListView list = geozoneList(home, 1);
        row(list, "Home yard").findViewById(R.id.geozone_deleter_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete confirmation is a custom dialog with its own yes and no buttons; "no" must
        // leave the geozone on the server, and only "yes" removes it.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog).contains(home.getString(R.string.delete_geozone)));
        dialog.findViewById(R.id.button_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.geozones("anna").size());
        row(list, "Home yard").findViewById(R.id.geozone_deleter_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        await("the geozone gone", () -> server.geozones("anna").isEmpty());
        // Waiting for zero rows checks that the list itself refreshes after the deletion.
        geozoneList(home, 0);
    }

    @Test
    public void pointsOfInterestShowWhileTheirToggleIsOn() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addPoi("anna", "Fuel station", 55.5, 37.5);
        VehicleListActivity home = signIn("anna", "secret");
        if (!mapShown(home)) click(home, R.id.btn_object_list);
        BooleanSupplier poiShown = () -> map(home) != null && map(home).getMarkers().stream().anyMatch(m -> "Fuel station".equals(m.getTitle()));
        await("the point of interest", poiShown);
        // The POI marker is checked right after each toggle without polling, so hiding and showing
        // are expected to happen at once.
        click(home, R.id.btn_map_show_poi);
        assertFalse(poiShown.getAsBoolean());
        click(home, R.id.btn_map_show_poi);
        assertTrue(poiShown.getAsBoolean());
    }
}
