/*
 * Builds the recorded-video playback screen: a camera picker, a day stepper, an HLS player, speed
 * chips, a zoomable timeline and a list of the day's alerts. PlaybackScreen renders only what
 * UiState holds and passes each user action (camera, day, seek, error) to AppViewModel. HlsPlayer
 * creates one ExoPlayer per pbSrc and reports the wall-clock time being played through onTime.
 * That time is stored as now and drives the clock text, the timeline playhead and its
 * auto-scrolling. It is also the position sent when a decoder error asks for a fallback stream.
 */
package vn.fenverio.camai.ui

import android.view.LayoutInflater
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import vn.fenverio.camai.R
import vn.fenverio.camai.data.Timeline
import vn.fenverio.camai.data.wallAt

// ── Playback: timeline kéo/zoom, ngày, tốc độ ──
private val fDay = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy")
private val fTime = DateTimeFormatter.ofPattern("HH:mm:ss")
/**
 * A getter, so the system zone is read again on every use and a zone change is picked up without
 * restarting the screen.
 */
private val zone get() = ZoneId.systemDefault()
private fun fmt(ms: Long, f: DateTimeFormatter) =
    Instant.ofEpochMilli(ms).atZone(zone).format(f)

@Composable
fun PlaybackScreen(vm: AppViewModel, ui: UiState) {
    // Stays 0 until the player reports a mapped time; both the clock text and the codec fallback
    // treat 0 as unknown.
    var now by remember { mutableLongStateOf(0L) }   // giờ tường đang phát
    // Held here rather than in the player, so the chosen speed survives a stream change and
    // HlsPlayer applies it to each new player.
    var speed by remember { mutableFloatStateOf(1f) }
    var camMenu by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ConnectionBar(ui.link, false)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                TextButton({ camMenu = true }) {
                    Text("📷 " + (ui.pbCam?.name ?: "Chọn camera"), maxLines = 1)
                }
                DropdownMenu(expanded = camMenu, onDismissRequest = { camMenu = false }) {
                    (ui.cams ?: emptyList()).forEach { c ->
                        DropdownMenuItem(text = { camItemText(c) }, onClick = {
                            camMenu = false; vm.pbSelectCam(c)
                        })
                    }
                }
            }
            TextButton({ vm.pbShiftDay(-1) }) { prevDayLabel() }
            Text(if (ui.pbDay > 0) fmt(ui.pbDay, fDay) else "", fontSize = 13.sp)
            // Enabled only when the start of the next day is already in the past. For example,
            // with pbDay at midnight today, pbDay + 86,400,000 is midnight tomorrow, which is
            // still ahead, so the button is disabled.
            TextButton(
                { vm.pbShiftDay(1) },
                enabled = ui.pbDay + 86_400_000 < System.currentTimeMillis()
            ) { nextDayLabel() }
        }

        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // With no source, a hint is shown, but it is blanked while pbBusy so that only the
            // spinner overlay is visible.
            ui.pbSrc?.let { src ->
                HlsPlayer(src, speed,
                    onTime = { now = it },
                    // lỗi giải mã: xin lại luồng tại vị trí đang xem
                    onCodecError = { vm.pbCodecFallback(if (now > 0) now else null) },
                    onError = { vm.pbError(it) })
            } ?: Text(if (ui.pbBusy) "" else "Chạm vào thanh thời gian để phát",
                color = Color.Gray, fontSize = 13.sp)
            if (ui.pbBusy) CircularProgressIndicator()
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Formatted in the device zone, so the clock matches the timeline labels.
            Text(if (now > 0) fmt(now, fTime) else "--:--:--", Modifier.weight(1f),
                color = green, fontWeight = FontWeight.Bold)
            if (ui.pbSrc?.tc != null)
                Text("H.264 ${ui.pbSrc?.tc}p (máy chủ chuyển)", color = Color.Gray, fontSize = 11.sp)
        }

        val tl = ui.pbTl
        ui.pbMsg?.let { pbMsg ->
            Text("⚠ $pbMsg", Modifier.padding(horizontal = 12.dp),
                color = Color(0xFFB71C1C), fontSize = 13.sp)
        }

        // A tap on the timeline passes an epoch-millisecond wall time to the view model.
        if (tl != null) TimelineBar(tl, now) { ms -> vm.pbPlay(ms) }

        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Tốc độ", color = Color.Gray, fontSize = 12.sp)
            // Speeds below 1 print as a float (0.5×) and the rest as integers (2×).
            listOf(0.5f, 1f, 2f, 4f, 8f).forEach { v ->
                FilterChip(
                    selected = speed == v, onClick = { speed = v },
                    label = { Text("${if (v < 1) v else v.toInt()}×", fontSize = 12.sp) }
                )
            }
        }

        // — Cảnh báo trong ngày (chạm = nhảy tới mốc đó) —
        if (tl != null && tl.events.isNotEmpty()) {
            Text("Cảnh báo trong ngày (${tl.events.size})",
                Modifier.padding(start = 12.dp, top = 8.dp), fontWeight = FontWeight.SemiBold)
            // The header counts every event, but only the 100 newest are listed, newest first.
            tl.events.sortedByDescending { it.t }.take(100).forEach { e ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(fmt(e.t, fTime), Modifier.padding(end = 8.dp),
                        color = sevColor(e.severity), fontSize = 13.sp)
                    Text(e.label, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1)
                    // Playback starts 10 s before the alert, so the lead-up is visible.
                    OutlinedButton({ vm.pbPlay(e.t - 10_000) }) {
                        eventActionLabel()
                    }
                }
            }
        }
    }
}

