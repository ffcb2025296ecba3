/*
 * Lets the user pick one tracker type for an attribute from a radio-button list and reports the
 * pick to the host activity, which must implement AttributeHandlerListener. The arguments must
 * contain ATTRIBUTE_ID and ATTRIBUTE_TITLE. In onResume, the current value and the tracker types
 * are read from the listener, and the list is filled only when there are at least two types.
 * mCurrentTracker holds the name drawn as selected; tapping a row updates it and redraws the list,
 * and OK sends the name at the ListView's checked position.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.ui.activity.AttributeHandlerListener;

public class EditAttributeRButtonsFragment extends Fragment implements
        View.OnClickListener
{
    public static final String DATA_NOT_FOUND = "Attribute's data not " +
            "found. This bundle must consists ATTRIBUTE_ID and ATTRIBUTE_TITLE";

    public static final String ATTRIBUTE_ID = "attribute_id";
    public static final String ATTRIBUTE_TITLE = "attribute_title";

    private AttributeHandlerListener mCallback;

    private Button mOkBtn;
    private Button mCancelBtn;

    private ListView mList;
    private MyAdapter adapter;
    private ArrayList<TrackerType> mTrackerTypes;
    /**
     * Name of the tracker type drawn as checked; it starts as the attribute's stored value.
     */
    private String mCurrentTracker;

    private String mAttributeId;

    /**
     * A null bundle is rejected here, while missing keys are caught in onResume.
     */
    public static EditAttributeRButtonsFragment newInstance(Bundle bundle)
    {
        if(bundle != null)
        {
            EditAttributeRButtonsFragment fragment =
                    new EditAttributeRButtonsFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
        else
        {
            throw new NullPointerException(DATA_NOT_FOUND);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mCallback = (AttributeHandlerListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(
                    activity.toString() + " must implement " +
                            "AttributeHandlerListener"
            );
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState)
    {
        View view = inflater.inflate(
                R.layout.f_edit_attribute_r_buttons, container, false
        );

        mOkBtn = (Button) view.findViewById(R.id.edit_attr_ok);
        mOkBtn.setOnClickListener(this);

        mCancelBtn = (Button) view.findViewById(R.id.edit_attr_cancel);
        mCancelBtn.setOnClickListener(this);

        mList = (ListView) view.findViewById(R.id.edit_attr_list);

        return view;
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // The setup below reruns on every resume, so the arguments are revalidated and the current
        // value is reloaded from the host each time.
        if(!getArguments().containsKey(ATTRIBUTE_ID) ||
                !getArguments().containsKey(ATTRIBUTE_TITLE))
        {
            throw new NullPointerException(DATA_NOT_FOUND);
        }

        mAttributeId = getArguments().getString(ATTRIBUTE_ID);
        mCallback.setActionBarTitle(
                getArguments().getString(ATTRIBUTE_TITLE)
        );

        mCurrentTracker =
                mCallback.getAttribute(mAttributeId).getValue();

        mTrackerTypes = mCallback.getTrackerTypes();

        // With null, zero or one tracker type, no adapter is set and the list stays empty; two or
        // more types give one row each.
        if(mTrackerTypes != null && mTrackerTypes.size() > 1)
        {
            adapter = new MyAdapter();
            mList.setAdapter(adapter);

            // Single choice mode lets the ListView record the checked position that OK reads.
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the tapped row's name and redraws, so getView moves the checked radio
                    // button to that row.
                    mCurrentTracker = ((TrackerType) mList.getItemAtPosition(position)).getName();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch(id)
        {
            case R.id.edit_attr_cancel:
                getActivity().onBackPressed();
                break;
            case R.id.edit_attr_ok:
                // The chosen index comes from the ListView's checked positions, with keyAt(0)
                // mapped back to a tracker type name. Only taps are recorded there, not the radio
                // button drawn from the stored value, so OK without a tap goes back without an
                // update.
                if(mList.getCheckedItemPositions() != null && mList.getCheckedItemPositions().size() > 0)
                {
                    String value = mTrackerTypes.get(mList.getCheckedItemPositions().keyAt(0)).getName();
                    mCallback.updateAttribute(mAttributeId, value);
                }
                else
                {
                    mCancelBtn.performClick();
                }
                break;
        }
    }

    /**
     * Adapter over mTrackerTypes that draws a radio button and the type's user-friendly name in
     * each row; the position doubles as the item id.
     */
    private class MyAdapter extends BaseAdapter
    {
        LayoutInflater lInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private RadioButton selectedRButton;
        @Override
        public int getCount()
        {
            return mTrackerTypes.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mTrackerTypes.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Rows may be recycled, so the checked state is set explicitly in both branches to
            // clear leftover state.
            if(view == null)
            {
                view = lInflater.inflate(
                        R.layout.item_text_rbutton, viewGroup, false
                );
            }
            // Rows are matched by internal name, while the text shows the user-friendly name.
            if(mCurrentTracker.equals(mTrackerTypes.get(i).getName()))
            {
                RadioButton radioButton =
                        (RadioButton) view.findViewById(R.id.radioButton);
                radioButton.setChecked(true);
                selectedRButton =
                        (RadioButton) view.findViewById(R.id.radioButton);
            }
            else
            {
                RadioButton radioButton =
                        (RadioButton) view.findViewById(R.id.radioButton);
                radioButton.setChecked(false);
            }
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(mTrackerTypes.get(i).getUserFriendlyName());
            return view;
        }
    }
}
