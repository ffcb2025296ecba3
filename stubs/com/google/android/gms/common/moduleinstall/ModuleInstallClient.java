// Stand-in for Google Play services moduleinstall ModuleInstallClient: the stand-ins ship every module.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ModuleInstallClient {
    ModuleInstallClient() {
    }

    /** Every optional API here is a stand-in class already in the app, so nothing is downloaded. */
    public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        if (request.getApis().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Please provide at least one OptionalModuleApi."));
        }
        return Tasks.forResult(new ModuleInstallResponse(true));
    }
}
