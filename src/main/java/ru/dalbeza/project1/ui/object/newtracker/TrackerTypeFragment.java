/*
 * Shows the list of tracker types and saves the one the user picks as the vehicle's TrackerType
 * attribute. On resume it uses the activity's cached list if that has more than one entry;
 * otherwise it starts loader 3, which fetches the types and stores them in AppSettings. Tapping a
 * row other than the current type starts loader 4, an EditAttributeLoader. On success the activity
 * records the new type as both confirmed and current, pops this screen and reloads attributes.
 * Both loaders run on the activity's loader manager with this fragment as callback, and either the
 * list or an error panel with a retry button is shown.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.EditAttributeLoader;
import ru.dalbeza.project1.controller.loader.TrackerTypeLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.util.UiUtil;

public class TrackerTypeFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener,
View.OnClickListener {

    private ListView mList;

    private NewTrackerListener mCallback;
    private TextView mException;
    private View listLayout;
    private View exceptionLayout;
    private Button retryButton;

    private List<TrackerType> mTrackerTypes;
    /**
     * Name of the type the activity held at attach time. Rows with this name are drawn checked,
     * and clicking that row sends no request.
     */
    private String currentTypeName;
    /**
     * Radio button currently checked, kept so a click can uncheck it before checking the new one.
     */
    private RadioButton selectedRb;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (NewTrackerListener) activity;
            TrackerType type = mCallback.getTrackerType();
            // An empty string when no type is set yet, so no row matches.
            currentTypeName = type != null ? type.getName() : "";

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewTrackerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container,
                             Bundle savedInstance) {
        View rootView = mInflater.inflate(R.layout.f_new_tracker_types, container, false);

        listLayout = rootView.findViewById(R.id.list_layout);
        exceptionLayout = rootView.findViewById(R.id.exception_layout);
        mList = (ListView) rootView.findViewById(R.id.tracker_type_list);
        mException = (TextView) rootView.findViewById(R.id.exception_tv);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        retryButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for the refresh action inflated in onCreateOptionsMenu to appear.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtil.hideKeyboard(getActivity());
        mTrackerTypes = mCallback.getTrackerTypes();
        // A list with zero or one entry counts as missing; for example, a cached list with a
        // single type leads to loader 3.
        if (mTrackerTypes != null && mTrackerTypes.size() > 1) {
            updateTrackerTypes();
            showListLayout();
        } else getActivity().getSupportLoaderManager().restartLoader(3, null, this);
        mCallback.setActionBarTitle(getString(R.string.tracker_type));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 3:
                // Each loader id opens its own progress dialog, which is closed in onLoadFinished
                // or in the attribute handler.
                mCallback.showProgressDialog(getContext().getString(R.string.tracker_types_waiting));
                return new TrackerTypeLoader(getActivity());

            case 4:
                mCallback.showProgressDialog();
                Attribute attribute = new Attribute();
                attribute.setVehicleId(mCallback.getVehicleId());
                attribute.setName(Attribute.AttributeType.TrackerType.name());
                // position comes from the Bundle built in onItemClick; args is null for id 3 and
                // is only read here.
                int pos = args.getInt("position");
                // The attribute value is the type's internal name, not the user-friendly label
                // shown in the row.
                attribute.setValue(mTrackerTypes.get(pos).getName());

                return new EditAttributeLoader(getActivity(), attribute);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        switch (id) {
            case 3:
                mCallback.hideProgressDialog();
                handleTrackerTypesData(data);
                break;

            case 4:
                // The progress dialog for id 4 is closed inside the handler.
                handleChangedAttributeData(data);
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void handleTrackerTypesData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() != null) {
            // Unchecked cast to the list type this loader delivers.
            mTrackerTypes = (List<TrackerType>) asyncResult.getData();
            // A reply with zero or one type is neither stored nor shown, so the current layout
            // stays as it is.
            if (mTrackerTypes != null && mTrackerTypes.size() > 1) {
                AppSettings.setTrackerTypes(mTrackerTypes);

                updateTrackerTypes();
                showListLayout();
            }

        } else if (asyncResult.getApiException() != null) {
            mException.setText(getString(asyncResult.getApiException().getMessageResourceId()));
            showExceptionLayout();

        }
    }

    private void handleChangedAttributeData(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getData() != null) {
            // The confirmed type is set before the current one; then the screen is popped and the
            // activity reloads attributes with the new value.
            mCallback.setConfirmedTrackerType(((Attribute) asyncResult.getData()).getValue());
            mCallback.setTrackerType(((Attribute) asyncResult.getData()).getValue());
            mCallback.popBackStack();
            mCallback.reloadAttributes();
        } else if (asyncResult.getApiException() != null) {
            mCallback.hideProgressDialog();
            Toast.makeText(getActivity(), getString(asyncResult.getApiException()
                    .getMessageResourceId()), Toast.LENGTH_LONG).show();

            // Returning early prevents the dialog from being hidden twice; a result with neither
            // data nor exception still reaches the hide call below.
            return;
        }
        mCallback.hideProgressDialog();
    }

    private void showListLayout() {
        exceptionLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
    }

    private void showExceptionLayout() {
        exceptionLayout.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);
    }

    /**
     * Row views cached in each row's tag by the adapter; onItemClick reads that tag to reach the
     * row's radio button.
     */
    static class TypeViewHolder {
        TextView tvName;
        RadioButton rbSelected;
        ImageView ivImage;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Unchecking the previous button first keeps only one row checked.
        if (selectedRb != null) selectedRb.setChecked(false);
        TypeViewHolder holder = (TypeViewHolder) view.getTag();
        holder.rbSelected.setChecked(true);
        selectedRb = holder.rbSelected;

        // Tapping the type that is already current only moves the check mark and sends no request.
        if (!mTrackerTypes.get(position).getName().equals(currentTypeName)) {
            Bundle b = new Bundle();
            b.putInt("position", position);
            // The position travels in the Bundle to onCreateLoader for id 4.
            getActivity().getSupportLoaderManager().restartLoader(4, b, this);
        }
    }

    private void updateTrackerTypes() {
        // This resolves to the inner adapter below, which reads mTrackerTypes directly, not to the
        // package-level class of the same name.
        TrackerTypeAdapter adapter = new TrackerTypeAdapter();
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
                case R.id.retry:
                    getActivity().getSupportLoaderManager().restartLoader(3, null, this);
                    break;
            }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracker_types, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            getActivity().getSupportLoaderManager().restartLoader(3, null, this);
        }

        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

    /**
     * Adapter backed directly by the fragment's mTrackerTypes field, so rows reflect whatever list
     * the field holds when they are drawn.
     */
    private class TrackerTypeAdapter extends BaseAdapter {

        /**
         * Initialised when the adapter is created, which requires the fragment to be attached to
         * an activity.
         */
        LayoutInflater lInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TrackerTypeAdapter() {
        }

        @Override
        public int getCount() {
            return mTrackerTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTrackerTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TypeViewHolder holder;

            // A new row gets its holder stored as the tag; recycled rows reuse that holder and
            // skip the view lookups.
            if (view == null) {
                view = lInflater.inflate(R.layout.item_text_image_rbutton, parent, false);
                holder = new TypeViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.textView);
                holder.rbSelected = (RadioButton) view.findViewById(R.id.radioButton);
                holder.ivImage = (ImageView) view.findViewById(R.id.imageView);
                view.setTag(holder);
            } else {
                holder = (TypeViewHolder) view.getTag();
            }

            TrackerType type = mTrackerTypes.get(position);
            holder.tvName.setText(type.getUserFriendlyName());
            ImageView imageView = holder.ivImage;
            String trackerTypeImage = type.getImageBase64();
            // Decodes the type's Base64 image; when no bitmap results, the view is made INVISIBLE,
            // which keeps its space in the row.
            Bitmap bm = UiUtil.getBitmapFromBase64(trackerTypeImage);
            if (bm != null) {
                holder.ivImage.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
            } else imageView.setVisibility(View.INVISIBLE);

            // Recycled rows must be set explicitly either way, or a reused row would keep an old
            // check mark; the first matching row drawn becomes selectedRb.
            if (type.getName().equals(currentTypeName)) {
                holder.rbSelected.setChecked(true);
                if (selectedRb == null) selectedRb = holder.rbSelected;
            } else holder.rbSelected.setChecked(false);
            return view;
        }
    }
}
