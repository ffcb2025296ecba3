/*
 * Edits a vehicle group. The vehicle list and the ids already in the group come as parcelables in
 * the intent extras, and the list shows one checkbox per vehicle. Ticking and unticking a row
 * edits mGroupObjectIds. The complete action builds a JSON group from the id, the name, the two
 * permission flags and the selected ids, then sends it with loader 54. On success the activity
 * shows a toast and finishes; otherwise it shows the error.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import ru.dalbeza.project1.ui.fragments.VehicleListFragment;

public class GroupActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    private EditText etGroupName;
    private List<VehicleTuple> mVehicleData;
    /**
     * Ids of the checked vehicles; the adapter changes it and getGroupJSON writes it out. As a
     * HashSet it holds no duplicates and does not keep insertion order.
     */
    private Set<Integer> mGroupObjectIds;
    /**
     * -1 when the "group_id" extra is absent, and it is written into the JSON unchanged.
     */
    private int mGroupId;
    private boolean mAllowAdd;
    private boolean mAllowEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent createIntent = getIntent();
        Bundle extras = createIntent.getExtras();
        if (extras != null) {
            VehicleListFragment.VehicleListParcelable vehicleListParcelable
                    = extras.getParcelable(VehicleListFragment.VEHICLE_LIST_PARCELABLE);
            if (vehicleListParcelable != null) {
                mVehicleData = vehicleListParcelable.getList();
            }
            VehicleListFragment.VehicleIdsParcelable vehicleIdsParcelable
                    = extras.getParcelable(VehicleListFragment.VEHICLE_IDS_PARCELABLE);
            if (vehicleIdsParcelable != null) {
                mGroupObjectIds = vehicleIdsParcelable.getIds();
            }
        }

        // Empty defaults keep the adapter and the set operations working when the extras are
        // missing.
        if (mVehicleData == null) {
            mVehicleData = new ArrayList<>();
        }

        if (mGroupObjectIds == null) {
            mGroupObjectIds = new HashSet<>();
        }

        mGroupId = createIntent.getIntExtra("group_id", -1);
        String groupName = createIntent.getStringExtra("group_name");
        mAllowAdd = createIntent.getBooleanExtra("allow_add_to_group", false);
        mAllowEdit = createIntent.getBooleanExtra("allow_edit_content", false);
        setContentView(R.layout.a_group);
        etGroupName = (EditText) findViewById(R.id.group_name);

        ListView lv = (ListView) findViewById(R.id.vehicle_list);
        lv.setAdapter(new SelectVehicleAdapter());
        etGroupName.setText(groupName);
        etGroupName.clearFocus();
        actionBarWithBackButton(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group, menu);
        final MenuItem btnComplete = menu.findItem(R.id.action_complete);
        // The watcher is attached only once the menu exists, and the button changes only after the
        // first edit, so at first it is as the menu resource declares.
        etGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence,
                                          final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence,
                                      final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Only the empty string disables the button; a name of spaces still counts as
                // filled.
                final boolean isEnabled = !"".equals(editable.toString());
                btnComplete.setEnabled(isEnabled);
                btnComplete.setVisible(isEnabled);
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
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_complete) {
            String groupName = etGroupName.getText().toString();
            // An empty name sends nothing, but the tap is still reported as handled.
            if (!"".equals(groupName)) {
                String json = getGroupJSON(groupName);
                Bundle args = new Bundle();
                args.putString("group_json", json);
                // restartLoader builds a new loader with this JSON on every tap, instead of
                // reusing a finished one.
                getSupportLoaderManager().restartLoader(54, args, this);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: id 7, name "A", edit true, add false and ids {3,5} give {"id":7, "name":"A",
     * "description":null, "allowEditContent":true, "allowAddToGroup":false, "objectIds":[3,5]},
     * with the ids in set iteration order; an empty set gives "objectIds":[].
     */
    private String getGroupJSON(String groupName) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"id\":").append(mGroupId).append(", ");
        // the name is quoted and escaped so it cannot break the JSON structure
        sb.append("\"name\":").append(JSONObject.quote(groupName)).append(", ");
        sb.append("\"description\":null, ");
        sb.append("\"allowEditContent\":").append(mAllowEdit).append(", ");
        sb.append("\"allowAddToGroup\":").append(mAllowAdd).append(", ");
        sb.append("\"objectIds\":[").append(TextUtils.join(",", mGroupObjectIds)).append("]");
        sb.append("}");
        return sb.toString();
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case 54:
                showProgressDialog();
                return new UpdateGroupLoader(this, args.getString("group_json"));
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        hideProgressDialog();
        switch (loader.getId()) {
            case 54:
                handleUpdatingGroup(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    static class VehicleViewHolder {
        TextView nameText;
        CheckBox checkbox;
    }

    public class SelectVehicleAdapter extends ArrayAdapter<VehicleTuple> {

        SelectVehicleAdapter() {
            // Backed by mVehicleData itself, so the list shows that list's contents.
            super(GroupActivity.this, R.layout.a_select_vehicle_list_item, mVehicleData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final VehicleViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.a_select_vehicle_list_item, parent, false);
                holder = new VehicleViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.vehicle_name);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.vehicle_cb);
                convertView.setTag(holder);
            } else {
                holder = (VehicleViewHolder) convertView.getTag();
            }

            VehicleTuple item = mVehicleData.get(position);
            final int id = item.getId();
            holder.nameText.setText(item.getName());
            final CheckBox cb = holder.checkbox;
            // The checkbox is set from the set on every bind, because a recycled row still shows
            // the previous vehicle's state.
            cb.setChecked(mGroupObjectIds.contains(id));

            // The listeners are replaced on every bind, so the captured id always matches the
            // vehicle the row now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap toggles the box by hand. A tap on the box itself has already
                    // toggled it, so that listener only reads the new state.
                    final boolean isChecked = !cb.isChecked();
                    cb.setChecked(isChecked);
                    updateIds(id, isChecked);
                }
            });
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateIds(id, cb.isChecked());
                }
            });

            return convertView;
        }

        /**
         * Add and remove go through the shared set; adding an id already present or removing an
         * absent one leaves it unchanged.
         */
        private void updateIds(int id, boolean isChecked) {
            if (isChecked) {
                mGroupObjectIds.add(id);
            } else {
                mGroupObjectIds.remove(id);
            }
        }
    }

    private void handleUpdatingGroup(Object data) {
        AsyncResult<Boolean> result = (AsyncResult<Boolean>) data;
        // Only a TRUE result counts as success. Null or false shows the exception's message as a
        // long toast, or the unknown-error text as a short one when there is no exception.
        if (result.getData() != null && result.getData() == true) {
            Toast.makeText(this, getString(R.string.message_success), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            ApiException exception = result.getApiException();
            Toast.makeText(this,
                    getString(exception != null ? exception.getMessageResourceId() : R.string.unknown_error),
                    exception != null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }

    }
}
