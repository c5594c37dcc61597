// Stand-in for Firebase Cloud Messaging's topic API: it keeps the topics this device subscribes to,
// with no messaging server behind it.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    private val subscribed = linkedSetOf<String>()

    /** The topics subscribed to so far. */
    val topics: Set<String> @Synchronized get() = subscribed.toSet()

    /**
     * Returns Unit, unlike the real call, which returns a Task.
     */
    @Synchronized
    fun subscribeToTopic(topic: String) { subscribed += topic }

    @Synchronized
    fun unsubscribeFromTopic(topic: String) { subscribed -= topic }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
