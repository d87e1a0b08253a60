package vn.fenverio.camai.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.fenverio.camai.data.Sites

private val appGreen = Color(0xFF0E4D2F)

/** Khung app: theme xanh CamAI, thanh trên (tên điểm + các màn), thông báo một lần, nút Back. */
@Composable
fun CamAiRoot(vm: AppViewModel) {
    val state = vm.ui.collectAsState()
    val ui = state.value
    val snack = remember { SnackbarHostState() }
    LaunchedEffect(ui.message) {
        ui.message?.let { snack.showSnackbar(it); vm.msg(null) }
    }
    // LIVE_VIEW có BackHandler riêng; LOGIN chỉ lùi được khi đang thêm điểm.
    BackHandler(enabled = ui.screen != Screen.EVENTS && ui.screen != Screen.LIVE_VIEW &&
        !(ui.screen == Screen.LOGIN && ui.addingFrom == null)) { vm.back() }
    MaterialTheme(colorScheme = lightColorScheme(
        primary = appGreen, onPrimary = Color.White, secondary = green,
        primaryContainer = Color(0xFFCDEBD8), onPrimaryContainer = appGreen,
    )) {
        Scaffold(
            topBar = { TopBar(vm, ui) },
            snackbarHost = { SnackbarHost(snack) },
            content = CamAiRootContent(vm, state),
        )
    }
}

@Composable
private fun TopBar(vm: AppViewModel, ui: UiState) {
    Column(Modifier.fillMaxWidth().background(appGreen)) {
        Text("CamAI · " + Sites.label(vm.session), Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (ui.screen == Screen.LOGIN) return@Column
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp)) {
            listOf(Screen.EVENTS to "Sự kiện", Screen.LIVE to "Trực tiếp", Screen.PLAYBACK to "Xem lại",
                Screen.DOWNLOADS to "Clip đã lưu", Screen.ALL_SITES to "Mọi điểm", Screen.SETTINGS to "Cài đặt",
            ).forEach { (s, w) ->
                TextButton({ vm.go(s) }, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) {
                    Text(w, fontSize = 13.sp, fontWeight = if (ui.screen == s) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
