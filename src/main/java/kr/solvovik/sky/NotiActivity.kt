/*
 * Shows the user's notifications as stacked cards built in code. After the top bar is set up, a
 * coroutine bound to the activity's lifecycle fetches the list and an unseen count from Api,
 * renders one card per entry, then asks Api to mark them seen. Cards tied to an order open
 * OrderActivity with that order's id.
 */
package kr.solvovik.sky

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivityNotiBinding

class NotiActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNotiBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Ui.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotiBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Bars.fit(binding.root, binding.topbar.root)
        binding.topbar.back.setOnClickListener { finish() }
        binding.topbar.topTitle.text = "알림"; binding.topbar.topSub.text = ""
        load()
    }

    private fun load() = lifecycleScope.launch {
        // If the fetch fails, the error message (or a fallback text) goes into the empty view and
        // the coroutine stops, so no cards are rendered and notificationsSeen is not called.
        val (list, unseen) = runCatching { Api.notifications() }.getOrElse {
            binding.empty.visibility = View.VISIBLE; binding.empty.text = it.message ?: "알림을 불러오지 못했습니다"; return@launch
        }
        // The unseen count wins when positive; with 0 unseen the subtitle shows the total list
        // size instead.
        binding.topbar.topSub.text = if (unseen > 0) "안 읽은 알림 ${unseen}개" else "전체 ${list.size}개"
        // Clearing first keeps cards from being duplicated if load runs again.
        binding.box.removeAllViews()
        if (list.isEmpty()) { binding.empty.visibility = View.VISIBLE; return@launch }
        binding.empty.visibility = View.GONE
        val fmt = SimpleDateFormat("M/d HH:mm", Locale.KOREA)
        for (n in list) {
            // A missing "seen" field reads as 0, so such entries are shown as new.
            val isNew = n.optInt("seen") == 0
            val row = LinearLayout(this@NotiActivity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.card_bg)
                setPadding(dp(14), dp(13), dp(14), dp(13))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(9) }
                val oid = n.optInt("ord_id")
                // Only a positive ord_id makes the card clickable; a missing id reads as 0 and
                // leaves it inert.
                if (oid > 0) setOnClickListener {
                    startActivity(Intent(this@NotiActivity, OrderActivity::class.java).putExtra("id", oid))
                }
            }
            val title = TextView(this@NotiActivity).apply {
                text = (if (isNew) "● " else "") + n.optString("title")
                textSize = 15f
                setTextColor(getColor(if (isNew) R.color.pri else R.color.txt))
                if (isNew) setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            val body = TextView(this@NotiActivity).apply {
                text = n.optString("body"); textSize = 13f; setTextColor(getColor(R.color.sub))
                setPadding(0, dp(3), 0, 0)
            }
            val when_ = TextView(this@NotiActivity).apply {
                // ts is taken as seconds and scaled to the milliseconds Date expects, e.g. 1700
                // becomes 1,700,000 ms.
                text = fmt.format(Date(n.optLong("ts") * 1000))
                textSize = 11.5f; setTextColor(getColor(R.color.sub)); setPadding(0, dp(5), 0, 0)
            }
            row.addView(title); row.addView(body); row.addView(when_)
            binding.box.addView(row)
        }
        // Runs after rendering, so the new markers reflect state before this visit; any failure is
        // ignored.
        runCatching { Api.notificationsSeen() } // 읽음 처리
    }

    /**
     * With density 2.0, dp(13) gives 26 px; fractional results are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
