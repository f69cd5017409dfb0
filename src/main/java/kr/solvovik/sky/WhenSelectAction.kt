/*
 * Turns the chip picked in the when-sheet into a display string plus a day offset for
 * activity.setWhen, or opens the date-time picker.
 */
package kr.solvovik.sky

import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

internal class WhenSelectAction(
    private val c: Ref.ObjectRef<Chips?>,
    private val activity: PostActivity,
    private val mdLong: SimpleDateFormat,
) : () -> Unit {
    override fun invoke() {
        // Mornings use 08:00 and afternoons 13:00, and later days prefix askWhenAfter(n, mdLong);
        // for example, "tomo_pm" passes that text plus " 오후 13:00" with offset 1, and "day3"
        // passes 2. A null or unlisted value does nothing.
        when (c.element?.value) {
            "today_am" -> activity.setWhen("오늘 오전 08:00", 0)
            "today_pm" -> activity.setWhen("오늘 오후 13:00", 0)
            "tomo_am" -> activity.setWhen(
                PostActivity.askWhenAfter(1, mdLong) + " 오전 08:00",
                1
            )

            "tomo_pm" -> activity.setWhen(
                PostActivity.askWhenAfter(1, mdLong) + " 오후 13:00",
                1
            )

            "day3" -> activity.setWhen(
                PostActivity.askWhenAfter(2, mdLong) + " 오전 08:00",
                2
            )

            "pick" -> activity.pickDateTime()
        }
    }
}
