/*
 * Shows a wallet screen with the balance and a history of entries fetched from Api.wallet, and
 * lets the user charge fixed amounts from chips or request a withdrawal from a bottom sheet.
 * load() is the only refresh path. It fills balance, withdrawMin and the saved account fields that
 * askWithdraw reads. Charge and withdrawal both call load() again on success, so the screen always
 * comes back to server state. Every network call runs in lifecycleScope, and failures show a toast
 * with the exception message or a fallback text.
 */
package kr.solvovik.sky

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog

import kr.solvovik.sky.databinding.ActivityWalletBinding

import kotlinx.coroutines.launch

import org.json.JSONObject

import kotlin.math.abs

class WalletActivity : AppCompatActivity() {
    private lateinit var b: ActivityWalletBinding
    /**
     * Stays 0 until the first successful load, so until then askWithdraw refuses with the default
     * minimum.
     */
    private var balance = 0
    /**
     * These prefill the withdrawal sheet and stay empty until load() fills them.
     */
    private var bank = ""; private var account = ""; private var holder = ""
    /**
     * This is the default until load() runs, and load() falls back to the same 10_000 when the
     * response has no withdraw_min.
     */
    private var withdrawMin = 10_000

    override fun attachBaseContext(base: Context) { super.attachBaseContext(Ui.wrap(base)) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        b = ActivityWalletBinding.inflate(layoutInflater)
        setContentView(b.root)
        Bars.fit(b.root, b.topbar.root)

        b.topbar.topTitle.text = "충전금"
        b.topbar.topSub.text = "소개비가 여기서 오갑니다"
        b.topbar.back.setOnClickListener { finish() }

        // 금액 칩을 누르면 그 금액만큼 충전한다.
        lateinit var ch: Chips
        // ch is declared lateinit first so the click callback can read ch.value from the group it
        // is handed to. The value is parsed as an Int and anything not a positive number is
        // ignored, so the "300000" chip charges 300000.
        ch = Chips(this, b.rowCharge, false, 3) {
            val n = ch.value.toIntOrNull()
            if (n != null && n > 0) charge(n)
        }
        ch.build(
            listOf(
                Chips.Item("100000", "10만원"),
                Chips.Item("300000", "30만원"),
                Chips.Item("500000", "50만원")
            ),
            null
        )

        b.withdraw.setOnClickListener { askWithdraw() }
        load()
    }

    /** 출금 신청. 계좌 칸은 지갑에서 불러온 값으로 채워서 연다. */
    private fun askWithdraw() {
        // The check uses the cached balance, not a fresh one. For example, with balance 5000 and
        // minimum 10000 only a toast appears and no sheet opens.
        if (balance < withdrawMin) {
            toast("${Fmt.won(withdrawMin)}부터 출금할 수 있습니다")
            return
        }
        val d = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.sheet_pick, null)
        v.findViewById<TextView>(R.id.sheetTitle).text = "출금 신청"
        v.findViewById<TextView>(R.id.sheetSub).text =
            "신청하면 그만큼 바로 빠지고, 운영자가 계좌로 보내드립니다. 지금 잔액 ${Fmt.won(balance)}"
        val box = v.findViewById<LinearLayout>(R.id.sheetBox)

        // Each call appends an EditText to box, so the on-screen order is the call order below.
        fun field(hint: String, value: String, number: Boolean = false): EditText {
            val e = EditText(this)
            e.setText(value); e.hint = hint; e.textSize = 15f
            e.setBackgroundResource(R.drawable.field_bg)
            e.setPadding(dp(12), dp(12), dp(12), dp(12))
            if (number) e.inputType = android.text.InputType.TYPE_CLASS_NUMBER
            e.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
            box.addView(e)
            return e
        }
        // The amount starts as the whole cached balance.
        val amt = field("얼마를 뺄까요 (예: 100000)", balance.toString(), true)
        val bk = field("은행 (예: 농협)", bank)
        val ac = field("계좌번호", account, true)
        val hd = field("예금주", holder)

