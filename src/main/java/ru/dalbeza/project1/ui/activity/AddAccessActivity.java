/*
 * Shows device contacts from ContactsManager as a searchable list, from which the user grants
 * access to the vehicle whose id came in the "vehicle_id" extra. A user without full sign-in is
 * sent to SignUpActivity instead. Every rebuild of the list goes through fillContacts, which
 * applies the current name filter and drops contacts whose cleaned phone came in the PHONES extra.
 * A cursor loader over vehicles collects the phones of own vehicles and then triggers a rebuild.
 * Between onStart and onStop the screen observes FriendsManager and binds the API service, whose
 * connection starts a friends load; the results of access requests arrive through update and are
 * shown as toasts.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dalbeza.project1.LoadFriendListener;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.controller.FriendsManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.view.adapter.AddAccessAdapter;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.YandexMetricaEvents;

/**
 * Список контактов, из которого можно выбрать пользователя для предоставления доступа к автомобилю.
 * Родственный класс - {@link AskAccessActivity}
 */
public class AddAccessActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener, FriendsManager.FriendsObserver, View.OnClickListener, LoadFriendListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id that both onCreateLoader and onLoadFinished switch on.
     */
    private static final int LOADER_ID_VEHICLES = 0;

    /**
     * Delay passed to loadFriends after a failed service connection; a successful connection
     * passes 0 instead.
     */
    private static final int LOAD_FRIENDS_DELAY = 10000;

    /**
     * Result value compared with FriendsManager's adding result in showResult. A match gives the
     * success toast and analytics event; any other value shows the manager's message.
     */
    public static final String ACCESS_GRANTED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE = "AccessGrantedAndWaitingForAppOnFriendDevice";

    /**
     * Intent extra key for phones that already have access to the vehicle; contacts with these
     * phones are left out of the list.
     */
    public static final String PHONES = "phones";

    private SearchView searchView;

    private ListView lv;

    /**
     * Created lazily by fillContacts at the first contact that passes both filters, so it stays
     * null while none has passed; hence the null checks before notifying it.
     */
    private BaseAdapter adapter;

    private Vehicle mVehicle;
    /**
     * Cleaned phones from the PHONES extra. It is null when the extra is missing or empty, and
     * then fillContacts excludes no one.
     */
    private Set<String> mPhonesWithAccess;

    /**
     * Phones of vehicles marked as own, filled by the vehicles loader; tapping the contact button
     * of such a phone shows a toast.
     */
    private Set<String> mOwnerVehiclePhones = new HashSet<>();

    /**
     * Created on first use by getApiServiceConnection, so it is still null if onStart took the
     * sign-up branch.
     */
    private ApiServiceConnection mApiServiceConnection;

    /**
     * Stays -1 when the intent has no "vehicle_id"; it is the vehicle passed to
     * executeAddPersonAccess.
     */
    private int vehicleId = -1;

    /**
     * Backing list shared with the adapter. fillContacts clears and refills this same instance, so
     * the adapter only needs a notify, never a replacement.
     */
    private List<DeviceContact> filteredData;

    /**
     * Current search text, reapplied whenever the list is rebuilt, including after the vehicles
     * load. Null or empty means no name filtering.
     */
    private String lastFilter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirects and finishes without inflating the layout, so nothing below runs for a user
        // who is not fully signed in.
        if (!Account.isFullSignIn()) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        } else {
            setContentView(R.layout.a_new_friend);
            actionBarWithBackButton(true);
            vehicleId = this.getIntent().getIntExtra("vehicle_id", -1);
            mVehicle = Vehicle.get(getContentResolver(), vehicleId);

            getSupportActionBar().setTitle(getString(R.string.add_access));

            FriendsManager.getInstance().clearAddingAccessCache();

            // Phones are normalised with Utils.getCleanedPhoneNumber so they match contact phones
            // cleaned the same way in fillContacts, whatever formatting the caller used.
            if (this.getIntent().hasExtra(PHONES)) {
                List<String> phonesList = this.getIntent().getStringArrayListExtra(PHONES);
                if (phonesList != null && phonesList.size() > 0) {
                    mPhonesWithAccess = new HashSet<>(phonesList.size());
                    for (String phone : phonesList) {
                        mPhonesWithAccess.add(Utils.getCleanedPhoneNumber(phone));
                    }
                }
            }
            // Must exist before the first fillContacts call, which clears it.
            filteredData = new ArrayList<>();

            lv = (ListView) findViewById(R.id.listView);

            lv.setEmptyView(findViewById(R.id.empty_view));

            lv.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // First fill uses the contacts ContactsManager holds now, before own-vehicle phones
            // are known; the loader callback fills again later.
            fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);

            // Vehicles load asynchronously; onLoadFinished collects own-vehicle phones and
            // rebuilds the list.
            getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sign-in check repeats on every start, so a user who lost full sign-in while the
        // screen was stopped is redirected as well.
        if (!Account.isFullSignIn()) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        } else {
            // Registering here and unregistering in onStop limits FriendsManager callbacks to the
            // time the screen is started.
            FriendsManager.registerObserver(this);
            // The first call creates the connection. Once bound, onServiceConnected loads friends
            // at once.
            getApiServiceConnection().bindService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FriendsManager.unregisterObserver(this);
        // The null check skips unbinding when onStart never created a connection; otherwise the
        // getter returns the cached instance.
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The button tag holds the contact's phone. A tap starts adding access for that phone
            // to vehicleId, then redraws the rows.
            case R.id.add_access_btn: {
                if (view.getTag() != null) {
                    FriendsManager.getInstance().executeAddPersonAccess((String) view.getTag(), vehicleId);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    lv.invalidateViews();
                }
                break;
            }
            // Shows again the stored adding result for the phone in the tag.
            case R.id.request_sent_btn: {
                showResult((String) view.getTag());
                break;
            }
            // Only phones of the user's own vehicles give a toast; taps on other contacts do
            // nothing.
            case R.id.ufin_contact_btn: {
                if (view.getTag() != null && mOwnerVehiclePhones.contains(view.getTag())) {
                    Toast.makeText(this, getString(R.string.access_location), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_VEHICLES:
                return new CursorLoader(this, DBContentProvider.VEHICLES_WITH_SECTIONS_CONTENT_URI, Vehicle.PROJECTION,
                        null, null, null);
        }
        // Unknown loader ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_VEHICLES:
                if (cursor != null && cursor.getCount() > 0) {
                    // Rewinds before the loop so every row is visited, even if the cursor was read
                    // before.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        Vehicle vehicle = Vehicle.create(cursor);
                        // Keeps only own vehicles with a non-empty owner phone, stored uncleaned.
                        // The set is never cleared, so repeated loads only add to it.
                        if (vehicle.isOwnVehicle && (vehicle.ownerPhone != null && vehicle.ownerPhone.length() > 0)) {
                            mOwnerVehiclePhones.add(vehicle.ownerPhone);
                        }
                    }
                }
                // Rebuilds with the current filter so rows reflect the new phone set.
                fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Creates one connection lazily and caches it. A successful connection calls loadFriends(0); a
     * failed one calls loadFriends(LOAD_FRIENDS_DELAY). Setting this activity as the load-friends
     * listener routes finished loads to onFriendsLoaded.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }
        mApiServiceConnection = new ApiServiceConnection(this) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                loadFriends(0);
            }

            @Override
            public void onConnectionFailed(Message message) {
                loadFriends(LOAD_FRIENDS_DELAY);
            }
        };
        mApiServiceConnection.setLoadFriendsListener(this);
        return mApiServiceConnection;
    }

    @Override
    public void onFriendsLoaded(Message value) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        lv.invalidateViews();
    }

    @Override
    public void update(String phone) {
        showResult(phone);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        lv.invalidateViews();
    }

    private void showResult(String phone) {
        // Does nothing when the adding result holds an API exception. Otherwise the data is read
        // as a String; the waiting-for-app value gives a short success toast plus the "Access add"
        // event, and any other value shows the manager's message as a long toast.
        if (FriendsManager.getInstance().getAddingResultByPhone(phone).getApiException() == null) {
            String result = (String) FriendsManager.getInstance().getAddingResultByPhone(phone).getData();
            if (result.equals(ACCESS_GRANTED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE)) {
                YandexMetricaEvents.sendEvent("Access add", mVehicle, null);
                Toast.makeText(this, getString(R.string.access_granted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, FriendsManager.getInstance().getAddingResultMessageByPhone(phone),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Rebuilds filteredData from the contacts map. The filter compares upper-cased strings, so
     * "ma" keeps both "Grandma" and "MARKET". Contacts whose cleaned phone is in mPhonesWithAccess
     * are then skipped, and each kept contact is copied into a new DeviceContact. An empty map or
     * no match leaves the list empty, and the ListView shows empty_view. Synchronized so
     * concurrent rebuilds don't interleave on the shared list.
     */
    private synchronized void fillContacts(Map<String, DeviceContact> map, String filter) {
        filteredData.clear();
        if (map.size() > 0) {
            for (DeviceContact contact : map.values()) {

                String name = contact.name;
                if (filter != null && filter.length() > 0 && !name.toUpperCase().contains(filter.toUpperCase())) {
                    continue;
                }
                String phone = contact.phone;
                if (mPhonesWithAccess != null
                        && mPhonesWithAccess.contains(Utils.getCleanedPhoneNumber(phone))) {
                    continue;
                }
                String id = contact.id;
                String photoUri = contact.photoThumbnailUri;
                filteredData.add(new DeviceContact(id, name, phone, photoUri));

                // The adapter is bound only once, to the shared list; later rebuilds reach it
                // through the notify below.
                if (adapter == null) {
                    adapter = new AddAccessAdapter(this, filteredData);
                    lv.setAdapter(adapter);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        lv.invalidateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_entity_menu, menu);
        // Hooks the menu's search view to this activity for text changes and expand/collapse,
        // which drive lastFilter.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("");
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow closes the screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                ((SearchView) item.getActionView()).setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(item, this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submit is left to the SearchView, since filtering already happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each edit stores the text and rebuilds the list at once; returning false leaves the
        // SearchView's own handling in place.
        lastFilter = s;
        fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // On collapse with a non-empty query, the query and filter are cleared and the full list
        // is rebuilt. Returning true lets the collapse proceed.
        if (item.getItemId() == R.id.action_search) {
            SearchView sv = (SearchView) item.getActionView();
            if (!TextUtils.isEmpty(sv.getQuery())) {
                sv.setQuery(null, true);
                lastFilter = null;
                fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);
            }
        }
        return true;
    }
}
