/*
 * Base screen for the app that wraps each layout in a frame with a top progress bar and chooses a
 * light or dark theme from the system night mode. It owns an ApiServiceConnection that is bound in
 * onResume, unbound in onPause and used by callServer, and it forwards the connection's callbacks
 * to empty hooks that subclasses override. After binding, onResume sends the user to re-login when
 * no account is signed in, unless a subclass clears shouldBeAuthorized. Helpers configure the
 * action bar, show progress and error dialogs, and route the home button back to the vehicle list
 * when this screen was opened from it.
 */
package ru.dalbeza.project1.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.dialogs.ErrorDialog;
import ru.dalbeza.project1.util.Account;

public class BaseActivity extends AppCompatActivity {
    /**
     * Read from the "source_activity" intent extra in onCreate and stays null when the extra is
     * absent; onOptionsItemSelected compares it with "vla_activity".
     */
    public String mSourceActivity;
    /**
     * Created by init inside setContentView, so it is null until a layout has been set.
     */
    private ProgressBar mProgressBar;
    private ProgressHelper mProgressHelperDialog;
    /**
     * Set by actionBarWithBackButton; the setTitle overloads do nothing while it is null.
     */
    private ActionBar mActionBar = null;
    /**
     * A subclass sets this to false before onResume to skip the sign-in check, for example on a
     * screen that does not need an account.
     */
    protected boolean shouldBeAuthorized = true;
    private ApiServiceConnection _serviceConnection;

    /**
     * Empty hook called through the connection's onPendingApiCall callback created in onCreate.
     */
    protected void onPendingApiCall(ApiCall apiCall) {

    }

    /**
     * Empty hook called when the API service connection reports it is connected.
     */
    protected void onServiceConnected() {

    }

    /**
     * Empty hook called through the connection when an API call finishes.
     */
    protected void onApiCallFinish(ApiCall apiCall) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any setContentView, so the theme chosen here applies to every view inflated
        // later.
        setDarkNightMode();

        // Anonymous subclass that casts its context back to this activity and relays each callback
        // to the matching overridable hook.
        _serviceConnection = new ApiServiceConnection(this) {
            public void onPendingApiCall(ApiCall apiCall) {
                ((BaseActivity) getContext()).onPendingApiCall(apiCall);
            }

            public void onApiCallFinish(ApiCall apiCall) {
                ((BaseActivity) getContext()).onApiCallFinish(apiCall);
            }

            public void onServiceConnected() {
                ((BaseActivity) getContext()).onServiceConnected();
            }
        };

