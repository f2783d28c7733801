/*
 * Bridges a uni-app JavaScript page to a native VPN core and to Android settings screens. Most
 * methods marked @UniJSMethod first store the host Activity, taken from mUniSDKInstance, in the
 * static Mainactivity, then use it. Starting and stopping the tunnel, status, URL tests and
 * outbound selection are handed to Singleton.INSTANCE; start also clears box.log and places the
 * geo databases. Permission and activity results come back through the overridden callbacks, which
 * answer either the callback stored by the request method or the static myCallBack kept from
 * start. TCP latency probing resolves each outbound's server and times a direct socket connect,
 * caching batch results in lastSpeedTestResult under the speedTesting flag.
 */
package com.example.athree_singBox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_singBox.deviceid.DeviceIdHelper;
import com.github.gzuliyujiang.oaid.DeviceID;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.ttvpn.libbox.Libbox;
import io.ttvpn.sfa.bg.ServiceNotification;
import io.ttvpn.sfa.utils.AppIconSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every instance of this module shares the static fields Mainactivity, mContext and myCallBack, so
 * the last JS call that sets them wins. The instance fields below hold per-instance callback and
 * speed-test state.
 */
public class  singBoxModule extends UniModule {
    private static final String TAG = "TTVpnSingBox";
    private static final String KEY_ENDPOINT = "stat_endpoint";
    private static final String PREF_STAT = "stat_settings";
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int LOCATION_INTERVAL = 10 * 1000;
    public static Context mContext;
    public static Activity Mainactivity;
    /**
     * Set by start and invoked later with invokeAndKeepAlive from onActivityResult, so one JS
     * callback can receive several events. volatile makes a write made on the UI thread visible to
     * other threads that read it.
     */
    public static volatile UniJSCallback myCallBack;
    static boolean inited = false;
    /**
     * Stored by BGLocationPermission and answered once in onRequestPermissionsResult for request
     * code 222. A second request made before the result arrives replaces the earlier callback.
     */
    private UniJSCallback bgLocationCallback;
    /**
     * Stored by LocationPermission and answered once in onRequestPermissionsResult for request
     * code 111. A newer request replaces it.
     */
    private UniJSCallback locationCallback;
    private final int NFC_SETTINGS_REQUESTCODE = 100;

    /**
     * Connect timeout in milliseconds for each address tried by tcpPing. A host that resolves to
     * three addresses, all timing out, can take about 3 × 2000 = 6000 ms.
     */
    private static final int TCP_CONNECT_TIMEOUT = 2000;

    /**
     * Flipped with compareAndSet when a batch speed test begins and cleared when it ends, so at
     * most one batch runs at a time. A caller arriving while a batch runs gets the cached JSON
     * instead.
     */
    private final AtomicBoolean speedTesting = new AtomicBoolean(false);
    /**
     * Last batch result as a JSON string, written by doSpeedTest and null until the first batch
     * finishes. volatile so that a write by the background refresh thread is seen by JS-call
     * threads.
     */
    private volatile String lastSpeedTestResult = null;
    /**
     * Upper bound on the probe thread pool. With 3 tags the pool gets min(8, max(1, 3)) = 3
     * threads; with 20 tags it gets 8.
     */
    private static final int TCP_TEST_CONCURRENCY = 8;

    public  singBoxModule(){
        super();
    }



