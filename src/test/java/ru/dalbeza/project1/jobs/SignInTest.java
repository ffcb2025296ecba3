/*
 * Drives sign-in end to end against the test server inherited from JobTest. Most tests seed an
 * account, and sometimes a vehicle, on server, reach a screen through the shared launch, click,
 * next or signIn helpers, and then check Account, AppSettings, the app's database or the screen
 * that opens next. Results that come after a network reply or a broadcast are polled with
 * waitUntil rather than asserted at once. The class keeps no fields of its own; vehicleNames reads
 * the app's vehicles table directly, so the home-screen check does not depend on how the list
 * draws its rows.
 */
package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.WelcomeActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.account.SignInActivity;
import ru.dalbeza.project1.ui.account.SignUpActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome, sign in, sign out, staying signed in. */
public class SignInTest extends JobTest {

    @Test
    public void welcomeOpensSignInAndSignUp() throws Exception {
        // Both buttons are pressed on the same welcome instance, and each next call is expected to
        // find the screen opened by the click just before it.
        Activity welcome = launch();
        click(welcome, R.id.sign_up);
        next(SignUpActivity.class);
        click(welcome, R.id.sign_in);
        next(SignInActivity.class);
    }

    @Test
    public void signInOpensTheHomeScreenWithTheVehicles() throws Exception {
        // The last argument is the account's phone and is left null here; SignUpTest passes a
        // phone where the settings screen must offer a password change.
        server.addAccount("anna", "secret", "Anna", null);
        server.addVehicle("anna", "Blue van", "Truck");
        VehicleListActivity home = signIn("anna", "secret");
        assertTrue(Account.isSignIn());
        // After a successful sign-in, Account reports the login that was typed, not the display
        // name given to the server.
        assertEquals("anna", Account.getLogin());
        // the home screen shows the vehicles the app stores from the server
        waitUntil("the account's vehicle", () -> vehicleNames().contains("Blue van"));

        // the next sign-in offers the login again
        Activity signIn = start(SignInActivity.class, new Intent());
        AutoCompleteTextView login = signIn.findViewById(R.id.editTextEmail);
        // Exactly one suggestion is expected: the single successful sign-in is remembered once,
        // and its login is the only adapter item.
        assertEquals(1, login.getAdapter().getCount());
        assertEquals("anna", login.getAdapter().getItem(0));
    }

    @Test
    public void wrongPasswordUnknownLoginAndEmptyFieldAreRefused() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        Activity welcome = launch();
        click(welcome, R.id.sign_in);
        Activity signIn = next(SignInActivity.class);
        // The expected text comes from the app's own resource, so the check does not depend on the
        // language the strings are in.
        String wrong = signIn.getString(R.string.message_wrong_password);
        // Three refusals: a known login with a wrong password, an unknown login, and a known login
        // with an empty password. All three must show the same message.
        String[][] tries = {{"anna", "guess"}, {"boris", "secret"}, {"anna", ""}};
        for (String[] t : tries) {
            type(signIn, R.id.editTextEmail, t[0]);
            type(signIn, R.id.editTextPassword, t[1]);
            // The dialog showing before the click is kept so the wait passes only on a new dialog;
            // otherwise the message left over from the previous try would satisfy the condition at
            // once.
            Dialog before = ShadowDialog.getLatestDialog();
            click(signIn, R.id.sign_in_click);
            waitUntil("the message for " + t[0] + "/" + t[1], () -> ShadowDialog.getLatestDialog() != before
                    && dialogText(ShadowDialog.getLatestDialog()).contains(wrong));
            // Dismissing the dialog leaves nothing on screen for the next try to be confused with.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(Account.isSignIn());
        // Failed tries must not add to the remembered logins that feed the suggestions checked in
        // the test above.
        assertEquals(0, AppSettings.successfulLogins(signIn).length);
    }

    @Test
    public void signedInStartGoesStraightToTheHomeScreen() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        signIn("anna", "secret");
        Activity welcome = launch();
        // The signed-in state outlives the sign-in screens, so a fresh welcome screen finishes
        // itself at once and hands over to the home screen.
        assertTrue(welcome.isFinishing());
        next(VehicleListActivity.class);
    }

    @Test
    public void signedInSetupRunsWithoutFailing() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        // what Android's start-up provider does before the app starts, and Robolectric leaves out
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
        signIn("anna", "secret");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The channel id is the one the app registers during its signed-in setup.
        assertNotNull(notifications.getNotificationChannel("UfinLocationServiceChannelId"));
        // getWorkInfosForUniqueWork returns a future, and get() blocks until the list is ready.
        // One entry under the unique name means sign-in enqueued that work once.
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("PWR1").get();
        assertEquals(1, work.size());
        // The push token is stored some time after sign-in, so it is polled until it is no longer
        // null.
        waitUntil("the push token", () -> AppSettings.getFirebaseRegistrationId() != null);

        // the countdown asks for the vehicles again
        boolean[] asked = {false};
        // The receiver is registered only after sign-in, so only broadcasts sent from then on are
        // counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] |= intent.getBooleanExtra("getVehicles", false);
            }
        }, new IntentFilter("user_objects_received"));
        waitUntil("the countdown's request", () -> asked[0]);
    }

    @Test
    public void expiredSessionSignsInSilentlyAndTheCallSucceeds() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        signIn("anna", "secret");
        // The server drops every session, so the next API call is first refused.
        server.expireSessions();
        // The call must still return true and bring back the display name; the test expects the
        // stored credentials to be used to sign in again without a screen.
        assertTrue(ApiManager.tryUpdateMyInfo());
        assertEquals("Anna", Account.getDisplayName());
        assertTrue(Account.isSignIn());
    }

    @Test
    public void signOutReturnsToWelcomeAndAScreenOpenedSignedOutSendsThere() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        VehicleListActivity home = signIn("anna", "secret");
        click(home, R.id.btn_map_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        click(settings, R.id.exit);
        next(WelcomeActivity.class);
        // Clearing the account may finish after the welcome screen has opened, so it is polled
        // rather than asserted.
        waitUntil("the account cleared", () -> !Account.isSignIn());

        // The home screen opened while signed out must send the user to welcome instead of showing
        // the list.
        start(VehicleListActivity.class, new Intent());
        next(WelcomeActivity.class);
    }

    /**
     * Reads only the Vehicle.NAME column of every row, so getString(0) is that name. The list is
     * empty when the table has no rows, and try-with-resources closes the cursor even if reading
     * throws.
     */
    private static List<String> vehicleNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("vehicles", new String[]{Vehicle.NAME}, null, null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }
}
