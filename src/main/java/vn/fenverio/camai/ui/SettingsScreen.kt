package vn.fenverio.camai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.fenverio.camai.BuildConfig
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.data.Sites
import vn.fenverio.camai.notify.Alerts

/** Cài đặt: mức cảnh báo, dịch vụ LAN, các điểm, cập nhật app, tài khoản. */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val ui by vm.ui.collectAsState()
    val s = vm.session
    // Đọc lại từ phiên khi đổi điểm (mỗi điểm một phiên riêng).
    var sev by remember(ui.activeSite) { mutableStateOf(s.minSeverity) }
    var lan by remember(ui.activeSite) { mutableStateOf(s.lanService) }
    var removing by remember { mutableStateOf<String?>(null) }
    val head = Modifier.padding(top = 8.dp)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Mức cảnh báo tối thiểu", fontWeight = FontWeight.SemiBold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Alerts.SEVERITIES.forEach { v ->
                FilterChip(selected = sev == v, onClick = { vm.setMinSeverity(v); sev = v },
                    label = { Text(Alerts.SEVERITY_VI[v] ?: v, color = sevColor(v), fontSize = 12.sp) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Giữ kết nối LAN", fontWeight = FontWeight.SemiBold)
                Text("Nhận cảnh báo trực tiếp từ máy chủ khi cùng mạng", color = Color.Gray, fontSize = 12.sp)
            }
            Switch(lan, { vm.setLanService(it); lan = it })
        }
        HorizontalDivider()
        Text("Điểm", head, fontWeight = FontWeight.SemiBold)
        ui.sites.forEach { (id, _) ->
            val active = id == ui.activeSite
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((if (active) "✓ " else "") + Sites.label(Session.of(vm.ctx, id)), Modifier.weight(1f),
                    color = if (active) green else Color.Unspecified, fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.SemiBold else null, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!active) TextButton({ vm.switchSite(id) }) { Text("Chọn") }
                TextButton({ removing = id }) { Text("Xoá") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton({ vm.addSite() }) { Text("Thêm điểm") }
            OutlinedButton({ vm.go(Screen.ALL_SITES) }) { Text("Sự kiện mọi điểm") }
        }
        HorizontalDivider()
        Text("Phiên bản ${BuildConfig.VERSION_NAME}", head, fontWeight = FontWeight.SemiBold)
        OutlinedButton({ vm.checkUpdate() }) { Text("Kiểm tra cập nhật") }
        ui.appUpdate?.let { u ->
            Text("Có bản mới ${u.version}", color = green, fontSize = 13.sp)
            OutlinedButton({ vm.downloadUpdate() }, enabled = ui.updateProgress == null) { Text("Tải bản mới") }
            ui.updateProgress?.let { p -> LinearProgressIndicator(progress = { p }, Modifier.fillMaxWidth()) }
        }
        HorizontalDivider()
        Text("Tài khoản: ${s.username}", head, fontSize = 13.sp)
        OutlinedButton({ vm.logout() }) { Text("Đăng xuất") }
    }
    removing?.let { id ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Xoá điểm này?") },
            text = { Text(Sites.label(Session.of(vm.ctx, id)) + " — phiên đăng nhập và clip đã lưu của điểm sẽ bị xoá.") },
            confirmButton = { TextButton({ removing = null; vm.removeSite(id) }) { Text("Xoá") } },
            dismissButton = { TextButton({ removing = null }) { Text("Huỷ") } },
        )
    }
}

/** Sự kiện gộp từ mọi điểm; chạm = chuyển sang điểm đó rồi mở chi tiết. */
@Composable
fun AllSitesScreen(vm: AppViewModel, ui: UiState) {
    if (ui.allEvents.isEmpty()) {
        Text("Chưa có sự kiện nào ở các điểm", Modifier.padding(24.dp), color = Color.Gray); return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
        items(ui.allEvents) { e ->
            Column(Modifier.fillMaxWidth().clickable { vm.switchSite(e.siteId); vm.openEvent(e.ev.id) }
                .padding(horizontal = 4.dp, vertical = 6.dp)) {
                Text(e.site, color = Color.Gray, fontSize = 12.sp)
                Text(e.ev.label, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row {
                    Text(Alerts.SEVERITY_VI[e.ev.severity] ?: e.ev.severity, color = sevColor(e.ev.severity), fontSize = 12.sp)
                    Text(" · ${e.ev.camera} · ${Alerts.fmtTime(e.ev.startAt)}", color = Color.Gray, fontSize = 12.sp)
                }
            }
            HorizontalDivider()
        }
    }
}
