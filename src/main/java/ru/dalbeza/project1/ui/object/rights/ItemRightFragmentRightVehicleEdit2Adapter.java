/*
 * Binds each vehicle right to a row with an icon and a switch. It also turns taps on the switch
 * into edits of the shared list items, which are then reported to the owning fragment. The adapter
 * and the fragment share the same ObjectRightForSave objects, so a tap changes the item in place
 * before the fragment hears of it. Turning off VehicleAccess needs a confirmation dialog first: OK
 * reports the change and Cancel puts the item back. Any other tap is reported at once.
 */
package ru.dalbeza.project1.ui.object.rights;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.EnumerationRightVehicle;

/**
 * The rows read from and write to the list passed in, not a copy. Redrawing with
 * notifyDataSetChanged shows whatever values the items hold at that moment.
 */
public class ItemRightFragmentRightVehicleEdit2Adapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * This holds the same instances the fragment passes in, so the setValue and setChangeValue
     * calls in the click listener change the fragment's data directly.
     */
    private ArrayList<RightVehicleEditFragment2.ObjectRightForSave> objectRightForSaveArrayList;
    /**
     * These view fields are reassigned on every getView call and only point at the most recently
     * built row. The click listener uses the captured final item, not these fields.
     */
    private LinearLayout llBlockRuleItem;
    private Switch chRule;
    private ImageView iconRule;
    private RightVehicleEditFragment2 fragment;

    /**
     * The callback signature matches the fragment method called in the click listener: the row
     * position plus the item that was just changed.
     */
    public interface RightSwitchFragment {
        void setClickCheckBoxPositionRight(int nagPos, RightVehicleEditFragment2.ObjectRightForSave objectRightForSave);
    }



    public ItemRightFragmentRightVehicleEdit2Adapter(Context context, ArrayList<RightVehicleEditFragment2.ObjectRightForSave> objectRightForSaveArrayList, RightVehicleEditFragment2 fragment) {
        this.objectRightForSaveArrayList = objectRightForSaveArrayList;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return objectRightForSaveArrayList.size();
    }


    @Override
    public RightVehicleEditFragment2.ObjectRightForSave getItem(int position) {
        return objectRightForSaveArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list position, so an item's id changes whenever the list is reordered
        // or items are inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused. Each row therefore
        // gets its own fresh views and its own listener.
        mInflater = LayoutInflater.from(context);

        convertView = mInflater.inflate(R.layout.item_right_fragment_right_vehicle_edit_2, parent, false);

        llBlockRuleItem = (LinearLayout) convertView.findViewById(R.id.ll_block_rule_item);
        chRule = (Switch) convertView.findViewById(R.id.cb_rule_item);
        iconRule = convertView.findViewById(R.id.rule_icon);

        // Declared final so the anonymous click and dialog listeners below can capture this row's
        // item.
        final RightVehicleEditFragment2.ObjectRightForSave objectRightForSave = getItem(position);

        int icon = 0;

        // The key is matched by string against each EnumerationRightVehicle constant's toString().
        // Only VehicleAccess, PathAccess, ViewControllerPhone, Immobilization and CommandAccess
        // get their own drawables. Every other key, listed or not, falls through to the info icon.
        if (objectRightForSave.getKey().equals(EnumerationRightVehicle.VehicleAccess.toString())) {
            icon = R.drawable.btn_tracking_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.PathAccess.toString())) {
            icon = R.drawable.route_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EditVehicles.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ViewControllerPhone.toString())) {
            icon = R.drawable.btn_call;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ViewControllerDeviceID.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.Immobilization.toString())) {
            icon = R.drawable.commands_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ChangeDeviceConfigBySMS.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.CommandAccess.toString())) {
            icon = R.drawable.commands_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ShareLinkAccess.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.SecurityAdministration.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ViewingTrackerAttributes.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EditingTrackerAttributes.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EditGroup.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ManageSensors.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.TrackerDataRelay.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EstimatedTimeArrival.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.APIObjectAccess.toString())) {
            icon = R.drawable.vehicle_info_second;
        } else {
            // any other right gets the generic info icon
            icon = R.drawable.vehicle_info_second;
        }

        String name = objectRightForSave.getName();
        chRule.setText(name);
        if (icon != 0) {
            iconRule.setImageResource(icon);
        }

        // The switch state is set here from the item's current value, because each row is rebuilt
        // from the item data on every redraw.
        if (objectRightForSave.getValue()) {
            chRule.setChecked(true);
        } else {
            chRule.setChecked(false);

        }


        chRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The value is flipped before any reporting, so both the dialog and the fragment
                // see the new state.
                if (objectRightForSave.getValue()) {
                    objectRightForSave.setValue(false);
                } else {
                    objectRightForSave.setValue(true);
                }

                // changeValue is toggled on each tap, so it records whether the net number of taps
                // is odd. For example, starting at value=true and changeValue=false, one tap gives
                // false/true, and a second tap gives true/false again.
                if (objectRightForSave.getChangeValue()) {
                    objectRightForSave.setChangeValue(false);
                } else {
                    objectRightForSave.setChangeValue(true);
                }


                // Only switching VehicleAccess off asks for confirmation. Switching it back on, or
                // any tap on another right, goes straight to the fragment.
                if (objectRightForSave.getKey().equals(EnumerationRightVehicle.VehicleAccess.toString()) && objectRightForSave.getValue() == false) {

                    // The dialog is built on the fragment's activity, not on the adapter's
                    // context, and uses the AlertDialogTheme style. setCancelable(false) means the
                    // only way out is OK or Cancel, so one of the two handlers below always runs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity, R.style.AlertDialogTheme);

                    builder.setTitle("").
                            setMessage(R.string.delete_user_rights).
                            setCancelable(false).
                            setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // OK reports the already-flipped row, with value
                                            // false. The fragment then clears the other rights, so
                                            // the list is redrawn to show them off.
                                            fragment.setClickCheckBoxPositionRight(position, objectRightForSave);
                                            notifyDataSetChanged();
                                        }
                                    }
                            ).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Cancel sets value back to true and toggles changeValue back,
                                    // and the fragment is not told.
                                    // The redraw puts the switch, which the user moved, back to
                                    // on.
                                    objectRightForSave.setValue(true);
                                    objectRightForSave.setChangeValue(!objectRightForSave.getChangeValue());
                                    dialog.cancel();
                                    notifyDataSetChanged();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {

                    // No redraw happens here. The switch has already been moved by the user, which
                    // matches the flipped value.
                    fragment.setClickCheckBoxPositionRight(position, objectRightForSave);
                }

            }
        });
        return convertView;
    }


}
