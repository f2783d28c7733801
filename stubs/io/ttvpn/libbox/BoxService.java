// Stand-in for the proxy core's running instance (see Libbox): it keeps the outbounds and the selections of
// selector groups, measures TCP connects to outbounds itself and logs its start, its stop and each call it
// takes to the log file. It relays no traffic.
package io.ttvpn.libbox;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class BoxService {
    private final Map<String, JSONObject> outbounds = new HashMap<>();
    private final Map<String, String> selected = new HashMap<>();
    private final File logFile;

    BoxService(JSONArray list, File logFile) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject outbound = list.getJSONObject(i);
            outbounds.put(outbound.getString("tag"), outbound);
        }
        this.logFile = logFile;
    }

    public void start() {
        log("INFO core started with " + outbounds.size() + " outbounds");
    }

    public void close() {
        log("INFO core stopped");
    }

    /** Selects outboundTag in the selector group groupTag; an unknown group or tag changes nothing. */
    public void selectOutbound(String groupTag, String outboundTag) {
        JSONObject group = outbounds.get(groupTag);
        JSONArray members = group != null && "selector".equals(group.getString("type")) ? group.getJSONArray("outbounds") : null;
        if (members == null || !members.contains(outboundTag)) {
            log("ERROR select " + outboundTag + " in " + groupTag + ": no such selector group or outbound");
            return;
        }
        selected.put(groupTag, outboundTag);
        log("INFO [" + groupTag + "] selected " + outboundTag);
    }

    /** Measures each outbound that the group lists and logs each delay or failure. */
    public void urlTest(String groupTag) {
        JSONObject group = outbounds.get(groupTag);
        JSONArray members = group != null ? group.getJSONArray("outbounds") : null;
        if (members == null) {
            log("ERROR urltest " + groupTag + ": no such group");
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            String tag = members.getString(i);
            try {
                log("INFO urltest [" + groupTag + "] " + tag + ": " + connectTime(tag) + "ms");
            } catch (IOException | RuntimeException e) {
                log("ERROR urltest [" + groupTag + "] " + tag + ": " + e.getMessage());
            }
        }
    }

    /** The TCP connect time in ms to the outbound's server:server_port; throws where it is unknown or fails. */
    public int tcpDelay(String outboundTag) throws IOException {
        try {
            int delay = connectTime(outboundTag);
            log("INFO tcp delay " + outboundTag + ": " + delay + "ms");
            return delay;
        } catch (IOException | RuntimeException e) {
            log("ERROR tcp delay " + outboundTag + ": " + e.getMessage());
            throw e;
        }
    }

    private int connectTime(String tag) throws IOException {
        JSONObject outbound = outbounds.get(tag);
        if (outbound == null) {
            throw new IllegalArgumentException("outbound not found: " + tag);
        }
        // In this stub, a bare TCP connect with a 2000 ms timeout does the measuring; the real
        // core's URL test fetches a URL through the outbound's own protocol.
        try (Socket socket = new Socket()) {
            long t0 = System.nanoTime();
            socket.connect(new InetSocketAddress(outbound.getString("server"), outbound.getIntValue("server_port")), 2000);
            return (int) ((System.nanoTime() - t0) / 1_000_000);
        }
    }

    private synchronized void log(String line) {
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n");
        } catch (IOException ignored) {
        }
    }
}
