/*
 * First step of adding a tracker: the user enters the device id or IMEI, which is saved as a
 * DeviceId attribute of the vehicle. The host activity, reached through NewTrackerListener,
 * supplies the tracker type, vehicle id and last confirmed value, and stores the result. A text
 * watcher and checkSubmitButton keep the menu's done item visible only while the field holds text.
 * Tapping done restarts loader 4 on the activity's loader manager, whose EditAttributeLoader
 * result either updates the host or shows an error message.
 */
package ru.dalbeza.project1.ui.fragments.newtracker;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.EditAttributeLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.ui.object.newtracker.NewTrackerListener;

public class ImeiFragment extends Fragment implements LoaderManager.LoaderCallbacks {
  private NewTrackerListener mCallback;
  private EditText mImei;
  private TextView mException, tip;
  /**
   * Null until onCreateOptionsMenu runs, so every visibility update has to tolerate its absence.
   */
  private MenuItem done;
  /**
   * Kept as a field so onResume can remove the previous watcher before adding a new one, giving at
   * most one watcher per resume.
   */
  private TextWatcher mImeiWatcher;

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
    View rootView = inflater.inflate(R.layout.f_new_tracker_imei, container,
        false);

    mImei = (EditText) rootView.findViewById(R.id.imei);
    mException = (TextView) rootView.findViewById(R.id.new_vehicle_exception);
    tip = (TextView) rootView.findViewById(R.id.tip);

    // The tip text depends on whether this tracker type's device id is an IMEI.
    if(mCallback.getTrackerType().deviceIdIsImei()){
      tip.setText(R.string.imei_tip_message);
    } else {
      tip.setText(R.string.device_id_tip_message);
    }
    setHasOptionsMenu(true);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    mCallback.setActionBarTitle("IMEI");
    // Refills the field with the value the host already confirmed, so returning to this step shows
    // it again.
    if (mCallback.getConfirmedImei() != null) {
      mImei.setText(mCallback.getConfirmedImei());
    }
    mImei.removeTextChangedListener(mImeiWatcher);
    mImeiWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkSubmitButton();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };
    mImei.addTextChangedListener(mImeiWatcher);
    // Run once after the watcher is attached, because refilling the field can set the text before
    // the watcher exists.
    checkSubmitButton();
  }

  @Override
  public void onDetach() {
    super.onDetach();

    mCallback = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setRetainInstance(true);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    switch (id) {
      case 4:
        mCallback.showProgressDialog();
        Attribute attribute = new Attribute();
        attribute.setVehicleId(mCallback.getVehicleId());
        attribute.setName(Attribute.AttributeType.DeviceId.name());
        attribute.setValue(mImei.getText().toString());
        return new EditAttributeLoader(getActivity(), attribute);

    }
    return null;
  }

  private void checkSubmitButton() {
    // Before the menu exists there is nothing to show or hide; onCreateOptionsMenu calls this
    // again once done is set.
    if (done == null) {
      return;
    }
    if (mImei.getText().toString().length() > 0) {
      done.setVisible(true);
    } else {
      done.setVisible(false);
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The progress dialog is hidden before the result is examined, whatever the outcome.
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
      // The saved value is stored as both the confirmed IMEI and the device id, which the done
      // check and onResume then compare against.
      mCallback.setConfirmedImei(((Attribute) ar.getData()).getValue());
      mCallback.setDeviceId(((Attribute) ar.getData()).getValue());
    } else if (ar.getApiException() != null) {
      mException.setVisibility(View.VISIBLE);
      mException.setText(getString(ar.getApiException()
          .getMessageResourceId()));
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {}

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.base, menu);
    done = menu.findItem(R.id.done);
    checkSubmitButton();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.done:
        if (mCallback != null && mImei.getText().length() > 0) {
          // A value equal to the confirmed one sends no request; for example re-tapping done on an
          // unchanged, saved IMEI only hides the error text.
          if (!mImei.getText().toString().equals(mCallback.getConfirmedImei())) {
            getActivity().getSupportLoaderManager()
                .restartLoader(4, null, this);
          }
          mException.setVisibility(View.GONE);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
