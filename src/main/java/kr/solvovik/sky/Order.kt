/*
 * Wraps one server JSON object and exposes its fields as read-only computed properties that read j
 * again on every access instead of caching. Missing keys take org.json defaults (0, empty text,
 * false) or the fallback given for that field. A few properties derive display values from others:
 * title from body, and statusText from status, paid and applies.
 */
package kr.solvovik.sky

import org.json.JSONArray
import org.json.JSONObject

/** 서버 JSON 기반 오더 모델 */
class Order(val j: JSONObject) {
    val id get() = j.optInt("id")
    val region get() = j.optString("region")
    val addr get() = j.optString("addr")
    val workAt get() = j.optString("work_at")
    /**
     * Fallbacks such as hours 2, days 1 and fee_rate 10 apply only when the key is absent or not
     * numeric.
     */
    val hours get() = j.optInt("hours", 2)
    val ton get() = j.optString("ton")
    val floors get() = j.optInt("floors")
    val needM get() = j.optDouble("need_m", 0.0)
    val body get() = j.optString("body")
    val price get() = j.optInt("price")
    val days get() = j.optInt("days", 1)
    val delays get() = j.optInt("delays")
    /**
     * With no total key, the price value is used, and if both are missing the result is 0.
     */
    val total get() = j.optInt("total", j.optInt("price"))
    val feeRate get() = j.optInt("fee_rate", 10)
    val pick get() = j.optString("pick")
    val grade get() = j.optString("grade", "new")
    val status get() = j.optString("status")
    val owner get() = j.optInt("owner")
    val taker get() = j.optInt("taker")
    val ownerName get() = j.optString("owner_name")
    val takerName get() = j.optString("taker_name")
    val ownerPhone get() = j.optString("owner_phone")
    val takerPhone get() = j.optString("taker_phone")
    val lat get() = j.optDouble("lat", 0.0)
    val lon get() = j.optDouble("lon", 0.0)
    val ownerDeals get() = j.optInt("owner_deals")
    val ownerNoshow get() = j.optInt("owner_noshow")
    val applies get() = j.optInt("applies")
    val applied get() = j.optBoolean("applied")
    val isOwner get() = j.optBoolean("is_owner")
    /**
     * paid, urgent and confirmed are true only for the integer 1, so 0, 2 or an absent key all
     * read as false.
     */
    val paid get() = j.optInt("paid") == 1
    val pay get() = j.optString("pay", "sign")
    /**
     * Null when the key is absent or holds JSON null, which keeps a real 0.0 distance apart from
     * an unknown one.
     */
    val km: Double? get() = if (j.isNull("km")) null else j.optDouble("km")
    /**
     * Blank text and the literal text "null" both become Kotlin null, so callers only need to test
     * one case.
     */
    val reqBlock: String? get() = j.optString("req_block").takeIf { it.isNotBlank() && it != "null" }
    val reqDocs get() = j.optString("req_docs", "none")
    val reqAge get() = j.optInt("req_age")
    val reqYear get() = j.optInt("req_year")
    val reqHeight get() = j.optDouble("req_height", 0.0)
    val canChat get() = j.optBoolean("can_chat")
    val day get() = j.optString("day")
    val left get() = j.optInt("left")
    val urgent get() = j.optInt("urgent") == 1
    val finalPrice get() = j.optInt("final_price")
    val priceChanged get() = j.optBoolean("price_changed")
    val confirmed get() = j.optInt("confirm") == 1
    val finalNote get() = j.optString("final_note")
    val unit get() = j.optString("unit", "half")
    val fee get() = j.optInt("fee")
    val feeState get() = j.optString("fee_state", "none")
    val net get() = j.optInt("net")
    val chatUnseen get() = j.optInt("chat_unseen")
    /**
     * An absent array yields an empty list, and the list is rebuilt from the array on each read.
     */
    val flags: List<String>
        get() = j.optJSONArray("flags")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    val applicants: List<JSONObject>
        get() = j.optJSONArray("applicants")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    /**
     * Example: body "Pump car\nCall first" gives "Pump car"; a single line longer than 30
     * characters is cut at 30.
     */
    val title get() = body.substringBefore('\n').take(30)
    /**
     * Example: "open" with applies 3 shows the applicant-count text, and with 0 it shows the
     * still-accepting text; "done" appends the paid or unpaid label; any other status, empty
     * included, shows the cancelled label.
     */
    val statusText: String get() = when (status) {
        "done" -> "완료 · " + if (paid) "입금" else "미수"
        "assigned" -> "배차 확정"
        "open" -> if (applies > 0) "지원 ${applies}명" else "지원 받는 중"
        "working" -> "진행중"
        else -> "취소"
    }
}
