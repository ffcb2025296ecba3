/*
 * Lets the user type the code sent to a phone number, submits it through loader 13, and acts on
 * the server's answer. Each edit shows or hides the done menu item. Submitting shows a progress
 * dialog and restarts the loader. The loader's result passes through the handler into
 * handleResponse, which either shows an error or, on Success, stores the SIM id and signs in on a
 * background thread before calling ConfirmPhoneListener.codeConfirmed. The API service connection
 * is bound in onStart and unbound in onStop.
 */
package ru.dalbeza.project1.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.ConfirmPhoneLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.ImeActionDoneListener;
import ru.dalbeza.project1.util.StringUtil;

/**
 * Implements TextWatcher so the done item follows the field's content, and LoaderCallbacks to run
 * the confirmation request under id 13.
 */
public class ConfirmPhoneFragment extends Fragment implements TextWatcher, LoaderManager.LoaderCallbacks {
    /**
     * These values are compared against the "code" field of the JSON response in handleJsonData.
     */
    public static final String INVALID_CONFIRMATION_CODE = "InvalidConfirmationCode";
    public static final String ATTEMPTS_QUANTITY_IS_EXHAUSTED = "AttemptsQuantityIsExhausted";

    private static final String CODE = "code";
    private static final String SUCCESS = "Success";
    private static final String FAILED = "Failed";
    private static final String SIM_ID = "simId";

    /**
     * Key of a count the response carries as a string; it is parsed to an int before use.
     */
    public static final String REMAINING_ATTEMPT_COUNT = "remainingAttemptCount";

    private ApiServiceConnection mApiServiceConnection;

    private String mPhone;

    private EditText mCodeTextEdit;

    private TextView mTimerLeft;

    private TextView mException;

    /**
     * Stays null until onCreateOptionsMenu runs, so checkSubmitButton returns early before then.
     */
    private MenuItem done;

