package vn.fenverio.camai.ui

import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.Net
import vn.fenverio.camai.data.Sites
import vn.fenverio.camai.notify.FcmService

/**
 * Logout: revoke this site's session server-side (best-effort). The FCM token
 * is deleted only when at most one site is still logged in, so the other sites
 * keep receiving pushes.
 */
internal class LogoutRevoke(private val model: AppViewModel) {
    suspend fun run(scope: CoroutineScope) {
        val link = Net.resolve(model.ctx, model.session)
        link.baseUrl?.let {
            // A failed revoke is swallowed so logout always goes on; without a base URL no revoke
            // is attempted.
            runCatching { model.api.revoke(it) }
        }
        // Other logged-in sites keep the token so their pushes still arrive.
        if (Sites.loggedIn(model.ctx).size <= 1) FcmService.deleteToken(model.ctx)
    }
}
