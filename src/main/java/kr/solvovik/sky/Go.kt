/*
 * Hands work off to outside apps from an Activity: map navigation, copying an address, dialing and
 * texting. navigate shows a dialog built from label-and-action pairs, and choosing an item runs
 * its action, which usually goes through open. open first targets one map app's package and falls
 * back to a web map search, then to a toast. call strips the number before use, and pretty formats
 * it for the dialog.
 */
package kr.solvovik.sky

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object Go {
    private const val NAVER = "com.nhn.android.nmap"
    private const val KAKAO = "net.daum.android.map"
    private const val TMAP = "com.skt.tmap.ku"

    /** 길안내 지도앱 선택 */
    fun navigate(a: Activity, name: String, addr: String, lat: Double, lon: Double) {
        // Exact 0.0 coordinates count as missing, so every map choice then searches by address
        // instead of routing.
        val has = lat != 0.0 && lon != 0.0
        // One list feeds both the dialog labels and the actions, so item index i always runs the
        // action paired with its label.
        val menu = listOf(
            "티맵으로 길찾기" to {
                // This scheme takes goalx as longitude and goaly as latitude, the reverse of the
                // order passed in.
                open(a, if (has) "tmap://route?goalname=${enc(name)}&goalx=$lon&goaly=$lat"
                else "tmap://search?name=${enc(addr)}", TMAP, addr)
            },
            "카카오맵으로 길찾기" to {
                open(a, if (has) "kakaomap://route?ep=$lat,$lon&by=CAR"
                else "kakaomap://search?q=${enc(addr)}", KAKAO, addr)
            },
            "네이버지도로 길찾기" to {
                open(a, if (has) "nmap://route/car?dlat=$lat&dlng=$lon&dname=${enc(name)}&appname=kr.solvovik.sky"
                else "nmap://search?query=${enc(addr)}&appname=kr.solvovik.sky", NAVER, addr)
            },
            "주소 복사" to {
                (a.getSystemService(ClipboardManager::class.java))!!
                    .setPrimaryClip(ClipData.newPlainText("현장 주소", addr))
                Toast.makeText(a, "주소를 복사했습니다", Toast.LENGTH_SHORT).show()
            },
        )
        AlertDialog.Builder(a)
            .setTitle(addr)
            .setItems(menu.map { it.first }.toTypedArray()) { _, i -> menu[i].second() }
            .setNegativeButton("닫기", null)
            .show()
    }

    private fun open(a: Activity, uri: String, pkg: String, addr: String) {
        try {
            // setPackage limits the intent to that one app, so if it is not installed
            // ActivityNotFoundException is thrown and the fallback runs.
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .apply { setPackage(pkg); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (e: ActivityNotFoundException) {
            try {
                // The fallback searches by address text only, not coordinates, and any handler for
                // the web link may open it.
                a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://map.kakao.com/?q=${enc(addr)}")))
            } catch (e2: Exception) {
                Toast.makeText(a, "지도 앱이 없습니다", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 전화 걸기/문자 */
    fun call(a: Activity, who: String, phone: String) {
        // Keeps only digits and '+', e.g. "010-1234-5678" -> "01012345678"; an empty result shows
        // a toast and no dialog.
        val p = phone.filter { it.isDigit() || it == '+' }
        if (p.isBlank()) {
            Toast.makeText(a, "등록된 연락처가 없습니다", Toast.LENGTH_SHORT).show(); return
        }
        AlertDialog.Builder(a).setTitle(who).setMessage(pretty(p))
            .setPositiveButton("전화 걸기") { _, _ ->
                try { a.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$p"))) }
                catch (e: Exception) { Toast.makeText(a, "전화를 걸 수 없습니다", Toast.LENGTH_SHORT).show() }
            }
            .setNeutralButton("문자") { _, _ ->
                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("smsto:$p"))) }
                catch (e: Exception) { Toast.makeText(a, "문자를 보낼 수 없습니다", Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton("닫기", null)
            .show()
    }

    fun pretty(p: String): String {
        // Drops '+' as well; 11 digits split 3-4-4, e.g. "01012345678" -> "010-1234-5678", 10
        // digits split 3-3-4, and any other length returns the input as given.
        val d = p.filter(Char::isDigit)
        return when {
            d.length == 11 -> d.substring(0, 3) + "-" + d.substring(3, 7) + "-" + d.substring(7)
            d.length == 10 -> d.substring(0, 3) + "-" + d.substring(3, 6) + "-" + d.substring(6)
            else -> p
        }
    }

    /**
     * Percent-encodes names and addresses so spaces and Korean text fit safely into the query
     * strings above.
     */
    private fun enc(s: String) = Uri.encode(s)
}
