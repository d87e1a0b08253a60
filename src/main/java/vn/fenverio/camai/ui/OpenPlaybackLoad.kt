package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vn.fenverio.camai.data.Net

/** Playback: puts the link AND the camera list into the UI state. */
internal class OpenPlaybackLoad(private val model: AppViewModel) {
    /**
     * UI state changes only when a base URL exists and the camera fetch succeeds; otherwise
     * nothing is updated.
     */
    suspend fun run(scope: CoroutineScope) = Net.resolve(model.ctx, model.session).let { l ->
        l.baseUrl?.let { url ->
            runCatching { model.api.cameras(url) }.getOrNull()?.let { cs ->
                model._ui.update { it.copy(link = l, cams = cs) }
            }
        }
    }
}
