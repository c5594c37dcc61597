// Stand-in for Firebase Cloud Messaging's message: the data fields and the optional notification
// payload that the app reads.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
