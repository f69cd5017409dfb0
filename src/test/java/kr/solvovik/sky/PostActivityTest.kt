/*
 * Drives PostActivity's posting form under Robolectric with Demo answering the API. Each tile
 * opens a bottom sheet; when a required tile is filled, the next empty required sheet opens by
 * itself, and a price quote can fill the amount and skip its sheet. Drafts live in the "draft"
 * preferences under the key "one": the draft button saves one and finishes the activity, the next
 * launch asks whether to resume, and a successful submit deletes it. setUp turns on Demo, routes
 * the plan check to "pro" and clears drafts, so each launch starts with an empty form and no
 * resume dialog. Helpers tap chips with real touch events and advance the main looper in 50 ms
 * steps while waiting.
 */
package kr.solvovik.sky

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PostActivityTest {

    /**
     * The application context, so drafts() reads the same preferences file the activity writes.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun drafts() = ctx.getSharedPreferences("draft", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Demo.enable()
        // Answers POST /api/subscribe with plan "pro", so the submit button stays enabled;
        // freePlanBlocksSubmit swaps this to "free".
        Demo.route("/api/subscribe", JSONObject().put("plan", "pro"), "POST")
        // commit() writes synchronously, so the drafts are gone before the activity launches.
        drafts().edit().clear().commit()
    }

    /**
     * Advances the main looper by 50 ms, running posted and delayed tasks due in that time; sheets
     * open and close through such tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Passes idle to until so the looper moves between checks; otherwise posted work would never
     * run while the test waits.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = until(what, idle = { idle() }, cond = cond)

    private fun launch(): PostActivity {
        val a = Robolectric.buildActivity(PostActivity::class.java, Intent(ctx, PostActivity::class.java)).setup().get()
        // Runs the first tasks the activity posts at start, which include its first sheet or
        // dialog.
        idle()
        return a
    }

    /** 첫 줄이 [t]인 글자의 눌리는 칸(칩·타일). */
    private fun View.byText(t: String): View {
        // Only the first trimmed line is compared, so a chip whose text is a title plus a second
        // line still matches its title.
        val tv = views(this).filterIsInstance<TextView>()
            .firstOrNull { it.text.toString().lineSequence().first().trim() == t } ?: error("no '$t' on screen")
        // Walks up the parents to the first clickable view, which is the chip or tile itself, and
        // falls back to the TextView.
        return generateSequence<View>(tv) { it.parent as? View }.firstOrNull { it.isClickable } ?: tv
    }

    /** 손가락으로 누르듯 — 꺼진 칩은 눌리지 않는다. */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        // A real DOWN then UP 10 ms apart at (1, 1) is ignored by a disabled view, whereas
        // performClick calls the listener whatever the enabled state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    private fun tile(a: PostActivity, title: String) = a.window.decorView.byText(title)
    private fun tileValue(a: PostActivity, title: String) =
        ((tile(a, title) as ViewGroup).getChildAt(1) as TextView).text.toString()

    private fun openTile(a: PostActivity, title: String, sheetTitle: String): Dialog {
        tile(a, title).performClick()
        return waitSheet(sheetTitle)
    }

    private fun waitSheet(title: String): Dialog {
        var d: Dialog? = null
        waitFor("sheet '$title'") {
            d = ShadowDialog.getLatestDialog()
            // Requires the dialog to be showing and to carry the title, because a closing sheet
            // can still be the latest dialog for a moment.
            d?.isShowing == true && d?.findViewById<TextView>(R.id.sheetTitle)?.text?.toString() == title
        }
        return d!!
    }

    /**
     * Taps each label in turn, so a multi-select sheet gets several picks before done().
     */
    private fun Dialog.pick(vararg labels: String) = labels.forEach { tap(window!!.decorView.byText(it)) }
    private fun Dialog.done() { findViewById<Button>(R.id.sheetDone).performClick(); idle() }
    private fun Dialog.field() = views(findViewById(R.id.sheetBox)).filterIsInstance<EditText>().first()

    /**
     * Today plus the given days, formatted with a Korean locale in the given pattern.
     */
    private fun day(plus: Int, f: String) =
        SimpleDateFormat(f, Locale.KOREA).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, plus) }.time)

    @Test
    fun postsAnOrderFromEmptyTilesThroughTheSheets() {
        val a = launch()
        assertEquals("눌러서 고르기", tileValue(a, "현장 주소"))

        openTile(a, "현장 주소", "현장 주소").apply { field().setText("경기 화성시 봉담읍 1"); done() }
        // 채운 칸이 닫히면 다음 빈 필수 칸이 차례로 열린다
        waitSheet("언제 하나요").pick("내일 오전")
        waitSheet("차량").pick("1톤")                 // 고르면 바로 닫힌다
        // Picking a vehicle fills the tile with its name and its height.
        assertEquals("1톤 28M", tileValue(a, "차량"))
        waitSheet("작업 시간").apply { pick("반나절"); done() }
        // 요금표 견적이 금액을 채워서 금액 칸은 건너뛴다
        val pay = waitSheet("결제")
        // The quote from the rate table for this vehicle and half day is 400000, so the amount
        // sheet was skipped and the payment sheet opened.
        assertTrue(tileValue(a, "금액").startsWith(Fmt.won(400000)))
        pay.pick("싸인")
        waitSheet("작업 내용").apply { pick("간판", "외벽"); done() }   // 여럿 고르기
        assertEquals("간판, 외벽 작업", tileValue(a, "작업 내용"))
        // The day preset uses 08:00 in the morning on the chosen day.
        assertEquals("${day(1, "M월 d일")} 오전 08:00", tileValue(a, "언제"))

        // A draft is put in place beforehand to prove that a successful submit deletes it.
        drafts().edit().putString("one", "{}").commit()   // 전에 적어둔 초안
        a.findViewById<View>(R.id.submit).performClick()
        // The activity finishes once the post succeeds, and that is what the test waits for.
        waitFor("submit") { a.isFinishing }
        assertEquals("등록했습니다 · 7명에게 알림을 보냈습니다", ShadowToast.getTextOfLatestToast())
        assertNull(drafts().getString("one", null))
    }

    @Test
    fun draftIsSavedAndResumedWithTheChosenDay() {
        val a = launch()
        openTile(a, "현장 주소", "현장 주소").apply { field().setText("경기 수원시 권선동"); done() }
        waitSheet("언제 하나요").pick("모레")
        waitSheet("차량").done()                      // 안 고르고 닫으면 그 자리에 남는다
        // The day after tomorrow at the preset 08:00.
        val label = "${day(2, "M월 d일")} 오전 08:00"
        assertEquals(label, tileValue(a, "언제"))
        assertEquals("눌러서 고르기", tileValue(a, "차량"))

        a.findViewById<View>(R.id.draft).performClick(); idle()
        // Saving a draft finishes the activity at once.
        assertTrue(a.isFinishing)
        val saved = JSONObject(drafts().getString("one", null)!!)
        // workTs is stored in seconds, multiplied by 1000 for formatting, and only its date part
        // is compared.
        assertEquals(day(2, "yyyyMMdd"),
            SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(saved.getLong("workTs") * 1000))

        val b = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("resumed") { tileValue(b, "현장 주소") == "경기 수원시 권선동" }
        assertEquals(label, tileValue(b, "언제"))

        // 새로 쓰기는 초안을 지운다
        launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(drafts().getString("one", null))
    }

    @Test
    fun typedPriceIsKeptThroughTheDraft() {
        val a = launch()
        // The amount is typed before any vehicle is chosen, so there is no quote yet.
        openTile(a, "금액", "금액").apply { field().setText("430000"); done() }   // 차량보다 먼저 적은 금액
        waitSheet("결제").done()
        openTile(a, "차량", "차량").pick("1톤")
        waitSheet("작업 시간").apply { pick("반나절"); done() }
        waitSheet("결제").done()                      // 요금표 견적 400,000원
        // The quote of 400000 arrives but must not replace the amount of 430000 typed earlier.
        assertTrue(tileValue(a, "금액").startsWith(Fmt.won(430000)))
        openTile(a, "금액", "금액").apply { field().setText("450000"); done() }
        a.findViewById<View>(R.id.draft).performClick(); idle()

        val b = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Reads the private field suggested, which holds the last quote, to know when the resumed
        // form has quoted again.
        val quoted = PostActivity::class.java.getDeclaredField("suggested").apply { isAccessible = true }
        waitFor("quote") { quoted.getInt(b) == 400000 }
        // Even after the new quote of 400000, the amount of 450000 typed before saving is kept.
        assertTrue(tileValue(b, "금액").startsWith(Fmt.won(450000)))   // 손으로 고친 금액은 그대로
    }

    @Test
    fun freePlanBlocksSubmit() {
        // Only this test answers the plan check with "free", so the form shows the plan warning.
        Demo.route("/api/subscribe", JSONObject().put("plan", "free"), "POST")
        try {
            val a = launch()
            waitFor("plan check") { a.findViewById<View>(R.id.warnPlan).visibility == View.VISIBLE }
            assertFalse(a.findViewById<View>(R.id.submit).isEnabled)
        } finally {
            // Puts the "pro" answer back even if an assertion fails.
            Demo.route("/api/subscribe", JSONObject().put("plan", "pro"), "POST")
        }
    }

    @Test
    fun sheetRulesForVehicleUnitFloorAndPickedTime() {
        val a = launch()
        // 1시간 단위를 고른 뒤 그 단위가 없는 차량을 고르면 단위가 풀린다
        openTile(a, "작업 시간", "작업 시간").apply { pick("1시간"); done() }
        assertEquals("1시간", tileValue(a, "작업 시간"))
        waitSheet("금액").done()
        openTile(a, "차량", "차량").pick("17톤")
        // 17t offers no hourly unit, so choosing it clears the unit picked before and the unit
        // sheet reopens.
        assertEquals("눌러서 고르기", tileValue(a, "작업 시간"))
        // 다시 열린 작업 시간 시트에서 1시간 칩은 꺼져 있어 눌리지 않는다
        waitSheet("작업 시간").apply { pick("1시간"); done() }
        assertEquals("눌러서 고르기", tileValue(a, "작업 시간"))
        openTile(a, "작업 시간", "작업 시간").apply { pick("반나절"); done() }
        waitSheet("결제").done()                      // 견적이 금액을 채워 다음 빈 칸이 열린다
        // The quote for 17t at half a day fills the amount with 900000.
        assertTrue(tileValue(a, "금액").startsWith(Fmt.won(900000)))

        // 층수 프리셋은 구간의 맨 윗층
        openTile(a, "층수", "몇 층 작업인가요").pick("6~8층")
        // A range preset stores its top floor: "6~8층" becomes 8.
        assertEquals("8층", tileValue(a, "층수"))
        waitSheet("결제").done()
        // 직접 입력 → 견적이 필요한 작업고를 알려준다
        openTile(a, "층수", "몇 층 작업인가요").pick("직접 입력")
        // "직접 입력" opens an AlertDialog with a number field instead of a chip.
        waitFor("floor dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            views(window!!.decorView).filterIsInstance<EditText>().first().setText("11")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("11층", tileValue(a, "층수"))
        waitSheet("결제").done()                      // 견적이 끝난 뒤 넘어간다
        openTile(a, "층수", "몇 층 작업인가요").apply {
            // For 11 floors the sheet's subtitle names the working height needed and the vehicles
            // that reach it.
            assertEquals("11층 → 작업고 36.0m 필요 · 5톤, 8톤, 17톤 가능",
                findViewById<TextView>(R.id.sheetSub).text.toString())
            done()
        }
        waitSheet("결제").done()

        // '직접 고르기' → 날짜 → 시간
        openTile(a, "언제", "언제 하나요").pick("직접 고르기")
        waitFor("date") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The DatePicker month is zero-based, so 4 means May; the tile shows "5월 7일" with no
            // year.
            updateDate(2030, 4, 7); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor("time") { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // The time dialog follows the date and its value is shown as 09:30.
            updateTime(9, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor("picked") { tileValue(a, "언제") == "5월 7일 09:30" }
    }
}
