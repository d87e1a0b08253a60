// Stand-in for the CamAI camera server (the real one can't be had): serves the HTTP + WebSocket
// protocol the app talks from the seed file stubs/seed.json, with its state in memory.
// Run: main() [port] or CAMAI_STUB_PORT (default 5080 = LanScan.PORT), on 127.0.0.1 (or the host given to start).
package stubs

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import vn.fenverio.camai.data.LanScan

class CamAiStub(seed: File = File("stubs/seed.json")) {
    class Device(val deviceId: String, val installId: String) {
        var username = ""; internal set
        var pushToken = ""; internal set
        var revoked = false; internal set
        internal var secret = ""
    }
    private class Tok(val user: String, val exp: Long, var deviceId: String?)
    private class Bad(val code: Int, msg: String) : Exception(msg)

    private val cfg = JSONObject(seed.readText())
    private val ver = cfg.getString("version")
    private val accounts = objs(cfg.getJSONArray("accounts")).associateBy { it.getString("username") }
    private val perms = accounts.mapValues { (_, a) -> a.getJSONArray("permissions").let { p -> (0 until p.length()).map { p.getString(it) } } }
    private val cams = objs(cfg.getJSONArray("cameras"))
    private val tokens = HashMap<String, Tok>()
    private val devs = LinkedHashMap<String, Device>()          // by installId
    private val evs = ArrayList<JSONObject>()                    // newest first
    private val blobs = HashMap<String, ByteArray>()             // clip bytes by clip id
    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()
    private val opening = AtomicInteger()                        // upgrades answered, socket not yet open
    private var seq = 100
    private val server = MockWebServer()
    private val app = cfg.getJSONObject("app")
    private val apk by lazy { noise(app.getLong("versionCode"), app.getInt("apkKb") * 1024) }

    /** Registered devices (push tokens included) and the stored events, newest first. */
    val devices: List<Device> get() = synchronized(this) { devs.values.toList() }
    val events: List<JSONObject> get() = synchronized(this) { evs.toList() }
    private var host = "127.0.0.1"
    val url: String get() = "http://$host:${server.port}"

    init {
        System.setProperty("java.awt.headless", "true")
        val now = System.currentTimeMillis()
        objs(cfg.getJSONArray("events")).sortedBy { it.getLong("minutesAgo") }
            .forEach { evs.add(fill(it.put("startAt", iso(now - (it.remove("minutesAgo") as Number).toLong() * 60_000)))) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try { synchronized(this@CamAiStub) { route(request) } }
                catch (e: Bad) { err(e.code, e.message!!) } catch (e: Exception) { err(400, "Yêu cầu không hợp lệ: ${e.message}") }
        }
    }

    fun start(port: Int = System.getenv("CAMAI_STUB_PORT")?.toIntOrNull() ?: LanScan.PORT, host: String = "127.0.0.1"): CamAiStub =
        apply { this.host = host; server.start(InetAddress.getByName(host), port) }

    fun stop() = server.shutdown()

    /** Stores [o] as the newest event (with a clip when "clipId" or "clip": true) and pushes it to every open event socket. */
    fun addEvent(o: JSONObject): JSONObject {
        val until = System.currentTimeMillis() + 2000
        while (opening.get() > 0 && System.currentTimeMillis() < until) Thread.sleep(10)
        val e = synchronized(this) {
            val e = fill(JSONObject(o.toString()))
            evs.removeIf { it.getString("eventId") == e.getString("eventId") }
            evs.add(0, e); e
        }
        sockets.forEach { it.send(e.toString()) }
        return e
    }

