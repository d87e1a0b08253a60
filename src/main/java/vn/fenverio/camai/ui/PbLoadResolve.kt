package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.Cam
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Net
import vn.fenverio.camai.data.Timeline

/**
 * Load one camera's recorded timeline between [d0] and [d1]. The link is
 * resolved fresh each time rather than taken from cached state.
 */
internal class PbLoadResolve(
    private val model: AppViewModel,
    private val cam: Cam,
    private val d0: Long,
    private val d1: Long,
) {
    suspend fun run(scope: CoroutineScope): Pair<Link, Result<Timeline>?> {
        val l = Net.resolve(model.ctx, model.session)
        // A null result means no base URL, so no request was made; a failure Result means the
        // request itself failed.
        val tl = l.baseUrl?.let { runCatching { model.api.timeline(it, cam.id, d0, d1) } }
        return l to tl
    }
}
