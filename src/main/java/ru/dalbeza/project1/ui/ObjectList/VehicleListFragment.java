/*
 * Shows the user's vehicles and groups in a RecyclerView fed by a cursor loader, with a header row
 * of filter toggles and a search box whose text is saved in AppSettings. Most changes end in
 * restarting loader 0, whose cursor is swapped into VehicleListAdapter: filter taps, search edits,
 * group show/hide, onResume and broadcasts that ask for a marker update. Row taps open the map,
 * the vehicle screen or payment. Row and group menus open confirmation dialogs that start numbered
 * loaders (hide or delete, restore, group delete, group members, share link), and onLoadFinished
 * handles each result by its loader id. onResume binds the API service, starts the adapter's
 * position updater and registers a local receiver; onPause and onDetach undo these, and two
 * Parcelable types carry list data to the group editor.
 */
package ru.dalbeza.project1.ui.ObjectList;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.GetVehicles;
import ru.dalbeza.project1.controller.loader.CreateGroupLoader;
import ru.dalbeza.project1.controller.loader.DeleteGroupLoader;
import ru.dalbeza.project1.controller.loader.DeleteUserLoader;
import ru.dalbeza.project1.controller.loader.ObjectShareLinkLoader;
import ru.dalbeza.project1.controller.loader.RestoreVehicleLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleGroups;
import ru.dalbeza.project1.models.VehicleTuple;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.BaseFragment;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.object.GroupActivity;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.ui.object.newtracker.NewVehicleActivity;
import ru.dalbeza.project1.ui.object.rule.RuleListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Acts as its own listener for search text, loader callbacks, header and button clicks, and
 * expanding the search item. Each loader started from here, including those started on the
 * activity's loader manager, reports back to onCreateLoader and onLoadFinished in this class.
 */
public class VehicleListFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks, View.OnClickListener, MenuItemCompat.OnActionExpandListener {

