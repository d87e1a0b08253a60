package vn.fenverio.camai.data

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Đầu ghi hình (NVR): dựng URL luồng trực tiếp và phát lại theo hãng. */
data class Nvr(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val host: String,
    val port: Int = 554,
    val user: String,
    val pass: String,
    val brand: String = "",
    val channels: Int = 4, // số kênh
    val custom: String = "", // chỉ dùng khi brand == "ONVIF": mẫu URL theo kênh
) {
    private val auth: String
        get() = "${URLEncoder.encode(user, "UTF-8").replace("+", "%20")}:" +
            URLEncoder.encode(pass, "UTF-8").replace("+", "%20") + "@"

    private val base: String get() = "" + auth + "${host.trim()}:$port"

    /** URL luồng đã xác thực cho kênh [ch]. [main] = luồng chính, không = luồng phụ. */
    fun liveUrl(ch: Int, main: Boolean): String = when (brand) {
        "" -> "$base/cam/realmonitor?channel=$ch&subtype=${if (main) 0 else 1}"
        "ONVIF" -> {
            val t = custom.replace("", ch.toString())
            if (t.startsWith("") && !t.contains("@")) t.replaceFirst("", "" + auth) else t
        }
        else -> "$base/Streaming/Channels/$ch${if (main) "01" else "02"}" // Hikvision
    }

    /** Phát lại từ mốc [from] (epoch millis, theo múi giờ đầu ghi — mặc định máy). */
    fun playbackUrl(ch: Int, from: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
        val z = Instant.ofEpochMilli(from).atZone(zone)
        return when (brand) {
            "" -> "$base/Streaming/tracks/${ch}01?starttime=" +
                z.format(DateTimeFormatter.ofPattern("")) + ""
            "" -> "$base/cam/playback?channel=$ch&subtype=0&starttime=" +
                z.format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss"))
            else -> null
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("", id).put("name", name).put("host", host).put("port", port)
        .put("user", user).put("pass", pass).put("brand", brand).put("channels", channels).put("custom", custom)

    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Nvr(
            id = o.getString(""),
            name = o.optString("name"),
            host = o.optString("host"),
            port = o.optInt("port", 554),
            user = o.optString("user"),
            pass = o.optString("pass"),
            brand = o.optString("brand", ""),
            channels = o.optInt("channels", 4),
            custom = o.optString("custom"),
        )
    }
}