        if (getIntent().getStringExtra("source_activity") != null) {
            mSourceActivity = getIntent().getStringExtra("source_activity");
        }
    }

    /**
     * Passes the call to the API service connection
     */
    protected void callServer(ApiCall apiCall) {
        // The connection exists only after onCreate, so a call made earlier throws instead of
        // being dropped.
        if (_serviceConnection != null) {
            _serviceConnection.doApiCall(apiCall);
        } else {
            throw new IllegalStateException("_serviceConnection is not ready");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on every resume; onPause undoes this with unbindService.
        _serviceConnection.bindService();

        if (!shouldBeAuthorized)
            return;

        // Runs only after the binding above, and only when shouldBeAuthorized is still true.
        if (!Account.isSignIn()) {
            AppSettings.relogin(this);
        }
    }

    @Override
    public void setContentView(View view) {
        // Every setContentView overload goes through init, so subclass layouts always end up
        // inside the activity frame beneath the progress bar.
        ViewGroup activityFrame = init();
        activityFrame.addView(view);
        // Binding happens after the content is attached, so ButterKnife can find the subclass's
        // views.
        ButterKnife.bind(this);

    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup activityFrame = init();
        getLayoutInflater().inflate(layoutResID, activityFrame, true);
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup activityFrame = init();
        activityFrame.addView(view, params);
        ButterKnife.bind(this);
    }

    private ViewGroup init() {
        // Calls the superclass method directly, because calling this class's override would loop
        // back into init.
        super.setContentView(R.layout.view_progress_bar);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_bar);
        // The bar starts hidden and is shown only by showLoadingBar.
        mProgressBar.setVisibility(View.GONE);
        ViewGroup activityFrame = (ViewGroup) findViewById(R.id.activity_frame);
        return activityFrame;
    }

    /**
     * Show background top screen loading panel
     */
    protected void showLoadingBar() {
        // Needs a prior setContentView, since mProgressBar is set in init.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
    }

    /**
     * Hide background top screen loading panel
     */
    protected void hideLoadingBar() {
        // Guard needed because onPause calls this even when no layout was ever set.
        if (mProgressBar == null) return;
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_serviceConnection != null) {
            _serviceConnection.unbindService();
        }
        // Clears the top bar when the screen leaves the foreground.
        hideLoadingBar();
    }

    /**
     * Set action bar parameters
     *
     * @param addBackButton add previous screen button (arrow) or not
     */
    public ActionBar actionBarWithBackButton(boolean addBackButton) {

        // Saves the bar so the setTitle overloads can update it later; both steps below are
        // skipped when the theme gives no action bar.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) mActionBar.setIcon(R.drawable.icon_app);

        if (mActionBar != null) {
            // The same flag controls both the up arrow and whether the home button is clickable.
            mActionBar.setDisplayHomeAsUpEnabled(addBackButton);
            mActionBar.setHomeButtonEnabled(addBackButton);
        }

        return mActionBar;
    }

    private void setDarkNightMode() {
        setTheme(R.style.ActionModeTheme); // for action mode

        int currentNightMode = getBaseContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                setTheme(R.style.lightTheme);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                setTheme(R.style.darkTheme);
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                // Night mode is undefined, we're using dark theme
                setTheme(R.style.darkTheme);
                break;
        }
    }


    /**
     * Set  action bar parameters
     * return action bar with standard back button
     */
    public ActionBar actionBarWithStandardBackButton() {

        return actionBarWithBackButton(true);
    }

    /**
     * Set  action bar parameters
     * return action bar with the add icon as back button
     */
    public ActionBar actionBarWithNewObjectBackButton() {
        // Reuses the standard back button setup, then swaps the arrow for the add icon.
        return actionBarSetCustomBackButton(actionBarWithBackButton(true), R.drawable.ab_icon_add);
    }

    /**
     * Set  custom button for action bar
     * return action bar with custom icon button
     */
    public ActionBar actionBarSetCustomBackButton(ActionBar actionBar, int drawableIcon) {
        // Needs a non-null actionBar, because the icon is applied to it without a check.
        Drawable icon = getResources().getDrawable(drawableIcon);
        actionBar.setHomeAsUpIndicator(icon);

        return actionBar;
    }

    /**
     * Set title in  action bar
     */
    public void setTitle(String title) {
        if (mActionBar != null)
            mActionBar.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        if (mActionBar != null)
            mActionBar.setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow always closes this screen; when it came from "vla_activity", the
            // vehicle list is started first so the user lands there.
            case android.R.id.home:
                if (mSourceActivity != null)
                    if (mSourceActivity
                            .equals("vla_activity")) {
                        Intent intent = new Intent(this, VehicleListActivity.class);
                        startActivity(intent);
                    }
                finish();
                // Returning true marks the home press as handled so the superclass does not
                // process it again.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showProgressDialog(@Nullable String msg) {
        // Skips the dialog while the activity is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }
        if (msg == null) {
            msg = getString(R.string.waiting);
        }
        // A non-null mProgressHelperDialog tells hideProgressDialog that a dialog may be showing
        // and must be dismissed.
        if (mProgressHelperDialog == null) {
            mProgressHelperDialog = new ProgressHelper();
        }
        ProgressHelper.showDialog(this, msg);
    }


    /**
     * Unlike the overload with a message, this shows only the top loading bar and no dialog.
     */
    public void showProgressDialog() {
        showLoadingBar();
    }

    public void hideProgressDialog() {

        // The bar is hidden and the dialog dismissed even when finishing, so no window is kept.
        hideLoadingBar();

        if (mProgressHelperDialog != null) {
            try {
                // Any exception from dismissing is ignored, and the marker is cleared after it so
                // a later show starts fresh.
                ProgressHelper.dismissDialog();
            } catch (Exception e) {
            }
        }
        mProgressHelperDialog = null;
    }

    public void showErrorDialog(String errorMessage, String errorDetails) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Any earlier error dialog with the same tag is removed in its own committed transaction
        // before the new one is shown.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("error_dialog_fragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        ErrorDialog dialog = ErrorDialog.newInstance(errorMessage, errorDetails);
        dialog.show(getSupportFragmentManager(), "error_dialog_fragment");
    }

    /**
     * Empty hook for subclasses to react when a permission request is cancelled.
     */
    public void onCancelPermissionCall(int requestCode) {

    }
}
