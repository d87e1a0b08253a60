/*
 * Takes a network video recorder through add, view and delete from the live tab. The values typed
 * into the form must be stored by Nvrs unchanged, and port 554 is set though no port was typed.
 * The view must offer one button per channel, and deleting must leave the list empty.
 */
package vn.fenverio.camai

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.fenverio.camai.data.Nvrs
import vn.fenverio.camai.ui.Screen

class NvrTest : AppTest() {
    @Test fun addViewChannelAndRemoveRecorder() {
        login()
        val vm = launch()
        see("Trực tiếp").performClick()
        see("Đầu ghi").performClick()
        see("Thêm đầu ghi").performClick()
        see("Tên").performTextInput("Kho")
        see("Địa chỉ (IP / tên miền)").performTextInput("nvr-kho.lan")
        see("Tài khoản").performTextInput("admin")
        // A password containing @ and a space must be stored exactly as typed.
        see("Mật khẩu").performTextInput("p@ss w")
        // The field is cleared first so the typed 3 is its whole value.
        see("Số kênh").performTextClearance()
        see("Số kênh").performTextInput("3")
        see("Lưu").performClick()
        see("nvr-kho.lan:554 · 3 kênh")
        val n = Nvrs.list(ctx).single()
        assertEquals(listOf("Kho", "nvr-kho.lan", 554, "admin", "p@ss w", 3), listOf(n.name, n.host, n.port, n.user, n.pass, n.channels))
        see("Xem").performClick()
        until { vm.ui.value.screen == Screen.NVR_VIEW }
        assertEquals(n, vm.ui.value.nvr)
        listOf("1", "2", "3").forEach { see(it) }
        // With three channels there must be no button labelled 4.
        assertTrue(compose.onAllNodesWithText("4").fetchSemanticsNodes().isEmpty())
        see("2").performClick()
        until { vm.ui.value.nvrCh == 2 }
        see("Quay lại").performClick()
        until { vm.ui.value.screen == Screen.NVR }
        see("Xoá").performClick()
        see("Chưa có đầu ghi nào")
        assertTrue(Nvrs.list(ctx).isEmpty())
    }
}
