/*
 * Wires every view field of the fragment to its view in the inflated layout, looking each one up
 * by id and casting it to the field's type. Most interactive widgets also get a listener: the
 * tracker list button opens the tracker list, and every checkbox click, radio click and text
 * change calls checkSubmitButton, so the fragment's next menu item is re-evaluated after each
 * edit. The fragment reads these fields from onActivityCreated onward, so bind must have run
 * before then. unbind clears the same fields again.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.dalbeza.project1.R;

/**
 * Generic over T so that the same binder serves the fragment and any subclass of it. Each field it
 * writes is package-visible in the fragment, which is why this class shares the fragment's
 * package.
 */
public class NewVehicleInstallationFragment$$ViewBinder<T extends NewVehicleInstallationFragment> implements ButterKnife.ViewBinder<T> {
    public NewVehicleInstallationFragment$$ViewBinder() {
    }

    /**
     * The finder and source pair lets one routine look views up in different roots.
     * findRequiredView fails at once, naming the field in its message, when the id is missing from
     * the layout. castView fails the same way when the view is not of the field's type, so layout
     * mistakes surface on bind rather than later as a NullPointerException.
     */
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.trackerTypeHeader = (View) finder.findRequiredView(source, R.id.tracker_info_header, "field 'trackerTypeHeader'");
        // The tracker list button is kept as a plain View because only its visibility and click
        // matter. The fragment reaches into it for R.id.second_text_view and hides that text.
        target.trackerListBtn = (View) finder.findRequiredView(source, R.id.tracker_list, "field 'trackerListBtn' and method 'onSelectTrackerClick'");
        // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a
        // double tap opens the tracker list only once. onSelectTrackerClick itself does nothing
        // when tracker attributes cannot be changed.
        target.trackerListBtn.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onSelectTrackerClick();
            }
        });
        target.mException = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.exception_tv, "field 'mException'"), R.id.exception_tv, "field 'mException'");
        // The raw view is kept in a local so the listener is attached to the same object that was
        // cast into the field. The same local is reused for each later widget that needs both a
        // field and a listener.
        View view = (View) finder.findRequiredView(source, R.id.balance_cb, "field 'balanceCb' and method 'checkSubmitButton'");
        target.balanceCb = (CheckBox) finder.castView(view, R.id.balance_cb, "field 'balanceCb'");
        // Toggling any of the four checkboxes calls checkSubmitButton. For skipSMSCb this matters
        // most: it decides between the short name-and-id check and the full SMS-plus-APN check,
        // and it hides the APN block while checked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.internet_cb, "field 'internetCb' and method 'checkSubmitButton'");
        target.internetCb = (CheckBox) finder.castView(view, R.id.internet_cb, "field 'internetCb'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.sms_cb, "field 'smsCb' and method 'checkSubmitButton'");
        target.smsCb = (CheckBox) finder.castView(view, R.id.sms_cb, "field 'smsCb'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.skip_sms, "field 'skipSMSCb' and method 'checkSubmitButton'");
        target.skipSMSCb = (CheckBox) finder.castView(view, R.id.skip_sms, "field 'skipSMSCb'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.checkSubmitButton();
            }
        });
        // These containers are bound without listeners. The fragment only switches their
        // visibility between basic and full setup, and by which attributes the host supplied.
        target.selectedTrackerTV = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.first_text_view, "field 'selectedTrackerTV'"), R.id.first_text_view, "field 'selectedTrackerTV'");
        target.deviceNameContainer = (View) finder.findRequiredView(source, R.id.device_name_container, "field 'deviceNameContainer'");
        target.objectTypeContainer = (View) finder.findRequiredView(source, R.id.object_type_container, "field 'objectTypeContainer'");
        target.layoutFuel = (View) finder.findRequiredView(source, R.id.fuel_layout, "field 'layoutFuel'");
        target.phoneContainer = (View) finder.findRequiredView(source, R.id.phone_container, "field 'phoneContainer'");
        target.photoContainer = (View) finder.findRequiredView(source, R.id.photo_container, "field 'photoContainer'");
        target.deviceIdContainer = (View) finder.findRequiredView(source, R.id.imei_container, "field 'deviceIdContainer'");
        target.passwordContainer = (View) finder.findRequiredView(source, R.id.password_container, "field 'passwordContainer'");
        target.apnContainer = (View) finder.findRequiredView(source, R.id.apn_container, "field 'apnContainer'");
        // Only onTextChanged acts. It runs on every keystroke and also when the fragment fills a
        // field with setText, so loading attributes re-evaluates the next button too. The two
        // empty callbacks exist because TextWatcher requires all three.
        view = (View) finder.findRequiredView(source, R.id.device_name, "field 'deviceName' and method 'checkSubmitButton'");
        target.deviceName = (EditText) finder.castView(view, R.id.device_name, "field 'deviceName'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.device_id, "field 'deviceId' and method 'checkSubmitButton'");
        target.deviceId = (EditText) finder.castView(view, R.id.device_id, "field 'deviceId'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        // The scan, photo, edit and delete image views get no listener here. The fragment sets
        // itself as their OnClickListener when it fills the device id and image attributes, and
        // routes them through its own onClick.
        target.imeiScanButton = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.imei_scan_button, "field 'imeiScanButton'"), R.id.imei_scan_button, "field 'imeiScanButton'");
        target.photo = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.device_photo, "field 'photo'"), R.id.device_photo, "field 'photo'");
        target.noPhotoLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.no_photo_label, "field 'noPhotoLabel'"), R.id.no_photo_label, "field 'noPhotoLabel'");
        target.photoEditButton = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.photo_edit_button, "field 'photoEditButton'"), R.id.photo_edit_button, "field 'photoEditButton'");
        target.photoDeleteButton = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.photo_delete_button, "field 'photoDeleteButton'"), R.id.photo_delete_button, "field 'photoDeleteButton'");
        view = (View) finder.findRequiredView(source, R.id.password, "field 'password' and method 'checkSubmitButton'");
        target.password = (EditText) finder.castView(view, R.id.password, "field 'password'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumber' and method 'checkSubmitButton'");
        target.phoneNumber = (EditText) finder.castView(view, R.id.phone_number, "field 'phoneNumber'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.apn_name, "field 'apnName' and method 'checkSubmitButton'");
        target.apnName = (EditText) finder.castView(view, R.id.apn_name, "field 'apnName'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.apn_user_name, "field 'apnUserName' and method 'checkSubmitButton'");
        target.apnUserName = (EditText) finder.castView(view, R.id.apn_user_name, "field 'apnUserName'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.apn_user_password, "field 'apnUserPassword' and method 'checkSubmitButton'");
        target.apnUserPassword = (EditText) finder.castView(view, R.id.apn_user_password, "field 'apnUserPassword'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.checkSubmitButton();
            }
        });
        // The two password radio buttons run the fragment's own handler first and
        // checkSubmitButton second. The handler shows or hides the password field, and the check
        // then reads inputPdwRButton's checked state to decide whether an empty password blocks
        // submission.
        view = (View) finder.findRequiredView(source, R.id.radio_button_default, "field 'defaultPdwRButton', method 'onClickDefaultPwd', and method 'checkSubmitButton'");
        target.defaultPdwRButton = (RadioButton) finder.castView(view, R.id.radio_button_default, "field 'defaultPdwRButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClickDefaultPwd();
                target.checkSubmitButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.radio_button_input_pwd, "field 'inputPdwRButton', method 'onClickInputPwd', and method 'checkSubmitButton'");
        target.inputPdwRButton = (RadioButton) finder.castView(view, R.id.radio_button_input_pwd, "field 'inputPdwRButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClickInputPwd();
                target.checkSubmitButton();
            }
        });
        // chkBaseSetup gets its click listener from the fragment in onActivityCreated, not here,
        // because that listener also stores the chosen mode in AppSettings.
        target.scrollView = (ScrollView) finder.castView((View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'"), R.id.scroll_view, "field 'scrollView'");
        target.chkBaseSetup = (CheckBox) finder.castView((View) finder.findRequiredView(source, R.id.base_setup, "field 'chkBaseSetup'"), R.id.base_setup, "field 'chkBaseSetup'");
    }

    /**
     * Clears every field that bind set, so the fragment holds no references to views of a
     * destroyed layout. Only the fields are cleared; the listeners set in bind stay on the views
     * themselves.
     */
    public void unbind(T target) {
        target.trackerTypeHeader = null;
        target.trackerListBtn = null;
        target.mException = null;
        target.balanceCb = null;
        target.internetCb = null;
        target.smsCb = null;
        target.skipSMSCb = null;
        target.selectedTrackerTV = null;
        target.deviceNameContainer = null;
        target.objectTypeContainer = null;
        target.layoutFuel = null;
        target.phoneContainer = null;
        target.photoContainer = null;
        target.deviceIdContainer = null;
        target.passwordContainer = null;
        target.apnContainer = null;
        target.deviceName = null;
        target.deviceId = null;
        target.imeiScanButton = null;
        target.photo = null;
        target.noPhotoLabel = null;
        target.photoEditButton = null;
        target.photoDeleteButton = null;
        target.password = null;
        target.phoneNumber = null;
        target.apnName = null;
        target.apnUserName = null;
        target.apnUserPassword = null;
        target.defaultPdwRButton = null;
        target.inputPdwRButton = null;
        target.scrollView = null;
        target.chkBaseSetup = null;
    }
}
