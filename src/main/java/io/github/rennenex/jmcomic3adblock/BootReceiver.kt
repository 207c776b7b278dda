/*
 * Logs each received action before branching. A null intent or any unlisted action skips the grant
 * step but still reaches the scheduling call, so scheduling never depends on which broadcast
 * arrived.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-grants the target scope on boot, user unlock and package replacement,
 * then schedules the config job on every broadcast.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i(Entry.TAG, "boot grant receiver: ${intent?.action}")
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> Prefs.ensureTargetGrant(context)
        }
        ConfigJobScheduler.schedule(context)
    }
}
