/*
 * Drives the tracker setup wizard. addTracker signs in, picks "add" and then the tracker choice,
 * and waits until the wizard's form fragment is resumed; by then the server already has a record
 * for the new tracker with an empty DeviceId. Tests fill the form, save with the "next" menu item,
 * and check the attributes the server stores, the congratulations dialog, the camera permission
 * needed for scanning, the setup SMS intent, and the refusal of a device id that is already taken.
 * Helpers poll with the inherited waitUntil and lay views out at 1080×4000 so that list rows exist
 * before they are read.
 */
package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.ui.object.newtracker.NewVehicleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a tracker, setting it up, editing a vehicle's setup. */
public class NewTrackerTest extends JobTest {

    private static final String IMEI = "356938035643809";

    /** "Add" on the home screen: a new empty tracker and its setup form. */
    private NewVehicleActivity addTracker() throws Exception {
        // The account is created here, so a test that calls addTracker must not add it again;
        // further vehicles go to the same login.
        server.addAccount("anna", "secret", "Anna", null);
        VehicleListActivity home = signIn("anna", "secret");
        // clickMenuItem returns false when the menu has no such item, so the assertion fails if
        // "add" is missing.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_add));
        shadowOf(Looper.getMainLooper()).idle();
        // the "add" dialog offers a group or a tracker
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment")).getDialog().findViewById(R.id.button_no).performClick();
        NewVehicleActivity wizard = next(NewVehicleActivity.class);
        waitForForm(wizard);
        return wizard;
    }

    @Test
    public void newTrackerWithScannedImeiIsSaved() throws Exception {
        NewVehicleActivity wizard = addTracker();
        int vid = wizard.getVehicleId();
        // Before the form is saved, the server's DeviceId for the new record is empty.
        assertEquals("", server.attribute(vid, "DeviceId"));
        type(wizard, R.id.device_name, "Grey car");
        GmsBarcodeScanning.presentCode(new Barcode(IMEI, Barcode.FORMAT_CODE_128));
        click(wizard, R.id.imei_scan_button);
        // The scan button first asks for the camera. Robolectric records that request but does not
        // answer it, so the test grants the permission and delivers the result itself with the
        // recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling lets the scan result, delivered through the main looper, fill the device id
        // field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IMEI, ((EditText) wizard.findViewById(R.id.device_id)).getText().toString());

        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        // Saving is asynchronous, so the test waits for the server to hold the IMEI; the name is
        // sent in the same save.
        waitUntil("the setup saved", () -> IMEI.equals(server.attribute(vid, "DeviceId")));
        assertEquals("Grey car", server.attribute(vid, "Name"));
        waitUntil("the congratulations", () -> customDialog(wizard) != null);
        // "Yes" in the congratulations dialog ends the wizard; "no" continues to the SMS step in
        // the full setup test.
        customDialog(wizard).getDialog().findViewById(R.id.button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
    }

    /** Full setup: model, phone, password, then the setup SMS, sent through the messaging app. */
    @Test
    public void fullSetupSendsTheSetupSms() throws Exception {
        NewVehicleActivity wizard = addTracker();
        int vid = wizard.getVehicleId();
        click(wizard, R.id.base_setup);
        // full setup loads the models, then the form again: the list tapped before would be replaced by it
        waitUntil("the full form", () -> wizard.getTrackerTypes() != null && !LoaderManager.getInstance(wizard).hasRunningLoaders()
                && wizard.findViewById(R.id.tracker_list).getVisibility() == View.VISIBLE);
        click(wizard, R.id.tracker_list);
        ListView models = waitForView(wizard, R.id.tracker_type_list);
        // The ListView only has children after a layout pass, and more than one row shows that the
        // models are filled in.
        waitUntil("the tracker models", () -> layOut(models).getChildCount() > 1);
        // the new tracker's model is already ticked; Back keeps it
        View model = models.getChildAt(0);
        assertEquals("GPS tracker", ((TextView) model.findViewById(R.id.textView)).getText().toString());
        assertTrue(((RadioButton) model.findViewById(R.id.radioButton)).isChecked());
        // Going Back from the model list returns to the form with the ticked model kept in the
        // model field.
        wizard.getOnBackPressedDispatcher().onBackPressed();
        waitForForm(wizard);
        assertEquals("GPS tracker", ((TextView) wizard.findViewById(R.id.tracker_list).findViewById(R.id.first_text_view)).getText().toString());
        type(wizard, R.id.device_name, "Grey car");
        type(wizard, R.id.device_id, IMEI);
        type(wizard, R.id.phone_number, "+79161234567");
        // Choosing to enter the password is what makes the password field part of the saved setup.
        click(wizard, R.id.radio_button_input_pwd);
        type(wizard, R.id.password, "123456");
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        waitUntil("the congratulations", () -> customDialog(wizard) != null);
        // The server stores the phone without its leading plus sign.
        assertEquals("79161234567", server.attribute(vid, "Phone"));
        assertEquals("123456", server.attribute(vid, "Password"));
        customDialog(wizard).getDialog().findViewById(R.id.button_no).performClick();

        // The same id now names a RecyclerView holding the setup messages; waitForView's generic
        // cast makes that type fit.
        RecyclerView sms = waitForView(wizard, R.id.tracker_type_list);
        waitUntil("the SMS list", () -> layOut(sms).getChildCount() > 1);
        // The three check boxes in the first row are ticked before the send button of the second
        // row is pressed.
        for (int box : new int[]{R.id.sim_checkBox, R.id.trecker_checkBox, R.id.mobile_zone_checkBox}) {
            layOut(sms).getChildAt(0).findViewById(box).performClick();
        }
        View row = layOut(sms).getChildAt(1);
        row.findViewById(R.id.send_sms_button).performClick();
        // The click starts the messaging app synchronously, so the intent is read straight away
        // without waiting. Its sms: URI holds the phone and its body holds the IMEI.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("sms:") && sent.getDataString().contains("79161234567"));
        assertTrue(sent.getStringExtra("sms_body").contains(IMEI));
    }

    @Test
    public void setupIsEditedFromTheList() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        int vid = server.addVehicle("anna", "Truck 7", "Truck");
        // the vehicle's card from its row's menu, then its name opens the setup
        RulesTest.rowMenu(this, signIn("anna", "secret"), vid, R.id.cm_properties);
        click(next(VehicleActivity.class), R.id.vehicle_name);
        NewVehicleActivity wizard = next(NewVehicleActivity.class);
        waitForForm(wizard);
        // The form opens filled in with the vehicle's current name from the server.
        assertEquals("Truck 7", ((EditText) wizard.findViewById(R.id.device_name)).getText().toString());
        type(wizard, R.id.device_name, "Truck 8");
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        waitUntil("the new name saved", () -> "Truck 8".equals(server.attribute(vid, "Name")));
    }

