package vn.fenverio.camai.ui

import vn.fenverio.camai.data.Cam
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Net

/**
 * Resolves the server link and, when it has a base URL, fetches the cameras. Returns the link
 * together with the result (null when there is no base URL).
 */
class CameraLoad(private val model: AppViewModel) {
    suspend fun call(): Pair<Link, Result<List<Cam>>?> {
        val link = Net.resolve(model.ctx, model.session)
        // Without a base URL no request is made, so callers get the link with a null result.
        val cams = link.baseUrl?.let { runCatching { model.api.cameras(it) } }
        return link to cams
    }
}
