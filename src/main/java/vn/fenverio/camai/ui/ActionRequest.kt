package vn.fenverio.camai.ui

import vn.fenverio.camai.data.CamEvent

/**
 * Sends [action] for [event] to the server at [url] and returns the updated event.
 */
class ActionRequest(
    private val model: AppViewModel,
    private val url: String,
    private val event: CamEvent,
    private val action: String,
) {
    /**
     * A thrown error comes back as a failed Result rather than propagating.
     */
    suspend fun call(): Result<CamEvent> = runCatching { model.api.action(url, event.id, action) }
}
