package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.CamEvent
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Net

/** EventDetail: the link, plus the event record when it can be fetched. */
internal class OpenEventResolve(private val model: AppViewModel, private val id: String) {
    suspend fun run(scope: CoroutineScope): Pair<Link, CamEvent?> {
        val l = Net.resolve(model.ctx, model.session)
        // A null event means no base URL or a failed fetch; the link is still returned.
        val ev = l.baseUrl?.let { runCatching { model.api.event(it, id) }.getOrNull() }
        return l to ev
    }
}
