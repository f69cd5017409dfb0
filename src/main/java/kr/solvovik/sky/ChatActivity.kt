/*
 * Shows one conversation, chosen by the integer "id" extra, as a column of message views rebuilt
 * from Api.chat results, and lets the user send text or a picked photo into it. Loading runs once
 * in onCreate and then every four seconds while the screen is resumed. The list is redrawn only
 * when the message count differs from lastCount. Sending resets lastCount to -1 so the following
 * load always redraws. Each photo bubble fetches its own image in the background, either from
 * Demo.photo or over HTTP with an optional bearer token.
 */
package kr.solvovik.sky

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.solvovik.sky.databinding.ActivityChatBinding
import org.json.JSONObject

/** 채팅 화면 — 텍스트와 사진 메시지. */
class ChatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatBinding
    private var oid = 0
    private var poll: Job? = null
    /**
     * Message count last drawn. -1 means nothing has been drawn yet, so the first load redraws
     * even an empty list (0 != -1). Only the count is compared, so a list with the same length as
     * before is left as it is.
     */
    private var lastCount = -1

    /**
     * Registered as a field initializer so it exists before the activity starts. Only a RESULT_OK
     * result that carries a Uri reaches sendPhoto.
     */
    private val pickPhoto: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.data?.let { sendPhoto(it) }
    }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Ui.wrap(base))

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Bars.fit(binding.root, binding.topbar.root, binding.inputBar, true)
        // Falls back to 0 when the extra is missing, and that value is passed on unchanged to
        // every request.
        oid = intent.getIntExtra("id", 0)
        binding.topbar.back.setOnClickListener { finish() }
        binding.topbar.topTitle.text = "대화"
        binding.topbar.topSub.text = intent.getStringExtra("title") ?: ""
        binding.send.setOnClickListener { sendText() }
        binding.photo.setOnClickListener {
            pickPhoto.launch(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" })
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        // Each onResume starts a new loop that waits 4000 ms before each quiet load, so a failure
        // here never shows a toast or closes the screen. onPause cancels the loop.
        poll = lifecycleScope.launch { while (isActive) { delay(4000); load(quiet = true) } }
    }

    override fun onPause() {
        super.onPause()
        poll?.cancel()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * A failure shows the error and finishes the activity unless quiet is set. This means the
     * initial load and the reloads after a send can close the screen, but polling cannot.
     */
    private fun load(quiet: Boolean = false) = lifecycleScope.launch {
        runCatching { Api.chat(oid) }
            .onSuccess { list ->
                if (list.size != lastCount) {
                    lastCount = list.size
                    binding.box.removeAllViews()
                    if (list.isEmpty()) {
                        binding.empty.visibility = View.VISIBLE
                    } else {
                        binding.empty.visibility = View.GONE
                        list.forEach { binding.box.addView(bubble(it)) }
                    }
                    // Posted so the scroll runs after the new children are laid out; scrolling
                    // right away would use the old content height.
                    binding.scroll.post { binding.scroll.fullScroll(View.FOCUS_DOWN) }
                }
            }
            .onFailure { if (!quiet) { toast(it.message ?: "대화를 불러오지 못했습니다"); finish() } }
    }

    /**
     * Builds one message as a vertical column, aligned END for own messages and START otherwise:
     * the sender name (others only), then either a 200dp photo or a text bubble at most 260dp
     * wide, then a timestamp.
     */
    private fun bubble(m: JSONObject): LinearLayout {
        val mine = m.optBoolean("mine")
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (mine) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
        }
        if (!mine) wrap.addView(TextView(this).apply {
            text = m.optString("name"); textSize = 11.5f
            setTextColor(getColor(R.color.sub)); setPadding(dp(4), 0, 0, dp(3))
        })
        if (m.optString("kind") == "photo") {
            val iv = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(200), dp(200))
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(R.drawable.card_bg)
            }
            wrap.addView(iv)
            val name = m.optString("photo")
            // The image arrives after the bubble has been returned and added. On any error bmp is
            // null and the card background stays empty.
            lifecycleScope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    runCatching {
                        val local = Demo.photo(name)
                        if (local != null) {
                            BitmapFactory.decodeByteArray(local, 0, local.size)
                        } else {
                            // Used only when Demo.photo returns null for this name.
                            val c = URL(Api.pickBase() + "/api/photo/" + name)
                                .openConnection() as HttpURLConnection
                            Auth.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                            c.inputStream.use { BitmapFactory.decodeStream(it) }
                        }
                    }.getOrNull()
                }
                bmp?.let { iv.setImageBitmap(it) }
            }
        } else {
            wrap.addView(TextView(this).apply {
                text = m.optString("text"); textSize = 14.5f
                setTextColor(getColor(if (mine) R.color.card else R.color.txt))
                setBackgroundResource(if (mine) R.drawable.bubble_me else R.drawable.bubble_you)
                setPadding(dp(13), dp(10), dp(13), dp(10))
                maxWidth = dp(260)
            }, -2, -2)
        }
        wrap.addView(TextView(this).apply {
            // ts is read as seconds and turned into milliseconds, so 1700000000 becomes
            // 1700000000000 ms. A missing ts gives 0. The time is formatted in the device time
            // zone.
            text = SimpleDateFormat("M/d HH:mm", Locale.KOREA).format(Date(m.optLong("ts") * 1000))
            textSize = 10.5f; setTextColor(getColor(R.color.sub)); setPadding(dp(4), dp(3), dp(4), 0)
        }, -2, -2)
        return wrap
    }

    private fun sendText() {
        val t = binding.input.text.toString().trim()
        if (t.isEmpty()) return
        // Cleared before the request is made, so the typed text is gone even if sending fails.
        binding.input.setText("")
        lifecycleScope.launch {
            runCatching { Api.chatSend(oid, t, "") }
                .onSuccess { lastCount = -1; load() }
                .onFailure { toast(it.message ?: "보내지 못했습니다") }
        }
    }

    private fun sendPhoto(uri: Uri) = lifecycleScope.launch {
        toast("사진 보내는 중…")
        // Downscale so the longer side is at most 1600px, then re-encode as JPEG
        val bytes = withContext(Dispatchers.IO) {
            runCatching {
                // Data that cannot be decoded gives null, and any thrown error becomes null
                // through getOrNull. Either way the toast below is shown and the send stops.
                contentResolver.openInputStream(uri).use { stream ->
                    var bmp = BitmapFactory.decodeStream(stream) ?: return@use null
                    val max = 1600
                    // For example, 4000x3000 gives a ratio of 2.5 and a 1600x1200 result, while
                    // 1200x900 gives 0.75 and is kept at its size.
                    val ratio = maxOf(bmp.width, bmp.height).toFloat() / max
                    if (ratio > 1f) bmp = Bitmap.createScaledBitmap(
                        bmp, (bmp.width / ratio).toInt(), (bmp.height / ratio).toInt(), true)
                    ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
                }
            }.getOrNull()
        } ?: run { toast("사진을 읽지 못했습니다"); return@launch }
        // The upload runs first because the name it returns is passed as chatSend's third
        // argument, with empty text. sendText is the reverse: it passes its text and an empty
        // third argument.
        runCatching { Api.upload(bytes).let { name -> Api.chatSend(oid, "", name) } }
            .onSuccess { lastCount = -1; load() }
            .onFailure { toast(it.message ?: "사진을 보내지 못했습니다") }
    }
}
