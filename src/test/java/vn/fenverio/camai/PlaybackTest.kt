/*
 * Tests the playback tab against the stub's timeline and HLS playlist. Picking a camera shows the
 * day's recordings, and Xem must start a source ten seconds before the event with a bearer header.
 * A codec failure must retry once with tc=720 and then give up with a message. A tap on
 * yesterday's timeline must play from the time under the finger, and an account without
 * playback.view must see the server's refusal.
 */
package vn.fenverio.camai

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.drawWindow
import vn.fenverio.camai.data.wallAt
import vn.fenverio.camai.ui.AppViewModel

class PlaybackTest : AppTest() {
    private fun pick(user: String): AppViewModel {
        login(user)
        val vm = launch()
        see("Xem lại").performClick()
        see("📷 Chọn camera").performClick()
        see("Cổng chính"); see("Kho hàng"); see("Bãi giữ xe")
        see("Quầy thu ngân").performClick()
        return vm
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cameraDayPlaysAndFallsBackToH264Once() {
        // a minute ago, but inside today even just after midnight
        val t = maxOf(System.currentTimeMillis() - 60_000, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 11_000)
        // Only cameraId and startAt are given; the stub's fill adds the event id, camera code,
        // label, severity and status.
        stub.addEvent(JSONObject().put("cameraId", "cam2").put("startAt", Instant.ofEpochMilli(t).toString()))
        val vm = pick("admin")
        see("Cả ngày")
        assertTrue(vm.ui.value.pbTl!!.rec.isNotEmpty())
        // the whole day's timeline is drawn as a phone draws every frame
        scenario.onActivity { drawWindow(it) }
        compose.onAllNodesWithText("Xem").onFirst().performClick()
        until { vm.ui.value.pbSrc != null }
        val src = vm.ui.value.pbSrc!!
        assertTrue(src.url, src.url.startsWith("${stub.url}/api/v1/cameras/cam2/playlist.m3u8?"))
        assertTrue(src.bearer.startsWith("Bearer "))
        // The source starts 10 s before the event.
        assertEquals(t - 10_000, src.from)
        // Position 0 of the stream must map to a wall-clock time within one second of from.
        assertTrue(Math.abs(src.map.wallAt(0.0)!! - src.from) < 1000)
        assertNull(src.tc)
        vm.pbCodecFallback(null)
        // The first fallback reloads the same start with a transcode height of 720, carried in the
        // playlist URL and passed by the stub to every segment URL.
        until { vm.ui.value.pbSrc?.tc == 720 }
        val h264 = vm.ui.value.pbSrc!!
        assertTrue(h264.url.endsWith("&tc=720"))
        assertEquals(src.from, h264.from)
        // A second fallback must not retry: it only sets the message, and the 720 source stays in
        // place as the very same object.
        vm.pbCodecFallback(null)
        assertEquals("Không giải mã được luồng phát lại", vm.ui.value.pbMsg)
        assertFalse(vm.ui.value.pbBusy)
        assertSame(h264, vm.ui.value.pbSrc)
    }

    @Test fun timelineTapPlaysFromTheTappedTime() {
        val vm = pick("admin")
        // yesterday is recorded all day long, whatever the hour now
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        see("◀ Hôm trước").performClick()
        // Yesterday's timeline ends at today's midnight, so t1 equal to today shows that the
        // switch has happened.
        until { vm.ui.value.pbTl?.t1 == today }
        val tl = vm.ui.value.pbTl!!
        // the timeline spans the width less 8 dp each side and ends where the zoom buttons' row begins
        val density = ctx.resources.displayMetrics.density
        val pad = Math.round(8 * density)
        val w = compose.onRoot().fetchSemanticsNode().size.width - 2 * pad
        val y = see("Thu nhỏ").fetchSemanticsNode().boundsInRoot.top - 20 * density
        compose.onRoot().performTouchInput { click(Offset(100f, y)) }
        until { vm.ui.value.pbSrc != null }
        // Expected start = t0 + (x - pad) / w × span; at density 1 with a 320 px root, pad is 8
        // and w is 304, so x = 100 lands 92/304 of the day, about 7.26 h, after t0, within 1 ms.
        assertEquals(tl.t0 + (100.0 - pad) / w * (tl.t1 - tl.t0), vm.ui.value.pbSrc!!.from.toDouble(), 1.0)
    }

    @Test fun viewerWithoutPlaybackGetsServerRefusal() {
        val vm = pick("viewer")
        until { vm.ui.value.pbMsg != null }
        // The stub's need() answers 403 with this text plus the missing permission, and the app
        // must show it word for word.
        assertEquals("Tài khoản không có quyền playback.view", vm.ui.value.pbMsg)
        assertNull(vm.ui.value.pbTl)
    }
}
