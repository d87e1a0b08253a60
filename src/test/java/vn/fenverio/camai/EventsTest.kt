package vn.fenverio.camai

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.Downloads
import vn.fenverio.camai.data.EventCache
import vn.fenverio.camai.data.Net
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.ui.Screen

class EventsTest : AppTest() {
    private fun get(u: String, auth: String = Api(ctx, Session.get(ctx)).bearer(stub.url)) =
        Net.http.newCall(Request.Builder().url(u).header("Authorization", auth).build()).execute()

    private fun gone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun listsOnlineThenCachedWhenOffline() {
        login()
        val vm = launch()
        see("Người lạ trước cổng")
        settled(vm)
        assertEquals(stub.events.map { it.getString("eventId") }, EventCache.load(ctx).map { it.id })
        network(false)
        vm.refresh()
        see("Điện thoại không có Internet — không xem được clip. Clip đã tải về vẫn xem được. · danh sách đã lưu", true)
        assertTrue(vm.ui.value.fromCache)
        assertEquals(6, vm.ui.value.events.size)
        see("Người lạ trước cổng")
    }

    @Test fun refusedRefreshFallsBackToCacheWithServerMessage() {
        login()
        val vm = launch()
        see("Người lạ trước cổng")
        Api(ctx, Session.get(ctx)).revoke(stub.url)
        vm.refresh()   // the login token died with the device
        see("Phiên đăng nhập không hợp lệ hoặc đã hết hạn")
        assertTrue(vm.ui.value.fromCache && vm.ui.value.events.size == 6)
        Session.get(ctx).tokenExpiresAt = 0
        vm.refresh()   // renewing with the revoked device's credentials is refused too
        see("Thiết bị chưa đăng ký hoặc đã bị thu hồi")
        assertTrue(vm.ui.value.fromCache)
        see("Người lạ trước cổng")
    }

    @Test fun detailStreamsClipAndActionChangesEvent() {
        login()
        val vm = launch()
        see("Có người ở quầy ngoài giờ").performClick()
        until { vm.ui.value.screen == Screen.DETAIL }
        val (u, bearer) = runBlocking { vm.streamSource(vm.ui.value.detail!!) }!!
        assertEquals("${stub.url}/api/v1/clips/clip-ev2/file", u)
        get(u, bearer).use { assertTrue(it.isSuccessful && it.body!!.bytes().isNotEmpty()) }
        see("Xem clip").performClick()
        gone("Xem clip")
        see("Báo nhầm").performClick()
        see("Báo nhầm · Có clip")
        assertEquals("FALSE_ALARM", stub.events.first { it.getString("eventId") == "ev2" }.getString("status"))
        assertEquals("FALSE_ALARM", vm.ui.value.detail!!.status)
        assertEquals("FALSE_ALARM", vm.ui.value.events.first { it.id == "ev2" }.status)
    }

    @Test fun downloadsClipCheckedAgainstServerAndOnlyWithPermission() {
        login()
        val vm = launch()
        see("Có người ở quầy ngoài giờ").performClick()
        see("Tải clip").performClick()
        see("Đã lưu clip")
        val c = Downloads.list(ctx).single()
        val sha = get("${stub.url}/api/v1/clips/clip-ev2").use { JSONObject(it.body!!.string()).getString("sha256") }
        assertEquals("clip-ev2" to sha, c.clipId to c.sha256)
        assertEquals(sha, MessageDigest.getInstance("SHA-256").digest(c.file.readBytes()).joinToString("") { "%02x".format(it) })
        assertTrue(vm.ui.value.progress.isEmpty())
        gone("Tải clip")
        login("viewer")
        vm.openEvent("ev3")
        see("Xem clip")
        assertTrue(compose.onAllNodesWithText("Tải clip").fetchSemanticsNodes().isEmpty())
    }
}
