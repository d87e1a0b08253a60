package vn.fenverio.camai.ui

import java.io.File
import java.io.IOException

import kotlinx.coroutines.flow.update

import vn.fenverio.camai.data.AppUpdate
import vn.fenverio.camai.data.Net

/** Downloads the APK of [update], from the resolved server or, when [AppUpdate.fromVps] is set, from
 *  the VPS (no base URL then), updating `updateProgress` as it goes. Fails when no server can be
 *  resolved for a server-hosted update. */
class AppUpdateDownload(private val update: AppUpdate, private val model: AppViewModel) {
    suspend fun call(): Result<File> = runCatching {
        // VPS-hosted updates skip server resolution entirely. For server-hosted ones, a missing
        // base URL throws inside runCatching and so becomes a failed Result.
        val base = if (!update.fromVps)
            Net.resolve(model.ctx, model.session).baseUrl ?: throw IOException("Chưa kết nối được máy chủ")
        else ""   // served by the VPS: no server base URL
        model.api.downloadAppUpdate(base, update) { f ->
            model._ui.update { it.copy(updateProgress = f.toFloat()) }
        }
    }
}
