// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): FCM's servers can't be
// reached here. Only what Push.kt reads. Not the real library.
package com.google.firebase.messaging

/** A push message: its data fields and its optional notification part. */
class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    /**
     * Only title and body of the library's notification fields.
     */
    class Notification(val title: String?, val body: String?)
}
