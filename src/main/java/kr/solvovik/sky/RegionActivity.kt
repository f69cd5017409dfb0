/*
 * Lets the user choose notification regions. On create, it parses map outlines from a raw resource
 * in the background and fetches the current settings through Api.boot, feeding both into the map
 * view. Map callbacks and the nationwide switch all route to drawSummary, which rebuilds both
 * texts from allOn, the open area and the picked set. Back closes an open area before leaving, and
 * save sends allOn with the picked keys.
 */
package kr.solvovik.sky

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.solvovik.sky.databinding.ActivityRegionBinding

/**
 * 알림 받을 지역 — 지도에서 권역을 누르면 시가 펼쳐지고, 고른 곳을 저장 버튼으로 보냅니다.
 * "전국" 스위치(noti_all)를 켜면 지도는 비활성됩니다.
 */
class RegionActivity : AppCompatActivity() {
  private lateinit var b: ActivityRegionBinding
  /**
   * Mirrors the nationwide switch. load sets it from the server value before updating the switch.
   */
  private var allOn = false

  override fun attachBaseContext(base: Context) = super.attachBaseContext(Ui.wrap(base))

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    b = ActivityRegionBinding.inflate(layoutInflater)
    setContentView(b.root)
    Bars.fit(b.root, b.topbar.root, b.bottomBar)
    b.topbar.topTitle.text = "알림 받을 지역"
    b.topbar.back.setOnClickListener { back() }

    b.map.onChange = { drawSummary() }
    b.map.onArea = { drawSummary() }

    b.save.setOnClickListener { save() }
    b.allOn.setOnCheckedChangeListener { _, on ->
      allOn = on
      b.map.isEnabled = !on               // 전국이면 지도는 비활성(시각 구분)
      b.map.alpha = if (on) 0.35f else 1f
      drawSummary()
    }

    loadMap()
    load()
  }

  // 지도 경계 데이터는 메인 스레드 밖에서 파싱 — 실패하면 빈 목록.
  private fun loadMap() = lifecycleScope.launch {
    // Parsing runs on Dispatchers.Default. Any failure, including the resource read, yields an
    // empty list, so setShapes still runs.
    val shapes = withContext(Dispatchers.Default) {
      runCatching {
        resources.openRawResource(R.raw.korea_map).bufferedReader().use { RegionMap.parse(it.readText()) }
      }.getOrDefault(emptyList())
    }
    b.map.setShapes(shapes)
  }

  /**
   * With an area open, back returns the map to the whole-country view instead of closing the
   * screen.
   */
  override fun onBackPressed() { if (b.map.area() != null) b.map.show(null) else super.onBackPressed() }
  private fun back() { if (b.map.area() != null) b.map.show(null) else finish() }

  private fun load() = lifecycleScope.launch {
    runCatching { Api.boot() }.onSuccess { bt ->
      val me = bt.getJSONObject("me")
      allOn = me.optInt("noti_all") == 1
      // Example: "a, b,,null" becomes [a, b] after trimming and dropping blanks and the literal
      // "null".
      val sel = me.optString("noti_regions").split(",").map { it.trim() }
        .filter { it.isNotEmpty() && it != "null" }

      // 권역별 시 목록을 지도용 한 목록으로 펼칩니다.
      val cs = mutableListOf<RegionMap.City>()
      val areas = bt.optJSONArray("areas")
      // A missing areas array gives zero iterations, so the !! below only runs when areas is
      // non-null.
      for (i in 0 until (areas?.length() ?: 0)) {
        val a = areas!!.getJSONObject(i)
        val citiesArr = a.getJSONArray("cities")
        for (j in 0 until citiesArr.length()) {
          val c = citiesArr.getJSONObject(j)
          cs += RegionMap.City(c.getString("key"), c.getString("name"), a.getString("area"),
                               c.optDouble("lat"), c.optDouble("lon"))
        }
      }
      b.map.setCities(cs, sel)
      b.allOn.isChecked = allOn
      // The switch listener fires only when the checked state changes, so these lines apply the
      // map state even when it does not.
      b.map.isEnabled = !allOn
      b.map.alpha = if (allOn) 0.35f else 1f
      drawSummary()
    }.onFailure { toast(it.message ?: "지역을 불러오지 못했습니다") }
  }

  private fun drawSummary() {
    b.topbar.topSub.text = if (allOn) "전국"
      else if (b.map.area() == null) "권역을 누르면 시가 펼쳐집니다"
      else "${b.map.area()} · 시를 누르세요 · ‹ 로 전국"
    b.summary.text = if (allOn) "전국 — 어디서 난 오더든 울립니다"
      else if (b.map.picked.isEmpty()) "아직 고른 곳이 없습니다" else "고른 곳 ${b.map.picked.size}곳"
  }

  private fun save() = lifecycleScope.launch {
    // The picked set is copied into a list for the request, and the screen finishes only after a
    // successful save.
    runCatching { Api.setNoti(allOn, b.map.picked.toList()) }
      .onSuccess { toast("알림 지역을 저장했습니다"); finish() }
      .onFailure { toast(it.message ?: "저장하지 못했습니다") }
  }

  private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