    /**
     * The arguments must hold a "phone" string, which onActivityCreated reads into mPhone for the
     * loader.
     */
    public static ConfirmPhoneFragment newInstance (Bundle arguments) {
        ConfirmPhoneFragment fragment = new ConfirmPhoneFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private ConfirmPhoneListener mCallback;

    /**
     * Casting here makes a host activity without ConfirmPhoneListener fail at attach time. The
     * exception is rethrown with a message naming the activity.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ConfirmPhoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConfirmPhoneListener");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_confirm_phone, container, false);
        mCodeTextEdit = (EditText) view.findViewById(R.id.code);
        mCodeTextEdit.addTextChangedListener(this);
        mCodeTextEdit.setOnEditorActionListener(new ImeActionDoneListener() {
            @Override
            protected void onActionDone () {
                submit();
            }
        });
        mTimerLeft = (TextView) view.findViewById(R.id.timer_left);
        mException = (TextView) view.findViewById(R.id.exception_tv);
        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so mPhone and the service
        // connection survive while views are recreated.
        setRetainInstance(true);
        mPhone = getArguments().getString("phone");
        mApiServiceConnection = createApiServiceConnection();
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
    }

    @Override
    public void onStart () {
        super.onStart();
        // Paired with the unbind in onStop, so the connection is held only while the fragment is
        // started.
        mApiServiceConnection.bindService();
    }

    @Override
    public void onStop () {
        super.onStop();
        mApiServiceConnection.unbindService();
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Cleared so that a result from the background thread in updateMyInfo, which checks for
        // null, does not reach a detached activity.
        mCallback = null;
    }

    @Override
    public Loader onCreateLoader (int id, Bundle args) {
        // The entered code is read when the loader is created. submit uses restartLoader so that
        // every submit builds a new loader with the current text. Any other id gets null.
        switch (id) {
            // confirm phone loader
            case 13:
                return new ConfirmPhoneLoader(getActivity(), mPhone, mCodeTextEdit.getText().toString());
        }
        return null;
    }

    @Override
    public void onLoadFinished (Loader loader, Object data) {
        switch (loader.getId()) {
            case 13:
                ((BaseActivity) getActivity()).hideProgressDialog();
                Message msg = handler.obtainMessage(0, data);
                handler.sendMessage(msg);
                break;
        }
    }

    @Override
    public void onLoaderReset (Loader loader) {
    }

    private void handleResponse (Object data) {
        AsyncResult result = (AsyncResult) data;
        // Data takes precedence over an exception. If both are null, nothing is shown.
        if (result.getData() != null) {
            this.handleJsonData((JSONObject) result.getData());
        } else if (result.getApiException() != null) {
            this.handleException(result.getApiException());
        }
    }

    private void handleJsonData (JSONObject data) {
        try {
            // The checks run in sequence and only the invalid-code branch returns early. A missing
            // "code" key throws JSONException, which is only printed.
            if (data.getString(CODE).equals(ATTEMPTS_QUANTITY_IS_EXHAUSTED)) {
                showException(getString(R.string.your_ip_is_banned));
            }

            if (data.getString(CODE).equals(INVALID_CONFIRMATION_CODE)) {
                // For example, "2" parses to 2, picks the plural form for 2 and is appended after
                // the incorrect-code message.
                int remainingAttemptCount = Integer.parseInt(data.getString(REMAINING_ATTEMPT_COUNT));
                String tryLeft = getResources().getQuantityString(R.plurals.attempt, remainingAttemptCount,
                        remainingAttemptCount);
                showException(getString(R.string.message_incorrect_code) + " " + tryLeft);
                return;
            }

            if (data.getString(CODE).equals(FAILED)) {
                // Failed sends the user back one step instead of showing a message.
                getActivity().onBackPressed();
            }

            if (data.getString(CODE).equals(SUCCESS)) {
                ((BaseActivity) getActivity()).showProgressDialog();
                String simId = data.getString(SIM_ID);
                // The SIM id is stored only when it differs from the current one. The sign-in
                // method changes to SimId only if none was set, so an existing method is kept.
                if (!simId.equals(Account.getSimId())) {
                    Account.setTempSimId(simId);
                    Account.setSimId(simId);
                    if (Account.getSignInMethod() == Account.SignInMethod.None) {
                        Account.setSignInMethod(Account.SignInMethod.SimId);
                    }
                }
                // This runs after the progress dialog was shown. It is hidden only by whatever the
                // listener does in codeConfirmed.
                updateMyInfo();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleException (ApiException exception) {
        // Matches the exact class, so a subclass of this SecurityException falls through to the
        // generic branch. Exceptions without a message resource show nothing.
        if (exception.getClass().equals(ru.dalbeza.project1.exception.SecurityException.class)) {
            showException(getString(R.string.your_ip_is_banned));
            return;
        }
        if (exception.hasMessageResourceId()) {
            showException(getString(exception.getMessageResourceId()));
        }
    }

    private ApiServiceConnection createApiServiceConnection () {
        // A failed connection triggers sign-in by SIM id. onSignIn passes a non-empty SIM id to
        // the tracker, schedules the work task, then tells the listener. onServiceConnected does
        // nothing.
        return new ApiServiceConnection(getActivity()) {

            @Override
            public void onServiceConnected () {
            }

            @Override
            public void onConnectionFailed (Message msg) {
                mApiServiceConnection.signIn(Account.SignInMethod.SimId, null, null);
            }

            @Override
            public void onSignIn () {
                super.onSignIn();
                if (!StringUtil.isNullOrEmpty(Account.getSimId())) {
                    TrackerSettings.setSimId(ConfirmPhoneFragment.this.getActivity(), Account.getSimId());
                    App.getInstance().sendTaskForWorkmanager();
                }
                mCallback.codeConfirmed();
            }

        };
    }

    private void updateMyInfo () {
        // Posted to the handler, so codeConfirmed runs on the handler's thread rather than the
        // worker thread.
        final Runnable onResult = new Runnable() {
            @Override
            public void run () {
                if (mCallback != null) {
                    mCallback.codeConfirmed();
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run () {
                try {
                    // Runs off the UI thread because it makes network calls. The listener is told
                    // even if trySignIn returns false or throws ApiException.
                    if (ApiManager.trySignIn()) {
                        // My info is updated only after a sign-in that returned true.
                        ApiManager.tryUpdateMyInfo();
                    }
                    handler.post(onResult);
                } catch (ApiException apiException) {
                    apiException.printStackTrace();
                    handler.post(onResult);
                }
            }
        }).start();
    }

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * fragment. It receives both loader results and the posted onResult runnable.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage (android.os.Message msg) {
            // Only message 0 is dispatched, which is the one sent from onLoadFinished.
            if (msg.what == 0) {
                handleResponse(msg.obj);
            }
        }
    };

    private void showException (String exception) {
        mException.setVisibility(View.VISIBLE);
        mException.setText(exception);
    }

    private void hideException () {
        mException.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged (Editable s) {
        // Re-evaluated after every edit, so clearing the field hides the done item again.
        checkSubmitButton();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base, menu);
        // The item is captured before checking, so a rebuilt menu matches text already in the
        // field.
        done = menu.findItem(R.id.done);
        checkSubmitButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                submit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean submit () {
        // Clearing the error first removes an old message even when the empty-field check then
        // stops the submit.
        hideException();
        // An empty code returns false without a request. Neither caller uses the return value.
        if (mCodeTextEdit.getText().length() <= 0) return false;
        hideException();
        ((BaseActivity) getActivity()).showProgressDialog();
        // restartLoader replaces any earlier loader 13, so a repeated submit sends the code again
        // instead of returning a cached result.
        getActivity().getSupportLoaderManager().restartLoader(13, null, this);
        return true;
    }

    private void checkSubmitButton () {
        if (done == null) return;
        if (mCodeTextEdit.getText().length() > 0) {
            // The done item is visible only while the field holds at least one character.
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }
    }

    /**
     * The host activity implements this. codeConfirmed is called both by updateMyInfo's runnable
     * and by the connection's onSignIn. getPhone is not called here.
     */
    public interface ConfirmPhoneListener {
        String getPhone ();

        void codeConfirmed ();
    }
}
