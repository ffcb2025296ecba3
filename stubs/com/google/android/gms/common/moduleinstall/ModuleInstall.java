// Stand-in for Google Play services moduleinstall ModuleInstall: hands out the module install client.
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

public final class ModuleInstall {
    private ModuleInstall() {
    }

    public static ModuleInstallClient getClient(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new ModuleInstallClient();
    }
}
