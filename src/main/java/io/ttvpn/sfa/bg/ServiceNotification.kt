/*
 * Keeps the VPN's foreground notification. show puts it up and publishes the instance that
 * Singleton.toggleSpeedDisplay reaches. While speed is on, a main-thread Runnable samples the
 * app's byte counters each second and rewrites the text from the difference. Every change goes
 * through build under the same id, and close stops the loop before removing the notification.
 */
package io.ttvpn.sfa.bg

import android.app.Service
import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import top.solmenex.app.R

/** The foreground notification of VPNService: the status, and the app's traffic rates while the speed display is on. */
class ServiceNotification(private val service: Service) {
    companion object {
        private const val CHANNEL_ID = "vpn_service"
        private const val NOTIFICATION_ID = 1

        /** The notification while it shows, else null. */
        @Volatile
        var instance: ServiceNotification? = null
            private set
    }

    private val manager = NotificationManagerCompat.from(service)
    private val handler = Handler(Looper.getMainLooper())
    private var status = ""
    /**
     * null while the speed display is off, which build reads to show the status alone.
     */
    private var speed: String? = null
    /**
     * Counter values at the last sample; each rate is the difference from these.
     */
    private var lastTx = 0L
    private var lastRx = 0L
    private val refresh = object : Runnable {
        override fun run() {
            val tx = TrafficStats.getUidTxBytes(Process.myUid())
            val rx = TrafficStats.getUidRxBytes(Process.myUid())
            // Example: tx going from 10000 to 13072 between two runs gives 3072 bytes, shown as
            // "3.0 KB/s" because the run repeats every 1000 ms.
            speed = "↑ ${rate(tx - lastTx)} ↓ ${rate(rx - lastRx)}"
            lastTx = tx
            lastRx = rx
            manager.notify(NOTIFICATION_ID, build())
            handler.postDelayed(this, 1000)
        }
    }

    /** Goes to the foreground with the status; the speed display follows the saved setting. */
    fun show(status: String) {
        this.status = status
        // The channel must exist before startForeground on Android 8 and later; low importance
        // keeps it silent.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(appName()).build()
        )
        service.startForeground(NOTIFICATION_ID, build())
        // Set only after startForeground, so toggleSpeed called from outside acts only on a
        // notification that is up.
        instance = this
        val prefs = service.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)
        toggleSpeed(prefs.getBoolean("show_network_speed", true))
    }

    fun toggleSpeed(enabled: Boolean) {
        // Removing first means repeated calls never leave two refresh loops running.
        handler.removeCallbacks(refresh)
        speed = null
        if (enabled) {
            // A fresh baseline keeps traffic from before enabling out of the first rate.
            lastTx = TrafficStats.getUidTxBytes(Process.myUid())
            lastRx = TrafficStats.getUidRxBytes(Process.myUid())
            handler.post(refresh)
        } else {
            // Nothing else would redraw the notification once the loop stops, so the speed is
            // cleared here at once.
            manager.notify(NOTIFICATION_ID, build())
        }
    }

    fun close() {
        // The loop is stopped first because a notify after removal would put the notification
        // back.
        handler.removeCallbacks(refresh)
        instance = null
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    private fun appName() = service.applicationInfo.loadLabel(service.packageManager)

    /**
     * Built fresh for each change and posted under one id, so it replaces the single notification.
     * Only the first post alerts, which keeps the once-a-second updates silent.
     */
    private fun build() = NotificationCompat.Builder(service, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_vpn)
        .setContentTitle(appName())
        .setContentText(speed?.let { "$status  $it" } ?: status)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()

    private fun rate(bytes: Long): String = when {
        // A negative difference shows as 0 B/s; every negative value falls into this branch.
        bytes < 1024 -> "${maxOf(bytes, 0)} B/s"
        bytes < 1024 * 1024 -> String.format("%.1f KB/s", bytes / 1024.0)
        else -> String.format("%.1f MB/s", bytes / 1024.0 / 1024.0)
    }
}
