/*
 * Exercises the account screens under Robolectric against the test server. The tests cover
 * settings edits and e-mail confirmation, support letters, sign-out, account deletion,
 * notification settings and the log, as well as the notification history and the welcome and
 * tracked-by-somebody dialogs on the home screen. Most tests seed an account with password pw,
 * sign in and reach settings through the home screen's settings button. Robolectric only records
 * started activities, so opened and startedIntent drain the recorded intents until the wanted one
 * appears, and the test starts it itself. Dialogs are waited for by title or fragment tag until
 * they are actually showing.
 */
package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.WelcomeActivity;
import ru.dalbeza.project1.ui.account.LogActivity;
import ru.dalbeza.project1.ui.account.NotificationActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.account.SettingsNotificationsActivity;
import ru.dalbeza.project1.ui.account.SupportActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, support, notification history, welcome dialogs. */
public class SettingsTest extends JobTest {

    /**
     * Every account in these tests uses the password pw, so only the login is passed.
     */
    private SettingsActivity openSettings(String login) throws Exception {
        Activity home = signIn(login, "pw");
        click(home, R.id.btn_map_settings);
        return next(SettingsActivity.class);
    }

    /** Opens an editable field of the settings, types the text and presses Done. */
    private void edit(Activity activity, int field, String text) {
        View row = activity.findViewById(field);
        row.findViewById(R.id.btn_edit).performClick();
        EditText value = row.findViewById(R.id.value);
        value.setText(text);
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The latest alert dialog must be showing and carry this title, so an older dialog still
     * recorded as latest does not count.
     */
    private AlertDialog dialogTitled(Activity activity, int title) {
        waitUntil("the dialog " + activity.getString(title), () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the app to start an activity of this class, past the others it started on the way, and starts it. */
    private <T extends Activity> T opened(Class<T> type) {
        Intent intent = startedIntent(type.getName());
        return start(type, intent);
    }

    /** Waits for an intent the app started whose component or action is the one given, dropping the others. */
    private Intent startedIntent(String classOrAction) {
        Intent[] found = new Intent[1];
        waitUntil("the start of " + classOrAction, () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (classOrAction.equals(i.getAction()) || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** The dialog fragment shown under this tag, once its dialog is up. */
    private DialogFragment shownDialog(Activity activity, String tag) {
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
        // The fragment, its dialog and the showing state are all checked, since the fragment is
        // found before its dialog exists or shows.
        waitUntil("the dialog " + tag, () -> fm.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().isShowing());
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /**
     * Renames the user, then adds an e-mail and confirms it with the code the server generated,
     * waiting for the verified flag and the refreshed balance.
     */
    @Test
    public void userNameChangedAndEmailAddedAndConfirmed() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");

        edit(settings, R.id.user_name, "Anna K");
        waitUntil("the new name", () -> "Anna K".equals(((TextView) settings.findViewById(R.id.login_and_phone).findViewById(R.id.first_text_view)).getText().toString()));
        // The new display name is kept in Account as well as on screen.
        assertEquals("Anna K", Account.getDisplayName());

        edit(settings, R.id.set_email, "anna@mail.example");
        AlertDialog code = dialogTitled(settings, R.string.enter_email_code);
        // The server's last code for the address goes into the first EditText of the code dialog.
        findView(code.getWindow().getDecorView(), EditText.class).setText(server.lastCode("anna@mail.example"));
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the e-mail confirmed", AppSettings::isEmailVerified);
        waitUntil("the balance", () -> text(settings, R.id.tv_balance).contains("0.00"));
    }

    /**
     * Done stays hidden until a question is typed; a five-digit phone is refused with a toast, and
     * only the valid number lets the letter reach the server.
     */
    @Test
    public void supportRefusesEmptyFieldsAndSendsTheQuestion() throws Exception {
        server.addAccount("anna", "pw", "Anna", "+79001234567");
        SettingsActivity settings = openSettings("anna");
        click(settings, R.id.support);
        SupportActivity support = next(SupportActivity.class);
        type(support, R.id.email, "anna@mail.example");
        waitUntil("Done hidden without a question", () -> shadowOf(support).getOptionsMenu() != null
                && !shadowOf(support).getOptionsMenu().findItem(R.id.done).isVisible());
        type(support, R.id.question, "How do I add a tracker?");
        waitUntil("Done offered", () -> shadowOf(support).getOptionsMenu().findItem(R.id.done).isVisible());
        type(support, R.id.phone, "12345");
        shadowOf(support).clickMenuItem(R.id.done);
        assertEquals(support.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        type(support, R.id.phone, "+79001234567");
        shadowOf(support).clickMenuItem(R.id.done);
        waitUntil("the letter", () -> !server.supportLetters().isEmpty());
        assertTrue(server.supportLetters().get(0).containsValue("How do I add a tracker?"));
    }

    @Test
    public void signOutReturnsToWelcome() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");
        click(settings, R.id.exit);
        // Every started component is collected, since others can be started before the welcome
        // screen; the check runs on their joined names.
        java.util.List<String> started = new java.util.ArrayList<>();
        waitUntil("the welcome screen", () -> {
            android.content.Intent i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) started.add(String.valueOf(i.getComponent()));
            return started.toString().contains(WelcomeActivity.class.getName());
        });
        // The account is cleared on the sign-out thread right after the welcome screen is asked for.
        waitUntil("the account cleared", () -> !Account.isSignIn());
    }

    @Test
    public void deleteAccountErasesItOnTheServer() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");
        click(settings, R.id.delete_account);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // server.balance throws IllegalArgumentException for an account it no longer has, so the
        // throw marks the deletion done.
        waitUntil("the account deleted", () -> {
            try {
                server.balance("anna");
                return false;
            } catch (IllegalArgumentException gone) {
                return true;
            }
        });
    }

    @Test
    public void emailLeftUnconfirmedIsDeletedWhenSettingsOpenAgain() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");
        edit(settings, R.id.set_email, "anna@mail.example");
        // Cancelling the code dialog leaves the address on the server unconfirmed, as the next
        // assertion checks.
        dialogTitled(settings, R.string.enter_email_code).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(java.util.List.of("anna@mail.example"), server.emails("anna"));

        // the home screen started again reads the account's details, the unconfirmed address among them
        VehicleListActivity home = start(VehicleListActivity.class, new Intent());
        waitUntil("the account's details", () -> AppSettings.getUserDetails() != null && !AppSettings.getUserDetails().getEmails().isEmpty());
        click(home, R.id.btn_map_settings);
        // Opening settings again is what triggers the removal of the unconfirmed address on the
        // server.
        opened(SettingsActivity.class);
        waitUntil("the address deleted", () -> server.emails("anna").isEmpty());
    }

    @Test
    public void notificationSettingsSavedAndPopupsOffDisableSoundAndVibration() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");
        click(settings, R.id.notifications);
        SettingsNotificationsActivity notifications = opened(SettingsNotificationsActivity.class);
        // Each click toggles a switch row and stores its value at once; turning pop-ups off also
        // disables the vibration row.
        click(notifications, R.id.sound_notifications);
        assertFalse(AppSettings.getBooleanKey("sound_popup_notification", true));
        click(notifications, R.id.notifications);
        assertFalse(AppSettings.getBooleanKey("popup_notification", true));
        assertFalse(notifications.findViewById(R.id.vibration_notifications).isEnabled());

        // A fresh instance reads the stored values: sound stays off, vibration keeps its on state,
        // and the sound row is disabled because pop-ups are off.
        SettingsNotificationsActivity again = start(SettingsNotificationsActivity.class, new Intent());
        assertFalse(((Switch) again.findViewById(R.id.sound_notifications).findViewById(R.id.switch_btn)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.vibration_notifications).findViewById(R.id.switch_btn)).isChecked());
        assertFalse(again.findViewById(R.id.sound_notifications).isEnabled());
    }

    @Test
    public void logShownAndDeletedFromSettings() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        // The log file is written directly so the log screen has known text to show.
        java.nio.file.Files.writeString(Logger.getFile().toPath(), "position sent");
        SettingsActivity settings = openSettings("anna");
        // the log's buttons sit on a panel the settings keep hidden
        click(settings, R.id.open_log);
        assertEquals("position sent", text(opened(LogActivity.class), R.id.log_tv));
        click(settings, R.id.delete_log);
        assertFalse(Logger.getFile().exists());
        click(settings, R.id.open_log);
        assertEquals("Лог пустой", text(opened(LogActivity.class), R.id.log_tv));
    }

