/*
 * Talks to the camera server over HTTP and turns its JSON and HLS answers into app data. Requests
 * are built by json() or get() and run by exec() on Net.http, which throws ApiException for any
 * non-2xx reply. Authenticated calls get their header from bearer(), which goes through token().
 * The Session s is shared mutable state: loginAndRegister fills its URLs, credentials and token,
 * and token() later renews the token from the stored device id and secret, so login must come
 * first. Downloads stream through fetch(), which hashes while writing so the file can be checked
 * against the server's SHA-256.
 */
package vn.fenverio.camai.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Kho app tải APK trên VPS. */
const val VPS_APP_BASE = "https://vps.example/app/"

/** ISO-8601 (dạng Instant hoặc có offset) -> epoch millis. */
fun parseIso(s: String): Long = try {
    // Strings ending in Z parse here; when this throws, the string is read as an offset date-time,
    // and if that also fails its exception propagates.
    Instant.parse(s).toEpochMilli()
} catch (e: Throwable) {
    OffsetDateTime.parse(s).toInstant().toEpochMilli()
}

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** Parse playlist HLS -> lịch vị trí<->giờ thực. */
fun parseHlsMap(m3u8: String): List<Seg> {
    val out = ArrayList<Seg>()
    var pos = 0.0
    // Start time from the latest PROGRAM-DATE-TIME tag; an unparseable tag leaves null.
    var pending: Long? = null
    for (line in m3u8.lineSequence()) {
        when {
            line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") ->
                pending = runCatching { parseIso(line.substringAfter(':').trim()) }.getOrNull()
            line.startsWith("#EXTINF:") -> {
                // Duration is the text between the colon and the first comma, so "#EXTINF:6.000,"
                // gives 6.0; unparseable text gives 0.0.
                val dur = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                // Không có PROGRAM-DATE-TIME: nối tiếp từ đoạn trước
                val start = pending ?: out.lastOrNull()?.let { it.pdt + (it.dur * 1000).toLong() }
                // A segment with no date and no earlier segment is dropped, but pos still
                // advances: an undated 4 s first segment followed by a dated one gives a single
                // Seg at pos 4.0.
                if (start != null) out.add(Seg(pos, start, dur))
                // Reset so each date tag dates only the segment right after it.
                pending = null
                pos += dur
            }
        }
    }
    return out
}

/** Nội suy giờ thực từ vị trí playback trên lịch HLS. */
fun List<Seg>.wallAt(sec: Double): Long? {
    if (isEmpty()) return null
    var lo = 0; var hi = size - 1
    // Binary search for the last segment whose pos is at most sec; m rounds up so that lo = m
    // always moves forward, and a sec before the first segment ends at index 0.
    while (lo < hi) { val m = (lo + hi + 1) / 2; if (this[m].pos <= sec) lo = m else hi = m - 1 }
    val s = this[lo]
    // The offset is clamped to the segment: for pos 10, dur 6 and start T, sec 13 gives T+3000 and
    // sec 20 gives T+6000.
    return s.pdt + ((sec - s.pos).coerceIn(0.0, s.dur) * 1000).toLong()
}

/**
 * A null, missing or empty value all give null.
 */
fun JSONObject.optStringOrNull(k: String): String? =
    if (isNull(k) || !has(k)) null else optString(k).takeIf { it.isNotEmpty() }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

/**
 * Client of the CamAI server (REST under /api/v1) for the site of [s]. Every call but the login
 * authenticates with the session's token; a non-2xx answer throws [ApiException] with the
 * server's message.
 */
class Api(private val ctx: Context, private val s: Session) {
    private fun url(base: String, path: String) = base.trimEnd('/') + "/api/v1" + path

    /**
     * The response is closed when use returns, so read must consume the body inside. If the error
     * body is empty or not JSON, or has no message, a generic text with the status code is used.
     */
    private fun <T> exec(r: Request, read: (Response) -> T): T =
        Net.http.newCall(r).execute().use { rs ->
            if (!rs.isSuccessful) {
                val m = runCatching { JSONObject(rs.body!!.string()).optString("message") }.getOrNull()
                throw ApiException(rs.code, m?.ifEmpty { null } ?: "Máy chủ trả lỗi ${rs.code}")
            }
            read(rs)
        }

    private fun get(u: String, auth: String?) =
        Request.Builder().url(u).apply { if (auth != null) header("Authorization", auth) }.build()