    /** No IMEI: no "next"; an IMEI of another tracker: the server's refusal on the field. */
    @Test
    public void missingOrDuplicateImeiIsRefused() throws Exception {
        NewVehicleActivity wizard = addTracker();
        // This second vehicle already has a DeviceId on the server, and the new tracker then
        // reuses it.
        int other = server.addVehicle("anna", "Truck 7", "Truck");
        int vid = wizard.getVehicleId();
        type(wizard, R.id.device_name, "Grey car");
        // Idling lets the form update the menu; with a name but no device id, "next" stays hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nextShown(wizard));

        String taken = server.attribute(other, "DeviceId");
        type(wizard, R.id.device_id, taken);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextShown(wizard));
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        EditText deviceId = wizard.findViewById(R.id.device_id);
        // The server's refusal comes back asynchronously as an error on the device id field, and a
        // toast carries the server's error code.
        waitUntil("the refusal", () -> deviceId.getError() != null);
        assertEquals(wizard.getString(R.string.message_tracker_device_id_already_exists), deviceId.getError().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("DeviceIDAlreadyExists"));
        // After the refusal, the new tracker's DeviceId is still empty on the server.
        assertEquals("", server.attribute(vid, "DeviceId"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void waitForForm(NewVehicleActivity wizard) {
        waitUntil("the setup form", () -> {
            Fragment f = wizard.getSupportFragmentManager().findFragmentByTag("new_tracker_fragment");
            // The form counts as ready only when the fragment is resumed, the wizard holds its
            // attributes and the name field is in the tree.
            return f != null && f.isResumed() && wizard.getAttributes() != null && wizard.findViewById(R.id.device_name) != null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T waitForView(NewVehicleActivity wizard, int id) {
        Object[] view = new Object[1];
        // The array carries the view out of the lambda; a wrong T only fails at the caller, on the
        // unchecked cast.
        waitUntil("view " + wizard.getResources().getResourceEntryName(id), () -> (view[0] = wizard.findViewById(id)) != null);
        return (T) view[0];
    }

    private static <T extends View> T layOut(T view) {
        // 4000 pixels of height lets a list bind more rows than the phone-sized 1920 would.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    private static DialogFragment customDialog(NewVehicleActivity wizard) {
        // Returns null while no custom dialog is showing, which the congratulations waits rely on.
        return (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment");
    }

    /** Whether the action bar shows the "next" item. */
    private static boolean nextShown(NewVehicleActivity wizard) {
        // The decor view is laid out first, so that isShown reflects whether the toolbar really
        // displays "next"; the result is false when the item has no view in the bar.
        View decor = layOut(wizard.getWindow().getDecorView());
        View next = decor.findViewById(R.id.next);
        return next != null && next.isShown();
    }
}
