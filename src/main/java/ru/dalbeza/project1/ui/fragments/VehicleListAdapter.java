/*
 * Shows vehicles grouped under section rows in a RecyclerView, with a fixed header view at
 * position 0, all read from one database Cursor. RecyclerView calls are forwarded to an inner
 * CursorAdapter: the adapter position is shifted down by one, the shared cursor is moved to that
 * row, and the row's "type" column picks the layout and binding. Section rows show the group name
 * and, in edit mode for editable groups, edit and delete buttons routed to the fragment; item rows
 * show the vehicle icon, name, packets left and info window. A CurrentUserPositionUpdater puts the
 * device location on the signed-in account's own vehicle and rebinds when it moves. getListData
 * walks the same cursor to build a deduplicated, name-sorted vehicle list.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.CurrentUserPositionUpdater;
import ru.dalbeza.project1.controller.IconUpdater;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleTuple;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

public class VehicleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IconUpdater.IconListener {

    /**
     * Used only for adapter position 0; the item and section types come from the cursor row's
     * "type" column.
     */
    private static final int HEADER_VIEW_TYPE = -1;
    private static final int ITEM_VIEW_TYPE = 0;
    private static final int SECTION_VIEW_TYPE = 1;

    /**
     * Wraps the header view handed to the constructor; onBindViewHolder never binds it.
     */
    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        ViewHolderHeader(View view) {
            super(view);
        }
    }

    public static class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView tvSection;
        public ImageView btnEdit;
        public ImageView btnDelete;

        ViewHolderSection(View view) {
            super(view);
            // bindView finds the holder through the view tag and skips views whose tag is null, so
            // the tag must be set here.
            view.setTag(this);
            tvSection = (TextView) view.findViewById(R.id.section);
            btnEdit = (ImageView) view.findViewById(R.id.edit_button);
            btnDelete = (ImageView) view.findViewById(R.id.delete_button);
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        public LinearLayout viewObjectInfoWindow;
        public ImageView ivImage;
        public TextView tvPacketsLeft;
        public TextView tvTitle;
        public TextView tvOwner;
        public LinearLayout packetsTextViews;
        /**
         * Saved at creation so a recycled row that had turned red can get its normal background
         * back when its count rises above 60.
         */
        private android.graphics.drawable.Drawable defaultPacketsLeftBackground;

        ViewHolderItem(View view) {
            super(view);
            view.setTag(this);
            packetsTextViews = (LinearLayout) view.findViewById(R.id.packets_layout);
            ivImage = view.findViewById(R.id.image_view);
            viewObjectInfoWindow = view.findViewById(R.id.ll_objectInfoWindow);
            tvTitle = view.findViewById(R.id.title);
            tvPacketsLeft = view.findViewById(R.id.packetsLeft);
            defaultPacketsLeftBackground = tvPacketsLeft.getBackground();
        }

        /**
         * Both visibility and layout size change, so a hidden row takes no space in the list, and
         * a shown row returns to full width and wrapped height.
         */
        public void setVisibility(boolean visibility) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (visibility) {
                itemView.setVisibility(View.VISIBLE);
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                params.width = RecyclerView.LayoutParams.MATCH_PARENT;

            } else {
                itemView.setVisibility(View.GONE);
                params.height = 0;
                params.width = 0;
            }
            itemView.setLayoutParams(params);
        }
    }

    private static final int ADDRESS_UPDATE_THRESHOLD_METERS = 30;

    private Map<Integer, Location> locations;

    private Context mContext;
    private VehicleListFragment mVehicleListFragment;
    private LayoutInflater mLayoutInflater;
    /**
     * Read once at construction; each bound vehicle's id is compared with it to find the account's
     * own vehicle.
     */
    private int userVehicleId;
    private CursorAdapter mCursorAdapter;
    private CurrentUserPositionUpdater mCurrentUserPositionUpdater;

    /**
     * Pixel sizes for the icon layout, converted from dp once at construction so binding does not
     * repeat the conversion.
     */
    private int SIZE_6_DP;
    private int SIZE_60_DP;
    private int SIZE_16_DP;
    private int SIZE_50_DP;
    private int SIZE_40_DP;

    /**
     * Both are set only once the own vehicle has been bound with a known location; until then
     * location updates are ignored.
     */
    private Vehicle mCurrentUserVehicle;
    private View mCurrentUserVehicleView;

    private View.OnClickListener mItemListener;

    private View headerView;

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0, so an empty cursor still yields a count of
        // 1.
        return mCursorAdapter.getCount() + 1;
    }

    /**
     * The inner CursorAdapter's change notices do not reach the RecyclerView, so the whole list is
     * refreshed here after the swap.
     */
    public void swapCursor(Cursor cursor) {
        mCursorAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return mCursorAdapter.getCursor();
    }

    /**
     * Takes a cursor position, without the header offset, and moves the shared cursor to that row
     * as a side effect.
     */
    public Cursor getItem(int position) {
        return (Cursor) mCursorAdapter.getItem(position);
    }

    VehicleListAdapter(Context context, Cursor cursor, VehicleListFragment vehicleListFragment, View headerView) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mVehicleListFragment = vehicleListFragment;
        userVehicleId = Account.getVehicleId();
        this.headerView = headerView;

        // Rebinds the rows so the current user's vehicle takes the new location. Nothing happens
        // until that vehicle has been bound once.
        mCurrentUserPositionUpdater = new CurrentUserPositionUpdater(mContext) {
            @Override
            protected void onLocationUpdated() {
                if (mCurrentUserVehicle == null) return;
                if (mCurrentUserVehicleView != null) {
                    notifyDataSetChanged();
                }
            }
        };

        locations = new HashMap<>();

        SIZE_6_DP = (int) UiUtil.convertDpToPixel(6f, context);
        SIZE_16_DP = (int) UiUtil.convertDpToPixel(16f, context);
        SIZE_40_DP = (int) UiUtil.convertDpToPixel(40f, context);
        SIZE_50_DP = (int) UiUtil.convertDpToPixel(50f, context);
        SIZE_60_DP = (int) UiUtil.convertDpToPixel(60f, context);

        // Flags 0 register no content observer, so the data changes only when swapCursor is
        // called.
        mCursorAdapter = new CursorAdapter(mContext, cursor, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The layout is chosen from the row the shared cursor currently points at; any
                // type other than item or section throws.
                int itemViewType = getItemViewType(cursor.getPosition());
                View view;
                switch (itemViewType) {
                    case SECTION_VIEW_TYPE: {
                        view = mLayoutInflater.inflate(R.layout.a_section_list_item, parent, false);
                        break;
                    }
                    case ITEM_VIEW_TYPE: {
                        view = mLayoutInflater.inflate(R.layout.a_vehicle_list_item_v2, parent, false);
                        break;
                    }
                    default:
                        throw new IllegalStateException("Unexpected view type " + getItemViewType(cursor.getPosition()));
                }
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // A view without a holder in its tag is left unbound.
                if (view.getTag() == null) return;

                int itemViewType = getItemViewType(cursor.getPosition());
                switch (itemViewType) {
                    case SECTION_VIEW_TYPE: { // SectionViewHolder
                        TextView tvSection = ((ViewHolderSection) view.getTag()).tvSection;
                        String sectionName = cursor.getString(cursor.getColumnIndex("section_name"));
                        // A null or empty group name is shown as the "noname" string.
                        if (sectionName == null || sectionName.isEmpty()) {
                            sectionName = context.getString(R.string.noname);
                        }
                        tvSection.setText(sectionName);

                        // Editable only when both allow_add and allow_edit are 1; e.g. allow_add 1
                        // and allow_edit 0 gives a grey, read-only section.
                        boolean canEdit = canEditGroup(cursor);

                        int textColor = canEdit ? R.color.white : R.color.app_color;
                        int sectionColor = !canEdit ? R.color.light_light_grey_color : R.color.app_color;

                        tvSection.setTextColor(mContext.getResources().getColor(textColor));
                        view.setBackgroundColor(mContext.getResources().getColor(sectionColor));

                        int id = cursor.getInt(cursor.getColumnIndex("group_id"));

                        ImageView btnEdit = ((ViewHolderSection) view.getTag()).btnEdit;
                        ImageView btnDelete = ((ViewHolderSection) view.getTag()).btnDelete;

                        // Recycled section views may still carry buttons from an earlier bind, so
                        // both are hidden and unhooked first; their tags carry "group" and the
                        // group id for the fragment's click handler.
                        btnEdit.setVisibility(View.GONE);
                        btnEdit.setTag(R.string.vehicle, "group");
                        btnEdit.setTag(R.string.name, id);
                        btnEdit.setOnClickListener(null);

                        btnDelete.setVisibility(View.GONE);
                        btnDelete.setTag(R.string.vehicle, "group");
                        btnDelete.setTag(R.string.name, id);
                        btnDelete.setOnClickListener(null);

                        // Buttons return only when the fragment is in edit mode and the group is
                        // editable, and clicks then go to the fragment.
                        if (mVehicleListFragment.isEditMode() && canEdit) {
                            btnEdit.setOnClickListener(vehicleListFragment);
                            btnEdit.setVisibility(View.VISIBLE);
                            btnDelete.setOnClickListener(vehicleListFragment);
                            btnDelete.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case ITEM_VIEW_TYPE: { // ItemViewHolder
                        Vehicle vehicle = Vehicle.create(cursor);

                        view.setOnClickListener(mItemListener);

                        // The own vehicle gets the device position only once the updater has one;
                        // vehicle.id is checked for null before it is unboxed for the comparison.
                        if (vehicle.id != null && vehicle.id == userVehicleId
                                && mCurrentUserPositionUpdater.getLocation() != null) {
                            updateVehiclePositionOfCurrentUserAccount(vehicle, view);
                        }

                        updateVehicleView(context, vehicle, (ViewHolderItem) view.getTag());
                        break;
                    }
                }
            }

            @Override
            public int getViewTypeCount() {
                // Only item and section rows live in the cursor; the header type is handled by the
                // outer adapter.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // getItem moves the shared cursor to this position, so asking for a type also
                // repositions the cursor.
                Cursor cursorAtPosition = (Cursor) getItem(position);
                String type = cursorAtPosition.getString(cursorAtPosition.getColumnIndex("type"));
                if ("_item".equals(type)) {
                    return ITEM_VIEW_TYPE;
                } else if ("__section".equals(type)) {
                    return SECTION_VIEW_TYPE;
                } else {
                    throw new IllegalStateException("Unexpected item type" + type);
                }
            }

            @Override
            public boolean isEnabled(int position) {
                // Section rows are headings and are reported as not enabled, so only vehicle rows
                // count as selectable.
                return getItemViewType(position) != SECTION_VIEW_TYPE;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            private void updateVehicleView(Context context, Vehicle vehicle, ViewHolderItem tag) {
                boolean isIgnored = vehicle.isIgnored();
                View view = tag.itemView;
                // The row is collapsed when the vehicle is ignored, unless the fragment is showing
                // hidden vehicles.
                tag.setVisibility(vehicleListFragment.ifShowHidden() || !isIgnored);

                View itemView = view.findViewById(R.id.item);

                if (isIgnored) {
                    itemView.setBackgroundColor(mContext.getResources().getColor(R.color.text_disabled));
                } else {
                    itemView.setBackground(mContext.getResources().getDrawable(R.drawable.vehicle_item_clickable));
                }
                // Ignored vehicles are never clickable, and no vehicle is clickable in edit mode.
                boolean enabled = !isIgnored && !mVehicleListFragment.isEditMode();
                view.setEnabled(enabled);

                updateVehicleImageView(vehicle, tag);

                TextView tvTitle = tag.tvTitle;
                String title = vehicle.getName("");
                // An empty name is shown as the platform's "unknown name" string.
                if ("".equals(title)) {
                    title = mContext.getString(android.R.string.unknownName);
                }
                tvTitle.setText(title);

                TextView tvPacketsLeft = tag.tvPacketsLeft;
                int furtherPacket = vehicle.getPacketsLeft();
                // A negative count hides the packets block; 0 to 60 gets a red background, e.g. 45
                // is red and 61 uses the saved default.
                if (furtherPacket >= 0) {
                    tvPacketsLeft.setText(String.valueOf(furtherPacket));
                    if (furtherPacket <= 60)
                        tvPacketsLeft.setBackground(mContext.getDrawable(R.color.battery_red));
                    else
                        tvPacketsLeft.setBackground(tag.defaultPacketsLeftBackground);
                    tag.packetsTextViews.setVisibility(View.VISIBLE);
                } else {
                    tag.packetsTextViews.setVisibility(View.GONE);
                }

                View objectInfoWindow = view.findViewById(R.id.object_info_window);
                // Edit mode shows only the plain title; otherwise the vehicle fills the info
                // window and the title is hidden.
                if (mVehicleListFragment.isEditMode()) {
                    objectInfoWindow.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    vehicle.infoObjectViewForListView(objectInfoWindow, mContext, true, false);
                    objectInfoWindow.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                }
            }

            private void updateVehicleImageView(Vehicle vehicle, ViewHolderItem tag) {
                boolean isAlarmed = vehicle.isAlarmed();
                Integer course = vehicle.getCourse();
                ImageView ivImage = tag.ivImage;

                RelativeLayout.LayoutParams paramsLogo;
                // A vehicle with a course and no alarm gets a 60dp icon with a 6dp right margin;
                // an alarmed vehicle or one without a course gets 50dp with a 16dp right margin.
                // The top margin of 30 and left margin of 10 are raw pixels.
                if (!isAlarmed && course != null) {
                    paramsLogo = new RelativeLayout.LayoutParams(SIZE_60_DP, SIZE_60_DP);
                    paramsLogo.setMargins(0, 30, SIZE_6_DP, 0);
                } else {
                    paramsLogo = new RelativeLayout.LayoutParams(SIZE_50_DP, SIZE_50_DP);
                    paramsLogo.setMargins(10, 30, SIZE_16_DP, 0);
                }
                ivImage.setLayoutParams(paramsLogo);

                // Alarmed vehicles get the alert icon with time, course and battery drawn by
                // UiUtil; others get the map marker icon for their course.
                if (isAlarmed) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_alert);
                    Bitmap b = UiUtil.createCircleBitmapWithTimeAndCourseAndBattery(mContext, icon, vehicle);
                    ivImage.setImageBitmap(b);
                } else {
                    ivImage.setImageBitmap(MapUtils.getMarkerIconAsBitmap(tag.itemView.getContext(), vehicle, course));
                }
            }

            private void updateVehiclePositionOfCurrentUserAccount(Vehicle vehicle, View view) {
                // The vehicle and its view are kept so onLocationUpdated knows it can rebind; the
                // location replaces the vehicle's own, with null passed for sensors.
                mCurrentUserVehicle = vehicle;
                Location location = mCurrentUserPositionUpdater.getLocation();
                vehicle.overrideUserLocationAndSensors(location, null);
                mCurrentUserVehicleView = view;
            }
        };
    }

    private void updateAddressField(final Vehicle vehicle, final TextView tvAddress) {
        // Null arguments leave the view untouched; a null or empty address hides the field.
        if (vehicle == null || tvAddress == null) return;
        String address = vehicle.address;
        if (address == null || TextUtils.isEmpty(address)) {
            tvAddress.setVisibility(View.GONE);
        } else {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(address);
        }
    }

    public boolean isOwnVehicle(Cursor c) {
        return c.getInt(c.getColumnIndex("is_own_vehicle")) == 1;
    }

    private boolean canEditGroup(Cursor c) {
        // Both flags must be 1, matching the colour and button rules in bindView.
        return c.getInt(c.getColumnIndex("allow_add")) == 1 && c.getInt(c.getColumnIndex("allow_edit")) == 1;
    }

    public int getGroupId(Cursor c) {
        return c.getInt(c.getColumnIndex("group_id"));
    }

    /**
     * Walks every cursor row and keeps only "_item" rows, then puts the cursor back at its saved
     * position because binding uses the same cursor. If an id appears twice, its last name wins.
     * E.g. ids 5, 3, 5 become 5, 3 before sorting.
     */
    public List<VehicleTuple> getListData() {
        List<Integer> vehIds = new ArrayList<>();
        Map<Integer, String> vehNames = new HashMap<>();
        Cursor currentCursor = mCursorAdapter.getCursor();
        int position = currentCursor.getPosition();
        // On an empty cursor isAfterLast is already true, so the loop does not run and an empty
        // list is returned.
        currentCursor.moveToFirst();

        while (!currentCursor.isAfterLast()) {
            String type = currentCursor.getString(currentCursor.getColumnIndex("type"));
            if ("_item".equals(type)) {
                int idIndex = currentCursor.getColumnIndex("_id");
                int nameIndex = currentCursor.getColumnIndex("name");
                int id = currentCursor.getInt(idIndex);
                String name = currentCursor.getString(nameIndex);
                vehIds.add(id);
                vehNames.put(id, name);
            }
            currentCursor.moveToNext();
        }

        currentCursor.moveToPosition(position);

        // remove duplicate ids, keeping their order
        Set<Integer> idsSet = new LinkedHashSet<>(vehIds);
        vehIds.clear();
        vehIds.addAll(idsSet);

        List<VehicleTuple> vehicleTuples = new ArrayList<>();
        for (int vehId : vehIds) {
            VehicleTuple vehicleTuple = new VehicleTuple(vehId, vehNames.get(vehId));
            vehicleTuples.add(vehicleTuple);
        }

        // Null tuples and null names sort last; other names use String.compareTo, which is
        // case-sensitive, so "Zeta" comes before "alpha".
        Collections.sort(vehicleTuples, new Comparator<VehicleTuple>() {
            @Override
            public int compare(VehicleTuple opl1, VehicleTuple opl2) {
                if (opl1 == null) {
                    return 1;
                }
                if (opl2 == null) {
                    return -1;
                }
                String s1 = opl1.getName();
                String s2 = opl2.getName();
                if (s1 == null || s2 == null) {
                    // Two null names are equal; a null s1 sorts after s2, and a null s2 puts s1
                    // first.
                    return s1 == null ? (s2 == null ? 0 : 1) : -1;
                }
                return s1.compareTo(s2);
            }
        });

        return vehicleTuples;
    }

    /**
     * Gives the package access to the location updater made in the constructor.
     */
    CurrentUserPositionUpdater getLastPositionUpdater() {
        return mCurrentUserPositionUpdater;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the header view, which needs no binding.
        if (position == 0) return;
        // Adapter position p maps to cursor row p - 1; the cursor must be moved before bindView,
        // which reads the current row.
        mCursorAdapter.getCursor().moveToPosition(position - 1);
        mCursorAdapter.bindView(holder.itemView, mContext, mCursorAdapter.getCursor());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The same header view instance is returned each time the header type is requested.
        if (viewType == -1) {
            return new ViewHolderHeader(headerView);
        }

        View view = mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent);
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case SECTION_VIEW_TYPE: {
                viewHolder = new ViewHolderSection(view);
                break;
            }
            // Every type other than section gets an item holder.
            default: {
                viewHolder = new ViewHolderItem(view);
            }
        }

        return viewHolder;
    }

    public void setItemListener(View.OnClickListener listener) {
        mItemListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW_TYPE;
        }
        // Positions after the header take the cursor row's type with the same one-row shift as
        // binding.
        return mCursorAdapter.getItemViewType(position - 1);
    }

    /**
     * Icon updates are not used by this list, so both listener callbacks do nothing.
     */
    @Override
    public void setDefaultMarkerIcon(Vehicle vehicle) { }

    @Override
    public void setSpecificMarkerIcon(Vehicle vehicle, Bitmap bitmap) { }
}
