/*
 * Shows vehicles and groups in a RecyclerView fed by a CursorLoader whose SQL selection is rebuilt
 * from a search query and five position-age filter switches stored in AppSettings. A bound
 * ApiServiceConnection drives a polling loop: each finished GetVehicles call schedules the next
 * request after LOAD_VEHICLES_DELAY, and a one-second Timer counts down in the header status line
 * meanwhile. In edit mode, swiping a row opens a confirmation dialog whose positive button starts
 * a delete, hide, restore or group loader, and a successful server answer triggers an immediate
 * vehicle reload. Tapping a row that has a position selects that vehicle and finishes the
 * activity.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.GetVehicles;
import ru.dalbeza.project1.controller.loader.CreateGroupLoader;
import ru.dalbeza.project1.controller.loader.DeleteGroupLoader;
import ru.dalbeza.project1.controller.loader.DeleteUserLoader;
import ru.dalbeza.project1.controller.loader.RestoreVehicleLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleGroups;
import ru.dalbeza.project1.models.VehicleTuple;
import ru.dalbeza.project1.ui.activity.BaseActivity;
import ru.dalbeza.project1.ui.activity.GroupActivity;
import ru.dalbeza.project1.ui.activity.NewVehicleActivity;
import ru.dalbeza.project1.ui.activity.VehicleActivity;
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * Implements four listener interfaces so this one instance serves as the search listener, the
 * loader callback for every loader id below, the click handler for header and row buttons, and the
 * search expand/collapse listener.
 */
