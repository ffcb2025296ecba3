/*
 * Keeps a FrameLayout's first child sized to the window's visible area while the soft keyboard is
 * shown. A global layout listener measures the visible display frame on each layout pass. When the
 * height has changed, it sets the child's layout height and requests a new layout. The listener is
 * removed when the view detaches and added again when it reattaches.
 */
package ru.dalbeza.project1.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Resizes the content view to the visible display frame when the soft keyboard
 * is shown or hidden.
 */

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        new AndroidBug5497Workaround(content);
    }

    public static void assistActivity(Fragment fragment) {
        // getView() must be non-null and a FrameLayout, so call this only after the fragment's
        // view has been created.
        FrameLayout content = (FrameLayout) fragment.getView();
        new AndroidBug5497Workaround(content);
    }

    /**
     * The content must already contain a child, otherwise getChildAt(0) is null.
     */
    private AndroidBug5497Workaround(FrameLayout content) {
        mChildOfContent = content.getChildAt(0);
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        mChildOfContent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                // Removing before adding leaves exactly one registration if the observer already
                // held the listener.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                v.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            }

            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        });
        // The params are FrameLayout.LayoutParams because the child's parent is a FrameLayout, and
        // this object is edited in place below.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int height = mChildOfContent.getRootView().getHeight();
            int heightDifference = height - usableHeightNow;

            // A shrink of more than a quarter counts as the keyboard: with a root of 1920 and a
            // visible height of 1000 the difference is 920 > 480, so the height becomes 1000; with
            // 1800 visible the difference is 120, so the height stays 1920.
            if (heightDifference > (height/4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = height - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = height;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
