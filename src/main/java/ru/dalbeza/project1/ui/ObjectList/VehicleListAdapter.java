/*
 * Shows a cursor of vehicle rows and group section rows in a RecyclerView, with one fixed header
 * view in front. The RecyclerView calls are passed to an inner CursorAdapter, shifting each
 * position down by one for the header. The inner adapter picks a layout from the row's "type"
 * column and fills section or vehicle views from the cursor's columns. The RecyclerView and the
 * inner adapter share one cursor, so reading a type or binding a row first moves that cursor to
 * the row. A CurrentUserPositionUpdater redraws the view recorded for the signed-in account's
 * vehicle whenever its location changes.
 */
package ru.dalbeza.project1.ui.ObjectList;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.CurrentUserPositionUpdater;
import ru.dalbeza.project1.controller.IconUpdater;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleTuple;
import ru.dalbeza.project1.ui.map.MapUtils;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

public class VehicleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IconUpdater.IconListener {

    /**
     * Holds the cursor and does the per-row view work; this class only adds the header offset and
     * the RecyclerView holders.
     */
    private CursorAdapter mCursorAdapter;
    private VehicleListFragment mVehicleListFragment;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Set only while binding a row whose vehicle id matches the account's vehicle and a location
     * is known; stays null until then, so location updates are ignored before that.
     */
    private Vehicle mCurrentUserVehicle;

    /**
     * Pixel sizes for fixed dp values, converted once in the constructor from the given context.
     */
    private int SIZE_6_DP;
    private int SIZE_16_DP;
    private int SIZE_40_DP;
    private int SIZE_50_DP;
    private int SIZE_60_DP;

    private CurrentUserPositionUpdater mCurrentUserPositionUpdater;
    private View mCurrentUserVehicleView;
    private View.OnClickListener mItemListener;
    private View.OnClickListener mObjectItemListenerForMainFunctionsMenu;
    /**
     * Read once from Account at construction; later account changes are not picked up.
     */
    private int userVehicleId;

    /**
     * Used only at the RecyclerView level for position 0; the inner CursorAdapter never returns
     * it.
     */
    private static final int HEADER_VIEW_TYPE = -1;
    private static final int ITEM_VIEW_TYPE = 0;
    private static final int SECTION_VIEW_TYPE = 1;
    private static final int ITEM_VIEW_EMPTY_TYPE = 2;

    private View headerView;

    VehicleListAdapter(Context context
            , Cursor cursor
            , VehicleListFragment vehicleListFragment
            , View headerView) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mVehicleListFragment = vehicleListFragment;
        // The id is compared against both the "_id" column and Vehicle.id to single out the
        // account's own vehicle.
        userVehicleId = Account.getVehicleId();

        this.headerView = headerView;

        // The callback only invalidates the stored view, so that view is redrawn; the row is not
        // re-bound.
        mCurrentUserPositionUpdater = new CurrentUserPositionUpdater(mContext) {
            @Override
            protected void onLocationUpdated() {
                if (mCurrentUserVehicle == null) {
                    return;
                }

                if (mCurrentUserVehicleView != null) {
                    mCurrentUserVehicleView.invalidate();
                }
            }
        };

        SIZE_6_DP = (int) UiUtil.convertDpToPixel(6, context);
        SIZE_16_DP = (int) UiUtil.convertDpToPixel(16, context);
        SIZE_40_DP = (int) UiUtil.convertDpToPixel(40, context);
        SIZE_50_DP = (int) UiUtil.convertDpToPixel(50, context);
        SIZE_60_DP = (int) UiUtil.convertDpToPixel(60, context);

