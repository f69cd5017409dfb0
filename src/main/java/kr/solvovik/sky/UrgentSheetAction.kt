/*
 * Shows a two-chip choice between normal and urgent dispatch and closes the dialog when one is
 * tapped.
 */
package kr.solvovik.sky

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class UrgentSheetAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        // The Boolean activity.urgent is turned into the chip value "1" or "0" so the current
        // setting starts selected.
        c.element = activity.chipsIn(
            box,
            2,
            listOf(
                Chips.Item("0", "일반", "4분 안에 배차"),
                Chips.Item("1", "긴급", "2분 안에 배차"),
            ),
            selected = if (activity.urgent) "1" else "0",
        ) { d.dismiss() }
    }
}
