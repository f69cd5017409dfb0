/*
 * Shows the user's jobs from one of two lists, "taking" or "posting", taken from the Api.my()
 * response, as a month calendar, a list of cards and a settlement summary. onResume and the tab
 * clicks call load. load fetches the whole response, keeps it in money and the chosen array in
 * all, then calls draw. draw filters all down to the month held in cal and rebuilds the calendar,
 * the list and the summary. Month arrows and day taps change only cal or picked and redraw without
 * fetching, and picked is reset whenever the tab or month changes.
 */
package kr.solvovik.sky

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kr.solvovik.sky.databinding.ActivityMyBinding
import org.json.JSONObject

/** 내 작업 — 받은 일 / 낸 일을 달력으로. + 정산 */
class MyActivity : AppCompatActivity() {
    private lateinit var b: ActivityMyBinding
    /**
     * JSON key of the array being shown; card and drawMoney also read it to pick their wording.
     * Only "taking" and "posting" are ever assigned.
     */
    private var which = "taking"
    /**
     * Only the year and month of cal matter to draw; drawCalendar works on a clone set to day 1.
     */
    private val cal = Calendar.getInstance()
    /**
     * Selected day as "yyyy-MM-dd", or null meaning the whole month is listed.
     */
    private var picked: String? = null
    /**
     * Full last response, kept so drawMoney can read the totals without another fetch.
     */
    private var money: JSONObject? = null
    private var all: List<JSONObject> = emptyList()

    override fun attachBaseContext(b: Context) { super.attachBaseContext(Ui.wrap(b)) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        b = ActivityMyBinding.inflate(layoutInflater)
        setContentView(b.root)
        Bars.fit(b.root, b.topbar.root)
        b.topbar.back.setOnClickListener { finish() }
        b.topbar.topTitle.text = "내 작업"
        // Clearing picked stops a day chosen in one list staying selected in the other; load
        // refetches instead of reusing money.
        b.tabTake.setOnClickListener { which = "taking"; picked = null; load() }
        b.tabPost.setOnClickListener { which = "posting"; picked = null; load() }
        // Calendar.add rolls the year, so going back from January lands on December of the year
        // before; only draw runs, with no network call.
        b.prev.setOnClickListener { cal.add(Calendar.MONTH, -1); picked = null; draw() }
        b.next.setOnClickListener { cal.add(Calendar.MONTH, 1); picked = null; draw() }
    }
    /**
     * Loading on every resume refreshes the lists after returning from OrderActivity.
     */
    override fun onResume() { super.onResume(); load() }
    /**
     * Converts dp to pixels and truncates: at density 2.0, dp(46) gives 92.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * A missing array makes getJSONArray throw, and that exception, like any failure of Api.my,
     * ends in onFailure and is shown in b.empty.
     */
    private fun load() = lifecycleScope.launch {
        runCatching { Api.my() }.onSuccess { j ->
            money = j
            val arr = j.getJSONArray(which)
            all = (0 until arr.length()).map { arr.getJSONObject(it) }
            // Both counts come from the response, whichever tab is selected.
            b.topbar.topSub.text = "받은 일 ${j.getJSONArray("taking").length()}건 · 낸 일 ${j.getJSONArray("posting").length()}건"
            b.tabTake.isSelected = which == "taking"; b.tabPost.isSelected = which == "posting"
            draw()
        }.onFailure { b.empty.visibility = android.view.View.VISIBLE; b.empty.text = it.message }
    }

    private fun draw() {
        b.month.text = SimpleDateFormat("yyyy년 M월", Locale.KOREA).format(cal.time)
        val ym = SimpleDateFormat("yyyy-MM", Locale.KOREA).format(cal.time)
        // Prefix match on "day"; a job with no day reads as "" and drops out. The sum uses the
        // first positive of final_price, total and price, so final_price 0, total 0, price 50000
        // adds 50000.
        val month = all.filter { (it.optString("day")).startsWith(ym) }
        // 월 건수 / 합계
        b.monthSum.text = "${month.size}건 · " + Fmt.won(month.sumOf {
            (if (it.optInt("final_price") > 0) it.optInt("final_price") else (if (it.optInt("total") > 0) it.optInt("total") else it.optInt("price")))
        })
        drawCalendar(month)
        drawList(month)
        drawMoney()
    }

    private fun drawCalendar(month: List<JSONObject>) {
        b.cal.removeAllViews()
        // Keys are the raw "day" strings, so they must match the zero-padded dstr built below for
        // counts to show.
        val byDay = month.groupBy { it.optString("day") }
        // 요일 헤더
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf("일","월","화","수","목","금","토").forEachIndexed { i, d ->
            head.addView(TextView(this).apply { text = d; gravity = Gravity.CENTER; textSize = 11f
                setTextColor(getColor(if (i == 0) R.color.red else R.color.sub))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); setPadding(0, dp(4), 0, dp(6)) })
        }
        b.cal.addView(head)

