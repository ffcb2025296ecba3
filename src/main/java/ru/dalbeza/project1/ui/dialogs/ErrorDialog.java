/*
 * Shows an error title and description with a single OK button that dismisses the dialog.
 * newInstance stores both texts in the static fields and in the fragment arguments. onCreate
 * reloads the statics from those arguments, and onActivityCreated puts them into the dialog title
 * and the inflated text view.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.R;

public class ErrorDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Static fields are shared by all instances, so the latest ErrorDialog created supplies the text
     * for any ErrorDialog shown.
     */
    private static String mTitle;
    private static String mDescription;

    public static ErrorDialog newInstance(String title, String description) {

        mTitle = title;
        mDescription = description;
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putString("title", title);
        args.putString("description", description);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments survive fragment recreation, so this restores the texts before they are
        // displayed.
        if (args != null) {
            mTitle = args.getString("title");
            mDescription = args.getString("description");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's root parameters are not resolved against a parent.
        return inflater.inflate(R.layout.d_error, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unlike the other dialogs here, this one keeps the platform title bar and shows the title
        // in it.
        getDialog().setTitle(mTitle);
        ((TextView)getView().findViewById(R.id.error_text)).setText(mDescription);
        getView().findViewById(R.id.error_btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_btn_ok:
                dismiss();
                break;
        }
    }
}
