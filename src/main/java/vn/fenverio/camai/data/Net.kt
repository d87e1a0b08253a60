/*
 * Picks how to reach a session's server by checking the active network's transports and
 * validation, probing candidate base URLs with a short-timeout client, and falling back from LAN
 * to the public URL to a directory lookup. The chosen Link is kept in a shared volatile field. The
 * directory path retries the session's cached URL first, then asks the directory for a fresh https
 * URL and stores it back on the Session. Helpers add a missing scheme to typed addresses, and a
 * port to matching LAN addresses.
 */
package vn.fenverio.camai.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Tự dò đường mạng cho từng phiên: LAN (nhánh) → Internet → ngoại tuyến. */
object Net {
    val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()

    /**
     * Derived from http, so it shares that client's settings, but the 4-second call cap makes a
     * dead host fail a probe quickly.
     */
    private val probe: OkHttpClient =
        http.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()

    const val DIRECTORY = "https://dir.example/api/dir"

    /**
     * Only resolve writes this field, and it starts as OFFLINE. Volatile lets other threads read
     * the latest result.
     */
    @Volatile var last: Link = Link(Route.OFFLINE, null)
        private set

    /**
     * Both capabilities are required, so a network that is connected but not validated counts as
     * no Internet. With no active network the result is false.
     */
    fun hasInternet(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val c = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Đang ở LAN/WiFi (có thể tới địa chỉ nội bộ) — khỏi cần có Internet. */
    fun onLocalNetwork(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val c = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // This is true on WiFi or Ethernet even when that network has no Internet.
        return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    fun reachable(baseUrl: String): Boolean =
        try {
            val req = Request.Builder().url("${baseUrl.trimEnd('/')}/api/v1/version").build()
            probe.newCall(req).execute().use { it.isSuccessful && (it.body?.string() ?: "").contains("") }
        } catch (e: Exception) {
            false
        }

    /** LAN (+có mạng nội bộ) → Internet. Kết quả lưu vào [last]. */
    fun resolve(ctx: Context, s: Session): Link {
        val lan = s.lanUrl.trim()
        val pub = s.publicUrl.trim()
        val l =
            when {
                // LAN is tried first, but only while on WiFi or Ethernet.
                lan.isNotEmpty() && onLocalNetwork(ctx) && reachable(lan) -> Link(Route.LAN, lan)
                !hasInternet(ctx) ->
                    Link(
                        Route.OFFLINE,
                        null,
                        if (onLocalNetwork(ctx))
                            "Không tới được máy chủ trong LAN và điện thoại không có Internet — không xem được clip."
                        else
                            "Điện thoại không có Internet — không xem được clip. Clip đã tải về vẫn xem được.",
                    )
                pub.isNotEmpty() && reachable(pub) -> Link(Route.INTERNET, pub)
                // viaDirectory may overwrite s.dirUrl, so reading s.dirUrl after the call yields
                // the URL it just verified.
                s.dirId.isNotEmpty() && viaDirectory(s) != null -> Link(Route.INTERNET, s.dirUrl, "qua camerasystemai")
                // This last attempt tries the LAN URL without requiring WiFi or Ethernet.
                lan.isNotEmpty() && reachable(lan) -> Link(Route.LAN, lan)
                pub.isEmpty() && s.dirId.isEmpty() -> Link(Route.OFFLINE, null, "")
                pub.isEmpty() ->
                    Link(Route.OFFLINE, null, "Có Internet nhưng máy chủ chưa có trên danh bạ camerasystemai hoặc đang mất mạng — thử lại sau.")
                else -> Link(Route.OFFLINE, null, "Có Internet nhưng không tới được máy chủ $pub" + "")
            }
        // The field is set on every path, including the offline ones.
        last = l
        return l
    }

    /// Mã máy chủ trên camerasystemai.
    fun isDirCode(v: String) = v.trim().lowercase().matches(Regex(""))

    /// Tra URL thật theo mã từ dịch vụ camerasystemai.
    fun lookup(code: String, base: String = DIRECTORY): String? =
        try {
            val hit =
                probe.newBuilder()
                    .callTimeout(8, TimeUnit.SECONDS)
                    .build()
                    .newCall(Request.Builder().url("${base.trimEnd('/')}/lookup?id=${code.trim().lowercase()}").build())
                    .execute()
                    .use { r -> if (!r.isSuccessful) null else JSONObject(r.body?.string() ?: "{}").optString("url") }
            // Only https URLs are accepted. A missing "url" key gives an empty string, which fails
            // this check and returns null.
            hit?.takeIf { it.startsWith("https://") }
        } catch (e: Exception) {
            null
        }

    /// Tên miền trước; hỏng/đổi → tra lại theo mã camerasystemai.
    fun viaDirectory(s: Session): String? {
        // The cached URL is reused if it still answers, which skips the directory call.
        if (s.dirUrl.isNotEmpty() && reachable(s.dirUrl)) return s.dirUrl
        val fresh = lookup(s.dirId, s.dirBase.ifEmpty { DIRECTORY }) ?: return null
        if (!reachable(fresh)) return null
        // This mutates the caller's Session.
        s.dirUrl = fresh // lưu cache tên miền mới cho các lần sau
        return fresh
    }

    /** Tên miền tự thêm https (để dán vào cũng chạy). */
    fun normalizeDomain(url: String): String {
        val u = url.trim().trimEnd('/')
        if (u.isEmpty()) return u
        return if (u.startsWith("http://") || u.startsWith("https://")) u else "https://$u"
    }

    fun normalize(url: String): String {
        var u = url.trim().trimEnd('/')
        if (u.isEmpty()) return u
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u
    }

    /** Địa chỉ LAN khớp mẫu thì tự thêm cổng :5080. */
    fun normalizeLan(url: String): String {
        val u = normalize(url)
        val hostPort = u.substringAfter("://").substringBefore('/')
        return if (hostPort.matches(Regex(""))) u.replace(hostPort, "$hostPort:${LanScan.PORT}") else u
    }
}
