package kr.solvovik.sky

/** 배정 방식 chip 시트. 현재 고른 값은 pickWho. */
private fun PostActivity.askWho() {
    var c: Chips? = null
    // Passes pickWho as the preselected key; choosing any chip only dismisses the sheet.
    sheet("누구에게 보여줄까요?", "보여주는 순서를 정해요.", map = false) { box, d ->
        c = box.chipsIn(3, listOf(
            Chips.Item("first", "먼저 지원", "급할 때"),
            Chips.Item("choose", "내가 고르기", "사람 가릴 때"),
            Chips.Item("score", "점수 순", "높은 분에게"),
        ), pickWho) { d.dismiss() }
    }
}
