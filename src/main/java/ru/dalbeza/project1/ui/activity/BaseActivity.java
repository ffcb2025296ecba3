/*
 * Gives every screen a shared frame: a layout with a hidden progress bar whose inner container
 * receives the screen's own content, an API service connection bound while resumed and unbound on
 * pause, and action bar, progress and error dialog helpers. onCreate builds the connection, whose
 * callbacks are routed to protected hooks that subclasses override; callServer sends calls through
 * it. setContentView must run before the loading bar can be shown, and actionBarWithBackButton
 * must run before setTitle has any effect.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.ui.fragments.dialogs.ErrorDialog;
import ru.dalbeza.project1.util.Account;

public class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses set this to false to skip the sign-in check in onResume; the service is bound
     * either way.
     */
    protected boolean shouldBeAuthorized = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each callback from the connection is passed on to the matching protected hook below, by
        // casting the connection's context to BaseActivity, so subclasses react by overriding the
        // hooks rather than the connection.
        _serviceConnection = new ApiServiceConnection(this) {
            @Override
            public void onPendingApiCall(ApiCall call) {
                ((BaseActivity)getContext()).onPendingApiCall(call);
            }
            @Override
            public void onApiCallFinish(ApiCall call) {
                ((BaseActivity)getContext()).onApiCallFinish(call);
            }
            @Override
            public void onServiceConnected() {
                ((BaseActivity)getContext()).onServiceConnected();
            }
        };

    }

    protected void callServer(ApiCall apiCall) {
        // This is null only before onCreate has run.
        if (_serviceConnection == null) {
            throw new IllegalStateException("_serviceConnection is not ready");
        }
        _serviceConnection.doApiCall(apiCall);
    }

    /**
     * These hooks are empty and are called by the connection; subclasses override only the ones
     * they need.
     */
    protected void onServiceConnected() {
    }
    protected void onPendingApiCall(ApiCall apiCall) {
    }
    protected void onApiCallFinish(ApiCall apiCall) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding happens on every resume, matching the unbind in onPause, and before the sign-in
        // check, so screens with shouldBeAuthorized false still get the service.
        _serviceConnection.bindService();

        if (!shouldBeAuthorized) return;

        // When no account is signed in, AppSettings.relogin is started with this activity; binding
        // has already happened by then.
        if (!Account.isSignIn()) {
            AppSettings.relogin(this);
        }

    }

    @Override
    public void setContentView(View view) {
        // init() replaces the whole window content, so the caller's view ends up inside
        // activity_frame; ButterKnife binds afterwards so it can find views from the caller's
        // layout.
        init().addView(view);
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        getLayoutInflater().inflate(layoutResID, init(), true);
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        init().addView(view, params);
        ButterKnife.bind(this);
    }

    /**
     * Sets the wrapper layout, hides its progress bar by default and returns the frame to fill;
     * every setContentView overload goes through here, so each call rebuilds the wrapper.
     */
    private ViewGroup init() {
        super.setContentView(R.layout.view_progress_bar);
        mProgressBar = findViewById(R.id.activity_bar);
        mProgressBar.setVisibility(View.GONE);

        return findViewById(R.id.activity_frame);
    }

    protected void showLoadingBar() {
        // This assumes setContentView has run; before that mProgressBar is null and this line
        // throws, whereas hideLoadingBar checks for null.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
    }

    protected void hideLoadingBar() {
        // onPause calls this even when no content was ever set, so a null bar is skipped.
        if(null == mProgressBar)
            return;
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_serviceConnection != null) {
            _serviceConnection.unbindService();
        }

        // Hides the inline bar when leaving, so it is not still visible when the screen comes
        // back.
        hideLoadingBar();
    }

    /**
     * Инициализация ActionBar с кнопочкой "назад" или без-оной
     *
     * @param setDisplayHomeAsUpEnabled - если true - будет показана иконка "назад"
     */
    public ActionBar actionBarWithBackButton(boolean setDisplayHomeAsUpEnabled) {
        // Get our ActionBar
        mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setIcon(R.drawable.icon_app);
            mActionBar.setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled);
            mActionBar.setHomeButtonEnabled(setDisplayHomeAsUpEnabled);
        }

        return mActionBar;
    }

    /**
     * Иницианлизация ActionBar с кнопкой "на карту"
     */
    public ActionBar actionBarWithMapBackButton() {
        return actionBarSetCustomBackButton(actionBarWithBackButton(true), R.drawable.icon_go_map);
    }

    /**
     * Устанавливает на ActionBar кастомную кнопочку назад
     */
    public ActionBar actionBarSetCustomBackButton(ActionBar actionBar, int drawableId) {
        // actionBar must be non-null; actionBarWithMapBackButton passes whatever
        // actionBarWithBackButton returned, which is null when the activity has no support action
        // bar.
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(drawableId));
        return actionBar;
    }

    /**
     * Устанавливает текст в ActionBar
     *
     * @param title - text
     */
    public void setTitle(String title) {
        // The title only reaches the action bar stored by actionBarWithBackButton; before that
        // call it is ignored.
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    /**
     * Устанавливает текст в ActionBar
     *
     * @param title - text
     */
    @Override
    public void setTitle(int title) {
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button finishes this activity, so it returns to whatever screen lies
                // beneath rather than to a declared parent.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showProgressDialog(String message) {
        // A finishing activity gets no new dialog. A null message falls back to the waiting
        // string, and a dialog that is already showing only has its text changed, so repeated
        // calls keep a single dialog.
        if (isFinishing()) return;

        if (null == message) {
            message = this.getString(R.string.waiting);
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
    }

    /**
     * Despite its name, this overload shows only the inline loading bar, not a ProgressDialog.
     */
    public void showProgressDialog() {
        showLoadingBar();
    }

    public void hideProgressDialog() {
        hideLoadingBar();
        // The dialog is dismissed and cleared even when finishing, so its window is not kept.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    public void showErrorDialog(String title, String error) {
        // An earlier error dialog with the same tag is removed in its own committed transaction
        // before the new one is shown under that tag, so the new dialog replaces it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("error_dialog_fragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
        ErrorDialog.newInstance(title, error).show(getSupportFragmentManager(), "error_dialog_fragment");
    }

    /**
     * This is set only by actionBarWithBackButton and read by both setTitle overloads.
     */
    private ActionBar mActionBar = null;
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressBar;

    private ApiServiceConnection _serviceConnection;

}
