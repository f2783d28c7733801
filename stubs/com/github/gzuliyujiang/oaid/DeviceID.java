// Stand-in for the OAID library, which no registry here serves. It reads the Android ID for real; the phone
// makers' OAID services are a device that isn't here, so every OAID look-up answers that this device gives none.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

public final class DeviceID {
    private static volatile String clientId;

    private DeviceID() {
    }

    /** The client id that the last OAID look-up settled on: the OAID, else the Android ID; null before any. */
    public static String getClientId() {
        return clientId;
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** Looks the OAID up off the calling thread and answers the getter once. */
    public static void getOAID(Context context, IGetter getter) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            clientId = getAndroidID(app);
            getter.onOAIDGetError(new UnsupportedOperationException("this device gives no OAID"));
        }, "oaid").start();
    }
}
