/*
 * Each start command builds an ongoing notification, creating its low-importance channel first on
 * API 26 and later, and promotes the service to the foreground with it. Binding returns null, so
 * the service runs only while started.
 */
package net.telvetra.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Foreground service that keeps the process, and so the map connection, alive in the background. */
class MapSessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26, so older versions fall back to the builder
        // constructor without a channel id.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.map_session_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.map_session_channel_desc) }
            // Creating a channel that already exists is harmless, so every start may repeat it.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.map_session_notification))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "map_session"
        const val NOTIFICATION_ID = 1
    }
}
