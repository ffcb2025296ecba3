/*
 * Asks for a phone number in a title-less dialog and returns it to the host activity through
 * AddPhoneListener. onAttach requires the activity to implement that interface, and onDetach
 * clears the reference. onStart sizes the window and shows the keyboard after a short delay. The
 * yes button cleans and length-checks the number before calling back and dismissing.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.Utils;

public class AddPhoneDialog extends DialogFragment implements View.OnClickListener {
    private Button mBtnYes;
    private Button mBtnNo;
    private EditText phoneNumber;
    private AddPhoneListener mCallback;

    public interface AddPhoneListener {
        void onPhoneAdded(String phoneNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host activity does not implement AddPhoneListener, the cast fails at attach
            // time, naming the activity, rather than failing when yes is pressed.
            mCallback = (AddPhoneListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddPhoneListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_add_phone, container, false);
        phoneNumber = (EditText) view.findViewById(R.id.phone_et);
        mBtnYes = (Button) view.findViewById(R.id.button_yes);
        mBtnYes.setOnClickListener(this);
        mBtnNo = (Button) view.findViewById(R.id.button_no);
        mBtnNo.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance survives configuration changes, and mCallback is rebound to the
        // new activity each time onAttach runs.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback keeps the dialog from holding the activity after it detaches.
        mCallback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Window window = getDialog().getWindow();
        window.setLayout(getResources().getDimensionPixelOffset(R.dimen.welcome_dialog_default_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        //show keyboard
        phoneNumber.requestFocus();
        // The show-keyboard call is delayed by 200 ms so that it runs after the window is
        // displayed and focus has been requested.
        phoneNumber.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneNumber, 0);
            }
        }, 200);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_yes:
                // Length rules on the cleaned string: fewer than 10 characters shows a toast and
                // keeps the dialog open; exactly 10 characters gets the prefix below; 11 or more
                // characters pass through unchanged.
                String phone = Utils.getCleanedPhoneNumber(phoneNumber.getText().toString());
                if (phone.length() < 10) {
                    Toast.makeText(getActivity(), getString(R.string.message_tracker_invalid_phone_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (phone.length() < 11)
                    phone = "8" + phone; //10-digit numbers get the "8" prefix
                // The callback receives the adjusted number, and the dialog is dismissed only
                // after the callback returns.
                mCallback.onPhoneAdded(phone);
                dismiss();
                break;
            case R.id.button_no:
                dismiss();
                break;
            default:
                break;
        }
    }
}
