/*
 * Keeps the signage player alive as a foreground media session service. onCreate registers a
 * low-importance notification channel on Android O and later. Each onStartCommand posts a
 * notification on that same channel ID and promotes the service to the foreground. Session
 * requests from controllers are answered with the session held by the injected ExoPlayerManager,
 * so the playback state lives there.
 */
package com.lorririx.signage.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.lorririx.signage.player.ExoPlayerManager
import org.koin.android.ext.android.inject

class MediaPlaybackService : MediaSessionService() {

    // Inject the manager directly so we can get its mediaSession
    private val exoPlayerManager: ExoPlayerManager by inject()

    override fun onCreate() {
        super.onCreate()
        
        // Ensure basic foreground notification channel exists to keep playing service alive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "CHANNEL_ID",
                "Digital Signage Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager: NotificationManager = 
                getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        
        // Setup a basic foreground notification to prevent Android from killing the process
        val notification: Notification = NotificationCompat.Builder(this, "CHANNEL_ID")
            .setContentTitle("Guarda Alta Player")
            .setContentText("Running active...")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
            
        // Reusing notification ID 1 on every start command updates the one notification instead of
        // adding new ones.
        startForeground(1, notification)
        
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return exoPlayerManager.mediaSession
    }
}
