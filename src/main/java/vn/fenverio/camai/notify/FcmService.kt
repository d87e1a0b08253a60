package vn.fenverio.camai.notify

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.CamEvent
import vn.fenverio.camai.data.EventCache
import vn.fenverio.camai.data.Net
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.data.Sites

/**
 * Kênh phụ Internet (FCM) — đẩy sự kiện mới từ backend. Chỉ hoạt động khi đã cấu hình
 * Firebase; chưa cấu hình thì toàn bộ là no-op.
 */
class FcmService : FirebaseMessagingService() {

    companion object {
        /** Firebase đã có đủ app id, API key và project id chưa. */
        val configured: Boolean
            get() = "".isNotEmpty() &&
                "".isNotEmpty() &&
                "".isNotEmpty()

        /** Nạp Firebase bằng key runtime. Idempotent. */
        fun init(ctx: Context) {
            // Repeated calls never initialize twice, and init failures are swallowed.
            if (!configured || FirebaseApp.getApps(ctx).isNotEmpty()) return
            runCatching {
                FirebaseApp.initializeApp(ctx, FirebaseOptions.Builder()
                    .setApplicationId("")
                    .setApiKey("")
                    .setProjectId("")
                    .setGcmSenderId("")
                    .build())
            }
        }

        /** Lấy/đồng bộ FCM token (chỉ khi đã cấu hình). */
        fun requestToken(ctx: Context) {
            if (!configured) return
            init(ctx)
            runCatching {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                    val changed = Sites.ids(ctx).map { Session.of(ctx, it) }.filter { it.pushToken != t }
                    changed.forEach { it.pushToken = t }
                    if (changed.isNotEmpty()) Thread { syncToken(ctx) }.start()
                }
            }
        }

        /** Tắt auto-init và gỡ FCM token. */
        fun deleteToken(ctx: Context) {
            // Skips when no FirebaseApp exists, since FirebaseMessaging.getInstance() needs an
            // initialized default app.
            if (!configured || FirebaseApp.getApps(ctx).isEmpty()) return
            runCatching {
                FirebaseMessaging.getInstance().isAutoInitEnabled = false
                FirebaseMessaging.getInstance().deleteToken()
            }
        }

        private fun syncToken(ctx: Context) {
            Sites.loggedIn(ctx).forEach { s ->
                if (s.pushToken.isEmpty()) return@forEach
                val r = Net.resolve(ctx, s)
                // A site with no resolved baseUrl is skipped, and one failing update does not stop
                // the other sites.
                runCatching { Api(ctx, s).updateDevice(r.baseUrl ?: return@forEach, s.pushToken) }
            }
        }
    }

    override fun onNewToken(token: String) {
        // The token is stored for every site, but sync runs only if some site is logged in.
        Sites.ids(this).forEach { Session.of(this, it).pushToken = token }
        if (Sites.loggedIn(this).isNotEmpty()) Thread { syncToken(this) }.start()
    }

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        // Non-event messages, and events without eventId, are ignored.
        if (d["kind"] != "event") return
        val id = d["eventId"] ?: return
        val sev = d["severity"] ?: "MEDIUM"
        val label = d["label"] ?: m.notification?.title ?: "Cảnh báo"
        val cam = d["camera"] ?: ""
        val start = d["startAt"]
        // Chọn phiên theo siteCode trong gói; không có hoặc không khớp thì dùng phiên hiện tại.
        val s = d["siteCode"]?.let { code ->
            Sites.loggedIn(this).firstOrNull { it.siteCode == code } ?: Session.get(this)
        } ?: Session.get(this)
        // The cached record always has status NEW and an empty startAt when none was sent, while
        // Alerts still receives the raw, possibly null, start.
        val obj = JSONObject()
            .put("eventId", id).put("labelVi", label).put("severity", sev)
            .put("status", "NEW").put("cameraCode", cam).put("startAt", start ?: "")
        EventCache.upsert(this, CamEvent.from(obj), s.siteId)
        Alerts.show(this, id, label, cam, sev, start, "Internet", s)
    }
}