        v.findViewById<Button>(R.id.sheetDone).apply {
            text = "출금 신청"
            setOnClickListener {
                // Non-digits are stripped, so "100,000" becomes 100000. An empty result, or digits
                // too large for Int, gives 0.
                val n = amt.text.toString().filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0
                lifecycleScope.launch {
                    // The sheet is dismissed only on success, so on failure the user keeps what
                    // they typed.
                    runCatching { Api.withdraw(n, bk.text.toString().trim(), ac.text.toString().trim(), hd.text.toString().trim()) }
                        .onSuccess { d.dismiss(); toast("출금을 신청했습니다"); load() }
                        .onFailure { toast(it.message ?: "신청하지 못했습니다") }
                }
            }
        }
        d.setContentView(v)
        d.show()
    }

    private fun charge(amount: Int) {
        lifecycleScope.launch {
            runCatching { Api.charge(amount) }
                .onSuccess { toast("${Fmt.won(amount)} 충전했습니다"); load() }
                .onFailure { toast(it.message ?: "충전하지 못했습니다") }
        }
    }

    /**
     * Returns the launched Job. The item list is cleared before rebuilding, so repeated loads
     * never stack duplicate rows.
     */
    private fun load() = lifecycleScope.launch {
        runCatching { Api.wallet() }
            .onSuccess {
                balance = it.optInt("balance")
                withdrawMin = it.optInt("withdraw_min", 10_000)
                bank = it.optString("bank"); account = it.optString("account"); holder = it.optString("holder")
                b.balance.text = Fmt.won(balance)
                b.devNote.visibility = if (it.optBoolean("dev")) View.VISIBLE else View.GONE

                val a = it.optJSONArray("items")
                b.box.removeAllViews()
                // A missing items array counts as empty and shows the empty view. a!! runs only
                // when n > 0, which needs a non-null array.
                val n = a?.length() ?: 0
                b.empty.visibility = if (n == 0) View.VISIBLE else View.GONE
                for (i in 0 until n) {
                    val o: JSONObject = a!!.getJSONObject(i)
                    b.box.addView(rowOf(kindName(o.optString("kind")), o.optString("note"), o.optInt("amount"), o.optInt("balance")))
                }
            }
            .onFailure { toast(it.message ?: "불러오지 못했습니다") }
    }

    /**
     * Unknown kinds are shown as their raw string.
     */
    private fun kindName(k: String) = when (k) {
        "charge" -> "충전"
        "fee_in" -> "소개비 받음"
        "fee_out" -> "소개비 냄"
        "withdraw" -> "출금"
        "refund" -> "환불"
        else -> k
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    /**
     * Scales by density and truncates, for example 12 at density 2.75 gives 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun rowOf(title: String, note: String, amount: Int, after: Int): View {
        val box = LinearLayout(this); box.orientation = LinearLayout.HORIZONTAL
        box.gravity = Gravity.CENTER_VERTICAL
        box.setBackgroundResource(R.drawable.card_bg); box.setPadding(dp(14), dp(12), dp(14), dp(12))
        box.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }

        val left = LinearLayout(this); left.orientation = LinearLayout.VERTICAL
        left.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        fun tv(s: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply {
            text = s; textSize = size; setTextColor(getColor(color))
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        left.addView(tv(title, 14.5f, R.color.txt, true))
        // The note is skipped when it is blank or the text "null", which optString returns for a
        // JSON null.
        if (note.isNotBlank() && note != "null") left.addView(tv(note, 12f, R.color.sub, false).apply { setPadding(0, dp(2), 0, 0) })
        box.addView(left)

        val right = LinearLayout(this); right.orientation = LinearLayout.VERTICAL
        // Zero counts as positive. For example, -30000 shows "−" (a minus sign, not a hyphen) plus
        // the won text for 30000, in red.
        right.addView(tv((if (amount >= 0) "+" else "−") + Fmt.won(abs(amount)), 15f, if (amount >= 0) R.color.ok else R.color.red, true).apply { gravity = Gravity.END })
        right.addView(tv("남은 ${Fmt.won(after)}", 11.5f, R.color.sub, false).apply { gravity = Gravity.END; setPadding(0, dp(2), 0, 0) })
        box.addView(right)
        return box
    }
}
