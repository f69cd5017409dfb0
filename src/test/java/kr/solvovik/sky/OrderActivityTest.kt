/*
 * Drives OrderActivity under Robolectric against Demo, which is switched on before every test, and
 * checks Demo's order rules directly through Api. Helpers open the screen with the order id in the
 * "id" extra, find buttons by their exact text inside the actions container, and poll with until
 * because loading and redrawing happen asynchronously. Tests that change a seeded order step it
 * back at the end (for example to done) so the other tests start from the same data. The poster
 * test swaps Demo for a local HTTP server through onLocalServer and asserts Demo.on stays false.
 */
package kr.solvovik.sky

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderActivityTest {
    @Before
    fun demo() = Demo.enable()

    /**
     * setup() takes the activity through create, start and resume, so the order load has begun
     * before the test looks at the screen.
     */
    private fun open(id: Int): OrderActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), OrderActivity::class.java).putExtra("id", id)
        return Robolectric.buildActivity(OrderActivity::class.java, i).setup().get()
    }

    private fun buttons(v: View) = views(v).filterIsInstance<Button>()
    /**
     * Searches only the actions container and matches the whole label; a null result is used both
     * to wait for a button and to assert that a step is no longer offered.
     */
    private fun button(a: OrderActivity, label: String) = buttons(a.b.actions).firstOrNull { it.text == label }
    private fun click(a: OrderActivity, label: String) {
        // The actions are drawn only after the order loads, so the wait must come first; the !! on
        // the next line relies on it.
        until("button $label") { button(a, label) != null }
        button(a, label)!!.performClick()
    }
    private fun badge(a: OrderActivity) = a.b.badge.text.toString()
    private fun info(a: OrderActivity) = texts(a.b.info).joinToString(" ")
    /**
     * Reads the stored order again through Api, so the assertions check what was saved rather than
     * what the screen shows.
     */
    private fun order(id: Int) = runBlocking { Api.order(id) }

    /** The open sheet's text fields, top to bottom. */
    private fun sheet(): Pair<Dialog, List<EditText>> {
        // getLatestDialog returns the most recently shown dialog, so this must be called right
        // after the click that opens the sheet; its EditTexts come back in view order under
        // R.id.sheetBox.
        val d = ShadowDialog.getLatestDialog()
        return d to views(d.findViewById(R.id.sheetBox)).filterIsInstance<EditText>()
    }

    @Test
    fun takerAppliesStartsAndFinishesWithAChangedPrice() {
        // 2 is another member's order that the poster picks from, with no entry conditions.
        val a = open(2)
        // Either button counts as drawn, so the test passes whether or not an application is
        // already recorded; only when the apply button is offered does it click it and check the
        // toast.
        until("open order drawn") { button(a, "지원하기") != null || button(a, "지원 취소") != null }
        button(a, "지원하기")?.let {
            it.performClick()
            until("apply msg") { ShadowToast.getTextOfLatestToast() == "지원했습니다. 발주자가 확인하면 알림이 갑니다" }
        }
        until("applied") { button(a, "지원 취소") != null }
        assertTrue(order(2).applied)

        // The poster picks this member (Demo's poster side); the screen reloads as the app does.
        runBlocking { Api.assign(2, 1) }
        // The assignment is made through Api, outside the screen, so load() is called by hand to
        // redraw before the start button is looked for.
        a.load()
        click(a, "작업 시작")
        until("working") { badge(a) == "진행중" }
        assertEquals("working", order(2).status)

        click(a, "작업 완료")
        val (d, f) = sheet()
        // The first field takes the final amount and the last the note; the final amount of 450000
        // is expected to set priceChanged.
        f.first().setText("450000"); f.last().setText("자재 추가")
        d.findViewById<Button>(R.id.sheetDone).performClick()
        until("done") { badge(a).startsWith("완료") }
        // The final amount is shown with thousands separators: 450000 becomes "450,000원".
        assertTrue(a.b.price.text.contains("최종 450,000원"))
        assertNull(button(a, "작업 완료"))
        // All three checks run on a single fresh read of the stored order.
        order(2).let { assertEquals("done", it.status); assertEquals(450000, it.finalPrice); assertTrue(it.priceChanged) }
    }

    @Test
    fun posterAssignsAnApplicantAndMovesTheSchedule() {
        // Demo gives the member's own orders no applicants, so a local server at the address the
        // server setting names answers instead, through Api's real network path.
        val o = JSONObject().put("id", 900).put("region", "수원").put("addr", "수원시 팔달구 인계동")
            .put("work_at", "오늘 10:00").put("body", "창호 반입").put("price", 500000).put("unit", "half")
            .put("owner", 1).put("owner_name", "아자스카이").put("is_owner", true).put("status", "open")
            .put("applies", 2).put("left", 300).put("ton", "1t")
            .put("applicants", JSONArray()
                .put(JSONObject().put("member", 7).put("name", "정스카이").put("region", "오산").put("deals", 12).put("offer", 500000))
                .put(JSONObject().put("member", 8).put("name", "평택한빛").put("region", "평택").put("deals", 3).put("noshow", 1).put("offer", 530000)))
        // Keeps the body of each assign and delay request under its own key, so the test can check
        // what the activity sent after the screen has updated.
        val sent = LinkedHashMap<String, JSONObject>()
        onLocalServer({ ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            // The handler runs on the server's thread while the activity reads o through requests,
            // so each update of the shared JSON happens under one lock.
            synchronized(o) {
                when (ex.requestURI.path) {
                    "/" -> "{}"
                    "/api/order/900" -> o.toString()
                    "/api/order/900/assign" -> {
                        // Stores the taker the app sent, then marks the order assigned and empties
                        // the applicant list, which is the state the next load shows.
                        val t = JSONObject(body).also { sent["assign"] = it }.optInt("taker")
                        o.put("status", "assigned").put("taker", t).put("taker_name", "평택한빛").put("applicants", JSONArray())
                        "{\"ok\":true}"
                    }
                    "/api/order/900/delay" -> {
                        // Copies the sent time, unit and price back into the order and sets delays
                        // to 1, which the info text "일정 1번 옮김" then reflects.
                        val j = JSONObject(body).also { sent["delay"] = it }
                        o.put("work_at", j.getString("work_at")).put("unit", j.getString("unit"))
                            .put("price", j.getInt("price")).put("delays", 1)
                        "{\"ok\":true,\"msg\":\"일정을 옮겼습니다 · 기사님께 알렸습니다\"}"
                    }
                    else -> null
                }
            }
        }) {
            val a = open(900)
            // Waits, with a longer limit, until both applicant rows are drawn from the server's
            // reply.
            until("applicants", 20) { a.b.applicants.childCount == 2 }
            // Confirms the screen was fed by the local server rather than by Demo.
            assertFalse(Demo.on)
            assertEquals("지원자 2명", a.b.applicantsTitle.text.toString())
            assertTrue(texts(a.b.applicants).any { it.contains("평택한빛 · 평택") && it.contains("530,000원") })
            // Each applicant row is expected to hold one button, so index 1 is the second
            // applicant, whose member id 8 must be the taker sent.
            buttons(a.b.applicants)[1].performClick()
            until("assigned") { badge(a) == "배차 확정" }
            assertEquals(8, sent["assign"]!!.getInt("taker"))
            assertEquals(View.GONE, a.b.applicants.visibility)
            assertTrue(info(a).contains("평택한빛"))

            click(a, "일정 옮기기")
            val (d, f) = sheet()
            f.first().setText("550000"); f.last().setText("비 예보")
            d.findViewById<Button>(R.id.sheetDone).performClick()
            // Waits for both the server's message and the redrawn info line, since the toast can
            // appear before the reload finishes.
            until("moved") { ShadowToast.getTextOfLatestToast() == "일정을 옮겼습니다 · 기사님께 알렸습니다" && info(a).contains("일정 1번 옮김") }
            val j = sent["delay"]!!
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
            // The delay sheet defaults to 08:00 tomorrow, written as "M월 d일 08:00"; on the last
            // day of a month, Calendar rolls tomorrow to the 1st of the next month.
            assertEquals(String.format("%d월 %d일 08:00", tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)), j.getString("work_at"))
            // The unit stays "half" because only the amount and note fields were edited.
            assertEquals(listOf("half", 550000, "비 예보"), listOf(j.getString("unit"), j.getInt("price"), j.getString("note")))
            assertTrue(a.b.price.text.startsWith("550,000원"))
            assertFalse(Demo.on)
        }
    }

    @Test
    fun addressOpensAMapAppAndPosterNameCallsOrTexts() {
        // 105 is a job this member took: its poster's phone is shown and the site has coordinates.
        val o = order(105)
        val a = open(105)
        // An info row is a LinearLayout whose first child is its label; the whole row is what the
        // user taps.
        fun row(label: String) = views(a.b.info).filterIsInstance<LinearLayout>().firstOrNull { (it.getChildAt(0) as? TextView)?.text == label }
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        until("info") { row("발주") != null }
        // The activity's shadow records every intent it starts; nextStartedActivity hands them
        // back one at a time in start order.
        val started = shadowOf(a)

        row("주소")!!.performClick()
        val lv = dialog().listView
        assertEquals(listOf("티맵으로 길찾기", "카카오맵으로 길찾기", "네이버지도로 길찾기", "주소 복사"), (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() })
        // Item 0 starts a VIEW intent aimed at the first map app's package, with a route URI built
        // from the URI-encoded region as the goal name, lon as x and lat as y.
        lv.performItemClick(null, 0, 0)
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("com.skt.tmap.ku", it.`package`)
            assertEquals("tmap://route?goalname=${Uri.encode(o.region)}&goalx=${o.lon}&goaly=${o.lat}", it.dataString)
        }

        // The poster row is tapped again for each button because clicking a dialog button closes
        // the dialog; the message shows the phone with dashes while the intents carry digits only.
        fun tap(button: Int): Intent {
            row("발주")!!.performClick()
            val d = dialog()
            assertEquals("010-0000-1003", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
            d.getButton(button).performClick()
            // Runs click handlers posted to the main looper, so the intent has been started before
            // it is read.
            shadowOf(Looper.getMainLooper()).idle()
            return started.nextStartedActivity
        }
        // The positive button dials the poster and the neutral one opens a text message to the
        // same number.
        tap(AlertDialog.BUTTON_POSITIVE).let { assertEquals(listOf(Intent.ACTION_DIAL, "tel:01000001003"), listOf(it.action, it.dataString)) }
        tap(AlertDialog.BUTTON_NEUTRAL).let { assertEquals(listOf(Intent.ACTION_VIEW, "smsto:01000001003"), listOf(it.action, it.dataString)) }
    }

    @Test
    fun canceledOrderIsReposted() {
        // 124 is one of the member's own past orders; Demo's step cancels it first.
        runBlocking { Api.step(124, "cancel", "취소") }
        val a = open(124)
        until("canceled") { a.b.steps.text.toString() == "취소된 오더입니다" }
        click(a, "다시 올리기")
        // Reposting must both reopen the stored order and show the timer on screen.
        until("reposted") { order(124).status == "open" && a.b.timer.visibility == View.VISIBLE }
        assertEquals("다시 올렸습니다", ShadowToast.getTextOfLatestToast())
        assertEquals(order(124).statusText, badge(a))
        assertNull(button(a, "다시 올리기"))
        // The reposted order must get a fresh time left of more than 100.
        assertTrue(order(124).left > 100)
        // Returns order 124 to done so it is a finished past order again for the other tests.
        runBlocking { Api.step(124, "done", "작업 완료") }
    }

    @Test
    fun undoStepsBack() {
        // 108 is a job this member took and finished.
        val a = open(108)
        until("done") { badge(a).startsWith("완료") }
        click(a, "한 단계 되돌리기")
        until("working") { badge(a) == "진행중" }
        assertEquals("완료를 물려 진행중으로 돌렸습니다", ShadowToast.getTextOfLatestToast())
        assertTrue(button(a, "작업 완료") != null)
        // Finishes order 108 again so it stays done for the other tests.
        runBlocking { Api.step(108, "done", "작업 완료") }
    }

    @Test
    fun demoUndoesReopensUnassignsAndMovesOrders() = runBlocking {
        // undo: done -> working (the final amount goes) -> assigned -> open, then nothing is left.
        Api.finish(107, 380000, "half", "17:00", "추가 작업")
        assertEquals(380000, Api.order(107).finalPrice)
        // Each undo steps back one status and returns its message: done to working clears
        // finalPrice to 0, working to assigned, assigned to open, and a fourth undo leaves open
        // unchanged.
        assertEquals("완료를 물려 진행중으로 돌렸습니다", Api.undo(107))
        Api.order(107).let { assertEquals("working", it.status); assertEquals(0, it.finalPrice) }
        assertEquals("시작을 물려 배차 확정으로 돌렸습니다", Api.undo(107))
        assertEquals("assigned", Api.order(107).status)
        assertEquals("배차를 물려 다시 지원 받는 중입니다", Api.undo(107))
        assertEquals("open", Api.order(107).status)
        assertEquals("되돌릴 단계가 없습니다", Api.undo(107))
        assertEquals("open", Api.order(107).status)

        // repost opens only a canceled, closed or expired order.
        Api.assign(107, 1); Api.step(107, "start", ""); Api.step(107, "done", "")
        // The order is done at this point, so the repost must change nothing.
        Api.repost(107)
        assertEquals("done", Api.order(107).status)

        // assign with a null taker takes the assignment back.
        Api.assign(3, 1)
        Api.order(3).let { assertEquals("assigned", it.status); assertEquals(1, it.taker) }
        Api.assign(3, null)
        // A null taker reopens the order, and the taker then reads back as 0.
        Api.order(3).let { assertEquals("open", it.status); assertEquals(0, it.taker) }

        // delay stores the new time, day, unit and price (the fee follows) and counts the move.
        val was = Api.order(122)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
        // 40 days ahead at 10 o'clock; the day is compared as yyyy-MM-dd.
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 40); set(Calendar.HOUR_OF_DAY, 10) }
        // The message counts the moves, so it carries was.delays + 1.
        assertEquals("일정을 옮겼습니다 (${was.delays + 1}번째)", Api.delay(122, "오전 10:00", next.timeInMillis / 1000, "day", 450000, "비"))
        Api.order(122).let {
            // The fee follows the new price: 450000 gives a fee of 45000 (10%) and a net of
            // 405000.
            assertEquals(listOf("오전 10:00", day.format(next.time), "day", 450000, 45000, 405000, was.delays + 1),
                listOf(it.workAt, it.day, it.unit, it.price, it.fee, it.net, it.delays))
        }
        // Put it back where it was.
        Api.delay(122, was.workAt, day.parse(was.day)!!.time / 1000 + 13 * 3600, was.unit, was.price, "")
        Api.order(122).let { assertEquals(listOf(was.day, was.price), listOf(it.day, it.price)) }
    }
}
