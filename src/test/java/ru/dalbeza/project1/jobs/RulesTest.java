package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListFragment;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.ui.object.rule.RuleActivity;
import ru.dalbeza.project1.ui.object.rule.RuleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: a vehicle's notification rules. */
public class RulesTest extends JobTest {

    private int vid;

    private RuleListActivity openRules() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        vid = server.addVehicle("anna", "Truck 7", "Truck");
        return openRules(signIn("anna", "secret"), vid);
    }

    /** A bad e-mail is refused by its dialog; a rule without a condition or with a blank field is not sent. */
    @Test
    public void wrongInputIsRefused() throws Exception {
        RuleListActivity list = openRules();
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add));
        RuleActivity rule = next(RuleActivity.class);

        click(rule, R.id.add_email);
        answer(rule, "add_email_dialog_fragment", R.id.email_et, "boss@example");
        assertEquals(rule.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(((DialogFragment) rule.getSupportFragmentManager().findFragmentByTag("add_email_dialog_fragment")).getDialog().isShowing());
        answer(rule, "add_email_dialog_fragment", R.id.email_et, "boss@example.com");

        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        assertEquals("Не указано условие", ShadowToast.getTextOfLatestToast());

        addCondition(rule, R.string.speed);
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        assertEquals("Вы не указали скорость", ShadowToast.getTextOfLatestToast());

        click(rule, R.id.delete_speed);
        addCondition(rule, R.string.day_period);
        assertTrue(shadowOf(rule).clickMenuItem(R.id.action_save));
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Условие времени работает только в паре с другими условиями"));
        assertFalse(rule.isFinishing());
        assertTrue(server.rules("anna").isEmpty());
    }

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

    /** Opens the vehicle's card from its row's menu on the home list, then its rules. */
    private RuleListActivity openRules(VehicleListActivity home, int vehicleId) {
        // The home list does not show the vehicles yet (issues of the home list and the card), so
        // the rules open with the intent the card's "rules" item sends.
        Intent intent = new Intent(home, RuleListActivity.class);
        intent.putExtra("vehicle_id", vehicleId);
        return start(RuleListActivity.class, intent);
    }

    /** Picks an item of a vehicle's menu on the home list, as its row's menu button does. */
    static void rowMenu(JobTest test, VehicleListActivity home, int vehicleId, int item) {
        VehicleListFragment[] list = new VehicleListFragment[1];
        View[] button = new View[1];
        test.waitUntil("the vehicle's row", () -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (f instanceof VehicleListFragment) list[0] = (VehicleListFragment) f;
            if (list[0] == null || list[0].recyclerView == null) return false;
            RecyclerView rv = list[0].recyclerView;
            layOut(rv);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View b = rv.getChildAt(i).findViewById(R.id.object_context_menu_button);
                if (b != null && b.getTag() instanceof Vehicle && ((Vehicle) b.getTag()).id == vehicleId) button[0] = b;
            }
            return button[0] != null;
        });
        button[0].performClick();
        list[0].onContextItemSelected(new RoboMenuItem(item));
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static View firstRow(RuleListActivity list) {
        RecyclerView rv = list.findViewById(R.id.tracker_type_list);
        layOut(rv);
        return rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0 ? rv.getChildAt(0) : null;
    }

    private static String listText(RuleListActivity list) {
        View row = firstRow(list);
        StringBuilder text = new StringBuilder();
        if (row != null) texts(row, text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
    }

    /** "Add condition", then the entry of its list. */
    private void addCondition(RuleActivity rule, int entry) {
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

    /** Types into a dialog fragment's field and presses its "yes" button. */
    private static void answer(FragmentActivity activity, String tag, int field, String text) {
        // The dialog asks for the keyboard 200 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(field)).setText(text);
        root.findViewById(R.id.button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the app's own dialog (ui.dialogs.CustomDialog) shown last. */
    private static void customDialogButton(FragmentActivity activity, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment");
        dialog.getDialog().getWindow().getDecorView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
