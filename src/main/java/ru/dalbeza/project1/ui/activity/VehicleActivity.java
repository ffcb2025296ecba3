/*
 * Shows the details screen for one tracked vehicle. The vehicle id comes from the starting intent,
 * and the record is read from the content resolver and used to fill the name, type, photo,
 * sensors, access list and tariff views. While the screen is resumed, an ApiServiceConnection
 * polls for vehicle updates: each finished GetVehicles call re-reads the record from the database
 * and schedules the next load. A broadcast receiver and, for the user's own vehicle, a position
 * updater also trigger refreshes. Network work such as loading friends, deleting the vehicle,
 * editing the photo, payment and loading the tariff runs through LoaderManager callbacks chosen by
 * integer loader ids. Everything registered or bound in onResume is released again in onPause.
 */
package ru.dalbeza.project1.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.CurrentUserPositionUpdater;
import ru.dalbeza.project1.controller.IconUpdater;
import ru.dalbeza.project1.controller.NotificationManager;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.GetVehicles;
import ru.dalbeza.project1.controller.api.call.PostCommand;
import ru.dalbeza.project1.controller.loader.AddressLoader;
import ru.dalbeza.project1.controller.loader.CommandListLoader;
import ru.dalbeza.project1.controller.loader.DeleteAccessLoader;
import ru.dalbeza.project1.controller.loader.DeleteUserLoader;
import ru.dalbeza.project1.controller.loader.EditAttributesLoader;
import ru.dalbeza.project1.controller.loader.FriendsLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.TariffCurrentLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.models.Notification;
import ru.dalbeza.project1.models.Tariff;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.fragments.BaseGoogleMapFragment;
import ru.dalbeza.project1.ui.fragments.FragmentCreatedListener;
import ru.dalbeza.project1.ui.fragments.MapUtils;
import ru.dalbeza.project1.ui.fragments.RightVehicleEditFragment2;
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.view.adapter.SensorAdapter;
import ru.dalbeza.project1.ui.view.adapter.VehicleFriendsAdapter;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.YandexMetricaEvents;

/**
 * The activity is itself the click, map-click, loader, fragment, network and icon listener, so it
 * passes `this` to views, loaders, NetworkUtils and IconUpdater rather than creating separate
 * listener objects.
 */