    /**
     * Only calls the base class. Static state such as Mainactivity and myCallBack is left as it
     * is.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    /**
     * Looks up the label resource id in the package's own PackageInfo and resolves it through the
     * context's resources. Returns null for a null context or when any step throws.
     */
    public String getAppName(Context context) {

        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Throwable e) {

        }
        return null;
    }


    /**
     * Copies an asset once into the app's external files directory under the same name. An
     * existing target is kept as it is, so a newer asset never replaces it. Errors are printed and
     * swallowed, so callers receive no signal of failure.
     */
    public static void copyAssetToExternalFilesDir(Context context, String assetFileName) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // 打开assets中的资源
            inputStream = assetManager.open(assetFileName);

            // 获取应用的外部文件目录
            File externalFilesDir = context.getExternalFilesDir(null);

            // getExternalFilesDir can return null when shared storage is unavailable; in that case
            // nothing is copied.
            if (externalFilesDir != null) {
                // 创建目标文件路径
                File targetFile = new File(externalFilesDir, assetFileName);

                // 如果文件已经存在，则不复制
                if (targetFile.exists()) {
                    // Returning here still runs the finally block, which closes the asset stream
                    // that was opened.
                    return;
                }

                // 创建输出流（先写入 .part，复制完整后再改名）
                File partFile = new File(externalFilesDir, assetFileName + ".part");
                outputStream = new FileOutputStream(partFile);

                // 复制文件
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                // 刷新输出流
                outputStream.flush();
                // Closed before the rename; the finally block closes it again, which a
                // FileOutputStream tolerates.
                outputStream.close();
                // Writing through .part first means an interrupted copy never leaves a partial
                // file under the final name, which the exists check would otherwise take as
                // complete. If the rename fails, only the .part file remains and the next call
                // copies again.
                partFile.renameTo(targetFile);

                // 打印成功信息
                System.out.println("文件已成功复制到: " + targetFile.getAbsolutePath());
            } else {
                System.out.println("无法获取外部文件目录");
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("复制文件失败: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread. Deletes the previous box.log so getLogs shows only this session,
     * makes sure geoip.db and geosite.db exist in external files, then keeps the callback in
     * myCallBack. Only after that does it pass the JSON config to Singleton.INSTANCE.startVpn.
     * Storing the callback first means results that arrive during startup, such as the VPN consent
     * outcome in onActivityResult, can reach it.
     */
    @UniJSMethod(uiThread = true)
    public void  start(String json,UniJSCallback callback) {
        // Casts the host context to Activity; a context that is not an Activity raises
        // ClassCastException here.
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        // 删除之前的日志文件
        File logFile = new File(Mainactivity.getFilesDir(), "box.log");
        if (logFile.exists()) {
            logFile.delete();
        }
        // 复制geoip/geosite资源到外部文件目录
        copyAssetToExternalFilesDir(Mainactivity, "geoip.db");
        copyAssetToExternalFilesDir(Mainactivity, "geosite.db");

        myCallBack = callback;
        Singleton.INSTANCE.startVpn(json,Mainactivity);

    }

    @UniJSMethod(uiThread = false)
    public String  getStatus() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        return Singleton.INSTANCE.status(Mainactivity);
    }

    @UniJSMethod(uiThread = false)
    public String getLogs() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        JSONObject result = new JSONObject();
        try {
            File logFile = new File(Mainactivity.getFilesDir(), "box.log");
            File configFile = new File(Mainactivity.getFilesDir(), "config.json");

            String logContent = "";
            String configContent = "";
            if (logFile.exists()) {
                logContent = readFileToString(logFile);
                // The whole log is also written to logcat as a single entry, which can be very
                // long.
                Log.i(TAG, "box.log content:\n" + logContent);
            } else {
                Log.w(TAG, "box.log not found: " + logFile.getAbsolutePath());
            }

            if (configFile.exists()) {
                configContent = readFileToString(configFile);
            }

            result.put("log", logContent);
            result.put("config", configContent);
        } catch (Exception e) {
            result.put("error", e.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * Sizes the buffer from file.length(), so the int cast holds only for files under 2 GB, and
     * decodes the bytes as UTF-8.
     */
    private String readFileToString(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();
        return new String(data, "UTF-8");
    }

    @UniJSMethod(uiThread = false)
    public  String   getVersion() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        return Libbox.version();
    }

    @UniJSMethod(uiThread = true)
    public void getDeviceId(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            JSONObject err = new JSONObject();
            err.put("error", "context is null");
            if (callback != null) callback.invoke(err);
            return;
        }
        if (context instanceof Activity) {
            Mainactivity = (Activity) context;
        }
        DeviceIdHelper.requestDeviceId(context, (result, error) -> {
            if (error != null) {
                JSONObject err = new JSONObject();
                err.put("error", error.getMessage());
                if (callback != null) callback.invoke(err);
                return;
            }
            if (callback != null) {
                callback.invoke(result == null ? new JSONObject() : result);
            }
        });
    }

    /**
     * 同步返回 clientId（用于需同步读取的场景）。
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceIdSync() {
        Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            String clientId = DeviceID.getClientId();
            return clientId != null ? clientId : "";
        }
        JSONObject json = DeviceIdHelper.buildSnapshotJson(context);
        String clientId = json.getString("clientId");
        return clientId != null ? clientId : "";
    }

    /**
     * 同步返回完整设备信息 JSON，用于需要完整结果的场景。
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceInfoJson() {
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            return "{}";
        }
        JSONObject json = DeviceIdHelper.buildSnapshotJson(context);
        return json.toJSONString();
    }

    /**
     * 同步返回完整设备信息 JSONObject。
     * 调用线程会同步等待结果，因此不能在 Android 主线程调用。
     * 如需异步获取结果，请使用 getDeviceId(callback)。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getDeviceIdSyncFull() {
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            JSONObject err = new JSONObject();
            err.put("error", "context is null");
            return err;
        }
        if (context instanceof Activity) {
            Mainactivity = (Activity) context;
        }
        // Blocking the main looper would also block any callback delivered on it, so the call is
        // refused with an error object rather than left to wait.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            JSONObject err = new JSONObject();
            err.put("error", "getDeviceIdSyncFull 不能从主线程同步等待，请使用 getDeviceId(callback)，或在前端用 async/await + Promise");
            return err;
        }
        // A latch of count 1 is released by the lookup callback. The callback first stores the
        // result and the error in the atomic references, so the waiting thread sees both once
        // await returns.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<JSONObject> resultRef = new AtomicReference<>();
        final AtomicReference<Throwable> errRef = new AtomicReference<>();
        DeviceIdHelper.requestDeviceId(context, (result, error) -> {
            resultRef.set(result);
            errRef.set(error);
            latch.countDown();
        });
        try {
            // Waits at most 20 seconds. On timeout the caller gets {"error":"timeout"}, and a
            // callback that arrives later only fills the references, which nothing reads
            // afterwards.
            if (!latch.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
                JSONObject err = new JSONObject();
                err.put("error", "timeout");
                return err;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            JSONObject err = new JSONObject();
            err.put("error", e.getMessage());
            return err;
        }
        // An error takes priority over a result. With neither one set, the caller gets an empty
        // object.
        if (errRef.get() != null) {
            JSONObject err = new JSONObject();
            err.put("error", errRef.get().getMessage());
            return err;
        }
        return resultRef.get() != null ? resultRef.get() : new JSONObject();
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Singleton.INSTANCE.stopVpn(Mainactivity);
    }

    @UniJSMethod(uiThread = true)
    public void AutoStartSetting() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        Util.startToAutoStartSetting(Mainactivity);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject isNotificationsEnabled(){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        boolean enabled = NotificationManagerCompat.from(Mainactivity).areNotificationsEnabled();
        JSONObject res = new JSONObject();
        res.put("isNotificationsEnabled",enabled);
        return res;
    }

    @UniJSMethod(uiThread = true)
    public void  NotificationsEnabled(UniJSCallback callback){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, Mainactivity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", Mainactivity.getPackageName());
            intent.putExtra("app_uid", Mainactivity.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", Mainactivity.getPackageName(), null));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Mainactivity.startActivity(intent);
    }



    @UniJSMethod(uiThread = false)
    public JSONObject isIgnoreBattery(){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();


        boolean ignoring = false;
        PowerManager pm = (PowerManager) Mainactivity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
                ignoring = pm.isIgnoringBatteryOptimizations(Mainactivity.getPackageName());
            }else{
                ignoring = false;
            }
        }
        JSONObject res = new JSONObject();
        res.put("isIgnoreBattery",ignoring);
        return res;
    }

    @UniJSMethod(uiThread = true)
    public void  ignoreBattery(UniJSCallback callback){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + Mainactivity.getPackageName()));
            Mainactivity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @UniJSMethod(uiThread = false)
    public JSONObject isLocationPermission(){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        boolean granted = false;
        if (ActivityCompat.checkSelfPermission(Mainactivity.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        JSONObject res = new JSONObject();
        res.put("isLocationPermission",granted);
        return res;
    }

    @UniJSMethod(uiThread = true)
    public void LocationPermission(UniJSCallback callback){
        locationCallback = callback;
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Mainactivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},111);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject  isBGLocationPermission(){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        boolean granted = false;
        if (ActivityCompat.checkSelfPermission(Mainactivity.getApplicationContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        JSONObject res = new JSONObject();
        res.put("isBGLocationPermission",granted);
        return res;
    }

    @UniJSMethod(uiThread = true)
    public void   BGLocationPermission(UniJSCallback callback){
        bgLocationCallback = callback;
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Mainactivity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},222);
        }
    }

    @UniJSMethod(uiThread = true)
    public void   gotoSettings(){
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Mainactivity.getPackageName(), null);
        intent.setData(uri);
        Mainactivity.startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void setShowNetworkSpeed(boolean enabled) {
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        // 保存设置
        android.content.SharedPreferences prefs = Mainactivity.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("show_network_speed", enabled).apply();

        // 通知VPN服务更新状态栏显示
        Singleton.INSTANCE.toggleSpeedDisplay(enabled);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getShowNetworkSpeed() {
        mContext = mUniSDKInstance.getContext();
        android.content.SharedPreferences prefs = mContext.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("show_network_speed", true);

        JSONObject res = new JSONObject();
        res.put("showNetworkSpeed", enabled);
        return res;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getSpeedDisplayStatus() {
        mContext = mUniSDKInstance.getContext();
        android.content.SharedPreferences prefs = mContext.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("show_network_speed", true);
        boolean serviceRunning = ServiceNotification.Companion.getInstance() != null;

        JSONObject res = new JSONObject();
        res.put("showNetworkSpeed", enabled);
        res.put("serviceRunning", serviceRunning);
        return res;
    }

   /**
    * Static check that also requests fine location with code 321 when it is missing, returning
    * false at once without waiting for the answer. onRequestPermissionsResult below acts only on
    * codes 823, 111 and 222. Below API 23 it returns true.
    */
   public  static boolean isGrantLocationPermission(Activity activity){
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           int permissionState = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
           if (permissionState != PackageManager.PERMISSION_GRANTED) {

               activity.requestPermissions(
                       new String[]{
                               Manifest.permission.ACCESS_FINE_LOCATION
                       },
                       321
               );
               return false;
           } else {
               return true;
           }
       }
       return true;
   }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For 823 only the first result is checked. An empty array, which Android delivers when
        // the request is cancelled, counts as a denial.
        if(requestCode == 823){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户点击「允许」
                Singleton.INSTANCE.startService(Mainactivity);
            } else {
                // 用户点击「拒绝」
                Toast.makeText(Mainactivity,"缺少通知权限",Toast.LENGTH_SHORT).show();
            }
        }


        if (requestCode == 111) {

            // Starts at true and ANDs in each result, so a single denial makes it false; for
            // example, {GRANTED, DENIED} gives true && false = false.
            boolean flag = true;
            // 遍历结果，与运算合并
            for (int permissionGranted : grantResults) {
                flag &= (permissionGranted == PackageManager.PERMISSION_GRANTED);
            }
            if (requestCode == 111) {
                if (flag) {
                    // 动态权限申请成功，回调给页面
                    JSONObject res = new JSONObject();
                    res.put("isLocationPermission",true);
                    detailData(locationCallback,false,res);
                } else {
                    // 动态权限申请失败，回调给页面
                    JSONObject res = new JSONObject();
                    res.put("isLocationPermission",false);
                    detailData(locationCallback,false,res);
                }
            }

        }else if(requestCode == 222){
            // Same AND-merge as for code 111, here applied to the background-location result.
            boolean flag = true;
            // 遍历结果，与运算合并
            for (int permissionGranted : grantResults) {
                flag &= (permissionGranted == PackageManager.PERMISSION_GRANTED);
            }
            if (requestCode == 222) {
                if (flag) {
                    // 动态权限申请成功，回调给页面
                    JSONObject res = new JSONObject();
                    res.put("isBGLocationPermission",true);
                    detailData(bgLocationCallback,false,res);
                } else {
                    // 动态权限申请失败，回调给页面
                    JSONObject res = new JSONObject();
                    res.put("isBGLocationPermission",false);
                    detailData(bgLocationCallback,false,res);
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 822) {
            if (resultCode == Activity.RESULT_OK) {
                // The flag is set before startService, so it is already in place when that start
                // runs.
                Singleton.INSTANCE.setSkipNextPrepare(true);
                Singleton.INSTANCE.startService(Mainactivity);
            } else {
                String errorMsg = SingletonKt.buildVpnBlockedError(Mainactivity);
                Toast.makeText(Mainactivity, errorMsg, Toast.LENGTH_LONG).show();
                // 打开系统 VPN 设置页
                try {
                    Intent vpnSettings = new Intent(Settings.ACTION_VPN_SETTINGS);
                    vpnSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opening the VPN settings can throw on devices without that screen. The
                    // exception is dropped so the error still reaches JS below.
                    Mainactivity.startActivity(vpnSettings);
                } catch (Exception e) {
                    // ignore
                }
                if (myCallBack != null) {
                    JSONObject res = new JSONObject();
                    res.put("type", "connect");
                    res.put("msg", "Stopped");
                    res.put("error", "vpn_permission_denied");
                    res.put("errorMsg", errorMsg);
                    // invokeAndKeepAlive leaves the callback from start usable, so later
                    // invocations of myCallBack still reach JS.
                    myCallBack.invokeAndKeepAlive(res);
                }
            }
        }
    }

    /**
     * Without keepAlive the callback is used up after this invoke. A JS call may give no callback.
     */
    public void detailData(UniJSCallback callback,boolean keepAlive,JSONObject data){

        if (callback == null){
            return;
        }
        if (keepAlive){
            callback.invokeAndKeepAlive(data);
        }else {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void urlTest(String groupTag) {
        Log.i(TAG, "urlTest(JS) groupTag=" + groupTag);
        Singleton.INSTANCE.urlTest(groupTag);
    }

    /** 手动测一次指定节点的 TCP 延时。 */
    @UniJSMethod(uiThread = false)
    public String speedTestTCP(String outboundTag) {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Log.i(TAG, "speedTestTCP(JS) outboundTag=" + outboundTag);
        JSONObject result = new JSONObject();
        try {
            int tcpDelay = Singleton.INSTANCE.speedTestTCP(outboundTag);
            result.put("tcpDelay", tcpDelay);
            Log.i(TAG, "speedTestTCP result tcpDelay=" + tcpDelay);
        } catch (Exception e) {
            result.put("tcpDelay", -1);
            result.put("error", e.getMessage());
            Log.w(TAG, "speedTestTCP error: " + e.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * 从 configJson 取出节点的 server:port，用受 VPN 保护的 socket 直接做 TCP 连接。
     * tcpDelay 单位毫秒，失败为 -1。
     */
    @UniJSMethod(uiThread = false)
    public String speedTestTCPIsolated(String configJson, String outboundTag) {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Log.i(TAG, "speedTestTCPIsolated(Java) outboundTag=" + outboundTag);
        JSONObject result = new JSONObject();
        try {
            JSONObject config = com.alibaba.fastjson.JSON.parseObject(configJson);
            JSONArray outbounds = config.getJSONArray("outbounds");
            String server = null;
            int serverPort = 0;
            if (outbounds != null) {
                for (int i = 0; i < outbounds.size(); i++) {
                    JSONObject o = outbounds.getJSONObject(i);
                    // Calling equals on the argument means entries without a tag are skipped, and
                    // the first matching tag wins. A null outboundTag throws here and ends up as
                    // tcpDelay -1 with the exception message.
                    if (outboundTag.equals(o.getString("tag"))) {
                        server = o.getString("server");
                        // getIntValue yields 0 when server_port is missing, and the check below
                        // rejects that value.
                        serverPort = o.getIntValue("server_port");
                        break;
                    }
                }
            }
            // Three failure cases collapse into one error: no matching tag, an empty server, or a
            // port of 0 or below.
            if (server == null || server.isEmpty() || serverPort <= 0) {
                result.put("tcpDelay", -1);
                result.put("error", "outbound not found or invalid server/port");
            } else {
                int tcpDelay = tcpPing(server, serverPort);
                result.put("tcpDelay", tcpDelay);
                if (tcpDelay < 0) {
                    result.put("error", "connect failed");
                }
            }
            Log.i(TAG, "speedTestTCPIsolated result: " + result.toJSONString());
        } catch (Exception e) {
            result.put("tcpDelay", -1);
            result.put("error", e.getMessage());
            Log.w(TAG, "speedTestTCPIsolated error: " + e.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * 批量测速：传入完整 config 和 tag 列表，返回所有节点的 TCP 延时（tcpDelay 单位毫秒）。
     * 返回 JSON：{"results":[{"tag":"节点1","tcpDelay":23},{"tag":"节点2","tcpDelay":45},...]}
     */
    @UniJSMethod(uiThread = false)
    public String speedTestTCPIsolatedBatch(String configJson, String tagsJson) {
        // Same as the callback variant, passing no callback.
        return speedTestTCPIsolatedBatch(configJson, tagsJson, null);
    }

    /**
     * 带回调版本：callback 收到与返回值相同的结果；测速进行中或已有缓存时为缓存结果。
     */
    @UniJSMethod(uiThread = false)
    public String speedTestTCPIsolatedBatch(String configJson, String tagsJson, UniJSCallback callback) {
        // 原子判断+标记测速中
        if (!speedTesting.compareAndSet(false, true)) {
            // 已有测速在跑：返回缓存
            Log.i(TAG, "speedTestTCPIsolatedBatch 正在测速，返回缓存");
            // This fallback applies when a batch is running but none has finished yet, such as a
            // second call during the first synchronous test.
            String cached = lastSpeedTestResult != null ? lastSpeedTestResult : "{\"results\":[]}";
            invokeSpeedCallback(callback, cached);
            return cached;
        }
        if (lastSpeedTestResult != null) {
            // 有缓存：立即返回 + callback，后台刷新
            Log.i(TAG, "speedTestTCPIsolatedBatch 有缓存，后台刷新");
            invokeSpeedCallback(callback, lastSpeedTestResult);
            // The refresh thread tests with this call's config and tags, so the next call sees the
            // refreshed cache. speedTesting stays true until the refresh ends, so calls made in
            // between take the early-return path.
            new Thread(() -> {
                doSpeedTest(configJson, tagsJson);
                speedTesting.set(false);
            }).start();
            return lastSpeedTestResult;
        }
        // 首次调用：同步测速并返回
        Log.i(TAG, "speedTestTCPIsolatedBatch 首次调用，同步等待");
        // doSpeedTest clears speedTesting at its end as well; the set below repeats that.
        doSpeedTest(configJson, tagsJson);
        speedTesting.set(false);
        // doSpeedTest assigns lastSpeedTestResult at its end even when parsing fails, so a JSON
        // string is returned here.
        invokeSpeedCallback(callback, lastSpeedTestResult);
        return lastSpeedTestResult;
    }

    /**
     * Parses the cached string back into a JSONObject so the callback receives an object, as with
     * the other methods. A parse failure is dropped and the callback is skipped, as it is for a
     * null callback or result.
     */
    private void invokeSpeedCallback(UniJSCallback callback, String result) {
        if (callback != null && result != null) {
            try {
                JSONObject cbResult = com.alibaba.fastjson.JSON.parseObject(result);
                callback.invoke(cbResult);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds a tag-to-outbound map from config.outbounds and probes each requested tag on a pool
     * of up to TCP_TEST_CONCURRENCY threads. It then stores {"results": [...]} in
     * lastSpeedTestResult, in the order the tags appear in tagsJson. When outbounds share a tag,
     * the last entry is kept; a tag repeated in tagsJson is probed once per occurrence.
     */
    private void doSpeedTest(String configJson, String tagsJson) {
        Log.i(TAG, "doSpeedTest start tagsJsonLen=" + (tagsJson != null ? tagsJson.length() : 0));
        JSONObject result = new JSONObject();
        JSONArray results = new JSONArray();
        try {
            JSONObject config = com.alibaba.fastjson.JSON.parseObject(configJson);
            JSONArray outbounds = config.getJSONArray("outbounds");
            JSONArray tagsArray = com.alibaba.fastjson.JSON.parseArray(tagsJson);
            Map<String, JSONObject> serverInfoMap = new HashMap<>();
            if (outbounds != null) {
                for (int i = 0; i < outbounds.size(); i++) {
                    JSONObject o = outbounds.getJSONObject(i);
                    String tag = o.getString("tag");
                    if (tag != null) serverInfoMap.put(tag, o);
                }
            }
            // With null tags, n is 0: the latch starts at zero, await returns at once, and results
            // stays empty.
            int n = tagsArray != null ? tagsArray.size() : 0;
            // Each task writes only its own slot idx, so the array needs no locking. Slots still
            // null after the wait are replaced by empty objects.
            JSONObject[] perResults = new JSONObject[n];
            CountDownLatch latch = new CountDownLatch(n);
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(
                    Math.min(TCP_TEST_CONCURRENCY, Math.max(1, n)));
            for (int ii = 0; ii < n; ii++) {
                final int idx = ii;
                final String tag = tagsArray.getString(idx);
                pool.execute(() -> probeOutbound(tag, serverInfoMap, perResults, idx, latch));
            }
            // The whole batch gets 5 seconds, and slots not filled by then appear as {}. With 8
            // threads and a 2-second connect timeout, roughly 8 × 5 / 2 = 20 single-address probes
            // can time out within that window.
            latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
            pool.shutdownNow();
            for (int i = 0; i < n; i++) {
                JSONObject item = perResults[i] != null ? perResults[i] : new JSONObject();
                results.add(item);
            }
            Log.i(TAG, "doSpeedTest done count=" + results.size());
        } catch (Exception e) {
            result.put("error", e.getMessage());
            Log.w(TAG, "doSpeedTest error: " + e.getMessage());
        }
        result.put("results", results);
        lastSpeedTestResult = result.toJSONString();
        // Also cleared by the callers, so the flag drops whichever path ran the test.
        speedTesting.set(false);
    }

    /**
     * Fills one item with the tag and tcpDelay. It adds an error for an unknown tag, an empty
     * server, a port of 0 or below, a failed connect, or any exception. The item is stored before
     * the latch is counted down, so the collector sees it once await returns.
     */
    private void probeOutbound(String tag, Map<String, JSONObject> serverInfoMap, JSONObject[] perResults, int idx, CountDownLatch latch) {
        JSONObject item = new JSONObject();
        item.put("tag", tag);
        try {
            JSONObject outbound = serverInfoMap.get(tag);
            if (outbound == null) {
                item.put("tcpDelay", -1);
                item.put("error", "outbound not found");
            } else {
                String server = outbound.getString("server");
                int port = outbound.getIntValue("server_port");
                if (server == null || server.isEmpty() || port <= 0) {
                    item.put("tcpDelay", -1);
                    item.put("error", "invalid server/port");
                } else {
                    int tcpDelay = tcpPing(server, port);
                    item.put("tcpDelay", tcpDelay);
                    if (tcpDelay < 0) item.put("error", "connect failed");
                }
            }
        } catch (Exception e) {
            item.put("tcpDelay", -1);
            item.put("error", e.getMessage());
        }
        perResults[idx] = item;
        latch.countDown();
    }

    /**
     * Resolves every address of the host, puts IPv6 first, then tries each address in turn with a
     * protected socket. Returns the first successful connect time in milliseconds, or -1 when
     * resolution fails or every address fails. DNS time is not included.
     */
    private int tcpPing(String host, int port) {
        try {
            java.net.InetAddress[] addrs = java.net.InetAddress.getAllByName(host);
            // 优先尝试 IPv6（如果有的话），然后 IPv4
            java.util.List<java.net.InetAddress> list = new java.util.ArrayList<>();
            for (java.net.InetAddress a : addrs) {
                if (a instanceof java.net.Inet6Address) {
                    // Inserting at index 0 puts IPv6 entries first but reverses their order among
                    // themselves; for example, [v6a, v4, v6b] becomes [v6b, v6a, v4].
                    list.add(0, a);  // IPv6 优先
                } else {
                    list.add(a);
                }
            }
            
            for (java.net.InetAddress addr : list) {
                java.net.Socket socket = new java.net.Socket();
                try {
                    // 保护 socket，防止流量被 VPN 自身劫持
                    io.ttvpn.sfa.bg.VPNService.protectSocket(socket);
                    // Timing starts after the socket is protected, so only the TCP handshake is
                    // measured.
                    long t0 = System.currentTimeMillis();
                    socket.connect(
                            new java.net.InetSocketAddress(addr, port),
                            TCP_CONNECT_TIMEOUT);
                    long t1 = System.currentTimeMillis();
                    Log.i(TAG, "tcpPing OK " + host + " -> " + addr.getHostAddress() + ":" + port + " = " + (t1 - t0) + "ms");
                    // The return value is computed first, and the finally block still closes the
                    // socket on success.
                    return (int) (t1 - t0);
                } catch (Exception e) {
                    Log.i(TAG, "tcpPing FAIL " + host + " -> " + addr.getHostAddress() + ":" + port + " : " + e.getMessage());
                } finally {
                    try { socket.close(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "tcpPing resolve FAIL " + host + " : " + e.getMessage());
        }
        return -1;
    }

    @UniJSMethod(uiThread = false)
    public void selectOutbound(String groupTag, String outboundTag) {
        Log.i(TAG, "selectOutbound(JS) groupTag=" + groupTag + " outboundTag=" + outboundTag);
        Singleton.INSTANCE.selectOutbound(groupTag, outboundTag);
    }

    /**
     * 切换应用图标
     * @param iconIndex 图标索引: 1-9
     *   1-默认, 2-文件, 3-保险箱, 4-到家邮件, 5-爱好收藏,
     *   6-阅读, 7-旗帜, 8-指令, 9-位置
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void switchAppIcon(int iconIndex, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Context context = mUniSDKInstance.getContext();
            // Uses the application context. A null context throws, and the failure is reported as
            // success false together with the exception message.
            boolean success = AppIconSwitcher.INSTANCE.switchIcon(
                context.getApplicationContext(),
                iconIndex
            );
            result.put("success", success);
            result.put("message", success ? "图标切换成功，桌面图标将在几秒后更新" : "图标切换失败");
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", "图标切换异常：" + e.getMessage());
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 获取当前应用图标信息
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAppIconInfo() {
        JSONObject result = new JSONObject();
        try {
            Context context = mUniSDKInstance.getContext();
            int currentIcon = AppIconSwitcher.INSTANCE.getCurrentIcon(
                context.getApplicationContext()
            );
            result.put("currentIcon", currentIcon);
            JSONArray iconList = new JSONArray();
            String[] iconNames = {"默认", "文件", "保险箱", "到家邮件", "爱好收藏", "阅读", "旗帜", "指令", "位置"};
            // The loop count of 9 matches the length of iconNames. Indexes are 1-based to match
            // switchAppIcon, so i = 0 gives index 1 with the first name.
            for (int i = 0; i < 9; i++) {
                JSONObject icon = new JSONObject();
                icon.put("index", i + 1);
                icon.put("name", iconNames[i]);
                iconList.add(icon);
            }
            result.put("iconList", iconList);
        } catch (Exception e) {
            // On failure currentIcon defaults to 1 and iconList is left out.
            result.put("currentIcon", 1);
            result.put("error", e.getMessage());
        }
        return result;
    }

    /**
     * 设置统计上报端点
     * @param endpoint 上报端点
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void setStatEndpoint(String endpoint, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_STAT, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_ENDPOINT, endpoint).apply();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("endpoint", endpoint);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 获取统计上报端点
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getStatEndpoint() {
        Context context = mUniSDKInstance.getContext();
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_STAT, Context.MODE_PRIVATE);
        String endpoint = prefs.getString(KEY_ENDPOINT, "");
        JSONObject result = new JSONObject();
        result.put("endpoint", endpoint);
        return result;
    }

    /**
     * Returns 1 when the given yyyy-MM-dd HH:mm:ss time, read in the device's default time zone,
     * lies before now; it returns 0 when it is now or later. An unparsable string also returns 1.
     * A time one minute ago gives a diff of about 60000 ms, which is above 0, so 1.
     */
    private int TimeCompare(String time1) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = new Date(System.currentTimeMillis());
            Date date2 = dateFormat.parse(time1);
            long diff = date1.getTime() - date2.getTime();
            if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        } catch (ParseException exception) {
            exception.printStackTrace();
            return 1;
        }
    }




    /**
     * Has an empty body. Static fields such as Mainactivity and myCallBack keep their values after
     * it runs.
     */
    public void destroy(){

    }
}
