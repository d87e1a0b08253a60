package vn.fenverio.camai.ui

import vn.fenverio.camai.data.AppUpdate
import vn.fenverio.camai.data.Net

/**
 * Checks for an app update both on the resolved server (null when no server base URL is known)
 * and on the VPS, returning both results as a [Pair].
 */
class UpdateCheck(private val model: AppViewModel) {
    suspend fun call(): Pair<Result<AppUpdate>?, Result<AppUpdate>> {
        // A null first value means no server was resolved; a failed Result means the server check
        // itself threw.
        val server = Net.resolve(model.ctx, model.session).baseUrl
            ?.let { runCatching { model.api.appUpdate(it) } }
        // The VPS is always checked, whether or not a server was resolved.
        val vps = runCatching { model.api.vpsAppUpdate() }
        return server to vps
    }
}
