/*
 * Tests the profile screen on the demo backend: saving the vehicle height, blocking and unblocking
 * a member, and the rate table dialog. open waits until the settings rows and the namedLeft text
 * are filled, and row finds a settings row by its first text. dialog waits for the AlertDialog a
 * click opens. Results are checked both on screen and through the API.
 */
package kr.solvovik.sky

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeActivityTest {
    @Before
    fun login() {
        Demo.enable()
        Auth.save(RuntimeEnvironment.getApplication(), "demo", "아자스카이", 1)
    }

    private fun open(): MeActivity {
        val a = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        // Returns only once rows exist and namedLeft has text, so callers can click rows and read
        // that text.
        until { a.findViewById<LinearLayout>(R.id.box).childCount > 0 && a.findViewById<TextView>(R.id.namedLeft).text.isNotEmpty() }
        return a
    }

    private fun row(a: MeActivity, label: String): ViewGroup {
        val box = a.findViewById<LinearLayout>(R.id.box)
        // Every child is cast to ViewGroup; first throws NoSuchElementException if no row's first
        // text equals label.
        return (0 until box.childCount).map { box.getChildAt(it) as ViewGroup }.first { texts(it).first() == label }
    }

    private fun dialog(): AlertDialog {
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun setHeight(a: MeActivity, h: String) {
        row(a, "차량 전고").performClick()
        val d = dialog()
        // The first EditText in the dialog's view tree receives the height.
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(h)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The height counts as saved once the row's text starts with it followed by m, e.g. 2.6m.
        until { texts(row(a, "차량 전고")).any { it.startsWith("${h}m") } }
    }

    private fun heightBlock(): Boolean =
        runBlocking { Api.order(4) }.reqBlock?.contains("진입 높이") == true

    @Test
    fun vehicleHeightIsSavedAndDecidesWhichOrderIsBlocked() {
        // Order 4 lets in only vehicles lower than 2.5m.
        val a = open()
        setHeight(a, "2.6")
        // 2.6 is above the 2.5m limit, so order 4 is blocked; 2.3 below clears it.
        assertTrue(heightBlock())
        // Read back by a freshly opened screen.
        val again = open()
        assertTrue(texts(row(again, "차량 전고")).any { it.startsWith("2.6m") })
        setHeight(again, "2.3")
        assertFalse(heightBlock())
    }

    @Test
    fun blockAndUnblock() {
        val a = open()
        val box = a.findViewById<LinearLayout>(R.id.blockBox)
        val m = runBlocking { Api.blocks() }.getJSONArray("members").getJSONObject(0)
        val name = m.optString("name")
        // Count taken before blocking, to check that the shown total rises by one and then falls
        // back.
        val count = runBlocking { Api.blocks() }.getJSONArray("blocks").length()

        a.findViewById<View>(R.id.addBlock).performClick()
        val d = dialog()
        // Picks the first entry in the dialog's list, matching member 0 read from the API above.
        d.listView.performItemClick(null, 0, 0)
        until { texts(box).any { it.startsWith(name) } }
        assertEquals("${count + 1}명", a.findViewById<TextView>(R.id.blockCount).text.toString())
        val blocked = runBlocking { Api.blocks() }.getJSONArray("blocks")
        assertTrue((0 until blocked.length()).any { blocked.getJSONObject(it).optInt("target") == m.optInt("id") })

        val r = (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<ViewGroup>().first { texts(it).first().startsWith(name) }
        // Clicking the row's second child unblocks the member.
        r.getChildAt(1).performClick()
        until { texts(box).none { it.startsWith(name) } }
        assertEquals("${count}명", a.findViewById<TextView>(R.id.blockCount).text.toString())
        val left = runBlocking { Api.blocks() }.getJSONArray("blocks")
        assertTrue((0 until left.length()).none { left.getJSONObject(it).optInt("target") == m.optInt("id") })
    }

    @Test
    fun rateTableShown() {
        val a = open()
        row(a, "요금표").performClick()
        val msg = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        val rows = runBlocking { Api.priceTable() }.getJSONArray("rows")
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            // Each ton's label, then its four units; a unit with no price reads 없음.
            val line = listOf("hour", "half", "day", "month").joinToString(" · ") { u ->
                Fmt.unitName(u) + " " + if (r.isNull(u)) "없음" else Fmt.won(r.getInt(u))
            }
            assertTrue(msg, msg.contains(r.getString("label") + "\n" + line))
        }
        // Also requires the literal 1시간 없음, so at least one row must show no price for that unit.
        assertTrue(msg.contains("1시간 없음"))
    }
}
