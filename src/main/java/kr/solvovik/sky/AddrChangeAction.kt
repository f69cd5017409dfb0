/*
 * Reads the address field filled in by AddrFieldAction and trims it. Only when the result differs
 * from activity.addr does it store it and run checkRegion.
 */
package kr.solvovik.sky

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class AddrChangeAction(
    private val e: Ref.ObjectRef<EditText?>,
    private val activity: PostActivity,
) : () -> Unit {
    override fun invoke() {
        // A missing field or missing text becomes an empty string, so a non-empty addr would be
        // cleared.
        val v = e.element?.text?.toString()?.trim().orEmpty()
        if (v != activity.addr) {
            activity.addr = v
            activity.checkRegion()
        }
    }
}
