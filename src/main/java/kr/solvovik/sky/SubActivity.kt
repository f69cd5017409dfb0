/*
 * Shows the subscription plan screen and lets the user switch plans. load fetches the current plan
 * through Api.boot and selects the matching row. The Billing connection started in onCreate fills
 * in store prices when it is ready, and onDestroy stops it. A tap goes through pick, then buy for
 * paid plans. If buy gets a product-not-found reply, demo and change switch the plan on the server
 * through Api.subscribe instead. current holds the last loaded plan id and stays "free" until load
 * succeeds, so until then a free tap does nothing.
 */
package kr.solvovik.sky

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivitySubBinding

class SubActivity : AppCompatActivity() {

    private lateinit var v: ActivitySubBinding
    private var current = "free"

    /**
     * Wraps the base context so the saved theme and font scale take effect before any view is
     * inflated.
     */
    override fun attachBaseContext(b: Context) = super.attachBaseContext(Ui.wrap(b))

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        v = ActivitySubBinding.inflate(layoutInflater)
        setContentView(v.root)
        Bars.fit(v.root, v.topbar.root)
        v.topbar.back.setOnClickListener { finish() }
        v.topbar.topTitle.text = "구독"
        v.topbar.topSub.text = "요금제"

        // 결제 연결 (구글 플레이)
        Billing.start(this) { runOnUiThread { showPrices() } }

        // These ids are the same strings that are compared with current and passed to Billing.buy
        // and Api.subscribe.
        v.planFree.setOnClickListener { pick("free","무료") }
        v.planPro.setOnClickListener { pick("pro","프로") }
        v.planBiz.setOnClickListener { pick("biz","사업자") }
        load()
    }

    override fun onDestroy() { super.onDestroy(); Billing.stop() }

    /**
     * runCatching drops any failure, so the previous labels, selection and current stay as they
     * were.
     */
    fun load() = lifecycleScope.launch {
        runCatching { Api.boot() }.onSuccess {
            val me = it.getJSONObject("me")
            val p = me.getJSONObject("plan_info")
            current = me.optString("plan")
            v.nowName.text = p.getString("name") + " · 월 " + Fmt.won(p.optInt("price"))
            v.nowNote.text = if (current == "free") "구독하면 발주와 무제한 지원이 열립니다"
                             else "자동 갱신 · 언제든 해지 가능"
            // Exactly one row is selected when plan is one of the three ids; any other value
            // clears all three.
            v.planFree.isSelected = current == "free"
            v.planPro.isSelected = current == "pro"
            v.planBiz.isSelected = current == "biz"
        }
    }

    private fun showPrices() {
        // When priceOf returns null, the price label keeps the text the layout gave it.
        Billing.priceOf("pro")?.let { v.proPrice.text = it }
        Billing.priceOf("biz")?.let { v.bizPrice.text = it }
    }

    private fun pick(id: String, name: String) {
        if (id == current) return
        if (id == "free") {
            AlertDialog.Builder(this)
                .setTitle("무료로 내리기")
                .setMessage("구독 해지는 구글 플레이에서 합니다.\n플레이스토어 → 프로필 → 결제 및 구독 → 정기 결제")
                .setPositiveButton("확인", null).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("$name 요금제")
            .setMessage("구글 결제로 이어집니다.\n매달 자동으로 갱신되고, 언제든 해지할 수 있습니다.")
            .setPositiveButton("결제") { _, _ -> buy(id) }
            .setNegativeButton("취소", null).show()
    }

    private fun buy(id: String) {
        // Disabling both paid rows blocks a second purchase while one is in flight; the free row
        // stays tappable because it only opens a dialog.
        v.planPro.isEnabled = false; v.planBiz.isEnabled = false
        Billing.buy(this, id) { ok, msg ->
            runOnUiThread {
                // The rows are re-enabled on every result, success or not, before that result is
                // acted on.
                v.planPro.isEnabled = true; v.planBiz.isEnabled = true
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                if (ok) load()
                else if (msg.startsWith("상품을 찾을")) demo(id)   // 플레이 콘솔 미등록 → 데모
            }
        }
    }

    // 결제 상품이 아직 플레이 콘솔에 등록 전 — 시뮬레이션으로 화면만 확인
    private fun demo(id: String) {
        AlertDialog.Builder(this)
            .setTitle("아직 결제를 붙이기 전입니다")
            .setMessage("플레이 콘솔에 구독 상품을 등록하면 여기서 진짜 결제창이 뜹니다.\n지금은 화면만 바꿔 보여드립니다.")
            .setPositiveButton("화면만 바꾸기") { _, _ -> change(id) }
            .setNegativeButton("닫기", null).show()
    }

    /**
     * Runs in lifecycleScope, so it is cancelled if the activity is destroyed before Api.subscribe
     * returns.
     */
    private fun change(id: String) = lifecycleScope.launch {
        runCatching { Api.subscribe(id) }
            .onSuccess {
                Toast.makeText(this@SubActivity, "요금제를 변경했습니다", Toast.LENGTH_SHORT).show()
                load()
            }
            .onFailure {
                Toast.makeText(this@SubActivity, it.message ?: "변경하지 못했습니다", Toast.LENGTH_SHORT).show()
            }
    }
}
