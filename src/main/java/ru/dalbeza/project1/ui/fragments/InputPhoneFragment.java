/*
 * Asks the user for a phone number, optionally requires two documents to be accepted, and submits
 * the number through AddPhoneLoader under id 13. The host activity must implement
 * InputPhoneListener. It decides whether the documents are shown and whether a hint text stays
 * visible, receives the submitted number, and gets the remaining code validity in seconds once the
 * server answers Success. Other answers become messages in an inline error TextView. The done menu
 * item is visible only while the number is non-empty and both boxes are checked, and this is
 * rechecked on text, checkbox and menu changes.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.AddPhoneLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.ui.activity.BaseActivity;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.ImeActionDoneListener;

public class InputPhoneFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, TextWatcher {
    /**
     * Values compared against the response's "code" field, and names of response fields read
     * alongside it.
     */
    private static final String CODE = "code";
    private static final String BELONG_TO_DEVICE = "BelongsToAnotherVehicle";
    private static final String BELONG_TO_ANOTHER_OPERATOR = "BelongsToAnotherOperator";
    private static final String CONFIRMED_CONTACT_ALREADY_EXISTS = "ConfirmedContactAlreadyExists";
    private static final String FAILED = "Failed";
    private static final String SUCCESS = "Success";
    private static final String REMAINING_ATTEMPT_COUNT = "remainingAttemptCount";
    private static final String END_DATE = "endDate";

    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private InputPhoneListener mCallback;

    public interface InputPhoneListener {
        void codeReceived(int code);

        boolean isOldUnregisteredUser();

        String getPhone();

        boolean needAcceptation();

        void phoneInserted(String phone);
    }

    private EditText phoneNumber;

    private MenuItem done;

    private TextView mException;

    private CheckBox cbUserAgreement;

    private CheckBox cbPrivacyPolicy;

    /**
     * Delivers messages with what 0 to the host's codeReceived, with the remaining validity in
     * arg1. Delivery runs on the looper of the thread that created the fragment, after
     * handleJsonData has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                mCallback.codeReceived(msg.arg1);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface fails at once with a message naming it.
        try {
            mCallback = (InputPhoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InputPhoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_input_phone, container, false);

        phoneNumber = v.findViewById(R.id.phone_number);
        phoneNumber.addTextChangedListener(this);

        mException = v.findViewById(R.id.exception_tv);

        // The keyboard's done action submits only when both boxes are checked, matching the rule
        // that hides the done menu item; an empty number is still caught by submit.
        phoneNumber.setOnEditorActionListener(new ImeActionDoneListener() {
            @Override
            protected void onActionDone() {
                if (cbUserAgreement.isChecked() && cbPrivacyPolicy.isChecked()) {
                    submit();
                }
            }
        });

        cbUserAgreement = v.findViewById(R.id.cb_user_agreement);
        cbPrivacyPolicy = v.findViewById(R.id.cb_privacy_policy);

        View llDocuments = v.findViewById(R.id.ll_documents);

        // With acceptation, the documents are shown, each toggle refreshes the done item, and the
        // labels get LinkMovementMethod so links in them can be tapped. Without it, the boxes are
        // checked in code, so the done item depends only on the number.
        if (mCallback.needAcceptation()) {
            llDocuments.setVisibility(View.VISIBLE);

            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkSubmitButton();
                }
            };

            cbUserAgreement.setOnCheckedChangeListener(listener);
            TextView cbUserAgreementLabelTV = v.findViewById(R.id.cb_user_agreement_label);
            cbUserAgreementLabelTV.setMovementMethod(LinkMovementMethod.getInstance());

            cbPrivacyPolicy.setOnCheckedChangeListener(listener);
            TextView cbPrivacyPolicyLabelTV = v.findViewById(R.id.cb_privacy_policy_label);
            cbPrivacyPolicyLabelTV.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            llDocuments.setVisibility(View.GONE);
            cbUserAgreement.setChecked(true);
            cbPrivacyPolicy.setChecked(true);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hint text is hidden for any user other than an old unregistered one, and this runs
        // on every resume.
        if (!mCallback.isOldUnregisteredUser()) {
            TextView textView = getView().findViewById(R.id.textView);
            textView.setVisibility(View.GONE);
        }

        checkSubmitButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 13:
                // Expects a "phone" entry in args, which submit always puts there.
                return new AddPhoneLoader(getActivity(), args.getString("phone"));
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 13:
                ((BaseActivity) getActivity()).hideProgressDialog();
                handleResponse(data);
        }
    }

    private void handleResponse(Object data) {
        AsyncResult result = (AsyncResult) data;

        // data carries either a JSONObject or an ApiException; when both are null nothing is
        // shown.
        if (result.getData() != null) {
            JSONObject jsonObject = (JSONObject) result.getData();
            handleJsonData(jsonObject);
        } else if (result.getApiException() != null) {
            ApiException e = result.getApiException();
            handleException(e);
        }
    }

    private void handleException(ApiException e) {
        // Exact class match, so only the project's own SecurityException, not subclasses, gets the
        // banned-IP text. Other exceptions show their resource message only when they have one.
        if (e.getClass().equals(ru.dalbeza.project1.exception.SecurityException.class)) {
            showException(getString(R.string.your_ip_is_banned));
        } else if (e.hasMessageResourceId()) {
            showException(getString(e.getMessageResourceId()));
        }
    }

    private void handleJsonData(JSONObject jsonObject) {
        try {
            // Each code is checked by its own if, and unknown codes produce nothing. A Failed
            // answer is shown only when endDate exists, with the time left until that date
            // appended.
            if (jsonObject.getString(CODE).equals(BELONG_TO_DEVICE)) {
                showException(getString(R.string.phone_is_linked_with_tracker));
            }

            if (jsonObject.getString(CODE).equals(BELONG_TO_ANOTHER_OPERATOR)) {
                showException(getString(R.string.phone_is_linked_with_another_person));
            }

            if (jsonObject.getString(CODE).equals(CONFIRMED_CONTACT_ALREADY_EXISTS)) {
                showException(getString(R.string.you_have_already_confirmed_phone_number));
            }

            if (jsonObject.getString(CODE).equals(FAILED) && jsonObject.has(END_DATE)) {

                long utcTimestamp = DateHelper.utcToUnixtime(jsonObject.getString(END_DATE));

                showException(getString(R.string.message_attempts_has_used)
                        + " " + DateHelper.getDifferenceTimeToCurrentTime(new Date(utcTimestamp)));
            }

            if (jsonObject.getString(CODE).equals(SUCCESS)) {
                // Success reads endDate without checking for it; if it is missing, getString
                // throws and the catch below skips the callback. The remaining validity is in
                // whole seconds, so an end date 90500 ms after now gives 90.
                long utcTimestamp = DateHelper.utcToUnixtime(jsonObject.getString(END_DATE));

                int remainingCodeValidity = (int) ((utcTimestamp - System.currentTimeMillis()) / 1000);

                Message message = handler.obtainMessage(0, remainingCodeValidity, 0);

                handler.sendMessage(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showException(String exceptionText) {
        mException.setVisibility(View.VISIBLE);
        mException.setText(exceptionText);
    }

    private void hideException() {
        mException.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.base, menu);
        done = menu.findItem(R.id.done);

        checkSubmitButton();

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                submit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false only for an empty number; the callers shown ignore the result.
     */
    private boolean submit() {
        hideException();

        if (phoneNumber.getText().length() <= 0) {
            showException(getString(R.string.enter_phone_number));
            return false;
        }

        hideException();

        ((BaseActivity) getActivity()).showProgressDialog();

        String phone = phoneNumber.getText().toString();

        // numbers without the country code get the Russian prefix
        if (phone.length() < 11) {
            // For example, the ten-digit "9001234567" becomes "79001234567", while eleven or more
            // digits pass unchanged.
            phone = "7" + phone;
        }

        final Bundle bundle = new Bundle();

        bundle.putString("phone", phone);
        // The host receives the number, prefix included, before the request starts. restartLoader
        // on the activity's LoaderManager makes each submit send a new request.
        mCallback.phoneInserted(phone);
        getActivity().getSupportLoaderManager().restartLoader(13, bundle, this);

        return true;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private void checkSubmitButton() {
        // done is null until onCreateOptionsMenu runs, and onResume may call this before the menu
        // exists, hence the early return.
        if (done == null) {
            return;
        }

        if (phoneNumber.getText().length() > 0 && cbUserAgreement.isChecked() && cbPrivacyPolicy.isChecked()) {
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every edit refreshes the done item; the other two watcher callbacks do nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkSubmitButton();
    }
}
