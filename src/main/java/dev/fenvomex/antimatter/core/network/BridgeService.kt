/*
 * Every request reaches onStartCommand as a start command, including a stop, which is told apart
 * by ACTION_STOP. Any other start posts an ongoing low-importance notification and promotes the
 * service to the foreground. The companion helpers and the promotion step log their failures and
 * swallow them, so callers never see an exception from here.
 */
package dev.fenvomex.antimatter.core.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Keeps the bridge connection up while the app is in the background: a foreground service holding
 * the shared socket. BridgeWebSocket starts it on connect and stops it on a manual disconnect.
 */
@AndroidEntryPoint(Service::class)
class BridgeService : Hilt_BridgeService() {

    @Inject
    lateinit var webSocket: BridgeWebSocket

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returning NOT_STICKY here keeps the system from recreating the service after this stop.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Bridge Connection", NotificationManager.IMPORTANCE_LOW)
            )
            // The text shows the connection state at the time of this command; nothing in this
            // class updates it later.
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Agent bridge")
                .setContentText("Connection: ${webSocket.connectionState.value.name.lowercase()}")
                .setOngoing(true)
                .build()
            // After startForegroundService, the platform expects this call within a short time, or
            // it stops the app.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to promote bridge service", e)
        }
        // STICKY asks the system to restart the service after it is killed; that restart brings a
        // null intent, which takes the promotion path above.
        return START_STICKY
    }

    companion object {
        private const val TAG = "BridgeService"
        private const val CHANNEL_ID = "bridge_service"
        private const val NOTIFICATION_ID = 1003
        const val ACTION_STOP = "dev.fenvomex.antimatter.ACTION_STOP_BRIDGE"

        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, BridgeService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "Cannot start BridgeService: ${e.message}")
            }
        }

        fun stop(context: Context) {
            try {
                context.startService(Intent(context, BridgeService::class.java).setAction(ACTION_STOP))
            } catch (e: Exception) {
                Log.w(TAG, "Cannot stop BridgeService: ${e.message}")
            }
        }
    }
}
