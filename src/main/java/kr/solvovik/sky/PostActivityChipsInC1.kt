package kr.solvovik.sky

/** Chips에 넘기는 고름 콜백: onPick을 그대로 부른다. */
internal fun chipsInPick(onPick: () -> Unit): () -> Unit = { onPick() }
