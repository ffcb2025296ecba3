package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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

/** Issue 15: adding a tracker, setting it up, editing a vehicle's setup. */
public class NewTrackerTest extends JobTest {

    private static final String IMEI = "356938035643809";

    /** "Add" on the home screen: a new empty tracker and its setup form. */
    private NewVehicleActivity addTracker() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        VehicleListActivity home = signIn("anna", "secret");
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
        assertEquals("", server.attribute(vid, "DeviceId"));
        type(wizard, R.id.device_name, "Grey car");
        GmsBarcodeScanning.presentCode(new Barcode(IMEI, Barcode.FORMAT_CODE_128));
        click(wizard, R.id.imei_scan_button);
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IMEI, ((EditText) wizard.findViewById(R.id.device_id)).getText().toString());

        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        waitUntil("the setup saved", () -> IMEI.equals(server.attribute(vid, "DeviceId")));
        assertEquals("Grey car", server.attribute(vid, "Name"));
        waitUntil("the congratulations", () -> customDialog(wizard) != null);
        customDialog(wizard).getDialog().findViewById(R.id.button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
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
        assertEquals("Truck 7", ((EditText) wizard.findViewById(R.id.device_name)).getText().toString());
        type(wizard, R.id.device_name, "Truck 8");
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        waitUntil("the new name saved", () -> "Truck 8".equals(server.attribute(vid, "Name")));
    }

    /** No IMEI: no "next"; an IMEI of another tracker: the server's refusal on the field. */
    @Test
    public void missingOrDuplicateImeiIsRefused() throws Exception {
        NewVehicleActivity wizard = addTracker();
        int other = server.addVehicle("anna", "Truck 7", "Truck");
        int vid = wizard.getVehicleId();
        type(wizard, R.id.device_name, "Grey car");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nextShown(wizard));

        String taken = server.attribute(other, "DeviceId");
        type(wizard, R.id.device_id, taken);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextShown(wizard));
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.next));
        EditText deviceId = wizard.findViewById(R.id.device_id);
        waitUntil("the refusal", () -> deviceId.getError() != null);
        assertEquals(wizard.getString(R.string.message_tracker_device_id_already_exists), deviceId.getError().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("DeviceIDAlreadyExists"));
        assertEquals("", server.attribute(vid, "DeviceId"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void waitForForm(NewVehicleActivity wizard) {
        waitUntil("the setup form", () -> {
            Fragment f = wizard.getSupportFragmentManager().findFragmentByTag("new_tracker_fragment");
            return f != null && f.isResumed() && wizard.getAttributes() != null && wizard.findViewById(R.id.device_name) != null;
        });
    }

    private static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    private static DialogFragment customDialog(NewVehicleActivity wizard) {
        return (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment");
    }

    /** Whether the action bar shows the "next" item. */
    private static boolean nextShown(NewVehicleActivity wizard) {
        View decor = layOut(wizard.getWindow().getDecorView());
        View next = decor.findViewById(R.id.next);
        return next != null && next.isShown();
    }
}
