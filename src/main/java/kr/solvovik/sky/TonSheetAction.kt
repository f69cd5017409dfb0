/*
 * Lists eight truck-tonnage chips in three columns and closes the dialog on a tap. The Chips
 * object is left in the shared Ref.
 */
package kr.solvovik.sky

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class TonSheetAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        // The third string pairs each tonnage with a length, such as 45M for 5t; the 5tj entry
        // passes an empty one.
        val list = listOf(
            Chips.Item("1t", "1톤", "28M"),
            Chips.Item("2t", "2톤", "30M"),
            Chips.Item("3.5t", "3.5톤", "32M"),
            Chips.Item("5t", "5톤", "45M"),
            Chips.Item("8t", "8톤", "54M"),
            Chips.Item("17t", "17톤", "65M"),
            Chips.Item("19t", "19톤", "75M"),
            Chips.Item("5tj", "5톤 굴절", ""),
        )
        // An empty ton maps to null so no chip starts selected; otherwise the stored value such as
        // "3.5t" does.
        c.element = activity.chipsIn(
            box,
            3,
            list,
            selected = activity.ton.ifEmpty { null }
        ) { d.dismiss() }
    }
}
