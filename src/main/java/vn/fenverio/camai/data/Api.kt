package vn.fenverio.camai.data

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/** Kho app tải APK trên VPS. */
const val VPS_APP_BASE = "https://vps.example/app/"

/** ISO-8601 (dạng Instant hoặc có offset) -> epoch millis. */
fun parseIso(s: String): Long = try {
    // Instant form ending in Z first. Offset forms like +07:00 fall back to OffsetDateTime, and a
    // second failure propagates.
    Instant.parse(s).toEpochMilli()
} catch (e: Throwable) {
    OffsetDateTime.parse(s).toInstant().toEpochMilli()
}

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** Parse playlist HLS -> lịch vị trí<->giờ thực. */
fun parseHlsMap(m3u8: String): List<Seg> {
    val out = ArrayList<Seg>()
    var pos = 0.0
    var pending: Long? = null
    for (line in m3u8.lineSequence()) {
        when {
            line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") ->
                pending = runCatching { parseIso(line.substringAfter(':').trim()) }.getOrNull()
            line.startsWith("#EXTINF:") -> {
                // A missing or malformed duration counts as 0, so that segment adds no length.
                val dur = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                // Không có PROGRAM-DATE-TIME: nối tiếp từ đoạn trước
                val start = pending ?: out.lastOrNull()?.let { it.pdt + (it.dur * 1000).toLong() }
                // Segments before any known start time are dropped but still advance pos.
                if (start != null) out.add(Seg(pos, start, dur))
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
    // Upper-biased midpoint finds the last segment with pos <= sec. With (lo+hi)/2, lo = m would
    // loop forever.
    while (lo < hi) { val m = (lo + hi + 1) / 2; if (this[m].pos <= sec) lo = m else hi = m - 1 }
    val s = this[lo]
    // Clamped to the segment. Example: pos 10, dur 6, sec 13 gives pdt+3000, and sec 20 gives
    // pdt+6000.
    return s.pdt + ((sec - s.pos).coerceIn(0.0, s.dur) * 1000).toLong()
}

/**
 * Missing, JSON null and empty string all yield null.
 */
fun JSONObject.optStringOrNull(k: String): String? =
    if (isNull(k) || !has(k)) null else optString(k).takeIf { it.isNotEmpty() }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }
