/*
 * On any broadcast, whatever the intent carries, posts notification 4101 about the finished
 * session, but only when the notify_session_end flag in the nova-demo preferences is set; a
 * missing flag counts as off.
 */
package com.ralledor.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SessionEndReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val preferences = context.getSharedPreferences("nova-demo", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("notify_session_end", false)) return
        AppNotifications.show(
            context,
            4101,
            "Oturum tamamlandı",
            "Oturumun tamamlandı. Puanlarını güncellemek için uygulamayı aç.",
        )
    }
}
