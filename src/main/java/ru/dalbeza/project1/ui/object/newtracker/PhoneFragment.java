/*
 * Lets the user enter the tracker's phone number and submit it to the server once three checkboxes
 * are all ticked. The Done menu item is visible only while the balance, internet and SMS boxes are
 * all checked. Pressing Done starts loader 5, an AddTrackerLoader built from the phone text, and
 * the activity's progress dialog stays open while it runs. The JSON reply is read for a vehicle id
 * and a result code. On success the phone is stored in the activity as both confirmed and current;
 * otherwise the matching message appears in the exception view.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.AddTrackerLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.util.UiUtil;

public class PhoneFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks {

    private TextView mException;
    private CheckBox balanceCb;
    private CheckBox internetCb;
    private CheckBox smsCb;
    /**
     * Hosting activity, set in onAttach and cleared in onDetach, so it can only be used while the
     * fragment is attached.
     */
    private NewTrackerListener mCallback;

    private EditText mPhone;
    /**
     * Done menu item; it stays null until onCreateOptionsMenu runs, which is why checkSubmitButton
     * tests it first.
     */
    private MenuItem done;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (NewTrackerListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewTrackerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstance) {
        View rootView = mInflater.inflate(R.layout.f_new_tracker_phone, container, false);
        prepareViews(rootView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance survives configuration changes, and onAttach binds mCallback to
        // each new activity.
        setRetainInstance(true);

        UiUtil.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallback.setActionBarTitle(getString(R.string.edit_tracker));
        // On the first resume the menu may not exist yet, so this call does nothing;
        // onCreateOptionsMenu repeats the check once the item exists.
        checkSubmitButton();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The progress dialog opened here is closed in onLoadFinished.
        mCallback.showProgressDialog();
        switch (id) {
            case 5:
                // The phone text is read when the loader is built, which happens on each Done
                // press because restartLoader creates a fresh loader.
                return new AddTrackerLoader(getActivity(), mPhone.getText().toString());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        mCallback.hideProgressDialog();
        int id = loader.getId();
        switch (id) {
            case 5:
                handleAddTracker(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * data is an AsyncResult holding either the raw response string or an API exception whose
     * message resource is shown; when both are null, nothing changes on screen.
     */
    private void handleAddTracker(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() != null) {
            String message = (String) asyncResult.getData();
            showResponseData(message);

        } else if (asyncResult.getApiException() != null) {
            showException(getString(asyncResult.getApiException().getMessageResourceId()));
        }

    }

    private void showResponseData(String response) {
        // -1 means no vehicle id. It stays -1 when the key is absent or the JSON fails to parse,
        // in which case the exception is only printed.
        Integer vehicleId = -1;
        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.has("vehicleId")) {
                vehicleId = Integer.parseInt(jObj.getString("vehicleId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The code is treated as a string resource id, used both to pick the branch and to fetch
        // the text to show.
        int code = TrackerType.getResponseId(response, "code");

        switch (code) {
            case R.string.message_tracker_success:
                // A success without a vehicle id changes nothing. Example: {"vehicleId":"42"} with
                // a success code stores the typed phone as confirmed, then copies it into the
                // current phone.
                if (vehicleId != -1) {
                    mCallback.setConfirmedPhone(mPhone.getText().toString());
                    mCallback.setPhone(mCallback.getConfirmedPhone());

                }
                break;
            case R.string.message_tracker_invalid_number:
                showException(getString(code));
                break;


            // A duplicate device id and any unrecognised code share this path and show the message
            // for that code.
            case R.string.message_tracker_device_id_already_exists:
            default:
                showException(getString(code));
                break;
        }
    }

    /**
     * Shows the error text; hideException clears it before each submit.
     */
    public void showException(String message) {
        mException.setVisibility(View.VISIBLE);
        mException.setText(message);
    }

    public void hideException() {
        mException.setVisibility(View.GONE);
        mException.setText("");
    }

    @Override
    public void onClick(View view) {
        // All three checkboxes route here, so the Done item's visibility follows every toggle.
        switch (view.getId()) {
            case R.id.balance_cb:
                checkSubmitButton();
                break;

            case R.id.internet_cb:
                checkSubmitButton();
                break;

            case R.id.sms_cb:
                checkSubmitButton();
                break;
        }

    }

    private void checkSubmitButton() {
        if (done == null) return;
        // Example: balance and SMS checked but internet unchecked leaves Done hidden.
        if (balanceCb.isChecked() && internetCb.isChecked() && smsCb.isChecked()) {
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }
    }

    private void prepareViews(View view) {
        mPhone = (EditText) view.findViewById(R.id.new_tracker_phone_text);
        mException = (TextView) view.findViewById(R.id.exception_tv);
        balanceCb = (CheckBox) view.findViewById(R.id.balance_cb);
        balanceCb.setOnClickListener(this);
        internetCb = (CheckBox) view.findViewById(R.id.internet_cb);
        internetCb.setOnClickListener(this);
        smsCb = (CheckBox) view.findViewById(R.id.sms_cb);
        smsCb.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base, menu);
        done = menu.findItem(R.id.done);
        checkSubmitButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                hideException();
                // Empty input shows an error. A phone equal to the confirmed one sends nothing,
                // because the server has already accepted it.
                if (mPhone.getText().length() > 0) {
                    if (!mPhone.getText().toString().equals(mCallback.getConfirmedPhone())) {
                        // restartLoader drops any earlier loader 5 and its result, so each press
                        // sends a new request.
                        LoaderManager.getInstance(this)
                                .restartLoader(5, null, this);
                    }

                } else showException(getString(R.string.enter_vaild_phone_or_email));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Done is consumed here even when no request is started.
        return true;
    }
}
