/*
 * Builds the device-id JSON for JS. The OAID library looks the OAID up asynchronously,
 * requestDeviceId stores it in a shared static field, and buildSnapshotJson reads that field. A
 * snapshot taken before any look-up has finished therefore carries the Android ID as clientId and
 * an empty oaid.
 */
package com.example.athree_singBox.deviceid;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;

/**
 * Device ids for JS: the OAID where the device gives one, else the Android ID, as the client id.
 */
public final class DeviceIdHelper {
    /** The OAID of the last look-up, "" while none is known. */
    private static volatile String oaid = "";

    public interface Callback {
        void onResult(JSONObject result, Throwable error);
    }

    private DeviceIdHelper() {
    }

    public static JSONObject buildSnapshotJson(Context context) {
        String androidId = DeviceID.getAndroidID(context);
        JSONObject json = new JSONObject();
        // clientId prefers the OAID; an empty value means none is known yet.
        json.put("clientId", oaid.isEmpty() ? androidId : oaid);
        json.put("oaid", oaid);
        json.put("androidId", androidId);
        json.put("brand", Build.BRAND);
        json.put("model", Build.MODEL);
        return json;
    }

    /**
     * Answers once, off the main thread: the snapshot, with the OAID where the device gives one, or
     * the error where the look-up itself fails.
     */
    public static void requestDeviceId(Context context, Callback callback) {
        try {
            DeviceID.getOAID(context, new IGetter() {
                @Override
                public void onOAIDGetComplete(String result) {
                    // A null result is stored as "", so the isEmpty test in buildSnapshotJson can
                    // always run.
                    oaid = result != null ? result : "";
                    callback.onResult(buildSnapshotJson(context), null);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    // A failed look-up keeps whatever OAID an earlier look-up stored and still
                    // answers with a snapshot rather than an error.
                    callback.onResult(buildSnapshotJson(context), null);
                }
            });
        } catch (RuntimeException e) {
            // Only an exception thrown by getOAID itself reaches here, and the result is then
            // null.
            callback.onResult(null, e);
        }
    }
}