    /**
     * The default auth is evaluated on each call, so bearer() may first send a token renewal
     * request; passing null sends no Authorization header.
     */
    private fun json(base: String, path: String, method: String = "GET", body: JSONObject? = null,
                     auth: String? = bearer(base)): JSONObject {
        val r = Request.Builder().url(url(base, path))
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (auth != null) r.header("Authorization", auth)
        // An empty body is read as an empty object.
        return exec(r.build()) { JSONObject(it.body?.string().orEmpty().ifEmpty { "{}" }) }
    }

    /**
     * A missing array yields an empty list.
     */
    private fun JSONObject.items() = optJSONArray("items").objects()
    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    /** Logs [user] in at [base] and registers this install as a device of that site. */
    fun loginAndRegister(base: String, user: String, pw: String, viaDomain: Boolean) {
        // Login carries no auth header.
        val r = json(base, "/auth/login", "POST", JSONObject().put("username", user).put("password", pw), null)
        val token = r.getString("token")
        // The device is registered with the fresh login token, and the session is written only
        // after both calls succeed, so a failure leaves it unchanged.
        val d = json(base, "/devices", "POST", JSONObject().put("installId", s.installId)
            .put("pushToken", s.pushToken).put("platform", "android"), "Bearer $token")
        if (viaDomain) s.publicUrl = base else s.lanUrl = base
        s.username = r.optString("username", user)
        s.deviceId = d.getString("deviceId")
        s.deviceSecret = d.getString("deviceSecret")
        s.token = token
        // A missing expiresAt becomes 0, so the next token() call renews at once.
        s.tokenExpiresAt = r.optLong("expiresAt")
        s.permissions = r.optJSONArray("permissions").strings().toSet()
        s.siteName = r.optString("siteName")
        s.siteCode = r.optString("siteCode")
        s.serverVersion = r.optString("serverVersion")
    }

    /** The session's token; one that has expired (or will within 30 s) is first renewed with the device credentials. */
    fun token(base: String): String {
        // Renews when no token is stored or it expires within 30 s; for example, an expiry 20 s
        // from now triggers renewal.
        if (s.token.isEmpty() || s.tokenExpiresAt < System.currentTimeMillis() + 30_000) {
            val r = json(base, "/auth/device", "POST",
                JSONObject().put("deviceId", s.deviceId).put("deviceSecret", s.deviceSecret), null)
            s.token = r.getString("token")
            s.tokenExpiresAt = r.optLong("expiresAt")
        }
        return s.token
    }

    fun bearer(base: String) = "Bearer ${token(base)}"

    fun events(base: String): List<CamEvent> = json(base, "/events").items().map { CamEvent.from(it) }

    fun event(base: String, id: String): CamEvent = CamEvent.from(json(base, "/events/$id"))

    fun action(base: String, eventId: String, action: String): CamEvent =
        CamEvent.from(json(base, "/events/$eventId/actions", "POST", JSONObject().put("action", action)))

    /**
     * monitoring is true when the server omits it.
     */
    fun cameras(base: String): List<Cam> = json(base, "/cameras").items().map {
        Cam(it.getString("id"), it.optString("code"), it.optString("name"), it.optString("zone"),
            it.optString("health"), it.optBoolean("monitoring", true))
    }

    /** JPEG bytes of the camera's current picture. */
    fun snapshot(base: String, camId: String): ByteArray =
        exec(get(url(base, "/cameras/$camId/snapshot"), bearer(base))) { it.body!!.bytes() }

    /**
     * d0 and d1 are epoch millis sent as ISO strings; absent arrays give empty lists, and an
     * absent or empty note gives null.
     */
    fun timeline(base: String, camId: String, d0: Long, d1: Long): Timeline {
        val o = json(base, "/cameras/$camId/timeline?from=${iso(d0)}&to=${iso(d1)}")
        return Timeline(d0, d1,
            o.optJSONArray("recordings").objects().map { Span(parseIso(it.getString("from")), parseIso(it.getString("to"))) },
            o.optJSONArray("events").objects().map {
                TlEvent(it.getString("eventId"), parseIso(it.getString("at")), it.optString("labelVi"), it.optString("severity"))
            },
            o.optJSONArray("activity").objects().map {
                TlAct(it.getString("kind"), parseIso(it.getString("from")), parseIso(it.getString("to")))
            },
            o.optStringOrNull("note"))
    }

    /** The HLS playlist's URL for [from]..[to] (transcoded to height [tc] when given) and its position/time map. */
    fun playlist(base: String, camId: String, from: Long, to: Long, tc: Int?): Pair<String, List<Seg>> {
        // The tc parameter is appended only when a height is given.
        val u = url(base, "/cameras/$camId/playlist.m3u8?from=${iso(from)}&to=${iso(to)}") + (tc?.let { "&tc=$it" } ?: "")
        return u to parseHlsMap(exec(get(u, bearer(base))) { it.body!!.string() })
    }

