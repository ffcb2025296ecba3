/*
 * Lists geozones from the local content provider through a cursor loader, optionally filtered by
 * the search query. Choosing a row, editing or adding sends the user to the map screen of
 * VehicleListActivity in read, edit or add mode. The mode and geozone id are written to
 * AppSettings before the switch. While resumed, the fragment binds an API service connection whose
 * callbacks keep requesting geozone reloads and show an alert menu item on failure; a restored
 * network hides that item again. Deletion goes through a confirmation dialog and a second loader
 * id, and the id to delete is passed through AppSettings, so it must be stored before that loader
 * starts.
 */
package ru.dalbeza.project1.ui.geozone;

import android.app.Dialog;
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
import androidx.fragment.app.DialogFragment;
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
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.UiUtil;

public class GeozoneListFragment extends ListFragment implements SearchView.OnQueryTextListener, NetworkUtils.InternetObserver,
        LoaderManager.LoaderCallbacks, MenuItemCompat.OnActionExpandListener, View.OnClickListener {

    private ApiServiceConnection mApiServiceConnection;

    private static final int LOADER_ID_GEOZONES = 0;
    /**
     * This loader is restarted on the activity's loader manager, with this fragment as callback,
     * and onLoadFinished tells it apart by this id.
     */
    private static final int LOADER_ID_DELETE_GEOZONE = 17;
    /**
     * Used as the delay argument of every reload requested from the service callbacks; a
     * successful delete requests a reload with 0 instead.
     */
    private static final int LOAD_GEOZONES_DELAY = 10000;

    /**
     * Null means no filter; onQueryTextChange maps empty text to null.
     */
    private String mCurFilter;
    private GeozoneListAdapter mAdapter;
    private MenuItem mItemAlert;
    private String mAlertMessage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter starts without a cursor; rows appear once the geozone loader delivers one to
        // onLoadFinished.
        mAdapter = new GeozoneListAdapter(getActivity(), null, this);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID_GEOZONES, null, this);
        // The instance survives configuration changes, keeping the filter and the adapter. The
        // service connection holds the activity and is dropped in onDetach.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding happens on every resume and unbinding on every pause. The getter recreates the
        // connection for the current activity after onDetach cleared it.
        getApiServiceConnection().bindService();
        NetworkUtils.getInstance().registerObserver(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Checking the field first avoids creating a fresh connection only to unbind it.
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

    private ApiServiceConnection getApiServiceConnection() {
        if(this.mApiServiceConnection != null ) {
            return this.mApiServiceConnection;
        } else {
            // The callbacks below form a repeating cycle while bound. A service connection, each
            // finished geozone load and each connection failure all request another load with the
            // same delay.
            return mApiServiceConnection = new ApiServiceConnection(getActivity()) {

                @Override
                public void onServiceConnected() {
                    super.onServiceConnected();
                    loadGeozones(LOAD_GEOZONES_DELAY);
                }

                @Override
                public void onGeozonesLoaded(Message msg) {
                    loadGeozones(LOAD_GEOZONES_DELAY);
                }

                @Override
                public void onConnectionFailed(Message msg) {
                    mApiServiceConnection.loadGeozones(LOAD_GEOZONES_DELAY);

                    if (mItemAlert != null) {
                        mItemAlert.setVisible(true);
                    }

                    // arg1 of the failure message is used as a string resource id.
                    mAlertMessage = getString(msg.arg1);
                    Toast.makeText(getActivity(), mAlertMessage, Toast.LENGTH_LONG).show();

                    getListView().invalidateViews();
                }

            };
        }
    }

    private void toMap() {
        // The current-fragment setting is written first. The selected vehicle is then reset with
        // -1 before the central bottom button is triggered. Both casts assume the host is a
        // VehicleListActivity.
        AppSettings.setCurrentVehicleListFragment(getContext(), 3);
        ((VehicleListActivity)getActivity()).setSelectedVehicleId(-1);
        ((VehicleListActivity)getActivity()).centralNavBarBottomButtonClick();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tag is the geozone id set by GeozoneListAdapter.bindView.
        Integer selectedGeozoneId = (Integer) v.getTag();
        AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.Read);
        AppSettings.setEditableGeozoneId(selectedGeozoneId, getActivity());
        toMap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.geozone_editor_icon:
                Integer editableGeozoneId = (Integer) v.getTag();
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.Edit);
                AppSettings.setEditableGeozoneId(editableGeozoneId, getActivity());
                toMap();
            break;
            case R.id.geozone_deleter_icon:
                Integer deletableGeozoneId = (Integer) v.getTag();
                // Rows tagged -1 get no confirmation dialog.
                if (deletableGeozoneId != -1) {
                    // The id is stored here because the delete loader reads it back from
                    // AppSettings in onCreateLoader, not from loader arguments.
                    AppSettings.setEditableGeozoneId(deletableGeozoneId, getActivity());
                    showDeleteGeozoneConfirmationDialog();
                }
            break;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_DELETE_GEOZONE:
                ((BaseActivity) getActivity()).showProgressDialog();
                Geozone geozone = new Geozone();
                // The id comes from AppSettings, so it is whichever id was stored last by onClick.
                geozone.setId(AppSettings.getEditableGeozoneId(getContext()));
                return new GeozoneLoader(getContext(), geozone, "actionDelete");
            case LOADER_ID_GEOZONES:
                CursorLoader cursorLoader;
                // For example, the query "Home" becomes "home" and the selection argument
                // "%home%", which matches any register_independent_name containing "home". A % or
                // _ typed by the user also acts as a LIKE wildcard.
                if(mCurFilter != null  && !"".equals(mCurFilter)) {
                    String filter = mCurFilter.toLowerCase();
                    cursorLoader = new CursorLoader(getActivity(),
                            DBContentProvider.GEOZONES_CONTENT_URI,
                            Geozone.PROJECTION,
                            "(register_independent_name LIKE ?)",
                            new String[]{"%" + filter + "%"}, null);
                } else {
                    cursorLoader = new CursorLoader(getActivity(),
                            DBContentProvider.GEOZONES_CONTENT_URI,
                            Geozone.PROJECTION, null, null, null);
                }
                // The throttle is in milliseconds, so repeated content changes are redelivered at
                // most once every 2 seconds.
                cursorLoader.setUpdateThrottle(2000);
                return cursorLoader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_DELETE_GEOZONE:
                handleDeletingGeozoneData(data);
            break;
            case LOADER_ID_GEOZONES:
                Cursor cursorData = (Cursor) data;
                mAdapter.swapCursor(cursorData);
                // Both branches show the list. An empty or null result only adds the "not found"
                // empty text. isResumed chooses between an animated and an instant reveal.
                if (cursorData != null && cursorData.getCount() > 0) {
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
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    private void handleDeletingGeozoneData(Object data) {
        ((BaseActivity) getActivity()).hideProgressDialog();
        AsyncResult result = (AsyncResult) data;
        // Non-null data means the delete succeeded, and the list is reloaded at once with delay 0.
        // If both data and exception are null, only the progress dialog is dismissed.
        if(result.getData() != null) {
            Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
            getApiServiceConnection().loadGeozones(0);
        } else if (result.getApiException() != null) {
            Toast.makeText(getContext(), getString(result.getApiException().getMessageResourceId()), Toast.LENGTH_LONG).show();
        }
    }

    private void showDeleteGeozoneConfirmationDialog() {
        // Captured because inside the anonymous listener, this refers to the listener and not the
        // fragment.
        GeozoneListFragment callback = this;

        CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {

            @Override
            public void onClick(CustomDialog dialog, int dialogButtonId) {
                switch (dialogButtonId) {
                    case Dialog.BUTTON_POSITIVE:
                        // restartLoader runs a fresh delete each time; initLoader would hand back
                        // the previous result for the same id.
                        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_DELETE_GEOZONE, null, callback);
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        CustomDialog customDialog = UiUtil.createCustomDialog(getActivity());
        customDialog.setPositiveButton(getString(R.string.delete), listener);
        customDialog.setNegativeButton(getString(R.string.cancel), listener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(R.string.delete_geozone));
        customDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
        customDialog.show(getActivity().getSupportFragmentManager(), "custom_dialog_fragment");
    }

    @Override
    public boolean onQueryTextChange(String newText){
        // Empty text is normalised to null, so clearing the query and having no query compare as
        // the same filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Unchanged filters return early so the loader is not restarted on every identical
        // callback.
        if(mCurFilter == null && newFilter == null) {
            return true;
        }
        if(mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        // Restarts only while attached to an activity, since the loader manager needs one.
        if(isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID_GEOZONES, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if(item.getItemId() == R.id.action_search) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            if(!TextUtils.isEmpty(searchView.getQuery())) {
                // Collapsing the search view with text in it clears the query and reloads the
                // unfiltered list.
                searchView.setQuery(null, true);
                mCurFilter = null;
                getLoaderManager().restartLoader(LOADER_ID_GEOZONES, null, this);
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.geozone_list, menu);
        // Kept so the connection-failure and network callbacks can toggle the alert item's
        // visibility.
        mItemAlert = menu.findItem(R.id.action_alert);
        // Accounts with limited functionality cannot reach add mode, because its menu entry is
        // hidden.
        if (Account.hasLimitedFunctionality()) menu.findItem(R.id.action_add).setVisible(false);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.Add);
                toMap();
            break;
            case R.id.action_search:
                // The query and expand listeners are attached when the search item is selected,
                // not when the menu is created.
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                searchView.setQueryHint("");
                searchView.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(item, this);
            break;
        }
        return true;
    }

    @Override
    public void internetStatusChanged() {
        // Only a change to available hides the alert; losing the network changes nothing here.
        if (NetworkUtils.getInstance().isInternetAvailable()) {
            if (mItemAlert != null) {
                mItemAlert.setVisible(false);
            }
            getListView().invalidateViews();
        }
    }
}
