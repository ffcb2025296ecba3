/*
 * Fetches the setup SMS scenario for the current vehicle and lists its commands for the user to
 * send. onActivityCreated starts loader 21, a SmsScenarioLoader for the activity's vehicle id and
 * "Setup". The result is either a JSON object whose result field must read Completed, with an sms
 * array that Gson turns into SmsCommand objects, or an API error. The command list and an error
 * panel with a retry button replace each other on screen, and retry reruns the same loader. When
 * the list adapter reports that installation finished, the fragment passes that on to the
 * activity.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.SmsScenarioLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.SmsCommand;
import ru.dalbeza.project1.ui.adapter.SmsListAdapter;
import ru.dalbeza.project1.ui.view.DividerItemDecoration;
import ru.dalbeza.project1.util.UiUtil;

public class SmsSenderFragment extends Fragment implements LoaderManager.LoaderCallbacks,
    SmsListAdapter.SmsListListener, View.OnClickListener {

    private final static int SMS_PERMISSIONS_REQUEST = 1;
    /**
     * Hosting activity, bound in onAttach and cleared in onDetach; the list adapter also receives
     * it.
     */
    private NewTrackerListener mCallback;
    private TextView mException;
    private LayoutInflater mInflater;
    private View exceptionLayout;
    private RecyclerView smsRecyclerView;
    private SmsListAdapter adapter;
    /**
     * Commands from the last successful response, replaced as a whole on each load.
     */
    private List<SmsCommand> mSMSCommands;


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
    public void onPause() {
        super.onPause();
        tryToStoreDataToCache();
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstance) {
        this.mInflater = mInflater;
        View rootView = mInflater.inflate(R.layout.f_sms_sender, container, false);
        exceptionLayout = rootView.findViewById(R.id.exception_layout);
        smsRecyclerView = (RecyclerView) rootView.findViewById(R.id.tracker_type_list);
        rootView.findViewById(R.id.retry).setOnClickListener(this);
        mException = (TextView) rootView.findViewById(R.id.exception_tv);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retained instance survives configuration changes, and onAttach binds the callback to
        // each new activity.
        setRetainInstance(true);

        UiUtil.hideKeyboard(getActivity());

        mCallback.setActionBarTitle(getString(R.string.adding_tracker));
        // Runs on every activity creation, so the scenario is fetched again after the activity is
        // recreated; restartLoader discards any older result.
        LoaderManager.getInstance(this)
            .restartLoader(21, null, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The RecyclerView needs a layout manager before it can display the adapter that
        // fillAdapter attaches later.
        smsRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            tryToRestoreDataFromCache();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The progress dialog opened here is closed in onLoadFinished, whatever the outcome.
        mCallback.showProgressDialog();
        switch (id) {
            case 21:
                // The vehicle id is read when the loader is built, so a retry uses the activity's
                // current value.
                return new SmsScenarioLoader(getActivity(),
                        mCallback.getVehicleId(), "Setup");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        mCallback.hideProgressDialog();
        int id = loader.getId();
        switch (id) {
            case 21:
                handleData(data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void handleData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        // On success data holds a JSONObject; otherwise the message resource of its API exception
        // is shown.
        if (asyncResult.getData() != null) {
            JSONObject response = (JSONObject) asyncResult.getData();
            try {
                String result = response.getString("result");
                // Any other result value is shown after the error-code label instead of the list.
                if (result.equals("Completed")) {
                    showSmsLayout();
                    // An anonymous TypeToken subclass keeps the generic ArrayList<SmsCommand> type
                    // that erasure would lose, so Gson builds SmsCommand elements instead of plain
                    // maps.
                    Type listType = new TypeToken<ArrayList<SmsCommand>>() {
                    }.getType();

                    mSMSCommands = AppSettings.getGson()
                        .fromJson(response.getJSONArray("sms").toString(),
                            listType);
                    fillAdapter();
                } else {
                    showExceptionLayout();
                    mException.setText(getString(R.string.error_code) + " " + result);
                }
            } catch (JSONException e) {
                // Reached when result or sms is missing or of the wrong type; the error panel then
                // shows a fixed message.
                e.printStackTrace();
                showExceptionLayout();
                mException.setText("Не удалось настроить трекер");
            }

        } else {
            showExceptionLayout();
            // setText with an int resolves the string resource.
            mException.setText(asyncResult.getApiException().getMessageResourceId());
        }
    }

    private void showSmsLayout() {
        exceptionLayout.setVisibility(View.GONE);
        smsRecyclerView.setVisibility(View.VISIBLE);

    }

    private void showExceptionLayout() {
        exceptionLayout.setVisibility(View.VISIBLE);
        smsRecyclerView.setVisibility(View.GONE);
    }

    private void fillAdapter() {
        // The adapter receives this fragment as its listener and the activity callback; each
        // successful load replaces the previous adapter.
        adapter = new SmsListAdapter(getActivity(), this, mSMSCommands, mCallback);
        smsRecyclerView.setAdapter(adapter);
        smsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
    }

    @Override
    public void onTrackerInstallationCompleted() {
        // Relays completion from the list to the activity, which decides what follows.
        mCallback.onTrackerInstallationCompleted();
    }

    private void tryToRestoreDataFromCache() throws JSONException {
    }

    private void tryToStoreDataToCache() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Retry reruns the same scenario request, and its result goes through handleData
            // again.
            case R.id.retry:
                LoaderManager.getInstance(this)
                    .restartLoader(21, null, this);
                break;
        }
    }
}
