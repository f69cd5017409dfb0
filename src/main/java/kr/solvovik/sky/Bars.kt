/*
 * Pads views so the status bar, navigation bar and, optionally, the keyboard do not cover content,
 * using one insets listener on the root view.
 */
package kr.solvovik.sky

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** 내용이 상태 표시줄·내비게이션 바(·키보드)에 가리지 않게 여백을 준다. */
object Bars {
    /**
     * The status bar's inset is added to top's top padding (root when top is null); the navigation
     * bar's, or the keyboard's when ime is set and it is taller, to bottom's bottom padding (root
     * when bottom is null). Each view keeps the padding it had when fit was called.
     */
    fun fit(root: View, top: View? = null, bottom: View? = null, ime: Boolean = false) {
        val t = top ?: root
        val b = bottom ?: root
        // The paddings are captured once here, so each inset pass adds to these values and does
        // not stack onto padding left by an earlier pass.
        val tp = intArrayOf(t.paddingLeft, t.paddingTop, t.paddingRight, t.paddingBottom)
        val bp = intArrayOf(b.paddingLeft, b.paddingTop, b.paddingRight, b.paddingBottom)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, w ->
            val up = w.getInsets(WindowInsetsCompat.Type.statusBars()).top
            var low = w.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Example: navigation bar 48px and keyboard 800px add 800 to the bottom padding; once
            // the keyboard hides, its inset is 0 and 48 is used.
            if (ime) low = maxOf(low, w.getInsets(WindowInsetsCompat.Type.ime()).bottom)
            b.setPadding(bp[0], bp[1], bp[2], bp[3] + low)
            // When top and bottom are the same view, its bottom keeps the inset just set.
            t.setPadding(tp[0], tp[1] + up, tp[2], if (t === b) bp[3] + low else tp[3])
            // Returning CONSUMED keeps child views from receiving these insets, so they do not pad
            // for them again.
            WindowInsetsCompat.CONSUMED
        }
    }
}
