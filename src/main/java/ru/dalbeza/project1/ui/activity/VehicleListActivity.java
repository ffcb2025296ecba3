/*
 * Shows vehicles and geozones in two action-bar tabs, swapping the matching fragment into the
 * content area when a tab is selected. It also acts as an ApiContainer for its fragments. One
 * ApiServiceConnection is created lazily, bound in onStart and unbound in onStop. The home button
 * either leaves the screen or, while the vehicle list is in edit mode, opens its new-group dialog.
 */
package ru.dalbeza.project1.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiContainer;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.ui.fragments.GeozoneListFragment;
import ru.dalbeza.project1.ui.fragments.VehicleListFragment;

public class VehicleListActivity extends BaseActivity implements ActionBar.TabListener, ApiContainer {

    private static final String SELECTED_TAB = "selected_tab";
    private static final int LOAD_FRIENDS_DELAY = 10000;
    /**
     * Non-null only while the vehicles tab is showing; the home-button logic reads it to detect
     * edit mode.
     */
    private VehicleListFragment vehicleListFragment;
    private ApiServiceConnection mApiServiceConnection;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_vehicle_list);
        actionBarWithMapBackButton();
        prepareTabs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApiServiceConnection().bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tests the field, not the getter, so stop never creates a connection just to unbind it.
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    private void prepareTabs() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tab1 = getSupportActionBar().newTab();
        tab1.setText(getString(R.string.vehicles));
        tab1.setTabListener(this);
        // Adding the first tab as selected fires onTabSelected, which puts the vehicle list in
        // place on creation.
        getSupportActionBar().addTab(tab1, 0, true);

        ActionBar.Tab tab2 = getSupportActionBar().newTab();
        tab2.setText(R.string.geozones);
        tab2.setTabListener(this);
        getSupportActionBar().addTab(tab2, 1, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In edit mode, home opens the new-group dialog instead of closing the screen.
                if (vehicleListFragment != null && vehicleListFragment.isEditMode()) {
                    vehicleListFragment.createNewGroupDialog();
                } else {
                    finish();
                }
                break;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) return mApiServiceConnection;
        // An anonymous subclass with no overrides; the instance is cached so binding, unbinding
        // and getApi all use the same connection.
        mApiServiceConnection = new ApiServiceConnection(this) {

        };
        return mApiServiceConnection;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // Cleared first so that, once the geozone tab is chosen, no stale vehicle fragment is
        // consulted for edit mode.
        vehicleListFragment = null;
        switch (tab.getPosition()) {
            case 0:
                fragmentTransaction.replace(android.R.id.content, vehicleListFragment = new VehicleListFragment());
                break;
            case 1:
                fragmentTransaction.replace(android.R.id.content, new GeozoneListFragment());
                break;
            default:
                // Only positions 0 and 1 exist, because prepareTabs adds exactly two tabs.
                throw new IllegalStateException("Illegal tab position " + tab.getPosition());
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public ApiServiceConnection getApi() {
        return getApiServiceConnection();
    }
}
