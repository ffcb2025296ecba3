/*
 * Sets a new password for the current login. applyChanges checks the fields and restarts loader
 * 14, whose PasswordLoader takes the old and new password text. handleSetPassword reads the JSON
 * reply: "Success" signs the user out and closes the screen, and any other result shows its
 * resultText. The FROM_SETTINGS_ACTIVITY extra decides the back button, whether the skip button is
 * shown, and where back leads. When the screen was opened from anywhere else, both skip and back
 * open VehicleListActivity as a new task.
 */
package ru.dalbeza.project1.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.PasswordLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

public class PasswordActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    private EditText oldPasswordET;
    private EditText newPasswordET;
    private TextView logintTV;
    private TextView passwordMode;
    private MenuItem done;
    /**
     * Starts true, so the first tap on the toggle masks both fields and its label becomes "show".
     */
    private boolean isShowPassword = true;
    private View skipBtn;
    private boolean fromSettingsActivity = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is absent, which puts the screen in the skippable mode.
        fromSettingsActivity = getIntent().getBooleanExtra(SettingsActivity.FROM_SETTINGS_ACTIVITY, false);
        actionBarWithBackButton(fromSettingsActivity);
        setContentView(R.layout.a_password);

        newPasswordET = (EditText) findViewById(R.id.new_password_et);
        // The keyboard's done action on the new password submits the form. Other actions return
        // false so the default handling still runs.
        newPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyChanges();
                } else {
                    return false;
                }
                return true;
            }
        });

        oldPasswordET = (EditText) findViewById(R.id.old_password_et);
        // Done on the old password moves the focus to the new password field instead of
        // submitting.
        oldPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    newPasswordET.requestFocus();
                } else {
                    return false;
                }
                return true;
            }
        });

        logintTV = (TextView) findViewById(R.id.login);
        logintTV.setText(getResources().getText(R.string.your_login) + ": " + Account.getLogin());

        // The old password field is shown, and later required, only when isNeededOldPassword is
        // true.
        if (isNeededOldPassword())
            oldPasswordET.setVisibility(View.VISIBLE);
        else
            oldPasswordET.setVisibility(View.GONE);

        passwordMode = (TextView) findViewById(R.id.hide_password);
        passwordMode.setOnClickListener(this);

        skipBtn = findViewById(R.id.skip_btn);
        skipBtn.setOnClickListener(this);
        if (fromSettingsActivity)
            skipBtn.setVisibility(View.GONE);
        else
            skipBtn.setVisibility(View.VISIBLE);

        UiUtil.hideKeyboard(PasswordActivity.this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.skip_btn:
                startMapActivity();
                break;
            case R.id.hide_password:
                // Both fields are switched together, so they are always both masked or both shown.
                isShowPassword = !isShowPassword;
                if (isShowPassword) {
                    passwordMode.setText(getText(R.string.hide_caps));
                    newPasswordET.setTransformationMethod(null);
                    oldPasswordET.setTransformationMethod(null);
                } else {
                    passwordMode.setText(getText(R.string.show_caps));
                    newPasswordET.setTransformationMethod(new PasswordTransformationMethod());
                    oldPasswordET.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;
        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {

        switch (i) {
            case 14:
                showProgressDialog();
                // The field text is read when the loader is created, which applyChanges causes by
                // restarting the loader.
                return new PasswordLoader(this, oldPasswordET.getText().toString(), newPasswordET.getText().toString());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, final Object data) {

        // The progress dialog is hidden before the result is handled, so it is also dismissed when
        // the result is an error.
        hideProgressDialog();
        switch (loader.getId()) {
            case 14:
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleSetPassword(data);
                    }
                }));
                return;
        }
    }

    @SuppressWarnings("unchecked")
    private void handleSetPassword(Object object) {

        AsyncResult<JSONObject> result = castObject(object);
        // If the result has neither data nor an API exception, nothing is shown.
        if (result.getData() != null) {
            JSONObject json = result.getData();
            try {
                // getString throws JSONException when either key is missing; that case is only
                // printed, and no toast is shown.
                String r = json.getString("result");
                String resultText = json.getString("resultText");
                // Only the exact, case-sensitive "Success" counts as success.
                if (r.equals("Success")) {
                    Toast.makeText(this, getString(R.string.user_password_set), Toast.LENGTH_LONG).show();
                    AppSettings.signOut(this);
                    finish();
                } else {
                    Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (result.getApiException() != null) {
            String message = "";
            try {
                // If the exception's message resource cannot be loaded, the generic error string
                // is shown instead.
                message = getString(result.getApiException().getMessageResourceId());
            } catch (Exception ignored) {
                message = getString(R.string.error);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("unchecked")
    private AsyncResult<JSONObject> castObject(Object object) {
        return (AsyncResult<JSONObject>) object;
    }

    @Override
    public void onLoaderReset(Loader loader) { }

    private boolean isNeededOldPassword() {
        // True when Account.getLogin() returns an empty string.
        return Account.getLogin().length() == 0;
    }

    private void startMapActivity() {
        Intent intent = new Intent(this, VehicleListActivity.class);

        // These flags make VehicleListActivity the root of a new task and remove the existing back
        // stack, this screen included.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Opened from settings, back returns normally; otherwise it goes on to the vehicle list,
        // as skip does.
        if (fromSettingsActivity) {
            super.onBackPressed();
        } else {
            startMapActivity();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);
        done = menu.findItem(R.id.done);
        done.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.done:
                applyChanges();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void applyChanges() {

        // Checks the old password first and then the new one, showing one toast and stopping at
        // the first empty field. Only the old password's requirement depends on
        // isNeededOldPassword.
        if (isNeededOldPassword() && oldPasswordET.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.old_password_is_not_specified, Toast.LENGTH_SHORT).show();
            return;
        }

        if (newPasswordET.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.new_password_is_not_specified, Toast.LENGTH_SHORT).show();
            return;
        }

        getSupportLoaderManager().restartLoader(14, null, this);
    }
}
