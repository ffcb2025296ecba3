/*
 * Lists phone-book contacts that can be given access to the vehicle named by the "vehicle_id"
 * extra. Contacts come from ContactsManager, minus those whose cleaned phone is in the "phones"
 * extra, and are filtered by the search text. Every refill reuses one list that backs a single
 * AddAccessAdapter. A cursor loader over vehicles collects the owner phones of own vehicles, used
 * for a toast on the contact button. onClick handles row buttons by view id, taking the phone from
 * the view's tag, and passes grants to FriendsManager. The observer update and friends-loaded
 * callbacks redraw the list.
 */
package ru.dalbeza.project1.ui.object.access;

import android.app.LoaderManager;
import android.content.CursorLoader;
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

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.controller.FriendsManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.adapter.AddAccessAdapter;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class AddAccessActivity extends BaseActivity implements SearchView.OnQueryTextListener,
                                MenuItemCompat.OnActionExpandListener, FriendsManager.FriendsObserver, View.OnClickListener,
                                LoadFriendListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * showResult compares a successful add's data with this value to choose the short
     * access-granted toast.
     */
    public static final String ACCESS_GRANTED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE = "AccessGrantedAndWaitingForAppOnFriendDevice";
    /**
     * Extra key for phones that already have access; those contacts are left out of the list.
     */
    public static final String PHONES = "phones";
    private BaseAdapter adapter;

    /**
     * Handed to the adapter once; fillContacts clears and refills it in place, so that adapter
     * keeps showing current data.
     */
    private List<DeviceContact> filteredData;
    private ListView lv;
    private SearchView searchView;
    /**
     * Null when the extra is missing or empty, which turns off the exclusion check in
     * fillContacts.
     */
    private Set<String> mPhonesWithAccess;
    /**
     * Телефоны владельцев машин - имеют доступ всегда
     */
    private Set<String> mOwnerVehiclePhones = new HashSet<>();
    /**
     * Null until the first onStart creates it through getApiServiceConnection; onStop checks for
     * that before unbinding.
     */
    private ApiServiceConnection mApiServiceConnection;

    private int vehicleId = -1;
    private static final int LOADER_ID_VEHICLES = 0;
    /**
     * Retry delay passed to loadFriends when the service connection fails; a successful connection
     * passes 0.
     */
    private static final int LOAD_FRIENDS_DELAY = 10 * 1000; // 10 sec

    /**
     * Current search text, reapplied whenever the list is refilled, including after the vehicle
     * loader finishes; null means no filter.
     */
    private String lastFilter = null;
    private Vehicle mVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen closes before any layout is set, so the later steps can assume a full
        // sign-in.
        if(!Account.isFullSignIn()) {
            AppSettings.signOut(this);
            finish();
            return;
        }
        // The contact book is read here because fillContacts uses ContactsManager's contacts
        // further down.
        ContactsManager.getInstance().readContactBook(App.getInstance());

        setContentView(R.layout.a_new_friend);
        actionBarWithBackButton(true);

        vehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), vehicleId);
        getSupportActionBar().setTitle(getString(R.string.add_access));

        FriendsManager.getInstance().clearAddingAccessCache();

        if (getIntent().hasExtra(PHONES)) {
            List<String> phones = getIntent().getStringArrayListExtra(PHONES);
            if (phones!=null && phones.size() > 0) {
                this.mPhonesWithAccess = new HashSet<>(phones.size());
                for (String phone : phones) {
                    // Stored in cleaned form because fillContacts cleans each contact's phone the
                    // same way before the lookup.
                    this.mPhonesWithAccess.add(Utils.getCleanedPhoneNumber(phone));
                }
            }

        }
        filteredData = new ArrayList<>();

        lv = findViewById(R.id.listView);
        lv.setEmptyView(findViewById(R.id.empty_view));
        lv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // The first fill runs before any owner phones are known; the vehicle loader fills the list
        // again once vehicles are read.
        fillContacts(ContactsManager.getInstance().getContactsWithFilter(), this.lastFilter);
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check is repeated because onStart also runs when the user returns to the activity,
        // not only after onCreate.
        if(!Account.isFullSignIn()) {
            AppSettings.signOut(this);
            finish();
            return;
        }
        // Observer registration and service binding start here and end in onStop.
        FriendsManager.registerObserver(this);
        getApiServiceConnection().bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FriendsManager.unregisterObserver(this);

        // The guard avoids creating a connection just to unbind it.
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.add_access_btn:
                // The tag holds the contact's phone, and a null tag is ignored. The list is
                // redrawn right after the request starts; update redraws it again when
                // FriendsManager calls back.
                if (v.getTag() != null) {
                    String phone = (String)v.getTag();
                    FriendsManager.getInstance().executeAddPersonAccess(phone, vehicleId);
                    if (adapter!=null) adapter.notifyDataSetChanged();
                    lv.invalidateViews();
                }
                break;
            case R.id.request_sent_btn:
                showResult((String) v.getTag());
                break;
            case R.id.ufin_contact_btn:
                if (v.getTag() != null) {
                    // The tag is compared as it stands with owner phones, which are stored
                    // uncleaned, and only a match shows the toast.
                    if (this.mOwnerVehiclePhones.contains(v.getTag())) {
                        Toast.makeText(this, getString(R.string.access_location),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }


    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_VEHICLES:
                return new CursorLoader(this, DBContentProvider.VEHICLES_WITH_SECTIONS_CONTENT_URI, Vehicle.PROJECTION, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_VEHICLES:
                // The cursor is moved to before the first row so the loop reads every row even if
                // the cursor was already moved. Only own vehicles with a non-empty owner phone
                // count, and the set drops duplicates. It is never cleared, so phones from earlier
                // loads stay.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        Vehicle vehicle = Vehicle.create(cursor);
                        if (vehicle.isOwnVehicle) {
                            if (vehicle.ownerPhone != null && vehicle.ownerPhone.length() > 0) {
                                this.mOwnerVehiclePhones.add(vehicle.ownerPhone);
                            }
                        }
                    }
                }
                // The list is refilled after every load, with the current filter.
                fillContacts(ContactsManager.getInstance().getContactsWithFilter(), this.lastFilter);
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { // stub
    }

    /**
     * Ленивое создание подключения к сервису API
     */
    private ApiServiceConnection getApiServiceConnection() {
        // The connection is created once and reused for later binds.
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }

        mApiServiceConnection = new ApiServiceConnection(this) {

            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                // On connect, friends load at once; on failure, a new load is asked for after
                // LOAD_FRIENDS_DELAY, without calling super.
                loadFriends(0);
            }

            @Override
            public void onConnectionFailed(Message msg) {
                loadFriends(LOAD_FRIENDS_DELAY);
            }
        };
        // Lets onFriendsLoaded redraw the list when friends arrive.
        mApiServiceConnection.setLoadFriendsListener(this);

        return mApiServiceConnection;
    }

    @Override
    public void onFriendsLoaded(Message msg) {
        // The adapter stays null until fillContacts adds its first contact.
        if (this.adapter != null) this.adapter.notifyDataSetChanged();
        this.lv.invalidateViews();
    }


    @Override
    public void update(String updatedPhone) {
        showResult(updatedPhone);
        if (adapter!=null) adapter.notifyDataSetChanged();
        this.lv.invalidateViews();
    }

    /**
     * Отобразить сообщение о результате добавления доступа
     * @param updatedPhone Телефон адресата
     */
    private void showResult(String updatedPhone) {
        // Only results without an ApiException show a toast. Their data is cast to String: the
        // waiting constant gives the short access-granted toast, any other value a long toast with
        // FriendsManager's message for that phone.
        if (FriendsManager.getInstance().getAddingResultByPhone(updatedPhone).getApiException() == null) {
            if (((String) FriendsManager.getInstance().getAddingResultByPhone(updatedPhone).getData()).equals(ACCESS_GRANTED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE)) {
                Toast.makeText(this, getString(R.string.access_granted),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, FriendsManager.getInstance().getAddingResultMessageByPhone(updatedPhone),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Заполнить адаптер контактами по фильтру
     * @param contacts Все контакты телефонной книги
     * @param filter Фильтр
     */
    private synchronized void fillContacts(Map<String, DeviceContact> contacts, String filter) {
        // The list is rebuilt from the full map on each call. The name match ignores case: filter
        // "an" keeps "Anna" because "ANNA" contains "AN". Contacts whose cleaned phone already has
        // access are then skipped, and each kept contact is copied into a new DeviceContact.
        filteredData.clear();
        if (contacts.size() > 0) {
            for (DeviceContact deviceContact: contacts.values()) {
                String name = deviceContact.name;

                if (filter != null && filter.length() > 0 && !name.toUpperCase().contains(filter.toUpperCase())) continue;

                String phone = deviceContact.phone;

                if (mPhonesWithAccess != null && mPhonesWithAccess.contains(Utils.getCleanedPhoneNumber(phone)))
                    continue;

                String contactId = deviceContact.id;
                String thumbnail = deviceContact.photoThumbnailUri;

                filteredData.add(new DeviceContact(contactId, name, phone, thumbnail));

                // The adapter is created with the first kept contact; with no matches and no
                // adapter yet, the list shows its empty view.
                if (adapter==null) {
                    adapter = new AddAccessAdapter(this, filteredData);
                    lv.setAdapter(adapter);
                }

            }
        }
        if (adapter!=null) adapter.notifyDataSetChanged();
        this.lv.invalidateViews();
    }

    // начало поиска
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_entity_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint("");
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        MenuItemCompat.setOnActionExpandListener(item, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the screen, and search attaches the listeners again; both cases still pass
        // on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(item, this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false because filtering already runs on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke stores the text and refilters the whole contact map.
        this.lastFilter = newText;
        fillContacts(ContactsManager.getInstance().getContactsWithFilter(), this.lastFilter);
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // When collapsing with text entered, the query and stored filter are cleared and the full
        // list is refilled; an empty query is left alone. Returning true allows the collapse.
        if (item.getItemId() == R.id.action_search) {
            SearchView sv = (SearchView) item.getActionView();
            CharSequence text = sv.getQuery();
            if (!TextUtils.isEmpty(text)) {
                sv.setQuery(null, true);
                this.lastFilter = null;
                fillContacts(ContactsManager.getInstance().getContactsWithFilter(), this.lastFilter);
            }
        }
        return true;
    }

    // конец поиска
}
