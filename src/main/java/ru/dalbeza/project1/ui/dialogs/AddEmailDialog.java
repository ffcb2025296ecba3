/*
 * Asks for an email address in a title-less dialog and returns it to the host activity through
 * AddEmailListener. onAttach requires the activity to implement that interface. onStart sizes the
 * window and brings up the soft keyboard. The yes button checks the text with Utils.isEmailValid
 * before calling back and dismissing.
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

public class AddEmailDialog extends DialogFragment implements View.OnClickListener {
    private Button mBtnYes;
    private Button mBtnNo;
    private EditText emailNumber;
    private AddEmailListener mCallback;

    public interface AddEmailListener {
        void onEmailAdded(String emailNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host activity does not implement the interface, the cast fails here at attach
            // time with a message naming the activity, rather than failing later on a click.
            mCallback = (AddEmailListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddEmailListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_add_email, container, false);
        emailNumber = (EditText) view.findViewById(R.id.email_et);
        mBtnYes = (Button) view.findViewById(R.id.button_yes);
        mBtnYes.setOnClickListener(this);
        mBtnNo = (Button) view.findViewById(R.id.button_no);
        mBtnNo.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes. The callback is still cleared in
        // onDetach and set again in the next onAttach, so it always points to the current
        // activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
        emailNumber.requestFocus();
        // The keyboard request waits 200 ms after focus is requested so that it runs after the
        // dialog window is on screen.
        emailNumber.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailNumber, 0);
            }
        }, 200);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_yes:
                // An invalid address shows a toast and returns without dismissing, so the user can
                // correct the text.
                if (!Utils.isEmailValid(emailNumber.getText().toString())) {
                    Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                mCallback.onEmailAdded(emailNumber.getText().toString());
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
