/*
 * Checks the icon methods as JS calls them. Icon info starts at 1, and switching to 3 leaves only
 * alias 3 enabled, with each alias's label equal to its iconList name. An index outside the range
 * reports failure and keeps the current icon.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconTest {
    @Test
    public void switchEnablesOnlyTheChosenLauncherAlias() throws Exception {
        Host host = new Host();
        JSONObject info = (JSONObject) host.call("getAppIconInfo");
        assertEquals(1, info.get("currentIcon"));
        assertEquals("保险箱", info.getJSONArray("iconList").getJSONObject(2).get("name"));

        // Host turns the null into a recording callback, since it replaces every UniJSCallback
        // parameter; the answer is read from lastCallback.
        host.call("switchAppIcon", 3, null);
        assertEquals("{\"success\":true,\"message\":\"图标切换成功，桌面图标将在几秒后更新\"}", host.lastCallback.get("switchAppIcon").toString());
        assertEquals(3, ((JSONObject) host.call("getAppIconInfo")).get("currentIcon"));
        PackageManager pm = host.app.getPackageManager();
        for (int i = 1; i <= 9; i++) {
            // Alias names are the app's package name followed by Icon and the index.
            ComponentName alias = new ComponentName(host.app, "top.solmenex.app.Icon" + i);
            assertEquals(info.getJSONArray("iconList").getJSONObject(i - 1).get("name"),
                    pm.getActivityInfo(alias, PackageManager.MATCH_DISABLED_COMPONENTS).loadLabel(pm).toString());
            assertEquals(i == 3 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(alias));
        }

        // 0 is outside 1 to 9, so switchIcon returns false without touching any alias.
        host.call("switchAppIcon", 0, null);
        assertEquals("{\"success\":false,\"message\":\"图标切换失败\"}", host.lastCallback.get("switchAppIcon").toString());
        assertEquals(3, ((JSONObject) host.call("getAppIconInfo")).get("currentIcon"));
    }
}
