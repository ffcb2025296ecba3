/*
 * Shows the detail screen for one tracked object whose id arrives in the "vehicle_id" intent
 * extra, with its type, name, public number, brand, photo, sensors and users with access, plus a
 * tariff block for the owner's own private object. The object is read from the local content
 * provider with Vehicle.get. While the activity is resumed, an ApiServiceConnection reloads
 * vehicles in a repeating cycle, and each finished reload re-reads the row and refills the views.
 * Server actions run as support loaders keyed by numeric id: onCreateLoader starts them, often
 * behind a progress dialog, and onLoadFinished passes each result to a handler for that id. Adding
 * access first checks the contacts permission, then opens either AddAccessActivity or a login
 * dialog whose request runs on an AsyncTask.
 */
package ru.dalbeza.project1.ui.object;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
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
import ru.dalbeza.project1.controller.api.ApiManager;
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
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.UnauthorizedException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.models.Notification;
import ru.dalbeza.project1.models.Tariff;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.FragmentCreatedListener;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.adapter.SensorAdapter;
import ru.dalbeza.project1.ui.adapter.VehicleFriendsAdapter;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.map.BaseGoogleMapFragment;
import ru.dalbeza.project1.ui.map.MapUtils;
import ru.dalbeza.project1.ui.object.access.AddAccessActivity;
import ru.dalbeza.project1.ui.object.newtracker.NewVehicleActivity;
import ru.dalbeza.project1.ui.object.rights.RightVehicleEditFragment2;
import ru.dalbeza.project1.ui.object.rule.RuleListActivity;
import ru.dalbeza.project1.ui.softtracker.TrackerIntervalListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * The activity is its own click, map-click, loader, internet-status and icon listener, so every
 * loader and most views pass `this` as the callback.
 */
