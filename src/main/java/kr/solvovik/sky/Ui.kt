/*
 * Stores the theme and font-scale choices in the "ui" shared preferences and applies them. wrap is
 * called from attachBaseContext. It pushes the saved theme into AppCompatDelegate and returns a
 * context whose system font scale is multiplied by the saved factor.
 */
package kr.solvovik.sky

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

object Ui {
    private fun pref(c: Context) = c.getSharedPreferences("ui", Context.MODE_PRIVATE)

    // 테마 — system / light / dark
    const val SYSTEM = "system"; const val LIGHT = "light"; const val DARK = "dark"

    /**
     * A missing or null stored value falls back to system, and apply maps anything other than
     * light or dark to follow-system.
     */
    fun mode(c: Context) = pref(c).getString("mode", SYSTEM) ?: SYSTEM
    fun setMode(c: Context, m: String) {
        pref(c).edit().putString("mode", m).apply()
        apply(m)
    }

    fun apply(m: String) {
        AppCompatDelegate.setDefaultNightMode(
            when (m) {
                LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            })
    }

    // 글자 크기 배율
    fun scale(c: Context): Float = pref(c).getFloat("scale", 1f)
    /**
     * Only saves the value; it takes effect when an activity next wraps its base context.
     */
    fun setScale(c: Context, f: Float) = pref(c).edit().putFloat("scale", f).apply()

    /**
     * The thresholds are inclusive: 1.15 reads as 크게 and 1.3 as 아주 크게.
     */
    fun scaleName(f: Float) = when {
        f >= 1.3f -> "아주 크게"
        f >= 1.15f -> "크게"
        else -> "보통"
    }

    fun wrap(base: Context): Context {
        apply(mode(base))
        val f = scale(base)
        // A factor of exactly 1 returns base unchanged, with no new configuration context.
        if (f == 1f) return base
        val cfg = Configuration(base.resources.configuration)
        // Multiplies rather than replaces, so a system scale of 1.1 with a saved 1.2 gives 1.32.
        cfg.fontScale = base.resources.configuration.fontScale * f
        return base.createConfigurationContext(cfg)
    }
}
