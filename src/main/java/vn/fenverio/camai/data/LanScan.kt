package vn.fenverio.camai.data

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import org.json.JSONObject

/**
 * Dò tìm CamAI trong CÙNG mạng Wi-Fi của điện thoại.
 * Cách xác minh: mở socket TCP tới PORT rồi gọi GET /api/v1/version — chỉ nhận
 * máy trả về chuỗi có "CamAI".
 */
object LanScan {

    const val PORT = 5080

    /** ip + prefix của link Wi-Fi đang dùng (qua LinkProperties). */
    fun localIpv4(ctx: Context): Pair<Inet4Address, Int>? {
        if (!Net.onLocalNetwork(ctx)) return null  // không ở mạng nội bộ
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        val lp = cm.getLinkProperties(cm.activeNetwork) ?: return null
        val la = lp.linkAddresses.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
            ?: return null
        return (la.address as Inet4Address) to la.prefixLength
    }

    fun hosts(ip: Inet4Address, prefix: Int): List<String> {
        val me = ip.address.fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xff) }
        // Any prefix outside 22..30 is treated as /24, so at most 1024 addresses are walked.
        val p = if (prefix in 22..30) prefix else 24           // quét tối đa /22 ≈ 1022 máy
        val size = 1L shl (32 - p)
        val net = me and (0xffffffffL shl (32 - p)) and 0xffffffffL
        // Skips the network and broadcast addresses and the phone's own address.
        return (1 until size - 1).asSequence()
            .map { net + it }.filter { it != me }.take(1024)
            .map { "${(it shr 24) and 0xff}.${(it shr 16) and 0xff}.${(it shr 8) and 0xff}.${it and 0xff}" }
            .toList()
    }

    private fun portOpen(ip: String, port: Int, timeoutMs: Int = 350): Boolean =
        try { Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs); true } } catch (e: Exception) { false }

    /** version nếu đúng là CamAI, không thì null. */
    fun probe(baseUrl: String): String? = try {
        Net.http.newBuilder().callTimeout(Duration.ofSeconds(3)).build()
            .newCall(Request.Builder().url("$baseUrl/api/v1/version").build()).execute().use { r ->
                val t = r.body?.string() ?: ""
                // A 2xx reply that is not valid JSON throws and yields null.
                if (r.isSuccessful && t.contains("CamAI")) JSONObject(t).optString("version", "?") else null
            }
    } catch (e: Exception) { null }

    /** Quét subnet hiện tại. onProgress(soMáyĐãThử, tổng) — thử tối đa 48 máy cùng lúc. */
    suspend fun scan(ctx: Context, onProgress: (Int, Int) -> Unit): List<FoundServer> =
        withContext(Dispatchers.IO) {
            val (ip, prefix) = localIpv4(ctx)
                ?: throw IOException("Điện thoại chưa nối Wi-Fi — nối cùng Wi-Fi với máy chủ rồi tìm lại")
            val list = hosts(ip, prefix)
            val done = AtomicInteger(0)
            val gate = Semaphore(48)
            coroutineScope {
                list.map { h ->
                    async {
                        gate.withPermit {
                            // The short TCP check runs first so hosts without the port never wait
                            // on the 3-second HTTP timeout.
                            val hit = if (portOpen(h, PORT)) probe("http://$h:$PORT")?.let { FoundServer("http://$h:$PORT", h, it) } else null
                            // Counts every host, hit or miss, so progress ends at list.size; it
                            // may be called from several IO threads.
                            onProgress(done.incrementAndGet(), list.size)
                            hit
                        }
                    }
                }.awaitAll().filterNotNull().sortedBy { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 }
            }
        }
}
