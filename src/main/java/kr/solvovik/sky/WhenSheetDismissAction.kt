/*
 * Holds one BottomSheetDialog and dismisses it when invoked as a no-argument callback.
 */
package kr.solvovik.sky

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class WhenSheetDismissAction(
    private val d: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        d.dismiss()
    }
}