    fun clipUrl(base: String, clipId: String) = url(base, "/clips/$clipId/file")

    /** Saves the event's clip into Downloads, checked against the SHA-256 the server reports. */
    fun downloadClip(base: String, ev: CamEvent, onProgress: (Double) -> Unit): File {
        // Without a clip id this fails before any request.
        val id = ev.clipId ?: throw IOException("Sự kiện không có clip")
        val meta = json(base, "/clips/$id")
        // The file is named after the clip id, so downloading the same clip again overwrites it.
        val f = File(Downloads.dir(ctx), "$id.mp4")
        // A missing or zero size in the metadata makes fetch fall back to the response's
        // Content-Length.
        val sha = fetch(get(clipUrl(base, id), bearer(base)), f, meta.optLong("size"), onProgress)
        // Hex case is ignored; on a mismatch the file is deleted before throwing.
        if (!sha.equals(meta.optString("sha256"), true)) {
            f.delete(); throw IOException("Clip tải về không khớp SHA-256")
        }
        // Recorded only once the hash has matched.
        Downloads.add(ctx, ev, f, sha)
        return f
    }

    /** Streams [r] into [f]; returns the SHA-256 (hex) of what was written. */
    private fun fetch(r: Request, f: File, size: Long, onProgress: (Double) -> Unit): String = exec(r) { rs ->
        val md = MessageDigest.getInstance("SHA-256")
        // When neither size is known, total is not positive and no progress is reported.
        val total = if (size > 0) size else rs.body!!.contentLength()
        var done = 0L
        f.parentFile?.mkdirs()
        rs.body!!.byteStream().use { inp ->
            f.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    // The digest is fed from the same buffer that is written, so it covers exactly
                    // the bytes in the file.
                    out.write(buf, 0, n); md.update(buf, 0, n); done += n
                    // Progress is capped at 1.0; 32 KiB of a 128 KiB total gives 0.25.
                    if (total > 0) onProgress((done.toDouble() / total).coerceAtMost(1.0))
                }
            }
        }
        // Lowercase hex, two digits per byte, 64 characters.
        md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The four fields are required and a missing one throws JSONException; url is null for
     * server-hosted updates.
     */
    private fun update(o: JSONObject, url: String?) =
        AppUpdate(o.getString("version"), o.getInt("versionCode"), o.getString("sha256"), o.getLong("size"), url)

    /**
     * url is null here, so fromVps is false and the APK is fetched from the site server.
     */
    fun appUpdate(base: String): AppUpdate = update(json(base, "/app/android/latest"), null)

    fun vpsAppUpdate(base: String = VPS_APP_BASE): AppUpdate {
        // Fetched without auth; base must end with a slash since the file name is appended
        // directly.
        val o = exec(get(base + "latest.json", null)) { JSONObject(it.body!!.string()) }
        // The url in the JSON is resolved against base: a relative name lands under base, and an
        // absolute URL is kept as is.
        return update(o, base.toHttpUrl().resolve(o.getString("url")).toString())
    }

    /** The update's APK in filesDir/updates, refused unless its size and SHA-256 match [update]. */
    fun downloadAppUpdate(base: String, update: AppUpdate, onProgress: (Double) -> Unit): File {
        // One file per versionCode.
        val f = File(ctx.filesDir, "updates/camai-${update.versionCode}.apk")
        // VPS downloads go out without auth, while the site server's APK needs the bearer token.
        val r = if (update.fromVps) get(update.url!!, null) else get(url(base, "/app/android/apk"), bearer(base))
        val sha = fetch(r, f, update.size, onProgress)
        // Both the byte count and the hash must match the update's values.
        if (f.length() != update.size || !sha.equals(update.sha256, true)) {
            f.delete(); throw IOException("Bản cập nhật tải về không khớp kích thước / SHA-256")
        }
        return f
    }

    /** Unregisters this device from the site; its tokens stop working. */
    fun revoke(base: String) { json(base, "/devices/${s.deviceId}", "DELETE") }

    fun updateDevice(base: String, pushToken: String) {
        // Replaces the push token stored for this device on the server.
        json(base, "/devices/${s.deviceId}", "PUT", JSONObject().put("pushToken", pushToken))
    }

    /** The LAN event feed: a WebSocket on which the server sends each new event as JSON. */
    fun openEvents(base: String, l: WebSocketListener): WebSocket =
        Net.http.newWebSocket(get(url(base, "/events/ws"), bearer(base)), l)
}
