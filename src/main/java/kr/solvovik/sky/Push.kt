package kr.solvovik.sky

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 푸시 수신 서비스.
 *
 * data 필드(title/body/ord_id)를 먼저 읽고, 없으면 notification 필드를 써서 알림을 띄운다.
 */
class Push : FirebaseMessagingService() {

    /** FCM 토큰을 받아 백엔드에 등록한다. 로그인 전이면 보내지 않는다. */
    companion object {
        fun register() {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                send(token)
            }.addOnFailureListener { Log.w("Push", "토큰 못 받음", it) }
        }

        private fun send(token: String) {
            // Without login the token is dropped; it is sent again only on the next register() or
            // onNewToken.
            if (!Auth.isLoggedIn()) return
            CoroutineScope(Dispatchers.IO).launch {
                // Failures are ignored and the token is not kept for a retry.
                runCatching { Api.registerDevice(token) }
            }
        }
    }

    /** 토큰이 갱신되면 백엔드에 다시 보낸다. */
    override fun onNewToken(token: String) {
        Auth.load(this)   // 앱을 열지 않은 채 서비스만 떠도 저장된 로그인을 읽는다
        send(token)
    }

    /** 푸시 수신. data 필드(없으면 notification)를 읽어 알림을 띄운다. */
    override fun onMessageReceived(m: RemoteMessage) {
        val data = m.data
        // data wins over notification; with neither, the title falls back to 새 오더 and the body to
        // empty.
        val title = data["title"] ?: m.notification?.title ?: "새 오더"
        val body = data["body"] ?: m.notification?.body ?: ""
        // A missing or non-numeric ord_id becomes 0.
        val ordId = data["ord_id"]?.toIntOrNull() ?: 0
        Notif.show(this, title, body, ordId)
    }
}
