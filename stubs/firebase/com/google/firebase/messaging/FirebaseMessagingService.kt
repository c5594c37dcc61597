// Stand-in for Firebase Cloud Messaging's service (the SDK is not served here): a plain Service
// whose callbacks the app overrides. Messages reach it only when a caller hands them in.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) = Unit

    open fun onNewToken(token: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
