/*
 * Hosts the phone sign-up and password-recovery flow. An input-phone fragment reports the number
 * through phoneInserted, codeReceived swaps in a confirm fragment built from that phone and the
 * code time, and codeConfirmed starts loader 23, whose result decides the next screen. The
 * fragments read getPhone, isOldUnregisteredUser and needAcceptation back through their listener
 * interfaces. phoneInserted has to run before codeReceived, because the confirm fragment's
 * arguments copy mSelectedPhone at that moment.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.UserInfoLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.tracker.TrackerService;
import ru.dalbeza.project1.ui.fragments.ConfirmPhoneFragment;
import ru.dalbeza.project1.ui.fragments.InputPhoneFragment;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.StringUtil;

public class SignUpActivity extends BaseActivity implements InputPhoneFragment.InputPhoneListener,
        ConfirmPhoneFragment.ConfirmPhoneListener,
        LoaderManager.LoaderCallbacks {

    /**
     * Bundle keys for the confirm fragment's arguments, filled in showConfirmPhoneFragment.
     */
    public final static String ACTIVATION_CODE_TIME = "time";
    public final static String PHONE = "phone";


    /**
     * Set only by phoneInserted, and null until the input fragment reports a number.
     */
    private String mSelectedPhone;
    private int activationCodeTimeInSecond = 0;

    private boolean isOldUnregisteredUser;
    private boolean needAcceptation;

    public SignUpActivity() {
        this.shouldBeAuthorized = false;
        isOldUnregisteredUser = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent extra marks a returning unregistered user, and for that user the back arrow is
        // hidden.
        isOldUnregisteredUser = getIntent().getBooleanExtra("need_confirm_phone", false);
        actionBarWithBackButton(!isOldUnregisteredUser);
        setContentView(R.layout.a_confirm_phone);
        // If this first replace throws IllegalStateException, the fallback removes any fragment
        // under the tag and adds a new one, each in its own commit.
        try {
            showInputPhoneFragment();
        } catch (IllegalStateException e) {
            showInputPhoneFragmentWorkaround();
        }
        boolean fromSignInActivity = getIntent().getBooleanExtra("from_sign_in_activity", false);

        if (fromSignInActivity) {
            getSupportActionBar().setTitle(R.string.recover_password);
        }
        // Acceptance is required for sign-up only, not when the sign-in screen opened this one for
        // password recovery.
        needAcceptation = !fromSignInActivity;
    }

    @Override
    public void codeReceived(int activationCodeTimeInSecond) {
        // Stored before the fragment is shown, because showConfirmPhoneFragment copies it into the
        // fragment arguments.
        this.activationCodeTimeInSecond = activationCodeTimeInSecond;
        showConfirmPhoneFragment();
    }

    // The first letter of this name is the Cyrillic "с", as declared by the listener interface
    @Override
    public void codeConfirmed() {
        // The SIM id goes to the tracker only when it is non-empty. restartLoader then drops any
        // earlier loader 23, so a repeated confirmation loads again instead of getting the old
        // result.
        if (!StringUtil.isNullOrEmpty(Account.getSimId())) {
            TrackerService.setSimId(this, Account.getSimId());
        }
        showProgressDialog();
        getSupportLoaderManager().restartLoader(23, null, this);
    }

    private void showInputPhoneFragment() {
        InputPhoneFragment inputPhoneFragment = (InputPhoneFragment) getSupportFragmentManager().findFragmentByTag("input_phone_fragment");

        if (inputPhoneFragment == null) {
            inputPhoneFragment = new InputPhoneFragment();
        }

        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        fr.replace(R.id.container, inputPhoneFragment, "input_phone_fragment");
        fr.commit();
    }

    private void showInputPhoneFragmentWorkaround() {
        InputPhoneFragment inputPhoneFragment = (InputPhoneFragment) getSupportFragmentManager().findFragmentByTag("input_phone_fragment");

        if (inputPhoneFragment == null) {
            inputPhoneFragment = new InputPhoneFragment();

            FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
            fr.replace(R.id.container, inputPhoneFragment, "input_phone_fragment");
            fr.commit();
        } else {
            getSupportFragmentManager().beginTransaction().remove(inputPhoneFragment).commit();

            inputPhoneFragment = new InputPhoneFragment();

            FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
            fr.add(R.id.container, inputPhoneFragment, "input_phone_fragment");
            fr.commit();
        }
    }

    private void showConfirmPhoneFragment() {
        ConfirmPhoneFragment confirmPhoneFragment = (ConfirmPhoneFragment) getSupportFragmentManager().findFragmentByTag("confirm_phone_fragment");

        // A fragment already under the tag is reused as it is, so its arguments keep the earlier
        // time and phone.
        if (confirmPhoneFragment == null) {
            Bundle arg = new Bundle();
            arg.putInt(ACTIVATION_CODE_TIME, activationCodeTimeInSecond);
            arg.putString(PHONE, mSelectedPhone);
            confirmPhoneFragment = ConfirmPhoneFragment.newInstance(arg);
        }

        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        fr.replace(R.id.container, confirmPhoneFragment, "confirm_phone_fragment");
        // Added to the back stack, so Back returns to phone input instead of leaving the activity.
        fr.addToBackStack(null);
        fr.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            // Id 23 must match the id restarted in codeConfirmed and checked in onLoadFinished.
            // Other ids get no loader.
            case 23:
                return new UserInfoLoader(this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 23) {
            // The dialog hidden here was shown in codeConfirmed before the loader started.
            hideProgressDialog();
            handleResponse(data);
        }
    }

    private void handleResponse(Object data) {
        AsyncResult result = (AsyncResult) data;
        // User info present leads to PasswordActivity. An API error instead opens MapActivity as
        // the root of a new task and clears the current one. In every branch, including when both
        // are null, this activity finishes.
        if (result.getData() != null) {
            Intent intent = new Intent(this, PasswordActivity.class);
            startActivity(intent);

        } else if (result.getApiException() != null) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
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
    public void phoneInserted(String selectedPhone) {
        mSelectedPhone = selectedPhone;
    }

    @Override
    public boolean needAcceptation() {
        return needAcceptation;
    }
}
