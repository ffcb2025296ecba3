// Stand-in for Google Play services moduleinstall ModuleInstallResponse: whether the modules were there already.
package com.google.android.gms.common.moduleinstall;

public final class ModuleInstallResponse {
    private final boolean alreadyInstalled;

    ModuleInstallResponse(boolean alreadyInstalled) {
        this.alreadyInstalled = alreadyInstalled;
    }

    public boolean areModulesAlreadyInstalled() {
        return alreadyInstalled;
    }
}
