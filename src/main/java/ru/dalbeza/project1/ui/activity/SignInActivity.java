/*
 * Signs the user in with a login and password through a bound API service and, on success, opens
 * the map screen as a new task. The service is bound in onResume and unbound in onPause, so
 * sign-in requests go out only while it is bound. Results come back through the callbacks built in
 * createApiServiceConnection. Button taps and the keyboard's done action both end in signIn, which
 * checks the input before asking the service.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.tracker.TrackerService;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.UiUtil;

public class SignInActivity extends BaseActivity implements View.OnClickListener {

	public static final String FROM_SIGN_IN_ACTIVITY = "from_sign_in_activity";

	private EditText mNameEditText;
	private EditText mPasswordEditText;
	private ApiServiceConnection mApiServiceConnection;

	/**
	 * The inherited shouldBeAuthorized flag is set in the constructor, so it is already false
	 * before any BaseActivity lifecycle method runs.
	 */
	public SignInActivity() {
		shouldBeAuthorized = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_sign_in);
		actionBarWithBackButton(true);
		prepareViews();
		mApiServiceConnection = createApiServiceConnection();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApiServiceConnection.bindService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApiServiceConnection.unbindService();
	}

	private ApiServiceConnection createApiServiceConnection() {
		return new ApiServiceConnection(this) {
			@Override
			public void onConnectionFailed(final Message msg) {
				hideProgressDialog();
				// Both failure callbacks hide the progress dialog and show the message whose
				// string resource id arrives in arg1.
				UiUtil.showSimpleDialog(SignInActivity.this, getString(msg.arg1));
			}

			@Override
			public void onWrongPassword(Message msg) {
				hideProgressDialog();
				UiUtil.showSimpleDialog(SignInActivity.this, getString(msg.arg1));
			}

			@Override
			public void onSignIn() {
				super.onSignIn();
				// Passes the stored SIM id to TrackerService only when one is set, then clears
				// account data from the database before leaving.
				if (!StringUtil.isNullOrEmpty(Account.getSimId())) {
					TrackerService.setSimId(SignInActivity.this, Account.getSimId());
				}
				DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).clearAccountData();
				Intent intent = new Intent(SignInActivity.this, MapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); /* clear back stack */
				startActivity(intent);
				finish();
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sign_in_click:
				onSignInClick();
				break;
			case R.id.forgot_password:
				Intent intent = new Intent(this, SignUpActivity.class);
				// The forgot-password link reuses the sign-up screen, and this extra marks it as
				// opened from sign-in.
				intent.putExtra(SignInActivity.FROM_SIGN_IN_ACTIVITY, true);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	public void onSignInClick() {
		// Hides the soft keyboard from whichever view has focus before the request starts; with no
		// focused view this step is skipped.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		signIn(Account.SignInMethod.LoginPassword, mNameEditText.getText().toString(),
				mPasswordEditText.getText().toString());
	}

	private void signIn(Account.SignInMethod signInMethod, String name, String password) {
		if (signInMethod == Account.SignInMethod.None) {
			return;
		}

		// An empty login or password shows the wrong-password dialog without contacting the
		// service.
		if (signInMethod == Account.SignInMethod.LoginPassword &&
				(password == null || "".equals(password) || name == null || "".equals(name))) {
			UiUtil.showSimpleDialog(this, getString(R.string.message_wrong_password));
			return;
		}

		// Returns before the progress dialog is shown, so no dialog is left waiting for a callback
		// that will not come.
		if (!mApiServiceConnection.isBound()) return;

		showProgressDialog(getString(R.string.message_authorization));
		mApiServiceConnection.signIn(signInMethod, name, password);
	}

	private void prepareViews() {
		findViewById(R.id.sign_in_click).setOnClickListener(this);
		TextView forgotPasswordTextView = (TextView) findViewById(R.id.forgot_password);
		forgotPasswordTextView.setOnClickListener(this);
		forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mNameEditText = (EditText) findViewById(R.id.editTextEmail);
		mPasswordEditText = (EditText) findViewById(R.id.editTextPassword);

		// With a saved login, the name is prefilled and focus moves to the password field; the
		// name field's focus is cleared only if that request succeeded.
		String login = Account.getLogin();
		if (!StringUtil.isNullOrEmpty(login)) {
			mNameEditText.setText(login);
			if (mPasswordEditText.requestFocus()) {
				mNameEditText.clearFocus();
			}
		}

		mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the done action; other IME actions fall through to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onSignInClick();
					return true;
				}
				return false;
			}
		});
	}

}
