/*
 * Robolectric test helpers: until polls a condition while draining the main looper, views and
 * texts flatten a view tree, and onLocalServer runs a block against a local HTTP server on the API
 * port. onLocalServer changes private static fields of Demo, Api and Auth by reflection before the
 * block and resets them in finally, even when the block throws.
 */
package kr.solvovik.sky

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URL
import org.robolectric.Shadows.shadowOf

/** Runs [idle] (by default the main looper's due tasks) until [cond] holds; fails after [secs] seconds. */
internal fun until(what: String = "", secs: Int = 5, idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + secs * 1000L
    while (!cond()) {
        // The deadline is checked before each round of idle plus a 20 ms sleep, so secs 5 allows
        // at most about 250 rounds.
        check(System.currentTimeMillis() < end) { if (what.isEmpty()) "timed out" else "timed out waiting for $what" }
        idle(); Thread.sleep(20)
    }
}

/** [v] and every view below it, each parent before its children. */
internal fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

internal fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Runs [block] with Api on its real network path to a local server at the port of the server setting;
 * [handle] gives each request's answer (null: 404). Api keeps its picked server, Demo its mode and Auth
 * the login for the whole run: all are set back here.
 */
internal fun <T> onLocalServer(handle: (HttpExchange) -> String?, block: () -> T): T {
    val port = URL(BuildConfig.API_BASE).port
    var server: HttpServer? = null
    val end = System.currentTimeMillis() + 10_000
    while (server == null) {
        // A BindException means the port is still held, so binding is retried every 200 ms for up
        // to 10 seconds before failing.
        server = try { HttpServer.create(InetSocketAddress("127.0.0.1", port), 0) }
        catch (e: BindException) { check(System.currentTimeMillis() < end) { "port $port busy" }; Thread.sleep(200); null }
    }
    server.createContext("/") { ex ->
        val out = handle(ex)
        val bytes = (out ?: "{\"detail\":\"없는 경로\"}").toByteArray()
        // The length is the byte count of the UTF-8 body, which differs from its character count
        // for the Korean fallback text.
        ex.sendResponseHeaders(if (out == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    val on = Demo::class.java.getDeclaredField("on").apply { isAccessible = true }
    val base = Api::class.java.getDeclaredField("base").apply { isAccessible = true }
    val login = listOf("token", "name", "id").map { Auth::class.java.getDeclaredField(it).apply { isAccessible = true } }
    val was = login.map { it.get(null) }
    try {
        // Only Demo and base change before the block; the login fields are saved here and put back
        // afterwards.
        on.setBoolean(null, false); base.set(null, "")
        return block()
    } finally {
        // The server stops at once, with no delay, so the next call's bind loop can take the port.
        server.stop(0)
        base.set(null, "")
        Demo.enable()
        login.zip(was).forEach { (f, v) -> f.set(null, v) }
    }
}