public class VehicleActivity extends BaseActivity implements View.OnClickListener,
        GoogleMap.OnMapClickListener,
        LoaderManager.LoaderCallbacks,
        FragmentCreatedListener,
        NetworkUtils.InternetObserver,
        IconUpdater.IconListener {

    private static final int ADDRESS_UPDATE_THRESHOLD_METERS = 30;
    /**
     * Request code for the contacts permission dialog; onRequestPermissionsResult compares against
     * it to continue to the add-access screen.
     */
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
    private static final int LOCATION_PERMISSIONS_REQUEST = 2;
    /**
     * Bundle key under which mCurrentFragment is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    static final String LAST_FRAGMENT = "userFragment";
    private LayoutInflater layoutInflater;

    /**
     * Created in onCreate, bound in onResume and unbound in onPause; it calls back into
     * setSpecificMarkerIcon and setDefaultMarkerIcon.
     */
    private IconUpdater iconUpdater;
    /**
     * A new receiver is created and registered on every onResume, and onPause unregisters the
     * current one, so registrations stay paired.
     */
    private BroadcastReceiver vehicleReceiver;
    /**
     * True only until the first onResume, which skips the immediate loadVehicles(0) because
     * onServiceConnected already starts the polling loop.
     */
    private boolean firstResume;

    /**
     * Both marker icon callbacks return early while this is null.
     */
    private Marker mGoogleMarker = null;
    /**
     * Stays -1 when the intent has no "vehicle_id" extra; onCreate then finishes if no vehicle is
     * found for that id.
     */
    private int mVehicleId = -1;
    private Vehicle mVehicle;
    /**
     * Passed to loadVehicles after each GetVehicles finish, service connection, connection failure
     * and posted command, so it spaces out the polling loop.
     */
    private int mLoadVehiclesDelay = 10000;
    /**
     * Filled from a string resource id when the API connection fails; the alert menu item shows it
     * only when it is non-empty.
     */
    private String mAlertMessage;
    private ApiServiceConnection mApiServiceConnection;

    private ScrollView scroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores mCurrentFragment from a previous instance before the layout is built.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentFragment = savedInstanceState.getInt(LAST_FRAGMENT);
        }

        setContentView(R.layout.a_vehicle);
        actionBarWithMapBackButton();
        scroll = (ScrollView) findViewById(R.id.scroll_view);
        // Without a vehicle the screen cannot work. The early return after finish() keeps the rest
        // of onCreate from dereferencing a null mVehicle.
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), mVehicleId);
        if (mVehicle == null) {
            Log.e(Utils.getMethodName(), "Vehicle with id " + mVehicleId + " does not exist");
            Toast.makeText(this, R.string.object_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Setting needUpdateData before calling internetStatusChanged makes that call start loader
        // 9 (the access list) at once when online and the vehicle allows security administration.
        needUpdateData = true;
        internetStatusChanged();
        setTitle(mVehicle.name);
        // oldPhotoValue starts as empty, so the first updatePhotoField call decodes any non-empty
        // thumbnail, because the two values then differ.
        photoValue = mVehicle.getThumbnail();
        oldPhotoValue = "";
        photoViewSize = UiUtil.getPhotoViewSize(this);
        firstResume = true;
        // prepareViews assigns accessListView and sensorsListView; later refreshes such as
        // updateSensorView in onResume rely on them being set.
        prepareViews();
        invalidateOptionsMenu();

        // Created here so that onResume can bind it and onPause can unbind it.
        mApiServiceConnection = createApiServiceConnection();
        // Create user position updater
        if (Account.isMyVehicle(mVehicle)) {
            // Only the user's own vehicle gets a position updater. For other vehicles the field
            // stays null, and onResume and onPause check for that.
            createUserPositionUpdater();
        }
        initFieldsWithVehicle();

        iconUpdater = new IconUpdater((getResources()));
        mMapType = AppSettings.getMapType(this);

        checkOnReadNotification(getIntent());
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The tariff block is shown only for vehicles owned by the current user that are not the
        // account's own vehicle id. With a verified email, loader 156 fetches the tariff;
        // otherwise only the unverified-email prompt is shown inside the container.
        tariffBlock = findViewById(R.id.ll_tariff_block);
        tariffBlock.setVisibility(View.GONE);
        if (mVehicle.ownerId == Account.getUserId() && mVehicle.id != Account.getVehicleId()) {
            tariffBlock.setVisibility(View.VISIBLE);
            if (AppSettings.isEmailVerified()) {
                getSupportLoaderManager().restartLoader(156, null, this);
            } else {
                tariffBlock.findViewById(R.id.rl_tariff_progress).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.iv_tariff_logo).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.ll_addon_container).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.ll_no_verified_email).setVisibility(View.VISIBLE);
                tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.VISIBLE);
            }
        }

        // The listener is attached even when the block stays hidden; the click handler in onClick
        // decides where a tap leads.
        tariffBlock.findViewById(R.id.rl_tariff_container).setOnClickListener(this);
        limitFunctionality();
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Re-reads the record each time the screen starts, but keeps the previous object if the
        // lookup returns null, so the views still have data to show.
        Vehicle vehicle = Vehicle.get(getContentResolver(), mVehicleId);
        if (vehicle != null) mVehicle = vehicle;
        initFieldsWithVehicle();
        if (mVehicle.isSecurityAdministrationAllowed()) {
            // Loader 9 fetches the users who have access to this vehicle; restartLoader drops any
            // earlier result so the list is fresh.
            getSupportLoaderManager().restartLoader(9, null, this);
        }

    }

    /**
     * btnRules is null until onCreateOptionsMenu runs. The method is called from both onCreate and
     * onCreateOptionsMenu, so whichever runs later still hides the rules item for limited
     * accounts.
     */
    private void limitFunctionality() {
        if (Account.hasLimitedFunctionality()) {
            if (btnRules != null) {
                btnRules.setVisible(false);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(LAST_FRAGMENT, mCurrentFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes location tracking only for the own vehicle, where the updater exists.
        if (mCurrentUserPositionUpdater != null) {
            mCurrentUserPositionUpdater.start();
        }
        // Binding triggers onServiceConnected in the connection, which schedules the first delayed
        // vehicle load.
        mApiServiceConnection.bindService();
        NetworkUtils.getInstance().registerObserver(this);

        // On later resumes the data may be stale, so an immediate load with delay 0 is requested
        // in addition to the polling.
        if (firstResume) {
            firstResume = false;
        } else {
            mApiServiceConnection.loadVehicles(0);
        }
        initFieldsWithVehicle();
        // The updater is bound before updateVehicle is called, so its icon callbacks can reach
        // this activity.
        iconUpdater.bind(this);
        if (mVehicle != null) {
            iconUpdater.updateVehicle(mVehicle);
        }
        createVehicleReceiver();

        updateSensorView();
        // The tariff block is shown again on each resume for owned vehicles other than the
        // account's own vehicle id, and the tariff is reloaded when the email is verified.
        if (!(mVehicle.ownerId == Account.getUserId() && mVehicle.id != Account.getVehicleId())) { // у чужого объекта этой фигни быть не должно
            return;
        }
        tariffBlock.setVisibility(View.VISIBLE);
        if (AppSettings.isEmailVerified()) {
            getSupportLoaderManager().restartLoader(156, null, this);
        } else {
            tariffBlock.findViewById(R.id.rl_tariff_progress).setVisibility(View.GONE);
            tariffBlock.findViewById(R.id.iv_tariff_logo).setVisibility(View.GONE);
            tariffBlock.findViewById(R.id.ll_addon_container).setVisibility(View.GONE);
            tariffBlock.findViewById(R.id.ll_no_verified_email).setVisibility(View.VISIBLE);
            tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes in reverse what onResume started: location updates, service binding, network
        // observer, broadcast receiver and icon updater.
        if (mCurrentUserPositionUpdater != null) {
            mCurrentUserPositionUpdater.stop();
        }
        if (mApiServiceConnection != null) {
            mApiServiceConnection.unbindService();
        }
        NetworkUtils.getInstance().unregisterObserver(this);
        if (vehicleReceiver != null) {
            unregisterReceiver(vehicleReceiver);
        }
        iconUpdater.unbind();
    }

    /**
     * The anonymous subclass turns connection events into a polling loop. Connecting schedules a
     * load after mLoadVehiclesDelay, and each finished GetVehicles call refreshes the screen from
     * the database and schedules the next load. Calls are matched by exact class, so subclasses of
     * PostCommand or GetVehicles take neither branch.
     */
    private ApiServiceConnection createApiServiceConnection() {
        return new ApiServiceConnection(this) {
            @Override
            public void onPendingApiCall(ApiCall call) {
                super.onPendingApiCall(call);
                // Refreshes the options menu whenever a call is queued, which runs
                // onPrepareOptionsMenu again.
                invalidateOptionsMenu();
            }

            @Override
            public void onApiCallFinish(ApiCall call) {
                super.onApiCallFinish(call);
                if (call.getClass() == PostCommand.class) {
                    invalidateOptionsMenu();
                } else if (call.getClass() == GetVehicles.class) {
                    updateVehicle();
                    loadVehicles(mLoadVehiclesDelay);
                }
            }

            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                loadVehicles(mLoadVehiclesDelay);
            }

            @Override
            public void onConnectionFailed(Message msg) {
                // msg.arg1 is used as a string resource id for the alert text. A load is still
                // scheduled, so polling keeps going after a failure.
                mAlertMessage = getString(msg.arg1);
                loadVehicles(mLoadVehiclesDelay);
                initFieldsWithVehicle();
            }

            @Override
            public void onCommandPost(Message msg, Command command) {
                Log.d(Utils.getMethodName(), "command created " + command.resultText);
                // A posted command schedules a delayed reload so the screen picks up the vehicle
                // state after the command.
                loadVehicles(mLoadVehiclesDelay);
            }
        };
    }

    /**
     * Reloads the vehicle from the database after an update. For the account's own vehicle, the
     * fresh record gets the updater's current location and the address already on screen, so the
     * locally known position is kept. If the lookup returns null, the old object stays and only
     * the views are refreshed.
     */
    private void updateVehicle() {
        Vehicle v = Vehicle.get(getContentResolver(), mVehicle.id);
        if (v != null) {
            if (mVehicle != null && mVehicle.id != null) {
                if (mVehicle.id == Account.getVehicleId()) {
                    v.overrideUserLocationAndSensors(mCurrentUserPositionUpdater.getLocation(), mVehicle.address);
                }
            }
            mVehicle = v;
        }
        initFieldsWithVehicle();
        updateSensorView();
    }

    /**
     * Assigned in onCreateOptionsMenu and null before it, which limitFunctionality checks for.
     */
    private MenuItem btnRules;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vehicle, menu);
        btnRules = menu.findItem(R.id.action_set_rules);
        limitFunctionality();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs again after each invalidateOptionsMenu, for example when an API call is queued or a
        // PostCommand finishes.
        prepareMenuButtons();
        return true;
    }

    private void prepareMenuButtons() {
        if (mVehicle != null) {
            // Makes the rules item visible again for accounts without limited functionality,
            // undoing any hiding done earlier.
            if (!Account.hasLimitedFunctionality()) {
                btnRules.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // Every item, handled or not, leads to a return value of true, so the selection is always
        // treated as consumed.
        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_set_rules:
                intent = new Intent(this, RuleListActivity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                startActivity(intent);
                break;
            case R.id.action_alert:
                onAlertItemClicked(item);
                break;
            case R.id.action_delete:
                // The positive button starts loader 7, which deletes or hides the vehicle;
                // handleDeletingUserData then finishes the screen on success. The negative button
                // only dismisses the dialog.
                CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getSupportLoaderManager().restartLoader(7, null, VehicleActivity.this);
                                customDialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                customDialog.dismiss();
                                break;
                        }
                    }
                };
                // The same flag selects both the button label and the message, so the dialog reads
                // consistently as either hiding or deleting.
                boolean isHidingObject = mVehicle.needsIgnoringLabel();
                CustomDialog customDialog = UiUtil.createCustomDialog(this);
                customDialog.setPositiveButton(getString(isHidingObject ? R.string.hide : R.string.delete), listener);
                customDialog.setNegativeButton(getString(R.string.cancel), listener);
                customDialog.setNegativeButtonVisible(true);
                customDialog.setMessage(getString(
                        isHidingObject ? R.string.message_hide_vehicle : R.string.message_delete_vehicle));
                customDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
                break;
        }
        return true;
    }

    private void onAlertItemClicked(MenuItem item) {
        // Shows nothing while no connection failure has stored a message.
        if (mAlertMessage != null && !mAlertMessage.isEmpty()) {
            Utils.createSimpleAlertBuilder(this, mAlertMessage).show();
        }
    }

    private void onShowOnMapClicked(MenuItem item) {
        showVehicleOnMap();
    }

    private void showVehicleOnMap() {
        // Stores the selection before starting MapActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing MapActivity in the task and closes the activities above it.
        AppSettings.setSelectedVehicleId(this, mVehicle.id);
        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapIntent);
    }

    private ViewGroup setValue(int id, String title, String value) {
        // Convenience overloads that keep the title visible.
        return setValue(id, title, value, false);
    }

    private ViewGroup setValue(int id, String title1, Date date) {
        return setValue(id, title1, date, false);
    }

    /**
     * A null or empty value hides the whole unit. A non-empty value makes it visible again.
     */
    private ViewGroup setValue(final int id, String title, String value, boolean hideTitle) {
        // The unit must contain views with ids title and value; for a non-empty value, hideTitle
        // hides the title instead of setting its text.
        ViewGroup logicalUnit = (ViewGroup) findViewById(id);
        if (value == null || value.isEmpty()) {
            logicalUnit.setVisibility(View.GONE);
        } else {
            logicalUnit.setVisibility(View.VISIBLE);
            TextView titleTextView = (TextView) logicalUnit.findViewById(R.id.title);
            if (hideTitle) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setText(title);
            }
            TextView valueTextView = (TextView) logicalUnit.findViewById(R.id.value);
            valueTextView.setText(value);
        }
        return logicalUnit;
    }

    private ViewGroup setValue(int id, String resTitle, Date date, boolean noTitle) {
        // A null date hides the unit. Otherwise the title (unless noTitle), the elapsed time from
        // DateHelper.formatTimeElapsed and the short date are filled in.
        ViewGroup logicalUnit = (ViewGroup) findViewById(id);
        if (date == null) {
            logicalUnit.setVisibility(View.GONE);
        } else {
            TextView title = (TextView) logicalUnit.findViewById(R.id.title);
            if (noTitle) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(resTitle);
            }
            TextView elapsed = (TextView) logicalUnit.findViewById(R.id.elapsed);
            elapsed.setText(DateHelper.formatTimeElapsed(date));
            TextView dateTime = (TextView) logicalUnit.findViewById(R.id.value);
            dateTime.setText(DateHelper.formatShortDate(date));
        }
        return logicalUnit;
    }

    private String getOnlineStatusDescription() {
        // Maps each known online status to its string resource. Any other status gives null, which
        // the setValue overloads treat as hiding the unit.
        switch (mVehicle.onlineStatus) {
            case Online:
                return getString(R.string.online_status_online);
            case Offline:
                return getString(R.string.online_status_offline);
            case Never:
                return getString(R.string.online_status_never);
            case ServiceIsBlocked:
                return getString(R.string.online_status_service_is_blocked);
            case NoService:
                return getString(R.string.online_status_no_service);
            case Dumping:
                return getString(R.string.online_status_dumping);
            case PositionIsOutOfDate:
                return getString(R.string.online_status_position_is_out_of_date);
            default:
                return null;
        }
    }

    /**
     * Returns null for a vehicle that is stopped (speed null or 0) or has no course, so no
     * direction is shown while it is not moving.
     */
    public String getCourseDescription() {
        Integer course = mVehicle.course;
        if ((mVehicle.speed == null || mVehicle.speed == 0) || course == null) {
            return null;
        }
        // Buckets of 22 degrees index the 16-entry table. Course 90 gives 90 / 22 = 4, which is
        // east, and course 200 gives 9, which is south-west. Courses from 352 up give 16, which
        // wraps around to the start of the table, north.
        int index = (course / 22) % mCourseResourceIds.length;
        if (mCourseResourceIds.length <= index) {
            return null;
        }
        return getString(mCourseResourceIds[index]);
    }

    public String getSpeed() {
        // Needs both speed and course. For example, a speed of 42 gives "42 " followed by the km/h
        // string.
        if (mVehicle.speed == null || mVehicle.course == null) {
            return null;
        }
        return mVehicle.speed.toString() + " " + getString(R.string.kmph);
    }

    public String getCoordinates() {
        // Joins the two values with toString, for example 55.75 and 37.61 give "55.75, 37.61"; if
        // either is missing, the result is null.
        if (mVehicle.lat == null || mVehicle.lng == null) {
            return null;
        }
        return mVehicle.lat.toString() + ", " + mVehicle.lng.toString();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the clicked view's id. Ids without a case are ignored.
        switch (v.getId()) {
            case R.id.vehicle_name:
                // Opening the vehicle editor needs a connection; offline, only an alert is shown.
                if (App.getInstance().hasInternetConnection()) {
                    startVehicleEditor();
                } else {
                    Utils.createSimpleAlertBuilder(this, getString(R.string.message_not_connected)).show();
                }
                break;

            case R.id.rl_object_coordinates:
                App.getInstance().navigateToVehicle(this, mVehicle);
                break;

            case R.id.change_access:
                Bundle bundle = new Bundle();
                // The operator id is read from a tag that VehicleFriendsAdapter stores on the
                // row's view. It is unboxed into the bundle for RightVehicleEditFragment2, which
                // is shown over the content under the tag "vehicle_rights".
                Integer operatorId = (Integer) v.getTag(VehicleFriendsAdapter.OPERATOR_ID_TAG);
                bundle.putInt("operator_vehicle_id", operatorId);
                bundle.putInt("vehicle_id", mVehicleId);
                addWithRemoveFragment(RightVehicleEditFragment2.class, "vehicle_rights", bundle);
                break;
            case R.id.add_access:
                checkAddAccessContactPermissions();
                break;
            case R.id.tracking_intervals:
                intent = new Intent(this, TrackerIntervalListActivity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                startActivity(intent);
                break;
            case R.id.rl_tariff_container:
                // With a verified email, an inactive vehicle tariff opens the balance dialog and
                // returns; an active or not yet loaded tariff opens TariffActivity. Without
                // verification, the settings screen opens with the email field focused and no
                // email dialog.
                if (AppSettings.isEmailVerified()) {
                    if (currentTariff != null && !currentTariff.isVehicleTariffActive()) {
                        UiUtil.createBalanceDialog(false, true, 0.0F, this, this, layoutInflater);
                        return;
                    }
                    intent = new Intent(this, TariffActivity.class);
                    intent.putExtra("vehicle_id", mVehicleId);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, false);
                    intent.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, true);
                    startActivity(intent);
                }
                break;
            case R.id.photo_delete_button:
                // Removing the photo uses the same save path as choosing one, with an empty value.
                saveChangedPhoto("");
                break;
            case R.id.photo_edit_button:
                // Returns without opening the picker when the photo permission check fails. The
                // picked image comes back in onActivityResult under GALLERY_REQUEST.
                if (!UiUtil.checkPhotoPermission(this)) return;
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, GALLERY_REQUEST);
                break;
        }
    }

    public void removeAccessOperator(int operatorId) {
        // Loader 11 removes this operator's access. Its result carries the operator id, which
        // handleAccessData uses to drop the row from the list.
        showProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("operatorId", operatorId);
        getSupportLoaderManager().restartLoader(11, bundle, this);
    }

    /**
     * Shows a fragment over the whole content area. An existing fragment with the same tag is
     * removed in the same transaction, so only one copy stays. The new instance is created through
     * its no-argument constructor, and the back stack entry lets Back pop it. The action bar is
     * hidden before the fragment is added.
     */
    private void addWithRemoveFragment(Class fragmentClass, String tagName, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentByTag(tagName);
        if (fragment != null) {
            transaction.remove(fragment);
        }

        getSupportActionBar().hide();

        try {
            Fragment f = (Fragment) Class.forName(fragmentClass.getName()).newInstance();
            f.setArguments(args);
            transaction.add(android.R.id.content, f, tagName);
            transaction.addToBackStack(tagName);
        } catch (Exception e) {
            // in case of error do nothing
        }

        transaction.commit();
    }

    private void startVehicleEditor() {
        // Opens NewVehicleActivity with the same "vehicle_id" extra this screen was started with.
        Intent i = new Intent(this, NewVehicleActivity.class);
        i.putExtra("vehicle_id", mVehicleId);
        startActivity(i);
    }

    public static final int FINGER_RELEASED = 0;
    public static final int FINGER_TOUCHED = 1;
    public static final int FINGER_DRAGGING = 2;
    public static final int FINGER_UNDEFINED = 3;

    @Override
    public void onMapClick(LatLng latLng) {
        onShowOnMapClicked(null);
    }

    @Override
    public void onFragmentCreated() {
    }

    /**
     * Sixteen entries, indexed by course / 22 in getCourseDescription. Each direction except north
     * takes two adjacent slots, and north takes both ends, so for example course 330 gives index
     * 15, which is north.
     */
    final int[] mCourseResourceIds = {
            R.string.direction_north,
            R.string.direction_north_east,
            R.string.direction_north_east,
            R.string.direction_east,
            R.string.direction_east,
            R.string.direction_south_east,
            R.string.direction_south_east,
            R.string.direction_south,
            R.string.direction_south,
            R.string.direction_south_west,
            R.string.direction_south_west,
            R.string.direction_west,
            R.string.direction_west,
            R.string.direction_north_west,
            R.string.direction_north_west,
            R.string.direction_north,
    };

    private int fingerState = FINGER_RELEASED;


    /**
     * True means the access list still has to be loaded, so internetStatusChanged reloads it when
     * the connection returns. Handlers clear it on a result and set it again when the failure was
     * an UnknownHostException.
     */
    private boolean needUpdateData = false;

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader ids: 9 loads the access list, 8 the address of the current position, 7 deletes
        // the vehicle, 6 its command list, 11 removes an access, 24 edits attributes, 160 makes a
        // payment and 156 loads the tariff. Any other id yields null.
        switch (id) {
            case 9:
                // The loading bar shown here is hidden in onLoadFinished when loader 9 delivers.
                showLoadingBar();
                Map<String, Object> params = new HashMap<>();
                params.put("vehicle_id", mVehicleId);

                return new FriendsLoader(this, params, 1);
            case 8:
                return new AddressLoader(this, mCurrentUserPositionUpdater.getLocation());
            case 7:
                showProgressDialog();
                // needsIgnoring is passed along, so the same loader serves both the hide and the
                // delete choice of the dialog.
                return new DeleteUserLoader(this, mVehicle.id, mVehicle.needsIgnoring());
            case 6:
                return new CommandListLoader(this, mVehicle.id);
            case 11:
                showProgressDialog();
                // args must hold "operatorId"; removeAccessOperator is the caller in this activity
                // that builds it.
                return new DeleteAccessLoader(this, args.getInt("operatorId"), mVehicleId);

            case 24:
                showProgressDialog();
                // The list comes from the bundle built by saveChangedPhoto.
                ArrayList<Attribute> attrs = args.getParcelableArrayList("attrs");
                return new EditAttributesLoader(this, attrs);

            case 160:
                showProgressDialog();
                float payment = args.getFloat("payment");

                return new PaymentLoader(this, payment);

            case 156:
                ((TextView) tariffBlock.findViewById(R.id.tv_tariff_title)).setText(getString(R.string.tariff));
                tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.rl_tariff_progress).setVisibility(View.VISIBLE);
                tariffBlock.findViewById(R.id.tv_no_info).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.tv_limited_service).setVisibility(View.GONE);

                tariffBlock.findViewById(R.id.ll_no_verified_email).setVisibility(View.GONE);
                ((LinearLayout) tariffBlock.findViewById(R.id.ll_addon_container)).removeAllViews();

                return new TariffCurrentLoader(this, mVehicleId);
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The progress dialog is hidden before dispatching, for every loader id. Ids without a
        // case, such as 6, are not handled further.
        hideProgressDialog();

        switch (loader.getId()) {
            case 9:
                hideLoadingBar();
                handleGetFriendsData(data);
                break;
            case 8:
                handleMyAddressData(data);
                break;
            case 7:
                handleDeletingUserData(data);
                break;
            case 160:
                hideProgressDialog();
                UiUtil.handlePayment(this, data);
                break;
            case 11:
                handleAccessData(data);
                break;
            case 24:
                handleEditPhoto(data);
                break;
            case 156:
                handleTariff(data);
                break;
        }
    }

    /**
     * The result's data is the id of the operator whose access was removed. The first friend with
     * that id is dropped, the list gets a new adapter, and the cache and analytics event are
     * updated; ids not in the list change nothing. On an API error the message is shown, and a
     * failed host lookup marks the list for reloading when the network returns.
     */
    private void handleAccessData(Object data) {
        needUpdateData = false;
        AsyncResult<Integer> result = (AsyncResult<Integer>) data;
        if (result.getData() != null) {
            if (vehicleAccessUsers != null) {
                int operatorId = result.getData();
                for (int i = 0; i < vehicleAccessUsers.size(); i++) {
                    Friend friend = vehicleAccessUsers.get(i);
                    if (friend.getId() == operatorId) {
                        vehicleAccessUsers.remove(i);
                        final VehicleFriendsAdapter vehicleFriendsAdapter = new VehicleFriendsAdapter(vehicleAccessUsers, VehicleActivity.this);
                        accessListView.setAdapter(vehicleFriendsAdapter);
                        UiUtil.setListViewHeightBasedOnChildren(accessListView);
                        updateAccessCache();
                        YandexMetricaEvents.sendEvent("Access delete", mVehicle, null);
                        return;
                    }
                }
            }
        } else if (result.getApiException() != null) {
            Toast.makeText(this, getString(result.getApiException().getMessageResourceId()), Toast.LENGTH_LONG).show();
            if (result.getApiException().getCause() instanceof UnknownHostException) {
                needUpdateData = true;
                showLoadingBar();
            }
        }
    }

    private void handleGetFriendsData(Object data) {

        needUpdateData = false;
        // On success the server list replaces the local one, and the views and cache follow. On
        // error the access section is hidden only if there is nothing to show yet; a host lookup
        // failure also leaves the loading bar up and waits for internetStatusChanged to retry.
        AsyncResult<List<Friend>> result = (AsyncResult<List<Friend>>) data;
        if (result.getApiException() == null) {
            vehicleAccessUsers = result.getData();
            updateAccessListView();
            updateAccessCache();
        } else {
            if (vehicleAccessUsers == null || vehicleAccessUsers.size() == 0) {
                findViewById(R.id.access_layout).setVisibility(View.GONE);
            }
            if (result.getApiException().getCause() instanceof UnknownHostException) {
                needUpdateData = true;
                showLoadingBar();
                Toast.makeText(this, getString(result.getApiException().getMessageResourceId()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The cache row is keyed by Friend.getAccessCacheId for this vehicle. An empty or null list
     * deletes the row; otherwise the list is stored as JSON made by the app's Gson instance.
     */
    private void updateAccessCache() {
        if (vehicleAccessUsers == null || vehicleAccessUsers.size() == 0) {
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{Friend.getAccessCacheId(mVehicleId)};
            App.getInstance().getContentResolver().delete(DBContentProvider.CACHE_CONTENT_ID_URI_BASE,
                    whereClause, whereArgs);
        } else {
            String data = AppSettings.getGson().toJson(vehicleAccessUsers);
            Cache cache = new Cache(Friend.getAccessCacheId(mVehicleId), data);
            App.getInstance().getContentResolver().insert(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, cache.getValues());
        }
    }

    private List<Friend> vehicleAccessUsers;
    private ListView accessListView;

    private void updateAccessListView() {
        // Without security administration rights the whole access section stays hidden. With
        // rights but no users, only the empty-state label is shown.
        if (!mVehicle.isSecurityAdministrationAllowed()) {
            findViewById(R.id.access_layout).setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.access_layout).setVisibility(View.VISIBLE);
        }
        if (vehicleAccessUsers != null && vehicleAccessUsers.size() > 0) {
            findViewById(R.id.access_layout_lv).setVisibility(View.VISIBLE);
            findViewById(R.id.access_layout_tv).setVisibility(View.VISIBLE);
            VehicleFriendsAdapter vehicleFriendsAdapter = new VehicleFriendsAdapter(vehicleAccessUsers, this);
            accessListView.setAdapter(vehicleFriendsAdapter);
            UiUtil.setListViewHeightBasedOnChildren(accessListView);
            findViewById(R.id.empty_access_tv).setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty_access_tv).setVisibility(View.VISIBLE);
        }
    }

    private void deleteFriendsWithoutPhones(List<Friend> friends) {
        if (friends != null && !friends.isEmpty()) {
            Iterator<Friend> iter = friends.iterator();
            while (iter.hasNext()) {
                Friend currentFriend = iter.next();
                if (currentFriend.phones == null || currentFriend.phones.size() == 0) {
                    iter.remove();
                }
            }
        }
    }

    private CurrentUserPositionUpdater mCurrentUserPositionUpdater;

    private void createUserPositionUpdater() {
        // On each location update, the vehicle object gets the new location (with no address), and
        // then the fields and marker icon are refreshed. Updates without a location are ignored.
        mCurrentUserPositionUpdater = new CurrentUserPositionUpdater(this) {
            @Override
            protected void onLocationUpdated() {
                if (mCurrentUserPositionUpdater.getLocation() == null) return;
                mVehicle.overrideUserLocationAndSensors(getLocation(), null);
                initFieldsWithVehicle();
                iconUpdater.updateVehicle(mVehicle);
            }
        };
    }

    private void handleMyAddressData(Object data) {
    }

    private void handleDeletingUserData(Object data) {

        // true means the server removed the vehicle, so the local row is deleted and the screen
        // closes. false shows a generic error. Null data with an API exception shows that
        // exception's message.
        AsyncResult<Boolean> result = (AsyncResult<Boolean>) data;
        if (result.getData() != null) {
            if (result.getData()) {
                Toast.makeText(this, getString(R.string.message_success), Toast.LENGTH_SHORT).show();
                deleteVehicleFromDB();
                finish();
            } else {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        } else if (result.getApiException() != null) {

            Toast.makeText(this, getString(result.getApiException().getMessageResourceId()), Toast.LENGTH_LONG).show();
        }
    }

    private void deleteVehicleFromDB() {
        // The delete runs in a transaction. Observers of VEHICLE_CONTENT_URI are notified inside
        // the try block, and endTransaction in finally commits because the transaction was marked
        // successful, or rolls back if an exception was thrown before that.
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Cannot access to db");
        }
        db.beginTransaction();
        try {
            db.delete("vehicles", BaseColumns._ID + "=" + mVehicleId, null);
            db.setTransactionSuccessful();
            getContentResolver().notifyChange(DBContentProvider.VEHICLE_CONTENT_URI, null);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Called once from onCreate and afterwards by NetworkUtils while this activity is registered
     * between onResume and onPause. It only acts when the connection is up and a reload is still
     * pending.
     */
    @Override
    public void internetStatusChanged() {

        if (NetworkUtils.getInstance().isInternetAvailable() && needUpdateData) {
            if (mVehicle.isSecurityAdministrationAllowed()) {
                getSupportLoaderManager().restartLoader(9, null, this);
            }

        }
    }

    private BaseGoogleMapFragment mGoogleMapFragment;

    private int mCurrentFragment;

    private int mMapType;

    @Override
    public void setSpecificMarkerIcon(final Vehicle vehicle, final Bitmap icon) {
        if (mGoogleMapFragment == null)
            return;
        if (mGoogleMarker == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGoogleMarker.setIcon(MapUtils.getCircleBitmapAsBitmapDescriptor(VehicleActivity.this, icon));
            }
        });
    }

    @Override
    public void setDefaultMarkerIcon(final Vehicle vehicle) {
        if (mGoogleMapFragment == null)
            return;
        if (mGoogleMarker == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGoogleMarker.setIcon(mGoogleMapFragment.getMarkerIconWithLabel(vehicle, true));
            }
        });
    }

    private void createVehicleReceiver() {
        // The string "vehicle_id_updated" is both the action and the extra key holding the id.
        // Broadcasts without extras, or for another vehicle (the default -1 never matches a real
        // id), are ignored.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("vehicle_id_updated");
        vehicleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("vehicle_id_updated")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) return;
                    int vehicleId = bundle.getInt("vehicle_id_updated", -1);
                    if (vehicleId == mVehicleId) {
                        updateVehicle();
                    }
                }
            }
        };
        registerReceiver(vehicleReceiver, filter);
    }

    private ListView sensorsListView;

    private void updateSensorView() {
        // The sensor map's values are copied into a list and sorted in their natural order, so the
        // sensor type has to be Comparable. A vehicle without sensors hides the whole section.
        if (mVehicle.getSensors() == null || mVehicle.getSensors().size() == 0) {
            findViewById(R.id.sensors_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sensors_layout).setVisibility(View.VISIBLE);
            List sensorList = new ArrayList<>(mVehicle.getSensors().values());
            Collections.sort(sensorList);
            SensorAdapter sensorsAdapter = new SensorAdapter(this, sensorList);
            sensorsListView.setAdapter(sensorsAdapter);
            UiUtil.setListViewHeightBasedOnChildren(sensorsListView);
        }
    }

    private void checkOnReadNotification(Intent intent) {
        // Runs only when the screen was opened from a notification that carries its "_id". That
        // notification is marked read, written back, and the message status is updated to "Read".
        if (intent.hasExtra("_id")) {
            Notification notification = Notification.getNotificationById(intent.getIntExtra("_id", -1));
            notification.setRead(true);
            Notification.writeNotificationToDb(notification);
            NotificationManager.getInstance().updateMessagesStatus("Read");
        }
    }

    private void prepareViews() {
        // Finds the list views and wires the click listeners that do not depend on later data. The
        // schedule row is shown and clickable only when the vehicle allows setting up a schedule.
        findViewById(R.id.add_access).setOnClickListener(this);
        accessListView = (ListView) findViewById(R.id.access_layout_lv);
        sensorsListView = (ListView) findViewById(R.id.sensors_layout_lv);
        RelativeLayout trackingIntervals = (RelativeLayout) findViewById(R.id.tracking_intervals);
        View trackingIntervalsDivider = findViewById(R.id.tracking_intervals_divider);
        if (mVehicle == null || !mVehicle.isAllowSetupSchedule()) {
            trackingIntervals.setVisibility(View.GONE);
            trackingIntervalsDivider.setVisibility(View.GONE);
        } else {
            trackingIntervals.setVisibility(View.VISIBLE);
            trackingIntervals.setOnClickListener(this);
            TextView title = (TextView) trackingIntervals.findViewById(R.id.text_view);
            title.setText(R.string.tracking_timetable);
            trackingIntervalsDivider.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.photo_edit_button).setOnClickListener(this);
        findViewById(R.id.photo_delete_button).setOnClickListener(this);
    }

    /**
     * Refreshes all vehicle-dependent views from mVehicle; it runs on create, start, resume and
     * every update. The type label defaults to tracker. Smartphone keeps the tracker access title
     * unless it is the own vehicle, while Vehicle and Truck use the vehicle title. The name row
     * only gets its click listener and arrow when the setup screen is reachable.
     */
    private void initFieldsWithVehicle() {
        String vehicleType = mVehicle.vehicleKind;
        int resId = R.string.type_tracker, titleId = R.string.tracker_seen_on_map;
        if (vehicleType != null) {
            if (vehicleType.equals("Smartphone")) {
                resId = R.string.type_smartphone;
                if (mVehicle.isOwnVehicle) {
                    titleId = R.string.me_seen_on_map;
                }
            } else if (vehicleType.equals("Vehicle")) {
                resId = R.string.type_vehicle;
                titleId = R.string.vehicle_seen_on_map;
            } else if (vehicleType.equals("Truck")) {
                resId = R.string.type_truck;
                titleId = R.string.vehicle_seen_on_map;
            }
        }
        ((TextView) findViewById(R.id.vehicle_title)).setText(getString(resId));
        ((TextView) findViewById(R.id.access_layout_tv)).setText(titleId);
        View nameBlock = findViewById(R.id.vehicle_name);
        updatePhotoField();
        if (mVehicle.canProcessToObjectSetupScreen()) {
            nameBlock.setOnClickListener(this);
        } else {
            nameBlock.findViewById(R.id.arrow).setVisibility(View.GONE);
        }
        String publicNumber = mVehicle.getPublicNumber(null);
        String brand = mVehicle.getBrand(null);
        setValue(R.id.vehicle_public_number, getString(R.string.public_number), publicNumber);
        setValue(R.id.vehicle_brand, getString(R.string.vehicle_brand), brand);
        View liner = findViewById(R.id.pn_brand_divider);
        // The divider appears only when both values are non-null. An empty string counts as
        // present here even though setValue hides its unit.
        if(publicNumber != null && brand != null) {
            liner.setVisibility(View.VISIBLE);
        } else {
            liner.setVisibility(View.GONE);
        }
        View info = findViewById(R.id.object_info_block);
        // The shared info block is filled by the vehicle itself, and its coordinates row is then
        // made clickable to start navigation.
        mVehicle.infoObjectViewForListView(info, getBaseContext(), false, true);
        RelativeLayout coordinates = (RelativeLayout) info.findViewById(R.id.rl_object_coordinates);
        coordinates.setOnClickListener(this);
    }

    private int photoViewSize;
    /**
     * Holds the last decoded base64 value, so updatePhotoField decodes and scales the bitmap again
     * only when photoValue changes.
     */
    private String oldPhotoValue;
    private String photoValue;
    private final int GALLERY_REQUEST = 555;
    /**
     * Holds the value being saved until the server confirms it; handleEditPhoto then copies it
     * into photoValue.
     */
    private String justChosenPhotoValue;

    private void updatePhotoField() {
        LinearLayout lnView = (LinearLayout) findViewById(R.id.photo_container);
        // The photo section exists only for the user's own vehicle.
        if (!mVehicle.isOwnVehicle) {
            lnView.setVisibility(View.GONE);
            return;
        }
        lnView.setVisibility(View.VISIBLE);
        ImageView photo = (ImageView) findViewById(R.id.device_photo);
        TextView noPhoto = (TextView) findViewById(R.id.no_photo_label);
        ImageView buttonDelete = (ImageView) findViewById(R.id.photo_delete_button);
        if (this.photoValue == null || this.photoValue.isEmpty()) {
            oldPhotoValue = "";
            photo.setVisibility(View.GONE);
            noPhoto.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.GONE);
            return;
        }
        // Skips decoding when the value is unchanged. A value that fails to decode leaves the
        // previous image but still shows the photo view.
        if (!this.photoValue.equals(oldPhotoValue)) {
            oldPhotoValue = this.photoValue;
            Bitmap bm = UiUtil.getBitmapFromBase64(oldPhotoValue);
            if (bm != null) {
                photo.setImageBitmap(UiUtil.scaleBitmapToDimen(bm, photoViewSize));
            }
        }
        photo.setVisibility(View.VISIBLE);
        noPhoto.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case GALLERY_REQUEST:
                // A cancelled pick does nothing. After a successful pick, the image is sampled,
                // rotated, compressed and encoded as base64; a null at either stage is turned into
                // an exception. Any failure hides the progress dialog and shows the
                // incorrect-photo toast. On success the dialog stays up until loader 24 finishes.
                if (resultCode == RESULT_OK) {
                    showProgressDialog();
                    Uri selectedImage = imageReturnedIntent.getData();
                    String base64 = null;
                    try {
                        Bitmap bitmapImage = UiUtil.handleSamplingAndRotationBitmap(
                                getContentResolver(), selectedImage);
                        if (bitmapImage == null) throw new IllegalArgumentException();
                        base64 = UiUtil.convertBitmapToBase64(
                                UiUtil.compressTrackerPhotoBitmap(bitmapImage));
                        if (base64 == null) throw new IllegalArgumentException();
                        justChosenPhotoValue = base64;
                        saveChangedPhoto(justChosenPhotoValue);
                    } catch (Exception e) {
                        hideProgressDialog();
                        Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void saveChangedPhoto(final String value) {
        // The value is remembered before the request so the success handler can apply it. The
        // bundle carries a one-element list with an Image attribute for this vehicle, which loader
        // 24 sends.
        justChosenPhotoValue = value;
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("attrs", new ArrayList<Attribute>() {{
            add(new Attribute()
                    .setName(Attribute.AttributeType.Image.name())
                    .setVehicleId(mVehicleId)
                    .setValue(value));
        }});
        getSupportLoaderManager().restartLoader(24, bundle, this);
    }

    private void handleEditPhoto(Object data) {
        // Every value in the returned object must be "Success" for the photo to be accepted. On
        // acceptance the pending value becomes the shown photo and an immediate vehicle reload is
        // requested; otherwise the old photo stays and a toast is shown.
        AsyncResult<JSONObject> result = (AsyncResult<JSONObject>) data;
        if (result.getData() != null) {
            try {
                if (hasInvalidResult(result.getData())) {
                    Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                return;
            }
            photoValue = justChosenPhotoValue;
            updatePhotoField();
            mApiServiceConnection.loadVehicles(0);
        } else if (result.getApiException() != null) {
            Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true as soon as any value is not equal to the string "Success". Non-string values
     * count as invalid. An empty object returns false. For example, {"Image":"Success"} gives
     * false and {"Image":"Error"} gives true.
     */
    private boolean hasInvalidResult(JSONObject data) throws JSONException {
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if(!data.get(key).equals("Success")) {
                return true;
            }
        }
        return false;
    }

    private LinearLayout tariffBlock;
    private Tariff currentTariff;

    /**
     * Starts by hiding every part of the tariff block, then shows exactly one state: the no-info
     * label on an error or missing data, the logo with addon rows for an active tariff, or the
     * limited-service label otherwise. currentTariff is set only when data arrives and is later
     * read by the tariff click handler.
     */
    private void handleTariff(Object data) {
        AsyncResult<Tariff> result = (AsyncResult<Tariff>) data;
        tariffBlock.findViewById(R.id.rl_tariff_progress).setVisibility(View.GONE);
        tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.GONE);
        tariffBlock.findViewById(R.id.iv_tariff_logo).setVisibility(View.GONE);
        tariffBlock.findViewById(R.id.ll_addon_container).setVisibility(View.GONE);
        View noInfo = tariffBlock.findViewById(R.id.tv_no_info);
        View limited = tariffBlock.findViewById(R.id.tv_limited_service);
        noInfo.setVisibility(View.GONE);
        limited.setVisibility(View.GONE);
        if (!UiUtil.checkAsyncResultErrors(this, result)) {
            noInfo.setVisibility(View.VISIBLE);
            return;
        }
        Tariff tariff = result.getData();
        if (tariff == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            noInfo.setVisibility(View.VISIBLE);
            return;
        }
        currentTariff = tariff;
        ((TextView) tariffBlock.findViewById(R.id.tv_tariff_title)).setText(String.format("%s - %s",
                getString(R.string.tariff), tariff.getTariffBaseName()));
        if (tariff.isVehicleTariffActive()) {
            Bitmap bitmap = UiUtil.getBitmapFromBase64(tariff.getBase64Icon());
            if (bitmap != null) {
                ImageView tariffLogo = (ImageView) tariffBlock.findViewById(R.id.iv_tariff_logo);
                tariffLogo.setImageBitmap(bitmap);
            }
            ArrayList<Tariff.TariffAddon> addons = tariff.getAddons();
            if (addons != null && addons.size() > 0) {
                if (layoutInflater != null) {
                    // Four passes add rows in a fixed order no matter how the server orders the
                    // addons. Addons with other codes are never shown, and a code that appears
                    // twice gets two rows.
                    for (Tariff.TariffAddon addon : addons) { // первый ряд
                        if ("mo_packetsperday".equals(addon.getCode()))
                            addAddonToContainer(addon);
                    }
                    for (Tariff.TariffAddon addon : addons) { // второй ряд
                        if ("ArchiveDataDepth".equals(addon.getCode()))
                            addAddonToContainer(addon);
                    }
                    for (Tariff.TariffAddon addon : addons) { // третий ряд
                        if ("MaximumTriggers".equals(addon.getCode()))
                            addAddonToContainer(addon);
                    }
                    for (Tariff.TariffAddon addon : addons) { // четвёртый ряд
                        if ("mo_save_sim_card".equals(addon.getCode()))
                            addAddonToContainer(addon);
                    }
                }
            }
            tariffBlock.findViewById(R.id.iv_tariff_logo).setVisibility(View.VISIBLE);
            tariffBlock.findViewById(R.id.ll_addon_container).setVisibility(View.VISIBLE);
            tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.VISIBLE);
            return;
        }
        limited.setVisibility(View.VISIBLE);
        tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one addon row into the container. A packets-per-day addon is shown as the interval
     * in seconds: 86400 divided by the value, so 1440 packets gives "60 ". Integer addons show
     * value and units, Boolean addons show yes only for the value 1, and other value types keep
     * the layout's default texts.
     */
    private void addAddonToContainer(Tariff.TariffAddon addon) {
        LinearLayout ll = tariffBlock.findViewById(R.id.ll_addon_container);
        LinearLayout newAddon = (LinearLayout) layoutInflater.inflate(R.layout.tracker_tariff_addon, null);
        Bitmap bitmap = UiUtil.getBitmapFromBase64(addon.getBase64Icon());
        if (bitmap != null) {
            ImageView addonLogo = newAddon.findViewById(R.id.iv_addon_logo);
            addonLogo.setImageBitmap(bitmap);
        }
        if ("mo_packetsperday".equals(addon.getCode())) {
            ((TextView)newAddon.findViewById(R.id.tv_addon_name)).
                    setText(getBaseContext().getString(R.string.tariff_updates_every));
            ((TextView)newAddon.findViewById(R.id.tv_addon_value)).
                    setText(String.format("%s ", 86400 / addon.getValueUser()));
            ((TextView)newAddon.findViewById(R.id.tv_addon_units)).
                    setText(getBaseContext().getString(R.string.secondShort));
        } else {
            ((TextView)newAddon.findViewById(R.id.tv_addon_name)).setText(addon.getName());
            String valueType = addon.getValueType();
            if ("Integer".equals(valueType)) {
                ((TextView)newAddon.findViewById(R.id.tv_addon_value)).
                        setText(String.format("%s ", addon.getValueUser()));
                ((TextView)newAddon.findViewById(R.id.tv_addon_units)).
                        setText(String.format("%s ", addon.getValueUnits()));
            }
            if ("Boolean".equals(valueType)) {
                String value = getString(addon.getValueUser() == 1 ? R.string.yes : R.string.no);
                ((TextView)newAddon.findViewById(R.id.tv_addon_value)).setText(value);
                ((TextView)newAddon.findViewById(R.id.tv_addon_units)).setText("");
            }
        }
        ll.addView(newAddon);
    }

    /**
     * Passes the first phone of each current access user, skipping users without phones, as the
     * "phones" extra. The extra is left out when the list has not loaded yet.
     */
    private void addAccess() {
        Intent intent = new Intent(this, AddAccessActivity.class);
        intent.putExtra("vehicle_id", mVehicleId);

        if (vehicleAccessUsers != null) {
            ArrayList<String> currentUserPhones = new ArrayList<>();
            for (Friend currentFriend : vehicleAccessUsers) {
                if (currentFriend.phones != null && currentFriend.phones.size() > 0) {
                    currentUserPhones.add(currentFriend.phones.get(0).getValue());
                }
            }
            intent.putStringArrayListExtra("phones", currentUserPhones);
        }

        startActivity(intent);
    }

    public void checkAddAccessContactPermissions() {
        // Limited accounts and users who already granted the permission go straight to addAccess.
        // Otherwise the permission is requested, after a rationale dialog that cannot be cancelled
        // when the system asks for one. The result is handled in onRequestPermissionsResult.
        int currentReadContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        if (currentReadContactsPermission != PackageManager.PERMISSION_GRANTED
                && !Account.hasLimitedFunctionality()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                alertDialogBuilder.setTitle("").setCancelable(false);
                alertDialogBuilder.setMessage(R.string.need_contact_permission);

                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSIONS_REQUEST);
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSIONS_REQUEST);
            }


        } else {
            addAccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts request is handled here; any other request code goes to the
        // superclass.
        if (requestCode == READ_CONTACTS_PERMISSIONS_REQUEST) {
            // Re-runs the check only when access is granted, which opens the add-access screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAddAccessContactPermissions();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
