/*
 * Shows a ranking screen built from one server response. onCreate sets up the top bar and calls
 * load, which fetches Api.ranking once and fills three areas from the JSON: the current member's
 * summary from "me", one card per "ranking" entry built by rankRow, and the scoring rules from
 * "rule_desc". rankRow receives the current member's id so that the matching card is highlighted.
 * Any exception thrown while fetching or drawing ends up as the text of myDetail.
 */
package kr.solvovik.sky

import android.os.Bundle
import android.view.Gravity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivityRankBinding

/** 순위표 화면 — 서버의 순위 목록, 내 순위와 점수 기준을 보여준다. */
class RankActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRankBinding
    override fun attachBaseContext(base: android.content.Context) =
        super.attachBaseContext(Ui.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRankBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Bars.fit(binding.root, binding.topbar.root)
        binding.topbar.back.setOnClickListener { finish() }
        binding.topbar.topTitle.text = "순위표"
        load()
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. For example, at
     * density 2.75, dp(7) is 19.25 and becomes 19 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     * Fields read with optInt fall back to 0 when absent, so only the two getJSONArray calls can
     * make parsing fail.
     */
    private fun load() = lifecycleScope.launch {
        // mapCatching also catches the JSONException from getJSONArray when "ranking" or
        // "rule_desc" is missing. A missing "rule_desc" fails only after the rank rows are drawn,
        // so those rows stay on screen.
        runCatching { Api.ranking() }.mapCatching { j ->
            val arr = j.getJSONArray("ranking")
            // The member count shown in the subtitle is the length of the ranking array, not a
            // separate server field.
            binding.topbar.topSub.text = "회원 ${arr.length()}명"
            val me = j.optJSONObject("me")
            // Without a "me" object, the three summary views keep their layout text and every card
            // is compared against member id 0.
            if (me != null) {
                binding.myRank.text = "${me.optInt("rank")}등"
                binding.myScore.text = "${me.optInt("score")}점"
                val cancel = me.optInt("cancel")
                // The cancel and no-show parts are appended only when their counts are above zero.
                // For example, cancel 2 and noshow 0 gives " · 불가 2건" with no no-show part.
                val cancelTxt = if (cancel > 0) " · 불가 ${me.optInt("cancel")}건" else ""
                binding.myDetail.text =
                    "신단가 ${me.optInt("post_new")}건 · 중단가 ${me.optInt("post_mid")}건 · " +
                        "구단가 ${me.optInt("post_old")}건\n" +
                        "완료 ${me.optInt("done")}건 · 지급 ${me.optInt("paid")}건$cancelTxt" +
                        if (me.optInt("noshow") > 0) " · 노쇼 ${me.optInt("noshow")}건" else ""
            }
            // The old cards are cleared before the new ones are added, so a repeated load replaces
            // the rows instead of stacking them. Each card is compared against the "me" member id,
            // or 0 when "me" is absent.
            binding.box.removeAllViews()
            (0 until arr.length()).forEach { i -> binding.box.addView(rankRow(arr.getJSONObject(i), me?.optInt("member") ?: 0)) }

            // 순위 계산 기준 — 서버의 rule_desc 그대로
            binding.rule.removeAllViews()
            val rd = j.getJSONArray("rule_desc")
            (0 until rd.length()).forEach { i ->
                val d = rd.getJSONObject(i)
                val r = android.widget.LinearLayout(this@RankActivity).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    setPadding(0, dp(7), 0, dp(7))
                }
                r.addView(android.widget.TextView(this@RankActivity).apply {
                    text = d.optString("what"); textSize = 13.5f
                    setTextColor(getColor(R.color.txt))
                    // A width of 0 with weight 1.1 here and 0.55 on the point column splits the
                    // row about 2:1, because 1.1/1.65 is two thirds.
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1.1f)
                })
                val point = d.optString("point")
                r.addView(android.widget.TextView(this@RankActivity).apply {
                    text = point; textSize = 13.5f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    // Only the leading character picks the colour. For example, "-5" is red, while
                    // "+3" and "3" use the ok colour.
                    setTextColor(getColor(if (point.startsWith("-")) R.color.red else R.color.ok))
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 0.55f)
                    gravity = Gravity.END
                })
                binding.rule.addView(r)
                binding.rule.addView(android.widget.TextView(this@RankActivity).apply {
                    text = d.optString("why"); textSize = 12f
                    setTextColor(getColor(R.color.sub))
                    setPadding(0, 0, 0, dp(4))
                })
            }
        }.onFailure { e -> binding.myDetail.text = e.message ?: "순위를 불러오지 못했습니다" }
    }

    private fun rankRow(r: org.json.JSONObject, meId: Int): android.widget.LinearLayout {
        // The card is "mine" when its member id equals meId. That choice sets the background, the
        // selected state and the "(나)" suffix on the name.
        val mine = r.optInt("member") == meId
        val rank = r.optInt("rank")
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(if (mine) R.drawable.plan_bg else R.drawable.card_bg)
            isSelected = mine
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2)
                .apply { bottomMargin = dp(8) }
            // 등수 — 상위 3위는 크게, 강조색으로
            addView(android.widget.TextView(this@RankActivity).apply {
                text = when (rank) { 1 -> "1"; 2 -> "2"; 3 -> "3"; else -> rank.toString() }
                // Any rank of 3 or less gets the large accent style, including 0 when "rank" is
                // missing.
                textSize = if (rank <= 3) 20f else 16f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(getColor(if (rank <= 3) R.color.acc else R.color.sub))
                gravity = Gravity.CENTER
                // The rank column is a fixed 40 dp wide. The weighted middle column takes the
                // remaining width, and the score keeps its natural width at the right end.
                layoutParams = android.widget.LinearLayout.LayoutParams(dp(40), -2)
            })
            // 이름 + 지역 + 실적
            addView(android.widget.LinearLayout(this@RankActivity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f)
                addView(android.widget.TextView(this@RankActivity).apply {
                    text = r.optString("name") + if (mine) "  (나)" else ""
                    textSize = 15f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setTextColor(getColor(R.color.txt))
                })
                addView(android.widget.TextView(this@RankActivity).apply {
                    text = "${r.optString("region")} · 발주 ${r.optInt("post")}건 · 완료 ${r.optInt("done")}건"
                    textSize = 12.3f
                    setTextColor(getColor(R.color.sub))
                })
            })
            addView(android.widget.TextView(this@RankActivity).apply {
                text = "${r.optInt("score")}점"
                textSize = 17f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(getColor(R.color.pri))
            })
        }
    }
}
