package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.CamEvent
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Net

/**
 * Open fresh: the link PLUS the events, fetched together. Hands back the link
 * with either the events or the error.
 */
internal class RefreshLoad(private val model: AppViewModel) {
    suspend fun run(scope: CoroutineScope): Triple<Link, List<CamEvent>?, Exception?> {
        val l = Net.resolve(model.ctx, model.session)
        // Both nulls mean no base URL and no fetch tried, unlike a failed fetch, which carries the
        // exception.
        val url = l.baseUrl ?: return Triple(l, null, null)
        return try {
            Triple(l, model.api.events(url), null)
        } catch (e: Exception) {
            Triple(l, null, e)
        }
    }
}
