package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.EventCache
import vn.fenverio.camai.data.Net
import vn.fenverio.camai.data.Session

/**
 * Fetch one site's events and save them to the event cache under that site's
 * id. Best-effort: any failure is returned in the [Result].
 */
internal class ShowAllSitesSave(private val model: AppViewModel, private val session: Session) {
    suspend fun run(scope: CoroutineScope): Result<Unit> = runCatching {
        // Resolves with the given session, not the model's, so each site gets its own link;
        // without a base URL nothing is saved, yet success returns.
        val l = Net.resolve(model.ctx, session)
        l.baseUrl?.let { base ->
            EventCache.save(model.ctx, Api(model.ctx, session).events(base), session.siteId)
        }
    }
}
