/*
 * Picks the launcher icon by enabling one activity-alias and disabling the rest through
 * PackageManager, and reads the choice back from the same enabled states.
 */
package io.ttvpn.sfa.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Switches the launcher icon between the manifest's activity-aliases .Icon1 to .Icon9. */
object AppIconSwitcher {
    private const val ICON_COUNT = 9

    private fun alias(context: Context, index: Int) =
        ComponentName(context.packageName, "${context.packageName}.Icon$index")

    /** Enables the alias of index 1 to 9 and disables the others; any other index changes nothing. */
    fun switchIcon(context: Context, index: Int): Boolean {
        if (index !in 1..ICON_COUNT) return false
        val pm = context.packageManager
        // The chosen alias is enabled before the others are disabled, so at no moment are all of
        // them off; DONT_KILL_APP keeps the app alive through the change.
        pm.setComponentEnabledSetting(alias(context, index), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        for (i in 1..ICON_COUNT) {
            if (i != index) {
                pm.setComponentEnabledSetting(alias(context, i), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }
        }
        return true
    }

    /** The index of the enabled alias; before any switch, the one that the manifest enables. */
    fun getCurrentIcon(context: Context): Int {
        val pm = context.packageManager
        // Example: after switchIcon(3), aliases 1 and 2 read DISABLED and 3 reads ENABLED, giving
        // 3; with none enabled the answer is 1.
        return (1..ICON_COUNT).firstOrNull {
            when (pm.getComponentEnabledSetting(alias(context, it))) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                // DEFAULT means no switch has touched this alias, so the manifest's enabled flag
                // decides; MATCH_DISABLED_COMPONENTS lets a disabled alias still be found.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
                    pm.getActivityInfo(alias(context, it), PackageManager.MATCH_DISABLED_COMPONENTS).enabled
                else -> false
            }
        } ?: 1
    }
}
