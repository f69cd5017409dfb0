/*
 * Runs a two-step phone login. On start it loads saved auth and goes straight to MainActivity if
 * already logged in. Otherwise step 1 takes a phone number and requests a code, and step 2
 * verifies that code; unregistered numbers must also give a shop name and may give a region. The
 * phone and isNew fields carry state from the code request to verification. A 180-second countdown
 * job runs during step 2 and is cancelled on success or replaced when a new code is requested.
 */
package kr.solvovik.sky

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.solvovik.sky.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    /**
     * True when the code-request response is not flagged registered; it shows the sign-up box and
     * makes the shop name required.
     */
    private var isNew = false
    private var timer: Job? = null
    /**
     * Digits-only number saved when a code is requested; verify sends this value, not the current
     * field text.
     */
    private var phone = ""

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Ui.wrap(base))
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Auth.load(this)
        if (Auth.isLoggedIn()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            // Returning here skips inflating, so binding stays uninitialized on this path.
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Bars.fit(binding.root, ime = true)

        binding.send.setOnClickListener { requestCode() }
        binding.verify.setOnClickListener { verify() }
        binding.again.setOnClickListener { requestCode() }
        showStep1()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    private fun showStep1() {
        binding.step1.isVisible = true
        binding.step2.isVisible = false
        binding.joinBox.isVisible = false
    }

    private fun requestCode() {
        // Keeps digits only, so "010-1234-5678" becomes "01012345678" (11 digits) and passes the
        // 10-digit minimum.
        val p = binding.phone.text.toString().filter { d -> d.isDigit() }
        if (p.length < 10) { toast("휴대폰 번호를 정확히 넣어주세요"); return }
        phone = p
        // Disabled while the request runs so it is not sent twice, and re-enabled once it ends
        // either way.
        binding.send.isEnabled = false
        lifecycleScope.launch {
            runCatching { Api.authRequest(p) }.onSuccess { j ->
                isNew = !j.optBoolean("registered")
                binding.step1.isVisible = false
                binding.step2.isVisible = true
                binding.joinBox.isVisible = isNew
                binding.sentTo.text = "$phone 로 인증번호를 보냈습니다"
                // 응답에 dev_code가 있으면 화면에 띄우고 입력칸에 채워 둡니다
                val dev = j.optString("dev_code")
                if (dev.isNotBlank()) {
                    binding.devCode.isVisible = true
                    binding.devCode.text =
                        if (Demo.on) "서버가 없어 데모로 보여드립니다.\n인증번호 $dev 를 넣어뒀으니 확인만 누르세요"
                        else "문자 대신 여기 띄웁니다 · 인증번호 $dev"
                    binding.code.setText(dev)
                }
                startTimer()
            }.onFailure { e -> toast(e.message ?: "인증번호를 보내지 못했습니다") }
            binding.send.isEnabled = true
        }
    }

    private fun startTimer() {
        // Cancels any earlier countdown so two loops never write the label at once.
        timer?.cancel()
        timer = lifecycleScope.launch {
            var s = 180
            while (isActive && s > 0) {
                // For example, s = 125 shows "2:05".
                binding.timer.text = "%d:%02d 안에 입력해 주세요".format(s / 60, s % 60)
                delay(1000); s--
            }
            // Shows the expired message only when the countdown runs out, not when it was
            // cancelled.
            if (isActive) binding.timer.text = "시간이 지났습니다. 다시 받아주세요"
        }
    }

    private fun verify() {
        val code = binding.code.text.toString().trim()
        if (code.length < 4) { toast("인증번호를 넣어주세요"); return }
        val name = binding.name.text.toString().trim()
        val region = binding.region.text.toString().trim()
        if (isNew && name.isEmpty()) { toast("상호를 넣어주세요"); return }
        binding.verify.isEnabled = false
        lifecycleScope.launch {
            runCatching { Api.authVerify(phone, code, name, region) }.onSuccess { j ->
                val me = j.getJSONObject("me")
                // Missing "me" or "token" makes these getters throw, which ends in the failure
                // toast instead.
                Auth.save(this@LoginActivity, j.getString("token"), me.optString("name"), me.optInt("id"))
                timer?.cancel()
                // A push registration error is swallowed so it cannot block login.
                runCatching { PushHook.register() }
                // Both 0 and a missing value (optInt gives 0) show the pending-approval notice,
                // but login still continues.
                if (me.optInt("approved") == 0)
                    toast("가입 신청이 접수됐습니다. 운영자 승인 후 모든 기능이 열립니다")
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }.onFailure { e -> toast(e.message ?: "로그인하지 못했습니다") }
            binding.verify.isEnabled = true
        }
    }
}
