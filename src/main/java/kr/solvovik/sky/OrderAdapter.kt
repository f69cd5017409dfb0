/*
 * Binds a list of Order values to RecyclerView rows, each showing a status badge, price breakdown,
 * schedule and an action button. The three callbacks given to the constructor are run only from
 * click listeners set in onBindViewHolder. Calling submit replaces the whole list and redraws
 * every row.
 */
package kr.solvovik.sky

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import kr.solvovik.sky.databinding.ItemOrderBinding

class OrderAdapter(
    val onClick: (Order) -> Unit,
    val onTake: (Order) -> Unit,
    val onCancel: (Order) -> Unit
) : RecyclerView.Adapter<OrderAdapter.VH>() {

    private var items: List<Order> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<Order>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(val b: ItemOrderBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(p: ViewGroup, v: Int) =
        VH(ItemOrderBinding.inflate(LayoutInflater.from(p.context), p, false))

    override fun getItemCount() = items.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(h: VH, i: Int) {
        val o = items[i]
        val b = h.b

        // Remaining time shows only for open orders with left above zero; otherwise the badge
        // falls back to statusText.
        b.badge.text = if (o.status == "open" && o.left > 0)
            (if (o.urgent) "긴급 " else "") + Fmt.left(o.left) + " 남음"
        else o.statusText
        // Red only for urgent open orders; an urgent open order with left at zero still gets red,
        // but with statusText.
        b.badge.setTextColor(if (o.urgent && o.status == "open") 0xFFDC2626.toInt() else 0xFF9A5B00.toInt())

        b.title.text = o.region

        // The separator is added only when both distance and the applied marker are present; with
        // neither, the text is empty.
        b.side.text = buildString {
            if (o.km != null) append("${Fmt.km(o.km)} 거리")
            if (o.applied) {
                if (isNotEmpty()) append(" · ")
                append("지원함")
            }
        }

        // trim drops the stray space when either Fmt part is empty.
        b.ton.text = "${Fmt.tonName(o.ton)} ${Fmt.tonHeight(o.ton)}".trim()
        b.price.text = Fmt.won(o.total)
        b.net.text = buildString {
            // The per-day breakdown appears only for multi-day orders, for example days 3 gives
            // price × 3 before the net amount.
            if (o.days > 1) append("${Fmt.won(o.price)} × ${o.days}일 · ")
            append("소개비 ${o.feeRate}% 빼고 ${Fmt.won(o.net)}")
        }

        b.where.text = buildString {
            append(Fmt.until(o.day, o.workAt))
            append(" · ${Fmt.unitName(o.unit)}")
            if (o.floors > 0) append(" · ${o.floors}층")
        }

        b.grade.text = "${Fmt.gradeName(o.grade)} · ${Fmt.payName(o.pay)} · ${o.ownerName}"
        b.spec.text = o.title

        val btn: Button = b.take
        // Branch order decides priority: owner or non-open hides the button even if applied, and
        // applied wins over reqBlock so an applicant can still cancel.
        if (o.isOwner || o.status != "open") {
            btn.visibility = View.GONE
        } else if (o.applied) {
            btn.visibility = View.VISIBLE
            btn.isEnabled = true
            btn.text = "지원 취소"
            tint(btn, 0xFF8C97A8)
            btn.setOnClickListener { onCancel(o) }
        } else if (o.reqBlock != null) {
            btn.visibility = View.VISIBLE
            btn.isEnabled = false
            val why = o.reqBlock!!
            // The first matching substring wins; an unmatched reason of 20 characters is cut to
            // its first 15 plus an ellipsis.
            btn.text = when {
                why.contains("충전금") -> "충전금이 모자랍니다"
                why.contains("오늘 이미") -> "오늘은 다 받으셨습니다"
                why.contains("서류") -> "서류 조건이 안 맞습니다"
                why.contains("진입 높이") -> "진입 높이가 안 맞습니다"
                why.contains("세 이하") || why.contains("나이") -> "나이 조건이 안 맞습니다"
                why.contains("연식") -> "연식 조건이 안 맞습니다"
                why.contains("승인") -> "운영자 승인 대기 중"
                why.length > 16 -> why.take(15) + "…"
                else -> why
            }
            tint(btn, 0xFFC9D4E6)
        } else {
            btn.visibility = View.VISIBLE
            btn.isEnabled = true
            btn.text = if (o.pick == "first") "바로 받기" else "지원하기"
            tint(btn, 0xFF1D4ED8)
            btn.setOnClickListener { onTake(o) }
        }

        b.root.setOnClickListener { onClick(o) }
    }

    private fun tint(b: Button, color: Long) {
        // The Long ARGB literal is narrowed to Int, keeping its 32 color bits.
        b.backgroundTintList = ColorStateList.valueOf(color.toInt())
    }
}
