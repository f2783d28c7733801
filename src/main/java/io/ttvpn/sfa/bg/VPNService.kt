/*
 * Runs the core behind the VPN. Each start command closes any earlier core, builds a new one from
 * the config file that Singleton wrote, and publishes the service as running on success. It then
 * shows the foreground notification and reports the status. closeCore is shared by restart and
 * onDestroy.
 */
package io.ttvpn.sfa.bg

import android.content.Intent
import android.net.VpnService
import com.example.athree_singBox.Singleton
import io.ttvpn.libbox.BoxService
import io.ttvpn.libbox.Libbox
import java.io.File
import java.net.Socket

/** Runs the proxy core on filesDir/config.json, in the foreground, with filesDir/box.log as its log. */
class VPNService : VpnService() {
    companion object {
        /** The service while its core runs, else null. */
        @Volatile
        var running: VPNService? = null
            private set

        /** Keeps the socket out of the tunnel; nothing while no service runs. */
        @JvmStatic
        fun protectSocket(socket: Socket) {
            running?.protect(socket)
        }
    }

    var box: BoxService? = null
        private set
    private var notification: ServiceNotification? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Closing first lets a second start replace the running core instead of running two.
        closeCore()
        val error = try {
            // If creating or starting throws, the assignment never happens, so box and running
            // stay null and the status below is "Stopped".
            box = Libbox.newService(File(filesDir, "config.json").readText(), File(filesDir, "box.log").path)
                .also { it.start() }
            running = this
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        val status = Singleton.status(this)
        // Shown on failure too, since a service started with startForegroundService must call
        // startForeground before it stops.
        notification = ServiceNotification(this).also { it.show(status) }
        Singleton.report(status, error)
        if (error != null) stopSelf()
        // The system will not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A failed start has already reported its error, so only a core that ran reports "Stopped"
        // here.
        if (closeCore()) Singleton.report("Stopped")
        super.onDestroy()
    }

    /** Closes the notification and the core; false where no core ran. */
    private fun closeCore(): Boolean {
        notification?.close()
        val core = box ?: return false
        core.close()
        box = null
        running = null
        return true
    }
}
