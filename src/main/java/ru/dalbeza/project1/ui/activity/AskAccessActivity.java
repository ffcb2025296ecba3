/*
 * Shows device contacts from ContactsManager as a searchable list, from which the user asks a
 * contact for access to their location. Users without full sign-in are redirected to
 * SignUpActivity. fillContacts rebuilds the list with the current name filter and gives the
 * adapter the own-vehicle phone set that the vehicles loader fills. Between onStart and onStop the
 * screen observes FriendsManager and binds the API service, which loads friends once connected.
 * Request results come back through update; when the contact is not yet using the app, a share
 * dialog with an invitation text opens.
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
import ru.dalbeza.project1.ui.view.adapter.AskAccessAdapter;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Список контактов с возможностью выбора контакта для запроса доступа
 * Родственный класс - {@link AddAccessActivity}
 */
public class AskAccessActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener, FriendsManager.FriendsObserver, View.OnClickListener, LoadFriendListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id that both onCreateLoader and onLoadFinished switch on.
     */
    private static final int LOADER_ID_VEHICLES = 0;

    /**
     * Delay passed to loadFriends after a failed service connection, against 0 after a successful
     * one.
     */
    private static final int LOAD_FRIENDS_DELAY = 10000;

    /**
     * Asking-result value meaning the contact is not yet using the app; showResult then opens a
     * text share instead of a toast.
     */
    public static final String INVITATION_REGISTERED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE = "InvitationRegisteredAndWaitingForAppOnFriendDevice";

    private SearchView searchView;

    private ListView lv;

    /**
     * Created by fillContacts at the first contact that passes the filter, so it stays null while
     * none has; hence the null checks.
     */
    private BaseAdapter adapter;

    /**
     * Phones of the user's own vehicles, filled by the loader and also handed to the adapter.
     */
    private Set<String> mOwnerVehiclePhones = new HashSet<>();

    /**
     * Created on first use, so it stays null if onStart took the sign-up branch; onStop checks it
     * before unbinding.
     */
    private ApiServiceConnection mApiServiceConnection;

    /**
     * Backing list shared with the adapter and refilled in place by fillContacts.
     */
    private List<DeviceContact> filteredData;

    /**
     * Search text reapplied on every rebuild; null or empty shows all contacts.
     */
    private String lastFilter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirects and finishes before inflating anything when sign-in is not full.
        if (!Account.isFullSignIn()) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        } else {
            setContentView(R.layout.a_new_friend);

            actionBarWithBackButton(true);

            filteredData = new ArrayList<>();

            lv = (ListView) findViewById(R.id.listView);

            lv.setEmptyView(findViewById(R.id.empty_view));

            lv.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // First fill happens before own-vehicle phones are known; the loader callback fills
            // again.
            fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);

            // Vehicle rows arrive in onLoadFinished, which then rebuilds the list.
            getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checks sign-in again on each start, so a user who lost it while the screen was stopped
        // is redirected.
        if (!Account.isFullSignIn()) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        } else {
            // Observer registration lasts from here to onStop.
            FriendsManager.registerObserver(this);
            // Creates the connection on the first start. Once bound, it loads friends at once.
            getApiServiceConnection().bindService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FriendsManager.unregisterObserver(this);
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The tag carries the contact's phone. A tap starts an access request for that phone
            // and redraws the rows.
            case R.id.ask_access_btn: {
                if (view.getTag() != null) {
                    FriendsManager.getInstance().executeAskPersonAccess((String) view.getTag());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    lv.invalidateViews();
                }
                break;
            }
            // Shows again the stored asking result for the tagged phone.
            case R.id.request_sent_btn: {
                showResult((String) view.getTag());
                break;
            }
            // Toast only for phones of the user's own vehicles; other taps do nothing.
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
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_VEHICLES:
                if (cursor != null && cursor.getCount() > 0) {
                    // Rewinds so the loop reads every row even if the cursor was used before.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        Vehicle vehicle = Vehicle.create(cursor);
                        // Adds only own vehicles with a non-empty owner phone; the set is never
                        // cleared, so reloads only add.
                        if (vehicle.isOwnVehicle && (vehicle.ownerPhone != null && vehicle.ownerPhone.length() > 0)) {
                            mOwnerVehiclePhones.add(vehicle.ownerPhone);
                        }
                    }
                }
                // Rebuild keeps the current filter.
                fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Builds and caches a single connection. A successful connection loads friends immediately, a
     * failed one after LOAD_FRIENDS_DELAY, and finished loads reach onFriendsLoaded through the
     * listener set here.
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
        // Silent when the asking result holds an API exception. Otherwise the data is read as a
        // String: the invitation value opens a share of the invitation text, and any other value
        // shows the manager's message as a long toast.
        if (FriendsManager.getInstance().getAskingResultByPhone(phone).getApiException() == null) {
            String result = (String) FriendsManager.getInstance().getAskingResultByPhone(phone).getData();
            if (result.equals(INVITATION_REGISTERED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE)) {
                UiUtil.shareText(this, getString(R.string.message_i_want_get_access_to_you_location),
                        getString(R.string.user_is_not_in_xxx2));
            } else {
                Toast.makeText(this, FriendsManager.getInstance().getAskingResultMessageByPhone(phone),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refills filteredData from the contacts map, keeping names that contain the filter in any
     * case, so "ma" keeps "Grandma" and "MARKET". No phone is excluded on this screen. An empty
     * map or no match leaves the list empty, and empty_view shows.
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
                String id = contact.id;
                String photoUri = contact.photoThumbnailUri;
                filteredData.add(new DeviceContact(id, name, phone, photoUri));

                // Bound once, with the own-vehicle phone set the loader fills; later rebuilds only
                // notify.
                if (adapter == null) {
                    adapter = new AskAccessAdapter(this, filteredData, mOwnerVehiclePhones);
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
        // Connects the search view's text changes and expand/collapse to this activity.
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
        // Filtering happens on every change, so submit needs no handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Stores the text and rebuilds immediately; false keeps the SearchView's default
        // behaviour.
        lastFilter = s;
        fillContacts(ContactsManager.getInstance().getContactsData(), lastFilter);
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Allows the search item to expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing with a non-empty query resets the query and filter and shows all contacts;
        // true lets the collapse happen.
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
