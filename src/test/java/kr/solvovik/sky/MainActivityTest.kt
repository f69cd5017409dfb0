/*
 * Tests the home screen against the demo backend with a saved demo login. open starts MainActivity
 * and waits for the order list to fill, and rows forces a layout so each order row can be read.
 * The tests compare rows with Api.orders, take and apply from rows, follow each tab to the
 * activity it starts, and check that a granted location is sent once and its answered region
 * shown. Two tests reset private static state by reflection because that state outlives a single
 * test.
 */
package kr.solvovik.sky

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun login() {
        Demo.enable()
        Auth.save(RuntimeEnvironment.getApplication(), "demo", "아자스카이", 1)
    }

    /** Lays the list out tall enough that every row is bound, then returns the rows. */
    private fun rows(a: MainActivity): List<View> {
        // RecyclerView makes child views only for rows that fit, hence the exact, very tall
        // measure spec.
        val l = a.findViewById<RecyclerView>(R.id.list)
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        l.layout(0, 0, 1080, 20000)
        // With a 20000-pixel height, childCount equals the item count as long as all rows fit in
        // it.
        return (0 until l.childCount).map { l.getChildAt(it) }
    }

    private fun open(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the adapter reports at least one item; a null adapter counts as zero.
        until { (a.findViewById<RecyclerView>(R.id.list).adapter?.itemCount ?: 0) > 0 }
        return a
    }

    @Test
    fun loggedInSeesOpenOrders() {
        val open = runBlocking { Api.orders() }
        val a = open()
        until { a.findViewById<TextView>(R.id.who).text.contains("아자스카이") }
        val rs = rows(a)
        assertEquals(open.size, rs.size)
        // Row titles show each order's region, in the same order that Api.orders returns them.
        assertEquals(open.map { it.region }, rs.map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
        // Demo's member is approved, so the approval notice stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.approveNotice).visibility)
        val unseen = runBlocking { Api.boot() }.optInt("unseen")
        // The bell reads 알림 alone when nothing is unseen, and appends the count otherwise.
        assertEquals(if (unseen > 0) "알림 $unseen" else "알림", a.findViewById<TextView>(R.id.bell).text.toString())
    }

    @Test
    fun takeFromListAssignsAndApplyCanBeWithdrawn() {
        // One a day: an earlier test's first-come take would block every first-come row, so that day is forgotten.
        Demo::class.java.getDeclaredField("tookToday").apply { isAccessible = true }.setBoolean(null, false)
        val before = runBlocking { Api.orders() }
        val a = open()
        fun title(r: View) = r.findViewById<TextView>(R.id.title).text.toString()
        fun take(region: String) = rows(a).first { title(it) == region }.findViewById<Button>(R.id.take)
        fun regionWith(vararg labels: String) = rows(a).map { it.findViewById<Button>(R.id.take) to title(it) }
            .firstOrNull { (t, _) -> t.visibility == View.VISIBLE && t.isEnabled && t.text in labels }?.second
        // Fetches the order's current state from the API, using the id it had in the list before
        // any take.
        fun order(region: String) = runBlocking { Api.order(before.first { it.region == region }.id) }

        // 바로 받기: a first-come order is assigned at once and leaves the open list.
        val r1 = regionWith("바로 받기") ?: error("no first-come order left to take")
        take(r1).performClick()
        until { ShadowToast.getTextOfLatestToast() == "지원 즉시 배차가 확정되었습니다" }
        assertEquals("assigned", order(r1).status)
        // Assigned orders drop out of the open list, so the row disappears after the toast.
        until { rows(a).none { title(it) == r1 } }

        // An order the poster picks from: apply, then withdraw from the same row.
        val r2 = regionWith("지원하기", "지원 취소") ?: error("no order to apply for")
        // The row may already show 지원 취소 from an earlier apply, so only a 지원하기 button is clicked.
        if (take(r2).text == "지원하기") take(r2).performClick()
        until { order(r2).applied && take(r2).text == "지원 취소" }
        take(r2).performClick()
        until { ShadowToast.getTextOfLatestToast() == "지원을 취소했습니다" && take(r2).text == "지원하기" }
        assertTrue(!order(r2).applied)
    }

    @Test
    fun tabsOpenTheirScreens() {
        val a = open()
        assertTrue(a.findViewById<View>(R.id.tabOrders).isSelected)
        mapOf(
            R.id.tabMine to MyActivity::class.java, R.id.tabNotice to NoticeActivity::class.java,
            R.id.tabRank to RankActivity::class.java, R.id.tabMe to MeActivity::class.java,
            R.id.btnPost to PostActivity::class.java, R.id.bell to NotiActivity::class.java,
        ).forEach { (id, cls) ->
            a.findViewById<View>(id).performClick()
            // Each click must start exactly that activity; nextStartedActivity also removes it, so
            // the next click's check sees only its own start.
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun allowedLocationIsReportedAndItsRegionShown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("network",
            Location("network").apply { latitude = 37.2; longitude = 126.83; time = System.currentTimeMillis() })
        // Where sends at most once per 5 minutes per process: an earlier test's send is forgotten.
        Where::class.java.getDeclaredField("lastSent").apply { isAccessible = true }.setLong(null, 0L)
        // Private field read by reflection so the test can see the region the screen stored.
        val here = MainActivity::class.java.getDeclaredField("here").apply { isAccessible = true }
        val a = open()
        // Only Where's answer to Api.setWhere sets here (Demo reports 화성).
        until { here.get(a) == "화성" }
        assertTrue(a.findViewById<TextView>(R.id.who).text.endsWith(" · 화성"))

        // Within the gap nothing more is sent.
        var again = false
        Where.sync(a) { again = true }
        // Gives any sync that did start time to call back before the flag is checked.
        Thread.sleep(200)
        assertFalse(again)
    }
}