@Composable
private fun HlsPlayer(
    src: PbSrc,
    speed: Float,
    onTime: (Long) -> Unit,
    onCodecError: () -> Unit,
    onError: (String) -> Unit
) {
    val ctx = LocalContext.current
    // The listener and the polling loop outlive recompositions, so they read the latest callbacks
    // through these holders instead of capturing stale lambdas.
    val onTimeNow by rememberUpdatedState(onTime)
    val codecErr by rememberUpdatedState(onCodecError)
    val errNow by rememberUpdatedState(onError)

    // Keyed on src: a new source builds a new player, and the DisposableEffect below releases the
    // old one.
    val player = remember(src) {
        // The bearer header is sent on every HTTP request for the playlist and its segments.
        // Redirects that switch between http and https are not followed.
        val ds = DefaultHttpDataSource.Factory()
            .setUserAgent("CamAI-Android")
            .setAllowCrossProtocolRedirects(false)
            .setConnectTimeoutMs(20000)
            // luồng đã chuyển mã (tc) được chờ lâu hơn
            .setReadTimeoutMs(if (src.tc != null) 90000 else 30000)
            .setDefaultRequestProperties(mapOf("Authorization" to src.bearer))
        // DefaultDataSource wraps the HTTP factory, so http URLs go through the authorised source
        // configured above.
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, ds)))
            .build().apply {
                // The MIME type is set explicitly, so the HLS source is used even if the URL has
                // no .m3u8 extension.
                setMediaItem(
                    MediaItem.Builder().setUri(src.url)
                        .setMimeType(MimeTypes.APPLICATION_M3U8).build()
                )
                prepare()
                playWhenReady = true
                addListener(object : Player.Listener {
                    // Decoder failures go to codecErr, which the screen turns into a request for a
                    // fallback stream at the current position.
                    override fun onPlayerError(e: PlaybackException) {
                        // These Media3 decoder error codes ask for a fallback stream. All other
                        // errors are reported as text.
                        if (e.errorCode in listOf(
                                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                                PlaybackException.ERROR_CODE_DECODING_FAILED,
                                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                                PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES)) codecErr()
                        else errNow("Lỗi phát: ${e.errorCodeName}")
                    }
                })
            }
    }
    // Also keyed on player, so a newly built player receives the current speed and not just the
    // default.
    LaunchedEffect(player, speed) { player.setPlaybackSpeed(speed) }
    // giờ tường tính từ vị trí phát trong luồng
    LaunchedEffect(player) {
        while (true) {
            // Converts the stream position in seconds to wall time through the source's map every
            // 400 ms. A null result is skipped, so now keeps its last value. The loop ends when
            // the player changes or the composable leaves.
            src.map.wallAt(player.currentPosition / 1000.0)?.let(onTimeNow)
            delay(400)
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }

    // The factory runs once per view. update reattaches whatever player is current, so a view that
    // survives a source change shows the new player.
    AndroidView(
        factory = { c ->
            (LayoutInflater.from(c).inflate(R.layout.zoom_player_view, null) as PlayerView).apply {
                setPlayer(player)
                useController = true
                setShowNextButton(false); setShowPreviousButton(false)
                enablePinchZoom()
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { it.player = player }
    )
}

/** Thanh thời gian: bản ghi / hoạt động / zoom / cảnh báo / nhảy nhanh. */
@Composable
private fun TimelineBar(tl: Timeline, cursor: Long, onSeek: (Long) -> Unit) {
    // The visible window resets to the full range whenever a new Timeline arrives.
    var v0 by remember(tl) { mutableLongStateOf(tl.t0) }
    var v1 by remember(tl) { mutableLongStateOf(tl.t1) }
    // At least 1 ms, so the span math below never divides by zero on an empty range.
    val full = (tl.t1 - tl.t0).coerceAtLeast(1)
    // Clamps any requested window: the span stays between 30 s (or the whole range, if that is
    // shorter) and the whole range, and the start is shifted so the window never leaves t0..t1.
    // t1 - span falls below t0 only when t0 equals t1 (span is then 1 ms), and the start is then t0.
    // Example: asking for 10 s at 12:00 gives the window 12:00:00 to 12:00:30.
    fun set(a: Double, b: Double) {
        val span = (b - a).coerceIn(minOf(30_000.0, full.toDouble()), full.toDouble())
        val s = a.coerceIn(tl.t0.toDouble(), maxOf(tl.t0.toDouble(), tl.t1 - span))
        v0 = s.toLong(); v1 = (s + span).toLong()
    }
    // When playback runs past a zoomed-in window, the window jumps to keep its span with the
    // cursor 10% in from the left. Example: window 12:00–12:10, cursor 12:11 gives 12:10–12:20.
    LaunchedEffect(cursor) {
        if (cursor !in v0..v1 && cursor in tl.t0..tl.t1 && (v1 - v0) < full) {
            val sp = (v1 - v0).toDouble(); set(cursor - sp * 0.1, cursor + sp * 0.9)
        }
    }
    val textMeasurer = rememberTextMeasurer()
    val seek by rememberUpdatedState(onSeek)
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        val recH = 30.dp
        val actH = 7.dp
        Canvas(
            Modifier.fillMaxWidth().height(86.dp)
                .background(Color(0xFF1C211E))
                .pointerInput(tl) {
                    // Keeps the time under the pinch centre at the same pixel while scaling.
                    // Example: span 60 min, zoom 2, centre at a quarter of the width gives tc = v0
                    // + 15 min and ns = 30 min. The new start is v0 + 7.5 min, so tc is still at
                    // 25%. A negative pan shift means dragging right moves to earlier times.
                    detectTransformGestures { c, pan, zoom, _ ->
                        val w = size.width.toDouble()
                        val span = (v1 - v0).toDouble()
                        val tc = v0 + c.x / w * span        // gốc zoom tại ngón tay
                        val ns = span / zoom
                        val k = (tc - v0) / span
                        val shift = -pan.x / w * ns
                        set(tc - ns * k + shift, tc - ns * k + ns + shift)
                    }
                }
                .pointerInput(tl) {
                    // Maps the tap's x position linearly onto the current window.
                    detectTapGestures {
                        seek((v0 + it.x.toDouble() / size.width * (v1 - v0)).toLong())
                    }
                }
        ) {
            val span = (v1 - v0).toFloat()
            // Times outside the window map past 0 or the width. Callers clamp or filter them.
            fun x(t: Long) = (t - v0) / span * size.width
            val recPx = recH.toPx()

            // đoạn có bản ghi
            tl.rec.forEach { r ->
                if (r.t1 < v0 || r.t0 > v1) return@forEach
                // Bars are clipped to the canvas and kept at least 2 px wide, so very short clips
                // stay visible.
                val a = x(r.t0).coerceAtLeast(0f); val b = x(r.t1).coerceAtMost(size.width)
                drawRect(green.copy(alpha = 0.7f), Offset(a, 0f),
                    Size((b - a).coerceAtLeast(2f), recPx))
            }
            // hoạt động: người / thú / xe
            val lanes = mapOf(
                "PERSON" to Pair(Color(0xFFE53935), 0),
                "PET" to Pair(Color(0xFFFBC02D), 1),
                "VEHICLE" to Pair(Color(0xFF9C27B0), 2),
            )
            val rowH = actH.toPx()
            tl.act.forEach { a ->
                val (col, lane) = lanes[a.kind] ?: return@forEach
                if (a.t1 < v0 || a.t0 > v1) return@forEach
                val l = x(a.t0).coerceAtLeast(0f); val r = x(a.t1).coerceAtMost(size.width)
                drawRect(col, Offset(l, 2f + recPx + lane * (rowH + 1f)),
                    Size((r - l).coerceAtLeast(2f), rowH))
            }
            // cảnh báo
            tl.events.forEach { e ->
                if (e.t in v0..v1)
                    // A 3 px mark centred on the alert time, as tall as the recording band.
                    drawRect(Color(0xFFFF5252), Offset(x(e.t) - 1.5f, 0f), Size(3f, recPx))
            }
            // mốc giờ
            val steps = longArrayOf(5_000, 10_000, 15_000, 30_000, 60_000, 120_000, 300_000,
                600_000, 900_000, 1_800_000, 3_600_000, 7_200_000, 10_800_000, 21_600_000)
            // Picks the smallest step giving at most one tick per 140 px. Example: span 1 h on a
            // 1400 px canvas allows 10 ticks. 5 min would give 12, so 10 min is chosen (6 ticks).
            // Spans too long for every step fall back to 6 h.
            val step = steps.firstOrNull { (span / it) <= size.width / 140f } ?: 21_600_000
            // The zone offset at v0 lets ticks fall on local-clock boundaries. t is the first such
            // boundary strictly after v0.
            val off = zone.rules.getOffset(Instant.ofEpochMilli(v0)).totalSeconds * 1000L
            var t = ((v0 + off) / step + 1) * step - off
            val yLab = size.height - 14.dp.toPx()
            // Seconds are shown only when ticks are under a minute apart.
            val fmtT = DateTimeFormatter.ofPattern(if (step < 60_000) "HH:mm:ss" else "HH:mm")
            while (t <= v1) {
                val px = x(t)
                drawLine(Color(0xFF9AA29D), Offset(px, yLab - 4.dp.toPx()), Offset(px, yLab),
                    strokeWidth = 1f)
                // Labels that would start at or past the right edge are not drawn.
                if (px + 2 < size.width) drawText(textMeasurer, fmt(t, fmtT),
                    topLeft = Offset(px + 2, yLab - 2.dp.toPx()),
                    style = TextStyle(color = Color(0xFFCFD6D1), fontSize = 10.sp))
                t += step
            }
            // đầu đọc
            if (cursor in v0..v1)
                drawRect(Color.White, Offset(x(cursor) - 1f, 0f), Size(2f, size.height))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Zoom buttons centre on the playhead if it is visible, otherwise on the middle of the
            // window. set then clamps the result to the range and the 30 s minimum.
            val c = if (cursor in v0..v1) cursor.toDouble() else (v0 + v1) / 2.0
            // Zoom out doubles the span and zoom in halves it. The 5′ and 1 h buttons set a fixed
            // span around the same centre.
            TextButton({ val s = (v1 - v0) * 2.0; set(c - s / 2, c + s / 2) }) { zoomOutLabel() }
            TextButton({ val s = (v1 - v0) / 2.0; set(c - s / 2, c + s / 2) }) { zoomInLabel() }
            listOf(5 * 60_000L to "5′", 60 * 60_000L to "1 giờ").forEach { (ms, l) ->
                TextButton({ set(c - ms / 2.0, c + ms / 2.0) }) { Text(l) }
            }
            TextButton({ set(tl.t0.toDouble(), tl.t1.toDouble()) }) { fullRangeLabel() }
            val hm = DateTimeFormatter.ofPattern("HH:mm")
            Text("${fmt(v0, hm)}–${fmt(v1, hm)}", color = Color.Gray, fontSize = 11.sp)
        }
        Text("Chụm 2 ngón để phóng to · kéo để dịch · chạm để phát",
            color = Color.Gray, fontSize = 11.sp)
    }
}
