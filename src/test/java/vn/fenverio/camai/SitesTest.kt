/*
 * Runs a second stub server to test several sites. A second site is added through the login form
 * and becomes active with its own events, and choosing the main site again restores its session.
 * The all-sites list opens an event on its own site, and removing that site revokes its device and
 * returns to MAIN. Cancelling an add must go back to events with only MAIN kept.
 */
package vn.fenverio.camai

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.CamAiStub
import vn.fenverio.camai.data.Sites
import vn.fenverio.camai.ui.Screen

class SitesTest : AppTest() {
    private fun addSite() {
        see("Cài đặt").performClick()
        see("Thêm điểm").performClick()
        see("Huỷ thêm điểm")
    }

    @Test fun addSwitchAllSitesAndRemove() {
        // Port 0 lets this server take any free port beside the main stub.
        val two = CamAiStub().start(0)
        try {
            // The main server has no event x2, so x2 tells the two sites' event lists apart below.
            two.addEvent(JSONObject().put("eventId", "x2").put("labelVi", "Khách ở điểm hai").put("cameraId", "cam1"))
            login()
            val vm = launch()
            see("Người lạ trước cổng")
            addSite()
            see("Địa chỉ máy chủ trong LAN").performTextInput(two.url)
            see("Tên đăng nhập").performTextInput("admin")
            see("Mật khẩu").performTextInput("admin123")
            see("Đăng nhập").performClick()
            see("Khách ở điểm hai")
            val second = vm.session.siteId
            assertEquals(two.url, vm.session.lanUrl)
            assertEquals(listOf(Sites.MAIN, second), vm.ui.value.sites.map { it.first })

            see("Cài đặt").performClick()
            see("Chọn").performClick()   // back to the main site: its session and its events
            // The switch counts as done only when MAIN is active, x2 has left the list and loading
            // has finished.
            until { vm.ui.value.activeSite == Sites.MAIN && vm.ui.value.events.none { it.id == "x2" } && !vm.ui.value.loading }
            assertEquals(stub.url, vm.session.lanUrl)

            see("Mọi điểm").performClick()
            see("Khách ở điểm hai").performClick()   // switches to its site and opens it
            until { vm.ui.value.detail?.id == "x2" }
            assertEquals(second, vm.session.siteId)

            see("Cài đặt").performClick()
            see("Xoá").performClick()
            see("Xoá điểm này?")
            see("Xoá").performClick()
            // Removal is checked on both sides: only MAIN is left in the site list, and the second
            // server has revoked its single device.
            until { Sites.ids(ctx) == listOf(Sites.MAIN) && two.devices.single().revoked }
            assertEquals(Sites.MAIN, vm.session.siteId)
        } finally { two.stop() }
    }

    @Test fun cancellingAnAddedSiteReturns() {
        login()
        val vm = launch()
        addSite()
        // Adding a site reuses the login screen while the session stays logged in.
        assertEquals(Screen.LOGIN, vm.ui.value.screen)
        see("Huỷ thêm điểm").performClick()
        until { vm.ui.value.screen == Screen.EVENTS }
        assertEquals(listOf(Sites.MAIN), Sites.ids(ctx))
        assertTrue(vm.session.loggedIn)
    }
}
