/*
 * Tests the settings screen. Choosing Cao stores HIGH as the minimum severity, and the only toggle
 * turns the LAN service off and stops LanAlertService. Logging out must return to login while
 * keeping the LAN URL and both settings, and the server must revoke the device.
 */
package vn.fenverio.camai

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.notify.LanAlertService
import vn.fenverio.camai.ui.Screen

class SettingsTest : AppTest() {
    @Test fun severityLanServiceAndLogout() {
        login()
        val vm = launch()
        see("Cài đặt").performClick()
        see("Cao").performClick()
        assertEquals("HIGH", Session.get(ctx).minSeverity)

        // Clears earlier service records so the check below sees the service the toggle stops.
        shadowOf(ctx).clearStartedServices()
        compose.onNode(isToggleable()).performClick()
        assertFalse(Session.get(ctx).lanService)
        assertEquals(LanAlertService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)

        see("Đăng xuất").performClick()
        until { vm.ui.value.screen == Screen.LOGIN }
        val s = Session.get(ctx)
        assertFalse(s.loggedIn)
        assertEquals(stub.url, s.lanUrl)
        assertEquals("HIGH", s.minSeverity)
        assertFalse(s.lanService)
        until { stub.devices.single().revoked }
    }
}
