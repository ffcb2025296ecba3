package ru.dalbeza.project1.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Calls onActionDone when the keyboard's Done action is pressed, or Enter on a hardware keyboard.
 * Other actions are left to the default handling.
 */
public abstract class ImeActionDoneListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean enterPressed = event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_DONE || enterPressed) {
            onActionDone();
            return true;
        }
        return false;
    }

    protected abstract void onActionDone();
}
