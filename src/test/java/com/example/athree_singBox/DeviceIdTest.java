/*
 * Checks the device ids under Robolectric, where the OAID look-up gives none. Every id method
 * answers with the random Android ID that Host set, and the blocking full method refuses the main
 * thread.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    @Test
    public void clientIdIsTheAndroidIdWhereTheDeviceGivesNoOaid() throws Exception {
        Host host = new Host();
        String androidId = Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertFalse(androidId.isEmpty());

        // Host turns the null into a recording callback.
        host.call("getDeviceId", (Object) null);
        JSONObject snapshot = (JSONObject) host.lastCallback.get("getDeviceId");
        assertEquals(androidId, snapshot.get("clientId"));
        assertEquals("", snapshot.get("oaid"));
        assertEquals(androidId, host.call("getDeviceIdSync"));
        assertEquals(snapshot, JSON.parseObject((String) host.call("getDeviceInfoJson")));
        // Through Host this runs on the JS thread, where it may block and wait.
        assertEquals(snapshot, host.call("getDeviceIdSyncFull"));
    }

    @Test
    public void syncFullRefusesTheMainThread() {
        Host host = new Host();
        // Robolectric runs the test itself on the main thread, so a direct call takes the refusal
        // path.
        assertTrue(host.module.getDeviceIdSyncFull().getString("error").startsWith("getDeviceIdSyncFull 不能从主线程同步等待"));
    }
}
