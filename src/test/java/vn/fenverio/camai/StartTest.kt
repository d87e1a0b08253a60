/*
 * On first launch the login screen shows, and exactly the three Alerts channels exist.
 */
package vn.fenverio.camai

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import vn.fenverio.camai.notify.Alerts

class StartTest : AppTest() {
    @Test fun startsOnLoginWithChannels() {
        launch()
        see("Đăng nhập")
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertEquals(setOf(Alerts.CH_ALARM, Alerts.CH_NORMAL, Alerts.CH_SERVICE), nm.notificationChannels.map { it.id }.toSet())
    }
}
