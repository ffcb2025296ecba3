/*
 * A configurable message dialog with a title, a message, an optional image and up to two buttons.
 * Callers set texts and listeners through chained setters before showing it, and onActivityCreated
 * copies those stored values into the views that onCreateView inflated. The text, image and
 * visibility setters only change fields, so calls made after onActivityCreated has run do not
 * reach the views. Button clicks go through onClick to the CustomDialog.OnClickListener callbacks,
 * or to dismiss when no listener is set. onDismiss then reports BUTTON_DISMISS to whatever
 * negative listener is still stored.
 */
package ru.dalbeza.project1.ui.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.StringUtil;

public class CustomDialog extends DialogFragment implements View.OnClickListener {

    private TextView mTitleTextView;
    private TextView mMessageTextView;

    private Button mPositiveBtn;
    private Button mNegativeBtn;
    private String mPositiveBtnText;
    private String mNegativeBtnText;
    private String mMessageText;
    private String mTitleText;
    /**
     * A drawable resource id, or null to hide the image view.
     */
    private Integer mImageId;
    private ImageView mImageView;
    private boolean mNegativeBtnVisible;
    private DialogInterface.OnCancelListener mOnCancelListener;
    /**
     * False means the message is parsed as HTML. The Boolean is unboxed in onActivityCreated, so
     * it must not be set to null.
     */
    private Boolean mSimpleText;
    private OnClickListener positiveButtonListener;
    private OnClickListener negativeButtonListener;
    private boolean canceledOnTouchOutside;

    {
        // The defaults live in an instance initializer so that every construction gets them. The
        // button labels are read from application string resources, so App.getInstance() must be
        // usable when the dialog is constructed.
        mPositiveBtnText = App.getInstance().getString(R.string.ok);
        mNegativeBtnText = App.getInstance().getString(R.string.cancel);
        mMessageText = "";
        mSimpleText = false;
        mTitleText = "";
        mNegativeBtnVisible = false;
        canceledOnTouchOutside = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the platform title bar; the layout's own title view is used instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.d_custom, container, false);

        mPositiveBtn = (Button) v.findViewById(R.id.button_yes);
        mNegativeBtn = (Button) v.findViewById(R.id.button_no);

        // Both buttons share this listener, and onClick tells them apart by view id.
        mPositiveBtn.setOnClickListener(this);
        mNegativeBtn.setOnClickListener(this);

        mMessageTextView = (TextView) v.findViewById(R.id.message);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mTitleTextView = (TextView) v.findViewById(R.id.title);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // This is applied in onStart, once the dialog exists, so a value set before showing takes
        // effect. A null cancel listener is skipped and leaves the dialog's current one in place.
        getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (mOnCancelListener != null) {
            getDialog().setOnCancelListener(mOnCancelListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps its fields across activity recreation, and this method
        // refills the new views from them each time.
        setRetainInstance(true);
        mPositiveBtn.setText(mPositiveBtnText);
        if (mNegativeBtnVisible) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            mNegativeBtn.setText(mNegativeBtnText);
        } else {
            mNegativeBtn.setVisibility(View.GONE);
        }
        // A null or empty title hides the title row instead of leaving a blank line.
        if (StringUtil.isNullOrEmpty(mTitleText)) {
            mTitleTextView.setVisibility(View.GONE);
        } else {
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(mTitleText);
        }
        // Lets links in the HTML message respond to taps.
        mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mMessageTextView.setText(mSimpleText ? mMessageText : Html.fromHtml(mMessageText));
        if (mImageId != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageDrawable(getResources().getDrawable(mImageId));
        } else {
            mImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_yes:
                // Clearing the negative listener first stops onDismiss from also reporting
                // BUTTON_DISMISS to it after a positive click.
                // It is restored if the dialog is still showing afterwards.
                OnClickListener negativeListener = negativeButtonListener;
                negativeButtonListener = null;
                if (positiveButtonListener != null) {
                    positiveButtonListener.onClick(this, BUTTON_POSITIVE);
                    if (getDialog() != null && getDialog().isShowing()) negativeButtonListener = negativeListener;
                } else dismiss();
                break;
            case R.id.button_no:
                // A negative listener gets BUTTON_NEGATIVE and must dismiss the dialog itself. If
                // it does, onDismiss calls it a second time with BUTTON_DISMISS, because it is
                // still set.
                if (negativeButtonListener != null) negativeButtonListener.onClick(this, CustomDialog.BUTTON_NEGATIVE);
                else dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including back press, outside touch and dismiss() called from a
        // listener. For example, after a back press the negative listener receives BUTTON_DISMISS.
        if (negativeButtonListener != null) {
            negativeButtonListener.onClick(this, BUTTON_DISMISS);
        }
    }

    /**
     * Takes effect at the next onStart. It returns void, so it cannot be chained.
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public CustomDialog setImage(Integer imageId) {
        mImageId = imageId;
        return this;
    }

    public CustomDialog setMessage(String message) {
        this.mMessageText = message;
        return this;
    }

    /**
     * A null text keeps the current label, which defaults to the cancel string. This does not make
     * the button visible; setNegativeButtonVisible(true) is also needed.
     */
    public CustomDialog setNegativeButton(String text, OnClickListener listener) {
        if (text != null) mNegativeBtnText = text;
        this.negativeButtonListener = listener;
        return this;
    }

    public void setNegativeButtonVisible(boolean negativeButtonVisible) {
        this.mNegativeBtnVisible = negativeButtonVisible;
    }

    public void setOnCancelBtnListener(DialogInterface.OnCancelListener mOnCancelListener) {
        this.mOnCancelListener = mOnCancelListener;
    }

    /**
     * A null text keeps the current label, which defaults to the ok string. A null listener makes
     * the button simply dismiss.
     */
    public CustomDialog setPositiveButton(String positiveButtonText, OnClickListener listener) {
        if (positiveButtonText != null) mPositiveBtnText = positiveButtonText;
        this.positiveButtonListener = listener;
        return this;
    }

    public CustomDialog setSimpleText(Boolean simpleText) {
        this.mSimpleText = simpleText;
        return this;
    }

    public CustomDialog setTitle(String mTitleText) {
        this.mTitleText = mTitleText;
        return this;
    }

    /**
     * The first two values equal DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
     * BUTTON_DISMISS uses -3, which DialogInterface assigns to BUTTON_NEUTRAL.
     */
    public static final int BUTTON_POSITIVE = -1;
    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_DISMISS = -3;

    /**
     * Interface definition for a callback to be invoked when a button in the dialog is clicked.
     */
    public interface OnClickListener {
        /**
         * @param dialog The dialog that received the click.
         * @param which The button that was clicked (e.g.
         *              {@link #BUTTON_POSITIVE})
         */
        void onClick(CustomDialog dialog, int which);
    }
}
