/*
 * Runs the sign-in screen: a name field that suggests names from earlier successful logins, plus a
 * password field. The button and the keyboard Done action both go through onSignInClick and then
 * signIn, which checks the input and sends the request through an ApiServiceConnection. That
 * connection is bound in onResume and unbound in onPause. Results come back through the anonymous
 * connection's callbacks: failures close the progress dialog and show a message, while success
 * stores login data and opens the vehicle list as a fresh task. The "forgot password" link opens
 * SignUpActivity with the FROM_SIGN_IN_ACTIVITY extra set.
 */
package ru.dalbeza.project1.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Objects;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.UiUtil;

public class SignInActivity extends BaseActivity implements View.OnClickListener {
    public static final String FROM_SIGN_IN_ACTIVITY = "from_sign_in_activity";
    private ApiServiceConnection mApiServiceConnection;
    private AutoCompleteTextView mNameEditText;
    private EditText mPasswordEditText;

    /**
     * Sets the inherited shouldBeAuthorized flag to false before onCreate runs.
     */
    public SignInActivity() {
        shouldBeAuthorized = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sign_in);
        actionBarWithBackButton(true);
        prepareViews();
        // The connection must exist before onResume binds it; onCreate always runs first, so
        // creating it here is enough.
        mApiServiceConnection = createApiServiceConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding only while resumed means a tap made while paused meets isBound() false in signIn
        // and is dropped silently.
        mApiServiceConnection.bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApiServiceConnection.unbindService();
    }

    private ApiServiceConnection createApiServiceConnection() {
        return new ApiServiceConnection(this) {
            @Override
            public void onConnectionFailed(Message msg) {
                SignInActivity.this.hideProgressDialog();
                // msg.arg1 carries a string resource id, not text, so it is resolved with
                // getString before it is shown.
                UiUtil.showSimpleDialog(SignInActivity.this, SignInActivity.this.getString(msg.arg1));
            }

            @Override
            public void onWrongPassword(Message msg) {
                SignInActivity.this.hideProgressDialog();
                UiUtil.showSimpleDialog(SignInActivity.this, SignInActivity.this.getString(msg.arg1));
            }

            @Override
            public void onSignIn() {
                super.onSignIn();
                // The name is read from the field when the callback runs, so this is the field's
                // current text, not a copy taken at tap time.
                AppSettings.addSuccessfulLogin(SignInActivity.this.getApplicationContext(), mNameEditText.getText().toString());
                if (!StringUtil.isNullOrEmpty(Account.getSimId())) {
                    TrackerSettings.setSimId(SignInActivity.this, Account.getSimId());
                    App.getInstance().sendTaskForWorkmanager();
                }
                // Local account data is cleared before the vehicle list starts, so that screen
                // does not open over the previous account's cached data.
                DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).clearAccountData();
                Intent i = new Intent(SignInActivity.this, VehicleListActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from
                // the vehicle list cannot return to sign-in; finish() then closes this instance.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SignInActivity.this.startActivity(i);
                SignInActivity.this.finish();
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_click:
                onSignInClick();
                break;
            case R.id.forgot_password:
                // The extra makes SignUpActivity retitle itself as password recovery and set
                // needAcceptation to false.
                Intent intent = new Intent(this, SignUpActivity.class);
                intent.putExtra(FROM_SIGN_IN_ACTIVITY, true);
                startActivity(intent);
                break;
        }
    }

    public void onSignInClick() {
        // The keyboard is hidden through the focused view's window token; with no focused view
        // this step is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        signIn(Account.SignInMethod.LoginPassword, mNameEditText.getText().toString(), mPasswordEditText.getText().toString());
    }

    /**
     * phone receives the name field's text. With the None method nothing happens at all.
     */
    private void signIn(Account.SignInMethod signInMethod, String phone, String password) {
        if (signInMethod == Account.SignInMethod.None)
            return;
        // Either field being null or empty shows the wrong-password dialog without contacting the
        // server, e.g. name "abc" with an empty password.
        if (signInMethod == Account.SignInMethod.LoginPassword && (password == null || "".equals(password) || phone == null || "".equals(phone))) {
            UiUtil.showSimpleDialog(this, getString(R.string.message_wrong_password));
            return;
        }
        if (!mApiServiceConnection.isBound())
            return;
        // The progress dialog appears only after every check has passed, so no early return leaves
        // it open.
        showProgressDialog(getString(R.string.message_authorization));
        mApiServiceConnection.signIn(signInMethod, phone, password);
    }

    private void prepareViews() {
        findViewById(R.id.sign_in_click).setOnClickListener(this);
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mNameEditText = findViewById(R.id.editTextEmail);
        // requireNonNull throws if AppSettings returns null; an empty array just gives no
        // suggestions.
        String[] successfulLogins = Objects.requireNonNull(AppSettings.successfulLogins(getApplicationContext()));
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, successfulLogins);
        mNameEditText.setAdapter(adapter);

        mPasswordEditText = findViewById(R.id.editTextPassword);
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE submits, and returning true consumes it; any other action
                // returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSignInClick();
                    return true;
                }
                return false;
            }
        });
        mNameEditText.requestFocus();
    }

}
