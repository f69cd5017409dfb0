/*
 * Shows a per-second countdown from o.left in the activity's timer, then reloads.
 */
package kr.solvovik.sky

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.countdown(o: Order, activity: OrderActivity) {
    launch {
        var s = o.left
        while (isActive && s > 0) {
            activity.b.timer.text = (if (o.urgent) "긴급 배차 · " else "배차 마감까지 ") + Fmt.left(s)
            delay(1000); s--
        }
        // Reached at once when left is 0 or below, because the loop body then never runs.
        activity.b.timer.text = "마감됐습니다"
        activity.load()
    }
}
