package ru.dalbeza.project1.ui.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Opens the phone maker's "autostart" screen, where the user lets the app start on its own so the
 * tracker keeps running. Makers that have no such screen, or whose screen is not installed, get
 * the app's system settings page instead.
 */
public class AutoStartHelper {

    /**
     * Maker name (Build.MANUFACTURER, lower case) → package and activity of its autostart screen.
     * A maker may have several, tried in order.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"nokia", "com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"},
            {"samsung", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    private static AutoStartHelper instance;

    private AutoStartHelper() {
    }

    public static AutoStartHelper getInstance() {
        if (instance == null) {
            instance = new AutoStartHelper();
        }
        return instance;
    }

    /**
     * Starts the first autostart screen of this maker that the phone can open, or the app's
     * settings page when there is none.
     */
    public void getAutoStartPermission(Context context) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        PackageManager packageManager = context.getPackageManager();

        for (String[] screen : AUTO_START_SCREENS) {
            if (!screen[0].equals(manufacturer)) continue;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(screen[1], screen[2]));
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivity(context, intent);
                return;
            }
        }

        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, appSettings);
    }

    private void startActivity(Context context, Intent intent) {
        // A context that is not an activity can start a screen only in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
