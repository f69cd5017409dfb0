/*
 * Drives each screen through Robolectric the way the app opens it, with Demo switched on before
 * every test so Api calls get Demo's answers. Tests share Demo's data and Auth's stored login, and
 * some tests change both. So several tests first read current values through Api and assert the
 * screen against those, not fixed numbers, and tests that move money, plans or regions put them
 * back in finally blocks. Screens load in the background, so any assertion that depends on a reply
 * first waits in until. Two tests use onLocalServer instead, to check how screens and calls behave
 * with a thin or slow answer.
 */
package kr.solvovik.sky

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.net.SocketTimeoutException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The screens that came whole with the first commit, each run as the app opens it, on Demo's answers. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Read on each use, so it always names the application of the test that is running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test. The fixed figures below rely on Demo's data: order 109's chat, five
     * notices, five ranked members.
     */
    @Before
    fun demo() = Demo.enable()

    /**
     * Stores a login for member 1 with token "demo", the same token the login test expects after a
     * real sign-in, so screens that need a login open straight away.
     */
    private fun login() = Auth.save(ctx, "demo", "아자스카이", 1)

    /**
     * setup() runs create, start and resume, so the returned activity has already drawn and begun
     * its first loads; the optional Intent carries extras such as a chat id.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i).setup().get()

    /**
     * Searches the whole tree under v for a TextView whose text equals t exactly and returns null
     * when none does; the settings and wallet tests pick option chips by their label this way.
     */
    private fun find(v: View, t: String) = views(v).firstOrNull { it is TextView && it.text.toString() == t }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.box() = findViewById<LinearLayout>(R.id.box)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Pops the next started intent, so each call consumes one and a second call sees the start
     * after it.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Expects every element to be an object; getJSONObject throws otherwise.
     */
    private fun list(a: org.json.JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    // ── LoginActivity

    @Test
    fun loginByPhoneLandsOnMainAndIsKept() {
        val a = open(LoginActivity::class.java)
        // The dashes are dropped, as the confirmation line below shows only the 11 digits.
        a.findViewById<EditText>(R.id.phone).setText("010-1234-5678")
        a.findViewById<Button>(R.id.send).performClick()
        // The code request is answered in the background, so the panel swap is checked only after
        // step 2 shows.
        until { a.findViewById<View>(R.id.step2).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.step1).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.joinBox).visibility)
        assertEquals("01012345678 로 인증번호를 보냈습니다", a.text(R.id.sentTo))
        // Demo's reply carries a development code that is both shown and prefilled into the code
        // field, so verify works without typing.
        assertTrue(a.text(R.id.devCode).contains("인증번호 000000"))
        assertEquals("000000", a.text(R.id.code))
        assertEquals("3:00 안에 입력해 주세요", a.text(R.id.timer))

        a.findViewById<Button>(R.id.verify).performClick()
        // A successful verify finishes the login screen after starting MainActivity.
        until { a.isFinishing }
        assertEquals(MainActivity::class.java.name, started(a).component?.className)
        Auth.load(ctx) // the login survives a reload from storage
        assertTrue(Auth.isLoggedIn())
        assertEquals("demo", Auth.token)

        val again = open(LoginActivity::class.java) // a saved login skips the screen
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, started(again).component?.className)
    }

    @Test
    fun loginRefusesShortNumberAndCode() {
        val a = open(LoginActivity::class.java)
        // Ten digits once the dashes go, one short of the first test's 11, so send is refused by a
        // toast and step 2 never shows.
        a.findViewById<EditText>(R.id.phone).setText("010-123-456")
        a.findViewById<Button>(R.id.send).performClick()
        assertEquals("휴대폰 번호를 정확히 넣어주세요", toast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.step2).visibility)

        a.findViewById<EditText>(R.id.phone).setText("01012345678")
        a.findViewById<Button>(R.id.send).performClick()
        until { a.findViewById<View>(R.id.step2).visibility == View.VISIBLE }
        // A three-digit code is refused before any request: the screen stays open and no login is
        // saved.
        a.findViewById<EditText>(R.id.code).setText("123")
        a.findViewById<Button>(R.id.verify).performClick()
        assertEquals("인증번호를 넣어주세요", toast())
        assertFalse(a.isFinishing)
        assertFalse(Auth.isLoggedIn())
    }

    // ── ChatActivity

    @Test
    fun chatShowsSendsTextAndPhoto() {
        login()
        // 109 is an order Demo already holds messages for; they are fetched directly so the rows
        // can be counted against them.
        val oid = 109
        val a = open(ChatActivity::class.java, Intent(ctx, ChatActivity::class.java).putExtra("id", oid).putExtra("title", "정남"))
        val box = a.box()
        val held = runBlocking { Api.chat(oid) }
        until { box.childCount == held.size }
        assertEquals("정남", a.text(R.id.topSub))
        // Photo messages may have no text, so empty texts are dropped before the comparison.
        assertTrue(held.isNotEmpty() && texts(box).containsAll(held.map { it.optString("text") }.filter { it.isNotEmpty() }))

        // The spaces around the text are trimmed: the row and Demo's last stored message both
        // carry the trimmed text, and the input is cleared.
        a.findViewById<EditText>(R.id.input).setText("  10분 뒤 도착합니다 ")
        a.findViewById<View>(R.id.send).performClick()
        until { texts(box).contains("10분 뒤 도착합니다") }
        assertEquals("", a.text(R.id.input))
        assertEquals("10분 뒤 도착합니다", runBlocking { Api.chat(oid) }.last().optString("text"))

        // Photo opens an ACTION_GET_CONTENT picker; the test answers it like a picker would, with
        // a content Uri registered to a 40×30 PNG.
        a.findViewById<View>(R.id.photo).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        val uri = Uri.parse("content://kr.solvovik.sky.test/site.png")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Upload is asynchronous; the last stored message becoming kind photo marks it done, and
        // Demo must then hold bytes under its photo key.
        until { runBlocking { Api.chat(oid) }.last().optString("kind") == "photo" }
        val sent = runBlocking { Api.chat(oid) }.last()
        assertNotNull(Demo.photo(sent.optString("photo")))
        // The newest row's first child is read as the image; a drawable on it shows the photo is
        // displayed, not just stored.
        val iv = { (box.getChildAt(box.childCount - 1) as ViewGroup).getChildAt(0) as? ImageView }
        until { iv()?.drawable != null }
    }

    // ── MyActivity

    private fun dayCell(a: Activity, day: Int): LinearLayout {
        // A day cell is a LinearLayout whose first child shows the day number; single() fails the
        // test when no cell, or more than one, shows that number.
        return views(a.findViewById(R.id.cal)).filterIsInstance<LinearLayout>()
            .single { (it.getChildAt(0) as? TextView)?.text?.toString() == "$day" }
    }

    @Test
    fun myWorkTabsCalendarDayAndSums() {
        login()
        // Reads the same summary the screen loads, so every count and sum below follows Demo's
        // current data, which other tests change.
        val j = runBlocking { Api.my() }
        val take = list(j.getJSONArray("taking")); val post = list(j.getJSONArray("posting"))
        val a = open(MyActivity::class.java)
        until { a.text(R.id.sum).isNotEmpty() }
        assertEquals("받은 일 ${take.size}건 · 낸 일 ${post.size}건", a.text(R.id.topSub))
        assertEquals(SimpleDateFormat("yyyy년 M월", Locale.KOREA).format(Date()), a.text(R.id.month))
        val ym = SimpleDateFormat("yyyy-MM", Locale.KOREA).format(Date())
        // A job's amount is the first positive of final_price, total and price. For example, 0,
        // 250000, 200000 gives 250000. If all three are zero, first() throws.
        fun price(o: JSONObject) = listOf(o.optInt("final_price"), o.optInt("total"), o.optInt("price")).first { it > 0 }
        // Only jobs whose day starts with this month's yyyy-MM count toward the month line and
        // calendar.
        val month = take.filter { it.optString("day").startsWith(ym) }
        assertEquals("${month.size}건 · " + Fmt.won(month.sumOf(::price)), a.text(R.id.monthSum))
        assertEquals("받은 일 정산", a.text(R.id.sumTitle))
        // The sum lines pad labels with spaces so the amounts line up, and the test matches that
        // spacing exactly.
        assertTrue(a.text(R.id.sum).startsWith("완료 매출        ${Fmt.won(j.optInt("earn"))}\n미수금           ${Fmt.won(j.optInt("unpaid_total"))}"))
        assertTrue(a.text(R.id.sum).endsWith("실제 남은 돈      ${Fmt.won(j.optInt("net"))}"))

        // Order 101, taken on day 2 of this month, marks its day on the calendar.
        val on2 = month.filter { it.optString("day") == "$ym-02" }
        // A day cell's second child holds that day's job count.
        assertEquals("${on2.size}건", (dayCell(a, 2).getChildAt(1) as TextView).text)
        // Tapping a day filters the list to it. The title writes the month with dots and appends
        // the day, so yyyy-MM becomes yyyy.MM.02.
        dayCell(a, 2).performClick()
        assertEquals("${ym.replace("-", ".")}.02 · ${on2.size}건  (다시 누르면 전체)", a.text(R.id.listTitle))
        assertEquals(on2.size, a.box().childCount)
        assertTrue(texts(a.box()).contains("봉담"))
        // A second tap on the same day clears the filter back to the whole month.
        dayCell(a, 2).performClick()
        assertEquals("이번 달 전체 ${month.size}건", a.text(R.id.listTitle))

        // Switching to the posted tab reloads the sums; the title change shows the reload has
        // landed.
        a.findViewById<View>(R.id.tabPost).performClick()
        until { a.text(R.id.sumTitle) == "낸 일 정산" }
        assertTrue(a.findViewById<View>(R.id.tabPost).isSelected)
        assertEquals("이번 달 전체 ${post.count { it.optString("day").startsWith(ym) }}건", a.text(R.id.listTitle))
        assertTrue(a.text(R.id.sum).startsWith("발주 지출        ${Fmt.won(j.optInt("spend"))}\n받은 소개비        ${Fmt.won(j.optInt("fee_got"))}"))
    }

    // ── NotiActivity

    @Test
    fun alertsListedMarkedSeenAndTapOpensOrder() {
        login()
        // Fetched before the screen opens, because opening marks everything seen; unseen is the
        // count before that.
        val (items, unseen) = runBlocking { Api.notifications() }
        val a = open(NotiActivity::class.java)
        until { a.box().childCount == items.size }
        // The subtitle shows the unseen count when there is one, otherwise the total.
        assertEquals(if (unseen > 0) "안 읽은 알림 ${unseen}개" else "전체 ${items.size}개", a.text(R.id.topSub))
        // Each row's first text is its title, with a dot marker in front while the alert is
        // unseen.
        items.forEachIndexed { i, n ->
            assertEquals((if (n.optInt("seen") == 0) "● " else "") + n.optString("title"), texts(a.box().getChildAt(i))[0])
        }
        // Just opening the screen has marked every alert seen on Demo's side.
        assertEquals(0, runBlocking { Api.notifications() }.second)

        // A second opening shows no markers and falls back to the total subtitle.
        val b = open(NotiActivity::class.java)
        until { b.box().childCount == items.size }
        assertEquals("전체 ${items.size}개", b.text(R.id.topSub))
        assertTrue(texts(b.box()).none { it.startsWith("● ") })
        // Tapping an alert opens its order, passing ord_id as the id extra.
        b.box().getChildAt(0).performClick()
        val i = started(b)
        assertEquals(OrderActivity::class.java.name, i.component?.className)
        assertEquals(items[0].optInt("ord_id"), i.getIntExtra("id", 0))
    }

    // ── NoticeActivity

    @Test
    fun noticesPinnedOpenOthersToggle() {
        login()
        val a = open(NoticeActivity::class.java)
        until { a.box().childCount == 5 }
        assertEquals("5건", a.text(R.id.topSub))
        // The pinned notice comes first, shows its whole body (maxLines unbounded) and has only
        // three children, so it has no toggle.
        val pinned = a.box().getChildAt(0) as ViewGroup
        assertEquals("[중요] 점수제 안내 — 배차 순서가 이렇게 정해집니다", texts(pinned)[0])
        assertEquals(Int.MAX_VALUE, (pinned.getChildAt(2) as TextView).maxLines)
        assertEquals(3, pinned.childCount) // no toggle

        // Other notices have a fourth child, the toggle. The body starts at two lines, and each
        // tap on the row flips between full and two lines while swapping the toggle's text.
        val other = a.box().getChildAt(3) as ViewGroup
        val body = other.getChildAt(2) as TextView; val more = other.getChildAt(3) as TextView
        assertEquals("현장 조건은 꼭 적어주세요", texts(other)[0])
        assertEquals(2, body.maxLines); assertEquals("더 보기", more.text)
        other.performClick()
        assertEquals(Int.MAX_VALUE, body.maxLines); assertEquals("접기", more.text)
        other.performClick()
        assertEquals(2, body.maxLines); assertEquals("더 보기", more.text)
    }

    // ── RankActivity

    @Test
    fun rankingMyRankAndRules() {
        login()
        // Member 1's counts grow with the orders other tests post and finish.
        val me = runBlocking { Api.ranking() }.getJSONObject("me")
        // Read live, since other tests move them.
        val rank = me.getInt("rank"); val score = me.getInt("score")
        val a = open(RankActivity::class.java)
        until { a.box().childCount == 5 }
        assertEquals("회원 5명", a.text(R.id.topSub))
        assertEquals("${rank}등", a.text(R.id.myRank))
        assertEquals("${score}점", a.text(R.id.myScore))
        assertEquals("신단가 ${me.getInt("post_new")}건 · 중단가 ${me.getInt("post_mid")}건 · 구단가 ${me.getInt("post_old")}건\n" +
            "완료 ${me.getInt("done")}건 · 지급 1건", a.text(R.id.myDetail))
        // Rows run in rank order, so rank n is child n-1. Only the caller's row is selected,
        // checked against another row: the second one when the caller is first.
        val mine = a.box().getChildAt(rank - 1)
        assertTrue(mine.isSelected && !a.box().getChildAt(if (rank == 1) 1 else 0).isSelected)
        assertEquals(listOf("$rank", "아자스카이  (나)", "화성 · 발주 ${me.getInt("post")}건 · 완료 ${me.getInt("done")}건", "${score}점"), texts(mine))
        // The last row is fixed in Demo's data, down to its negative score.
        assertEquals(listOf("5", "정스카이", "화성 · 발주 1건 · 완료 0건", "-29점"), texts(a.box().getChildAt(4)))
        val rule = a.findViewById<LinearLayout>(R.id.rule)
        // Fourteen rule rows. Row 12 is the no-show penalty drawn in red, and the first row's
        // points use the ok colour.
        assertEquals(14, rule.childCount)
        val noshow = rule.getChildAt(12) as ViewGroup
        assertEquals(listOf("노쇼", "-30점"), texts(noshow))
        assertEquals(a.getColor(R.color.red), (noshow.getChildAt(1) as TextView).currentTextColor)
        assertEquals(a.getColor(R.color.ok), ((rule.getChildAt(0) as ViewGroup).getChildAt(1) as TextView).currentTextColor)

        // A ranking without its rules keeps the rows drawn and says what is missing.
        onLocalServer({ ex ->
            if (ex.requestURI.path == "/api/ranking") "{\"ranking\":[{\"member\":1,\"rank\":1,\"score\":3}],\"me\":{\"member\":1}}" else "{}"
        }) {
            // Here the ranking has one row, and its me object lacks every count; all other paths
            // answer an empty object. The row still draws, and the detail line names the missing
            // rule_desc.
            val b = open(RankActivity::class.java)
            until(secs = 20) { b.text(R.id.myDetail).contains("rule_desc") }
            assertEquals(1, b.box().childCount)
        }
    }

    // ── SettingsActivity

    @Test
    fun soundPickIsKeptAndPreviewed() {
        // sharp is picked because it is not the preselected sound; radio is, as the next check
        // shows.
        val sharp = Notif.SOUNDS.first { it.key == "sharp" }
        val at = Notif.SOUNDS.indexOf(sharp)
        // ShadowMediaPlayer prepares only data sources given media info, here an 800 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Notif.uriOf(ctx, sharp)), ShadowMediaPlayer.MediaInfo(800, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every player the screen creates, so the test can prove exactly one preview
        // started, on sharp's Uri.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        val a = open(SettingsActivity::class.java)
        assertEquals(Notif.SOUNDS.size, a.box().childCount)
        assertEquals("선택됨", texts(a.box().getChildAt(Notif.SOUNDS.indexOfFirst { it.key == "radio" })).last())
        // Picking saves the sound, moves the single selected marker and plays a preview. It also
        // creates a channel named for the key, suffixed _v while vibration is on; the next test
        // shows _n with it off.
        a.box().getChildAt(at).performClick()
        assertEquals("sharp", Notif.current(a).key)
        assertEquals(listOf(sharp.label, sharp.desc, "선택됨"), texts(a.box().getChildAt(at)))
        assertEquals(1, texts(a.box()).count { it == "선택됨" })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(DataSource.toDataSource(ctx, Notif.uriOf(ctx, sharp)), players.single().dataSource)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel("order_sharp_v"))

        // A fresh screen reads the saved choice back.
        val b = open(SettingsActivity::class.java)
        assertEquals("선택됨", texts(b.box().getChildAt(at)).last())
    }

    @Test
    fun switchesAreKeptAndTestAlertPosted() {
        // All three switches start on; one click each turns them off, and the stored settings
        // follow.
        val a = open(SettingsActivity::class.java)
        val ids = listOf(R.id.vib, R.id.spk, R.id.watch)
        ids.forEach { assertTrue(a.findViewById<CompoundButton>(it).isChecked); a.findViewById<View>(it).performClick() }
        assertFalse(Notif.vibrate(a) || Notif.forceSpeaker(a) || Notif.watch(a))
        assertEquals("지금 이어폰이 연결돼 있지 않습니다", a.text(R.id.spkState))

        val b = open(SettingsActivity::class.java)
        ids.forEach { assertFalse(b.findViewById<CompoundButton>(it).isChecked) }
        // The test alert is posted with id 1. With vibration off it goes to the radio _n channel,
        // and with watch off it carries FLAG_LOCAL_ONLY, so it is not bridged to other devices.
        b.findViewById<View>(R.id.test).performClick()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("영통 새 오더", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("5층 옥상 실외기 양중 · 280,000원", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("order_radio_n", n.channelId) // vibration off
        assertTrue(n.flags and Notification.FLAG_LOCAL_ONLY != 0) // watch off
    }

    @Test
    fun themeAndTextSizeAreKeptAndApplied() {
        // The finally resets the theme to the system setting, so later tests do not inherit light
        // mode or the changed scale.
        try {
            val a = open(SettingsActivity::class.java)
            // 밝게: the host is already light, so only the screen's own recreate() runs (dark adds
            // AppCompat's, and Robolectric can't run two recreates of one activity).
            find(a.findViewById(R.id.rowMode), "밝게")!!.performClick()
            // The choice reads back as light, and AppCompat's default night mode is MODE_NIGHT_NO.
            assertEquals(Ui.LIGHT, Ui.mode(ctx))
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
            val b = open(SettingsActivity::class.java)
            assertTrue(find(b.findViewById(R.id.rowMode), "밝게")!!.isSelected)
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
            // The larger size stores 1.15, and each newly opened screen's font scale is the
            // application's scale times that.
            find(b.findViewById(R.id.rowScale), "크게")!!.performClick()
            assertEquals(1.15f, Ui.scale(ctx))
            val c = open(SettingsActivity::class.java)
            assertTrue(find(c.findViewById(R.id.rowScale), "크게")!!.isSelected)
            assertEquals(ctx.resources.configuration.fontScale * 1.15f, c.resources.configuration.fontScale, 0.001f)
        } finally {
            Ui.apply(Ui.SYSTEM)
        }
    }

    // ── RegionActivity

    private fun tap(v: View, x: Float, y: Float) {
        // A DOWN and an UP at the same point and time make one tap for the view's own touch
        // handling.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Draws the map as the screen shows it, then taps across it until [done]. */
    private fun tapUntil(map: RegionMap, done: () -> Boolean) {
        // The zoom before tapping is kept, so a tap that zooms into another area without meeting
        // done is undone by showing that area again.
        val area = map.area()
        // Drawn once at the view's size before any tap, as the screen would draw it.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        // Twenty columns: a 400-px map gives step 20 and taps at 10, 30 … 390, with rows on the
        // same spacing. A map narrower than 20 px gives step 0, which Kotlin's step rejects.
        val step = map.width / 20
        for (y in step / 2 until map.height step step) for (x in step / 2 until map.width step step) {
            tap(map, x.toFloat(), y.toFloat())
            if (done()) return
            if (map.area() != area) map.show(area)
        }
        // Every grid point was tried and done never held.
        fail("no tap reached it")
    }

    @Test
    fun regionPickSaveThenAllCountry() {
        login()
        // Starts with no regions and nationwide off; the finally restores two regions for other
        // tests.
        runBlocking { Api.setNoti(false, emptyList()) }
        try {
            val boot = runBlocking { Api.boot() }
            val areas = list(boot.getJSONArray("areas"))
            // City key to name, for checking the names the settings screen lists.
            val names = areas.flatMap { list(it.getJSONArray("cities")) }.associate { it.getString("key") to it.getString("name") }
            // The bundled map must have the same set of areas as the server lists.
            val shapes = ctx.resources.openRawResource(R.raw.korea_map).bufferedReader().use { RegionMap.parse(it.readText()) }
            assertEquals(areas.map { it.getString("area") }.toSet(), shapes.map { it.area }.toSet())

            val a = open(RegionActivity::class.java)
            val map = a.findViewById<RegionMap>(R.id.map)
            // Tapping needs a measured map, and layout comes after setup.
            until { map.width > 0 }
            assertEquals("아직 고른 곳이 없습니다", a.text(R.id.summary))
            assertEquals("권역을 누르면 시가 펼쳐집니다", a.text(R.id.topSub))
            // The first round of taps opens an area; the second picks a city inside it.
            tapUntil(map) { map.area() != null }
            assertEquals("${map.area()} · 시를 누르세요 · ‹ 로 전국", a.text(R.id.topSub))
            tapUntil(map) { map.picked.isNotEmpty() }
            val picked = map.picked.toList()
            assertEquals("고른 곳 1곳", a.text(R.id.summary))
            // Back returns to the whole country without closing the screen, and the pick survives.
            a.findViewById<View>(R.id.back).performClick()
            assertEquals(null, map.area())
            assertFalse(a.isFinishing)
            a.findViewById<View>(R.id.save).performClick()
            until { a.isFinishing }
            assertEquals("알림 지역을 저장했습니다", toast())
            // Picks reach the server as comma-joined keys, and settings lists their names joined
            // by dots.
            assertEquals(picked.joinToString(","), runBlocking { Api.boot() }.getJSONObject("me").optString("noti_regions"))
            val s = open(SettingsActivity::class.java)
            until { s.text(R.id.notiPicked) == picked.joinToString(" · ") { names.getValue(it) } }

            val b = open(RegionActivity::class.java)
            val map2 = b.findViewById<RegionMap>(R.id.map)
            assertEquals(picked, map2.picked.toList())
            // Nationwide disables the map, and saving sends noti_all = 1.
            b.findViewById<View>(R.id.allOn).performClick()
            assertFalse(map2.isEnabled)
            assertEquals("전국", b.text(R.id.topSub))
            assertEquals("전국 — 어디서 난 오더든 울립니다", b.text(R.id.summary))
            b.findViewById<View>(R.id.save).performClick()
            until { b.isFinishing }
            assertEquals(1, runBlocking { Api.boot() }.getJSONObject("me").optInt("noti_all"))
            val s2 = open(SettingsActivity::class.java)
            until { s2.text(R.id.notiPicked) == "전국 — 어디서 난 오더든 울립니다" }
        } finally {
            runBlocking { Api.setNoti(false, listOf("화성", "수원")) }
        }
    }

    // ── SubActivity

    @Test
    fun subShowsPlanAndFreeExplainsWhereToCancel() {
        login()
        try {
            // The plan is set through Api first, so the screen opens in the free state.
            runBlocking { Api.subscribe("free") }
            val f = open(SubActivity::class.java)
            until { f.text(R.id.nowName).isNotEmpty() }
            assertEquals("무료 · 월 0원", f.text(R.id.nowName))
            assertEquals("구독하면 발주와 무제한 지원이 열립니다", f.text(R.id.nowNote))

            runBlocking { Api.subscribe("pro") }
            val a = open(SubActivity::class.java)
            until { a.text(R.id.nowName).isNotEmpty() }
            assertEquals("프로 · 월 33,000원", a.text(R.id.nowName))
            assertEquals("자동 갱신 · 언제든 해지 가능", a.text(R.id.nowNote))
            assertTrue(a.findViewById<View>(R.id.planPro).isSelected && !a.findViewById<View>(R.id.planFree).isSelected)
            // On pro, tapping free does not downgrade: a dialog says cancelling happens in Google
            // Play, and the plan stays pro.
            a.findViewById<View>(R.id.planFree).performClick()
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(d.isShowing)
            assertEquals("구독 해지는 구글 플레이에서 합니다.\n플레이스토어 → 프로필 → 결제 및 구독 → 정기 결제",
                d.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertEquals("pro", runBlocking { Api.boot() }.getJSONObject("me").optString("plan"))
        } finally {
            // Puts the plan back to pro for other tests.
            runBlocking { Api.subscribe("pro") }
        }
    }

    // ── WalletActivity

    @Test
    fun walletChargeAndWithdraw() {
        login()
        // Read live because other tests move money; the finally charges back whatever this test
        // withdrew.
        val start = runBlocking { Api.wallet() }.optInt("balance")
        try {
            val a = open(WalletActivity::class.java)
            until { a.text(R.id.balance) == Fmt.won(start) }
            // In Demo the development note shows, and the history lists the opening 500,000
            // charge.
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.devNote).visibility)
            assertTrue(texts(a.box()).containsAll(listOf("충전", "시작 충전금", "+500,000원")))

            find(a.findViewById(R.id.rowCharge), "10만원")!!.performClick()
            until { a.text(R.id.balance) == Fmt.won(start + 100000) }
            assertEquals("100,000원 충전했습니다", toast())
            assertEquals(start + 100000, runBlocking { Api.wallet() }.optInt("balance"))

            // The sheet's first field is the amount, which takes commas; the bank, account and
            // holder follow in order.
            fun withdraw(amount: String) {
                a.findViewById<View>(R.id.withdraw).performClick()
                val d = ShadowDialog.getLatestDialog()
                assertTrue(d.isShowing)
                val box = d.findViewById<LinearLayout>(R.id.sheetBox)
                (box.getChildAt(0) as EditText).setText(amount)
                listOf("농협", "301-0000-0000", "아자스카이").forEachIndexed { i, s -> (box.getChildAt(i + 1) as EditText).setText(s) }
                d.findViewById<View>(R.id.sheetDone).performClick()
                until { !d.isShowing }
                assertEquals("출금을 신청했습니다", toast())
            }
            // Withdrawing 30,000 leaves start+70,000, and withdrawing start+65,000 then leaves
            // 5,000. With start 500,000 that is 600,000 → 570,000 → 5,000.
            withdraw("30,000")
            until { a.text(R.id.balance) == Fmt.won(start + 70000) }
            withdraw("${start + 65000}")
            until { a.text(R.id.balance) == "5,000원" }
            // Below 10,000 no sheet opens and a toast gives the minimum; the latest dialog is
            // still the one just closed.
            a.findViewById<View>(R.id.withdraw).performClick()
            assertEquals("10,000원부터 출금할 수 있습니다", toast())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            // Charges the difference back; for example, start 500,000 with 5,000 left charges
            // 495,000.
            runBlocking { Api.charge(start - runBlocking { Api.wallet() }.optInt("balance")) }
        }

        // A withdrawal that reached the server is not answered by Demo when its screen goes away
        // mid-call or the answer times out: the app stays on the server.
        val arrived = Semaphore(0); val answer = Semaphore(0)
        // The handler signals arrived, then holds its reply until answer is released or 20 s pass,
        // so the test decides when the server answers.
        onLocalServer({ ex ->
            if (ex.requestURI.path == "/api/wallet/withdraw") { arrived.release(); answer.tryAcquire(20, TimeUnit.SECONDS) }
            "{\"ok\":true}"
        }) {
            suspend fun withdraw() = Api.withdraw(30000, "농협", "301-0000-0000", "아자스카이")
            runBlocking(Dispatchers.Default) {
                // The call is cancelled only after the server has the request, then the held reply
                // is let through.
                val call = launch { withdraw() }
                assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS))
                call.cancel(); answer.release(); call.join()
            }
            // Cancelling mid-call must leave Demo off.
            assertFalse(Demo.on)
            // This time the reply is held again and the call fails with SocketTimeoutException;
            // Demo still stays off.
            assertTrue(runCatching { runBlocking { withdraw() } }.exceptionOrNull() is SocketTimeoutException)
            // Frees the handler that is still waiting after the timeout.
            answer.release()
            assertFalse(Demo.on)
        }
    }
}
