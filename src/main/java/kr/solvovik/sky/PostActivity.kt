/*
 * Collects a new work order through a two-column grid of tiles, where each tile opens a bottom
 * sheet that edits one field and then posts the order. All order state lives in this activity's
 * fields. When a sheet is dismissed, its onDone writes into those fields. redraw then refreshes
 * every tile and the summary line, quote refetches a rate-table price once a vehicle and a time
 * unit are both set, and goNext opens the next empty required tile. A single draft slot in shared
 * preferences can hold the fields, and the activity offers to restore it at start. A boot call
 * sets the region used for quotes and can disable the submit button, and submit validates the
 * required fields before sending one JSON payload.
 */
package kr.solvovik.sky

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateFormat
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import kr.solvovik.sky.databinding.ActivityPostBinding

import org.json.JSONArray
import org.json.JSONObject

import kotlin.jvm.internal.Ref

/**
 * 오더 등록 — 타일.
 *
 * 칸을 누르면 시트가 올라와 그 항목만 고르고 내린다.
 */
class PostActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate, so every method that touches b.tiles, b.summary or
     * b.submit must only run after that.
     */
    private lateinit var b: ActivityPostBinding

    /**
     * addrRegion and addrFound are set only by checkRegion from the geocode reply. They drive the
     * address tile's note line and are not written to the draft.
     */
    internal var addr = ""; private var addrRegion = ""; private var addrFound = false
    /**
     * workAt is the display label of the work time; the when tile shows it and submit requires it
     * to be non-empty.
     */
    internal var body = ""; internal var pay = ""; internal var ton = ""; private var workAt = ""
    // 작업 일시 epoch초
    private var workTs = 0L
    // unit = 작업 시간 단위 (1시간 / 반나절 / 하루 / 한달).
    // days = 며칠 동안 — 단위가 '하루'일 때만 1보다 크다. 금액 표시에 곱해진다.
    internal var unit = ""; internal var urgent = false; private var days = 1
    // 출입 조건
    private var reqDocs = "none"; private var reqHeight = 0.0; private var reqAge = 0; private var reqYear = 0
    /**
     * Rate tier key sent with every quote and with the order; askPrice falls back to "new" when no
     * tier chip is chosen.
     */
    internal var grade = "new"
    /**
     * floors 0 means not given: the tile shows its empty text and submit sends JSON null. The sets
     * drop duplicate keys but keep insertion order, which is the order used for display and for
     * the JSON arrays.
     */
    internal var floors = 0; internal val tags = LinkedHashSet<String>(); internal val flags = LinkedHashSet<String>()
    /**
     * quoteJob holds the latest quote request so a newer call can cancel it. quoteNote is built
     * from the last successful quote and used as the price sheet's subtitle.
     */
    internal var quoteNote = ""; private var quoteJob: Job? = null
    /**
     * suggested is the last rate-table price, or 0 when none. priceEdited becomes true once the
     * price sheet saves a typed amount different from suggested, which stops later quotes from
     * overwriting price.
     */
    internal var suggested = 0; internal var price = 0; internal var priceEdited = false
    /**
     * Working-height hint from the last quote, or empty; both the floor sheet and the price sheet
     * show it.
     */
    internal var needMsg = ""
    /**
     * Order in which applicants are shown: "first" by default, "choose" or "score"; any other
     * value displays as the default.
     */
    internal var pickWho = "first"
    /**
     * Sent with every quote. It keeps this default until the boot reply arrives, so a quote
     * started earlier uses the default.
     */
    internal var region = "화성"

    /** (키, 제목, 필수 여부) */
    private val tiles = listOf(
        Triple("addr",   "현장 주소",           true),
        Triple("when",   "언제",                true),
        Triple("ton",    "차량",                true),
        Triple("unit",   "작업 시간",           true),
        Triple("floor",  "층수",                false),
        Triple("price",  "금액",                true),
        Triple("pay",    "결제",                true),
        Triple("body",   "작업 내용",           true),
        Triple("flag",   "현장 조건",           false),
        Triple("req",    "출입 조건",           false),
        Triple("urgent", "배차 마감",           false),
        Triple("who",    "누구에게",            false)
    )

    /**
     * Filled by tileView and looked up by redraw; keys without an entry are skipped during redraw.
     */
    private val valueViews = mutableMapOf<String, TextView>()   // 타일의 값 줄
    /**
     * Every tile gets a note view, but redraw only ever shows or fills the address one.
     */
    private val noteViews = mutableMapOf<String, TextView>()    // 타일 아래 보조 설명 줄

    override fun attachBaseContext(b: Context) {
        super.attachBaseContext(Ui.wrap(b))
    }

    override fun onCreate(s: Bundle?) {
        // The binding must be inflated and set before buildTiles, because the tiles are added to
        // b.tiles.
        super.onCreate(s); b = ActivityPostBinding.inflate(layoutInflater); setContentView(b.root)
        Bars.fit(b.root, b.topbar.root, b.bottomBar)
        b.topbar.back.setOnClickListener { finish() }
        b.topbar.topTitle.text = "오더 등록"; b.topbar.topSub.text = "칸을 눌러서 채우세요"
        b.submit.setOnClickListener { submit() }
        b.draft.setOnClickListener { saveDraft() }
        buildTiles()
        // Runs after buildTiles so that loadDraft's redraw finds the value views it fills.
        askResumeDraft()
        // 내 지역을 받아두고, 등록할 수 없는 플랜이면 경고를 띄우고 등록 버튼을 막는다.
        lifecycleScope.launch {
            // A failed boot call is ignored, so region keeps its default and submit stays enabled.
            runCatching { Api.boot() }.onSuccess { d ->
                val me = d.getJSONObject("me")
                region = me.optString("region", "화성")
                val pi = me.getJSONObject("plan_info")
                // optBoolean reads a missing can_post as false, which also blocks submitting.
                if (!pi.optBoolean("can_post")) {
                    b.warnPlan.visibility = View.VISIBLE
                    b.submit.isEnabled = false
                }
            }
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    // ── 임시저장 ──────────────────────────────────────
    // 슬롯은 하나 — 새로 저장하면 옛 초안은 덮인다.

    private fun draftPrefs() = getSharedPreferences("draft", MODE_PRIVATE)

    /**
     * Serialises every order field into one JSON string under a single key, so it replaces any
     * earlier draft. The "at" value is in milliseconds and is used only for the resume prompt's
     * label.
     */
    private fun saveDraft() {
        val j = JSONObject()
            .put("addr", addr).put("workAt", workAt).put("workTs", workTs).put("ton", ton).put("unit", unit)
            .put("days", days)
            .put("floors", floors).put("grade", grade).put("price", price).put("pay", pay)
            .put("body", body).put("tags", JSONArray(tags.toList())).put("flags", JSONArray(flags.toList()))
            .put("reqDocs", reqDocs).put("reqHeight", reqHeight).put("reqAge", reqAge).put("reqYear", reqYear)
            .put("urgent", urgent).put("pickWho", pickWho).put("priceEdited", priceEdited).put("at", System.currentTimeMillis())
        // apply writes in the background, which lets finish on the next lines proceed without
        // waiting.
        draftPrefs().edit().putString("one", j.toString()).apply()
        toast("임시저장했습니다. 다음에 열면 이어서 하실 수 있습니다.")
        // Saving a draft also closes the screen; the user resumes it through askResumeDraft on the
        // next open.
        finish()
    }

    /** 임시저장한 오더가 있으면 이어서 쓸지 묻는다. */
    private fun askResumeDraft() {
        // Without a stored draft no dialog appears and the form starts empty.
        val raw = draftPrefs().getString("one", null) ?: return
        // A stored string that does not parse as JSON is skipped silently and stays in the
        // preferences.
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val savedAt = DateFormat.format("M월 d일 HH:mm", j.optLong("at"))
        // The dialog cannot be cancelled, so the user must pick one side. "새로 쓰기" clears the slot
        // right away, so the old draft is gone even if no new one is saved later.
        AlertDialog.Builder(this)
            .setTitle("임시저장한 오더가 있습니다")
            .setMessage("${savedAt} 에 적어두신 내용입니다. 이어서 하시겠습니까?")
            .setPositiveButton("이어서 쓰기") { _, _ -> loadDraft(j) }
            .setNegativeButton("새로 쓰기") { _, _ -> draftPrefs().edit().clear().apply() }
            .setCancelable(false)
            .show()
    }

    /**
     * Reads the same keys saveDraft writes. Its defaults (days 1, grade "new", reqDocs "none",
     * pickWho "first") match the fields' initial values, so a draft lacking a key loads that field
     * as on a fresh form.
     */
    private fun loadDraft(j: JSONObject) {
        addr = j.optString("addr"); workAt = j.optString("workAt"); workTs = j.optLong("workTs")
        ton = j.optString("ton"); unit = j.optString("unit"); days = j.optInt("days", 1)
        floors = j.optInt("floors"); grade = j.optString("grade", "new")
        price = j.optInt("price"); priceEdited = j.optBoolean("priceEdited"); pay = j.optString("pay"); body = j.optString("body")
        // Clearing first makes the restore replace the sets instead of merging into them.
        tags.clear(); flags.clear()
        j.optJSONArray("tags")?.let { a -> for (i in 0 until a.length()) tags.add(a.getString(i)) }
        j.optJSONArray("flags")?.let { a -> for (i in 0 until a.length()) flags.add(a.getString(i)) }
        reqDocs = j.optString("reqDocs", "none"); reqHeight = j.optDouble("reqHeight", 0.0)
        reqAge = j.optInt("reqAge"); reqYear = j.optInt("reqYear")
        urgent = j.optBoolean("urgent"); pickWho = j.optString("pickWho", "first")
        // The region lookup result is not stored in the draft, so it is fetched again. The
        // following quote replaces the restored price only if it was not typed by hand.
        if (addr.isNotEmpty()) checkRegion()
        // quote gets no callback here, so restoring a draft never opens a sheet by itself.
        redraw(); quote()
    }

    // ── 타일 ──────────────────────────────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Lays tiles out two per row in list order. If the count is odd, the last row gets a blank
     * view of equal weight so its single tile keeps half the width; with the current 12 tiles that
     * makes 6 full rows.
     */
    private fun buildTiles() {
        b.tiles.removeAllViews(); valueViews.clear()
        tiles.chunked(2).forEach { pair ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row spans the width and is as
                // tall as its tallest tile.
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }
            }
            pair.forEachIndexed { i, (key, title, need) ->
                val tile = tileView(key, title, need)
                // Zero width with weight 1 splits the row evenly; only the left tile gets an end
                // margin, which forms the 9dp gap between columns.
                row.addView(tile, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    if (i == 0) marginEnd = dp(9)
                })
            }
            if (pair.size == 1) row.addView(View(this),
                LinearLayout.LayoutParams(0, 1, 1f))
            b.tiles.addView(row)
        }
        redraw()
    }

    /**
     * Builds one tile as a small title, a bold value line of at most two lines, and a note line
     * hidden until redraw shows it. Tapping anywhere on the box opens that key's sheet.
     */
    private fun tileView(key: String, title: String, need: Boolean): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.tile_bg)
            setPadding(dp(13), dp(12), dp(13), dp(13))
            minimumHeight = dp(86)
            isClickable = true; isFocusable = true
            setOnClickListener { openSheet(key) }
        }
        box.addView(TextView(this).apply {
            text = title; textSize = 12.5f; setTextColor(getColor(R.color.sub))
        })
        val v = TextView(this).apply {
            textSize = 15f; maxLines = 2; setPadding(0, dp(5), 0, 0)
            setTypeface(typeface, Typeface.BOLD); setLineSpacing(0f, 1.12f)
        }
        valueViews[key] = v
        box.addView(v)
        val note = TextView(this).apply {
            textSize = 12f; maxLines = 2; setPadding(0, dp(3), 0, 0)
            visibility = View.GONE
        }
        noteViews[key] = note
        box.addView(note)
        return box
    }

    /** 타일에 보일 값. 비어 있으면 빈 문자열. */
    private fun textOf(key: String): String = when (key) {
        "addr"   -> addr
        "when"   -> workAt
        "ton"    -> if (ton.isEmpty()) "" else
            ("${Fmt.tonName(ton)} ${Fmt.tonHeight(ton)}").trim()
        "unit"   -> if (unit.isEmpty()) "" else
            "${Fmt.unitName(unit)}${if (days > 1) " · ${days}일" else ""}"
        "floor"  -> if (floors > 0) "${floors}층" else ""
        "price"  -> if (price <= 0) "" else {
            // The sheet stores a per-day price, and the tile shows the total. For example, price
            // 400000 with days 3 shows Fmt.won(1200000) on the first line, and the grade name plus
            // the 400000×3 breakdown on the second. submit still sends the per-day price and days
            // separately.
            val total = if (days > 1) price * days else price
            Fmt.won(total) + "\n" + Fmt.gradeName(grade) +
                if (days > 1) " · ${Fmt.won(price)}×${days}일" else ""
        }
        "body"   -> body.lineSequence().firstOrNull()?.take(20) ?: ""
        "flag"   -> flags.joinToString(" · ")
        "req"    -> reqText()
        "pay"    -> if (pay.isEmpty()) "" else Fmt.payName(pay)
        "urgent" -> if (urgent) "긴급 · 2분" else "일반 · 4분"
        "who"    -> when (pickWho) { "score" -> "점수 순"; "choose" -> "내가 고르기"; else -> "먼저 지원" }
        else     -> ""
    }

    /** 필수가 아닌 빈 칸에 보일 문구. */
    private fun emptyText(key: String): String =
        if (key == "req") "제한 없음" else "없음"

    /** 출입 조건 요약. */
    private fun reqText(): String = buildList {
        // Each condition that is set adds one piece, joined with " · ". With no condition set the
        // result is empty, and redraw then shows emptyText("req").
        if (reqDocs == "first") add("1군 서류")
        else if (reqDocs == "basic") add("기본 서류")
        // reqHeight is a Double, so the 2.5 chip prints as "2.5m"; the "0" chip parses to 0.0 and
        // adds nothing.
        if (reqHeight > 0) add("${reqHeight}m 미만")
        if (reqAge > 0) add("${reqAge}세 이하")
        if (reqYear > 0) add("${reqYear}년 이내")
    }.joinToString(" · ")

    /**
     * Rebuilds every tile's text from the current fields and is called after each change. A blank
     * value shows the prompt in the warning color for a required tile, or the empty text in the
     * muted color for an optional one. Whitespace-only values count as blank.
     */
    internal fun redraw() {
        tiles.forEach { (key, _, need) ->
            val v = valueViews[key] ?: return@forEach
            val t = textOf(key)
            if (t.isBlank()) {
                v.text = if (need) "눌러서 고르기" else emptyText(key)
                v.setTextColor(getColor(if (need) R.color.warn_txt else R.color.sub))
            } else {
                v.text = t
                v.setTextColor(getColor(R.color.txt))
            }
        }
        // 주소 타일 보조 줄 ("지역 · …" 또는 "지역 못 찾음").
        val addrNote = noteViews["addr"]
        if (addrNote != null) {
            when {
                // No address means no lookup to report, so the note line is hidden.
                addr.isEmpty() -> addrNote.visibility = View.GONE
                addrFound -> {
                    addrNote.visibility = View.VISIBLE
                    addrNote.text = "지역 · $addrRegion"
                    addrNote.setTextColor(getColor(R.color.pri))
                }
                else -> {
                    addrNote.visibility = View.VISIBLE
                    addrNote.text = "지역 못 찾음 · 내 자리(${addrRegion}) 기준"
                    addrNote.setTextColor(getColor(R.color.warn_txt))
                }
            }
        }
        // 아직 빈 필수 칸을 항목 이름으로
        val left = tiles.filter { it.third && textOf(it.first).isBlank() }.map { it.second }
        // Lists the titles of required tiles that are still blank, in tile order. For example, if
        // only 차량 and 금액 are empty, the line reads "남은 칸 — 차량 · 금액".
        b.summary.text = if (left.isEmpty()) "다 채우셨습니다 · 등록하면 그 지역 회원에게 알림이 갑니다"
                         else "남은 칸 — " + left.joinToString(" · ")
    }

    // ── 시트 ──────────────────────────────────────────

    /** sheet의 기본 콜백: 아무것도 하지 않는다. */
    internal val sheetNoop: () -> Unit = {}

    /** 고른 key로 다음 단계로 넘어가는 콜백. */
    internal fun sheetGoNext(key: String): () -> Unit = { goNext(key) }

    /** chipsIn의 기본 onPick: 아무것도 하지 않는다. */
    internal val chipsInNoPick: () -> Unit = {}

    /** Chips에 넘기는 고름 콜백: onPick을 그대로 부른다. */
    internal fun chipsInPick(onPick: () -> Unit): () -> Unit = { onPick() }

    /**
     * 시트 공통 틀.
     * 닫힐 때 그 칸을 채웠으면 다음 빈 칸으로 넘어간다.
     */
    private fun sheet(
        key: String, title: String, sub: String = "",
        onDone: () -> Unit = sheetNoop,
        build: (box: LinearLayout, dlg: BottomSheetDialog) -> Unit
    ) {
        // Inflates the shared sheet layout, lets build fill its content box, and wires the commit
        // to dismissal. Dismissal by the Done button, back or an outside tap all run the same
        // listener, so every way of closing saves the choices.
        val d = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.sheet_pick, null)
        v.findViewById<TextView>(R.id.sheetTitle).text = title
        v.findViewById<TextView>(R.id.sheetSub).apply {
            text = sub; visibility = if (sub.isBlank()) View.GONE else View.VISIBLE
        }
        // Done only closes the sheet; saving happens in the dismiss listener.
        v.findViewById<Button>(R.id.sheetDone).setOnClickListener { d.dismiss() }
        build(v.findViewById(R.id.sheetBox), d)
        d.setContentView(v)
        // The order matters: onDone writes the fields before redraw and quote read them. goNext
        // runs as quote's callback, so the next sheet opens only after a possible price update, or
        // right away when no quote can be made.
        d.setOnDismissListener { onDone(); redraw(); quote(sheetGoNext(key)) }
        d.show()
    }

    /** 시트 안에 칩을 심는다. per = 한 줄에 몇 개. */
    internal fun chipsIn(
        box: LinearLayout, per: Int, items: List<Chips.Item>, selected: String?,
        multi: Boolean = false, onPick: () -> Unit = chipsInNoPick
    ): Chips {
        // Each chip group gets its own vertical host appended to the box, so groups stack in the
        // order chipsIn is called. selected is the key to preselect, or null for none.
        val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(host)
        val c = Chips(this, host, multi, per, chipsInPick(onPick))
        c.build(items, selected)
        return c
    }

    /**
     * Section header inside a sheet, placed above a chip group or field.
     */
    internal fun labelIn(box: LinearLayout, text: String) {
        box.addView(TextView(this).apply {
            this.text = text; textSize = 12.5f; setTextColor(getColor(R.color.sub))
            setPadding(0, dp(12), 0, dp(6))
        })
    }

    /**
     * Muted explanatory line appended at the current end of a sheet's box.
     */
    internal fun noteIn(box: LinearLayout, text: String) {
        box.addView(TextView(this).apply {
            this.text = text; textSize = 12f; setTextColor(getColor(R.color.sub))
            setPadding(0, dp(7), 0, 0)
        })
    }

    /**
     * Adds an input prefilled with value. When lines is more than 1 it becomes a top-aligned
     * multi-line field.
     */
    internal fun fieldIn(box: LinearLayout, value: String, hintText: String, lines: Int = 1): EditText =
        EditText(this).apply {
            setText(value); hint = hintText; textSize = 15f
            setBackgroundResource(R.drawable.field_bg)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            if (lines > 1) {
                minLines = lines; gravity = android.view.Gravity.TOP
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            // Puts the cursor after the prefilled text so typing continues at the end of it.
            setSelection(text.length)
        }.also { box.addView(it) }

    /**
     * 방금 칸이 채워졌으면 그 뒤의 빈 필수 칸 시트를 연다.
     * 시트가 닫히는 모션이 끝난 뒤에 열리도록 조금 늦춘다.
     */
    internal fun goNext(from: String) {
        // If the tile just edited is still blank (for example, a sheet closed without a choice),
        // the chain stops here.
        if (textOf(from).isBlank()) return
        val order = tiles.map { it.first }
        // A key that is not in tiles ends the chain.
        val fromIdx = order.indexOf(from).takeIf { it >= 0 } ?: return
        // Only tiles after from are searched, with no wrap-around. After "ton" is filled with unit
        // still empty, the unit sheet opens; empty required tiles before from are left alone.
        val nextEmpty = order.drop(fromIdx + 1).firstOrNull { key ->
            tiles.first { it.first == key }.third && textOf(key).isBlank()
        } ?: return
        // Posted on the tiles view, so the sheet opens on the main thread after the delay.
        b.tiles.postDelayed({ openSheet(nextEmpty) }, 220)
    }

    /**
     * Any key not matched above, including "who", opens the who sheet.
     */
    private fun openSheet(key: String) {
        when (key) {
            "addr"   -> askAddr()
            "when"   -> askWhen()
            "ton"    -> askTon()
            "unit"   -> askUnit()
            "floor"  -> askFloor()
            "price"  -> askPrice()
            "pay"    -> askPay()
            "body"   -> askBody()
            "flag"   -> askFlag()
            "req"    -> askReq()
            "urgent" -> askUrgent()
            else     -> askWho()
        }
    }

    // ── 각 질문 ───────────────────────────────────────

    private fun askAddr() {
        // One holder is given to both the dismiss action and the build action, so they share the
        // same EditText slot.
        val e = Ref.ObjectRef<EditText?>()
        sheet("addr", "현장 주소",
            "동·리까지만 적어도 됩니다. 상세 주소는 배차된 분에게만 보입니다.",
            onDone = AddrChangeAction(e, this),
            build = AddrFieldAction(e, this))
    }

    /** 주소로 지역을 찾아 주소 타일 아래에 보여준다. */
    internal fun checkRegion() {
        // An empty address resets the lookup state locally without a network call.
        if (addr.isEmpty()) { addrRegion = ""; addrFound = false; redraw(); return }
        lifecycleScope.launch {
            // If the geocode call fails, the previous region and found values stay as they were.
            runCatching { Api.geocode(addr) }.onSuccess { g ->
                addrFound = g.optBoolean("found")
                addrRegion = g.optString("region")
                redraw()
            }
        }
    }

    companion object {
        // 오늘부터 n일 뒤 날짜를 f 형식으로
        fun askWhenAfter(n: Int, f: SimpleDateFormat): String = Calendar.getInstance().run {
            // n is a day offset from today: 0 today, 1 tomorrow, 2 the day after.
            // Adding days rolls over month and year ends: on 12/31, askWhenAfter(1, md) gives 1/1.
            add(Calendar.DAY_OF_YEAR, n); f.format(time)
        }
    }

    /** 언제 할지 chip 시트. */
    private fun askWhen() {
        // The holder lets the dismiss action read the chips that the build step creates.
        val c = Ref.ObjectRef<Chips?>()
        // md formats the chip subtitles as month/day, for example 3/5; "내일 오전" and "내일 오후" both
        // show tomorrow's date.
        val md = SimpleDateFormat("M/d", Locale.KOREA)
        val mdLong = SimpleDateFormat("M월 d일", Locale.KOREA)
        sheet(
            "when", "언제 하나요",
            "버튼에 없으면 '직접 고르기'로 날짜·시간을 정하세요",
            // "pick" dismisses the sheet first, so its onDone opens the pickers. A date and time
            // chosen in the pickers then overwrite workAt and workTs.
            onDone = WhenSelectAction(c, this, mdLong),
            build = { box, dlg ->
                c.element = chipsIn(box, 3, listOf(
                    Chips.Item("today_am", "오늘 오전", "08:00"),
                    Chips.Item("today_pm", "오늘 오후", "13:00"),
                    Chips.Item("tomo_am", "내일 오전", askWhenAfter(1, md)),
                    Chips.Item("tomo_pm", "내일 오후", askWhenAfter(1, md)),
                    Chips.Item("day3", "모레", askWhenAfter(2, md)),
                    Chips.Item("pick", "직접 고르기", "날짜·시간"),
                ), null, onPick = WhenSheetDismissAction(dlg))
            }
        )
    }

    /** 라벨과 며칠 뒤 날짜의 epoch초를 함께 정한다. */
    internal fun setWhen(t: String, plusDay: Int) {
        // The timestamp is today plus plusDay days at the current time of day, so only the label
        // carries the morning or afternoon. For example, at 15:20, setWhen(t, 1) stores tomorrow
        // 15:20.
        workAt = t
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, plusDay) }
        // Calendar gives milliseconds; dividing by 1000 gives the epoch seconds the payload sends.
        workTs = c.timeInMillis / 1000
        redraw()
    }

    /** '직접 고르기' — DatePicker → TimePicker. */
    internal fun pickDateTime() {
        // The date picker opens on today, and the time picker opens at 08:00 in 24-hour mode.
        Calendar.getInstance().let { c ->
            DatePickerDialog(this, { _, y, m, d ->
                TimePickerDialog(this, { _, h, min ->
                    workAt = String.format("%d월 %d일 %02d:%02d", m + 1, d, h, min)
                    // The month from the picker is 0-based, which is why the label adds 1 and set
                    // takes m unchanged. Leftover milliseconds from getInstance are dropped by the
                    // division.
                    workTs = Calendar.getInstance().apply {
                        set(y, m, d, h, min, 0)
                    }.timeInMillis / 1000
                    redraw()
                    // The pickers are not sheets, so no dismiss listener follows; the chain to the
                    // next empty tile is started here.
                    goNext("when")
                }, 8, 0, true).show()
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Changing the vehicle can clear the chosen unit, which puts the unit tile back to its prompt
     * and makes quote skip until a unit is chosen again.
     */
    private fun askTon() {
        val c = Ref.ObjectRef<Chips?>()
        sheet("ton", "차량",
            "작업고가 모자라면 현장에서 헛걸음이 납니다",
            onDone = {
                ton = c.element?.value ?: ""
                // 이 톤급에는 1시간 단위가, 5tj에는 한달 단위가 없다 — 골라둔 단위를 푼다.
                if (ton in setOf("17t", "19t", "5tj") && unit == "hour") unit = ""
                if (ton == "5tj" && unit == "month") unit = ""
            },
            build = TonSheetAction(c, this))
    }

    /**
     * The local vars are captured by both lambdas: build assigns the chip groups and onDone reads
     * them when the sheet closes.
     */
    private fun askUnit() {
        var c: Chips? = null
        var cd: Chips? = null
        sheet("unit", "작업 시간",
            "하루 08:00~17:00 · 반나절은 오전 08~12시 또는 오후 13~17시",
            onDone = {
                unit = c?.value ?: ""
                // 하루 단위가 아니면 days는 1
                days = if (unit == "day") cd?.value?.toIntOrNull() ?: 1 else 1
            },
            build = { box, _ ->
                val units = listOf(
                    Chips.Item("hour", "1시간",    ""),
                    Chips.Item("half", "반나절",   "4시간"),
                    Chips.Item("day",  "하루",     "8시간"),
                    Chips.Item("month","한달",     "25일")
                )
                val chips = chipsIn(box, 4, units, unit.ifEmpty { null })
                // 고른 차량에 없는 단위는 눌리지 않게 한다
                if (ton in setOf("17t", "19t", "5tj")) chips.setEnabled("hour", false)
                if (ton == "5tj") chips.setEnabled("month", false)
                c = chips

                labelIn(box, "며칠 동안 (하루 단위일 때만)")
                cd = chipsIn(box, 4,
                    listOf(Chips.Item("1", "1일"), Chips.Item("2", "2일"), Chips.Item("3", "3일"),
                           Chips.Item("5", "5일"), Chips.Item("7", "7일"),
                           Chips.Item("10", "10일"), Chips.Item("15", "15일"), Chips.Item("20", "20일")),
                    days.toString())
            })
    }

    /**
     * Once a quote has produced needMsg, the subtitle shows the working-height hint instead of the
     * default line.
     */
    private fun askFloor() {
        val c = Ref.ObjectRef<Chips?>()
        sheet("floor", "몇 층 작업인가요",
            if (needMsg.isEmpty()) "층수를 고르면 필요한 작업고를 알려드립니다" else needMsg,
            onDone = FloorSelectAction(c, this),
            build = FloorSheetAction(c, this))
    }

    /** 층수를 직접 입력받는다. */
    internal fun askFloorNumber() {
        // Non-numeric or empty input gives 0, which means no floor. The padding values are raw
        // pixels, not dp.
        val input = android.widget.EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "예: 9"; setPadding(60, 40, 60, 40)
        }
        AlertDialog.Builder(this).setTitle("몇 층 작업인가요?").setView(input)
            .setPositiveButton("확인") { _, _ ->
                floors = input.text.toString().toIntOrNull() ?: 0
                // This runs from a plain dialog rather than a sheet, so it does the refresh and
                // quote that a sheet's dismissal would otherwise do.
                redraw(); quote(FloorNumberAction(this))
            }.setNegativeButton("취소", null).show()
    }

    /**
     * On close, digits are filtered out of the typed text, so "400,000" becomes 400000; an empty
     * or zero amount leaves price unchanged. For example, with suggested 380000, typing 400000
     * sets priceEdited, and later quotes no longer replace the price.
     */
    private fun askPrice() {
        var e: EditText? = null
        var g: Chips? = null
        sheet("price", "금액",
            if (suggested > 0) "표준 요금표 · $quoteNote"
            else "차량과 작업 시간을 먼저 고르면 요금표 금액을 알려드립니다",
            onDone = {
                grade = g?.value.orEmpty().ifEmpty { "new" }
                val v = e?.text?.toString()?.filter { ch -> ch.isDigit() }?.toIntOrNull() ?: 0
                if (v > 0) { price = v; priceEdited = v != suggested }
            },
            build = { box, _ ->
                labelIn(box, "단가")
                g = chipsIn(box, 3, listOf(
                    Chips.Item("new", "신단가", "+3점"),
                    Chips.Item("mid", "중단가", "-5만 · +2점"),
                    Chips.Item("old", "구단가", "-10만 · +1점")), grade)
                labelIn(box, "제시 금액 (고치고 싶으면 바꾸세요)")
                e = fieldIn(box, if (price > 0) price.toString() else "", "예) 400000")
                    .also { it.inputType = android.text.InputType.TYPE_CLASS_NUMBER }
                if (needMsg.isNotEmpty()) noteIn(box, needMsg)
                noteIn(box, "배차되면 총액의 10%가 소개비로 발주자(나)에게 옵니다. 수주자는 그만큼 빠진 금액을 받습니다.")
            })
    }

    /**
     * Stores the chosen payment key, or empty when no chip is chosen, which leaves the required
     * tile unfilled.
     */
    private fun askPay() {
        val c = Ref.ObjectRef<Chips?>()
        sheet("pay", "결제",
            "현장에서 돈이 어떻게 오가는지입니다. 배차 전에 서로 알아야 다툼이 없습니다.",
            onDone = { pay = c.element?.value ?: "" },
            build = PaySheetAction(c, this))
    }

    /**
     * The chosen tags replace the old ones. If the text is left empty but tags exist, body becomes
     * the tags joined with ", " plus " 작업", so tags A and B give "A, B 작업". With neither, body
     * stays empty.
     */
    private fun askBody() {
        val c = Ref.ObjectRef<Chips?>()
        val e = Ref.ObjectRef<EditText?>()
        sheet("body", "작업 내용",
            "무슨 작업인지 눌러 고르고, 아래에 자세히 적어주세요",
            onDone = {
                tags.clear()
                tags.addAll(c.element?.values.orEmpty())
                body = e.element?.text?.toString()?.trim().orEmpty()
                    .ifEmpty { if (tags.isNotEmpty()) tags.joinToString(", ") + " 작업" else "" }
            },
            build = BodySheetAction(c, this, e))
    }

    /**
     * Flags are replaced wholesale by the chips chosen when the sheet closes.
     */
    private fun askFlag() {
        val c = Ref.ObjectRef<Chips?>()
        sheet("flag", "현장에서 미리 알아야 할 것",
            "빠뜨리면 헛걸음이 납니다. 신고가 들어오면 회차비 규정이 적용됩니다.",
            onDone = {
                flags.clear()
                flags.addAll(c.element?.values.orEmpty())
            },
            build = FlagSheetAction(c, this))
    }

    /**
     * The height preselection relies on Double.toString matching the chip keys: 2.5 gives "2.5"
     * and 3.0 gives "3.0". The "none" fallback for documents and 0 for the numeric groups both
     * mean no restriction.
     */
    private fun askReq() {
        var cd: Chips? = null
        var ch: Chips? = null
        var ca: Chips? = null
        var cy: Chips? = null
        sheet("req", "현장 출입 조건",
            "조건을 걸면 맞지 않는 회원은 지원 자체가 막힙니다. 없으면 그냥 두세요.",
            onDone = {
                reqDocs = cd?.value.orEmpty().ifEmpty { "none" }
                reqHeight = ch?.value?.toDoubleOrNull() ?: 0.0
                reqAge = ca?.value?.toIntOrNull() ?: 0
                reqYear = cy?.value?.toIntOrNull() ?: 0
            },
            build = { box, _ ->
                labelIn(box, "서류")
                cd = chipsIn(box, 3, listOf(
                    Chips.Item("none", "필요 없음"),
                    Chips.Item("basic", "기본 서류", "보험·사업자"),
                    Chips.Item("first", "1군 서류", "안전·건강·4대보험")), reqDocs)
                labelIn(box, "진입 높이 (지하주차장·낮은 진입로)")
                ch = chipsIn(box, 3, listOf(
                    Chips.Item("0", "제한 없음"),
                    Chips.Item("3.5", "3.5m 미만"),
                    Chips.Item("3.0", "3.0m 미만"),
                    Chips.Item("2.5", "2.5m 미만", "지하주차장"),
                    Chips.Item("2.3", "2.3m 미만", "통과차만")), if (reqHeight > 0) reqHeight.toString() else "0")
                labelIn(box, "기사 나이")
                ca = chipsIn(box, 4, listOf(
                    Chips.Item("0", "제한 없음"),
                    Chips.Item("70", "70세 이하"),
                    Chips.Item("65", "65세 이하"),
                    Chips.Item("60", "60세 이하")), reqAge.toString())
                labelIn(box, "차량 연식")
                cy = chipsIn(box, 4, listOf(
                    Chips.Item("0", "제한 없음"),
                    Chips.Item("15", "15년 이내"),
                    Chips.Item("10", "10년 이내"),
                    Chips.Item("5", "5년 이내")), reqYear.toString())
            })
    }

    /**
     * urgent is true only when the chosen chip's value is "1"; no choice, or any other value,
     * means normal.
     */
    private fun askUrgent() {
        val c = Ref.ObjectRef<Chips?>()
        sheet("urgent", "배차 마감",
            "시간이 지나면 규칙대로 자동 배차됩니다. 지원자가 없으면 오더가 닫힙니다.",
            onDone = { urgent = c.element?.value == "1" },
            build = UrgentSheetAction(c, this))
    }

    /** 배정 방식 chip 시트. 현재 고른 값은 pickWho. */
    private fun askWho() {
        // The trailing lambda is the chip's onPick, so one tap closes the sheet and commits the
        // choice; with nothing chosen the value falls back to "first".
        var c: Chips? = null
        sheet("who", "누구에게 보여줄까요?", "보여주는 순서를 정해요.",
            onDone = { pickWho = c?.value.orEmpty().ifEmpty { "first" } },
            build = { box, d ->
                c = chipsIn(box, 3, listOf(
                    Chips.Item("first", "먼저 지원", "급할 때"),
                    Chips.Item("choose", "내가 고르기", "사람 가릴 때"),
                    Chips.Item("score", "점수 순", "높은 분에게"),
                ), pickWho) { d.dismiss() }
            })
    }

    // ── 추천가 ────────────────────────────────────────

    /**
     * 차량과 작업 시간이 골라져 있으면 표준 요금표 견적을 다시 받는다.
     * 견적을 받아 추천가와 안내 문구를 갱신한다. 실패하면 그대로 두고 after만 부른다.
     * @param after 견적이 끝난 뒤(또는 견적할 수 없으면 바로) 할 일.
     */
    private fun quote(after: (() -> Unit)? = null) {
        // Without both a vehicle and a unit there is nothing to price, so after runs immediately
        // and fields are untouched.
        if (ton.isEmpty() || unit.isEmpty()) { after?.invoke(); return }
        // Only the newest request may update the fields, so any earlier one still waiting or
        // running is cancelled.
        quoteJob?.cancel()
        quoteJob = lifecycleScope.launch {
            // Calls that arrive within 120 ms cancel each other during this delay, so only the
            // last one reaches the network.
            delay(120)
            // The request uses the current grade, region and floors, so changing any of these
            // needs a new quote to refresh the suggestion.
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
                // For example, floors 9 with need_m 30.0 and a fit list naming A, B, C and D gives
                // "9층 → 작업고 30.0m 필요 · A, B, C 가능". An empty fit list gives the "맞는 차종 없음" suffix.
                val need = j.optDouble("need_m", 0.0)
                needMsg = if (need > 0) {
                    val fit = j.optJSONArray("fit") ?: JSONArray()
                    val names = (0 until fit.length()).map { Fmt.tonName(fit.getString(it)) }
                    "${floors}층 → 작업고 ${need}m 필요" +
                        (if (names.isEmpty()) " · 맞는 차종 없음" else " · " + names.take(3).joinToString(", ") + " 가능")
                } else ""
                // A quote replaces the price only while the user has not typed a different amount.
                // priceEdited stays false when the typed value equals the suggestion, so later
                // quotes keep following the rate table.
                // Never overwrites a price the user edited.
                if (!priceEdited && suggested > 0) price = suggested
                // Redraws after updating price and notes so the price tile and summary reflect the
                // new suggestion.
                redraw()
            }
            // Runs on success and failure alike, but not once this request was cancelled.
            ensureActive(); after?.invoke()
        }
    }

    // ── 등록 ──────────────────────────────────────────

    private fun submit() {
        // Required fields are checked in this fixed order, and only the first missing one is
        // reported.
        if (addr.isEmpty()) { toast("현장 주소를 넣어주세요"); return }
        if (workAt.isEmpty()) { toast("작업 일시를 골라주세요"); return }
        if (ton.isEmpty()) { toast("차량을 골라주세요"); return }
        if (unit.isEmpty()) { toast("작업 시간을 골라주세요"); return }
        if (body.isEmpty()) { toast("무슨 작업인지 적어주세요"); return }
        if (price <= 0) { toast("금액을 넣어주세요"); return }
        if (pay.isEmpty()) { toast("결제 방식을 골라주세요 · 직수인가요 싸인인가요"); return }

        // hours is derived from unit: hour 1, half 4, day 8, month 200, and 4 for anything else. A
        // three-day job sends hours 8 with days 3, and price stays the per-day amount.
        val payload = JSONObject()
            .put("addr", addr)
            .put("work_at", workAt).put("work_ts", workTs)
            // hours = 작업 시간 단위에 따른 시간
            .put("hours", when (unit) { "hour" -> 1; "half" -> 4; "day" -> 8; "month" -> 200; else -> 4 })
            .put("unit", unit).put("grade", grade).put("ton", ton)
            .put("floors", floors.takeIf { it > 0 } ?: JSONObject.NULL)
            .put("body", body).put("tags", JSONArray(tags.toList())).put("flags", JSONArray(flags.toList()))
            .put("price", price).put("pick", pickWho)
            .put("req_docs", reqDocs).put("req_height", reqHeight)
            .put("req_age", reqAge).put("req_year", reqYear)
            .put("urgent", urgent).put("pay", pay)
            .put("days", days)

        lifecycleScope.launch {
            // Disabled while the request runs so repeated taps cannot post the same order twice.
            b.submit.isEnabled = false
            runCatching {
                Api.create(payload)
            }.onSuccess { res ->
                // 등록했으면 초안은 지운다
                draftPrefs().edit().clear().apply()
                // notified is read as 0 when absent, which selects the plain success message.
                val n = res.optInt("notified")
                toast(if (n > 0) "등록했습니다 · ${n}명에게 알림을 보냈습니다" else "오더를 등록했습니다")
                finish()
            }.onFailure { e ->
                toast(e.message ?: "등록하지 못했습니다")
                b.submit.isEnabled = true
            }
        }
    }
}
