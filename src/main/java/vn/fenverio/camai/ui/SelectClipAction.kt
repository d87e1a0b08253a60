/*
 * A no-argument callback that writes its clip into the shared playing state each time it is
 * invoked.
 */
package vn.fenverio.camai.ui

import androidx.compose.runtime.MutableState

import vn.fenverio.camai.data.SavedClip

internal class SelectClipAction(
    private val clip: SavedClip,
    private val playing: MutableState<SavedClip?>,
) : () -> Unit {
    override fun invoke() {
        playing.value = clip
    }
}