    private static final int LOAD_VEHICLES_DELAY = 10 * 1000;
    /**
     * Id of the cursor loader for the list. The other loaders use bare numbers: 53 group members,
     * 7 delete or hide a vehicle, 51 delete a group, 50 restore a vehicle, 52 create a group and
     * 28 share link. The same number must be used where a loader is started and in both loader
     * callbacks.
     */
    private static final int LOADER_ID_VEHICLES = 0;
    /**
     * Intent extra key under which handleOpenGroupEditor passes the list's id and name pairs to
     * GroupActivity.
     */
    public static String VEHICLE_LIST_PARCELABLE = "vehicle_list_parcelable";
    /**
     * Intent extra key under which handleOpenGroupEditor passes the set of member vehicle ids to
     * GroupActivity.
     */
    public static String VEHICLE_IDS_PARCELABLE = "vehicle_ids_parcelable";
    /**
     * Holds the id of the last vehicle confirmed for hiding or deletion, and stays -1 until then.
     */
    private int vehicleIdCache = -1;
    public VehicleListAdapter mAdapter;
    /**
     * The Broadcast receiver for the service.
     */
    private BroadcastReceiver _receiver;
    private MenuItem mMenuSearch;
    private MenuItem mMenuItemAdd;
    /**
     * Set to true once the group editor has been started and reset to false in onResume, so
     * results delivered again by the group-members loader don't open a second editor. It is a
     * boxed Boolean that stays null until onResume, and handleOpenGroupEditor unboxes it.
     */
    private Boolean groupEditActivityActive;
    /**
     * The text field for typing filtering query
     */
    private SearchView mSearchView;
    /**
     * The filter string used for the input text
     */
    private String mCurFilter;
    private TextView _objectUpdateListStatus;
    /**
     * API Service connection
     */
    private ApiServiceConnection mApiServiceConnection;
    /**
     * Filled with the localized error text when the API service connection fails.
     */
    private String mAlertMessage;
    /**
     * The vehicle whose row menu was opened last. It is set by the row's menu button before the
     * context menu is built, and is read again when a menu item is chosen and when the delete or
     * hide loader finishes.
     */
    private Vehicle mSelectedVehicle;
    public View lvPlaceHolderView;
    private ImageView ivFilter15min;
    private ImageView ivFilter60min;
    private ImageView ivFilter180min;
    private ImageView ivFilterLongago;
    private ImageView ivFilterNodata;
    private ImageView ivFilterHidden;
    private View header;
    private Menu mTopMenu;
    public RecyclerView recyclerView;
    public ProgressBar prbView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must contain the recycler, the placeholder and the progress bar, because
        // later calls use these three views without checking them for null.
        View view = inflater.inflate(R.layout.a_vehicle_list_frag, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.vehicle_recycle_view);
        lvPlaceHolderView = view.findViewById(R.id.v_place_holder);
        prbView = view.findViewById(R.id.vehicle_list_prb);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setVehicleListAdapter();
    }

    /**
     * Set up the vehicle list with its header, adapter and click listeners
     */
    private void setVehicleListAdapter() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // From API level 35 the list is pushed down by the host activity's toolbar height, so the
        // host must be a VehicleListActivity.
        if (Build.VERSION.SDK_INT >= 35){
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            layoutParams.topMargin = ((VehicleListActivity) getActivity()).sysToolbarHeight;
            recyclerView.setLayoutParams(layoutParams);
        }

        // The header is inflated against the recycler so it gets matching layout params, but it
        // isn't attached; the adapter receives it and shows it above the rows.
        header = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.a_vehicle_list_header, recyclerView, false);

        // Listeners and the icon references must be set before updateHeaderView, which sets
        // backgrounds on those ImageViews.
        setHeaderListeners();
        updateHeaderView();

        // The adapter starts with no cursor; rows appear once loader 0 delivers one in
        // onLoadFinished.
        mAdapter = new VehicleListAdapter(getActivity(), null, this, header);

        View.OnClickListener itemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng position;
                boolean showVehicle;
                Location userLocation;
                Intent intent;

                // The layout position counts the header as the first item, so the cursor index is
                // one less. For example, a tap on layout position 3 reads cursor row 2.
                int itemPosition = recyclerView.getChildLayoutPosition(v);

                Cursor tempVehicle = mAdapter.getItem((itemPosition - 1));
                Vehicle vehicle = Vehicle.create(tempVehicle);
                position = vehicle.getPosition();
                // A vehicle can be centered on the map only if it has a position and its tariff is
                // active. An active vehicle with no position, or any vehicle with an inactive
                // tariff, takes one of the branches below.
                showVehicle = (position != null) && vehicle.isVehicleTariffActive();

                // Save the vehicle id so the map can center on the vehicle
                AppSettings.setSelectedVehicleId(getActivity(), vehicle.id);

                // Own vehicle with an active tariff but no server position: the adapter's position
                // updater supplies the device location instead, and a dialog is shown if even that
                // is missing.
                if ((vehicle.id == Account.getVehicleId()) && (position == null) &&
                        vehicle.isVehicleTariffActive()) {

                    // No server position for the user's own vehicle: use the device location
                    userLocation = mAdapter.getLastPositionUpdater().getLocation();
                    if (userLocation == null) {
                        UiUtil.showSimpleDialog(getActivity(), getString(R.string.no_location_data));
                        return;
                    } else {
                        // Copies the device location into the vehicle object so that getLocation
                        // below returns it.
                        vehicle.overrideUserLocationAndSensors(userLocation, null);
                    }
                } else if (!showVehicle) {

                    // No position or inactive tariff: the vehicle can't be shown on the map
                    if (vehicle.id == Account.getVehicleId()) {
                        return;   // Do not show the user, as no location from server to show
                    }

                    if (vehicle.isVehicleTariffActive()) {
                        intent = new Intent(getActivity(), VehicleActivity.class);
                        intent.putExtra("vehicle_id", vehicle.getId());
                        startActivity(intent);
                        return;
                    } else {
                        // the Vehicle tariff is inactive, ask for payment
                        ((VehicleListActivity) getActivity()).getPayment();
                        return;
                    }
                }
                // Only reached when the vehicle has a usable position. The location is saved for
                // the map, and the activity switches to its central tab.
                Location location = vehicle.getLocation();
                AppSettings.setLocation(getContext(), location);
                ((VehicleListActivity) getActivity()).centralNavBarBottomButtonClick();
            }
        };

        View.OnClickListener contextMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view's tag must hold the Vehicle of its row. The context menu is
                // built from this field by onCreateContextMenu.
                mSelectedVehicle = (Vehicle) v.getTag();
                // Registers the view just before showing its menu, so the fragment's
                // onCreateContextMenu and onContextItemSelected receive the events for this row.
                registerForContextMenu(v);
                v.showContextMenu();
            }
        };

        mAdapter.setItemListener(itemListener);
        mAdapter.setContextMenuItemListener(contextMenuListener);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        // Clearing the flag here lets the group editor open again after the user comes back from
        // it.
        groupEditActivityActive = false;
        super.onResume();
        // The connection object is created lazily on the first call, so the same instance is bound
        // here and unbound in onPause.
        getApiServiceConnection().bindService();
        mAdapter.getLastPositionUpdater().start();
        // createReceiver unregisters any earlier receiver first, so repeated resumes don't stack
        // registrations.
        createReceiver();
        //set progressbar on until the query done
        prbView.setVisibility(View.VISIBLE);
        // Restarts loader 0. Its onLoadFinished hides the progress bar and placeholder shown
        // around this call.
        updateObjectRows();
        lvPlaceHolderView.setVisibility(View.VISIBLE);
        updateHeaderView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.getLastPositionUpdater().stop();
        // The null check skips unbinding when getApiServiceConnection was never called.
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Destroy the loaders
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_VEHICLES);
        unregisterReceiver();
    }

    /**
     * Unregister the broadcast receiver
     */
    public void unregisterReceiver() {
        // Removes the receiver from the LocalBroadcastManager, where createReceiver registers it.
        if (_receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
        }

        // The activity-level unregister throws IllegalArgumentException for a receiver that the
        // activity never registered. The exception is ignored, so this method can run whatever
        // registration was made.
        try {
            if (_receiver != null) {
                getActivity().unregisterReceiver(_receiver);
            }
        } catch (IllegalArgumentException e) {
            // Receiver not registered
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each filter is a LinearLayout whose second child is the ImageView for its on or off icon;
     * those icons are kept in fields. Clicks on all six layouts go to onClick in this class.
     */
    private void setHeaderListeners() {

        LinearLayout filter15 = header.findViewById(R.id.filter_15min);
        filter15.setOnClickListener(this);
        ivFilter15min = (ImageView) filter15.getChildAt(1);

        LinearLayout filter60 = header.findViewById(R.id.filter_60min);
        filter60.setOnClickListener(this);
        ivFilter60min = (ImageView) filter60.getChildAt(1);

        LinearLayout filter180 = header.findViewById(R.id.filter_180min);
        filter180.setOnClickListener(this);
        ivFilter180min = (ImageView) filter180.getChildAt(1);

        LinearLayout longago = header.findViewById(R.id.filter_longago);
        longago.setOnClickListener(this);
        ivFilterLongago = (ImageView) longago.getChildAt(1);

        LinearLayout nodata = header.findViewById(R.id.filter_nodata);
        nodata.setOnClickListener(this);
        ivFilterNodata = (ImageView) nodata.getChildAt(1);

        LinearLayout hidden = header.findViewById(R.id.filter_hidden2);
        hidden.setOnClickListener(this);
        ivFilterHidden = (ImageView) hidden.getChildAt(1);
    }

    private void updateHeaderView() {

        // The five time and no-data filters count as on when their key is unset (see getFilter).
        // The hidden filter reads show_ignored_vehicles, which counts as off when unset.
        boolean filter15on = getFilter("filter_15min_on");
        ivFilter15min.setBackgroundResource(filter15on ? R.drawable.btn_filter_15min_on : R.drawable.btn_filter_15min_off);

        boolean filter60on = getFilter("filter_60min_on");
        ivFilter60min.setBackgroundResource(filter60on ? R.drawable.btn_filter_60min_on : R.drawable.btn_filter_60min_off);

        boolean filter180on = getFilter("filter_180min_on");
        ivFilter180min.setBackgroundResource(filter180on ? R.drawable.btn_filter_180min_on : R.drawable.btn_filter_180min_off);

        boolean filterLongOn = getFilter("filter_longago_on");
        ivFilterLongago.setBackgroundResource(filterLongOn ? R.drawable.btn_filter_longago_on : R.drawable.btn_filter_longago_off);

        boolean filterNoDataON = getFilter("filter_nodata_on");
        ivFilterNodata.setBackgroundResource(filterNoDataON ? R.drawable.btn_filter_nodata_on : R.drawable.btn_filter_nodata_off);

        boolean filterHiddenOn = ifShowHidden();
        ivFilterHidden.setBackgroundResource(filterHiddenOn ? R.drawable.btn_filter_hidden_on: R.drawable.btn_filter_hidden_off);

        _objectUpdateListStatus = header.findViewById(R.id.object_update_status);
        // The update status text is shown unless obj_request_status is stored as false, and it
        // takes up space even when it is invisible.
        boolean objStatus = AppSettings.getBooleanKey("obj_request_status", true);
        _objectUpdateListStatus.setVisibility(objStatus?View.VISIBLE:View.INVISIBLE);

        LinearLayout v = header.findViewById(R.id.filters);
        // The filter row is removed from the layout unless obj_filter is stored as true.
        boolean isFiltered = AppSettings.getBooleanKey("obj_filter", false);
        v.setVisibility(isFiltered?View.VISIBLE:View.GONE);

    }

    /**
     * Create the broadcast receiver
     * <p>
     */
    private void createReceiver() {
        // Drops the previous receiver first, since onResume calls this on every resume.
        unregisterReceiver();
        // Register the receiver for the vehicle list broadcast
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg;

                // The receiver is also registered for the notification-written action, but only
                // user_objects_received is handled here.
                if ("user_objects_received".equals(intent
                        .getAction())) {
                    Bundle extras = intent.getExtras();
                    // The extras must carry the message and the updateMarkers flag, because both
                    // are used without a null check.
                    Boolean getVehicles = (Boolean) extras.get("getVehicles");
                    Boolean updateMarkers = (Boolean) extras.get("updateMarkers");
                    msg = (String) extras.get("message");
                    // The value NO_MSG means the status text is left unchanged.
                    if (!msg.equals("NO_MSG")) {
                        App.getInstance().setStatusBar(_objectUpdateListStatus, msg);
                    }
                    // Only broadcasts with updateMarkers set to true trigger a new list query.
                    if (updateMarkers) {
                        updateObjectRows();
                    }
                }

            }
        };

        // Add filters
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(_receiver, new IntentFilter("ru.dalbeza.project1.NOTIFICATION_WRITTEN"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(_receiver, new IntentFilter("user_objects_received"));
    }

    /**
     * Update the object rows in the list by restarting the vehicles loader
     * <p>
     */
    private void updateObjectRows() {

        // restartLoader discards any query in progress and starts a new one, so quick repeated
        // calls produce one fresh result rather than a queue.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_VEHICLES, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Place an action bar item for searching.
        inflater.inflate(R.menu.vehicle_list, menu);
        mMenuSearch = menu.findItem(R.id.action_search);
        mMenuItemAdd = menu.findItem(R.id.action_add);

        // The menu is kept so the search item's action can be triggered below.
        mTopMenu = menu;
        /*
        restores search view state + searchview filter
         */
        String storedFilter = AppSettings.getStringKey("vehicle_list_text_filter", null);
        // A saved search text restores the expanded search box. performIdentifierAction goes
        // through onOptionsItemSelected into showSearchView, which sets mSearchView, so that call
        // has to run before setQuery.
        if(storedFilter!=null)
        {
            mCurFilter = storedFilter;

            mTopMenu.performIdentifierAction(R.id.action_search, 0);

            mSearchView.setQuery(storedFilter, false);
            updateObjectRows();
        }
        else{
            // The empty string means no filter. The first empty change in onQueryTextChange still
            // turns it into null, because an empty string is not equal to null.
            mCurFilter = "";

        }

    }

    /**
     * Intercept search requests on top and activate the search view
     * <p>
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, including unknown ids, so the default menu handling never runs.
        // The add item is passed on to the host activity.
        switch (item.getItemId()) {
            case R.id.action_search:
                showSearchView(item);
                break;
            case R.id.action_add:
                this.getActivity().onOptionsItemSelected(item);
                break;
        }
        return true;
    }
    /**
     * Show the search view for filtering
     * <p>
     */
    public void showSearchView(MenuItem item) {
        // The add item stays hidden while search is open; onMenuItemActionCollapse shows it again.
        mMenuItemAdd.setVisible(false);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setQueryHint("");

        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(item, this);
        // Putting the current filter into the box fires onQueryTextChange with the same text, and
        // that method returns early when nothing changed.
        mSearchView.setQuery(mCurFilter, true);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true; // Returning true expands the action view
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            SearchView searchView = (SearchView) MenuItemCompat
                    .getActionView(item);

            // Clear the filter only if a query was typed
            if (!TextUtils.isEmpty(searchView.getQuery())) {
                // Clearing the query and the saved text means the next onCreateOptionsMenu won't
                // restore the search box. The loader restart then brings back the unfiltered list.
                searchView.setQuery(null, true);
                mCurFilter = null;
                AppSettings.setStringKey("vehicle_list_text_filter", mCurFilter);
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_VEHICLES, null, this);
            }

            mMenuItemAdd.setVisible(true);
        }
        return true; // Returning true collapses the action view
    }

    /**
     * Handle a non-empty text filter request
     * <p>
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Two early returns skip the restart when the filter hasn't changed. For example, typing
        // "ab" after "ab" returns here, while going from "ab" to "" sets the filter to null, saves
        // it and restarts the loader.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        // Before the fragment is attached the new text is only kept in the field; it is neither
        // saved nor queried.
        if (isAdded()) {
            AppSettings.setStringKey("vehicle_list_text_filter", mCurFilter);
            updateObjectRows();
        }
        return true;
    }

    /**
     * You don't do anything here. Everything is done in onQueryTextChange
     * <p>
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Open the group editor with the group data and the ids of its member vehicles
     * <p>
     */
    private void handleOpenGroupEditor(Cursor c) {
        int group_id = -1;
        String group_name = null;
        boolean allow_add = false, allow_edit = false;

        // A null or empty cursor opens nothing. The progress dialog has already been hidden by the
        // caller.
        if (c == null || c.getCount() < 1) {
            return;
        }
        Set<Integer> vehicle_ids_set = new HashSet<Integer>();

        // The first row holds the group data, the other rows its member vehicles
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (c.isFirst()) {
                // When a column is missing, getColumnIndex gives -1, and the max with 0 falls back
                // to column 0 rather than throwing.
                group_id = c.getInt(Math.max(c.getColumnIndex("group_id"), 0));
                group_name = c.getString(Math.max(c.getColumnIndex("name"), 0));
                allow_add = c.getInt(Math.max(c.getColumnIndex("allow_add"), 0)) == 1;
                allow_edit = c.getInt(Math.max(c.getColumnIndex("allow_edit"), 0)) == 1;
            } else {
                vehicle_ids_set.add(c.getInt(Math.max(c.getColumnIndex("vehicle_id"), 0)));
            }
            c.moveToNext();
        }
        // The editor opens only for a real group id with a name, and only when it isn't already
        // open. Otherwise the loaded data is dropped without a message.
        if (group_id != -1&&group_name!=null&&!groupEditActivityActive) {
            //Intent view with pass list view data and data of group, selected by user
            Intent groupIntent = new Intent(getContext(), GroupActivity.class);

            // Passes the adapter's current id and name pairs so the editor can offer every listed
            // vehicle, and passes the member ids separately.
            VehicleListParcelable vehicleListParcelable = new VehicleListParcelable(mAdapter.getListData());
            groupIntent.putExtra(VEHICLE_LIST_PARCELABLE, vehicleListParcelable);

            VehicleIdsParcelable vehicleIdsParcelable = new VehicleIdsParcelable(vehicle_ids_set);
            groupIntent.putExtra(VEHICLE_IDS_PARCELABLE, vehicleIdsParcelable);
            groupIntent.putExtra("group_id", group_id);
            groupIntent.putExtra("group_name", group_name);
            groupIntent.putExtra("allow_add_to_group", allow_add);
            groupIntent.putExtra("allow_edit_content", allow_edit);
            groupIntent.putExtra("source_activity", "vla_activity");
            startActivity(groupIntent);
            // Set after starting the editor, so later deliveries from the members loader are
            // ignored until onResume clears it.
            groupEditActivityActive = true;
        }

    }

    /**
     * Asks before deleting a group. Confirming starts loader 51 with the group id on the
     * activity's loader manager, and the result comes back to onLoadFinished here.
     */
    private void createDeletingGroupDialog(final int group_id) {
        // Define an anonymous class for button click handling
        CustomDialog.OnClickListener dialogClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_NEGATIVE:
                        // Cancel and the neutral button only redraw the list, which puts back any
                        // row state that was changed before the dialog opened.
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_POSITIVE:

                        // Add the group id to the bundle
                        Bundle loaderArgs = new Bundle();
                        loaderArgs.putInt("group_id", group_id);

                        // Start the group deleting loader
                        getActivity().getSupportLoaderManager().restartLoader(
                                51, loaderArgs, VehicleListFragment.this);
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        mAdapter.notifyDataSetChanged();
                }
            }
        };

        // Build the dialog box
        CustomDialog builder = UiUtil.createCustomDialog(getActivity());
        builder.setPositiveButton(getString(R.string.delete), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        builder.setNegativeButtonVisible(true);
        String message = getString(R.string.message_delete_group);
        builder.setMessage(message);

        builder.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
        // Show the dialog box
        builder.show(getActivity().getSupportFragmentManager(),
                "custom_dialog_fragment");
    }
    /**
     * Create a 2-button dialog for confirming deleting or hiding an object
     * <p>
     */

    private void createDeletingObjectDialog(Vehicle selectedVehicle) {
        final Vehicle vehicle = selectedVehicle;
        // Define an anonymous class for button click handling
        CustomDialog.OnClickListener dialogClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_NEGATIVE:
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_POSITIVE:

                        // Add the vehicle id to the bundle
                        vehicleIdCache = vehicle.id;
                        Bundle loaderArgs = new Bundle();
                        loaderArgs.putInt("vehicle_id", vehicleIdCache);
                        loaderArgs.putBoolean("needs_ignoring", vehicle.needsIgnoring());

                        // Start the vehicle deleting loader
                        getActivity().getSupportLoaderManager().restartLoader(
                                7, loaderArgs, VehicleListFragment.this);
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        mAdapter.notifyDataSetChanged();
                }

            }
        };

        // Build the dialog box
        boolean isHidden = vehicle.needsIgnoringLabel();

        CustomDialog builder = UiUtil.createCustomDialog(getActivity());
        builder.setPositiveButton(getString((isHidden) ? R.string.hide : R.string.delete),
                dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        builder.setNegativeButtonVisible(true);

        String message = getString((isHidden) ? R.string.message_hide_vehicle
                : R.string.message_delete_vehicle);

        builder.setMessage(message);

        builder.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
        // Show the dialog box
        builder.show(getActivity().getSupportFragmentManager(),
                "custom_dialog_fragment");
    }

    /**
     * Asks before restoring a hidden vehicle. Confirming starts loader 50 with its id on the
     * activity's loader manager.
     */
    private void createRestoringDialog(Vehicle selectedVehicle) {
        final Vehicle vehicle = selectedVehicle;
        // Define an anonymous class for button click handling
        CustomDialog.OnClickListener dialogClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_NEGATIVE:
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        // Add the vehicle id to the bundle
                        Bundle loaderArgs = new Bundle();
                        loaderArgs.putInt("vehicle_id", vehicle.id);
                        // Start the vehicle restoring loader
                        getActivity().getSupportLoaderManager().restartLoader(
                                50, loaderArgs, VehicleListFragment.this);
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        mAdapter.notifyDataSetChanged();
                }

            }
        };

        // Build the dialog box
        CustomDialog builder = UiUtil.createCustomDialog(getActivity());
        builder.setPositiveButton(getString(R.string.restore), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        builder.setNegativeButtonVisible(true);

        String message = getString(R.string.message_restore_object);

        builder.setMessage(message);
        builder.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
        // Show the dialog box
        builder.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Used for group deletion and restore. A true result returns at once, leaving the progress
     * dialog as it is. Any other result hides the dialog and shows a toast only when the result
     * holds an ApiException. For example, false with no exception just hides the dialog.
     */
    private void handleServerRestoreAnswer(Object data) {
        AsyncResult<Boolean> result = (AsyncResult<Boolean>) data; // data associated with ID from bundle
        boolean success = false;
        ApiException exception;

        if (result.getData() != null) {
            success = result.getData();
            if (success) {
                return;  // Succeeded, nothing to report
            }
        }

        ((BaseActivity) getActivity()).hideProgressDialog();

        exception = result.getApiException();
        if (exception == null) {
            return;  // No exception to report
        }
        int msgId = (exception != null) ? exception.getMessageResourceId() : R.string.unknown_error;

        Toast toast = Toast.makeText(getActivity(), getString(msgId), (exception != null) ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Hide the progress dialog and report the error if the request did not succeed
     * <p>
     */

    private void handleServerAnswer(Object data) {
        boolean success = false;
        AsyncResult<Boolean> result = (AsyncResult<Boolean>) data; // data associated with ID from bundle
        ApiException exception;

        if (result.getData() != null) {
            success = result.getData();
            if (success) {
                return;  // Succeeded, nothing to report
            }
        }

        ((BaseActivity) getActivity()).hideProgressDialog();

        exception = result.getApiException();
        int msgId = (exception != null) ? exception.getMessageResourceId() : R.string.unknown_error;

        Toast toast = Toast.makeText(getActivity(), getString(msgId), (exception != null) ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Hide or unhide a group in the list
     *
     * @param groupView the group's show/hide button
     */
    public void showHideGroup(final View groupView) {

        // The group id is stored on the view under the group_id string resource used as a tag key,
        // and the hidden set in AppSettings is toggled for it.
        Integer tagId = (Integer) groupView.getTag(R.string.group_id);
        boolean hgOld = AppSettings.checkIfInHiddenGroupIds(tagId);

        if (hgOld) {
            AppSettings.removeHiddenGroupIds(tagId);
        } else {
            AppSettings.insertHiddenGroupIds(tagId);
        }

        // The icon shows the action now available. For example, a group that was hidden is shown
        // again, and its button gets the hide drawable.
        groupView.setBackgroundResource((hgOld) ? R.drawable.hide : R.drawable.show);
        updateObjectRows();

    }

    /**
     * Shows a dialog with the menu for the group the user wants to change or delete
     *
     * @param groupView the group's menu button
     */

    public void showGroupDialog(final View groupView) {
        final Integer groupId = (Integer) groupView.getTag(R.string.group_id);
        String groupName = (String) groupView.getTag(R.string.group_name_x);
        // The chosen option is matched by comparing its text with the same string resources, so
        // the three labels must stay different.
        final CharSequence[] options = {getString(R.string.change_group),
                getString(R.string.delete_group), getString(R.string.cancel)};
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme);
        menuBuilder.setTitle(groupName);
        menuBuilder.setItems(options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface
                                    dialog,
                            int item) {
                        if (options[item]
                                .equals(getString(R.string.change_group))) {
                            editGroup(groupId);

                        } else if (options[item]
                                .equals(getString(R.string.delete_group))) {
                            // confirm deleting group
                            createDeletingGroupDialog(groupId);

                        } else if (options[item]
                                .equals(getString(R.string.cancel))) {
                            dialog.dismiss();
                        }
                    }
                });

        menuBuilder.create();
        menuBuilder.show();
    }

    /**
     * Loads the group's rows through loader 53. Its result opens the editor through
     * handleOpenGroupEditor.
     */
    private void editGroup(int group_id) {
        // Put group_id to bundle
        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("group_id", group_id);

        // Load the group members to open the group editor
        LoaderManager.getInstance(this).restartLoader(
                53, loaderArgs, this);


    }

    /**
     * The service connection, for sending requests to the ApiService
     *
     * @return the service connection
     */
    private ApiServiceConnection getApiServiceConnection() {

        // Only one connection object is created per fragment, so bindService and unbindService
        // always work on the same instance.
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }

        mApiServiceConnection = new ApiServiceConnection(getActivity()) {

            @Override
            public void onServiceConnected() {
                super.onServiceConnected();

            }

            @Override
            public void onConnectionFailed(Message msg) {
                int resId;

                // arg1 holds a string resource id, with -1 meaning none. Both -1 and a null
                // message fall back to unknown_error.
                if (msg != null) {
                    resId = (msg.arg1 != -1) ? msg.arg1 : R.string.unknown_error;
                    mAlertMessage = getString(resId);
                } else {
                    mAlertMessage = getString(R.string.unknown_error);
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCommandPost(Message msg, Command command) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPendingApiCall(ApiCall apiCall) {
                mAdapter.notifyDataSetChanged();

            }

            // Each finished API call puts the updating text in the status line and redraws the
            // rows. An exception here is only logged, so the service callback keeps going.
            @Override
            public void onApiCallFinish(ApiCall apiCall) {
                super.onApiCallFinish(apiCall);
                try {
                    App.getInstance().setStatusBar(_objectUpdateListStatus,getString(R.string.updating_vehicles));
                    if (apiCall instanceof GetVehicles) {
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.i("VLF", e.getMessage());
                }

            }

        };
        return mApiServiceConnection;
    }

    /**
     * Create the loader for the given id
     * <p>
     *
     * @return the loader, or null for an unknown id
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader;

        switch (id) {
            case LOADER_ID_VEHICLES:
                // The list query comes from DBContentProvider. With a 2000 ms throttle, content
                // changes deliver at most one new cursor every two seconds.
                CursorLoader vehiclesLoader = DBContentProvider.getVehiclesWithSections((BaseActivity) getActivity());

                vehiclesLoader.setUpdateThrottle(2000L);
                loader = vehiclesLoader;
                break;
            // Except for the list, every loader shows the activity's progress dialog when it is
            // created. onLoadFinished or the answer handlers hide it.
            case 53:
                ((BaseActivity) getActivity()).showProgressDialog();
                int groupId = args.getInt("group_id");
                // The group id is passed as the only selection argument to the group members
                // query.
                String[] editGroupIdList = new String[1];
                editGroupIdList[0] = Integer.toString(groupId);
                loader = new CursorLoader(getActivity(),
                        DBContentProvider.GROUP_MEMBERS_CONTENT_URI,
                        VehicleGroups.PROJECTION,
                        null,
                        editGroupIdList, null);
                break;
            case 7:
                ((BaseActivity) getActivity()).showProgressDialog();
                int vehicleId = args.getInt("vehicle_id");
                boolean needsIgnoring = args.getBoolean("needs_ignoring");

                loader = new DeleteUserLoader(getActivity(), vehicleId, needsIgnoring);
                break;
            case 51:
                ((BaseActivity) getActivity()).showProgressDialog();
                int deleteGroupId = args.getInt("group_id");

                loader = new DeleteGroupLoader(getActivity(), deleteGroupId);
                break;
            case 50:
                ((BaseActivity) getActivity()).showProgressDialog();
                int restore_vehicleId = args.getInt("vehicle_id");

                loader = new RestoreVehicleLoader(getActivity(), restore_vehicleId);
                break;
            case 52:
                ((BaseActivity) getActivity()).showProgressDialog();
                String newGroupName = args.getString("group_name");

                loader = new CreateGroupLoader(getActivity(), newGroupName);
                break;
            // The bundle keys must match those written by getShareLink: vehicleId, linkStartDate,
            // linkEndDate and name.
            case 28:

                ((BaseActivity) getActivity()).showProgressDialog();
                int _vehicleId = args.getInt("vehicleId");
                long _linkStartDate = args.getLong("linkStartDate");
                long _linkEndDate = args.getLong("linkEndDate");
                String name = args.getString("name");


                loader = new ObjectShareLinkLoader(getActivity(), _vehicleId, _linkStartDate,
                        _linkEndDate, name);

                break;
            default:
                // An unknown id returns no loader.
                loader = null;
        }
        return loader;
    }

    /**
     * Handle the result of the finished loader
     * <p>
     *
     * @param loader The Loader that has finished.
     * @param data   The loaded data.
     */
    @Override
    public void onLoadFinished(Loader loader, final Object data) {

        int id = loader.getId();

        switch (id) {
            // Loader handling for editing groups
            case 53:
                ((BaseActivity) getActivity()).hideProgressDialog();
                handleOpenGroupEditor((Cursor) data);
                break;

            // Loaders 52, 51, 7 and 50 return an AsyncResult holding a Boolean. The success toast
            // is shown here, and failure handling is left to the answer handlers.
            case 52:
                if (isSuccess(data))
                    Toast.makeText(getActivity(), getString(R.string.created_new_group), Toast.LENGTH_SHORT).show();
                handleServerAnswer(data);
                break;
            case 51:
                if (isSuccess(data))
                    Toast.makeText(getActivity(), getString(R.string.group_deleted), Toast.LENGTH_SHORT).show();
                handleServerRestoreAnswer(data);
                break;
            case 7:
                // Reads mSelectedVehicle, which must still be the vehicle that was hidden or
                // deleted, to choose the wording of the success toast.
                String msgStr = (mSelectedVehicle.needsIgnoringLabel()) ? getContext().getResources().getString(R.string.object_hidden) : getContext().getResources().getString(R.string.object_deleted);
                if (isSuccess(data))
                    Toast.makeText(getActivity(), msgStr, Toast.LENGTH_SHORT).show();
                handleServerAnswer(data);
                break;
            case 50:
                if (isSuccess(data))
                    Toast.makeText(getActivity(), getString(R.string.object_restored), Toast.LENGTH_SHORT).show();
                handleServerRestoreAnswer(data);
                break;
            // The progress dialog is closed before parsing; a JSONException from the handler is
            // only printed.
            case 28:
                ((BaseActivity) getActivity()).hideProgressDialog();
                try {
                    handleShareLinkData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case LOADER_ID_VEHICLES:

                // The first list result hides the progress bar and placeholder shown in onResume.
                // swapCursor hands the cursor to the adapter, and the loader keeps owning it.
                prbView.setVisibility(View.GONE);
                ((BaseActivity) getActivity()).hideProgressDialog();
                lvPlaceHolderView.setVisibility(View.INVISIBLE);
                Cursor cur = (Cursor) data;
                mAdapter.swapCursor(cur);
                ((BaseActivity) getActivity()).hideProgressDialog();
                break;
        }
    }

    private boolean isSuccess(Object data) {
        // Success means a non-null result whose data equals Boolean.TRUE; a null or false value
        // counts as failure.
        return data != null && Boolean.TRUE.equals(((AsyncResult<?>) data).getData());
    }

    /**
     * The loader has been reset. Clear the list cursor
     *
     * @param loader The loader that was reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Removes the adapter's hold on the cursor before the loader releases it.
        mAdapter.swapCursor(null);
    }

    /**
     * Handles clicks on the header filters and on the group and row buttons
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each filter tap flips its stored flag, which counts as on when unset, updates that
            // icon and queries the list again. For example, a first tap on the 15-minute filter
            // stores false.
            case R.id.filter_15min:
                boolean filterValue = !getFilter("filter_15min_on");
                setFilter("filter_15min_on", filterValue);
                ivFilter15min.setBackgroundResource(filterValue? R.drawable.btn_filter_15min_on : R.drawable.btn_filter_15min_off);
                updateObjectRows();
                break;

            case R.id.filter_60min:
                boolean filterValue2 = !getFilter("filter_60min_on");
                setFilter("filter_60min_on", filterValue2);
                ivFilter60min.setBackgroundResource(filterValue2? R.drawable.btn_filter_60min_on : R.drawable.btn_filter_60min_off);
                updateObjectRows();
                break;
            case R.id.filter_180min:
                boolean filterValue3 = !getFilter("filter_180min_on");
                setFilter("filter_180min_on", filterValue3);
                ivFilter180min.setBackgroundResource(filterValue3? R.drawable.btn_filter_180min_on : R.drawable.btn_filter_180min_off);
                updateObjectRows();
                break;
            case R.id.filter_longago:
                boolean filterValue4 = !getFilter("filter_longago_on");
                setFilter("filter_longago_on", filterValue4);
                ivFilterLongago.setBackgroundResource(filterValue4? R.drawable.btn_filter_longago_on : R.drawable.btn_filter_longago_off);
                updateObjectRows();
                break;
            case R.id.filter_nodata:
                boolean filterValue5 = !getFilter("filter_nodata_on");
                setFilter("filter_nodata_on", filterValue5);
                ivFilterNodata.setBackgroundResource(filterValue5? R.drawable.btn_filter_nodata_on : R.drawable.btn_filter_nodata_off);
                updateObjectRows();
                break;
            // The hidden filter uses the show_ignored_vehicles key, which counts as off when
            // unset, so the first tap turns it on.
            case R.id.filter_hidden2:
                boolean filterValue6 = !ifShowHidden();
                setFilter("show_ignored_vehicles", filterValue6);
                ivFilterHidden.setBackgroundResource(filterValue6? R.drawable.btn_filter_hidden_on : R.drawable.btn_filter_hidden_off);
                updateObjectRows();
                break;
            // The row's edit button carries its kind under the vehicle tag key and its id under
            // the name tag key. A vehicle opens the tracker screen, and a group loads its members
            // through loader 53.
            case R.id.edit_button:
                String edit = (String) view.getTag(R.string.vehicle);
                if ("vehicle".equals(edit)) {
                    Intent intent = new Intent(getContext(), NewVehicleActivity.class);
                    intent.putExtra("source_activity", "vla_activity");
                    intent.putExtra("vehicle_id", (int) view.getTag(R.string.name));
                    startActivity(intent);
                }
                if ("group".equals(edit)){
                    Bundle loaderArgs = new Bundle();
                    loaderArgs.putInt("group_id", (int) view.getTag(R.string.name));
                    LoaderManager.getInstance(this).restartLoader(
                            53, loaderArgs, this);
                }
                break;
            // Only groups are handled here; a delete button tagged as a vehicle does nothing.
            case R.id.delete_button:
                String delete = (String) view.getTag(R.string.vehicle);
                if ("group".equals(delete))
                    createDeletingGroupDialog((int) view.getTag(R.string.name));
                break;
            case R.id.group_context_menu_button:
                showGroupDialog(view);
                break;
            case R.id.group_show_hide_menu_button:
                showHideGroup(view);
                break;
        }
    }

    // Builds the context menu for the selected vehicle
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Relies on mSelectedVehicle set by the row's menu button. needsIgnoringLabel decides
        // whether hide or delete is offered and whether history and navigation are shown.
        boolean visible = mSelectedVehicle.needsIgnoringLabel();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.object_context_menu, menu);

        LayoutInflater inflaterHeader = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));

        // A custom header view shows the vehicle name, or the noname string when it has none.
        ViewGroup vg = (ViewGroup) inflaterHeader.inflate(
                R.layout.context_menu_header, null);
        TextView tv = (TextView) vg.findViewById(R.id.context_menu_title);
        tv.setText(mSelectedVehicle.getName(getContext().getResources().getString(R.string.noname)));
        menu.setHeaderView(vg);

        menu.findItem(R.id.cm_history).setVisible(mSelectedVehicle.userCanGetRoute() && visible);
        menu.findItem(R.id.cm_navigate).setVisible(visible);
        menu.findItem(R.id.cm_commands).setVisible(mSelectedVehicle.userCanSendCommands());
        menu.findItem(R.id.cm_sharelink).setVisible(mSelectedVehicle.userCanGetShareLink());
        menu.findItem(R.id.cm_notification_rules).setVisible(AppSettings.isEmailVerified());
        menu.findItem(R.id.cm_send_message).setVisible(mSelectedVehicle.userCanSMS());
        menu.findItem(R.id.cm_call).setVisible(mSelectedVehicle.userCanSMS());
        menu.findItem(R.id.cm_request_cellid_location).setVisible(false);
        menu.findItem(R.id.cm_properties).setVisible(true);

        // Owners and vehicles that allow security administration get the properties title; others
        // get the details title for the same VehicleActivity screen.
        if (mSelectedVehicle.isOwnVehicle || mSelectedVehicle.isSecurityAdministrationAllowed()) {
            menu.findItem(R.id.cm_properties).setTitle(getString(R.string.cm_properties));
        } else {
            menu.findItem(R.id.cm_properties).setTitle(getString(R.string.cm_details));
        }

        menu.findItem(R.id.cm_tracker_setup).setVisible(mSelectedVehicle.isOwnVehicle);

        // Hide, delete and restore never show together. An ignored vehicle offers only restore.
        // Otherwise hide is shown when needsIgnoringLabel is true, and delete when it is false.
        if (mSelectedVehicle.isIgnored()) {
            menu.findItem(R.id.cm_restore).setVisible(mSelectedVehicle.isIgnored());
            menu.findItem(R.id.cm_hide).setVisible(false);
            menu.findItem(R.id.cm_delete).setVisible(false);
        } else {
            menu.findItem(R.id.cm_restore).setVisible(false);
            menu.findItem(R.id.cm_hide).setVisible(visible);
            menu.findItem(R.id.cm_delete).setVisible(!visible);
        }

    }

    // Handles context menu item selected events
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int viewId = item.getItemId();

        // Share link end times are counted from today's midnight
        Calendar myDate = UiUtil.getTodayMidnight();
        switch (viewId) {
            case R.id.cm_cancel:
                return true;

            case R.id.cm_restore:
                createRestoringDialog(mSelectedVehicle);
                return true;

            case R.id.cm_hide:
                createDeletingObjectDialog(mSelectedVehicle);
                return true;

            case R.id.cm_delete:
                createDeletingObjectDialog(mSelectedVehicle);
                return true;

            case R.id.cm_properties: {
                Intent intent = new Intent(getActivity(), VehicleActivity.class);

                intent.putExtra("vehicle_id", mSelectedVehicle.getId());
                intent.putExtra("source_activity", "vlf");
                startActivity(intent);
                return true;
            }

            case R.id.cm_call: {
                UiUtil.makeACallToObject((BaseActivity) getActivity(), mSelectedVehicle);
                return true;
            }

            case R.id.cm_send_message: {
                UiUtil.sendMessageToObject(getActivity(), mSelectedVehicle);
                return true;
            }

            case R.id.cm_request_cellid_location:
                return true;

            case R.id.cm_tracker_setup: {
                Intent intent = new Intent(getActivity(), NewVehicleActivity.class);
                intent.putExtra("vehicle_id", mSelectedVehicle.getId());
                intent.putExtra("source_activity", "vla_activity");
                startActivity(intent);
                return true;
            }

            case R.id.cm_notification_rules: {
                Intent intent = new Intent(getActivity(), RuleListActivity.class);
                intent.putExtra("vehicle_id", mSelectedVehicle.getId());
                intent.putExtra("source_activity", "vlf");
                startActivity(intent);
                return true;
            }

            case R.id.cm_commands: {
                // When the notification permission isn't granted at once, the item is consumed and
                // the command screen isn't opened.
                if (!UiUtil.requestPermissionAtOnce((BaseActivity) getActivity(), Manifest.permission.POST_NOTIFICATIONS, R.string.need_notification_permission)) return true;

                UiUtil.openCommandSendActivity(getActivity(), mSelectedVehicle);
                return true;
            }
            case R.id.cm_navigate: {
                // The current device location is stored on the App instance before navigation
                // starts.
                App.getInstance().mUserLocation = ((VehicleListActivity) getActivity()).getMyLocation();
                App.getInstance().navigateToVehicle(getContext(), mSelectedVehicle);
                return true;
            }

            // Selecting the parent only opens its submenu; the link is requested from the submenu
            // items.
            case R.id.cm_sharelink: {
                // It has sub-menu
                return true;
            }

            case R.id.cm_sharelink_1hrs: {
                myDate.add(Calendar.HOUR, 1);
                getShareLink(myDate);
                return true;
            }

            case R.id.cm_sharelink_3hrs: {
                myDate.add(Calendar.HOUR, 3);
                getShareLink(myDate);
                return true;
            }

            case R.id.cm_sharelink_6hrs: {
                myDate.add(Calendar.HOUR, 6);
                getShareLink(myDate);
                return true;
            }

            case R.id.cm_sharelink_12hrs: {
                myDate.add(Calendar.HOUR, 12);
                getShareLink(myDate);
            }
            case R.id.cm_sharelink_cancel:
                return true;

            // Counting whole days from midnight, today ends at the next midnight and tomorrow at
            // the midnight after that.
            case R.id.cm_sharelink_today:
                myDate.add(Calendar.DAY_OF_MONTH, 1);
                getShareLink(myDate);
                return true;

            case R.id.cm_sharelink_tomorrow:
                myDate.add(Calendar.DAY_OF_MONTH, 2);
                getShareLink(myDate);
                return true;

            case R.id.cm_sharelink_3days:
                myDate.add(Calendar.DAY_OF_MONTH, 3);
                getShareLink(myDate);
                return true;

            case R.id.cm_sharelink_week:
                myDate.add(Calendar.DAY_OF_MONTH, 7);
                getShareLink(myDate);
                return true;

            // Calendar.MONTH moves to the same day of the next month at midnight.
            case R.id.cm_sharelink_month:
                myDate.add(Calendar.MONTH, 1);
                getShareLink(myDate);
                return true;

            // The location, selected id and flag are set on the activity before it switches tabs,
            // so the map can show the route for this vehicle.
            case R.id.cm_history:
                Location location = mSelectedVehicle.getLocation();
                AppSettings.setLocation(getContext(), location);
                ((VehicleListActivity) getActivity()).setSelectedVehicleId(mSelectedVehicle.id);
                ((VehicleListActivity) getActivity()).showPathForVehicleFromObjectListContextMenu = true;
                ((VehicleListActivity) getActivity()).centralNavBarBottomButtonClick();
                return true;
        }
        // Unknown items go to the default handling.
        return super.onContextItemSelected(item);
    }

    private void getShareLink(Calendar myDate) {
        // Both times are converted to whole seconds since the epoch. For example, 1700000000123 ms
        // becomes 1700000000.
        int _linkStartDate = (int) Math.ceil((new Date()).getTime() / 1000);
        int _linkLifeTime = (int) Math.ceil((myDate.getTime()).getTime() / 1000);

        Bundle extras = new Bundle();
        extras.putInt("vehicleId", mSelectedVehicle.getId());
        extras.putLong("linkStartDate", _linkStartDate);
        extras.putLong("linkEndDate", _linkLifeTime);
        extras.putString("name", mSelectedVehicle.getName(getActivity().getResources().getString(R.string.noname)));

        // Starts loader 28. Its onLoadFinished passes the result to handleShareLinkData.
        LoaderManager.getInstance(this).restartLoader(28, extras, this);

    }

    private void handleShareLinkData(Object data) throws JSONException {

        // The result data is a JSON string. It counts as a success only when result equals
        // "Success", and then object holds the link that is copied to the clipboard.
        AsyncResult<String> result = (AsyncResult<String>) data; // data associated with ID from bundle
        JSONObject jsonObj = null;

        if (result.getData() != null) {
            String json;

            json = result.getData();
            try {
                jsonObj = new JSONObject(json);

                if (jsonObj.getString("result")
                        .equals("Success")) {
                    String link = (String) jsonObj.getString("object");

                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", link);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(), getString(R.string.select_share_link_life_time_copied),
                            Toast.LENGTH_SHORT).show();
                    ((BaseActivity) getActivity()).hideProgressDialog();

                } else {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.json_parse_exception),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (Throwable t) {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.json_parse_exception),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (result.getApiException() != null && result.getApiException().getCause() instanceof UnknownHostException) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.json_parse_exception),
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            ApiException exception = result.getApiException();
            int msgId = (exception != null) ? exception.getMessageResourceId() : R.string.unknown_error;
            Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Hidden vehicles are left out unless show_ignored_vehicles is stored as true.
     */
    public boolean ifShowHidden() {
        return AppSettings.getBooleanKey("show_ignored_vehicles", false);
    }

    private void setHidden(boolean hidden) {
        AppSettings.setBooleanKey("show_ignored_vehicles", hidden);
    }

    /**
     * Reads show_ufin_groups and gives false when it is unset.
     */
    private boolean ifShowUfinGroups() {
        return AppSettings.getBooleanKey("show_ufin_groups", false);
    }

    private void setUfinGroups(boolean ufinGroups) {
        AppSettings.setBooleanKey("show_ufin_groups", ufinGroups);

    }

    /**
     * The filter keys count as on when unset, so a new install starts with every time filter on.
     */
    private boolean getFilter(String key) {
        // return filter on by default
        return AppSettings.getBooleanKey(key, true);
    }

    private void setFilter(String key, boolean value) {
        AppSettings.setBooleanKey(key, value);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.a_vehicle_list_frag;
    }

    // Custom Parcelables to pass VehicleListAdapter data through intent to GroupActivity

    public static class VehicleListParcelable implements Parcelable {

        private List<VehicleTuple> list;

        VehicleListParcelable(List<VehicleTuple> list) {

            // A null list becomes an empty one, so writeToParcel always has a size to write.
            this.list = list == null ? new ArrayList<VehicleTuple>() : list;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {

            // For two tuples (3, "A") and (5, "B"), the parcel holds 2, 3, "A", 5, "B" in that
            // order.
            parcel.writeInt(list.size());
            for (VehicleTuple tuple : list) {
                parcel.writeInt(tuple.getId());
                parcel.writeString(tuple.getName());
            }
        }

        public static final Parcelable.Creator<VehicleListParcelable> CREATOR = new Parcelable.Creator<VehicleListParcelable>() {
            public VehicleListParcelable createFromParcel(Parcel in) {
                return new VehicleListParcelable(in);
            }

            public VehicleListParcelable[] newArray(int size) {
                return new VehicleListParcelable[size];
            }
        };

        /**
         * Reads the count and then the pairs in the order writeToParcel wrote them.
         */
        public VehicleListParcelable(Parcel parcel) {

            this.list = new ArrayList<VehicleTuple>();
            int count = parcel.readInt();

            for (int i = 0; i < count; i++) {

                int vehicleId = parcel.readInt();
                String vehicleName = parcel.readString();
                list.add(new VehicleTuple(vehicleId, vehicleName));
            }
        }

        public List<VehicleTuple> getList() {
            return this.list == null ? new ArrayList<VehicleTuple>() : this.list;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Sent to GroupActivity as a count followed by each id. Read back into a HashSet, so iteration
     * order isn't kept but duplicates can't occur.
     */
    public static class VehicleIdsParcelable implements Parcelable {

        private Set<Integer> ids;

        public VehicleIdsParcelable(Set<Integer> set) {

            // A null set becomes an empty one, so size and iteration are always possible when
            // writing.
            this.ids = set == null ? new HashSet<Integer>() : set;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {

            parcel.writeInt(ids.size());
            for (Integer id : ids) {
                parcel.writeInt(id);
            }
        }

        public static final Parcelable.Creator<VehicleIdsParcelable> CREATOR = new Parcelable.Creator<VehicleIdsParcelable>() {
            public VehicleIdsParcelable createFromParcel(Parcel in) {
                return new VehicleIdsParcelable(in);
            }

            public VehicleIdsParcelable[] newArray(int size) {
                return new VehicleIdsParcelable[size];
            }
        };

        private VehicleIdsParcelable(Parcel parcel) {

            this.ids = new HashSet<Integer>();
            int count = parcel.readInt();

            for (int i = 0; i < count; i++) {

                int vehicleId = parcel.readInt();
                ids.add(vehicleId);
            }
        }

        public Set<Integer> getIds() {
            return ids == null ? new HashSet<Integer>() : ids;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
