/*
 * Profile screen that is refreshed on every onResume by load, which fetches the member object, the
 * wallet hold and the block list. drawBox rebuilds the editable rows from the member object. Each
 * edit goes through a dialog and then save, which sends one key and redraws from the me object the
 * server returns. Block and unblock each reload the list through loadBlocks. askBlock offers the
 * members cached by the last successful loadBlocks.
 */
package kr.solvovik.sky

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivityMeBinding
import org.json.JSONObject

/** 내 정보 — 요금제, 충전금, 차량·서류 정보, 차단한 회원, 요금표. */
class MeActivity : AppCompatActivity() {
    private lateinit var b: ActivityMeBinding

    override fun attachBaseContext(base: Context) { super.attachBaseContext(Ui.wrap(base)) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        b = ActivityMeBinding.inflate(layoutInflater)
        setContentView(b.root)
        Bars.fit(b.root, b.topbar.root)
        b.topbar.back.setOnClickListener { finish() }
        b.topbar.topTitle.text = "내 정보"
        b.topbar.topSub.text = ""
        b.plan.setOnClickListener { startActivity(Intent(this, SubActivity::class.java)) }
        b.walletCard.setOnClickListener { startActivity(Intent(this, WalletActivity::class.java)) }
        b.walletSub.text = "소개비가 여기서 오갑니다"
        b.addBlock.setOnClickListener { askBlock() }
    }

    /** Runs on every return, so a plan bought in SubActivity or a charge in WalletActivity shows. */
    override fun onResume() { super.onResume(); load() }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Api.boot and Api.my run in sequence in this coroutine. loadBlocks then launches its own
     * coroutine, so the block list loads on its own and has its own failure toast.
     */
    private fun load() = lifecycleScope.launch {
        runCatching { Api.boot() }.onSuccess { drawMe(it.getJSONObject("me")) }
            .onFailure { toast(it.message ?: "내 정보를 불러오지 못했습니다") }
        // Only success is handled here; on failure the hold text keeps its previous value.
        runCatching { Api.my() }.onSuccess { b.walletHold.text = "잡아둔 소개비 ${Fmt.won(it.optInt("fee_hold"))}" }
        loadBlocks()
    }

    private fun drawMe(me: JSONObject) {
        // Shows the business name (nick) when it is set, otherwise the member name.
        b.name.text = me.optString("nick").ifBlank { me.optString("name") }
        b.sub.text = "${me.optString("region")} · 거래 ${me.optInt("deals")}건 · 노쇼 ${me.optInt("noshow")}건"
        val p = me.optJSONObject("plan_info")
        // Without plan_info, only the raw plan field is shown; with it, the plan's name and
        // monthly price are shown.
        b.plan.text = if (p == null) me.optString("plan") else "${p.optString("name")} · 월 ${Fmt.won(p.optInt("price"))}"
        // cooldown is JSON null when nothing holds the member back.
        if (me.isNull("cooldown")) b.cooldown.visibility = View.GONE
        else { b.cooldown.visibility = View.VISIBLE; b.cooldown.text = me.optString("cooldown") }
        b.walletBal.text = Fmt.won(me.optInt("balance"))
        drawBox(me)
    }

