/*
 * Drives the VPN from JS calls. startVpn saves the config and asks for notification permission,
 * and startService gets VPN consent and starts VPNService. The answers to both requests come back
 * through singBoxModule, which calls startService again. Once the core runs, VPNService.running is
 * the shared state that status and the outbound calls read, and report carries each status change
 * back to the JS callback.
 */
package com.example.athree_singBox

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.util.Log
import com.alibaba.fastjson.JSONObject
import io.ttvpn.sfa.bg.ServiceNotification
import io.ttvpn.sfa.bg.VPNService
import java.io.File

/** Starts and stops the VPN service and hands JS calls on to the core that it runs. */
object Singleton {
    private const val TAG = "TTVpnSingleton"

    /** Set once the user has granted VPN consent for the next start; cleared when used. */
    @Volatile
    var skipNextPrepare = false

    fun startVpn(json: String, activity: Activity) {
        // The file is written before any permission step, so a start resumed from the request's
        // answer still finds this config; each call overwrites the previous one.
        File(activity.filesDir, "config.json").writeText(json)
        // The permission exists only from Android 13, so older devices go straight on to the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // singBoxModule.onRequestPermissionsResult(823) goes on with startService
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 823)
            return
        }
        startService(activity)
    }

    fun startService(activity: Activity) {
        // While the flag is set, prepare is not asked at all; clearing it means only this one
        // start skips it.
        if (skipNextPrepare) {
            skipNextPrepare = false
        } else {
            val consent = VpnService.prepare(activity)
            if (consent != null) {
                // singBoxModule.onActivityResult(822) goes on with startService
                activity.startActivityForResult(consent, 822)
                return
            }
        }
        val intent = Intent(activity, VPNService::class.java)
        // startForegroundService obliges the service to call startForeground soon after starting,
        // which VPNService does through ServiceNotification.show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent) else activity.startService(intent)
    }

    fun status(context: Context): String = if (VPNService.running != null) "Started" else "Stopped"

    fun stopVpn(activity: Activity) {
        activity.stopService(Intent(activity, VPNService::class.java))
    }

    /** Sends a status change to the JS callback of start, as {"type":"connect","msg":status}. */
    fun report(status: String, error: String? = null) {
        // Example: report("Stopped", "x") sends {"type":"connect","msg":"Stopped","error":"x"};
        // while no callback is registered, nothing is sent.
        val res = JSONObject()
        res["type"] = "connect"
        res["msg"] = status
        if (error != null) res["error"] = error
        singBoxModule.myCallBack?.invokeAndKeepAlive(res)
    }

    fun selectOutbound(groupTag: String, outboundTag: String) {
        val box = VPNService.running?.box
        if (box == null) {
            Log.i(TAG, "selectOutbound: the core is not running")
            return
        }
        box.selectOutbound(groupTag, outboundTag)
    }

    fun urlTest(groupTag: String) {
        val box = VPNService.running?.box
        if (box == null) {
            Log.i(TAG, "urlTest: the core is not running")
            return
        }
        box.urlTest(groupTag)
    }

    fun speedTestTCP(outboundTag: String): Int {
        // Unlike the two calls above, which only log and return, this throws while the core is
        // down, so the caller gets no delay value.
        val box = VPNService.running?.box ?: throw IllegalStateException("the core is not running")
        return box.tcpDelay(outboundTag)
    }

    fun toggleSpeedDisplay(enabled: Boolean) {
        ServiceNotification.instance?.toggleSpeed(enabled)
    }
}

/** The message shown where VPN consent is refused or blocked. */
fun buildVpnBlockedError(context: Context): String {
    val appName = context.applicationInfo.loadLabel(context.packageManager)
    return "$appName 未获得 VPN 权限：可能被拒绝，或其他应用已设为始终开启的 VPN。请在系统 VPN 设置中关闭其他 VPN 后重试。"
}
