/*
 * Shows an editable text field for one attribute and hands a changed value to the host activity,
 * which must implement AttributeHandlerListener. The arguments must carry ATTRIBUTE_ID and
 * ATTRIBUTE_TITLE. The optional keys INPUT_TYPE_NUMBER and HAS_PHONE_LISTENER switch on numeric
 * input and a phone-length check. The initial text comes from the listener's stored attribute on
 * first creation and from saved state after recreation. OK sends the value only when it differs
 * from the starting one; otherwise it acts like cancel, which runs the activity's back handling.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.activity.AttributeHandlerListener;

public class EditAttributeFragment extends Fragment implements View.OnClickListener
{
    /**
     * Message used when the arguments bundle is null or lacks either required key.
     */
    public static final String DATA_NOT_FOUND = "Attribute's data not found. This bundle must " +
            "consists ATTRIBUTE_ID and ATTRIBUTE_TITLE";

    public static final String ATTRIBUTE_ID = "attribute_id";
    public static final String ATTRIBUTE_TITLE = "attribute_title";
    /**
     * Keys for saved state: the text being edited and the value editing started from.
     */
    public static final String ATTRIBUTE_CACHE = "attribute_cache";
    public static final String ATTRIBUTE_OLD_VALUE = "attribute_old_value";
    public static final String HAS_PHONE_LISTENER = "has_phone_listener";
    public static final String INPUT_TYPE_NUMBER = "input_type_number";

    private AttributeHandlerListener mCallback;

    private Button mOkBtn;
    private Button mCancelBtn;
    private EditText mInfoEt;
    private TextView mException;
    private String mAttributeId;
    /**
     * Value the field held when editing began; OK compares against it to decide whether an update
     * is sent.
     */
    private String oldValue;

    /**
     * Rejects a null bundle immediately; the required keys are checked only later, in
     * onActivityCreated.
     */
    public static EditAttributeFragment newInstance(Bundle bundle)
    {
        if(bundle != null)
        {
            EditAttributeFragment fragment = new EditAttributeFragment();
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
                    activity.toString() + " must implement AttributeHandlerListener"
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState)
    {
        View view = inflater.inflate(R.layout.f_edit_attribute, container, false);

        mOkBtn = (Button) view.findViewById(R.id.edit_attr_ok);
        mOkBtn.setOnClickListener(this);

        mCancelBtn = (Button) view.findViewById(R.id.edit_attr_cancel);
        mCancelBtn.setOnClickListener(this);

        mInfoEt = (EditText) view.findViewById(R.id.edit_attr_info);
        mException = (TextView) view.findViewById(R.id.edit_attr_exception);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // Looks up the same field as mInfoEt in order to request the soft keyboard for it.
        final EditText editText = (EditText) getView().findViewById(R.id.edit_attr_info);
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        if(!getArguments().containsKey(ATTRIBUTE_ID) || !getArguments().containsKey(ATTRIBUTE_TITLE))
        {
            throw new NullPointerException(DATA_NOT_FOUND);
        }

        mAttributeId = getArguments().getString(ATTRIBUTE_ID);
        mCallback.setActionBarTitle(
                getArguments().getString(ATTRIBUTE_TITLE)
        );
        // A null bundle means first creation, so the value comes from the host's stored attribute.
        // After recreation, both the starting value and the unsaved edit come from saved state, so
        // a pending edit is kept and the change check still uses the first value.
        if(bundle == null)
        {
            oldValue = mCallback.getAttribute(mAttributeId).getValue();
            mInfoEt.setText(oldValue);
        }
        else
        {
            oldValue = bundle.getString(ATTRIBUTE_OLD_VALUE);
            mInfoEt.setText(bundle.getString(ATTRIBUTE_CACHE));
        }
        // Places the cursor after the last character, for example at position 5 for "hello".
        mInfoEt.setSelection(mInfoEt.getText().length());
        // Only the presence of these keys matters; their values are never read.
        if(getArguments().containsKey(INPUT_TYPE_NUMBER))
        {
            activateNumberField(mInfoEt);
        }
        if(getArguments().containsKey(HAS_PHONE_LISTENER))
        {
            activatePhoneListener();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the current text and the starting value, which onActivityCreated reads back after
        // recreation.
        super.onSaveInstanceState(outState);
        outState.putString(
                EditAttributeFragment.ATTRIBUTE_CACHE,
                mInfoEt.getText().toString()
        );
        outState.putString(EditAttributeFragment.ATTRIBUTE_OLD_VALUE, oldValue);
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
                // Sends the update only if a listener is attached and the text differs from
                // oldValue. Unchanged text, or a missing listener, triggers the cancel button
                // instead, which goes back.
                if(mCallback != null && !oldValue.equals(mInfoEt.getText().toString()))
                {
                    mCallback.updateAttribute(
                            mAttributeId,
                            mInfoEt.getText().toString()
                    );
                }
                else
                {
                    mCancelBtn.performClick();
                }
                break;
        }
    }

    /**
     * Shows the message below the field; the phone-length check also uses it.
     */
    public void showException(String exception)
    {
        mException.setText(exception);
        mException.setVisibility(View.VISIBLE);
    }
    public void hideException()
    {
        mException.setVisibility(View.GONE);
        mException.setText("");
    }

    private void activatePhoneListener()
    {
        mInfoEt.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int i, int i1, int i2)
                    {

                    }
                    @Override
                    public void onTextChanged(CharSequence s,
                                              int i, int i1, int i2)
                    {

                    }
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Lengths 10 through 12 inclusive enable OK and clear the error. For
                        // example, 9 or 13 characters disable OK and show the length message. The
                        // check runs only after an edit, so the initial text is not validated
                        // until it changes.
                        if(mInfoEt.getText().length() >= 10
                                && mInfoEt.getText().length() <= 12)
                        {
                            mOkBtn.setEnabled(true);
                            hideException();
                        }
                        else
                        {
                            mOkBtn.setEnabled(false);
                            showException(
                                    getString(R.string.message_incorrect_phone_length)
                            );
                        }
                    }
                }
        );
    }
    /**
     * Switches the field to numeric input; a view that is not an EditText is left unchanged.
     */
    private void activateNumberField(View editText)
    {
        try
        {
            ((EditText) editText).setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        catch(ClassCastException ex)
        {
            //do nothing
        }
    }

}
