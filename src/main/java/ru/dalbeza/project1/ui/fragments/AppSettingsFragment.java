/*
 * Builds a settings screen as one list whose rows are polymorphic Item objects held by
 * SettingsAdapter, in a fixed order of category headers and entries. The adapter hands each row's
 * view and enabled state to the Item at that position, and the fragment's onListItemClick hands
 * clicks to that Item too. A CursorLoader over the tracker log supplies the tracker row's text:
 * when a load returns rows, the first row's translated key is stored in mTrackerStatus and the
 * adapter is told to redraw. Map choices store the chosen type code and finish the activity, and
 * sign-out calls AppSettings.signOut and then finishes it too.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.models.TrackerLogEntry;
import ru.dalbeza.project1.ui.activity.TrackerLogActivity;

public class AppSettingsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Status text from the first row of the last non-empty log load. It stays null until such a
     * load arrives, and while it is null the tracker row shows the "did not register" string.
     */
    private String mTrackerStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsAdapter adapter = new SettingsAdapter(getActivity());
        // Loader id 0 is this fragment's only loader, and its callbacks come back to this class.
        getLoaderManager().initLoader(0, null, this);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each row decides its own action. Category rows are disabled by the adapter, so they get
        // no clicks, and their inherited handler does nothing anyway.
        getItem(position).onListItemClick(this, l, v, position, id);
    }

    private Item getItem(int position) {
        // Every entry in SettingsAdapter's list is an Item, so the cast matches.
        return (Item)getListAdapter().getItem(position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every log row with the entry projection and no selection or sort order, so the
        // "first" row is in whatever order the provider returns.
        CursorLoader loader = new CursorLoader(getActivity(), DBContentProvider.LOG_CONTENT_URI,
                TrackerLogEntry.PROJECTION_READ, null, null, null);
        // The loader re-queries when the log changes. The throttle makes it deliver results at
        // most once every 2000 ms.
        loader.setUpdateThrottle(2000);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves mTrackerStatus and the list as they were.
        if((cursor != null) && (cursor.moveToFirst())) {
            TrackerLogEntry entry = new TrackerLogEntry(cursor);
            // The translated key becomes the tracker row's subtitle. The notifyDataSetChanged that
            // follows rebuilds the rows, so TrackerLogItem reads the new value.
            mTrackerStatus = entry.getKeyTranslation(getActivity());
            ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The rows are built once in the constructor and their positions never change, so the row id
     * is simply the position.
     */
    public class SettingsAdapter extends BaseAdapter {

        ArrayList<Item> mItems = new ArrayList<>();

        Context mContext;
        LayoutInflater mInflater;

        SettingsAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // map type codes: 0 - google, 1 - satellites, 2 - OSM
            mItems.add(new Category(context.getString(R.string.map)));
            // Resulting positions: 0 map header, 1 Google (code 0), 2 OSM (code 2), 3 satellites
            // (code 1), 4 tracker header, 5 log, 6 other header, 7 sign out. Tapping position 2
            // therefore stores map type 2, because the display order differs from the code order.
            mItems.add(new MapTypeChoice(context.getString(R.string.map_google), 0));
            mItems.add(new MapTypeChoice(context.getString(R.string.map_osm), 2));
            mItems.add(new MapTypeChoice(context.getString(R.string.map_satellites), 1));

            mItems.add(new Category(context.getString(R.string.tracker)));
            mItems.add(new TrackerLogItem(context.getString(R.string.tracking_log)));

            mItems.add(new Category(context.getString(R.string.other)));
            mItems.add(new SignOutItem(context.getString(R.string.sign_out)));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mItems.get(position).getView(mInflater, convertView, parent);
        }

        @Override
        public boolean isEnabled(int position) {
            // Category rows return false here, which makes the headers unselectable and
            // unclickable.
            return mItems.get(position).isEnable();
        }

        public List<Item> getItems() {
            return mItems;
        }
    }

    /**
     * The default getView inflates a fresh view from getResource and ignores convertView, so every
     * subclass fills a new view on each call.
     */
    public abstract class Item {

        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return inflater.inflate(getResource(), parent, false);
        }

        public void onListItemClick(AppSettingsFragment f, ListView l, View v, int position, long id) {
            // overwrite me
        }

        abstract int getResource();

        abstract boolean isEnable();
    }

    /**
     * Shows the title in text1 and the current tracker status in text2, and opens
     * TrackerLogActivity on click.
     */
    class TrackerLogItem extends TextItem {

        TrackerLogItem(String title) {
            super(title);
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            convertView = super.getView(inflater, convertView, parent);
            TextView t = (TextView) convertView.findViewById(android.R.id.text2);
            if (mTrackerStatus == null) {
                t.setText(getString(R.string.tracker_did_not_register));
            } else {
                t.setText(mTrackerStatus);
            }
            return convertView;
        }

        @Override
        public void onListItemClick(AppSettingsFragment f, ListView l, View v, int position, long id) {
            Intent intent = new Intent(f.getActivity(), TrackerLogActivity.class);
            f.getActivity().startActivity(intent);
        }
    }

    class SignOutItem extends TextItem {

        SignOutItem(String title) {
            super(title);
        }

        @Override
        public void onListItemClick(AppSettingsFragment f, ListView l, View v, int position, long id) {
            // Uses the fragment's own activity to sign out, then finishes that activity so the
            // screen closes.
            AppSettings.signOut(getActivity());

            getActivity().finish();
        }

    }

    public class TextItem extends Item {
        String title;

        TextItem(String title) {
            this.title = title;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            convertView = super.getView(inflater, convertView, parent);
            TextView t = (TextView) convertView.findViewById(android.R.id.text1);
            t.setText(title);
            return convertView;
        }

        @Override
        int getResource() {
            return R.layout.list_item;
        }

        @Override
        boolean isEnable() {
            return true;
        }
    }

    public class MapTypeChoice extends Item {
        public String title;
        public int mapType;

        MapTypeChoice(String title, int mapType) {
            this.title = title;
            this.mapType = mapType;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            convertView = super.getView(inflater, convertView, parent);
            CheckedTextView t = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            t.setText(title);
            // The check is only ever set, never cleared. This works because Item.getView inflates
            // a new row each time, so every row starts unchecked and a stale check cannot carry
            // over from a reused view.
            if(AppSettings.getMapType(inflater.getContext()) == mapType) {
                t.setChecked(true);
            }
            return convertView;
        }

        @Override
        public void onListItemClick(AppSettingsFragment f, ListView l, View v, int position, long id) {
            // Stores the code, redraws the rows so the check moves to this entry, then finishes
            // the activity.
            AppSettings.setMapType(mapType, l.getContext());
            l.invalidateViews();
            f.getActivity().finish();
        }

        @Override
        int getResource() {
            return android.R.layout.simple_list_item_single_choice;
        }

        @Override
        boolean isEnable() {
            return true;
        }
    }

    /**
     * Section header drawn with the platform preference-category layout. It is disabled so it
     * cannot be clicked.
     */
    public class Category extends Item {
        String title;

        Category(String title) {
            this.title = title;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            convertView = super.getView(inflater, convertView, parent);
            TextView t = (TextView) convertView.findViewById(android.R.id.title);
            t.setText(title);
            return convertView;
        }

        @Override
        int getResource() {
            return android.R.layout.preference_category;
        }

        @Override
        boolean isEnable() {
            return false;
        }
    }

}
