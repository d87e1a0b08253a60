package vn.fenverio.camai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.fenverio.camai.data.SavedClip
import vn.fenverio.camai.notify.Alerts

/** Clip đã lưu trên máy: chạm để phát, gửi đi, xoá (có hỏi lại). */
@Composable
fun DownloadsScreen(vm: AppViewModel, ui: UiState) {
    val playing = remember { mutableStateOf<SavedClip?>(null) }
    val confirm = remember { mutableStateOf<SavedClip?>(null) }
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        playing.value?.let { ClipPlayer(file = it.file) }
        if (ui.saved.isEmpty()) Text("Chưa có clip nào được lưu", Modifier.padding(24.dp), color = Color.Gray)
        LazyColumn(contentPadding = PaddingValues(8.dp)) {
            items(ui.saved, key = { it.clipId }) { c ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = SelectClipAction(c, playing))
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text((if (playing.value?.clipId == c.clipId) "▶ " else "● ") + c.label,
                            color = sevColor(c.severity), fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${c.camera} · ${Alerts.fmtTime(c.startAt)} · ${"%.1f".format(c.bytes / 1_048_576.0)} MB",
                            color = Color.Gray, fontSize = 12.sp)
                    }
                    TextButton(ShareClipAction(ctx, c)) { Text("Gửi") }
                    TextButton(ConfirmClipAction(c, confirm)) { Text("Xoá") }
                }
            }
        }
    }
    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("Xoá clip này?") },
            text = { Text("${c.label} · ${c.camera} · ${Alerts.fmtTime(c.startAt)}") },
            confirmButton = {
                TextButton({
                    confirm.value = null
                    if (playing.value?.clipId == c.clipId) playing.value = null
                    vm.deleteClip(c)
                }) { Text("Xoá") }
            },
            dismissButton = { TextButton({ confirm.value = null }) { Text("Huỷ") } },
        )
    }
}
