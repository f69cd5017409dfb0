package kr.solvovik.sky

/** chipsIn의 기본 onPick: 아무것도 하지 않는다. */
internal val chipsInNoPick: () -> Unit = {}
