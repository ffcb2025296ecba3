package ru.dalbeza.project1;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import ru.dalbeza.project1.util.Account;

/**
 * Follows whether the app's screens are shown. When the app comes back to the
 * foreground, a signed-in user's vehicles are requested at once instead of at the next
 * countdown; App.createGetObjectsTimer ignores the call while a countdown is running.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private boolean mInBackground = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mInBackground) {
            mInBackground = false;
            if (Account.isSignIn() && App.getInstance() != null) {
                App.getInstance().createGetObjectsTimer(1);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * UI_HIDDEN and the higher levels are sent only while none of the app's screens is shown.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            mInBackground = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