        // Cloning keeps the shared cal from being moved to day 1.
        val c = (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the column in the Sunday-first
        // header.
        val firstDow = c.get(Calendar.DAY_OF_WEEK) - 1   // 0=일
        val days = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date())
        var row: LinearLayout? = null
        // Rounds up to whole weeks: firstDow 3 and 31 days give (3+31+6)/7 = 5 rows, 35 cells.
        val cells = ((firstDow + days + 6) / 7) * 7
        for (i in 0 until cells) {
            // i = 0 always starts a row, so row!! below is never null.
            if (i % 7 == 0) { row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }; b.cal.addView(row) }
            // With firstDow 3, cells 0..2 give dayNum -2..0 and become blank spacers of the same
            // height.
            val dayNum = i - firstDow + 1
            if (dayNum !in 1..days) {
                row!!.addView(TextView(this).apply { layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f) })
                continue
            }
            val dstr = String.format("%s-%02d", SimpleDateFormat("yyyy-MM", Locale.KOREA).format(cal.time), dayNum)
            val items = byDay[dstr] ?: emptyList()
            val count = items.size
            val isToday = dstr == today
            val isPicked = dstr == picked
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(1), dp(1), dp(1), dp(1)) }
                // The picked background takes priority over the has-jobs background.
                setBackgroundResource(when { isPicked -> R.drawable.cal_picked; count > 0 -> R.drawable.cal_has; else -> R.drawable.cal_none })
                isClickable = true
                // Tapping the picked day again clears it and lists the whole month again.
                setOnClickListener { picked = if (picked == dstr) null else dstr; draw() }
            }
            // 날짜
            cell.addView(TextView(this).apply {
                text = dayNum.toString(); textSize = 14.5f; setTypeface(typeface, if (count > 0 || isToday) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(when {
                    isPicked -> getColor(R.color.on_pri)
                    count > 0 -> getColor(R.color.on_pri)
                    isToday -> getColor(R.color.pri2)
                    // Column 0 is Sunday, red like its header.
                    i % 7 == 0 -> getColor(R.color.red)
                    else -> getColor(R.color.txt)
                })
            }, -2, -2)
            // 건수 표시
            if (count > 0) cell.addView(TextView(this).apply {
                text = "${count}건"; textSize = 9.5f; setTextColor(getColor(R.color.on_pri))
            }, -2, -2)
            row!!.addView(cell)
        }
    }

    private fun drawList(month: List<JSONObject>) {
        val show = if (picked != null) month.filter { it.optString("day") == picked } else month
        b.listTitle.text = if (picked != null) "${picked!!.replace("-", ".")} · ${show.size}건  (다시 누르면 전체)"
        else "이번 달 전체 ${show.size}건"

        // 지금 잡혀 있는 일 — 배차됨/진행중인 일 + (낸 일이면) 최근 취소·마감된 일
        b.nowBox.removeAllViews()
        // Active jobs come from all, not month, so they show whatever month is on screen.
        val active = all.filter { it.optString("status") in setOf("assigned", "working") }
        // Only the posting list adds ended orders: the five with the highest id.
        val past = if (which == "posting") all.filter { it.optString("status") in setOf("canceled", "closed", "expired") }
                   .sortedByDescending { it.optInt("id") }.take(5) else emptyList<JSONObject>()
        val nowList = active + past
        b.nowTitle.visibility = if (nowList.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        // The title depends on which of the two parts is non-empty; when both are empty it is
        // hidden anyway.
        b.nowTitle.text = when {
            past.isEmpty() -> "지금 잡혀 있는 일"
            active.isEmpty() -> "취소·마감된 오더 (다시 올릴 수 있습니다)"
            else -> "지금 잡혀 있는 일 · 취소된 오더"
        }
        nowList.forEach { b.nowBox.addView(card(it)) }

        b.box.removeAllViews()
        // Returns after nowBox is filled, so active jobs still show when the period is empty.
        if (show.isEmpty()) {
            b.empty.visibility = android.view.View.VISIBLE
            b.empty.text = if (which == "taking") "이 기간에 받은 일이 없습니다" else "이 기간에 낸 일이 없습니다"
            return
        }
        b.empty.visibility = android.view.View.GONE
        // String order equals date order because "day" is zero-padded yyyy-MM-dd.
        show.sortedBy { it.optString("day") }.forEach { b.box.addView(card(it)) }
    }

    private fun card(o: JSONObject): LinearLayout {
        val st = o.optString("status")
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_bg); setPadding(dp(14), dp(13), dp(14), dp(13))
            layoutParams = LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
            // The whole card opens OrderActivity with the job id.
            setOnClickListener { startActivity(Intent(this@MyActivity, OrderActivity::class.java).putExtra("id", o.optInt("id"))) }

            addView(LinearLayout(this@MyActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(this@MyActivity).apply {
                    // Any status not named here, such as canceled, closed or expired, gets the
                    // same final label.
                    text = when (st) {
                        "open" -> "지원 ${o.optInt("applies")}명"; "assigned" -> "배차 확정"
                        "working" -> "진행중"; "done" -> if (o.optInt("paid") == 1) "완료 · 입금" else "완료 · 미수"
                        else -> "취소"
                    }
                    textSize = 10.5f; setTypeface(typeface, Typeface.BOLD); setBackgroundResource(R.drawable.badge_bg)
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                    // Red only for done jobs with paid 0; any other badge uses the fixed ARGB
                    // colour.
                    setTextColor(if (st == "done" && o.optInt("paid") == 0) getColor(R.color.red) else 0xFF9A5B00.toInt())
                })
                addView(TextView(this@MyActivity).apply { text = Fmt.shortWhen(o.optString("day"), o.optString("work_at")); textSize = 12f; setTextColor(getColor(R.color.sub)); gravity = Gravity.END
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
            })
            addView(TextView(this@MyActivity).apply { text = o.optString("region"); textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.txt)); setPadding(0, dp(9), 0, 0) })
            // Same price rule as the monthly sum in draw, so card amounts add up to that total.
            val price = if (o.optInt("final_price") > 0) o.optInt("final_price") else (if (o.optInt("total") > 0) o.optInt("total") else o.optInt("price"))
            addView(LinearLayout(this@MyActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, 0)
                addView(TextView(this@MyActivity).apply {
                    text = "${Fmt.tonName(o.optString("ton"))} ${Fmt.tonHeight(o.optString("ton"))}".trim()
                    textSize = 13.5f; setTypeface(typeface, Typeface.BOLD); setBackgroundResource(R.drawable.ton_bg); setPadding(dp(9), dp(5), dp(9), dp(5)); setTextColor(getColor(R.color.pri2))
                })
                addView(TextView(this@MyActivity).apply { text = Fmt.won(price); textSize = 21f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.pri)); gravity = Gravity.END
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
            })
            // 내 입장에서의 소개비 상태만 보여줌 (받은 일=내는 쪽, 낸 일=받는 쪽)
            val fee = o.optInt("fee"); val fstate = o.optString("fee_state")
            // Each fee_state reads differently by side; any state other than hold or paid shows no
            // fee text.
            val feeTxt = when {
                which == "taking" && fstate == "hold" -> "  ·  소개비 ${Fmt.won(fee)} 잡아둠"
                which == "taking" && fstate == "paid" -> "  ·  소개비 ${Fmt.won(fee)} 냄"
                which == "posting" && fstate == "hold" -> "  ·  소개비 ${Fmt.won(fee)} 묶여 있음"
                which == "posting" && fstate == "paid" -> "  ·  소개비 ${Fmt.won(fee)} 받음"
                else -> ""
            }
            addView(TextView(this@MyActivity).apply {
                // The second optString arguments, "new" and "half", apply only when the key is
                // absent.
                text = "${Fmt.gradeName(o.optString("grade", "new"))} · ${Fmt.unitName(o.optString("unit", "half"))}$feeTxt"
                textSize = 12.3f; setTextColor(getColor(R.color.sub)); setPadding(0, dp(5), 0, 0)
            })
            addView(TextView(this@MyActivity).apply {
                // Only the first line of the body, cut to 28 characters, and kept to one
                // ellipsized line.
                text = o.optString("body").substringBefore('\n').take(28)
                textSize = 12.3f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(getColor(R.color.sub)); setPadding(0, dp(7), 0, 0)
            })
        }
    }

    private fun drawMoney() {
        // money is null until a load succeeds, so the summary is left as it was before.
        val j = money ?: return
        b.sumTitle.text = if (which == "taking") "받은 일 정산" else "낸 일 정산"
        // All figures come straight from response fields; none are computed from the job list.
        b.sum.text = if (which == "taking") buildString {
            append("완료 매출        ${Fmt.won(j.optInt("earn"))}\n")
            append("미수금           ${Fmt.won(j.optInt("unpaid_total"))}\n")
            append("낸 소개비          ${Fmt.won(j.optInt("fee_paid"))}\n")
            append("잡아둔 소개비      ${Fmt.won(j.optInt("fee_hold"))}   일 끝나면 나갑니다\n")
            append("실제 남은 돈      ${Fmt.won(j.optInt("net"))}")
        } else buildString {
            append("발주 지출        ${Fmt.won(j.optInt("spend"))}\n")
            append("받은 소개비        ${Fmt.won(j.optInt("fee_got"))}\n")
            append("들어올 소개비      ${Fmt.won(j.optInt("fee_wait"))}   일 끝나면 들어옵니다")
        }
    }
}
