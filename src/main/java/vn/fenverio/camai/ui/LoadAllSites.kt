package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import vn.fenverio.camai.data.Sites

/** Runs the per-site work for every logged-in site in parallel and awaits all of the results. */
internal suspend fun CoroutineScope.loadAllSites(model: AppViewModel): List<Result<Unit>> {
    // Results come back in the same order as the logged-in sites, and no sites yields an empty
    // list.
    return Sites.loggedIn(model.ctx).map { async { ShowAllSitesSave(model, it).run(this) } }.awaitAll()
}
