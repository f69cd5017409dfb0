/*
 * Callback that forwards price, unit, at and why unchanged to activity.finishWork.
 */
package kr.solvovik.sky

class TakerFinishAction(
    private val activity: OrderActivity
) : (Int, String, String, String) -> Unit {

    override fun invoke(
        price: Int,
        unit: String,
        at: String,
        why: String
    ) = activity.finishWork(price, unit, at, why)
}
