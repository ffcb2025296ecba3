/*
 * Covers sending commands to a vehicle's tracker from the command list screen, checked against the
 * test server held by the base class. Each test seeds an account and vehicle, signs in, opens the
 * commands screen through the vehicle's context menu, taps a row and confirms a dialog. It then
 * polls with waitUntil until the server's last command or the screen text shows the outcome. The
 * helpers must run in order: seed with paidVan, navigate with openCommands, act with arrow.
 */
package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.CommandListActivity;
import ru.dalbeza.project1.ui.object.TariffActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Commands to a tracker. */
public class CommandsTest extends JobTest {

    /**
     * Used only for its helpers contextMenu and row; screenText is reached statically through the
     * class instead.
     */
    private final VehicleCardTest card = new VehicleCardTest();

    /**
     * Granting POST_NOTIFICATIONS lets the app post status notifications into the shadow
     * NotificationManager, which the two-vehicle test counts.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Signs in with the credentials that paidVan seeds, so paidVan (or a matching addAccount) must
     * run first.
     */
    private CommandListActivity openCommands(int vehicleId) throws Exception {
        VehicleListActivity home = signIn("anna", "pw");
        card.contextMenu(home, vehicleId, R.id.cm_commands);
        return next(CommandListActivity.class);
    }

    /**
     * Checking isShowing and the text, not just non-null, keeps an earlier dialog that is still
     * the latest from being taken for the one expected.
     */
    private AlertDialog confirmWith(String text) {
        waitUntil("a dialog with " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The position is one minute old and the vehicle is marked paid; without setPaid the commands
     * menu item leads to the tariff dialog instead, as the last test shows.
     */
    private int paidVan() {
        server.addAccount("anna", "pw", "Anna", "+79160000001");
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addPosition(car, System.currentTimeMillis() - 60000, 55.75, 37.61, 0, 0);
        server.setPaid(car, true);
        return car;
    }

    /** Taps the row's arrow and confirms the dialog that has the text. */
    private void arrow(CommandListActivity commands, String dialogText) {
        // The same arrow sends a command when none is pending and cancels the pending one
        // otherwise, so dialogText picks which confirmation is expected.
        card.row(commands, commands.findViewById(R.id.commands_list_view), "Ask for the position").findViewById(R.id.arrow).performClick();
        confirmWith(dialogText).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aCommandIsSentAndCompletesWhenTheTrackerReports() throws Exception {
        // lastCommand returns an array whose element 0 is the command type; a later position from
        // the tracker is what moves the command to completed.
        int car = paidVan();
        CommandListActivity commands = openCommands(car);
        arrow(commands, commands.getString(R.string.confirm_command_send));
        waitUntil("the command on the server", () -> server.lastCommand(car) != null);
        assertEquals("AskPosition", server.lastCommand(car)[0]);
        // Dated one second ahead so the report is newer than the moment the command was sent.
        server.addPosition(car, System.currentTimeMillis() + 1000, 55.76, 37.62, 0, 0);
        waitUntil("the command completed on the screen", () -> VehicleCardTest.screenText(commands).toLowerCase().contains("completed"));
    }

    @Test
    public void statusNotificationsOfTwoVehiclesEachOpenTheirOwnVehicle() throws Exception {
        int van = paidVan();
        int truck = server.addVehicle("anna", "Red truck", "Vehicle");
        server.addPosition(truck, System.currentTimeMillis() - 60000, 55.7, 37.6, 0, 0);
        server.setPaid(truck, true);
        VehicleListActivity home = signIn("anna", "pw");
        // Each screen is finished before the next loop pass so that next() returns the newly
        // opened commands screen, not the old one.
        for (int car : new int[] {van, truck}) {
            card.contextMenu(home, car, R.id.cm_commands);
            CommandListActivity commands = next(CommandListActivity.class);
            arrow(commands, commands.getString(R.string.confirm_command_send));
            waitUntil("the command sent to the tracker on the screen", () -> VehicleCardTest.screenText(commands).toLowerCase().contains("sent to the tracker"));
            commands.finish();
        }
        // Both trackers report after both commands are pending, so each should produce its own
        // status notification.
        server.addPosition(van, System.currentTimeMillis() + 1000, 55.76, 37.62, 0, 0);
        server.addPosition(truck, System.currentTimeMillis() + 1000, 55.71, 37.61, 0, 0);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for at least two notifications; fewer would mean one vehicle's status was lost or
        // merged.
        waitUntil("a status notification for each vehicle", () -> shadowOf(manager).size() >= 2);
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // Any title other than "Red truck" is taken to be the van; the content intent's
            // vehicle id must then match, and a missing extra yields -1, which fails.
            int car = "Red truck".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE))) ? truck : van;
            assertEquals(car, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("firebase_intent_vehicle_id", -1));
        }
    }

    @Test
    public void aPendingCommandIsCancelled() throws Exception {
        int car = paidVan();
        CommandListActivity commands = openCommands(car);
        arrow(commands, commands.getString(R.string.confirm_command_send));
        waitUntil("the command sent to the tracker on the screen", () -> VehicleCardTest.screenText(commands).toLowerCase().contains("sent to the tracker"));
        arrow(commands, commands.getString(R.string.cancel_command));
        // Element 2 of the server's command array holds its status, which must become "Cancelled"
        // before the screen is checked.
        waitUntil("the command cancelled on the server", () -> "Cancelled".equals(server.lastCommand(car)[2]));
        waitUntil("the command cancelled on the screen", () -> VehicleCardTest.screenText(commands).toLowerCase().contains("cancelled"));
    }

    @Test
    public void aTrackerThatTakesSmsGetsTheCommandBySms() throws Exception {
        int car = paidVan();
        // The number is stored with spaces and dashes; the SMS check strips every non-digit and
        // only tests the ending, so formatting and country prefix don't matter.
        server.setSmsCommands(car, "+7 916 555-11-22");
        CommandListActivity commands = openCommands(car);
        card.row(commands, commands.findViewById(R.id.commands_list_view), "Ask for the position").findViewById(R.id.send_sms_command_button).performClick();
        confirmWith(commands.getString(R.string.confirm_command_send)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the polling lambda hand the matched intent back out.
        Intent[] sms = new Intent[1];
        // getNextStartedActivity consumes each started intent, so polling skips any intent that is
        // not ACTION_VIEW until the SMS one appears.
        waitUntil("the SMS app", () -> (sms[0] = shadowOf(commands).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(sms[0].getAction()));
        assertEquals("sms", sms[0].getData().getScheme());
        assertTrue(sms[0].getData().toString(), sms[0].getData().getSchemeSpecificPart().replaceAll("\\D", "").endsWith("9165551122"));
        assertEquals("ASKPOSITION#", sms[0].getStringExtra("sms_body"));
        assertTrue(server.lastCommand(car) == null);     // nothing went over GPRS
    }

    @Test
    public void aTariffWithoutCommandsLeadsToTheTariffScreen() throws Exception {
        // The vehicle is never marked paid, so choosing commands shows a dialog naming the
        // vehicle, and confirming it opens the tariff screen for that vehicle id.
        server.addAccount("anna", "pw", "Anna", "+79160000001");
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addPosition(car, System.currentTimeMillis() - 60000, 55.75, 37.61, 0, 0);
        VehicleListActivity home = signIn("anna", "pw");
        card.contextMenu(home, car, R.id.cm_commands);
        confirmWith(home.getString(R.string.tariffs_no_commands_1) + " Blue van").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(car, next(TariffActivity.class).getIntent().getIntExtra("vehicle_id", -1));
    }
}
