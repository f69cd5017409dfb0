/*
 * Answers API paths from state held in this object. route() takes a path, an optional JSON body
 * and a method, picks a branch by the path with its query stripped, and returns a JSON string.
 * Orders are not stored as finished objects. ord() rebuilds them on each read from the seeded
 * lists, the posted orders in extra, and the session maps (applied, assigned, statusOf, finals,
 * confirmed, moved), so a write route only has to change those maps. Branches are tried from top
 * to bottom, so paths that end in a suffix such as /apply are settled before the bare numeric
 * order route. Wallet, chats, blocks, photos and profile values are also kept here.
 */
package kr.solvovik.sky

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * All session state below lives in this one object from first use until the process ends. Every
 * route reads and writes these fields directly, and nothing here puts them back to their starting
 * values.
 */
object Demo {
    /**
     * Readable from anywhere but only set through enable(). Once it is true it stays true, since
     * no member here sets it back.
     */
    var on = false
        private set
    fun enable() {
        on = true
    }

    /** 사진 저장: 메모리에 둔다 */
    private var photoSeq = 0
    /**
     * Photos live only in this map, in the order they were saved, keyed by the name savePhoto
     * hands back.
     */
    private val photos = LinkedHashMap<String, ByteArray>()
    /**
     * Names come from a counter that starts at 1 and only grows. The first call returns demo_1.jpg
     * and the second demo_2.jpg, so no earlier entry is overwritten. The array itself is stored as
     * given.
     */
    fun savePhoto(bytes: ByteArray): String {
        photoSeq++
        val nm = "demo_$photoSeq.jpg"
        photos[nm] = bytes
        return nm
    }
    /**
     * Null for any name that savePhoto has not returned in this process.
     */
    fun photo(name: String): ByteArray? = photos[name]