    private fun fill(e: JSONObject): JSONObject {
        if (!e.has("eventId")) e.put("eventId", "ev${++seq}")
        cams.find { it.getString("id") == e.optString("cameraId") || it.getString("code") == e.optString("cameraCode") }
            ?.let { e.put("cameraId", it.getString("id")).put("cameraCode", it.getString("code")) }
        if (e.optBoolean("clip") || e.has("clipId")) {
            if (!e.has("clipId")) e.put("clipId", "clip-" + e.getString("eventId"))
            if (!e.has("clipStatus")) e.put("clipStatus", "COMPLETE")
        }
        e.remove("clip")
        for ((k, v) in listOf("labelVi" to "Cảnh báo", "severity" to "MEDIUM", "status" to "NEW", "startAt" to iso(System.currentTimeMillis())))
            if (!e.has(k)) e.put(k, v)
        return e
    }

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!; val p = u.encodedPath; val m = r.method
        val body by lazy { JSONObject(r.body.readUtf8().ifBlank { "{}" }) }
        when {
            p == "/api/v1/version" -> return json(JSONObject().put("product", "CamAI").put("version", ver))
            p == "/api/v1/auth/login" && m == "POST" -> {
                val a = accounts[body.optString("username")]?.takeIf { it.getString("password") == body.optString("password") }
                    ?: throw Bad(401, "Sai tên đăng nhập hoặc mật khẩu")
                val t = issue(a.getString("username"), null)
                return json(JSONObject(a, arrayOf("username", "permissions")).put("token", t).put("expiresAt", tokens[t]!!.exp)
                    .put("siteName", cfg["siteName"]).put("siteCode", cfg["siteCode"]).put("serverVersion", ver))
            }
            p == "/api/v1/auth/device" && m == "POST" -> {
                val d = devs.values.find { !it.revoked && it.deviceId == body.optString("deviceId") && it.secret == body.optString("deviceSecret") }
                    ?: throw Bad(401, "Thiết bị chưa đăng ký hoặc đã bị thu hồi")
                val t = issue(d.username, d.deviceId)
                return json(JSONObject().put("token", t).put("expiresAt", tokens[t]!!.exp))
            }
            p == "/api/dir/lookup" -> return if (u.queryParameter("id")?.trim()?.lowercase() == cfg.getString("siteCode"))
                json(JSONObject().put("url", url)) else throw Bad(404, "Không có máy chủ với mã này")
            p == "/app/latest.json" -> return json(update().put("url", "$url/app/camai.apk"))
            p == "/app/camai.apk" -> return bytes(apk, "application/vnd.android.package-archive")
            p == "/live.html" -> return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(LIVE)
            p == "/stub/events" && m == "POST" -> return json(addEvent(body))
            !p.startsWith("/api/v1/") -> throw Bad(404, "Không tìm thấy")
        }
        val tok = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.takeIf { it.exp > System.currentTimeMillis() }
            ?: throw Bad(401, "Phiên đăng nhập không hợp lệ hoặc đã hết hạn")
        fun need(perm: String) { if (perm !in perms[tok.user]!!) throw Bad(403, "Tài khoản không có quyền $perm") }
        if (p == "/api/v1/events/ws") {
            opening.incrementAndGet()
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket; opening.decrementAndGet() }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); sockets -= webSocket }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
            })
        }
        val s = p.removePrefix("/api/v1/").split('/')
        val id = s.getOrElse(1) { "" }
        fun dev() = devs.values.find { it.deviceId == id && !it.revoked } ?: throw Bad(404, "Không có thiết bị $id")
        fun ev() = evs.find { it.getString("eventId") == id } ?: throw Bad(404, "Không có sự kiện $id")
        fun cam() = cams.find { it.getString("id") == id } ?: throw Bad(404, "Không có camera $id")
        fun clip() = evs.find { it.optString("clipId") == id }?.let { blobs.getOrPut(id) { noise(id.hashCode().toLong(), cfg.getInt("clipKb") * 1024 + (id.hashCode() and 0x3fff)) } to it }
            ?: throw Bad(404, "Không có clip $id")
        fun range(): Pair<Long, Long> {
            val (a, b) = listOf("from", "to").map { k -> u.queryParameter(k)?.let { parse(it) } ?: throw Bad(400, "Thiếu tham số $k") }
            if (b <= a) throw Bad(400, "Khoảng thời gian không hợp lệ")
            return a to b
        }
        val k = "$m " + s.mapIndexed { i, x -> if (i == 1 && s[0] != "app") "*" else x }.joinToString("/")
        return when (k) {
            "POST devices" -> {
                val inst = body.getString("installId")
                val d = devs.getOrPut(inst) { Device("dev-${devs.size + 1}", inst) }
                d.username = tok.user; d.secret = hex(24); d.pushToken = body.optString("pushToken"); d.revoked = false
                tok.deviceId = d.deviceId
                json(JSONObject().put("deviceId", d.deviceId).put("deviceSecret", d.secret))
            }
            "PUT devices/*" -> dev().let { it.pushToken = body.getString("pushToken"); json(JSONObject().put("deviceId", it.deviceId).put("pushToken", it.pushToken)) }
            "DELETE devices/*" -> { dev().revoked = true; tokens.values.removeIf { it.deviceId == id }; MockResponse().setResponseCode(204) }
            "GET events" -> { need("event.view"); json(JSONObject().put("items", JSONArray(evs))) }
            "GET events/*" -> { need("event.view"); json(ev()) }
            "POST events/*/actions" -> {
                need("event.action"); val e = ev()
                val st = mapOf("ACK" to "ACKNOWLEDGED", "RESOLVE" to "RESOLVED", "FALSE_ALARM" to "FALSE_ALARM")[body.optString("action")]
                    ?: throw Bad(400, "Thao tác không hợp lệ")
                json(e.put("status", st))
            }
            "GET cameras" -> json(JSONObject().put("items", JSONArray(cams.map { JSONObject(it, arrayOf("id", "code", "name", "zone", "health", "monitoring")) })))
            "GET cameras/*/snapshot" -> { need("live.view"); bytes(snapshot(cam()), "image/jpeg") }
            "GET cameras/*/timeline" -> {
                need("playback.view"); val c = cam(); val (a, b) = range()
                val rec = recs(c, a, b)
                val es = evs.filter { it.getString("cameraId") == id && parse(it.getString("startAt")) in a..b }
                // Activity: around each event, and motion in about one recorded hour of three (fixed per camera and hour).
                val act = es.map { parse(it.getString("startAt")).let { t -> Triple(it.optString("kind", "PERSON"), t - 20_000, t + 60_000) } } +
                    rec.flatMap { (lo, hi) -> (lo / H..hi / H).map { h -> h to Random(id.hashCode() * 31L + h) }.filter { it.second.nextInt(3) == 0 }
                        .map { (h, r) -> (h * H + r.nextInt(55) * 60_000L).let { t -> Triple(listOf("PERSON", "PET", "VEHICLE")[r.nextInt(3)], t, t + (1 + r.nextInt(5)) * 60_000L) } } }
                json(JSONObject()
                    .put("recordings", JSONArray(rec.map { (lo, hi) -> JSONObject().put("from", iso(lo)).put("to", iso(hi)) }))
                    .put("events", JSONArray(es.map { JSONObject(it, arrayOf("eventId", "labelVi", "severity")).put("at", it["startAt"]) }))
                    .put("activity", JSONArray(act.mapNotNull { (k, t0, t1) -> rec.find { t0 < it[1] && t1 > it[0] }?.let {
                        JSONObject().put("kind", k).put("from", iso(maxOf(t0, it[0]))).put("to", iso(minOf(t1, it[1]))) } }))
                    .put("note", when { c.getString("health") != "OK" -> "Camera đang mất kết nối — chỉ có bản ghi trước đó"
                        !c.getBoolean("monitoring") -> "Camera đang tắt giám sát — không phát hiện sự kiện"; else -> JSONObject.NULL }))
            }
            "GET cameras/*/playlist.m3u8" -> {
                need("playback.view"); val c = cam(); val (a, b) = range()
                val rec = recs(c, a, minOf(b, a + 2 * H)).ifEmpty { throw Bad(404, "Không có bản ghi trong khoảng thời gian này") }
                val tc = u.queryParameter("tc")?.let { "?tc=$it" } ?: ""
                val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                for ((lo, hi) in rec) {
                    sb.append("#EXT-X-PROGRAM-DATE-TIME:${iso(lo)}\n")
                    var t = lo
                    while (t < hi) { val d = minOf(6000, hi - t); sb.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\nseg/%d.ts%s\n", d / 1000.0, t, tc)); t += d }
                }
                MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(sb.append("#EXT-X-ENDLIST\n").toString())
            }
            "GET clips/*" -> { need("clip.download"); val (b, e) = clip()
                json(JSONObject(e, arrayOf("clipId", "eventId")).put("size", b.size).put("sha256", sha256(b))) }
            "GET clips/*/file" -> bytes(clip().first, "video/mp4")
            "GET app/android/latest" -> json(update())
            "GET app/android/apk" -> bytes(apk, "application/vnd.android.package-archive")
            else -> {  // GET cameras/{id}/seg/{ms}.ts: MPEG-TS null packets, fewer for a lower transcode height (tc)
                val ms = Regex("GET cameras/\\*/seg/(\\d+)\\.ts").matchEntire(k)?.groupValues?.get(1)?.toLongOrNull() ?: throw Bad(404, "Không tìm thấy")
                need("playback.view")
                if (recs(cam(), ms, ms + 1).isEmpty()) throw Bad(404, "Không có đoạn ghi này")
                // Each segment holds (tc or 1080) / 4 packets of 188 bytes whatever its length, so
                // 270 by default and 180 for tc=720. None carries a picture for a player to
                // decode, unlike a recorder's real segments.
                bytes(ByteArray((u.queryParameter("tc")?.toIntOrNull() ?: 1080) / 4 * 188) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> -1 }.toByte() }, "video/mp2t")
            }
        }
    }

    /** The camera's recorded spans inside [a, b): its daily local-time windows, up to now (or until it went offline), merged. */
    private fun recs(c: JSONObject, a: Long, b0: Long): List<LongArray> {
        val b = minOf(b0, System.currentTimeMillis() - c.optLong("offlineMinutesAgo") * 60_000)
        val z = ZoneId.systemDefault(); val out = ArrayList<LongArray>()
        var d = Instant.ofEpochMilli(a).atZone(z).toLocalDate().minusDays(1)
        while (d.atStartOfDay(z).toInstant().toEpochMilli() < b) {
            for (w in c.getJSONArray("recorded").let { r -> (0 until r.length()).map { r.getString(it) } }) {
                val (lo, hi) = w.split('-').map { t ->
                    d.atStartOfDay(z).plusMinutes(t.substringBefore(':').toLong() * 60 + t.substringAfter(':').toLong()).toInstant().toEpochMilli()
                }.let { maxOf(it[0], a) to minOf(it[1], b) }
                if (lo >= hi) continue
                val last = out.lastOrNull()
                if (last != null && last[1] >= lo) last[1] = maxOf(last[1], hi) else out.add(longArrayOf(lo, hi))
            }
            d = d.plusDays(1)
        }
        return out
    }

    private fun snapshot(c: JSONObject): ByteArray {
        val off = c.getString("health") != "OK"
        val img = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = if (off) Color.DARK_GRAY else Color.getHSBColor((c.getString("id").hashCode() and 0xff) / 255f, 0.5f, 0.55f)
            fillRect(0, 0, 640, 360); color = Color.WHITE; font = Font(Font.SANS_SERIF, Font.BOLD, 30)
            drawString(c.getString("name"), 24, 56)
            drawString(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), 24, 330)
            if (off) drawString("Mất kết nối", 24, 190)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun issue(user: String, device: String?) =
        hex(24).also { tokens[it] = Tok(user, System.currentTimeMillis() + cfg.getLong("tokenTtlSec") * 1000, device) }
    private fun update() = JSONObject(app, arrayOf("version", "versionCode")).put("sha256", sha256(apk)).put("size", apk.size)
    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())
    private fun err(code: Int, msg: String) = json(JSONObject().put("message", msg)).setResponseCode(code)
    private fun bytes(b: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))

    private companion object {
        const val H = 3_600_000L
        val LIVE = """<!doctype html><meta charset="utf-8"><body style="margin:0;background:#000;color:#fff">
<img id="i" style="width:100%"><p id="m"></p><script>
var t=sessionStorage.getItem('camai.token'),c=decodeURIComponent((location.hash.match(/cam=([^&]*)/)||[])[1]||''),i=document.getElementById('i'),m=document.getElementById('m');
function f(){fetch('/api/v1/cameras/'+encodeURIComponent(c)+'/snapshot',{headers:{Authorization:'Bearer '+t}})
.then(r=>{if(!r.ok)throw r.status;return r.blob()}).then(b=>{URL.revokeObjectURL(i.src);i.src=URL.createObjectURL(b);m.textContent=''})
.catch(e=>m.textContent='Không tải được hình ('+e+')')}
f();setInterval(f,2000)</script>"""
        fun objs(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
        fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
        fun parse(s: String) = try { Instant.parse(s).toEpochMilli() } catch (e: Exception) { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        fun noise(seed: Long, n: Int) = ByteArray(n).also { Random(seed).nextBytes(it) }
        fun hex(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}

/** Runs the stand-in until killed: port from the first argument, else CAMAI_STUB_PORT, else 5080. */
fun main(args: Array<String>) {
    val s = CamAiStub().run { args.firstOrNull()?.let { start(it.toInt()) } ?: start() }
    println(s.url)
    Thread.sleep(Long.MAX_VALUE)
}
