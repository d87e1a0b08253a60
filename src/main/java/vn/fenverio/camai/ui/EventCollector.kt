package vn.fenverio.camai.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vn.fenverio.camai.data.CamEvent

/**
 * Folds a streamed [CamEvent] into the event list (newest first, one entry per id) and, if it is
 * the event currently open in the detail, merges it into the detail too.
 */
class EventCollector(private val model: AppViewModel) : FlowCollector<CamEvent> {
    override suspend fun emit(value: CamEvent) {
        // Dropping the old entry with the same id keeps one per id, and the stable sort keeps the
        // fresh copy first when startAt ties.
        model._ui.update { s ->
            val list = (listOf(value) + s.events.filter { it.id != value.id })
                .sortedByDescending { it.startAt }
            s.copy(events = list, detail = if (s.detail?.id == value.id) model.mergeDetail(s.detail, value) else s.detail)
        }
    }
}
