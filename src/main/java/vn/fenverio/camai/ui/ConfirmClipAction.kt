/*
 * A no-argument callback that, when invoked, writes its clip into the given confirm state so
 * observers of that state can react.
 */
package vn.fenverio.camai.ui

import androidx.compose.runtime.MutableState

import vn.fenverio.camai.data.SavedClip

internal class ConfirmClipAction(
    private val clip: SavedClip,
    private val confirm: MutableState<SavedClip?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = clip
    }
}
