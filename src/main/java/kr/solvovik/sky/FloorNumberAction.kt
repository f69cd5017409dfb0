/*
 * Hands control to activity.goNext with the "floor" key and does nothing else.
 */
package kr.solvovik.sky

internal class FloorNumberAction(
    private val activity: PostActivity,
) : () -> Unit {
    override fun invoke() {
        activity.goNext("floor")
    }
}
