/*
 * Drives the vehicle rule screens under Robolectric against the test server. Each test seeds an
 * account, an e-mail and a vehicle, and sometimes a rule, a sensor value or a geozone; it then
 * signs in and opens the rule list from the vehicle's row menu on the home list. From there it
 * works the list or the rule editor as a user would and checks what the server stored. The list's
 * controller is kept in a field so a test can pause it while the editor is on top and resume it
 * afterwards; closeRules tears it down and clears the spinner property after each test. The
 * helpers lay views out at a fixed size and run the main looper, so rows exist and posted work has
 * finished before the next step.
 */
package ru.dalbeza.project1.jobs;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.rule.RuleActivity;
import ru.dalbeza.project1.ui.object.rule.RuleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A vehicle's notification rules. */
public class RulesTest extends JobTest {

    /** Robolectric tells a spinner's listener of a selection at once; with this set it does so after the next layout, as a device does. */
    private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

    /**
     * Server id of the vehicle the test seeded, set by openRules() or by tests that seed their own
     * fixture.
     */
    private int vid;
    /**
     * Controller of the rule list built by openRules(home, vehicleId); it stays null in a test
     * that fails before then, which closeRules checks.
     */
    private ActivityController<RuleListActivity> rules;

    /**
     * Runs after every test: it takes an opened list through pause, stop and destroy in lifecycle
     * order. It also clears the real-spinner property, so a test that set it does not change the
     * spinners of the next one.
     */
    @After
    public void closeRules() {
        if (rules != null) rules.pause().stop().destroy();
        System.clearProperty(REAL_SPINNERS);
    }

