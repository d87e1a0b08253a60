package vn.fenverio.camai.ui

import android.net.Uri
import android.view.LayoutInflater
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.io.File
import vn.fenverio.camai.R

/**
 * Inline Media3 player for a clip. Streams [url] with [bearer] sent as the Authorization header.
 * When [file] is provided instead, it plays that local file directly.
 */
@OptIn(UnstableApi::class)
@Composable
fun ClipPlayer(
    url: String? = null,
    bearer: String? = null,
    file: File? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // (Re)build the player whenever the source changes, and release the old one.
    val player = remember(url, file) {
        // Refuse cross-protocol redirects so the bearer header is never carried over to another scheme.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("CamAI-Android")
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(bearer?.let { mapOf("Authorization" to it) } ?: emptyMap())

        // DefaultDataSource sends file URIs to local reads and http(s) URIs through the factory
        // above, so only network requests carry the header.
        val builtPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(context, dataSourceFactory)),
            )
            .build()

        // A local file takes precedence over url when both are given.
        val mediaUri = if (file != null) Uri.fromFile(file) else Uri.parse(url)
        builtPlayer.setMediaItem(MediaItem.fromUri(mediaUri))
        builtPlayer.prepare()
        // Playback begins on its own once enough media is buffered.
        builtPlayer.playWhenReady = true
        builtPlayer
    }

    // Keyed on the player, so a rebuilt player releases the previous one and leaving composition
    // releases the last.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    // The factory runs only once per view, so update is what attaches a rebuilt player to the
    // existing PlayerView.
    AndroidView(
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.zoom_player_view, null) as PlayerView).apply {
                this.player = player
                // Show the transport controls; hide the next/prev buttons.
                useController = true
                setShowNextButton(false)
                setShowPreviousButton(false)
                // Pinch-to-zoom on the video.
                enablePinchZoom()
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black),
        update = { view -> view.player = player },
    )
}
