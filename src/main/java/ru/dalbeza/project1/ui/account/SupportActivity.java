/*
 * Sends a support request from a form with five fields. Drafts are saved under "support_*" keys in
 * AppSettings in onPause and restored in onResume, with the account's name, phone and email used
 * as fallbacks. The Done menu item is visible only while name, phone, email and question are all
 * non-empty. Pressing it checks the phone and email, then starts loader 22, which builds a
 * SupportLoader from the current field text. The loader result is posted through a Handler to
 * handleResponse. On success the drafts are cleared, saving is switched off and the screen closes;
 * on failure a toast is shown.
 */
package ru.dalbeza.project1.ui.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.SupportLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.NetworkConnectionException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class SupportActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, TextWatcher {
    private EditText mName;
    private EditText mPhone;
    private EditText mEmail;
    private EditText mTrackerNumber;
    private EditText mQuestion;

    private MenuItem done;

    /**
     * Becomes false after a successful send, so the onPause caused by finish() does not write the
     * just-cleared drafts back.
     */
    private boolean needSaveFields = true;

    /**
     * Messages with what 0 carry the loader result in obj and go to handleResponse; any other what
     * is ignored. Posting runs the handling in a later message instead of inside onLoadFinished.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    handleResponse(message.obj);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_support);

        mName = (EditText) findViewById(R.id.name);
        mPhone = (EditText) findViewById(R.id.phone);
        mEmail = (EditText) findViewById(R.id.email);
        mTrackerNumber = (EditText) findViewById(R.id.tracker_number);
        mQuestion = (EditText) findViewById(R.id.question);

        actionBarWithBackButton(true);

        // These values are overwritten in onResume, which always follows onCreate.
        mName.setText(Account.getDisplayName());
        mPhone.setText(Account.getPhone());
        mEmail.setText(Account.getEmail());

        // The tracker number has no watcher because it does not affect whether Done is visible.
        mName.addTextChangedListener(this);
        mPhone.addTextChangedListener(this);
        mEmail.addTextChangedListener(this);
        mQuestion.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second argument is passed as the fallback, so with no saved draft the account's
        // value is shown.
        mName.setText(AppSettings.getStringKey("support_name", Account.getDisplayName()));
        mPhone.setText(AppSettings.getStringKey("support_phone", Account.getPhone()));
        mEmail.setText(AppSettings.getStringKey("support_email", Account.getEmail()));
        mTrackerNumber.setText(AppSettings.getStringKey("support_tracker_number", ""));
        mQuestion.setText(AppSettings.getStringKey("support_question", ""));
        // This call does nothing until onCreateOptionsMenu has set done; that method runs the same
        // check once the menu item exists.
        checkSubmitButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (needSaveFields) {
            AppSettings.setStringKey("support_name", mName.getText().toString());
            AppSettings.setStringKey("support_phone", mPhone.getText().toString());
            AppSettings.setStringKey("support_email", mEmail.getText().toString());
            AppSettings.setStringKey("support_tracker_number", mTrackerNumber.getText().toString());
            AppSettings.setStringKey("support_question", mQuestion.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Field text is read when the loader is created, and restartLoader creates a new one on
        // each press, so each request carries the current input.
        if (id == 22) {
            String name = mName.getText().toString();
            String phone = mPhone.getText().toString();
            String email = mEmail.getText().toString();
            String trackerNumber = mTrackerNumber.getText().toString();
            String question = mQuestion.getText().toString();
            return new SupportLoader(this, name, phone, email, trackerNumber, question);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 22) {
            hideProgressDialog();
            Message message = handler.obtainMessage(0, data);
            handler.sendMessage(message);
        }
    }

    private void handleResponse(Object data) {
        AsyncResult result = (AsyncResult) data;
        // Non-null data counts as success. With both data and exception null, nothing further
        // happens, though the progress dialog is already closed.
        if (result.getData() != null) {
            needSaveFields = false;
            Toast.makeText(SupportActivity.this, R.string.message_sent_to_support, Toast.LENGTH_SHORT).show();
            AppSettings.clearKey("support_name");
            AppSettings.clearKey("support_phone");
            AppSettings.clearKey("support_email");
            AppSettings.clearKey("support_tracker_number");
            AppSettings.clearKey("support_question");
            finish();
        } else {
            if (result.getApiException() != null) {
                handleException(result.getApiException());
            }
        }
    }

    private void handleException(ApiException exception) {
        // Exact class equality is used, so a subclass of NetworkConnectionException falls to the
        // branch that uses its message resource id.
        if (exception.getClass().equals(NetworkConnectionException.class)) {
            Toast.makeText(SupportActivity.this, getString(R.string.message_not_connected), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(SupportActivity.this, getString(exception.getMessageResourceId()), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void checkSubmitButton() {
        if (done == null)
            return;
        // A field holding only spaces has length greater than zero, so it counts as filled.
        if (mName.getText().toString().length() > 0 && mPhone.getText().toString().length() > 0
                && mEmail.getText().toString().length() > 0 && mQuestion.getText().toString().length() > 0) {
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.support, menu);
        done = menu.findItem(R.id.done);
        checkSubmitButton();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.done:
                // The phone is checked first, and any value under 11 characters is rejected; for
                // example, a 10-character number shows invalid_phone_number, and the email is not
                // checked.
                if (mPhone.getText().toString().length()<11) {
                    Toast.makeText(this, R.string.invalid_phone_number, Toast.LENGTH_SHORT).show();
                } else if (Utils.isEmailValid(mEmail.getText().toString())) {
                    showProgressDialog();
                    // Loader id 22 must match the id checks in onCreateLoader and onLoadFinished.
                    getSupportLoaderManager().restartLoader(22, null, this);
                } else {
                    Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke in a watched field re-checks whether Done should be visible.
        checkSubmitButton();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
