/*
 * Edits one vehicle group. The vehicle list and the ids already in the group come from the
 * launching intent's extras. Each vehicle is shown with a checkbox whose toggles add or remove its
 * id in a shared set. The complete action turns the group id, name, flags and selected ids into a
 * JSON string and hands it to loader 54. The loader's AsyncResult then decides between an error
 * toast and a success toast that closes the screen. After each edit, the complete item is enabled
 * and shown only if the name field is non-empty.
 */
package ru.dalbeza.project1.ui.object;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.UpdateGroupLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.VehicleTuple;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListFragment;

public class GroupActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    private EditText etGroupName;
    /**
     * Rows of the list; the adapter is built over this same list, so it must be non-null before
     * the adapter is created in onCreate.
     */
    private List<VehicleTuple> mVehicleData;
    /**
     * Taken from the "group_id" extra, -1 when absent, and sent unchanged as "id" in the JSON.
     */
    private int mGroupId;
    private boolean mAllowEdit;
    private boolean mAllowAdd;

    /**
     * Ids of checked vehicles. getView reads it to set each checkbox, updateIds changes it, and
     * getGroupJSON writes it out as objectIds.
     */
    private Set<Integer> mGroupObjectIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();
        // Either parcelable may be missing; the fallbacks below then give empty collections, so
        // the list and the JSON still work with zero vehicles.
        if (bundle != null) {
            VehicleListFragment.VehicleListParcelable vehicleListParcelable =
                    bundle.getParcelable(VehicleListFragment.VEHICLE_LIST_PARCELABLE);
            if (vehicleListParcelable != null) {
                mVehicleData = vehicleListParcelable.getList();
            }

            VehicleListFragment.VehicleIdsParcelable vehicleIdsParcelable =
                    bundle.getParcelable(VehicleListFragment.VEHICLE_IDS_PARCELABLE);
            if (vehicleIdsParcelable != null) {
                mGroupObjectIds = vehicleIdsParcelable.getIds();
            }
        }

        if (mVehicleData == null) {
            mVehicleData = new ArrayList<>();
        }

        if (mGroupObjectIds == null) {
            mGroupObjectIds = new HashSet<>();
        }

        mGroupId = intent.getIntExtra("group_id", -1);
        String mGroupName = intent.getStringExtra("group_name");
        mAllowAdd = intent.getBooleanExtra("allow_add_to_group", false);
        mAllowEdit = intent.getBooleanExtra("allow_edit_content", false);

        setContentView(R.layout.a_group);
        etGroupName = findViewById(R.id.group_name);
        ListView mLvVehicles = findViewById(R.id.vehicle_list);

        SelectVehicleAdapter mSelDevAdapter = new SelectVehicleAdapter();
        mLvVehicles.setAdapter(mSelDevAdapter);
        etGroupName.setText(mGroupName);
        etGroupName.clearFocus();

        actionBarWithBackButton(true);
        // This string decides whether leaving the screen relaunches VehicleListActivity; it is
        // only replaced when the extra is present.
        if (getIntent().getStringExtra("source_activity") != null) {
            mSourceActivity = getIntent().getStringExtra("source_activity");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group, menu);
        final MenuItem btnComplete = menu.findItem(R.id.action_complete);

        // The watcher is attached here, not in onCreate, because it needs the complete item, which
        // exists only after the menu is inflated.
        etGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the last character makes s equal "", which disables and hides the item;
                // a name of only spaces still counts as non-empty.
                boolean enabled = !"".equals(s.toString());
                btnComplete.setEnabled(enabled);
                btnComplete.setVisible(enabled);
            }
        });
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going back relaunches the vehicle list only when the screen came from
            // "vla_activity"; in every case the screen finishes.
            if (mSourceActivity.equals("vla_activity"))
                startActivity(new Intent(GroupActivity.this, VehicleListActivity.class));
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.action_complete) {
            String groupName = etGroupName.getText().toString();
            // An empty name sends nothing, but the action is still reported as handled.
            if (!"".equals(groupName)) {
                String jsonGroup = getGroupJSON(groupName);
                Bundle bundle = new Bundle();
                bundle.putString("group_json", jsonGroup);
                // restartLoader, unlike initLoader, starts a fresh request with this bundle on
                // every press instead of reusing an earlier loader's result.
                getSupportLoaderManager().restartLoader(54, bundle, this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the name is user text, so only it is escaped with JSONObject.quote; the numbers and
     * booleans print as valid JSON. Example: id 7, name Fleet, edit false, add true, ids {3,5}
     * gives {"id":7, "name":"Fleet", "description":null, "allowEditContent":false,
     * "allowAddToGroup":true, "objectIds":[3,5]}.
     */
    private String getGroupJSON(String name) {
        String json = "{";
        json += "\"id\":" + mGroupId + ", ";
        json += "\"name\":" + JSONObject.quote(name) + ", ";
        json += "\"description\":null, ";
        json += "\"allowEditContent\":" + mAllowEdit + ", ";
        json += "\"allowAddToGroup\":" + mAllowAdd + ", ";

        // Ids follow HashSet iteration order; an empty set joins to "", so objectIds becomes [].
        json += "\"objectIds\":[" + android.text.TextUtils.join(",", mGroupObjectIds) + "]";
        json += "}";
        return json;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The progress dialog opens when the loader is created and is closed in onLoadFinished;
        // any other id gets no loader.
        if (id == 54) {
            showProgressDialog();
            return new UpdateGroupLoader(this, args.getString("group_json"));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The dialog is hidden for any finished loader, before the id check.
        hideProgressDialog();

        if (loader.getId() == 54)
            handleUpdatingGroup(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private void handleUpdatingGroup(Object data) {
        AsyncResult result = (AsyncResult) data;

        // A null or false result counts as failure. With an ApiException its message resource is
        // shown long; otherwise the unknown-error text is shown short. The screen stays open so
        // the user can try again.
        if (result.getData() == null || !(Boolean) result.getData()) {
            ApiException apiException = result.getApiException();
            Toast.makeText(GroupActivity.this,
                    getString(apiException != null ? apiException.getMessageResourceId() : R.string.unknown_error),
                    apiException != null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(GroupActivity.this, getString(R.string.message_success), Toast.LENGTH_SHORT).show();

            // Same navigation rule as the home button.
            if (mSourceActivity.equals("vla_activity")) {
                Intent intent = new Intent(GroupActivity.this, VehicleListActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    public class SelectVehicleAdapter extends ArrayAdapter<VehicleTuple> {
        SelectVehicleAdapter() {
            super(GroupActivity.this, R.layout.a_select_vehicle_list_item, mVehicleData);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            VehicleViewHolder holder;
            // On first use a row is inflated and its views are stored in the tag; a recycled row
            // reuses the stored holder.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.a_select_vehicle_list_item, parent, false);

                holder = new VehicleViewHolder();
                holder.nameText = convertView.findViewById(R.id.vehicle_name);
                holder.checkbox = convertView.findViewById(R.id.vehicle_cb);
                convertView.setTag(holder);
            }
            else {
                holder = (VehicleViewHolder) convertView.getTag();
            }

            VehicleTuple vehicleTuple = mVehicleData.get(position);
            final int id = vehicleTuple.getId();
            holder.nameText.setText(vehicleTuple.getName());

            final CheckBox cb = holder.checkbox;
            // The checkbox is set from the set on every bind, because a recycled row still shows
            // the previous vehicle's state.
            cb.setChecked(mGroupObjectIds.contains(id));

            // Listeners are replaced on every bind so they capture this row's id and checkbox
            // rather than those of the vehicle the view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row click flips the checkbox by hand. A direct checkbox click has already
                    // flipped it, so that listener only reads the new state.
                    boolean isChecked = !cb.isChecked();
                    cb.setChecked(isChecked);
                    updateIds(id, isChecked);
                }
            });

            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateIds(id, cb.isChecked());
                }
            });

            return convertView;
        }

        /**
         * Checking vehicle 12 adds 12 and unchecking removes it; adding an id already present
         * changes nothing. The int is boxed, so remove drops the value, not an index.
         */
        private void updateIds(int id, boolean isChecked) {
            if (isChecked) {
                mGroupObjectIds.add(id);
            }
            else {
                mGroupObjectIds.remove(id);
            }
        }
    }

    static class VehicleViewHolder {
        TextView nameText;
        CheckBox checkbox;
    }
}
