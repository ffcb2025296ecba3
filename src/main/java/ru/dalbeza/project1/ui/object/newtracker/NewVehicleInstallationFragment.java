/*
 * Edits and submits the attributes of a tracked object: name, photo and device id in basic setup,
 * plus tracker type, password, phone, APN, vehicle kind and fuel data in full setup. The host
 * activity, which must implement NewTrackerListener, supplies the attribute map; the fragment
 * fills the fields from it and shows the next menu item only when checkSubmitButton finds the
 * required fields filled. saveAttributesToServer turns the fields into a list and restarts loader
 * 24. The reply carries a status per attribute, which handleAddingTrackerResponse turns into field
 * errors or into values pushed back to the host. The AppSettings flag "base_tracker_setup_mode"
 * picks basic or full setup and is read by several methods.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.EditAttributesLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.AttributeValue;
import ru.dalbeza.project1.models.NewTrackerCache;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.BaseFragment;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Also its own click listener, for the scan, photo edit and photo delete buttons. The raw
 * LoaderCallbacks type means loader results arrive as Object and are cast in
 * handleAddingTrackerResponse.
 */
public class NewVehicleInstallationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    public static final String KIND_SMARTPHONE = "Smartphone";
    View trackerTypeHeader;
    View trackerListBtn;
    TextView mException;
    CheckBox balanceCb;
    CheckBox internetCb;
    CheckBox smsCb;
    CheckBox skipSMSCb;
    TextView selectedTrackerTV;
    View deviceNameContainer;
    View objectTypeContainer;
    View layoutFuel;
    /**
     * The next menu item. It stays null until onCreateOptionsMenu runs, and checkSubmitButton
     * returns early while it is null.
     */
    private MenuItem next;
    EditText deviceName;
    EditText password;
    EditText deviceId;
    ImageView imeiScanButton;
    EditText phoneNumber;
    RadioButton defaultPdwRButton;
    RadioButton inputPdwRButton;
    ScrollView scrollView;
    CheckBox chkBaseSetup;
    /**
     * True only from the next tap until its server reply is handled. It decides whether the
     * success dialog appears and whether the first failing field takes focus; picker autosaves
     * leave it false.
     */
    private boolean allDataAreSet;
    /**
     * Id of the vehicle kind chosen in the picker. It stays null until the user picks one, and
     * VehicleKind is only sent once it is set.
     */
    private String mObjectVehicleKind;
    /**
     * Attributes from the host, keyed by Attribute.AttributeType names. Whether a key is present
     * decides which fields are shown, checked and sent. It may be null or empty when the host has
     * none.
     */
    private Map<String, Attribute> mAttributes;
    /**
     * The host activity, set in onAttach and cleared in onDetach; onLoadFinished returns early
     * while it is null.
     */
    private NewTrackerListener mCallback;
    private LayoutInflater mInflater;
    private ModuleInstallClient moduleInstallClient;
    private Vehicle mVehicle;
    private Map<String, AttributeValue> mVehicleKindAttributeValues;
    private Map<String, AttributeValue> mFuelTypeAttributeValues;
    /**
     * Set when the photo changes through saveChangedPhoto and cleared in onCreateLoader.
     */
    private boolean photoEditing;
    /**
     * The photo as a Base64 string, or "" for no photo. This is what goes out as the Image
     * attribute.
     */
    private String photoValue;
    /**
     * Last value decoded into the image view. updatePhotoAttribute skips decoding while photoValue
     * equals it.
     */
    private String oldPhotoValue;
    /**
     * Target size for scaling the decoded photo, taken from UiUtil in onActivityCreated.
     */
    private int photoViewSize;
    /**
     * Decides whether name, photo, fuel values and text pickers can be edited. It comes from the
     * stored vehicle and defaults to true for an object that is not stored yet.
     */
    private boolean objectAttributesCanBeChanged;
    /**
     * Decides whether tracker type, device id, phone, password, APN and the pickers can be edited.
     * It defaults to true when there is no stored vehicle.
     */
    private boolean trackerAttributesCanBeChanged;
    /**
     * True when the stored vehicle's kind is "Smartphone". In that mode tracker-specific views are
     * hidden, the next item is always visible and no success dialog is shown.
     */
    private boolean smartPhoneEditingMode;
    /**
     * When false, the skip-SMS checkbox is hidden and the next item stays hidden in full setup.
     */
    private boolean vehicleCanBeConfigured;
    /**
     * Per-vehicle cache, loaded from AppSettings JSON in tryToRestoreDataFromCache and written
     * back in onStop.
     */
    private NewTrackerCache newTrackerCache;
    ImageView photo;
    TextView noPhotoLabel;
    ImageView photoEditButton;
    ImageView photoDeleteButton;
    View phoneContainer;
    View photoContainer;
    View deviceIdContainer;
    View passwordContainer;
    View apnContainer;
    EditText apnName;
    EditText apnUserName;
    EditText apnUserPassword;
    /**
     * Request code that lets onActivityResult recognise the gallery pick started by
     * getImageForNewObject.
     */
    private final int GALLERY_REQUEST = 777;
    /**
     * Display names of the vehicle kinds, indexed by picker position. The picker listener maps a
     * position back through this array.
     */
    String[] mVehicleKindValues;
    NumberPicker textPickerVehicleKind;
    View tankVolumeViewContainer;
    EditText etTankVolume;
    View standard100kmContainer;
    EditText etStandard100km;
    View standard1m31kmContainer;
    EditText etStandard1m31km;
    View standard1m3Container;
    EditText etStandard1m3;
    View standard1hrContainer;
    EditText etStandard1hr;
    /**
     * Display names of the fuel types, indexed by fuel picker position, filled in updateFuelType.
     */
    String[] mFuelTypeValues;
    NumberPicker textPickerFuelType;
    private String mObjectFuelType;
    View tankGasVolumeViewContainer;
    EditText etGasTankVolume;

    public NewVehicleInstallationFragment() {
    }

    /**
     * Casts the activity to NewTrackerListener. A host that does not implement it fails at once
     * with a message naming the activity, instead of failing later at the first callback.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.mCallback = (NewTrackerListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewTrackerListener");
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Runs once the views are bound, and sets up the screen in a fixed order. The fuel sub-views
     * are looked up first because the fuel update methods read them. Flags are then taken from the
     * stored vehicle, and fields are filled before visibility is applied. The progress dialog
     * shown at the start is hidden only after all of this, and the cache is restored last.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        assignFuelStandardFields();
        this.layoutFuel.setVisibility(View.GONE);

        this.mCallback.showProgressDialog(this.getString(R.string.add_new_object_waiting));

        AppSettings.getBooleanKey("base_tracker_setup_mode", true);
        // The checkbox starts from the stored mode, and basic setup is the default when nothing is
        // stored.
        this.chkBaseSetup.setChecked(AppSettings.getBooleanKey("base_tracker_setup_mode", true));
        // A click stores the new mode. Switching to full setup on a configurable vehicle asks the
        // host to fetch tracker types if it has none yet, and then the whole layout is redone for
        // the new mode.
        this.chkBaseSetup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setBooleanKey("base_tracker_setup_mode", NewVehicleInstallationFragment.this.chkBaseSetup.isChecked());
                if (!NewVehicleInstallationFragment.this.chkBaseSetup.isChecked() && NewVehicleInstallationFragment.this.vehicleCanBeConfigured && NewVehicleInstallationFragment.this.mCallback.getTrackerTypes() == null) {
                    NewVehicleInstallationFragment.this.mCallback.requestTrackerTypesFromServer();
                }

                NewVehicleInstallationFragment.this.setBaseTrackerModeVisibility();
            }
        });
        this.allDataAreSet = false;
        // Looks the object up by the host's vehicle id through the content resolver. A null result
        // means a new object, and every permission flag is then true.
        this.mVehicle = Vehicle.get(this.getContext().getContentResolver(), this.mCallback.getVehicleId());
        if (this.mVehicle != null) {
            this.objectAttributesCanBeChanged = this.mVehicle.canChangeObjectAttributes();
            this.trackerAttributesCanBeChanged = this.mVehicle.canChangeTrackerAttributes();
            this.vehicleCanBeConfigured = this.mVehicle.trackerCanBeConfigured();
            // smartPhoneEditingMode is only set from a stored vehicle; for a new object it keeps
            // its default of false.
            this.smartPhoneEditingMode = "Smartphone".equals(this.mVehicle.getVehicleKind());
        } else {
            this.objectAttributesCanBeChanged = true;
            this.trackerAttributesCanBeChanged = true;
            this.vehicleCanBeConfigured = true;
        }

        if (this.mCallback.getTrackerType() != null) {
            this.selectedTrackerTV.setVisibility(View.VISIBLE);
            this.selectedTrackerTV.setText(this.mCallback.getTrackerType().getUserFriendlyName());
        } else {
            this.selectedTrackerTV.setVisibility(View.GONE);
        }

        TextView tv = (TextView) ButterKnife.findById(this.trackerListBtn, R.id.second_text_view);
        tv.setVisibility(View.GONE);
        // The password field follows the radio buttons: hidden while the default password is
        // chosen, shown for manual input.
        this.password.setVisibility(this.defaultPdwRButton.isChecked() ? View.GONE : View.VISIBLE);
        // The starting photo is the Image attribute's value; a missing attribute or a null value
        // both become "", which means no photo.
        Map<String, Attribute> attrs = this.mCallback.getAttributes();
        String photoAttrValue = "";
        if (attrs != null && attrs.containsKey(Attribute.AttributeType.Image.name())) {
            photoAttrValue = attrs.get(Attribute.AttributeType.Image.name()).getValue();
            if (photoAttrValue == null) {
                photoAttrValue = "";
            }
        }

        this.photoValue = photoAttrValue;
        // Resetting oldPhotoValue to "" makes the first non-empty photo decode, since
        // updatePhotoAttribute only decodes when the value differs.
        this.oldPhotoValue = "";
        this.photoEditing = false;
        this.photoViewSize = UiUtil.getPhotoViewSize(this.getContext());
        this.setOnFocusListeners();
        this.setHasOptionsMenu(true);
        // setRetainInstance(true) keeps this instance, and so its fields such as photoValue,
        // across a configuration change.
        this.setRetainInstance(true);
        UiUtil.hideKeyboard(this.getActivity());
        this.mCallback.setActionBarTitle(this.getString(R.string.edit_tracker));
        this.fillFieldsWithNewObjectAttributesFromServer(this.mCallback.getAttributes());
        this.setBaseTrackerModeVisibility();
        this.mCallback.hideProgressDialog();
        this.tryToRestoreDataFromCache();
    }

    /**
     * Finds the fuel sub-views inside layoutFuel. It must run after layoutFuel is bound and before
     * updateFuelStandards or getAttributesForSendingToServer, which read these fields.
     */
    public void assignFuelStandardFields() {
        this.tankVolumeViewContainer = layoutFuel.findViewById(R.id.object_tank_volume);
        this.etTankVolume = (EditText) layoutFuel.findViewById(R.id.et_object_tank_volume);
        this.tankGasVolumeViewContainer = layoutFuel.findViewById(R.id.object_gas_tank_volume);
        this.etGasTankVolume = (EditText) layoutFuel.findViewById(R.id.et_object_gas_tank_volume);
        this.standard100kmContainer = layoutFuel.findViewById(R.id.object_liter_per_100km);
        this.etStandard100km = (EditText) layoutFuel.findViewById(R.id.et_object_liter_per_100km);
        this.standard1hrContainer = layoutFuel.findViewById(R.id.object_liter_per_1hr);
        this.etStandard1hr = (EditText) layoutFuel.findViewById(R.id.et_object_liter_per_1hr);
        this.standard1m3Container = layoutFuel.findViewById(R.id.object_m3_per_1hr);
        this.etStandard1m3 = (EditText) layoutFuel.findViewById(R.id.et_object_m3_per_1hr);
        this.standard1m31kmContainer = layoutFuel.findViewById(R.id.object_m3_per_1km);
        this.etStandard1m31km = (EditText) layoutFuel.findViewById(R.id.et_object_m3_per_1km);
    }

    /**
     * Reads the JSON stored under the per-vehicle cache id. An empty string, the default when
     * nothing is stored, gives a fresh cache; otherwise the cache is parsed from JSON.
     */
    private void tryToRestoreDataFromCache() {
        String json = AppSettings.getStringKey(NewTrackerCache.getCacheId(this.mCallback.getVehicleId()), "");
        if (json.isEmpty()) {
            this.newTrackerCache = new NewTrackerCache();
        } else {
            this.newTrackerCache = NewTrackerCache.fromJson(json);
        }

    }

    /**
     * Returns true after hiding every tracker-specific view in smartphone mode, so
     * setBaseTrackerModeVisibility skips its own layout. Returns false, touching nothing, in every
     * other mode.
     */
    private boolean setVisibilityForSmartPhoneEditingMode() {
        if (!this.smartPhoneEditingMode) {
            return false;
        } else {
            this.trackerListBtn.setVisibility(View.GONE);
            this.trackerTypeHeader.setVisibility(View.GONE);
            this.passwordContainer.setVisibility(View.GONE);
            this.password.setVisibility(View.GONE);
            this.defaultPdwRButton.setVisibility(View.GONE);
            this.inputPdwRButton.setVisibility(View.GONE);
            this.apnContainer.setVisibility(View.GONE);
            this.apnName.setVisibility(View.GONE);
            this.apnUserName.setVisibility(View.GONE);
            this.apnUserPassword.setVisibility(View.GONE);
            this.phoneContainer.setVisibility(View.GONE);
            this.skipSMSCb.setVisibility(View.GONE);
            this.objectTypeContainer.setVisibility(View.GONE);
            this.layoutFuel.setVisibility(View.GONE);
            this.deviceIdContainer.setVisibility(View.GONE);
            this.chkBaseSetup.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * In basic setup (stored flag true) the tracker config views are hidden, and in full setup
     * they are shown. In full setup containers are first shown unconditionally, and
     * checkSubmitButton then narrows the APN block to the attributes present. Fuel is hidden in
     * basic setup, while in full setup updateFuelAttributes shows it only if a FuelType attribute
     * exists.
     */
    private void setBaseTrackerModeVisibility() {
        if (!this.setVisibilityForSmartPhoneEditingMode()) {
            boolean isBase = AppSettings.getBooleanKey("base_tracker_setup_mode", true);
            int viewMode;
            if (isBase) {
                viewMode = View.GONE;
            } else {
                viewMode = View.VISIBLE;
            }

            this.trackerListBtn.setVisibility(viewMode);
            this.trackerTypeHeader.setVisibility(viewMode);
            this.passwordContainer.setVisibility(viewMode);
            this.password.setVisibility(viewMode);
            this.defaultPdwRButton.setVisibility(viewMode);
            this.inputPdwRButton.setVisibility(viewMode);
            this.apnContainer.setVisibility(viewMode);
            this.apnName.setVisibility(viewMode);
            this.apnUserName.setVisibility(viewMode);
            this.apnUserPassword.setVisibility(viewMode);
            this.phoneContainer.setVisibility(viewMode);
            // Skip-SMS is offered only for a vehicle whose tracker can be configured; otherwise it
            // stays hidden in both modes.
            if (this.vehicleCanBeConfigured) {
                this.skipSMSCb.setVisibility(viewMode);
            } else {
                this.skipSMSCb.setVisibility(View.GONE);
            }

            this.objectTypeContainer.setVisibility(viewMode);
            if (isBase) {
                this.layoutFuel.setVisibility(viewMode);
            } else {
                this.updateFuelAttributes();
            }

            this.checkSubmitButton();
        }
    }

    /**
     * Saves the cache as JSON under the per-vehicle key, so it can be read back in
     * tryToRestoreDataFromCache. This relies on onActivityCreated having created newTrackerCache.
     */
    public void onStop() {
        super.onStop();
        AppSettings.setStringKey(NewTrackerCache.getCacheId(this.mCallback.getVehicleId()), this.newTrackerCache.toJson());
    }

    /**
     * Clearing mCallback lets onLoadFinished tell that a reply arrived after the fragment was
     * detached.
     */
    public void onDetach() {
        super.onDetach();
        this.mCallback = null;
    }

    private void setOnFocusListeners() {
        this.deviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
            }
        });
        this.deviceId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
            }
        });
    }

    /**
     * Handles the scan, photo edit and photo delete buttons. Deleting stores "" as the photo,
     * which brings back the no-photo label. The layout is redone after any of them, and this
     * includes re-checking the next item.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imei_scan_button:
                this.requestCameraPermission();
            default:
                break;
            case R.id.photo_edit_button:
                this.requestGalleryPermission();
                break;
            case R.id.photo_delete_button:
                this.saveChangedPhoto("");
        }

        this.setBaseTrackerModeVisibility();
    }

    /**
     * The scanner starts only when UiUtil.checkPermission returns true for the camera permission;
     * otherwise nothing more happens here.
     */
    public void requestCameraPermission() {
        if (UiUtil.checkPermission((BaseActivity) this.getActivity(), "android.permission.CAMERA", R.string.need_camera_permission_for_bar_code, true, true)) {
            this.onScanButtonClicked();
        }

    }

    /**
     * Opens the gallery only when UiUtil.checkPermission returns true for READ_MEDIA_IMAGES.
     */
    public void requestGalleryPermission() {
        if (UiUtil.checkPermission((BaseActivity) this.getActivity(), "android.permission.READ_MEDIA_IMAGES", R.string.need_gallery_permission_object_avatar, true, true)) {
            this.getImageForNewObject();
        }

    }

    /**
     * Does nothing when tracker attributes are locked; otherwise the host shows the tracker type
     * list.
     */
    void onSelectTrackerClick() {
        if (this.trackerAttributesCanBeChanged) {
            this.mCallback.showVehicleTypeList();
        }
    }

    void onClickDefaultPwd() {
        this.password.setVisibility(View.GONE);
    }

    void onClickInputPwd() {
        this.password.setVisibility(View.VISIBLE);
    }

    /**
     * Removes every '+' from the number, for example "+7 900 1" becomes "7 900 1". Null, empty and
     * plus-free input are returned unchanged.
     */
    private String processPhone(String phone) {
        return phone != null && !phone.isEmpty() && phone.contains("+") ? phone.replace("+", "") : phone;
    }

    /**
     * Reacts only to a successful gallery pick. The image is decoded with sampling and rotation,
     * compressed and Base64-encoded, and a null result at any step raises
     * IllegalArgumentException, which ends in the "photo incorrect" toast. The progress dialog is
     * hidden whether or not the photo was accepted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST) {
                ((BaseActivity) getActivity()).showProgressDialog();
                Uri photoUri = data.getData();
                try {
                    Bitmap bitmap = UiUtil.handleSamplingAndRotationBitmap(getActivity().getContentResolver(), photoUri);
                    if (bitmap == null) {
                        throw new IllegalArgumentException();
                    }
                    bitmap = UiUtil.compressTrackerPhotoBitmap(bitmap);
                    String photoEncodedString = UiUtil.convertBitmapToBase64(bitmap);
                    if (photoEncodedString == null) {
                        throw new IllegalArgumentException();
                    }
                    // The new photo is stored locally and previewed only; it is sent with the next
                    // save.
                    saveChangedPhoto(photoEncodedString);
                    this.setBaseTrackerModeVisibility();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                }
                this.mCallback.hideProgressDialog();
            }
        }
    }

    /**
     * Asks for any image type through ACTION_PICK. The result comes back through onActivityResult
     * under GALLERY_REQUEST.
     */
    public void getImageForNewObject() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
    }

    /**
     * Fuel type runs before the standards so that layoutFuel visibility is settled first; the
     * standards then toggle only their own containers.
     */
    private void updateFuelAttributes() {
        this.updateFuelType();
        this.updateFuelStandards();
    }

    /**
     * Covers five of the fuel standards. Each container appears only when its attribute key exists
     * in mAttributes.
     */
    private void updateFuelStandards() {
        this.updateFuelStandard(Attribute.AttributeType.FuelTankVolume, tankVolumeViewContainer, etTankVolume);
        this.updateFuelStandard(Attribute.AttributeType.FuelSpentStandart, standard100kmContainer, etStandard100km);
        this.updateFuelStandard(Attribute.AttributeType.FuelSpentStandartMH, standard1hrContainer, etStandard1hr);
        this.updateFuelStandard(Attribute.AttributeType.FuelTankGasVolume, tankGasVolumeViewContainer, etGasTankVolume);
        this.updateFuelStandard(Attribute.AttributeType.FuelSpentStandartGas, standard1m31kmContainer, etStandard1m31km);
    }

    /**
     * Hides the container and stops when the attribute is absent. Otherwise the field shows the
     * stored value, or "0" when that value is empty: for example "" shows as "0" and "60" as "60".
     * The field is editable only when object attributes can change.
     */
    private void updateFuelStandard(Attribute.AttributeType type, View viewContainer, EditText amountField) {
        viewContainer.setVisibility(this.mAttributes.containsKey(type.name()) ? View.VISIBLE : View.GONE);
        if(!this.mAttributes.containsKey(type.name())){
            return;
        }
        amountField.setEnabled(objectAttributesCanBeChanged);
        amountField.setText(this.mAttributes.containsKey(type.name()) && !this.mAttributes.get(type.name()).getValue().isEmpty() ? this.mAttributes.get(type.name()).getValue() : "0");
    }

    /**
     * layoutFuel is shown only when a FuelType attribute exists. With a non-empty list of fuel
     * values a picker is used; without one, a read-only text shows the stored value instead. The
     * text is enabled by the object flag and the picker by the tracker flag.
     */
    private void updateFuelType() {
        if (layoutFuel == null) {
            return;
        }

        TextView txtOpt = layoutFuel.findViewById(R.id.layout_txt_opt);
        NumberPicker picker = layoutFuel.findViewById(R.id.text_picker_opt);
        txtOpt.setEnabled(this.objectAttributesCanBeChanged);
        picker.setEnabled(this.trackerAttributesCanBeChanged);
        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelType.name())) {
            layoutFuel.setVisibility(View.VISIBLE);
            String fuel = this.mAttributes.containsKey(Attribute.AttributeType.FuelType.name()) && !this.mAttributes.get(Attribute.AttributeType.FuelType.name()).getValue().isEmpty() ? this.mAttributes.get(Attribute.AttributeType.FuelType.name()).getValue() : "";
            if (this.mFuelTypeAttributeValues != null && this.mFuelTypeAttributeValues.size() > 0) {
                txtOpt.setVisibility(View.GONE);
                picker.setVisibility(View.VISIBLE);
                this.textPickerFuelType = picker;
                this.mFuelTypeValues = new String[this.mFuelTypeAttributeValues.size()];
                int i = 0;
                int indexToSelect = 0;

                Iterator iterator;
                AttributeValue att;
                // Walks the values in the map's own iteration order, storing each name at the same
                // index the picker uses. The index whose id equals the stored value is selected,
                // and it stays 0 when none matches. For example, with entries named Petrol (id
                // "1") and Diesel (id "2") and "2" stored, position 1 is selected.
                for (iterator = this.mFuelTypeAttributeValues.entrySet().iterator(); iterator.hasNext(); ++i) {
                    Map.Entry<String, AttributeValue> entry = (Map.Entry) iterator.next();
                    att = (AttributeValue) entry.getValue();
                    this.mFuelTypeValues[i] = att.getName();
                    if (fuel.equals(att.getId())) {
                        indexToSelect = i;
                    }
                }

                // The range 0..n-1 matches the name array, so every picker position has a label.
                // Wrapping is off, so the wheel stops at both ends.
                picker.setMaxValue(this.mFuelTypeValues.length - 1);
                picker.setMinValue(0);
                picker.setWrapSelectorWheel(false);
                picker.setDisplayedValues(this.mFuelTypeValues);
                picker.setValue(indexToSelect);
                this.addListenersToFuelTypeNumberPickerView();
            } else {
                txtOpt.setVisibility(View.VISIBLE);
                picker.setVisibility(View.GONE);
                txtOpt.setText(fuel);
            }
        } else {
            txtOpt.setVisibility(View.GONE);
            picker.setVisibility(View.GONE);
            layoutFuel.setVisibility(View.GONE);
        }
    }

    /**
     * A value change maps the picker position back to the AttributeValue with the same name and
     * stores its id both in mObjectFuelType and in the FuelType attribute.
     */
    private void addListenersToFuelTypeNumberPickerView() {
        this.textPickerFuelType.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String selectedFuelType = NewVehicleInstallationFragment.this.mFuelTypeValues[newVal];
                AttributeValue foundValue = null;

                Map.Entry entry;
                AttributeValue value;
                // The loop keeps foundValue unchanged on a name mismatch, so it ends holding the
                // last entry whose name matches. It stays null if no name matches, and then
                // nothing is stored.
                for (Iterator iterator = NewVehicleInstallationFragment.this.mFuelTypeAttributeValues.entrySet().iterator(); iterator.hasNext(); foundValue = value) {
                    entry = (Map.Entry) iterator.next();
                    value = (AttributeValue) entry.getValue();
                    if (!selectedFuelType.equals(value.getName())) {
                        value = foundValue;
                    }
                }

                if (foundValue != null) {
                    NewVehicleInstallationFragment.this.mObjectFuelType = foundValue.getId();
                    ((Attribute) NewVehicleInstallationFragment.this.mAttributes.get(Attribute.AttributeType.FuelType.name())).setValue(NewVehicleInstallationFragment.this.mObjectFuelType);
                }

            }
        });
        // When the wheel comes to rest, the current values are saved to the server. allDataAreSet
        // stays false for this save, so no success dialog follows it.
        this.textPickerFuelType.setOnScrollListener(new NumberPicker.OnScrollListener() {
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                    case SCROLL_STATE_TOUCH_SCROLL:
                    default:
                        break;
                    case SCROLL_STATE_IDLE:
                        NewVehicleInstallationFragment.this.saveAttributesToServer();
                }
            }
        });
    }

    /**
     * Builds a code scanner with default options, which accept all barcode formats, and hands it
     * to getScannerAtOnce.
     */
    public void onScanButtonClicked() {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().build();
        GmsBarcodeScanner gmsBarcodeScanner = GmsBarcodeScanning.getClient(this.requireContext(), options);
        this.getScannerAtOnce(gmsBarcodeScanner);
    }

    /**
     * Shows the scanner failure text and clears the device id, so no partial value remains.
     */
    private void getFailureMessage(Exception e) {
        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        deviceId.setText("");
    }

    /**
     * Makes sure the scanner module is installed through ModuleInstallClient, and starts the scan
     * only after that succeeds. A scanned code fills the device id with its display value, and the
     * text watcher then re-checks the next item. A failure shows a toast and clears the field, and
     * a cancel clears the field too.
     */
    private void getScannerAtOnce(GmsBarcodeScanner gmsBarcodeScanner) {
        InstallStatusListener listener = new ModuleInstallProgressListener();
        ModuleInstallRequest moduleInstallRequest = ModuleInstallRequest.newBuilder().addApi(gmsBarcodeScanner).build();
        ModuleInstallClient moduleInstallClient = ModuleInstall.getClient(this.getContext());
        moduleInstallClient.installModules(moduleInstallRequest).addOnSuccessListener(response -> {
            response.areModulesAlreadyInstalled();
            gmsBarcodeScanner.
                    startScan().
                    addOnSuccessListener(barcode -> {
                        deviceId.setText(getSuccessfulMessage(barcode));
                    })
                    .addOnFailureListener(e -> {
                        getFailureMessage(e);
                    })
                    .addOnCanceledListener(() -> {
                        deviceId.setText("");
                    });
        }).addOnFailureListener(e -> {

        });
    }

    /**
     * Stores the new photo, marks it as edited and refreshes the preview. Nothing is sent from
     * here.
     */
    private void saveChangedPhoto(String photoValue) {
        this.photoValue = photoValue;
        this.photoEditing = true;
        this.updatePhotoAttribute();
    }

    private String getSuccessfulMessage(Barcode barcode) {
        String barcodeValue = String.format(Locale.US, "Display Value: %s\nRaw Value: %s\nFormat: %s\nValue Type: %s",
                barcode.getDisplayValue(),
                barcode.getRawValue(),
                barcode.getFormat(),
                barcode.getValueType());
        barcodeValue = barcode.getDisplayValue();
        return barcodeValue;
    }

    private String getErrorMessage(Exception e) {
        if (e instanceof MlKitException) {
            switch (((MlKitException) e).getErrorCode()) {
                // scanner app name unavailable
                case 203:
                    return this.getString(R.string.error_app_name_unavailable);
                // camera permission not granted
                case 202:
                    return this.getString(R.string.error_camera_permission_not_granted);
            }
        } else {
            return e.getMessage();
        }
        return this.getString(R.string.error_default_message, e);
    }

    protected int getFragmentLayout() {
        return R.layout.f_new_tracker_installation;
    }

    /**
     * The next item is looked up after inflating and checked right away, since fields may already
     * be filled when the menu is created.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_vehicle_installation_menu, menu);
        this.next = menu.findItem(R.id.next);
        this.checkSubmitButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Tapping next marks this save as an explicit submit, clears the error label, tells the host
     * the current setup mode and sends the fields.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.next:
                this.allDataAreSet = true;
                this.hideException();
                this.mCallback.setBaseSetupMode(AppSettings.getBooleanKey("base_tracker_setup_mode", true));
                this.saveAttributesToServer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decides whether the next item is visible, on one of three paths. In smartphone mode it is
     * always visible. In basic setup it is visible only when both device id and name are
     * non-empty, whichever attributes exist. In full setup it also reports the mode to the host
     * and refreshes skip-SMS and APN visibility before checking.
     */
    void checkSubmitButton() {
        if (this.next == null) {
            return;
        }

        if(this.smartPhoneEditingMode){
            this.next.setVisible(true);
            return;
        }

        if (this.chkBaseSetup.isChecked()) {
            this.next.setVisible(false);
            if(deviceId.getText().toString().isEmpty()){
                return;
            }
            if(deviceName.getText().toString().isEmpty()){
                return;
            }
            this.next.setVisible(true);
            return;
        }

        boolean isBaseTrackerConfig = this.skipSMSCb != null && this.skipSMSCb.isChecked();
        boolean isBaseTracker = AppSettings.getBooleanKey("base_tracker_setup_mode", true) || isBaseTrackerConfig;
        this.mCallback.setBaseSetupMode(isBaseTracker);
        this.skipSMSCb.setVisibility(this.vehicleCanBeConfigured ? View.VISIBLE : View.GONE);
        this.showAPNfields();

        this.next.setIcon(R.drawable.btn_menu_ok);
        // Example in full setup with skip-SMS unchecked, so isBaseTracker is false: a Phone
        // attribute exists but the field is empty, so nextStep is false and next is hidden.
        // Checking skip-SMS switches to the name-and-id check instead.
        boolean nextStep = this.vehicleCanBeConfigured && this.isAllNecessaryAttributesForSMSConfigFilled() && this.isApnFilled();

        boolean checkBaseAttributes = isBaseTracker;
        if (checkBaseAttributes) {
            checkBaseAttributes = this.vehicleCanBeConfigured && this.isAllNecessaryAttributesForBaseSetupFilled();
        } else {
            checkBaseAttributes = nextStep;
        }

        this.next.setVisible(checkBaseAttributes);
    }

    /**
     * Runs only when every APN view and the attribute map are present. The block shows while
     * skip-SMS is unchecked and at least one APN attribute exists, and each field follows its own
     * attribute.
     */
    private void showAPNfields() {
        if (this.apnContainer != null && this.apnName != null && this.apnUserName != null && this.apnUserPassword != null && this.mAttributes != null) {
            boolean isApnNameAttrExists = this.mAttributes.containsKey(Attribute.AttributeType.ApnName.name());
            boolean isApnUserNameAttrExists = this.mAttributes.containsKey(Attribute.AttributeType.ApnUser.name());
            boolean isApnPasswordAttrExists = this.mAttributes.containsKey(Attribute.AttributeType.ApnPassword.name());
            this.apnContainer.setVisibility(!this.skipSMSCb.isChecked() && (isApnNameAttrExists || isApnUserNameAttrExists || isApnPasswordAttrExists) ? View.VISIBLE : View.GONE);
            this.apnName.setVisibility(isApnNameAttrExists ? View.VISIBLE : View.GONE);
            this.apnUserName.setVisibility(isApnUserNameAttrExists ? View.VISIBLE : View.GONE);
            this.apnUserPassword.setVisibility(isApnPasswordAttrExists ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Checks only fields whose attribute exists; a null or empty map counts as filled. For
     * example, with Name present and DeviceId absent, only the name must be non-empty.
     */
    private boolean isAllNecessaryAttributesForBaseSetupFilled() {
        boolean allAttrsFilled = true;
        if (this.mAttributes != null && this.mAttributes.size() != 0) {
            if (this.mAttributes.containsKey(Attribute.AttributeType.Name.name())) {
                if (this.deviceName.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.DeviceId.name())) {
                if (this.deviceId.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }
        }

        return allAttrsFilled;
    }

    /**
     * Adds phone and password to the name and id checks. An empty password blocks submission only
     * when manual input is chosen.
     */
    private boolean isAllNecessaryAttributesForSMSConfigFilled() {
        boolean allAttrsFilled = true;
        if (this.mAttributes != null && this.mAttributes.size() != 0) {
            if (this.mAttributes.containsKey(Attribute.AttributeType.Name.name())) {
                if (this.deviceName.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.DeviceId.name())) {
                if (this.deviceId.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.Phone.name())) {
                if (this.phoneNumber.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.Password.name())) {
                if (this.inputPdwRButton.isChecked() && this.password.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }
        }

        return allAttrsFilled;
    }

    /**
     * Each APN field must be non-empty only when its attribute exists; a null or empty map counts
     * as filled.
     */
    private boolean isApnFilled() {
        boolean allAttrsFilled = true;
        if (this.mAttributes != null && this.mAttributes.size() != 0) {
            if (this.mAttributes.containsKey(Attribute.AttributeType.ApnName.name())) {
                if (this.apnName.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.ApnUser.name())) {
                if (this.apnUserName.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.ApnPassword.name())) {
                if (this.apnUserPassword.getText().toString().isEmpty()) {
                    allAttrsFilled = false;
                }
            }
        }

        return allAttrsFilled;
    }

    /**
     * restartLoader replaces any earlier loader 24, so each call sends the attribute list built at
     * that moment.
     */
    public void saveAttributesToServer() {
        List<Attribute> mTrackerAttributeList = this.getAttributesForSendingToServer();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("attrs", (ArrayList) mTrackerAttributeList);
        this.getActivity().getSupportLoaderManager().restartLoader(24, bundle, this);
    }

    /**
     * Builds one Attribute per field whose key exists in mAttributes, using the host's vehicle id
     * and the current field text. Tracker and fuel fields are also sent only while their container
     * is visible, so hidden fields in basic setup are left out. The default-password choice sends
     * an empty password. Old field errors are cleared last, so only errors from the coming reply
     * show.
     */
    private List<Attribute> getAttributesForSendingToServer() {
        List<Attribute> tempAttrData = new ArrayList();
        if (this.mAttributes.containsKey(Attribute.AttributeType.Name.name())) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.Name.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.deviceName.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.Image.name())) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.Image.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.photoValue));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.DeviceId.name())) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.DeviceId.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.deviceId.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.VehicleKind.name()) && this.mObjectVehicleKind != null) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.VehicleKind.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.mObjectVehicleKind));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.Password.name()) && this.passwordContainer.getVisibility() == View.VISIBLE) {
            if (this.inputPdwRButton.isChecked()) {
                tempAttrData.add(new Attribute().setName(Attribute.AttributeType.Password.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.password.getText().toString()));
            } else {
                tempAttrData.add(new Attribute().setName(Attribute.AttributeType.Password.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(""));
            }
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.Phone.name()) && this.phoneContainer.getVisibility() == View.VISIBLE) {
            String phone = processPhone(this.phoneNumber.getText().toString());
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.Phone.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(phone));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.ApnName.name()) && this.apnContainer.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.ApnName.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.apnName.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.ApnUser.name()) && this.apnContainer.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.ApnUser.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.apnUserName.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.ApnPassword.name()) && this.apnContainer.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.ApnPassword.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.apnUserPassword.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelType.name()) && this.mObjectFuelType != null) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelType.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.mObjectFuelType));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelTankVolume.name()) && this.tankVolumeViewContainer.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelTankVolume.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etTankVolume.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelTankGasVolume.name()) && this.tankGasVolumeViewContainer.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelTankGasVolume.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etGasTankVolume.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelSpentStandart.name()) && this.etStandard100km.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelSpentStandart.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etStandard100km.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelTankGasVolume.name()) && this.standard1m3Container.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelTankGasVolume.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etGasTankVolume.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelSpentStandartGas.name()) && this.standard1m31kmContainer.getVisibility() == View.VISIBLE) {
            tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelSpentStandartGas.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etStandard1m31km.getText().toString()));
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.FuelSpentStandartMH.name())) {
            if (this.standard1hrContainer.getVisibility() == View.VISIBLE) {
                tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelSpentStandartMH.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etStandard1hr.getText().toString()));
            }

            if (this.standard1m3Container.getVisibility() == View.VISIBLE) {
                tempAttrData.add(new Attribute().setName(Attribute.AttributeType.FuelSpentStandartMH.name()).setVehicleId(this.mCallback.getVehicleId()).setValue(this.etStandard1m3.getText().toString()));
            }
        }

        this.phoneNumber.setError(null);
        this.deviceName.setError(null);
        this.deviceId.setError(null);
        this.password.setError(null);
        this.apnName.setError(null);
        this.apnUserName.setError(null);
        this.apnUserPassword.setError(null);
        return tempAttrData;
    }

    /**
     * The first block only clears photoEditing. Id 24 shows a saving dialog and builds an
     * EditAttributesLoader from the "attrs" list that saveAttributesToServer put in the bundle;
     * any other id gets no loader.
     */
    public Loader onCreateLoader(int id, Bundle args) {
        if (this.allDataAreSet || this.photoEditing) {
            if (this.photoEditing) {
                this.photoEditing = false;
            }
        }

        switch (id) {
            case 24:
                this.mCallback.showProgressDialog(this.getString(R.string.add_new_object_attr_saving));
                ArrayList<Attribute> trackerAttrData = args.getParcelableArrayList("attrs");
                return new EditAttributesLoader(this.getActivity(), trackerAttrData);
            default:
                return null;
        }
    }

    /**
     * Ignores replies that arrive after onDetach. Otherwise it hides the progress dialog and
     * passes loader 24's result on.
     */
    public void onLoadFinished(Loader loader, Object data) {
        if (this.mCallback == null) {
            return;
        }
        this.mCallback.hideProgressDialog();
        int id = loader.getId();
        if (id == 24) {
            this.handleAddingTrackerResponse(data);
        }

    }

    /**
     * allDataAreSet is copied and reset first, so a later autosave cannot show the success dialog.
     * The host reloads its attributes on any data reply. If any key is not "Success", field errors
     * are shown and handling stops. Otherwise the values go back to the host, and the success
     * dialog appears only after an explicit submit. A JSON parse error shows an error dialog but
     * still updates the host; an API exception shows its message resource.
     */
    private void handleAddingTrackerResponse(Object data) {
        boolean allDataAreSet = this.allDataAreSet;
        this.allDataAreSet = false;
        AsyncResult result = (AsyncResult) data;
        if (result.getData() != null) {
            boolean hasError = false;
            this.mCallback.reloadAttributes();
            try {
                hasError = this.hasInvalidResult((JSONObject) result.getData());
                if (hasError) {
                    this.allDataAreSet = false;
                    this.showExceptionForUnsuccessfulAttributes((JSONObject) result.getData(), allDataAreSet);
                    return;
                }

                JSONObject newObject = (JSONObject) result.getData();
                String newId = null;
                Iterator iterator = newObject.keys();

                while (iterator.hasNext()) {
                    newId = (String) newObject.get((String) iterator.next());
                }

                this.allDataAreSet = false;
            } catch (JSONException e) {
                this.showException(this.getString(R.string.json_parse_exception));
                e.printStackTrace();
            }

            this.updateData((JSONObject) result.getData());
            if (allDataAreSet) {
                this.showDeviceRegistrationSuccessDialog();
            }
        } else if (result.getApiException() != null) {
            this.showException(this.getString(result.getApiException().getMessageResourceId()));
        }

    }

    /**
     * Skipped in smartphone mode. The title depends on the setup checkbox, and basic setup or a
     * checked SMS box adds the three follow-up hints to the message.
     */
    private void showDeviceRegistrationSuccessDialog() {
        if (this.smartPhoneEditingMode) {
            return;
        }

        if(this.chkBaseSetup == null){
            return;
        }

        boolean isFullConfig = this.chkBaseSetup.isChecked();
        String title = this.getString(isFullConfig ? R.string.basic_registration_completed : R.string.preconfiguration_completed);
        String message;
        if (isFullConfig || smsCb.isChecked()) {
            message =
                    "\n" + title + "\n" +
                            "\n\n\n" + this.getString(R.string.personal_tracker) +
                            "\n\n\n" + this.getString(R.string.car_tracker) +
                            "\n\n\n" + this.getString(R.string.see_on_map) + "\n";
        } else {

            message =
                    "\n" + title + "\n";
        }

        // The dialog is dismissed before anything else runs. The negative button tells the host
        // the attributes are set, but only in full setup; the positive button opens the map.
        CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            public void onClick(CustomDialog dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    // negative button
                    case -2:
                        if (!NewVehicleInstallationFragment.this.chkBaseSetup.isChecked())
                            NewVehicleInstallationFragment.this.mCallback.attributesAreSet();
                        break;
                    // positive button
                    case -1:
                        NewVehicleInstallationFragment.this.mCallback.showMap();
                        break;
                    default:
                }
            }
        };
        CustomDialog alertDialog = UiUtil.createCustomDialog(this.getActivity());
        alertDialog.setPositiveButton(this.getString(R.string.ok), listener);
        alertDialog.setNegativeButton(this.getString(R.string.tariffs_continue), listener);
        // "Continue" (on to the SMS step) is offered only in full setup.
        alertDialog.setNegativeButtonVisible(!this.chkBaseSetup.isChecked());
        alertDialog.setTitle(this.getString(R.string.congratulations));
        alertDialog.setSimpleText(true);
        alertDialog.setMessage(message);
        alertDialog.setStyle(0, R.style.AlertDialogTheme);
        alertDialog.show(this.getActivity().getSupportFragmentManager(), "custom_dialog_fragment");

    }

    /**
     * For each attribute key present in the server reply, the current field value is passed to the
     * host. An absent key sends "" for text attributes and "0" for fuel ones. A present Image key
     * also refreshes the preview. It returns at once if the views are already cleared.
     */
    private void updateData(JSONObject result) {
        if (deviceName == null) {
            return;
        }

        if (result.has(Attribute.AttributeType.Name.name())) {
            this.mCallback.setName(this.deviceName.getText().toString());
        } else {
            this.mCallback.setName("");
        }

        if (result.has(Attribute.AttributeType.Image.name())) {
            this.mCallback.setPhoto(this.photoValue);
            this.updatePhotoAttribute();
        } else {
            this.mCallback.setPhoto("");
        }

        if (result.has(Attribute.AttributeType.DeviceId.name())) {
            this.mCallback.setDeviceId(this.deviceId.getText().toString());
        } else {
            this.mCallback.setDeviceId("");
        }

        if (result.has(Attribute.AttributeType.Phone.name())) {
            this.mCallback.setPhone(this.phoneNumber.getText().toString());
        } else {
            this.mCallback.setPhone("");
        }

        if (result.has(Attribute.AttributeType.Password.name())) {
            this.mCallback.setPassword(this.inputPdwRButton.isChecked() ? this.password.getText().toString() : "");
        } else {
            this.mCallback.setPassword("");
        }

        if (result.has(Attribute.AttributeType.ApnName.name())) {
            this.mCallback.setApnName(this.apnName.getText().toString());
        } else {
            this.mCallback.setApnName("");
        }

        if (result.has(Attribute.AttributeType.ApnUser.name())) {
            this.mCallback.setApnUserName(this.apnUserName.getText().toString());
        } else {
            this.mCallback.setApnUserName("");
        }

        if (result.has(Attribute.AttributeType.ApnPassword.name())) {
            this.mCallback.setApnUserPassword(this.apnUserPassword.getText().toString());
        } else {
            this.mCallback.setApnUserPassword("");
        }

        if (result.has(Attribute.AttributeType.VehicleKind.name())) {
            this.mCallback.setVehicleKind(this.mObjectVehicleKind);
        } else {
            this.mCallback.setVehicleKind("");
        }

        if (result.has(Attribute.AttributeType.FuelType.name())) {
            this.mCallback.setFuelType(this.mObjectFuelType);
        } else {
            this.mCallback.setFuelType("0");
        }

        if (result.has(Attribute.AttributeType.FuelTankVolume.name())) {
            this.mCallback.setTankVolume(this.etTankVolume.getText().toString());
        } else {
            this.mCallback.setTankVolume("0");
        }

        if (result.has(Attribute.AttributeType.FuelTankGasVolume.name())) {
            this.mCallback.setGasTankVolume(this.etGasTankVolume.getText().toString());
        } else {
            this.mCallback.setGasTankVolume("0");
        }

        if (result.has(Attribute.AttributeType.FuelSpentStandart.name())) {
            this.mCallback.setStandard100km(this.etStandard100km.getText().toString());
        } else {
            this.mCallback.setStandard100km("0");
        }

        if (result.has(Attribute.AttributeType.FuelSpentStandartGas.name())) {
            this.mCallback.setStandard1m31km(this.etStandard1m31km.getText().toString());
        } else {
            this.mCallback.setStandard1m31km("0");
        }

        // Both the per-hour and the cubic-metre fields are keyed on FuelSpentStandartMH, so one
        // key in the reply decides both.
        if (result.has(Attribute.AttributeType.FuelSpentStandartMH.name())) {
            this.mCallback.setStandard1hr(this.etStandard1hr.getText().toString());
        } else {
            this.mCallback.setStandard1hr("0");
        }

        if (result.has(Attribute.AttributeType.FuelSpentStandartMH.name())) {
            this.mCallback.setStandard1m3(this.etStandard1m3.getText().toString());
        } else {
            this.mCallback.setStandard1m3("0");
        }


    }

    public void onLoaderReset(Loader loader) {
    }

    /**
     * The Handler is bound to the calling thread's looper, so the error dialog is shown on a later
     * turn of that loop rather than inside the current call.
     */
    public void showException(String sException) {
        Handler timeoutFromTheServer = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        NewVehicleInstallationFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                UiUtil.showSimpleDialog(NewVehicleInstallationFragment.this.getActivity(), sException);
                            }
                        });
                    default:
                }
            }
        };
        timeoutFromTheServer.sendEmptyMessage(1);
    }

    /**
     * True as soon as any value is not the string "Success"; a non-string value counts as a
     * failure too. For example {"Name":"Success","DeviceId":"X"} gives true, and an empty object
     * gives false.
     */
    private boolean hasInvalidResult(JSONObject result) throws JSONException {
        Iterator<String> iterator = result.keys();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!result.get(key).equals("Success")) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each failed key it shows a toast with the key and value, maps the value to a message
     * through TrackerType.getResponseId and sets that message as the error on the matching field.
     * A failed Image brings back the stored photo, or "" for none. The first failing field, in the
     * JSON's key order, takes focus, but only after an explicit submit.
     */
    private void showExceptionForUnsuccessfulAttributes(JSONObject result, boolean allDataAreSet) throws JSONException {
        Iterator<String> iterator = result.keys();
        EditText errorView = null;

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!result.get(key).equals("Success")) {
                int exception = TrackerType.getResponseId(result.getString(key));
                Toast.makeText(this.getActivity(), this.getString(R.string.attibute_incorrect) + " " + key + " " + result.get(key), Toast.LENGTH_LONG).show();
                String stringException = this.getString(exception);
                if (key.equals(Attribute.AttributeType.Image.name())) {
                    String storedPhoto = this.mAttributes.get(Attribute.AttributeType.Image.name()).getValue();
                    this.photoValue = storedPhoto != null ? storedPhoto : "";
                    this.updatePhotoAttribute();
                }

                if (key.equals(Attribute.AttributeType.Name.name())) {
                    this.deviceName.setError(stringException);
                    if (errorView == null) {
                        errorView = this.deviceName;
                    }
                }

                if (key.equals(Attribute.AttributeType.DeviceId.name())) {
                    this.deviceId.setError(stringException);
                    if (errorView == null) {
                        errorView = this.deviceId;
                    }
                }

                if (key.equals(Attribute.AttributeType.Phone.name())) {
                    this.phoneNumber.setError(stringException);
                    if (errorView == null) {
                        errorView = this.phoneNumber;
                    }
                }

                if (key.equals(Attribute.AttributeType.Password.name())) {
                    this.password.setError(stringException);
                    if (errorView == null) {
                        errorView = this.password;
                    }
                }

                if (key.equals(Attribute.AttributeType.ApnName.name())) {
                    this.apnName.setError(stringException);
                    if (errorView == null) {
                        errorView = this.apnName;
                    }
                }

                if (key.equals(Attribute.AttributeType.ApnUser.name())) {
                    this.apnUserName.setError(stringException);
                    if (errorView == null) {
                        errorView = this.apnUserName;
                    }
                }

                if (key.equals(Attribute.AttributeType.ApnPassword.name())) {
                    this.apnUserPassword.setError(stringException);
                    if (errorView == null) {
                        errorView = this.apnUserPassword;
                    }
                }
            }
        }

        if (errorView != null && allDataAreSet) {
            errorView.requestFocus();
        }

    }

    /**
     * Hides and empties the error label before a new submit.
     */
    public void hideException() {
        this.mException.setVisibility(View.GONE);
        this.mException.setText("");
    }

    /**
     * Called when the host receives the vehicle kind values; the picker is rebuilt from them.
     */
    public void fillFieldsWithVehicleKindAttributeValuesFromServer(Map<String, AttributeValue> attributeValues) {
        this.mVehicleKindAttributeValues = attributeValues;
        this.updateVehicleKindAttribute();
    }

    /**
     * In basic setup only the layout is redone, which keeps fuel hidden. In full setup the fuel
     * picker and standards are rebuilt with the new values.
     */
    public void fillFieldsWithFuelTypeAttributeValuesFromServer(Map<String, AttributeValue> attributeValues) {
        this.mFuelTypeAttributeValues = attributeValues;
        boolean isBaseTracker = AppSettings.getBooleanKey("base_tracker_setup_mode", true);
        if(isBaseTracker){
            this.setBaseTrackerModeVisibility();
        } else {
            this.updateFuelAttributes();
        }
    }

    /**
     * Stores the map that every other method reads. With no attributes, the phone, password and
     * APN blocks are hidden. Name, photo and device id are filled in both modes, while the rest is
     * filled only in full setup, before visibility is applied.
     */
    public void fillFieldsWithNewObjectAttributesFromServer(Map<String, Attribute> attrs) {
        this.mAttributes = attrs;
        if (attrs == null || attrs.size() == 0) {
            this.phoneContainer.setVisibility(View.GONE);
            this.passwordContainer.setVisibility(View.GONE);
            this.apnContainer.setVisibility(View.GONE);
        }

        this.updateNameAttribute();
        this.updateImageAttribute();
        this.updateDeviceIdAttribute();

        boolean isBaseTracker = AppSettings.getBooleanKey("base_tracker_setup_mode", true);
        if(isBaseTracker){
            this.setBaseTrackerModeVisibility();
        } else {
            this.updateVehicleKindAttribute();
            this.updateFuelAttributes();
            this.updateTrackerTypeAttribute();
            this.updatePasswordAttribute();
            this.updateApnAttributes();
            this.updatePhoneAttribute();
            this.setBaseTrackerModeVisibility();
        }
    }

    /**
     * Always shows the name field and starts from the "noname" text, which is replaced only by a
     * non-empty stored name.
     */
    private void updateNameAttribute() {
        this.deviceNameContainer.setVisibility(View.VISIBLE);
        this.deviceName.setEnabled(this.objectAttributesCanBeChanged);
        this.deviceName.setText(this.getString(R.string.noname));
        if (this.mAttributes == null) {
            return;
        }

        if (this.mAttributes.containsKey(Attribute.AttributeType.Name.name())) {
            if (!this.mAttributes.get(Attribute.AttributeType.Name.name()).getValue().isEmpty()) {
                this.deviceName.setText(this.mAttributes.get(Attribute.AttributeType.Name.name()).getValue());
            }
        }

    }

    /**
     * Shows the current photo and routes the edit and delete buttons to this fragment's onClick,
     * enabled only when object attributes can change.
     */
    private void updateImageAttribute() {
        this.updatePhotoAttribute();
        this.photoContainer.setVisibility(View.VISIBLE);
        this.photoEditButton.setOnClickListener(this);
        this.photoDeleteButton.setOnClickListener(this);
        this.photoEditButton.setEnabled(this.objectAttributesCanBeChanged);
        this.photoDeleteButton.setEnabled(this.objectAttributesCanBeChanged);
    }

    /**
     * Works like updateFuelType for the vehicle kind, inside the object type container. The
     * default text is R.string.type_tracker, and a non-empty stored value replaces it. The
     * selected index is the entry whose id equals that value, and 0 when none does.
     */
    private void updateVehicleKindAttribute() {
        if(this.objectTypeContainer == null){
            return;
        }

        String vehicleKind = this.getString(R.string.type_tracker);
        View vehicleType = this.objectTypeContainer.findViewById(R.id.object_type);
        TextView txtOpt = vehicleType.findViewById(R.id.layout_txt_opt);
        NumberPicker picker = vehicleType.findViewById(R.id.text_picker_opt);
        this.textPickerVehicleKind = picker;
        txtOpt.setEnabled(this.objectAttributesCanBeChanged);
        picker.setEnabled(this.trackerAttributesCanBeChanged);
        if (this.mAttributes.containsKey(Attribute.AttributeType.VehicleKind.name())) {
            if (!this.mAttributes.get(Attribute.AttributeType.VehicleKind.name()).getValue().isEmpty()) {
                vehicleKind = this.mAttributes.get(Attribute.AttributeType.VehicleKind.name()).getValue();
            }

            if (this.mVehicleKindAttributeValues != null && this.mVehicleKindAttributeValues.size() > 0) {
                txtOpt.setVisibility(View.GONE);
                picker.setVisibility(View.VISIBLE);
                this.mVehicleKindValues = new String[this.mVehicleKindAttributeValues.size()];
                int i = 0;
                int indexToSelect = 0;

                Iterator iterator;
                AttributeValue att;
                for (iterator = this.mVehicleKindAttributeValues.entrySet().iterator(); iterator.hasNext(); ++i) {
                    Map.Entry<String, AttributeValue> entry = (Map.Entry) iterator.next();
                    att = (AttributeValue) entry.getValue();
                    this.mVehicleKindValues[i] = att.getName();
                    if (vehicleKind.equals(att.getId())) {
                        indexToSelect = i;
                    }
                }

                picker.setMaxValue(this.mVehicleKindValues.length - 1);
                picker.setMinValue(0);
                picker.setWrapSelectorWheel(false);
                picker.setDisplayedValues(this.mVehicleKindValues);
                picker.setValue(indexToSelect);
                this.addListenersToVehicleKindNumberPickerView();
            } else {
                txtOpt.setVisibility(View.VISIBLE);
                picker.setVisibility(View.GONE);
                txtOpt.setText(vehicleKind);
            }
        } else {
            txtOpt.setVisibility(View.GONE);
            picker.setVisibility(View.GONE);
            if (this.mAttributes.get(Attribute.AttributeType.VehicleKind.name()) != null) {
                this.mAttributes.get(Attribute.AttributeType.VehicleKind.name()).setValue("Tracker");
            }
        }

    }

    /**
     * The same position-to-id mapping as the fuel picker, where the last name match wins, writing
     * to mObjectVehicleKind and the VehicleKind attribute. When the wheel comes to rest, the
     * values are saved to the server.
     */
    private void addListenersToVehicleKindNumberPickerView() {
        this.textPickerVehicleKind.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String selectedVehicleKind = NewVehicleInstallationFragment.this.mVehicleKindValues[newVal];
                AttributeValue foundValue = null;

                Map.Entry entry;
                AttributeValue value;
                for (Iterator iterator = NewVehicleInstallationFragment.this.mVehicleKindAttributeValues.entrySet().iterator(); iterator.hasNext(); foundValue = value) {
                    entry = (Map.Entry) iterator.next();
                    value = (AttributeValue) entry.getValue();
                    if (!selectedVehicleKind.equals(value.getName())) {
                        value = foundValue;
                    }
                }

                if (foundValue != null) {
                    NewVehicleInstallationFragment.this.mObjectVehicleKind = foundValue.getId();
                    ((Attribute) NewVehicleInstallationFragment.this.mAttributes.get(Attribute.AttributeType.VehicleKind.name())).setValue(NewVehicleInstallationFragment.this.mObjectVehicleKind);
                }

            }
        });
        this.textPickerVehicleKind.setOnScrollListener(new NumberPicker.OnScrollListener() {
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                    case SCROLL_STATE_TOUCH_SCROLL:
                    default:
                        break;
                    case SCROLL_STATE_IDLE:
                        NewVehicleInstallationFragment.this.saveAttributesToServer();
                }
            }
        });
    }

    /**
     * Decodes only when the value differs from the last one shown; for example, saving the same
     * Base64 string twice decodes it once. A bitmap that fails to decode leaves the old image in
     * place. An empty value shows the no-photo label and hides delete, and the reset of
     * oldPhotoValue makes the next photo decode.
     */
    private void updatePhotoAttribute() {
        if (this.photoValue != null && !this.photoValue.isEmpty()) {
            if (!this.photoValue.equals(this.oldPhotoValue)) {
                this.oldPhotoValue = this.photoValue;
                Bitmap bitmap = UiUtil.getBitmapFromBase64(this.oldPhotoValue);
                if (bitmap != null) {
                    bitmap = UiUtil.scaleBitmapToDimen(bitmap, this.photoViewSize);
                    this.photo.setImageBitmap(bitmap);
                }
            }

            this.photo.setVisibility(View.VISIBLE);
            this.noPhotoLabel.setVisibility(View.GONE);
            this.photoDeleteButton.setVisibility(View.VISIBLE);
        } else {
            this.oldPhotoValue = "";
            this.photo.setVisibility(View.GONE);
            this.noPhotoLabel.setVisibility(View.VISIBLE);
            this.photoDeleteButton.setVisibility(View.GONE);
        }

    }

    /**
     * A non-empty stored id fills the field, and an absent attribute clears it. The container is
     * always shown, and editing and scanning follow the tracker flag.
     */
    private void updateDeviceIdAttribute() {
        if (this.mAttributes != null && this.mAttributes.containsKey(Attribute.AttributeType.DeviceId.name())) {
            if (!this.mAttributes.get(Attribute.AttributeType.DeviceId.name()).getValue().isEmpty()) {
                this.deviceId.setText(this.mAttributes.get(Attribute.AttributeType.DeviceId.name()).getValue());
            }
        } else {
            this.deviceId.setText("");
        }

        this.deviceIdContainer.setVisibility(View.VISIBLE);
        this.deviceId.setEnabled(this.trackerAttributesCanBeChanged);
        this.imeiScanButton.setOnClickListener(this);
    }

    /**
     * Fills the phone only while the field is empty, so a number the user typed survives a later
     * refresh from the server.
     */
    private void updatePhoneAttribute() {
        if (this.mAttributes.containsKey(Attribute.AttributeType.Phone.name())) {
            if (this.phoneNumber.getText().toString().isEmpty() && !this.mAttributes.get(Attribute.AttributeType.Phone.name()).getValue().isEmpty()) {
                this.phoneNumber.setText(this.mAttributes.get(Attribute.AttributeType.Phone.name()).getValue());
            }

            this.phoneContainer.setVisibility(View.VISIBLE);
            this.phoneNumber.setEnabled(this.trackerAttributesCanBeChanged);
        } else {
            this.phoneContainer.setVisibility(View.GONE);
        }

    }

    /**
     * The APN block shows when any of the three APN attributes exists. Each field is enabled by
     * the tracker flag and filled only while it is empty, so typed values are kept.
     */
    private void updateApnAttributes() {
        if (this.mAttributes.containsKey(Attribute.AttributeType.ApnName.name()) || this.mAttributes.containsKey(Attribute.AttributeType.ApnUser.name()) || this.mAttributes.containsKey(Attribute.AttributeType.ApnPassword.name())) {
            this.apnContainer.setVisibility(View.VISIBLE);
            this.apnContainer.setEnabled(this.trackerAttributesCanBeChanged);
            if (this.mAttributes.containsKey(Attribute.AttributeType.ApnName.name())) {
                this.apnName.setEnabled(this.trackerAttributesCanBeChanged);
                if (this.apnName.getText().toString().isEmpty() && !this.mAttributes.get(Attribute.AttributeType.ApnName.name()).getValue().isEmpty()) {
                    this.apnName.setText(this.mAttributes.get(Attribute.AttributeType.ApnName.name()).getValue());
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.ApnUser.name())) {
                this.apnUserName.setEnabled(this.trackerAttributesCanBeChanged);
                if (this.apnUserName.getText().toString().isEmpty() && !this.mAttributes.get(Attribute.AttributeType.ApnUser.name()).getValue().isEmpty()) {
                    this.apnUserName.setText(this.mAttributes.get(Attribute.AttributeType.ApnUser.name()).getValue());
                }
            }

            if (this.mAttributes.containsKey(Attribute.AttributeType.ApnPassword.name())) {
                this.apnUserPassword.setEnabled(this.trackerAttributesCanBeChanged);
                if (this.apnUserPassword.getText().toString().isEmpty() && !this.mAttributes.get(Attribute.AttributeType.ApnPassword.name()).getValue().isEmpty()) {
                    this.apnUserPassword.setText(this.mAttributes.get(Attribute.AttributeType.ApnPassword.name()).getValue());
                }
            }
        } else {
            this.apnContainer.setVisibility(View.GONE);
        }

    }

    /**
     * The tracker type text is filled only while it is empty, so a name the host already set in
     * onActivityCreated is kept.
     */
    private void updateTrackerTypeAttribute() {
        if (this.mAttributes.containsKey(Attribute.AttributeType.TrackerType.name())) {
            if (this.selectedTrackerTV.getText().toString().isEmpty() && !this.mAttributes.get(Attribute.AttributeType.TrackerType.name()).getValue().isEmpty()) {
                this.selectedTrackerTV.setText(this.mAttributes.get(Attribute.AttributeType.TrackerType.name()).getValue());
            }

            this.selectedTrackerTV.setVisibility(View.VISIBLE);
            this.selectedTrackerTV.setEnabled(this.trackerAttributesCanBeChanged);
        } else {
            this.selectedTrackerTV.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the password only while the field is empty, and shows its container only when a
     * Password attribute exists.
     */
    private void updatePasswordAttribute() {
        if (this.mAttributes.containsKey(Attribute.AttributeType.Password.name())) {
            if (this.password.getText().toString().isEmpty() && !this.mAttributes.get(Attribute.AttributeType.Password.name()).getValue().isEmpty()) {
                this.password.setText(this.mAttributes.get(Attribute.AttributeType.Password.name()).getValue());
            }

            this.passwordContainer.setVisibility(View.VISIBLE);
            this.password.setEnabled(this.trackerAttributesCanBeChanged);
        } else {
            this.passwordContainer.setVisibility(View.GONE);
        }

    }

    private void bindEls() {
        this.trackerTypeHeader = (View) this.getView().findViewById(R.id.tracker_info_header);
        this.trackerListBtn = (View) this.getView().findViewById(R.id.tracker_list);
        this.mException = (TextView) this.getView().findViewById(R.id.exception_tv);
        this.balanceCb = (CheckBox) this.getView().findViewById(R.id.balance_cb);
        this.internetCb = (CheckBox) this.getView().findViewById(R.id.internet_cb);
        this.smsCb = (CheckBox) this.getView().findViewById(R.id.sms_cb);
        this.skipSMSCb = (CheckBox) this.getView().findViewById(R.id.skip_sms);
        this.selectedTrackerTV = (TextView) this.getView().findViewById(R.id.first_text_view);
        this.deviceNameContainer = (View) this.getView().findViewById(R.id.device_name_container);
        this.objectTypeContainer = (View) this.getView().findViewById(R.id.object_type_container);
        this.layoutFuel = (View) this.getView().findViewById(R.id.fuel_layout);
        this.phoneContainer = (View) this.getView().findViewById(R.id.phone_container);
        this.photoContainer = (View) this.getView().findViewById(R.id.photo_container);
        this.deviceIdContainer = (View) this.getView().findViewById(R.id.imei_container);
        this.passwordContainer = (View) this.getView().findViewById(R.id.password_container);
        this.apnContainer = (View) this.getView().findViewById(R.id.apn_container);
        this.deviceName = (EditText) this.getView().findViewById(R.id.device_name);
        this.deviceId = (EditText) this.getView().findViewById(R.id.device_id);
        this.password = (EditText) this.getView().findViewById(R.id.password);
        this.phoneNumber = (EditText) this.getView().findViewById(R.id.phone_number);
        this.apnName = (EditText) this.getView().findViewById(R.id.apn_name);
        this.apnUserName = (EditText) this.getView().findViewById(R.id.apn_user_name);
        this.apnUserPassword = (EditText) this.getView().findViewById(R.id.apn_user_password);
        this.imeiScanButton = (ImageView) this.getView().findViewById(R.id.imei_scan_button);
        this.photo = (ImageView) this.getView().findViewById(R.id.device_photo);
        this.photoEditButton = (ImageView) this.getView().findViewById(R.id.photo_edit_button);
        this.photoDeleteButton = (ImageView) this.getView().findViewById(R.id.photo_delete_button);
        this.defaultPdwRButton = (RadioButton) this.getView().findViewById(R.id.radio_button_default);
        this.inputPdwRButton = (RadioButton) this.getView().findViewById(R.id.radio_button_input_pwd);
        this.scrollView = (ScrollView) this.getView().findViewById(R.id.scroll_view);
        this.chkBaseSetup = (CheckBox) this.getView().findViewById(R.id.base_setup);
        this.noPhotoLabel = (TextView) this.getView().findViewById(R.id.no_photo_label);
    }

    private void setOnClickListeners() {
        this.getView().findViewById(R.id.balance_cb).setOnClickListener(this);
        this.getView().findViewById(R.id.internet_cb).setOnClickListener(this);
        this.getView().findViewById(R.id.sms_cb).setOnClickListener(this);
        this.getView().findViewById(R.id.skip_sms).setOnClickListener(this);
        this.getView().findViewById(R.id.radio_button_default).setOnClickListener(this);
        this.getView().findViewById(R.id.radio_button_input_pwd).setOnClickListener(this);
    }

    private void setOnValueChangeListeners() {
        this.deviceName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NewVehicleInstallationFragment.this.mAttributes.get(Attribute.AttributeType.Name.name()).setValue(String.valueOf(NewVehicleInstallationFragment.this.deviceName.getText()));
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.deviceId.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NewVehicleInstallationFragment.this.mAttributes.get(Attribute.AttributeType.DeviceId.name()).setValue(String.valueOf(NewVehicleInstallationFragment.this.deviceId.getText()));
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void focusOnView(final View view) {
        (new Handler()).post(new Runnable() {
            public void run() {
                NewVehicleInstallationFragment.this.scrollView.scrollTo(0, view.getBottom());
            }
        });
    }

    static final class ModuleInstallProgressListener implements InstallStatusListener {
        @Override
        public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
            // Calculate the progress.
            ModuleInstallStatusUpdate.ProgressInfo progressInfo = update.getProgressInfo();
            if (progressInfo != null) {
                long progress =
                        progressInfo.getBytesDownloaded() * 100 / progressInfo.getTotalBytesToDownload();
            }

            isTerminateState(update.getInstallState());
        }

        // Canceled, completed or failed install state.
        public boolean isTerminateState(int installState) {
            return installState == 3
                    || installState == 4
                    || installState == 5;
        }
    }
}
