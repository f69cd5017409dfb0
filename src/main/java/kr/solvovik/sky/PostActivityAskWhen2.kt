package kr.solvovik.sky

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 노출 시점 chip 시트. */
private fun PostActivity.askWhen(showMap: Boolean) {
    // No zero padding, so March 5 prints as 3/5.
    val md = SimpleDateFormat("M/d", Locale.KOREAN)

    // 오늘부터 days일 뒤의 날짜를 md 형식으로
    fun after(days: Int): String {
        val cal = Calendar.getInstance()
        // Adding days rolls over month and year ends: on 12/31, after(1) gives 1/1.
        cal.add(Calendar.DAY_OF_MONTH, days)
        return md.format(cal.time)
    }

    var c: Chips? = null
    sheet("언제 보여줄까요?", "오더가 화면에 뜨는 시점이에요.", showMap) { box, d ->
        c = box.chipsIn(3, listOf(
            Chips.Item("today_am", "오늘 오전", "08:00"),
            Chips.Item("today_pm", "오늘 오후", "13:00"),
            Chips.Item("tomo_am", "내일 오전", after(1)),
            Chips.Item("tomo_pm", "내일 오후", after(1)),
            Chips.Item("day3", "모레", after(2)),
            Chips.Item("pick", "직접 고르기", "날짜·시간"),
        ), null) { d.dismiss() }
    }
}
