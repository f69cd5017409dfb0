/*
 * A custom Android View draws region outlines parsed from tab-separated text and lets the user
 * pick cities by tapping. Callers feed it through setShapes and setCities, and parse builds the
 * shapes. When area is null, onDraw draws the whole map, and otherwise it zooms into one area;
 * either way it fits a Projection to the bounding box of the shapes being framed. Each draw
 * rebuilds hits, the list of tappable targets, and on touch-up pick searches that list while act
 * either toggles a key in picked or enters an area through show. Until onDraw has run at a nonzero
 * width, hits is empty and taps do nothing.
 */
package kr.solvovik.sky

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

class RegionMap @JvmOverloads constructor(
    ctx: Context,
    at: AttributeSet? = null,
) : View(ctx, at) {

    /**
     * Cities are placed with the same Projection as the outlines, so lat and lon must be in the
     * same degree units as the shape rings for chips to land inside their area.
     */
    data class City(
        val key: String,   // 고른 목록에 저장되는 키
        val name: String,  // 칩에 보이는 이름
        val area: String,  // 권역 이름
        val lat: Double,
        val lon: Double,
    )

    /**
     * Screen y grows downward, so latitude is subtracted: with scale 100 and offsetY 4000, lat 36
     * maps to y 400.
     */
    private class Projection(
        val scale: Float,
        val offsetX: Float,
        val offsetY: Float,
        val lonScale: Float,
    ) {
        fun projectX(lon: Float) = offsetX + lonScale * lon * scale
        fun projectY(lat: Float) = offsetY - scale * lat
    }

    /**
     * One tappable target recorded while drawing: city chips and area tags set rect, territories
     * set region, and only city chips set key.
     */
    private class Hit(
        val area: String?,
        val key: String?,     // 도시를 가리켰을 때 그 키
        val rect: RectF?,     // 도시 칩
        val region: Region?,  // 지역 영토
    )

    /**
     * Each ring is a flat array of alternating lon, lat values, so a ring of n points has length
     * 2n.
     */
    class Shape(val area: String, val name: String, val rings: List<FloatArray>)

    companion object {
        /** 한 줄에 "권역\t이름\t링[;링…]", 링은 공백으로 나눈 "경도,위도" 쌍 */
        fun parse(text: String): List<Shape> = text.trim().lines().mapNotNull { line ->
            val f = line.split("\t")
            if (f.size < 3) return@mapNotNull null
            val rings = f[2].split(";").mapNotNull { ring ->
                // 점이 3개보다 적은 링은 거른다
                val ps = ring.trim().split(" ").filter { it.isNotEmpty() }
                if (ps.size < 3) return@mapNotNull null
                FloatArray(ps.size * 2).also { a ->
                    ps.forEachIndexed { i, p ->
                        val c = p.split(",")
                        a[i * 2] = c[0].toFloat()
                        a[i * 2 + 1] = c[1].toFloat()
                    }
                }
            }
            if (rings.isEmpty()) null else Shape(f[0], f[1], rings)
        }
    }

    // 선택한 도시 리스트가 바뀌었을 때
    var onChange: (() -> Unit)? = null
    private var cities: List<City> = emptyList()
    private var shapes: List<Shape> = emptyList()
    /**
     * Insertion order is kept, and the set is public so callers can read the current choice after
     * onChange fires.
     */
    val picked = LinkedHashSet<String>()        // 고른 도시의 키

    // 안쪽을 누르면 그 권역으로 들어간다
    private var area: String? = null   // null=한국, "강원도"=그 권역
    var onArea: ((String?) -> Unit)? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    private val hits = ArrayList<Hit>()

    private val sea = Color.parseColor("#E9EFF8")       // 바다
    private val land = Color.WHITE
    private val hotBlue = Color.parseColor("#1D4ED8")   // 고른 도시
    private val softBlue = Color.parseColor("#BFD3FA")   // 고른 도시가 든 지역의 옅은 번짐
    private val border = Color.parseColor("#C9D4E6")
    private val ink = Color.parseColor("#243044")
    // 한국 북위 36° 근처로 경도를 줄여 모양을 바로잡는다
    private val lonScale = cos(Math.toRadians(36.0)).toFloat()

    private fun dpToPx(v: Float) = v * resources.displayMetrics.density

    /**
     * Replaces the selection wholesale and does not fire onChange.
     */
    fun setCities(list: List<City>, chosen: Collection<String>) {
        cities = list
        picked.clear()
        picked.addAll(chosen)
        invalidate()
    }

    fun setShapes(list: List<Shape>) {
        shapes = list
        invalidate()
    }

    /**
     * Fires onArea even when the area is unchanged; act also enters areas through here.
     */
    fun show(a: String?) {
        area = a
        onArea?.invoke(a)
        invalidate()
    }

    fun area(): String? = area

    /**
     * The box is measured in x = lon·lonScale and y = −lat, and the smaller of the two fit ratios
     * keeps the whole box inside the padding, centered. With pad 10, a 420×320 view and spans of 4
     * and 3, the scale is min(400/4, 300/3) = 100. Null means there were no points or the view is
     * not laid out yet.
     */
    private fun transform(list: List<Shape>, pad: Float): Projection? {
        var x0 = 1e9f; var x1 = -1e9f; var y0 = 1e9f; var y1 = -1e9f
        for (sh in list) for (r in sh.rings)
            for (i in r.indices step 2) {
                val x = r[i] * lonScale; val y = -r[i + 1]
                x0 = min(x0, x); x1 = max(x1, x); y0 = min(y0, y); y1 = max(y1, y)
            }
        if (x0 > x1 || width == 0) return null
        val w = width - 2 * pad; val h = height - 2 * pad
        val s = min(if (x1 - x0 < 1e-6f) 1f else w / (x1 - x0),
            if (y1 - y0 < 1e-6f) 1f else h / (y1 - y0))
        return Projection(s, pad + (w - (x1 - x0) * s) / 2 - x0 * s,
            pad + (h - (y1 - y0) * s) / 2 - y0 * s, lonScale)
    }

    /**
     * Every ring becomes its own closed subpath of one Path.
     */
    private fun pathOf(sh: Shape, t: Projection): Path {
        val p = Path()
        for (r in sh.rings) {
            for (i in r.indices step 2) {
                val x = t.projectX(r[i]); val y = t.projectY(r[i + 1])
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            p.close()
        }
        return p
    }

    /** 겹치는 상자를 떼어 놓는다 */
    private fun relax(rects: List<RectF>, rounds: Int = 160) {
        val m = dpToPx(4f)
        repeat(rounds) {
            for (i in rects.indices) for (j in i + 1 until rects.size) {
                val a = rects[i]; val b = rects[j]
                if (!RectF.intersects(a, b)) continue
                val dx = a.centerX() - b.centerX(); val dy = a.centerY() - b.centerY()
                val ox = (a.width() + b.width()) / 2 - Math.abs(dx)
                val oy = (a.height() + b.height()) / 2 - Math.abs(dy)
                if (ox < oy) {
                    val s = (ox / 2 + .5f) * if (dx >= 0) 1f else -1f
                    a.offset(s, 0f); b.offset(-s, 0f)
                } else {
                    val s = (oy / 2 + .5f) * if (dy >= 0) 1f else -1f
                    a.offset(0f, s); b.offset(0f, -s)
                }
            }
            // 가장자리 밖으로는 내보내지 않는다
            for (r in rects) {
                if (r.left < m) r.offset(m - r.left, 0f)
                if (r.right > width - m) r.offset(width - m - r.right, 0f)
                if (r.top < m) r.offset(0f, m - r.top)
                if (r.bottom > height - m) r.offset(0f, height - m - r.bottom)
            }
        }
    }

    /**
     * The clip to the view bounds means territory drawn off-screen cannot be hit.
     */
    private fun regionOf(p: Path) = Region().also { it.setPath(p, Region(0, 0, width, height)) }

    override fun onDraw(c: Canvas) {
        // Clearing here keeps the targets in step with what is on screen.
        hits.clear()
        c.drawColor(sea)
        if (shapes.isEmpty()) return
        if (area == null) drawKorea(c) else drawArea(c, area!!)
    }

    /** 한국 전체 — 지역을 누르면 그 권역으로 */
    private fun drawKorea(c: Canvas) {
        val t = transform(shapes, dpToPx(10f)) ?: return
        // These are the areas holding at least one picked city, and they get the tinted fill and
        // the heavy outline.
        val hotAreas = cities.filter { it.key in picked }.map { it.area }.toSet()
        for (sh in shapes) {
            val p = pathOf(sh, t)
            fill.color = if (sh.area in hotAreas) softBlue else land
            c.drawPath(p, fill)
            edge.color = border; edge.strokeWidth = dpToPx(.9f)
            c.drawPath(p, edge)
            // Territories go in draw order, and pick takes the last match, so a shape drawn later
            // wins where shapes overlap.
            hits.add(Hit(sh.area, null, null, regionOf(p)))
        }
        // 지역 경계를 진하게 — 여기를 누르면 그 안으로 들어간다는 눈
        for ((a, list) in shapes.groupBy { it.area }) {
            // The shapes of one area are merged so the thicker area outline is stroked over the
            // thin per-shape edges.
            val p = Path(); list.forEach { p.addPath(pathOf(it, t)) }
            edge.color = if (a in hotAreas) hotBlue else 0xFF93A9C9.toInt()
            edge.strokeWidth = dpToPx(if (a in hotAreas) 2.4f else 1.5f)
            c.drawPath(p, edge)
        }
        // 권역 이름표 — 도시가 있으면 그 도시들의 가운데, 없으면 영토 가운데에 두고 겹치는 것은 떼어 놓는다
        val groups = shapes.groupBy { it.area }
        val tags = ArrayList<Triple<String, String, RectF>>()
        for ((a, list) in groups) {
            val mine = cities.filter { it.area == a }
            val n = mine.count { it.key in picked }
            val sub = if (n > 0) "${n}곳 고름" else ""
            val cx: Float; val cy: Float
            if (mine.isEmpty()) {
                // Only the first shape's bounds are used, so an area split into several shapes is
                // labeled at its first piece.
                val bb = RectF(); pathOf(list.first(), t).computeBounds(bb, true)
                cx = bb.centerX(); cy = bb.centerY()
            } else {
                cx = mine.map { t.projectX(it.lon.toFloat()) }.average().toFloat()
                cy = mine.map { t.projectY(it.lat.toFloat()) }.average().toFloat()
            }
            tags.add(Triple(a, sub, tagBox(a, sub, cx, cy)))
        }
        // Tags are added to hits only after relax moves them, so the hit boxes match the drawn
        // positions.
        relax(tags.map { it.third })
        for ((a, sub, box) in tags) {
            nameTag(c, a, sub, box, sub.isNotEmpty())
            hits.add(Hit(a, null, box, null))
        }
    }

    private fun tagBox(name: String, sub: String, cx: Float, cy: Float): RectF {
        label.textSize = dpToPx(13f)
        // The box takes the wider of the two lines plus 22dp, and it is 44dp tall when there is a
        // second line or 34dp without one.
        val w = maxOf(label.measureText(name), label.measureText(sub)) + dpToPx(22f)
        val h = dpToPx(if (sub.isEmpty()) 34f else 44f)
        return RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
    }

    private fun nameTag(c: Canvas, name: String, sub: String, r: RectF, hot: Boolean) {
        val cx = r.centerX(); val cy = r.centerY()
        fill.color = if (hot) hotBlue else land
        // A corner radius of half the height turns the box into a pill.
        c.drawRoundRect(r, r.height() / 2, r.height() / 2, fill)
        edge.color = if (hot) hotBlue else border
        edge.strokeWidth = dpToPx(1.2f)
        c.drawRoundRect(r, r.height() / 2, r.height() / 2, edge)
        label.color = if (hot) land else ink
        label.textSize = dpToPx(13f)
        if (sub.isEmpty()) c.drawText(name, cx, cy + dpToPx(4.5f), label)
        else {
            c.drawText(name, cx, cy - dpToPx(2f), label)
            label.textSize = dpToPx(11f)
            c.drawText(sub, cx, cy + dpToPx(13f), label)
        }
    }

    /** 한 권역 — 도시를 누른다. 나머지 국토는 연한 면으로 깔고 그 위에 권역을 둔다 */
    private fun drawArea(c: Canvas, a: String) {
        val mine = shapes.filter { it.area == a }
        // The projection is fitted to this area alone, so the other areas share it and mostly fall
        // outside the view, where regionOf clips them.
        val t = transform(mine, dpToPx(14f)) ?: return
        // 이 권역을 제외한 국토를 연한 면으로
        for (sh in shapes.filter { it.area != a }) {
            val p = pathOf(sh, t)
            fill.color = 0xFFF4F7FC.toInt()
            c.drawPath(p, fill)
            // Other areas remain tappable to switch to them. This area gets no territory hit, so a
            // tap inside it that misses a chip falls through to the nearest-chip check.
            hits.add(Hit(sh.area, null, null, regionOf(p)))
        }
        // 이 권역
        for (sh in mine) {
            val p = pathOf(sh, t)
            fill.color = land
            c.drawPath(p, fill)
            edge.color = 0xFF93A9C9.toInt(); edge.strokeWidth = dpToPx(1.4f)
            c.drawPath(p, edge)
        }
        // 도시 칩 — 위치를 받았으니, 그 자리에 둔다
        label.textSize = dpToPx(13f)
        val h = dpToPx(38f)
        val chips = cities.filter { it.area == a }.map { city ->
            val cx = t.projectX(city.lon.toFloat())
            val cy = t.projectY(city.lat.toFloat())
            val w = label.measureText(city.name) + dpToPx(24f)
            city to RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
        }
        // Chips are nudged off their true positions only as far as needed to stop them touching.
        relax(chips.map { it.second })   // 붙어 있으면 따로 읽을 수가 없다
        for ((city, r) in chips) {
            val hot = city.key in picked
            fill.color = if (hot) hotBlue else land
            c.drawRoundRect(r, r.height() / 2, r.height() / 2, fill)
            edge.color = if (hot) hotBlue else border
            edge.strokeWidth = dpToPx(if (hot) 2.0f else 1.2f)
            c.drawRoundRect(r, r.height() / 2, r.height() / 2, edge)
            label.color = if (hot) land else ink
            label.textSize = dpToPx(13f)
            c.drawText(city.name, r.centerX(), r.centerY() + dpToPx(4.5f), label)
            // The Hit keeps the relaxed rect, so taps match the drawn chip.
            hits.add(Hit(a, city.key, r, null))
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        // Returning true on down is what makes the view receive the matching up event.
        if (e.action == MotionEvent.ACTION_DOWN) return true
        if (e.action == MotionEvent.ACTION_UP) {
            act(pick(e.x, e.y))
            performClick()   // 접근성: 누르는 동작을 클릭으로도 알린다
            return true
        }
        return super.onTouchEvent(e)
    }

    override fun performClick(): Boolean = super.performClick()

    /** 손끝 반경만큼 떨어져 있어도 가장 가까운 것을 고른다 — 정확히 찍지 않아도 된다 */
    private fun pick(x: Float, y: Float): Hit? {
        val grab = dpToPx(10f)
        fun d(h: Hit): Float {
            val rc = h.rect!!
            return Math.hypot((x - rc.centerX()).toDouble(), (y - rc.centerY()).toDouble()).toFloat()
        }
        // 칩이 먼저 — 권역 영토 안에 파묻혀 있어도 집어낼 수 있게
        hits.filter { it.rect != null }.filter {
            val r = it.rect!!
            x >= r.left - grab && x <= r.right + grab && y >= r.top - grab && y <= r.bottom + grab
        }.minByOrNull(::d)?.let { return it }
        // 그 다음은 나중에 그린 영토부터 — 그 경계 안에서 찍힌 것
        hits.lastOrNull { it.region?.contains(x.toInt(), y.toInt()) == true }
            ?.let { return it }
        // 그래도 안 맞으면 가장 가까운 칩을 일정 거리 안에서만 고른다
        val near = dpToPx(46f)
        return hits.filter { it.rect != null }.minByOrNull(::d)?.takeIf { d(it) <= near }
    }

    private fun act(h: Hit?) {
        if (h == null) return
        val k = h.key
        if (k != null) {                        // 도시 — 고르거나 푼다
            // remove returns false when the key is absent, so one tap toggles the key in or out.
            if (!picked.remove(k)) picked.add(k)
            onChange?.invoke()
        } else if (h.area != null) {            // 지역 — 안으로 들어간다
            show(h.area)
        }
        // Needed after a toggle to repaint the chip; show already invalidates for areas.
        invalidate()
    }
}
