/*
 * Checks the Push service under Robolectric. onMessageReceived posts a notification under the
 * ord_id number, or 1 when there is none, and its tap opens OrderActivity with that id or
 * MainActivity. onNewToken and register send the device token to POST /api/device only when a
 * login is known, including when the login is stored but not yet loaded into memory. The network
 * tests clear Auth's private static token by reflection to stand for a fresh process and answer
 * through a local server.
 */
package kr.solvovik.sky

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun messageShowsAlertThatOpensItsOrderOrHome() {
        // create() runs the service's onCreate before messages are delivered.
        val push = Robolectric.buildService(Push::class.java).create().get()
        val nm = shadowOf(push.getSystemService(NotificationManager::class.java))
        // Reads the notification posted under id and checks its title, text and tap target; only
        // ids above 1 are expected to carry the order id in the "id" extra.
        fun check(id: Int, title: String, body: String, opens: Class<*>) {
            val n = nm.getNotification(id)
            assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // savedIntent is the intent the PendingIntent would send when the notification is
            // tapped.
            val tap = shadowOf(n.contentIntent).savedIntent
            assertEquals(opens.name, tap.component?.className)
            if (id > 1) assertEquals(id, tap.getIntExtra("id", 0))
        }

        // Data fields win over the notification part; ord_id picks the order the tap opens.
        push.onMessageReceived(RemoteMessage(
            mapOf("title" to "새 오더", "body" to "화성 3.5톤", "ord_id" to "7"),
            RemoteMessage.Notification("무시", "무시")))
        check(7, "새 오더", "화성 3.5톤", OrderActivity::class.java)

        // Only a notification part, no order: the tap opens the home screen.
        push.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("공지", "점검 안내")))
        check(1, "공지", "점검 안내", MainActivity::class.java)
    }

    @Test
    fun newTokenIsSentOnlyWhenLoggedIn() {
        // Demo keeps no pushed tokens, so a local server at the address the server setting names
        // answers instead, through Api's real network path.
        val got = java.util.Collections.synchronizedList(mutableListOf<String>())
        onLocalServer({ ex ->
            if (ex.requestURI.path == "/api/device" && ex.requestMethod == "POST") got += ex.requestHeaders.getFirst("Authorization") +
                " " + JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getString("push_token")
            "{\"ok\":true}"
        }) {
            val push = Robolectric.buildService(Push::class.java).create().get()
            // Without the in-memory token, this first token and register must send nothing.
            Auth::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
            push.onNewToken("before-login")
            Push.register()

            // Saving the login with token t19 lets the renewed token and register each send one
            // request; register sends the token FirebaseMessaging reports.
            Auth.save(RuntimeEnvironment.getApplication(), "t19", "아자스카이", 1)
            push.onNewToken("renewed")
            Push.register()
            var fcm = ""
            // The listener fills fcm asynchronously; it has run by the time the waits below have
            // passed.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcm = it }
            val wait = System.currentTimeMillis() + 20_000
            // Polls for up to 20 seconds until two requests arrive, then waits 200 ms more so that
            // a third, unwanted request would show up in the size check.
            while (got.size < 2) { check(System.currentTimeMillis() < wait) { "no token sent: $got" }; Thread.sleep(20) }
            Thread.sleep(200)
            assertEquals(setOf("Bearer t19 renewed", "Bearer t19 $fcm"), got.toSet())
            assertEquals(2, got.size)
            assertFalse(Demo.on)

            // A fresh process, where nothing has loaded the saved login yet, still sends a new token.
            Auth::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
            push.onNewToken("cold")
            until(secs = 10) { got.size > 2 }
            assertEquals("Bearer t19 cold", got[2])
        }
    }

    @Test
    fun alertTapOnAFreshStartCallsWithTheSavedLogin() {
        val auth = java.util.Collections.synchronizedList(mutableListOf<String?>())
        // Records the Authorization header of the order fetch and answers with a bare order 7.
        onLocalServer({ ex -> if (ex.requestURI.path == "/api/order/7") auth += ex.requestHeaders.getFirst("Authorization"); "{\"id\":7}" }) {
            Auth.save(RuntimeEnvironment.getApplication(), "t7", "아자스카이", 1)
            // The tap opens the order straight away, in a process where nothing has loaded the login.
            Auth::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
            val push = Robolectric.buildService(Push::class.java).create().get()
            // A data-only message with ord_id 7 posts its notification under id 7.
            push.onMessageReceived(RemoteMessage(mapOf("title" to "새 오더", "ord_id" to "7")))
            val n = shadowOf(push.getSystemService(NotificationManager::class.java)).getNotification(7)
            // Starts OrderActivity from the exact intent the tap would send.
            Robolectric.buildActivity(OrderActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup()
            until(secs = 20) { auth.isNotEmpty() }
            // The saved token t7 must be sent even though the test cleared it from memory before
            // the tap.
            assertEquals("Bearer t7", auth[0])
        }
    }
}