    // ── 내 차량·서류 정보: 서버가 오더 조건과 맞춰 보는 값 ──
    private fun drawBox(me: JSONObject) {
        // The rows are rebuilt from scratch on every drawMe, so after a save they carry fresh
        // values and fresh tap handlers that capture the new me.
        b.box.removeAllViews()
        // optInt gives 0 for a missing field, and the rows below treat any value of 0 or less as
        // not entered (미입력).
        val by = me.optInt("birth_year"); val vy = me.optInt("vehicle_year")
        // Height defaults to 0.0 when absent; for example, 3.2 is shown as "3.2m".
        val vh = me.optDouble("vehicle_height", 0.0)
        row("상호", me.optString("nick").ifBlank { "미입력" }) {
            askText("상호", "nick", me.optString("nick"), InputType.TYPE_CLASS_TEXT)
        }
        row("출생 연도", if (by > 0) "${by}년" else "미입력") {
            // The dialog starts with the current year, or empty when none is set.
            askText("출생 연도", "birth_year", if (by > 0) "$by" else "", InputType.TYPE_CLASS_NUMBER)
        }
        row("차량 연식", if (vy > 0) "${vy}년" else "미입력") {
            askText("차량 연식", "vehicle_year", if (vy > 0) "$vy" else "", InputType.TYPE_CLASS_NUMBER)
        }
        row("차량 전고", if (vh > 0) "${vh}m" else "미입력") {
            askText("차량 전고 (m)", "vehicle_height", if (vh > 0) "$vh" else "",
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }
        // Pairs of server value and label. The dialog lists the labels in this order and saves the
        // value at the tapped index, so this order is what maps index to value.
        val docs = listOf("none" to "서류 없음", "basic" to "기본 서류", "first" to "1군 서류")
        // An unknown or missing docs_level shows 미입력.
        row("서류 등급", docs.firstOrNull { it.first == me.optString("docs_level") }?.second ?: "미입력") {
            AlertDialog.Builder(this).setTitle("서류 등급")
                .setItems(docs.map { it.second }.toTypedArray()) { _, i -> save(JSONObject().put("docs_level", docs[i].first)) }
                .setNegativeButton("취소", null).show()
        }
        // Rows with an empty value show only the arrow and just open something.
        row("알림 설정", "") { startActivity(Intent(this, SettingsActivity::class.java)) }
        row("요금표", "") { showPriceTable() }
    }

    /**
     * The whole row is clickable. The label takes the remaining width, and the value with its
     * arrow sits at the right.
     */
    private fun row(label: String, value: String, onTap: () -> Unit) {
        b.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.card_bg); setPadding(dp(14), dp(13), dp(14), dp(13))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
            setOnClickListener { onTap() }
            addView(TextView(this@MeActivity).apply {
                text = label; textSize = 14.5f; setTextColor(getColor(R.color.txt))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            addView(TextView(this@MeActivity).apply {
                text = if (value.isEmpty()) "›" else "$value  ›"; textSize = 14.5f
                setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.pri))
            })
        })
    }

    private fun askText(title: String, key: String, value: String, type: Int) {
        val input = EditText(this).apply { inputType = type; setText(value); setPadding(60, 40, 60, 40) }
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton("저장") { _, _ ->
                val t = input.text.toString().trim()
                // Checks by key: nick must be non-empty after trim, vehicle_height must be a
                // positive decimal, and every other key a positive integer. Example: "0" or "abc"
                // for birth_year gives null.
                val v: Any? = when (key) {
                    "nick" -> t.takeIf { it.isNotEmpty() }
                    "vehicle_height" -> t.toDoubleOrNull()?.takeIf { it > 0 }
                    else -> t.toIntOrNull()?.takeIf { it > 0 }
                }
                // Null means the input was rejected, so a toast shows and nothing is sent. The
                // dialog closes either way.
                if (v == null) toast("$title 값을 바르게 넣어주세요") else save(JSONObject().put(key, v))
            }.setNegativeButton("취소", null).show()
    }

    /**
     * The body carries a single key. The reply holds the whole updated me object, which drawMe
     * redraws.
     */
    private fun save(body: JSONObject) {
        lifecycleScope.launch {
            runCatching { Api.saveProfile(body) }
                .onSuccess { drawMe(it.getJSONObject("me")); toast("저장했습니다") }
                .onFailure { toast(it.message ?: "저장하지 못했습니다") }
        }
    }

    private fun showPriceTable() {
        lifecycleScope.launch {
            runCatching { Api.priceTable() }.onSuccess { j ->
                val rows = j.optJSONArray("rows")
                // Column order for each price line; each name is both the JSON key and the
                // argument to Fmt.unitName.
                val units = listOf("hour", "half", "day", "month")
                // A missing rows array gives an empty range, so text stays empty and the fallback
                // message shows. Example: two rows make two blocks separated by a blank line.
                val text = (0 until (rows?.length() ?: 0)).joinToString("\n\n") { i ->
                    val r = rows!!.getJSONObject(i)
                    r.optString("label") + "\n" + units.joinToString(" · ") { u ->
                        // A unit with no price comes as JSON null and is shown as such.
                        Fmt.unitName(u) + " " + if (r.isNull(u)) "없음" else Fmt.won(r.optInt(u))
                    }
                }
                // this@MeActivity is needed because, inside the coroutine, this is the
                // CoroutineScope.
                AlertDialog.Builder(this@MeActivity).setTitle("요금표")
                    .setMessage(text.ifEmpty { "요금표가 없습니다" }).setPositiveButton("닫기", null).show()
            }.onFailure { toast(it.message ?: "요금표를 불러오지 못했습니다") }
        }
    }

    // ── 차단한 회원 ──
    private var members: List<JSONObject> = emptyList()

    /**
     * Launches on its own so block and unblock can refresh just this part of the screen.
     */
    private fun loadBlocks(): Job = lifecycleScope.launch {
        runCatching { Api.blocks() }.onSuccess { j ->
            val a = j.optJSONArray("blocks")
            // The range is empty when the array is missing, so a!! is reached only when a exists;
            // the same holds for m below.
            val list = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
            val m = j.optJSONArray("members")
            // The pool that askBlock offers; it keeps the last successful result.
            members = (0 until (m?.length() ?: 0)).map { m!!.getJSONObject(it) }
            b.blockCount.text = "${list.size}명"
            val used = j.optInt("named_used"); val limit = j.optInt("named_limit")
            // maxOf keeps the remaining count at 0 or more. Example: used 5 with limit 3 shows 0
            // left and (5/3).
            b.namedLeft.text = "이번 달 지명 배차 ${maxOf(0, limit - used)}번 남음 (${used}/${limit})"
            b.blockBox.removeAllViews()
            // The placeholder is added only for an empty list, and the forEach below then adds
            // nothing.
            if (list.isEmpty()) b.blockBox.addView(TextView(this@MeActivity).apply {
                text = "차단한 회원이 없습니다"; textSize = 13f; setTextColor(getColor(R.color.sub))
                setPadding(0, dp(6), 0, dp(6))
            })
            list.forEach { b.blockBox.addView(blockRow(it)) }
        }.onFailure { toast(it.message ?: "차단 목록을 불러오지 못했습니다") }
    }

    /**
     * Each row's unblock sends that entry's target id and reloads the list on success.
     */
    private fun blockRow(o: JSONObject) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(8), 0, dp(8))
        addView(TextView(this@MeActivity).apply {
            text = "${o.optString("name")} · ${o.optString("region")}"; textSize = 14.5f
            setTextColor(getColor(R.color.txt))
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        })
        addView(TextView(this@MeActivity).apply {
            text = "차단 풀기"; textSize = 13f; setTextColor(getColor(R.color.red))
            setTypeface(typeface, Typeface.BOLD); setPadding(dp(10), dp(4), 0, dp(4))
            setOnClickListener {
                lifecycleScope.launch {
                    runCatching { Api.unblock(o.optInt("target")) }
                        .onSuccess { toast("차단을 풀었습니다"); loadBlocks() }
                        .onFailure { toast(it.message ?: "차단을 풀지 못했습니다") }
                }
            }
        })
    }

    private fun askBlock() {
        // members stays empty until a loadBlocks call has succeeded with a non-empty members
        // array.
        if (members.isEmpty()) { toast("차단할 수 있는 회원이 없습니다"); return }
        // Captures the current list so that the dialog's index still maps to the same member if
        // loadBlocks replaces members while the dialog is open.
        val pick = members
        AlertDialog.Builder(this).setTitle("차단할 회원")
            .setItems(pick.map { "${it.optString("name")} · ${it.optString("region")}" }.toTypedArray()) { _, i ->
                lifecycleScope.launch {
                    // Blocks by the member's id field and, on success, reloads both the list and
                    // the pickable members.
                    runCatching { Api.block(pick[i].optInt("id")) }
                        .onSuccess { toast("차단했습니다"); loadBlocks() }
                        .onFailure { toast(it.message ?: "차단하지 못했습니다") }
                }
            }
            .setNegativeButton("취소", null).show()
    }
}
