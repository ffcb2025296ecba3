package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.CommandListActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: commands to a tracker. */
public class CommandsTest extends JobTest {

    private final VehicleCardTest card = new VehicleCardTest();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private CommandListActivity openCommands(int vehicleId) throws Exception {
        VehicleListActivity home = signIn("anna", "pw");
        card.contextMenu(home, vehicleId, R.id.cm_commands);
        return next(CommandListActivity.class);
    }

    private AlertDialog confirmWith(String text) {
        waitUntil("a dialog with " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aCommandIsSentAndCompletesWhenTheTrackerReports() throws Exception {
        server.addAccount("anna", "pw", "Anna", "+79160000001");
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addPosition(car, System.currentTimeMillis() - 60000, 55.75, 37.61, 0, 0);
        server.setPaid(car, true);
        CommandListActivity commands = openCommands(car);
        ListView list = commands.findViewById(R.id.commands_list_view);
        View row = card.row(commands, list, "Ask for the position");
        row.findViewById(R.id.arrow).performClick();
        confirmWith(commands.getString(R.string.confirm_command_send)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the command on the server", () -> server.lastCommand(car) != null);
        assertEquals("AskPosition", server.lastCommand(car)[0]);
        server.addPosition(car, System.currentTimeMillis() + 1000, 55.76, 37.62, 0, 0);
        waitUntil("the command completed on the screen", () -> VehicleCardTest.screenText(commands).toLowerCase().contains("completed"));
    }
}
