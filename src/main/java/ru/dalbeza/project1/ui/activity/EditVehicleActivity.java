/*
 * Lets the user view and edit the attributes of one vehicle, which is looked up by the
 * "vehicle_id" intent extra. Loaded attributes are kept in mMap-free form as mAttributes, keyed by
 * name, and shown in AttributesFragment. The fragments call back through AttributeHandlerListener
 * to open an editor, read attributes and submit new values. TrackerType is edited with radio
 * buttons and needs the tracker type list first, loaded by loader 3. Every other attribute gets a
 * text editor. A save runs loader 4; on success, message 3 pops the editor and restarts loaders 2
 * and 20. Loader results are acted on through the Handler, so fragment changes run after
 * onLoadFinished returns rather than inside it.
 */
package ru.dalbeza.project1.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.controller.loader.EditAttributeLoader;
import ru.dalbeza.project1.controller.loader.TrackerTypeLoader;
import ru.dalbeza.project1.controller.loader.UpdateVehicleLoader;
import ru.dalbeza.project1.controller.loader.VehicleAttributesLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.fragments.AttributesFragment;
import ru.dalbeza.project1.ui.fragments.EditAttributeFragment;
import ru.dalbeza.project1.ui.fragments.EditAttributeRButtonsFragment;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

public class EditVehicleActivity extends BaseActivity implements
        AttributeHandlerListener,
        LoaderManager.LoaderCallbacks {
    /**
     * Bundle key for the edited attribute copy that updateAttribute passes to loader 4;
     * onCreateLoader reads it back for EditAttributeLoader.
     */
    public static final String ATTR_KEY = "attr_key";

    private Vehicle mVehicle;
    private ArrayList<TrackerType> mTrackerTypes;
    /**
     * Null until loader 2 delivers or state is restored; onResume uses that null to decide whether
     * to start loading.
     */
    private Map<String, Attribute> mAttributes;
    /**
     * Holds the editor title while loader 3 fetches tracker types, so message 1 can open the
     * radio-button editor with the title that was asked for.
     */
    private String titleCache;

    /**
     * Message 1 opens the tracker-type editor once types have arrived, message 2 shows the loaded
     * attributes, and message 3 closes the editor after a save and reloads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                showEditAttributeRButtonFragment(Attribute.AttributeType.TrackerType.name(), titleCache);
                break;

            case 2:
                // When no fragment has the tag, the lookup gives null and the call throws; the
                // catch then adds a new attributes fragment instead, which presumably reads its
                // data from this activity.
                try {
                    ((AttributesFragment) getSupportFragmentManager()
                            .findFragmentByTag("attributes_fragment"))
                            .showAttributes(mAttributes);
                } catch (Exception e) {
                    showAttributesFragments();
                }
                break;

            case 3:
                // Pops the editor that was pushed on the back stack, then refetches the attributes
                // (loader 2) and runs UpdateVehicleLoader (loader 20).
                onBackPressed();
                getSupportLoaderManager().restartLoader(2, null, EditVehicleActivity.this);
                getSupportLoaderManager().restartLoader(20, null, EditVehicleActivity.this);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_edit_vehicle);
        actionBarWithBackButton(true);

        // -1 when the extra is absent; if no vehicle is found, the early return keeps the rest of
        // the activity from running with a null mVehicle.
        final int vehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), vehicleId);
        if (mVehicle == null) {
            Log.e(Utils.getMethodName(), "Vehicle with id " + vehicleId + " does not exist");
            Toast.makeText(this, R.string.object_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The "new_tracker" hint is shown once, and the extra is then removed so later reads of
        // this intent no longer see it.
        if(getIntent().getExtras().containsKey("new_tracker")){
            Toast.makeText(this, getString(R.string.message_you_can_edit_tracker), Toast.LENGTH_LONG).show();
            getIntent().removeExtra("new_tracker");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (mAttributes != null && !mAttributes.isEmpty()) {
                // Each attribute is stored under its own name, but onRestoreInstanceState looks
                // keys up only by AttributeType names. So an attribute comes back only if its name
                // equals an enum constant's name.
                for (Map.Entry<String, Attribute> mAttribute : mAttributes.entrySet()) {
                    outState.putParcelable(mAttribute.getValue().getName(), mAttribute.getValue());
                }
            }
            if (mTrackerTypes != null && !mTrackerTypes.isEmpty()) {
                outState.putParcelableArrayList("p_tracker_types", mTrackerTypes);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The map is rebuilt only from keys that match enum names; if none match, it stays
            // null and onResume loads from the server again.
            for (Attribute.AttributeType aType : Attribute.AttributeType.values()) {
                if (savedInstanceState.containsKey(aType.name())) {
                    if (mAttributes == null) {
                        mAttributes = new HashMap<>();
                    }
                    mAttributes.put(aType.name(), (Attribute) savedInstanceState.getParcelable(aType.name()));
                }
            }
            if (savedInstanceState.containsKey("p_tracker_types")) {
                mTrackerTypes = savedInstanceState.getParcelableArrayList("p_tracker_types");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader 2 and its last result, instead of starting a new
        // request as restartLoader would.
        if (mAttributes == null) {
            getSupportLoaderManager().initLoader(2, null, this);
        }
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        switch (id) {

        case 2:
            showProgressDialog();
            return new VehicleAttributesLoader(this, mVehicle.id);
        case 4:
            showProgressDialog();
            // args must hold ATTR_KEY; updateAttribute is the caller that restarts loader 4 with
            // such a bundle.
            return new EditAttributeLoader(this, (Attribute) args.getParcelable(ATTR_KEY));

        case 3:
            showProgressDialog();
            return new TrackerTypeLoader(this, mVehicle.id);
        case 20:
            return new UpdateVehicleLoader(this, mVehicle.id);
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object dataObject) {
        // Runs for every loader, including loader 20, which never showed the dialog.
        hideProgressDialog();
        switch (loader.getId()) {

        case 2:
            handleGetAttributesData(dataObject);
            break;
        case 4:
            handleChangedAttributeData(dataObject);
            break;

        case 3:
            handleTrackerTypesData(dataObject);
            break;
        case 20:
            handleUpdateVehicleData(dataObject);
            break;
        }
    }

    /**
     * Receives the result of loader 20, which is restarted after each successful attribute save.
     */
    private void handleUpdateVehicleData(Object dataObject) {
        final AsyncResult<Boolean> result = (AsyncResult) dataObject;
        if (result.getData() != null) {
            Boolean data = result.getData();
        }  else {
            ApiException exception = result.getApiException();
        }
    }

    /**
     * On success the map entry is replaced by the saved attribute from the server, and message 3
     * closes the editor. An error goes to the text editor, or is shown as a toast when that editor
     * is not open.
     */
    private void handleChangedAttributeData(final Object dataObject) {
        final AsyncResult<Attribute> result = (AsyncResult<Attribute>) dataObject;
        if (result.getData() != null) {
            mAttributes.put(result.getData().getName(), result.getData());
            handler.sendEmptyMessage(3);
            Toast.makeText(this, getString(R.string.message_success), Toast.LENGTH_SHORT).show();
        } else if (result.getApiException() != null) {
            try {
                ((EditAttributeFragment) getSupportFragmentManager()
                        .findFragmentByTag("edit_attribute_fragment"))
                        .showException(getString(result.getApiException().getMessageResourceId()));
            } catch (Exception e) {
                Toast.makeText(this, getString(result.getApiException().getMessageResourceId()),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleGetAttributesData(final Object dataObject) {
        final AsyncResult<Map<String, Attribute>> result = (AsyncResult<Map<String, Attribute>>) dataObject;
        if (result.getData() != null) {
            // The whole map is replaced with the server's copy; message 2 then refreshes the list
            // or creates it.
            mAttributes = result.getData();
            handler.sendEmptyMessage(2);
        } else if (result.getApiException() != null) {
            Toast.makeText(this, getString(result.getApiException().getMessageResourceId()),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void handleTrackerTypesData(Object dataObject) {
        AsyncResult<ArrayList<TrackerType>> result = (AsyncResult<ArrayList<TrackerType>>) dataObject;
        if (result.getData() != null) {
            // Message 1 calls showEditAttributeRButtonFragment again, now with a non-null list,
            // using the title stored in titleCache.
            mTrackerTypes = result.getData();
            handler.sendEmptyMessage(1);
        } else if (result.getApiException() != null) {
            Toast.makeText(this, getString(result.getApiException().getMessageResourceId()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
    }

    /**
     * An existing tagged fragment is reused. The replace is not added to the back stack, so this
     * list stays the base content of details_container.
     */
    private void showAttributesFragments() {
        AttributesFragment fragment = (AttributesFragment) getSupportFragmentManager()
                .findFragmentByTag("attributes_fragment");
        if (fragment == null) {
            fragment = new AttributesFragment();
        }
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.details_container, fragment, "attributes_fragment");
        fragmentTransaction.commit();
    }


    private void showEditAttributeFragment(String attributeId, String attrTitle) {
        // An editor already held under the tag is reused with the arguments it was first created
        // with; new ones are built only when none exists.
        EditAttributeFragment fragment = (EditAttributeFragment) getSupportFragmentManager()
                .findFragmentByTag("edit_attribute_fragment");
        if (fragment == null) {

            fragment = EditAttributeFragment.newInstance(getTechnicalExtras(attributeId, attrTitle));
        }
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.details_container, fragment, "edit_attribute_fragment");
        // Back, including the onBackPressed call in message 3, returns from the editor to the
        // attributes list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showEditAttributeRButtonFragment(String attributeId, String attrTitle) {
        // On the first call, e.g. a tap on TrackerType "Type", the title is stored, loader 3 is
        // restarted and the method returns. handleTrackerTypesData then sends message 1, which
        // re-enters here with the list set.
        if(mTrackerTypes == null){
            this.titleCache = attrTitle;
            getSupportLoaderManager().restartLoader(3, null, this);
            return;
        }
        EditAttributeRButtonsFragment fragment = (EditAttributeRButtonsFragment) getSupportFragmentManager()
                .findFragmentByTag("edit_attribute_r_button_fragment");
        if (fragment == null) {

            fragment = EditAttributeRButtonsFragment.newInstance(getTechnicalExtras(attributeId, attrTitle));
        }
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.details_container, fragment, "edit_attribute_r_button_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Flags are marked only by key presence, with empty values: Phone gets both
     * "has_phone_listener" and "input_type_number", DeviceId gets only "input_type_number", and
     * all other ids get neither.
     */
    private Bundle getTechnicalExtras(final String attributeId, final String attrTitle){
        Bundle extras = new Bundle();
        extras.putString("attribute_title", attrTitle);
        extras.putString("attribute_id", attributeId);
        if(attributeId.equals(Attribute.AttributeType.Phone.name())){
            extras.putString("has_phone_listener", "");
            extras.putString("input_type_number", "");
        }
        if(attributeId.equals(Attribute.AttributeType.DeviceId.name())){
            extras.putString("input_type_number", "");
        }
        return extras;
    }

    @Override
    public void showEditFragment(String attributeId, String attrTitle) {
        // TrackerType takes the radio-button path, which may first load tracker types; every other
        // id opens the text editor directly.
        if(attributeId.equals(Attribute.AttributeType.TrackerType.name())){
            showEditAttributeRButtonFragment(attributeId, attrTitle);;
        }else{
            showEditAttributeFragment(attributeId, attrTitle);
        }
    }

    @Override
    public void updateAttribute(final String attributeId, final String newValue) {
        try {
            // A clone is sent, so the map keeps the old value until the server returns the saved
            // attribute. attributeId must be a key in a loaded map. If cloning fails, nothing is
            // sent.
            final Attribute a = mAttributes.get(attributeId).clone();
            a.setValue(newValue);
            Bundle args = new Bundle();
            args.putParcelable(ATTR_KEY, a);
            getSupportLoaderManager().restartLoader(4, args, this);
        } catch (CloneNotSupportedException e) {
            // do nothing
        }
    }

    @Override
    public Attribute getAttribute(final String attributeId) {
        // Null both before the attributes are loaded and for an id with no entry.
        if (mAttributes != null && mAttributes.get(attributeId) != null) {
            return mAttributes.get(attributeId);
        } else {
            return null;
        }
    }

    @Override
    public int getVehicleId() {
        return mVehicle.id;
    }

    @Override
    public void hideKeyboard() {
        UiUtil.hideKeyboard(this);
    }

    @Override
    public void setActionBarTitle(final String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Home acts like back, so an open editor is popped first; only from the list does the
        // activity close.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public Map<String, Attribute> getAttributes() {
        // Returns the live map, which is null before loading.
        return mAttributes;
    }

    @Override
    public ArrayList<TrackerType> getTrackerTypes() {
        // Null until loader 3 has delivered at least once.
        return mTrackerTypes;
    }
}
