package ru.dalbeza.project1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.dalbeza.project1.R;

/**
 * Holds at most one progress dialog for the whole app in a static field.
 */
public class ProgressHelper {
    private static AlertDialog dialog;

    public static void showDialog(Context context, String message) {
        // A held dialog that is no longer showing, or whose screen is gone, is dropped first.
        if(dialog != null) {
            Activity owner = dialog.getOwnerActivity();
            if(!dialog.isShowing() || (owner != null && (owner.isFinishing() || owner.isDestroyed()))) {
                dialog = null;
            }
        }
        // While a live dialog is held, later calls do nothing, even with a different message or
        // context.
        if(dialog ==  null) {
            // 1st. create the root layout
            LinearLayout llParent = new LinearLayout(context);
            llParent.setOrientation(LinearLayout.HORIZONTAL);
            // Padding values here are in pixels, not dp.
            llParent.setPadding(30, 30, 30, 30);
            llParent.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llParam.gravity = Gravity.CENTER;
            llParent.setLayoutParams(llParam);

            // 2nd. create the progress-bar
            ProgressBar progress = new ProgressBar(context);
            progress.setIndeterminate(true);
            progress.setPadding(0, 0, 30, 0);
            progress.setLayoutParams(llParam);
            progress.setProgressTintList(ColorStateList.valueOf(context.getColor(R.color.app_color)));

            // 3rd. create the textview
            LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvParam.gravity = Gravity.CENTER;
            TextView tvText = new TextView(context);
            tvText.setText(message);
            tvText.setTextColor(context.getColor(R.color.app_standard_text_color));
            // Text size is in sp.
            tvText.setTextSize(16);
            tvText.setLayoutParams(tvParam);

            // add views to the root-layout
            llParent.addView(progress);
            llParent.addView(tvText);

            // 4th. create the Builder object
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            // Back or an outside tap can close the dialog; the field stays set until the next
            // showDialog or dismissDialog call.
            builder.setCancelable(true);
            builder.setView(llParent);

            // 5th. create and show the dialog
            dialog = builder.create();
            // A Dialog has no owner unless one is set; the check above needs it.
            if(context instanceof Activity) dialog.setOwnerActivity((Activity) context);
            dialog.show();

            if(dialog.getWindow() != null) {
                // 6th. change the width and height properties
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                // Copying the current attributes first means only width and height change.
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width =  WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        }
    }

    public static boolean isDialogVisible(){
        return dialog != null && dialog.isShowing();
    }

    public static void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
            // Cleared so the next showDialog builds a fresh dialog with its own context and
            // message.
            dialog = null;
        }
    }
}
