/*
 * Wraps the app's JSON HTTP endpoints in suspend functions that pick a reachable server, send one
 * request, and parse the reply, falling back to an on-device demo when the network fails. pickBase
 * chooses the server once and caches it in base. call builds each request against that server on
 * the IO dispatcher and turns non-2xx replies into ApiError. callOrDemo either routes to Demo or,
 * on a transport failure, clears the cached server and switches demo on. The public methods only
 * build the path and body, then unpack a list or msg field from what obj parses.
 */
package kr.solvovik.sky

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {
    // 서버 주소는 고정하지 않는다. 앱은 CONFIG_URL의 server.json을 읽어 붙을 서버를 고른다.
    // 실서버를 바꾸면 그 파일만 고치면 된다 — 새 앱을 설치할 필요가 없다.
    private const val CONFIG_URL = "https://config.example/server.json"
    /**
     * Probed in list order; the last entry is also the server used when nothing answers.
     */
    private val FALLBACKS = listOf("https://api.example", BuildConfig.API_BASE)
    /**
     * Empty means no server chosen yet; any other value is reused by every request until forget
     * clears it.
     */
    @Volatile private var base = ""

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * True only when a GET to the root answers 2xx within 2.5 s; any exception, including a
     * malformed address, counts as dead.
     */
    private fun alive(b: String): Boolean = runCatching {
        val c = (URL("$b/").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 2500; readTimeout = 2500
        }
        val ok = c.responseCode in 200..299; c.disconnect(); ok
    }.getOrDefault(false)

    /** 지금 붙을 서버를 정한다. server.json의 주소가 살아 있으면 그쪽을, 아니면 살아 있는 첫 예비 서버를 고른다. */
    fun pickBase(): String {
        // A cached choice returns at once with no network traffic, so the probes below run only on
        // the first call or after forget.
        base.takeIf { it.isNotEmpty() }?.let { return it }
        // Any failure here (no network, non-2xx reply, bad JSON) is swallowed so control falls
        // through to the fallbacks; the return inside the inline lambda exits pickBase itself.
        runCatching {
            val c = (URL(CONFIG_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 3000
            }
            val txt = c.inputStream.bufferedReader().use { it.readText() }; c.disconnect()
            // A missing api key gives an empty string and is skipped; trailing slashes are trimmed
            // so appending paths that start with a slash never doubles it.
            val b = JSONObject(txt).optString("api").trimEnd('/')
            if (b.isNotBlank() && alive(b)) { base = b; return b }
        }
        for (b in FALLBACKS) if (alive(b)) { base = b; return b }
        // The last fallback is cached even though it did not answer, so later calls skip probing
        // until forget runs.
        base = FALLBACKS.last(); return base
    }

    /** 한 번 죽은 서버는 잊는다 — 다음 호출이 처음부터 다시 고르게 된다. */
    private fun forget() { base = "" }

    /**
     * code holds the HTTP status, letting callers tell 401 from 400 and so on.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    private suspend fun call(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): String =
        withContext(Dispatchers.IO) {
            /**
             * pickBase can block on probes, which is why it runs inside the IO context.
             */
            val c = URL(pickBase() + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("Accept", "application/json")
            if (auth) Auth.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            /**
             * DELETE requests never carry a body even when one is passed.
             */
            if (body != null && method != "DELETE") {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            /**
             * errorStream can be null for some failures, so the read below tolerates null and
             * yields an empty string.
             */
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            c.disconnect()
            /**
             * Text that is not JSON makes runCatching return null, so the fixed message with the
             * status is used, e.g. a 502 HTML page gives the default message with 502.
             */
            if (code !in 200..299) {
                // 서버가 보낸 detail을 오류 문구로 쓰고, 없으면 기본 문구를 쓴다
                val msg = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "서버 오류 ($code)"
                throw ApiError(code, msg)
            }
            text
        }

    /**
     * 체험 모드면 네트워크를 부르지 않고 Demo가 같은 서버의 말투로 돌려준다.
     * 서버에 닿지 못하면 체험 모드로 바꿔 Demo가 답한다.
     */
    private suspend fun callOrDemo(
        path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true
    ): String {
        // Demo is checked before any network work, so in demo mode pickBase is never reached.
        if (Demo.on) return Demo.route(path, body, method)
        return try { call(path, method, body, auth) }
        catch (e: ApiError) { throw e }   // 서버가 일부러 한 말(400·401…)은 체험으로 가리지 않는다
        catch (e: CancellationException) { throw e }   // 멈춘 호출과 시간이 다 된 호출은 서버에 닿았을 수 있다
        catch (e: SocketTimeoutException) { throw e }
        catch (e: Exception) {
            forget()               // 죽은 서버에 또 묶이지 않게 — 다음 호출이 다시 살아 있는 쪽을 고른다
            Demo.enable()          // 묻지 않고 체험 모드로 들어간다
            return Demo.route(path, body, method)
        }
    }

    /**
     * Parsing happens outside callOrDemo's try, so a 2xx reply that is not a JSON object throws to
     * the caller instead of switching to demo.
     */
    private suspend fun obj(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): JSONObject =
        JSONObject(callOrDemo(path, method, body, auth))

    // ── 인증
    suspend fun authRequest(phone: String) = obj("/api/auth/request", "POST", JSONObject().put("phone", phone), auth = false)
    /**
     * name and region are always sent, as empty strings when not given.
     */
    suspend fun authVerify(phone: String, code: String, name: String = "", region: String = "") = obj(
        "/api/auth/verify", "POST",
        JSONObject().put("phone", phone).put("code", code).put("name", name).put("region", region), auth = false)
    /** 알림 설정을 보낸다 — all 여부와 지역 목록 */
    suspend fun setNoti(all: Boolean, regions: List<String>) = obj(
        "/api/me/noti", "POST", JSONObject().put("all", all).put("regions", JSONArray(regions)))
    /** 지금 서 있는 곳을 서버에 보낸다 */
    suspend fun setWhere(lat: Double, lon: Double) = obj(
        "/api/me/where", "POST", JSONObject().put("lat", lat).put("lon", lon))
    suspend fun registerDevice(pushToken: String) = obj(
        "/api/device", "POST", JSONObject().put("push_token", pushToken))

    // ── 부트/내 주문
    suspend fun boot() = obj("/api/boot")
    /**
     * Throws if the reply lacks an orders array; each element becomes one Order in server order.
     */
    suspend fun orders() = obj("/api/orders").getJSONArray("orders").let { a -> List(a.length()) { Order(a.getJSONObject(it)) } }
    suspend fun order(id: Int) = Order(obj("/api/order/$id"))
    /** 알림 목록과 안 읽은 수 */
    suspend fun notifications(): Pair<List<JSONObject>, Int> {
        val j = obj("/api/notifications")
        val a = j.getJSONArray("items")
        // unseen falls back to 0 when the server omits it.
        return List(a.length()) { a.getJSONObject(it) } to j.optInt("unseen")
    }
    /** 알림을 읽음으로 친다 */
    suspend fun notificationsSeen() = obj("/api/notifications/seen", "POST", JSONObject())

    // ── 주문 액션
    suspend fun apply(id: Int, offer: Int?): String {
        // The offer key is left out entirely when offer is null.
        val b = JSONObject().apply { if (offer != null) put("offer", offer) }
        return obj("/api/order/$id/apply", "POST", b).optString("msg", "지원했습니다")
    }
    suspend fun applyCancel(id: Int) = obj("/api/order/$id/apply", "DELETE")
    /**
     * Unlike apply, a null taker is sent explicitly as JSON null rather than omitted.
     */
    suspend fun assign(id: Int, taker: Int?) { obj("/api/order/$id/assign", "POST", JSONObject().apply { if (taker != null) put("taker", taker) else put("taker", JSONObject.NULL) }) }
    suspend fun step(id: Int, step: String, note: String) { obj("/api/order/$id/step", "POST", JSONObject().put("step", step).put("note", note)) }
    /** 작업 완료 + 최종 가격 확정. price가 음수면 final_price는 null로 보낸다 */
    suspend fun finish(id: Int, price: Int, unit: String, at: String, why: String) {
        // Shares the step endpoint with step, fixing step to done; e.g. price -1 sends final_price
        // as null, price 0 sends 0.
        obj("/api/order/$id/step", "POST", JSONObject().put("step", "done").put("note", "작업 완료")
            .put("final_price", if (price < 0) JSONObject.NULL else price).put("final_unit", unit)
            .put("final_at", at).put("final_note", why))
    }
    /** 되돌리기 요청 — 서버가 준 msg를 돌려준다 */
    suspend fun undo(id: Int): String =
        obj("/api/order/$id/undo", "POST", JSONObject()).optString("msg", "물렸습니다")
    suspend fun repost(id: Int) = obj("/api/order/$id/repost", "POST", JSONObject())
    suspend fun confirm(id: Int) = obj("/api/order/$id/confirm", "POST", JSONObject())

    /** 주문 접수 */
    suspend fun create(o: JSONObject) = obj("/api/order", "POST", o)
    /**
     * Only region passes through enc, so its spaces and non-ASCII characters are percent-encoded;
     * the other values go into the query as given.
     */
    suspend fun quote(ton: String, unit: String, grade: String, region: String, floors: Int) =
        obj("/api/quote?ton=$ton&unit=$unit&grade=$grade&region=${enc(region)}&floors=$floors")
    /** 작업 일정을 옮긴다 — 서버가 준 msg를 돌려준다 */
    suspend fun delay(id: Int, workAt: String, workTs: Long, unit: String, price: Int, note: String) =
        obj("/api/order/$id/delay", "POST", JSONObject().put("work_at", workAt).put("work_ts", workTs)
            .put("unit", unit).put("price", price).put("note", note)).optString("msg", "일정을 옮겼습니다")

    // ── 지갑
    suspend fun wallet() = obj("/api/wallet")
    /**
     * Only the amount is sent; the reply object is returned as is.
     */
    suspend fun charge(amount: Int) = obj("/api/wallet/charge", "POST", JSONObject().put("amount", amount))
    suspend fun withdraw(amount: Int, bank: String, account: String, holder: String) = obj(
        "/api/wallet/withdraw", "POST",
        JSONObject().put("amount", amount).put("bank", bank).put("account", account).put("holder", holder))

    // ── 공개/잡무
    suspend fun geocode(addr: String) = obj("/api/geocode?addr=${enc(addr)}")
    suspend fun priceTable() = obj("/api/pricetable")
    suspend fun ranking() = obj("/api/ranking")
    suspend fun notices() = obj("/api/notices")
    suspend fun my() = obj("/api/my")
    /** 프리미엄 구독 요청 — plan과 구매 토큰을 보낸다 */
    suspend fun subscribe(plan: String, purchaseToken: String = "") = obj(
        "/api/subscribe", "POST",
        JSONObject().put("plan", plan).put("purchase_token", purchaseToken)
    )

    // ── 내 계정
    suspend fun saveProfile(body: JSONObject) = obj("/api/me/profile", "POST", body)

    // ── 차단
    suspend fun blocks() = obj("/api/blocks")
    suspend fun block(target: Int) = obj("/api/blocks", "POST", JSONObject().put("target", target))
    /**
     * The target id travels in the path, and DELETE sends no body.
     */
    suspend fun unblock(target: Int) = obj("/api/blocks/$target", "DELETE")
    // ── 주문별 채팅
    suspend fun chat(oid: Int) = obj("/api/order/$oid/chat").getJSONArray("chat").let { a -> List(a.length()) { a.getJSONObject(it) } }
    suspend fun chatSend(oid: Int, text: String, photo: String) = obj("/api/order/$oid/chat", "POST", JSONObject().put("text", text).put("photo", photo))

    /** 사진 바이트를 서버에 올려 photo 값을 받는다 */
    suspend fun upload(bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Demo mode stores the bytes locally and returns whatever photo value Demo gives, with no
        // request.
        if (Demo.on) return@withContext Demo.savePhoto(bytes)   // 체험 모드는 기기에 저장한다
        // This request bypasses callOrDemo, so a network failure here propagates to the caller
        // without clearing base or enabling demo.
        val c = URL(pickBase() + "/api/upload").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 15000; c.readTimeout = 30000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/octet-stream")
        Auth.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(bytes) }
        val code = c.responseCode
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        c.disconnect()
        // The server's detail text is not read here; every failed upload gets the same message
        // with the status code.
        if (code !in 200..299) throw ApiError(code, "사진을 올리지 못했습니다")
        // A 2xx reply without a photo key yields an empty string.
        JSONObject(text).optString("photo")
    }
}
