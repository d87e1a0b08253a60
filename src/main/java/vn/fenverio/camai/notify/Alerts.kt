/*
 * Registers three notification channels and posts camera event notifications, filtered by severity
 * and deduplicated per event. show() compares the event's severity with the session minimum and
 * builds a key from the site and event id. It only posts when firstTime() has not yet seen that
 * key. firstTime() keeps an in-memory LinkedHashSet mirrored to SharedPreferences. HIGH and above
 * go to the alarm channel with alarm category and max priority, and the rest go to the normal
 * channel. createChannels() must run first so the channel ids that show() uses exist.
 */
package vn.fenverio.camai.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import vn.fenverio.camai.R
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.data.Sites
import vn.fenverio.camai.ui.MainActivity

/** Notification channels + dispatcher. Mức HIGH/CRITICAL dùng kênh
 *  IMPORTANCE_HIGH phát ÂM LƯỢNG BÁO ĐỘNG + rung dài. */
object Alerts {
    /**
     * Channel ids here must match the ones passed to NotificationCompat.Builder in show().
     */
    const val CH_ALARM = "camai_alarm"
    const val CH_NORMAL = "camai_alert"
    const val CH_SERVICE = "camai_service"
    const val EXTRA_EVENT = "eventId"
    const val EXTRA_SITE = "siteId"

    /**
     * List order defines rank(): index 0 for INFO up to 4 for CRITICAL; SEVERITY_VI maps the same
     * strings to display labels.
     */
    val SEVERITIES = listOf("INFO", "LOW", "MEDIUM", "HIGH", "CRITICAL")
    val SEVERITY_VI = mapOf(
        "INFO" to "Thông tin", "LOW" to "Thấp", "MEDIUM" to "Trung bình",
        "HIGH" to "Cao", "CRITICAL" to "Nghiêm trọng"
    )

    /**
     * Recreating an existing channel id keeps the sound and importance the user already has, so
     * changes here reach only channels not yet created.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Falls back to the notification sound when no alarm ringtone exists; USAGE_ALARM makes
        // the sound play on the alarm stream.
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        nm.createNotificationChannel(
            NotificationChannel(CH_ALARM, "Cảnh báo mức Cao / Nghiêm trọng",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Xâm nhập, cháy khói… — chuông báo động, rung, hiện cả khi màn hình khoá"
                setSound(alarmSound, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                // First value is a start delay, then alternating on/off milliseconds: start at
                // once, buzz 600, pause 300, buzz 600, pause 300, buzz 900.
                vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 900)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_NORMAL, "Cảnh báo khác",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Cảnh báo mức Trung bình trở xuống"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "Kết nối LAN",
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "Thông báo thường trực khi app giữ kết nối tới máy chủ CamAI trong LAN"
                setShowBadge(false)
            }
        )
    }

    private val seen = LinkedHashSet<String>()

    /** Lần xuất hiện đầu tiên của eventId (giữ tối đa 300 id gần nhất) */
    @Synchronized
    fun firstTime(ctx: Context, eventId: String): Boolean {
        val prefs = ctx.getSharedPreferences("camai_seen", Context.MODE_PRIVATE)
        // Reloads from prefs only while the set is empty, normally the first call in a process;
        // blank pieces are dropped.
        if (seen.isEmpty()) prefs.getString("ids", "")!!
            .split(',').filter { it.isNotEmpty() }.forEach { seen += it }
        // add returns false for a duplicate, so a repeated id reports false and storage is left
        // untouched.
        if (!seen.add(eventId)) return false
        // Caps the set at 300: adding the 301st id removes the earliest inserted one before
        // saving.
        while (seen.size > 300) seen.remove(seen.first())
        prefs.edit().putString("ids", seen.joinToString(",")).apply()
        return true
    }

    /**
     * Unknown strings rank 2, the same as MEDIUM; for example, rank("HIGH") is 3.
     */
    fun rank(sev: String) = SEVERITIES.indexOf(sev).let { if (it < 0) 2 else it }

    fun show(ctx: Context, eventId: String, label: String, camera: String,
             severity: String, startAt: String?, via: String,
             s: Session = Session.get(ctx)) {
        // With minSeverity MEDIUM (2), a LOW (1) event returns here and a HIGH (3) event
        // continues.
        if (rank(severity) < rank(s.minSeverity)) return
        // khoá theo (site, eventId); site "main" dùng eventId trần
        val key = if (s.siteId == Sites.MAIN) eventId else "${s.siteId}:$eventId"
        // Deduplication runs before the permission check, so an event that reaches this line is
        // recorded as seen even when posting is then skipped.
        if (!firstTime(ctx, key)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

        // True for HIGH and CRITICAL; false for unknown severities, since they rank 2.
        val alarm = rank(severity) >= rank("HIGH")
        // key.hashCode() is both the request code and the notification id, giving each key its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        val tap = PendingIntent.getActivity(ctx, key.hashCode(),
            Intent(ctx, MainActivity::class.java)
                .putExtra(EXTRA_EVENT, eventId).putExtra(EXTRA_SITE, s.siteId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val time = fmtTime(startAt)
        // Content text joins only the non-empty parts with " · ", so an unparsable time leaves
        // just the camera; an unmapped severity shows its raw string in the title.
        val n = NotificationCompat.Builder(ctx, if (alarm) CH_ALARM else CH_NORMAL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("${SEVERITY_VI[severity] ?: severity}: $label")
            .setContentText(listOf(camera, time).filter { it.isNotEmpty() }.joinToString(" · "))
            .setSubText("${Sites.label(s)} · $via")
            .setCategory(if (alarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_EVENT)
            .setPriority(if (alarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(if (alarm) 0xFFC62828.toInt() else 0xFF0E4D2F.toInt())
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Any exception from notify is swallowed, so a failed post is silent.
        runCatching { NotificationManagerCompat.from(ctx).notify(key.hashCode(), n) }
    }

    /**
     * Returns an empty string for null or non-ISO-8601 input because Instant.parse throws and
     * getOrDefault catches it; valid input renders in the device time zone.
     */
    fun fmtTime(iso: String?): String = runCatching {
        DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy").withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrDefault("")
}
