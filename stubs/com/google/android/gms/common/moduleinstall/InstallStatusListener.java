// Stand-in for Google Play services moduleinstall InstallStatusListener: told how a module install goes.
package com.google.android.gms.common.moduleinstall;

public interface InstallStatusListener {
    void onInstallStatusUpdated(ModuleInstallStatusUpdate update);
}
