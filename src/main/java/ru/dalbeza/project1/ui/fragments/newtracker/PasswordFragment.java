/*
 * Password step of adding a tracker: the user either keeps the device's default password or types
 * one, and the choice is saved as a Password attribute of the vehicle. Two radio buttons toggle
 * the password field, and the OK button restarts loader 4 on the activity's loader manager.
 * onCreateLoader reads the radio state and field when the request starts, and onLoadFinished
 * passes the saved value to the host through NewTrackerListener or shows the API error. The host
 * also supplies the tracker type name for the tip text and the vehicle id.
 */
package ru.dalbeza.project1.ui.fragments.newtracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.EditAttributeLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.ui.object.newtracker.NewTrackerListener;
import ru.dalbeza.project1.util.AndroidBug5497Workaround;

public class PasswordFragment extends Fragment implements View.OnClickListener,
    LoaderManager.LoaderCallbacks {
  private NewTrackerListener mCallback;
  private EditText mPasswordEditText;
  private TextView descriptionTV;
  private TextView mException;
  private Button mOkBtn;
  private RadioButton defaultPdwRButton, inputPdwRButton;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Verify that the host activity implements the callback interface
    try {
      mCallback = (NewTrackerListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement NewTrackerListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.f_new_tracker_password,
        container, false);

    mOkBtn = (Button) rootView.findViewById(R.id.ok);
    mOkBtn.setOnClickListener(this);
    mPasswordEditText = (EditText) rootView.findViewById(R.id.password);
    descriptionTV = (TextView) rootView.findViewById(R.id.password_description);
    mException = (TextView) rootView.findViewById(R.id.new_vehicle_exception);
    defaultPdwRButton = (RadioButton) rootView.findViewById(R.id.radio_button_default);
    inputPdwRButton = (RadioButton) rootView.findViewById(R.id.radio_button_input_pwd);

    defaultPdwRButton.setOnClickListener(this);
    inputPdwRButton.setOnClickListener(this);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setRetainInstance(true);
    // Once per view, not per resume: each call adds a layout listener to the window observer.
    AndroidBug5497Workaround.assistActivity(this);
    // Every literal "$tracker_name$" in the tip is replaced with the tracker type's name, taken
    // as plain text.
    String description = getString(R.string.password_tip_message).replace("$tracker_name$", mCallback.getTrackerType().getName());
    descriptionTV.setText(description);
  }

  @Override
  public void onResume() {
    super.onResume();
    mCallback.setActionBarTitle(getString(R.string.password_input));
    // Restores the field's visibility from the radio state, since the retained view may return
    // with the default option already checked.
    mPasswordEditText.setVisibility(defaultPdwRButton.isChecked() ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    mCallback = null;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ok:
        // A request is sent when either text is present or the default option is chosen; with an
        // empty field and the input option checked, the tap does nothing.
        if (mCallback != null && mPasswordEditText.getText().length() > 0) {
          getActivity().getSupportLoaderManager()
              .restartLoader(4, null, this);
          mException.setVisibility(View.GONE);
        } else if (mCallback != null && defaultPdwRButton.isChecked()) {
          getActivity().getSupportLoaderManager()
              .restartLoader(4, null, this);
          mException.setVisibility(View.GONE);
        }
        break;
      case R.id.radio_button_default:
        mPasswordEditText.setVisibility(View.GONE);
        break;
      case R.id.radio_button_input_pwd:
        mPasswordEditText.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    switch (id) {
      case 4:
        mCallback.showProgressDialog();
        Attribute attribute = new Attribute();
        attribute.setVehicleId(mCallback.getVehicleId());
        attribute.setName(Attribute.AttributeType.Password.name());
        // The radio state wins over the text: with default checked and "abc" typed, the first
        // branch in onClick fires but the value sent is the empty string.
        attribute.setValue((defaultPdwRButton.isChecked()) ? "" : mPasswordEditText.getText()
            .toString());
        return new EditAttributeLoader(getActivity(), attribute);
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The progress dialog closes before the result is checked, on success and on failure alike.
    mCallback.hideProgressDialog();
    switch (loader.getId()) {
      case 4:
        handleChangedAttributeData(data);
        break;
    }
  }

  private void handleChangedAttributeData(Object data) {
    AsyncResult ar = (AsyncResult) data;
    if (ar.getData() != null) {
      // The value echoed back in the result is what the host stores, so the default choice is
      // stored as an empty string.
      mCallback.setPassword(((Attribute) ar.getData()).getValue());
    } else if (ar.getApiException() != null) {
      // A result with neither data nor an API exception leaves the screen unchanged.
      mException.setVisibility(View.VISIBLE);
      mException.setText(getString(ar.getApiException()
          .getMessageResourceId()));
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {}

}
