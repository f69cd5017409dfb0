package kr.solvovik.sky

/** 고른 key로 다음 단계로 넘어가는 콜백. */
internal fun PostActivity.sheetGoNext(key: String): () -> Unit = { goNext(key) }
