/*
 * Adds pinch-zoom, panning and double-tap zoom in two ways: a Compose modifier that draws its
 * content through a graphics layer, and a PlayerView extension that scales and moves the video
 * surface view directly. Both keep a scale plus a translation from the top-left corner. Both zoom
 * around a focus point so the content under the finger stays put. Both clamp the translation so
 * the scaled content still covers its container. In the Compose path, pointer handlers write state
 * that the graphics layer reads. In the PlayerView path, each touch goes to a scale detector and
 * then a gesture detector, and the result is applied in applyZoom.
 */
package vn.fenverio.camai.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.media3.ui.PlayerView

/**
 * Pinch-zoom and pan for composable content.
 */
fun Modifier.zoomable(maxScale: Float = 8f): Modifier = composed {
    // The pinch handler keeps scale within 1 to maxScale, and double tap sets it to either 1 or
    // 2.5.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The size stays Zero until the first layout, so clamp pins the offset to 0 before then.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    // Keeps the scaled content covering the container (origin at top-left).
    fun clamp(o: Offset, s: Float) = Offset(
        x = o.x.coerceIn(containerSize.width * (1 - s), 0f),
        y = o.y.coerceIn(containerSize.height * (1 - s), 0f)
    )

    this
        .clipToBounds()
        .onSizeChanged { containerSize = it }
        .pointerInput(Unit) {
            detectTapGestures(
                onDoubleTap = { tap ->
                    if (scale > 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        val newScale = 2.5f
                        // The offset is computed with the old scale before scale is reassigned,
                        // which keeps the tapped point fixed. For example, tapping x=400 at scale
                        // 1 gives 400 - 400*2.5 = -600, and with a width of 1000 that lies within
                        // the clamp range of -1500 to 0.
                        offset = clamp(tap - (tap - offset) * (newScale / scale), newScale)
                        scale = newScale
                    }
                }
            )
        }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed is false, so a pinch still starts after the tap detector has
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid(useCurrent = false)
                    // At 1x, a one-finger drag is left unconsumed, so the parent can still scroll.
                    if (event.changes.size > 1 || scale > 1f) {
                        val newScale = (scale * zoom).coerceIn(1f, maxScale)
                        // When no pointer was down in the previous event, the centroid is
                        // unspecified, so only the scale changes.
                        if (centroid.isSpecified()) {
                            val newOffset = centroid - (centroid - offset) * (newScale / scale) + pan
                            offset = clamp(newOffset, newScale)
                        }
                        scale = newScale
                        // Only pointers that moved are consumed.
                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                    }
                } while (event.changes.any { it.pressed })
            }
        }
        .graphicsLayer {
            // The top-left origin matches the clamp bounds, which assume the content grows right
            // and down.
            transformOrigin = TransformOrigin(0f, 0f)
            scaleX = scale
            scaleY = scale
            translationX = offset.x
            translationY = offset.y
        }
}

private fun Offset.isSpecified() = this != Offset.Unspecified && x.isFinite() && y.isFinite()

/**
 * Attach pinch-zoom + pan gestures to a PlayerView.
 * Single tap toggles controller; double tap switches between 1x and 2.5x; pinch zooms; pan scrolls.
 */
fun PlayerView.enablePinchZoom(maxScale: Float = 8f) {
    // This state is captured by the listeners and lasts as long as they do.
    var scale = 1f
    var tx = 0f
    var ty = 0f

    fun applyZoom() {
        val v = videoSurfaceView ?: return
        val w = v.width.toFloat()
        val h = v.height.toFloat()
        // With a width of 1000 at scale 3, tx is kept between -2000 and 0.
        tx = tx.coerceIn((1 - scale) * w, 0f)
        ty = ty.coerceIn((1 - scale) * h, 0f)
        v.pivotX = 0f
        v.pivotY = 0f
        v.scaleX = scale
        v.scaleY = scale
        v.translationX = tx
        v.translationY = ty
    }

    fun zoomAt(ns: Float, fx: Float, fy: Float) {
        val ns0 = ns.coerceIn(1f, maxScale)
        val v = videoSurfaceView ?: return
        // The focus point arrives in PlayerView coordinates and is shifted into the surface view's
        // own coordinates.
        val lx = fx - v.left
        val ly = fy - v.top
        tx = lx - (lx - tx) * (ns0 / scale)
        ty = ly - (ly - ty) * (ns0 / scale)
        scale = ns0
        // Scales at or below 1.01 snap back to exactly 1 with no translation, so a nearly finished
        // pinch-out resets fully.
        if (scale <= 1.01f) { scale = 1f; tx = 0f; ty = 0f }
        applyZoom()
    }

    val scaleDet = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // scaleFactor is relative to the previous event, so multiplying it by the current
            // scale gives the absolute scale.
            zoomAt(d.scaleFactor * scale, d.focusX, d.focusY)
            return true
        }
    })

    val gd = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (isControllerFullyVisible) hideController() else showController()
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomAt(if (scale > 1.01f) 1f else 2.5f, e.x, e.y)
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Returning false at 1x or during a multi-finger gesture leaves that input to the
            // pinch handling.
            if (scale <= 1.01f || e2.pointerCount > 1) return false
            tx -= dx; ty -= dy
            applyZoom()
            return true
        }
    })

    // The listener consumes every touch, so the controller is toggled by hand on a single tap.
    setOnTouchListener { _, ev ->
        scaleDet.onTouchEvent(ev)
        gd.onTouchEvent(ev)
        // Parents cannot intercept touches while a pinch is under way or the view is zoomed.
        if (ev.pointerCount > 1 || scale > 1.01f) parent?.requestDisallowInterceptTouchEvent(true)
        true
    }
}
