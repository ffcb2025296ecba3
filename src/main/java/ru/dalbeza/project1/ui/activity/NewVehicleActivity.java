/*
 * Runs the screen that adds a tracker-equipped vehicle, or carries on setting up an existing one,
 * by swapping step fragments in one container. With no vehicle id it first asks the server to add
 * a tracker. The returned id then drives a tracker-type load, if the types are not cached and base
 * mode is off, and after it the vehicle's attributes load. After the attributes arrive the main
 * installation fragment is shown, and it starts loading the vehicle-kind and fuel-type value
 * lists. Step fragments read and write the shared setup state through the listener accessors, and
 * fragment switches are posted through a Handler so they run after the current callback returns.
 * Progress shows in a dialog and failures in an error text view; completion clears this vehicle's
 * cached setup data and offers to open the vehicle screen.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.AlertDialog;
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
import ru.dalbeza.project1.ui.fragments.NewTrackerListener;
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.fragments.newtracker.NewVehicleInstallationFragment;
import ru.dalbeza.project1.ui.fragments.newtracker.SmsSenderFragment;
import ru.dalbeza.project1.ui.fragments.newtracker.TrackerTypeFragment;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.YandexMetricaEvents;

public class NewVehicleActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks, NewTrackerListener {

    /**
     * Keys for saving and restoring state across recreation; the intent extra read in onCreate
     * uses a different key, "vehicle_id".
     */
    public static final String VEHICLE_ID = "vehicleId";
    public static final String SELECTED_TRACKER = "mSelectedTracker";
    public static final String IMEI = "mImei";
    public static final String NAME = "mName";
    public static final String PHOTO = "mPhoto";
    public static final String PASSWORD = "mPassword";
    public static final String CONFIRMED_PHONE = "mConfirmedPhone";
    public static final String CONFIRMED_TRACKER_TYPE = "mConfirmedTracker";
    public static final String CONFIRMED_IMEI = "mConfirmedImei";

    /**
     * Request code checked in onRequestPermissionsResult; a grant lets the main fragment fetch an
     * image.
     */
    private static final int PHOTO_PERMISSIONS_REQUEST = 1;

    // loader ids
    private static final int VEHICLE_ATTRIBUTES_LOADER = 2;
    private static final int TRACKER_TYPES_LOADER = 3;
    private static final int ADD_VEHICLE_LOADER = 5;
    /**
     * Each id maps to one loader in onCreateLoader and one handler in onLoadFinished;
     * restartLoader with the same id drops the earlier loader, so its pending result is not
     * delivered.
     */
    private static final int GET_VALUES_FOR_VEHICLE_KIND_ATTRIBUTE_LOADER = 165;
    private static final int GET_VALUES_FOR_FUEL_ATTRIBUTE_LOADER = 166;

    // handler message codes
    private static final int SHOW_MAIN_TRACKER_FRAGMENT = 1;
    private static final int SHOW_TRACKER_TYPES_LIST = 2;
    private static final int SHOW_SMS_FRAGMENT = 3;
    /**
     * Pops one back stack entry; popBackStack posts this code rather than popping at once.
     */
    private static final int EMPTY_CLOSEST_BACKSTACK_FRAGMENT = 4;

    /**
     * -1 means no vehicle exists yet; prepareInstallation then adds one and replaces this with the
     * id the server returns.
     */
    private int mVehicleId = -1;
    /**
     * Chosen tracker type, set from the TrackerType attribute, from setTrackerType or from saved
     * state; analytics events report "Unknown" while it is null.
     */
    private TrackerType mSelectedTracker;
    /**
     * Known tracker types, taken from the AppSettings cache, from saved state or from
     * TRACKER_TYPES_LOADER. While null and outside base mode, tracker types are loaded before
     * attributes.
     */
    private ArrayList<TrackerType> mTrackerTypes;
    private String mImei;
    private String mName;
    private String mPhoto;
    private String mPhone;
    private String mPassword;
    private String mConfirmedPhone;
    private String mConfirmedTrackerType;
    private String mConfirmedImei;
    /**
     * Read from settings with a default of true. When true the SMS step is skipped:
     * SHOW_SMS_FRAGMENT finishes the activity and attributesAreSet posts nothing. Fragments can
     * change it through setBaseSetupMode.
     */
    private boolean baseSetupMode;
    /**
     * Created on demand by getApiServiceConnection, bound in onResume, then unbound and dropped in
     * onPause, so each resume builds a fresh connection.
     */
    private ApiServiceConnection mApiServiceConnection;
    /**
     * Attributes keyed by AttributeType name; each attributes load replaces the whole map, and a
     * restore rebuilds it entry by entry.
     */
    private Map<String, Attribute> mAttributes;
    /**
     * Assigned only in showRootFragment, before that method starts the two value-list loaders
     * whose results are passed to it.
     */
    private NewVehicleInstallationFragment rootFragment;

    String setupState;
    /**
     * Created on the main thread, so each message runs there on a later turn of the loop. This
     * keeps fragment transactions out of loader and fragment callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MAIN_TRACKER_FRAGMENT:
                    showRootFragment();
                    break;
                case SHOW_TRACKER_TYPES_LIST:
                    showTrackerTypesFragment();
                    break;
                case SHOW_SMS_FRAGMENT:
                    // In base setup mode the SMS step is skipped and the flow ends here by
                    // finishing the activity.
                    if (baseSetupMode)
                        finish();
                    else
                        showSmsSenderFragment();
                    break;
                case EMPTY_CLOSEST_BACKSTACK_FRAGMENT:
                    getSupportFragmentManager().popBackStack();
                    break;
            }
        }
    };

    /**
     * Set by the view binder. The container hosts every step fragment, and exceptionInfo is the
     * error line that showException fills and hideException clears.
     */
    FrameLayout mContainer;
    TextView exceptionInfo;

    /**
     * Values entered by the step fragments, kept here so they outlive fragment replacement; apart
     * from hasApnSettings this class only stores and returns them.
     */
    private String apnName;
    private String apnUserName;
    private String apnUserPassword;
    private String vehicleKind;
    private String fuelType;
    private String tankVolume;
    private String gasTankVolume;
    private String standard100km;
    private String standard1m31km3;
    private String standard1m3;
    private String standard1hr;

    private boolean initToastShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Id of an existing vehicle whose setup continues; when the extra is absent the -1 default
        // leads prepareInstallation to add a new vehicle.
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        setContentView(R.layout.a_new_vehicle);
        actionBarWithBackButton(true);
        // Cached types skip a network load. With no cache mTrackerTypes stays null, and outside
        // base mode the attributes load then waits for TRACKER_TYPES_LOADER.
        ArrayList<TrackerType> trackerTypeArrayList = AppSettings.getTrackerTypes();
        if (trackerTypeArrayList != null)
            mTrackerTypes = trackerTypeArrayList;

        baseSetupMode = AppSettings.getBooleanKey("base_tracker_setup_mode", true);

        initToastShown = false;

        // On recreation the saved id replaces the intent id, and the message code stored under
        // "userFragment" re-shows that step. A missing key yields 0, which matches no handler
        // case, so nothing is posted for it.
        if (savedInstanceState != null) {
            setupState = savedInstanceState.getString("tracker_setup_state");
            mVehicleId = savedInstanceState.getInt(VEHICLE_ID, mVehicleId);
            int fragmentForDisplay = savedInstanceState.getInt("userFragment");
            handler.sendEmptyMessage(fragmentForDisplay);
        }

        // This runs on recreation too. onRestoreInstanceState runs after onCreate, so the id here
        // is read from the saved state above when there is one, otherwise from the intent.
        prepareInstallation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; because onPause dropped the old connection,
        // getApiServiceConnection builds a new one here.
        getApiServiceConnection().bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference makes the next onResume create a new connection instead of
        // rebinding an unbound one.
        if (mApiServiceConnection != null) {
            mApiServiceConnection.unbindService();
            mApiServiceConnection = null;
        }
    }

    /**
     * Builds the loader for each id. The add, attributes and tracker-type loads show a progress
     * dialog first, while the two value-list loads run without one. Unknown ids return null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case VEHICLE_ATTRIBUTES_LOADER:
                showProgressDialog(getString(R.string.add_new_object_attr_loading));
                // The loader takes mVehicleId as it is at creation, so after a vehicle is added
                // restartLoader is needed to load with the new id.
                return new VehicleAttributesLoader(this, mVehicleId);

            case ADD_VEHICLE_LOADER:
                showProgressDialog(getString(R.string.add_new_object_waiting));
                return new AddTrackerLoader(this);

            case TRACKER_TYPES_LOADER:
                showProgressDialog(getString(R.string.tracker_types_waiting));
                return new TrackerTypeLoader(this);

            case GET_VALUES_FOR_VEHICLE_KIND_ATTRIBUTE_LOADER:
                return new GetValuesForAttributeLoader(this, mVehicleId, "VehicleKind");

            case GET_VALUES_FOR_FUEL_ATTRIBUTE_LOADER:
                return new GetValuesForAttributeLoader(this, mVehicleId, "FuelType");
        }
        return null;
    }

    /**
     * Routes each result by loader id to its handler; every handler casts it to AsyncResult, which
     * carries either data or an API exception.
     */
    @Override
    public void onLoadFinished(Loader loader, Object answer) {
        switch (loader.getId()) {
            case VEHICLE_ATTRIBUTES_LOADER:
                handleGetAttributesData(answer);
                break;
            case ADD_VEHICLE_LOADER:
                handleAddTracker(answer);
                break;
            case TRACKER_TYPES_LOADER:
                handleTrackerTypesData(answer);
                break;
            case GET_VALUES_FOR_VEHICLE_KIND_ATTRIBUTE_LOADER:
                handleGetValuesForVehicleKindAttributeData(answer);
                break;
            case GET_VALUES_FOR_FUEL_ATTRIBUTE_LOADER:
                handleGetValuesForFuelTypeAttributeData(answer);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }


    /**
     * Hands the server's fuel-type value map to the main fragment. An API exception shows its
     * message, and a result with neither data nor exception changes nothing.
     */
    private void handleGetValuesForFuelTypeAttributeData(Object answer) {
        AsyncResult result = (AsyncResult) answer;
        if (result.getData() != null) {
            Map<String, String> fuelTypesMap = (Map<String, String>) result.getData();
            rootFragment.fillFieldsWithFuelTypeAttributeValuesFromServer(fuelTypesMap);
        } else if (result.getApiException() != null) {
            showException(result.getApiException().getMessageResourceId());
        }
    }

    /**
     * Same as the fuel-type handler, for the vehicle-kind value map.
     */
    private void handleGetValuesForVehicleKindAttributeData(Object answer) {
        AsyncResult result = (AsyncResult) answer;
        if (result.getData() != null) {
            Map<String, String> vehicleKindsMap = (Map<String, String>) result.getData();
            rootFragment.fillFieldsWithVehicleKindAttributeValuesFromServer(vehicleKindsMap);
        } else if (result.getApiException() != null) {
            showException(result.getApiException().getMessageResourceId());
        }
    }
    

    /**
     * On success the progress dialog stays up. handleResponseDataOfAddingTracker hides it only for
     * non-success codes, and the attributes load that follows hides it. An API exception hides it
     * here.
     */
    private void handleAddTracker(Object answer) {
        AsyncResult result = (AsyncResult)answer;
        if(result.getData() != null){
            handleResponseDataOfAddingTracker((String)result.getData());
        } else if (result.getApiException() != null) {
            hideProgressDialog();
            showException(result.getApiException().getMessageResourceId());
        }
    }

    /**
     * Hides the progress dialog first, whatever the outcome. It stores the attributes and fills
     * the main fragment if it is attached. It then shows that fragment unless the SMS step is
     * visible, so a reload during that step does not jump back.
     */
    private void handleGetAttributesData(Object answer) {
        hideProgressDialog();
        AsyncResult result = (AsyncResult)answer;
        if (result.getData() != null) {
            mAttributes = (Map<String, Attribute>)result.getData();
            // When the fragment is not attached, the local fields below are not refreshed from the
            // new attributes either, because fillFieldsWithNewObjectAttributesFromServer is
            // skipped as a whole.
            if (rootFragment != null && rootFragment.isAdded())
                fillFieldsWithNewObjectAttributesFromServer();

            // show the main fragment unless the SMS sender fragment is already visible
            SmsSenderFragment smsSenderFragment = (SmsSenderFragment) getSupportFragmentManager().findFragmentByTag("sms_sender_fragment");
            if (smsSenderFragment == null || !smsSenderFragment.isVisible()) {
                handler.sendEmptyMessage(SHOW_MAIN_TRACKER_FRAGMENT);
            }

            if (!initToastShown) {
                initToastShown = true;
            }
        } else if (result.getApiException() != null) {
            showException(result.getApiException().getMessageResourceId());
        }
    }

    /**
     * A null or empty map changes nothing. Each update below overwrites its field only when its
     * key is present, so earlier values survive when the server omits that attribute.
     */
    private void fillFieldsWithNewObjectAttributesFromServer() {
        if (mAttributes != null && mAttributes.size() > 0) {
            if (rootFragment != null && rootFragment.isAdded())
                rootFragment.fillFieldsWithNewObjectAttributesFromServer(mAttributes);
            updateTrackerTypeFromAttributes();
            updateNameFromAttributes();
            updateImageFromAttributes();
            updateImeiFromAttributes();
            updatePasswordFromAttributes();
        }
    }

    /**
     * Matches the TrackerType attribute's value against the known types by name. The loop does not
     * stop at a match, so with duplicate names the last one is chosen. With no match the previous
     * selection stays.
     */
    private void updateTrackerTypeFromAttributes(){
        if(mTrackerTypes == null)
            return;
        String key = Attribute.AttributeType.TrackerType.name();
        if (mAttributes.containsKey(key)) {
            for(int i = 0; i < mTrackerTypes.size(); i++){
                if(mTrackerTypes.get(i).getName().equals(mAttributes.get(key).getValue()))
                    mSelectedTracker = mTrackerTypes.get(i);
            }

        }
    }

    /**
     * The DeviceId attribute feeds the IMEI that getDeviceIMEI returns.
     */
    private void updateImeiFromAttributes() {
        String key = Attribute.AttributeType.DeviceId.name();
        if (mAttributes.containsKey(key)) {
            mImei = mAttributes.get(key).getValue();
        }
    }


    private void updateNameFromAttributes() {
        String key = Attribute.AttributeType.Name.name();
        if (mAttributes.containsKey(key)) {
            mName = mAttributes.get(key).getValue();
        }
    }

    private void updateImageFromAttributes() {
        String key = Attribute.AttributeType.Image.name();
        if (mAttributes.containsKey(key)) {
            mPhoto = mAttributes.get(key).getValue();
        }
    }

    private void updatePasswordFromAttributes() {
        String key = Attribute.AttributeType.Password.name();
        if (mAttributes.containsKey(key)) {
            mPassword = mAttributes.get(key).getValue();
        }
    }

    /**
     * Reads vehicleId from the JSON reply as a string parsed to int, and maps the reply's "code"
     * to a message resource through TrackerType.getResponseId. For example, a success code with
     * vehicleId "42" sets mVehicleId to 42 and starts the next loads; any other code shows its
     * message.
     */
    private void handleResponseDataOfAddingTracker(String result) {
        int vehicleId = -1;
        try {
            JSONObject response = new JSONObject(result);
            if(response.has("vehicleId")){
                vehicleId = Integer.parseInt(response.getString("vehicleId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int resId = TrackerType.getResponseId(result, "code");
        // On success the dialog stays open for the load that follows; every other code hides it
        // before the error is shown.
        if (resId != R.string.message_tracker_success)
            hideProgressDialog();
        switch (resId){
            case R.string.message_tracker_success:
                if(vehicleId != -1) {
                    mVehicleId = vehicleId;
                    getObjectAttributesAndTrackerTypesFromServer();
                }
                break;
            case R.string.message_tracker_invalid_number:
                //Phone number is incorrect
                showException(resId);
                break;
            case R.string.message_tracker_device_id_already_exists:
                //device id already in use
                showException(resId);
                break;
            default:
                showException(resId);
        }
    }

    /**
     * Attributes load at once when tracker types are already known or base mode does not need
     * them. Otherwise tracker types load first, and handleTrackerTypesData then starts the
     * attributes load.
     */
    private void getObjectAttributesAndTrackerTypesFromServer() {
        if (mTrackerTypes != null || baseSetupMode)
            getSupportLoaderManager().restartLoader(VEHICLE_ATTRIBUTES_LOADER, null, this);
        else
            // loads attributes after loading tracker types
            requestTrackerTypesFromServer();
    }

    @Override
    public void requestTrackerTypesFromServer() {
        // initLoader reuses an existing loader with this id and hands back its last result instead
        // of creating a new one.
        getSupportLoaderManager().initLoader(TRACKER_TYPES_LOADER, null, this);
    }

    /**
     * A resource id that getString cannot resolve falls back to the generic tracker error text;
     * the message stays visible until hideException or a later load hides it.
     */
    public void showException(int messageId){
        String messageStr;
        try {
            messageStr = getString(messageId);
        } catch (Exception e){
            messageStr = getString(R.string.message_tracker_error);
        }
        exceptionInfo.setVisibility(View.VISIBLE);
        exceptionInfo.setText(messageStr);
    }

    public void hideException(){
        exceptionInfo.setVisibility(View.GONE);
        exceptionInfo.setText("");
    }

    /**
     * Caches fresh tracker types in AppSettings so later launches of this screen read them in
     * onCreate. It then hides any old error and starts the attributes load. On failure it hides
     * the progress dialog and shows the error, using the generic error text when the id does not
     * resolve.
     */
    @SuppressWarnings("unchecked")
    private void handleTrackerTypesData(Object result) {
        AsyncResult asyncResult = (AsyncResult)result;
        if(asyncResult.getData() != null){
            mTrackerTypes = (ArrayList<TrackerType>) asyncResult.getData();
            AppSettings.setTrackerTypes(mTrackerTypes);
            exceptionInfo.setVisibility(View.GONE);
            getSupportLoaderManager().restartLoader(VEHICLE_ATTRIBUTES_LOADER, null, this);
        } else if (asyncResult.getApiException() != null){
            hideProgressDialog();
            exceptionInfo.setVisibility(View.VISIBLE);
            String errorInfo;
            try {
                errorInfo = getString(asyncResult.getApiException().getMessageResourceId());
            } catch (Exception e){
                errorInfo = getString(R.string.error);
            }
            exceptionInfo.setText(errorInfo);
        }
    }

    /**
     * Reuses the fragment already registered under its tag instead of adding a duplicate. It is
     * placed without a back stack entry, so it is the base step that Back leaves the activity
     * from. Then the vehicle-kind and fuel value lists are reloaded.
     */
    private void showRootFragment() {
        rootFragment = (NewVehicleInstallationFragment) getSupportFragmentManager().findFragmentByTag("new_tracker_fragment");
        if (rootFragment == null) {
            rootFragment = new NewVehicleInstallationFragment();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.new_vehicle_container, rootFragment, "new_tracker_fragment");
        fragmentTransaction.commit();

        // These start only after rootFragment is assigned above, since their result handlers pass
        // the values to it.
        getSupportLoaderManager().restartLoader(GET_VALUES_FOR_VEHICLE_KIND_ATTRIBUTE_LOADER, null, this);
        getSupportLoaderManager().restartLoader(GET_VALUES_FOR_FUEL_ATTRIBUTE_LOADER, null, this);
    }

    /**
     * Adds the SMS step to the back stack so Back returns to the previous step; while it is
     * resumed, onBackPressed asks for confirmation first.
     */
    @Override
    public void showSmsSenderFragment() {

        SmsSenderFragment newSmsSenderFragment;
        newSmsSenderFragment = (SmsSenderFragment) getSupportFragmentManager().findFragmentByTag("sms_sender_fragment");
        if(newSmsSenderFragment == null){
            newSmsSenderFragment = new SmsSenderFragment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.new_vehicle_container, newSmsSenderFragment, "sms_sender_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    /**
     * Same pattern for the tracker type list: it reuses the tagged fragment and adds it to the
     * back stack so Back returns from it.
     */
    private void showTrackerTypesFragment() {
        TrackerTypeFragment newTrackerTypeFragment;
        newTrackerTypeFragment = (TrackerTypeFragment) getSupportFragmentManager().findFragmentByTag("new_attribute_r_button_fragment");
        if(newTrackerTypeFragment == null){
            newTrackerTypeFragment = new TrackerTypeFragment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.new_vehicle_container, newTrackerTypeFragment, "new_attribute_r_button_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Returns early when the name already matches the selection. Otherwise it picks the first
     * known type with that name, and an unknown name leaves the selection unchanged.
     */
    @Override
    public void setTrackerType(String trackerName) {
        if(mSelectedTracker != null)
            if(mSelectedTracker.getName().equals(trackerName))
                return;
        for(TrackerType trackerType : mTrackerTypes){
            if(trackerType.getName().equals(trackerName)){
                mSelectedTracker = trackerType;
                return;
            }
        }
    }

    /**
     * Posts the pop instead of popping at once, so a fragment can call this from its own callbacks
     * and the pop runs after they return.
     */
    @Override
    public void popBackStack() {
        handler.sendEmptyMessage(EMPTY_CLOSEST_BACKSTACK_FRAGMENT);
    }

    /**
     * restartLoader forces a fresh fetch even when an attributes result is already held.
     */
    @Override
    public void reloadAttributes() {
        getSupportLoaderManager().restartLoader(VEHICLE_ATTRIBUTES_LOADER, null, this);
    }

    /**
     * True when any one of the three APN fields is non-empty.
     */
    @Override
    public boolean hasApnSettings() {
        return !StringUtil.isNullOrEmpty(apnName) ||
                !StringUtil.isNullOrEmpty(apnUserName) ||
                !StringUtil.isNullOrEmpty(apnUserPassword);
    }


    /**
     * Sends the analytics "Tracker add" event with the selected type's name, or "Unknown" when
     * none is chosen, and the current vehicle id.
     */
    private void registerAddTrackerEventInYandex() {
        String trackerName = mSelectedTracker == null ? "Unknown" : mSelectedTracker.getName();
        YandexMetricaEvents.sendEvent(
                "Tracker add",
                null,
                new HashMap<String, Object>() {
                    {
                        put("Tracker type", trackerName);
                        put("Tracker id", mVehicleId);
                    }
                });
    }


    // region NewTrackerListener impl
    @Override
    public void showMap() {
        // Records the add event before closing, as attributesAreSet also does.
        registerAddTrackerEventInYandex();
        finish();
    }

    /**
     * Records the add event; outside base mode it moves on to the SMS step, while in base mode
     * this method does nothing more.
     */
    @Override
    public void attributesAreSet() {
        registerAddTrackerEventInYandex();
        if (!baseSetupMode) {
            handler.sendEmptyMessage(SHOW_SMS_FRAGMENT);
        }
    }

    @Override
    public void showVehicleTypeList() {
        handler.sendEmptyMessage(SHOW_TRACKER_TYPES_LIST);
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onTrackerInstallationCompleted() {
        // Reports completion with the same type and id fields as the add event.
        String trackerName = mSelectedTracker == null ? "Unknown" : mSelectedTracker.getName();
        YandexMetricaEvents.sendEvent(
                "Tracker finish setup",
                null,
                new HashMap<String, Object>() {
                    {
                        put("Tracker type", trackerName);
                        put("Tracker id", mVehicleId);
                    }
                });

        // Clears this vehicle's cached setup data, so a later setup of the same vehicle does not
        // pick it up.
        AppSettings.clearKey(NewTrackerCache.getCacheId(mVehicleId));
        // On the positive button it opens the vehicle screen only if the vehicle exists in the
        // local content provider, and finishes in either case.
        CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Vehicle vehicle = Vehicle.get(getContentResolver(), mVehicleId);

                    if (vehicle != null) {
                        Intent intent = new Intent(NewVehicleActivity.this, VehicleActivity.class);
                        intent.putExtra("vehicle_id", mVehicleId);
                        startActivity(intent);
                    }

                    finish();
                }
            }
        };
        CustomDialog customDialog = UiUtil.createCustomDialog(this);
        customDialog.setPositiveButton(null, listener);
        customDialog.setMessage(getString(R.string.tracker_is_installed_message));
        customDialog.setTitle(getString(R.string.congratulations));
        customDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }

    // endregion
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up button goes through onBackPressed so it gets the same
            // confirmation on the SMS step.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used once a posted command has completed, just before finish.
     */
    private void startVehicleActivity(){
        Intent intent = new Intent(this, VehicleActivity.class);
        intent.putExtra("vehicle_id", mVehicleId);
        startActivity(intent);
    }


    /**
     * Chooses the first load: with no vehicle id it adds one, otherwise it goes straight to
     * tracker types and attributes.
     */
    private void prepareInstallation() {
        if(mVehicleId == -1)
            getSupportLoaderManager().restartLoader(ADD_VEHICLE_LOADER,null,this);
        else
            getObjectAttributesAndTrackerTypesFromServer();
    }

    /**
     * Creates the connection once and returns the same one until onPause clears it. Its callbacks
     * refresh vehicles, report a lost connection and react to posted commands.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null)
            return mApiServiceConnection;

        mApiServiceConnection = new ApiServiceConnection(this) {
            @Override
            public void onVehiclesLoaded(Message message) {
                loadVehicles(10000);
            }

            @Override
            public void onConnectionFailed(Message message) {
                Toast.makeText(NewVehicleActivity.this, R.string.message_not_connected, Toast.LENGTH_SHORT).show();
                loadVehicles(10000);
            }

            @Override
            public void onCommandPost(Message message, Command command) {
                // Every posted command is stored, and the vehicle must exist locally; if it does
                // not, the screen closes with an error toast. Only a result that is completed or
                // not supported leads to the success toast, the vehicle screen and finish. Other
                // results wait for a later post.
                if (command == null) return;
                command.writeCommandToDB(NewVehicleActivity.this);
                Vehicle v = Vehicle.get(getContentResolver(), mVehicleId);
                if (v == null) {
                    Log.e(Utils.getMethodName(), "Vehicle with id " + mVehicleId + " does not exist");
                    Toast.makeText(NewVehicleActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                if (!command.isResultNotSupported() && !command.isResultCompleted()) return;
                Toast.makeText(NewVehicleActivity.this, R.string.message_success, Toast.LENGTH_SHORT).show();
                startVehicleActivity();
                finish();
            }

            @Override
            public void onCommandDeleted(Message message, Command command) {
            }
        };
        return mApiServiceConnection;
    }

    /**
     * Writes only non-null values, so the containsKey checks in onRestoreInstanceState leave unset
     * fields as they are.
     */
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
            for (Map.Entry<String, Attribute> attr : mAttributes.entrySet()) {
                // The Image attribute is never saved, so after recreation mAttributes has no Image
                // entry; mPhoto is saved on its own above.
                if(attr.getKey().equals(Attribute.AttributeType.Image.name()))
                    continue;
                // Saved under the attribute's own name. Restore looks up each AttributeType name,
                // so only attributes whose name equals a type name come back.
                savedInstanceState.putParcelable(attr.getValue().getName(), attr.getValue());
            }
        }
        // Always written, even as -1, so restore can read it without a default.
        savedInstanceState.putInt(VEHICLE_ID, mVehicleId);
    }

    /**
     * Restores only the keys that are present, so fields with no saved value keep what onCreate
     * set.
     */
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

            // Rebuilds attributes from the AttributeType names. The map is created only when at
            // least one is found, so otherwise it keeps whatever value it had.
            for (Attribute.AttributeType type : Attribute.AttributeType.values()) {
                if (savedInstanceState.containsKey(type.name())) {
                    if (mAttributes == null)
                        mAttributes = new HashMap<>();
                    mAttributes.put(type.name(), (Attribute) savedInstanceState.getParcelable(type.name()));
                }
            }
            mVehicleId = savedInstanceState.getInt(VEHICLE_ID);
        }

    }

    /**
     * Back acts normally unless the SMS step is resumed; there it asks for confirmation first. The
     * positive button calls the superclass directly, so the check is not run again.
     */
    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().findFragmentByTag("sms_sender_fragment") == null
                || !getSupportFragmentManager().findFragmentByTag("sms_sender_fragment").isResumed())
            try {
                // Exceptions from the superclass back handling are logged, not rethrown.
                super.onBackPressed();
            }
            catch (Exception e) {
                Log.e(NewVehicleActivity.class.getSimpleName(), e.getMessage());
            }
        else {
            CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
                @Override
                public void onClick(CustomDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            NewVehicleActivity.super.onBackPressed();
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        default:
                    }
                }
            };
            CustomDialog confirmAction = UiUtil.createCustomDialog(this);
            confirmAction.setPositiveButton(getString(R.string.back_to_pervious_step), listener);
            confirmAction.setNegativeButton(getString(R.string.cancel), listener);
            confirmAction.setNegativeButtonVisible(true);
            confirmAction.setMessage("Вернуться к предыдущему шагу?");
            confirmAction.show(getSupportFragmentManager(), "custom_dialog_fragment");
        }
    }

    /**
     * Handles only the photo permission request. A grant lets the main fragment fetch an image,
     * and a denial shows a non-cancellable dialog with the gallery permission message and an OK
     * button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final
                                            int[] grantResults) {
        switch (requestCode) {
            case PHOTO_PERMISSIONS_REQUEST:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    rootFragment.getImageForNewObject();
                } else {
                    // permission was denied
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    alertDialogBuilder.setTitle("").setCancelable(false);
                    alertDialogBuilder
                            .setMessage(R.string.need_gallery_permission_please);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
        }
    }


    // START region NewTrackerListener:
    @Override
    public String getApnName() {
        // These accessors let each step fragment read and write the setup state that the activity
        // holds.
        return apnName;
    }

    @Override
    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    @Override
    public String getApnUserName() {
        return apnUserName;
    }

    @Override
    public void setApnUserName(String apnUserName) {
        this.apnUserName = apnUserName;
    }

    @Override
    public String getApnUserPassword() {
        return apnUserPassword;
    }

    @Override
    public void setApnUserPassword(String apnUserPassword) {
        this.apnUserPassword = apnUserPassword;
    }

    @Override
    public Map<String, Attribute> getAttributes() {
        // Returns the field itself. A later attributes load replaces the map rather than changing
        // it, so a reference held by a caller then goes stale.
        return mAttributes;
    }

    @Override
    public String getConfirmedImei() {
        return mConfirmedImei;
    }

    @Override
    public void setConfirmedImei(String confirmedImei) {
        this.mConfirmedImei = confirmedImei;
    }

    @Override
    public String getConfirmedPhone() {
        return mConfirmedPhone;
    }

    @Override
    public void setConfirmedPhone(String confirmedPhone) {
        this.mConfirmedPhone = confirmedPhone;
    }

    @Override
    public String getConfirmedTrackerType() {
        return mConfirmedTrackerType;
    }

    @Override
    public void setConfirmedTrackerType(String trackerType) {
        this.mConfirmedTrackerType = trackerType;
    }

    @Override
    public String getDeviceIMEI() {
        // The IMEI is set through setDeviceId and from the DeviceId attribute.
        return mImei;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.mImei = deviceId;
    }

    @Override
    public String getFuelType() {
        return fuelType;
    }

    @Override
    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    @Override
    public String getGasTankVolume() {
        return gasTankVolume;
    }

    @Override
    public void setGasTankVolume(String gasTankVolume) {
        this.gasTankVolume = gasTankVolume;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public String getPhone() {
        return mPhone;
    }

    @Override
    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    @Override
    public String getPhoto() {
        return mPhoto;
    }

    @Override
    public void setPhoto(String photo) {
        this.mPhoto = photo;
    }

    /**
     * Not part of the listener; returns the same flag that setBaseSetupMode changes, true when the
     * SMS step is skipped.
     */
    public boolean getSkipSMS() {
        return baseSetupMode;
    }

    @Override
    public void setBaseSetupMode(boolean skipSMS) {
        this.baseSetupMode = skipSMS;
    }

    @Override
    public String getStandard100km() {
        return standard100km;
    }

    @Override
    public void setStandard100km(String standard100km) {
        this.standard100km = standard100km;
    }

    @Override
    public String getStandard1m31km3() {
        return standard1m31km3;
    }

    @Override
    public void setStandard1m31km(String standard1m31km3) {
        this.standard1m31km3 = standard1m31km3;
    }

    @Override
    public String getStandard1m3() {
        return standard1m3;
    }

    @Override
    public void setStandard1m3(String standard1m3) {
        this.standard1m3 = standard1m3;
    }

    @Override
    public String getStandard1hr() {
        return standard1hr;
    }

    @Override
    public void setStandard1hr(String standard1hr) {
        this.standard1hr = standard1hr;
    }

    @Override
    public ArrayList<TrackerType> getTrackerTypes() {
        // Null until types come from the cache, from saved state or from the server.
        return mTrackerTypes;
    }

    @Override
    public TrackerType getTrackerType() {
        // Null until a type is chosen or read from the attributes.
        return mSelectedTracker;
    }

    @Override
    public String getTankVolume() {
        return tankVolume;
    }

    @Override
    public void setTankVolume(String tankVolume) {
        this.tankVolume = tankVolume;
    }

    @Override
    public String getVehicleKind() {
        return vehicleKind;
    }

    @Override
    public void setVehicleKind(String vehicleKind) {
        this.vehicleKind = vehicleKind;
    }

    @Override
    public int getVehicleId() {
        // -1 until the server has assigned an id to the new vehicle.
        return mVehicleId;
    }

    // END region NewTrackerListener:

}
