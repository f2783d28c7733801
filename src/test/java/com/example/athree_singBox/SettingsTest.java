/*
 * Robolectric tests for the settings side of singBoxModule. Each test gets a fresh Host, which
 * calls the module's JS methods by name and records what they print. The tests check which system
 * page opens, how location permission answers follow their request codes, the saved stat endpoint,
 * and the app name and asset copy. They read Host's output tail, its lastCallback map and the
 * JSONObjects the methods return.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void autoStartOpensTheMakersPageElseAppDetails() throws Exception {
        // The maker name from Build picks the page. Xiaomi opens the MIUI auto-start activity,
        // while a maker with no page of its own, here Acme, opens the app details settings for
        // top.solmenex.app.
        ShadowBuild.setManufacturer("Xiaomi");
        host.call("AutoStartSetting");
        assertTrue(host.output().endsWith("activity com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"));

        ShadowBuild.setManufacturer("Acme");
        host.call("AutoStartSetting");
        assertTrue(host.output().endsWith("activity android.settings.APPLICATION_DETAILS_SETTINGS package:top.solmenex.app"));

        // a maker's page that isn't on the phone falls back to the app details page
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(details, filter);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any started
        // intent that no registered activity resolves. So vivo's own page fails, while the details
        // page resolves because it was registered just above with its action, the default category
        // and the package scheme.
        shadowOf(host.app).checkActivities(true);
        ShadowBuild.setManufacturer("vivo");
        // Clearing the earlier lines lets output() be compared whole, which shows that the vivo
        // page that failed left no printed activity line before the fallback.
        host.printed.clear();
        host.call("AutoStartSetting");
        assertEquals("activity android.settings.APPLICATION_DETAILS_SETTINGS package:top.solmenex.app", host.output());
    }

    @Test
    public void settingsPagesOpenForThisApp() throws Exception {
        assertEquals(true, ((JSONObject) host.call("isNotificationsEnabled")).get("isNotificationsEnabled"));
        // The cast passes one null callback rather than an empty varargs array, so the method gets
        // its single argument.
        host.call("NotificationsEnabled", (Object) null);
        assertTrue(host.output().endsWith("activity android.settings.APP_NOTIFICATION_SETTINGS"));

        assertEquals(false, ((JSONObject) host.call("isIgnoreBattery")).get("isIgnoreBattery"));
        host.call("ignoreBattery", (Object) null);
        assertTrue(host.output().endsWith("activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:top.solmenex.app"));
        host.call("gotoSettings");
        assertTrue(host.output().endsWith("activity android.settings.APPLICATION_DETAILS_SETTINGS package:top.solmenex.app"));
    }

    @Test
    public void locationPermissionsAnswerThroughTheirRequestCodes() throws Exception {
        // The static check answers false and also asks for the permission under request code 321,
        // as the last requested permission shows; deny plus settle then lets that request be
        // answered with a denial.
        assertFalse(singBoxModule.isGrantLocationPermission(host.activity));
        assertEquals(321, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.deny.add(321);
        host.settle();

        // LocationPermission asks under code 111, which is not in deny, so the grant reaches the
        // callback and the static check turns true afterwards.
        host.call("LocationPermission", (Object) null);
        assertTrue(host.output().endsWith("permission 111 granted\n[LocationPermission] callback {\"isLocationPermission\":true}"));
        assertEquals(true, ((JSONObject) host.call("isLocationPermission")).get("isLocationPermission"));
        assertTrue(singBoxModule.isGrantLocationPermission(host.activity));

        // The background request uses code 222, so adding it to deny makes only this request
        // refused.
        host.deny.add(222);
        host.call("BGLocationPermission", (Object) null);
        assertTrue(host.output().endsWith("permission 222 denied\n[BGLocationPermission] callback {\"isBGLocationPermission\":false}"));
        assertEquals(false, ((JSONObject) host.call("isBGLocationPermission")).get("isBGLocationPermission"));

        // A JS call with no callback: the answer goes nowhere.
        host.module.LocationPermission(null);
        host.settle();
        assertTrue(host.output().endsWith("permission 111 granted"));
    }

    @Test
    public void statEndpointIsSaved() throws Exception {
        assertEquals("{\"endpoint\":\"\"}", ((JSONObject) host.call("getStatEndpoint")).toJSONString());
        // The setter answers through its callback, which lastCallback keeps under the method name.
        host.call("setStatEndpoint", "https://stat.example/api", null);
        assertEquals(true, ((JSONObject) host.lastCallback.get("setStatEndpoint")).get("success"));
        assertEquals("https://stat.example/api", ((JSONObject) host.call("getStatEndpoint")).get("endpoint"));
    }

    @Test
    public void appNameAndAssetCopyKeepAnExistingFile() throws Exception {
        assertEquals("Box VPN", host.module.getAppName(host.app));
        File geoip = new File(host.app.getExternalFilesDir(null), "geoip.db");
        // A file already in the external files dir is left as it is, while a missing one,
        // geosite.db, is copied from the assets.
        Files.writeString(geoip.toPath(), "kept");
        singBoxModule.copyAssetToExternalFilesDir(host.app, "geoip.db");
        singBoxModule.copyAssetToExternalFilesDir(host.app, "geosite.db");
        assertEquals("kept", Files.readString(geoip.toPath()));
        assertTrue(new File(host.app.getExternalFilesDir(null), "geosite.db").exists());
    }
}
