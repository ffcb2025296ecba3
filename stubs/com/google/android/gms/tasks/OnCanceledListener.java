// Stand-in for Google Play services tasks OnCanceledListener: told that a Task was cancelled.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