public class VehicleListFragment extends BaseFragment implements
        SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        MenuItemCompat.OnActionExpandListener {

    /**
     * All loaders share one callback, so each gets its own id: the vehicle list uses 0, and each
     * server mutation and the group-member query use separate ids so that restarting one does not
     * replace another.
     */
    private static final int LOADER_ID_VEHICLES = 0;
    /**
     * Delay passed to loadVehicles between polls; the status countdown started alongside it runs
     * ten one-second ticks to match this 10000 value.
     */
    private static final int LOAD_VEHICLES_DELAY = 10000;

    private static final int LOADER_ID_CREATE_GROUP = 52;
    private static final int LOADER_ID_DELETE_USER = 7;
    private static final int LOADER_ID_DELETE_GROUP = 51;
    private static final int LOADER_ID_RESTORE_VEHICLE = 50;

    /**
     * Loads a group's header row and member ids before GroupActivity is opened.
     */
    private static final int LOADER_ID_GROUP_MEMBERS = 53;

    /**
     * Intent extra keys under which handleOpenGroupEditor passes the full vehicle list and the
     * group's member ids.
     */
    public static String VEHICLE_LIST_PARCELABLE = "vehicle_list_parcelable";
    public static String VEHICLE_IDS_PARCELABLE = "vehicle_ids_parcelable";

    /**
     * The layout must contain vehicle_recycle_view, which the binder assigns to recyclerView.
     */
    @Override
    protected int getFragmentLayout() {
        return R.layout.a_vehicle_list;
    }

    /**
     * Built with the header view, so adapter positions run one ahead of cursor rows; every lookup
     * below subtracts one.
     */
    private VehicleListAdapter mAdapter;
    /**
     * Current search text, null when empty; onQueryTextChange compares against it to skip reloads
     * when nothing changed.
     */
    private String mCurFilter;
    /**
     * Text of the last connection failure, shown by the alert menu item; it stays null until a
     * failure occurs.
     */
    private String mAlertMessage;
    /**
     * Status countdown timer; it is replaced by each runObjectLoadingStatusTimer call and
     * cancelled in onPause.
     */
    private Timer getVehiclesTimer;
    /**
     * Icon views of the five filter toggles, each switched to its on or off drawable whenever the
     * matching preference flips.
     */
    private ImageView ivFilter15min;
    private ImageView ivFilter60min;
    private ImageView ivFilter180min;
    private ImageView ivFilterLongago;
    private ImageView ivFilterNodata;
    private Switch cbHidden;
    private Switch cbUfinGroups;
    /**
     * Prevents opening GroupActivity twice; set when the activity is started and cleared in
     * onResume.
     */
    private Boolean groupEditActivityActive;
    /**
     * Header text line that shows polling status; hidden when obj_request_status is off.
     */
    private TextView _objectUpdateListStatus;
    /**
     * Seconds left in the status countdown, read and decremented on the UI thread by the timer
     * task.
     */
    private int getVehiclesCounter;
    /**
     * Toggled from the edit menu item; the swipe callbacks check it before allowing or drawing a
     * swipe.
     */
    private boolean editMode;

    /**
     * Id of the vehicle last confirmed for deletion; -1 until a delete dialog is confirmed.
     */
    private int vehicleIdCache = -1;

    /**
     * Package-private so the binder can assign it.
     */
    RecyclerView recyclerView;

    private MenuItem mMenuSearch;
    private MenuItem mMenuItemEdit;

    /**
     * Created lazily by getApiServiceConnection; onPause checks it for null so unbinding is
     * skipped if it was never created.
     */
    private ApiServiceConnection mApiServiceConnection;

    /**
     * Wires the list, header, row clicks and swipe handling, then starts the vehicle loader;
     * recyclerView must already be bound at this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        View header = setupHeader();
        // The cursor starts null; the loader supplies it later through swapCursor in
        // onLoadFinished.
        mAdapter = new VehicleListAdapter(getActivity(), null, this, header);

        final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child layout position counts the header as 0, so position 1 maps to cursor
                // row 0.
                int position = recyclerView.getChildLayoutPosition(v);
                Cursor c = mAdapter.getItem(position - 1);
                Vehicle vehicle = Vehicle.create(c);
                // Vehicles with a position are selected; those without one open details instead,
                // except the user's own vehicle, which falls back to the device location.
                boolean hasPosition = vehicle.getPosition() != null;

                // Own vehicle without a position falls back to the device's last known location
                if (vehicle.id.intValue() == Account.getVehicleId() && !hasPosition) {
                    Location location = mAdapter.getLastPositionUpdater().getLocation();
                    if (location == null) {
                        UiUtil.showSimpleDialog(getActivity(), getString(R.string.no_location_data));
                        return;
                    }
                    vehicle.overrideUserLocationAndSensors(location, null);

                } else if (!hasPosition) {
                    if (vehicle.id.intValue() != Account.getVehicleId()) {
                        Intent intent = new Intent(getActivity(), VehicleActivity.class);
                        intent.putExtra("vehicle_id", vehicle.getId());
                        startActivity(intent);
                    }
                    return;
                }

                // Stores the chosen id in settings and finishes the hosting activity.
                AppSettings.setSelectedVehicleId(getActivity(), vehicle.id);
                getActivity().finish();
            }
        };

        mAdapter.setItemListener(mClickListener);

        recyclerView.setAdapter(mAdapter);

        // The paints and scaled icons are created once and captured by the callback, so every
        // onChildDraw frame reuses them.
        final Paint p = new Paint();
        final Paint pb = new Paint();

        final int buttonWidth = (int) UiUtil.convertDpToPixel(32, getContext());
        final int margin = (int) UiUtil.convertDpToPixel(10, getContext());
        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_delete)).getBitmap();
        final Bitmap icon = Bitmap.createScaledBitmap(b, buttonWidth, buttonWidth, false);
        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_menu_add)).getBitmap();
        final Bitmap iconToCollapse = Bitmap.createScaledBitmap(b, buttonWidth, buttonWidth, false);

        // Dragging is disabled (0) and both horizontal swipe directions are allowed; getSwipeDirs
        // narrows this per row.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (editMode && viewHolder instanceof VehicleListAdapter.ViewHolderItem) {
                    int position = viewHolder.getAdapterPosition();
                    Cursor c = mAdapter.getItem(position - 1);
                    if (mAdapter.isOwnVehicle(c)) {
                        return 0;
                    } else {
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }
                } else {
                    return 0;
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // While a row slides, paints a coloured background with an icon at each side beneath
            // it; the colour marks the action the swipe will offer.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    float dX, float dY, int actionState, boolean isCurrentlyActive) {

                if (editMode && viewHolder instanceof VehicleListAdapter.ViewHolderItem) {
                    int position = viewHolder.getAdapterPosition();

                    Cursor cursor = mAdapter.getItem(position - 1);
                    Vehicle  vehicle = Vehicle.create(cursor);
                    boolean isIgnored = vehicle.isIgnored();

                    // Ignored vehicles get app_color with the add icon (restore); other vehicles
                    // get the delete icon on yellow when needsIgnoringLabel is true (hide) or on
                    // red (delete), matching the dialogs chosen in onSwiped.
                    int backgroundColorId = isIgnored ? R.color.app_color
                            : vehicle.needsIgnoringLabel() ? R.color.battery_yellow : R.color.battery_red;
                    int color = ContextCompat.getColor(getContext(), backgroundColorId);
                    View itemView = viewHolder.itemView;
                    p.setColor(color);
                    c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);

                    // The icon top centres it vertically: for a row from 200 to 300 px and a 64 px
                    // icon, the top is 200 + (100 - 64) / 2 = 218.
                    c.drawBitmap(isIgnored ? iconToCollapse : icon, itemView.getLeft() + margin,
                            itemView.getTop() + ((itemView.getBottom() - itemView.getTop()) - buttonWidth) / 2, pb);

                    // The right icon's left edge works out to right - margin - buttonWidth; for
                    // example, left 0, right 1080, margin 20 and width 64 give 996.
                    c.drawBitmap(isIgnored ? iconToCollapse : icon,
                            itemView.getLeft() + (itemView.getRight() - itemView.getLeft() - margin) - buttonWidth,
                            itemView.getTop() + ((itemView.getBottom() - itemView.getTop()) - buttonWidth) / 2, pb);

                    // The super call moves the row by dX after the background is painted, so the
                    // background shows through the gap.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                Cursor c = mAdapter.getItem(position - 1);
                if (viewHolder instanceof VehicleListAdapter.ViewHolderSection) {
                    int groupId = mAdapter.getGroupId(c);
                    createDeletingGroupDialog(groupId);
                }

                if (viewHolder instanceof VehicleListAdapter.ViewHolderItem) {
                    Vehicle vehicle = Vehicle.create(c);
                    if (vehicle.isIgnored()) {
                        createRestoringDialog(vehicle);
                    } else {
                        createDeletingUserDialog(vehicle);
                    }
                }
            }
        });

        // Attached after the adapter is set; the vehicle loader started next delivers its first
        // cursor to the adapter in onLoadFinished.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Initialize the loader to load the list of vehicles
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, this);

    }

    /**
     * Inflates the list header without attaching it, routes clicks on the five filter toggles, the
     * two switches and the label to this fragment's onClick, and sets each control from its stored
     * preference.
     */
    private View setupHeader() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int headerResId = R.layout.a_vehicle_list_header;

        View header = inflater.inflate(headerResId, recyclerView, false);

        LinearLayout linearLayout;
        linearLayout = (LinearLayout) header.findViewById(R.id.filter_15min);
        linearLayout.setOnClickListener(this);
        // Child index 1 of each filter layout is used as its icon, so the layouts must keep that
        // child order.
        ivFilter15min = (ImageView) linearLayout.getChildAt(1);
        linearLayout = (LinearLayout) header.findViewById(R.id.filter_60min);
        linearLayout.setOnClickListener(this);
        ivFilter60min = (ImageView) linearLayout.getChildAt(1);
        linearLayout= (LinearLayout) header.findViewById(R.id.filter_180min);
        linearLayout.setOnClickListener(this);
        ivFilter180min = (ImageView) linearLayout.getChildAt(1);
        linearLayout = (LinearLayout) header.findViewById(R.id.filter_longago);
        linearLayout.setOnClickListener(this);
        ivFilterLongago = (ImageView) linearLayout.getChildAt(1);
        linearLayout = (LinearLayout) header.findViewById(R.id.filter_nodata);
        linearLayout.setOnClickListener(this);
        ivFilterNodata = (ImageView) linearLayout.getChildAt(1);

        // Filters default to on, so on a first launch every age bucket is shown.
        boolean filter = getFilter("filter_15min_on");
        ivFilter15min.setBackgroundResource(filter ? R.drawable.btn_filter_15min_on : R.drawable.btn_filter_15min_off);

        filter = getFilter("filter_60min_on");
        ivFilter60min.setBackgroundResource(filter ? R.drawable.btn_filter_60min_on : R.drawable.btn_filter_60min_off);

        filter = getFilter("filter_180min_on");
        ivFilter180min.setBackgroundResource(filter ? R.drawable.btn_filter_180min_on : R.drawable.btn_filter_180min_off);

        filter = getFilter("filter_longago_on");
        ivFilterLongago.setBackgroundResource(filter ? R.drawable.btn_filter_longago_on : R.drawable.btn_filter_longago_off);

        filter = getFilter("filter_nodata_on");
        ivFilterNodata.setBackgroundResource(filter ? R.drawable.btn_filter_nodata_on : R.drawable.btn_filter_nodata_off);

        cbHidden = (Switch) header.findViewById(R.id.cb_hidden);
        cbHidden.setChecked(ifShowHidden());
        cbHidden.setOnClickListener(this);

        cbUfinGroups = (Switch) header.findViewById(R.id.cb_ufin_groups);
        cbUfinGroups.setChecked(ifShowUfinGroups());
        cbUfinGroups.setOnClickListener(this);

        // The label has its own listener; onClick handles it by flipping the switch manually.
        header.findViewById(R.id.cb_ufin_groups_label).setOnClickListener(this);

        _objectUpdateListStatus = (TextView) header.findViewById(R.id.object_update_status);
        // The status line defaults to visible; INVISIBLE rather than GONE keeps its space in the
        // header.
        boolean statusBar = AppSettings.getBooleanKey("obj_request_status", true);
        if (!statusBar) {
            _objectUpdateListStatus.setVisibility(View.INVISIBLE);
        } else {
            _objectUpdateListStatus.setVisibility(View.VISIBLE);
        }

        return header;
    }

    /**
     * Clears the group-editor guard so a group can be opened again after returning, binds the API
     * service whose connect callback starts polling, and starts the adapter's position updater.
     */
    @Override
    public void onResume() {
        groupEditActivityActive = false;
        super.onResume();
        getApiServiceConnection().bindService();
        mAdapter.getLastPositionUpdater().start();
    }

    @Override
    public void onPause() {
        super.onPause();

        mAdapter.getLastPositionUpdater().stop();
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
        if (getVehiclesTimer != null) {
            getVehiclesTimer.cancel();
        }
        getVehiclesTimer = null;
    }

    /**
     * Creates one connection per fragment on first use and overrides its callbacks to drive
     * polling, status text and adapter refreshes.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }

        mApiServiceConnection = new ApiServiceConnection(getActivity()) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                // On connect, the request message appears at once (a counter of 0 stops the timer
                // after one tick) and vehicles load with no delay.
                runObjectLoadingStatusTimer(0);
                loadVehicles(0);
            }

            @Override
            public void onConnectionFailed(final Message result) {
                // After a failure, a retry is queued after LOAD_VEHICLES_DELAY and a ten-second
                // countdown shows in the meantime.
                runObjectLoadingStatusTimer(10);
                mApiServiceConnection.loadVehicles(LOAD_VEHICLES_DELAY);

                int messageId = R.string.unknown_error;
                if (result != null) {
                    // arg1 carries a string resource id, and -1 means none; with arg1 -1 the
                    // stored text is unknown_error.
                    messageId = (result.arg1 == -1)?messageId:result.arg1;
                    mAlertMessage = getString(messageId);
                } else {
                    mAlertMessage = getString(R.string.unknown_error);
                }
                // Refreshes the rows after recording the failure text.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCommandPost(Message msg, final Command command) {
                // Command posts and pending calls only refresh the rows so the adapter can show
                // their new state.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPendingApiCall(final ApiCall c) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApiCallFinish(final ApiCall call) {
                super.onApiCallFinish(call);

                String message = getString(R.string.updating_vehicles);

                // The status briefly shows the updating message after every finished call.
                App.getInstance().setStatusBar(_objectUpdateListStatus, message);

                // Only a finished GetVehicles schedules the next poll, which closes the loop:
                // load, finish, wait 10000, load again.
                if (call instanceof GetVehicles) {
                    runObjectLoadingStatusTimer(10);
                    loadVehicles(LOAD_VEHICLES_DELAY);
                }

                mAdapter.notifyDataSetChanged();
            }
        };

        return mApiServiceConnection;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vehicle_list, menu);

        mMenuSearch = menu.findItem(R.id.action_search);

        if (Account.hasLimitedFunctionality()) {
            mMenuItemEdit = menu.findItem(R.id.action_edit);
            mMenuItemEdit.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_alert:
                onAlertItemClicked(menuItem);
                break;
            case R.id.action_search:
                // Get the SearchView and attach the query listener
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                // The search view's listeners are attached each time the item is selected; the
                // empty hint clears any default text.
                searchView.setQueryHint("");
                searchView.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(menuItem, this);
                break;
            case R.id.action_edit:
                // Collapsing search triggers onMenuItemActionCollapse, which clears any query and
                // reloads the full list before edit mode is toggled.
                if (mMenuSearch.isActionViewExpanded()) {
                    mMenuSearch.collapseActionView();
                }

                editMode = !editMode;

                if (editMode) {
                    Toast.makeText(getActivity(), getString(R.string.swipe_to_delete), Toast.LENGTH_LONG).show();
                }

                menuItem.setIcon(editMode ? R.drawable.btn_menu_ok : R.drawable.btn_menu_edit);
                // Search is hidden while editing, so no query can be typed in edit mode.
                if (mMenuSearch != null)
                    mMenuSearch.setVisible(!editMode);


                BaseActivity ba = (BaseActivity) getActivity();
                // The action bar back button shows an add icon in edit mode and the map icon
                // otherwise.
                ba.actionBarSetCustomBackButton(ba.getSupportActionBar(), editMode ? R.drawable.ab_icon_add : R.drawable.icon_go_map);

                // Rebinds every row so it redraws for the new mode.
                mAdapter.notifyDataSetChanged();

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows the last connection-failure message and does nothing while none has been recorded.
     */
    private void onAlertItemClicked(MenuItem item) {
        if (mAlertMessage != null && !mAlertMessage.isEmpty()) {
            AlertDialog.Builder builder = Utils.createSimpleAlertBuilder(getActivity(), mAlertMessage);
            builder.show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newFilter) {
        // Restart the loader only when the filter actually changed.
        if (TextUtils.isEmpty(newFilter)) {
            // Empty text is stored as null so that null and "" never count as a change.
            newFilter = null;
        }

        if (mCurFilter == null && newFilter == null) {
            return true;
        }

        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }

        mCurFilter = newFilter;

        // Query callbacks can arrive after detach, so the loader is restarted only while the
        // fragment is attached.
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
        }

        return true;
    }

    /**
     * Carries id and name pairs to GroupActivity; writeToParcel and the Parcel constructor must
     * keep the same order: the count, then an id and a name for each item.
     */
    public static class VehicleListParcelable implements Parcelable {
        private List<VehicleTuple> list;

        VehicleListParcelable(List<VehicleTuple> data) {
            // A null list becomes an empty list so writeToParcel can always write a size.
            this.list = data == null ? new ArrayList<VehicleTuple>() : data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // With two tuples, the parcel holds 2, id1, name1, id2, name2.
            dest.writeInt(list.size());
            for (VehicleTuple vt : list) {
                dest.writeInt(vt.getId());
                dest.writeString(vt.getName());
            }
        }

        public static final Parcelable.Creator<VehicleListParcelable> CREATOR
                = new Parcelable.Creator<VehicleListParcelable>() {
            public VehicleListParcelable createFromParcel(Parcel in) {
                return new VehicleListParcelable(in);
            }

            public VehicleListParcelable[] newArray(int size) {
                return new VehicleListParcelable[size];
            }
        };

        /**
         * Reads the count and then that many id-name pairs, rebuilding the tuples in the order
         * they were written.
         */
        private VehicleListParcelable(Parcel in) {
            list = new ArrayList<>();

            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                int id = in.readInt();
                String name = in.readString();
                list.add(new VehicleTuple(id, name));
            }
        }

        public List<VehicleTuple> getList() {
            return list == null ? new ArrayList<VehicleTuple>() : list;
        }
    }

    /**
     * Carries a group's member ids as the count followed by each id, in the set's iteration order.
     */
    public static class VehicleIdsParcelable implements Parcelable {
        private Set<Integer> ids;

        VehicleIdsParcelable(Set<Integer> data) {
            this.ids = data == null ? new HashSet<Integer>() : data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ids.size());
            for (Integer id: ids) {
                dest.writeInt(id);
            }
        }

        public static final Parcelable.Creator<VehicleIdsParcelable> CREATOR
                = new Parcelable.Creator<VehicleIdsParcelable>() {
            public VehicleIdsParcelable createFromParcel(Parcel in) {
                return new VehicleIdsParcelable(in);
            }

            public VehicleIdsParcelable[] newArray(int size) {
                return new VehicleIdsParcelable[size];
            }
        };

        /**
         * Reads the ids back into a new HashSet.
         */
        private VehicleIdsParcelable(Parcel in) {
            ids = new HashSet<>();

            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                int id = in.readInt();
                ids.add(id);
            }
        }

        public Set<Integer> getIds() {
            return ids == null ? new HashSet<Integer>() : ids;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader;
        switch (id) {
            case LOADER_ID_VEHICLES: {
                ((BaseActivity) getActivity()).showProgressDialog();

                // The clauses collected here are joined with AND, so each one only narrows the
                // result.
                List<String> filters = new ArrayList<String>();

                if (mCurFilter != null && !"".equals(mCurFilter)) {
                        // The query is lowercased and wrapped in % wildcards, and sqlEscapeString
                        // adds quotes and doubles inner single quotes, so typing Van yields
                        // register_independent_name LIKE '%van%'.
                        filters.add("(register_independent_name LIKE "
                                + DatabaseUtils.sqlEscapeString("%" + mCurFilter.toLowerCase() + "%") + ")");
                }

                boolean f15min = getFilter("filter_15min_on");
                boolean f60min = getFilter("filter_60min_on");
                boolean f180min = getFilter("filter_180min_on");
                boolean fLongago = getFilter("filter_longago_on");
                boolean fNodata = getFilter("filter_nodata_on");

                // One timestamp bounds all buckets: under 15 min, 15 to 60, 60 to 180, over 180
                // min, and no data. Each bucket switched off adds a clause that excludes its range
                // while keeping rows whose pos_date is null.
                long currentTime = System.currentTimeMillis();

                if (!f15min) {
                    // For example, with now at 100,000,000 ms the cutoff is 100,000,000 - 900,000
                    // = 99,100,000, so rows with pos_date at or after that are dropped.
                    filters.add("(pos_date IS NULL OR NOT (pos_date >= " +
                            (currentTime - 15 * 60 * 1000) + "))");
                }

                if (!f60min) {
                    filters.add("(pos_date IS NULL OR NOT (pos_date >= " +
                            (currentTime - 60 * 60 * 1000) + " AND pos_date < " +
                            (currentTime - 15 * 60 * 1000) + "))");
                }

                if (!f180min) {
                    filters.add("(pos_date IS NULL OR NOT (pos_date >= " +
                            (currentTime - 180 * 60 * 1000) + " AND pos_date < " +
                            (currentTime - 60 * 60 * 1000) + "))");
                }

                if (!fLongago) {
                    filters.add("(pos_date IS NULL OR NOT (pos_date < " +
                            (currentTime - 180 * 60 * 1000) + "))");
                }

                // Switching off no-data is the only way to drop rows whose pos_date is null, since
                // every other clause keeps them.
                if (!fNodata) {
                    filters.add("(pos_date IS NOT NULL)");
                }

                // With any bucket off, rows lacking owner_id are excluded and the showDistinct
                // marker is passed as the selection argument to the provider; with all five on,
                // neither applies.
                boolean showDistinct = !(f15min && f60min && f180min && fLongago && fNodata);
                if (showDistinct) {
                    filters.add("(owner_id IS NOT NULL)");
                }

                // With all filters on and no query, the selection is null.
                String filter = filters.isEmpty() ? null : TextUtils.join(" AND ", filters);
                String[] args = showDistinct ? new String[] {"showDistinct"} : new String[0];

                loader = new CursorLoader(getActivity(),
                        DBContentProvider.VEHICLES_WITH_SECTIONS_CONTENT_URI,
                        Vehicle.PROJECTION, filter, args, null);

                // Content changes are delivered at most once every 2000 ms, which limits reloads
                // while data is refreshing.
                loader.setUpdateThrottle(2 * 1000);
                return loader;
            }
            case LOADER_ID_RESTORE_VEHICLE: {
                ((BaseActivity) getActivity()).showProgressDialog();
                // The result of each mutation loader arrives in onLoadFinished and goes to
                // handleServerAnswer.
                return new RestoreVehicleLoader(getActivity(), bundle.getInt("vehicle_id"));
            }
            case LOADER_ID_DELETE_GROUP: {
                ((BaseActivity) getActivity()).showProgressDialog();
                return new DeleteGroupLoader(getActivity(), bundle.getInt("group_id"));
            }
            case LOADER_ID_CREATE_GROUP: {
                ((BaseActivity) getActivity()).showProgressDialog();
                return new CreateGroupLoader(getActivity(), bundle.getString("group_name"));
            }
            case LOADER_ID_DELETE_USER: {
                ((BaseActivity) getActivity()).showProgressDialog();
                return new DeleteUserLoader(getActivity(), bundle.getInt("vehicle_id"),
                        bundle.getBoolean("needs_ignoring"));
            }
            case LOADER_ID_GROUP_MEMBERS: {
                ((BaseActivity) getActivity()).showProgressDialog();

                // The group id is the only selection argument, and there is no selection text.
                String[] selectionArgs = new String[]{Integer.toString(bundle.getInt("group_id"))};

                return new CursorLoader(getActivity(), DBContentProvider.GROUP_MEMBERS_CONTENT_URI,
                        VehicleGroups.PROJECTION, null, selectionArgs, null);
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_VEHICLES:
                // The load is complete; hand the cursor to the adapter.
                Cursor cursor = (Cursor) data;
                // Replaces the adapter's data and ends the progress shown in onCreateLoader.
                mAdapter.swapCursor(cursor);
                ((BaseActivity) getActivity()).hideProgressDialog();
                break;
            case LOADER_ID_RESTORE_VEHICLE:
            case LOADER_ID_DELETE_GROUP:
            case LOADER_ID_CREATE_GROUP:
            case LOADER_ID_DELETE_USER:
                handleServerAnswer(data);
                break;
            case LOADER_ID_GROUP_MEMBERS:
                ((BaseActivity) getActivity()).hideProgressDialog();
                handleOpenGroupEditor((Cursor)data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mAdapter.swapCursor(null);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        getLoaderManager().destroyLoader(LOADER_ID_VEHICLES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_15min:
                // Reads the stored state rather than the view, so the preference and the icon stay
                // in step.
                boolean filterOn1 = !getFilter("filter_15min_on");
                setFilter("filter_15min_on", filterOn1);
                ivFilter15min.setBackgroundResource(filterOn1 ? R.drawable.btn_filter_15min_on : R.drawable.btn_filter_15min_off);
                getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                break;
            case R.id.filter_60min:
                boolean filterOn2 = !getFilter("filter_60min_on");
                setFilter("filter_60min_on", filterOn2);
                ivFilter60min.setBackgroundResource(filterOn2 ? R.drawable.btn_filter_60min_on : R.drawable.btn_filter_60min_off);
                getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                break;
            case R.id.filter_180min:
                boolean filterOn3 = !getFilter("filter_180min_on");
                setFilter("filter_180min_on", filterOn3);
                ivFilter180min.setBackgroundResource(filterOn3 ? R.drawable.btn_filter_180min_on : R.drawable.btn_filter_180min_off);
                getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                break;
            case R.id.filter_longago:
                boolean filterOn4 = !getFilter("filter_longago_on");
                setFilter("filter_longago_on", filterOn4);
                ivFilterLongago.setBackgroundResource(filterOn4 ? R.drawable.btn_filter_longago_on : R.drawable.btn_filter_longago_off);
                getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                break;
            case R.id.filter_nodata:
                boolean filterOn5 = !getFilter("filter_nodata_on");
                setFilter("filter_nodata_on", filterOn5);
                ivFilterNodata.setBackgroundResource(filterOn5 ? R.drawable.btn_filter_nodata_on : R.drawable.btn_filter_nodata_off);
                getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                break;
            case R.id.cb_hidden:
                // The hidden setting is saved and the list is requeried from the database.
                setHidden(cbHidden.isChecked());
                getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                break;
            case R.id.cb_ufin_groups:
                // This setting is followed by a fresh server load with no delay, not a local
                // requery.
                setUfinGroups(cbUfinGroups.isChecked());
                ((BaseActivity) getActivity()).showProgressDialog();
                getApiServiceConnection().loadVehicles(0);
                break;
            case R.id.cb_ufin_groups_label:
                // Tapping the label flips the switch itself and then follows the same path as
                // tapping the switch.
                cbUfinGroups.setChecked(!cbUfinGroups.isChecked());
                setUfinGroups(cbUfinGroups.isChecked());
                ((BaseActivity) getActivity()).showProgressDialog();
                getApiServiceConnection().loadVehicles(0);
                break;
            case R.id.edit_button:
                // Row buttons carry tags keyed by resource ids: R.string.vehicle holds the target
                // type and R.string.name holds the numeric id.
                String target = (String)v.getTag(R.string.vehicle);
                if ("vehicle".equals(target)) {
                    Intent intent = new Intent(getContext(), NewVehicleActivity.class);
                    intent.putExtra("vehicle_id", (Integer)v.getTag(R.string.name));
                    startActivity(intent);
                }

                if ("group".equals(target)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("group_id", (Integer)v.getTag(R.string.name));
                    // Editing a group first loads its members; GroupActivity is started in
                    // handleOpenGroupEditor once they arrive.
                    getLoaderManager().restartLoader(LOADER_ID_GROUP_MEMBERS, bundle, this);
                }
                break;
            case R.id.delete_button:
                target = (String)v.getTag(R.string.vehicle);
                // This button deletes only groups; vehicle rows go through the swipe path.
                if ("group".equals(target)) {
                    int groupId = (Integer)(v.getTag(R.string.name));
                    createDeletingGroupDialog(groupId);
                }
                break;
        }
    }

    /**
     * Collects the group's header fields and member ids from the cursor, then launches
     * GroupActivity with them and the full vehicle list; a null or empty cursor does nothing.
     */
    private void handleOpenGroupEditor(Cursor data) {
        if (data != null && data.getCount() >= 1) {
            Set<Integer> ids = new HashSet<>();
            int groupId = -1;
            String groupName = null;
            boolean allowAddToGroup = false;
            boolean allowEditContent = false;

            // The first row describes the group, the following rows are its members
            data.moveToFirst();
            while (!data.isAfterLast()) {
                if (data.isFirst()) {
                    // getColumnIndex returns -1 for a missing column, and Math.max turns that into
                    // 0 so the read does not fail.
                    groupId = data.getInt(Math.max(data.getColumnIndex("group_id"), 0));
                    groupName = data.getString(Math.max(data.getColumnIndex("name"), 0));
                    // The allow flags are stored as integers, where 1 means true.
                    allowAddToGroup =
                            data.getInt(Math.max(data.getColumnIndex("allow_add"), 0)) == 1;
                    allowEditContent =
                            data.getInt(Math.max(data.getColumnIndex("allow_edit"), 0)) == 1;
                } else  {
                    int id = data.getInt(Math.max(data.getColumnIndex("vehicle_id"), 0));
                    ids.add(id);
                }
                data.moveToNext();
            }

            // Launching needs a valid group id and name, and is skipped while a previous launch is
            // still active.
            if (groupId != -1 && groupName != null && !groupEditActivityActive) {
                Intent intent = new Intent(getContext(), GroupActivity.class);
                VehicleListParcelable listParcelable
                        = new VehicleListParcelable(mAdapter.getListData());
                intent.putExtra(VEHICLE_LIST_PARCELABLE, listParcelable);

                VehicleIdsParcelable idsParcelable = new VehicleIdsParcelable(ids);
                intent.putExtra(VEHICLE_IDS_PARCELABLE, idsParcelable);

                intent.putExtra("group_id", groupId);
                intent.putExtra("group_name", groupName);
                intent.putExtra("allow_add_to_group", allowAddToGroup);
                intent.putExtra("allow_edit_content", allowEditContent);

                startActivity(intent);
                // Set after starting so that a repeated delivery of the same cursor before
                // onResume does not open a second editor.
                groupEditActivityActive = true;
            }
        }
    }

    /**
     * Asks before deleting a group; confirming starts the delete-group loader on the activity's
     * loader manager, with this fragment as the callback.
     */
    private void createDeletingGroupDialog(final int groupId) {
        final CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog cd, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Bundle bundle = new Bundle();
                        bundle.putInt("group_id", groupId);
                        // Restarting replaces any earlier delete-group load still held under this
                        // id.
                        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_DELETE_GROUP, bundle, VehicleListFragment.this);
                        cd.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancelling rebinds the rows so a row that was swiped away reappears.
                        mAdapter.notifyDataSetChanged();
                        cd.dismiss();
                        break;

                    // The neutral button refreshes without dismissing.
                    case DialogInterface.BUTTON_NEUTRAL:
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };

        CustomDialog customDialog = UiUtil.createCustomDialog(getActivity());
        customDialog.setPositiveButton(getString(R.string.delete), listener);
        customDialog.setNegativeButton(getString(R.string.cancel), listener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(R.string.message_delete_group));
        customDialog.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Asks before deleting or hiding a vehicle; the wording and the needs_ignoring flag passed to
     * DeleteUserLoader both depend on the vehicle.
     */
    private void createDeletingUserDialog(final Vehicle vehicle) {
        final CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog cd, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        vehicleIdCache = vehicle.id;
                        Bundle bundle = new Bundle();
                        bundle.putInt("vehicle_id", vehicleIdCache);
                        bundle.putBoolean("needs_ignoring", vehicle.needsIgnoring());

                        getActivity().getSupportLoaderManager()
                                .restartLoader(LOADER_ID_DELETE_USER, bundle, VehicleListFragment.this);
                        cd.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        mAdapter.notifyDataSetChanged();
                        cd.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };

        // When needsIgnoringLabel is true, the dialog offers hide instead of delete.
        boolean isHiddenForRealUsers = vehicle.needsIgnoringLabel();
        CustomDialog customDialog = UiUtil.createCustomDialog(getActivity());
        customDialog.setPositiveButton(getString(isHiddenForRealUsers ? R.string.hide : R.string.delete), listener);
        customDialog.setNegativeButton(getString(R.string.cancel), listener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(isHiddenForRealUsers
                ? R.string.message_hide_vehicle : R.string.message_delete_vehicle));
        customDialog.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Asks before restoring an ignored vehicle; confirming starts the restore loader with its id.
     */
    private void createRestoringDialog(final Vehicle vehicle) {
        final CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog cd, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Bundle bundle = new Bundle();
                        bundle.putInt("vehicle_id", vehicle.id);

                        getActivity().getSupportLoaderManager()
                                .restartLoader(LOADER_ID_RESTORE_VEHICLE, bundle, VehicleListFragment.this);
                        cd.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        mAdapter.notifyDataSetChanged();
                        cd.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };

        CustomDialog customDialog = UiUtil.createCustomDialog(getActivity());
        customDialog.setPositiveButton(getString(R.string.restore), listener);
        customDialog.setNegativeButton(getString(R.string.cancel), listener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(R.string.message_restore_object));
        customDialog.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Offers to create a group or a tracker; the tracker path opens NewVehicleActivity and passes
     * a pending setup vehicle id when one is stored (-1 means none).
     */
    private void createNewObjectDialog() {
        final CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog cd, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        cd.dismiss();
                        createNewGroupDialog();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        cd.dismiss();
                        Intent intent = new Intent(getContext(), NewVehicleActivity.class);
                        int vehicleId = AppSettings.getVehicleRequiresSetupId();
                        if (vehicleId != -1) {
                            intent.putExtra("vehicle_id", vehicleId);
                        }
                        startActivity(intent);
                        break;
                }
            }
        };

        CustomDialog customDialog = UiUtil.createCustomDialog(getActivity());
        customDialog.setPositiveButton(getString(R.string.create_group), listener);
        customDialog.setNegativeButton(getString(R.string.create_tracker), listener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(R.string.create));
        customDialog.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Prompts for a group name and starts the create-group loader with it; the create button stays
     * disabled until text is entered.
     */
    public void createNewGroupDialog() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        final EditText input = new EditText(getActivity());
        input.setLayoutParams(lp);

        final Context context = getContext();
        // The input is wrapped in a layout padded 20 dp horizontally and 6 dp on top.
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(lp);
        int vPadding = (int)UiUtil.convertDpToPixel(6, context);
        int hPadding = (int)UiUtil.convertDpToPixel(20, context);
        linearLayout.setPadding(hPadding, vPadding, hPadding, 0);
        linearLayout.addView(input);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // The dialog is not cancelable, so it closes only through its buttons.
        final AlertDialog alert = builder.setTitle(R.string.enter_group_name)
                .setMessage(null)
                .setCancelable(false)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = input.getText().toString();
                        // Checks again for empty text before starting the loader.
                        if (!"".equals(text)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("group_name", text);
                            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_CREATE_GROUP, bundle, VehicleListFragment.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                }).create();
        // The view is set on the created dialog before it is shown.
        alert.setView(linearLayout);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                boolean buttonEnabled = !"".equals(text);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(buttonEnabled);
            }
        });
        alert.show();
        // Dialog buttons exist only after show, so the initial disable has to follow it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Opens the keyboard for the input right away.
        UiUtil.showAlertKeyboard(alert);
    }

    /**
     * A Boolean true result means success and triggers an immediate server reload; any other
     * result hides the progress dialog and shows the error.
     */
    private void handleServerAnswer(Object data) {
        AsyncResult res = (AsyncResult) data;
        if (res.getData() != null && (Boolean) res.getData()) {
            getApiServiceConnection().loadVehicles(0);
        } else {
            ((BaseActivity) getActivity()).hideProgressDialog();
            ApiException error = res.getApiException();
            // An ApiException supplies its own message resource and gets a long toast; otherwise
            // unknown_error is shown briefly.
            int messageId = (error != null) ? error.getMessageResourceId() : R.string.unknown_error;
            Toast.makeText(getActivity(), getString(messageId), error != null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Clear a non-empty query and reload the unfiltered list
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

                boolean isEmpty = TextUtils.isEmpty(searchView.getQuery());
                if (!isEmpty) {
                    // setQuery clears the text, mCurFilter is also reset here, and the loader
                    // restart then shows the unfiltered list.
                    searchView.setQuery(null, true);
                    mCurFilter = null;
                    getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, this);
                }

                break;
            default:
        }
        return true;
    }

    /**
     * Whether ignored vehicles are shown; defaults to false.
     */
    public boolean ifShowHidden() {
        boolean isSet = AppSettings.getBooleanKey("show_ignored_vehicles", false);
        return isSet;
    }

    private void setHidden(boolean isSet) {
        AppSettings.setBooleanKey("show_ignored_vehicles", isSet);
    }

    /**
     * Defaults to off.
     */
    private boolean ifShowUfinGroups() {
        boolean isSet = AppSettings.getBooleanKey("show_ufin_groups", false);
        return isSet;
    }

    private void setUfinGroups(boolean isSet) {
        AppSettings.setBooleanKey("show_ufin_groups", isSet);
    }

    /**
     * Every age filter defaults to on when it has never been set.
     */
    private boolean getFilter(String gpsFilter) {
        boolean isSet = AppSettings.getBooleanKey(gpsFilter, true);
        return isSet;
    }

    private void setFilter(String gpsFilter, boolean isSet) {
        AppSettings.setBooleanKey(gpsFilter, isSet);
    }

    /**
     * Public accessor for the edit flag.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Starts a one-second status timer from counter: 0 shows the requesting message once and
     * stops; 10 shows updating, then counts down from 9 to 1 second before the next request, then
     * shows requesting and stops. Signed-out users get no timer.
     */
    private void runObjectLoadingStatusTimer(int counter) {
        if (!Account.isSignIn())
            return;

        if (getVehiclesTimer != null) {
            // Any running countdown is cancelled so that only one timer writes the status.
            getVehiclesTimer.cancel();
        }
        getVehiclesTimer = new Timer();
        getVehiclesCounter = counter;
        getVehiclesTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on the timer's own thread; a detached fragment has no activity,
                // so the tick is dropped.
                if (getActivity() == null)
                    return;
                // The status text and the counter are touched only on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        if (getVehiclesCounter == 0) {
                            message = getString(R.string.requesting_vehicles);
                            // The counter resets to 10 and the timer stops; the next countdown
                            // starts only with the next runObjectLoadingStatusTimer call.
                            getVehiclesCounter = 10;
                            if (getVehiclesTimer != null) {
                                getVehiclesTimer.cancel();
                            }
                            getVehiclesTimer = null;

                        } else if (getVehiclesCounter == 10) {
                            message = getString(R.string.updating_vehicles);
                            getVehiclesCounter--;
                        } else {
                            // For example, a counter of 7 shows next_request_vehicles followed by
                            // 7 and secondShort.
                            message = getActivity().getString(R.string.next_request_vehicles)
                                    + " " + Integer.toString(getVehiclesCounter) + " "
                                    + getString(R.string.secondShort);
                            getVehiclesCounter--;
                        }

                        // Without network, the no_internet message replaces the countdown text
                        // while the counter keeps advancing.
                        if (!App.getInstance().isNetworkAvailable()) {
                            message = getString(R.string.no_internet);
                        }

                        App.getInstance().setStatusBar(_objectUpdateListStatus, message);
                    }
                });
            }
        }, 0, 1000);
    }
}
