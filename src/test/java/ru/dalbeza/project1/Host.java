package ru.dalbeza.project1;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app and Robolectric leaves out: it creates the manifest's
 * content providers and binds the app's own services to the connections that ask for them.
 */
public final class Host {
    private Host() {
    }

    /** Creates the manifest's content providers, as Android does before Application.onCreate. */
    public static void installProviders(Application app) {
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds each of the app's services that has a binder; run the returned task after Application.onCreate. */
    @SuppressWarnings("unchecked")
    public static Runnable bindServices(Application app) {
        List<ServiceController<?>> bound = new ArrayList<>();
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (!info.name.startsWith(app.getPackageName())) continue;
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
                Intent intent = new Intent(app, type);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
                IBinder binder = controller.get().onBind(intent);
                if (binder == null || controller.get() instanceof JobIntentService) continue;
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
                bound.add(controller);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return () -> bound.forEach(ServiceController::create);
    }
}
