/*
 * Turns raw values from elsewhere in the app (amounts, remaining seconds, distances, option codes,
 * date and time strings) into short Korean display text. The object holds no state, so any helper
 * can be called in any order. Unknown codes come back unchanged, and the two date helpers return
 * workAt as is when day is not a yyyy-MM-dd date.
 */
package kr.solvovik.sky

object Fmt {
    fun won(n: Int) = "%,d".format(n) + "원"
    fun wonShort(n: Int): String = when {
        // An exact multiple of 10,000 shows as a whole count, e.g. 30000 -> "3만".
        n >= 10000 && n % 10000 == 0 -> "${n / 10000}만"
        // Other amounts of 10,000 or more are rounded to one decimal, e.g. 15000 -> "1.5만" and
        // 12345 -> "1.2만"; smaller amounts fall through to the full grouped form.
        n >= 10000 -> "%.1f만".format(n / 10000.0)
        else -> won(n)
    }

    fun left(sec: Int): String {
        // Zero or negative seconds show the closed label; otherwise minutes:seconds, e.g. 125 ->
        // "2:05".
        if (sec <= 0) return "마감"
        return "%d:%02d".format(sec / 60, sec % 60)
    }

    fun km(v: Double?): String {
        if (v == null) return ""
        // Below 1.0 the value is shown in truncated meters, e.g. 0.4567 -> "456m"; from 1.0 up it
        // is kilometers to one decimal.
        return if (v < 1.0) "${(v * 1000).toInt()}m" else "%.1fkm".format(v)
    }

    fun tonName(k: String) = when (k) {
        "1t" -> "1톤"; "2t" -> "2톤"; "5t" -> "5톤"; "8t" -> "8톤"; "17t" -> "17톤"; "19t" -> "19톤"
        "5tj" -> "5톤 굴절"; "3.5t" -> "3.5톤"; else -> k
    }

    fun tonHeight(k: String) = when (k) {
        "1t" -> "28M"; "2t" -> "30M"; "5t" -> "45M"; "8t" -> "54M"
        "17t" -> "65M"; "19t" -> "75M"; "5tj" -> ""; "3.5t" -> "32M"; else -> ""
    }

    fun unitName(k: String) = when (k) {
        "day" -> "하루"; "half" -> "반나절"; "hour" -> "1시간"; "month" -> "한달"
        else -> k
    }

    /** 예: "내일 7/20(월) 14:00 까지" */
    fun until(day: String, workAt: String): String {
        val date = runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA).parse(day)
        }.getOrNull() ?: return workAt
        val cal = java.util.Calendar.getInstance().apply { time = date }
        val today = java.util.Calendar.getInstance()
        // Clearing the time of day on both calendars makes the difference count whole calendar
        // days rather than 24-hour spans.
        listOf(java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.MINUTE,
            java.util.Calendar.SECOND, java.util.Calendar.MILLISECOND)
            .forEach { cal[it] = 0; today[it] = 0 }
        // For example, a day two dates ahead gives 2 and so "모레"; any past day gives a negative
        // value and the "지난" label.
        val diff = ((cal.timeInMillis - today.timeInMillis) / 86_400_000L).toInt()
        val rel = when {
            diff == 0 -> "오늘"
            diff == 1 -> "내일"
            diff == 2 -> "모레"
            diff > 2 -> "${diff}일 후"
            else -> "지난"
        }
        val md = java.text.SimpleDateFormat("M/d", java.util.Locale.KOREA).format(date)
        val dow = java.text.SimpleDateFormat("E", java.util.Locale.KOREA).format(date)
        // Takes the two characters before the first colon and the two after it, e.g. "오전 09:30" ->
        // "09:30"; with a colon too near either end, the time is left out.
        val t = workAt.indexOf(':').let {
            if (it < 2 || it + 3 > workAt.length) "" else workAt.substring(it - 2, it + 3).trim()
        }
        val prefix = if (rel.isEmpty()) "" else "$rel "
        val clock = if (t.isEmpty()) "" else " $t 까지"
        return "$prefix$md($dow)$clock"
    }

    fun shortWhen(day: String, workAt: String): String {
        val date = runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA).parse(day)
        }.getOrNull() ?: return workAt
        val md = java.text.SimpleDateFormat("M/d(E)", java.util.Locale.KOREA).format(date)
        // Uses the same time extraction as until, giving for example "7/20(월) 14:00", or only the
        // date when no time is found.
        val t = workAt.indexOf(':').let { if (it < 2 || it + 3 > workAt.length) "" else workAt.substring(it - 2, it + 3).trim() }
        return if (t.isEmpty()) md else "$md $t"
    }

    fun gradeName(k: String) = when (k) { "new" -> "신단가"; "mid" -> "중단가"; "old" -> "구단가"; else -> k }

    /**
     * Any code other than "direct", including an empty one, gets the second label.
     */
    fun payName(k: String) = if (k == "direct") "직수" else "싸인"
}
