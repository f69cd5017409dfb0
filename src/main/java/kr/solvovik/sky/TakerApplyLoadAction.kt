/*
 * Every call runs load on the one OrderActivity captured at construction, and does nothing else.
 */
package kr.solvovik.sky

/**
 * Wraps activity.load() so a reload can be passed as a plain callback.
 */
class TakerApplyLoadAction(
    private val activity: OrderActivity
) : () -> Unit {

    override fun invoke() = activity.load()
}
