package vn.fenverio.camai.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import vn.fenverio.camai.data.Nvr
import vn.fenverio.camai.data.Nvrs

/** Đầu ghi đã lưu + thêm / sửa / xoá; "Xem" mở màn coi kênh. */
@Composable
fun NvrScreen(vm: AppViewModel, ui: UiState) {
    var ver by remember { mutableIntStateOf(0) }   // tăng sau mỗi thay đổi → đọc lại danh sách
    val list = remember(ver) { Nvrs.list(vm.ctx) }
    var form by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf<Nvr?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Đầu ghi hình", fontWeight = FontWeight.SemiBold)
        if (form) NvrForm(edit) { n -> n?.let { vm.saveNvr(it); ver++ }; form = false }
        else OutlinedButton({ edit = null; form = true }) { Text("Thêm đầu ghi") }
        if (list.isEmpty()) Text("Chưa có đầu ghi nào", color = Color.Gray, fontSize = 13.sp)
        list.forEach { n ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(n.name.ifEmpty { n.host }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${n.host}:${n.port} · ${n.channels} kênh", color = Color.Gray, fontSize = 12.sp)
                }
                TextButton({ vm.openNvr(n) }) { Text("Xem") }
                TextButton({ edit = n; form = true }) { Text("Sửa") }
                TextButton({ vm.removeNvr(n.id); ver++ }) { Text("Xoá") }
            }
        }
    }
}

private val nvrBrands = listOf("Mặc định" to "", "Hikvision" to "HIKVISION", "ONVIF" to "ONVIF")

/** Biểu mẫu đầu ghi; sửa thì giữ id (copy). done(null) = huỷ. */
@Composable
private fun NvrForm(n: Nvr?, done: (Nvr?) -> Unit) {
    val b = remember(n) { n ?: Nvr(name = "", host = "", user = "", pass = "") }
    var name by remember(b) { mutableStateOf(b.name) }
    var host by remember(b) { mutableStateOf(b.host) }
    var port by remember(b) { mutableStateOf(b.port.toString()) }
    var user by remember(b) { mutableStateOf(b.user) }
    var pass by remember(b) { mutableStateOf(b.pass) }
    var brand by remember(b) { mutableStateOf(b.brand) }
    var chs by remember(b) { mutableStateOf(b.channels.toString()) }
    var custom by remember(b) { mutableStateOf(b.custom) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        NvrField("Tên", name) { name = it }
        NvrField("Địa chỉ (IP / tên miền)", host) { host = it }
        NvrField("Cổng", port, num = true) { port = it }
        NvrField("Tài khoản", user) { user = it }
        NvrField("Mật khẩu", pass, pw = true) { pass = it }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Hãng", color = Color.Gray, fontSize = 13.sp)
            nvrBrands.forEach { (l, v) -> FilterChip(brand == v, { brand = v }, label = { Text(l, fontSize = 12.sp) }) }
        }
        NvrField("Số kênh", chs, num = true) { chs = it }
        if (brand == "ONVIF") NvrField("Mẫu URL luồng theo kênh", custom) { custom = it }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton({
                done(b.copy(name = name.trim(), host = host.trim(), port = port.toIntOrNull() ?: 554, user = user,
                    pass = pass, brand = brand, channels = (chs.toIntOrNull() ?: 4).coerceAtLeast(1), custom = custom.trim()))
            }, enabled = host.isNotBlank()) { Text("Lưu") }
            TextButton({ done(null) }) { Text("Huỷ") }
        }
    }
}

@Composable
private fun NvrField(label: String, v: String, num: Boolean = false, pw: Boolean = false, set: (String) -> Unit) =
    OutlinedTextField(v, { set(if (num) it.filter(Char::isDigit) else it) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        visualTransformation = if (pw) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (num) KeyboardType.Number else if (pw) KeyboardType.Password else KeyboardType.Text))

/** "HH:mm" (hôm nay) hoặc "dd/MM/yyyy HH:mm" → epoch ms theo giờ máy; sai dạng → null. */
private fun parseAt(s: String): Long? = runCatching {
    val t = s.trim(); val z = ZoneId.systemDefault()
    (if (t.contains('/')) LocalDateTime.parse(t, DateTimeFormatter.ofPattern("d/M/yyyy H:mm"))
    else LocalDate.now(z).atTime(LocalTime.parse(t, DateTimeFormatter.ofPattern("H:mm"))))
        .atZone(z).toInstant().toEpochMilli()
}.getOrNull()

/** Coi một kênh của đầu ghi: trực tiếp (chính/phụ) hoặc xem lại từ một mốc giờ. */
@Composable
fun NvrViewScreen(vm: AppViewModel, ui: UiState) {
    val n = ui.nvr ?: return
    val ch = ui.nvrCh
    var main by remember { mutableStateOf(false) }
    var at by remember { mutableStateOf("") }
    var pb by remember(n, ch) { mutableStateOf<String?>(null) }   // URL xem lại (null = trực tiếp)
    var err by remember(n, ch) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.go(Screen.NVR) }) { Text("Quay lại") }
            Text("${n.name.ifEmpty { n.host }} · kênh $ch", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(if (pb == null) "● Trực tiếp" else "Xem lại", color = if (pb == null) green else Color.Gray, fontSize = 12.sp)
        }
        ClipPlayer(url = pb ?: n.liveUrl(ch, main))
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Kênh", color = Color.Gray, fontSize = 13.sp)
            (1..n.channels).forEach { c -> FilterChip(ch == c, { vm.nvrChannel(c) }, label = { Text("$c", fontSize = 12.sp) }) }
        }
        Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Luồng", color = Color.Gray, fontSize = 13.sp)
            FilterChip(main, { main = true }, label = { Text("Chính", fontSize = 12.sp) })
            FilterChip(!main, { main = false }, label = { Text("Phụ", fontSize = 12.sp) })
        }
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(at, { at = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Xem từ lúc (HH:mm hoặc dd/MM/yyyy HH:mm)") })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton({
                    val ms = parseAt(at)
                    val u = ms?.let { n.playbackUrl(ch, it) }
                    err = when { ms == null -> "Giờ không hợp lệ"; u == null -> "Đầu ghi này không hỗ trợ xem lại"; else -> null }
                    if (u != null) pb = u
                }) { Text("Xem lại") }
                if (pb != null) TextButton({ pb = null }) { Text("Trực tiếp") }
            }
            err?.let { Text("⚠ $it", color = Color(0xFFB71C1C), fontSize = 13.sp) }
        }
    }
}
