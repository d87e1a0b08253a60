package vn.fenverio.camai.ui

import java.io.File

import kotlinx.coroutines.flow.update

import vn.fenverio.camai.data.CamEvent

/**
 * Downloads the clip of [event] from [url], updating the progress entry for [id] as it goes.
 */
class ClipDownload(
    private val model: AppViewModel,
    private val url: String,
    private val event: CamEvent,
    private val id: String,
) {
    suspend fun call(): Result<File> = runCatching {
        // Each callback replaces only this id's entry in the progress map, so other downloads'
        // entries stay untouched.
        model.api.downloadClip(url, event) { f -> model._ui.update { it.copy(progress = it.progress + (id to f.toFloat())) } }
    }
}
