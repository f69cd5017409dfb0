/*
 * Home screen that lists open orders under a bottom tab bar. onCreate wires the views, asks for
 * location and may register push. Every onResume reloads the member info and the order list from
 * Api. It also starts a location sync whose region replaces the sign-up region in the header. The
 * adapter's apply and cancel callbacks reload the whole screen on success.
 */
package kr.solvovik.sky

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivityMainBinding

/** 홈 — 열린 오더 목록과 아래 탭. */
class MainActivity : AppCompatActivity() {
    private lateinit var b: ActivityMainBinding
    /**
     * name and region come from the me object of Api.boot; drawWho combines them with here.
     */
    private var name = ""; private var region = ""
    // 위치 보고로 받은 지역. 있으면 가입 지역 대신 보여준다.
    private var here = ""

    /**
     * The lambdas capture the activity but run only on taps, after onCreate has set the binding.
     */
    private val adapter = OrderAdapter(
        onClick = { o -> startActivity(Intent(this, OrderActivity::class.java).putExtra("id", o.id)) },
        onTake = { o -> take(o) },
        onCancel = { o -> cancel(o) },
    )

    override fun attachBaseContext(base: Context) { super.attachBaseContext(Ui.wrap(base)) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // 알림에서 바로 열릴 때도 로그인 토큰을 갖고 부르게 한다.
        Auth.load(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // topbar gets the status-bar inset and bottomBar the navigation-bar inset; the keyboard is
        // not taken into account.
        Bars.fit(b.root, b.topbar, b.bottomBar)

        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter
        b.swipe.setOnRefreshListener { load() }
        b.bell.setOnClickListener { open(NotiActivity::class.java) }
        b.btnPost.setOnClickListener { open(PostActivity::class.java) }

        // The orders tab is marked selected because this screen is that tab; the other tabs each
        // open a separate activity.
        b.tabOrders.isSelected = true
        b.tabMine.setOnClickListener { open(MyActivity::class.java) }
        b.tabNotice.setOnClickListener { open(NoticeActivity::class.java) }
        b.tabRank.setOnClickListener { open(RankActivity::class.java) }
        b.tabMe.setOnClickListener { open(MeActivity::class.java) }

        Where.ask(this)
        // runCatching keeps a throwing registration from ending onCreate.
        if (PushHook.on) runCatching { PushHook.register() }
    }

    override fun onResume() {
        super.onResume()
        load()
        // The callback runs on an IO thread, so the label is set back on the main thread.
        Where.sync(this) { r ->
            if (r.isNotBlank()) runOnUiThread { if (!isDestroyed) { here = r; drawWho() } }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        Where.onResult(this, code)
    }

    private fun open(c: Class<out Activity>) = startActivity(Intent(this, c))

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    private fun drawWho() {
        // Blank parts are dropped. Example: name "A", here blank and region "B" give "A · B"; if
        // everything is blank, the label is empty.
        b.who.text = listOf(name, here.ifBlank { region }).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Both calls run one after the other in one coroutine, each in its own runCatching. A boot
     * failure therefore does not stop the order list from loading, and the spinner stops only
     * after both calls end.
     */
    private fun load() = lifecycleScope.launch {
        runCatching { Api.boot() }.onSuccess { j ->
            val me = j.getJSONObject("me")
            name = me.optString("name"); region = me.optString("region")
            drawWho()
            // A missing "approved" reads as 0, so the notice shows.
            b.approveNotice.visibility = if (me.optInt("approved") == 0) View.VISIBLE else View.GONE
            val unseen = j.optInt("unseen")
            b.bell.text = if (unseen > 0) "알림 $unseen" else "알림"
        }.onFailure { toast(it.message ?: "내 정보를 불러오지 못했습니다") }

        runCatching { Api.orders() }.onSuccess { list ->
            adapter.submit(list)
            // The text is set again on each success because the failure branch writes an error
            // message into the same view.
            b.empty.text = "지금 열린 오더가 없습니다"
            b.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }.onFailure {
            // The old rows stay; the message says why they were not refreshed.
            b.empty.text = it.message ?: "오더를 불러오지 못했습니다"
            b.empty.visibility = View.VISIBLE
        }
        b.swipe.isRefreshing = false
    }

    private fun take(o: Order) {
        lifecycleScope.launch {
            // The returned string from Api.apply is the success toast, and a reload follows it.
            runCatching { Api.apply(o.id, null) }
                .onSuccess { toast(it); load() }
                .onFailure { toast(it.message ?: "지원하지 못했습니다") }
        }
    }

    private fun cancel(o: Order) {
        lifecycleScope.launch {
            // On success the list is reloaded so the row reflects the cancelled application.
            runCatching { Api.applyCancel(o.id) }
                .onSuccess { toast("지원을 취소했습니다"); load() }
                .onFailure { toast(it.message ?: "지원을 취소하지 못했습니다") }
        }
    }
}
