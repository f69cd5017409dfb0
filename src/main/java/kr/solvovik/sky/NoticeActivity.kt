/*
 * Fetches the notice list in a coroutine and builds one card per entry in code, each with a title,
 * a date line and a body. onCreate inflates the binding, sets up the top bar and then starts load,
 * which runs on lifecycleScope so the request is cancelled along with the activity. On success the
 * count goes into the top bar subtitle and the container is refilled. On failure the empty view
 * shows the error text instead.
 */
package kr.solvovik.sky

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.solvovik.sky.databinding.ActivityNoticeBinding

/** Lists the notices fetched from the server as cards. */
class NoticeActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before load runs; the success and failure callbacks both read it.
     */
    private lateinit var binding: ActivityNoticeBinding
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Ui.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Bars.fit(binding.root, binding.topbar.root)
        binding.topbar.back.setOnClickListener { finish() }
        binding.topbar.topTitle.text = "공지사항"
        load()
    }

    /**
     * Converts dp to pixels and truncates, so at density 2.75, dp(15) is 41.25 and becomes 41.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun load() = lifecycleScope.launch {
        runCatching { Api.notices() }.onSuccess { r ->
            val arr = r.getJSONArray("notices")
            binding.topbar.topSub.text = "${arr.length()}건"
            // Clears the container first, so it holds only the cards from this response.
            binding.box.removeAllViews()
            // With zero notices the subtitle still reads "0건"; return@onSuccess leaves only this
            // lambda, not load.
            if (arr.length() == 0) { binding.empty.visibility = View.VISIBLE; return@onSuccess }
            binding.empty.visibility = View.GONE
            val fmt = SimpleDateFormat("yyyy.M.d", Locale.KOREA)
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                // A notice is pinned only when the field equals 1; if the field is missing, optInt
                // gives 0, so the notice is not pinned.
                val pinned = n.optInt("pinned") == 1
                val card = LinearLayout(this@NoticeActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.card_bg)
                    setPadding(dp(15), dp(14), dp(15), dp(14))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
                }
                card.addView(TextView(this@NoticeActivity).apply {
                    text = (if (pinned) "[중요] " else "") + n.optString("title")
                    textSize = 15f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(getColor(if (pinned) R.color.pri else R.color.txt))
                })
                card.addView(TextView(this@NoticeActivity).apply {
                    // ts is in seconds and Date takes milliseconds, so ts 1000 becomes 1,000,000
                    // ms.
                    text = fmt.format(Date(n.optLong("ts") * 1000))
                    textSize = 11.5f
                    setTextColor(getColor(R.color.sub))
                    setPadding(0, dp(3), 0, dp(9))
                })
                val body = TextView(this@NoticeActivity).apply {
                    text = n.optString("body")
                    textSize = 13.5f
                    setTextColor(getColor(R.color.txt))
                    setLineSpacing(dp(5).toFloat(), 1f)
                    // Pinned bodies are never truncated; other bodies stop at two lines and end
                    // with an ellipsis.
                    maxLines = if (pinned) Int.MAX_VALUE else 2
                    ellipsize = TextUtils.TruncateAt.END
                }
                card.addView(body)
                if (!pinned) {
                    // Non-pinned notices start collapsed; tapping the card toggles the full body.
                    val more = TextView(this@NoticeActivity).apply {
                        text = "더 보기"
                        textSize = 12.5f
                        setTextColor(getColor(R.color.pri2))
                        setPadding(0, dp(7), 0, 0)
                    }
                    card.addView(more)
                    card.setOnClickListener {
                        // The collapsed or expanded state lives only in body.maxLines, so the
                        // first tap expands the body and the next one collapses it.
                        val expand = body.maxLines != Int.MAX_VALUE
                        body.maxLines = if (expand) Int.MAX_VALUE else 2
                        more.text = if (expand) "접기" else "더 보기"
                    }
                }
                binding.box.addView(card)
            }
        }.onFailure {
            binding.empty.visibility = View.VISIBLE
            // Covers failures from Api.notices(); if the exception has no message, the fixed
            // Korean fallback is shown.
            binding.empty.text = it.message ?: "공지를 불러오지 못했습니다"
        }
    }
}
