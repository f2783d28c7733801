/*
 * Sends the user to the device maker's own settings page for letting the app start in the
 * background, where the maker is in a fixed table. Otherwise, or when that page cannot be opened,
 * it opens the system's details page for this app.
 */
package com.example.athree_singBox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Util {
    private static final String TAG = "TTVpnUtil";
    /** Build.MANUFACTURER, in lower case, to that maker's auto-start settings page. */
    private static final Map<String, ComponentName> AUTO_START_PAGES = new HashMap<>();

    static {
        // Each entry names an activity inside a preinstalled app of that maker; on a device where
        // it is absent, starting it throws and the details page is used instead.
        AUTO_START_PAGES.put("xiaomi", new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        AUTO_START_PAGES.put("huawei", new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        AUTO_START_PAGES.put("honor", new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        AUTO_START_PAGES.put("oppo", new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        AUTO_START_PAGES.put("vivo", new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        AUTO_START_PAGES.put("meizu", new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"));
        AUTO_START_PAGES.put("samsung", new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
    }

    /** Opens the maker's auto-start page where it is known and starts, else the app details page. */
    public static void startToAutoStartSetting(Activity activity) {
        // Locale.ROOT keeps the lower-casing independent of the device language, so a maker name
        // matches its key on any locale.
        ComponentName page = AUTO_START_PAGES.get(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        if (page != null) {
            try {
                // NEW_TASK lets the settings page open as a task of its own.
                activity.startActivity(new Intent().setComponent(page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception e) {
                Log.w(TAG, "auto-start page failed: " + e.getMessage());
            }
        }
        // The "package" URI names this app, so the details page opens on it.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
