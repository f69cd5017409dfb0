/*
 * Offers two payment-method chips, each with a subtitle, in two columns. It preselects the stored
 * activity.pay and dismisses the dialog as soon as one is tapped.
 */
package kr.solvovik.sky

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class PaySheetAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        val list = listOf(
            Chips.Item(
                "sign",
                "싸인",
                "오더 주신 분이 결제"
            ),
            Chips.Item(
                "direct",
                "직수",
                "현장에서 직접 수금"
            ),
        )
        // An empty pay becomes null, so nothing starts selected on first use; pay = "direct", for
        // example, starts with 직수 selected.
        c.element = activity.chipsIn(
            box,
            2,
            list,
            selected = activity.pay.ifEmpty { null }
        ) { d.dismiss() }
    }
}
