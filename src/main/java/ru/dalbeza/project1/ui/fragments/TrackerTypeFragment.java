/*
 * Lets the user pick one tracker type from a single-choice list and passes the chosen name back to
 * the host activity. The activity must implement NewTrackerListener: it supplies the types,
 * receives the pick through setTrackerType, sets the action bar title and pops the back stack.
 * With fewer than two types there is nothing to choose, so the fragment leaves at once through the
 * cancel path.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.util.UiUtil;

public class TrackerTypeFragment extends Fragment implements View.OnClickListener {

    private ArrayList<TrackerType> mTrackerTypes;
    private NewTrackerListener mCallback;

    private Button mOkBtn;
    private Button mCancelBtn;
    private ListView mList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, rather than later on a click.
            mCallback = (NewTrackerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewTrackerListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.f_edit_attribute_r_buttons, container, false);

        mOkBtn = (Button) result.findViewById(R.id.edit_attr_ok);
        mOkBtn.setOnClickListener(this);

        mCancelBtn = (Button) result.findViewById(R.id.edit_attr_cancel);
        mCancelBtn.setOnClickListener(this);

        mList = (ListView) result.findViewById(R.id.edit_attr_list);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        UiUtil.hideKeyboard(getActivity());

        mTrackerTypes = mCallback.getTrackerTypes();
        // A null list, an empty list or a list of one type offers no choice, so a Cancel click is
        // simulated and that calls onBackPressed.
        if(mTrackerTypes == null || mTrackerTypes.size() <= 1){
            mCancelBtn.performClick();
        } else {
            ArrayAdapter<String> adapter;
            String [] trackersStrArray = getTrackersStringArray(mTrackerTypes);
            adapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_single_choice, trackersStrArray);

            // Single choice mode is what lets onClick read the checked row with
            // getCheckedItemPosition.
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mList.setAdapter(adapter);
        }

        mCallback.setActionBarTitle(getString(R.string.tracker_type));
    }

    /**
     * Names are copied in list order, so row i of the ListView maps to index i of mTrackerTypes,
     * which onClick depends on.
     */
    private String[] getTrackersStringArray(ArrayList<TrackerType> trackerTypes) {
        int size = trackerTypes.size();
        String[] result = new String[size];
        for(int i = 0; i < size; i++) {
            TrackerType trackerType = trackerTypes.get(i);
            String name = trackerType.getName();
            result[i] = name;
        }
        return result;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so that a click arriving after detach takes the cancel branch in onClick.
        mCallback = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_attr_ok:
                // An empty checked-state array means no row has been picked yet, so OK then
                // behaves like Cancel.
                if(mCallback == null || mList.getCheckedItemPositions().size() <= 0){
                    mCancelBtn.performClick();
                } else {
                    // The checked row index is used directly on mTrackerTypes because the adapter
                    // array was built in the same order.
                    mCallback.setTrackerType(mTrackerTypes.get(mList.getCheckedItemPosition()).getName());
                    mCallback.popBackStack();
                }
                break;
            case R.id.edit_attr_cancel:
                getActivity().onBackPressed();
                break;
        }
    }
}
