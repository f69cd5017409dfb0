/*
 * Fills a sheet with a two-column, multi-select grid of site-condition chips, with nothing
 * preselected at build time. The Chips object is kept in the shared Ref for a later reader.
 */
package kr.solvovik.sky

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class FlagSheetAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        c.element = activity.chipsIn(
            box,
            2,
            listOf(
                Chips.Item("전선 있음"),
                Chips.Item("진입로 좁음"),
                Chips.Item("주차 통제 필요"),
                Chips.Item("지하 높이제한"),
                Chips.Item("도로점용 필요"),
                Chips.Item("엘리베이터 없음"),
            ),
            null,
            multi = true,
        )
        // Re-checking activity.flags after creation restores earlier picks each time the sheet is
        // rebuilt.
        c.element?.check(activity.flags)
    }
}
