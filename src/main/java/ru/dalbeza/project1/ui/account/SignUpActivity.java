/*
 * Guides the user through a two-step phone check inside R.id.container: InputPhoneFragment, then
 * ConfirmPhoneFragment, with each fragment reporting back through its listener interface.
 * phoneInserted stores the phone and codeReceived stores the code lifetime, then swaps in the
 * confirm fragment with both values as arguments. codeConfirmed saves the SIM id if one exists and
 * starts loader 23 (UserInfoLoader). Its result sends the user to PasswordActivity or the vehicle
 * list, and the activity then finishes. Two intent extras change behaviour: "need_confirm_phone"
 * sets isOldUnregisteredUser, and FROM_SIGN_IN_ACTIVITY switches the title to recovery mode and
 * turns off needAcceptation.
 */
package ru.dalbeza.project1.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.UserInfoLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.StringUtil;

public class SignUpActivity extends BaseActivity implements InputPhoneFragment.InputPhoneListener, ConfirmPhoneFragment.ConfirmPhoneListener, LoaderManager.LoaderCallbacks {

    public final static String PHONE = "phone";
    public final static String ACTIVATION_CODE_TIME = "time";

    /**
     * Set by phoneInserted and passed to the confirm fragment; it stays null if that callback has
     * not run.
     */
    private String mSelectedPhone;
    private boolean needAcceptation;
    private int activationCodeTimeInSecond = 0;
    private boolean isOldUnregisteredUser = false;

    public SignUpActivity() {
        shouldBeAuthorized = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOldUnregisteredUser = getIntent().getBooleanExtra("need_confirm_phone", false);
        // The back button argument is false when the "need_confirm_phone" extra is set.
        actionBarWithBackButton(!isOldUnregisteredUser);
        setContentView(R.layout.a_confirm_phone);
        try {
            // If the normal fragment commit throws IllegalStateException, the fallback runs
            // instead. When a tagged fragment already exists, the fallback removes it and adds a
            // new one in two separate transactions.
            showInputPhoneFragment();
        } catch (IllegalStateException e) {
            showInputPhoneFragmentWorkaround();
        }

        boolean fromSignInActivity = getIntent().getBooleanExtra(SignInActivity.FROM_SIGN_IN_ACTIVITY, false);
        if (fromSignInActivity) {
            getSupportActionBar().setTitle(R.string.recover_password);
        }
        // True for every entry path except the sign-in screen; fragments read it through
        // needAcceptation().
        needAcceptation = !fromSignInActivity;
    }

    @Override
    public void phoneInserted(String phone) {
        mSelectedPhone = phone;
    }

    @Override
    public void codeReceived(int activationCodeTimeInSecond) {
        // The value is stored before showConfirmPhoneFragment because that method copies it into
        // the new fragment's arguments.
        this.activationCodeTimeInSecond = activationCodeTimeInSecond;
        showConfirmPhoneFragment();
    }

    @Override
    public void codeConfirmed() {
        if (!StringUtil.isNullOrEmpty(Account.getSimId())) {
            TrackerSettings.setSimId(this, Account.getSimId());
            App.getInstance().sendTaskForWorkmanager();
        }
        showProgressDialog();
        // restartLoader throws away any earlier loader with id 23, so each confirmation fetches
        // again. The id must match the checks in onCreateLoader and onLoadFinished.
        getSupportLoaderManager().restartLoader(23, null, this);
    }

    private void showInputPhoneFragment() {
        InputPhoneFragment inputPhoneFragment = (InputPhoneFragment) getSupportFragmentManager().findFragmentByTag("input_phone_fragment");
        if (inputPhoneFragment == null)
            inputPhoneFragment = new InputPhoneFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, inputPhoneFragment, "input_phone_fragment");
        ft.commit();
    }

    /**
     * Fallback used when showing the input phone fragment fails with an IllegalStateException.
     */
    private void showInputPhoneFragmentWorkaround() {
        InputPhoneFragment inputPhoneFragment = (InputPhoneFragment) getSupportFragmentManager().findFragmentByTag("input_phone_fragment");
        if (inputPhoneFragment == null) {
            InputPhoneFragment fragment = new InputPhoneFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "input_phone_fragment");
            ft.commit();
        } else {
            getSupportFragmentManager().beginTransaction().remove(inputPhoneFragment).commit();
            InputPhoneFragment fragment = new InputPhoneFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment, "input_phone_fragment");
            ft.commit();
        }
    }

    private void showConfirmPhoneFragment() {
        ConfirmPhoneFragment confirmPhoneFragment = (ConfirmPhoneFragment) getSupportFragmentManager().findFragmentByTag("confirm_phone_fragment");
        // Arguments are built only for a new instance; a fragment found by tag is reused with
        // whatever arguments it already holds.
        if (confirmPhoneFragment == null) {
            Bundle args = new Bundle();
            args.putInt(ACTIVATION_CODE_TIME, activationCodeTimeInSecond);
            args.putString(PHONE, mSelectedPhone);
            confirmPhoneFragment = ConfirmPhoneFragment.newInstance(args);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, confirmPhoneFragment, "confirm_phone_fragment");
        // Because the transaction is on the back stack, Back returns to phone input instead of
        // closing the activity.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it first pops the confirm fragment off the
                // back stack.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == 23)
            return new UserInfoLoader(this);
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 23) {
            // Closes the progress dialog that codeConfirmed opened.
            hideProgressDialog();
            handleResponse(data);
        }
    }

    /**
     * Non-null data opens PasswordActivity. Null data with an ApiException opens the vehicle list
     * as a cleared task. If both are null, no screen opens. finish() runs in all three cases.
     */
    private void handleResponse(Object data) {

        AsyncResult result = (AsyncResult) data;
        if (result.getData() != null) {
            startActivity(new Intent(SignUpActivity.this, PasswordActivity.class));
        } else {
            if (result.getApiException() != null) {
                Intent i = new Intent(SignUpActivity.this, VehicleListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
        finish();
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public String getPhone() {
        return mSelectedPhone;
    }

    @Override
    public boolean isOldUnregisteredUser() {
        return isOldUnregisteredUser;
    }

    @Override
    public boolean needAcceptation() {
        return needAcceptation;
    }
}
