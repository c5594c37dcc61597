package com.ralledor.network

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows announcement pushes. Title and body come from the `notification` payload or
 * from the `title` and `body` data fields; an optional `notification_id` data field
 * sets the notification id.
 */
class NovaMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        AppNotifications.ensureChannel(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The notification payload takes precedence over data fields. A message missing a title or
        // body is dropped.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: return
        // The same notification_id string always yields the same id. Without it, the current
        // millis truncated to Int are used.
        val id = message.data["notification_id"]?.hashCode()
            ?: System.currentTimeMillis().toInt()
        AppNotifications.showMessage(this, id, title, body)
    }

    override fun onNewToken(token: String) {
        // Only resubscribes when announcements were opted into, which is off by default.
        if (!getSharedPreferences("nova-demo", MODE_PRIVATE).getBoolean("notify_announcements", false)) return
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        val granted = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) FirebaseMessaging.getInstance().subscribeToTopic("nova_announcements")
    }
}
