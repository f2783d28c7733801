/*
 * Robolectric tests for the VPN side of singBoxModule. Start asks for notification permission
 * (823), then VPN consent (822), then runs the core from the JSON config until stop. Host reads
 * back the status, logs, notification text, TCP delays, selections, URL tests and the speed line.
 * setUp opens a loopback listener for the outbound open, while closed points at Host.closedPort(),
 * whose connects the tests expect to fail.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.TrafficStats;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.ttvpn.libbox.Libbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.UidTraffic.class)
public class VpnTest {
    /** The app's traffic counters, which Robolectric's own shadow can't set. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        static long tx;
        static long rx;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }
    }

    private Host host;
    private ServerSocket listener;
    private String config;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 takes a free port. The socket never accepts, yet a connect to it still completes,
        // because the system finishes the handshake into the backlog of 50.
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // There are three outbounds: open and closed, both vless on loopback, and the selector
        // proxy over them. The core's start line counts these three.
        config = "{\"outbounds\":[{\"type\":\"vless\",\"tag\":\"open\",\"server\":\"127.0.0.1\",\"server_port\":" + listener.getLocalPort()
                + "},{\"type\":\"vless\",\"tag\":\"closed\",\"server\":\"127.0.0.1\",\"server_port\":" + Host.closedPort()
                + "},{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"open\",\"closed\"]}]}";
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        listener.close();
    }

    private JSONObject startCallback() {
        // The start callback is called again on stop, so this reads the latest answer, Started or
        // Stopped.
        return (JSONObject) host.lastCallback.get("start");
    }

    private String log() throws Exception {
        // getLogs answers with a JSON string that holds the log text under log and the config in
        // use under config.
        return JSON.parseObject((String) host.call("getLogs")).getString("log");
    }

    @Test
    public void startRunsTheCoreUntilStop() throws Exception {
        host.call("start", config, null);
        assertEquals("{\"msg\":\"Started\",\"type\":\"connect\"}", startCallback().toJSONString());
        // The (?s) flag lets . span lines; the match also shows that permission 823 is asked
        // before VPN consent 822.
        assertTrue(host.output().matches("(?s).*permission 823 granted\n.*activity result 822 RESULT_OK\n.*"));
        assertEquals("Started", host.call("getStatus"));
        assertEquals(config, JSON.parseObject((String) host.call("getLogs")).getString("config"));
        assertTrue(log().contains("INFO core started with 3 outbounds"));
        assertEquals(Libbox.version(), host.call("getVersion"));
        assertTrue(host.output().contains("notification Box VPN: Started"));
        assertEquals(true, ((JSONObject) host.call("getSpeedDisplayStatus")).get("serviceRunning"));

        host.call("stop");
        assertEquals("Stopped", startCallback().get("msg"));
        assertEquals("Stopped", host.call("getStatus"));
        assertEquals(false, ((JSONObject) host.call("getSpeedDisplayStatus")).get("serviceRunning"));
        // After stop, the notification line reads (none), and each later call prints its return
        // value on a line of its own.
        assertTrue(host.output().endsWith("notification (none)\n[getStatus] returns \"Stopped\""
                + "\n[getSpeedDisplayStatus] returns {\"showNetworkSpeed\":true,\"serviceRunning\":false}"));
    }

    @Test
    public void refusedNotificationPermissionOnlyToasts() throws Exception {
        // Refusing notification permission ends start at once: the toast is the last line, and the
        // core never runs.
        host.deny.add(823);
        host.call("start", config, null);
        assertTrue(host.output().endsWith("permission 823 denied\ntoast 缺少通知权限"));
        assertEquals("Stopped", host.call("getStatus"));
    }

    @Test
    public void refusedVpnConsentReportsBlockedAndOpensVpnSettings() throws Exception {
        // Refusing VPN consent gives the callback an error code and message, and opens the system
        // VPN settings page.
        host.deny.add(822);
        host.call("start", config, null);
        JSONObject res = startCallback();
        assertEquals("Stopped", res.get("msg"));
        assertEquals("vpn_permission_denied", res.get("error"));
        assertTrue(res.getString("errorMsg").startsWith("Box VPN 未获得 VPN 权限"));
        assertTrue(host.output().contains("activity android.settings.VPN_SETTINGS"));
        assertEquals("Stopped", host.call("getStatus"));
    }

    @Test
    public void refusedConfigEndsStoppedWithTheCoresMessage() throws Exception {
        // Libbox.newService throws on text that is not JSON, and its message begins the callback's
        // error field.
        host.call("start", "not json", null);
        assertEquals("Stopped", startCallback().get("msg"));
        assertTrue(startCallback().getString("error").startsWith("config is not JSON"));
        assertEquals("Stopped", host.call("getStatus"));
        assertEquals(false, ((JSONObject) host.call("getSpeedDisplayStatus")).get("serviceRunning"));
    }

    @Test
    public void speedTestTcpMeasuresThroughTheRunningCore() throws Exception {
        // Before start there is no core to ask, so the answer is a fixed error with delay -1.
        assertEquals("{\"error\":\"the core is not running\",\"tcpDelay\":-1}", host.call("speedTestTCP", "open"));
        host.call("start", config, null);
        assertTrue(JSON.parseObject((String) host.call("speedTestTCP", "open")).getIntValue("tcpDelay") >= 0);
        JSONObject closed = JSON.parseObject((String) host.call("speedTestTCP", "closed"));
        assertEquals(-1, closed.getIntValue("tcpDelay"));
        assertTrue(closed.containsKey("error"));
        // An unknown tag fails in the core with outbound not found, and that message becomes the
        // error.
        assertEquals("{\"error\":\"outbound not found: nope\",\"tcpDelay\":-1}", host.call("speedTestTCP", "nope"));
    }

    @Test
    public void selectOutboundIsLoggedAndAnUnknownOneRefused() throws Exception {
        host.call("start", config, null);
        // Here proxy and closed both exist, nope is no member of proxy, and open is a vless
        // outbound rather than a selector, so only the first selection is taken.
        host.call("selectOutbound", "proxy", "closed");
        host.call("selectOutbound", "proxy", "nope");
        host.call("selectOutbound", "open", "closed");
        String log = log();
        assertTrue(log.contains("INFO [proxy] selected closed"));
        assertTrue(log.contains("ERROR select nope in proxy"));
        assertTrue(log.contains("ERROR select closed in open"));
    }

    @Test
    public void urlTestLogsEachOutboundOfTheGroup() throws Exception {
        host.call("start", config, null);
        host.call("urlTest", "proxy");
        String log = log();
        assertTrue(log.matches("(?s).*INFO urltest \\[proxy] open: \\d+ms.*"));
        assertTrue(log.contains("ERROR urltest [proxy] closed: "));
    }

    @Test
    public void networkSpeedShowsTheAppsRatesWhileOn() throws Exception {
        assertEquals(true, ((JSONObject) host.call("getShowNetworkSpeed")).get("showNetworkSpeed"));
        host.call("start", config, null);
        // Between samples, the sent total grows by 2048 bytes and the received total by 3145728
        // bytes. They show as 2048/1024 = 2.0 KB/s and 3145728/1048576 = 3.0 MB/s.
        UidTraffic.tx += 2048;
        UidTraffic.rx += 3 * 1024 * 1024;
        host.settle();
        assertTrue(host.output().contains("notification Box VPN: Started  ↑ 2.0 KB/s ↓ 3.0 MB/s"));

        // Turning the speed off rewrites the notification at once, with the status alone.
        host.call("setShowNetworkSpeed", false);
        assertTrue(host.output().endsWith("notification Box VPN: Started"));
        assertEquals(false, ((JSONObject) host.call("getShowNetworkSpeed")).get("showNetworkSpeed"));
        assertEquals(false, ((JSONObject) host.call("getSpeedDisplayStatus")).get("showNetworkSpeed"));
        host.call("setShowNetworkSpeed", true);
        // Turned on again, the line shows 0 B/s both ways, as the counters have not grown since
        // the last sample.
        assertTrue(host.output().endsWith("notification Box VPN: Started  ↑ 0 B/s ↓ 0 B/s"));
        assertFalse(host.output().endsWith("notification Box VPN: Started"));
    }
}
