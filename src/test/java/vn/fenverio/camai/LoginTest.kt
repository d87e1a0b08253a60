/*
 * Tests the login screen against CamAiStub: a LAN address login that registers the device and
 * opens events, and a site reached only through the directory entry. It also covers a refused
 * password and finding the server by LAN scan. The form helper fills fields found by their labels
 * and skips the address when it is null, so a pick from the scan can supply it.
 */
package vn.fenverio.camai

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.CamAiStub
import vn.fenverio.camai.data.LanScan
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Route
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.ui.Screen

class LoginTest : AppTest() {
    private fun form(addr: String?, pw: String) {
        addr?.let { see("Địa chỉ máy chủ trong LAN").performTextInput(it) }
        see("Tên đăng nhập").performTextInput("admin")
        see("Mật khẩu").performTextInput(pw)
        see("Đăng nhập").performClick()
    }

    @Test fun lanLoginRegistersDeviceAndShowsEvents() {
        val vm = launch()
        form(stub.url.removePrefix("http://"), "admin123")
        see("Người lạ trước cổng")
        val s = Session.get(ctx)
        assertEquals(stub.url, s.lanUrl)
        // Exactly one device is registered on the stub, and it is the one the session kept.
        assertEquals(listOf(s.deviceId), stub.devices.map { it.deviceId })
        assertEquals("Cửa hàng Quận 1", s.siteName)
        assertTrue(s.canDownload)
        assertEquals(Screen.EVENTS, vm.ui.value.screen)
    }

    @Test fun businessCodeSiteOpensOnEventsThroughDirectory() {
        // what LoginError leaves after a login by business code: device credentials and the directory entry only
        login()
        // With both server URLs cleared, dirId and dirUrl are the only route left; the stub's
        // /api/dir/lookup returns its own url only for an id matching the seed's siteCode, so the
        // link must be INTERNET through it.
        Session.get(ctx).run { lanUrl = ""; publicUrl = ""; dirId = "ch1"; dirUrl = stub.url }
        val vm = launch()
        see("Người lạ trước cổng")
        assertEquals(Screen.EVENTS, vm.ui.value.screen)
        assertEquals(Link(Route.INTERNET, stub.url, "qua camerasystemai"), vm.ui.value.link)
    }

    @Test fun refusedLoginShowsServerMessage() {
        val vm = launch()
        form(stub.url, "sai")
        // The condition also turns true if the login is wrongly accepted, so that case fails on
        // the assertions below instead of running out of time.
        until { vm.ui.value.message != null || !vm.ui.value.busy && stub.devices.isNotEmpty() }
        assertTrue(vm.ui.value.message!!.isNotEmpty())
        assertEquals(Screen.LOGIN, vm.ui.value.screen)
        assertTrue(stub.devices.isEmpty())
    }

    @Test fun lanScanFindsServerToPick() {
        // LanScan skips loopback links and probes LanScan.PORT only: the stand-in listens on this
        // machine's own address, and the phone takes a neighbour of it in the smallest subnet.
        val x = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.first { it is Inet4Address }
        stub.stop(); stub = CamAiStub().start(LanScan.PORT, x.hostAddress!!)
        val me = ByteBuffer.wrap(x.address).int.toLong() and 0xffffffffL
        val p = (30 downTo 22).first { val n = me and (0xffffffffL shl (32 - it)); me != n && me != n + (1L shl (32 - it)) - 1 }
        val n = me and (0xffffffffL shl (32 - p))
        val phone = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((if (me == n + 1) n + 2 else n + 1).toInt()).array())
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // The active network now reports the phone's address with prefix p, which puts the phone
        // in the same small subnet as the server.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(phone, p)) })
        launch()
        see("Tìm máy chủ trong LAN").performClick()
        see("Chọn ${stub.url}", true).performClick()
        form(null, "admin123")
        see("Người lạ trước cổng")
    }
}
