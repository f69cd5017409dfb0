/*
 * Pure checks run on Fmt, Order, Go, RegionMap, Notif and Ui, and Demo's rules are exercised
 * through Api's suspend functions wrapped in runBlocking. Demo is enabled before each test, and
 * its seeded orders and profile carry over between tests, so tests that change them restore them
 * in finally blocks or with undo and repost. Dates are built relative to today so the expected
 * texts do not depend on the day the tests run.
 */
package kr.solvovik.sky

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on: formatting, the order model, and Demo's own rules as the app reaches them through Api. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun demo() = Demo.enable()

    private fun day(off: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, off) }.time
    private fun ymd(off: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(day(off))
    /**
     * A day as "M/d(E)" in a Korean locale, for example "7/20(토)".
     */
    private fun mdE(off: Int) = SimpleDateFormat("M/d(E)", Locale.KOREA).format(day(off))

    @Test
    fun fmtMoneyTimeDistanceAndNames() {
        assertEquals("1,234,567원", Fmt.won(1234567))
        // Amounts of 10000 or more are shown in units of 만 with one decimal where needed: 12000
        // becomes "1.2만", while 9999 stays in full won.
        assertEquals(listOf("3만", "1.2만", "9,999원"), listOf(30000, 12000, 9999).map(Fmt::wonShort))
        // 75 becomes "1:15", that is hours and minutes; zero or negative becomes "마감".
        assertEquals(listOf("마감", "마감", "1:15", "0:05"), listOf(0, -3, 75, 5).map(Fmt::left))
        // Kilometres under 1 become metres cut down, 0.4567 becoming "456m"; from 1 km one decimal
        // is kept, and null gives an empty string.
        assertEquals(listOf("", "456m", "1.0km", "12.3km"), listOf(null, 0.4567, 1.0, 12.34).map(Fmt::km))

        // Today, tomorrow and the day after get day words, later days "N일 후" and past days "지난",
        // each followed by the "M/d(E)" date.
        assertEquals("오늘 ${mdE(0)} 15:00 까지", Fmt.until(ymd(0), "오늘 15:00"))
        assertEquals("내일 ${mdE(1)} 08:00 까지", Fmt.until(ymd(1), "내일 08:00"))
        assertEquals("모레 ${mdE(2)} 9:30 까지", Fmt.until(ymd(2), "오전  9:30"))
        assertEquals("5일 후 ${mdE(5)}", Fmt.until(ymd(5), "9:30")) // one digit before ':' gives no time
        assertEquals("지난 ${mdE(-1)} 10:00 까지", Fmt.until(ymd(-1), "10:00"))
        // With an empty day the work time comes back unchanged.
        assertEquals("9/1 10:00", Fmt.until("", "9/1 10:00"))

        assertEquals("7/20(토) 13:00", Fmt.shortWhen("2024-07-20", "오후 13:00"))
        assertEquals("7/20(토)", Fmt.shortWhen("2024-07-20", "오후"))
        // An unreadable date gives back the time text as it is.
        assertEquals("오전 08:00", Fmt.shortWhen("nope", "오전 08:00"))

        // A trailing j marks the 굴절 type; only 3.5t has a known height, and unknown codes pass
        // through unchanged or give an empty height.
        assertEquals(listOf("5톤 굴절", "3.5톤", "x"), listOf("5tj", "3.5t", "x").map(Fmt::tonName))
        assertEquals(listOf("32M", "", ""), listOf("3.5t", "5tj", "x").map(Fmt::tonHeight))
        assertEquals(listOf("1시간", "반나절", "하루", "한달", "x"), listOf("hour", "half", "day", "month", "x").map(Fmt::unitName))
        assertEquals(listOf("신단가", "중단가", "구단가"), listOf("new", "mid", "old").map(Fmt::gradeName))
        // An empty pay code reads as 싸인, the same as "sign".
        assertEquals(listOf("직수", "싸인", "싸인"), listOf("direct", "sign", "").map(Fmt::payName))
    }

    @Test
    fun orderDerivedFields() {
        // A null value is stored as JSONObject.NULL, so a key set to null can be told apart from a
        // missing key.
        fun o(vararg kv: Pair<String, Any?>) = Order(JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } })
        // total falls back to price when there is no total field.
        assertEquals(300000, o("price" to 300000).total)
        assertEquals(500000, o("price" to 300000, "total" to 500000).total)

        assertEquals("완료 · 입금", o("status" to "done", "paid" to 1).statusText)
        assertEquals("완료 · 미수", o("status" to "done").statusText)
        assertEquals("배차 확정", o("status" to "assigned").statusText)
        assertEquals("지원 2명", o("status" to "open", "applies" to 2).statusText)
        assertEquals("지원 받는 중", o("status" to "open").statusText)
        assertEquals("진행중", o("status" to "working").statusText)
        // A missing status reads the same as canceled.
        assertEquals(listOf("취소", "취소"), listOf(o("status" to "canceled"), o()).map { it.statusText })

        assertEquals("5층 옥상", o("body" to "5층 옥상\n전선 있음").title)
        // The title is the first line of the body, cut to 30 characters.
        assertEquals("가".repeat(30), o("body" to "가".repeat(40)).title)

        assertNull(o("req_block" to null).reqBlock)
        // A blank reqBlock counts as no block.
        assertNull(o("req_block" to " ").reqBlock)
        assertEquals("이유", o("req_block" to "이유").reqBlock)

        assertNull(o().km)
        assertNull(o("km" to null).km)
        assertEquals(3.1, o("km" to 3.1).km!!, 0.0)
    }

    @Test
    fun prettyPhoneRegionMapParseSoundFallbackAndScaleName() {
        // Eleven digits split 3-4-4 whether or not spaces are present, ten digits starting 031
        // split 3-3-4, and a number with a plus sign is left as it is.
        assertEquals("010-1234-5678", Go.pretty("01012345678"))
        assertEquals("010-1234-5678", Go.pretty("010 1234 5678"))
        assertEquals("031-123-4567", Go.pretty("0311234567"))
        assertEquals("+82 10", Go.pretty("+82 10"))

        val shapes = RegionMap.parse(
            "\n경기\t수원\t127,37 127.5,37 127,37.5;1,1 2,2\n잘못된 줄\n강원\t춘천\t1,1 2,2\n제주\t제주\t126,33 127,33 126.5,33.5\n")
        assertEquals(listOf("경기" to "수원", "제주" to "제주"), shapes.map { it.area to it.name })
        assertEquals(1, shapes[0].rings.size)
        // The kept ring is flattened to floats in lon, lat order.
        assertEquals(listOf(127f, 37f, 127.5f, 37f, 127f, 37.5f), shapes[0].rings[0].toList())

        // With nothing stored the sound is "radio"; an unknown stored key under "sound" in the
        // "solvovik" preferences falls back to SOUNDS[0].
        assertEquals("radio", Notif.current(ctx).key)
        Notif.setSound(ctx, "bell")
        assertEquals("bell", Notif.current(ctx).key)
        ctx.getSharedPreferences("solvovik", Context.MODE_PRIVATE).edit().putString("sound", "gone").commit()
        assertEquals(Notif.SOUNDS[0], Notif.current(ctx))

        // Below 1.15 is 보통, from 1.15 to below 1.3 크게, and from 1.3 up 아주 크게.
        assertEquals(listOf("보통", "보통", "크게", "크게", "아주 크게"), listOf(1f, 1.14f, 1.15f, 1.29f, 1.3f).map(Ui::scaleName))
    }

    @Test
    fun demoQuoteByTableGradeAndHeight() {
        // The arguments are vehicle, unit, grade, region and floor; 1t for half a day at the mid
        // grade gives 350000, and 5 floors need 18 m, which 6 vehicles reach.
        val q = runBlocking { Api.quote("1t", "half", "mid", "화성", 5) }
        assertEquals(350000, q.getInt("price"))
        assertEquals(350000, q.getInt("avg30"))
        assertEquals(18.0, q.getDouble("need_m"), 0.0)
        assertEquals(6, q.getJSONArray("fit").length())

        // 17t has no hourly rate, so price is null and avg30 is 0; 30 floors ask for more than 75
        // m, so the need is capped there and only 19t fits.
        val none = runBlocking { Api.quote("17t", "hour", "new", "화성", 30) } // no hourly rate, capped at 75 m
        assertTrue(none.isNull("price"))
        assertEquals(0, none.getInt("avg30"))
        assertEquals(75.0, none.getDouble("need_m"), 0.0)
        assertEquals("[\"19t\"]", none.getJSONArray("fit").toString())

        // Floor 0 leaves need_m null and every vehicle fits.
        val old = runBlocking { Api.quote("5t", "day", "old", "", 0) }
        assertEquals(600000, old.getInt("price"))
        assertTrue(old.isNull("need_m"))
        assertEquals(6, old.getJSONArray("fit").length())
    }

    @Test
    fun demoRequirementBlocks() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        fun block(id: Int) = runBlocking { Api.order(id) }.reqBlock
        fun profile(vararg kv: Pair<String, Any>) = runBlocking { Api.saveProfile(JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }) }
        // Whether a first-come order was already taken today depends on which tests ran before, so
        // the expected block on order 4 follows the cooldown read here.
        val cooldown = runBlocking { Api.boot() }.getJSONObject("me").isNull("cooldown").not()
        try {
            // Each value sits exactly on one of order 3's limits.
            profile("docs_level" to "first", "birth_year" to year - 64, "vehicle_year" to year - 10, "vehicle_height" to 2.4)
            assertNull(block(3)) // docs first, age 65, vehicle 10 years: all just inside order 3's limits
            assertEquals(if (cooldown) "오늘 이미 한 건 받으셨습니다. 내일 0시에 다시 받으실 수 있습니다." else null, block(4))

            profile("docs_level" to "basic")
            assertEquals("1군 서류가 필요한 현장입니다. 내 정보에서 서류 등급을 올려주세요.", block(3))
            assertNull(block(5)) // my own order is never blocked
            profile("docs_level" to "first", "birth_year" to year - 65)
            assertEquals("65세 이하만 들어갈 수 있는 현장입니다.", block(3))
            profile("birth_year" to 1978, "vehicle_year" to year - 11)
            assertEquals("연식 10년 이내 차량만 들어갈 수 있는 현장입니다.", block(3))
            profile("vehicle_height" to 2.5)
            assertEquals("진입 높이 2.5m 미만만 들어갈 수 있습니다. 내 차는 전고 2.5m 입니다.", block(4))
        } finally {
            // Restores the profile the other tests expect, even if an assertion fails.
            profile("docs_level" to "first", "birth_year" to 1978, "vehicle_year" to 2021, "vehicle_height" to 2.3)
        }
    }

    @Test
    fun demoFirstComeAssignmentCooldownAndFee() {
        // The fee is 10% cut down to tens of won; each posted order gets an id of its own.
        repeat(2) {
            // 285050 gives a fee of 10% = 28505, cut down to tens as 28500, and a net of 256550.
            val id = runBlocking { Api.create(JSONObject().put("addr", "경기 오산시 원동").put("price", 285050).put("pick", "score")) }.getInt("id")
            val o = runBlocking { Api.order(id) }
            // The poster is member 1, and a second loop would fail if the fee or the id were
            // fixed.
            assertEquals(listOf(1, 285050, 28500, 256550), listOf(o.owner, o.price, o.fee, o.net))
        }

        // A score order only records the application.
        assertEquals("지원했습니다. 발주자가 확인하면 알림이 갑니다", runBlocking { Api.apply(3, null) })
        assertEquals("open", runBlocking { Api.order(3) }.status)
        assertTrue(runBlocking { Api.order(3) }.applied)
        // Cancelling the application clears the applied flag again.
        runBlocking { Api.applyCancel(3) }
        assertTrue(!runBlocking { Api.order(3) }.applied)

        // A first-come order is assigned to the first who applies, with the fee held.
        assertEquals("지원 즉시 배차가 확정되었습니다", runBlocking { Api.apply(4, null) })
        val four = runBlocking { Api.order(4) }
        // The taker is compared as text, and the held fee becomes the fee state.
        assertEquals(listOf("assigned", "1", "hold"), listOf(four.status, four.taker.toString(), four.feeState))
        assertEquals(40000, four.fee)
        assertTrue(four.ownerPhone.isNotEmpty())
        // An assigned order leaves the open list.
        assertTrue(!runBlocking { Api.orders() }.any { it.id == 4 })
        // and one a day: other first-come orders are blocked, score orders stay open
        assertTrue(runBlocking { Api.boot() }.getJSONObject("me").optString("cooldown").startsWith("오늘 이미 안성 건을"))
        assertEquals("오늘 이미 한 건 받으셨습니다. 내일 0시에 다시 받으실 수 있습니다.", runBlocking { Api.order(1) }.reqBlock)
        assertNull(runBlocking { Api.order(3) }.reqBlock)
    }

    @Test
    fun demoKeepsWhatPostAssignAndFinishSend() {
        // Two urgent posts and two others, so that urgent, its deadline or pay derived from the id
        // can't pass by chance. A delay prices every day again.
        repeat(4) {
            val urgent = it < 2
            val id = runBlocking {
                Api.create(JSONObject().put("addr", "경기 화성시 봉담읍").put("work_at", "내일 09:30").put("work_ts", day(1).time / 1000)
                    .put("unit", "day").put("days", 3).put("grade", "mid").put("pay", "direct").put("urgent", urgent)
                    .put("flags", JSONArray(listOf("전선 있음", "주차 통제 필요"))).put("price", 720000).put("pick", "first"))
            }.getInt("id")
            val o = runBlocking { Api.order(id) }
            // The total is price × days: 720000 × 3 = 2160000; only the urgent posts get 120 or
            // less time left.
            assertEquals(listOf(ymd(1), "day", 3, "direct", urgent, listOf("전선 있음", "주차 통제 필요"), 2160000, "mid", urgent),
                listOf(o.day, o.unit, o.days, o.pay, o.urgent, o.flags, o.total, o.grade, o.left <= 120))
            runBlocking { Api.delay(id, "모레 09:30", day(2).time / 1000, "day", 820000, "") }
            // A delay to 820000 prices each day again: 820000 × 3 = 2460000.
            assertEquals(2460000, runBlocking { Api.order(id) }.total)
            // A posted order follows what is done to it: a cancel takes it off the open list.
            runBlocking { Api.step(id, "cancel", "현장 불가") }
            assertEquals("canceled", runBlocking { Api.order(id) }.status)
            assertTrue(runBlocking { Api.orders() }.none { o -> o.id == id })
        }

        // The poster's pick is the taker, by name and phone; a finish keeps its reason.
        try {
            runBlocking { Api.assign(2, 3) }
            val two = runBlocking { Api.order(2) }
            assertEquals(listOf(3, "평택한빛", "01000001003", "hold"), listOf(two.taker, two.takerName, two.takerPhone, two.feeState))
            runBlocking { Api.finish(2, 450000, "half", "17:00", "철거가 길어졌습니다") }
            assertEquals("철거가 길어졌습니다", runBlocking { Api.order(2) }.finalNote)
        } finally {
            // Three undos step order 2 from done back to open.
            repeat(3) { runBlocking { Api.undo(2) } }
        }

        // The home list carries the same block as the order screen.
        try {
            runBlocking { Api.saveProfile(JSONObject().put("docs_level", "basic")) }
            assertEquals("1군 서류가 필요한 현장입니다. 내 정보에서 서류 등급을 올려주세요.", runBlocking { Api.orders() }.single { it.id == 3 }.reqBlock)
        } finally {
            runBlocking { Api.saveProfile(JSONObject().put("docs_level", "first")) }
        }
    }

    @Test
    fun demoSumsHistoryScoresAndPlacesFollowTheRun() {
        // Reads the five wallet sums in a fixed order so the destructuring and the list
        // comparisons line up.
        fun sums() = runBlocking { Api.my() }.let { j -> listOf("earn", "unpaid_total", "fee_paid", "fee_hold", "net").map(j::getInt) }
        fun me() = runBlocking { Api.ranking() }.getJSONObject("me")
        val (earn, unpaid, paid, hold, net) = sums()
        val before = me()
        try {
            // Taking order 3 (650,000원, fee 65,000원) holds its fee; finishing it at 700,000원, unpaid, pays it.
            runBlocking { Api.assign(3, 1) }
            // Assigning only moves the fee of 65000 into hold.
            assertEquals(listOf(earn, unpaid, paid, hold + 65000, net), sums())
            runBlocking { Api.step(3, "start", "작업 시작"); Api.finish(3, 700000, "day", "17:00", "") }
            // Finishing at 700000 unpaid adds 700000 to earnings and unpaid, moves the 65000 fee
            // from hold to paid, and raises net by 700000 − 65000 = 635000.
            assertEquals(listOf(earn + 700000, unpaid + 700000, paid + 65000, hold, net + 635000), sums())
            // One more done job is worth 5 points.
            assertEquals(listOf(before.getInt("done") + 1, before.getInt("score") + 5), me().let { listOf(it.getInt("done"), it.getInt("score")) })
        } finally {
            // Three undos take order 3 back to open.
            repeat(3) { runBlocking { Api.undo(3) } }
        }
        // Giving up a taken job counts a cancel and costs 10 points.
        try {
            runBlocking { Api.assign(3, 1); Api.step(3, "cancel", "현장 불가") }
            assertEquals(listOf(before.getInt("cancel") + 1, before.getInt("score") - 10), me().let { listOf(it.getInt("cancel"), it.getInt("score")) })
        } finally {
            // Reposting reopens the canceled order 3.
            runBlocking { Api.repost(3) }
        }

        // Each score is its counts by the rule points, and the rows are ranked by it: five posted
        // new-grade orders (+15) lift member 1 past the seeded top score of 36.
        repeat(5) { runBlocking { Api.create(JSONObject().put("addr", "경기 오산시 원동").put("price", 300000).put("grade", "new")) } }
        assertEquals(listOf(before.getInt("post_new") + 5, 1), me().let { listOf(it.getInt("post_new"), it.getInt("rank")) })
        val rows = runBlocking { Api.ranking() }.getJSONArray("ranking").let { a -> List(a.length()) { a.getJSONObject(it) } }
        rows.forEachIndexed { i, r ->
            val points = listOf("post_new" to 3, "post_mid" to 2, "post_old" to 1, "done" to 5, "paid" to 2, "cancel" to -10, "noshow" to -30)
            // Every row's score must equal the sum of its counts times these points, for example 5
            // post_new counts giving 15.
            assertEquals(points.sumOf { (k, pt) -> r.getInt(k) * pt }, r.getInt("score"))
            assertEquals(i + 1, r.getInt("rank"))
        }
        // The rows come back already sorted from the highest score down.
        assertEquals(rows.map { it.getInt("score") }.sortedDescending(), rows.map { it.getInt("score") })

        // The wallet lists each charge and withdrawal with the balance after it, and keeps the account.
        val start = runBlocking { Api.wallet() }
        val b = start.getInt("balance"); val n = start.getJSONArray("items").length()
        try {
            runBlocking { Api.charge(100000); Api.withdraw(30000, "농협", "301-0000-0000", "아자스카이") }
            val w = runBlocking { Api.wallet() }
            val items = w.getJSONArray("items")
            // The first wallet item is the starting charge.
            assertEquals("시작 충전금", items.getJSONObject(0).getString("note"))
            assertEquals(listOf("charge 100000 ${b + 100000}", "withdraw -30000 ${b + 70000}"),
                (n until items.length()).map { items.getJSONObject(it).run { "${getString("kind")} ${getInt("amount")} ${getInt("balance")}" } })
            assertEquals(listOf("농협", "301-0000-0000", "아자스카이"), listOf("bank", "account", "holder").map(w::getString))
        } finally {
            // Charges the difference between the starting and the current balance, so the balance
            // reads b again.
            runBlocking { Api.charge(b - Api.wallet().getInt("balance")) }
        }

        // An address finds the city it names, the longer name first; a point finds the nearest city.
        fun geo(addr: String) = runBlocking { Api.geocode(addr) }.let { it.getBoolean("found") to it.getString("region") }
        // An address with no known city gives found false and an empty region.
        assertEquals(listOf(true to "안성", true to "광주광역", false to ""), listOf("경기 안성시 공도읍", "광주광역시 서구", "어딘가 1번지").map(::geo))
        // The point at latitude 36.99, longitude 127.11 is nearest to 평택.
        assertEquals("평택", runBlocking { Api.setWhere(36.99, 127.11) }.getString("region"))
    }
}
