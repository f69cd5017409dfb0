/*
 * Fills a sheet with a multi-select grid of work-type chips, a label, a multi-line detail field
 * and a note. The chips and the field go into shared Refs so a later step can read the choices and
 * the text.
 */
package kr.solvovik.sky

import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class BodySheetAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
    private val e: Ref.ObjectRef<EditText?>,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        // There are four columns and twelve items, each built from a single string, with no
        // preselected value; multi = true lets several chips be on at once.
        c.element = activity.chipsIn(
            box,
            4,
            listOf(
                Chips.Item("간판"),
                Chips.Item("외벽"),
                Chips.Item("판넬"),
                Chips.Item("유리"),
                Chips.Item("양중"),
                Chips.Item("조명"),
                Chips.Item("CCTV"),
                Chips.Item("방수"),
                Chips.Item("청소"),
                Chips.Item("전지"),
                Chips.Item("철거"),
                Chips.Item("기타"),
            ),
            null,
            multi = true,
        )
        // Earlier choices from activity.tags are checked after the grid is built; the safe call
        // skips this if no Chips object is stored.
        c.element?.check(activity.tags)
        activity.labelIn(box, "자세한 내용")
        // The field is prefilled with activity.body, so reopening the sheet shows the earlier
        // text; 3 is passed through to fieldIn.
        e.element = activity.fieldIn(
            box,
            activity.body,
            "예) 간판 4m x 1m, 철거 후 새로 설치",
            3
        )
        activity.noteIn(box, "비워두면 위에서 고른 항목이 대신 들어갑니다")
    }
}
