/*
 * Settings screen for the app's look, text scale, alert sound, alert switches and a summary of
 * which regions trigger alerts. onCreate binds the layout, seeds each switch from Notif and writes
 * every change straight back to Notif, so nothing waits for the screen to close. onResume
 * refreshes the headset line and loads region data through Api.boot, caching cities so drawNoti
 * can turn region keys into names. Tapping a sound stores it, plays a preview through the single
 * player field and rebuilds the list; player is released before each new preview and in onDestroy.
 */
package kr.solvovik.sky

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kr.solvovik.sky.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    /**
     * Resource lookups in this activity go through the context returned by Ui.wrap, and the mode
     * and scale chips call recreate so the activity passes through here again.
     */
    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(Ui.wrap(base))
    private lateinit var b: ActivitySettingsBinding
    private var player: MediaPlayer? = null
    /**
     * Key of the chosen sound; draw compares each Notif.SOUNDS key with it to mark one row, so an
     * empty value marks none.
     */
    private var picked = ""

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        Bars.fit(b.root, b.topbar.root)
        b.topbar.back.setOnClickListener { finish() }
        b.topbar.topTitle.text = "알림 설정"
        b.topbar.topSub.text = "소리를 누르면 들어볼 수 있습니다"
        buildLook()
        b.pickRegion.setOnClickListener { startActivity(Intent(this, RegionActivity::class.java)) }

        // picked has to be set before draw runs below, or no row would be highlighted on first
        // layout.
        picked = Notif.current(this).key
        b.vib.isChecked = Notif.vibrate(this)
        b.vib.setOnCheckedChangeListener { _, v -> Notif.setVibrate(this, v) }
        b.spk.isChecked = Notif.forceSpeaker(this)
        // The status line depends on forceSpeaker, so it is redrawn on every toggle.
        b.spk.setOnCheckedChangeListener { _, v ->
            Notif.setForceSpeaker(this, v); showSpkState()
        }
        b.watch.isChecked = Notif.watch(this)
        b.watch.setOnCheckedChangeListener { _, v -> Notif.setWatch(this, v) }
        b.test.setOnClickListener {
            Notif.show(this, "영통 새 오더", "5층 옥상 실외기 양중 · 280,000원", 1)
        }
        showSpkState()
        draw()
    }

    // ── 외관 ─────────────────────────────────────────────
    private fun buildLook() {
        // lateinit lets the callback read mode.value, because the lambda is written before the
        // Chips object is assigned.
        lateinit var mode: Chips
        mode = Chips(this, b.rowMode, cols = 3) {
            Ui.setMode(this, mode.value)
            recreate()
        }
        mode.build(listOf(Chips.Item("system", "폰 설정대로"), Chips.Item("light", "밝게"),
            Chips.Item("dark", "어둡게")), Ui.mode(this))

        lateinit var size: Chips
        size = Chips(this, b.rowScale, cols = 3) {
            // A value that does not parse as a number falls back to scale 1.
            Ui.setScale(this, size.value.toFloatOrNull() ?: 1f); recreate()
        }
        // The stored scale snaps to the nearest preset at or below it: 1.2 selects "1.15", 1.35
        // selects "1.3", and 0.9 selects "1.0".
        val cur = Ui.scale(this)
        size.build(listOf(Chips.Item("1.0", "보통"), Chips.Item("1.15", "크게"), Chips.Item("1.3", "아주 크게")),
            when { cur >= 1.3f -> "1.3"; cur >= 1.15f -> "1.15"; else -> "1.0" })
    }

    /**
     * This also runs on return from RegionActivity, so the region summary reflects any change made
     * there.
     */
    override fun onResume() { super.onResume(); showSpkState(); loadNoti() }

    // ── 지역 알림 ───────────────────────────────────────────
    private var myRegion = ""
    private val regionsOn = linkedSetOf<String>()
    private var allOn = false
    private var cities: List<Triple<String, String, String>> = emptyList() // key, name, area

    /**
     * Only an exception thrown by Api.boot reaches onFailure; on that path regionsOn and cities
     * keep their earlier contents.
     */
    private fun loadNoti(): Job = lifecycleScope.launch {
        runCatching { Api.boot() }.onSuccess { d ->
            val me = d.getJSONObject("me")
            allOn = me.optInt("noti_all") == 1
            myRegion = me.optString("region")
            regionsOn.clear()
            // noti_regions is a comma list, so "a, ,null,b,a" yields a then b; the linked set
            // drops the repeat and keeps the order.
            me.optString("noti_regions").split(",").map { it.trim() }
                .filter { it.isNotEmpty() && it != "null" }.forEach { regionsOn.add(it) }
            val list = mutableListOf<Triple<String, String, String>>()
            val areas = d.optJSONArray("areas")
            // Each city is stored with its parent area name as the third element. Without an areas
            // array, cities stays empty and cityName shows raw keys.
            if (areas != null) for (i in 0 until areas.length()) {
                val a = areas.getJSONObject(i); val cs = a.getJSONArray("cities")
                for (j in 0 until cs.length()) { val c = cs.getJSONObject(j)
                    list += Triple(c.getString("key"), c.getString("name"), a.getString("area")) }
            }
            cities = list
            drawNoti()
        }.onFailure { b.notiPicked.text = "지역을 불러오지 못했습니다" }
    }

    private fun drawNoti() {
        // allOn outranks any chosen regions, and an empty choice falls back to naming the home
        // region.
        b.notiPicked.text = when {
            allOn -> "전국 — 어디서 난 오더든 울립니다"
            regionsOn.isEmpty() -> "아직 안 고르셨습니다 · 지금은 가입 지역(${cityName(myRegion)}) 오더만 울립니다"
            else -> regionsOn.joinToString(" · ") { cityName(it) }
        }
    }
    /**
     * An unknown key is returned as is, for example while cities has not loaded yet.
     */
    private fun cityName(key: String) = cities.find { it.first == key }?.second ?: key
    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    private fun showSpkState() {
        val live = Notif.headsetConnected(this)
        b.spkState.text = when {
            live && Notif.forceSpeaker(this) -> "지금 이어폰 연결됨 · 폰에서도 울립니다"
            live -> "지금 이어폰 연결됨 · 이어폰으로만 울립니다"
            else -> "지금 이어폰이 연결돼 있지 않습니다"
        }
    }

    override fun onDestroy() { super.onDestroy(); stop() }
    /**
     * Errors are ignored and player is cleared either way, so preview and onDestroy can both call
     * this repeatedly.
     */
    private fun stop() { runCatching { player?.stop(); player?.release() }; player = null }

    /** 고른 소리를 미리 들려줍니다. */
    private fun preview(s: Notif.Sound) {
        stop()
        val uri = Notif.uriOf(this, s) ?: return
        runCatching {
            player = MediaPlayer.create(this, uri)?.also {
                // On completion the player is only stopped; release waits for the next stop call.
                it.setOnCompletionListener { p -> p.stop() }; it.start()
            }
        }
    }

    /**
     * Converts dp to whole pixels by truncation: 15 at density 2.75 gives 41.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Every row is rebuilt from scratch on each tap. In the layout params, -1 and -2 are
     * MATCH_PARENT and WRAP_CONTENT, and weight 1 lets the text column fill the width left by the
     * status label.
     */
    private fun draw() {
        b.box.removeAllViews()
        for (s in Notif.SOUNDS) {
            val on = s.key == picked
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(if (on) R.drawable.plan_bg else R.drawable.card_bg)
                isSelected = on; setPadding(dp(15), dp(13), dp(15), dp(13))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }
                setOnClickListener {
                    picked = s.key; Notif.setSound(this@SettingsActivity, s.key)
                    preview(s); draw()
                }
            }
            val txt = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            txt.addView(TextView(this).apply {
                text = s.label; textSize = 15f; setTextColor(getColor(if (on) R.color.pri else R.color.txt))
                if (on) setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            txt.addView(TextView(this).apply {
                text = s.desc; textSize = 12.3f; setTextColor(getColor(R.color.sub))
                setPadding(0, dp(2), 0, 0)
            })
            row.addView(txt)
            row.addView(TextView(this).apply {
                text = if (on) "선택됨" else "▶ 듣기"
                textSize = 12.5f; setTextColor(getColor(if (on) R.color.ok else R.color.pri2))
            })
            b.box.addView(row)
        }
    }
}