    /**
     * Today shifted by off days, as yyyy-MM-dd. Off 0 is today and off 1 is tomorrow. Calendar
     * carries over month and year ends, so off 1 on the last day of a month gives the 1st of the
     * next.
     */
    private fun dayStr(off: Int): String {
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, off)
        return SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(c.time)
    }

    // work_ts(초)가 가리키는 날
    private fun dayOf(ts: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(ts * 1000)

    /**
     * Day n of the current month, clamped to that month's last day and zero-padded. n 2 gives the
     * month's -02, and n 31 in a 30-day month gives -30. history() passes dom here, so past jobs
     * always fall inside the current month.
     */
    private fun domStr(n: Int): String {
        val c = Calendar.getInstance()
        val d = minOf(n, c.getActualMaximum(Calendar.DAY_OF_MONTH))
        return SimpleDateFormat("yyyy-MM", Locale.KOREA).format(c.time) + String.format("-%02d", d)
    }

    // ── 데모 세션 상태 ─────────────────────────────
    private val applied = LinkedHashSet<Int>() // 이 사람이 지원한 오더
    /**
     * Member 1 is the signed-in user. ord(), /api/my and the ranking test assigned[id] == 1 to
     * find the user's own jobs.
     */
    private val assigned = LinkedHashMap<Int, Int>() // order_id -> 배차된 사람
    /**
     * Overrides the status passed to ord() for the same id, so a seeded order changes status by a
     * write here. Set by apply, assign, undo, repost and step; entries are never removed.
     */
    private val statusOf = LinkedHashMap<Int, String>() // 진행 단계
    /**
     * me() shows the free or biz details only for exactly those strings. Any other value shows the
     * pro details.
     */
    private var plan = "pro"
    /**
     * Changed only by the charge and withdraw routes. Each of them also appends a walletLog line
     * with the new balance.
     */
    private var balance = 500000
    private var notiAll = false
    /**
     * Comma-joined region keys. /api/me/noti replaces the whole string, and me() reports it as it
     * is.
     */
    private var notiRegions = "화성,수원"
    /**
     * Each entry rebuilds a posted order through ord() when it is called, so the session maps are
     * read afresh. all() and the ranking call these entries on every read.
     */
    private val extra = mutableListOf<() -> JSONObject>() // 새로 등록한 오더
    private var nextId = 125 // past the seeded ids (1-5, 101-109, 121-124)
    /**
     * birthYear, vehicleYear, vehicleHeight and docsLevel feed the checks in reqBlock().
     * /api/me/profile changes each one only when its key is in the body.
     */
    private var birthYear = 1978
    private var vehicleYear = 2021
    private var vehicleHeight = 2.3
    private var docsLevel = "first"
    /**
     * Shown in me(), as taker_name when member 1 is the taker, and as the sender name on member
     * 1's chat lines. Stored messages keep the nick they were written with.
     */
    private var nick = "화성스카이"
    /**
     * Reported by /api/blocks as named_used, next to a fixed limit of 2. No route here changes it.
     */
    private var namedUsed = 1
    /**
     * Maps a target member id to the name nameOf() gave it at block time, in insertion order.
     */
    private val blocks = linkedMapOf<Int, String>() // target -> name
    /**
     * Messages per order id. The first post or the first read for an id creates its list, but only
     * a read creates it with the three starting messages.
     */
    private val chats = LinkedHashMap<Int, MutableList<JSONObject>>()
    /**
     * Set to true by a first-come apply, together with tookRegion. me() turns it into the cooldown
     * message, and reqBlock() then refuses every other first-come order.
     */
    private var tookToday = false
    private var tookRegion = "" // 오늘 받은 선착순 오더의 지역
    /**
     * Order ids marked through /confirm. ord() reports confirm only for orders that already have a
     * final amount, and undoing a done order drops the id again.
     */
    private val confirmed = LinkedHashSet<Int>()

    // 오더별 마감 시각(초)
    private val deadlines = LinkedHashMap<Int, Long>()
    /**
     * Each order's deadline is fixed on its first read and then kept for the session. Even ids get
     * 120 seconds and odd ids get 240; a posted order's is fixed from its urgent flag when posted.
     * For example, id 2 first read at t shows 120, and at t+50 shows 70. The result never goes
     * below 0.
     */
    private fun leftOf(id: Int): Int {
        val now = System.currentTimeMillis() / 1000
        val dl = deadlines.getOrPut(id) { now + (if (id % 2 == 0) 120 else 240) }
        return maxOf(0, (dl - now).toInt())
    }

    // 완료 시 최종 금액
    private val finals = LinkedHashMap<Int, Int>()
    /**
     * Written together with finals by a done step that carries a positive final_price. The note is
     * an empty string when final_note is absent. ord() shows final_note only beside final_price.
     */
    private val notes = LinkedHashMap<Int, String>() // 최종 금액을 바꾼 까닭

    // 지갑 내역: 시작 충전금, 그 뒤 충전·출금마다 한 줄. 마지막 출금 계좌를 기억한다
    private val walletLog = mutableListOf<JSONObject>(
        JSONObject().put("kind", "charge").put("amount", 500000).put("balance", 500000).put("note", "시작 충전금"),
    )
    /**
     * Details of the last withdraw. Each withdraw overwrites all three, even with blank values,
     * and /api/wallet returns them.
     */
    private var bank = ""
    private var account = ""
    private var holder = ""

    // 일정을 옮긴 오더: work_at, day, unit, price, fee, net, delays, total을 덮어쓴다
    private val moved = LinkedHashMap<Int, JSONObject>()

    // 요금표
    private val TABLE = mapOf(
        "1t" to mapOf("hour" to 300000, "half" to 400000, "day" to 600000, "month" to 12000000),
        "5t" to mapOf("hour" to 400000, "half" to 500000, "day" to 700000, "month" to 14000000),
        "8t" to mapOf("hour" to 500000, "half" to 700000, "day" to 900000, "month" to 17000000),
        "17t" to mapOf("half" to 900000, "day" to 1200000, "month" to 20000000),
        "19t" to mapOf("half" to 1300000, "day" to 1800000, "month" to 28000000),
        "5tj" to mapOf("half" to 800000, "day" to 1000000),
    )

    /**
     * Builds the profile afresh on each call. The id, name, region, deal counts and coordinates
     * are fixed. Nick, plan, notification settings, balance, vehicle and document fields and the
     * cooldown come from the session fields.
     */
    private fun me(): JSONObject {
        val planInfo = JSONObject().apply {
            // Only free carries apply_limit and can_post false. Biz and pro both allow posting and
            // differ only by name, price and desc.
            if (plan == "free") {
                put("name", "무료"); put("price", 0); put("can_post", false); put("apply_limit", 3)
                put("desc", "오더 열람만 · 지원 월 3회 · 발주 불가")
            } else if (plan == "biz") {
                put("name", "사업자"); put("price", 88000); put("can_post", true)
                put("desc", "프로 전체 + 차량 5대 · 기사 계정 · 세금계산서 · 정산 리포트")
            } else {
                put("name", "프로"); put("price", 33000); put("can_post", true)
                put(
                    "desc",
                    "지원·발주 무제한 · 중개수수료 0원 · 자동 금액계산 · 청구서",
                )
            }
        }
        return JSONObject().apply {
            put("id", 1); put("name", "아자스카이"); put("nick", nick)
            put("region", "화성"); put("approved", 1); put("plan", plan)
            put("noti_all", if (notiAll) 1 else 0); put("noti_regions", notiRegions)
            put("balance", balance); put("deals", 132); put("noshow", 0)
            put("insurance_ok", 1)
            put("birth_year", birthYear); put("vehicle_year", vehicleYear)
            put("vehicle_height", vehicleHeight); put("docs_level", docsLevel)
            // A message naming tookRegion once a first-come order has been taken, otherwise JSON
            // null.
            put(
                "cooldown",
                if (tookToday) {
                    "오늘 이미 $tookRegion 건을 받으셨습니다. 한 분이 몰아 받지 않도록 하루 한 건으로 두었습니다. 내일 0시에 다시 받으실 수 있습니다."
                } else {
                    JSONObject.NULL
                },
            )
            // A fixed centre. AREAS gives the same pair for 화성, and ord() places orders at offsets
            // from nearly the same point.
            put("lat", 37.1996); put("lon", 126.8312) // 화성 기준 중심
            // Counts notifications whose seen flag is 0. With the seeded list this is 2 until
            // /api/notifications/seen marks all of them.
            put("plan_info", planInfo); put("unseen", noti.count { it.optInt("seen") == 0 })
        }
    }

    /** 나이·연식·높이·서류 조건에 걸리면 그 이유를, 아니면 NULL을 돌려준다 */
    private fun reqBlock(o: JSONObject): Any {
        // Orders posted by member 1 are never blocked for member 1. The checks after this run in a
        // fixed order, and the first one that fails decides the message.
        if (o.optInt("owner") == 1) return JSONObject.NULL
        // Ranks compare the user's level with what the order needs. An unknown docsLevel counts as
        // basic (1), and an unknown need counts as none (0). With docsLevel first (2), order 3's
        // need of first passes, while basic would be refused.
        val rank = mapOf("none" to 0, "basic" to 1, "first" to 2)
        val need = o.optString("req_docs", "none")
        if ((rank[docsLevel] ?: 1) < (rank[need] ?: 0)) {
            return "1군 서류가 필요한 현장입니다. 내 정보에서 서류 등급을 올려주세요."
        }
        // A height limit applies only when it is positive, and the vehicle must be strictly lower.
        // Order 4 asks for below 2.5, so the 2.3 vehicle passes, but a vehicle of exactly 2.5 is
        // refused.
        val h = o.optDouble("req_height", 0.0)
        if (h > 0 && vehicleHeight >= h) {
            return "진입 높이 ${h}m 미만만 들어갈 수 있습니다. 내 차는 전고 ${vehicleHeight}m 입니다."
        }
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Age counts the birth year as 1, so it is the current year minus birthYear plus 1. Order
        // 3's limit of 65 passes while that count is 65 and refuses from the next year on.
        val age = o.optInt("req_age")
        if (age > 0 && (year - birthYear + 1) > age) {
            return "${age}세 이하만 들어갈 수 있는 현장입니다."
        }
        // Vehicle age is the current year minus vehicleYear. With order 3's limit of 10, a vehicle
        // is accepted up to ten years old and refused at eleven.
        val yr = o.optInt("req_year")
        if (yr > 0 && (year - vehicleYear) > yr) {
            return "연식 ${yr}년 이내 차량만 들어갈 수 있는 현장입니다."
        }
        // Only first-come orders are held back after a take. Choose and score orders stay open to
        // the user.
        if (tookToday && o.optString("pick") == "first") {
            return "오늘 이미 한 건 받으셨습니다. 내일 0시에 다시 받으실 수 있습니다."
        }
        return JSONObject.NULL
    }

    // ── 알림 ─────────────────
    private val noti = mutableListOf<JSONObject>(
        JSONObject().apply {
            // Timestamps are fixed when the object is first built: 600, 5400 and 9000 seconds
            // before that moment. They do not move with later reads. ord_id ties each item to an
            // order id.
            put("id", 1); put("ord_id", 1); put("kind", "new_order"); put("seen", 0)
            put("title", "영통 새 오더"); put("body", "5층 옥상 실외기 양중 · 280,000원")
            put("ts", System.currentTimeMillis() / 1000 - 600)
        },
        JSONObject().apply {
            put("id", 2); put("ord_id", 5); put("kind", "assigned"); put("seen", 0)
            put("title", "배차 확정"); put("body", "봉담 · 오늘 09:00 작업을 맡았습니다")
            put("ts", System.currentTimeMillis() / 1000 - 5400)
        },
        JSONObject().apply {
            put("id", 3); put("ord_id", 2); put("kind", "applied"); put("seen", 1)
            put("title", "새 지원자"); put("body", "정스카이 님이 지원했습니다 · 420,000원")
            put("ts", System.currentTimeMillis() / 1000 - 9000)
        },
    )

    // ── 오더 ─────
    // [id, 지역, 주소, 거리, 시각, 시간, 톤, 층수, 현장, 단가, 발주자, 이름, 지원수, pick]
    private fun ord(
        id: Int, region: String, addr: String, km: Double, workAt: String, hours: Int,
        ton: String, floors: Int, body: String, price: Int, owner: Int, ownerName: String,
        applies: Int, pick: String = "first", status: String = "open",
        flags: List<String> = emptyList(), reqDocs: String = "none",
        reqHeight: Double = 0.0, reqAge: Int = 0, reqYear: Int = 0,
        grade: String = "new", dayOff: Int = 0, dom: Int = 0, unit: String = "half",
        paid: Int = 0, mineTake: Boolean = false,
    ): JSONObject = JSONObject().apply {
        // need_m is three metres per floor plus three, as a Double, so 5 floors give 18.0.
        // /api/quote uses the same formula before its 75 m cap.
        put("id", id); put("region", region); put("addr", addr); put("km", km)
        put("work_at", workAt); put("hours", hours); put("ton", ton); put("floors", floors)
        put("need_m", floors * 3 + 3.0); put("body", body); put("price", price)
        put("owner", owner); put("owner_name", ownerName); put("owner_deals", 47)
        // The owner's phone stays hidden while the status argument is open, the order is
        // unassigned and it is not the user's own take. Once assigned holds the id, phoneOf(owner)
        // is shown. A change in statusOf alone does not reveal it.
        put(
            "owner_phone",
            if (status == "open" && assigned[id] == null && !mineTake) {
                ""
            } else {
                phoneOf(owner)
            },
        )
        // Coordinates are offset by owner and id. Owner 5 on order 2 gives about 37.2496 and
        // 126.851.
        put("lat", 37.1996 + owner * 0.01); put("lon", 126.831 + id * 0.01)
        put("owner_noshow", 0)
        put("applies", applies)
        // statusOf wins over the status argument, so every read reflects the latest route that set
        // it.
        put("pick", pick); put("status", statusOf[id] ?: status)
        put("applied", id in applied); put("is_owner", owner == 1)
        put("paid", paid)
        // A positive dom pins a day of the current month; otherwise dayOff counts days from today.
        put("grade", grade); put("day", if (dom > 0) domStr(dom) else dayStr(dayOff))
        put("mine_take", mineTake)
        // Reading an order fixes its deadline through leftOf() if none is set yet, so merely
        // listing orders starts their clocks.
        put("flags", JSONArray(flags)); put("left", leftOf(id))
        // Urgency follows id parity, like the default deadline. A posted order overwrites it with
        // the flag it was sent.
        put("urgent", if (id % 2 == 0) 1 else 0)
        // The fee is a tenth of the price, rounded down to a multiple of 10. A price of 280000
        // gives a fee of 28000 and a net of 252000. A price of 123456 goes to 12345, then 1234,
        // then a fee of 12340 and a net of 111116.
        val fee = price / 10 / 10 * 10
        put("fee", fee); put("net", price - fee)
        put(
            "fee_state",
            when {
                // done is checked before the assignment, so a finished order reads paid even while
                // it is still assigned.
                statusOf[id] == "done" -> "paid"
                assigned[id] != null -> "hold"
                else -> "none"
            },
        )
        // final_price, price_changed and confirm appear only after a done step has stored a final
        // amount. A final of 450000 on a 420000 order reads price_changed true.
        finals[id]?.let { fin ->
            put("final_price", fin); put("price_changed", fin != price)
            put("confirm", if (id in confirmed) 1 else 0)
            notes[id]?.let { put("final_note", it) }
        }
        put("unit", unit)
        // The pay kind follows the id. Multiples of 3 (3, 102, 123) read direct and the rest read
        // sign. A posted order overwrites this value.
        put("pay", if (id % 3 == 0) "direct" else "sign")
        // Chat is open to the owner, an applicant, the user once assigned, and the user's own past
        // takes.
        val canChat = owner == 1 || id in applied || assigned[id] == 1 || mineTake
        put("can_chat", canChat)
        put("chat_unseen", 0)
        put("req_docs", reqDocs)
        put("req_height", reqHeight)
        put("req_age", reqAge)
        put("req_year", reqYear)
        // The taker is the member the order was assigned to: member 1 goes by nick, the others by
        // their demo names.
        (if (mineTake) 1 else assigned[id])?.let {
            put("taker", it); put("taker_name", if (it == 1) nick else nameOf(it)); put("taker_phone", phoneOf(it))
        }
    }

    /**
     * Builds the number by adding 1000 to the member id and padding it to four digits, so member 5
     * gives 01000001005.
     */
    private fun phoneOf(member: Int) = "0100000" + String.format("%04d", member + 1000)
    // Ids that are not among demoMembers go by a generic name.
    private fun nameOf(member: Int) = demoMembers.firstOrNull { it.first == member }?.second ?: "회원"

    /**
     * Seeded live orders with ids 1 to 5. Four are open and belong to other owners. Order 5 is
     * owned by member 1 and is already working.
     */
    private fun base(): List<JSONObject> = listOf(
        // grade: new=신단가, mid=중단가, old=구단가 / dayOff: 며칠 뒤(0=오늘)
        ord(
            1, "영통", "수원 영통구 매탄동", 20.2, "오늘 15:00", 1, "3.5t", 5,
            "5층 옥상으로 실외기 2대 올려주시면 됩니다. 대당 80kg 정도.\n건물 앞 도로 폭 6m라 진입은 되는데 전선이 낮게 지나갑니다.",
            280000, 5, "수원건설", 2,
            pick = "first",
            status = "open",
            flags = listOf("전선 있음", "주차 통제 필요"),
            unit = "hour",
        ),
        ord(
            2, "동탄", "화성시 동탄 반송동", 8.4, "내일 08:00", 2, "3.5t", 4,
            "상가 3층 간판 철거하고 새 간판 답니다. 간판 4m x 1m.",
            420000, 5, "수원대성", 1,
            pick = "choose",
            status = "open",
            flags = listOf("주차 통제 필요"),
            dayOff = 1,
        ),
        ord(
            3, "병점", "화성시 병점동", 11.9, "9/1 10:00", 3, "5t", 12,
            "공장 외벽 판넬 교체입니다. 자재는 현장에 있습니다.",
            650000, 3, "평택한빛", 0,
            pick = "score",
            status = "open",
            flags = listOf("진입로 좁음"),
            reqDocs = "first",
            reqAge = 65,
            reqYear = 10,
            grade = "mid",
            dayOff = 2,
            unit = "day",
        ),
        ord(
            4, "안성", "안성시 공도읍", 45.1, "9/2 13:00", 2, "3.5t", 3,
            "간판 철거 후 재설치 부탁드립니다.",
            400000, 2, "수원대성", 3,
            pick = "first",
            status = "open", flags = listOf(), reqHeight = 2.5, grade = "old", dayOff = 3,
        ),
        ord(
            5, "봉담", "화성시 봉담읍", 6.2, "오늘 09:00", 2, "3.5t", 3,
            "도로변 상가 간판 철거 작업입니다. 통행이 많아 안전 통제가 필요합니다.",
            350000, 1, "아자스카이", 2,
            pick = "first",
            status = "working",
            flags = listOf("전선 있음", "주차 통제 필요"),
            grade = "mid",
        ),
    )

    // 끝난 작업 내역: 101~109는 내가 받은 일, 121~124는 내가 올린 일
    private fun history(): List<JSONObject> = listOf(
        ord(
            101, "봉담", "화성시 봉담읍 동화리", 6.2, "오전 08:00", 4, "3.5t", 3,
            "상가 간판 교체", 400000, 5, "수원건설", 1,
            status = "done", dom = 2, unit = "half", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            102, "동탄", "화성시 동탄 능동", 9.1, "오전 09:00", 8, "3.5t", 5,
            "외벽 도장 자재 양중", 600000, 3, "평택한빛", 1,
            status = "done", dom = 4, unit = "day", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            103, "병점", "화성시 진안동", 11.2, "오후 13:00", 4, "5t", 9,
            "9층 유리 교체", 500000, 5, "수원대성", 1,
            status = "done", dom = 7, unit = "half", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            104, "영통", "수원 영통구 원천동", 19.8, "오전 08:00", 8, "3.5t", 4,
            "옥상 방수 자재 올리기", 550000, 2, "수원대성", 1,
            status = "done", dom = 9, unit = "day", paid = 0, mineTake = true,
            grade = "mid",
        ),
        ord(
            105, "오산", "오산시 원동", 14.5, "오전 10:00", 1, "3.5t", 3,
            "실외기 2대 내리기", 300000, 3, "평택한빛", 1,
            status = "done", dom = 12, unit = "hour", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            106, "안성", "안성시 공도읍 만정리", 44.0, "오전 08:00", 8, "5t", 11,
            "공장 판넬 교체", 700000, 5, "수원건설", 1,
            status = "done", dom = 15, unit = "day", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            107, "봉담", "화성시 봉담읍 상리", 5.8, "오후 13:00", 4, "3.5t", 2,
            "간판 철거", 350000, 3, "평택한빛", 1,
            status = "done", dom = 18, unit = "half", paid = 0, mineTake = true,
            grade = "mid",
        ),
        ord(
            108, "동탄", "화성시 동탄 청계동", 8.9, "오전 08:00", 4, "3.5t", 6,
            "6층 창호 반입", 400000, 2, "수원대성", 1,
            status = "done", dom = 21, unit = "half", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            109, "정남", "화성시 정남면", 13.4, "오전 09:00", 8, "5t", 10,
            "창고 지붕 판넬", 700000, 5, "수원건설", 1,
            status = "done", dom = 24, unit = "day", paid = 1, mineTake = true,
            grade = "new",
        ),
        ord(
            121, "봉담", "화성시 봉담읍 왕림리", 4.1, "오전 08:00", 4, "3.5t", 3,
            "간판 재설치", 400000, 1, "아자스카이", 3,
            unit = "half", paid = 1, status = "done", dom = 5, grade = "new",
        ),
        ord(
            122, "병점", "화성시 병점동", 10.7, "오후 13:00", 4, "3.5t", 4,
            "실외기 이설", 380000, 1, "아자스카이", 2,
            unit = "half", paid = 1, status = "done", dom = 11, grade = "mid",
        ),
        ord(
            123, "동탄", "화성시 동탄 영천동", 9.6, "오전 08:00", 8, "5t", 8,
            "외벽 보수 자재 양중", 700000, 1, "아자스카이", 4,
            unit = "day", paid = 0, status = "done", dom = 19, grade = "new",
        ),
        ord(
            124, "오산", "오산시 세교동", 15.2, "오전 10:00", 1, "3.5t", 2,
            "현수막 설치", 300000, 1, "아자스카이", 1,
            unit = "hour", paid = 1, status = "done", dom = 26, grade = "old",
        ),
    )

    /**
     * base(), history() and each posted order in extra are rebuilt on every call, so each read
     * picks up the current applied, assigned, statusOf, finals and confirmed maps. A moved schedule
     * is laid over every order, extra included.
     */
    private fun all(): List<JSONObject> = (base() + history() + extra.map { it() }).onEach { o ->
        moved[o.optInt("id")]?.let { m -> m.keys().forEach { k -> o.put(k, m.get(k)) } }
    }

    /**
     * The base reply, carrying only ok true. Routes add their own fields to it.
     */
    private fun r(): JSONObject = JSONObject().apply { put("ok", true) }

    /**
     * Takes a path with any query, an optional JSON body and a method (GET by default), and always
     * returns a JSON string. Only the apply branch reads method. The chat, profile and blocks
     * branches tell a read from a write by whether body is null.
     */
    fun route(path: String, body: JSONObject?, method: String = "GET"): String {
        // Branches match the path without its query, but /api/quote and /api/geocode search the
        // full path for their parameters. In /api/order/7/chat the part after the prefix, 7/chat,
        // is not an int, so the path passes the numeric order branch and reaches the chat branch.
        val p = path.substringBefore('?')
        return when {
            // Sign-in always succeeds with a fixed code and token. Verify returns the current
            // profile.
            p == "/api/auth/request" -> r().put("dev_code", "000000").put("registered", true).toString()
            p == "/api/auth/verify" -> r().put("token", "demo").put("me", me()).toString()
            // Bundles the profile, the unseen count, the pay kinds and the city table into one
            // reply.
            p == "/api/boot" -> JSONObject().apply {
                put("me", me()); put("push", false); put("geo", "demo")
                put("unseen", noti.count { it.optInt("seen") == 0 })
                put("pay_kinds", JSONArray(PAY_KINDS.map {
                    JSONObject().put("key", it.first).put("name", it.second).put("desc", it.third)
                }))
                // Each city string splits on | into key, name, lat and lon, the same layout that
                // cities() reads.
                put("areas", JSONArray(AREAS.map { (area, cities) ->
                    JSONObject().put("area", area).put("cities", JSONArray(cities.map { c ->
                        val f = c.split("|")
                        JSONObject().put("key", f[0]).put("name", f[1]).put("lat", f[2].toDouble()).put("lon", f[3].toDouble())
                    }))
                }))
            }.toString()
            // Keeps only orders whose current status is open, nearest first by km, so history and
            // working orders drop out.
            p == "/api/orders" -> JSONObject().put(
                "orders",
                JSONArray(
                    all().filter { it.optString("status") == "open" }
                        .sortedBy { it.optDouble("km") }
                        // Each order is copied with its req_block, as the single-order route does.
                        .map { JSONObject(it.toString()).put("req_block", reqBlock(it)) },
                ),
            ).toString()

            p.startsWith("/api/order/") && p.endsWith("/apply") -> {
                // An id that does not parse becomes 0, which matches no order.
                val id = p.removePrefix("/api/order/").removeSuffix("/apply").toIntOrNull() ?: 0
                if (method == "DELETE") {
                    applied.remove(id)
                    r().toString()
                } else {
                    applied.add(id)
                    // A first-come order assigns the user at once and starts the day's cooldown.
                    // Choose and score orders, and unknown ids, only record the application.
                    val o = all().firstOrNull { it.optInt("id") == id }
                    if (o?.optString("pick") == "first") {
                        statusOf[id] = "assigned"; assigned[id] = 1; tookToday = true; tookRegion = o.optString("region")
                        r().put("assigned", true).put("msg", "지원 즉시 배차가 확정되었습니다").toString()
                    } else {
                        r().put("assigned", false).put("msg", "지원했습니다. 발주자가 확인하면 알림이 갑니다").toString()
                    }
                }
            }

            p.startsWith("/api/order/") && p.endsWith("/assign") -> {
                // JSONObject.isNull is also true when taker is absent, so a body without taker
                // takes the assignment back. Only a null body reaches the else branch, which then
                // assigns member 1.
                val id = p.removePrefix("/api/order/").removeSuffix("/assign").toIntOrNull() ?: 0
                // A null taker takes the assignment back, and the order is open again.
                if (body?.isNull("taker") == true) { statusOf[id] = "open"; assigned.remove(id) }
                else { statusOf[id] = "assigned"; assigned[id] = body?.optInt("taker", 1) ?: 1 }
                r().toString()
            }

            // The step is chosen from the order's status as all() reports it, so seeded statuses
            // count too. Undoing a seeded done job moves it to working.
            p.startsWith("/api/order/") && p.endsWith("/undo") -> {
                val id = p.removePrefix("/api/order/").removeSuffix("/undo").toIntOrNull() ?: 0
                // One step back: done -> working (the final amount goes with it), working ->
                // assigned, assigned -> open (the assignment goes with it).
                when (all().firstOrNull { it.optInt("id") == id }?.optString("status")) {
                    "done" -> {
                        statusOf[id] = "working"; finals.remove(id); confirmed.remove(id)
                        r().put("msg", "완료를 물려 진행중으로 돌렸습니다").toString()
                    }
                    "working" -> { statusOf[id] = "assigned"; r().put("msg", "시작을 물려 배차 확정으로 돌렸습니다").toString() }
                    "assigned" -> {
                        statusOf[id] = "open"; assigned.remove(id)
                        r().put("msg", "배차를 물려 다시 지원 받는 중입니다").toString()
                    }
                    else -> r().put("msg", "되돌릴 단계가 없습니다").toString()
                }
            }

            // Other statuses leave the order as it is and still answer ok.
            p.startsWith("/api/order/") && p.endsWith("/repost") -> {
                val id = p.removePrefix("/api/order/").removeSuffix("/repost").toIntOrNull() ?: 0
                val st = all().firstOrNull { it.optInt("id") == id }?.optString("status")
                // Only a canceled, closed or expired order opens again, unassigned and with a fresh
                // deadline (leftOf fixes a new one on the next read).
                if (st in setOf("canceled", "closed", "expired")) {
                    statusOf[id] = "open"; assigned.remove(id); applied.remove(id); deadlines.remove(id)
                }
                r().toString()
            }

            // Saves a full overlay in moved, which all() lays over later reads. This means o here
            // already carries the previous move.
            p.startsWith("/api/order/") && p.endsWith("/delay") -> {
                val id = p.removePrefix("/api/order/").removeSuffix("/delay").toIntOrNull() ?: 0
                val o = all().firstOrNull { it.optInt("id") == id } ?: JSONObject()
                // A missing price or unit keeps the order's own. day comes from work_ts (epoch
                // seconds), the fee follows the new price as in ord(), and total is it for every day.
                val price = body?.optInt("price")?.takeIf { it > 0 } ?: o.optInt("price")
                val fee = price / 10 / 10 * 10
                // delays counts moves. It is absent on the first move, so n is 1, and the stored
                // overlay makes the next move 2.
                val n = o.optInt("delays") + 1
                val ts = body?.optLong("work_ts") ?: 0L
                // work_at falls back to the order's own value only when there is no body. For a
                // 300000 price over 2 days, the overlay stores fee 30000, net 270000 and total
                // 600000. Orders without days count as 1 day.
                moved[id] = JSONObject().put("work_at", body?.optString("work_at") ?: o.optString("work_at"))
                    .put("day", if (ts > 0) dayOf(ts) else o.optString("day"))
                    .put("unit", body?.optString("unit")?.takeIf { it.isNotBlank() } ?: o.optString("unit"))
                    .put("price", price).put("fee", fee).put("net", price - fee).put("delays", n)
                    .put("total", price * o.optInt("days", 1))
                r().put("msg", "일정을 옮겼습니다 (${n}번째)").toString()
            }

            p.startsWith("/api/order/") && p.endsWith("/step") -> {
                val id = p.removePrefix("/api/order/").removeSuffix("/step").toIntOrNull() ?: 0
                // Steps other than cancel, start and done change nothing and still answer ok.
                val s = body?.optString("step")
                when (s) {
                    "cancel" -> statusOf[id] = "canceled"
                    "start" -> statusOf[id] = "working"
                    "done" -> {
                        statusOf[id] = "done"
                        // 최종 금액이 오면 기록한다
                        val fp = body?.optInt("final_price") ?: 0
                        // A done step without a positive final_price keeps any earlier final
                        // amount and its reason.
                        if (fp > 0) { finals[id] = fp; notes[id] = body?.optString("final_note") ?: "" }
                    }
                }
                r().toString()
            }

            // Reached only when the rest of the path is a plain integer, such as /api/order/3.
            // Paths with more after the id fall through to later branches.
            p.startsWith("/api/order/") && p.removePrefix("/api/order/").toIntOrNull() != null -> {
                val id = p.removePrefix("/api/order/").toIntOrNull() ?: 0
                // An unknown id yields an empty object. The reply then holds only applicants,
                // applied and req_block, and the block is JSON null.
                val o = all().firstOrNull { it.optInt("id") == id } ?: JSONObject()
                val out = JSONObject(o.toString())
                val apps = JSONArray()
                // 지원 수에 맞춰 데모 지원자를 채운다 (최대 2명)
                if (out.optInt("applies") > 0 && out.optString("status") == "open") {
                    // Applicants exist only while the order is open: one for applies 1, two for 2
                    // or more. The second one offers 30000 over the price, so order 1 at 280000
                    // lists offers of 280000 and 310000.
                    apps.put(JSONObject().apply {
                        put("member", 2); put("name", "수원대성"); put("region", "수원"); put("deals", 61); put("noshow", 0); put("has_vehicle", 1)
                        put("offer", out.optInt("price")); put("posted", 12)
                    })
                    if (out.optInt("applies") > 1) {
                        apps.put(JSONObject().apply {
                            put("member", 3); put("name", "평택한빛"); put("region", "평택"); put("deals", 23); put("noshow", 1); put("has_vehicle", 1)
                            put("offer", out.optInt("price") + 30000); put("posted", 5)
                        })
                    }
                }
                out.put("applicants", apps)
                out.put("applied", id in applied)
                out.put("req_block", reqBlock(out))
                out.toString()
            }

            // Returns the live notification list in its seeded order, newest first, with the
            // unseen count.
            p == "/api/notifications" -> JSONObject().put("items", JSONArray(noti))
                .put("unseen", noti.count { it.optInt("seen") == 0 }).toString()

            // Marks every notification seen at once.
            p == "/api/notifications/seen" -> {
                noti.forEach { it.put("seen", 1) }; r().toString()
            }

            // Prices a job from the fixed table without touching session state.
            p == "/api/quote" -> {
                // Takes the raw text after k= up to the next &, without URL decoding. A missing
                // key gives the default on the line that uses it.
                fun q(k: String) = Regex("$k=([^&]*)").find(path)?.groupValues?.get(1)
                val ton = q("ton") ?: "1t"
                val unit = q("unit") ?: "half"
                val grade = q("grade") ?: "new"
                val floors = Regex("floors=(\\d+)").find(path)?.groupValues?.get(1)?.toInt() ?: 0
                // Mid takes 50000 off the table price and old takes 100000. Any other grade keeps
                // the full price.
                val gradeCut = if (grade == "mid") 50000 else if (grade == "old") 100000 else 0
                // Null when the tonnage is unknown or does not offer that unit, such as 17t by the
                // hour. Price is then JSON null and avg30 is 0.
                val base = TABLE[ton]?.get(unit)
                // The needed height is three metres per floor plus three, capped at 75, or 0 when
                // floors is absent.
                val need = if (floors > 0) minOf(floors * 3 + 3.0, 75.0) else 0.0
                // 톤 → 최대 작업 높이(m)
                val heights = mapOf("1t" to 32.0, "5t" to 45.0, "8t" to 54.0, "17t" to 65.0, "19t" to 75.0, "5tj" to 45.0)
                // Keeps each tonnage that reaches the needed height, in the map's order. For ton
                // 5t, unit day, grade mid and floors 12, the base of 700000 less 50000 gives
                // 650000 and the need is 39.0. Fit is then 5t, 8t, 17t, 19t and 5tj, since 1t
                // reaches only 32. With no floors, every tonnage fits.
                val fit = JSONArray(heights.filter { need == 0.0 || it.value >= need }.keys.toList())
                JSONObject()
                    .put("price", if (base == null) JSONObject.NULL else maxOf(0, base - gradeCut))
                    .put("avg30", if (base == null) 0 else base - gradeCut)
                    .put("need_m", if (need > 0) need else JSONObject.NULL)
                    .put("fit", fit)
                    .toString()
            }

            // Sums the user's jobs from both sides. taking is what the user was assigned or took;
            // posting is what member 1 posted.
            p == "/api/my" -> {
                val taking = all().filter { assigned[it.optInt("id")] == 1 || it.optBoolean("mine_take") }
                val posting = all().filter { it.optInt("owner") == 1 }
                val rate = 10
                // A job counts its final price, else its total, else its price, as MyActivity sums it.
                fun amount(o: JSONObject) = o.optInt("final_price").takeIf { it > 0 } ?: o.optInt("total", o.optInt("price"))
                // Adds up the fees of orders in one fee_state. fee_state reads only statusOf and
                // assigned, so seeded history jobs never stepped here count in earn but in no fee
                // bucket.
                fun fees(l: List<JSONObject>, state: String) = l.filter { it.optString("fee_state") == state }.sumOf { it.optInt("fee") }
                // Only done jobs count as earnings, and unpaid_total narrows them to those with
                // paid 0.
                val took = taking.filter { it.optString("status") == "done" }
                val earn = took.sumOf { amount(it) }
                val paidFee = fees(taking, "paid")
                val holdFee = fees(taking, "hold")
                val gotFee = fees(posting, "paid")
                val waitFee = fees(posting, "hold")
                // net is earnings less the fees already paid. Held fees are reported but not
                // subtracted.
                JSONObject().put("taking", JSONArray(taking)).put("posting", JSONArray(posting))
                    .put("earn", earn).put("spend", posting.filter { it.optString("status") == "done" }.sumOf { amount(it) })
                    .put("unpaid_total", took.filter { it.optInt("paid") == 0 }.sumOf { amount(it) }).put("unpaid", JSONArray())
                    .put("fee_rate", rate).put("fee_paid", paidFee).put("fee_hold", holdFee)
                    .put("fee_got", gotFee).put("fee_wait", waitFee)
                    .put("net", earn - paidFee)
                    .toString()
            }

            // Posts a new order as member 1 and returns its id.
            p == "/api/order" -> {
                // Ids are handed out in order from 125, one per posted order.
                val id = nextId++
                val addr = body?.optString("addr") ?: ""
                // The region is the second space-separated word of the address, falling back to 화성
                // when there is one word or none. For the address 화성시 동탄 반송동, the region is 동탄.
                val sp = addr.split(" ")
                val reg = if (sp.size > 1) sp[1] else "화성"
                // Price defaults to 300000 and days to 1. ord() also gets defaults for hours, ton,
                // pick, grade and unit.
                val price = body?.optInt("price", 300000) ?: 300000
                val days = body?.optInt("days", 1) ?: 1
                val ts = body?.optLong("work_ts") ?: 0L
                val flags = body?.optJSONArray("flags")
                val urgent = body?.optBoolean("urgent") == true
                // The deadline follows the sent urgent flag (120 seconds, else 240), fixed before ord() reads it.
                deadlines[id] = System.currentTimeMillis() / 1000 + if (urgent) 120 else 240
                // extra keeps how the order is built, so every read rebuilds it from the current maps.
                extra.add { val o = ord(
                    id, reg, addr, 3.1,
                    body?.optString("work_at") ?: "", body?.optInt("hours", 2) ?: 2,
                    body?.optString("ton", "3.5t") ?: "3.5t", body?.optInt("floors") ?: 0,
                    body?.optString("body") ?: "", price, 1,
                    "아자스카이", 0, body?.optString("pick", "first") ?: "first",
                    flags = List(flags?.length() ?: 0) { flags!!.optString(it) },
                    reqDocs = body?.optString("req_docs", "none") ?: "none",
                    reqHeight = body?.optDouble("req_height", 0.0) ?: 0.0,
                    reqAge = body?.optInt("req_age") ?: 0, reqYear = body?.optInt("req_year") ?: 0,
                    grade = body?.optString("grade", "new") ?: "new", unit = body?.optString("unit", "half") ?: "half",
                )
                // What ord() derives from the id is replaced by what was sent. day comes from
                // work_ts as in the delay route, and total is the price for every day.
                o.put("urgent", if (urgent) 1 else 0)
                    .put("pay", body?.optString("pay", "sign") ?: "sign").put("days", days).put("total", price * days)
                // Without a positive work_ts, the day stays at ord()'s default of today.
                if (ts > 0) o.put("day", dayOf(ts))
                o }
                // The reply reports a fixed notified count and region, whatever order was sent.
                r().put("id", id).put("notified", 7).put("region", "화성").toString()
            }

            // Replaces the plan with whatever was sent; a null body sets pro.
            p == "/api/subscribe" -> {
                plan = body?.optString("plan") ?: "pro"
                r().put("plan", plan).toString()
            }

            // Reports the balance, the last withdraw account and the full log. fee_rate, dev and
            // withdraw_min are fixed values.
            p == "/api/wallet" -> JSONObject().put("balance", balance).put("fee_rate", 10).put("dev", true)
                .put("withdraw_min", 10000).put("bank", bank).put("account", account).put("holder", holder)
                .put("items", JSONArray(walletLog))
                .toString()

            // Takes the amount off the balance and logs it as a negative amount. A withdraw of
            // 120000 from 500000 leaves 380000 and is logged as -120000 with balance 380000.
            p == "/api/wallet/withdraw" -> {
                val amount = body?.optInt("amount") ?: 0
                balance -= amount
                bank = body?.optString("bank") ?: ""; account = body?.optString("account") ?: ""; holder = body?.optString("holder") ?: ""
                walletLog += JSONObject().put("kind", "withdraw").put("amount", -amount).put("balance", balance)
                r().put("balance", balance).toString()
            }

            // Adds the amount and logs it with the new balance. A null body adds 0 and still logs
            // a line.
            p == "/api/wallet/charge" -> {
                val amount = body?.optInt("amount") ?: 0
                balance += amount
                walletLog += JSONObject().put("kind", "charge").put("amount", amount).put("balance", balance)
                r().put("balance", balance).toString()
            }

            p == "/api/geocode" -> {
                // The addr parameter is URL-decoded as UTF-8 before matching, so percent-encoded
                // text can match the table keys.
                val addr = URLDecoder.decode(Regex("addr=([^&]*)").find(path)?.groupValues?.get(1) ?: "", "UTF-8")
                // The city whose name the address holds. Where one name holds another (광주 in
                // 광주광역시), the longer one wins.
                val c = cities().filter { addr.contains(it[0]) }.maxByOrNull { it[0].length }
                // region and city both carry the matched key. With no match, found is false and
                // both are empty.
                JSONObject().put("found", c != null).put("region", c?.get(0) ?: "").put("city", c?.get(0) ?: "").toString()
            }
            p == "/api/me/where" -> {
                val lat = body?.optDouble("lat") ?: 0.0
                val lon = body?.optDouble("lon") ?: 0.0
                // The nearest city by straight distance on the lat/lon grid.
                val c = cities().minByOrNull { (it[2].toDouble() - lat).pow(2) + (it[3].toDouble() - lon).pow(2) }
                // The region is only returned; me() keeps its fixed region.
                r().put("region", c?.get(0) ?: "").toString()
            }

            // Replaces both settings from the body. all defaults to false, and a missing regions
            // array leaves no regions.
            p == "/api/me/noti" -> {
                notiAll = body?.optBoolean("all") ?: false
                val rg = body?.optJSONArray("regions")
                // Region keys are stored comma-joined. The reply splits them back and drops
                // blanks.
                notiRegions = (0 until (rg?.length() ?: 0)).joinToString(",") { rg!!.optString(it) }
                r().put("all", notiAll)
                    .put("regions", JSONArray(notiRegions.split(",").filter { it.isNotBlank() })).toString()
            }

            // Records the id for ord()'s confirm flag; repeated calls keep a single entry.
            p.startsWith("/api/order/") && p.endsWith("/confirm") -> {
                val id = p.removePrefix("/api/order/").removeSuffix("/confirm").toIntOrNull() ?: 0
                confirmed.add(id)
                r().toString()
            }

            // Rows follow a fixed tonnage order, and each row has all four units.
            p == "/api/pricetable" -> {
                val rows = JSONArray()
                listOf(
                    "1t" to "1톤~3.5톤 (32M)", "5t" to "5톤 (45M)", "8t" to "8톤 (54M)",
                    "17t" to "17톤 (65M)", "19t" to "19톤 (75M)", "5tj" to "5톤 굴절",
                ).forEach { (k, label) ->
                    val o = JSONObject().put("ton", k).put("label", label)
                    // Units that a tonnage does not offer come out as JSON null, such as hour and
                    // month for 5tj.
                    listOf("hour", "half", "day", "month").forEach { u ->
                        o.put(u, TABLE[k]?.get(u) ?: JSONObject.NULL)
                    }
                    rows.put(o)
                }
                JSONObject().put("rows", rows).toString()
            }

            p.startsWith("/api/order/") && p.endsWith("/chat") -> {
                // A body posts a message and no body reads the thread. An id that does not parse
                // uses thread 0.
                val id = p.removePrefix("/api/order/").removeSuffix("/chat").toIntOrNull() ?: 0
                if (body != null) {
                    val msgs = chats.getOrPut(id) { mutableListOf() }
                    // A non-blank photo marks the message as a photo, but both text and photo are
                    // stored.
                    val ph = body.optString("photo")
                    msgs += JSONObject()
                        .put("member", 1).put("name", nick).put("mine", true)
                        .put("kind", if (ph.isNotBlank()) "photo" else "text")
                        .put("text", body.optString("text")).put("photo", body.optString("photo"))
                        .put("ts", System.currentTimeMillis() / 1000)
                    r().toString()
                } else {
                    // The first read of an id seeds three messages timed 3600, 3400 and 3000
                    // seconds before that read. Later reads return the stored list, including
                    // anything posted since.
                    val msgs = chats.getOrPut(id) {
                        val t = System.currentTimeMillis() / 1000
                        mutableListOf(
                            JSONObject().put("member", 5).put("name", "수원건설").put("mine", false)
                                .put("kind", "text").put("ts", t - 3600)
                                .put("text", "현장 앞 도로 폭이 6m 정도 됩니다. 전선이 좀 낮아요."),
                            JSONObject().put("member", 1).put("name", nick).put("mine", true)
                                .put("kind", "text").put("ts", t - 3400)
                                .put("text", "사진 한 장만 보내주실 수 있을까요?"),
                            JSONObject().put("member", 5).put("name", "수원건설").put("mine", false)
                                .put("kind", "text").put("ts", t - 3000)
                                .put("text", "네 지금 찍어서 올리겠습니다. 오전 9시까지 오시면 됩니다."),
                        )
                    }
                    JSONObject().put("chat", JSONArray(msgs)).toString()
                }
            }

            p == "/api/me/profile" -> {
                // Only keys present in the body change; a null body just returns the profile.
                if (body != null) {
                    if (body.has("birth_year")) birthYear = body.optInt("birth_year")
                    if (body.has("vehicle_year")) vehicleYear = body.optInt("vehicle_year")
                    if (body.has("vehicle_height")) vehicleHeight = body.optDouble("vehicle_height")
                    if (body.has("docs_level")) docsLevel = body.optString("docs_level")
                    if (body.has("nick")) nick = body.optString("nick")
                }
                r().put("me", me()).toString()
            }

            // With a body this adds a block. A request without a body falls through to the listing
            // below.
            p == "/api/blocks" && body != null -> {
                val t = body.optInt("target")
                // The stored name comes from nameOf(), so ids outside demoMembers get the generic
                // name. Blocking the same id again keeps one entry.
                blocks[t] = nameOf(t)
                r().toString()
            }

            p.startsWith("/api/blocks/") -> {
                // Removes the trailing id. A tail that is not a number tries id 0 instead.
                blocks.remove(p.removePrefix("/api/blocks/").toIntOrNull() ?: 0)
                r().toString()
            }

            p == "/api/blocks" -> JSONObject()
                .put(
                    "blocks",
                    JSONArray().apply {
                        blocks.forEach { (id, nm) ->
                            put(JSONObject().put("target", id).put("name", nm).put("region", "경기").put("reason", ""))
                        }
                    },
                )
                .put(
                    "members",
                    JSONArray().apply {
                        // A blocked member moves from members to blocks on the next read.
                        demoMembers.filter { !blocks.containsKey(it.first) }.forEach {
                            put(JSONObject().put("id", it.first).put("name", it.second).put("region", "경기"))
                        }
                    },
                )
                .put("named_used", namedUsed).put("named_limit", 2)
                .toString()

            // Ranks five fixed rows by score. Only member 1's row changes during the session.
            p == "/api/ranking" -> {
                val rules = listOf(
                    Triple("신단가로 발주", "+3점", "제값 주고 올린 일감"),
                    Triple("중단가로 발주", "+2점", "신단가에서 5만원 낮은 단가"),
                    Triple("구단가로 발주", "+1점", "신단가에서 10만원 낮은 단가"),
                    Triple("작업 완료(수주)", "+5점", "받은 일을 끝내면"),
                    Triple("대금 지급", "+2점", "발주자가 입금까지 마치면"),
                    Triple("현장 불가 신고", "-10점", "받은 일을 못 하게 되면"),
                    Triple("노쇼", "-30점", "연락 두절·무단 불참"),
                )
                // Counts follow the rules' order: post_new, post_mid, post_old, done, paid, cancel,
                // noshow. Member 1 adds the orders posted (by grade), finished and given up in this run.
                val points = rules.map { it.second.removeSuffix("점").toInt() }
                // Points come from the rule labels: 3, 2, 1, 5, 2, -10 and -30. The first row, 4,
                // 2, 1, 3, 2, 0, 0, scores 12+4+1+15+4 = 36. Member 1 starts at 3, 1, 0, 2, 1, 0,
                // 0, which scores 23.
                fun score(d: List<Int>) = d.zip(points).sumOf { (n, pt) -> n * pt }
                // Each posted order of a grade adds to member 1's posting count. One new-grade
                // post raises the score from 23 to 26.
                fun posted(g: String) = extra.count { it().optString("grade") == g }
                // Counts orders whose statusOf is st and that are assigned to member 1. Finishing
                // one adds 5 points, and canceling one takes 10 away.
                fun taken(st: String) = statusOf.count { (id, s) -> s == st && assigned[id] == 1 }
                // The row named for member 1 keeps id 1, and the others get their seed position + 10.
                val rows = listOf(
                    "수원건설" to listOf(4, 2, 1, 3, 2, 0, 0),
                    "아자스카이" to listOf(3 + posted("new"), 1 + posted("mid"), posted("old"), 2 + taken("done"), 1, taken("canceled"), 0),
                    "수원대성" to listOf(2, 1, 1, 1, 1, 0, 0),
                    "평택한빛" to listOf(0, 1, 1, 0, 0, 0, 0),
                    "정스카이" to listOf(0, 0, 1, 0, 0, 0, 1),
                ).mapIndexed { i, (nm, d) -> Triple(if (nm == "아자스카이") 1 else i + 10, nm, d) }
                    .sortedByDescending { score(it.third) }
                // The sort is stable, so rows with equal scores keep their listed order and take
                // consecutive ranks.
                val arr = JSONArray()
                var me: JSONObject? = null
                // Rows are sorted by score, so rank is the list position.
                rows.forEachIndexed { i, (id, nm, d) ->
                    val o = JSONObject()
                        .put("member", id)
                        .put("rank", i + 1).put("name", nm).put("region", "화성")
                        .put("score", score(d)).put("post_new", d[0]).put("post_mid", d[1])
                        .put("post_old", d[2]).put("post", d[0] + d[1] + d[2])
                        .put("done", d[3]).put("paid", d[4]).put("cancel", d[5])
                        .put("noshow", d[6])
                    arr.put(o)
                    // me is the same object that was placed in the ranking array.
                    if (nm == "아자스카이") me = o
                }
                val rule = JSONArray().apply {
                    rules.forEach { (a, b, c) ->
                        put(JSONObject().put("what", a).put("point", b).put("why", c))
                    }
                }
                JSONObject().put("ranking", arr).put("me", me)
                    .put("rule_desc", rule).put("name_left", 2).put("name_limit", 2)
                    .toString()
            }

            // Fixed notices whose times are set relative to each request, so they always read as
            // between an hour and two days old. The first three are pinned.
            p == "/api/notices" -> {
                val arr = JSONArray()
                val t = System.currentTimeMillis() / 1000
                arr.put(
                    JSONObject().put("id", 1).put("pinned", 1).put("ts", t - 3600)
                        .put("title", "점수제 안내 — 배차 순서가 이렇게 정해집니다")
                        .put(
                            "body",
                            "발주(오더 등록)는 단가에 따라 점수가 다릅니다.\n" +
                                "신단가 +3점, 중단가 +2점, 구단가 +1점입니다.\n\n" +
                                "받은 일을 끝내면 +5점, 대금까지 치르면 +2점입니다.\n" +
                                "현장 불가 신고는 -10점, 노쇼는 -30점입니다.\n\n" +
                                "'점수 순' 오더는 마감 때 점수가 높은 분에게 갑니다.",
                        ),
                )
                arr.put(
                    JSONObject().put("id", 2).put("pinned", 1).put("ts", t - 5400)
                        .put("title", "지명 배차는 한 달에 2건까지")
                        .put("body", "발주자가 지원자 중에서 직접 한 명을 지명할 수 있습니다.\n다만 한 달에 2건까지만 됩니다.\n\n늘 같은 사람에게만 몰아주면 나머지 회원이 앱을 떠납니다.\n그래서 지명은 꼭 필요할 때만 쓰도록 횟수를 제한했습니다.\n\n2건을 다 쓰면 그 달에는 '먼저 지원' 또는 '점수 순'으로만 배차됩니다.\n횟수는 매달 1일에 다시 채워집니다."),
                )
                arr.put(
                    JSONObject().put("id", 3).put("pinned", 1).put("ts", t - 7200)
                        .put("title", "표준 요금표 (전국 스카이협회 기준)")
                        .put(
                            "body",
                            "1톤~3.5톤(32M)   1시간 30만 / 반나절 40만 / 하루 60만\n" +
                                "5톤(45M)        1시간 40만 / 반나절 50만 / 하루 70만\n" +
                                "8톤(54M)        1시간 50만 / 반나절 70만 / 하루 90만\n" +
                                "17톤(65M)       반나절 90만 / 하루 120만\n" +
                                "19톤(75M)       반나절 130만 / 하루 180만\n" +
                                "5톤 굴절         반나절 80만 / 하루 100만\n\n" +
                                "위가 신단가입니다. 중단가는 5만원, 구단가는 10만원 낮습니다.\n\n" +
                                "하루 08:00~17:00 · 반나절 오전 08:00~12:00 / 오후 13:00~17:00\n" +
                                "오후 5시 이후 야간·새벽은 추가 비용이 붙습니다.\n" +
                                "오전 일이 12시를 넘겨 오후까지 가면 하루 요금입니다.\n" +
                                "부가세 별도이고, 현장 도착 후 작업 불가 시 회차비가 있습니다.",
                        ),
                )
                arr.put(
                    JSONObject().put("id", 4).put("pinned", 0).put("ts", t - 86400)
                        .put("title", "현장 조건은 꼭 적어주세요")
                        .put("body", "전선·진입로·주차 통제 같은 조건을 빠뜨리면 헛걸음이 납니다."),
                )
                arr.put(
                    JSONObject().put("id", 5).put("pinned", 0).put("ts", t - 172800)
                        .put("title", "가입 승인은 하루 안에 처리합니다")
                        .put(
                            "body",
                            "사업자등록증과 영업용 자동차보험을 확인한 뒤 승인해 드립니다.",
                        ),
                )
                JSONObject().put("notices", arr).toString()
            }

            else -> r().toString()
        }
    }

    // 차단 화면에 보여줄 데모 회원
    private val demoMembers = listOf(
        2 to "수원대성",
        3 to "평택한빛",
        4 to "정스카이",
        5 to "수원건설",
    )

    /**
     * The keys match the pay values ord() writes, sign and direct, and /api/boot sends these.
     */
    private val PAY_KINDS = listOf(
        Triple("sign", "싸인", "오더 주신 분이 결제"),
        Triple("direct", "직수", "현장에서 직접 수금"),
    )

    /** AREAS의 모든 도시를 key, name, lat, lon으로 나눈다 */
    private fun cities() = AREAS.flatMap { it.second }.map { it.split("|") }

    /**
     * Each city is key|name|lat|lon. geocode matches the key against the address, and
     * /api/me/where uses the coordinates.
     */
    private val AREAS = listOf(
        "서울·인천" to listOf(
            "서울|서울|37.5534|126.9891", "인천|인천|37.4563|126.7052",
        ),
        "경기" to listOf(
            "수원|수원시|37.2636|127.0286", "성남|성남시|37.4200|127.1267",
            "고양|고양시|37.6584|126.8320", "용인|용인시|37.2411|127.1776",
            "부천|부천시|37.5035|126.7660", "안산|안산시|37.3219|126.8309",
            "안양|안양시|37.3943|126.9568", "화성|화성시|37.1996|126.8312",
            "평택|평택시|36.9921|127.1129", "시흥|시흥시|37.3800|126.8028",
            "김포|김포시|37.6152|126.7156", "광주|광주시|37.4293|127.2551",
            "광명|광명시|37.4785|126.8646", "군포|군포시|37.3617|126.9352",
            "오산|오산시|37.1499|127.0774", "이천|이천시|37.2723|127.4350",
            "안성|안성시|37.0080|127.2797", "의왕|의왕시|37.3448|126.9682",
            "하남|하남시|37.5393|127.2149", "여주|여주시|37.2984|127.6370",
            "양평|양평군|37.4917|127.4875", "과천|과천시|37.4292|126.9877",
            "의정부|의정부시|37.7381|127.0338", "남양주|남양주시|37.6360|127.2165",
            "파주|파주시|37.7599|126.7800", "구리|구리시|37.5943|127.1296",
            "양주|양주시|37.7852|127.0459", "포천|포천시|37.8949|127.2003",
            "동두천|동두천시|37.9036|127.0606", "연천|연천군|38.0965|127.0748",
            "가평|가평군|37.8315|127.5095",
        ),
        "강원" to listOf(
            "춘천|춘천시|37.8813|127.7300", "원주|원주시|37.3422|127.9202",
            "강릉|강릉시|37.7519|128.8761",
        ),
        "대전·세종·충청" to listOf(
            "대전|대전|36.3504|127.3845", "세종|세종|36.4800|127.2890",
            "천안|천안시|36.8151|127.1139", "아산|아산시|36.7898|127.0018",
            "청주|청주시|36.6424|127.4890", "충주|충주시|36.9910|127.9259",
            "공주|공주시|36.4465|127.1190", "논산|논산시|36.1872|127.0987",
            "당진|당진시|36.8894|126.6459", "서산|서산시|36.7848|126.4503",
            "홍성|홍성군|36.6014|126.6608", "제천|제천시|37.1326|128.1910",
        ),
        "광주·전라" to listOf(
            "광주광역|광주광역시|35.1595|126.8526", "전주|전주시|35.8242|127.1480",
            "익산|익산시|35.9483|126.9576", "군산|군산시|35.9676|126.7369",
            "목포|목포시|34.8118|126.3922", "여수|여수시|34.7604|127.6622",
            "순천|순천시|34.9506|127.4872",
        ),
        "부산·대구·울산·경상" to listOf(
            "부산|부산|35.1796|129.0756", "대구|대구|35.8714|128.6014",
            "울산|울산|35.5384|129.3114", "창원|창원시|35.2280|128.6811",
            "김해|김해시|35.2285|128.8894", "양산|양산시|35.3350|129.0378",
            "진주|진주시|35.1800|128.1076", "포항|포항시|36.0190|129.3435",
            "구미|구미시|36.1196|128.3441", "경주|경주시|35.8562|129.2247",
            "안동|안동시|36.5684|128.7294",
        ),
        "제주" to listOf(
            "제주|제주|33.4996|126.5312", "서귀포|서귀포시|33.2541|126.5601",
        ),
    )

}
