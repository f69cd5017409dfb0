/*
 * Tests the subscription purchase on the plans screen against a scriptable BillingClient and the
 * demo backend. Before each test the demo login is saved, billing is reset, the current plan is
 * recorded and the plan is set to free. After each test, billing is reset again and the recorded
 * plan restored. buyPro takes the screen to the confirmation dialog and accepts it, and each test
 * then scripts a different store answer.
 */
package kr.solvovik.sky

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * Plan found before the test; restore puts it back so later tests see it.
     */
    private var was = ""

    private fun plan() = runBlocking { Api.boot() }.getJSONObject("me").optString("plan")

    @Before
    fun freePlan() {
        Demo.enable()
        Auth.save(RuntimeEnvironment.getApplication(), "demo", "아자스카이", 1)
        Billing.stop(); BillingClient.testReset()
        // Read before switching to free, or restore would put back free instead of the plan found.
        was = plan()
        runBlocking { Api.subscribe("free") }
    }

    @After
    fun restore() {
        Billing.stop(); BillingClient.testReset()
        runBlocking { Api.subscribe(was) }
    }

    private fun ok(d: AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work the click posted, such as the next dialog or toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the plans screen on the free plan, picks 프로 and confirms 결제. Returns the screen and that dialog. */
    private fun buyPro(): Pair<SubActivity, AlertDialog> {
        val a = Robolectric.buildActivity(SubActivity::class.java).setup().get()
        until { a.findViewById<TextView>(R.id.nowName).text.startsWith("무료") }
        a.findViewById<View>(R.id.planPro).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        ok(d)
        return a to d
    }

    private fun showsPro(a: SubActivity) = a.findViewById<TextView>(R.id.nowName).text.startsWith("프로")

    @Test
    fun unpaidStoreRefusesAndKeepsThePlan() {
        val (a, _) = buyPro()
        // No testProducts are set here, so the store offers no product and the purchase is refused
        // with this toast.
        assertEquals("상품 정보를 못 받았습니다. 잠시 뒤 다시 눌러주세요", ShadowToast.getTextOfLatestToast())
        assertEquals("free", plan())
        assertFalse(showsPro(a))
    }

    @Test
    fun deliveredPurchaseChangesThePlanAndIsAcknowledged() {
        BillingClient.testProducts = mapOf(Billing.PRO to "₩33,000")
        val (a, _) = buyPro()
        assertEquals("₩33,000", a.findViewById<TextView>(R.id.proPrice).text.toString())
        // The payment sheet is open; nothing changes until the store completes the purchase.
        assertEquals("free", plan())
        // Simulates the store completing the purchase; the returned purchase is checked for
        // acknowledgment below.
        val p = BillingClient.deliverPurchase(Billing.PRO)
        until { ShadowToast.getTextOfLatestToast() == "구독이 적용됐습니다" && showsPro(a) }
        assertEquals("pro", plan())
        assertTrue(p.isAcknowledged)
    }

    @Test
    fun unavailableItemOffersTheDemoChange() {
        BillingClient.testProducts = mapOf(Billing.PRO to "₩33,000")
        BillingClient.testLaunchResult = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
        val (a, asked) = buyPro()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("상품을 찾을 수 없습니다"))
        val demo = ShadowDialog.getLatestDialog() as AlertDialog
        // A second dialog, distinct from the confirmation, offers the demo plan change.
        assertNotSame(asked, demo)
        ok(demo)
        until { ShadowToast.getTextOfLatestToast() == "요금제를 변경했습니다" && showsPro(a) }
        assertEquals("pro", plan())
    }
}
