/*
 * Renders the camera grid and the full-screen live viewer. LiveScreen reads cams, camsError and
 * link from UiState and shows a spinner, a message or a grid. Each grid cell is a CamTile that
 * polls vm.camSnapshot on a timer while the link is online and the lifecycle is resumed. Tapping a
 * tile calls vm.openLive, after which LiveViewScreen reads ui.liveCam and gets a (base, token)
 * pair from vm.liveSource. It then loads a bootstrap page into a WebView, which stores the token
 * and replaces itself with /live.html for that cam; back calls vm.closeLive.
 */
package vn.fenverio.camai.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.json.JSONObject
import vn.fenverio.camai.data.Cam

/**
 * Live view: overview grid of cameras. Each tile shows the cam's JPEG snapshot, refreshed periodically.
 */
@Composable
fun LiveScreen(vm: AppViewModel, ui: UiState) {
    // The column choice is local remembered state, so it resets when LiveScreen leaves
    // composition. It drives both the grid width and each tile's decode size and refresh interval.
    var cols by remember { mutableStateOf(2) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ConnectionBar(ui.link, false)
        // compact bar: columns picker plus a shortcut to the NVR screen.
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Lưới", color = Color.Gray, fontSize = 13.sp)
            listOf(1, 2, 3).forEach { n ->
                FilterChip(selected = cols == n, onClick = { cols = n }, label = { Text("$n cột", fontSize = 12.sp) })
            }
            TextButton(onClick = { vm.go(Screen.NVR) }) { Text("Đầu ghi") }
        }

        val cams = ui.cams
        // The branch order matters. Null cams with no error means still loading. Null cams with an
        // error, or an empty list, shows the error or the empty-list text. Only a non-empty list
        // reaches the grid, where any error appears as a warning above the list.
        when {
            cams == null && ui.camsError == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            cams.isNullOrEmpty() -> Text(ui.camsError ?: "Tài khoản chưa được giao camera nào.", modifier = Modifier.padding(24.dp), color = Color.Gray)
            else -> {
                ui.camsError?.let { Text("⚠ $it", modifier = Modifier.padding(horizontal = 12.dp), color = Color(0xFFB71C1C), fontSize = 13.sp) }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(cols),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Stable keys = more reliable diff when data rebinds.
                    items(cams.size, key = { i -> cams[i].id }) { i ->
                        CamTile(vm, cams[i], ui.link.online, cols)
                    }
                }
            }
        }
    }
}

@Composable
private fun CamTile(vm: AppViewModel, c: Cam, online: Boolean, cols: Int) {
    // The state is keyed on c.id, so a cell that shows a different cam starts blank instead of
    // keeping the previous cam's frame.
    var img by remember(c.id) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(c.id) { mutableStateOf(false) }
    // Lifecycle observer — pause polling when backgrounded.
    var resumed by remember { mutableStateOf(true) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            resumed = e.targetState.isAtLeast(Lifecycle.State.RESUMED)
        }
        owner.lifecycle.addObserver(obs); onDispose { owner.lifecycle.removeObserver(obs) }
    }
    // Poll the plain JPEG snapshot while online and resumed; downsample for multi-column grids.
    LaunchedEffect(c.id, online, resumed, cols) {
        if (!online || !resumed) return@LaunchedEffect
        while (true) {
            val b = vm.camSnapshot(c)
            // With 2 or more columns, an inSampleSize of 2 halves width and height, which is a
            // quarter of the pixels. A null payload or undecodable bytes yields null.
            val bm = if (b != null) BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = if (cols >= 2) 2 else 1 }) else null
            // On failure the last good image stays on screen. The failed flag only changes the
            // placeholder text while img is still null.
            if (bm != null) { img = bm.asImageBitmap(); failed = false } else failed = true
            delay(if (cols == 1) 2000L else 3000L)   // snapshot refresh
            if (!online || !resumed) break
        }
    }
    Column(Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFF111111)).clickable { vm.openLive(c) }) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            img?.let { Image(it, c.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // When offline or after a failed fetch this shows the no-image text; otherwise it
            // shows the loading text.
            if (img == null) Text(if (failed || !online) "Chưa có hình" else "Đang tải…", color = Color.Gray, fontSize = 12.sp)
            // An overlay badge in the top-right corner marks cams whose monitoring flag is off.
            if (!c.monitoring) Text("Tắt giám sát", Modifier.align(Alignment.TopEnd).background(Color(0xAA000000)).padding(horizontal = 4.dp), color = Color(0xFFFFC107), fontSize = 10.sp)
        }
        Text(
            c.name,
            Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = if (cols >= 3) 11.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Full-screen live viewer — loads the server's /live.html in a WebView. The saved token is seeded
 * into sessionStorage by a bootstrap page on the server's origin, which then redirects to the page.
 */
@Composable
fun LiveViewScreen(vm: AppViewModel, ui: UiState) {
    // Nothing is drawn when no cam is selected.
    val c = ui.liveCam ?: return
    BackHandler { vm.closeLive() }
    // This holds the server base URL and token from vm.liveSource. It is keyed on c.id, so opening
    // another cam fetches again.
    var src by remember(c.id) { mutableStateOf<Pair<String, String>?>(null) }
    var err by remember(c.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(c.id) {
        val s = vm.liveSource()
        // A null source shows the link's reason, or the fallback message when that reason is
        // empty.
        if (s == null) err = ui.link.reason.ifEmpty { "Chưa kết nối được máy chủ — không xem trực tiếp được." } else src = s
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        when {
            err != null -> Text(err!!, Modifier.padding(24.dp), color = Color.White)
            src == null -> CircularProgressIndicator()
            else -> {
                val (base, token) = src!!
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(android.graphics.Color.BLACK)
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // This lets the live page start playback without a tap.
                            settings.mediaPlaybackRequiresUserGesture = false
                            settings.allowFileAccess = false
                            webChromeClient = WebChromeClient()
                            webViewClient = object : WebViewClient() {}
                            // Uri.encode keeps characters such as & or # in the id from altering
                            // the fragment. The path is relative to the base URL.
                            val target = "/live.html#cam=" + Uri.encode(c.id)
                            // JSONObject.quote emits a quoted string literal with quotes,
                            // backslashes and "</" escaped, so the token and target stay inside
                            // the script's string arguments.
                            val html = "<!doctype html><script>" +
                                "sessionStorage.setItem('camai.token'," + JSONObject.quote(token) + ");" +
                                "location.replace(" + JSONObject.quote(target) + ");</script>"
                            // The base URL gives the inline page the server's origin. The token
                            // therefore lands in that origin's sessionStorage, and the relative
                            // target resolves there. location.replace keeps the bootstrap page out
                            // of back history.
                            loadDataWithBaseURL("$base/", html, "text/html", "utf-8", null)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.stopLoading(); it.loadUrl("about:blank"); it.destroy() },
                )
            }
        }
    }
}
