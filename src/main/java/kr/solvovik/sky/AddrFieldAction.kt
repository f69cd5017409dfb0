/*
 * Builds the address input in a sheet's box, prefilled with activity.addr and given an example
 * placeholder. It stores the field in the shared Ref so AddrChangeAction can read the typed text
 * later.
 */
package kr.solvovik.sky

import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class AddrFieldAction(
    private val e: Ref.ObjectRef<EditText?>,
    private val activity: PostActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        e.element = activity.fieldIn(
            box,
            activity.addr,
            "예) 경기 화성시 진안동 1234-5"
        )
    }
}
