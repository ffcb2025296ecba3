/*
 * Runs a multi-step screen for registering a tracked vehicle, swapping fragments in a single
 * container. On create it either posts a new-tracker request, when no vehicle id is known, or
 * loads the vehicle's attributes. Tracker types are fetched first when none are cached and base
 * setup mode is off. Loader results come back through onLoadFinished by loader id, and fragment
 * changes are posted through a Handler by message code. The activity holds the draft values the
 * fragments read and write through the NewTrackerListener getters and setters, and saves and
 * restores them across recreation. A service connection is bound while the activity is resumed and
 * reacts to posted commands by opening the vehicle screen.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.AddTrackerLoader;
import ru.dalbeza.project1.controller.loader.GetValuesForAttributeLoader;
import ru.dalbeza.project1.controller.loader.TrackerTypeLoader;
import ru.dalbeza.project1.controller.loader.VehicleAttributesLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.NewTrackerCache;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

public class NewVehicleActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, NewTrackerListener {

    /**
     * These keys are used in the saved-state bundle; VEHICLE_ID is also the JSON field read from
     * the add-tracker response.
     */
    public static final String VEHICLE_ID = "vehicleId";
    public static final String NAME = "mName";
    public static final String PASSWORD = "mPassword";
    public static final String IMEI = "mImei";
    public static final String PHOTO = "mPhoto";
    public static final String SELECTED_TRACKER = "mSelectedTracker";
    public static final String CONFIRMED_TRACKER_TYPE = "mConfirmedTracker";
    public static final String CONFIRMED_IMEI = "mConfirmedImei";
    public static final String CONFIRMED_PHONE = "mConfirmedPhone";
    /**
     * Read back from saved state in onCreate under "tracker_setup_state".
     */
    String setupState;
    private FrameLayout mContainer;
    private NewVehicleInstallationFragment rootFragment;
    /**
     * When true, message 3 ends the activity instead of opening the SMS step, and getSkipSMS
     * reports it. It is read from AppSettings with a default of true and can be changed by a
     * fragment through setBaseSetupMode.
     */
    private boolean baseSetupMode;
    /**
     * -1 means no vehicle exists yet, and prepareInstallation then posts the add-tracker request
     * instead of loading attributes.
     */
    private int mVehicleId = -1;
    private String mName;
    private String mPhoto;
    private String mPassword;
    private String mImei;
    private String mPhone;
    private String apnName;
    private String apnUserName;
    private String apnUserPassword;
    private String vehicleKind;
    private String fuelType;
    private String standard100km;
    private String standard1m3;
    private String standard1hr;
    private String standard1m31km3;
    private String tankVolume;
    private String gasTankVolume;
    private String mConfirmedPhone;
    private String mConfirmedTrackerType;
    private String mConfirmedImei;
    private TrackerType mSelectedTracker;
    private ArrayList<TrackerType> mTrackerTypes;
    /**
     * Keyed by Attribute.AttributeType names. It is filled by loader 2 or rebuilt in
     * onRestoreInstanceState, and the fragments read it through getAttributes.
     */
    private Map<String, Attribute> mAttributes;
    private ApiServiceConnection mApiServiceConnection;
    private TextView exceptionInfo;
    private boolean initToastShown;
    private static final int PHOTO_PERMISSIONS_REQUEST = 1;

    /**
     * Message codes: 1 shows the root fragment, 2 the tracker type list, 3 the step after
     * attributes are set, and 4 pops the back stack. Sending a message runs the fragment change
     * later on the main looper, outside the callback that asked for it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showRootFragment();
                    break;
                case 2:
                    showTrackerTypesFragment();
                    break;
                case 3:
                    // In base mode the SMS step is skipped. When the screen was opened with source
                    // "vla_activity", the vehicle list is started again before finishing.
                    if (baseSetupMode) {
                        if (mSourceActivity.equals("vla_activity")) {
                            startActivity(new Intent(NewVehicleActivity.this, VehicleListActivity.class));
                        }
                        finish();
                    } else {
                        showSmsSenderFragment();
                    }
                    break;
                // Only the SMS and tracker-type fragments are added to the back stack, so a pop
                // returns from one of them to the fragment it replaced.
                case 4:
                    getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "vehicle_id" extra leaves -1, which makes prepareInstallation register a new
        // tracker.
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);

        setContentView(R.layout.a_new_vehicle);
        mContainer = (FrameLayout) findViewById(R.id.new_vehicle_container);
        exceptionInfo = (TextView) findViewById(R.id.new_vehicle_exception_message);

        actionBarWithBackButton(true);

        // Cached types are taken only when present; a null leaves mTrackerTypes null, and
        // getObjectAttributesAndTrackerTypesFromServer may then fetch them.
        ArrayList<TrackerType> trackerTypes = AppSettings.getTrackerTypes();
        if (trackerTypes != null) {
            mTrackerTypes = trackerTypes;
        }

        baseSetupMode = AppSettings.getBooleanKey("base_tracker_setup_mode", true);
        initToastShown = false;

        // A missing "userFragment" key gives 0, which matches no handler case, so no fragment is
        // shown from here in that case.
        if (savedInstanceState != null) {
            setupState = savedInstanceState.getString("tracker_setup_state");
            mVehicleId = savedInstanceState.getInt(VEHICLE_ID, mVehicleId);
            int viewId = savedInstanceState.getInt("userFragment");
            handler.sendEmptyMessage(viewId);
        }

        prepareInstallation();

        // Used later by handler case 3 to decide whether to reopen the vehicle list.
        if (getIntent().getStringExtra("source_activity") != null) {
            mSourceActivity = getIntent().getStringExtra("source_activity");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh connection is bound on each resume, because onPause unbinds it and clears the
        // field.
        getApiServiceConnection().bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mApiServiceConnection != null) {
            mApiServiceConnection.unbindService();
            mApiServiceConnection = null;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case 2:
                showProgressDialog(getString(R.string.add_new_object_attr_loading));
                return new VehicleAttributesLoader(this, mVehicleId);
            case 3:
                showProgressDialog(getString(R.string.tracker_types_waiting));
                return new TrackerTypeLoader(this);
            case 5:
                showProgressDialog(getString(R.string.add_new_object_waiting));
                return new AddTrackerLoader(this);
            case 165: {
                return new GetValuesForAttributeLoader(this, mVehicleId, "VehicleKind");
            }
            case 166: {
                return new GetValuesForAttributeLoader(this, mVehicleId, "FuelType");
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case 2:
                handleGetAttributesData(data);
                break;
            case 3:
                handleTrackerTypesData(data);
                break;
            case 5:
                handleAddTracker(data);
                break;
            case 165: {
                handleGetValuesForVehicleKindAttributeData(data);
                break;
            }
            case 166: {
                handleGetValuesForFuelTypeAttributeData(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Loader 166 is started only from showRootFragment, which assigns rootFragment first, so
     * rootFragment is set when this runs.
     */
    private void handleGetValuesForFuelTypeAttributeData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;

        // The data is checked before the error; if both are null, nothing is shown.
        if (asyncResult.getData() != null) {
            Map values = (Map) asyncResult.getData();
            rootFragment.fillFieldsWithFuelTypeAttributeValuesFromServer(values);
        } else if (asyncResult.getApiException() != null) {
            showException(asyncResult.getApiException().getMessageResourceId());
        }
    }

    private void handleGetValuesForVehicleKindAttributeData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;

        if (asyncResult.getData() != null) {
            Map values = (Map) asyncResult.getData();
            rootFragment.fillFieldsWithVehicleKindAttributeValuesFromServer(values);
        } else if (asyncResult.getApiException() != null) {
            showException(asyncResult.getApiException().getMessageResourceId());
        }
    }

    /**
     * On success the progress dialog is left up. The follow-on attribute or tracker-type loaders
     * show it again, and handleGetAttributesData hides it.
     */
    private void handleAddTracker(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() != null) {
            String response = (String) asyncResult.getData();
            handleResponseDataOfAddingTracker(response);
            return;
        } else if (asyncResult.getApiException() != null) {
            hideProgressDialog();
            showException(asyncResult.getApiException().getMessageResourceId());
        }
    }

    /**
     * The dialog is hidden for both outcomes. On success the map is stored and pushed into the
     * root fragment if it is attached. The root fragment is then requested through message 1
     * unless the SMS fragment is visible, so an attribute reload during the SMS step does not jump
     * back.
     */
    private void handleGetAttributesData(Object data) {
        hideProgressDialog();
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() != null) {
            mAttributes = (Map<String, Attribute>) asyncResult.getData();
            if (rootFragment != null && rootFragment.isAdded()) {
                fillFieldsWithNewObjectAttributesFromServer();
            }
            SmsSenderFragment mSmsSenderFragment = (SmsSenderFragment) getSupportFragmentManager().findFragmentByTag("sms_sender_fragment");
            if (mSmsSenderFragment == null || !mSmsSenderFragment.isVisible()) {
                handler.sendEmptyMessage(1);
            }
            if (!initToastShown) {
                initToastShown = true;
            }
        } else if (asyncResult.getApiException() != null) {
            showException(asyncResult.getApiException().getMessageResourceId());
        }
    }

    /**
     * Runs only for a non-empty map. After the fragment fills its fields, the tracker type, name,
     * image, IMEI and password are copied into the activity's own draft fields.
     */
    private void fillFieldsWithNewObjectAttributesFromServer() {
        if (mAttributes != null) {
            if (mAttributes.size() > 0) {
                if (rootFragment != null && rootFragment.isAdded()) {
                    rootFragment.fillFieldsWithNewObjectAttributesFromServer(mAttributes);
                }

                updateTrackerTypeFromAttributes();
                updateNameFromAttributes();
                updateImageFromAttributes();
                updateImeiFromAttributes();
                updatePasswordFromAttributes();
            }
        }
    }

    /**
     * Compares each cached type name with the TrackerType attribute value. The loop has no break,
     * so with duplicate names the last match wins; with no match the previous selection stays.
     */
    private void updateTrackerTypeFromAttributes() {
        if (mTrackerTypes == null) {
            return;
        }
        if (mAttributes.containsKey(Attribute.AttributeType.TrackerType.name())) {
            String attrName = Attribute.AttributeType.TrackerType.name();
            for (int i = 0; i < mTrackerTypes.size(); i++) {
                if (mTrackerTypes.get(i).getName().equals(mAttributes.get(attrName).getValue())) {
                    mSelectedTracker = mTrackerTypes.get(i);
                }
            }
        }
    }

    /**
     * The DeviceId attribute becomes the draft IMEI; when the key is absent, the current value is
     * kept, as in the three methods below.
     */
    private void updateImeiFromAttributes() {
        if (mAttributes.containsKey(Attribute.AttributeType.DeviceId.name())) {
            mImei = mAttributes.get(Attribute.AttributeType.DeviceId.name()).getValue();
        }
    }

    private void updateNameFromAttributes() {
        if (mAttributes.containsKey(Attribute.AttributeType.Name.name())) {
            mName = mAttributes.get(Attribute.AttributeType.Name.name()).getValue();
        }
    }

    private void updateImageFromAttributes() {
        if (mAttributes.containsKey(Attribute.AttributeType.Image.name())) {
            mPhoto = mAttributes.get(Attribute.AttributeType.Image.name()).getValue();
        }
    }

    private void updatePasswordFromAttributes() {
        if (mAttributes.containsKey(Attribute.AttributeType.Password.name())) {
            mPassword = mAttributes.get(Attribute.AttributeType.Password.name()).getValue();
        }
    }

    /**
     * vehicleId stays -1 when the response is not valid JSON or has no VEHICLE_ID field.
     */
    private void handleResponseDataOfAddingTracker(String response) {
        int vehicleId = -1;
        try {
            JSONObject mJSON = new JSONObject(response);
            if (mJSON.has(VEHICLE_ID)) {
                vehicleId = Integer.parseInt(mJSON.getString(VEHICLE_ID));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // TrackerType.getResponseId maps the response's "code" field to a string resource id,
        // which is both the switch key and the message shown.
        int messageId = TrackerType.getResponseId(response, "code");
        switch (messageId) {
            // Success with an id adopts it and starts loading attributes, which keeps the progress
            // dialog showing. Success without an id does nothing further.
            case R.string.message_tracker_success:
                if (vehicleId != -1) {
                    mVehicleId = vehicleId;
                    getObjectAttributesAndTrackerTypesFromServer();
                }
                break;
            // Both named errors and the default branch act the same way: hide the dialog and show
            // the mapped message.
            case R.string.message_tracker_invalid_number:
            case R.string.message_tracker_device_id_already_exists:
                hideProgressDialog();
                showException(messageId);
                break;
            default:
                hideProgressDialog();
                showException(messageId);
        }
    }

    /**
     * Tracker types are requested first only when none are cached and base mode is off;
     * handleTrackerTypesData then restarts loader 2. Otherwise the attributes load directly.
     */
    private void getObjectAttributesAndTrackerTypesFromServer() {
        if (mTrackerTypes == null && !baseSetupMode) {
            requestTrackerTypesFromServer();
        } else {
            LoaderManager.getInstance(this).restartLoader(2, null, this);
        }
    }

    @Override
    public void requestTrackerTypesFromServer() {
        // initLoader reuses loader 3 if it already exists, so an earlier result can be delivered
        // again instead of a new request being made.
        LoaderManager.getInstance(this).initLoader(3, null, this);
    }


    /**
     * getString throws for an id with no string resource, for example 0, and the generic tracker
     * error text is shown instead.
     */
    public void showException(int messageId) {
        String message;
        try {
            message = getString(messageId);
        } catch (Exception e) {
            message = getString(R.string.message_tracker_error);
        }
        exceptionInfo.setVisibility(View.VISIBLE);
        exceptionInfo.setText(message);
    }

    /**
     * Clears the text as well as hiding the view, so a later showException starts from an empty
     * label.
     */
    public void hideException() {
        exceptionInfo.setVisibility(View.GONE);
        exceptionInfo.setText("");
    }

    /**
     * On success the list is cached in AppSettings, the error label is hidden, and attributes are
     * reloaded. On failure the fallback text is R.string.error, not the tracker error that
     * showException uses.
     */
    private void handleTrackerTypesData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() != null) {
            mTrackerTypes = (ArrayList<TrackerType>) asyncResult.getData();
            AppSettings.setTrackerTypes(mTrackerTypes);
            exceptionInfo.setVisibility(View.GONE);
            getSupportLoaderManager().restartLoader(2, null, this);
        } else if (asyncResult.getApiException() != null) {
            hideProgressDialog();
            exceptionInfo.setVisibility(View.VISIBLE);
            String message;
            try {
                message = getString(asyncResult.getApiException().getMessageResourceId());
            } catch (Exception e) {
                message = getString(R.string.error);
            }
            exceptionInfo.setText(message);
        }
    }

    /**
     * An existing fragment found by tag is reused so its state is kept. The replace is not added
     * to the back stack, so this fragment forms the base of the stack.
     */
    private void showRootFragment() {
        rootFragment = (NewVehicleInstallationFragment) getSupportFragmentManager().
                findFragmentByTag("new_tracker_fragment");
        if (rootFragment == null) {
            rootFragment = new NewVehicleInstallationFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.new_vehicle_container, rootFragment, "new_tracker_fragment");
        transaction.commit();
        // Both value lists are requested again each time the root fragment is shown; their results
        // go to rootFragment.
        getSupportLoaderManager().restartLoader(165, null, this);
        getSupportLoaderManager().restartLoader(166, null, this);
    }

    @Override
    public void showSmsSenderFragment() {
        SmsSenderFragment smsSenderFragment = (SmsSenderFragment) getSupportFragmentManager().
                findFragmentByTag("sms_sender_fragment");

        if (smsSenderFragment == null) {
            smsSenderFragment = new SmsSenderFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.new_vehicle_container, smsSenderFragment, "sms_sender_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Reuses the fragment found by tag "new_attribute_r_button_fragment", or creates one, and puts
     * it on the back stack.
     */
    private void showTrackerTypesFragment() {
        TrackerTypeFragment trackerTypeFragment = (TrackerTypeFragment) getSupportFragmentManager()
                .findFragmentByTag("new_attribute_r_button_fragment");
        if (trackerTypeFragment == null) {
            trackerTypeFragment = new TrackerTypeFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.new_vehicle_container, trackerTypeFragment, "new_attribute_r_button_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void setTrackerType(String trackerTypeName) {
        if (mSelectedTracker != null && mSelectedTracker.getName().equals(trackerTypeName)) return;
        for (TrackerType trackerType : mTrackerTypes) {
            if (trackerType.getName().equals(trackerTypeName)) {
                mSelectedTracker = trackerType;
                break;
            }
        }
    }

    @Override
    public void popBackStack() {
        // Posted as message 4, so the pop happens on a later pass of the main looper.
        handler.sendEmptyMessage(4);
    }

    @Override
    public void reloadAttributes() {
        // restartLoader drops any earlier attribute result and loads again; the result passes
        // through handleGetAttributesData.
        getSupportLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public boolean hasApnSettings() {
        if (StringUtil.isNullOrEmpty(apnName) && StringUtil.isNullOrEmpty(apnUserName) && StringUtil.isNullOrEmpty(apnUserPassword)) {
            return false;
        }
        return true;
    }

    @Override
    public void showMap() {
        registerAddTrackerEventInYandex();
        finish();
    }

    @Override
    public void attributesAreSet() {
        registerAddTrackerEventInYandex();
        if (!baseSetupMode) {
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void showVehicleTypeList() {
        handler.sendEmptyMessage(2);
    }

    private void registerAddTrackerEventInYandex() {
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onTrackerInstallationCompleted() {
        if (mSelectedTracker != null) {
            mSelectedTracker.getName();
        }
        AppSettings.clearKey(NewTrackerCache.getCacheId(mVehicleId));
        CustomDialog.OnClickListener mOnClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(final CustomDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Vehicle mVehicle = Vehicle.get(getContentResolver(), mVehicleId);
                        if (mVehicle != null) {
                            Intent intent = new Intent(NewVehicleActivity.this, VehicleActivity.class);
                            intent.putExtra("vehicle_id", mVehicleId);
                            startActivity(intent);
                        }
                        finish();
                        break;
                }
            }
        };

        CustomDialog mSyncDialog = UiUtil.createCustomDialog(this);
        mSyncDialog.setPositiveButton(null, mOnClickListener);
        mSyncDialog.setMessage(getString(R.string.tracker_is_installed_message));
        mSyncDialog.setTitle(getString(R.string.congratulations));
        mSyncDialog.setStyle(0, R.style.AlertDialogTheme);

        mSyncDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public String getApnName() {
        return apnName;
    }

    @Override
    public String getApnUserName() {
        return apnUserName;
    }

    @Override
    public String getApnUserPassword() {
        return apnUserPassword;
    }

    @Override
    public Map<String, Attribute> getAttributes() {
        return mAttributes;
    }

    @Override
    public String getConfirmedImei() {
        return mConfirmedImei;
    }

    @Override
    public String getConfirmedPhone() {
        return mConfirmedPhone;
    }

    @Override
    public String getConfirmedTrackerType() {
        return mConfirmedTrackerType;
    }

    @Override
    public String getDeviceIMEI() {
        return mImei;
    }

    @Override
    public String getFuelType() {
        return fuelType;
    }

    @Override
    public String getGasTankVolume() {
        return gasTankVolume;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public String getPhone() {
        return mPhone;
    }

    @Override
    public String getPhoto() {
        return mPhoto;
    }

    /**
     * Returns the base setup flag, which is the same condition handler case 3 uses to skip the SMS
     * step.
     */
    public boolean getSkipSMS() {
        return baseSetupMode;
    }

    @Override
    public String getStandard100km() {
        return standard100km;
    }

    @Override
    public String getStandard1hr() {
        return standard1hr;
    }

    @Override
    public String getStandard1m3() {
        return standard1m3;
    }

    @Override
    public String getStandard1m31km3() {
        return standard1m31km3;
    }

    @Override
    public String getTankVolume() {
        return tankVolume;
    }

    @Override
    public TrackerType getTrackerType() {
        return mSelectedTracker;
    }

    @Override
    public ArrayList<TrackerType> getTrackerTypes() {
        return mTrackerTypes;
    }

    @Override
    public int getVehicleId() {
        return mVehicleId;
    }

    @Override
    public String getVehicleKind() {
        return vehicleKind;
    }

    @Override
    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    @Override
    public void setApnUserName(String apnUserName) {
        this.apnUserName = apnUserName;
    }

    @Override
    public void setApnUserPassword(String apnUserPassword) {
        this.apnUserPassword = apnUserPassword;
    }

    @Override
    public void setBaseSetupMode(boolean baseSetupMode) {
        this.baseSetupMode = baseSetupMode;
    }

    @Override
    public void setConfirmedImei(String mConfirmedImei) {
        this.mConfirmedImei = mConfirmedImei;
    }

    @Override
    public void setConfirmedPhone(String confirmedPhone) {
        mConfirmedPhone = confirmedPhone;
    }

    @Override
    public void setConfirmedTrackerType(String confirmedTrackerType) {
        mConfirmedTrackerType = confirmedTrackerType;
    }

    @Override
    public void setDeviceId(String deviceId) {
        mImei = deviceId;
    }

    @Override
    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    @Override
    public void setGasTankVolume(String consumption) {
        this.gasTankVolume = consumption;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void setPhone(String phone) {
        mPhone = phone;
    }

    @Override
    public void setPhoto(String photo) {
        mPhoto = photo;
    }

    @Override
    public void setStandard100km(String standard100km) {
        this.standard100km = standard100km;
    }

    @Override
    public void setStandard1hr(String standard1hr) {
        this.standard1hr = standard1hr;
    }

    @Override
    public void setStandard1m3(String standard1m3) {
        this.standard1m3 = standard1m3;
    }

    /**
     * The value is stored in standard1m31km3, which getStandard1m31km3 returns.
     */
    @Override
    public void setStandard1m31km(String standard1m31km) {
        this.standard1m31km3 = standard1m31km;
    }

    @Override
    public void setTankVolume(String tankVolume) {
        this.tankVolume = tankVolume;
    }

    @Override
    public void setVehicleKind(String vehicleKind) {
        this.vehicleKind = vehicleKind;
    }


    /**
     * Opens the vehicle screen for the current mVehicleId without finishing; callers finish
     * separately.
     */
    private void startVehicleActivity() {
        Intent intent = new Intent(NewVehicleActivity.this, VehicleActivity.class);
        intent.putExtra("vehicle_id", mVehicleId);
        startActivity(intent);
    }


    /**
     * A vehicle id of -1 starts loader 5 to register a new tracker, whose response supplies the
     * id. Otherwise the known vehicle's data is loaded.
     */
    private void prepareInstallation() {
        if (mVehicleId == -1) {
            getSupportLoaderManager().restartLoader(5, null, this);
        } else {
            getObjectAttributesAndTrackerTypesFromServer();
        }
    }

    /**
     * Created lazily and cached until onPause clears it. A failed connection shows a toast and,
     * like onVehiclesLoaded, calls loadVehicles with 10000.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }
        return mApiServiceConnection = new ApiServiceConnection(this) {
            @Override
            public void onConnectionFailed(Message message) {
                Toast.makeText(NewVehicleActivity.this, R.string.message_not_connected, Toast.LENGTH_SHORT).show();
                loadVehicles(10000);
            }

            @Override
            public void onVehiclesLoaded(Message message) {
                loadVehicles(10000);
            }

            @Override
            public void onCommandPost(Message message, Command command) {
                // A posted command is written to the database first. The current vehicle must then
                // exist, or the screen logs, shows an error and finishes. A not-supported or
                // completed result opens the vehicle screen and finishes; any other result leaves
                // the screen open.
                if (command == null) {
                    return;
                }
                command.writeCommandToDB(NewVehicleActivity.this);
                Vehicle vehicle = Vehicle.get(getContentResolver(), mVehicleId);
                if (vehicle == null) {
                    Log.e(Utils.getMethodName(), "Vehicle with id " + mVehicleId + " does not exist");
                    Toast.makeText(NewVehicleActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                if (command.isResultNotSupported() || command.isResultCompleted()) {
                    Toast.makeText(NewVehicleActivity.this, R.string.message_success, Toast.LENGTH_SHORT).show();
                    startVehicleActivity();
                    finish();
                }
            }

            @Override
            public void onCommandDeleted(Message message, Command command) {
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mTrackerTypes != null && !mTrackerTypes.isEmpty()) {
            savedInstanceState.putParcelableArrayList("p_tracker_types", mTrackerTypes);
        }
        if (mSelectedTracker != null) {
            savedInstanceState.putParcelable(SELECTED_TRACKER, mSelectedTracker);
        }
        if (mImei != null) {
            savedInstanceState.putString(IMEI, mImei);
        }
        if (mName != null) {
            savedInstanceState.putString(NAME, mName);
        }
        if (mPhoto != null) {
            savedInstanceState.putString(PHOTO, mPhoto);
        }
        if (mPassword != null) {
            savedInstanceState.putString(PASSWORD, mPassword);
        }

        if (mConfirmedPhone != null) {
            savedInstanceState.putString(CONFIRMED_PHONE, mConfirmedPhone);
        }
        if (mConfirmedTrackerType != null) {
            savedInstanceState.putString(CONFIRMED_TRACKER_TYPE, mConfirmedTrackerType);
        }
        if (mConfirmedImei != null) {
            savedInstanceState.putString(CONFIRMED_IMEI, mConfirmedImei);
        }

        if (mAttributes != null && !mAttributes.isEmpty()) {

            for (Map.Entry<String, Attribute> attribute : mAttributes.entrySet()) {
                if (attribute.getKey().equals(Attribute.AttributeType.Image.name())) {
                    continue;
                }
                // onRestoreInstanceState looks attributes up only by AttributeType names, so an
                // attribute round-trips only when its getName() equals one of those names.
                savedInstanceState.putParcelable(attribute.getValue().getName(), attribute.getValue());
            }
        }

        // Written unconditionally, so both onCreate and onRestoreInstanceState find the id after
        // recreation.
        savedInstanceState.putInt(VEHICLE_ID, mVehicleId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("p_tracker_types")) {
                mTrackerTypes = savedInstanceState.getParcelableArrayList("p_tracker_types");
            }

            if (savedInstanceState.containsKey(SELECTED_TRACKER)) {
                mSelectedTracker = savedInstanceState.getParcelable(SELECTED_TRACKER);
            }

            if (savedInstanceState.containsKey(IMEI)) {
                mImei = savedInstanceState.getString(IMEI);
            }
            if (savedInstanceState.containsKey(NAME)) {
                mName = savedInstanceState.getString(NAME);
            }
            if (savedInstanceState.containsKey(PHOTO)) {
                mPhoto = savedInstanceState.getString(PHOTO);
            }
            if (savedInstanceState.containsKey(PASSWORD)) {
                mPassword = savedInstanceState.getString(PASSWORD);
            }

            if (savedInstanceState.containsKey(CONFIRMED_PHONE)) {
                mConfirmedPhone = savedInstanceState.getString(CONFIRMED_PHONE);
            }
            if (savedInstanceState.containsKey(CONFIRMED_TRACKER_TYPE)) {
                mConfirmedTrackerType = savedInstanceState.getString(CONFIRMED_TRACKER_TYPE);
            }
            if (savedInstanceState.containsKey(CONFIRMED_IMEI)) {
                mConfirmedImei = savedInstanceState.getString(CONFIRMED_IMEI);
            }

            // The map is created only when at least one attribute key is present in the bundle;
            // otherwise mAttributes keeps its current value.
            for (Attribute.AttributeType attributeType : Attribute.AttributeType.values()) {

                if (savedInstanceState.containsKey(attributeType.name())) {

                    if (mAttributes == null) {
                        mAttributes = new HashMap<>();
                    }

                    mAttributes.put(attributeType.name(), (Attribute) savedInstanceState.getParcelable(attributeType.name()));
                }

            }

            // Runs after onCreate, replacing the id read there with the saved one.
            mVehicleId = savedInstanceState.getInt(VEHICLE_ID);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("sms_sender_fragment") != null
                && getSupportFragmentManager().findFragmentByTag("sms_sender_fragment").isResumed()) {
            CustomDialog.OnClickListener mOnClickListener = new CustomDialog.OnClickListener() {
                @Override
                public void onClick(final CustomDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            NewVehicleActivity.super.onBackPressed();
                            dialog.dismiss();
                            break;
                    }
                }
            };

            CustomDialog mSyncDialog = UiUtil.createCustomDialog(this);
            mSyncDialog.setPositiveButton(getString(R.string.back_to_pervious_step), mOnClickListener);
            mSyncDialog.setNegativeButton(getString(R.string.cancel), mOnClickListener);
            mSyncDialog.setNegativeButtonVisible(true);
            mSyncDialog.setMessage(getString(R.string.back_to_pervious_step));
            mSyncDialog.setStyle(0, R.style.AlertDialogTheme);

            mSyncDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                Log.e("NewVehicleActivity", e.getMessage());
            }
        }
    }

    /**
     * Code 4 is the gallery request and code 5 the camera request. A grant repeats the root
     * fragment's action, and a denial shows the permission rationale. Both branches use
     * rootFragment, so it must already be set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // gallery permission
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rootFragment.getImageForNewObject();
                } else {
                    UiUtil.checkPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES, R.string.need_gallery_permission_object_avatar);
                }
            }

            break;

            // camera permission
            case 5: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rootFragment.onScanButtonClicked();
                } else {
                    UiUtil.checkPermissionRationale(this, Manifest.permission.CAMERA, R.string.need_camera_permission_for_bar_code);
                }
            }
            break;
        }
    }
}
