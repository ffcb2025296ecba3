/*
 * Collects a confirmation code typed by the user, sends it with the phone number through a loader,
 * and reacts to the server's JSON reply. The hosting activity must implement ConfirmPhoneListener,
 * and it is told through codeConfirmed when the flow completes. Text edits toggle the menu's done
 * item, and submit restarts the loader. onLoadFinished passes the result through a Handler to
 * handleJsonData or handleException. On success the SIM id is stored in Account, and sign-in plus
 * a profile refresh run on a background thread; the API service connection is bound in onStart and
 * unbound in onStop.
 */
package ru.dalbeza.project1.ui.fragments;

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

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.ConfirmPhoneLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.tracker.TrackerService;
import ru.dalbeza.project1.ui.activity.BaseActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.ImeActionDoneListener;
import ru.dalbeza.project1.util.StringUtil;

/**
 * Implements TextWatcher only to refresh the done item's visibility. It uses raw LoaderCallbacks,
 * so the loader result arrives as a plain Object that handleResponse casts to AsyncResult.
 */
public class ConfirmPhoneFragment extends Fragment implements TextWatcher,
        LoaderManager.LoaderCallbacks
{
    /**
     * Keys read from the reply JSON: simId holds the confirmed SIM id, and code holds the outcome
     * that is compared against the constants below.
     */
    private static final String SIM_ID = "simId";
    private static final String CODE = "code";
    private static final String SUCCESS = "Success";
    private static final String FAILED = "Failed";
    /**
     * The remaining attempt count is read as a string and parsed to an int; the two public codes
     * name the invalid-code and exhausted-attempts outcomes.
     */
    public static final String REMAINING_ATTEMPT_COUNT = "remainingAttemptCount";
    public static final String INVALID_CONFIRMATION_CODE =
            "InvalidConfirmationCode";
    public static final String ATTEMPTS_QUANTITY_IS_EXHAUSTED =
            "AttemptsQuantityIsExhausted";

    private TextView mException;
    private EditText mCodeTextEdit;
    /**
     * Done action from the options menu; it stays null until onCreateOptionsMenu runs, which is
     * why checkSubmitButton tests it.
     */
    private MenuItem done;
    /**
     * Phone number read from the "phone" argument and passed to each loader.
     */
    private String mPhone;

    /**
     * Hosting activity as listener; set in onAttach and cleared in onDetach, so the background
     * thread's callback tests it for null.
     */
    private ConfirmPhoneListener mCallback;
    /**
     * Created once in onActivityCreated, then bound and unbound as the fragment starts and stops.
     */
    private ApiServiceConnection mApiServiceConnection;
private TextView mTimerLeft;

    /**
     * Contract the host activity must fulfil; codeConfirmed is called once sign-in finishes after
     * a successful confirmation.
     */
    public interface ConfirmPhoneListener
    {
        void codeConfirmed();

        String getPhone();

    }

    /**
     * The bundle should carry the phone number under the key "phone", which onActivityCreated
     * reads.
     */
    public static ConfirmPhoneFragment newInstance(Bundle bundle)
    {
        ConfirmPhoneFragment fragment = new ConfirmPhoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Fails fast with a descriptive ClassCastException when the host does not implement
     * ConfirmPhoneListener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mCallback = (ConfirmPhoneListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(
                    activity.toString() + " must implement" +
                            " ConfirmPhoneListener"
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle)
    {
        final View view =
                inflater.inflate(
                        R.layout.f_confirm_phone, container, false
                );

        mCodeTextEdit = (EditText) view.findViewById(R.id.code);
        // The fragment watches its own field, so each edit re-evaluates the done item.
        mCodeTextEdit.addTextChangedListener(this);
        // The keyboard's done action submits exactly as the menu item does.
        mCodeTextEdit.setOnEditorActionListener(
                new ImeActionDoneListener() {
                    @Override
                    protected void onActionDone() {
                    submit();
                    }
                }
        );
        mTimerLeft = (TextView) view.findViewById(R.id.timer_left);
        mException = (TextView) view.findViewById(R.id.exception_tv);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so mPhone and the service
        // connection survive activity recreation.
        setRetainInstance(true);
        mPhone = getArguments().getString("phone");
        mApiServiceConnection = createApiServiceConnection();
        // Enables onCreateOptionsMenu, where the done item is looked up.
        setHasOptionsMenu(true);
    }
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with unbindService in onStop, so each start binds once and each stop releases
        // that binding.
        mApiServiceConnection.bindService();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        mApiServiceConnection.unbindService();
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that callbacks arriving after detach, such as the background thread's post,
        // skip the listener.
        mCallback = null;
    }
    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // 13 is the id of the phone confirmation loader
        switch(id)
        {
            // The loader captures the code text when it is created; submit uses restartLoader, so
            // every submit builds a fresh loader that sends the current code.
            case 13:
                return new ConfirmPhoneLoader(
                        getActivity(),
                        mPhone,
                        mCodeTextEdit.getText().toString()
                );
            // Any other id yields no loader.
            default:
                return null;
        }
    }
    @Override
    public void onLoaderReset(Loader loader)
    {

    }
    @Override
    public void onLoadFinished(Loader loader, Object o)
    {
        // Results from other loader ids are ignored.
        if(loader.getId() == 13)
        {
            ((BaseActivity) getActivity()).hideProgressDialog();
            // Posting through the handler defers handleResponse to a later main-thread message
            // instead of running it inside onLoadFinished.
            Message message = handler.obtainMessage(0, o);
            handler.sendMessage(message);
        }
    }


    /**
     * Handler tied to the thread that creates the fragment; a message with what 0 carries the
     * loader's AsyncResult in obj.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                handleResponse(msg.obj);
            }
        }
    };

    private void handleResponse(Object o)
    {
        // Data takes precedence, and the exception is handled only when no data is present; when
        // both are null, nothing is shown.
        AsyncResult result = (AsyncResult) o;

        if(result.getData() != null)
        {
            handleJsonData((JSONObject) result.getData());
        }
        else if(result.getApiException() != null)
        {
            handleException(result.getApiException());
        }
    }

    private void handleJsonData(JSONObject data)
    {
        try
        {
            // Each outcome code is checked separately by reading CODE again; a missing key throws
            // a JSONException, which the catch logs.
            if(data.getString(CODE)
                    .equals(ATTEMPTS_QUANTITY_IS_EXHAUSTED))
            {
                showException(getString(R.string.your_ip_is_banned));
            }
            if(data.getString(CODE)
                    .equals(INVALID_CONFIRMATION_CODE))
            {
                // Example: a remainingAttemptCount of "2" parses to 2. The plural resource picks
                // its form for 2, and the message becomes the incorrect-code text, a space, then
                // that phrase.
                int remainingAttemptCount =
                        Integer.parseInt(
                                data.getString(REMAINING_ATTEMPT_COUNT)
                        );
                String remainingAttempt =
                        getResources().getQuantityString(
                                R.plurals.attempt,
                                remainingAttemptCount,
                                remainingAttemptCount
                        );

                showException(
                        getString(R.string.message_incorrect_code)
                                + " "
                                + remainingAttempt
                );
                // Returns so that the Failed and Success checks below are skipped for this reply.
                return;
            }
            if(data.getString(CODE).equals(FAILED))
            {
                // A Failed reply navigates back as if the user had pressed back.
                getActivity().onBackPressed();
            }
            if(data.getString(CODE).equals(SUCCESS))
            {
                ((BaseActivity) getActivity()).showProgressDialog();
                // Account is changed only when the returned SIM id differs from the stored one,
                // and the sign-in method becomes SimId only if none was chosen yet.
                String simId = data.getString(SIM_ID);
                if(!simId.equals(Account.getSimId()))
                {
                    Account.setTempSimId(simId);
                    Account.setSimId(simId);
                    if(Account.getSignInMethod() == Account.SignInMethod.None)
                    {
                        Account.setSignInMethod(Account.SignInMethod.SimId);
                    }
                }
                // The progress dialog shown above is not hidden here before the background sign-in
                // starts.
                updateMyInfo();
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void handleException(ApiException e)
    {
        // Uses an exact class match, so only SecurityException itself shows the banned message.
        // Other exceptions show their own message resource if they carry one; otherwise nothing is
        // shown.
        if(e.getClass().equals(ru.dalbeza.project1.exception.SecurityException.class))
        {
            showException(getString(R.string.your_ip_is_banned));
        }
        else if(e.hasMessageResourceId())
        {
            showException(getString(e.getMessageResourceId()));
        }
    }
    private ApiServiceConnection createApiServiceConnection()
    {
        // Anonymous connection whose callbacks drive the fallback sign-in path.
        return new ApiServiceConnection(getActivity()) {

            @Override
            public void onServiceConnected() {

            }

            // When connecting fails, a sign-in by SIM id is requested with no further credentials;
            // its completion arrives in onSignIn.
            @Override
            public void onConnectionFailed(Message msg)
            {
                mApiServiceConnection.signIn(
                        Account.SignInMethod.SimId,
                        null,
                        null
                );
            }

            @Override
            public void onSignIn()
            {
                // After the base sign-in handling, the tracker receives the current SIM id when
                // one is stored, and then the host is told the code is confirmed.
                super.onSignIn();
                if(!StringUtil.isNullOrEmpty(Account.getSimId()))
                {
                    TrackerService.setSimId(
                            getActivity(),
                            Account.getSimId()
                    );
                }
                mCallback.codeConfirmed();
            }
        };
    }

    private void updateMyInfo()
    {
        // Sign-in and info update run off the main thread, and codeConfirmed is posted back to the
        // UI thread. It is called even when trySignIn returns false or an ApiException is
        // thrown.
        final Activity activity = getActivity();
        // The activity is captured before the thread starts because getActivity returns null once
        // the fragment is detached.
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            boolean isSignedIn = ApiManager.trySignIn();
                            if(isSignedIn)
                            {
                                ApiManager.tryUpdateMyInfo();
                            }
                        }
                        catch(ApiException e)
                        {
                            e.printStackTrace();
                        }
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // This null check covers the fragment detaching while the
                                        // thread was running.
                                        if(mCallback != null)
                                        {
                                            mCallback.codeConfirmed();
                                        }
                                    }
                                }
                        );
                    }
                }
        );
        thread.start();
    }

    private void showException(String message)
    {
        mException.setVisibility(View.VISIBLE);
        mException.setText(message);
    }
    private void hideException()
    {
        mException.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Inflates the shared base menu, then syncs the done item's visibility with the current
        // text.
        menuInflater.inflate(R.menu.base, menu);

        done = menu.findItem(R.id.done);
        checkSubmitButton();
        super.onCreateOptionsMenu(menu, menuInflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.done)
        {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns false without contacting the server when the field is empty. Otherwise it shows
     * progress and restarts loader 13, so onCreateLoader builds a loader with the current code.
     */
    private boolean submit()
    {
        hideException();
        if(mCodeTextEdit.getText().length() <= 0)
        {
            return false;
        }
        hideException();
        ((BaseActivity) getActivity()).showProgressDialog();
        getActivity().getSupportLoaderManager()
                .restartLoader(
                        13,
                        null,
                        ConfirmPhoneFragment.this
                );
        return true;
    }
    /**
     * Done is visible only when at least one character is entered; before the menu exists, this
     * does nothing.
     */
    private void checkSubmitButton()
    {
        if(done == null)
        {
            return;
        }
        if(mCodeTextEdit.getText().length() > 0)
        {
            done.setVisible(true);
        }
        else
        {
            done.setVisible(false);
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2)
    {

    }
    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2)
    {

    }
    @Override
    public void afterTextChanged(Editable s)
    {
        // Only afterTextChanged acts; the other two TextWatcher methods are empty.
        checkSubmitButton();
    }
}
