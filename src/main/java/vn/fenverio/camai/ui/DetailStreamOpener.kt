/*
 * Asks the view model for a stream for one event, then either stores the result in shared state or
 * shows a message.
 */
package vn.fenverio.camai.ui

import androidx.compose.runtime.MutableState

import vn.fenverio.camai.data.CamEvent

/**
 * Mở stream cho clip; báo lỗi khi không có nguồn.
 */
internal class DetailStreamOpener(
    private val vm: AppViewModel,
    private val ev: CamEvent,
    private val opening: MutableState<Boolean>,
    private val stream: MutableState<Pair<String, String>?>,
) {
    suspend fun open() {
        val src = vm.streamSource(ev)
        // The opening flag is cleared before the null check, so it drops on both outcomes; an
        // empty link reason falls back to a fixed message.
        opening.value = false
        if (src == null) {
            vm.msg(vm.ui.value.link.reason.ifEmpty { "Không có kết nối — không xem được clip" })
        } else {
            stream.value = src
        }
    }
}
