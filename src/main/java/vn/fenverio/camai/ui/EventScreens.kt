package vn.fenverio.camai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import vn.fenverio.camai.data.CamEvent
import vn.fenverio.camai.data.Downloads
import vn.fenverio.camai.notify.Alerts

private val statusVi = mapOf("NEW" to "Mới", "ACKNOWLEDGED" to "Đã xem", "RESOLVED" to "Đã xử lý", "FALSE_ALARM" to "Báo nhầm")

/** Danh sách sự kiện, mới nhất trên cùng. */
@Composable
fun EventsScreen(vm: AppViewModel, ui: UiState) {
    Column(Modifier.fillMaxSize()) {
        ConnectionBar(ui.link, ui.fromCache)
        ui.appUpdate?.let { up ->
            Row(Modifier.fillMaxWidth().background(Color(0xFFCDEBD8)).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Có bản mới ${up.version}", Modifier.weight(1f), fontSize = 13.sp)
                TextButton({ vm.downloadUpdate() }, enabled = ui.updateProgress == null) { Text("Cập nhật") }
            }
            ui.updateProgress?.let { p -> LinearProgressIndicator({ p }, Modifier.fillMaxWidth()) }
        }
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Sự kiện (${ui.events.size})", Modifier.weight(1f).padding(start = 4.dp), fontWeight = FontWeight.SemiBold)
            TextButton({ vm.refresh() }, enabled = !ui.loading) { Text("Làm mới") }
        }
        if (ui.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (ui.events.isEmpty() && !ui.loading)
            Text("Chưa có sự kiện nào.", Modifier.padding(24.dp), color = Color.Gray)
        LazyColumn(Modifier.fillMaxSize()) {
            items(ui.events.sortedByDescending { it.startAt }) { ev ->
                Box(Modifier.fillMaxWidth().clickable { vm.openEvent(ev.id) }.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    EventHeader(ev)
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun EventHeader(ev: CamEvent) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(5.dp).height(40.dp).clip(RoundedCornerShape(2.dp)).background(sevColor(ev.severity)))
        Column(Modifier.padding(start = 10.dp)) {
            Text(ev.label, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text((Alerts.SEVERITY_VI[ev.severity] ?: ev.severity) + listOf(ev.camera, Alerts.fmtTime(ev.startAt))
                .filter { it.isNotEmpty() }.joinToString("") { " · $it" }, color = sevColor(ev.severity), fontSize = 13.sp)
            val clip = if (ev.clipReady) " · Có clip" else if (ev.clipStatus == "RECORDING") " · Đang ghi clip" else ""
            Text((statusVi[ev.status] ?: ev.status) + clip, color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/** Chi tiết một sự kiện: clip (đã lưu hoặc xem trực tuyến), xử lý, tải clip. */
@Composable
fun DetailScreen(vm: AppViewModel, ui: UiState) {
    val ev = ui.detail ?: return
    val scope = rememberCoroutineScope()
    val opening = remember(ev.id) { mutableStateOf(false) }
    val stream = remember(ev.id) { mutableStateOf<Pair<String, String>?>(null) }
    val saved = remember(ev.clipId, ui.saved) { Downloads.find(vm.ctx, ev.clipId) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.padding(12.dp)) { EventHeader(ev) }
        val src = stream.value
        when {
            saved != null -> ClipPlayer(file = saved.file)
            src != null -> ClipPlayer(url = src.first, bearer = src.second)
            ev.clipReady -> Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button({
                    opening.value = true
                    scope.launch { DetailStreamOpener(vm, ev, opening, stream).open() }
                }, enabled = !opening.value) { Text("Xem clip") }
                if (opening.value) CircularProgressIndicator(Modifier.padding(start = 12.dp).size(24.dp))
            }
            else -> Text(if (ev.clipStatus == "RECORDING") "Clip đang ghi…" else "Sự kiện này không có clip.",
                Modifier.padding(horizontal = 12.dp), color = Color.Gray, fontSize = 13.sp)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("ACK" to "Đã xem", "RESOLVE" to "Đã xử lý", "FALSE_ALARM" to "Báo nhầm").forEach { (a, w) ->
                OutlinedButton({ vm.action(ev, a) }) { Text(w) }
            }
        }
        if (vm.session.canDownload && ev.clipReady && saved == null) {
            val p = ev.clipId?.let { ui.progress[it] }
            Button({ vm.download(ev) }, Modifier.padding(horizontal = 12.dp), enabled = p == null) { Text("Tải clip") }
            p?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp)) }
        }
        TextButton({ vm.go(Screen.EVENTS) }, Modifier.padding(horizontal = 4.dp)) { Text("Quay lại") }
    }
}
