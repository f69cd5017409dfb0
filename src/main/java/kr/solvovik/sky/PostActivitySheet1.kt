package kr.solvovik.sky

/** sheet의 기본 콜백: 아무것도 하지 않는다. */
internal val sheetNoop: () -> Unit = {}