        mCursorAdapter = new CursorAdapter(mContext, cursor, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {

                View result;

                // The cursor passed in is the shared one, so this switch reads the row that
                // getItemViewType last moved it to.
                switch (getItemViewType(cursor.getPosition())) {

                    case ITEM_VIEW_TYPE: {

                        // Plain vehicle rows show the per-object menu button, which uses the
                        // listener set with setContextMenuItemListener. Set that listener before
                        // the first views are created, because views built earlier keep the old
                        // value.
                        result = mLayoutInflater.inflate(R.layout.a_vehicle_list_item_v2, parent, false);

                        View v = result.findViewById(R.id.object_context_menu_button);
                        v.setVisibility(View.VISIBLE);
                        v.setOnClickListener(mObjectItemListenerForMainFunctionsMenu);
                        break;
                    }

                    case SECTION_VIEW_TYPE: {
                        result = mLayoutInflater.inflate(R.layout.a_section_list_item, parent, false);
                        break;
                    }

                    // Rows with the account's own vehicle id get this layout and are hidden with
                    // GONE. bindView has no case for this type, so they are never filled in.
                    case ITEM_VIEW_EMPTY_TYPE: {
                        result = mLayoutInflater.inflate(R.layout.a_empty_list_item, parent, false);
                        result.setVisibility(View.GONE);
                        break;
                    }

                    default:
                        throw new IllegalStateException("Unexpected view type " + getItemViewType(cursor.getPosition()));

                }

                return result;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The tag is the holder set in the ViewHolder constructors; a view without one is
                // left unbound.
                if (view.getTag() == null) {
                    return;
                }

                switch (getItemViewType(cursor.getPosition())) {

                    case SECTION_VIEW_TYPE: {
                        ViewHolderSection holder = (ViewHolderSection) view.getTag();
                        TextView section = holder.tvSection;
                        String name = cursor.getString(cursor.getColumnIndex("section_name"));
                        if (name == null || name.isEmpty()) {
                            name = context.getString(R.string.noname);
                        }
                        section.setText(name);

                        // Editing needs both "allow_add" and "allow_edit" to be 1. That choice
                        // sets the row colour (app colour or gray) and whether the manage button
                        // shows. The text stays white either way.
                        boolean canEdit = canEditGroup(cursor);
                        int color = canEdit ? R.color.app_color : R.color.app_standard_gray_color;
                        section.setTextColor(mContext.getResources().getColor(R.color.white));

                        view.setBackgroundColor(mContext.getResources().getColor(color));

                        int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));

                        //MainFunctionsMenu
                        ImageView contextMenuButton = holder.btnGroupManage;
                        // The tags, keyed by string resource ids, tell the fragment (the click
                        // listener) that a group was clicked, plus its id and shown name. The same
                        // three tags go on the show/hide button.
                        contextMenuButton.setTag(R.string.vehicle, "group");
                        contextMenuButton.setTag(R.string.group_id, groupId);
                        contextMenuButton.setTag(R.string.group_name_x, name);
                        contextMenuButton.setOnClickListener(mVehicleListFragment);
                        if (canEdit) {
                            contextMenuButton.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the button's space, so the layout
                            // of editable and read-only headers stays the same.
                            contextMenuButton.setVisibility(View.INVISIBLE);
                        }

                        //ShowHideMenu
                        ImageView showHideButton = holder.btnShowHide;
                        showHideButton.setVisibility(View.VISIBLE);
                        showHideButton.setTag(R.string.vehicle, "group");
                        showHideButton.setTag(R.string.group_id, groupId);
                        showHideButton.setTag(R.string.group_name_x, name);
                        showHideButton.setOnClickListener(mVehicleListFragment);

                        // A group listed in AppSettings' hidden ids gets the "show" drawable; a
                        // visible group gets "hide".
                        boolean hidden = AppSettings.checkIfInHiddenGroupIds(groupId);
                        showHideButton.setBackgroundResource(hidden ? R.drawable.show : R.drawable.hide);
                        break;
                    }


                    case ITEM_VIEW_TYPE: {

                        final Vehicle vehicle = Vehicle.create(cursor);
                        view.setOnClickListener(mItemListener);

                        // Only the account's own vehicle, with a known current location, has its
                        // position replaced and its view recorded for later redraws.
                        if (vehicle.id != null
                                && vehicle.id==userVehicleId
                                && mCurrentUserPositionUpdater.getLocation() != null) {
                            updateVehiclePositionOfCurrentUserAccount(vehicle, view);
                        }

                        updateVehicleView(context, vehicle, (ViewHolderItem) view.getTag());

                        // The menu button carries the bound Vehicle as its tag, so its click
                        // listener can see which object was picked.
                        view.findViewById(R.id.object_context_menu_button).setTag(vehicle);

                        break;
                    }

                }
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // CursorAdapter.getItem moves the shared cursor to position, so the cursor is left
                // on this row after the call.
                Cursor cursor = (Cursor) getItem(position);
                String type = cursor.getString(cursor.getColumnIndex("type"));
                // Example: a row with type "_item" and _id equal to userVehicleId gives 2 (the
                // hidden empty type); any other "_item" row gives 0; "__section" gives 1. Any
                // other type, including null, throws.
                if ("_item".equals(type)) {

                    long idInDb = cursor.getLong(cursor.getColumnIndex("_id"));
                    if (idInDb == userVehicleId) {
                        return 2;
                    } else {
                        return ITEM_VIEW_TYPE;
                    }
                } else if ("__section".equals(type)) {
                    return SECTION_VIEW_TYPE;
                } else {
                    throw new IllegalStateException("Unexpected item type" + type);
                }
            }

            @Override
            public boolean isEnabled(int position) {
                // Section headers are reported as disabled; every vehicle row and the own-vehicle
                // row are enabled.
                int viewType = getItemViewType(position);
                return viewType != SECTION_VIEW_TYPE;
            }

            private void updateVehicleView(Context context, final Vehicle vehicle, ViewHolderItem holder) {

                boolean ignored = vehicle.isIgnored();

                View view = holder.itemView;

                // Ignored vehicles are collapsed unless the fragment is set to show hidden ones.
                // When shown, they get a disabled colour and the view itself is disabled.
                holder.setVisibility(vehicleListFragment.ifShowHidden() || !ignored);

                View itemContainer = view.findViewById(R.id.item);
                if (ignored) {
                    itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.text_disabled));
                } else {
                    itemContainer.setBackground(mContext.getResources().getDrawable(R.drawable.view_bg));
                }
                view.setEnabled(!ignored);

                updateVehicleImageView(vehicle, holder);


                TextView tvTitle = holder.tvTitle;
                String name = vehicle.getName("");
                // An empty name from getName("") is replaced by the platform's "unknown name"
                // string.
                name = "".equals(name) ? mContext.getString(android.R.string.unknownName) : name;
                tvTitle.setText(name);

                View viewObjectInfoWindow = view.findViewById(R.id.object_info_window);
                // The info window draws the vehicle details and is made visible, while the title
                // set just above is hidden.
                vehicle.infoObjectViewForListView(viewObjectInfoWindow, mContext, true, false);

                viewObjectInfoWindow.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);

            }

            private void updateVehicleImageView(Vehicle vehicle, ViewHolderItem holder) {
                boolean alarmed = vehicle.isAlarmed();
                Integer alarmAngle = vehicle.getCourse();


                Bitmap bmp;
                ImageView ivImage = holder.ivImage;
                // Alarmed vehicles get the alert icon wrapped in a circle built from the vehicle's
                // data. Others get the usual map marker icon, rotated or drawn using the course
                // value.
                if (alarmed) {
                    bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_alert);
                    ivImage.setImageBitmap(UiUtil.createCircleBitmapWithTimeAndCourseAndBattery(mContext, bmp, vehicle));
                } else {
                    ivImage.setImageBitmap(MapUtils.getMarkerIconAsBitmap(holder.itemView.getContext(), vehicle, alarmAngle));
                }
            }

            private void updateVehiclePositionOfCurrentUserAccount(Vehicle vehicle, View view) {
                mCurrentUserVehicle = vehicle;
                // Replaces the vehicle's location with the device location, passing null for the
                // sensors, before the view is drawn from it.
                vehicle.overrideUserLocationAndSensors(mCurrentUserPositionUpdater.getLocation(), null);

                mCurrentUserVehicleView = view;
            }

            @Override
            public boolean isEmpty() {
                // Always reports not empty, whatever the cursor's row count.
                return false;
            }
        };
    }



    /**
     * Position 0 is the header, so cursor row n is shown at adapter position n + 1; an empty
     * cursor still gives a count of 1.
     */
    @Override
    public int getItemCount() {
        // one extra row for the header view
        return mCursorAdapter.getCount() + 1;
    }

    /**
     * Redraws everything after the swap, because the CursorAdapter's own change notices do not
     * reach the RecyclerView.
     */
    public void swapCursor(Cursor c) {

        mCursorAdapter.swapCursor(c);
        notifyDataSetChanged();
    }

    public Cursor getCursor() {

        return mCursorAdapter.getCursor();
    }

    /**
     * Takes a cursor row index with no header offset; the returned cursor is the shared one, now
     * at that row.
     */
    public Cursor getItem(int position) {
        return (Cursor) mCursorAdapter.getItem(position);
    }

    private boolean canEditGroup(Cursor cursor) {
        int allowAdd = cursor.getInt(cursor.getColumnIndex("allow_add"));
        int allowEdit = cursor.getInt(cursor.getColumnIndex("allow_edit"));

        return allowAdd == 1 && allowEdit == 1;
    }

    public boolean isOwnVehicle(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("is_own_vehicle")) == 1;
    }

    public int getGroupId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("group_id"));
    }

    /**
     * Builds a list of distinct vehicles sorted by name from every "_item" row. The cursor's
     * position is restored afterwards, because binding also uses this cursor.
     */
    public List<VehicleTuple> getListData() {

        List<VehicleTuple> mList = new ArrayList<>();


        List<Integer> mVehicleIdList = new ArrayList<>();

        Map<Integer, String> mVehicleInfo = new HashMap<>();

        Cursor cursor = mCursorAdapter.getCursor();

        int pos = cursor.getPosition();
        // The loop does not check moveToFirst's result. For an empty cursor, isAfterLast is true
        // at once, so the loop body is skipped.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            if ("_item".equals(type)) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                mVehicleIdList.add(id);
                // A vehicle id can appear under more than one section. The map keeps the name from
                // the last such row.
                mVehicleInfo.put(id, name);
            }

            cursor.moveToNext();
        }
        cursor.moveToPosition(pos);

        // LinkedHashSet drops repeated ids while keeping their first-seen order. Example: ids [5,
        // 3, 5] become [5, 3].
        LinkedHashSet<Integer> set = new LinkedHashSet<>(mVehicleIdList);
        mVehicleIdList.clear();
        mVehicleIdList.addAll(set);

        for (Integer id : mVehicleIdList) {
            mList.add(new VehicleTuple(id, mVehicleInfo.get(id)));
        }

        Collections.sort(mList, new Comparator<VehicleTuple>() {
            public int compare(VehicleTuple v1,
                               VehicleTuple v2) {
                // Null tuples and null names sort after non-null ones. Example: names "Bus", null,
                // "Auto" end up as "Auto", "Bus", null. Non-null names use String.compareTo, which
                // is case-sensitive.
                if (v1==null) {
                    return 1;
                }

                if (v2==null) {
                    return -1;
                }

                String s1 = v1.getName();
                String s2 = v2.getName();
                if (s1 == null || s2 == null) {
                    return s1 == null ? (s2 == null ? 0 : 1) : -1;
                }
                return s1.compareTo(s2);
            }
        });

        return mList;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header view is supplied ready-made, so position 0 needs no binding.
        if (position == 0) {
            return;
        }

        // Moves the shared cursor to the row for this position, allowing for the header, before
        // bindView reads it.
        mCursorAdapter.getCursor().moveToPosition(position - 1);
        mCursorAdapter.bindView(holder.itemView, mContext, mCursorAdapter.getCursor());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every other view is built by the inner adapter's newView. Section rows get a section
        // holder. Vehicle rows and own-vehicle rows both get ViewHolderItem, which sets the tag
        // that bindView needs.
        if (viewType == HEADER_VIEW_TYPE) {
            return new ViewHolderHeader(headerView);
        }

        View view = mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent);
        if (viewType == SECTION_VIEW_TYPE) {
            return new ViewHolderSection(view);
        } else {
            return new ViewHolderItem(view);
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return HEADER_VIEW_TYPE;
        }

        // Asking the inner adapter for the type also moves the shared cursor to that row, which
        // newView relies on when the holder is created.
        return mCursorAdapter.getItemViewType(position - 1);
    }

    /**
     * Gives the fragment access to the location updater, which it owns and must start and stop.
     */
    CurrentUserPositionUpdater getLastPositionUpdater() {
        return mCurrentUserPositionUpdater;
    }

    public void setContextMenuItemListener(View.OnClickListener l) {
        mObjectItemListenerForMainFunctionsMenu = l;
    }

    @Override
    public void setDefaultMarkerIcon(Vehicle vehicle) {

    }

    @Override
    public void setSpecificMarkerIcon(Vehicle vehicle, Bitmap bitmap) {

    }

    /**
     * Set this listener before binding: each vehicle row takes whatever value is stored at the
     * moment it is bound.
     */
    public void setItemListener(View.OnClickListener l) {
        mItemListener = l;
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        ViewHolderHeader(View itemView) {
            super(itemView);
        }
    }




    public static class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView tvSection;
        public ImageView btnGroupManage;
        public ImageView btnEdit;
        public ImageView btnDelete;
        public ImageView btnShowHide;

        ViewHolderSection(View itemView) {
            super(itemView);

            // The tag lets bindView, which gets only the View, find this holder again.
            itemView.setTag(this);

            tvSection = itemView.findViewById(R.id.section);
            btnGroupManage = itemView.findViewById(R.id.group_context_menu_button);
            btnEdit = itemView.findViewById(R.id.edit_button);
            btnDelete = itemView.findViewById(R.id.delete_button);
            btnShowHide = itemView.findViewById(R.id.group_show_hide_menu_button);
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        public ImageView ivImage;
        public LinearLayout viewObjectInfoWindow;
        public TextView tvTitle;

        /**
         * Hides an item by setting it to GONE and shrinking its layout size to 0 by 0, so it takes
         * no space in the list. Showing it puts back wrap-content height and match-parent width.
         * The view must already have RecyclerView layout params, or the cast fails.
         */
        public void setVisibility(boolean visibility) {

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            if (visibility) {
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                params.height = 0;
                params.width = 0;
            }

            itemView.setLayoutParams(params);
        }

        ViewHolderItem(View itemView) {
            super(itemView);

            // bindView reads this tag to find the holder; without it the row is skipped.
            itemView.setTag(this);

            ivImage = itemView.findViewById(R.id.image_view);
            viewObjectInfoWindow = itemView.findViewById(R.id.ll_objectInfoWindow);
            tvTitle = itemView.findViewById(R.id.title);
        }
    }
}
