/*
 * Shows a tracker's attributes as five fixed rows (name, device id, phone, tracker type,
 * password), each a RelativeLayout with a title, a value and an arrow. The host activity must
 * implement AttributeHandlerListener. It supplies the attribute map in onResume, and tapping a row
 * asks it to open the editor for that attribute type. Views are looked up once in onCreateView.
 * showAttributes then fills the values, hides rows whose key is absent and disables rows whose
 * attribute is not editable. The callback is cleared on detach, and the click handlers check for
 * that.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.ui.activity.AttributeHandlerListener;

public class AttributesFragment extends Fragment{

    /**
     * The host activity acting as listener. It is set in onAttach and is null after onDetach.
     */
    private AttributeHandlerListener mCallback;

    private TextView mNameTitle, mPhoneTitle,
            mPasswordTitle, mTrackerTypeTitle, mDeviceIdTitle;
    private TextView mNameInfo, mPhoneInfo,
            mPasswordInfo, mTrackerTypeInfo, mDeviceIdInfo;
    private RelativeLayout mNameLayout, mPhoneLayout,
            mPasswordLayout, mTrackerTypeLayout, mDeviceIdLayout;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);

        try {
            // Fails fast with a ClassCastException naming the activity, so a host without the
            // interface is reported at attach time rather than at first use.
            mCallback = (AttributeHandlerListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement AttributeHandlerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.f_attributes, container, false);

        // Must run before showAttributes, which reads the row fields set here and also calls
        // getView().
        prepareViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null map leaves every row as prepareViews and the layout left it. The keyboard and
        // title steps below still run on every resume.
        if(mCallback.getAttributes() != null) {
            showAttributes(mCallback.getAttributes());
        }

        mCallback.hideKeyboard();
        mCallback.setActionBarTitle(getString(R.string.edit_tracker));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Keys are AttributeType enum names, for example "Phone". This must be called only after
     * onCreateView has run. An absent key hides its row, except for Name: this method only ever
     * sets the Name row to VISIBLE, so when Name is missing that row keeps whatever visibility it
     * already had.
     */
    public void showAttributes(Map<String, Attribute> attributes) {
        String mapKey;

        if (attributes.containsKey(Attribute.AttributeType.Name.name())) {
            mapKey = Attribute.AttributeType.Name.name();

            mNameLayout.setVisibility(View.VISIBLE);
            mNameInfo.setText(attributes.get(mapKey).getUserFriendlyValue());

            checkOnDisableAttribute(mNameLayout, attributes.get(mapKey).isEditable());
        }

        if (attributes.containsKey(Attribute.AttributeType.Phone.name())) {
            mapKey = Attribute.AttributeType.Phone.name();

            // The shared tracker-details header turns on when any of phone, device id, tracker
            // type or password is present. Nothing in this class turns it off again.
            getView().findViewById(R.id.details_tracker_title)
                    .setVisibility(View.VISIBLE);

            mPhoneLayout.setVisibility(View.VISIBLE);
            mPhoneInfo.setText(attributes.get(mapKey).getUserFriendlyValue());

            checkOnDisableAttribute(mPhoneLayout, attributes.get(mapKey).isEditable());
        } else {
            mPhoneLayout.setVisibility(View.GONE);
        }

        if (attributes.containsKey(Attribute.AttributeType.DeviceId.name())) {
            mapKey = Attribute.AttributeType.DeviceId.name();

            getView().findViewById(R.id.details_tracker_title)
                    .setVisibility(View.VISIBLE);

            mDeviceIdLayout.setVisibility(View.VISIBLE);
            mDeviceIdInfo.setText(attributes.get(mapKey).getUserFriendlyValue());

            checkOnDisableAttribute(mDeviceIdLayout, attributes.get(mapKey).isEditable());
        } else {
            mDeviceIdLayout.setVisibility(View.GONE);
        }

        if (attributes.containsKey(Attribute.AttributeType.TrackerType.name())) {
            mapKey = Attribute.AttributeType.TrackerType.name();

            getView().findViewById(R.id.details_tracker_title)
                    .setVisibility(View.VISIBLE);

            mTrackerTypeLayout.setVisibility(View.VISIBLE);
            mTrackerTypeInfo.setText(attributes.get(mapKey).getUserFriendlyValue());

            checkOnDisableAttribute(mTrackerTypeLayout, attributes.get(mapKey).isEditable());
        } else {
            mTrackerTypeLayout.setVisibility(View.GONE);
        }

        if (attributes.containsKey(Attribute.AttributeType.Password.name())) {
            mapKey = Attribute.AttributeType.Password.name();

            getView().findViewById(R.id.details_tracker_title)
                    .setVisibility(View.VISIBLE);

            mPasswordLayout.setVisibility(View.VISIBLE);
            mPasswordInfo.setText(attributes.get(mapKey).getUserFriendlyValue());

            checkOnDisableAttribute(mPasswordLayout, attributes.get(mapKey).isEditable());
        } else {
            mPasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This method only disables. A row made unclickable stays that way for the life of this view,
     * because no call sets it back. It has to run after prepareViews, because setOnClickListener
     * marks the view clickable again.
     */
    private void checkOnDisableAttribute(View view, boolean isEditable) {
        if(!isEditable) {
            view.setClickable(false);
            view.findViewById(R.id.attribute_arrow).setVisibility(View.GONE);
        }

    }

    /**
     * Binds each row's fields, title text and click handler. The rows are independent, so the call
     * order has no effect.
     */
    private void prepareViews(View view) {
        prepareNameAttributes(view);
        prepareDeviceIdAttributes(view);
        preparePhoneAttributes(view);
        prepareTrackerTypeAttributes(view);
        preparePasswordAttributes(view);
    }

    private void prepareNameAttributes(View view) {
        mNameLayout = (RelativeLayout) view.findViewById(R.id.details_name);

        mNameTitle = (TextView) mNameLayout.findViewById(R.id.attribute_title);
        mNameTitle.setText(getString(R.string.device_name));

        mNameInfo = (TextView) mNameLayout.findViewById(R.id.attribute_info);

        mNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is null after onDetach, so a late tap is ignored instead of
                // throwing.
                if (mCallback != null) {
                    // Passes the enum name as the attribute key, plus the row's displayed title
                    // (the device_name string here) for the editor to show.
                    mCallback.showEditFragment(Attribute.AttributeType.Name.name(),
                            mNameTitle.getText().toString());
                }
            }
        });
    }

    private void prepareDeviceIdAttributes(View view) {
        mDeviceIdLayout = (RelativeLayout) view.findViewById(R.id.details_device_id);

        mDeviceIdTitle = (TextView) mDeviceIdLayout.findViewById(R.id.attribute_title);
        // The device id row is labelled with the imei string resource.
        mDeviceIdTitle.setText(getString(R.string.imei));

        mDeviceIdInfo = (TextView) mDeviceIdLayout.findViewById(R.id.attribute_info);

        mDeviceIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.showEditFragment(Attribute.AttributeType.DeviceId.name(),
                            mDeviceIdTitle.getText().toString());
                }
            }
        });
    }

    private void preparePhoneAttributes(View view) {
        mPhoneLayout = (RelativeLayout) view.findViewById(R.id.details_phone);

        mPhoneTitle = (TextView) mPhoneLayout.findViewById(R.id.attribute_title);
        mPhoneTitle.setText(getString(R.string.phone_number));

        mPhoneInfo = (TextView) mPhoneLayout.findViewById(R.id.attribute_info);

        mPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // As for the other rows, the key comes from the enum, not from the displayed
                    // title, so changing the title text does not affect which attribute gets
                    // edited.
                    mCallback.showEditFragment(Attribute.AttributeType.Phone.name(),
                            mPhoneTitle.getText().toString());
                }
            }
        });
    }

    private void prepareTrackerTypeAttributes(View view) {
        mTrackerTypeLayout = (RelativeLayout) view.findViewById(R.id.details_tracker_type);

        mTrackerTypeTitle = (TextView) mTrackerTypeLayout.findViewById(R.id.attribute_title);
        mTrackerTypeTitle.setText(getString(R.string.tracker_type));

        mTrackerTypeInfo = (TextView) mTrackerTypeLayout.findViewById(R.id.attribute_info);

        mTrackerTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.showEditFragment(Attribute.AttributeType.TrackerType.name(),
                            mTrackerTypeTitle.getText().toString());
                }
            }
        });
    }

    private void preparePasswordAttributes(View view) {
        mPasswordLayout = (RelativeLayout) view.findViewById(R.id.details_password);

        mPasswordTitle = (TextView) mPasswordLayout.findViewById(R.id.attribute_title);
        mPasswordTitle.setText(getString(R.string.password));

        mPasswordInfo = (TextView) mPasswordLayout.findViewById(R.id.attribute_info);

        mPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.showEditFragment(Attribute.AttributeType.Password.name(),
                            mPasswordTitle.getText().toString());
                }
            }
        });
    }

}
