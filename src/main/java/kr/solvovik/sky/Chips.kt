/*
 * Builds a grid of selectable text chips inside a vertical LinearLayout and keeps them by key.
 * build lays out the rows and sets the first selection. Taps go through pick, which applies single
 * or multi selection and then calls onPick. value and values read the choice back from each view's
 * selected state, so the views are the only store of that state.
 */
package kr.solvovik.sky

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 고르는 칩 묶음. host(세로 LinearLayout) 안에 한 줄에 cols개씩 깐다.
 * multi가 아니면 하나만 골라지고, multi면 누를 때마다 켜고 끈다. 고를 때마다 onPick을 부른다.
 */
class Chips(
    private val ctx: Context,
    private val host: LinearLayout,
    private val multi: Boolean = false,
    private val cols: Int,
    private val onPick: () -> Unit
) {
    /** key는 값, label은 칩 글자, sub는 그 아래 작은 글자(비면 한 줄). */
    data class Item(val key: String, val label: String = key, val sub: String = "")

    /**
     * Insertion-ordered, so value returns the first selected chip in item order and values keeps
     * item order. A duplicate key replaces the earlier map entry, though both views stay in the
     * layout.
     */
    private val chips = LinkedHashMap<String, TextView>()

    /** 고른 키. 없으면 "". */
    val value: String get() = chips.entries.firstOrNull { it.value.isSelected }?.key ?: ""

    /** 고른 키들 (multi). */
    val values: List<String> get() = chips.filterValues { it.isSelected }.keys.toList()

    /** initial은 키 하나, multi면 쉼표로 이은 키들. null이면 아무것도 고르지 않는다. */
    fun build(items: List<Item>, initial: String?) {
        // Clearing both the views and the map lets build be called again to replace every chip.
        host.removeAllViews(); chips.clear()
        val picked = when {
            initial == null -> emptySet()
            // Example: " a, b,,c " becomes {a, b, c}; blank pieces are dropped.
            multi -> initial.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            else -> setOf(initial)
        }
        val gap = dp(4)
        // maxOf guards chunked, which throws on a size below 1. Example: 5 items with cols 4 give
        // rows of 4 and 1.
        for (row in items.chunked(maxOf(1, cols))) {
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (item in row) {
                val v = chip(item)
                v.isSelected = item.key in picked
                chips[item.key] = v
                // Width 0 with weight 1 splits the row evenly among its cells.
                line.addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(gap, gap, gap, gap) })
            }
            // A short last row keeps the same chip width.
            repeat(cols - row.size) {
                // Example: cols 4 with one item in the last row adds three empty weighted views,
                // so that chip takes a quarter of the width rather than all of it.
                line.addView(View(ctx), LinearLayout.LayoutParams(0, 0, 1f).apply { setMargins(gap, gap, gap, gap) })
            }
            host.addView(line)
        }
    }

    /** 그 키들을 고른 것으로 표시한다. */
    fun check(keys: Collection<String>) {
        for (k in keys) chips[k]?.isSelected = true
    }

    /** 꺼진 칩은 눌리지 않고, 골라져 있었으면 풀린다. */
    fun setEnabled(key: String, on: Boolean) {
        val v = chips[key] ?: return
        v.isEnabled = on
        // Clearing the selection here does not call onPick.
        if (!on) v.isSelected = false
    }

    private fun chip(item: Item) = TextView(ctx).apply {
        text = if (item.sub.isEmpty()) item.label else SpannableStringBuilder(item.label).apply {
            append("\n")
            val from = length
            append(item.sub)
            setSpan(RelativeSizeSpan(0.8f), from, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        gravity = Gravity.CENTER
        textSize = 14.5f
        minHeight = dp(46)
        setPadding(dp(6), dp(8), dp(6), dp(8))
        // chip_bg and the chip_text colours follow state_selected (picked) and state_enabled=false (off).
        setBackgroundResource(R.drawable.chip_bg)
        setTextColor(ctx.getColorStateList(R.drawable.chip_text))
        setOnClickListener { v -> pick(v as TextView) }
    }

    private fun pick(v: TextView) {
        // performClick reaches the listener even on a disabled view, so the check is here.
        if (!v.isEnabled) return
        // In single mode the tapped chip stays selected even if it already was, so tapping it
        // again never clears the choice.
        if (multi) v.isSelected = !v.isSelected
        else chips.values.forEach { c -> c.isSelected = c === v }
        // onPick runs after the state change, so value and values already reflect the tap.
        onPick()
    }

    /**
     * Converts dp to pixels and truncates; for example, 4dp at density 2.75 gives 11.
     */
    private fun dp(n: Int) = (n * ctx.resources.displayMetrics.density).toInt()
}
