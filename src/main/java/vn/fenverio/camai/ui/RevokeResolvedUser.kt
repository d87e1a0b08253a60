package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.Net

/** Sign out of the currently active site, if any. Returns null when there's no site to reach. */
internal suspend fun CoroutineScope.revokeResolvedUser(model: AppViewModel): Result<Unit>? {
    val res = Net.resolve(model.ctx, model.session)
    // Errors thrown by revoke are returned inside the Result instead of being thrown.
    return res.baseUrl?.let { url -> runCatching { model.api.revoke(url) } }
}
