// Stand-in for Google Play services moduleinstall ModuleInstallRequest: the APIs whose modules are wanted.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The builder collects optional APIs, and build freezes a copy, so later addApi calls don't change
 * a request already built.
 */
public final class ModuleInstallRequest {
    public static final class Builder {
        private final List<OptionalModuleApi> apis = new ArrayList<>();

        public Builder addApi(OptionalModuleApi api) {
            apis.add(api);
            return this;
        }

        public ModuleInstallRequest build() {
            return new ModuleInstallRequest(apis);
        }
    }

    private final List<OptionalModuleApi> apis;

    private ModuleInstallRequest(List<OptionalModuleApi> apis) {
        this.apis = Collections.unmodifiableList(new ArrayList<>(apis));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<OptionalModuleApi> getApis() {
        return apis;
    }
}
