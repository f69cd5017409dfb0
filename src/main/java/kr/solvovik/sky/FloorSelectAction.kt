/*
 * Maps the chip value picked in the floor sheet to a count in activity.floors, using each band's
 * upper bound, or opens the number prompt.
 */
package kr.solvovik.sky

import kotlin.jvm.internal.Ref

internal class FloorSelectAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
) : () -> Unit {
    override fun invoke() {
        // A null or unlisted value matches no branch, so floors keeps its old value. For example,
        // "f8" (6~8층) sets 8.
        when (c.element?.value) {
            "f3" -> activity.floors = 3
            "f5" -> activity.floors = 5
            "f8" -> activity.floors = 8
            "f12" -> activity.floors = 12
            "f15" -> activity.floors = 15
            "pick" -> activity.askFloorNumber()
        }
    }
}
