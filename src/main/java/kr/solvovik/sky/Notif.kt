/*
 * Manages order alerts: the chosen sound, speaker forcing, vibration and wearable forwarding are
 * stored in the private "solvovik" preferences. Those settings shape both the notification
 * channels and the notifications that show posts. Each sound and vibration pair gets its own
 * channel, which ensureChannel creates on demand, and the setters rebuild it when a setting
 * changes. show posts the alert, opening either the order screen or the main screen. When a
 * headset is connected and speaker forcing is on, show also plays the sound once through the
 * built-in speaker, using the single shared player in spk.
 */
package kr.solvovik.sky

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notif {
    private const val PREF = "solvovik"
    private const val KEY_SOUND = "sound"
    private const val KEY_SPK = "force_speaker"
    private const val KEY_VIB = "vibrate"
    private const val KEY_WATCH = "watch"
    /**
     * Holds at most one speaker player at a time. It is released and cleared before a new one
     * starts, when playback completes, or when setup fails.
     */
    private var spk: MediaPlayer? = null

    /**
     * key is what gets stored in preferences and is also embedded in the channel id, so keys must
     * stay stable and distinct.
     */
    data class Sound(val key: String, val label: String, val desc: String, val res: Int)

    // res == 0  → 시스템 기본음 (RingtoneManager URI)
    // res == -1 → 소리 없음 (진동만)
    val SOUNDS: List<Sound> = listOf(
        Sound("v_order_f", "🔊 \"새 오더입니다\" (여성)", "차임 뒤에 음성 안내", R.raw.voice_order_f),
        Sound("v_order_m", "🔊 \"새 오더입니다\" (남성)", "차임 뒤에 음성 안내", R.raw.voice_order_m),
        Sound("v_work_f", "🔊 \"일감이 들어왔습니다\" (여성)", "상승음 뒤에 음성", R.raw.voice_work_f),
        Sound("v_work_m", "🔊 \"일감이 들어왔습니다\" (남성)", "상승음 뒤에 음성", R.raw.voice_work_m),
        Sound("v_check_m", "🔊 \"새 오더 확인하세요\" (남성)", "무전기음 뒤에 음성", R.raw.voice_check_m),
        Sound("v_solvovik_f", "🔊 \"스카이배차 새 오더입니다\"", "앱 이름까지 말해줍니다", R.raw.voice_solvovik_f),
        Sound("v_plain_f", "🔊 음성만 (여성)", "차임 없이 목소리만", R.raw.voice_plain_f),
        Sound("v_plain_m", "🔊 음성만 (남성)", "차임 없이 목소리만", R.raw.voice_plain_m),
        Sound("radio", "삐빅 (무전기)", "현장에서 가장 잘 들립니다", R.raw.noti_radio),
        Sound("sharp", "삐빅 (날카롭게)", "소음이 심한 곳에서", R.raw.noti_sharp),
        Sound("rise", "띠링 (상승음)", "새 오더가 뜬 느낌", R.raw.noti_rise),
        Sound("arp", "띠리링 (부드러운 상승)", "덜 거슬립니다", R.raw.noti_arp),
        Sound("xylo", "실로폰 (밝게)", "네 음이 또르르", R.raw.noti_xylo),
        Sound("dingdong", "딩동", "익숙하고 안 거슬립니다", R.raw.noti_dingdong),
        Sound("pop", "톡 (짧게)", "메신저 같은 짧은 소리", R.raw.noti_pop),
        Sound("chime", "차임 (종소리)", "부드럽습니다", R.raw.noti_chime),
        Sound("bell", "벨 (점잖게)", "낮은 종소리 두 번", R.raw.noti_bell),
        Sound("beep", "삐— (길게)", "단순하고 확실합니다", R.raw.noti_beep),
        Sound("horn", "경적 (굵게)", "트럭 경적 느낌", R.raw.noti_horn),
        Sound("down", "하강음", "완료·마감 느낌", R.raw.noti_down),
        Sound("alarm", "알람 (강하게)", "놓치면 안 될 때", R.raw.noti_alarm),
        Sound("siren", "사이렌", "가장 강하게 알립니다", R.raw.noti_siren),
        Sound("system", "휴대폰 기본음", "폰에 설정된 알림음", 0),
        Sound("silent", "소리 없음", "진동만", -1)
    )

    /**
     * Defaults to true when never set; watch and vibrate use the same default.
     */
    fun forceSpeaker(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_SPK, true)

    fun setForceSpeaker(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_SPK, on).apply()
    }

    fun watch(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_WATCH, true)

    fun setWatch(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_WATCH, on).apply()
    }

    // 블루투스·유선·USB 헤드셋이 출력 장치로 연결돼 있는지
    fun headsetConnected(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // True if any output device is one of these five types; an empty device list gives false.
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type in intArrayOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET
            )
        }
    }

    // 이어폰이 연결돼 있어도 내장 스피커로 알림음을 한 번 울림
    fun playOnSpeaker(ctx: Context, s: Sound = current(ctx)) {
        // The silent entry (res -1) yields a null URI, so nothing plays and the old player is left
        // untouched.
        val uri = uriOf(ctx, s) ?: return
        // Releasing the previous player first means only the latest alert sounds and no earlier
        // instance is left unreleased.
        runCatching { spk?.release() }
        spk = null
        runCatching {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val speaker = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            // Assigned to spk before setup so that the onFailure branch can release it if
            // setDataSource or prepare throws.
            val mp = MediaPlayer().also { spk = it }
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(ctx, uri)
            // prepare is synchronous, so the caller blocks until the audio source is loaded.
            mp.prepare()
            // With no built-in speaker found, no preference is set and routing is left to the
            // system.
            if (speaker != null) mp.setPreferredDevice(speaker)
            mp.setOnCompletionListener {
                runCatching { it.release() }
                spk = null
            }
            mp.start()
        }.onFailure { runCatching { spk?.release() }; spk = null }
    }

    fun current(ctx: Context): Sound {
        // Defaults to "radio", but an unknown stored key falls back to SOUNDS[0]; for example,
        // "foo" resolves to v_order_f.
        val k = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SOUND, "radio")
        return SOUNDS.firstOrNull { it.key == k } ?: SOUNDS[0]
    }

    fun setSound(ctx: Context, key: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_SOUND, key).apply()
        // The key must match an entry in SOUNDS; otherwise first throws, and by then the
        // preference has already been written.
        ensureChannel(ctx, SOUNDS.first { it.key == key })
    }

    fun vibrate(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_VIB, true)

    fun setVibrate(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIB, on).apply()
        // Passes recreate so the channel for the new vibrate value is deleted and rebuilt; for
        // example, turning vibration off with radio rebuilds order_radio_n.
        ensureChannel(ctx, current(ctx), true)
    }

    fun uriOf(ctx: Context, s: Sound): Uri? = when {
        s.res > 0 -> Uri.parse("android.resource://" + ctx.packageName + "/" + s.res)
        s.res == 0 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        else -> null
    }

    // 채널의 소리·진동은 생성 후 바꿀 수 없어 소리와 진동 여부마다 채널을 따로 둠
    private fun channelId(s: Sound, vib: Boolean): String =
        "order_" + s.key + "_" + (if (vib) "v" else "n")

    fun ensureChannel(ctx: Context, s: Sound, recreate: Boolean = false) {
        // Channels only exist from API 26; below that, show puts sound and vibration on the
        // notification itself.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val vib = vibrate(ctx)
        val id = channelId(s, vib)
        if (recreate) nm.deleteNotificationChannel(id)
        // An existing channel is kept as is, so a user's changes in system settings survive unless
        // recreate was requested.
        if (nm.getNotificationChannel(id) != null) return
        val ch = NotificationChannel(id, "새 오더 · " + s.label, NotificationManager.IMPORTANCE_HIGH)
        ch.description = "오더와 배차 알림"
        ch.enableVibration(vib)
        // Pattern: start at once, vibrate 180 ms, pause 90 ms, vibrate 180 ms.
        if (vib) ch.vibrationPattern = longArrayOf(0L, 180L, 90L, 180L)
        val u = uriOf(ctx, s)
        if (u != null) {
            ch.setSound(
                u,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        } else {
            // Clears the channel sound so silent alerts only vibrate, or stay quiet if vibration
            // is off.
            ch.setSound(null, null)
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * ordId decides the target screen, the PendingIntent request code and the notification id; 0
     * means a general alert.
     */
    fun show(ctx: Context, title: String, body: String, ordId: Int = 0) {
        val s = current(ctx)
        ensureChannel(ctx, s)
        // Speaker playback is in addition to the channel's own sound, which still follows normal
        // routing.
        if (forceSpeaker(ctx) && headsetConnected(ctx)) playOnSpeaker(ctx, s)
        val intent = if (ordId > 0) {
            Intent(ctx, OrderActivity::class.java).putExtra("id", ordId)
        } else {
            Intent(ctx, MainActivity::class.java)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using ordId as the request code gives each order its own PendingIntent, while
        // FLAG_UPDATE_CURRENT refreshes the extras of one with the same code.
        val pi = PendingIntent.getActivity(
            ctx, ordId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The channel id is recomputed with the current vibrate value, so it matches the channel
        // ensureChannel just made.
        val b = NotificationCompat.Builder(ctx, channelId(s, vibrate(ctx)))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pi)
        if (watch(ctx)) {
            // With watch on, the notification may be bridged to wearables, and the action opens
            // the same PendingIntent on the phone.
            b.setLocalOnly(false)
            b.extend(
                NotificationCompat.WearableExtender()
                    .setContentIntentAvailableOffline(false)
                    .addAction(NotificationCompat.Action.Builder(R.mipmap.ic_launcher, "폰에서 열기", pi).build())
            )
        } else {
            b.setLocalOnly(true)
        }
        // 채널이 없는 구버전은 알림 자체에 소리·진동을 지정
        if (Build.VERSION.SDK_INT < 26) {
            uriOf(ctx, s)?.let { b.setSound(it) }
            if (vibrate(ctx)) b.setVibrate(longArrayOf(0L, 180L, 90L, 180L))
        }
        runCatching {
            // Order alerts use their order id, and all others share id 1, so a new general alert
            // replaces the previous one. Any exception from notify is swallowed, so a failed post
            // passes silently.
            NotificationManagerCompat.from(ctx).notify(ordId.takeIf { it > 0 } ?: 1, b.build())
        }
    }
}
