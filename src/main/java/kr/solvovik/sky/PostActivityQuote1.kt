package kr.solvovik.sky

import kotlinx.coroutines.delay
import org.json.JSONArray

/** 견적을 받아 추천가와 안내 문구를 갱신한다. 실패하면 그대로 두고 after만 부른다. */
private suspend fun PostActivity.quote(after: (() -> Unit)?) {
    // A cancellation during this pause skips the request and after.
    delay(120)
    val r = runCatching { Api.quote(ton, unit, grade, region, floors) }
    r.onSuccess { j ->
        suggested = if (j.isNull("price")) 0 else j.optInt("price")
        quoteNote = buildString {
            append(Fmt.tonName(ton)).append(" · ").append(Fmt.unitName(unit))
                .append(" · ").append(Fmt.gradeName(grade))
            if (suggested > 0) append(" · ").append(Fmt.won(suggested))
            val a30 = j.optInt("avg30", 0)
            if (a30 > 0) append(" · 최근 30일 평균 ").append(Fmt.won(a30))
        }
        val need = j.optDouble("need_m", 0.0)
        needMsg = if (need > 0) {
            val fit = j.optJSONArray("fit") ?: JSONArray()
            val names = (0 until fit.length()).map { Fmt.tonName(fit.getString(it)) }
            "${floors}층 → 작업고 ${need}m 필요" +
                (if (names.isEmpty()) " · 맞는 차종 없음" else " · " + names.take(3).joinToString(", ") + " 가능")
        } else ""
        // Never overwrites a price the user edited.
        if (!priceEdited && suggested > 0) price = suggested
        redraw()
    }
    // Runs on success and failure alike.
    after?.invoke()
}
