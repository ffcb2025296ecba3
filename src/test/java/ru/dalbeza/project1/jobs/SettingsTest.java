package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.WelcomeActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.account.SupportActivity;
import ru.dalbeza.project1.util.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 17: settings, support, notification history, welcome dialogs. */
public class SettingsTest extends JobTest {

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

    private AlertDialog dialogTitled(Activity activity, int title) {
        waitUntil("the dialog " + activity.getString(title), () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void userNameChangedAndEmailAddedAndConfirmed() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");

        edit(settings, R.id.user_name, "Anna K");
        waitUntil("the new name", () -> "Anna K".equals(((TextView) settings.findViewById(R.id.login_and_phone).findViewById(R.id.first_text_view)).getText().toString()));
        assertEquals("Anna K", Account.getDisplayName());

        edit(settings, R.id.set_email, "anna@mail.example");
        AlertDialog code = dialogTitled(settings, R.string.enter_email_code);
        findEditText(code.getWindow().getDecorView()).setText(server.lastCode("anna@mail.example"));
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the e-mail confirmed", AppSettings::isEmailVerified);
        waitUntil("the balance", () -> text(settings, R.id.tv_balance).contains("0.00"));
    }

    @Test
    public void supportRefusesEmptyFieldsAndSendsTheQuestion() throws Exception {
        server.addAccount("anna", "pw", "Anna", "+79001234567");
        SettingsActivity settings = openSettings("anna");
        click(settings, R.id.support);
        SupportActivity support = next(SupportActivity.class);
        type(support, R.id.email, "anna@mail.example");
        assertFalse(shadowOf(support).getOptionsMenu().findItem(R.id.done).isVisible());
        type(support, R.id.question, "How do I add a tracker?");
        assertTrue(shadowOf(support).getOptionsMenu().findItem(R.id.done).isVisible());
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
        java.util.List<String> started = new java.util.ArrayList<>();
        waitUntil("the welcome screen", () -> {
            android.content.Intent i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) started.add(String.valueOf(i.getComponent()));
            return started.toString().contains(WelcomeActivity.class.getName());
        });
        assertFalse(Account.isSignIn());
    }

    @Test
    public void deleteAccountErasesItOnTheServer() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        SettingsActivity settings = openSettings("anna");
        click(settings, R.id.delete_account);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the account deleted", () -> {
            try {
                server.balance("anna");
                return false;
            } catch (IllegalArgumentException gone) {
                return true;
            }
        });
    }
}