    /**
     * Seeds the common fixture (an account with one e-mail and a vehicle whose id goes into vid),
     * signs in and opens that vehicle's rules. Tests that need a rule, a sensor value or a zone on
     * the server before sign-in seed the same fixture themselves.
     */
    private RuleListActivity openRules() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addEmail("anna", "anna@example.com");
        vid = server.addVehicle("anna", "Truck 7", "Truck");
        return openRules(signIn("anna", "secret"), vid);
    }

    /**
     * Starts from one enabled rule on motion start that notifies the app client. It switches the
     * rule off and back on, checking each state on the server, then deletes it through the
     * confirmation dialog.
     */
    @Test
    public void ruleIsSwitchedOffAndOnAndDeleted() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addEmail("anna", "anna@example.com");
        vid = server.addVehicle("anna", "Truck 7", "Truck");
        server.addRule(vid, "{\"enabled\":true,\"description\":\"\",\"motionStart\":true,\"sensorConditions\":[],"
                + "\"speedConditions\":[],\"timeConditions\":[],\"zoneConditions\":[],\"dataAbsenceConditions\":[],"
                + "\"positionAbsenceConditions\":[],\"subscriptions\":[{\"id\":1,\"operatorId\":0,\"toAppClient\":true,"
                + "\"toOwnPhone\":false,\"toOwnEmail\":false,\"emailIds\":[],\"phoneIds\":[],\"emails\":[],\"phones\":[]}]}");
        RuleListActivity list = openRules(signIn("anna", "secret"), vid);
        // One-element array so the lambdas given to waitUntil can hand the row they found back
        // out; the row is looked up again before every click instead of being reused.
        View[] row = new View[1];
        waitUntil("the rule's row", () -> (row[0] = firstRow(list)) != null);
        row[0].findViewById(R.id.switch1).performClick();
        // Waits on the server first and then on the row, so the next click lands on a row that
        // already shows the switched-off state.
        waitUntil("the rule switched off", () -> !server.rules("anna").get(0).get("enabled").getAsBoolean());
        waitUntil("the rule's row", () -> (row[0] = firstRow(list)) != null && !((CompoundButton) row[0].findViewById(R.id.switch1)).isChecked());
        row[0].findViewById(R.id.switch1).performClick();
        waitUntil("the rule switched on", () -> server.rules("anna").get(0).get("enabled").getAsBoolean());

        waitUntil("the rule's row", () -> (row[0] = firstRow(list)) != null && ((CompoundButton) row[0].findViewById(R.id.switch1)).isChecked());
        row[0].findViewById(R.id.delete_btn).performClick();
        // Deleting asks for confirmation in the app's own dialog fragment, whose yes button
        // customDialogButton presses.
        customDialogButton(list, R.id.button_yes);
        waitUntil("the rule deleted", () -> server.rules("anna").isEmpty());
        // With no rules left, the list shows its empty view.
        waitUntil("the empty list", () -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    /**
     * Builds a rule with motion, a speed above 90, a day period ending 20:30 and a 30-minute data
     * absence, plus one phone and two e-mails. It then checks that the server got two e-mail ids
     * and one phone id, and that the list row shows every part.
     */
    @Test
    public void newRuleWithConditionsAndRecipientsShowsInTheList() throws Exception {
        RuleListActivity list = openRules();
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add));
        // The editor covers the list, so the list is paused as the system would pause it; it is
        // resumed after the save so it can show the new rule.
        rules.pause();
        RuleActivity rule = next(RuleActivity.class);
        addCondition(rule, R.string.motion_detected);
        addCondition(rule, R.string.speed);
        type(rule, R.id.speed_et, "90");
        addCondition(rule, R.string.day_period);
        // Only the end of the day period is set, to 20:30 through the time picker; the start stays
        // as the editor set it, which the list shows as 09:00.
        click(rule, R.id.to_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(20, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addCondition(rule, R.string.data_absence);
        type(rule, R.id.no_data_et, "30");
        click(rule, R.id.add_phone);
        answer(rule, "add_phone_dialog_fragment", R.id.phone_et, "9161234567");
        click(rule, R.id.add_email);
        answer(rule, "add_email_dialog_fragment", R.id.email_et, "boss@example.com");
        click(rule, R.id.add_email);
        answer(rule, "add_email_dialog_fragment", R.id.email_et, "deputy@example.com");
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        // A refused save leaves the editor open, as serverRefusalShowsItsMessage shows, so
        // isFinishing marks an accepted save.
        waitUntil("the rule saved", rule::isFinishing);
        rules.resume();

        List<JsonObject> saved = server.rules("anna");
        assertEquals(1, saved.size());
        // Both e-mails and the phone land in the rule's first subscription, as id lists.
        JsonObject to = saved.get(0).getAsJsonArray("subscriptions").get(0).getAsJsonObject();
        assertEquals(2, to.getAsJsonArray("emailIds").size());
        assertEquals(1, to.getAsJsonArray("phoneIds").size());
        // the list shows the rule's conditions and its recipients
        for (String shown : new String[]{"Motion detected", "Speed type more 90", "09:00 - 20:30", "30 minutes",
                "boss@example.com", "deputy@example.com"}) {
            // Each expected text is waited for in turn; on a timeout the error is rethrown with
            // everything the row showed, which makes a wrong wording visible at once.
            try {
                waitUntil("the list shows " + shown, () -> listText(list).contains(shown));
            } catch (AssertionError e) {
                throw new AssertionError("the list shows: " + listText(list), e);
            }
        }
    }

    /**
     * Saves a new rule on leaving the Depot zone and on a sensor, then checks that the server got
     * the zone's id, the OUTGOING event type and the Ignition sensor.
     */
    @Test
    public void ruleWithGeozoneAndSensorConditionsIsSaved() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addEmail("anna", "anna@example.com");
        vid = server.addVehicle("anna", "Truck 7", "Truck");
        // An Ignition reading gives the vehicle a sensor for the editor's sensor picker to offer.
        server.addSensorValue(vid, "Ignition", System.currentTimeMillis(), 1);
        int zone = server.addCircleGeozone("anna", "Depot", "#FF0000", 55.75, 37.61, 300);
        VehicleListActivity home = signIn("anna", "secret");
        // the map is null while there are none
        waitUntil("the geozones loaded", () -> Geozone.getGeozonesAsMap(home.getContentResolver()) != null);
        RuleListActivity list = openRules(home, vid);
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add));
        rules.pause();
        RuleActivity rule = next(RuleActivity.class);
        // The event type spinner sits in the hidden zone section; Robolectric tells its listener of a
        // selection at once (a device does so after the next layout), so it is laid out first.
        layOut(rule.findViewById(R.id.zone_event_type));
        addCondition(rule, R.string.outgoing);
        click(rule, R.id.add_geozone);
        // Depot is picked by name; for the sensor, the first entry is taken, Ignition being the
        // only sensor seeded.
        pickLatest(rule, "Depot");
        addCondition(rule, R.string.sensors);
        click(rule, R.id.add_sensor);
        pickLatest(rule, null);
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        waitUntil("the rule saved", rule::isFinishing);

        JsonObject saved = server.rules("anna").get(0);
        // zoneId must equal the id the server returned when Depot was added.
        JsonObject zoneCondition = saved.getAsJsonArray("zoneConditions").get(0).getAsJsonObject();
        assertEquals(zone, zoneCondition.get("zoneId").getAsInt());
        assertEquals(Rule.ZoneCondition.OUTGOING, zoneCondition.get("eventType").getAsString());
        assertEquals("Ignition", saved.getAsJsonArray("sensorConditions").get(0).getAsJsonObject().get("sensor").getAsString());
    }

    /**
     * Opens a seeded rule with the condition Fuel Less 20 for editing and saves it untouched,
     * checking that type Less and value 20 come back unchanged.
     */
    @Test
    public void editedRuleKeepsItsLessSensorCondition() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        server.addEmail("anna", "anna@example.com");
        vid = server.addVehicle("anna", "Truck 7", "Truck");
        server.addSensorValue(vid, "Fuel", System.currentTimeMillis(), 40);
        server.addRule(vid, "{\"enabled\":true,\"description\":\"\",\"motionStart\":false,"
                + "\"sensorConditions\":[{\"id\":1,\"sensor\":\"Fuel\",\"type\":\"Less\",\"value\":20}],"
                + "\"speedConditions\":[],\"timeConditions\":[],\"zoneConditions\":[],\"dataAbsenceConditions\":[],"
                + "\"positionAbsenceConditions\":[],\"subscriptions\":[{\"id\":1,\"operatorId\":0,\"toAppClient\":true,"
                + "\"toOwnPhone\":false,\"toOwnEmail\":false,\"emailIds\":[],\"phoneIds\":[],\"emails\":[],\"phones\":[]}]}");
        RuleListActivity list = openRules(signIn("anna", "secret"), vid);
        // A row with a sensor condition shows the sensor's name followed by a colon, which marks
        // the seeded rule as loaded.
        waitUntil("the rule's row", () -> listText(list).contains("Fuel: "));
        // Set before the editor is created, so its spinners report selections the way a device
        // does; closeRules clears it again.
        System.setProperty(REAL_SPINNERS, "true");
        firstRow(list).findViewById(R.id.edit).performClick();
        rules.pause();
        RuleActivity rule = next(RuleActivity.class);
        // The whole window is laid out and the looper run, so the spinner's delayed selection is
        // delivered before the selected item is read.
        layOut(rule.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        // The sensor spinner must show the Less entry taken from the stored rule.
        assertEquals(rule.getString(R.string.sensor_type_less), ((Spinner) rule.findViewById(R.id.sensor_spinner)).getSelectedItem());
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        waitUntil("the rule saved", rule::isFinishing);
        JsonObject condition = server.rules("anna").get(0).getAsJsonArray("sensorConditions").get(0).getAsJsonObject();
        assertEquals("Less", condition.get("type").getAsString());
        assertEquals(20, condition.get("value").getAsInt());
    }

    /** A bad e-mail is refused by its dialog; a rule without a condition or with a blank field is not sent. */
    @Test
    public void wrongInputIsRefused() throws Exception {
        RuleListActivity list = openRules();
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add));
        RuleActivity rule = next(RuleActivity.class);

        click(rule, R.id.add_email);
        answer(rule, "add_email_dialog_fragment", R.id.email_et, "boss@example");
        // The refused address gives a toast and leaves the same dialog showing, so the corrected
        // address is typed into it.
        assertEquals(rule.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(((DialogFragment) rule.getSupportFragmentManager().findFragmentByTag("add_email_dialog_fragment")).getDialog().isShowing());
        answer(rule, "add_email_dialog_fragment", R.id.email_et, "boss@example.com");

        // Recipients alone are not enough; with no condition, saving only shows a toast.
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        assertEquals("Не указано условие", ShadowToast.getTextOfLatestToast());

        // A speed condition with an empty speed field is refused with its own toast.
        addCondition(rule, R.string.speed);
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        assertEquals("Вы не указали скорость", ShadowToast.getTextOfLatestToast());

        // The speed condition is removed, so the next refusal comes from the time condition
        // standing alone, shown as a dialog rather than a toast.
        click(rule, R.id.delete_speed);
        addCondition(rule, R.string.day_period);
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Условие времени работает только в паре с другими условиями"));
        // None of the refused saves closed the editor or reached the server.
        assertFalse(rule.isFinishing());
        assertTrue(server.rules("anna").isEmpty());
    }

    /**
     * The phone dialog takes a number far too long for the server, so the refusal comes from the
     * server; its message is toasted and the editor stays open.
     */
    @Test
    public void serverRefusalShowsItsMessage() throws Exception {
        RuleListActivity list = openRules();
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add));
        RuleActivity rule = next(RuleActivity.class);
        addCondition(rule, R.string.motion_detected);
        click(rule, R.id.add_phone);
        answer(rule, "add_phone_dialog_fragment", R.id.phone_et, "+7 916 123 45 67 89 01 23");
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        waitUntil("the server's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Invalid phone number"));
        assertFalse(rule.isFinishing());
        assertTrue(server.rules("anna").isEmpty());
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Opens the rules from the "rules" item of the vehicle's row menu on the home list. */
    private RuleListActivity openRules(VehicleListActivity home, int vehicleId) {
        // The rules screen is reached the way a user reaches it, through the vehicle's row menu on
        // the home list.
        rowMenu(this, home, vehicleId, R.id.cm_notification_rules);
        Intent[] intent = new Intent[1];
        // Robolectric records a started activity without creating it, so the test waits for the
        // intent, checks its target and builds RuleListActivity from that intent itself.
        waitUntil("the rules to open", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(RuleListActivity.class.getName(), intent[0].getComponent().getClassName());
        // kept, to pause it while the rule's screen is on top as the system does
        rules = Robolectric.buildActivity(RuleListActivity.class, intent[0]).setup();
        return rules.get();
    }

    /** Picks an item of the menu of the vehicle's row on the home list, as a user does. */
    static void rowMenu(JobTest test, VehicleListActivity home, int vehicleId, int item) {
        // The home screen's object list is shown first when its container is hidden.
        if (home.findViewById(R.id.fragment_container).getVisibility() != View.VISIBLE) test.click(home, R.id.btn_object_list);
        View[] button = new View[1];
        // Each try lays the RecyclerView out so its rows exist, then looks for the menu button
        // whose tag is the Vehicle with this id. A missing RecyclerView or row makes the wait try
        // again.
        test.waitUntil("the vehicle's row", () -> {
            RecyclerView rv = home.findViewById(R.id.vehicle_recycle_view);
            if (rv == null) return false;
            layOut(rv);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View b = rv.getChildAt(i).findViewById(R.id.object_context_menu_button);
                if (b != null && b.getTag() instanceof Vehicle && ((Vehicle) b.getTag()).id == vehicleId) button[0] = b;
            }
            return button[0] != null;
        });
        button[0].performClick();
        // The looper is run so the menu dialog is up. It is a platform AlertDialog whose list
        // entries are MenuItems, matched here by item id.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                // The clicked view is built by the adapter for that position, so the click carries
                // a real row view.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // When the item is absent, the failure names the menu's text.
        throw new AssertionError("no such item in " + dialogText(ShadowDialog.getLatestDialog()));
    }

    /**
     * Measures and lays out at exactly 1080 by 4000 pixels; a RecyclerView creates its child rows
     * only during layout, so the helpers call this before reading rows.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /**
     * Returns null while the list is hidden or has no rows yet, so waitUntil conditions built on
     * it simply retry.
     */
    private static View firstRow(RuleListActivity list) {
        RecyclerView rv = list.findViewById(R.id.tracker_type_list);
        layOut(rv);
        return rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0 ? rv.getChildAt(0) : null;
    }

    /**
     * Joins the texts of the first row's visible TextViews, each followed by " | ", so texts A and
     * B give "A | B | "; the result is empty when there is no row.
     */
    private static String listText(RuleListActivity list) {
        View row = firstRow(list);
        StringBuilder text = new StringBuilder();
        if (row != null) texts(row, text);
        return text.toString();
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with all its
     * children, so hidden sections add nothing.
     */
    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
    }

    /** "Add condition", then the entry of its list. */
    private void addCondition(RuleActivity rule, int entry) {
        // The editor is laid out before the click and again after the pick, so the newly shown
        // condition section is measured and its fields can be clicked.
        layOut(rule.getWindow().getDecorView());
        click(rule, R.id.add_condition);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String name = rule.getString(entry);
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (name.equals(dialog.getListView().getAdapter().getItem(i))) {
                dialog.getListView().performItemClick(null, i, i);
                layOut(rule.getWindow().getDecorView());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no condition " + name);
    }

    /** Picks the entry of the list dialog shown last (the first entry when name is null). */
    private static void pickLatest(RuleActivity rule, String name) {
        // Works on whichever list dialog was shown last, such as the zone or sensor picker opened
        // by the preceding click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (name == null || name.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                layOut(rule.getWindow().getDecorView());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no entry " + name + " in " + dialogText(dialog));
    }

    /** Types into a dialog fragment's field and presses its "yes" button. */
    private static void answer(FragmentActivity activity, String tag, int field, String text) {
        // The dialog asks for the keyboard 200 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The field and the yes button live in the dialog's own window, not the activity's, so
        // they are looked up from its decor view.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(field)).setText(text);
        root.findViewById(R.id.button_yes).performClick();
        // The looper is run so the dialog's handling of yes finishes before the caller checks
        // toasts or the editor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the app's own dialog (ui.dialogs.CustomDialog) shown last. */
    private static void customDialogButton(FragmentActivity activity, int button) {
        // The looper is run first so the dialog fragment's pending show is committed and
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment");
        dialog.getDialog().getWindow().getDecorView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
