/*
 * Checks the isolated TCP speed tests against loopback sockets. A listener that never accepts
 * still completes connects, a closed port fails them, and tags that are missing or lack a port are
 * refused. The batch test also checks that a call without its callback answers at once from the
 * last result while a refresh runs behind it.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsolatedSpeedTest {
    private Host host;
    private ServerSocket listener;
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A backlog of 50 lets the kernel complete each test connect without accept ever being
        // called.
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closedPort = Host.closedPort();
    }

    @After
    public void tearDown() throws Exception {
        listener.close();
    }

    private static String config(int port) {
        // "a" gets the port under test; "noport" has a server but no server_port, which the
        // methods treat as invalid.
        return "{\"outbounds\":[{\"tag\":\"a\",\"server\":\"127.0.0.1\",\"server_port\":" + port + "},{\"tag\":\"noport\",\"server\":\"127.0.0.1\"}]}";
    }

    private JSONObject isolated(int port, String tag) throws Exception {
        return JSON.parseObject((String) host.call("speedTestTCPIsolated", config(port), tag));
    }

    @Test
    public void isolatedTestConnectsOnlyToAValidOutbound() throws Exception {
        assertTrue(isolated(listener.getLocalPort(), "a").getIntValue("tcpDelay") >= 0);
        // Nothing listens on closedPort, so the connect is refused and the delay is -1.
        assertEquals("{\"error\":\"connect failed\",\"tcpDelay\":-1}", isolated(closedPort, "a").toJSONString());
        String invalid = "{\"error\":\"outbound not found or invalid server/port\",\"tcpDelay\":-1}";
        assertEquals(invalid, isolated(listener.getLocalPort(), "nope").toJSONString());
        assertEquals(invalid, isolated(listener.getLocalPort(), "noport").toJSONString());
    }

    @Test
    public void batchWaitsOnceThenAnswersFromItsCache() throws Exception {
        String tags = "[\"a\",\"noport\",\"nope\"]";
        // The three-argument form takes a callback and waits for its results; the callback's
        // payload must equal the returned text.
        String first = (String) host.call("speedTestTCPIsolatedBatch", config(listener.getLocalPort()), tags, null);
        JSONArray results = JSON.parseObject(first).getJSONArray("results");
        assertTrue(results.getJSONObject(0).getIntValue("tcpDelay") >= 0);
        // In the batch, a tag without a port and a missing tag get separate errors, unlike the
        // single call's shared message.
        assertEquals("invalid server/port", results.getJSONObject(1).getString("error"));
        assertEquals("outbound not found", results.getJSONObject(2).getString("error"));
        assertEquals(first, JSON.toJSONString(host.lastCallback.get("speedTestTCPIsolatedBatch")));

        // "a" now points at a listener whose queue is full: the refresh behind this call waits for its 2 s timeout
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> queued = new ArrayList<>();
            try {
                while (true) {
                    Socket socket = new Socket();
                    queued.add(socket);
                    // Each connect that completes holds a queue slot, since nothing accepts; once
                    // the backlog is full, the next connect times out after 300 ms.
                    socket.connect(stalled.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
                // the queue is full
            }
            // Without a callback the call answers from the cache at once, so it still returns the
            // first results although "a" can no longer connect.
            assertEquals(first, host.call("speedTestTCPIsolatedBatch", config(stalled.getLocalPort()), tags));
            // A call made while that refresh runs also answers from the cache.
            assertEquals(first, host.call("speedTestTCPIsolatedBatch", config(listener.getLocalPort()), tags));
            // Three seconds outlasts the 2 s timeout, so the stalled refresh has finished.
            Thread.sleep(3000);
            String refreshed = (String) host.call("speedTestTCPIsolatedBatch", config(listener.getLocalPort()), tags);
            // This answer also comes from the cache, which now holds the stalled refresh's result:
            // "a" failed to connect.
            assertEquals("connect failed", JSON.parseObject(refreshed).getJSONArray("results").getJSONObject(0).getString("error"));
            // Closing the queued sockets frees the stalled listener's slots before the listener
            // itself closes.
            for (Socket socket : queued) socket.close();
        }
    }
}
