/*
 * Collects a support request (name, phone, e-mail, optional tracker number and question), keeps it
 * as a draft across pauses and sends it through loader 22. The fields start from Account values,
 * are overwritten in onResume by drafts saved in AppSettings, and are written back in onPause.
 * Text watchers show or hide the done item. Its click checks the phone and e-mail, then restarts
 * the loader. The result is posted to a Handler, and on success the drafts are cleared and the
 * screen finishes.
 */
package ru.dalbeza.project1.ui.activity;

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

import butterknife.Bind;
import butterknife.ButterKnife;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.SupportLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.NetworkConnectionException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class SupportActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, TextWatcher {
    private MenuItem done;

    @Bind(R.id.name)
    EditText mName;
    @Bind(R.id.phone)
    EditText mPhone;
    @Bind(R.id.email)
    EditText mEmail;
    @Bind(R.id.tracker_number)
    EditText mTrackerNumber;
    @Bind(R.id.question)
    EditText mQuestion;

    /**
     * Set to false after a successful send, so the onPause that follows finish does not save the
     * sent text as a draft again.
     */
    private boolean needSaveFields = true;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.a_support);
        actionBarWithBackButton(true);
        // onResume replaces these with saved drafts and uses the same Account values as defaults.
        // The watchers are attached after these setText calls, so the calls do not trigger
        // checkSubmitButton.
        mName.setText(Account.getDisplayName());
        mPhone.setText(Account.getPhone());
        mEmail.setText(Account.getEmail());
        mName.addTextChangedListener(this);
        mPhone.addTextChangedListener(this);
        mEmail.addTextChangedListener(this);
        mQuestion.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mName.setText(AppSettings.getStringKey("support_name", Account.getDisplayName()));
        mPhone.setText(AppSettings.getStringKey("support_phone", Account.getPhone()));
        mEmail.setText(AppSettings.getStringKey("support_email", Account.getEmail()));
        // The tracker number and the question have no account default and start empty.
        mTrackerNumber.setText(AppSettings.getStringKey("support_tracker_number", ""));
        mQuestion.setText(AppSettings.getStringKey("support_question", ""));
        // done is still null before the menu exists, and then onCreateOptionsMenu runs the check
        // again.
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
        // Unbinding before super.onDestroy nulls the five bound field references.
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 22:
                // The loader captures the field texts when it is created, during the restartLoader
                // call from the done item, so later edits do not change a request already sent.
                String name = mName.getText().toString();
                String phone = mPhone.getText().toString();
                String email = mEmail.getText().toString();
                String trackerNumber = mTrackerNumber.getText().toString();
                String question = mQuestion.getText().toString();
                Loader loader = new SupportLoader(this, name, phone, email, trackerNumber, question);
                return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 22) {
            hideProgressDialog();
            // The result is posted instead of handled here, so handleResponse, which may call
            // finish, runs on a later pass of the message loop.
            Message message = handler.obtainMessage(0, data);
            handler.sendMessage(message);
        }
    }

    /**
     * Created while the activity is constructed, so it is tied to the looper of the constructing
     * thread. Only message what 0 is handled.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                handleResponse(msg.obj);
            }
        }

    };

    private void handleResponse(Object data) {
        AsyncResult result = (AsyncResult) data;

        // Success clears every draft key. An ApiException shows a toast and keeps the form and
        // drafts. A result with neither only has its dialog hidden, which onLoadFinished already
        // did.
        if (result.getData() != null) {
            needSaveFields = false;
            Toast.makeText(this, R.string.message_sent_to_support, Toast.LENGTH_SHORT)
                    .show();
            AppSettings.clearKey("support_name");
            AppSettings.clearKey("support_phone");
            AppSettings.clearKey("support_email");
            AppSettings.clearKey("support_tracker_number");
            AppSettings.clearKey("support_question");
            finish();
        } else if (result.getApiException() != null) {
            handleException(result.getApiException());
        }
    }

    private void handleException(ApiException apiException) {
        // The class is compared exactly, so only NetworkConnectionException itself gets the
        // not-connected message. Any subclass shows its own message resource.
        if (apiException.getClass().equals(NetworkConnectionException.class)) {
            Toast.makeText(this, getString(R.string.message_not_connected), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(apiException.getMessageResourceId()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void checkSubmitButton() {
        if (done == null) {
            return;
        }

        // The tracker number is optional and has no watcher. The other four fields must each be
        // non-empty for done to show.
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
        switch (item.getItemId()) {
            case R.id.done:
                // The phone must have at least 11 characters as typed, so 9161234567 with ten is
                // rejected before the e-mail is checked.
                if (mPhone.getText().toString().length() < 11) {
                    Toast.makeText(this, R.string.invalid_phone_number, Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }
                if (!Utils.isEmailValid(mEmail.getText().toString())) {
                    Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    return true;
                }
                showProgressDialog();
                // restartLoader creates a new SupportLoader, so a second send is not answered with
                // the previous result.
                getSupportLoaderManager().restartLoader(22, null, this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for name, phone, e-mail and question. Edits to the tracker number do not re-check
        // the done item.
        checkSubmitButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
