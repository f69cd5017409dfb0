// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): FCM's servers can't be
// reached here. Only what Push.kt calls. Not the real library.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Gives this install's push token. It is made once, at the first request, and kept for the life
 * of the process (getInstance() has no Context to store it with). Nothing sends messages to it.
 */
class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task(made)

    companion object {
        private val instance = FirebaseMessaging()
        // A new random id in each process, while a real FCM token outlives restarts.
        private val made: String by lazy { UUID.randomUUID().toString() }

        @JvmStatic
        fun getInstance() = instance
    }
}
