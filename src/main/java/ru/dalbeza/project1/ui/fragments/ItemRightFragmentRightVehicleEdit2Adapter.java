/*
 * Shows a list of vehicle access rights as rows with an icon and a switch, and keeps each row's
 * switch in step with its right's boolean value. The adapter holds the same list object it was
 * given and changes its items in place, so the caller sees each toggle without a copy coming back.
 * On a click, the row flips the item's value and change flag, then reports the item and its
 * position to RightVehicleEditFragment2. Turning VehicleAccess off first asks for confirmation in
 * a dialog, and only confirmed clicks are reported.
 */
package ru.dalbeza.project1.ui.fragments;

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

public class ItemRightFragmentRightVehicleEdit2Adapter extends BaseAdapter {

    /**
     * Context used to build the inflater for each row.
     */
    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * These three row views are overwritten on every getView call, so they only ever point at the
     * most recently built row; the click listener relies on captured locals instead.
     */
    private LinearLayout llBlockRuleItem;
    private Switch chRule;
    private ImageView iconRule;
    /**
     * Shared by reference with the caller, so setValue and setChangeValue calls below change the
     * caller's items directly.
     */
    private ArrayList<RightVehicleEditFragment2.ObjectRightForSave> objectRightForSaveArrayList;
    private RightVehicleEditFragment2 fragment;


    /**
     * Callback contract for a toggled row: it takes the row position and the item whose value and
     * change flag have just been flipped.
     */
    public interface RightSwitchFragment {
        void setClickCheckBoxPositionRight(final int position, RightVehicleEditFragment2.ObjectRightForSave objectRightForSave);
    }

    public ItemRightFragmentRightVehicleEdit2Adapter(Context ctx,
                                                     ArrayList<RightVehicleEditFragment2.ObjectRightForSave> objectRightForSaveArrayList,
                                                     RightVehicleEditFragment2 fragment) {
        this.objectRightForSaveArrayList = objectRightForSaveArrayList;
        this.ctx = ctx;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        mInflater = LayoutInflater.from(ctx);
        View view = mInflater.inflate(R.layout.item_right_fragment_right_vehicle_edit_2, parent, false);

        llBlockRuleItem = view.findViewById(R.id.ll_block_rule_item);
        chRule = view.findViewById(R.id.cb_rule_item);
        iconRule = view.findViewById(R.id.rule_icon);

        // Final copies let the anonymous listeners use this call's position and item after getView
        // returns and the fields have moved on to other rows.
        final int position2 = position;
        final RightVehicleEditFragment2.ObjectRightForSave objectRightForSave = getItem(position2);

        // Zero means no icon has been chosen; each branch below replaces it with a drawable picked
        // by comparing the key with an enum constant's text, e.g. a key equal to
        // PathAccess.toString() gets the history icon.
        int idImage = 0;
        if (objectRightForSave.getKey().equals(EnumerationRightVehicle.VehicleAccess.toString())) {
            idImage = R.drawable.btn_mode_by_request;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.PathAccess.toString())) {
            idImage = R.drawable.btn_history;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EditVehicles.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ViewControllerPhone.toString())) {
            idImage = R.drawable.btn_call;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ViewControllerDeviceID.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.Immobilization.toString())) {
            idImage = R.drawable.btn_commands;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ChangeDeviceConfigBySMS.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EditGroup.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.CommandAccess.toString())) {
            idImage = R.drawable.btn_commands;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ShareLinkAccess.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.SecurityAdministration.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ViewingTrackerAttributes.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EditingTrackerAttributes.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.ManageSensors.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.TrackerDataRelay.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.EstimatedTimeArrival.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else if (objectRightForSave.getKey().equals(EnumerationRightVehicle.APIObjectAccess.toString())) {
            idImage = R.drawable.btn_vehicle_info;
        } else {
            // Any other right falls back to the generic info icon
            idImage = R.drawable.btn_vehicle_info;
        }

        String name = objectRightForSave.getName();
        chRule.setText(name);

        // Only replaces the layout's image when a drawable was chosen above.
        if (idImage != 0) {
            iconRule.setImageResource(idImage);
        }

        // The switch state is always rebuilt from the model here, which is why
        // notifyDataSetChanged is enough to correct what the user sees.
        if (objectRightForSave.getValue()) {
            chRule.setChecked(true);
        } else {
            chRule.setChecked(false);
        }

        // By the time this runs the Switch has already toggled its own checked state, so the model
        // is flipped to match it.
        chRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objectRightForSave.getValue()) {
                    objectRightForSave.setValue(false);
                } else {
                    objectRightForSave.setValue(true);
                }

                // The change flag flips on every click, so an even number of clicks on a row
                // leaves it as it was before.
                if (objectRightForSave.getChangeValue()) {
                    objectRightForSave.setChangeValue(false);
                } else {
                    objectRightForSave.setChangeValue(true);
                }

                // Only turning VehicleAccess off needs confirmation; turning it on, or toggling
                // any other right, goes straight to the fragment.
                if (objectRightForSave.getKey().equals(EnumerationRightVehicle.VehicleAccess.toString()) && !objectRightForSave.getValue()) {

                    // With setCancelable(false), back or an outside tap can't close the dialog, so
                    // one of the two buttons always decides the outcome.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity, R.style.AlertDialogTheme);
                    builder.setTitle("")
                            .setMessage(R.string.delete_user_rights)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The fragment is told about the revocation only after
                                            // the user confirms it. It then clears the other
                                            // rights, so the list is redrawn to show them off.
                                            fragment.setClickCheckBoxPositionRight(position2, objectRightForSave);
                                            notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel undoes the click by restoring value to true
                                            // and flipping changeValue back to what it was before
                                            // the click.
                                            objectRightForSave.setValue(true);
                                            objectRightForSave.setChangeValue(!objectRightForSave.getChangeValue());

                                            dialog.cancel();

                                            // The switch is still shown off at this point, so the
                                            // list is redrawn to show it on again from the
                                            // restored value.
                                            notifyDataSetChanged();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Reported at once with no dialog, since the switch already shows the new
                    // value.
                    fragment.setClickCheckBoxPositionRight(position2, objectRightForSave);
                }
            }
        });


        return view;
    }

    @Override
    public int getCount() {
        // One row per right in the shared list.
        return objectRightForSaveArrayList.size();
    }

    @Override
    public RightVehicleEditFragment2.ObjectRightForSave getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return objectRightForSaveArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id.
        return position;
    }

}
