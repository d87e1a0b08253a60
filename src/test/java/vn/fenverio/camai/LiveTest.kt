/*
 * Tests the live tab: the grid of the four seeded cameras must load every snapshot, and a tile
 * must open the live page in a WebView. The token in that page must work against the server, and
 * going back clears the chosen camera. Offline, the grid must show the link's reason instead of
 * cameras.
 */
package vn.fenverio.camai

import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import vn.fenverio.camai.data.Net
import vn.fenverio.camai.ui.Screen

class LiveTest : AppTest() {
    /**
     * True when at least one node carries the text t; used for texts that must be gone.
     */
    private fun shown(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    @Test fun gridShowsSnapshotsAndTileOpensLivePage() {
        login()
        val vm = launch()
        see("Trực tiếp").performClick()
        listOf("Cổng chính", "Kho hàng", "Bãi giữ xe", "Quầy thu ngân").forEach { see(it) }
        until { !shown("Đang tải…") }
        assertTrue(!shown("Chưa có hình"))
        see("Quầy thu ngân").performClick()
        until { vm.ui.value.screen == Screen.LIVE_VIEW }
        assertEquals("cam2", vm.ui.value.liveCam?.id)
        var web: WebView? = null
        // The WebView appears only after the screen change, so the activity's views are searched
        // again until one is present.
        until { web = activityViews().filterIsInstance<WebView>().firstOrNull(); web != null }
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("${stub.url}/", page.baseUrl)
        // Extracts the token from the page's sessionStorage setItem for 'camai.token', the key the
        // stub's /live.html script reads, then proves it is a valid bearer for cam2's snapshot.
        val token = Regex("setItem\\('camai.token',\"([^\"]+)\"\\)").find(page.data)!!.groupValues[1]
        val ok = Net.http.newCall(Request.Builder().url("${stub.url}/api/v1/cameras/cam2/snapshot")
            .header("Authorization", "Bearer $token").build()).execute().use { it.isSuccessful }
        assertTrue(ok)
        vm.back()
        assertEquals(Screen.LIVE, vm.ui.value.screen)
        assertNull(vm.ui.value.liveCam)
    }

    @Test fun offlineGridShowsReason() {
        login()
        network(false)
        val vm = launch()
        see("Trực tiếp").performClick()
        until { vm.ui.value.camsError != null }
        see(vm.ui.value.camsError!!)
        // The grid's error must be exactly the link's reason, and no camera list is kept.
        assertEquals(vm.ui.value.link.reason, vm.ui.value.camsError)
        assertNull(vm.ui.value.cams)
    }
}
