/*
 * Order detail screen that redraws everything from one Order on each load. onResume calls load,
 * which fetches the order for the id extra and hands it to draw. draw fills the header, prices,
 * conditions, progress, info rows and applicants, then builds the buttons for either the owner or
 * the taker. Every action goes through act, which runs one Api call, toasts the text it returns
 * and then calls a reload callback. The schedule-move and finish sheets collect their input with
 * sheet, field and units.
 */
package kr.solvovik.sky

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivityOrderBinding
import org.json.JSONObject

/** 오더 상세 — 지원·배차·진행·완료까지 오더의 모든 동작. */
class OrderActivity : AppCompatActivity() {
    lateinit var b: ActivityOrderBinding
    /**
     * Order id from the launching intent; 0 when the extra is missing.
     */
    private var oid = 0
    /**
     * Countdown job for an open order. draw cancels it before starting another, so at most one
     * runs.
     */
    private var tick: Job? = null

    override fun attachBaseContext(base: Context) { super.attachBaseContext(Ui.wrap(base)) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Auth.load(this)   // 알림에서 바로 열려도 저장된 로그인으로 부른다
        b = ActivityOrderBinding.inflate(layoutInflater)
        setContentView(b.root)
        Bars.fit(b.root, b.topbar.root)
        oid = intent.getIntExtra("id", 0)
        b.topbar.back.setOnClickListener { finish() }
        b.topbar.topTitle.text = "오더 상세"
    }

