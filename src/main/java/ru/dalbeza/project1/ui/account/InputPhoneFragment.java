/*
 * Takes a phone number or email from the user, checks it and sends it through loader 13 to ask for
 * a confirmation code. The host activity must implement InputPhoneListener. onAttach casts it, and
 * it decides whether the document checkboxes are shown and receives both the entered login and the
 * code's lifetime. The done menu item is visible only while both agreement boxes are checked and
 * the input is valid, and it is rechecked on every text or checkbox change. The JSON reply becomes
 * either an error message or, on success, a Handler message that passes the seconds left to
 * codeReceived.
 */
package ru.dalbeza.project1.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.AddPhoneLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.ImeActionDoneListener;
import ru.dalbeza.project1.util.UiUtil;

public class InputPhoneFragment extends Fragment implements LoaderManager.LoaderCallbacks,
    TextWatcher {

  private static final String END_DATE = "endDate";
  private static final String REMAINING_ATTEMPT_COUNT = "remainingAttemptCount";
  private static final String CODE = "code";
  /**
   * Values compared against the reply's "code" field in handleJsonData. Any other value produces
   * no visible reaction.
   */
  private static final String SUCCESS = "Success";
  private static final String FAILED = "Failed";
  private static final String BELONG_TO_DEVICE = "BelongsToAnotherVehicle";
  private static final String BELONG_TO_ANOTHER_OPERATOR = "BelongsToAnotherOperator";
  private static final String CONFIRMED_CONTACT_ALREADY_EXISTS = "ConfirmedContactAlreadyExists";

  private EditText etUserLogin;
  private TextView mException;
  /**
   * Assigned only in onCreateOptionsMenu. Until then checkSubmitButton returns early because this
   * is null.
   */
  private MenuItem done;

  private CheckBox cbUserAgreement;
  private CheckBox cbPrivacyPolicy;

  public interface InputPhoneListener {
    void phoneInserted(String phone);

    void codeReceived(int code);

    String getPhone();

    boolean needAcceptation();

    boolean isOldUnregisteredUser();
  }

  private InputPhoneListener mCallback;

  /**
   * A message with what 0 carries the code lifetime in seconds in arg1. It is posted, so
   * codeReceived runs after handleJsonData has returned.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        mCallback.codeReceived((int) msg.arg1);
      }
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      mCallback = (InputPhoneListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement InputPhoneListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.f_input_phone, container, false);

    etUserLogin = (EditText) v.findViewById(R.id.user_login);
    etUserLogin.addTextChangedListener(this);
    mException = (TextView) v.findViewById(R.id.exception_tv);

    etUserLogin
        .setOnEditorActionListener(new ImeActionDoneListener() {
          @Override
          protected void onActionDone() {
            submit();
          }
        });

    // documents

    cbUserAgreement = (CheckBox) v.findViewById(R.id.cb_user_agreement);
    cbPrivacyPolicy = (CheckBox) v.findViewById(R.id.cb_privacy_policy);

    View llDocuments = v.findViewById(R.id.ll_documents);

    // When no acceptation is needed, the documents block is hidden and both boxes are pre-checked,
    // so the checkbox conditions in submit and checkSubmitButton always pass.
    if (mCallback.needAcceptation() == true) {
      llDocuments.setVisibility(View.VISIBLE);

      CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
          checkSubmitButton();
        }
      };

      cbUserAgreement.setOnCheckedChangeListener(onCheckedListener);
      ((TextView) v.findViewById(R.id.cb_user_agreement_label))
          .setMovementMethod(LinkMovementMethod.getInstance());

      cbPrivacyPolicy.setOnCheckedChangeListener(onCheckedListener);
      ((TextView) v.findViewById(R.id.cb_privacy_policy_label))
          .setMovementMethod(LinkMovementMethod.getInstance());

    } else {
      llDocuments.setVisibility(View.GONE);
      cbUserAgreement.setChecked(true);
      cbPrivacyPolicy.setChecked(true);
    }

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The explanatory text is kept only for old unregistered users. The done item is refreshed
    // here because the checkbox state may have been restored while the menu already existed.
    if (!mCallback.isOldUnregisteredUser()) {
      View v = getView().findViewById(R.id.textView);
      v.setVisibility(View.GONE);
    }

    checkSubmitButton();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Retaining the instance keeps the views and the done item across configuration changes.
    // setHasOptionsMenu is required for onCreateOptionsMenu to be called at all.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallback = null;
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // Only id 13 builds a loader, and args must hold the "phone" key that submit puts in. Any
    // other id returns null.
    switch (id) {
      case 13:
        return new AddPhoneLoader(getActivity(), args.getString("phone"));
      default:
    }

    return null;
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    // Hides the progress dialog that submit showed before the request started.
    if (loader.getId() == 13) {
      ((BaseActivity) getActivity()).hideProgressDialog();
      handleResponse(result);
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  /**
   * Data takes precedence over the exception. If both are null, nothing is shown and any earlier
   * error stays hidden.
   */
  private void handleResponse(Object data) {
    AsyncResult result = (AsyncResult) data;
    if (result.getData() != null) {
      handleJsonData((JSONObject) result.getData());
    } else if (result.getApiException() != null) {
      handleException(result.getApiException());
    }
  }

  private void handleException(ApiException exception) {
    // Compares the exact class, so a subclass of SecurityException goes to the generic branch. An
    // exception without a message resource shows nothing.
    if (exception.getClass().equals(ru.dalbeza.project1.exception.SecurityException.class)) {
      showException(getString(R.string.your_ip_is_banned));
    } else {
      if (exception.hasMessageResourceId()) {
        showException(getString(exception.getMessageResourceId()));
      }
    }
  }

  private void handleJsonData(JSONObject json) {
    try {

      // A missing "code" field throws JSONException here, which is caught and only logged, so the
      // user sees no message.
      if (json.getString(CODE).equals(BELONG_TO_DEVICE)) {
        showException(getString(R.string.phone_is_linked_with_tracker));
      }

      if (json.getString(CODE).equals(BELONG_TO_ANOTHER_OPERATOR)) {
        showException(getString(R.string.phone_is_linked_with_another_person));
      }

      if (json.getString(CODE).equals(CONFIRMED_CONTACT_ALREADY_EXISTS)) {
        showException(getString(R.string.you_have_already_confirmed_phone_number));
      }

      if (json.getString(CODE).equals(FAILED)) {
        // A Failed reply without endDate shows no message. With endDate, the text says how long
        // until new attempts are allowed.
        if (json.has(END_DATE)) {
          long endDateMillis = DateHelper.utcToUnixtime(json
              .getString(END_DATE));
          showException(getString(R.string.message_attempts_has_used)
              + " "
              + DateHelper.getDifferenceTimeToCurrentTime(new Date(
                  endDateMillis)));
        }
      }

      if (json.getString(CODE).equals(SUCCESS)) {
        long endDateMillis = DateHelper.utcToUnixtime(json
            .getString(END_DATE));
        // Integer division truncates the result. For example, an endDate 90,500 ms after now gives
        // 90 seconds, and an endDate already in the past gives a negative number. A Success reply
        // with no endDate throws and is only logged.
        int codeDurationSec = (int) ((endDateMillis - System
            .currentTimeMillis()) / 1000);

        Message msg = handler.obtainMessage(0, codeDurationSec, 0);
        handler.sendMessage(msg);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void showException(String exception) {
    mException.setVisibility(View.VISIBLE);
    mException.setText(exception);
  }

  private void hideException() {
    mException.setVisibility(View.GONE);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.base, menu);

    done = menu.findItem(R.id.done);
    checkSubmitButton();

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.done:
        submit();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Steps run in this order: clear the error, silently stop if a box is unchecked, validate, show
   * progress, report the login to the host, then start the request. restartLoader discards any
   * previous result, so each submit sends the current login instead of replaying an old reply.
   * Callers ignore the boolean result.
   */
  private boolean submit() {
    hideException();
    if (!cbUserAgreement.isChecked() || !cbPrivacyPolicy.isChecked()) {
      return false;
    }
    String login = checkInputLogin();

    // Hides the error a second time, which has no effect because it was already hidden at the
    // start of submit.
    hideException();
    if (login == null) {
      showException(getString(R.string.enter_vaild_phone_or_email));
      return false;
    }

    ((BaseActivity) getActivity()).showProgressDialog();

    Bundle args = new Bundle();
    args.putString("phone", login);

    mCallback.phoneInserted(login);

    getActivity().getSupportLoaderManager().restartLoader(
        13, args, this);

    return true;
  }

  /**
   * Returns the raw text when it is an email or a global phone number, and null otherwise.
   * Whitespace is not stripped. For example, "+79001234567" passes the phone check, while an empty
   * field returns null immediately.
   */
  private String checkInputLogin() {
    String login = etUserLogin.getText().toString();

    if (login.length() <= 0) {
      return null;
    }

    if (UiUtil.isValidEmail(login) == true) {
      return login;
    }

    if (PhoneNumberUtils.isGlobalPhoneNumber(login) == true) {
      return login;
    }

    return null;
  }

  /**
   * Hides done unless both boxes are checked and checkInputLogin accepts the current text. It is a
   * no-op before the menu exists.
   */
  private void checkSubmitButton() {
    if (done == null) {
      return;
    }

    if (cbUserAgreement.isChecked() == true
        && cbPrivacyPolicy.isChecked() == true) {
      if (checkInputLogin() != null) {
        done.setVisible(true);
      } else {
        done.setVisible(false);
      }
    } else {
      done.setVisible(false);
    }
  }

  // TextWatcher. BEGIN

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {

  }

  /**
   * Called together with afterTextChanged, so each edit rechecks the button twice, with the same
   * outcome both times.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    checkSubmitButton();
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Keeps done in step with the text after each edit, including when the field is cleared.
    checkSubmitButton();
  }

  // TextWatcher. END

}
