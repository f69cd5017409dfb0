/*
 * Shows six floor-range chips in three columns with no preselection and dismisses the dialog when
 * one is tapped. FloorSelectAction later reads the chosen value from the same Ref.
 */
package kr.solvovik.sky

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class FloorSheetAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        // Values such as "f12" are the keys FloorSelectAction turns into counts, and "pick" leads
        // to askFloorNumber.
        c.element = activity.chipsIn(
            box,
            3,
            listOf(
                Chips.Item("f3", "1~3층"),
                Chips.Item("f5", "4~5층"),
                Chips.Item("f8", "6~8층"),
                Chips.Item("f12", "9~12층"),
                Chips.Item("f15", "13층 이상"),
                Chips.Item("pick", "직접 입력"),
            ),
            null
        ) { d.dismiss() }
    }
}
