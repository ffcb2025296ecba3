/*
 * Covers creating an account, or recovering one, through the one-time code on SignUpActivity,
 * followed by PasswordActivity, where a password is set, skipped or changed. The code is read back
 * from the test server with server.lastCode, so no real message is needed. The local done helper
 * presses the keyboard's Done and then idles the main looper, so whatever the editor action posted
 * has run before the test goes on. enterPhoneAndCode bundles the two-step exchange of login then
 * code that several tests share; as one test shows, both document check boxes must be ticked
 * before it can get past the first step. Outcomes are checked on Account, on toasts and on the
 * screen that opens next.
 */
package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.WelcomeActivity;
import ru.dalbeza.project1.ui.account.PasswordActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.account.SignInActivity;
import ru.dalbeza.project1.ui.account.SignUpActivity;
import ru.dalbeza.project1.util.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up or recover access by phone or e-mail, set the password. */
public class SignUpTest extends JobTest {
    /**
     * International-format phone, used both as the sign-up login and as the phone of seeded
     * accounts.
     */
    private static final String PHONE = "+79001234567";

    @Test
    public void signUpByPhoneSignsInAndSkipsThePassword() throws Exception {
        Activity welcome = launch();
        click(welcome, R.id.sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        // Both documents are accepted first; without them no code is requested.
        click(signUp, R.id.cb_user_agreement);
        click(signUp, R.id.cb_privacy_policy);
        enterPhoneAndCode(signUp, PHONE);

        PasswordActivity password = next(PasswordActivity.class);
        // Signing up by phone records SimId as the sign-in method. For this case the skip button
        // is shown, unlike the settings path, which hides it.
        assertEquals(Account.SignInMethod.SimId, Account.getSignInMethod());
        assertEquals(View.VISIBLE, password.findViewById(R.id.skip_btn).getVisibility());
        click(password, R.id.skip_btn);
        next(VehicleListActivity.class);
    }

    @Test
    public void signUpByEmail() throws Exception {
        Activity welcome = launch();
        click(welcome, R.id.sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        click(signUp, R.id.cb_user_agreement);
        click(signUp, R.id.cb_privacy_policy);
        // The same login field accepts an e-mail address, and the code for it is looked up by that
        // address.
        enterPhoneAndCode(signUp, "vera@example.com");
        next(PasswordActivity.class);
        assertEquals("vera@example.com", Account.getEmail());
    }

    @Test
    public void wrongCodeShowsTheAttemptsLeft() throws Exception {
        Activity welcome = launch();
        click(welcome, R.id.sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        click(signUp, R.id.cb_user_agreement);
        click(signUp, R.id.cb_privacy_policy);
        type(signUp, R.id.user_login, PHONE);
        done(signUp, R.id.user_login);
        waitUntil("the code screen", () -> signUp.findViewById(R.id.code) != null);
        String code = server.lastCode(PHONE);
        // Picks a code that is sure to differ from the issued one: 2222 if the server sent 1111,
        // otherwise 1111.
        type(signUp, R.id.code, code.equals("1111") ? "2222" : "1111");
        done(signUp, R.id.code);
        TextView error = signUp.findViewById(R.id.exception_tv);
        waitUntil("the wrong-code message", () -> error.getVisibility() == View.VISIBLE);
        // Expected text: the incorrect-code message, one space, then the attempt plural for the
        // quantity 2, so one wrong code leaves two attempts reported.
        assertEquals(signUp.getString(R.string.message_incorrect_code) + " "
                + signUp.getResources().getQuantityString(R.plurals.attempt, 2, 2), error.getText().toString());
        assertFalse(Account.isSignIn());
    }

    @Test
    public void emptyOrMalformedPhoneIsRefused() throws Exception {
        Activity welcome = launch();
        click(welcome, R.id.sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        click(signUp, R.id.cb_user_agreement);
        click(signUp, R.id.cb_privacy_policy);
        TextView error = signUp.findViewById(R.id.exception_tv);
        // An empty field and text that is neither a phone nor an e-mail get the same message. It
        // is checked right after done, because this validation needs no server reply.
        for (String login : new String[]{"", "call me"}) {
            type(signUp, R.id.user_login, login);
            done(signUp, R.id.user_login);
            assertEquals(signUp.getString(R.string.enter_vaild_phone_or_email), error.getText().toString());
        }
        // A null code means the server never issued one for the refused text.
        assertNull(server.lastCode("call me"));
        assertNull(signUp.findViewById(R.id.code));
    }

    @Test
    public void signUpWaitsForTheDocumentsToBeAccepted() throws Exception {
        Activity welcome = launch();
        click(welcome, R.id.sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.user_login, PHONE);
        done(signUp, R.id.user_login);
        // With the documents unticked, Done must not start the loader with id 13.
        assertNull("no code is asked for", signUp.getSupportLoaderManager().getLoader(13));
        click(signUp, R.id.cb_user_agreement);
        click(signUp, R.id.cb_privacy_policy);
        // After ticking both boxes, Done on the same, still filled field goes on to the code
        // screen.
        done(signUp, R.id.user_login);
        waitUntil("the code screen", () -> signUp.findViewById(R.id.code) != null);
    }

    @Test
    public void forgotPasswordRecoversAccessAndSetsANewPassword() throws Exception {
        server.addAccount("anna", "secret", "Anna", PHONE);
        Activity welcome = launch();
        click(welcome, R.id.sign_in);
        Activity signIn = next(SignInActivity.class);
        click(signIn, R.id.forgot_password);
        SignUpActivity recover = next(SignUpActivity.class);
        // In recovery mode the title changes and the documents block is hidden, so no ticks are
        // needed before enterPhoneAndCode.
        assertEquals(recover.getString(R.string.recover_password), recover.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, recover.findViewById(R.id.ll_documents).getVisibility());
        enterPhoneAndCode(recover, PHONE);

        PasswordActivity password = next(PasswordActivity.class);
        // The code sent to the account's phone signs into that account, so its login is known
        // without being typed.
        assertEquals("anna", Account.getLogin());
        type(password, R.id.new_password_et, "fresh");
        // Done is a menu item, so it is pressed through the activity's shadow rather than a view
        // click.
        shadowOf(password).clickMenuItem(R.id.done);
        waitUntil("the new password", () -> ShadowToast.showedToast(password.getString(R.string.user_password_set)));
        // After the password is saved the app returns to welcome signed out, and signing in with
        // the new password proves it took effect.
        next(WelcomeActivity.class);
        assertFalse(Account.isSignIn());
        signIn("anna", "fresh");
    }

    @Test
    public void passwordChangedFromSettings() throws Exception {
        // settings offer it to accounts with a phone
        server.addAccount("anna", "secret", "Anna", PHONE);
        VehicleListActivity home = signIn("anna", "secret");
        click(home, R.id.btn_map_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        click(settings, R.id.set_password);
        PasswordActivity password = next(PasswordActivity.class);
        // Coming from settings, the skip button is hidden, because the password is the point of
        // this screen.
        assertEquals(View.GONE, password.findViewById(R.id.skip_btn).getVisibility());
        type(password, R.id.new_password_et, "fresh");
        shadowOf(password).clickMenuItem(R.id.done);
        waitUntil("the new password", () -> ShadowToast.showedToast(password.getString(R.string.user_password_set)));
        next(WelcomeActivity.class);
        signIn("anna", "fresh");
    }

    @Test
    public void accountWithoutLoginChangesThePasswordWithTheOldOne() throws Exception {
        // An account with no login, reachable only by its phone.
        server.addAccount(null, "secret", "Vera", PHONE);
        Activity welcome = launch();
        click(welcome, R.id.sign_in);
        click(next(SignInActivity.class), R.id.forgot_password);
        enterPhoneAndCode(next(SignUpActivity.class), PHONE);

        PasswordActivity password = next(PasswordActivity.class);
        // For this account the old password field is shown, and the following steps show it is
        // required.
        assertEquals(View.VISIBLE, password.findViewById(R.id.old_password_et).getVisibility());
        // Local checks run in order: a missing old password is reported first, then a missing new
        // one. Each toast appears at once, with no wait for the server.
        shadowOf(password).clickMenuItem(R.id.done);
        assertEquals(password.getString(R.string.old_password_is_not_specified), ShadowToast.getTextOfLatestToast());
        type(password, R.id.old_password_et, "guess");
        shadowOf(password).clickMenuItem(R.id.done);
        assertEquals(password.getString(R.string.new_password_is_not_specified), ShadowToast.getTextOfLatestToast());
        type(password, R.id.new_password_et, "fresh");
        shadowOf(password).clickMenuItem(R.id.done);
        // A wrong old password passes the local checks and reaches the server; the server's own
        // text, not a resource, comes back as the toast.
        waitUntil("the server's answer", () -> ShadowToast.showedToast("The old password is wrong"));
        type(password, R.id.old_password_et, "secret");
        shadowOf(password).clickMenuItem(R.id.done);
        waitUntil("the new password", () -> ShadowToast.showedToast(password.getString(R.string.user_password_set)));
        next(WelcomeActivity.class);
    }

    /** Types the phone or e-mail, sends it, then types the code the server sent and sends it. */
    private void enterPhoneAndCode(SignUpActivity signUp, String phoneOrEmail) {
        type(signUp, R.id.user_login, phoneOrEmail);
        done(signUp, R.id.user_login);
        waitUntil("the code screen", () -> signUp.findViewById(R.id.code) != null);
        // The code is looked up by the same phone or e-mail string that was typed as the login.
        type(signUp, R.id.code, server.lastCode(phoneOrEmail));
        done(signUp, R.id.code);
    }

    /** The keyboard's Done on a field. */
    private void done(Activity activity, int id) {
        ((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs the tasks queued on the main looper, so the work posted by the editor action is
        // done before the caller checks the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
