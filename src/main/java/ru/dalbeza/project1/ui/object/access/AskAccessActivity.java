/*
 * Shows the device contacts as a searchable list from which the signed-in user can send
 * location-access requests. Contacts come from ContactsManager and are copied into filteredData by
 * fillContacts, and the adapter displays that list. Search text, vehicle loads and friend events
 * either call fillContacts again or redraw the adapter's rows. A CursorLoader over the vehicles
 * provider collects the phones of the user's own vehicles into mOwnerVehiclePhones, which the
 * adapter also receives. Between onStart and onStop the activity observes FriendsManager and binds
 * the API service, whose connection loads friends and reports back through onFriendsLoaded.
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

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.controller.FriendsManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.adapter.AskAccessAdapter;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

public class AskAccessActivity extends BaseActivity implements SearchView.OnQueryTextListener, androidx.core.view.MenuItemCompat.OnActionExpandListener,
        FriendsManager.FriendsObserver, View.OnClickListener, LoadFriendListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the only loader. onCreateLoader and onLoadFinished switch on it, and any other id
     * yields no loader.
     */
    private static final int LOADER_ID_VEHICLES = 0;

    /**
     * Created lazily by fillContacts on the first contact it adds, so it stays null until some
     * contact has been listed; every refresh checks for null first.
     */
    private BaseAdapter adapter;
    private List<DeviceContact> filteredData;
    private ListView lv;
    /**
     * Phones of vehicles the user owns, filled by onLoadFinished. They are used to mark contacts
     * in the adapter and to decide whether ufin_contact_btn shows its toast.
     */
    private Set<String> mOwnerVehiclePhones = new HashSet<String>();

    /**
     * Delay handed to loadFriends when the service connection fails, so friend loading is tried
     * again later instead of at once.
     */
    private static final int LOAD_FRIENDS_DELAY = 10000;
    private ApiServiceConnection mApiServiceConnection;
    private SearchView searchView;
    /**
     * Current search text, kept so that a refill triggered by the vehicle loader applies the same
     * filter. Null means no filter.
     */
    private String lastFilter = null;
    /**
     * Result data that marks a request as recorded while the friend has no app yet. showResult
     * compares against it to offer an invitation share instead of a toast.
     */
    public static final String INVITATION_REGISTERED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE = "InvitationRegisteredAndWaitingForAppOnFriendDevice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a full sign-in the activity signs out and closes before any layout is set, so
        // nothing below runs.
        if(!Account.isFullSignIn()) {
            AppSettings.signOut(this);
            finish();
            return;
        }
        setContentView(R.layout.a_new_friend);

        actionBarWithBackButton(true);
        filteredData = new ArrayList<>();
        lv = (ListView) findViewById(R.id.listView);
        lv.setEmptyView(findViewById(R.id.empty_view));
        lv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // The first fill uses the contacts already held by ContactsManager. It runs before the
        // vehicle loader finishes, so owned-vehicle phones arrive later and the list is refilled
        // then.
        fillContacts(ContactsManager.getInstance().getContactsWithFilter(), lastFilter);

        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked again on every start, so a stopped activity that comes back after the sign-in
        // state changed is closed as well.
        if(!Account.isFullSignIn()) {
            AppSettings.signOut(this);
            finish();
            return;
        }
        FriendsManager.registerObserver(this);
        getApiServiceConnection().bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FriendsManager.unregisterObserver(this);
        // The null check avoids building a fresh connection just to unbind it when onStart
        // returned early without binding.
        if (mApiServiceConnection != null) {
            // Unbind from service
            getApiServiceConnection().unbindService();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ask_access_btn:
                // The button tag holds the contact's phone; without a tag nothing is sent.
                if (view.getTag() != null) {
                    FriendsManager.getInstance().executeAskPersonAccess((String) view.getTag());
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    lv.invalidateViews();
                }
                break;
            case R.id.request_sent_btn:
                showResult((String) view.getTag());
                break;
            case R.id.ufin_contact_btn:
                // Only phones collected from owned vehicles trigger the location notice; other
                // contacts get no feedback.
                if (view.getTag() != null && mOwnerVehiclePhones.contains(view.getTag())) {
                    Toast.makeText(this, getString(R.string.access_location), Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_VEHICLES:
                // Queries all vehicle rows with sections using Vehicle.PROJECTION, with no
                // selection or sort order; rows arrive in onLoadFinished.
                return new CursorLoader(this,
                        DBContentProvider.VEHICLES_WITH_SECTIONS_CONTENT_URI,
                        Vehicle.PROJECTION,
                        null,
                        null,
                        null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_VEHICLES:
                if (data != null && data.getCount() > 0) {
                    Vehicle vehicle;
                    // Rewinds to before the first row, since the loader may deliver a cursor that
                    // an earlier pass already moved.
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        vehicle = Vehicle.create(data);
                        // Only owned vehicles with a non-empty owner phone count. The set drops
                        // duplicate phones and is not cleared here, so phones from earlier loads
                        // remain.
                        if (vehicle.isOwnVehicle && vehicle.ownerPhone != null && vehicle.ownerPhone.length() > 0) {
                            mOwnerVehiclePhones.add(vehicle.ownerPhone);
                        }
                    }
                }
                // Refills the list so rows are drawn with the updated phone set, keeping the
                // current search text.
                fillContacts(ContactsManager.getInstance().getContactsWithFilter(), lastFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Builds the service connection once and reuses it; onStart binds it and onStop unbinds it.
     */
    private ApiServiceConnection getApiServiceConnection(){
        if (mApiServiceConnection != null)return mApiServiceConnection;
        mApiServiceConnection = new ApiServiceConnection(this){
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                // Friends load at once after connecting, with delay 0; a failed connection
                // schedules loadFriends with LOAD_FRIENDS_DELAY instead.
                loadFriends(0);
            }

            @Override
            public void onConnectionFailed(Message answerMessage) {
                loadFriends(LOAD_FRIENDS_DELAY);
            }
        };
        // Routes friend-load answers to onFriendsLoaded, which redraws the rows.
        mApiServiceConnection.setLoadFriendsListener(this);
        return mApiServiceConnection;
    }



    @Override
    public void onFriendsLoaded(Message answerMessage) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        lv.invalidateViews();
    }

    /**
     * FriendsManager observer callback for a phone whose request has finished: it shows the
     * result, then redraws rows so the buttons reflect the new state.
     */
    @Override
    public void update(String phone) {
        showResult(phone);
        if (adapter != null)
            adapter.notifyDataSetChanged();
        lv.invalidateViews();
    }

    private void showResult(String phone){
        // Nothing is shown when the stored result carries an API exception. Otherwise the data is
        // read as a String: the invitation marker opens a share dialog with invite text, and any
        // other value shows FriendsManager's message as a toast.
        if(FriendsManager.getInstance().getAskingResultByPhone(phone).getApiException() == null){
            if (((String) FriendsManager.getInstance().getAskingResultByPhone(phone).getData()).equals(INVITATION_REGISTERED_AND_WAITING_FOR_APP_ON_FRIEND_DEVICE)) {
                UiUtil.shareText(this, getString(R.string.message_i_want_get_access_to_you_location), getString(R.string.user_is_not_in_xxx2));
            } else {
                Toast.makeText(this, FriendsManager.getInstance().getAskingResultMessageByPhone(phone), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Rebuilds filteredData from the given contacts, keeping those whose name contains the filter
     * regardless of case. For example, filter "ann" matches "Joanna" because "JOANNA" contains
     * "ANN"; a null or empty filter keeps all. The list is cleared and refilled in place, then the
     * adapter is notified. The method is synchronized on the activity because several callbacks
     * call it.
     */
    private synchronized void fillContacts(Map<String, DeviceContact> userContacts, String filter) {
        filteredData.clear();
        if (userContacts.size() > 0) {
            String name, id, phone, photoThumbnailUri;

            for (DeviceContact contact : userContacts.values()) {
                name = contact.name;
                if(filter != null && filter.length() > 0) {
                    if (!name.toUpperCase().contains(filter.toUpperCase())) {
                        continue;
                    }
                }
                phone = contact.phone;
                id = contact.id;
                photoThumbnailUri = contact.photoThumbnailUri;
                // A new DeviceContact with the same id, name, phone and thumbnail is added rather
                // than the map's own object.
                filteredData.add(new DeviceContact(id, name, phone, photoThumbnailUri));

                // The adapter is created inside the loop only after a contact has been added. An
                // empty or fully filtered first call therefore leaves the ListView without an
                // adapter, showing its empty view.
                if (adapter == null) {
                    AskAccessAdapter askAccessAdapter = new AskAccessAdapter(this, filteredData, mOwnerVehiclePhones);
                    adapter = askAccessAdapter;
                    lv.setAdapter(askAccessAdapter);
                }
            }
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
        lv.invalidateViews();
    }

    // SearchView.OnQueryTextListener methods
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke filters the full contact map again; returning false leaves the default
        // handling to the SearchView.
        lastFilter = newText;
        fillContacts(ContactsManager.getInstance().getContactsWithFilter(), lastFilter);
        return false;
    }

    // MenuItemCompat.OnActionExpandListener methods
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            SearchView searchView = (SearchView) item.getActionView();
            // Filters again only when a query had been typed; collapsing with an empty query
            // changes nothing.
            if (!TextUtils.isEmpty(searchView.getQuery())) {
                searchView.setQuery(null, true);
                lastFilter = null;
                fillContacts(ContactsManager.getInstance().getContactsWithFilter(), lastFilter);
            }
        }
        return true; // свернуть действие
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true; // раскрыть действие
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_entity_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The query listener is attached here and again in onOptionsItemSelected, so text changes
        // reach onQueryTextChange either way.
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);

        searchView.setQueryHint("");

        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_search:
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(this);
                androidx.core.view.MenuItemCompat.setOnActionExpandListener(item, this);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
