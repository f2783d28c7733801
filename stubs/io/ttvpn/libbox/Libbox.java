// Stand-in for the proxy core, a native library that no registry serves. It parses the config and keeps its
// outbounds (BoxService); it relays no traffic and opens no tunnel.
package io.ttvpn.libbox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

public final class Libbox {
    private Libbox() {
    }

    public static String version() {
        // This stub returns a fixed string, while the real library reports the core's own version.
        return "stand-in-1.0";
    }

    /** Parses config; text that is not JSON, or has no "outbounds" array, fails with a message. */
    public static BoxService newService(String config, String logPath) {
        JSONObject json;
        try {
            json = JSON.parseObject(config);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("config is not JSON: " + e.getMessage());
        }
        Object outbounds = json == null ? null : json.get("outbounds");
        if (!(outbounds instanceof JSONArray)) {
            throw new IllegalArgumentException("config has no \"outbounds\" array");
        }
        return new BoxService((JSONArray) outbounds, new File(logPath));
    }
}