    @Test
    public void notificationsOfThePeriodListed() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addMessage(car, "Blue van:", "ignition on");
        VehicleListActivity home = signIn("anna", "pw");
        // The history is opened only once the vehicle is stored on the device.
        waitUntil("the vehicle stored", () -> Vehicle.get(home.getContentResolver(), car) != null);
        click(home, R.id.btn_notifications);
        NotificationActivity notifications = opened(NotificationActivity.class);
        click(notifications, R.id.iv_btn_refresh);
        RecyclerView list = notifications.findViewById(R.id.rv_notifications);
        // Each try lays the list out at a fixed size, since its rows appear only during layout;
        // one row is expected for the one message.
        waitUntil("the notification", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 2000);
            return list.getChildCount() == 1;
        });
        // The row shows the message's title and text joined by a space.
        assertEquals("Blue van: ignition on", ((TextView) list.getChildAt(0).findViewById(R.id.tv_notification_text)).getText().toString());
        assertTrue(notifications.findViewById(R.id.tv_title).isShown());
    }

    @Test
    public void welcomeDialogOffersAutostartAndCanBeTurnedOff() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_SMS);
        VehicleListActivity home = signIn("anna", "pw");
        DialogFragment welcome = shownDialog(home, "welcome_dialog_fragment");
        assertTrue(welcome.getDialog().findViewById(R.id.confirm_email).isShown());
        welcome.getDialog().findViewById(R.id.welcome_check_autostart).performClick();
        // The autostart option starts the system's app-details screen for this package; the intent
        // is found by its action.
        assertEquals("package:" + home.getPackageName(), String.valueOf(startedIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getData()));

        // Choosing not to show the dialog again stores false under welcome_dialog_show_next_time
        // and removes the fragment.
        welcome.getDialog().findViewById(R.id.welcome_do_not_show_again).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(AppSettings.getBooleanKey("welcome_dialog_show_next_time", true));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("welcome_dialog_fragment") == null);
    }

    @Test
    public void trackingSwitchedOnBySomebodyIsToldInsteadOfTheModes() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        VehicleListActivity home = signIn("anna", "pw");
        // what a friend's remote switch-on leaves in the tracker settings
        TrackerSettings.setTrackingType(home, "tracked_by_somebody", true);
        // With that flag set, the tracking-mode button shows this explanatory dialog; its OK
        // button removes the fragment.
        click(home, R.id.btn_user_tracking_mode);
        DialogFragment told = shownDialog(home, "tracked_by_somebdy_dialog_fragment");
        assertEquals(home.getString(R.string.message_tracker_turned_on_by_somebody),
                ((TextView) told.getDialog().findViewById(R.id.info)).getText().toString());
        told.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("tracked_by_somebdy_dialog_fragment") == null);
    }
}
