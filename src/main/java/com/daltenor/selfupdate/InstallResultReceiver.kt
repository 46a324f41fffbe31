package com.daltenor.selfupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Receives the status of the installer session that ApkInstaller commits. A session that needs the
 * user's confirmation starts the system's confirm screen; success and a signature conflict are
 * published on [installEvents]. Other failures publish nothing.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> events.tryEmit(InstallEvent.Success)
            PackageInstaller.STATUS_FAILURE_CONFLICT -> events.tryEmit(InstallEvent.Conflict)
        }
    }

    companion object {
        // No replay: an event reaches only the controllers collecting at the time.
        private val events = MutableSharedFlow<InstallEvent>(extraBufferCapacity = 8)
        val installEvents: SharedFlow<InstallEvent> = events.asSharedFlow()
    }
}
