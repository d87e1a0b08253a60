package vn.fenverio.camai.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import vn.fenverio.camai.R
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.CamEvent
import vn.fenverio.camai.data.EventCache
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.data.Sites

/**
 * Kết nối LAN: a foreground service holding one event socket per logged-in site that has the LAN
 * service on and a LAN URL. Each event is cached for its site, put on the Bus when that site is
 * the active one, and raised as an alert "via LAN". A dropped socket is opened again after a wait.
 */
class LanAlertService : Service() {
    // Socket bookkeeping happens on this one thread only.
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private val sockets = HashMap<String, WebSocket>()
    private val open = HashSet<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, Alerts.CH_SERVICE)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Đang giữ kết nối LAN tới máy chủ CamAI")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        post { sync() }
        return START_STICKY
    }

    override fun onDestroy() {
        post {
            sockets.values.forEach { it.close(1000, null) }
            sockets.clear(); open.clear(); Bus.setLan(false)
            exec.shutdown()
        }
        super.onDestroy()
    }

    private fun post(delayMs: Long = 0, r: () -> Unit) {
        runCatching { exec.schedule(r, delayMs, TimeUnit.MILLISECONDS) }
    }

    /** Opens the sockets that are wanted and closes the others; stops when none is wanted. */
    private fun sync() {
        val want = sites(this).associateBy { it.siteId }
        sockets.keys.filter { it !in want }.forEach { sockets.remove(it)?.close(1000, null) }
        if (want.isEmpty()) { stopSelf(); return }
        want.values.filter { it.siteId !in sockets }.forEach { s ->
            // The token may need renewing first; without it the site is tried again later.
            runCatching { sockets[s.siteId] = Api(this, s).openEvents(s.lanUrl.trim(), Feed(s)) }
                .onFailure { post(RETRY_MS) { sync() } }
        }
    }

    private inner class Feed(private val s: Session) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = post {
            open += s.siteId; Bus.setLan(open.isNotEmpty())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val ev = runCatching { CamEvent.from(JSONObject(text)) }.getOrNull() ?: return
            val ctx = this@LanAlertService
            EventCache.upsert(ctx, ev, s.siteId)
            if (Sites.active(ctx) == s.siteId) Bus.emit(ev)
            Alerts.show(ctx, ev.id, ev.label, ev.camera, ev.severity, ev.startAt, "LAN", s)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)

        private fun dropped(ws: WebSocket) = post {
            open -= s.siteId; Bus.setLan(open.isNotEmpty())
            if (sockets[s.siteId] === ws) { sockets.remove(s.siteId); post(RETRY_MS) { sync() } }
        }
    }

    companion object {
        private const val NOTE_ID = 5080
        private const val RETRY_MS = 5_000L

        /** Sites that keep a LAN socket: logged in, LAN service on, with a LAN URL. */
        private fun sites(ctx: Context) = Sites.loggedIn(ctx).filter { it.lanService && it.lanUrl.isNotBlank() }

        /** Starts the service, or stops it when no site wants it; a running service opens and closes sockets to match. */
        fun start(ctx: Context) {
            if (sites(ctx).isEmpty()) stop(ctx)
            else ContextCompat.startForegroundService(ctx, Intent(ctx, LanAlertService::class.java))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LanAlertService::class.java)) }
    }
}
