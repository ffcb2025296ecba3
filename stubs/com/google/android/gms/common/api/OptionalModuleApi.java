// Stand-in for Google Play services OptionalModuleApi: an API whose module a ModuleInstallRequest asks for.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