    /** 대화에서 돌아오면 안 읽은 수가 바뀌므로 돌아올 때마다 다시 읽는다. */
    override fun onResume() { super.onResume(); load() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * A failed fetch shows a toast and closes the screen, since there is no order to show.
     */
    fun load() {
        lifecycleScope.launch {
            runCatching { Api.order(oid) }
                .onSuccess { draw(it) }
                .onFailure { toast(it.message ?: "오더를 불러오지 못했습니다"); finish() }
        }
    }

    /** 요청 하나를 보내고, 되면 받은 글을 띄운 뒤 reload로 다시 읽는다. */
    private fun act(fail: String, reload: () -> Unit, call: suspend () -> String) {
        // reload runs only on success. On failure the screen keeps its state and shows the error's
        // message, or fail when there is none.
        lifecycleScope.launch {
            runCatching { call() }
                .onSuccess { toast(it); reload() }
                .onFailure { toast(it.message ?: fail) }
        }
    }

    private fun draw(o: Order) {
        b.topbar.topTitle.text = o.title.ifBlank { "오더 상세" }
        b.topbar.topSub.text = o.statusText
        b.title.text = o.region
        b.badge.text = o.statusText

        // 새로 읽을 때마다 돌던 카운트다운을 멈추고 새로 건다. 마감이 지난 오더는 다시 읽지 않는다.
        tick?.cancel(); tick = null
        b.timer.visibility = if (o.status == "open") View.VISIBLE else View.GONE
        if (o.status == "open") {
            // The job runs in lifecycleScope, so it also stops when the activity is destroyed.
            if (o.left > 0) tick = lifecycleScope.launch { countdown(o, this@OrderActivity) }
            else b.timer.text = "마감됐습니다"
        }

        // The per-day breakdown appears only when days > 1. The final-price line appears only when
        // a final price exists and changed, followed by whether the poster has confirmed it.
        b.price.text = buildString {
            append(Fmt.won(o.total))
            if (o.days > 1) append("  (${Fmt.won(o.price)} × ${o.days}일)")
            if (o.finalPrice > 0 && o.priceChanged) {
                append("\n최종 ${Fmt.won(o.finalPrice)}")
                // The literal text "null" is treated the same as no note.
                if (o.finalNote.isNotBlank() && o.finalNote != "null") append(" · ${o.finalNote}")
                append(if (o.confirmed) " · 발주자 확인" else " · 발주자 확인 전")
            }
        }
        // The fee state is worded for each side: hold reads as locked for the owner and held for
        // the taker, and paid reads as received or paid.
        b.fee.text = "소개비 ${o.feeRate}% ${Fmt.won(o.fee)} · 실수령 ${Fmt.won(o.net)}" + when (o.feeState) {
            "hold" -> if (o.isOwner) " · 묶여 있음" else " · 잡아둠"
            "paid" -> if (o.isOwner) " · 받음" else " · 냄"
            else -> ""
        }
        b.body.text = o.body
        b.flags.visibility = if (o.flags.isEmpty()) View.GONE else View.VISIBLE
        b.flags.text = o.flags.joinToString(" · ")

        // Each condition is listed only when it is set; a reqDocs value other than first or basic
        // adds nothing.
        val req = buildList {
            when (o.reqDocs) { "first" -> add("1군 서류"); "basic" -> add("기본 서류") }
            if (o.reqHeight > 0) add("진입 높이 ${o.reqHeight}m 미만")
            if (o.reqAge > 0) add("${o.reqAge}세 이하")
            if (o.reqYear > 0) add("연식 ${o.reqYear}년 이내")
        }
        // When reqBlock is present, its text goes on its own line and turns the whole text red;
        // takerActions also puts it on a disabled button.
        b.reqs.text = (if (req.isEmpty()) "입장 조건 없음" else "입장 조건 · " + req.joinToString(" · ")) +
            (o.reqBlock?.let { "\n$it" } ?: "")
        b.reqs.setTextColor(getColor(if (o.reqBlock != null) R.color.red else R.color.sub))

        val flow = listOf("open" to "모집", "assigned" to "배차", "working" to "작업", "done" to "완료")
        // Example: status working gives at 2, drawn as ✓ 모집 › ✓ 배차 › ● 작업 › ○ 완료. Statuses outside
        // the flow give -1 and fall through to the text cases.
        val at = flow.indexOfFirst { it.first == o.status }
        b.steps.text = when {
            at >= 0 -> flow.mapIndexed { i, (_, n) -> (if (i < at) "✓ " else if (i == at) "● " else "○ ") + n }
                .joinToString("  ›  ")
            o.status == "closed" -> "마감된 오더입니다"
            o.status == "expired" -> "기한이 지난 오더입니다"
            else -> "취소된 오더입니다"
        }

        drawInfo(o)

        b.chat.visibility = if (o.canChat) View.VISIBLE else View.GONE
        b.chat.text = if (o.chatUnseen > 0) "대화 ${o.chatUnseen}" else "대화"
        // The listener is replaced on every draw, so it always carries the current order's id and
        // region.
        b.chat.setOnClickListener {
            startActivity(Intent(this, ChatActivity::class.java).putExtra("id", o.id).putExtra("title", o.region))
        }

        drawApplicants(o)
        b.actions.removeAllViews()
        // Buttons are cleared and rebuilt on every draw, so they never pile up across reloads.
        if (o.isOwner) ownerActions(o) else takerActions(o)
    }

    private fun drawInfo(o: Order) {
        b.info.removeAllViews()
        // A row given onClick shows its value in the primary colour with an arrow and becomes
        // tappable.
        fun row(label: String, value: String, onClick: (() -> Unit)? = null) {
            b.info.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, dp(6))
                addView(TextView(this@OrderActivity).apply {
                    text = label; textSize = 13f; setTextColor(getColor(R.color.sub))
                    layoutParams = LinearLayout.LayoutParams(dp(64), -2)
                })
                addView(TextView(this@OrderActivity).apply {
                    text = if (onClick != null) "$value  ›" else value; textSize = 14f
                    setTextColor(getColor(if (onClick != null) R.color.pri else R.color.txt))
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                })
                if (onClick != null) setOnClickListener { onClick() }
            })
        }
        row("언제", Fmt.until(o.day, o.workAt) + if (o.delays > 0) " (일정 ${o.delays}번 옮김)" else "")
        // The distance is appended only when Fmt.km returns non-empty text.
        row("주소", o.addr + (Fmt.km(o.km).takeIf { it.isNotEmpty() }?.let { " · $it" } ?: "")) {
            Go.navigate(this, o.region, o.addr, o.lat, o.lon)
        }
        row("차량", "${Fmt.tonName(o.ton)} ${Fmt.tonHeight(o.ton)}".trim())
        if (o.floors > 0) row("층수", "${o.floors}층 · 작업고 ${o.needM}m 이상")
        row("시간", Fmt.unitName(o.unit))
        row("결제", "${Fmt.payName(o.pay)} · ${Fmt.gradeName(o.grade)}")
        val poster = "${o.ownerName} · 거래 ${o.ownerDeals}건 · 노쇼 ${o.ownerNoshow}회"
        // The poster row is tappable to call only for a taker; the driver row below is tappable
        // only for the owner.
        if (o.isOwner) row("발주", poster) else row("발주", poster) { Go.call(this, o.ownerName, o.ownerPhone) }
        if (o.taker > 0 && o.takerName.isNotBlank()) {
            if (o.isOwner) row("기사", o.takerName) { Go.call(this, o.takerName, o.takerPhone) }
            else row("기사", o.takerName)
        }
    }

    private fun drawApplicants(o: Order) {
        b.applicants.removeAllViews()
        // Applicants are listed only to the owner, and only while the order is open.
        val show = o.isOwner && o.status == "open"
        b.applicantsTitle.visibility = if (show) View.VISIBLE else View.GONE
        b.applicants.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        val list = o.applicants
        b.applicantsTitle.text = if (list.isEmpty()) "아직 지원자가 없습니다" else "지원자 ${list.size}명"
        list.forEach { a -> b.applicants.addView(applicant(a)) }
    }

    private fun applicant(a: JSONObject) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.card_bg); setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        addView(TextView(this@OrderActivity).apply {
            text = "${a.optString("name")} · ${a.optString("region")}\n" +
                "거래 ${a.optInt("deals")}건 · 노쇼 ${a.optInt("noshow")}회 · ${Fmt.won(a.optInt("offer"))}"
            textSize = 13.5f; setTextColor(getColor(R.color.txt))
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        })
        addView(Button(this@OrderActivity).apply {
            text = "배차하기"
            setOnClickListener {
                // Assigns this applicant's member id; OwnerLoadAction is the reload that runs
                // after success.
                act("배차하지 못했습니다", OwnerLoadAction(this@OrderActivity)) {
                    Api.assign(oid, a.optInt("member")); "${a.optString("name")} 님에게 배차했습니다"
                }
            }
        })
    }

    /**
     * Buttons stack full width in actions. Passing on = false makes a disabled button, used to
     * show the reqBlock text.
     */
    private fun button(label: String, on: Boolean = true, click: () -> Unit = {}) {
        b.actions.addView(Button(this).apply {
            text = label; isEnabled = on
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
            setOnClickListener { click() }
        })
    }

    /**
     * An owner may get several buttons at once; for example, assigned gives both cancel assignment
     * and move schedule.
     */
    private fun ownerActions(o: Order) {
        val reload = OwnerLoadAction(this)
        // Passing null to Api.assign removes the current assignment.
        if (o.status == "assigned") button("배차 취소") {
            act("배차를 취소하지 못했습니다", reload) { Api.assign(oid, null); "배차를 취소했습니다" }
        }
        if (o.status == "open" || o.status == "assigned") button("일정 옮기기") { askDelay(o) }
        if (o.status in setOf("canceled", "closed", "expired")) button("다시 올리기") {
            act("다시 올리지 못했습니다", reload) { Api.repost(oid); "다시 올렸습니다" }
        }
        // Shown only after the work is done with a changed final price that is not yet confirmed,
        // the same state that draw labels as awaiting confirmation.
        if (o.status == "done" && o.finalPrice > 0 && o.priceChanged && !o.confirmed) {
            button("최종 금액 ${Fmt.won(o.finalPrice)} 확인") {
                act("확인하지 못했습니다", reload) { Api.confirm(oid); "최종 금액을 확인했습니다" }
            }
        }
    }

    /**
     * The when picks at most one main button and checks in order: an existing application comes
     * before reqBlock, which comes before the apply button.
     */
    private fun takerActions(o: Order) {
        val apply = TakerApplyLoadAction(this)
        val step = TakerStepLoadAction(this)
        when {
            o.status == "open" && o.applied -> button("지원 취소") {
                act("지원을 취소하지 못했습니다", apply) { Api.applyCancel(oid); "지원을 취소했습니다" }
            }
            o.status == "open" && o.reqBlock != null -> button(o.reqBlock!!, false)
            // pick == "first" only changes the label; both labels call Api.apply the same way.
            o.status == "open" -> button(if (o.pick == "first") "바로 받기" else "지원하기") {
                act("지원하지 못했습니다", apply) { Api.apply(oid, null) }
            }
            // taker > 0 means a driver is set. Start and the on-site cancel both go through
            // Api.step with an action code and a label.
            o.status == "assigned" && o.taker > 0 -> {
                button("작업 시작") { act("시작하지 못했습니다", step) { Api.step(oid, "start", "작업 시작"); "작업을 시작했습니다" } }
                // A confirm dialog comes first, and the step is sent only when 신고 is tapped.
                button("현장 불가 신고") {
                    AlertDialog.Builder(this).setTitle("이 일을 못 하게 됐나요?")
                        .setMessage("현장 불가 신고는 점수 10점이 깎입니다.")
                        .setPositiveButton("신고") { _, _ ->
                            act("신고하지 못했습니다", step) { Api.step(oid, "cancel", "현장 불가"); "현장 불가로 신고했습니다" }
                        }
                        .setNegativeButton("닫기", null).show()
                }
            }
            o.status == "working" && o.taker > 0 -> button("작업 완료") { askFinish(o) }
        }
        // Added after the when, so it can appear below the main button; the text from Api.undo
        // becomes the toast.
        if (o.taker > 0 && o.status in setOf("assigned", "working", "done")) button("한 단계 되돌리기") {
            act("되돌리지 못했습니다", step) { Api.undo(oid) }
        }
    }

    /** sheet_pick 위에 칸들을 깐 아래 시트를 연다. done이 눌리면 go를 부른다. */
    private fun sheet(title: String, sub: String, done: String, fill: (LinearLayout) -> Unit, go: (BottomSheetDialog) -> Unit) {
        val d = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.sheet_pick, null)
        v.findViewById<TextView>(R.id.sheetTitle).text = title
        v.findViewById<TextView>(R.id.sheetSub).text = sub
        fill(v.findViewById(R.id.sheetBox))
        v.findViewById<Button>(R.id.sheetDone).apply { text = done; setOnClickListener { go(d) } }
        d.setContentView(v)
        d.show()
    }

    /**
     * Creates the EditText, adds it to box and returns it, so callers can keep it and read it
     * later.
     */
    private fun field(box: LinearLayout, hint: String, value: String, number: Boolean = false) = EditText(this).apply {
        setText(value); this.hint = hint; textSize = 15f
        setBackgroundResource(R.drawable.field_bg); setPadding(dp(12), dp(12), dp(12), dp(12))
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        box.addView(this)
    }

    /**
     * Single-choice chips in four columns, placed in a new vertical layout appended to box, with
     * no pick callback; now is preselected.
     */
    private fun units(box: LinearLayout, now: String) = Chips(this, LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; box.addView(this)
    }, false, 4) {}.apply {
        build(listOf("hour", "half", "day", "month").map { Chips.Item(it, Fmt.unitName(it)) }, now)
    }

    /** 일정 옮기기 — 날짜·시간, 단위, 금액, 메모. 서버가 준 글을 띄운다. */
    private fun askDelay(o: Order) {
        // 처음에는 내일 08:00으로 둔다
        val c = Calendar.getInstance().apply {
            // Example: opened at 21:30 on the 5th, c becomes the 6th at 08:00:00.
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        }
        // label reads c every time it is called, so it reflects any picks made since.
        fun label() = String.format(Locale.KOREA, "%d월 %d일 %02d:%02d",
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        // These are set inside fill, which sheet runs before showing, so they are filled by the
        // time go reads them.
        var unit: Chips? = null
        var price: EditText? = null
        var note: EditText? = null
        sheet("일정 옮기기", "옮긴 일정은 기사님께 알림으로 갑니다", "옮기기", { box ->
            box.addView(Button(this).apply {
                text = label()
                setOnClickListener {
                    // The date comes first, and the time picker opens only after it; c changes
                    // only once both are chosen.
                    DatePickerDialog(this@OrderActivity, { _, y, m, d ->
                        TimePickerDialog(this@OrderActivity, { _, h, min ->
                            c.set(y, m, d, h, min, 0); text = label()
                        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
                }
            })
            unit = units(box, o.unit)
            price = field(box, "금액", o.price.toString(), true)
            note = field(box, "메모 (옮기는 이유)", "")
        }) { d ->
            val n = price?.text.toString().filter { it.isDigit() }.toIntOrNull() ?: o.price
            // The price above keeps only digits before parsing, so "120,000" becomes 120000 and an
            // empty field keeps o.price; here, no selected chip keeps o.unit.
            val u = unit?.value.orEmpty().ifEmpty { o.unit }
            d.dismiss()
            act("일정을 옮기지 못했습니다", OwnerLoadAction(this)) {
                // Sends both the label text and c as Unix seconds.
                Api.delay(oid, label(), c.timeInMillis / 1000, u, n, note?.text.toString().trim())
            }
        }
    }

    /** 작업 완료 — 최종 금액(비우면 그대로), 단위, 끝난 시각, 바뀐 이유를 묻는다. */
    private fun askFinish(o: Order) {
        // Starts at the current time; only hour and minute change when picked, so the date stays
        // today.
        val c = Calendar.getInstance()
        // Example: 2:05 pm is shown as 14:05.
        fun label() = SimpleDateFormat("HH:mm", Locale.KOREA).format(c.time)
        var unit: Chips? = null
        var price: EditText? = null
        var why: EditText? = null
        sheet("작업 완료", "금액이 그대로면 비워두세요 · 처음 금액 ${Fmt.won(o.price)}", "완료", { box ->
            price = field(box, "최종 금액", "", true)
            unit = units(box, o.unit)
            box.addView(Button(this).apply {
                text = "끝난 시각 ${label()}"
                setOnClickListener {
                    TimePickerDialog(this@OrderActivity, { _, h, min ->
                        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, min); text = "끝난 시각 ${label()}"
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
                }
            })
            why = field(box, "금액이 바뀐 이유", "")
        }) { d ->
            // 비운 금액은 -1 — Api.finish가 '바뀌지 않음'(null)으로 보낸다
            val n = price?.text.toString().filter { it.isDigit() }.toIntOrNull() ?: -1
            d.dismiss()
            // The end time goes out as the HH:mm label, not as a timestamp, together with the
            // price (-1 when empty) and the chosen unit or o.unit.
            TakerFinishAction(this)(n, unit?.value.orEmpty().ifEmpty { o.unit }, label(), why?.text.toString().trim())
        }
    }

    /**
     * Runs Api.finish with the values as given, including a price of -1, then reloads through
     * TakerStepLoadAction.
     */
    fun finishWork(price: Int, unit: String, at: String, why: String) {
        act("완료하지 못했습니다", TakerStepLoadAction(this)) {
            Api.finish(oid, price, unit, at, why); "작업을 마쳤습니다"
        }
    }
}
