/*
 * Tests both alert feeds against CamAiStub: events sent over the LAN event socket while
 * LanAlertService runs, and data messages given to FcmService. Both paths must store the event in
 * EventCache and post a notification whose channel depends on severity. A notification's content
 * intent must still open its event after another site has become active. Notifications are looked
 * up under the hash of the event id.
 */
package vn.fenverio.camai

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import vn.fenverio.camai.data.EventCache
import vn.fenverio.camai.data.Sites
import vn.fenverio.camai.notify.Alerts
import vn.fenverio.camai.notify.Bus
import vn.fenverio.camai.notify.FcmService
import vn.fenverio.camai.notify.LanAlertService
import vn.fenverio.camai.ui.Screen

class LanFeedTest : AppTest() {
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private fun note(id: String) = nm.getNotification(id.hashCode())
    /**
     * Appends System.nanoTime() so event ids never repeat across tests, which keeps EventCache
     * entries and the hash-based notification ids apart; uid("hi") gives "hi" followed by the
     * nanosecond count.
     */
    private fun uid(p: String) = p + System.nanoTime()

    @Test fun lanFeedCachesListsAndAlertsBySeverity() {
        login()
        val vm = launch()
        see("Người lạ trước cổng")
        settled(vm)
        val svc = Robolectric.buildService(LanAlertService::class.java).create().startCommand(0, 1)
        try {
            // CamAiStub.addEvent sends only to sockets that are already open, so the events are
            // added after the service reports the LAN connection.
            until { Bus.lanConnected.value }
            val (hi, low, mid) = listOf(uid("hi"), uid("low"), uid("mid"))
            for ((id, sev) in listOf(hi to "HIGH", low to "LOW", mid to "MEDIUM"))
                stub.addEvent(JSONObject().put("eventId", id).put("labelVi", "Khói $sev").put("severity", sev)
                    .put("cameraCode", "CAM03").put("startAt", Instant.now().toString()))
            see("Khói HIGH")
            // MEDIUM is sent last on the socket, and the checks below rely on HIGH and LOW having
            // been handled by the time its notification exists.
            until { note(mid) != null }
            assertTrue(EventCache.load(ctx).map { it.id }.containsAll(listOf(hi, low, mid)))
            assertTrue(vm.ui.value.events.any { it.id == hi })
            assertEquals(Alerts.CH_ALARM, note(hi)!!.channelId)
            // LOW is cached but posts no notification, while MEDIUM goes to the normal channel and
            // HIGH to the alarm channel.
            assertNull(note(low))
            assertEquals(Alerts.CH_NORMAL, note(mid)!!.channelId)
        } finally { svc.destroy() }
    }

    @Test fun pushCachesAlertsAndSyncsToken() {
        login()
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        val id = uid("push")
        // A data-only message with kind=event; CRITICAL must reach the alarm channel just as HIGH
        // does.
        fcm.onMessageReceived(RemoteMessage.Builder("x").addData("kind", "event").addData("eventId", id)
            .addData("label", "Cháy khói").addData("severity", "CRITICAL").addData("camera", "CAM03").build())
        assertEquals("Cháy khói", EventCache.load(ctx).single { it.id == id }.label)
        assertEquals(Alerts.CH_ALARM, note(id)!!.channelId)
        fcm.onNewToken("tok-$id")
        until { stub.devices.single().pushToken == "tok-$id" }
    }

    @Test fun notificationTapOpensEventOnItsSite() {
        login()
        val id = uid("tap")
        stub.addEvent(JSONObject().put("eventId", id).put("labelVi", "Người lạ trong kho").put("severity", "HIGH").put("cameraCode", "CAM03"))
        Alerts.show(ctx, id, "Người lạ trong kho", "CAM03", "HIGH", null, "LAN")
        Sites.add(ctx)   // another site is active when the tap comes
        // Starts the activity with the intent the notification would fire, which must switch back
        // to the event's site and open its detail screen.
        val vm = launch(shadowOf(note(id)!!.contentIntent).savedIntent)
        until { vm.ui.value.detail?.id == id }
        assertEquals(Screen.DETAIL, vm.ui.value.screen)
        see("Người lạ trong kho")
    }
}
