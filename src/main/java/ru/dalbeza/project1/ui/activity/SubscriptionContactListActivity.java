/*
 * Lists device contacts that have a phone number or e-mail address, filters them by a search box
 * and returns the tapped one to the caller. The type from the intent doubles as the loader id.
 * onCreateLoader switches on it to build a CursorLoader over the phone or e-mail data, and the
 * result reaches the adapter through swapCursor. Each change to the search text stores lastFilter
 * and restarts the loader, which rebuilds the query. Manual entry is handed to
 * SubscriptionContactActivity, and its OK result is passed back unchanged.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.view.adapter.SubscriptionContactListAdapter;

public class SubscriptionContactListActivity extends BaseActivity implements
        SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener,
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Extra keys shared with SubscriptionContactActivity: it reads SUBSCRIPTION_TYPE and returns
     * CONTACT and CONTACT_TYPE.
     */
    public final static String SUBSCRIPTION_TYPE = "subscriptionType";
    public final static String CONTACT_TYPE = "contactType";
    public final static String CONTACT = "contact";
    /**
     * These type values are also the loader ids used in this activity.
     */
    public static final int PHONES = 0;
    public static final int EMAILS = 1;

    private SubscriptionContactListAdapter adapter;
    private ListView lv;
    private SearchView searchView;

    /**
     * Current search text, where null or empty means no name filter. onCreateLoader reads it each
     * time the loader restarts.
     */
    private String lastFilter = null;
    private int selectedType = PHONES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_subscription_list);
        actionBarWithBackButton(true);
        findViewById(R.id.manual_add_email).setOnClickListener(this);
        findViewById(R.id.manual_add_phone).setOnClickListener(this);

        selectedType = getIntent().getIntExtra(SUBSCRIPTION_TYPE, PHONES);
        // The adapter starts without a cursor, and rows appear once onLoadFinished swaps in the
        // query result.
        adapter = new SubscriptionContactListAdapter(this, null, selectedType);


        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of querying again.
        getLoaderManager().initLoader(selectedType, null, this);

        if (selectedType == PHONES) {
            getSupportActionBar().setTitle(getString(R.string.add_phone));
            findViewById(R.id.manual_add_phone).setVisibility(View.VISIBLE);
            findViewById(R.id.manual_add_email).setVisibility(View.GONE);
        } else if (selectedType == EMAILS) {
            getSupportActionBar().setTitle(getString(R.string.add_email));
            findViewById(R.id.manual_add_phone).setVisibility(View.GONE);
            findViewById(R.id.manual_add_email).setVisibility(View.VISIBLE);
        }

        lv = (ListView) findViewById(R.id.listView);
        // The empty view shows while there is no cursor or no matching contact.
        lv.setEmptyView(findViewById(R.id.empty_view));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag is returned as the contact value, so the cast needs the tag to be a
        // String.
        String phone = (String) view.getTag();
        Intent in = new Intent();
        in.putExtra(CONTACT, phone);
        in.putExtra(CONTACT_TYPE, selectedType);
        setResult(Activity.RESULT_OK, in);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled manual entry comes back without data and leaves the list open. An OK result
        // is passed straight to this screen's caller, whatever the request code.
        if (data == null) {
            return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PHONES: {
                String[] FROM = new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,};

                CursorLoader cursorLoader;
                // Only numbers longer than nine characters are listed, sorted by display name.
                if (lastFilter == null || lastFilter.isEmpty()) {
                    cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, FROM, "LENGTH(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ")>9 ", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                } else {
                    // The filter is a bound selection argument wrapped in % wildcards, so typing
                    // ann matches any name that contains ann. The typed text never becomes part of
                    // the SQL string itself.
                    cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, FROM, "LENGTH(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ")>9 AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", new String[]{"%" + lastFilter + "%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                }

                // When the contacts data changes, a new result is delivered at most once every
                // 2000 ms.
                cursorLoader.setUpdateThrottle(2000);
                return cursorLoader;

            }
            case EMAILS: {
                String[] FROM = new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,};

                CursorLoader cursorLoader;
                if (lastFilter == null || lastFilter.isEmpty()) {
                    // E-mail rows need an address longer than five characters and are sorted by
                    // contact display name.
                    cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Email.CONTENT_URI, FROM, "LENGTH(" + ContactsContract.CommonDataKinds.Email.ADDRESS + ")>5 ", null, ContactsContract.Contacts.DISPLAY_NAME);
                } else {
                    cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Email.CONTENT_URI, FROM, "LENGTH(" + ContactsContract.CommonDataKinds.Email.ADDRESS + ")>5 AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[]{"%" + lastFilter + "%"}, ContactsContract.Contacts.DISPLAY_NAME);
                }

                cursorLoader.setUpdateThrottle(2000);
                return cursorLoader;
            }
        }

        // Ids other than PHONES and EMAILS get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open, because the LoaderManager closes the cursors it
        // delivered.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter drops its cursor before the loader releases it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_entity_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("");
        // The text listener drives filtering, and the expand listener below clears the filter on
        // collapse.
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                final SearchView searchItem = (SearchView) item.getActionView();
                searchItem.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(item, this);
                break;
            case android.R.id.home:
                // Home closes the list without setting a result.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already follows every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        lastFilter = newText;
        // Each text change rebuilds the query with the new filter through a loader restart.
        getLoaderManager().restartLoader(selectedType, null, this);
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_search) {
            final SearchView searchView = (SearchView) item.getActionView();
            // Only a non-empty query is cleared, so collapsing an unused search does not reload
            // the list.
            if (!TextUtils.isEmpty(searchView.getQuery())) {
                searchView.setQuery(null, true);
                lastFilter = null;
                getLoaderManager().restartLoader(selectedType, null, this);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_add_phone: {
                Intent in = new Intent(this, SubscriptionContactActivity.class);
                in.putExtra(SUBSCRIPTION_TYPE, PHONES);
                // Request code 100 is not checked when the result returns in onActivityResult.
                startActivityForResult(in, 100);
            }
            break;
            case R.id.manual_add_email: {
                Intent in = new Intent(this, SubscriptionContactActivity.class);
                in.putExtra(SUBSCRIPTION_TYPE, EMAILS);
                startActivityForResult(in, 100);
            }
            break;
            default:
                break;
        }
    }
}
