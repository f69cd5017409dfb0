package kr.solvovik.sky

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 위치 권한은 딱 한 번만 묻는다. 거절해도 다시 묻지 않는다.
 *
 * 마지막으로 알려진 위치 → setWhere → 응답 region 을 콜백으로 넘긴다.
 */
object Where {
    /** 5분. */
    private const val MIN_GAP = 5 * 60 * 1000L

    /**
     * onResult only reacts to this request code.
     */
    private const val REQ = 4201
    private var lastSent = 0L

    /**
     * Either coarse or fine is enough.
     */
    private fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * 한 번만. 이미 허용됐거나 이미 물었으면 → 조용.
     */
    fun ask(a: Activity) {
        if (granted(a)) return
        val p = a.getSharedPreferences("solvovik", Context.MODE_PRIVATE)
        if (p.getBoolean("loc_asked", false)) return
        // Marked before the dialog shows, so a denial or dismissal never leads to asking again.
        p.edit().putBoolean("loc_asked", true).apply()
        ActivityCompat.requestPermissions(
            a,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            REQ,
        )
    }

    /**
     * 지금 위치를 서버에 보고하고, 돌아온 region 을 콜백한다. 권한 없거나 5분 안에
     * 보냈거나 알려진 위치가 없으면 아무것도 안 보낸다 (조용히).
     *
     * getCurrentLocation 이 아니라 마지막으로 알려진 위치를 쓴다.
     */
    fun sync(ctx: Context, onDone: ((String) -> Unit)? = null) {
        if (!granted(ctx)) return
        val now = System.currentTimeMillis()
        if (now - lastSent < MIN_GAP) return
        val loc = lastKnown(ctx) ?: return
        // Set before the request goes out, so a failed or slow send still blocks retries for five
        // minutes; this is in-memory only, so a new process sends again at once.
        lastSent = now
        CoroutineScope(Dispatchers.IO).launch {
            // Failures are dropped silently. onDone runs on an IO thread, and gets "" when the
            // response has no region.
            runCatching { Api.setWhere(loc.latitude, loc.longitude) }.onSuccess { j ->
                onDone?.invoke(j.optString("region"))
            }
        }
    }

    @SuppressLint("MissingPermission") // 호출부에서 granted() 로 확인했다
    private fun lastKnown(ctx: Context): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull {
                // A provider missing on the device throws IllegalArgumentException; it is skipped
                // so the others still count.
                try {
                    lm.getLastKnownLocation(it)
                } catch (e: SecurityException) {
                    null
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            .filter { System.currentTimeMillis() - it.time <= 24 * 60 * 60 * 1000L }
            .maxByOrNull { it.time } // 하루 넘은 것은 버리고, 가장 최근 것을 쓴다
    }

    /** 권한 요청 결과가 왔다. 허용됐으면 지금 당장 한 번 보고한다. */
    fun onResult(a: Activity, code: Int) {
        if (code == REQ && granted(a)) sync(a)
    }
}
