package kr.solvovik.sky

/**
 * 푸시 등록 진입점.
 * 등록을 붙이고 싶은 자리는 PushHook.register()만 부르면 된다.
 */
object PushHook {
    val on = true

    /**
     * Delegates to Push.register, which sends nothing while logged out.
     */
    fun register() {
        Push.register()
    }
}
