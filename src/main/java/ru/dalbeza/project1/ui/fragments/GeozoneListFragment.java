/*
 * Shows the stored geozones as a searchable list and lets the user pick one to view, edit, delete
 * or add. Each choice is stored in AppSettings and the host activity is then finished. A
 * CursorLoader reads the geozones content URI, filtered by the search text when there is one, and
 * feeds GeozoneListAdapter; the adapter also sends clicks on its editor and deleter icons back to
 * onClick. While resumed, the fragment binds an ApiServiceConnection whose callbacks keep
 * requesting geozone loads and raise an alert menu item when the connection fails. Deleting runs a
 * second loader, id 17, after a confirmation dialog, and asks the service for a reload when it
 * succeeds.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.GeozoneLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.ui.activity.BaseActivity;
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.UiUtil;

public class GeozoneListFragment extends ListFragment
        implements SearchView.OnQueryTextListener, NetworkUtils.InternetObserver,
        LoaderManager.LoaderCallbacks, MenuItemCompat.OnActionExpandListener, View.OnClickListener {

    /**
     * Delay handed to the connection's loadGeozones after each connect, completed load or failure,
     * so the requests keep repeating while the service is bound.
     */
    private static final int LOAD_GEOZONES_DELAY = 10000;

    /**
     * Id of the cursor loader on the fragment's own LoaderManager; the delete loader uses the
     * separate id 17 on the activity's LoaderManager.
     */
    private static final int LOADER_ID_GEOZONES = 0;

    /**
     * Created lazily by getApiServiceConnection and set to null in onDetach; bound in onResume and
     * unbound in onPause.
     */
    private ApiServiceConnection mApiServiceConnection;

    // This is the Adapter being used to display the list's data.
    private GeozoneListAdapter mAdapter;

    // If non-null, this is the current filter.
    private String mCurFilter;

    /**
     * Text of the last connection failure, resolved from the string resource id carried in the
     * failure message's arg1.
     */
    private String mAlertMessage;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    private MenuItem mItemAlert;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new GeozoneListAdapter(getActivity(), null, this);
        setListAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(LOADER_ID_GEOZONES, null, this);

        // preserve the loader and all data therein from the current activity across device configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        getApiServiceConnection().bindService();

        NetworkUtils.getInstance().registerObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Checks the field rather than calling the getter, because the getter would build a fresh
        // connection only to unbind it when none exists.
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }

        NetworkUtils.getInstance().unregisterObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The connection holds the host activity, so a new one is created for the next host.
        mApiServiceConnection = null;
    }

    /**
     * Each row view's tag holds the geozone id. A row click stores it with Read mode, clears the
     * selected vehicle with -1 and finishes the activity, leaving the choice in AppSettings.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Integer tag = Integer.class.cast(v.getTag());

        AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.Read);
        AppSettings.setEditableGeozoneId(tag, getActivity());
        AppSettings.setSelectedVehicleId(getActivity(), -1);

        getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        // Both icons carry the geozone id in their tag. The editor icon acts like a row click but
        // in Edit mode; the deleter icon only stores the id and asks for confirmation, and a tag
        // of -1 is ignored.
        switch (view.getId()) {
            case R.id.geozone_editor_icon:
                final Integer tag = Integer.class.cast(view.getTag());

                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.Edit);
                AppSettings.setEditableGeozoneId(tag, getActivity());
                AppSettings.setSelectedVehicleId(getActivity(), -1);

                getActivity().finish();
                break;
            case R.id.geozone_deleter_icon:
                final Integer geozoneId = Integer.class.cast(view.getTag());
                if (geozoneId != -1) {
                    AppSettings.setEditableGeozoneId(geozoneId, getActivity());
                    showDeleteGeozoneConfirmationDialog();
                }
                break;
        }
    }

    /**
     * The positive button starts loader 17 with this fragment as callbacks. onCreateLoader then
     * reads the editable id stored by onClick, so that id must not change while the dialog is
     * open.
     */
    private void showDeleteGeozoneConfirmationDialog() {
        final GeozoneListFragment callback = this;
        final CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {

            @Override
            public void onClick(final CustomDialog dialog, final int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // restartLoader rather than initLoader, so a second deletion runs a new
                        // load instead of handing back the previous result.
                        getActivity().getSupportLoaderManager().restartLoader(17, null, callback);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        final CustomDialog dialog = UiUtil.createCustomDialog(getActivity());
        dialog.setPositiveButton(getString(R.string.delete), listener);
        dialog.setNegativeButton(getString(R.string.cancel), listener);
        dialog.setNegativeButtonVisible(true);
        dialog.setMessage(getString(R.string.delete_geozone));
        dialog.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Returns the cached connection or creates one tied to the current activity. Its callbacks
     * request geozones again after a connect or a completed load. On failure they also request
     * again, show the alert item if the menu exists, toast the message and redraw the rows.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }
        mApiServiceConnection = new ApiServiceConnection(getActivity()) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                loadGeozones(LOAD_GEOZONES_DELAY);
            }

            @Override
            public void onGeozonesLoaded(Message message) {
                loadGeozones(LOAD_GEOZONES_DELAY);
            }

            @Override
            public void onConnectionFailed(Message message) {
                mApiServiceConnection.loadGeozones(LOAD_GEOZONES_DELAY);

                if (mItemAlert != null) {
                    mItemAlert.setVisible(true);
                }

                mAlertMessage = getString(message.arg1);

                Toast.makeText(getActivity(), mAlertMessage, Toast.LENGTH_LONG).show();

                // Redraws the visible rows without reloading the cursor.
                getListView().invalidateViews();
            }
        };
        return mApiServiceConnection;
    }

    @Override
    public void onCreateOptionsMenu(Menu geozoneListMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.geozone_list, geozoneListMenu);

        mItemAlert = geozoneListMenu.findItem(R.id.action_alert);

        // Accounts with limited functionality get no add action.
        if (Account.hasLimitedFunctionality()) {
            geozoneListMenu.findItem(R.id.action_add).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.Add);
                getActivity().finish();
                break;
            // The search view's listeners are attached only when the item is selected, not when
            // the menu is inflated.
            case R.id.action_search:
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                searchView.setQueryHint("");
                searchView.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(item, this);
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            // The progress dialog shown here is hidden in handleDeletingGeozoneData. The geozone
            // passed to the loader carries only the id saved by onClick.
            case 17:
                ((BaseActivity) getActivity()).showProgressDialog();
                final Geozone geozone = new Geozone();
                geozone.setId(AppSettings.getEditableGeozoneId(getContext()));
                return new GeozoneLoader(getContext(), geozone, "actionDelete");
            case LOADER_ID_GEOZONES:
                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.

                CursorLoader cursorLoader;
                // A non-empty filter becomes a substring match. For example, "Home" is lowercased
                // and wrapped as "%home%". It is passed as a selection argument, not joined into
                // the SQL text.
                if (mCurFilter != null && !"".equals(mCurFilter)) {
                    String name_filter = mCurFilter.toLowerCase();
                    String SELECT_QUERY = "(register_independent_name LIKE ?)";
                    String[] selectionArgs = new String[]{"%" + name_filter + "%"};
                    cursorLoader = new CursorLoader(getActivity(), DBContentProvider.GEOZONES_CONTENT_URI, Geozone.PROJECTION, SELECT_QUERY, selectionArgs, null);
                } else {
                    cursorLoader = new CursorLoader(getActivity(), DBContentProvider.GEOZONES_CONTENT_URI, Geozone.PROJECTION, null, null, null);
                }

                // Content changes re-query at most once every 2000 ms, so a burst of writes does
                // not reload the list repeatedly.
                cursorLoader.setUpdateThrottle(2000L);

                return cursorLoader;
            // Unknown ids get no loader.
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // This is called when a previously created loader has finished its
        // load.

        switch (loader.getId()) {
            case 17:
                handleDeletingGeozoneData(data);
                break;
            case LOADER_ID_GEOZONES:
                final Cursor cursor = Cursor.class.cast(data);
                mAdapter.swapCursor(cursor);

                // Both branches show the list, and a null or empty cursor also sets the not-found
                // text. The list appears with animation only when resumed; otherwise, for example
                // for a retained fragment recreated before resume, it appears at once.
                if (cursor != null && cursor.getCount() > 0) {
                    // The list should now be shown.
                    if (isResumed()) {
                        setListShown(true);
                    } else {
                        setListShownNoAnimation(true);
                    }
                } else {
                    setEmptyText(getString(R.string.geozones_not_found));
                    if (isResumed()) {
                        setListShown(true);
                    } else {
                        setListShownNoAnimation(true);
                    }
                }
        }
    }

    /**
     * Non-null data means success and asks the service for an immediate reload with delay 0.
     * Otherwise the exception's message resource is toasted, and a result with neither shows
     * nothing beyond hiding the progress dialog.
     */
    private void handleDeletingGeozoneData(final Object data) {
        ((BaseActivity) getActivity()).hideProgressDialog();

        AsyncResult asyncResult = AsyncResult.class.cast(data);
        if (asyncResult.getData() != null) {
            Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
            getApiServiceConnection().loadGeozones(0);
        } else if (asyncResult.getApiException() != null) {
            Toast.makeText(getContext(), getString(asyncResult.getApiException().getMessageResourceId()), Toast.LENGTH_LONG).show();
        }
    }

    // This is called when the last Cursor provided to onLoadFinished()
    // above is about to be closed.  We need to make sure we are no
    // longer using it.
    @Override
    public void onLoaderReset(Loader loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Filtering already happens on every text change, so submitting adds nothing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter and re-load the list.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        if (mCurFilter == null && newFilter == null) {
            // Clearing the box gives "", which maps to null, so clearing while no filter is set
            // stops here.
            return true;
        }

        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }

        mCurFilter = newFilter;
        // The loader is restarted only while attached, since the LoaderManager needs a host; the
        // new filter is kept either way and used by the next load.
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID_GEOZONES, null, this);
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                // Only a non-empty query triggers the reset, so collapsing an empty search does
                // not restart the loader.
                if (!TextUtils.isEmpty(searchView.getQuery())) {
                    searchView.setQuery(null, true); // on collapse clear the search query
                    mCurFilter = null;
                    getLoaderManager().restartLoader(LOADER_ID_GEOZONES, null, this);
                }
                break;
        }

        return true;
    }

    @Override
    public void internetStatusChanged() {
        // Only recovery is handled: the alert item is hidden and the rows redrawn, while losing
        // the connection changes nothing here.
        if (NetworkUtils.getInstance().isInternetAvailable()) {
            if (mItemAlert != null) {
                mItemAlert.setVisible(false);
            }
            getListView().invalidateViews();
        }
    }

}
