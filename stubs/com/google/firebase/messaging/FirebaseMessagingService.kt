// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): FCM's servers can't be
// reached here. Only what Push.kt overrides. Not the real library.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service FCM would hand new tokens and messages to. Nothing calls it here on its own: a
 * message arrives only when something calls onMessageReceived with one.
 */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}
