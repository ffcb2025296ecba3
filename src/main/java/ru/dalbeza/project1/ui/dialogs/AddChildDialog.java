/*
 * Shows a centred, title-less dialog whose only button, "later", closes it. Each time the dialog
 * starts, it first checks whether the account is fully signed in. If it is not, the dialog opens
 * SignUpActivity and dismisses itself. Otherwise it sizes its window to a fixed width over a
 * transparent background.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.account.SignUpActivity;
import ru.dalbeza.project1.util.Account;

public class AddChildDialog extends DialogFragment implements View.OnClickListener {

    private Button later;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout's root size is not used; the window
        // size is set in onStart instead.
        View view = inflater.inflate(R.layout.d_add_child, null);
        later = (Button) view.findViewById(R.id.btn_later);
        later.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the check is in onStart, it runs every time the dialog becomes visible, not just
        // when it is first created.
        if(!Account.isFullSignIn()) {
            startActivity(new Intent(getActivity(), SignUpActivity.class));
            dismiss();
        } else {
            // The window background is transparent so that only the inflated layout's own
            // background shows. The width comes from a dimension resource, and the height wraps
            // the content.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            Window window = getDialog().getWindow();
            window.setLayout(getResources().getDimensionPixelOffset(R.dimen.welcome_dialog_default_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_later :
                dismiss();
                break;
            default:
                break;
        }
    }
}