public class VehicleActivity extends BaseActivity implements View.OnClickListener, GoogleMap.OnMapClickListener,
        LoaderManager.LoaderCallbacks, FragmentCreatedListener, NetworkUtils.InternetObserver, IconUpdater.IconListener {

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentFragment and onCreate reads it
     * back after recreation.
     */
    static final String LAST_FRAGMENT = "userFragment";
    private int mCurrentFragment;
    private static final int ADDRESS_UPDATE_THRESHOLD_METERS = 30; //meters
    private CurrentUserPositionUpdater mCurrentUserPositionUpdater;
    private BroadcastReceiver vehicleReceiver;

    /**
     * Set from the string resource carried by a failed connection message, and shown by the alert
     * menu item only when non-empty.
     */
    private String mAlertMessage;
    private Marker mGoogleMarker = null;
    private int mMapType;
    private List<Friend> vehicleAccessUsers;
    private boolean firstResume;
    /**
     * Stays -1 when the intent has no "vehicle_id" extra, and is then passed to Vehicle.get and
     * every loader as is.
     */
    private int mVehicleId = -1;
    private Vehicle mVehicle;
    /**
     * Passed to loadVehicles after each finished GetVehicles call, service connection, failed
     * connection and posted command, so reloads keep repeating; the resume path passes 0 instead
     * to load at once.
     */
    private int mLoadVehiclesDelay = 10000;
    private ScrollView scroll;
    private MenuItem btnRules;
    /**
     * Base64 text of the photo currently shown; an empty string or null means no photo.
     */
    private String photoValue;
    /**
     * Last Base64 value that updatePhotoField decoded, so an unchanged photo is not decoded again;
     * "" means nothing decoded yet.
     */
    private String oldPhotoValue;
    public static final int FINGER_RELEASED = 0;
    public static final int FINGER_TOUCHED = 1;
    public static final int FINGER_DRAGGING = 2;
    public static final int FINGER_UNDEFINED = 3;

    private BaseGoogleMapFragment mGoogleMapFragment;
    /**
     * Indexed by course / 22 in getCourseDescription. Each point other than north fills two
     * neighbouring slots, and north fills the first and last, so the 16 slots cover 0 to 351
     * degrees.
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
            R.string.direction_north
    };
    private ApiServiceConnection mApiServiceConnection;
    private IconUpdater iconUpdater;
    private int fingerState = FINGER_RELEASED;
    /**
     * True from onCreate until the access list loads, and set again when a load fails with
     * UnknownHostException, so internetStatusChanged retries only while this is set.
     */
    private boolean needUpdateData = false;
    private ListView accessListView;
    private ListView sensorsListView;
    private LinearLayout tariffBlock;
    /**
     * Set when the payment loader is created and cleared once its result is handled, so a result
     * arriving while it is false is ignored.
     */
    private boolean paymentInitiated;
    /**
     * Last tariff from handleTariff and null until then; the tariff row's click handler uses it to
     * pick between the balance dialog and TariffActivity.
     */
    private Tariff currentTariff;
    private LayoutInflater layoutInflater;


    //********************************************************************************************* ACTIVITY LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, the saved fragment index is read back under LAST_FRAGMENT.
        if (savedInstanceState != null) {
            this.mCurrentFragment = savedInstanceState.getInt(LAST_FRAGMENT);
            startVehicleEditor();
        }

        setContentView(R.layout.a_vehicle);

        actionBarWithStandardBackButton();
        scroll = findViewById(R.id.scroll_view);

        // A missing extra yields -1.
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), mVehicleId);

        // Every later method reads mVehicle without a null check, so a missing row must finish the
        // activity before any view is set up.
        if (mVehicle == null) {
            Log.e(Utils.getMethodName(), "Vehicle with id " + mVehicleId + " does not exist");
            Toast.makeText(this, R.string.object_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // With the flag set, internetStatusChanged starts the access-list loader now if the
        // network is up and security administration is allowed.
        this.needUpdateData = true;
        internetStatusChanged();
        setTitle(mVehicle.name);

        photoValue = mVehicle.getThumbnail();
        // An empty old value makes the first updatePhotoField call decode photoValue whenever it
        // is non-empty.
        oldPhotoValue = "";
        photoViewSize = UiUtil.getPhotoViewSize(this);
        // The first onResume skips the immediate reload, because onServiceConnected already
        // schedules one.
        firstResume = true;
        prepareViews();
        invalidateOptionsMenu();

        mApiServiceConnection = createApiServiceConnection();
        // The position updater exists only for the user's own object; elsewhere it stays null, and
        // the lifecycle methods check for that.
        if (Account.isMyVehicle(mVehicle)) createUserPositionUpdater();
        initFieldsWithVehicle();

        iconUpdater = new IconUpdater(getResources());
        mMapType = AppSettings.getMapType(this);
        checkOnReadNotification(getIntent());
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        tariffBlockSetup();
        limitFunctionality();
    }

    /**
     * Hides the block unless the current user owns the object and it is an own private one. With a
     * verified email it starts tariff loader 156; otherwise it shows the email-verification prompt
     * in place of the tariff data. The container's click listener is set in every case, and a
     * click with an unverified email opens the settings screen.
     */
    private void tariffBlockSetup() {
        tariffBlock = findViewById(R.id.ll_tariff_block);
        tariffBlock.setVisibility(View.GONE);
        if (mVehicle.ownerId.intValue() == Account.getUserId() && mVehicle.isOwnPrivateVehicle()) {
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
        tariffBlock.findViewById(R.id.rl_tariff_container).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the row so changes written while the activity was stopped are shown; if the row
        // is gone, the previous object is kept.
        Vehicle vehicle = Vehicle.get(getContentResolver(), mVehicleId);
        if (vehicle != null) mVehicle = vehicle;
        initFieldsWithVehicle();
        if (mVehicle.isSecurityAdministrationAllowed()) {
            // restartLoader drops any earlier friends result, so the access list is fetched fresh
            // on each start.
            getSupportLoaderManager().restartLoader(9, null, this);
        }
    }

    private void limitFunctionality() {
        if (Account.hasLimitedFunctionality()) {
            if (btnRules != null) btnRules.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(LAST_FRAGMENT, mCurrentFragment);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here and stopped in onPause, like the service binding and the network observer,
        // so none of them run while the activity is paused.
        if (mCurrentUserPositionUpdater != null) mCurrentUserPositionUpdater.start();
        mApiServiceConnection.bindService();

        NetworkUtils.getInstance().registerObserver(this);

        // Later resumes ask for a reload with no delay, which catches up on data missed while
        // paused.
        if (firstResume) {
            firstResume = false;
        } else {
            mApiServiceConnection.loadVehicles(0);
        }

        initFieldsWithVehicle();

        // The icon updater delivers the marker icon through setSpecificMarkerIcon or
        // setDefaultMarkerIcon while bound.
        iconUpdater.bind(this);
        if (mVehicle != null) iconUpdater.updateVehicle(mVehicle);
        createVehicleReceiver();
        updateSensorView();
        tariffBlockSetup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentUserPositionUpdater != null) mCurrentUserPositionUpdater.stop();
        if (mApiServiceConnection != null) mApiServiceConnection.unbindService();

        NetworkUtils.getInstance().unregisterObserver(this);

        if (vehicleReceiver != null) unregisterReceiver(vehicleReceiver);

        iconUpdater.unbind();
    }

    /**
     * The subclass turns the connection callbacks into a polling loop. Connecting, a finished
     * GetVehicles call, a failed connection and a posted command each schedule
     * loadVehicles(mLoadVehiclesDelay). A finished GetVehicles call first refreshes the screen
     * from the database, while pending calls and finished PostCommand calls only rebuild the menu.
     */
    private ApiServiceConnection createApiServiceConnection() {
        return new ApiServiceConnection(this) {
            @Override
            public void onPendingApiCall(ApiCall apiCall) {
                super.onPendingApiCall(apiCall);
                VehicleActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onApiCallFinish(ApiCall apiCall) {
                super.onApiCallFinish(apiCall);
                if (apiCall.getClass() == PostCommand.class) {
                    VehicleActivity.this.invalidateOptionsMenu();
                } else if (apiCall.getClass() == GetVehicles.class) {
                    VehicleActivity.this.updateVehicle();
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
                // The message's arg1 holds a string resource id, which is turned into text for the
                // alert menu item.
                mAlertMessage = VehicleActivity.this.getString(msg.arg1);
                loadVehicles(mLoadVehiclesDelay);
                VehicleActivity.this.initFieldsWithVehicle();
            }

            @Override
            public void onCommandPost(Message msg, Command cmd) {
                Log.d(Utils.getMethodName(), "command created " + cmd.resultText);
                loadVehicles(mLoadVehiclesDelay);
            }
        };
    }

    /**
     * Re-reads the row after a server reload. For the device's own object, the fresh row's
     * position and sensors are replaced by the phone's last location and the address already
     * shown, so polling does not overwrite live data with server data.
     */
    private void updateVehicle() {
        Vehicle vehicle = Vehicle.get(getContentResolver(), mVehicle.id);
        if (vehicle != null) {
            if (mVehicle != null && mVehicle.id != null && mVehicle.id.intValue() == Account.getVehicleId()) {
                vehicle.overrideUserLocationAndSensors(mCurrentUserPositionUpdater.getLocation(), mVehicle.address);
            }
            mVehicle = vehicle;
        }
        initFieldsWithVehicle();
        updateSensorView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vehicle, menu);
        // Kept so limitFunctionality can hide the rules item; the call in onCreate runs before the
        // menu exists, which is why it is repeated here.
        btnRules = menu.findItem(R.id.action_set_rules);
        limitFunctionality();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        prepareMenuButtons();
        return true;
    }

    /**
     * Runs on every menu rebuild and shows the rules item again unless the account has limited
     * functionality.
     */
    private void prepareMenuButtons() {
        if (mVehicle != null) {
            if (!Account.hasLimitedFunctionality()) {
                btnRules.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                // Only the positive button starts loader 7, which deletes or hides the object; its
                // result arrives in handleDeletingUserData.
                CustomDialog.OnClickListener onClickListener = new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getSupportLoaderManager().restartLoader(7, null, VehicleActivity.this);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                        }
                    }
                };


                // The same flag picks between the hide and delete wording here, and needsIgnoring
                // is passed to the loader in onCreateLoader.
                boolean ignored = mVehicle.needsIgnoringLabel();
                CustomDialog myDialog = UiUtil.createCustomDialog(this);
                myDialog.setPositiveButton(getString(ignored ? R.string.hide : R.string.delete), onClickListener);
                myDialog.setNegativeButton(getString(R.string.cancel), onClickListener);
                myDialog.setNegativeButtonVisible(true);
                myDialog.setMessage(getString(ignored ? R.string.message_hide_vehicle : R.string.message_delete_vehicle));
                myDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);

                myDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");

                break;
            case R.id.action_alert:
                onAlertItemClicked(item);
                break;
            case R.id.action_set_rules:
                Intent intent;
                intent = new Intent(this, RuleListActivity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                startActivity(intent);
                break;
            case android.R.id.home:    // Respond to the action bar's Up/Home button
                finish();
                break;
        }
        // Returns true for every item, including ones not listed.
        return true;
    }

    private void onAlertItemClicked(MenuItem item) {
        if (mAlertMessage != null && !mAlertMessage.isEmpty()) {
            Utils.createSimpleAlertBuilder(this, mAlertMessage).show();
        }
    }

    private void onShowOnMapClicked(MenuItem item) {
        showVehicleOnMap();
    }

    /**
     * The selection is stored in settings for the list screen to read, and CLEAR_TOP returns to an
     * existing list activity on the back stack instead of stacking a new one.
     */
    private void showVehicleOnMap() {
        AppSettings.setSelectedVehicleId(this, mVehicle.id);
        Intent intent = new Intent(this, VehicleListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    //********************************************************************************************* END OF ACTIVITY LIFECYCLE

    private ViewGroup setValue(final int container, final String title, final String value) {
        return setValue(container, title, value, false);
    }

    /**
     * Date form of the row: a null date hides the row; otherwise it shows both the elapsed time
     * and the short date.
     */
    private ViewGroup setValue(final int container, final String title, final Date date) {
        return setValue(container, title, date, false);
    }

    /**
     * A null or empty value hides the whole row; a non-empty one shows it again. The group is
     * returned so callers can adjust it further.
     */
    private ViewGroup setValue(final int container, final String title, final String value, boolean hideTitle) {
        final ViewGroup group = findViewById(container);
        if (value == null || value.isEmpty()) {
            group.setVisibility(View.GONE);
        } else {
            group.setVisibility(View.VISIBLE);
            TextView titleView = group.findViewById(R.id.title);
            if (hideTitle) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            ((TextView) group.findViewById(R.id.value)).setText(value);
        }
        return group;
    }

    private ViewGroup setValue(final int container, final String title, final Date date, boolean hideTitle) {
        final ViewGroup group = findViewById(container);
        if (date == null) {
            group.setVisibility(View.GONE);
        } else {
            TextView titleView = group.findViewById(R.id.title);
            if (hideTitle) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            ((TextView) group.findViewById(R.id.elapsed)).setText(DateHelper.formatTimeElapsed(date));
            ((TextView) group.findViewById(R.id.value)).setText(DateHelper.formatShortDate(date));
        }
        return group;
    }

    /**
     * Returns null for any status not listed.
     */
    private String getOnlineStatusDescription() {
        switch (mVehicle.onlineStatus) {
            case Online:
                return getString(R.string.online_status_online);
            case ServiceIsBlocked:
                return getString(R.string.online_status_service_is_blocked);
            case NoService:
                return getString(R.string.online_status_no_service);
            case Never:
                return getString(R.string.online_status_never);
            case Dumping:
                return getString(R.string.online_status_dumping);
            case PositionIsOutOfDate:
                return getString(R.string.online_status_position_is_out_of_date);
            case Offline:
                return getString(R.string.online_status_offline);
        }
        return null;
    }

    public String getCourseDescription() {
        Integer course = mVehicle.course;
        // No direction is given for a missing or zero speed, since the course is then not
        // meaningful to show.
        if (mVehicle.speed == null || mVehicle.speed.intValue() == 0 || course == null) {
            return null;
        }
        // Sixteen buckets of 22 degrees map the course to a direction: course 90 gives 90 / 22 =
        // 4, which is direction_east, and course 45 gives 2, which is north_east. Courses from 352
        // to 359 wrap to north; any other index at or past the table length returns null rather
        // than throwing.
        int courseIndex = course / 22;
        if (courseIndex == mCourseResourceIds.length && course < 360) courseIndex = 0;

        if (mCourseResourceIds.length <= courseIndex) {
            return null;
        }

        return getString(mCourseResourceIds[courseIndex]);
    }

    /**
     * Needs a course as well as a speed; speed 60 gives "60 " followed by the km/h string.
     */
    public String getSpeed() {
        if (mVehicle.speed == null || mVehicle.course == null) {
            return null;
        }
        return mVehicle.speed.toString() + " " + getString(R.string.kmph);
    }

    /**
     * Joins the two values with ", " through toString, with no rounding.
     */
    public String getCoordinates() {
        if (mVehicle.lat == null || mVehicle.lng == null) {
            return null;
        }
        return mVehicle.lat.toString() + ", " + mVehicle.lng.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_object_coordinates:
                App.getInstance().navigateToVehicle(this, mVehicle);
                break;

            // An unverified email leads to settings with the email field focused. An inactive
            // tariff opens the balance dialog instead of the tariff screen. With no tariff loaded
            // yet, the tariff screen opens directly.
            case R.id.rl_tariff_container:
                if (!AppSettings.isEmailVerified()) {
                    Intent verifyEmailIntent = new Intent(this, SettingsActivity.class);
                    verifyEmailIntent.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, false);
                    verifyEmailIntent.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, true);
                    startActivity(verifyEmailIntent);
                    return;
                }
                if (currentTariff != null) {
                    if (!currentTariff.isVehicleTariffActive()) {
                        UiUtil.createBalanceDialog(false, true,
                                99.9f, this, this, layoutInflater);
                        return;
                    }
                }
                Intent tariffIntent = new Intent(this, TariffActivity.class);
                tariffIntent.putExtra("vehicle_id", mVehicleId);
                startActivity(tariffIntent);
                break;

            case R.id.vehicle_name:
                // The editor opens only while online; offline, an alert explains why.
                if (NetworkUtils.getInstance().isInternetAvailable()) {
                    startVehicleEditor();
                } else {
                    Utils.createSimpleAlertBuilder(this,
                            getString(R.string.message_not_connected)).show();
                }
                break;
            case R.id.add_access:
                addAccessDialog();
                break;
            case R.id.tracking_intervals:
                Intent intent = new Intent(this, TrackerIntervalListActivity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                startActivity(intent);
                break;
            case R.id.photo_edit_button:
                requestCameraGalleryPermission();
                break;
            case R.id.photo_delete_button:
                // An empty image attribute clears the photo on the server through the same save
                // path as a new photo.
                saveChangedPhoto("");
                break;
            case R.id.change_access:
                Bundle mBundle = new Bundle();
                // The operator id comes from the clicked row's tag under OPERATOR_ID_TAG and is
                // cast to Integer.
                mBundle.putInt("operator_vehicle_id", (Integer) v.getTag(VehicleFriendsAdapter.OPERATOR_ID_TAG));
                mBundle.putInt("vehicle_id", mVehicleId);
                addWithRemoveFragment(RightVehicleEditFragment2.class, "vehicle_rights", mBundle);
                break;
        }
    }

    /**
     * Starts loader 11; handleAccessData then removes the user whose id the server returns from
     * the shown list.
     */
    public void removeAccessOperator(int operatorId) {
        showProgressDialog();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("operatorId", operatorId);
        getSupportLoaderManager().restartLoader(11, bundle1, this);
    }

    /**
     * Removes any fragment already under the tag, hides the action bar and adds a new instance of
     * the class over the whole content view on the back stack. If the class cannot be
     * instantiated, the transaction commits with only the removal.
     */
    private void addWithRemoveFragment(Class<?> cObject, String tag, Bundle mBundle) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }

        getSupportActionBar().hide();

        try {
            Fragment aObj = (Fragment) Class.forName(cObject.getName()).newInstance();
            aObj.setArguments(mBundle);

            ft.add(android.R.id.content, aObj, tag);
            ft.addToBackStack(tag);
        } catch (Exception e) {
        }

        ft.commit();
    }

    private void startVehicleEditor() {


        // Does nothing without an object, or when the object does not allow the setup screen.
        if (mVehicle == null) return;
        if (!mVehicle.canProcessToObjectSetupScreen()) return;
        Intent intent = new Intent(this, NewVehicleActivity.class);
        intent.putExtra("vehicle_id", mVehicleId);
        startActivity(intent);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        onShowOnMapClicked(null);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case 6:
                return new CommandListLoader(this, mVehicle.id);
            case 11:
                showProgressDialog();
                return new DeleteAccessLoader(this, bundle.getInt("operatorId"), mVehicleId);
            case 7:
                showProgressDialog();
                return new DeleteUserLoader(this, mVehicle.id, mVehicle.needsIgnoring());
            case 9:
                showLoadingBar();
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("vehicle_id", mVehicleId);
                return new FriendsLoader(this, parameters, 1);
            case 24:
                showProgressDialog();
                // The list comes from the bundle that saveChangedPhoto builds.
                ArrayList<Attribute> attributes = bundle.getParcelableArrayList("attrs");
                return new EditAttributesLoader(this, attributes);
            case 8:
                return new AddressLoader(this, mCurrentUserPositionUpdater.getLocation());
            case 156:
                ((TextView) tariffBlock.findViewById(R.id.tv_tariff_title)).setText(getString(R.string.tariff));
                tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.rl_tariff_progress).setVisibility(View.VISIBLE);
                tariffBlock.findViewById(R.id.tv_no_info).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.tv_limited_service).setVisibility(View.GONE);
                tariffBlock.findViewById(R.id.ll_no_verified_email).setVisibility(View.GONE);
                ((LinearLayout) tariffBlock.findViewById(R.id.ll_addon_container)).removeAllViews();
                return new TariffCurrentLoader(this, mVehicleId);
            case 160:
                paymentInitiated = true;
                showProgressDialog(getString(R.string.message_pay));
                // The payment amount is read as a float under "payment".
                return new PaymentLoader(this, bundle.getFloat("payment"));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Hidden first for every id, since several loaders show the dialog when they are created.
        hideProgressDialog();

        switch (loader.getId()) {
            case 160:
                hideProgressDialog();
                // The flag makes sure a result is handled only for a payment started in this
                // activity, and only once.
                if (paymentInitiated) UiUtil.handlePayment(this, data);
                paymentInitiated = false;
                break;
            case 11:
                handleAccessData(data);
                break;
            case 9:
                hideLoadingBar();
                handleGetFriendsData(data);
                break;
            case 7:
                handleDeletingUserData(data);
                break;
            case 8:
                handleMyAddressData(data);
                break;
            case 24:
                handleEditPhoto(data);
                break;
            case 156:
                handleTariff(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Null data means failure: the error toast is shown, and a missing host also flags a retry
     * when the network returns. On success the data is the removed user's id, so the first
     * matching entry is dropped, the adapter is rebuilt, the list height is recomputed and the
     * cache is rewritten. No match leaves everything unchanged.
     */
    private void handleAccessData(Object data) {
        needUpdateData = false;
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() == null) {
            if (asyncResult.getApiException() != null) {
                Toast toast = Toast.makeText(this,
                        getString(asyncResult.getApiException().getMessageResourceId()), Toast.LENGTH_LONG);
                toast.show();
                if (asyncResult.getApiException().getCause() instanceof UnknownHostException) {
                    needUpdateData = true;
                    showLoadingBar();
                }
            }
            return;
        }
        // Nothing can be removed before the access list has been loaded.
        if (vehicleAccessUsers == null) return;
        int user_id = (Integer) asyncResult.getData();
        for (int i = 0; i < vehicleAccessUsers.size(); i++) {
            if (vehicleAccessUsers.get(i).getId().intValue() == user_id) {
                vehicleAccessUsers.remove(i);
                VehicleFriendsAdapter adapter = new VehicleFriendsAdapter(vehicleAccessUsers, this);
                accessListView.setAdapter(adapter);
                // The list sits inside a ScrollView, so its height is set from its children to
                // show every row.
                UiUtil.setListViewHeightBasedOnChildren(accessListView);
                updateAccessCache();
                return;
            }
        }
    }

    /**
     * Success replaces the list, the view and the cache. On failure the section is hidden only
     * when there is no earlier list to show, and a missing host flags a retry and shows the
     * loading bar until the network returns.
     */
    private void handleGetFriendsData(Object data) {
        needUpdateData = false;
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getApiException() == null) {
            vehicleAccessUsers = (List<Friend>) asyncResult.getData();
            updateAccessListView();
            updateAccessCache();
        } else {
            if (vehicleAccessUsers == null || vehicleAccessUsers.size() == 0) {
                findViewById(R.id.access_layout).setVisibility(View.GONE);
            }
            if (asyncResult.getApiException().getCause() instanceof UnknownHostException) {
                needUpdateData = true;
                showLoadingBar();
                Toast.makeText(this,
                        getString(asyncResult.getApiException().getMessageResourceId()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An empty or null list deletes the cache row for this object. Otherwise the list is stored as
     * Gson JSON under the same cache id, Friend.getAccessCacheId(mVehicleId).
     */
    private void updateAccessCache() {
        if (vehicleAccessUsers == null || vehicleAccessUsers.size() == 0) {
            String[] args = {Friend.getAccessCacheId(mVehicleId)};
            App.getInstance().getContentResolver()
                    .delete(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, "_id=?", args);
            return;
        }
        String friendsJson = AppSettings.getGson().toJson(vehicleAccessUsers);
        Cache cache = new Cache(Friend.getAccessCacheId(mVehicleId), friendsJson);
        App.getInstance().getContentResolver()
                .insert(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, cache.getValues());
    }

    private void updateAccessListView() {
        // Users without security administration rights never see the section.
        if (!mVehicle.isSecurityAdministrationAllowed()) {
            findViewById(R.id.access_layout).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.access_layout).setVisibility(View.VISIBLE);
        if (vehicleAccessUsers != null && vehicleAccessUsers.size() > 0) {
            findViewById(R.id.access_layout_lv).setVisibility(View.VISIBLE);
            findViewById(R.id.access_layout_tv).setVisibility(View.VISIBLE);
            VehicleFriendsAdapter adapter = new VehicleFriendsAdapter(vehicleAccessUsers, this);
            accessListView.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(accessListView);
            findViewById(R.id.empty_access_tv).setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty_access_tv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes entries in place through the iterator, so the caller's list changes; removing
     * through the list inside a for-each loop would throw ConcurrentModificationException.
     */
    private void deleteFriendsWithoutPhones(List<Friend> friends) {
        if (friends == null || friends.isEmpty()) return;
        Iterator<Friend> it = friends.iterator();
        while (it.hasNext()) {
            Friend f = it.next();
            if (f.phones == null || f.phones.size() == 0) it.remove();
        }
    }

    private void createUserPositionUpdater() {
        // Each location fix overrides the object's position and sensors with the phone's own, then
        // refreshes the fields and the map icon; before the first fix, updates are skipped.
        mCurrentUserPositionUpdater = new CurrentUserPositionUpdater(this) {
            @Override
            protected void onLocationUpdated() {
                if (VehicleActivity.this.mCurrentUserPositionUpdater.getLocation() == null) return;
                VehicleActivity.this.mVehicle.overrideUserLocationAndSensors(getLocation(), null);
                VehicleActivity.this.initFieldsWithVehicle();
                VehicleActivity.this.iconUpdater.updateVehicle(VehicleActivity.this.mVehicle);
            }
        };
    }

    /**
     * On success the data is a Boolean. True deletes the local row and closes the screen, and
     * false shows a generic error. Null data with an exception shows the exception's message.
     */
    private void handleDeletingUserData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() == null) {
            if (asyncResult.getApiException() != null) {
                Toast toast = Toast.makeText(this,
                        getString(asyncResult.getApiException().getMessageResourceId()), Toast.LENGTH_LONG);
                toast.show();
            }
            return;
        }
        boolean deleted = (Boolean) asyncResult.getData();
        if (deleted) {
            Toast.makeText(this, getString(R.string.message_success), Toast.LENGTH_SHORT).show();
            deleteVehicleFromDB();
            this.finish();
        } else {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the row inside a transaction and notifies observers of the vehicle content URI, so
     * lists backed by it reload. A missing database throws IllegalStateException.
     */
    private void deleteVehicleFromDB() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (db == null) throw new IllegalStateException("Cannot access to db");
        db.beginTransaction();
        try {
            db.delete("vehicles", "_id=" + mVehicleId, null);
            db.setTransactionSuccessful();
            getContentResolver().notifyChange(DBContentProvider.VEHICLE_CONTENT_URI, null);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void internetStatusChanged() {

        if (NetworkUtils.getInstance().isInternetAvailable() &&
                this.needUpdateData && mVehicle.isSecurityAdministrationAllowed()) {
            getSupportLoaderManager().restartLoader(9, null, this);
        }
    }

    @Override
    public void setSpecificMarkerIcon(final Vehicle vehicle, final Bitmap icon) {
        if (mGoogleMapFragment == null) return;
        if (mGoogleMarker == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGoogleMarker.setIcon(
                        MapUtils.getCircleBitmapAsBitmapDescriptor(VehicleActivity.this, icon));
            }
        });
    }

    @Override
    public void setDefaultMarkerIcon(final Vehicle vehicle) {
        if (mGoogleMapFragment == null) return;
        if (mGoogleMarker == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGoogleMarker.setIcon(
                        mGoogleMapFragment.getMarkerIconWithLabel(vehicle, true));
            }
        });
    }

    private void createVehicleReceiver() {
    }

    private void handleMyAddressData(Object data) {
    }

    @Override
    public void onFragmentCreated() {

    }

    private int photoViewSize;

    /**
     * Hidden when there are no sensors or the object is the user's own. Otherwise the sensor map's
     * values are sorted by their natural order, which needs them to be Comparable, and shown with
     * the list height fitted to the ScrollView.
     */
    private void updateSensorView() {
        if (mVehicle.getSensors() == null ||
                mVehicle.getSensors().size() == 0 || mVehicle.isOwnVehicle) {
            findViewById(R.id.sensors_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sensors_layout).setVisibility(View.VISIBLE);
            ArrayList sensors = new ArrayList<>(mVehicle.getSensors().values());
            Collections.sort(sensors);
            SensorAdapter adapter = new SensorAdapter(this, sensors);
            sensorsListView.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(sensorsListView);
        }
    }

    /**
     * When opened from a notification carrying "_id", marks that notification read in the database
     * and updates the message status.
     */
    private void checkOnReadNotification(Intent intent) {
        if (intent.hasExtra("_id")) {
            Notification notification = Notification.getNotificationById(intent.getIntExtra("_id", -1));
            notification.setRead(true);
            Notification.writeNotificationToDb(notification);
            NotificationManager.getInstance().updateMessagesStatus("Read");
        }
    }

    private void prepareViews() {
        findViewById(R.id.add_access).setOnClickListener(this);
        accessListView = findViewById(R.id.access_layout_lv);
        sensorsListView = findViewById(R.id.sensors_layout_lv);
        RelativeLayout trackingIntervalsLayout = findViewById(R.id.tracking_intervals);
        View divider = findViewById(R.id.tracking_intervals_divider);

        // The schedule row and its divider appear, and take clicks, only when the object allows
        // schedule setup.
        if (mVehicle != null && mVehicle.isAllowSetupSchedule()) {
            trackingIntervalsLayout.setVisibility(View.VISIBLE);
            trackingIntervalsLayout.setOnClickListener(this);
            TextView tv = trackingIntervalsLayout.findViewById(R.id.text_view);
            tv.setText(R.string.tracking_timetable);
            divider.setVisibility(View.VISIBLE);
        } else {
            trackingIntervalsLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        findViewById(R.id.photo_edit_button).setOnClickListener(this);
        findViewById(R.id.photo_delete_button).setOnClickListener(this);
    }

    /**
     * Runs from onCreate, onStart, onResume, each reload and each location fix, so it sets every
     * view it touches rather than relying on earlier state.
     */
    private void initFieldsWithVehicle() {
        // Defaults hold for a null or unrecognised kind; "Vehicle" and "Truck" share the vehicle
        // help text, and "Smartphone" uses the "me" text only for the user's own object.
        int vehicleTypeId = R.string.type_tracker;
        int helpMessageId = R.string.tracker_seen_on_map;
        if (mVehicle.vehicleKind != null) {
            if (mVehicle.vehicleKind.equals("Vehicle")) {
                vehicleTypeId = R.string.type_vehicle;
                helpMessageId = R.string.vehicle_seen_on_map;
            } else if (mVehicle.vehicleKind.equals("Truck")) {
                vehicleTypeId = R.string.type_truck;
                helpMessageId = R.string.vehicle_seen_on_map;
            } else if (mVehicle.vehicleKind.equals("Smartphone")) {
                vehicleTypeId = R.string.type_smartphone;
                if (mVehicle.isOwnVehicle) {
                    helpMessageId = R.string.me_seen_on_map;
                }
            }
        }
        ((TextView) findViewById(R.id.vehicle_title)).setText(getString(vehicleTypeId));
        ((TextView) findViewById(R.id.access_layout_tv)).setText(helpMessageId);

        View mVehicleOpenEdit = findViewById(R.id.vehicle_name);
        updatePhotoField();

        // The name row opens the editor only when the setup screen is allowed; otherwise its arrow
        // is hidden.
        if (mVehicle.canProcessToObjectSetupScreen()) {
            mVehicleOpenEdit.setOnClickListener(this);
        } else {
            mVehicleOpenEdit.findViewById(R.id.arrow).setVisibility(View.GONE);
        }

        String publicNumber = mVehicle.getPublicNumber(null);
        String brand = mVehicle.getBrand(null);

        setValue(R.id.vehicle_public_number, getString(R.string.public_number), publicNumber);
        setValue(R.id.vehicle_brand, getString(R.string.vehicle_brand), brand);

        View pnBrandDivider = findViewById(R.id.pn_brand_divider);
        // The divider between number and brand is shown only when both values are non-null.
        if (publicNumber != null && brand != null) {
            pnBrandDivider.setVisibility(View.VISIBLE);
        } else {
            pnBrandDivider.setVisibility(View.GONE);
        }

        View objectInfoBlock = findViewById(R.id.object_info_block);
        // Reuses the list-row binder to fill the info block, then hides its name-and-manage row
        // and makes the coordinates row open navigation.
        mVehicle.infoObjectViewForListView(objectInfoBlock, getBaseContext(), false, true);
        objectInfoBlock.findViewById(R.id.ll_objectNameAndManage).setVisibility(View.GONE);
        RelativeLayout coordinatesButton = objectInfoBlock.findViewById(R.id.rl_object_coordinates);
        coordinatesButton.setOnClickListener(this);
    }

    /**
     * Shown only for the user's own object. A photo is decoded only when its string differs from
     * oldPhotoValue, so a reload carrying the same photo costs no decoding. A failed decode keeps
     * the previous image but still records the value, so it is not retried.
     */
    private void updatePhotoField() {
        LinearLayout photoContainer = findViewById(R.id.photo_container);
        if (!mVehicle.isOwnVehicle) {
            photoContainer.setVisibility(View.GONE);
            return;
        }
        photoContainer.setVisibility(View.VISIBLE);

        ImageView devicePhotoView = findViewById(R.id.device_photo);
        TextView noPhotoLabel = findViewById(R.id.no_photo_label);
        ImageView photoDeleteButton = findViewById(R.id.photo_delete_button);
        if (photoValue == null || photoValue.isEmpty()) {
            oldPhotoValue = "";
            devicePhotoView.setVisibility(View.GONE);
            noPhotoLabel.setVisibility(View.VISIBLE);
            photoDeleteButton.setVisibility(View.GONE);
        } else {
            if (!photoValue.equals(oldPhotoValue)) {
                oldPhotoValue = photoValue;
                Bitmap b = UiUtil.getBitmapFromBase64(oldPhotoValue);
                if (b != null) {
                    devicePhotoView.setImageBitmap(UiUtil.scaleBitmapToDimen(b, photoViewSize));
                }
            }
            devicePhotoView.setVisibility(View.VISIBLE);
            noPhotoLabel.setVisibility(View.GONE);
            photoDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code that matches the gallery picker's result in onActivityResult.
     */
    private final int GALLERY_REQUEST = 555;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_REQUEST) {
                showProgressDialog();
                final Uri selectedImage = data.getData();
                try {
                    Bitmap scaledBitmap = UiUtil.handleSamplingAndRotationBitmap(getContentResolver(), selectedImage);
                    if (scaledBitmap == null) throw new IllegalArgumentException();
                    Bitmap compressedBitmap = UiUtil.compressTrackerPhotoBitmap(scaledBitmap);
                    String photoBase64 = UiUtil.convertBitmapToBase64(compressedBitmap);
                    if (photoBase64 == null) throw new IllegalArgumentException();
                    justChosenPhotoValue = photoBase64;
                    saveChangedPhoto(justChosenPhotoValue);
                } catch (Exception e) {
                    hideProgressDialog();
                    Toast.makeText(VehicleActivity.this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Pending photo value, copied into photoValue only after the server accepts it in
     * handleEditPhoto.
     */
    private String justChosenPhotoValue;

    /**
     * Sends a single Image attribute with the given value through loader 24; an empty value clears
     * the photo.
     */
    private void saveChangedPhoto(final String value) {
        {
            // the value shown once the server accepts the change
            justChosenPhotoValue = value;
            ArrayList<Attribute> list = new ArrayList<Attribute>() {{
                add(new Attribute().setName(Attribute.AttributeType.Image.name()).
                        setVehicleId(mVehicleId).setValue(value));
            }};
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("attrs", list);

            getSupportLoaderManager().restartLoader(24, bundle, this);
        }
    }

    /**
     * The data is a JSONObject of per-key results, and the photo is accepted only when every value
     * is "Success". Acceptance updates the shown photo and reloads vehicles at once. Null data
     * without an exception changes nothing.
     */
    private void handleEditPhoto(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() == null) {
            if (asyncResult.getApiException() != null) {
                Toast.makeText(VehicleActivity.this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            try {
                if (hasInvalidResult(((JSONObject) asyncResult.getData()))) {
                    Toast.makeText(VehicleActivity.this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ignored) {
                Toast.makeText(VehicleActivity.this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                return;
            }
            photoValue = justChosenPhotoValue;
            updatePhotoField();
            mApiServiceConnection.loadVehicles(0);
        }
    }

    /**
     * Values are compared with equals("Success"), so a non-string value also counts as invalid. An
     * empty object returns false and so counts as success.
     */
    private boolean hasInvalidResult(JSONObject jsonResultMessage) throws JSONException {
        Iterator<String> iterator = jsonResultMessage.keys();
        while (iterator.hasNext()) {
            String currentKey = iterator.next();
            if (!jsonResultMessage.get(currentKey).equals("Success")) {
                return true;
            }
        }
        return false;
    }

    /**
     * First hides every part of the block, then shows one outcome. A failed result shows "no
     * info", and a null tariff also shows "no info" with an error toast. An active tariff shows
     * its logo and add-ons, while an inactive one shows the limited-service text. In both tariff
     * cases the container is shown so it can be clicked.
     */
    private void handleTariff(Object responseData) {
        AsyncResult asyncResult = (AsyncResult) responseData;

        tariffBlock.findViewById(R.id.rl_tariff_progress).setVisibility(View.GONE);
        tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.GONE);
        tariffBlock.findViewById(R.id.iv_tariff_logo).setVisibility(View.GONE);
        tariffBlock.findViewById(R.id.ll_addon_container).setVisibility(View.GONE);
        View noInfo = tariffBlock.findViewById(R.id.tv_no_info);
        View limitedService = tariffBlock.findViewById(R.id.tv_limited_service);
        noInfo.setVisibility(View.GONE);
        limitedService.setVisibility(View.GONE);

        if (!UiUtil.checkAsyncResultErrors(VehicleActivity.this, asyncResult)) {
            noInfo.setVisibility(View.VISIBLE);
        } else {
            Tariff currentTariff = (Tariff) asyncResult.getData();
            if (currentTariff == null) {
                Toast.makeText(VehicleActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                noInfo.setVisibility(View.VISIBLE);
            } else {
                // The local variable shadows the field, so the field is set explicitly for the
                // click handler.
                this.currentTariff = currentTariff;
                ((TextView) tariffBlock.findViewById(R.id.tv_tariff_title)).
                        setText(String.format("%s - %s", getString(R.string.tariff), currentTariff.getTariffBaseName()));
                if (currentTariff.isVehicleTariffActive()) {
                    Bitmap b = UiUtil.getBitmapFromBase64(currentTariff.getBase64Icon());
                    if (b != null) {
                        ((ImageView) tariffBlock.findViewById(R.id.iv_tariff_logo)).setImageBitmap(b);
                    }
                    ArrayList<Tariff.TariffAddon> addons = currentTariff.getAddons();
                    if (addons != null && addons.size() > 0 && layoutInflater != null) {
                        // Four passes fix the display order of the four known add-on codes
                        // whatever order the server uses; other codes are not shown, and a
                        // repeated code adds one row each time.
                        for (Tariff.TariffAddon current : addons) {
                            if ("mo_packetsperday".equals(current.getCode())) {
                                addAddonToContainer(current);
                            }
                        }
                        for (Tariff.TariffAddon current : addons) {
                            if ("ArchiveDataDepth".equals(current.getCode())) {
                                addAddonToContainer(current);
                            }
                        }
                        for (Tariff.TariffAddon current : addons) {
                            if ("MaximumTriggers".equals(current.getCode())) {
                                addAddonToContainer(current);
                            }
                        }
                        for (Tariff.TariffAddon current : addons) {
                            if ("mo_save_sim_card".equals(current.getCode())) {
                                addAddonToContainer(current);
                            }
                        }
                    }
                    tariffBlock.findViewById(R.id.iv_tariff_logo).setVisibility(View.VISIBLE);
                    tariffBlock.findViewById(R.id.ll_addon_container).setVisibility(View.VISIBLE);
                    tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.VISIBLE);
                } else {
                    limitedService.setVisibility(View.VISIBLE);
                    tariffBlock.findViewById(R.id.rl_tariff_container).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Inflates one add-on row and appends it to the container; with a null root, the layout's own
     * root parameters are not applied. For the packets-per-day code, the row shows seconds between
     * updates as 86400 / value, so a value of 1440 shows "60 " seconds. Integer add-ons show value
     * and units, Boolean ones show yes for 1 and no otherwise, and any other value type keeps the
     * template's text.
     */
    private void addAddonToContainer(Tariff.TariffAddon tariffAddon) {
        final LinearLayout container = tariffBlock.findViewById(R.id.ll_addon_container);
        LinearLayout addonTemplate =
                (LinearLayout) layoutInflater.inflate(R.layout.tracker_tariff_addon, null);
        Bitmap b = UiUtil.getBitmapFromBase64(tariffAddon.getBase64Icon());
        if (b != null) {
            ((ImageView) addonTemplate.findViewById(R.id.iv_addon_logo)).setImageBitmap(b);
        }
        if ("mo_packetsperday".equals(tariffAddon.getCode())) {
            ((TextView) addonTemplate.findViewById(R.id.tv_addon_name)).
                    setText(getBaseContext().getString(R.string.tariff_updates_every));
            ((TextView) addonTemplate.findViewById(R.id.tv_addon_value)).
                    setText(String.format("%s ", (int) (86400 / tariffAddon.getValueUser())));
            ((TextView) addonTemplate.findViewById(R.id.tv_addon_units)).
                    setText(getBaseContext().getString(R.string.secondShort));
        } else {
            ((TextView) addonTemplate.findViewById(R.id.tv_addon_name)).setText(tariffAddon.getName());
            String valueType = tariffAddon.getValueType();
            if ("Integer".equals(valueType)) {
                ((TextView) addonTemplate.findViewById(R.id.tv_addon_value)).
                        setText(String.format("%s ", tariffAddon.getValueUser()));
                ((TextView) addonTemplate.findViewById(R.id.tv_addon_units)).
                        setText(String.format("%s ", tariffAddon.getValueUnits()));
            }
            if ("Boolean".equals(valueType)) {
                String value = getString(tariffAddon.getValueUser() == 1 ? R.string.yes : R.string.no);
                ((TextView) addonTemplate.findViewById(R.id.tv_addon_value)).setText(value);
                ((TextView) addonTemplate.findViewById(R.id.tv_addon_units)).setText("");
            }
        }
        container.addView(addonTemplate);
    }

    /**
     * Passes the first phone of each current access user as "phones" and skips users with none.
     * The extra is left out while the access list has not been loaded.
     */
    private void addAccess() {
        Intent intent = new Intent(this, AddAccessActivity.class);
        intent.putExtra("vehicle_id", mVehicleId);
        if (vehicleAccessUsers != null) {
            ArrayList<String> phones = new ArrayList<>();
            for (Friend friend : vehicleAccessUsers) {
                if (friend.phones != null && friend.phones.size() > 0) {
                    phones.add(friend.phones.get(0).getValue());
                }
            }
            intent.putStringArrayListExtra("phones", phones);
        }
        startActivity(intent);
    }

    public void addAccessDialog() {
        // Accounts with limited functionality cannot add access.
        if (Account.hasLimitedFunctionality()) return;
        requestContactPermission();
    }

    /**
     * An already granted permission opens the picker at once; a grant given later arrives in
     * onRequestPermissionsResult under request code 4.
     */
    public void requestCameraGalleryPermission() {
        if (UiUtil.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES,
                R.string.need_gallery_permission,
                true, true))
            getObjectPhoto();
    }

    private void getObjectPhoto() {
        // The picked image's URI comes back in onActivityResult under GALLERY_REQUEST.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
    }

    public void requestContactPermission() {
        if (UiUtil.checkPermission(this, Manifest.permission.READ_CONTACTS,
                R.string.need_contact_permission_for_add_access,
                true, true))
            makeDualAddAccessDialog();
    }

    @Override
    public void onCancelPermissionCall(int requestCode) {
        // Any cancelled permission prompt ends in the add-by-login dialog, whatever the request
        // code.
        super.onCancelPermissionCall(requestCode);
        createAddByLoginDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Checks the current permission state rather than grantResults. Without contacts
            // access, adding by login is still offered.
            case 1: {
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    makeDualAddAccessDialog();
                } else {
                    createAddByLoginDialog();
                }
                break;
            }
            // A denied gallery permission does nothing further.
            case 4: {
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    getObjectPhoto();
                }
            }
        }
    }

    private void makeDualAddAccessDialog() {
        final CharSequence[] options = {getString(R.string.add_user_access), getString(R.string.add_company_access), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.add_access));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The choice is found by comparing the option text with the string resources.
                if (options[item].equals(getString(R.string.add_user_access))) {
                    try {
                        addAccess();
                    } catch (ActivityNotFoundException e) {
                    }

                } else if (options[item].equals(getString(R.string.add_company_access))) {
                    createAddByLoginDialog();
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a padded container around the login input, 20 dp at the sides and 6 dp on top. The
     * Continue button stays disabled until the field has text. A confirmed login grants
     * "VehicleAccess" on a background AsyncTask, and the outcome is reported on the main thread
     * through loginAccessResponseReceived.
     */
    public void createAddByLoginDialog() {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(lparams);
        int marginVertical = (int) UiUtil.convertDpToPixel(6, this);
        int margin = (int) UiUtil.convertDpToPixel(20, this);
        container.setPadding(margin, marginVertical, margin, 0);

        View nums = layoutInflater.inflate(R.layout.d_login_input, container, false);

        final EditText input = nums.findViewById(R.id.et_value);
        input.setHint("");

        container.addView(nums);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(null).setMessage(null).setCancelable(true)
                .setPositiveButton(R.string.tariffs_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final String value = input.getText().toString();
                                if (!"".equals(value)) {
                                    try {
                                        AsyncTask<Void, Void, Void> addByLogin = new AsyncTask<Void, Void, Void>() {
                                            ApiException mApiException;

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    // The network call runs in doInBackground, off the
                                                    // main thread. An UnauthorizedException is wrapped
                                                    // in an ApiException carrying the not-authorized
                                                    // message, so onPostExecute gets a single error
                                                    // value.
                                                    ApiManager.setVehicleRightByLogin(value, mVehicleId, "VehicleAccess", true);
                                                } catch (ApiException apiException) {
                                                    mApiException = apiException;
                                                } catch (UnauthorizedException unauthorizedException) {
                                                    mApiException = new ApiException(unauthorizedException,
                                                            R.string.message_not_authorized);
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                loginAccessResponseReceived(mApiException);
                                            }
                                        };
                                        addByLogin.execute();
                                    } catch (NumberFormatException e) {
                                    }
                                }

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

        final AlertDialog alert = builder.create();
        // The view must be set before show for the dialog to lay it out.
        alert.setView(container);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String login = s.toString();
                // The watcher only fires once the user types, after show, so the button exists by
                // then.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!"".equals(login));
            }
        });

        TextView dialogTitle = (TextView) layoutInflater.inflate(R.layout.d_custom_title, null, false);
        dialogTitle.setText(getString(R.string.input_login));
        alert.setCustomTitle(dialogTitle);

        alert.show();

        // AlertDialog creates its buttons only in show, so the positive button can be disabled
        // only after this call.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.requestFocus();
        showAlertKeyboard(alert);
    }

    /**
     * Success reloads the access list when allowed and confirms with a toast; any error shows the
     * generic unknown-error toast whatever the exception.
     */
    public void loginAccessResponseReceived(ApiException e) {
        if (e == null) {
            if (mVehicle.isSecurityAdministrationAllowed()) {
                getSupportLoaderManager().restartLoader(9, null, this);
            }
            Toast.makeText(this, R.string.access_granted, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forces the soft keyboard open with the dialog so the login can be typed at once; a dialog
     * without a window is left unchanged.
     */
    public void showAlertKeyboard(AlertDialog alertDialog) {
        Window window = alertDialog.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
