/*
 * Keeps the signed-in session in a private SharedPreferences file and in memory. save writes to
 * both, and load refills memory from the file. isLoggedIn reads only the in-memory token, so load
 * must run before it.
 */
package kr.solvovik.sky

import android.content.Context

/** 저장된 로그인. 토큰·이름·회원 번호를 기기에 두고, 켤 때 다시 읽는다. */
object Auth {
    private const val PREF = "auth"

    /** 서버가 준 토큰. 없으면 로그인 전이다. */
    var token: String? = null
        private set
    private var name = ""
    private var id = 0

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        token = p.getString("token", null)
        name = p.getString("name", "") ?: ""
        id = p.getInt("id", 0)
    }

    fun save(ctx: Context, token: String, name: String, id: Int) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("name", name).putInt("id", id).apply()
        // Memory is set right after the asynchronous apply, so reads in this process see the new
        // values before the disk write finishes.
        this.token = token; this.name = name; this.id = id
    }

    /**
     * An empty token counts as logged out, the same as null.
     */
    fun isLoggedIn() = !token.isNullOrEmpty()
}
